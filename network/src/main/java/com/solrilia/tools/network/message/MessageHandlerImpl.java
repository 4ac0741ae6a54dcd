/*
 * Dispatches session lifecycle events and incoming messages to annotated handler methods found by
 * the server's route scan, running each dispatch on the server's executor rather than the caller's
 * thread. channelActive wraps the session in a RouteSessionDecorator and stores it under a channel
 * attribute. The other callbacks read that attribute back and hand the decorator to handler
 * methods, so channelActive must run first for a session. Messages pass the interceptors before
 * the route lookup, and handler failures end up in exceptionCaught, which picks exception handlers
 * by their declared types. Handler arguments are bound by type, and unmatched slots stay null.
 */
package com.solrilia.tools.network.message;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.NettyServer;
import com.solrilia.tools.network.RouteInterceptor;
import com.solrilia.tools.network.RouteSession;
import com.solrilia.tools.network.annotation.CloseHandler;
import com.solrilia.tools.network.annotation.ExceptionHandler;
import com.solrilia.tools.network.annotation.MethodObject;
import com.solrilia.tools.network.annotation.OpenHandler;
import com.solrilia.tools.network.annotation.RouteMapping;
import com.solrilia.tools.network.annotation.RouteScanConfigurer;
import com.solrilia.tools.network.exception.RouteMappingException;

