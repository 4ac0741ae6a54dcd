/*
 * Handles inbound events for one framed TCP connection. channelActive creates a SocketSession and
 * stores it in a channel attribute. The later callbacks read that attribute back, so the message
 * handler sees the same session for activation, every message, errors and deactivation. Each frame
 * reaches channelRead0 with its length prefix already removed. Its first 4 bytes are a numeric
 * function id and the rest is UTF-8 text.
 */
package com.solrilia.tools.network.socket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.message.MessageHandler;
import com.solrilia.tools.network.message.RouteMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

public class SocketServerHandler extends SimpleChannelInboundHandler<ByteBuf> {

    /**
     * valueOf returns one shared key per name, so any code asking for "ROUTE_SESSION" reaches this
     * same session.
     */
    private static final AttributeKey<RouteSession> ROUTE_SESSION = AttributeKey.valueOf("ROUTE_SESSION");

    private MessageHandler messageHandler;

    private ObjectMapper objectMapper;

    public SocketServerHandler(MessageHandler messageHandler, ObjectMapper objectMapper) {
        this.messageHandler = messageHandler;
        this.objectMapper = objectMapper;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        RouteSession session = new SocketSession(ctx, objectMapper);
        ctx.channel().attr(ROUTE_SESSION).set(session);
        messageHandler.channelActive(session);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        RouteSession session = ctx.channel().attr(ROUTE_SESSION).get();
        messageHandler.channelInactive(session);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        RouteSession session = ctx.channel().attr(ROUTE_SESSION).get();
        RouteMessage message = new RouteMessage();
        // Reads a big-endian int as the route, so the bytes 00 00 00 07 become router "7". A body
        // shorter than 4 bytes makes readInt throw, and Netty then passes that to exceptionCaught.
        int functionId = msg.readInt();
        String router = functionId + "";
        // The bytes are copied out because SimpleChannelInboundHandler releases the buffer once
        // channelRead0 returns.
        byte[] bytes = new byte[msg.readableBytes()];
        msg.readBytes(bytes);
        String content = new String(bytes, "UTF-8");
        message.setRouter(router);
        message.setContent(content);
        messageHandler.handleMessage(session, message);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushes, once per read batch, the writes queued while the messages were handled.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        RouteSession session = ctx.channel().attr(ROUTE_SESSION).get();
        messageHandler.exceptionCaught(session, cause);
    }

}
