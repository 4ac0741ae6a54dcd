/*
 * Wraps a RouteSession and forwards every call to it except sendMessage, which runs the server's
 * interceptors around the actual send. MessageHandlerImpl creates one per channel and passes it to
 * handler methods, so sends made by handlers go through the interceptors.
 */
package com.solrilia.tools.network.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.NettyServer;
import com.solrilia.tools.network.RouteInterceptor;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.exception.ProtocolException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.List;

/**
 * 路由会话装饰器
 */
public class RouteSessionDecorator implements RouteSession {
    
    /**
     * The underlying session that performs sends, closes and attribute storage.
     */
    private RouteSession delegate;
    private NettyServer nettyServer;
    
    public RouteSessionDecorator(RouteSession delegate, NettyServer nettyServer) {
        this.delegate = delegate;
        this.nettyServer = nettyServer;
    }

    @Override
    public void sendMessage(String router, Object msg) {
        // The interceptor list is read on every send, so changes to the server's list apply to the
        // next message.
        List<RouteInterceptor> interceptors = nettyServer.getInterceptors();
        RouteMessage routeMessage = null;
        // msg is serialized only when interceptors exist; otherwise routeMessage stays null, but
        // neither loop runs. A serialization failure aborts the send with a ProtocolException.
        if (!interceptors.isEmpty()) {
            routeMessage = new RouteMessage();
            routeMessage.setRouter(router);
            ObjectMapper objectMapper = nettyServer.getObjectMapper();
            try {
                String content = objectMapper.writeValueAsString(msg);
                routeMessage.setContent(content);
            } catch (JsonProcessingException e) {
                throw new ProtocolException("数据发送失败！", e);
            }
        }
        for (RouteInterceptor routeInterceptor : interceptors) {
            // Interceptors receive this decorator, not the delegate. The first false cancels the
            // send and skips every postSendMessage call.
            if (!routeInterceptor.preSendMessage(this, routeMessage)) {
                return;
            }
        }
        // The delegate gets the original object; the JSON string is built only for the
        // interceptors to inspect.
        delegate.sendMessage(router, msg);
        for (RouteInterceptor routeInterceptor : interceptors) {
            routeInterceptor.postSendMessage(this, routeMessage);
        }
    }

    @Override
    public <T> Attribute<T> attr(AttributeKey<T> key) {
        // Attributes live on the delegate, so the decorator key stored on the raw session is
        // visible through this wrapper.
        return delegate.attr(key);
    }

    @Override
    public <T> boolean hasAttr(AttributeKey<T> key) {
        return delegate.hasAttr(key);
    }

    @Override
    public void close(int code, String reason) {
        delegate.close(code, reason);
    }

    @Override
    public void close(String reason) {
        delegate.close(reason);
    }

    @Override
    public void colse() {
        delegate.colse();
    }
    
    @Override
    public ChannelHandlerContext getChannelHandlerContext() {
        return delegate.getChannelHandlerContext();
    }

}
