/*
 * Runs a judger's annotated public methods on one data object in ascending priority order, and
 * collects each non-null result under its annotation id in the order found. The method lists are
 * found by reflection once per judger class and cached in a map shared by every call. Each parse
 * calls init, then for each method preJudge, the invocation and, only when a result is stored,
 * postJudge; last, filter turns the collected map into the returned list.
 */
package com.solrilia.tools.shape;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * 牌型判断器
 * 按优先级依次执行ShapeJudger中带JudgerHandler注解的方法
 * 并把非空结果按ID收集
 * </pre>
 */
public class ShapeParser {

	/**
	 * 类属性-ShapeHandlerConfig列表
	 */
	private Map<Class<?>, List<ShapeHandlerConfig>> shapeHandlerConfigMap;

	/**
	 * Cache keyed by judger class; the concurrent map lets lookups skip the lock that is taken
	 * only when a class is first seen.
	 */
	public ShapeParser() {
		shapeHandlerConfigMap = new ConcurrentHashMap<>();
	}

	/**
	 * 解析牌型核心方法
	 * 调用入口
	 * 
	 * @param judger
	 * @param data
	 * @return
	 */
	public <D, R> List<R> parse(ShapeJudger<D, R> judger, D data) {
		try {
			// Checked reflection failures are wrapped, including exceptions thrown inside a
			// handler, which arrive as InvocationTargetException; the duplicate-id
			// ShapeParseException passes through unchanged.
			return doParse(judger, data);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ShapeParseException(e);
		}
	}

	/**
	 * 核心转换方法
	 * 调用方法进行判断
	 * 
	 * @param judger
	 * @param data
	 * @return
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private <D, R> List<R> doParse(ShapeJudger<D, R> judger, D data)
				throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// 获取类属性
		Class<?> clazz = judger.getClass();
		// 初始化
		judger.init(data);
		// 转换为注解
		List<ShapeHandlerConfig> shapeHandlerConfigs = getShapeHandlerConfigs(clazz);
		// 遍历尝试
		Map<String, R> map = new LinkedHashMap<>();
		for (ShapeHandlerConfig shapeHandlerConfig : shapeHandlerConfigs) {
			// 获取牌型ID
			String id = shapeHandlerConfig.getId();
			// 预判断
			if (!judger.preJudge(map, id)) {
				continue;
			}
			// 获取判断方法
			Method method = shapeHandlerConfig.getMethod();
			Class<?>[] parameterTypes = method.getParameterTypes();
			// Every argument passed is null, so a handler's input can only come from the judger
			// itself, such as state set in init; a primitive parameter makes invoke throw
			// IllegalArgumentException.
			Object[] parameters = new Object[parameterTypes.length];
			// 进行判断
			@SuppressWarnings("unchecked")
			R result = (R) method.invoke(judger, parameters);
			// 处理结果
			if (null == result) {
				// A null result means no shape: nothing is stored, and postJudge is not called.
				continue;
			}
			// 校验重复性
			if (map.containsKey(id)) {
				// 重复异常
				throw new ShapeParseException("id[" + id + "]重复！");
			}
			// 填充结果ID
			map.put(id, result);
			// 后处理
			judger.postJudge(map, id);
		}
		// 过滤结果集
		return judger.filter(map);
	}

	/**
	 * 获取类对应的ShapeHandlerConfig列表，没有则创建并缓存
	 * 
	 * @param clazz
	 */
	private List<ShapeHandlerConfig> getShapeHandlerConfigs(Class<?> clazz) {
		// 查找
		List<ShapeHandlerConfig> configs = shapeHandlerConfigMap.get(clazz);
		if (null != configs) {
			return configs;
		}
		// 锁定
		synchronized (shapeHandlerConfigMap) {
			configs = createShapeHandlerConfigs(clazz);
			shapeHandlerConfigMap.put(clazz, configs);
		}

		return configs;
	}

	/**
	 * 从类的公共方法中提取JudgerHandler配置，并按优先级排序
	 * 
	 * @param clazz
	 * @return
	 */
	private List<ShapeHandlerConfig> createShapeHandlerConfigs(Class<?> clazz) {
		// 查找
		List<ShapeHandlerConfig> configs = shapeHandlerConfigMap.get(clazz);
		if (null != configs) {
			return configs;
		}
		// 反射获取方法
		Method[] methods = clazz.getMethods();
		configs = new ArrayList<>();
		for (Method method : methods) {
			// 获取注解
			JudgerHandler shapeHandler = method.getAnnotation(JudgerHandler.class);
			if (null == shapeHandler) {
				continue;
			}
			// 生成配置类
			ShapeHandlerConfig shapeHandlerConfig = new ShapeHandlerConfig();
			shapeHandlerConfig.setMethod(method);
			shapeHandlerConfig.setId(shapeHandler.id());
			shapeHandlerConfig.setPriority(shapeHandler.priority());
			configs.add(shapeHandlerConfig);
		}
		// 优先级排序
		configs.sort(new Comparator<ShapeHandlerConfig>() {

			@Override
			public int compare(ShapeHandlerConfig o1, ShapeHandlerConfig o2) {
				// Ascending priority: priorities 1 and 3 give -2, so 1 runs first; the stable sort
				// keeps equal priorities in getMethods order, which is not fixed.
				return o1.getPriority() - o2.getPriority();
			}

		});

		return configs;
	}

}
