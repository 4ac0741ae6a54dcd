package com.solrilia.tools.network.message;

import com.solrilia.tools.network.RouteSession;

/**
 * 消息处理器接口
 *
 */
public interface MessageHandler {
    
    /**
     * 通道激活后被调用。
     *
     * @param session 路由会话
     * @throws Exception 如果发生异常
     */
    void channelActive(RouteSession session) throws Exception;

    /**
     * 通道关闭后被调用。
     *
     * @param session
     *        路由会话
     * @throws Exception 如果发生异常
     */
    void channelInactive(RouteSession session) throws Exception;

    /**
     * 接受到网络消息后被调用。
     *
     * @param session
     *        路由会话
     * @param message
     *        接受到的网络消息
     * @throws Exception
     *         如果发生异常
     */
    void handleMessage(RouteSession session, RouteMessage message) throws Exception;

    /**
     * 发生异常后被调用。
     *
     * @param session
     *        路由会话
     * @param cause
     *        触发的异常
     * @throws Exception
     *         如果发生异常
     */
    void exceptionCaught(RouteSession session, Throwable cause) throws Exception;
    
}
