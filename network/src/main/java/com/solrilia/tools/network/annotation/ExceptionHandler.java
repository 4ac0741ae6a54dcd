package com.solrilia.tools.network.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于处理异常
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ExceptionHandler {
	/**
	 * 处理的异常类型
	 */
	public Class<? extends Throwable>[] value();
	/**
	 * 数字越小，越优先执行
	 */
	public int priority() default 0;
}
