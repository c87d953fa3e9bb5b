/*
 * Builds a LIKE condition for a string column from text entered in a modal dialog. The dialog
 * prefills the last confirmed text, and the Ok button stores it in likeValue.
 * getFilterSQLCondition doubles any single quotes in that text and places it between quotes.
 */
package com.zalneno.tools.dataset.jdbc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 在模糊匹配情况下，设置字符串的过滤。
 *
 */
public class DatasetStringColumnFilter extends DatasetColumnFilter {

	JDialog dialog = null;
	JTextField textField = null;
	/**
	 * Stays null until the first confirmation, which makes the condition null; confirming an empty
	 * field gives "col LIKE ''".
	 */
	String likeValue = null;

	public DatasetStringColumnFilter(String columnName) {
		super(columnName);
	}

	public void invokeFilterDialog(JFrame parent) {
		dialog = new JDialog(parent, "Filter", true);
		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel upPanel = new JPanel();
		upPanel.setLayout(new FlowLayout());
		upPanel.add(new JLabel("Please specify Filter Value: "));
		textField = new JTextField(20);
		if (likeValue != null)
			textField.setText(likeValue);
		upPanel.add(textField);

		dialog.getContentPane().add(upPanel, BorderLayout.NORTH);

		JPanel downPanel = new JPanel();
		downPanel.setLayout(new FlowLayout());
		JButton button = new JButton("Ok");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The text is used as typed and no wildcards are added, so partial matching needs
				// % or _ in the input; for example, "ab%" gives NAME LIKE 'ab%'.
				likeValue = textField.getText();
				dialog.setVisible(false);
			}
		});
		downPanel.add(button);
		button = new JButton("Cancel");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setVisible(false);
			}
		});
		downPanel.add(button);
		dialog.getContentPane().add(downPanel, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.show();
	}

	public String getFilterSQLCondition() {
		if (likeValue == null)
			return null;
		// 单引号转义，避免破坏 SQL 字符串字面量
		return new StringBuffer().append(this.getColumnName()).append(" LIKE '")
				.append(likeValue.replace("'", "''")).append("'").toString();
	}

}
