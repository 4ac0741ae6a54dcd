/*
 * Unchecked exception for route mapping failures raised at run time. MessageHandlerImpl throws it
 * when an incoming message names a router with no mapped method, and the constructors simply
 * forward to RuntimeException.
 */
package com.solrilia.tools.network.exception;

/**
 * 路由映射异常
 * 
 * <p>
 * 此类与注解{@code @RouteMapping}配置有关，产生于运行时。
 * </p>
 */
public class RouteMappingException extends RuntimeException {
    private static final long serialVersionUID = 2976471958128909369L;

    public RouteMappingException() {
        super();
    }

    public RouteMappingException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public RouteMappingException(String message, Throwable cause) {
        super(message, cause);
    }

    public RouteMappingException(String message) {
        super(message);
    }

    public RouteMappingException(Throwable cause) {
        super(cause);
    }

}
