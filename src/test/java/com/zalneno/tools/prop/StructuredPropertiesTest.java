/*
 * Checks that StructuredProperties reads a section's elements from "<section>.names" in order with
 * duplicates kept, hands out a fresh array each call, builds value keys from section, element and
 * name, and sees later changes to its base Properties.
 */
package com.zalneno.tools.prop;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.*;

public class StructuredPropertiesTest {
	@Test
	public void sections() {
		Properties p = new Properties();
		p.setProperty("menu.names", "file,separator,separator");
		p.setProperty("menu.file.row.label", "File");
		StructuredProperties sp = new StructuredProperties(p);
		String[] e = sp.getSectionElements("menu");
		assertArrayEquals(new String[]{"file", "separator", "separator"}, e);
		e[0] = "x";
		assertEquals("file", sp.getSectionElements("menu")[0]);
		assertEquals("File", sp.getValue("menu", "file.row", "label"));
		assertNull(sp.getSectionElements("none"));
		assertFalse(sp.hasSection("none"));
		sp.getBaseProperties().setProperty("none.names", "a");
		assertTrue(sp.hasSection("none"));
	}
}
