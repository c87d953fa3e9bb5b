/*
 * Reads a dataset definition from structured properties under the section "datasetinfo.<name>" and
 * turns it into dataset objects and SQL text. init reads the type (static, dynamic, or single when
 * none is set). For static and dynamic types it builds and initialises child JDBCDatasetInfo
 * objects at once, and for dynamic it also loads two synchronizer classes by name. createDataset
 * then builds a DatasetSet over the children, a DynamicDatasetSet, or a JDBCDataset with
 * configured virtual rows. The getters read the select, insert, update and delete sections, and
 * the statement builders join them into SQL with ? placeholders or configured expressions; init
 * must run before any of these.
 */
package com.zalneno.tools.dataset.jdbc;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetInfo;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.DatasetRowColumn;
import com.zalneno.tools.dataset.DatasetSet;
import com.zalneno.tools.dataset.DatasetSynchronizer;
import com.zalneno.tools.dataset.DynamicDatasetSet;
import com.zalneno.tools.prop.StructuredProperties;

import java.util.Hashtable;
import java.util.Vector;

public class JDBCDatasetInfo extends DatasetInfo {

	/**
	 * Root section of every definition; with dataset name "orders" the prefix becomes
	 * "datasetinfo.orders". It has the same value as SECTION_DATASETINFO, so static children are
	 * listed under "datasetinfo.orders.datasetinfo".
	 */
	public static final String DATASETINFO_PREFIX = "datasetinfo";

	// sql operations
	public static final String OPERATION_SELECT = "select";
	public static final String OPERATION_INSERT = "insert";
	public static final String OPERATION_DELETE = "delete";
	public static final String OPERATION_UPDATE = "update";

	// an attribute for key elements
	public static final String SECTION_KEY = "key";
	// an attribute for column elements
	public static final String SECTION_COLUMN = "column";
	// an attribute for table elements
	public static final String SECTION_TABLE = "table";
	// an attribute for where elements
	public static final String SECTION_WHERE = "where";
	// an attribute for order elements
	public static final String SECTION_ORDER = "order";
	// an attribute for having elements
	public static final String SECTION_HAVING = "having";
	// an attribute for parameter elements
	public static final String SECTION_PARAM = "param";

	// an attribute for synchronization class names
	public static final String SECTION_SYNCCLASS = "syncclass";
	// an attribute for dataset info names
	public static final String SECTION_DATASETINFO = "datasetinfo";

	// an attribute for types
	public static final String SECTION_TYPE = "type";

	// value for static types
	public static final String TYPE_STATIC = "static";
	// value for dynamic types
	public static final String TYPE_DYNAMIC = "dynamic";
	// value for single types
	public static final String TYPE_SINGLE = "single";

	// an attribute for column expressions
	public static final String COLUMN_EXPRESSION = "expression";
	// an attribute for key expressions and mappings
	public static final String KEY_EXPRESSION = "expression";
	/**
	 * Attribute holding a replacement name, read by the four *Maps methods; KEY_EXPRESSION and
	 * COLUMN_EXPRESSION share the value "expression".
	 */
	public static final String KEY_MAP = "map";

	// a parameter as a dataset info reference
	public static final String REF_PATTERN = "ref$";

	// an attribute for virtual rows
	public static final String VIRTUALROW = "virtualrow";
	// to define the position for virtual rows
	public static final String POSITION = "position";
	/**
	 * Only BOTTOM is compared in createDataset; a missing position or any other value places the
	 * row at the top.
	 */
	public static final String TOP = "top";
	public static final String BOTTOM = "bottom";
	public static final String EXPRESSION = "expression";

	// to define the direction of synchronization
	public static final String UPWARD = "upward";
	public static final String DOWNWARD = "downward";

	/**
	 * Attribute read directly from the dataset's own section by getDateConverter.
	 */
	public static final String DATECONVERTER = "dateconverter";

