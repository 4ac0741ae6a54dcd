package com.solrilia.tools.shape.match;

import java.util.List;

/**
 * 匹配方法
 * 由于纸牌对于上下文是需要的
 * 因此需要把上下文节点传递到匹配函数中
 * 同时，把匹配过程尝试的结果也拉入方法中
 * 实现两者的交互
 * 若未拉入上下文节点，则卡牌本身是对上下文无关的，ERROR
 * 
 * @see MatchNode
 * @see CardPattern
 */
@FunctionalInterface
public interface MatchMethod<C> {

	/**
	 * cards is the candidate group; returning false discards that node and its whole branch.
	 */
	boolean match(List<C> cards, MatchNode<C> node);

}
