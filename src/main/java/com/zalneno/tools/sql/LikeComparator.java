package com.zalneno.tools.sql;

/**
 * Matches a string against a SQL LIKE style pattern: singleChar stands for exactly one character,
 * anyChar for any run of characters, and escapeChar makes the next pattern character literal.
 */
public class LikeComparator {

	public static final char SINGLE = '_';

	public static final char ANY = '%';

	/**
	 * Passing this value as escapeChar turns escaping off.
	 */
	private static final char NOT_SET = 255; // assume that this has a low probability of
												// ever occurring due to strange characters

	public static boolean compare(String targetString, String pattern, char escapeChar) {
		return compare(targetString, pattern, escapeChar, SINGLE, ANY);
	}

	public static boolean compare(String targetString, String pattern, char escapeChar, char singleChar, char anyChar) {

		// Walks both strings; at a mismatch it goes back to the last anyChar and lets it take one
		// more target character. An empty pattern matches only an empty target.
		int targetStringIndex = 0;
		int patternIndex = 0;
		int anyIndex = -1; // pattern index after the last anyChar, -1 before any
		int anyTargetIndex = 0; // target index where that anyChar's run ends so far

		while (targetStringIndex < targetString.length()) {
			if (patternIndex < pattern.length()) {
				char nextChar = pattern.charAt(patternIndex);
				// an escape character makes the following pattern character literal
				boolean escaped = (escapeChar != NOT_SET) && (nextChar == escapeChar) && (patternIndex + 1 < pattern.length());
				if (escaped) {
					nextChar = pattern.charAt(patternIndex + 1);
				} else if (nextChar == anyChar) {
					anyIndex = ++patternIndex;
					anyTargetIndex = targetStringIndex;
					continue;
				}
				if ((!escaped && (nextChar == singleChar)) || (nextChar == targetString.charAt(targetStringIndex))) {
					patternIndex += escaped ? 2 : 1;
					targetStringIndex++;
					continue;
				}
			}
			if (anyIndex < 0) {
				return false;
			}
			patternIndex = anyIndex;
			targetStringIndex = ++anyTargetIndex;
		}

		// The target is used up; the result is true only if every pattern character but trailing
		// wildcards was used up as well.
		while ((patternIndex < pattern.length()) && (pattern.charAt(patternIndex) == anyChar)) {
			patternIndex++;
		}
		return patternIndex == pattern.length();
	}
}
