/*
 * Sets up WebSocket connections for the server. The MessageHandler and ObjectMapper injected
 * through ChildHandlerInjecter are stored here and passed into each connection's own handler. Both
 * setters must therefore run before the first client connects, otherwise new handlers receive
 * null.
 */
package com.solrilia.tools.network.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.ChildHandlerInjecter;
import com.solrilia.tools.network.message.MessageHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * Gives every accepted connection its own pipeline: HTTP until the handshake on WEBSOCKET_PATH,
 * then WebSocket frames, then a fresh WebSocketServerHandler sharing the injected handler and
 * mapper.
 */
public class WebSocketChildHandler extends ChannelInitializer<SocketChannel>
        implements ChildHandlerInjecter {

    public static final String WEBSOCKET_PATH = "/websocket";

    private MessageHandler messageHandler;

    private ObjectMapper objectMapper;

    @Override
    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // Decodes the incoming HTTP handshake request and encodes the upgrade response.
        pipeline.addLast(new HttpServerCodec());
        // 握手请求需要完整的HTTP消息
        pipeline.addLast(new HttpObjectAggregator(64 * 1024));
        // 处理握手、ping/pong及关闭帧
        pipeline.addLast(new WebSocketServerProtocolHandler(WEBSOCKET_PATH));
        // Added last, so it only sees text frames that the protocol handler has already produced.
        // A new instance per channel means no handler is shared between connections.
        pipeline.addLast("handler", new WebSocketServerHandler(messageHandler, objectMapper));
    }

}
