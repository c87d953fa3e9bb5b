/*
 * Filters a code-table column by a value chosen from a drop-down whose entries come from a
 * dataset. The constructor gets the named dataset from the DatasetFactory singleton and loads it
 * at once. Each invokeFilterDialog call builds a fresh combo model over that dataset and restores
 * the previous choice. The confirm button stores the selection, which getFilterSQLCondition later
 * quotes into an equality.
 */
package com.zalneno.tools.dataset.jdbc;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.model.DatasetComboBoxModel;
import com.zalneno.tools.dataset.model.DatasetListRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 该过滤器用于登记注册有代码表的字段。
 * 使用数据集工厂生成对应的数据集，供下拉框选择。
 */
public class DatasetComboColumnFilter extends DatasetColumnFilter {

	JDialog dialog = null;
	JComboBox comboBox = null;
	Object selected = null;
	AbstractDataset dataset = null;
	DatasetComboBoxModel model = null;

	public DatasetComboColumnFilter(String columnName, String datasetName,
			Hashtable params) {
		super(columnName);
		dataset = (AbstractDataset) DatasetFactory.Singleton().createDataset(
				datasetName, params);
		// Loading happens here and not in the dialog, so each filter instance loads its dataset
		// once and reuses it every time the dialog opens.
		dataset.loadDataset();
	}

	public void invokeFilterDialog(JFrame parent) {
		dialog = new JDialog(parent, "过滤器", true);
		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel upPanel = new JPanel();
		upPanel.setLayout(new FlowLayout());
		upPanel.add(new JLabel("请明确过滤条件: "));
		model = new DatasetComboBoxModel(dataset);
		// Restores the last confirmed choice when the dialog is reopened; on first use nothing is
		// preselected by this code.
		if (selected != null)
			model.setSelectedItem(selected);

		comboBox = new JComboBox(model);
		comboBox.setRenderer(new DatasetListRenderer(dataset));
		upPanel.add(comboBox);

		dialog.getContentPane().add(upPanel, BorderLayout.NORTH);

		JPanel downPanel = new JPanel();
		downPanel.setLayout(new FlowLayout());
		JButton button = new JButton("确认");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				selected = comboBox.getSelectedItem();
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
		// No condition exists until a value is confirmed; returning null marks the filter as
		// incomplete, as the base class expects.
		if (selected == null)
			return null;

		// 单引号转义，避免破坏 SQL 字符串字面量
		return new StringBuffer().append(this.getColumnName()).append(" = '")
				.append(this.selected.toString().replace("'", "''")).append("'").toString();
	}

}
