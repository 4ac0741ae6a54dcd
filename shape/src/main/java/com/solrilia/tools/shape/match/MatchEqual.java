/*
 * Decides card sameness when dropping duplicate picks from candidates.
 */
package com.solrilia.tools.shape.match;

/**
 * 匹配等于方法
 * 用来确定两张卡牌是否相等
 */
@FunctionalInterface
public interface MatchEqual<C> {

	boolean equals(C x, C y);

}
