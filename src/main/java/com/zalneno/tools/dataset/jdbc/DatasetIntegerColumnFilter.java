/*
 * Filters an integer column using a comparison operator chosen from OPER and a whole number typed
 * into a WholeNumberField. The operator starts as "=" and the value as 0. The dialog preselects
 * both, the confirm button copies the box selection and the field value back, and cancel leaves
 * both unchanged.
 */
package com.zalneno.tools.dataset.jdbc;

import com.zalneno.tools.swing.field.WholeNumberField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 设置整型数字的过滤器。
 *
 */
public class DatasetIntegerColumnFilter extends DatasetColumnFilter {

	static final String[] OPER = { "=", "<", ">", "<=", ">=", "!=" };
	
	JDialog dialog = null;
	WholeNumberField field = null;
	JComboBox operBox = null;
	int value = 0;
	
	public DatasetIntegerColumnFilter(String columnName) {
		super(columnName);
		// Starts the operator at "=" so that the condition is complete even before the dialog has
		// been shown.
		this.setOperator(OPER[0]);
	}

	public void invokeFilterDialog(JFrame parent) {
		dialog = new JDialog(parent, "过滤器", true);
		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel upPanel = new JPanel();
		upPanel.setLayout(new FlowLayout());
		upPanel.add(new JLabel("请明确过滤条件: "));
		operBox = new JComboBox(OPER);
		operBox.setSelectedItem(this.getOperator());
		upPanel.add(operBox);
		field=new WholeNumberField(value,5,false);
		upPanel.add(field);

		dialog.getContentPane().add(upPanel, BorderLayout.NORTH);

		JPanel downPanel = new JPanel();
		downPanel.setLayout(new FlowLayout());
		JButton button = new JButton("确认");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Every item in the box is a String from OPER, so the cast holds.
				setOperator((String)operBox.getSelectedItem());
				value=field.getValue();
				dialog.setVisible(false);
			}
		});
		downPanel.add(button);
		button = new JButton("取消");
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
		// This never returns null: before any confirmation it gives "QTY = 0", and after choosing
		// ">=" and 10 it gives "QTY >= 10". The number is appended without quotes.
		return new StringBuffer().append(this.getColumnName()).append(" ").append(this.getOperator()).append(" ")
				.append(value).toString();
	}

}
