/*
 * Names a route: a class-level value becomes a prefix joined with a dot, and an empty method value
 * falls back to the method name.
 */
package com.solrilia.tools.network.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface RouteMapping {
	public String value() default "";
}
