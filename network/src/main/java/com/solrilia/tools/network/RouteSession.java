/*
 * Per-connection handle passed to interceptors, wrapping a Netty channel context for sending,
 * per-channel attributes and closing.
 */
package com.solrilia.tools.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

public interface RouteSession {

	/**
	 * Derived from the underlying channel's id, so every call on one connection returns the same
	 * string.
	 */
	public default String getId(){
		return this.getChannelHandlerContext().channel().id().asLongText();
	}

	public void sendMessage(String route, Object content);

	public <T> Attribute<T> attr(AttributeKey<T> key);

	public <T> boolean hasAttr(AttributeKey<T> key);

	public void close(int code, String reason);

	public void close(String reason);

	public void colse();

	public ChannelHandlerContext getChannelHandlerContext();

}
