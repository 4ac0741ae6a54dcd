package com.solrilia.tools.shape;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 方法注解
 * 用来标记ShapeJudger中实现判左判右的方法
 * 通过该注解，可调整判断顺序
 * 
 * <b>特别注意</b>
 * <b>所有的判左判右方法均不支持重载！！！</b>
 * </pre>
 * 
 * @see ShapeJudger
 * @see ShapeParser
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface JudgerHandler {

	/**
	 * 判断ID
	 * 
	 * @return
	 */
	String id();

	/**
	 * <pre>
	 * 执行优先级
	 * 数字越小，优先级高，越优先执行。
	 * </pre>
	 * 
	 * @return
	 */
	int priority();

}
