/*
 * Tests the message selector parser and evaluator against one map message carrying string, int,
 * double and boolean properties plus JMS header fields. Every expression in SELECTED must match
 * and every one in NOT_SELECTED must not. An expression that comes out unknown, such as a
 * comparison with a missing property, counts as not selected. Every MALFORMED expression must be
 * refused when the Selector is constructed, with an InvalidSelectorException whose message quotes
 * the expression.
 */
package com.zalneno.swiftlet.queue;

import com.zalneno.jms.MapMessageImpl;
import org.junit.Test;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;

import static org.junit.Assert.*;

public class SelectorTest {
	// null stands for no selector
	static final String[] SELECTED = {null, " ", "color = 'red' AND size > 2", "size * 2 + 1 = 7", "(size + 1) * 2 = 8",
		"size + 1 * 2 = 5", "-size < 0", "size / 2 = 1", "weight * 2 = 5.0", "size = 3.0", "1.5e1 = 15", "size <> 4",
		"size >= 3 AND size <= 3", "size BETWEEN 2 AND 4", "size NOT BETWEEN 4 AND 5", "color IN ('blue', 'red')",
		"color NOT IN ('blue')", "name LIKE 'a\\_b%' ESCAPE '\\'", "color LIKE 'r_d'", "color NOT LIKE 'b%'",
		"missing IS NULL", "color IS NOT NULL", "flag", "flag = TRUE", "not flag = false", "quote = 'it''s'",
		"JMSPriority = 7 AND JMSDeliveryMode = 'NON_PERSISTENT' AND JMSType = 't'",
		"missing > 1 OR color = 'red'", "NOT (missing > 1 AND color = 'blue')"};
	// false or unknown
	static final String[] NOT_SELECTED = {"color = 'blue'", "missing > 1", "NOT missing > 1", "missing IN ('a')",
		"missing NOT IN ('a')", "missing NOT LIKE 'a'", "color = 1", "color > 1", "size / 0 = 1", "name LIKE 'a_b'",
		"missing > 1 AND color = 'red'", "missing > 1 OR color = 'blue'", "size BETWEEN 4 AND 5", "color <> 'red'",
		"color LIKE 'r\\_d' ESCAPE '\\'"};
	/**
	 * Covers dangling operators, bare literals, type clashes such as strings compared with <,
	 * unbalanced parentheses, an unterminated string, an escape of two characters and NULL used as
	 * an operand.
	 */
	static final String[] MALFORMED = {"color = = 'red'", "size +", "5", "'red'", "size > 1 AND", "color IN (1)",
		"3 IN ('a')", "size LIKE 5", "name LIKE 'a' ESCAPE 'ab'", "'a' < 'b'", "color IS 5", "size NOT > 1",
		"(size > 1", "size > 1)", "color = 'red", "size # 2", "NOT 5", "size + 'x' > 1", "TRUE + 1 = 2", "1e = 2",
		"size BETWEEN 1 OR 2", "NULL IS NULL"};

	@Test
	public void evaluatesTheSelectorGrammarInThreeValuedLogic() throws Exception {
		MapMessageImpl m = new MapMessageImpl();
		m.setStringProperty("color", "red");
		m.setIntProperty("size", 3);
		m.setDoubleProperty("weight", 2.5);
		m.setBooleanProperty("flag", true);
		m.setStringProperty("name", "a_b%c");
		m.setStringProperty("quote", "it's");
		// Header fields set here are seen by selectors by name; JMSDeliveryMode is compared as the
		// string NON_PERSISTENT.
		m.setJMSPriority(7);
		m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		m.setJMSType("t");
		// Worked cases with size 3: size + 1 * 2 = 5 holds because multiplication binds first (3 +
		// 2); read left to right it would give 8. size / 2 = 1 holds through integer division.
		for (int i = 0; i < SELECTED.length; i++)
			assertTrue(SELECTED[i], new Selector(SELECTED[i]).isSelected(m));
		// Unknown must not turn true under negation or OR: missing > 1 and NOT missing > 1 are
		// both unknown and so not selected, and size / 0 = 1 is not selected either.
		for (int i = 0; i < NOT_SELECTED.length; i++)
			assertFalse(NOT_SELECTED[i], new Selector(NOT_SELECTED[i]).isSelected(m));
	}

	@Test
	public void refusesMalformedSelectors() {
		for (int i = 0; i < MALFORMED.length; i++) {
			try {
				new Selector(MALFORMED[i]);
				fail(MALFORMED[i]);
			} catch (InvalidSelectorException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(MALFORMED[i]));
			}
		}
	}
}
