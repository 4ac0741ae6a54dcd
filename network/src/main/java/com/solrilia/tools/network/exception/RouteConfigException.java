/*
 * Unchecked exception that signals a route configuration error. Each constructor passes its
 * message, cause and suppression or stack-trace flags straight to RuntimeException and adds no
 * state of its own.
 */
package com.solrilia.tools.network.exception;

/**
 * 路由配置异常
 */
public class RouteConfigException extends RuntimeException {
    private static final long serialVersionUID = 8176059742743173213L;

    public RouteConfigException() {
        super();
    }

    public RouteConfigException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public RouteConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public RouteConfigException(String message) {
        super(message);
    }

    public RouteConfigException(Throwable cause) {
        super(cause);
    }

}
