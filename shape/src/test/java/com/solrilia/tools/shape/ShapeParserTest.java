/*
 * Checks that ShapeParser runs a judger's annotated methods in ascending priority and collects
 * their non-null results. It also checks that preJudge can skip a handler by id and that handler
 * failures are wrapped in ShapeParseException.
 */
package com.solrilia.tools.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShapeParserTest {

	public static class Judger implements ShapeJudger<String, String> {

		private String data;

		@Override
		public void init(String data) {
			this.data = data;
		}

		@Override
		public boolean preJudge(Map<String, String> resultMap, String id) {
			// Vetoes the handler with id skipped. Its result never appears, even though its
			// priority 0 would run first.
			return !"skipped".equals(id);
		}

		@JudgerHandler(id = "skipped", priority = 0)
		public String skipped() {
			return "skipped";
		}

		@JudgerHandler(id = "late", priority = 3)
		public String late() {
			return "late";
		}

		@JudgerHandler(id = "early", priority = 1)
		public String early() {
			return data.isEmpty() ? null : "early " + data;
		}

		@JudgerHandler(id = "late", priority = 4)
		public String again() {
			// Reuses the id late. For "dup" both late handlers return a value and parse throws,
			// while a null here avoids the clash.
			return "dup".equals(data) ? "again" : null;
		}

		@JudgerHandler(id = "fail", priority = 5)
		public String fail() {
			if ("fail".equals(data)) {
				throw new IllegalStateException();
			}
			return null;
		}
	}

	@Test
	void runsHandlersByPriority() {
		ShapeParser parser = new ShapeParser();
		Judger judger = new Judger();
		// For "x": skipped is vetoed, early gives "early x" and late gives "late". again and fail
		// return null and are left out.
		assertEquals(List.of("early x", "late"), parser.parse(judger, "x"));
		// An empty string makes early return null, which leaves only late.
		assertEquals(List.of("late"), parser.parse(judger, ""));

		assertThrows(ShapeParseException.class, () -> parser.parse(judger, "dup"));
		ShapeParseException e = assertThrows(ShapeParseException.class, () -> parser.parse(judger, "fail"));
		// The reflective call wraps the thrown IllegalStateException in an
		// InvocationTargetException, which becomes the cause.
		InvocationTargetException cause = assertInstanceOf(InvocationTargetException.class, e.getCause());
		assertInstanceOf(IllegalStateException.class, cause.getTargetException());
	}
}
