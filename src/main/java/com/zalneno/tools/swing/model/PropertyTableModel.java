/*
 * Presents a hierarchical property set as a Swing table model: column ids and row names are read
 * from sections under an optional prefix, and each cell's value, colors, icon and editable flag
 * are stored in the base properties under keys built from the row section, row name, "column",
 * column id and attribute. Reads convert cell text to the column's declared class, and writes go
 * straight back into the properties and fire table events. Rows can be sorted once at load,
 * filtered by per-column patterns, and carry nested models built from the same properties under
 * another prefix. modifyColumnModel must run before image columns resolve, and it installs the
 * combo editors and the shared renderer.
 */
package com.zalneno.tools.swing.model;

import com.zalneno.tools.prop.StructuredProperties;
import com.zalneno.tools.sql.LikeComparator;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class PropertyTableModel extends AbstractTableModel {
	/**
	 * Key segments joined with "." to build property keys, for example row.r1.column.name.value
	 * for a cell.
	 */
	static final String COLUMN = "column";
	static final String HEADER = "header";
	static final String CLASS = "class";
	static final String EDITABLE = "editable";
	static final String WIDTH = "width";
	static final String SORTCOLUMN = "sortcolumn";
	static final String SORT_ASCENDING = "ascending";
	static final String SORT_DESCENDING = "descending";

	static final String ROW = "row";
	static final String VALUE = "value";
	static final String ICON = "icon";
	static final String SUBMODEL = "submodel";

	static final String COMBO = "combo";
	static final String COMBOIMAGE = "comboimage";

	static final String BGCOLOR = "backgroundcolor";
	static final String TEXTCOLOR = "textcolor";

	StructuredProperties prop = null;
	/**
	 * Icons loaded for comboimage columns, each stored under both its resource path and its
	 * toString(), so a cell holding either form finds the same icon.
	 */
	Hashtable images = new Hashtable();
	/**
	 * Combo tooltips keyed by the icon's toString(), which is the form getToolTip looks up.
	 */
	Hashtable tooltips = new Hashtable();
	/**
	 * Per-cell icons cached by resource path, so each path is loaded only once.
	 */
	Hashtable icons = new Hashtable();

	/**
	 * prefix is null for a top-level table; pRow and pColumn are derived from it in initModel.
	 */
	String prefix = null;
	String pRow = null;
	String pColumn = null;

	String[] columnNames = null;
	String[] rowNames = null;
	Object[] rowModels = null;

	boolean isFiltered = false;
	/**
	 * Snapshots of the full row list and its index-aligned row models; activateFilter always
	 * filters from these, never from a previously filtered list.
	 */
	String[] unfilteredRowNames = null;
	Object[] unfilteredRowModels = null;
	/**
	 * One pattern per column index; a null entry puts no constraint on that column.
	 */
	String[] filterColumnValues = null;

	public PropertyTableModel(StructuredProperties prop) {
		this(prop, null);
	}

	public PropertyTableModel(StructuredProperties prop, String prefix) {
		this.prop = prop;
		this.prefix = prefix;
		initModel();
	}

	/**
	 * Exchange sort over rowNames driven by a "columnId[,direction]" spec. Values compare as
	 * strings, so "10" sorts before "9". The direction is matched ignoring case, and any direction
	 * other than ascending or descending leaves the order unchanged.
	 */
	private void sortByColumn(String sortby) {
		StringTokenizer st = new StringTokenizer(sortby, ",");
		String sortByColumn = st.nextToken();
		String direction = SORT_ASCENDING;
		if (st.hasMoreTokens())
			direction = st.nextToken();

		for (int i = 0; i < rowNames.length - 1; i++) {
			for (int j = i + 1; j < rowNames.length; j++) {
				String v1 = prop.getValue(pRow, rowNames[i] + "." + COLUMN+"."+sortByColumn , VALUE);
				String v2 = prop.getValue(pRow, rowNames[j] + "." + COLUMN+"."+sortByColumn , VALUE);
				if( direction.toLowerCase().equals(SORT_ASCENDING) ){
					if( v1.compareTo(v2) > 0 ){
						String sTmp = rowNames[i];
						rowNames[i] = rowNames[j];
						rowNames[j] = sTmp;
					}
				}else if( direction.toLowerCase().equals(SORT_DESCENDING) ){
					if( v2.compareTo(v1) > 0 ){
						String sTmp = rowNames[i];
						rowNames[i] = rowNames[j];
						rowNames[j] = sTmp;
					}
				}
			}
		}
	}

	/**
	 * Derives the section keys from the prefix and reloads the columns and rows. With prefix
	 * "orders", rows come from "orders.row" and the sort spec from "orders.sortcolumn"; with no
	 * prefix they come from "row" and "sortcolumn".
	 */
	private void initModel() {
		String pSortColumn = null;
		if (prefix != null) {
			pRow = prefix + "." + ROW;
			pColumn = prefix + "." + COLUMN;
			pSortColumn = prefix + "." + SORTCOLUMN;
		} else {
			pRow = ROW;
			pColumn = COLUMN;
			pSortColumn = SORTCOLUMN;
		}
		this.columnNames = prop.getSectionElements(pColumn);
		
		this.rowNames = prop.getSectionElements(pRow);
		// With no rows the unfiltered copies are emptied too, so turning the filter off shows none.
		if( rowNames == null || rowNames.length <= 0 ){
			this.rowModels = null;
			unfilteredRowNames = new String[0];
			unfilteredRowModels = new Object[0];
			return;
		}	
		
		String sortby = null;
		// The sort spec is read as a raw key, for example "name,descending", and is applied before
		// the row models are built so that the models line up with the sorted names.
		sortby = (String) prop.getBaseProperties().get(pSortColumn);
		if (sortby != null)
			sortByColumn(sortby);

		this.rowModels = new Object[rowNames.length];
		for (int i = 0; i < rowNames.length; i++)
			rowModels[i] = createRowModel(i);
		// Copies are kept so that filtering can later replace rowNames and rowModels without
		// losing rows.
		unfilteredRowNames = new String[rowNames.length];
		System.arraycopy(rowNames, 0, unfilteredRowNames, 0, rowNames.length);
		unfilteredRowModels = new Object[rowNames.length];
		System.arraycopy(rowModels, 0, unfilteredRowModels, 0, rowNames.length);
	}

	/**
	 * Returns a nested model when the row has a submodel value, which is taken as a prefix.
	 * Failing that, it returns an array of models, one per element of the row's submodel section,
	 * or null when the row has neither.
	 */
	private Object createRowModel(int row) {
		Object objModel = null;
		String rowPropPrefix = prop.getValue(pRow, rowNames[row], PropertyTableModel.SUBMODEL);
		if (rowPropPrefix != null) {
			objModel = new PropertyTableModel(prop, rowPropPrefix);
			return objModel;
		}
		if (!prop.hasSection(pRow + "." + rowNames[row] + "." + PropertyTableModel.SUBMODEL)) {
			return objModel;
		}

		String[] subModelPrefix = prop.getSectionElements(pRow + "." + rowNames[row] + "." + PropertyTableModel.SUBMODEL);
		
		PropertyTableModel[] subModels = new PropertyTableModel[subModelPrefix.length];
		for (int i = 0; i < subModelPrefix.length; i++)
			subModels[i] = new PropertyTableModel(prop, subModelPrefix[i]);
		objModel = subModels;

		return objModel;
	}

	/**
	 * Converts the stored text to the column's class. For Integer, unparsable text falls back to
	 * defaultValue; new Boolean never throws, and any text other than "true" in any case gives
	 * false. Any other class returns the text unchanged.
	 */
	private Object createObject(int column, String defaultValue, String text) {
		Class objClass = getColumnClass(column);
		if (objClass == java.lang.Boolean.class) {
			Boolean bValue = null;
			try {
				bValue = new Boolean(text);
			} catch (Exception e) {
				bValue = new Boolean(defaultValue);
			}
			return bValue;
		} else if (objClass == java.lang.Integer.class) {
			Integer iValue = null;
			try {
				iValue = new Integer(text);
			} catch (Exception e) {
				iValue = new Integer(defaultValue);
			}
			return iValue;
		} else if (objClass == javax.swing.ImageIcon.class) {
			// The images map is filled only by modifyColumnModel, which stores each icon under
			// both its resource path and its toString(). Until that runs, and for a cell with no
			// value, image cells yield null.
			return text != null ? images.get(text) : null;
		}
		return text;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public StructuredProperties getProperties() {
		return this.prop;
	}

	public int getColumnCount() {
		// A missing column or row section counts as zero.
		return columnNames != null ? columnNames.length : 0;
	}

	public int getRowCount() {
		return rowNames != null ? rowNames.length : 0;
	}

	public String getColumnName(int col) {
		// Headers come from the column's header property, while getColumnId returns the raw id.
		return prop.getValue(this.pColumn, columnNames[col], HEADER);
	}

	public String getColumnId(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		String sValue = prop.getValue(this.pRow,
				rowNames[row] + "." + COLUMN + "." + columnNames[col], VALUE);
		return createObject(col, null, sValue);
	}

	/**
	 * An icon's tooltip is the one registered for it in modifyColumnModel. Plain text cells show
	 * their own text, and other types show no tooltip.
	 */
	public String getToolTip(int row, int col) {
		Object obj = getValueAt(row, col);
		if (obj instanceof ImageIcon)
			return (String) tooltips.get(((ImageIcon) obj).toString());
		if (obj instanceof String)
			return (String) obj;
		return null;
	}

	/**
	 * Reads the cell's icon attribute as a classpath resource path and loads it on first use.
	 */
	public ImageIcon getIcon(int row, int col) {
		ImageIcon rtnValue = null;
		String sValue = prop.getValue(this.pRow,
				rowNames[row] + "." + COLUMN + "." + columnNames[col], ICON);
		if(sValue != null){
			rtnValue = (ImageIcon)icons.get(sValue);
			if(rtnValue == null){
				rtnValue =new ImageIcon(getClass().getResource(sValue));
				icons.put(sValue,rtnValue);
			}
		}
		return rtnValue;
	}

	/**
	 * Returns the first column whose id matches, or -1 if none does.
	 */
	private int getColumnIndex(String columnId) {
		int col = -1;
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(columnId)) {
				col = i;
				break;
			}
		}
		return col;
	}

	/**
	 * Returns null for an unknown column id rather than failing.
	 */
	public Object getValueAt(int row, String colId) {
		int col = getColumnIndex(colId);
		if (col != -1)
			return getValueAt(row, col);
		return null;
	}

	public void setValueAt(Object value, int row, int col) {
		// The new value is converted through the column class, with the cell's current text (if
		// any) as the fallback, and then stored as a string. For example, "abc" in an Integer
		// column keeps the old number. An image not loaded yet is stored as the text given.
		prop.getBaseProperties().setProperty(
				pRow + "." + rowNames[row] + "." + COLUMN + "."
						+ columnNames[col] + "." + VALUE,
				Objects.toString(createObject(col, Objects.toString(getValueAt(row, col), null), value.toString()),
						value.toString())
		);
		// When a filter is active it is re-applied, because the edited value may move the row into
		// or out of view.
		if(isFiltered){
			activateFilter(true);
		}else{
			fireTableChanged(new TableModelEvent(this, row, row, col));
		}
	}

	public void setValueAt(Object value, int row, String colId) {
		int col = getColumnIndex(colId);
		if (col != -1) {
			setValueAt(value, row, col);
			fireTableChanged(new TableModelEvent(this, row, row, col));
		}
	}

	/**
	 * Colors are stored as "r,g,b" text, so red is "255,0,0"; a null color deletes the key, and
	 * the renderer then falls back to its default.
	 */
	public void setTextColor(java.awt.Color color, int row, int col) {
		if (color == null) {
			prop.getBaseProperties().remove(
					pRow + "." + rowNames[row] + "." + COLUMN + "."
							+ columnNames[col] + "." + TEXTCOLOR);
		} else {
			prop.getBaseProperties().setProperty(
					pRow + "." + rowNames[row] + "." + COLUMN + "."
							+ columnNames[col] + "." + TEXTCOLOR,
					color.getRed() + "," + color.getGreen() + ","
							+ color.getBlue());
		}
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Applies the same color to every column of the row and fires a single row update.
	 */
	public void setTextColor(java.awt.Color color, int row) {
		for (int col = 0; col < columnNames.length; col++) {
			if (color == null) {
				prop.getBaseProperties().remove(
						pRow + "." + rowNames[row] + "." + COLUMN + "."
								+ columnNames[col] + "." + TEXTCOLOR);
			} else {
				prop.getBaseProperties().setProperty(
						pRow + "." + rowNames[row] + "." + COLUMN + "."
								+ columnNames[col] + "." + TEXTCOLOR,
						color.getRed() + "," + color.getGreen() + ","
								+ color.getBlue());
			}
		}
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Parses the "r,g,b" text written by setTextColor back into a Color; for example "0,128,255"
	 * gives Color(0,128,255).
	 */
	public java.awt.Color getTextColor(int row, int col) {
		String colorStr = prop.getValue(this.pRow, rowNames[row] + "." + COLUMN
				+ "." + columnNames[col], TEXTCOLOR);
		if (colorStr == null)
			return null;
		StringTokenizer st = new StringTokenizer(colorStr, ",");
		int red = Integer.parseInt(st.nextToken());
		int green = Integer.parseInt(st.nextToken());
		int blue = Integer.parseInt(st.nextToken());
		return new Color(red, green, blue);
	}

	public void setBackgroundColor(java.awt.Color color, int row, int col) {
		if (color == null) {
			prop.getBaseProperties().remove(
					pRow + "." + rowNames[row] + "." + COLUMN + "."
							+ columnNames[col] + "." + BGCOLOR);
		} else {
			prop.getBaseProperties().setProperty(
					pRow + "." + rowNames[row] + "." + COLUMN + "."
							+ columnNames[col] + "." + BGCOLOR,
					color.getRed() + "," + color.getGreen() + ","
							+ color.getBlue());
		}
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Applies the same background to every column of the row.
	 */
	public void setBackgroundColor(java.awt.Color color, int row) {
		for (int col = 0; col < columnNames.length; col++) {
			if (color == null) {
				prop.getBaseProperties().remove(
						pRow + "." + rowNames[row] + "." + COLUMN + "."
								+ columnNames[col] + "." + BGCOLOR);
			} else {
				prop.getBaseProperties().setProperty(
						pRow + "." + rowNames[row] + "." + COLUMN + "."
								+ columnNames[col] + "." + BGCOLOR,
						color.getRed() + "," + color.getGreen() + ","
								+ color.getBlue());
			}
		}
		fireTableRowsUpdated(row, row);
	}

	public java.awt.Color getBackgroundColor(int row, int col) {
		String colorStr = prop.getValue(this.pRow, rowNames[row] + "." + COLUMN
				+ "." + columnNames[col], BGCOLOR);
		if (colorStr == null)
			return null;
		StringTokenizer st = new StringTokenizer(colorStr, ",");
		int red = Integer.parseInt(st.nextToken());
		int green = Integer.parseInt(st.nextToken());
		int blue = Integer.parseInt(st.nextToken());

		return new Color(red, green, blue);
	}

	/**
	 * Rewrites the comma-separated row list under pRow.names, leaving out every entry that has the
	 * removed row's name, then reloads the model. Removing the last row deletes the key.
	 */
	public void removeRow(int row) {
		String rowList = null;
		// while filtered, the list is rebuilt from all rows so the hidden ones are kept
		String[] names = isFiltered ? unfilteredRowNames : rowNames;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(rowNames[row])) {
				continue;
			}

			if (rowList == null) {
				rowList = names[i];
			} else {
				rowList += "," + names[i];
			}
		}

		if (rowList == null) {
			prop.getBaseProperties().remove(pRow + ".names");
		} else {
			prop.getBaseProperties().setProperty(pRow + ".names", rowList);
		}

		// The reload rebuilds rowNames and the snapshots from the properties, so the filter has to
		// be re-applied afterwards.
		initModel();
		if(isFiltered){
			activateFilter(true);
		}else{
			fireTableDataChanged();
		}
	}

	/**
	 * The index is clamped to the existing rows and the new name goes after the row at that index:
	 * with a,b,c and row 1 the list becomes a,b,new,c. The first value in rowItems goes to the
	 * first column, and so on for each column.
	 */
	public void insertRow(int row, String rowName, Object[] rowItems) {
		String rowList = null;
		if (getRowCount() !=0 ) {
			if (row < 0) {
				row = 0;
			} else if (row > getRowCount() - 1) {
				row = getRowCount() - 1;
			}

			// while filtered, the list is rebuilt from all rows so the hidden ones are kept
			String[] names = isFiltered ? unfilteredRowNames : rowNames;
			for (int i = 0; i < names.length; i++) {
				if (rowList == null) {
					rowList = names[i];
				} else {
					rowList += "," + names[i];
				}
				// This match is by name, so while a filter is active the new row lands after the
				// shown row's position in the full list.
				if (names[i].equals(rowNames[row])) {
					if (rowList == null) {
						rowList = rowName;
					} else {
						rowList += "," + rowName;
					}

				}
			}
		} else {
			rowList = rowName;
			// while filtered with no row shown, the hidden rows are kept before the new one
			if (isFiltered && unfilteredRowNames.length > 0)
				rowList = String.join(",", unfilteredRowNames) + "," + rowName;
		}

		prop.getBaseProperties().setProperty(pRow + ".names", rowList);

		// Cell values are stored as toString() text and converted again on read.
		for (int col = 0; col < columnNames.length; col++) {
			prop.getBaseProperties().setProperty(
					pRow + "." + rowName + "." + COLUMN + "."
							+ columnNames[col] + "." + VALUE,
					rowItems[col].toString());
		}

		initModel();
		if(isFiltered){
			activateFilter(true);
		}else{
			fireTableDataChanged();
		}
	}

	/**
	 * Returns the converted values of all columns in column order.
	 */
	public Object[] getRow(int row) {
		Object[] rtnObjs = new Object[this.getColumnCount()];
		for (int col = 0; col < rtnObjs.length; col++)
			rtnObjs[col] = getValueAt(row, col);
		return rtnObjs;
	}

	public void setRow(int row, Object[] rowData) {
		// the filter is applied once the whole row is written, so every cell goes to this row
		boolean filtered = isFiltered;
		isFiltered = false;
		for (int col = 0; col < rowData.length; col++)
			setValueAt(rowData[col], row, col);
		isFiltered = filtered;
		if(isFiltered){
			activateFilter(true);
		}else{
			fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * The comboimage check must come before combo because "comboimage" also starts with "combo". A
	 * combo column holds strings, and an image combo holds ImageIcons. Any failure, including a
	 * column with no class entry, is printed and yields null.
	 */
	public Class getColumnClass(int col) {
		try {
			String className = prop.getValue(pColumn, columnNames[col], CLASS);
			if (className.toLowerCase().startsWith(COMBOIMAGE)) {
				className = javax.swing.ImageIcon.class.getName();
			} else if (className.toLowerCase().startsWith(COMBO)) {
				className = java.lang.String.class.getName();
			}
			return Class.forName(className);
		} catch (Exception e) {
			System.err.println(e);
		}
		return null;
	}

	/**
	 * Cell flags take priority over column flags. Only "true", in any case, makes a cell editable.
	 */
	public boolean isCellEditable(int row, int col) {
		// A cell-level editable flag overrides the column-level one; with neither the cell is not
		// editable.
		String editable = prop.getValue(this.pRow, rowNames[row] + "." + COLUMN + "."
				+ columnNames[col], EDITABLE);
		if (editable == null)
			editable = prop.getValue(pColumn, columnNames[col], EDITABLE);

		return editable != null && editable.toLowerCase().equals("true");
	}
	
	/**
	 * Writes a cell-level flag, which then takes priority over the column's editable setting.
	 */
	public void setCellEditable(boolean editable, int row, String colId){
		int col = getColumnIndex(colId);
		this.prop.getBaseProperties().setProperty(
			pRow + "." + rowNames[row] + "." + COLUMN + "."
				+ columnNames[col] + "." + EDITABLE,
				new Boolean(editable).toString()
		);
		fireTableRowsUpdated(row,row);
	}

	/**
	 * Rows are editable by default; only an explicit "false", in any case, turns a row off.
	 */
	public boolean isRowEditable(int row) {
		String rowEditable = prop.getValue(pRow, rowNames[row], EDITABLE);
		if (rowEditable != null)
			return !rowEditable.toLowerCase().equals("false");
		return true;
	}

	/**
	 * Must be set before activateFilter(true), with at least one entry per column.
	 */
	public void setFilter(String[] filterValues) {
		filterColumnValues = filterValues;
	}

	/**
	 * Rows are kept only when every non-null column pattern matches the cell's text;
	 * LikeComparator receives '\\', '_' and '*' as its pattern characters. If no row matches,
	 * rowNames becomes null and the table shows zero rows. Turning the filter off restores the
	 * snapshots.
	 */
	public void activateFilter(boolean enable) {
		this.isFiltered = enable;
		if (isFiltered) {
			// every row is filtered, not only those an earlier filter left
			rowNames = unfilteredRowNames;
			rowModels = unfilteredRowModels;
			Vector rowNameVector = new Vector();
			Vector rowModelsVector = new Vector();
			for (int i=0; i<rowNames.length; i++) {
				boolean include = true;
				for (int j=0; j<columnNames.length; j++) {
					if (filterColumnValues[j] != null) {
						String val = getValueAt(i,j).toString();
						String match = LikeComparator.compare(val, filterColumnValues[j],'\\','_','*') ? val : null;
						if (match == null) {
							include = false;
							break;
						}
					}
					if (!include) { break; }
				}
				if (include) {
					rowNameVector.addElement(rowNames[i]);
					rowModelsVector.addElement(rowModels[i]);
				}

			}
			rowNames = null;
			rowModels = null;
			if (rowNameVector.size()>0) {
				rowNames = new String[rowNameVector.size()];
				for (int i=0; i<rowNameVector.size(); i++) {
					rowNames[i] = (String) rowNameVector.elementAt(i);
				}
				rowModels = rowModelsVector.toArray();
			}
		}
		else {
			rowNames = unfilteredRowNames;
			rowModels = unfilteredRowModels;
		}
		fireTableDataChanged();
	}

	/**
	 * Returns null, a single nested model, or an array of models, as built by createRowModel.
	 */
	public Object getSubModel(int row) {
		return rowModels[row];
	}

	/**
	 * Builds a new model over the same properties each time it is called; nothing is cached.
	 */
	public PropertyTableModel getModel(String modelName) {
		return new PropertyTableModel(this.prop, modelName);
	}

	/**
	 * The prefix is stored only for a non-null model, so clearing a row's model changes only the
	 * in-memory array.
	 */
	public void setSubModel(int row, PropertyTableModel pModel) {
		rowModels[row] = pModel;
		if (pModel != null) {
			this.prop.getBaseProperties().setProperty(
					this.pRow + "." + this.rowNames[row] + "."
							+ PropertyTableModel.SUBMODEL, pModel.getPrefix());
		}
	}

	/**
	 * Applies column widths, installs combo editors and sets the shared renderer on every column;
	 * the column model's indexes must match this model's columns. A combo class such as
	 * "combo,a,b" gives a combo with items a and b, with the leading class word skipped.
	 */
	public TableColumnModel modifyColumnModel(TableColumnModel columnModel) {
		for (int col = 0; col < columnNames.length; col++) {
			String sValue = prop.getValue(pColumn, columnNames[col], WIDTH);
			if (sValue != null) {
				columnModel.getColumn(col).setPreferredWidth(
						Integer.parseInt(sValue));
			}
			String className = prop.getValue(pColumn, columnNames[col], CLASS);
			if (className.toLowerCase().startsWith(COMBO)) {
				StringTokenizer st = new StringTokenizer(className, ",");
				st.nextToken();
				JComboBox comp = new JComboBox();
				while (st.hasMoreTokens()) {
					String value = st.nextToken();

					// Image combos list their items as path and tooltip pairs, for example
					// "comboimage,/ok.png,Done".
					if (className.toLowerCase().startsWith(COMBOIMAGE)) {
						ImageIcon fIcon = (ImageIcon) this.images.get(value);
						// the tooltip follows each path, also of an icon loaded before
						String tooltip = st.nextToken();
						if (fIcon == null) {
							fIcon = new ImageIcon(getClass().getResource(value));
							images.put(value, fIcon);
							images.put(fIcon.toString(), fIcon);
							tooltips.put(fIcon.toString(), tooltip);
						}
						comp.addItem(fIcon);
					} else {
						comp.addItem(value);
					}
				}
				columnModel.getColumn(col).setCellEditor(
						new DefaultCellEditor(comp));
			}
			columnModel.getColumn(col).setCellRenderer(
					new PropertyTableCellRenderer(this));
		}
		return columnModel;
	}
}