	/**
	 * Taken from the factory singleton in init; every getter reads through it, so calling one
	 * before init throws NullPointerException.
	 */
	StructuredProperties structProp = null;

	/**
	 * After init this holds the configured string or "single"; a value other than the three known
	 * types makes createDataset return null.
	 */
	String type = null;

	/**
	 * Children of a static dataset, in the order the section lists them; null for other types.
	 */
	DatasetInfo[] setDatasetInfos = null;
	/**
	 * Child definition of a dynamic dataset; null for other types.
	 */
	DatasetInfo dynDatasetInfo = null;

	/**
	 * "datasetinfo.<name>", the base that every section path in this class is built on.
	 */
	String prefix = null;

	/**
	 * Both stay null unless the dynamic type loads them in init.
	 */
	DatasetSynchronizer upwardSync = null;
	DatasetSynchronizer downwardSync = null;

	/**
	 * Extra where condition kept on this instance and merged in by getSelectWhere.
	 */
	String whereExtension = null;

	public void init(String datasetName) {
		super.init(datasetName);
		structProp = DatasetFactory.Singleton().getStructuredProperties();
		// A missing type attribute falls back to single, so a definition with only select sections
		// still works.
		type = structProp.getValue(DATASETINFO_PREFIX, datasetName, SECTION_TYPE);
		if (type == null) {
			type = JDBCDatasetInfo.TYPE_SINGLE;
		}
		prefix = new StringBuffer(DATASETINFO_PREFIX).append(".").append(datasetName).toString();
		// create static datasetinfos
		if (type.equals(JDBCDatasetInfo.TYPE_STATIC)) {
			// Each child name is initialised right away, so nested static or dynamic children are
			// resolved during this call.
			String[] datasets = structProp.getSectionElements(
				new StringBuffer(prefix).append(".").append(DATASETINFO_PREFIX).toString());
			setDatasetInfos = new DatasetInfo[datasets.length];
			for (int i=0;i<datasets.length;i++) {
				setDatasetInfos[i] = new JDBCDatasetInfo();
				setDatasetInfos[i].init(datasets[i]);
			}
		}
		// create dynamic datasetinfo
		else if (type.equals(JDBCDatasetInfo.TYPE_DYNAMIC)) {
			// The dynamic type names its one child in the "datasetinfo" attribute instead of
			// listing a section.
			String dataset = structProp.getValue(DATASETINFO_PREFIX, datasetName, SECTION_DATASETINFO);
			dynDatasetInfo = new JDBCDatasetInfo();
			dynDatasetInfo.init(dataset);
			String upwsyncclass = structProp.getValue(DATASETINFO_PREFIX,datasetName,new StringBuffer(JDBCDatasetInfo.SECTION_SYNCCLASS).append(".").append(JDBCDatasetInfo.UPWARD).toString());
			String downsyncclass = structProp.getValue(DATASETINFO_PREFIX, datasetName,new StringBuffer(JDBCDatasetInfo.SECTION_SYNCCLASS).append(".").append(JDBCDatasetInfo.DOWNWARD).toString());
			// Both loads share one try: if the upward class fails, the downward one is never
			// tried. The error is only printed, and the null synchronizers are later handed to
			// DynamicDatasetSet.
			try {
				upwardSync = (DatasetSynchronizer)Class.forName(upwsyncclass).newInstance();
				downwardSync = (DatasetSynchronizer)Class.forName(downsyncclass).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Builds a dataset for one request; requestTable is passed unchanged to every child and to the
	 * dataset built here.
	 */
	public AbstractDataset createDataset(Hashtable requestTable) {
		AbstractDataset ret = null;

		// in case of a static dataset
		if (type.equals(JDBCDatasetInfo.TYPE_STATIC)) {
			Vector sets = new Vector();
			for (int i=0;i<setDatasetInfos.length;i++) {
				// Each child builds its own dataset from the same request, so a static set holds
				// one dataset per listed child.
				sets.addElement(setDatasetInfos[i].createDataset(requestTable));
			}
			ret = new DatasetSet(this,requestTable,sets);
		}
		// in case of a dynamic dataset
		else if (type.equals(JDBCDatasetInfo.TYPE_DYNAMIC)) {
			ret = new DynamicDatasetSet(this,dynDatasetInfo,requestTable,upwardSync,downwardSync);
		}
		// in case of a single dataset
		else if (type.equals(JDBCDatasetInfo.TYPE_SINGLE)) {
			JDBCDataset ds = new JDBCDataset(this,requestTable);
			// Virtual rows are optional; without the "<prefix>.virtualrow" section the JDBCDataset
			// is returned unchanged.
			if (structProp.hasSection(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.VIRTUALROW).toString())) {
				Vector top = new Vector();
				Vector bottom = new Vector();
				String[] sections = structProp.getSectionElements(
					new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.VIRTUALROW).toString());
				for (int i=0;i<sections.length;i++) {
					// The row comes from the dataset, so it has the dataset's columns, and only
					// configured ones are overwritten below.
					DatasetRow row = ds.createRow();
					for (int j=0;j<row.getNumberColumns();j++) {
						DatasetRowColumn col = row.getDatasetRowColumn(j);
						// Looks up the column attribute named after the column inside
						// "<prefix>.virtualrow.<row>"; columns without a value keep what createRow
						// gave them.
						String expr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.VIRTUALROW).append(".").append(sections[i]).toString(),
														  JDBCDatasetInfo.SECTION_COLUMN,
														  col.getDatasetColumn().getName());
						if (expr!=null) {
							col.setValue(expr);
						}
					}
					// Example: position "bottom" puts the row in the bottom list; "top", a missing
					// value or a misspelling puts it in the top list.
					String pos = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.VIRTUALROW).toString(),
													 sections[i],
													 JDBCDatasetInfo.POSITION);
					if (pos!=null && pos.equals(JDBCDatasetInfo.BOTTOM)) {
						bottom.addElement(row);
					} else {
						top.addElement(row);
					}
				}
				ds.setVirtualRows(top,bottom);
			}
			ret = ds;
		}

		// Stays null when type matches none of the three values.
		return ret;
	}

	public String getDateConverter() {
		return structProp.getValue(DATASETINFO_PREFIX,getDatasetName(),JDBCDatasetInfo.DATECONVERTER);
	}

	/**
	 * Column names listed under "<prefix>.select.column"; the same section also holds each
	 * column's expression attribute.
	 */
	public String[] getSelectColumns() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString());
	}
	public String[] getSelectTables() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_TABLE).toString());
	}

	/**
	 * Affects every later getSelectWhere and getSelectDatasetStatement call on this instance;
	 * passing null clears it.
	 */
	public void setWhereExtension(String _whereextension) {
		whereExtension = _whereextension;
	}

	public String getSelectWhere() {
		String ret = structProp.getValue(prefix,
										 JDBCDatasetInfo.OPERATION_SELECT,
										 JDBCDatasetInfo.SECTION_WHERE);
		// Configured where "a = 1 OR c = 3" with extension "b = 2" gives "(a = 1 OR c = 3) AND
		// (b = 2)". With no configured where, the extension stands alone. The extension applies to
		// every later call until it is replaced.
		if (whereExtension!=null) {
			if (ret!=null) {
				ret = new StringBuffer("(").append(ret).append(") AND (").append(whereExtension).append(")").toString();
			} else {
				ret = whereExtension;
			}
		}
		return ret;
	}
	public String getSelectHaving() {
		return structProp.getValue(prefix,
								   JDBCDatasetInfo.OPERATION_SELECT,
								   JDBCDatasetInfo.SECTION_HAVING);
	}

	public String[] getSelectKeys() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_KEY).toString());
	}
	/**
	 * keys is the caller's own array, so the mapped names replace the originals in place. Example:
	 * key "id" with map "o.id" under "select.key.id" comes back as "o.id", and unmapped keys stay
	 * as they are.
	 */
	public String[] getSelectKeyMaps(String[] sourceKeys) {
		String[] keys = sourceKeys;
		for (int i=0;i<keys.length;i++) {
			String map = structProp.getValue(prefix,
											 new StringBuffer(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_KEY).append(".").append(keys[i]).toString(),
											 JDBCDatasetInfo.KEY_MAP);
			if (map!=null) {
				keys[i] = map;
			}
		}
		return keys;
	}

	public String[] getSelectOrder() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_ORDER).toString());
	}
	public String[] getSelectParams() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_PARAM).toString());
	}

	public String[] getInsertColumns() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_INSERT).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString());
	}
	public String getInsertTable() {
		return structProp.getValue(prefix,
								   JDBCDatasetInfo.OPERATION_INSERT,
								   JDBCDatasetInfo.SECTION_TABLE);
	}
	/**
	 * Same in-place rewrite as getSelectKeyMaps, reading map under "insert.column.<name>".
	 */
	public String[] getInsertColumnMaps(String[] sourceColumns) {
		String[] columns = sourceColumns;
		for (int i=0;i<columns.length;i++) {
			String map = structProp.getValue(prefix,
											 new StringBuffer(JDBCDatasetInfo.OPERATION_INSERT).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).append(".").append(columns[i]).toString(),
											 JDBCDatasetInfo.KEY_MAP);
			if (map!=null) {
				columns[i] = map;
			}
		}
		return columns;
	}

	public String[] getUpdateColumns() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString());
	}
	/**
	 * Each updatable column names its own table, so one row change can touch several tables.
	 */
	public String getUpdateTable(String column) {
		return structProp.getValue(prefix,
								   new StringBuffer(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).append(".").append(column).toString(),
								   JDBCDatasetInfo.SECTION_TABLE);
	}
	/**
	 * Keys are listed per column under "<prefix>.update.column.<column>.key", not once for the
	 * whole update.
	 */
	public String[] getUpdateKeys(String column) {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).append(".").append(column).append(".").append(JDBCDatasetInfo.SECTION_KEY).toString());
	}
	/**
	 * Rewrites the caller's array in place, using the per-column key section
	 * "update.column.<column>.key.<key>".
	 */
	public String[] getUpdateKeyMaps(String column,String[] sourceKeys) {
		String[] keys = sourceKeys;
		for (int i=0;i<keys.length;i++) {
			String map = structProp.getValue(prefix,
											 new StringBuffer(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).append(".").append(column).append(".").append(JDBCDatasetInfo.SECTION_KEY).append(".").append(keys[i]).toString(),
											 JDBCDatasetInfo.KEY_MAP);
			if (map!=null) {
				keys[i] = map;
			}
		}
		return keys;
	}

	public String[] getDeleteColumns() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_DELETE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString());
	}
	public String getDeleteTable() {
		return structProp.getValue(prefix,
								   JDBCDatasetInfo.OPERATION_DELETE,
								   JDBCDatasetInfo.SECTION_TABLE);
	}
	public String[] getDeleteKeys() {
		return structProp.getSectionElements(
			new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_DELETE).append(".").append(JDBCDatasetInfo.SECTION_KEY).toString());
	}
	/**
	 * Rewrites the caller's array in place, reading map under "delete.key.<key>".
	 */
	public String[] getDeleteKeyMaps(String[] sourceKeys) {
		String[] keys = sourceKeys;
		for (int i=0;i<keys.length;i++) {
			String map = structProp.getValue(prefix,
											 new StringBuffer(JDBCDatasetInfo.OPERATION_DELETE).append(".").append(JDBCDatasetInfo.SECTION_KEY).append(".").append(keys[i]).toString(),
											 JDBCDatasetInfo.KEY_MAP);
			if (map!=null) {
				keys[i] = map;
			}
		}
		return keys;
	}

	/**
	 * A null part throws NullPointerException.
	 */
	public boolean isDatasetInfoRef(String part) {
		return part.startsWith(JDBCDatasetInfo.REF_PATTERN);
	}
	/**
	 * Drops the first four characters whether or not the part starts with the pattern, so check
	 * with isDatasetInfoRef first.
	 */
	public String getDatasetInfoNameFromRef(String part) {
		return part.substring(JDBCDatasetInfo.REF_PATTERN.length());
	}


	/**
	 * Example: columns {"id","total"} with total's expression "SUM(x)", table "orders", where "a =
	 * 1", order {"id"} give "SELECT id,SUM(x) total FROM orders WHERE a = 1 ORDER BY id". Columns
	 * and tables are looped without a null check, so both sections must exist.
	 */
	public String getSelectDatasetStatement() {
		String[] columns = getSelectColumns();
		String[] tables  = getSelectTables();
		String where     = getSelectWhere();
		String[] orders = getSelectOrder();
		String having = getSelectHaving();

		StringBuffer buffer = new StringBuffer(100);
		buffer.append("SELECT ");
		for (int i=0;i<columns.length;i++) {
			if (i>0) {
				buffer.append(",");
			}
			String expr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString(),
											  columns[i],
											  JDBCDatasetInfo.COLUMN_EXPRESSION);
			// The expression is written before the column name, so the configured name serves as
			// the column alias.
			if (expr!=null) {
				buffer.append(new StringBuffer(expr).append(" ").toString());
			}
			buffer.append(columns[i]);
		}
		buffer.append(" FROM ");
		for (int i=0;i<tables.length;i++) {
			if (i>0) {
				buffer.append(",");
			}
			buffer.append(tables[i]);
		}
		if (where!=null) {
			buffer.append(new StringBuffer(" WHERE ").append(where).toString());
		}
		// HAVING comes before ORDER BY, which is written only when the order section returns
		// non-null.
		if (having!=null) {
			buffer.append(new StringBuffer(" HAVING ").append(having).toString());
		}
		if (orders!=null) {
			buffer.append(" ORDER BY ");
			for (int i=0;i<orders.length;i++) {
				if (i>0) {
					buffer.append(",");
				}
				buffer.append(orders[i]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Selects one row by its keys; the where, having and order settings and the where extension
	 * are not used here. Example: keys {"id","ver"} give "... FROM orders WHERE id = ? AND ver = ?
	 * " with a trailing space.
	 */
	public String getSelectRowStatement() {
		String[] keys = getSelectKeys();
		String[] columns = getSelectColumns();
		String[] tables = getSelectTables();
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("SELECT ");
		for (int i=0;i<columns.length;i++) {
			if (i>0) {
				buffer.append(",");
			}
			String expr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_SELECT).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString(),
											  columns[i],
											  JDBCDatasetInfo.COLUMN_EXPRESSION);
			if (expr!=null) {
				buffer.append(new StringBuffer(expr).append(" ").toString());
			}
			buffer.append(columns[i]);
		}
		buffer.append(" FROM ");
		for (int i=0;i<tables.length;i++) {
			if (i>0) {
				buffer.append(",");
			}
			buffer.append(tables[i]);
		}
		if (keys!=null) {
			buffer.append(" WHERE ");
			for (int i=0;i<keys.length;i++) {
				if (i>0) {
					buffer.append(" AND ");
				}
				// String.valueOf writes a null key as the text "null" instead of throwing.
				buffer.append(new StringBuffer(String.valueOf(keys[i])).append(" = ? ").toString());
			}
		}
		return buffer.toString();
	}

	/**
	 * Example: columns {"id","created"} with created's expression "NOW()" and table "orders" give
	 * "INSERT INTO orders (id,created) VALUES (?,NOW())", so only columns without an expression
	 * need a bound parameter, in column order.
	 */
	public String getInsertStatement() {
		String[] columns = getInsertColumns();
		String table = getInsertTable();

		StringBuffer buffer = new StringBuffer(100);
		buffer.append(new StringBuffer("INSERT INTO ").append(table).append(" (").toString());
		for (int i=0;i<columns.length;i++) {
			if (i>0) {
				buffer.append(",");
			}
			buffer.append(columns[i]);
		}
		buffer.append(") VALUES (");
		for (int i=0;i<columns.length;i++) {
			if (i>0) {
				buffer.append(",");
			}
			String expr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_INSERT).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString(),
											  columns[i],
											  JDBCDatasetInfo.COLUMN_EXPRESSION);
			if (expr!=null) {
				buffer.append(expr);
			} else {
				buffer.append("?");
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Example: table "orders" and key "id" without an expression give "DELETE FROM orders WHERE id
	 * = ? ". A key with an expression gets that text in place of ?, and if the key section returns
	 * null the whole table is targeted.
	 */
	public String getDeleteStatement() {
		String[] keys = getDeleteKeys();
		String table = getDeleteTable();

		StringBuffer buffer = new StringBuffer(100);
		buffer.append(new StringBuffer("DELETE FROM ").append(table).toString());

		if (keys!=null) {
			buffer.append(" WHERE ");
			for (int i=0;i<keys.length;i++) {
				if (i>0) {
					buffer.append(" AND ");
				}
				buffer.append(new StringBuffer(String.valueOf(keys[i])).append(" = ").toString());
				String expr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_DELETE).append(".").append(JDBCDatasetInfo.SECTION_KEY).toString(),
												  keys[i],
												  JDBCDatasetInfo.KEY_EXPRESSION);
				if (expr!=null) {
					buffer.append(new StringBuffer(expr).append(" ").toString());
				} else {
					buffer.append("?").append(" ");
				}
			}
		}

		return buffer.toString();
	}
	/**
	 * Builds one statement for a single updatable column. Example: column "amt" with column
	 * attribute "amount", no expression, table "t" and key "id" give "UPDATE t SET amount = ?
	 * WHERE id = ? ".
	 */
	public String getUpdateStatement(String column) {
		String[] keys = getUpdateKeys(column);
		String table  = getUpdateTable(column);

		StringBuffer buffer = new StringBuffer(100);
		buffer.append(new StringBuffer("UPDATE ").append(table).append(" SET ").toString());
		String colname = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString(),
											 column,
											 JDBCDatasetInfo.SECTION_COLUMN);
		String expr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).toString(),
										  column,
										  JDBCDatasetInfo.COLUMN_EXPRESSION);
		// The column attribute lets the configured element name differ from the database column
		// name; without it the element name is used as is.
		if (colname!=null) {
			buffer.append(new StringBuffer(colname).append(" = ").toString());
		} else {
			buffer.append(new StringBuffer(String.valueOf(column)).append(" = ").toString());
		}
		if (expr!=null) {
			buffer.append(expr);
		} else {
			buffer.append("?");
		}

		// Keys and their expressions come from this column's own key section, so two columns of
		// one dataset can be updated by different keys.
		if (keys!=null) {
			buffer.append(" WHERE ");
			for (int i=0;i<keys.length;i++) {
				if (i>0) {
					buffer.append(" AND ");
				}
				buffer.append(new StringBuffer(String.valueOf(keys[i])).append(" = ").toString());
				String keyexpr = structProp.getValue(new StringBuffer(prefix).append(".").append(JDBCDatasetInfo.OPERATION_UPDATE).append(".").append(JDBCDatasetInfo.SECTION_COLUMN).append(".").append(column).append(".").append(JDBCDatasetInfo.SECTION_KEY).toString(),
													 keys[i],
													 JDBCDatasetInfo.KEY_EXPRESSION);
				if (keyexpr!=null) {
					buffer.append(new StringBuffer(keyexpr).append(" ").toString());
				} else {
					buffer.append("?").append(" ");
				}
			}
		}

		return buffer.toString();
	}

}
