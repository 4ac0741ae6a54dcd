package com.solrilia.tools.shape.match;

import java.util.LinkedList;
import java.util.List;

/**
 * 静态规则树
 * 即子代规则是现成的常量
 * 但子代生成的下一级子代规则需要另一个RuleNode构造
 * 生成过程在子代展开的过程中
 * 
 * @see CardPattern
 * @see CardMatcher
 * @see MatchNode
 * @see MatchRule
 */
public class RuleNode<C> {

	// 上一级规则节点
	private RuleNode<C> parent;
	// 卡牌规则
	private CardPattern<C> pattern;
	// 子树
	private List<RuleNode<C>> children;
	// 匹配规则
	private MatchRule<C> matchRule;
	// 当前规则所在规则集的序号
	private int ruleNumber;
	// 当前递归的数字
	// 对应rule最大也就是matchRule的repeat上限
	private int repeat;

	/**
	 * A rule node built this way is the root: no rule, repeat 0, rule number 0.
	 */
	protected RuleNode(CardPattern<C> pattern) {
		this.pattern = pattern;
	}

	/**
	 * 获取子树
	 * 
	 * @return
	 */
	public List<RuleNode<C>> getChildren() {
		// 懒加载
		if (null == children) {
			createChildren();
		}
		return children;
	}

	/**
	 * 获取父级
	 * 
	 * @return
	 */
	public RuleNode<C> getParent() {
		return parent;
	}

	/**
	 * 获取当前规则
	 * 
	 * @return
	 */
	public MatchRule<C> getMatchRule() {
		return matchRule;
	}

	/**
	 * 获取当前规则号
	 * 
	 * @return
	 */
	public int getRuleNumber() {
		return ruleNumber;
	}

	/**
	 * 获取重复数量
	 * 
	 * @return
	 */
	public int getRepeat() {
		return repeat;
	}

	/**
	 * 寻找子级ruleNode
	 * 与MatchNode结合使用
	 */
	private void createChildren() {
		this.children = new LinkedList<>();
		// ruleNumber indexes the next rule; at the rule count there are no children, which
		// isResult reads as no rule left.
		List<MatchRule<C>> rules = pattern.getRules();
		// 子级是否存在
		if (ruleNumber >= rules.size()) {
			// 值为空
			return;
		}
		MatchRule<C> rule = rules.get(ruleNumber);
		int repeatMin = rule.getRepeatMin();
		int repeatMax = rule.getRepeatMax();
		// 递归展开时只需要指定重复数
		for (int i = repeatMin; i <= repeatMax; i++) {
			RuleNode<C> child = new RuleNode<C>(pattern);
			child.parent = this;
			child.repeat = i;
			child.matchRule = rule;
			child.ruleNumber = ruleNumber + 1;
			// Prepending puts the largest repeat first: min 1, max 3 gives 3, 2, 1.
			children.add(0, child);
		}
	}

}
