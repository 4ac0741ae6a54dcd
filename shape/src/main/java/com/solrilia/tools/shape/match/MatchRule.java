package com.solrilia.tools.shape.match;

/**
 * 卡牌匹配规则
 * 描述递归匹配列表中可能出现的结构关系
 * 
 * @see MatchNode
 * @see MatchMethod
 */
public class MatchRule<C> {

	// ID
	private String id;
	// 构成结构
	private int[] counts;

	/**
	 * 排除卡牌集合
	 */
	private C[] excludes;

	/**
	 * 节点匹配方法
	 */
	private MatchMethod<C> matchMethod;

	// 重复数字下限
	private int repeatMin = 1;
	// 重复数字上限
	private int repeatMax = 1;

	/**
	 * 是否从总牌中查找
	 * 还是从剩余牌中查找
	 * 从总牌中找，有利于广度优先
	 * 从剩余牌中找，有利于深度优先
	 */
	private boolean recall;

	/**
	 * Group sizes allowed per occurrence: new MatchRule(3, 2) takes 3 or 2 cards; a 0 lets the
	 * rule pass with an empty group.
	 */
	public MatchRule(int... counts) {
		this.counts = counts;
	}

	public MatchRule(int[] counts, MatchMethod<C> matchMethod) {
		this.counts = counts;
		this.matchMethod = matchMethod;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 添加排除卡牌
	 * 
	 * @param excludes
	 */
	@SafeVarargs
	public final void setExcludes(C... excludes) {
		this.excludes = excludes;
	}

	/**
	 * 设置判断函数
	 * 
	 * @param matchMethod
	 */
	public void setMatchMethod(MatchMethod<C> matchMethod) {
		this.matchMethod = matchMethod;
	}

	/**
	 * 设置重复数
	 * 
	 * @param repeat
	 */
	public void setRepeat(int repeat) {
		this.repeatMin = repeat;
		this.repeatMax = repeat;
	}

	/**
	 * 设置重复数区间
	 * 
	 * @param min
	 * @param max
	 */
	public void setRepeat(int min, int max) {
		// Allows min to max consecutive groups, tried from max down; the default is exactly one.
		this.repeatMin = min;
		this.repeatMax = max;
	}

	/**
	 * 获取被排除卡牌
	 * 
	 * @return
	 */
	public C[] getExcludes() {
		return excludes;
	}

	/**
	 * 获取过滤方法
	 * 
	 * @return
	 */
	public MatchMethod<C> getMatchMethod() {
		return matchMethod;
	}

	/**
	 * 获取结构
	 * 
	 * @return
	 */
	public int[] getCounts() {
		return counts;
	}

	/**
	 * 获取最小重复数量
	 * 
	 * @return
	 */
	public int getRepeatMin() {
		return repeatMin;
	}

	/**
	 * 获取最大重复数量
	 * 
	 * @return
	 */
	public int getRepeatMax() {
		return repeatMax;
	}

	/**
	 * 获取回溯状态
	 * 
	 * @return
	 */
	public boolean isRecall() {
		return recall;
	}

	/**
	 * 设置回溯状态
	 * 
	 * @param recall
	 */
	public void setRecall(boolean recall) {
		// Only affects further groups within a run; the first group of each rule always draws from
		// the current surplus.
		this.recall = recall;
	}

}
