/*
 * Builds the Netty pipeline for each TCP connection. Inbound bytes are cut into frames by a 4-byte
 * big-endian length prefix, which is then stripped. Outbound messages get the same kind of prefix.
 * A new SocketServerHandler then receives the frame bodies. Both setters must run before
 * connections are accepted, because initChannel hands each new handler whatever the fields hold at
 * that moment.
 */
package com.solrilia.tools.network.socket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.ChildHandlerInjecter;
import com.solrilia.tools.network.message.MessageHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.ByteOrder;

public class SocketChildHandler extends ChannelInitializer<SocketChannel>
        implements ChildHandlerInjecter {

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
        // The decoder reads the length at offset 0 from 4 bytes with no adjustment, and the prefix
        // counts toward the 16384-byte limit, so a body can be at most 16380 bytes.
        ChannelPipeline pipeline = ch.pipeline();
        // 以（长度+数据）的方式接包,解决拆包半包问题
        // 为了不粘包使用，客户端也需要解包
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN,
                16 * 1024, 0, 4, 0, 4, false));
        // Writes the body length without counting the prefix itself, so a 10-byte payload leaves
        // as 14 bytes with the value 10 in front, matching the decoder above.
        pipeline.addLast(new LengthFieldPrepender(4));
        // 拿到每个用户连接时，初始化自己的事件处理器
        pipeline.addLast("handler", new SocketServerHandler(messageHandler, objectMapper));

    }


}
