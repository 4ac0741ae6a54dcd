/*
 * Exercises CardPattern and CardMatcher. find locates one rule's cards anywhere in the hand and
 * reports the rest as surplus, while matches demands that every card be used. The tests also show
 * how repeat ranges, excludes and an estimater change which groups are chosen.
 */
package com.solrilia.tools.shape.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CardMatcherTest {

	static final MatchMethod<Integer> SAME = (cards, node) -> cards.stream().distinct().count() == 1;

	static final MatchMethod<Integer> RUN = (cards, node) -> {
		for (int i = 1; i < cards.size(); i++) {
			if (cards.get(i) != cards.get(i - 1) + 1) {
				return false;
			}
		}
		return true;
	};

	static MatchRule<Integer> rule(int count, MatchMethod<Integer> matchMethod) {
		return new MatchRule<>(new int[] { count }, matchMethod);
	}

	@Test
	void findsGroupAndLeavesSurplus() {
		CardPattern<Integer> pattern = new CardPattern<>();
		pattern.addRule(rule(3, RUN));
		// Cards need not be adjacent or sorted. From 5,1,2,9,3, find picks 1,2,3 and leaves 5,9 in
		// their original order.
		CardMatcher<Integer> matcher = pattern.matcher(List.of(5, 1, 2, 9, 3));
		assertTrue(matcher.find());
		assertEquals(List.of(1, 2, 3), matcher.cardList());
		assertEquals(List.of(5, 9), matcher.surplus());

		// matches fails because 5 and 9 are left over.
		assertFalse(pattern.matcher(List.of(5, 1, 2, 9, 3)).matches());
		// 1,2,4 has no three consecutive values.
		assertFalse(pattern.matcher(List.of(1, 2, 4)).find());
	}

	@Test
	void matchesOnlyWhenEveryCardIsUsed() {
		CardPattern<Integer> pattern = new CardPattern<>();
		pattern.addRule(rule(2, SAME));
		MatchRule<Integer> runs = rule(3, (cards, node) -> RUN.match(cards, node) || SAME.match(cards, node));
		runs.setRepeat(0, 4);
		pattern.addRule(runs);
		// Eight cards split into the pair 4,4 plus the runs 1,2,3 and 5,6,7. Results come in rule
		// order, with the pair first.
		CardMatcher<Integer> matcher = pattern.matcher(List.of(1, 2, 3, 4, 4, 5, 6, 7));
		assertTrue(matcher.matches());
		assertEquals(List.of(List.of(4, 4), List.of(1, 2, 3), List.of(5, 6, 7)), matcher.cardListList());
		// setRepeat(0, 4) allows zero groups, so a lone pair counts as a full hand.
		assertTrue(pattern.matcher(List.of(5, 5)).matches());
		// 1,1 forms the pair, but 2,3,5 is neither a run nor three of a kind.
		assertFalse(pattern.matcher(List.of(1, 1, 2, 3, 5)).matches());
	}

	@Test
	void repeatsExcludesAndEstimates() {
		CardPattern<Integer> pattern = new CardPattern<>();
		MatchRule<Integer> pairs = rule(2, SAME);
		// With one to two pairs allowed, find takes both pairs here and leaves only 2.
		pairs.setRepeat(1, 2);
		pattern.addRule(pairs);
		CardMatcher<Integer> matcher = pattern.matcher(List.of(1, 1, 2, 3, 3));
		assertTrue(matcher.find());
		assertEquals(List.of(List.of(1, 1), List.of(3, 3)), matcher.cardListList());
		assertEquals(List.of(2), matcher.surplus());

		pairs.setRepeat(1);
		// After setExcludes(1) the result is 2,2 rather than the 1,1 found before.
		pairs.setExcludes(1);
		matcher = pattern.matcher(List.of(1, 1, 2, 2, 3, 3));
		assertTrue(matcher.find());
		assertEquals(List.of(2, 2), matcher.cardList());

		// The estimater scores a candidate by its first card, so the pair 3,3 beats 2,2 while
		// excludes(1) still applies.
		pattern.setEstimater(node -> node.getCards().get(0));
		matcher = pattern.matcher(List.of(1, 1, 2, 2, 3, 3));
		assertTrue(matcher.find());
		assertEquals(List.of(3, 3), matcher.cardList());
	}
}
