package com.solrilia.tools.shape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 形状判断接口
 * 配合ShapeParser使用
 * 参考ShapeParser源码
 * 
 * 用来判断诸如牌型，装备特殊属性等
 * 该接口为getter概念，不执行任何的java方法改变对象状态
 * </pre>
 */
public interface ShapeJudger<D, R> {

	/**
	 * 每次解析时回调
	 * 
	 * @param data 解析对象
	 */
	void init(D data);

	/**
	 * <pre>
	 * 预处理方法
	 * 在这里校验是否需要继续细化判断
	 * 返回false则会令当前结果直接被跳过
	 * </pre>
	 * 
	 * @param resultMap 结果集
	 * @param id        当前id
	 * @return
	 */
	default boolean preJudge(Map<String, R> resultMap, String id) {
		// Returning false skips this id: its handler is not invoked and nothing is stored. The
		// default runs every handler.
		return true;
	}

	/**
	 * 后处理方法
	 * 在这里面可以看到每次判断的结果
	 * 可以在这里进行一些全局逻辑处理
	 * 
	 * @param resultMap 结果集
	 * @param id        当前id
	 */
	default void postJudge(Map<String, R> resultMap, String id) {
		// 默认空方法
	}

	/**
	 * 结果过滤方法
	 * 在最后把该法则返回到调用方
	 * 默认全部返回
	 * 
	 * @param resultMap 结果集
	 * @return          最终结果
	 */
	default List<R> filter(Map<String, R> resultMap) {
		// Values come out in map order; ShapeParser passes a LinkedHashMap, so this is handler
		// priority order.
		List<R> list = new ArrayList<>(resultMap.size());
		for (Iterator<Map.Entry<String, R>> iter = resultMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, R> entry = iter.next();
			R shape = entry.getValue();
			list.add(shape);
		}
		return list;
	}

}
