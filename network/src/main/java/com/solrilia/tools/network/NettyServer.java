/*
 * Runs a Netty TCP server set up as a Spring bean. Spring first injects the context and settings.
 * afterPropertiesSet then scans the context for routes and handlers, fills in a default thread
 * pool and JSON mapper when none were set, and passes a message handler built on this server into
 * the child handler. start() must be called after that; it binds the port and blocks until the
 * server channel closes. destroy() releases the pool only when this class created it.
 */
package com.solrilia.tools.network;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.solrilia.tools.network.annotation.RouteScanConfigurer;
import com.solrilia.tools.network.message.MessageHandler;
import com.solrilia.tools.network.message.MessageHandlerImpl;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.internal.PlatformDependent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NettyServer implements ApplicationContextAware,InitializingBean,DisposableBean{
	
	private static final Logger LOGGER = LogManager.getLogger(NettyServer.class);
	private ApplicationContext applicationContext;
	private ChannelHandler childHandler;
	private RouteScanConfigurer routeScanConfigurer;
	private ExecutorService executorService;
	/**
	 * True only when afterPropertiesSet built the pool itself, so destroy shuts down that pool and
	 * never one that was injected.
	 */
	private boolean defaultExecutorService;
	private ObjectMapper objectMapper;
	private int port = 8080;
	private List<RouteInterceptor> interceptors;
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setChildHandler(ChannelHandler childHandler) {
		this.childHandler = childHandler;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public RouteScanConfigurer getRouteScanConfigurer() {
		return routeScanConfigurer;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	
	/**
	 * Never returns null: with no interceptors set, callers get an empty immutable list and can
	 * iterate without a check.
	 */
	public List<RouteInterceptor> getInterceptors() {
		if(null == interceptors){
			return Collections.emptyList();
		}
		return interceptors;
	}

	public void setInterceptors(List<RouteInterceptor> interceptors) {
		this.interceptors = interceptors;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		
		// Needs the context from setApplicationContext, which Spring calls before this method; two
		// methods mapped to the same route name make scan throw and stop bean startup.
		routeScanConfigurer = new RouteScanConfigurer(applicationContext);
		routeScanConfigurer.scan();

		if(null == executorService){
			int processors = Runtime.getRuntime().availableProcessors();
			// Pool size is twice the core count plus one, e.g. 4 processors give 9 threads.
			executorService = Executors.newFixedThreadPool(processors * 2 + 1);
			defaultExecutorService = true;
		}
		
		if(null == objectMapper){
			objectMapper = new ObjectMapper();
			// Ignores JSON fields with no matching property and writes beans without properties
			// instead of failing on either.
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		}
		

		MessageHandler messageHandler = new MessageHandlerImpl(this);

		// Only a child handler implementing ChildHandlerInjecter gets the message handler and
		// mapper; any other handler is passed to Netty unchanged.
		if(childHandler instanceof ChildHandlerInjecter){
			ChildHandlerInjecter injecter = (ChildHandlerInjecter)childHandler;
			injecter.setMessageHandler(messageHandler);
			injecter.setObjectMapper(objectMapper);
		}
	}
	
	/**
	 * Blocks the calling thread until the bound server channel closes; call it after
	 * afterPropertiesSet so the child handler is already wired.
	 */
	public void start(){

        Class<? extends ServerChannel> serverChannelClass = null;
        EventLoopGroup bossGroup = null;
        EventLoopGroup workGroup = null;
        // Windows gets the NIO transport; every other platform uses native epoll, so the epoll
        // library must be present there.
        if(PlatformDependent.isWindows()){
        	bossGroup = new NioEventLoopGroup();
        	workGroup = new NioEventLoopGroup();
        	serverChannelClass = NioServerSocketChannel.class;
        }else{
        	bossGroup = new EpollEventLoopGroup();
        	workGroup = new EpollEventLoopGroup();
        	serverChannelClass = EpollServerSocketChannel.class;
        }
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workGroup);
            b.channel(serverChannelClass);
            b.childHandler(childHandler);
            LOGGER.info("服务器绑定端口：" + port);
            Channel ch = b.bind(port).sync().channel();
            // Waiting on the close future keeps start() here for the server's whole life; an
            // interrupt while waiting is logged, and both loop groups are still shut down by
            // finally.
            ch.closeFuture().sync();
        } catch (InterruptedException e) {
        	LOGGER.error("",e);
        }finally {
            bossGroup.shutdownGracefully();
            workGroup.shutdownGracefully();
        }
		
		
	}

	/**
	 * Shuts the default pool down; an injected executor is left to whoever gave it.
	 */
	@Override
	public void destroy() {
		if(defaultExecutorService){
			executorService.shutdown();
		}
	}

}