import io.netty.util.AttributeKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageHandlerImpl implements MessageHandler{
    private static final Logger LOGGER = LogManager.getLogger(MessageHandlerImpl.class); 
    
    /**
     * Source of the executor, route scan results, ObjectMapper and interceptors, read fresh on
     * every call.
     */
    private NettyServer nettyServer;
    /**
     * Key under which channelActive stores the decorator; valueOf returns the same pooled key for
     * the same name.
     */
    private static final AttributeKey<RouteSession> SESSION_DECORATOR =
            AttributeKey.valueOf("SESSION_DECORATOR");
    
    public MessageHandlerImpl(NettyServer nettyServer) {
        this.nettyServer = nettyServer;
    }

    @Override
    public void handleMessage(final RouteSession session, final RouteMessage message) throws Exception {
        ExecutorService executorService = nettyServer.getExecutorService();
        // Read on the caller's thread before submitting, so the task sees the decorator that
        // channelActive stored for this channel.
        final RouteSession sessionDecorator = session.attr(SESSION_DECORATOR).get();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (filterPreReceiveMessage(sessionDecorator, message)) {
                        doHandleMessage(sessionDecorator, message);
                    }
                } catch (InvocationTargetException ex) {
                    // Unwraps the reflection wrapper so exception handlers match on the exception
                    // the handler method itself threw. The raw session is passed because
                    // exceptionCaught looks up the decorator again.
                    MessageHandlerImpl.this.exceptionCaught(session, ex.getTargetException());
                } catch (Exception ex) {
                    MessageHandlerImpl.this.exceptionCaught(session, ex);
                }
            }
        });
    }

    private void doHandleMessage(RouteSession session, RouteMessage message)
            throws Exception {
        RouteScanConfigurer routeScanConfigurer = nettyServer.getRouteScanConfigurer();
        ObjectMapper objectMapper = nettyServer.getObjectMapper();
        Map<String, MethodObject<RouteMapping>> routeMappingInfoMap =
                routeScanConfigurer.getRouteMappingInfoMap();
        String router = message.getRouter();
        String content = message.getContent();
        MethodObject<RouteMapping> methodObject = routeMappingInfoMap.get(router);
        // An unmapped router becomes a RouteMappingException, which handleMessage's catch forwards
        // to exceptionCaught.
        if (null == methodObject) {
            throw new RouteMappingException("[" + router + "]没有对应的方法映射！");
        }
        Method method = methodObject.getMethod();
        Object target = methodObject.getTarget();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] parameters = new Object[parameterTypes.length];
        // A parameter that accepts the session gets it; any other parameter gets the whole content
        // deserialized into its type. For example, (RouteSession s, LoginReq r) with content
        // {"name":"a"} yields [session, LoginReq]. With null or empty content, non-session slots
        // stay null.
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            if (parameterType.isInstance(session)) {
                parameters[i] = session;
            } else if (null != content && !"".equals(content)) {
                parameters[i] = objectMapper.readValue(content, parameterType);
            }
        }
        // Exceptions from the lookup, JSON decoding or the invoked method propagate to the catch
        // blocks in handleMessage.
        method.invoke(target, parameters);
    }

    @Override
    public void channelActive(RouteSession session) throws Exception {
        final RouteSessionDecorator sessionDecorator = new RouteSessionDecorator(session, nettyServer);
        // Set synchronously before dispatch so that later callbacks on this channel can read the
        // decorator.
        session.attr(SESSION_DECORATOR).set(sessionDecorator);
        ExecutorService executorService = nettyServer.getExecutorService();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                RouteScanConfigurer routeScanConfigurer = nettyServer.getRouteScanConfigurer();
                List<MethodObject<OpenHandler>> openHandlerList = routeScanConfigurer.getOpenHandlerList();
                // Open handlers run in list order, and one handler's failure does not stop the
                // rest because doChannelActive catches it.
                for (MethodObject<OpenHandler> methodObject : openHandlerList) {
                    doChannelActive(sessionDecorator, methodObject);
                }
            }
        });
    }

    private void doChannelActive(
            RouteSession session,
            MethodObject<OpenHandler> methodObject) {
        Method method = methodObject.getMethod();
        Object target = methodObject.getTarget();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] parameters = new Object[parameterTypes.length];
        // Only parameters that accept the session are filled; any other parameter is passed as
        // null.
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            if (parameterType.isInstance(session)) {
                parameters[i] = session;
            }
        }
        try {
            method.invoke(target, parameters);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            // Reported through exceptionCaught, which dispatches the exception handlers as a
            // separate executor task.
            exceptionCaught(session, ex);
        } catch (InvocationTargetException ex) {
            exceptionCaught(session, ex.getTargetException());
        }
    }

    @Override
    public void channelInactive(final RouteSession session) throws Exception {
        final RouteSession sessionDecorator = session.attr(SESSION_DECORATOR).get();
        ExecutorService executorService = nettyServer.getExecutorService();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                RouteScanConfigurer routeScanConfigurer = nettyServer.getRouteScanConfigurer();
                List<MethodObject<CloseHandler>> closeHandlerList = routeScanConfigurer.getCloseHandlerList();
                // Mirrors channelActive: close handlers run in list order with the decorator, and
                // each failure is reported without stopping the loop.
                for (MethodObject<CloseHandler> methodObject : closeHandlerList) {
                    doChannelInactive(sessionDecorator, methodObject);
                }
        
            }
        });
    }

    private void doChannelInactive(
            RouteSession session,
            MethodObject<CloseHandler> methodObject) {
        Method method = methodObject.getMethod();
        Object target = methodObject.getTarget();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] parameters = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            if (parameterType.isInstance(session)) {
                parameters[i] = session;
            }
        }
        try {
            method.invoke(target, parameters);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            exceptionCaught(session, ex);
        } catch (InvocationTargetException ex) {
            exceptionCaught(session, ex.getTargetException());
        }
    }

    @Override
    public void exceptionCaught(final RouteSession session, final Throwable cause){
        final RouteSession sessionDecorator = session.attr(SESSION_DECORATOR).get();
        ExecutorService executorService = nettyServer.getExecutorService();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                RouteScanConfigurer routeScanConfigurer = nettyServer.getRouteScanConfigurer();
                List<MethodObject<ExceptionHandler>> exceptionHandlerList =
                        routeScanConfigurer.getExceptionHandlerList();
                // Every handler whose declared types match is invoked, not just the first, in list
                // order.
                for (MethodObject<ExceptionHandler> methodObject : exceptionHandlerList) {
                    doExceptionCaught(methodObject, sessionDecorator, cause);
                }
            }
        });
    }
    
    private void doExceptionCaught(MethodObject<ExceptionHandler> methodObject, RouteSession session,
            Throwable cause) {
        Method method = methodObject.getMethod();
        Object target = methodObject.getTarget();
        ExceptionHandler annotation = methodObject.getAnnotation();
        Class<? extends Throwable>[] classes = annotation.value();
        // Skips handlers whose annotation lists no type that the cause is an instance of.
        if (!isInstanceClasses(classes, cause)) {
            return;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] parameters = new Object[parameterTypes.length];
        // The session is checked before the cause, so a parameter typed as Object receives the
        // session.
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            if (parameterType.isInstance(session)) {
                parameters[i] = session;
            } else if (parameterType.isInstance(cause)) {
                parameters[i] = cause;
            }
        }
        try {
            method.invoke(target, parameters);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            cause.addSuppressed(e);
            LOGGER.error("出现未处理的异常，连接关闭！！", cause);
            session.close(1011, "服务器错误！");
        }
    }

    /**
     * Returns true on the first declared class the cause is an instance of; an empty array yields
     * false, so such a handler never runs.
     */
    private boolean isInstanceClasses(Class<? extends Throwable>[] classes, Throwable cause) {
        boolean match = false;
        for (Class<? extends Throwable> clazz : classes) {
            if (clazz.isInstance(cause)) {
                match = true;
                break;
            }
        }
        return match;
    }
    
    /**
     * Interceptors are asked in list order, and the first false drops the message without
     * consulting the rest; an empty list lets every message through.
     */
    private boolean filterPreReceiveMessage(RouteSession session, RouteMessage message) {
        List<RouteInterceptor> interceptors = nettyServer.getInterceptors();
        for (RouteInterceptor interceptor : interceptors) {
            if (!interceptor.preReceiveMessage(session, message)) {
                return false;
            }
        }
        return true;
    }

}
