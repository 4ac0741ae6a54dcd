/*
 * Mutable carrier passed from the channel handlers to MessageHandler and to interceptors, which
 * decide by router whether to let it through.
 */
package com.solrilia.tools.network.message;

/**
 * 路由消息
 * router为路由，content为JSON内容
 */
public class RouteMessage {

    private String router;

    private String content;

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
