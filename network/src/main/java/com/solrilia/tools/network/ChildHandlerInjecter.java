/*
 * Lets a Netty child handler receive the server's message handler and JSON mapper during startup.
 */
package com.solrilia.tools.network;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrilia.tools.network.message.MessageHandler;

public interface ChildHandlerInjecter {
	public void setMessageHandler(MessageHandler messageHandler);
	public void setObjectMapper(ObjectMapper objectMapper);
}
