package com.zalneno.tools.sql;

import org.junit.Test;

import static org.junit.Assert.*;

public class LikeComparatorTest {
	@Test
	public void wildcardsFindLaterOccurrences() {
		assertTrue(LikeComparator.compare("abcbc", "%bc", '\\'));
		assertTrue(LikeComparator.compare("aab", "%ab", '\\'));
		assertTrue(LikeComparator.compare("ab", "ab%", '\\'));
		assertTrue(LikeComparator.compare("xaby", "%ab%", '\\'));
		assertTrue(LikeComparator.compare("a_c", "a\\_c", '\\'));
		assertFalse(LikeComparator.compare("abc", "a\\_c", '\\'));
		assertTrue(LikeComparator.compare("abc", "a_c", '\\'));
		assertFalse(LikeComparator.compare("abcd", "%bc", '\\'));
		assertFalse(LikeComparator.compare("abc", "ab", '\\'));
	}
}
