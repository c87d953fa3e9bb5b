/*
 * Accepts any text that contains no space character; with no formatter, getText returns the raw
 * text.
 */
package com.zalneno.tools.swing.field;

import java.text.Format;

public class NoBlankField extends FormattableField {

	public NoBlankField(String sText, int nWidth) {
		super(nWidth, sText);
	}

	protected Format createFormatter() {
		return null;
	}

	protected boolean checkFormat(String string) {

		boolean bOK = true;
		char[] cString = string.toCharArray();

		// character-wise checking
		for (int i = 0; i < cString.length; i++) {
			bOK = cString[i] != ' ';
			if (!bOK)
				break;
		}
		return bOK;
	}
}
