/*
 * Marks a receiver class; the Component meta-annotation makes Spring scanning register it as a
 * bean, and RouteScanConfigurer looks up beans by this annotation.
 */
package com.solrilia.tools.network.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 定义消息接收者
 * <pre>
 * 被此注解的类会被Spring加载
 * </pre>
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface MessageReceiver {
	public String value() default "";
}
