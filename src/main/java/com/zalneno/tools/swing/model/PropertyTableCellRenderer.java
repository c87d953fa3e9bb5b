/*
 * Renders each cell by the column class that the PropertyTableModel reports. Boolean columns use
 * one shared centered checkbox, ImageIcon columns use the default label showing only the centered
 * icon, and other columns use the default label with a per-cell icon from the model. Selected
 * cells take the table's selection colors, while other cells take the model's per-cell colors or
 * fall back to the colors captured at construction.
 */
package com.zalneno.tools.swing.model;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 基于属性文件的表格视图。
 */
public class PropertyTableCellRenderer extends DefaultTableCellRenderer {
	PropertyTableModel model = null;

	/**
	 * Captured once when the renderer is created, before any cell has been styled, so these hold
	 * the label's initial colors.
	 */
	Color defaultFgColor = getForeground();
	Color defaultBgColor = getBackground();

	JCheckBox checkBox = null;
	JLabel label = null;

	/**
	 * 创建一个 PropertyTableCellRenderer。
	 */
	public PropertyTableCellRenderer(PropertyTableModel model) {
		this.model = model;

		// checkbox for boolean value
		checkBox = new JCheckBox();
		checkBox.setHorizontalAlignment(JCheckBox.CENTER);

		// 'label' for image icon
		label = new JLabel();
		label.setHorizontalAlignment(JLabel.CENTER);
	}

	/**
	 * Returns the user component for table cell.
	 *
	 * @return the component for the table cell
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component component = null;

		// 根据不同的值类型，使用不同的显示组件
		Class valueClass = model.getColumnClass(column);

		if (valueClass == Boolean.class) { // boolean value => checkbox
			// 读出状态
			component = checkBox;
			// Expects a non-null Boolean for Boolean columns; a null value would throw here.
			checkBox.setSelected(((Boolean)value).booleanValue());

		} else if (valueClass == ImageIcon.class) {
			// 直接用标签显示图片
			component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			((JLabel)component).setIcon((Icon)value);
			((JLabel)component).setText(null);
			((JLabel)component).setHorizontalAlignment(JLabel.CENTER);

		} else {
			// by default a simple label
			component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			((JLabel)component).setIcon(model.getIcon(row, column));
			((JLabel)component).setHorizontalAlignment(JLabel.LEADING);
		}

		// background & front color
		if (isSelected) {
			component.setForeground(table.getSelectionForeground());
			component.setBackground(table.getSelectionBackground());

		} else {
			// non-selected rows have individual back- & foreground color
			Color c = null;

			c = model.getBackgroundColor(row, column);
			if (c != null) {
				component.setBackground(c);
			} else {
				// The same component is reused for every cell, so colors must be reset each time
				// or the previous cell's color would carry over.
				component.setBackground(defaultBgColor);
			}

			c = model.getTextColor(row, column);
			if (c != null) {
				component.setForeground(c);
			} else {
				component.setForeground(defaultFgColor);
			}
		}

		return component;
	}
}
