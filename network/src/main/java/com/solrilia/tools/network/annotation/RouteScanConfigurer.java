/*
 * Collects the routing tables from Spring beans annotated with MessageReceiver. scan() walks every
 * public method of each such bean and records route, exception, open and close handler methods
 * with their target bean. It then orders the exception handlers by priority. The resulting map and
 * lists are exposed by getters for the message-handling side to read, and are held in synchronized
 * or concurrent collections.
 */
package com.solrilia.tools.network.annotation;

import com.solrilia.tools.network.exception.RouteMappingException;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;

public class RouteScanConfigurer {
	
	private ApplicationContext applicationContext;

	/**
	 * Keyed by full route name, e.g. "user.login"; each key is unique because a duplicate aborts
	 * the scan.
	 */
	private Map<String,MethodObject<RouteMapping>> routeMappingInfoMap = new ConcurrentHashMap<String,MethodObject<RouteMapping>>();
	private List<MethodObject<ExceptionHandler>> exceptionHandlerList = new Vector<MethodObject<ExceptionHandler>>();
	private List<MethodObject<OpenHandler>> openHandlerList = new Vector<MethodObject<OpenHandler>>();
	private List<MethodObject<CloseHandler>> closeHandlerList = new Vector<MethodObject<CloseHandler>>();

	
	public RouteScanConfigurer(ApplicationContext applicationContext){
		this.applicationContext = applicationContext;
	}

	public Map<String,MethodObject<RouteMapping>> getRouteMappingInfoMap() {
		return routeMappingInfoMap;
	}

	public List<MethodObject<ExceptionHandler>> getExceptionHandlerList() {
		return exceptionHandlerList;
	}

	public List<MethodObject<OpenHandler>> getOpenHandlerList() {
		return openHandlerList;
	}

	public List<MethodObject<CloseHandler>> getCloseHandlerList() {
		return closeHandlerList;
	}



	/**
	 * Not repeatable on one instance: a second call finds its own routes already in the map and
	 * throws RouteMappingException. getMethods covers only public methods, including inherited
	 * ones, so non-public annotated methods are ignored.
	 */
	public void scan() throws Exception{
		String[] beanNames = applicationContext.getBeanNamesForAnnotation(MessageReceiver.class);
		for(String beanName : beanNames){
			Object receiver = applicationContext.getBean(beanName);
			Class<? extends Object> clazz = receiver.getClass();
			Method[] methods = clazz.getMethods();
			// One method can carry several of these annotations and is registered in each matching
			// table.
			for(Method method : methods){
				RouteMapping methodRoute = method.getAnnotation(RouteMapping.class);
				if(null != methodRoute){
					initRouteMappingInfo(receiver,method);
				}
				ExceptionHandler exceptionHandler = method.getAnnotation(ExceptionHandler.class);
				if(null != exceptionHandler){
					initExceptionHandler(receiver,method);
				}
				CloseHandler closeHandler = method.getAnnotation(CloseHandler.class);
				if(null != closeHandler){
					initCloseHandler(receiver,method);
				}
				
				OpenHandler openHandler = method.getAnnotation(OpenHandler.class);
				if(null != openHandler){
					initOpenHandler(receiver,method);
				}
			}
		}
		// Sorted once after all beans, since handlers from different beans must be ordered
		// together.
		sortExceptionHandlerList();
	}
	
	/**
	 * Joins the class prefix and method name. For example, class value "user" with method login
	 * and an empty mapping value gives "user.login", and value "auth" gives "user.auth"; without a
	 * class mapping the route is just "login".
	 */
	private void initRouteMappingInfo(Object receiver,Method method){

		Class<? extends Object> clazz = receiver.getClass();
		RouteMapping classMapping = clazz.getAnnotation(RouteMapping.class);
		String classRouteName = null;
		if(null != classMapping){
			classRouteName = classMapping.value();
		}
		
		RouteMapping methodMapping = method.getAnnotation(RouteMapping.class);
		String methodRouteName = methodMapping.value();
		if(null == methodRouteName || "".equals(methodRouteName)){
			methodRouteName = method.getName();
		}
		
		String routeName = null;
		if(null != classRouteName && !"".equals(classRouteName)){
			routeName = classRouteName + "." + methodRouteName;
		}else{
			routeName = methodRouteName;
		}
		
		// Checked before insertion, so the first mapping stays and the conflicting one stops the
		// whole scan.
		if(routeMappingInfoMap.containsKey(routeName)){
			throw new RouteMappingException("路由映射["+routeName+"]有重复！");
		}

		MethodObject<RouteMapping> methodObject = new MethodObject<RouteMapping>();
		methodObject.setMethod(method);
		methodObject.setTarget(receiver);
		methodObject.setAnnotation(methodMapping);
		routeMappingInfoMap.put(routeName, methodObject);
	}
	
	
	private void initExceptionHandler(Object receiver,Method method){
		ExceptionHandler annotation = method.getAnnotation(ExceptionHandler.class);
		MethodObject<ExceptionHandler> methodObject = new MethodObject<ExceptionHandler>();
		methodObject.setMethod(method);
		methodObject.setTarget(receiver);
		methodObject.setAnnotation(annotation);
		exceptionHandlerList.add(methodObject);
	}
	
	/**
	 * Open and close handlers keep no annotation because these marker annotations carry no values.
	 */
	private void initOpenHandler(Object receiver,Method method){
		MethodObject<OpenHandler> methodObject = new MethodObject<OpenHandler>();
		methodObject.setMethod(method);
		methodObject.setTarget(receiver);
		openHandlerList.add(methodObject);
	}
	
	private void initCloseHandler(Object receiver,Method method){
		MethodObject<CloseHandler> methodObject = new MethodObject<CloseHandler>();
		methodObject.setMethod(method);
		methodObject.setTarget(receiver);
		closeHandlerList.add(methodObject);
	}

	private void sortExceptionHandlerList() {
		exceptionHandlerList.sort(new Comparator<MethodObject<ExceptionHandler>>() {
			@Override
			public int compare(MethodObject<ExceptionHandler> o1, MethodObject<ExceptionHandler> o2) {
				// Ascending priority: a handler with priority 1 comes before one with 5.
				return o1.getAnnotation().priority() - o2.getAnnotation().priority();
			}
		});		
	}

}
