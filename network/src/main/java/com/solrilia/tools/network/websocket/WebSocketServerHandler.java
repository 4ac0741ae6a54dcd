/*
 * Bridges WebSocket text frames to MessageHandler. A RouteSession is created once the handshake
 * completes and is stored on the channel. Every later event (incoming text, close or error)
 * fetches the session from there and forwards it with the event. Text is split into router and
 * content before dispatch.
 */
package com.solrilia.tools.network.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.message.MessageHandler;
import com.solrilia.tools.network.message.RouteMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;

public class WebSocketServerHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

    /**
     * Per-channel slot for the session. It stays null until the handshake completes, so a close or
     * error before then reaches MessageHandler with a null session.
     */
    private static final AttributeKey<RouteSession> ROUTE_SESSION = AttributeKey.valueOf("ROUTE_SESSION");

    private MessageHandler messageHandler;

    private ObjectMapper objectMapper;

    public WebSocketServerHandler(MessageHandler messageHandler, ObjectMapper objectMapper) {
        this.messageHandler = messageHandler;
        this.objectMapper = objectMapper;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Text frames can be written only after the handshake, so the session starts here rather
        // than in channelActive.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            RouteSession session = new WebSocketSession(ctx, objectMapper);
            // Stored before channelActive is called, so reads and errors that follow find this
            // same session.
            ctx.channel().attr(ROUTE_SESSION).set(session);
            messageHandler.channelActive(session);
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        RouteSession session = ctx.channel().attr(ROUTE_SESSION).get();
        // super is not called, so the inactive event stops at this handler.
        messageHandler.channelInactive(session);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
        RouteSession session = ctx.channel().attr(ROUTE_SESSION).get();
        RouteMessage message = new RouteMessage();
        // The frame reads "router\ncontent", as WebSocketSession writes it; without a newline the
        // whole text is the router and the content is empty.
        String[] parts = msg.text().split("\n", 2);
        message.setRouter(parts[0]);
        // For "1\n{"a":2}" the router is "1" and the content is {"a":2}. The limit of 2 keeps any
        // further newlines inside the content.
        message.setContent(parts.length > 1 ? parts[1] : "");
        messageHandler.handleMessage(session, message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        RouteSession session = ctx.channel().attr(ROUTE_SESSION).get();
        // The error goes to MessageHandler only and is not passed further down the pipeline.
        messageHandler.exceptionCaught(session, cause);
    }

}
