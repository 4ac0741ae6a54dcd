/*
 * Holds one judging method together with the id and priority from its JudgerHandler annotation.
 * ShapeParserTest shows handlers run in ascending priority and results keyed by id.
 */
package com.solrilia.tools.shape;

import java.lang.reflect.Method;

/**
 * <pre>
 * JudgerHandler配置
 * 判断方法、判断ID及优先级
 * </pre>
 * 
 * @see JudgerHandler
 * @see ShapeParser
 */
public class ShapeHandlerConfig {

	// 判断方法
	private Method method;
	// 判断ID
	private String id;
	// 优先级
	private int priority;

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
