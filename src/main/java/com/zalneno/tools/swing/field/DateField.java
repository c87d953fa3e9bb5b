package com.zalneno.tools.swing.field;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * A 10-character field for dates as dd.MM.yyyy. Each edit is checked against the text it would
 * produce.
 */
public class DateField extends FormattableField {
	public DateField(String sDateInput) {
		// create a 10-character text field
		super(10, sDateInput);
	}

	protected Format createFormatter() {
		// creates the corresponding formatter-object
		return new SimpleDateFormat("dd'.'MM'.'yyyy");
		// apostroph is a special character
	}

	/**
	 * Checks a possibly partial input by character position, so prefixes like "3" or "12.0" pass.
	 * Any character past position 9 hits no case and leaves bOK false, so longer text is rejected.
	 */
	protected boolean checkFormat(String sDate) {
		// checks character-wise if input is valid

		boolean bOK = true;
		char[] cDate = sDate.toCharArray();

		for (int i = 0; i < cDate.length; i++) {
			bOK = false;

			switch (i) {
			case 0:
				bOK = cDate[i] >= '0' && cDate[i] <= '3';
				break;
			case 1:
				// days above 31 are rejected
				if (cDate[i - 1] == '3' && cDate[i] > '1')
					break;
				bOK = cDate[i] >= '0' && cDate[i] <= '9';
				break;
			case 2:
				bOK = cDate[i] == '.';
				break;
			case 3:
				bOK = cDate[i] >= '0' && cDate[i] <= '1';
				break;
			case 4:
				// months above 12 are rejected
				if (cDate[i - 1] == '0')
					bOK = cDate[i] >= '0' && cDate[i] <= '9';
				else
					bOK = cDate[i] >= '0' && cDate[i] <= '2';
				break;
			case 5:
				bOK = cDate[i] == '.';
				break;
			case 6:
				// the year must start with 2 or higher
				bOK = cDate[i] >= '2' && cDate[i] <= '9';
				break;
			case 7:
				bOK = cDate[i] >= '0' && cDate[i] <= '9';
				break;
			case 8:
				bOK = cDate[i] >= '0' && cDate[i] <= '9';
				break;
			case 9:
				bOK = cDate[i] >= '0' && cDate[i] <= '9';
				break;
			}

			if (!bOK)
				break;
		}

		return bOK;
	}

	/**
	 * sOld is the whole text after the insertion. Once the day or the month is complete, a '.' is
	 * appended to the inserted string. For example, typing "1" into "1" inserts "1." instead.
	 */
	protected String manipulate(String sOld, String sNew) {
		// modifies the input with '.', no acceptance of non-proper input
		if ((sOld.length() == 2) && (sOld.charAt(1) != '.')) {
			sNew += ".";
		} else if ((sOld.length() == 5) && (sOld.charAt(4) != '.')) {
			sNew += ".";
		}
		return sNew;
	}
}
