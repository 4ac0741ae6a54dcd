/*
 * Classifies each command-line hand of integer cards as a pair, a three-card run or a complete
 * hand. HandJudger builds its three card patterns once in the constructor and reuses them for
 * every hand. main turns each comma-separated argument into a list and hands it with the judger to
 * ShapeParser, which feeds the list to init before the annotated judging methods read it. It then
 * prints the parse result.
 */
package com.solrilia.tools.example;

import com.solrilia.tools.shape.JudgerHandler;
import com.solrilia.tools.shape.ShapeJudger;
import com.solrilia.tools.shape.ShapeParser;
import com.solrilia.tools.shape.match.CardMatcher;
import com.solrilia.tools.shape.match.CardPattern;
import com.solrilia.tools.shape.match.MatchMethod;
import com.solrilia.tools.shape.match.MatchRule;

import java.util.ArrayList;
import java.util.List;

/**
 * 牌型示例
 * 参数：若干手牌，如 1,1,2,3,4 2,2,2,5,5
 */
public class ShapeExample {

	// 相同的牌
	private static final MatchMethod<Integer> SAME = (cards, node) -> cards.stream().distinct().count() == 1;

	// 连续的牌
	private static final MatchMethod<Integer> RUN = (cards, node) -> {
		// Each card must be exactly one above the card before it, in list order. So 3,4,5 passes,
		// but 5,4,3 and 3,5,4 fail. A list of zero or one card passes.
		for (int i = 1; i < cards.size(); i++) {
			if (cards.get(i) != cards.get(i - 1) + 1) {
				return false;
			}
		}
		return true;
	};

	/**
	 * The hand is kept in cards between calls, so init must run before any judging method.
	 */
	public static class HandJudger implements ShapeJudger<List<Integer>, String> {

		private CardPattern<Integer> pair = new CardPattern<>();
		private CardPattern<Integer> run = new CardPattern<>();
		// 一对加若干顺子或刻子，需用完所有牌
		private CardPattern<Integer> hand = new CardPattern<>();
		private List<Integer> cards;

		public HandJudger() {
			pair.addRule(new MatchRule<>(new int[] { 2 }, SAME));
			run.addRule(new MatchRule<>(new int[] { 3 }, RUN));
			hand.addRule(new MatchRule<>(new int[] { 2 }, SAME));
			// A group is three cards forming a run or three of a kind. With setRepeat(0, 4) the
			// rule may match zero to four groups, so together with the pair a full hand has 2, 5,
			// 8, 11 or 14 cards.
			MatchRule<Integer> groups = new MatchRule<>(new int[] { 3 },
					(cards, node) -> RUN.match(cards, node) || SAME.match(cards, node));
			groups.setRepeat(0, 4);
			groups.setRecall(true);
			hand.addRule(groups);
		}

		@Override
		public void init(List<Integer> data) {
			cards = data;
		}

		@JudgerHandler(id = "pair", priority = 1)
		public String pair() {
			CardMatcher<Integer> matcher = pair.matcher(cards);
			// find only needs a pair somewhere in the hand, so 1,1,2,3,4 gives 对子[1, 1] and
			// ignores the rest.
			return matcher.find() ? "对子" + matcher.cardList() : null;
		}

		@JudgerHandler(id = "run", priority = 2)
		public String run() {
			CardMatcher<Integer> matcher = run.matcher(cards);
			return matcher.find() ? "顺子" + matcher.cardList() : null;
		}

		@JudgerHandler(id = "hand", priority = 3)
		public String hand() {
			CardMatcher<Integer> matcher = hand.matcher(cards);
			// Unlike find, matches requires every card to be used. For 2,2,2,5,5 this gives the
			// pair 5,5 plus the group 2,2,2.
			return matcher.matches() ? "和牌" + matcher.cardListList() : null;
		}
	}

	public static void main(String[] args) {
		ShapeParser parser = new ShapeParser();
		HandJudger judger = new HandJudger();
		for (String arg : args) {
			List<Integer> cards = new ArrayList<>();
			for (String card : arg.split(",")) {
				// A non-numeric card makes Integer.valueOf throw NumberFormatException, which ends
				// the program.
				cards.add(Integer.valueOf(card));
			}
			System.out.println(arg + " -> " + parser.parse(judger, cards));
		}
	}

}
