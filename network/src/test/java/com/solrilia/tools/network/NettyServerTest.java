/*
 * Integration tests that start a real NettyServer on a loopback port with the Receiver bean and a
 * StopInterceptor. They talk to it over a raw length-prefixed socket or through a java.net.http
 * WebSocket. Handlers record open and close in the shared EVENTS queue, which the tests poll with
 * timeouts. stop interrupts the server thread, closes the Spring context and clears EVENTS, so
 * each test starts empty. scansRoutes uses no network and checks the route table built during
 * context refresh, including the rejection of duplicate routes.
 */
package com.solrilia.tools.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrilia.tools.network.annotation.CloseHandler;
import com.solrilia.tools.network.annotation.ExceptionHandler;
import com.solrilia.tools.network.annotation.MessageReceiver;
import com.solrilia.tools.network.annotation.OpenHandler;
import com.solrilia.tools.network.annotation.RouteMapping;
import com.solrilia.tools.network.exception.ProtocolException;
import com.solrilia.tools.network.exception.RouteMappingException;
import com.solrilia.tools.network.message.RouteMessage;
import com.solrilia.tools.network.socket.SocketChildHandler;
import com.solrilia.tools.network.websocket.WebSocketChildHandler;

import io.netty.channel.ChannelHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class NettyServerTest {

    /**
     * Static because Spring creates the Receiver instance and the test cannot hand it a queue. It
     * is a blocking queue so poll can wait for events that arrive on server threads.
     */
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    private AnnotationConfigApplicationContext context;
    private Thread serverThread;
    private ExecutorService executor;

    /**
     * The class-level route "user" is joined with the method name when the method's mapping is
     * empty. This gives the key "user.login" that scansRoutes looks up.
     */
    @MessageReceiver
    @RouteMapping("user")
    public static class UserReceiver {
        @RouteMapping
        public void login(RouteSession session) {
        }
    }

    /**
     * Two methods on one route, so creating a context with this bean must fail with
     * RouteMappingException as the root cause.
     */
    @MessageReceiver
    public static class DuplicateReceiver {
        @RouteMapping("same")
        public void one() {
        }

        @RouteMapping("same")
        public void two() {
        }
    }

    @MessageReceiver
    public static class Receiver {
        @OpenHandler
        public void open(RouteSession session) {
            EVENTS.add("open");
        }

        @CloseHandler
        public void close(RouteSession session) {
            EVENTS.add("close");
        }

        @RouteMapping("1")
        public void add(Map<String, Integer> body, RouteSession session) {
            session.sendMessage("1", Map.of("sum", body.get("a") + body.get("b")));
        }

        // The interceptor drops this message before it gets here.
        @RouteMapping("2")
        public void dropped(RouteSession session) {
            session.sendMessage("2", "dropped");
        }

        // The interceptor stops this send.
        @RouteMapping("3")
        public void stopped(RouteSession session) {
            session.sendMessage("3", "stopped");
        }

        @RouteMapping("4")
        public void notDigits(RouteSession session) {
            // Sends on the non-numeric router "abc". Over the binary protocol this fails, and the
            // first handler answers with router只支持数字！.
            session.sendMessage("abc", "x");
        }

        @RouteMapping("close")
        public void closeWith(RouteSession session) {
            // The WebSocket client sees code 4001 and reason bye in onClose.
            session.close(4001, "bye");
        }

        @ExceptionHandler(value = RouteMappingException.class, priority = 2)
        public void later(RouteSession session, Throwable cause) {
            session.sendMessage("902", "later");
        }

        @ExceptionHandler(value = {ProtocolException.class, RouteMappingException.class}, priority = 1)
        public void first(Throwable cause, RouteSession session) {
            session.sendMessage("901", cause.getMessage());
        }
    }

    /**
     * Returning false from a pre hook stops the message. Incoming route 2 never reaches dropped,
     * and outgoing route 3 from stopped is never written.
     */
    static class StopInterceptor implements RouteInterceptor {
        @Override
        public boolean preReceiveMessage(RouteSession session, RouteMessage message) {
            return !"2".equals(message.getRouter());
        }

        @Override
        public boolean preSendMessage(RouteSession session, RouteMessage message) {
            return !"3".equals(message.getRouter());
        }

        @Override
        public void postSendMessage(RouteSession session, RouteMessage message) {
        }
    }

    /**
     * Starts a NettyServer on a free loopback port and returns the port. One executor thread
     * keeps the handlers of one connection in the order their messages arrive.
     */
    int start(ChannelHandler childHandler) throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port. The socket is closed again so the server
        // can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Kept in a field so stop can shut it down.
        executor = Executors.newSingleThreadExecutor();
        NettyServer server = new NettyServer();
        server.setPort(port);
        server.setChildHandler(childHandler);
        server.setExecutorService(executor);
        server.setInterceptors(List.of(new StopInterceptor()));
        context = new AnnotationConfigApplicationContext();
        context.register(Receiver.class);
        context.registerBean(NettyServer.class, () -> server);
        // Refresh scans Receiver before the server thread starts, so routes exist when the first
        // connection arrives.
        context.refresh();
        // start runs on its own thread so the test can keep going while the server serves. stop
        // interrupts this thread.
        serverThread = new Thread(server::start);
        serverThread.start();
        return port;
    }

    /**
     * Retries until the server thread has bound its port.
     */
    static <T> T connect(Callable<T> client) throws Exception {
        // Makes up to 101 attempts 50 ms apart, about five seconds in total, and rethrows the last
        // failure.
        for (int i = 0;; i++) {
            try {
                return client.call();
            } catch (Exception notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (serverThread != null) {
            // start() returns once interrupted and shuts its event loops down.
            serverThread.interrupt();
            // Waits at most five seconds. shutdownNow then interrupts any handler still running on
            // the executor.
            serverThread.join(5000);
            executor.shutdownNow();
        }
        if (context != null) {
            context.close();
        }
        // Clears leftovers so a late close event from this test cannot satisfy the next test's
        // poll.
        EVENTS.clear();
    }

    static void send(DataOutputStream out, int route, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Frame layout: a 4-byte big-endian length that counts the route plus the body, then the
        // route as a 4-byte int, then UTF-8 JSON. For example, "{}" on route 2 has length 6.
        out.writeInt(4 + body.length);
        out.writeInt(route);
        out.write(body);
        out.flush();
    }

    static String read(DataInputStream in) throws Exception {
        // The length includes the 4 route bytes, so the body is length minus 4. For example, a
        // length of 13 leaves 9 bytes for {"sum":5}.
        byte[] body = new byte[in.readInt() - 4];
        int route = in.readInt();
        in.readFully(body);
        return route + " " + new String(body, StandardCharsets.UTF_8);
    }

    @Test
    void servesBinaryFrames() throws Exception {
        int port = start(new SocketChildHandler());
        try (Socket socket = connect(() -> new Socket("127.0.0.1", port))) {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The open event arrives once the server accepts the connection, before any data is
            // sent.
            assertEquals("open", EVENTS.poll(5, TimeUnit.SECONDS));
            send(out, 2, "{}");
            send(out, 3, "{}");
            send(out, 1, "{\"a\":2,\"b\":3}");
            // Neither 2 nor 3 answered, or their frames would come first.
            assertEquals("1 {\"sum\":5}", read(in));

            // Route 99 has no mapping, so both exception handlers answer in priority order.
            send(out, 99, "");
            // The string content is JSON-encoded, hence the quotes around the message.
            assertEquals("901 \"[99]没有对应的方法映射！\"", read(in));
            assertEquals("902 \"later\"", read(in));

            send(out, 4, "");
            assertEquals("901 \"router只支持数字！\"", read(in));
        }
        // Leaving the try closes the socket, which triggers the close handler.
        assertEquals("close", EVENTS.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void scansRoutes() throws Exception {
        NettyServer server = new NettyServer();
        context = new AnnotationConfigApplicationContext();
        context.register(UserReceiver.class);
        context.registerBean(NettyServer.class, () -> server);
        context.refresh();
        assertEquals("login", server.getRouteScanConfigurer().getRouteMappingInfoMap()
                .get("user.login").getMethod().getName());

        // Constructing the context with classes refreshes it immediately. The duplicate route
        // surfaces as a BeanCreationException wrapping RouteMappingException.
        BeanCreationException e = assertThrows(BeanCreationException.class,
                () -> new AnnotationConfigApplicationContext(DuplicateReceiver.class, NettyServer.class));
        assertInstanceOf(RouteMappingException.class, e.getMostSpecificCause());
    }

    @Test
    void servesWebSocketText() throws Exception {
        int port = start(new WebSocketChildHandler());
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                replies.add(data.toString());
                // request(1) asks for the next message. Without it, no text after the first would
                // be delivered.
                webSocket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
                replies.add(code + " " + reason);
                return null;
            }
        };
        URI uri = URI.create("ws://127.0.0.1:" + port + WebSocketChildHandler.WEBSOCKET_PATH);
        WebSocket webSocket = connect(() -> HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(uri, listener).join());
        assertEquals("open", EVENTS.poll(5, TimeUnit.SECONDS));
        // A text frame carries router and content on two lines, and the reply uses the same
        // layout.
        webSocket.sendText("1\n{\"a\":2,\"b\":3}", true).join();
        assertEquals("1\n{\"sum\":5}", replies.poll(5, TimeUnit.SECONDS));

        // There is no newline, so the whole text is the router "close" with empty content.
        webSocket.sendText("close", true).join();
        assertEquals("4001 bye", replies.poll(5, TimeUnit.SECONDS));
        assertEquals("close", EVENTS.poll(5, TimeUnit.SECONDS));
    }
}
