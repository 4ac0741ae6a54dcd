/*
 * Holds a pattern's ordered rules and its optional equality and scoring strategies, and hands out
 * matchers over input lists; groups are matched in rule order.
 */
package com.solrilia.tools.shape.match;

import java.util.ArrayList;
import java.util.List;

/**
 * 纸牌规范
 * 描述一个模型的纸牌关系
 * 
 * @see CardMatcher
 * @see MatchNode
 * @see MatchRule
 */
public class CardPattern<C> {

	// 比较卡牌相等规则
	private MatchEqual<C> matchEqual;
	// 评估器
	private Estimater<C> estimater;
	// 规则集
	private List<MatchRule<C>> rules;

	public CardPattern() {
		rules = new ArrayList<MatchRule<C>>();
	}

	/**
	 * 增加一条法则
	 * 
	 * @param rule
	 */
	public void addRule(MatchRule<C> rule) {
		rules.add(rule);
	}

	/**
	 * When unset, MatchNode uses equals when dropping duplicate picks.
	 */
	public MatchEqual<C> getMatchEqual() {
		return matchEqual;
	}

	public void setMatchEqual(MatchEqual<C> matchEqual) {
		this.matchEqual = matchEqual;
	}

	/**
	 * When unset, CardMatcher neither scores nor reorders nodes.
	 */
	public Estimater<C> getEstimater() {
		return estimater;
	}

	public void setEstimater(Estimater<C> estimater) {
		this.estimater = estimater;
	}

	public List<MatchRule<C>> getRules() {
		return rules;
	}

	/**
	 * 生成匹配器
	 * 
	 * @param input
	 * @return
	 */
	public CardMatcher<C> matcher(List<C> input) {
		CardMatcher<C> matcher = new CardMatcher<>(this, input);
		// init builds the root node that find and matches start from.
		matcher.init();

		return matcher;
	}

}
