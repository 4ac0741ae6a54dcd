/*
 * Sends and manages replies on a framed TCP connection. sendMessage turns the object into JSON and
 * writes the numeric router as a 4-byte int followed by the UTF-8 JSON bytes. The pipeline's
 * LengthFieldPrepender then adds the length prefix. Attribute access goes to the channel itself,
 * so values set here are shared with SocketServerHandler.
 */
package com.solrilia.tools.network.socket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.exception.ProtocolException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.io.UnsupportedEncodingException;

public class SocketSession implements RouteSession {

    private ChannelHandlerContext channelHandlerContext;

    private ObjectMapper objectMapper;

    public SocketSession(ChannelHandlerContext channelHandlerContext, ObjectMapper objectMapper) {
        this.channelHandlerContext = channelHandlerContext;
        this.objectMapper = objectMapper;
    }

    @Override
    public void sendMessage(String router, Object msg) {
        // Only ASCII-digit strings pass: "12" is accepted, "a1" and "" throw. A digit string
        // beyond int range, such as "9999999999", passes here but parseInt throws
        // NumberFormatException, which the catch below does not cover.
        if (!router.matches("\\d+")) {
            throw new ProtocolException("router只支持数字！");
        }
        try {
            int functionId = Integer.parseInt(router);
            String message = objectMapper.writeValueAsString(msg);
            byte[] bytes = message.getBytes("UTF-8");
            // The buffer is sized exactly for the int route plus the JSON bytes.
            ByteBuf bf = channelHandlerContext.alloc().ioBuffer(4 + bytes.length);
            bf.writeInt(functionId);
            bf.writeBytes(bytes);
            channelHandlerContext.writeAndFlush(bf);
        } catch (JsonProcessingException | UnsupportedEncodingException e) {
            throw new ProtocolException("数据发送失败！", e);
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
        // Plain TCP has no close frame, so the code and reason are ignored and the channel is
        // simply closed.
        channelHandlerContext.close();
    }

    @Override
    public void close(String reason) {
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
