package com.zalneno.tools.swing.field;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * A 5-character field for times as HH:mm. Each edit is checked against the text it would produce.
 */
public class TimeField extends FormattableField {
	public TimeField(String sTimeInput) {
		// create a 5-character text field
		super(5, sTimeInput);
	}

	protected Format createFormatter() {
		// creates the corresponding formatter-object
		return new SimpleDateFormat("HH':'mm");
		// apostroph is a special character

	}

	protected boolean checkFormat(String sTime) {
		// checks character-wise if input is valid

		boolean bOK = true;
		char[] cTime = sTime.toCharArray();

		for (int i = 0; i < cTime.length; i++) {
			bOK = false;

			switch (i) {
			case 0:
				bOK = cTime[i] >= '0' && cTime[i] <= '9';
				break;
			case 1:
				// A ':' in second place allows a single-digit hour such as "7:45". An hour
				// starting with 2 allows only 0-3 after it.
				if (cTime[i] == ':'){
					bOK = true;
				} else if (cTime[i - 1] == '0' || cTime[i - 1] == '1') {
					bOK = cTime[i] >= '0' && cTime[i] <= '9';
				} else if (cTime[i - 1] == '2') {
					bOK = cTime[i] >= '0' && cTime[i] <= '3';
				}
				break;
			case 2:
				// no double : allowed...
				if (cTime[i] == ':') {
					bOK = cTime[i - 1] != ':';
				} else if (cTime[i - 1] == ':') {
					bOK = cTime[i] >= '0' && cTime[i] <= '5';
				}
				break;
			case 3:
				if (cTime[i - 1] == ':') {
					bOK = cTime[i] >= '0' && cTime[i] <= '5';
				} else {
					bOK = cTime[i] >= '0' && cTime[i] <= '9';
				}
				break;
			case 4:
				// A fifth character is allowed only when ':' is at index 2, so "7:455" is
				// rejected.
				bOK = cTime[i - 2] == ':' && (cTime[i] >= '0' && cTime[i] <= '9');
				break;
			}

			if (!bOK)
				break;
		}

		return bOK;
	}

	/**
	 * After a two-digit hour, a ':' is appended to the inserted string.
	 */
	protected String manipulate(String sOld, String sNew) {
		// modifies the input with ':', no acceptance of non-proper input
		if ((sOld.length() == 2) && (sOld.charAt(1) != ':')) {
			sNew += ":";
		}
		
		return sNew;
	}
}
