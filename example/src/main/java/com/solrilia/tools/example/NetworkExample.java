/*
 * Runs a Netty server whose one receiver adds the two numbers sent on route 1 and logs each
 * connection opening and closing. main configures the server from the arguments first. It then
 * registers the receiver class and that same server instance in a Spring context. Refresh builds
 * the route table from the annotated receiver, so it runs before start lets clients in.
 */
package com.solrilia.tools.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.solrilia.tools.network.NettyServer;
import com.solrilia.tools.network.PrintInterceptor;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.annotation.CloseHandler;
import com.solrilia.tools.network.annotation.ExceptionHandler;
import com.solrilia.tools.network.annotation.MessageReceiver;
import com.solrilia.tools.network.annotation.OpenHandler;
import com.solrilia.tools.network.annotation.RouteMapping;
import com.solrilia.tools.network.exception.RouteMappingException;
import com.solrilia.tools.network.socket.SocketChildHandler;
import com.solrilia.tools.network.websocket.WebSocketChildHandler;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 网络示例
 * 参数：[socket|websocket] [端口]
 * 路由1收到{"a":1,"b":2}，回复{"sum":3}
 */
public class NetworkExample {

    private static final Logger LOGGER = LogManager.getLogger(NetworkExample.class);

    public static class Numbers {
        public int a;
        public int b;
    }

    @MessageReceiver
    public static class SumReceiver {

        @OpenHandler
        public void open(RouteSession session) {
            LOGGER.info("连接打开：" + session.getId());
        }

        @CloseHandler
        public void close(RouteSession session) {
            LOGGER.info("连接关闭：" + session.getId());
        }

        @RouteMapping("1")
        public void sum(Numbers numbers, RouteSession session) {
            // The reply goes out on route 1 again, so {"a":4,"b":5} gets {"sum":9}.
            session.sendMessage("1", Map.of("sum", numbers.a + numbers.b));
        }

        @ExceptionHandler({RouteMappingException.class, JsonProcessingException.class})
        public void error(RouteSession session, Throwable cause) {
            session.sendMessage("0", Map.of("error", cause.getMessage()));
        }
    }

    public static void main(String[] args) {
        NettyServer server = new NettyServer();
        // Anything other than exactly "websocket" as the first argument, or no argument at all,
        // selects the plain socket handler.
        boolean websocket = args.length > 0 && "websocket".equals(args[0]);
        server.setChildHandler(websocket ? new WebSocketChildHandler() : new SocketChildHandler());
        // Without a second argument the server keeps its own port. A non-numeric one throws
        // NumberFormatException before anything starts.
        if (args.length > 1) {
            server.setPort(Integer.parseInt(args[1]));
        }
        server.setInterceptors(List.of(new PrintInterceptor()));

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(SumReceiver.class);
        // The supplier gives Spring this configured instance instead of a new NettyServer, so the
        // settings above are kept.
        context.registerBean(NettyServer.class, () -> server);
        context.refresh();
        server.start();
    }

}
