/*
 * Lets the user pick a true or false value for one column in a modal dialog, and turns it into an
 * SQL equality against 1 or 0. invokeFilterDialog builds the dialog from the stored booleanValue.
 * The confirm button writes the checkbox state back, and getFilterSQLCondition reads that field
 * afterwards.
 */
package com.zalneno.tools.dataset.jdbc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 该过滤器用于布尔型字段。
 *
 */
public class DatasetBooleanColumnFilter extends DatasetColumnFilter {

	JDialog dialog = null;
	JCheckBox checkBox = null;
	/**
	 * Holds the last confirmed choice; it starts false, so before any confirmation the condition
	 * is "col = 0".
	 */
	boolean booleanValue = false;

	public DatasetBooleanColumnFilter(String columnName) {
		super(columnName);
	}

	public void invokeFilterDialog(JFrame parent) {
		dialog = new JDialog(parent, "过滤器", true);
		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel upPanel = new JPanel();
		upPanel.setLayout(new FlowLayout());
		upPanel.add(new JLabel("请明确过滤条件: "));
		checkBox = new JCheckBox();
		checkBox.setSelected(booleanValue);
		upPanel.add(checkBox);
		dialog.getContentPane().add(upPanel, BorderLayout.NORTH);

		JPanel downPanel = new JPanel();
		downPanel.setLayout(new FlowLayout());
		JButton button = new JButton("确认");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				booleanValue = checkBox.isSelected();
				dialog.dispose();
			}
		});
		downPanel.add(button);
		button = new JButton("取消");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		});
		downPanel.add(button);
		dialog.getContentPane().add(downPanel, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// The dialog is modal, so show blocks until a button disposes it; cancel leaves
		// booleanValue unchanged.
		dialog.show();
	}

	public String getFilterSQLCondition() {
		// The operator is not consulted, so the condition is always an equality; for a column
		// ACTIVE with the box ticked it gives "ACTIVE = 1".
		return new StringBuffer().append(this.getColumnName()).append(" = ")
				.append(this.booleanValue ? "1" : "0").toString();
	}

}
