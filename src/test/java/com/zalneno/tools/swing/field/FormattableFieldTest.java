/*
 * Tests the typing rules of the date, time, whole-number and no-blank fields. Characters are
 * inserted one at a time at the document's end, as typing would, and the document text is read
 * back. A refused character is dropped, and the characters after it are still tried.
 */
package com.zalneno.tools.swing.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.text.Document;

import org.junit.Test;

public class FormattableFieldTest {
  // types each character at the end, as a user would
  static String type(FormattableField f, String chars) throws Exception {
    Document d = f.getDocument();
    for (char c : chars.toCharArray())
      d.insertString(d.getLength(), String.valueOf(c), null);
    return d.getText(0, d.getLength());
  }

  @Test
  public void dateFieldAddsTheDotsAndRefusesWrongCharacters() throws Exception {
    DateField f = new DateField("");
    assertEquals("12.05.2024", type(f, "12052024"));
    assertEquals("12.05.2024", f.getText());
    // The 3 is kept, x is refused, and 2 is refused because 32 is not a day.
    assertEquals("3", type(new DateField(""), "3x2"));
    // After "01." a 3 would make month 13, so it is refused, as is the a; the 1 is kept.
    assertEquals("01.1", type(new DateField(""), "013a1"));
    // the year starts with a digit from 2 to 9
    DateField y = new DateField("");
    // x and : are refused, and so is 1 as a year's first digit.
    assertEquals("01.01.", type(y, "0101x:1"));
    // While the date is incomplete, `getText` gives null.
    assertNull(y.getText());
    assertEquals("01.01.9", type(y, "9"));
    // The text with a letter is refused, and the field keeps its earlier date.
    f.setText("1a.05.2024");
    assertEquals("12.05.2024", f.getText());
  }

  @Test
  public void timeFieldTakesHoursAndMinutes() throws Exception {
    assertEquals("23:59", type(new TimeField(""), "2359"));
    // 24 is not an hour, so the 4 is refused.
    assertEquals("2", type(new TimeField(""), "24"));
    // No seconds are taken: the second ":" and the 6 are dropped.
    assertEquals("7:45", type(new TimeField(""), "7:45:6"));
    assertEquals("", type(new TimeField(""), "a"));
  }

  @Test
  public void wholeNumberAndNoBlankFieldsRefuseOtherCharacters() throws Exception {
    WholeNumberField n = new WholeNumberField(0, 6, false);
    n.setText("");
    // The minus and the a are dropped, and the field stops at five digits, so the last 6 is
    // dropped too.
    assertEquals("12345", type(n, "-12a3456"));
    assertEquals(12345, n.getValue());
    WholeNumberField m = new WholeNumberField(0, 6);
    m.setText("");
    // A minus is taken only as the first character.
    assertEquals("-12", type(m, "-1-2"));
    assertEquals(-12, m.getValue());
    // The space is refused.
    assertEquals("ab", type(new NoBlankField("", 5), "a b"));
  }
}
