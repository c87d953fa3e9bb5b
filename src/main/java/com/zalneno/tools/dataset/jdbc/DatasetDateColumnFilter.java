/*
 * Filters a date column with a chosen comparison operator and a date typed into a DateField. The
 * operator starts as "="; each time the dialog opens it preselects the stored operator and text,
 * and confirming stores both. getFilterSQLCondition passes the text through ParSub.substitute with
 * the dateConverter template, so the template decides the date expression that appears in the SQL.
 */
package com.zalneno.tools.dataset.jdbc;

import com.zalneno.tools.prop.ParSub;
import com.zalneno.tools.swing.field.DateField;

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

public class DatasetDateColumnFilter extends DatasetColumnFilter {

	static final String[] OPER = { "=", "<", ">", "<=", ">=", "!=" };
	
	JDialog dialog = null;
	DateField field = null;
	JComboBox operBox = null;
	String value = null;
	/**
	 * The template that ParSub.substitute combines with the entered text; without it no condition
	 * can be built.
	 */
	String dateConverter = null;

	public DatasetDateColumnFilter(String columnName, String dateConverter) {
		super(columnName);
		this.dateConverter=dateConverter;
		// Sets the operator so that getOperator is not null before the first dialog, which the
		// operator box preselects from.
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
		field=new DateField(value);
		upPanel.add(field);

		dialog.getContentPane().add(upPanel, BorderLayout.NORTH);

		JPanel downPanel = new JPanel();
		downPanel.setLayout(new FlowLayout());
		JButton button = new JButton("确认");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setOperator((String)operBox.getSelectedItem());
				// The field text is stored as typed; single quotes are doubled only when the
				// condition is built.
				value=field.getText();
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
		// Both the text and the template are required; before the first confirmation value is
		// null, so the result is null.
		if(value==null || dateConverter==null) return null;
		// 单引号转义，避免破坏 SQL 字符串字面量
		return new StringBuffer().append(this.getColumnName()).append(" ").append(this.getOperator()).append(" ")
				.append(ParSub.substitute(dateConverter, value.replace("'", "''"))).toString();
	}

}
