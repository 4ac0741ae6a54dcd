/*
 * Builds and walks a lazily expanded search tree that splits a card list into groups, one group
 * per node, following a pattern's rules in order. Each node holds the cards it took, its own copy
 * of the cards still left, and a RuleNode saying which rule applies and how many repeats it needs.
 * Its children are the card combinations of the current or the next rule that pass that rule's
 * match method. CardMatcher drives the walk through getChildren and isResult, and the list methods
 * read a finished branch back from the leaf up.
 */
package com.solrilia.tools.shape.match;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 匹配节点
 * 描述匹配的纸牌情况节点状态
 * 
 * @see RuleNode
 * @see CardPattern
 * @see CardMatcher
 */
public class MatchNode<C> {

	// 上一节点
	private MatchNode<C> parent;
	// 静动态规则链-父规则
	private RuleNode<C> ruleNode;
	// 规则类
	private CardPattern<C> pattern;
	// 当前卡牌
	private List<C> cards;
	// 剩余卡牌
	private List<C> surplus;

	// 当前深度
	private int level;
	// 当前子节点
	private List<MatchNode<C>> children;
	// 当前重复数字
	private int repeat;
	// 当前评估值
	private double value;
	// 当前节点附加信息
	private Object data;

	/**
	 * 构造方法
	 * 卡牌集合初始化卡牌列表
	 * 
	 * @param cardList
	 */
	public MatchNode(CardPattern<C> pattern, List<C> cardList) {
		this.pattern = pattern;
		// The root keeps the caller's list itself as its surplus; every child copies its parent's
		// surplus before removing cards, so the search never changes that list.
		this.surplus = cardList;
		// A fresh RuleNode has repeat 0 and rule number 0, so the root's first expansion goes
		// straight to the first rule's repeat options.
		this.ruleNode = new RuleNode<C>(pattern);
	}

