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

		// An empty pattern matches only an empty target. For "" LIKE "" the loop never runs and
		// the final check returns true.
		if (pattern.length() == 0) { // nothing in pattern but the target string - should not match
			if (targetString.length() > 0) {
				return false;
			} // otherwise, true -> simulate "" LIKE [""]
		}

		// several state variables
		int targetStringIndex = 0;
		int patternIndex = 0;
		boolean skip = false;
		char nextChar = NOT_SET;

		// Running past the end of the pattern throws from charAt, and the catch below turns that
		// into false. For example, "abc" LIKE "ab" fails this way.
		try { // this filters out many exceptions in boundary situations

			// parse through the target string character by character
			while (targetStringIndex < targetString.length()) {

				// extract the next character
				nextChar = pattern.charAt(patternIndex++);

				// determine whether an escape character is used or not; an escaped one is literal
				if ((escapeChar != NOT_SET) && (nextChar == escapeChar) && (skip == false)) { // if current pattern character
					skip = true; // is an escape character the following character should be skipped
					continue;
				}

				if (((nextChar == singleChar) && (skip == false))) {
					// case of '_'
					// single match, any character is a match, should only be there once anyway

					if (patternIndex == pattern.length()) {
						// A trailing single wildcard matches only when exactly one target
						// character is left: "ab" LIKE "a_" is true, "abc" LIKE "a_" is false.
						if (targetStringIndex == (targetString.length() - 1)) {
							return true;
						}
						return false;
					}

					targetStringIndex++;

				}
				else if (((nextChar == anyChar) && (skip == false))) {
					// case of '%'
					// multi match, may be ambiguous

					if (patternIndex == pattern.length()) {
						return true; // a % at the end always matches
					}

					// try the rest of the pattern against each later rest of the target string,
					// the empty rest included
					for (int i = targetStringIndex; i <= targetString.length(); i++) {
						if (compare(targetString.substring(i), pattern.substring(patternIndex), escapeChar, singleChar, anyChar)) {
							return true;
						}
					}
					return false;

				} else {
					// case of any other character

					if (nextChar == targetString.charAt(targetStringIndex++)) {
						// just increment target string index if there is success
					} else {
						return false; // if not, pattern wont match, thus success is
											// false
					}

				}
				// An escape affects only the one pattern character after it.
				skip = false;

			}

		} catch (Exception e) {
			return false; // should not occur, else we fail here with a fail
		}

		// The target is used up; the result is true only if every pattern character was used up as
		// well, but trailing anyChars, which match the empty rest.
		while ((patternIndex < pattern.length()) && (pattern.charAt(patternIndex) == anyChar)) {
			patternIndex++;
		}
		if (patternIndex == pattern.length()) {
			return true;
		} // all matched, success
		return false;
	}
}
