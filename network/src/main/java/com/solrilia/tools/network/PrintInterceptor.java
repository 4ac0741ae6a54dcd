/*
 * Interceptor that logs the route and content of each received and sent message at debug level,
 * skipping routes matched by the exclude patterns; it never blocks a message.
 */
package com.solrilia.tools.network;

import com.solrilia.tools.network.message.RouteMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 打印请求和响应拦截器<br>
 * 可以使用excludes中的正则表达式来过滤请求
 *
 */
public class PrintInterceptor implements RouteInterceptor {

	private static final Logger LOGGER = LogManager.getLogger(PrintInterceptor.class);
	/**
	 * Each entry is a Java regex that must match the whole route, e.g. "heart.*" skips "heartbeat"
	 * but not "sys.heartbeat".
	 */
	private List<String> excludes = new ArrayList<String>();
	
	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}

	@Override
	public boolean preReceiveMessage(RouteSession session,RouteMessage message) {
		String router = message.getRouter();
		if(!isExclude(router)){
			LOGGER.debug("\r\n接收消息：" + router + "\r\n" + "内容：" + message.getContent());
		}
		// Always true, so logging never stops the message from reaching business code.
		return true;
	}

	@Override
	public boolean preSendMessage(RouteSession session,RouteMessage message) {
		String router = message.getRouter();
		if(!isExclude(router)){
			LOGGER.debug("\r\n发送消息：" + router + "\r\n" + "内容：" + message.getContent());
		}
		return true;
	}

	@Override
	public void postSendMessage(RouteSession session,RouteMessage message) {

	}
	
	private boolean isExclude(String router){
		
		for(String regex : excludes){
			if(router.matches(regex)){
				return true;
			}
		}
		return false;
	}

}
