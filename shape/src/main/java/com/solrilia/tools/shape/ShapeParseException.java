/*
 * Unchecked exception thrown by ShapeParser for a duplicate result id, or wrapping the cause when
 * reflection fails while a handler method is invoked; each constructor passes straight to
 * RuntimeException.
 */
package com.solrilia.tools.shape;

/**
 * <pre>
 * 形状解析异常
 * </pre>
 */
public class ShapeParseException extends RuntimeException {

	private static final long serialVersionUID = -7162921041167705246L;

	public ShapeParseException() {
		super();
	}

	public ShapeParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ShapeParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ShapeParseException(String message) {
		super(message);
	}

	public ShapeParseException(Throwable cause) {
		super(cause);
	}

}
