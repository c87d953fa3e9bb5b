/*
 * Checks SQL LIKE matching: % matches any run including none, _ matches exactly one character, and
 * the escape character makes the next one literal; the longer overload takes its own wildcard
 * characters.
 */
package com.zalneno.tools.sql;

import org.junit.Test;

import static org.junit.Assert.*;

public class LikeComparatorTest {
	@Test
	public void wildcardsFindLaterOccurrences() {
		// The first "bc" at index 1 leaves "bc" unmatched, so % must retry and match the later one
		// at index 3.
		assertTrue(LikeComparator.compare("abcbc", "%bc", '\\'));
		assertTrue(LikeComparator.compare("aab", "%ab", '\\'));
		assertTrue(LikeComparator.compare("ab", "ab%", '\\'));
		assertTrue(LikeComparator.compare("xaby", "%ab%", '\\'));
		assertTrue(LikeComparator.compare("a_c", "a\\_c", '\\'));
		assertFalse(LikeComparator.compare("abc", "a\\_c", '\\'));
		assertTrue(LikeComparator.compare("abc", "a_c", '\\'));
		assertFalse(LikeComparator.compare("abcd", "%bc", '\\'));
		assertFalse(LikeComparator.compare("abc", "ab", '\\'));
		assertTrue(LikeComparator.compare("abc", "a%%", '\\'));
		assertTrue(LikeComparator.compare("abcd", "a%_d", '\\'));
		assertTrue(LikeComparator.compare("abc", "%_", '\\'));
		assertFalse(LikeComparator.compare("", "_", '\\'));
		assertTrue(LikeComparator.compare("", "%", '\\'));
		assertTrue(LikeComparator.compare("a%b", "a\\%b", '\\'));
		assertFalse(LikeComparator.compare("axb", "a\\%b", '\\'));
		// Here '*' matches any run, as % does.
		assertTrue(LikeComparator.compare("abc", "a*", '\\', '_', '*'));
	}
}
