/*
 * Field holding an optionally signed whole number, checked character by character and read back as
 * an int.
 */
package com.zalneno.tools.swing.field;

import java.text.DecimalFormat;
import java.text.Format;

public class WholeNumberField extends FormattableField {

	boolean negativeAllowed = true;

	public WholeNumberField(int nWert, int nWidth) {
		this(nWert, nWidth, true);
	}

	public WholeNumberField(int nWert, int nWidth, boolean negativeAllowed) {
		// A null text becomes "", which checkFormat accepts before reading negativeAllowed, still
		// unset at that point.
		super(nWidth, null);
		this.negativeAllowed = negativeAllowed;
		this.setValue(nWert);
	}
	
	public int getValue() {
		int nOut = 0;
		try {
			// Empty text or a lone "-" fails the formatter, so getText gives null and the result
			// is 0; digits beyond int range also give 0.
			nOut = Integer.parseInt(getText());
		} catch (Exception e) {
		}
		return nOut;
	}

	public void setValue(int nWert) {
		setText(String.valueOf(nWert));
	}

	protected Format createFormatter() {
		DecimalFormat df = new DecimalFormat("#;-#");
		df.setParseIntegerOnly(true);
		return df;
	}

	protected boolean checkFormat(String string) {

		boolean bOK = false;
		char[] cString = string.toCharArray();

		// take care with empty strings
		if (cString.length == 0) {
			bOK = true;
		} else if (cString.length <= getColumns() - 1) {
			// integer?
			for (int i = 0; i < cString.length; i++) {
				bOK = false;
				if (i == 0 && cString[i] == '-' && negativeAllowed) {
					bOK = true;
				} else {
					bOK = cString[i] >= '0' && cString[i] <= '9';
				}
				if (!bOK)
					break;
			}
	
		} else {

			bOK = false;
		}

		return bOK;
	}

}
