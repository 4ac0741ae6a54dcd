/*
 * Bundles a scanned method with the bean it is invoked on and the annotation found on it. A caller
 * can then read settings such as priority from the annotation and call method on target
 * reflectively.
 */
package com.solrilia.tools.network.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 扫描到的方法：方法本身、所属的bean以及方法上的注解
 */
public class MethodObject<A extends Annotation> {
	
	private Method method;
	private Object target;
	private A annotation;

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public A getAnnotation() {
		return annotation;
	}

	public void setAnnotation(A annotation) {
		this.annotation = annotation;
	}

}
