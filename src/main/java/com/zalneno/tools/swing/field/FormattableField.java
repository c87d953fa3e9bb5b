/*
 * Text field whose document vets every edit: each insert or removal first builds the text as it
 * would read afterwards and asks the subclass's checkFormat about it, beeping and leaving the text
 * unchanged on refusal. Subclasses supply checkFormat and an optional Format, manipulate may
 * rewrite the inserted string, and getText answers null when that Format cannot parse the content.
 */
package com.zalneno.tools.swing.field;

import java.awt.Toolkit;
import java.text.Format;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public abstract class FormattableField extends JTextField {
	protected static class FormattableFieldDocument extends PlainDocument {

		FormattableField owner = null;

		FormattableField field;

		/**
		 * Both references are the same field, as createDefaultModel passes this twice: owner
		 * supplies the toolkit for the beep, field the checks.
		 */
		public FormattableFieldDocument(FormattableField owner,
				FormattableField field) {
			super();
			this.owner = owner;
			this.field = field;
		}

		// executed when you put a string in the text field
		public void insertString(int offs, String str, AttributeSet a)
				throws BadLocationException {

			if (str == null) {
				str = "";
			}

			String sInput = getText(0, getLength());

			// build the text as it would look after the insertion
			String sCompOne = sInput.substring(0, offs);
			String sCompTwo = sInput.substring(offs, sInput.length());
			sInput = sCompOne + str + sCompTwo;

			// check input with the current text
			if (field.checkFormat(sInput)) {
				// The check sees the text before manipulate runs; manipulate gets that whole
				// resulting text plus the typed string and returns what is actually inserted, so a
				// subclass can append a separator.
				super.insertString(offs, field.manipulate(sInput, str),
						a);
			} else {
				owner.toolkit.beep();
			}
		}

		public void remove(int offs, int len) throws BadLocationException {

			String sInput = getText(0, getLength());
			String sCompOne = sInput.substring(0, offs);
			String sCompTwo = sInput.substring(len + offs, sInput.length());
			sInput = sCompOne + sCompTwo;

			if (field.checkFormat(sInput)) {
				super.remove(offs, len);
			} else {
				owner.toolkit.beep();
			}
		}
	}

	Toolkit toolkit;

	Format formatter;

	/**
	 * super(nBreite) already calls createDefaultModel, and setText below runs checkFormat before
	 * any subclass field initialisers, so subclass checks must cope with the initial text without
	 * their own fields.
	 */
	public FormattableField(int nBreite, String sText) {

		super(nBreite);
		toolkit = Toolkit.getDefaultToolkit();
		formatter = createFormatter();
		setText(sText);

	}

	/**
	 * Parses only to validate: with a formatter, content it cannot parse yields null; without one
	 * the raw text is returned.
	 */
	public String getText() {

		String sOut = null;
		try {
			if (formatter != null) {
				formatter.parseObject(super.getText());
			}
			sOut = super.getText();
		} catch (ParseException e) {
		}
		return sOut;
	}

	public void setText(String sString) {

		if (sString == null) {
			sString = "";
		}

		if (checkFormat(sString)) {
			super.setText(sString);
		} else {
			toolkit.beep();
		}

	}

	protected abstract Format createFormatter();

	protected abstract boolean checkFormat(String string);

	protected String manipulate(String sOld, String sNew) {
		return sNew;
	} 

	protected Document createDefaultModel() {
		return new FormattableFieldDocument(this, this);
	}
}
