package com.zalneno.tools.dataset.jdbc;

import javax.swing.JFrame;

/**
 * 这是过滤器的基类。
 *
 */
public abstract class DatasetColumnFilter {	
	
	String columnName = null;
	String operator = null;
	/**
	 * Filters start disabled. getFilterSQLCondition does not read this flag, so callers must check
	 * both.
	 */
	boolean enabled = false;
	
	/**
	 * Subclasses append the column name to their SQL text unquoted, so it must be a valid column
	 * expression.
	 */
	protected DatasetColumnFilter(String columnName){
		this.columnName = columnName;
	}
	
	/**
	 * 得到列名。
	 * @return 列名
	 */
	public String getColumnName(){
		return columnName;
	}

	/**
	 * 设置该过滤器的可用性。
	 * @param enabled 是否可用
	 */
	public void setFilterEnabled(boolean enabled){
		this.enabled=enabled;
	}
	
	/**
	 * 设置过滤器的操作符。
	 * 
	 * =, !=, <, >, <=, >= 等
	 *
	 * @param operator 操作符
	 */
	public void setOperator(String operator){
		this.operator=operator;
	}

	/**
	 * 返回过滤器的操作符。
	 * 
	 * =, !=, <, >, <=, >= 等
	 *
	 * @return 操作符
	 */
	public String getOperator(){
		return operator;
	}

	/**
	 * 判断过滤器的可用性。
	 *			
	 * @return 当过滤器可用时，返回真值；否则返回假值。
	 * @see getFilterSQLCondition()
	 */
	public boolean isFilterEnabled(){
		return enabled;
	}

	/**
	 * 弹出设置过滤条件的对话框。
	 *			
	 * @param parent		传递父窗体。
	 * 
	 */
	public abstract void invokeFilterDialog(JFrame parent);

	/**
	 * 返回 SQL 条件表达式。
	 * 
	 * @see isFilterEnabled()
	 * @return 当过滤器内容不正确时应返空。 
	 */
	public abstract String getFilterSQLCondition();
		
}
