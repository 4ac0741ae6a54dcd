/*
 * Unchecked, so protocol code can throw it without declaring it. The two-argument form keeps the
 * underlying cause for getCause.
 */
package com.solrilia.tools.network.exception;

/**
 * 协议异常
 */
public class ProtocolException extends RuntimeException {
    
    private static final long serialVersionUID = -3915320734318528143L;

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(String message) {
        super(message);
    }

}
