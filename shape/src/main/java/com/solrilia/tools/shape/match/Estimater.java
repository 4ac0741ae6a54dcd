/*
 * Scores a node; CardMatcher explores higher-scoring nodes first.
 */
package com.solrilia.tools.shape.match;

/**
 * 节点评估器
 * 对节点进行评估用以决定遍历方法
 */
public interface Estimater<C> {

	double estimate(MatchNode<C> node);

}