	/**
	 * 根据源节点和当前卡牌组合节点的方法
	 * 
	 * @param parent
	 * @param cards
	 */
	private MatchNode(MatchNode<C> parent, List<C> cards) {
		this.parent = parent;
		this.pattern = parent.pattern;
		this.cards = cards;
		this.level = parent.level + 1;
		this.surplus = new LinkedList<C>();
		// Cards are removed one by one through List.remove, which uses equals, so each duplicate
		// in cards needs its own copy in the surplus; a card with no copy left fails with
		// IllegalArgumentException.
		this.surplus.addAll(parent.surplus);
		for (C card : cards) {
			// 不能存在找不到的卡牌
			if (!this.surplus.remove(card)) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * 获取父节点
	 * 
	 * @return
	 */
	@Deprecated
	public MatchNode<C> getParent() {
		return parent;
	}

	/**
	 * 获取子节点
	 * 
	 * @return
	 */
	protected List<MatchNode<C>> getChildren() {
		// 懒加载
		if (null == children) {
			// Children are built once, on first request, and kept; hasNext and isResult also
			// trigger this build.
			createChildren();
		}
		return children;
	}

	/**
	 * 获取当前卡牌
	 * 
	 * @return
	 */
	public List<C> getCards() {
		return cards;
	}

	/**
	 * 获取剩余卡牌状况
	 * 
	 * @return
	 */
	public List<C> getSurplus() {
		return surplus;
	}

	/**
	 * 返回所有上级的卡牌集合
	 * 按深度从大到小排列
	 * 然后叠加所有卡牌集合
	 * 
	 * @return
	 */
	public List<C> cardList() {
		List<C> cards = new LinkedList<C>();
		// Walks this node and then each ancestor given by frontNode, prepending each group, so the
		// result runs from the shallowest counted group to this node's; a parent group [5, 5] and
		// this group [7] give [5, 5, 7].
		for (MatchNode<C> cnode = this; null != cnode; cnode = cnode.frontNode()) {
			cards.addAll(0, cnode.getCards());
		}
		return cards;
	}

	/**
	 * 返回所有上级的卡牌List
	 * 按深度从大到小排列
	 * 然后叠加所有卡牌集合
	 * 
	 * @return
	 */
	public List<List<C>> cardListList() {
		List<List<C>> cards = new LinkedList<List<C>>();
		for (MatchNode<C> cnode = this; null != cnode; cnode = cnode.frontNode()) {
			// One inner list per visited node, so an empty group left by a zero count still shows
			// as an empty list.
			cards.add(0, cnode.getCards());
		}
		return cards;
	}

	/**
	 * 返回所有上级的附加信息
	 * 
	 * @return
	 */
	public List<Object> dataList() {
		List<Object> datas = new LinkedList<Object>();
		for (MatchNode<C> cnode = this; null != cnode; cnode = cnode.frontNode()) {
			datas.add(0, cnode.getData());
		}
		return datas;
	}

	/**
	 * 获取深度
	 * 
	 * @return
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * 获取规则号
	 * 
	 * @return
	 */
	public int getRuleNumber() {
		// The RuleNode's number points at the next rule, so a node grouped by the rule at index i
		// reports i + 1, and the root reports 0.
		return ruleNode.getRuleNumber();
	}

	/**
	 * 获取重复数
	 * 
	 * @return
	 */
	public int getRepeat() {
		// How many times this node's rule has been applied along the path; compared with the
		// RuleNode repeat to choose between repeating the rule and moving on.
		return repeat;
	}

	/**
	 * 获取附加信息
	 * 
	 * @return
	 */
	public Object getData() {
		return data;
	}

	/**
	 * 设置附加信息
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * 获取评估值
	 * 
	 * @return
	 */
	public double getValue() {
		return value;
	}

	/**
	 * 设置评估值
	 * 
	 * @param value
	 */
	protected void setValue(double value) {
		// Written by CardMatcher from the pattern's Estimater before it reorders its queue.
		this.value = value;
	}

	/**
	 * 判断是否包含下级
	 * 
	 * @return
	 */
	public boolean hasNext() {
		List<MatchNode<C>> list = getChildren();
		return !list.isEmpty();
	}

	/**
	 * 获取前一有效节点
	 * 
	 * @return
	 */
	public MatchNode<C> frontNode() {
		// 寻找父级第一个有效规则
		for (MatchNode<C> result = this.parent; result != null; result = result.parent) {
			// Nodes whose RuleNode repeat is 0, the root and zero-repeat empty entries, hold no
			// group and are skipped.
			if (result.ruleNode.getRepeat() > 0) {
				return result;
			}
		}

		return null;
	}

	/**
	 * 创建子节点列表
	 */
	private void createChildren() {
		children = new LinkedList<>();

		// 重要判断条件
		// 是否继续产生子
		int ruleRepeat = ruleNode.getRepeat();
		// With a target repeat of 2, a node at repeat 1 takes another group by the same rule,
		// while one at repeat 2 takes its children from the next rule's repeat options.
		if (this.repeat >= ruleRepeat) {
			// 重复数已超过递归抽象，需要跳到下一层递归抽象
			createChildren(this.ruleNode.getChildren());
		} else {
			// 当前递归抽象结果符合参数，继续产生本抽象递归
			createChildren(ruleNode);
		}

	}

	/**
	 * 生成子节点
	 * 将当前所有可能牌型进行划分
	 * 然后进行匹配
	 * 符合的加入列表
	 */
	private void createChildren(RuleNode<C> ruleNode) {
		// 需要建立一个存储空间，用来呈现所有可能的结果
		Deque<List<C>> deque = new LinkedList<>();

		MatchRule<C> matchRule = ruleNode.getMatchRule();
		int[] counts = matchRule.getCounts();
		C[] excludes = matchRule.getExcludes();
		// Combinations for every count go into the same deque, so counts {2, 3} offer both pairs
		// and triples.
		for (int count : counts) {
			// 遍历产生卡牌组合
			updateDeque(count, excludes, deque, matchRule.isRecall());
		}

		Iterator<List<C>> iter = deque.iterator();
		while (iter.hasNext()) {
			List<C> cards = iter.next();

			MatchNode<C> child = new MatchNode<C>(this, cards);
			child.ruleNode = ruleNode;
			// 递归数累加
			child.repeat = this.repeat + 1;
			// The child is created before the check so the match method can inspect it and its
			// ancestors and set its data; only accepted combinations become children.
			if (child.match()) {
				children.add(child);
			}
		}
	}

	/**
	 * <pre>
	 * 生成子节点
	 * 注意此时传入的不一定是ruleNode自己的，
	 * 有可能是子规则的某一个
	 * 正常逻辑
	 * 要么全过
	 * 要么直接发起新的递归
	 * </pre>
	 * 
	 * @param list
	 */
	private void createChildren(List<RuleNode<C>> list) {
		Deque<List<C>> deque = null;

		for (RuleNode<C> ruleNode : list) {
			MatchRule<C> matchRule = ruleNode.getMatchRule();
			// All RuleNodes in the list share one MatchRule and differ only in repeat, so
			// combinations are built once, always from this node's full surplus.
			if (null == deque) {
				deque = new LinkedList<>();
				int[] counts = matchRule.getCounts();
				C[] excludes = matchRule.getExcludes();
				for (int count : counts) {
					// 遍历产生卡牌组合
					updateDeque(count, excludes, deque, true);
				}
			}

			// 空入场
			if (isEmptyRule(ruleNode)) {
				// An empty entry takes no cards, skips the match method and gets the full repeat
				// at once, so its next expansion moves to the following rule.
				MatchNode<C> child = new MatchNode<>(this, Collections.emptyList());
				child.ruleNode = ruleNode;
				child.repeat = ruleNode.getRepeat();
				children.add(child);
				continue;
			}

			Iterator<List<C>> iter = deque.iterator();
			while (iter.hasNext()) {
				List<C> cards = iter.next();

				MatchNode<C> child = new MatchNode<C>(this, cards);
				child.ruleNode = ruleNode;
				// 递归数重置
				child.repeat = 1;
				if (child.match()) {
					children.add(child);
				}
			}
		}
	}

	/**
	 * 是否是空入场
	 * 
	 * @param ruleNode
	 * @return
	 */
	private boolean isEmptyRule(RuleNode<C> ruleNode) {
		// 判断是否成为空入场，即生成零节点，快速返回
		if (0 == ruleNode.getRepeat()) {
			return true;
		}

		MatchRule<C> matchRule = ruleNode.getMatchRule();

		if (null != matchRule) {
			int[] counts = matchRule.getCounts();

			for (int count : counts) {
				// 不生成
				if (count == 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 不断更新队列
	 * 
	 * @param count
	 * @param deque
	 */
	private void updateDeque(int count, C[] excludes, Deque<List<C>> deque, boolean recall) {

		List<C> list = new LinkedList<>();

		// recall可以确保使用相同规则时递归判断时不影响结果集
		if (!recall) {
			// Without recall, candidates are the parent's surplus with everything up to and
			// including each of this node's cards dropped, so a repeated rule picks only cards
			// after the previous group: parent surplus [a, b, c, d] with cards [b] leaves [c, d].
			// This scan uses equals, not MatchEqual.
			list.addAll(parent.surplus);
			// 从剩余牌型中减去被占用的牌
			for (C ca : this.cards) {
				for (Iterator<C> iter = list.iterator(); iter.hasNext();) {
					C card = iter.next();
					iter.remove();
					if (ca.equals(card)) {
						break;
					}
				}
			}
		} else {
			// With recall, candidates are all cards this node left.
			list.addAll(surplus);
		}

		// 除去出牌限制
		if (null != excludes) {
			// removeAll drops every card equal to any excluded one.
			list.removeAll(Arrays.asList(excludes));
		}

		// 如果不剩余牌可用，则退出
		if (list.isEmpty()) {
			return;
		}

		// 父节点
		Node<C> root = new Node<>();
		// Breadth-first enumeration: each Node is one pick, and its cardList holds only cards
		// after that pick, so no combination comes out twice in another order.
		root.cardList = list;

		// 建立链表，呈现重复内容
		Deque<Node<C>> nodeDeque = new LinkedList<>();
		nodeDeque.add(root);

		// 不断从Deque提取node，然后tail连接之
		while (!nodeDeque.isEmpty()) {
			// 找到合适的父节点
			Node<C> node = nodeDeque.pop();
			// Deque的总结点立即可用
			if (node.level >= count) {
				// 至少两个最大
				// 嵌套构造
				pushNode(node, deque);
			} else {
				// 不断生成节点，直到其符合条件
				while (!node.cardList.isEmpty()) {
					// 依次生成子节点
					C card = node.cardList.remove(0);
					Node<C> child = new Node<>();
					// 挂上父亲
					child.parent = node;
					// 总结点数
					child.level = node.level + 1;
					child.card = card;
					// 每个子节点备份符合条件的总节点数
					child.cardList = new LinkedList<>();
					// The child copies the remaining cards before removeSame, so it may still take
					// a card equal to its own, while later siblings may not: [5, 5, 7] with count
					// 2 yields [5, 5] and [5, 7] once each.
					child.cardList.addAll(node.cardList);
					// 除去重复的卡牌
					removeSame(node.cardList, card);
					// 加入父节点，保证广度优先
					nodeDeque.add(child);
				}
			}
		}
	}

	/**
	 * 从cards中除去equals(card)=true的对象
	 * 
	 * @param cards
	 * @param card
	 */
	private void removeSame(List<C> cards, C card) {
		MatchEqual<C> matchEqual = pattern.getMatchEqual();
		if (null == matchEqual) {
			matchEqual = (a, b) -> a.equals(b);
		}

		Iterator<C> iter = cards.iterator();
		while (iter.hasNext()) {
			C ca = iter.next();
			if (matchEqual.equals(ca, card)) {
				iter.remove();
			}
		}
	}

	/**
	 * 压入列表
	 * 
	 * @param node
	 * @param deque
	 */
	private void pushNode(Node<C> node, Deque<List<C>> deque) {
		// 递归向上查询

		List<C> list = new LinkedList<>();

		// Walking up to the depth-0 root while prepending gives the cards in pick order.
		for (Node<C> ele = node; ele.level > 0; ele = ele.parent) {
			// 先添加尾端
			list.add(0, ele.card);
		}

		deque.add(list);
	}

	/**
	 * 进行符合检查
	 * 
	 * @return
	 */
	private boolean match() {
		MatchRule<C> matchRule = ruleNode.getMatchRule();
		MatchMethod<C> matchMethod = matchRule.getMatchMethod();
		// 没有设置，直接pass
		if (null == matchMethod) {
			// With no match method, every combination is accepted.
			return true;
		} else {
			return matchMethod.match(cards, this);
		}
	}

	/**
	 * <pre>
	 * 自递归
	 * 判断是否是可返回结果
	 * 
	 * 已最深限制，不用往下返回
	 * 
	 * 递归抽象下级为空
	 * 可临时剪枝
	 * </pre>
	 */
	protected boolean isResult() {
		// A result needs this rule's repeats complete, no further rule in the RuleNode, and no
		// children of its own.
		if (ruleNode.getRepeat() != repeat) {
			return false;
		}
		if (!ruleNode.getChildren().isEmpty()) {
			return false;
		}
		if (hasNext()) {
			return false;
		}

		return true;
	}

	/**
	 * One pick in the combination search of updateDeque: its depth, its card, and the cards still
	 * open after it.
	 */
	private static class Node<C> {

		// 父节点
		private Node<C> parent;
		// 当前深度
		private int level;
		// 当前深度卡
		private C card;
		// 剩余可用卡牌
		private List<C> cardList;

	}

}
