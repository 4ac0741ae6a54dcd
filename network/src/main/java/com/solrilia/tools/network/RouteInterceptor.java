package com.solrilia.tools.network;

import com.solrilia.tools.network.message.RouteMessage;

/**
 * 路由拦截器
 */
public interface RouteInterceptor {
	
	/**
	 * 在接受到消息时的拦截代码
	 * @return true 继续执行业务代码
	 * 用于在业务执行前做一些准备
	 */
	public boolean preReceiveMessage(RouteSession session,RouteMessage message);
	
	/**
	 * 在发送消息前的拦截代码</br>
	 * 
	 * @return true 继续发送
	 * 用于在发送消息前对消息对象进行更改，比如加密
	 */
	public boolean preSendMessage(RouteSession session,RouteMessage message);
	
	/**
	 * 在发送消息后的拦截代码
	 * 用于做消息对象发送完毕后的一些收尾工作
	 */
	public void postSendMessage(RouteSession session,RouteMessage message);

}
