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
		boolean match = false;
		boolean skip = false;
		char nextChar = NOT_SET;

		// Running past the end of the pattern throws from charAt, and the catch below turns that
		// into false. For example, "abc" LIKE "ab" fails this way.
		try { // this filters out many exceptions in boundary situations

			// parse through the target string character by character
			while (targetStringIndex < targetString.length()) {

				// extract the next character
				nextChar = pattern.charAt(patternIndex++);

				// determine whether an escape character is used or not
				if ((escapeChar != NOT_SET) && (nextChar == escapeChar)) { // if current pattern character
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

					// The character after the wildcard is only read here, not consumed; it is the
					// anchor for the forward scan.
					nextChar = pattern.charAt(patternIndex);
					boolean skipBack = false;

					// scan forward through the target string to find some occurence of the
					// search-string in pattern matching the next few characters
					do {

						// Tries to match the literal run that follows the wildcard. The run stops
						// at the next unescaped wildcard.
						if (targetString.charAt(targetStringIndex) == nextChar) {

							// start parsing
							int sIndex = targetStringIndex; // used for finding correct backtrack
							int pIndex = patternIndex;
							match = true;
							// if the pattern matches, we could indeed be in an occurence
							while ((sIndex < targetString.length()) && (pIndex < pattern.length()) && (match == true)
									&& ((pattern.charAt(pIndex) != anyChar) && (pattern
											.charAt(pIndex) != singleChar))) {

								// handle pattern escapes
								if (escapeChar != NOT_SET) {
									if (pattern.charAt(pIndex) == escapeChar) {
										if (++pIndex == pattern.length()) {
											break;
										}
									}
								}

								if (targetString.charAt(sIndex) != pattern.charAt(pIndex)) {
									match = false;
								} else {
									sIndex++;
									pIndex++;
								}

							}

							// A run that used up the target matches only if the rest of the pattern is
							// wildcards; one that used up the pattern before the target is no
							// occurrence, and later occurrences are tried.
							if ((sIndex == targetString.length()) && (pIndex < pattern.length())) {
								return pattern.substring(pIndex).replace(String.valueOf(anyChar), "").length() == 0;
							}
							if ((sIndex < targetString.length()) && (pIndex == pattern.length())) {
								match = false;
							}

							if (match == true) {
								targetStringIndex = sIndex;
								skipBack = true;
								patternIndex = pIndex;
								break; // this skips the conditionally executed loop
													// increment
							}

						}
						targetStringIndex++;

						// string too short for currently looking pattern
						if (targetStringIndex == targetString.length()) {
							return false; // so if we get here, we had no hit and the pattern fails
						}

					} while (skipBack == false);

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

		// The target is used up; the result is true only if every pattern character but trailing
		// wildcards was used up as well.
		while ((patternIndex < pattern.length()) && (pattern.charAt(patternIndex) == anyChar)) {
			patternIndex++;
		}
		if (patternIndex == pattern.length()) {
			return true;
		} // all matched, success
		return false;
	}
}
