package com.solrilia.tools.shape.match;

import java.util.LinkedList;
import java.util.List;

/**
 * 卡牌匹配类
 * 能从列表中按顺序提取符合CardPattern要求的列表
 * 继承属性
 * 注意本类线程不安全
 * 
 * @see List
 * @see CardPattern
 * @see Estimater
 * @see MatchNode
 * @see MatchMethod
 * @see MatchRule
 * @see RuleNode
 */
public class CardMatcher<C> {

	// 规则
	private CardPattern<C> pattern;
	// 输入集合
	private List<C> input;

	// 当前节点
	private MatchNode<C> node;

	// 节点链表
	private List<MatchNode<C>> nodeList;

	protected CardMatcher(CardPattern<C> pattern, List<C> input) {
		this.pattern = pattern;
		this.input = input;
	}

	/**
	 * 初始化方法
	 */
	protected void init() {
		nodeList = new LinkedList<>();
		// 初始化根节点
		node = new MatchNode<>(pattern, input);
		nodeList.add(node);
	}

	/**
	 * 查找形状方法
	 * 把节点树中的某一条枝干找出来
	 * 只要符合一条枝干，即返回true
	 * 其余枝干未查找
	 * <br>
	 * 调用后，可以调用方法获取结果
	 * 
	 * @return
	 */
	public boolean find() {
		// nodeList is used as a stack: children are pushed at the head in reverse, so without an
		// estimater the search is depth-first in generation order.
		while (!nodeList.isEmpty()) {
			// 从表头获取节点
			node = nodeList.remove(0);
			if (node.isResult()) {
				// 判断下去的返回需要保证符合规则
				return true;
			}
			// 添加子节点
			List<MatchNode<C>> children = node.getChildren();
			for (int i = children.size() - 1; i >= 0; i--) {
				MatchNode<C> matchNode = children.get(i);
				// 尝试评估
				estimate(matchNode);
				// 表头加入
				nodeList.add(0, matchNode);
			}
			// 重新排序
			sortDeque();
		}

		return false;
	}

	/**
	 * <pre>
	 * 查找形状方法
	 * 把节点树中的某一条枝干找出来
	 * 只要符合一条枝干且卡牌全部用完，即返回true
	 * 其余枝干未查找
	 * 
	 * 其分支操作皆在MatchNode中进行
	 * </pre>
	 * 
	 * @return
	 */
	public boolean matches() {
		while (!nodeList.isEmpty()) {
			// 从表头获取节点
			node = nodeList.remove(0);
			
			// Unlike find, a result node with cards left over is rejected, and its children are
			// still expanded.
			if (node.isResult()) {
				// 必须卡牌全部用完才算结果
				if (node.getSurplus().isEmpty()) {
					return true;
				}
			}
			// 添加子节点
			List<MatchNode<C>> children = node.getChildren();
			for (int i = children.size() - 1; i >= 0; i--) {
				MatchNode<C> matchNode = children.get(i);
				// 尝试评估
				estimate(matchNode);
				// 表头加入
				nodeList.add(0, matchNode);
			}
			// 重新排序
			sortDeque();
		}

		return false;
	}

	/**
	 * 评估
	 * 
	 * @param matchNode
	 */
	private void estimate(MatchNode<C> matchNode) {
		Estimater<C> estimater = pattern.getEstimater();
		// Without an estimater every node keeps value 0 and the order is left as pushed.
		if (null == estimater) {
			return;
		}
		double value = estimater.estimate(matchNode);
		matchNode.setValue(value);
	}

	/**
	 * 排序
	 */
	private void sortDeque() {
		Estimater<C> estimater = pattern.getEstimater();
		if (null == estimater) {
			return;
		}
		// Sorts by descending value, re-sorting the whole list after each expansion, which makes
		// the search best-first; ties keep stack order because List.sort is stable.
		nodeList.sort((nodea, nodeb) -> {
			if (nodea.getValue() > nodeb.getValue()) {
				return -1;
			} else if (nodea.getValue() < nodeb.getValue()) {
				return 1;
			} else {
				return 0;
			}
		});
	}

	/**
	 * <pre>
	 * 拿到结果集
	 * 自最后一级开始顺序
	 * </pre>
	 * 
	 * @see MatchNode#getCards()
	 * @return
	 */
	public List<C> cardList() {
		// Meaningful after find or matches returned true; reads from the node last taken from the
		// list.
		return node.cardList();
	}

	/**
	 * <pre>
	 * 拿到结果集List
	 * 自最后一级开始顺序
	 * </pre>
	 * 
	 * @see MatchNode#getCards()
	 * @return
	 */
	public List<List<C>> cardListList() {
		return node.cardListList();
	}

	/**
	 * <pre>
	 * 拿到附加信息结果集
	 * 自最后一级开始顺序
	 * </pre>
	 * 
	 * @see MatchNode#getData()
	 * @return
	 */
	public List<Object> dataList() {
		return node.dataList();
	}

	/**
	 * 拿到剩余卡牌集合
	 * 
	 * @return
	 */
	public List<C> surplus() {
		return node.getSurplus();
	}

}
