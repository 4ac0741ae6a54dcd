/*
 * Sends and manages replies on a WebSocket connection. Each message goes out as one text frame:
 * the router, a newline, then the object as JSON. Unlike the TCP session, the router may be any
 * string. Closing sends a close frame carrying the given code and reason before the channel is
 * shut. Attribute access goes to the channel, so session state lives on the connection.
 */
package com.solrilia.tools.network.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.exception.ProtocolException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

public class WebSocketSession implements RouteSession {

    private ChannelHandlerContext channelHandlerContext;

    private ObjectMapper objectMapper;

    public WebSocketSession(ChannelHandlerContext channelHandlerContext, ObjectMapper objectMapper) {
        this.channelHandlerContext = channelHandlerContext;
        this.objectMapper = objectMapper;
    }

    @Override
    public void sendMessage(String router, Object msg) {
        try {
            String message = objectMapper.writeValueAsString(msg);
            // Router "login" with a map {a=1} produces the text "login\n{\"a\":1}". The receiver
            // splits at the first newline.
            message = router + "\n" + message;
            TextWebSocketFrame textWebSocketFrame = new TextWebSocketFrame(message);
            channelHandlerContext.writeAndFlush(textWebSocketFrame);
        } catch (JsonProcessingException e) {
            throw new ProtocolException("协议错误！", e);
        }
    }

    @Override
    public <T> Attribute<T> attr(AttributeKey<T> key) {
        return channelHandlerContext.channel().attr(key);
    }

    @Override
    public <T> boolean hasAttr(AttributeKey<T> key) {
        return channelHandlerContext.channel().hasAttr(key);
    }

    @Override
    public void close(int code, String reason) {
        // An open check means a second close, or a close after disconnect, writes nothing.
        if (channelHandlerContext.channel().isOpen()) {
            CloseWebSocketFrame closeWebSocketFrame = new CloseWebSocketFrame(code, reason);
            channelHandlerContext.writeAndFlush(closeWebSocketFrame);
            channelHandlerContext.close();
        }
    }

    @Override
    public void close(String reason) {
        // 1000 is the WebSocket status code for normal closure. The no-argument variant also uses
        // it, with an empty reason.
        this.close(1000, reason);
    }

    @Override
    public void colse() {
        this.close(1000, "");
    }

    @Override
    public ChannelHandlerContext getChannelHandlerContext() {
        return this.channelHandlerContext;
    }
}
