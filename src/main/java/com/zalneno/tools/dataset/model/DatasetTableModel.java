/*
 * Presents an AbstractDataset as a Swing table model, with columns, headers, classes, editability,
 * widths, editors and filters read from StructuredProperties under
 * "datasettablemodel.<prefix>.column". The constructor builds shared editors, then initModel reads
 * the column setup and registers a dataset listener, and createRowProps builds one properties
 * object per dataset row for colors and editable flags. That listener turns dataset events into
 * table events and keeps rowProps aligned with the rows. modifyColumnModel must then be given the
 * table's column model to install renderers, editors and filter headers. Filters are cached in a
 * class-wide table, joined with AND into a where extension, and the dataset is reloaded.
 */
package com.zalneno.tools.dataset.model;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetColumn;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.event.DatasetEvent;
import com.zalneno.tools.dataset.event.DatasetListener;
import com.zalneno.tools.dataset.jdbc.DatasetBooleanColumnFilter;
import com.zalneno.tools.dataset.jdbc.DatasetColumnFilter;
import com.zalneno.tools.dataset.jdbc.DatasetComboColumnFilter;
import com.zalneno.tools.dataset.jdbc.DatasetDateColumnFilter;
import com.zalneno.tools.dataset.jdbc.DatasetIntegerColumnFilter;
import com.zalneno.tools.dataset.jdbc.DatasetStringColumnFilter;
import com.zalneno.tools.dataset.jdbc.JDBCDataset;
import com.zalneno.tools.dataset.jdbc.JDBCDatasetInfo;
import com.zalneno.tools.dataset.jdbc.event.DatasetColumnFilterEvent;
import com.zalneno.tools.dataset.jdbc.event.DatasetColumnFilterListener;
import com.zalneno.tools.prop.StructuredProperties;
import com.zalneno.tools.swing.field.DateField;
import com.zalneno.tools.swing.field.TimeField;
import com.zalneno.tools.swing.field.WholeNumberField;
import com.zalneno.tools.swing.util.IconFactory;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 *  DatasetTableModel is a swing table model backed by an AbstractDataset.<br>
 *  The columns are configured by properties below the model prefix:<br>
 *   datasettablemodel.prefix.column.columnid.header, class, editable,
 *   width.pref, width.max, filter
 */
public class DatasetTableModel extends AbstractTableModel
{
 public final static String VTM_PREFIX="datasettablemodel"; 
 public final static String COLUMN="column"; // section holding the columns
 public final static String HEADER="header"; // column heading
 public final static String CLASS="class"; // column class name or combo, date, time
 public final static String EDITABLE="editable";
 public final static String FILTER="filter"; // true if filter may be applied
 public final static String WIDTH_PREF="width.pref"; // preferredwidth
 public final static String WIDTH_MAX="width.max";
 public final static String COMBO="combo";
 public final static String DATE="date";
 public final static String TIME="time";
 public final static String DEPENDENDON="dependendon";
 public final static String ICONFACTORY="iconfactory";
 public final static String PARAM="param";

 /**
  * Class-wide filter cache keyed "datasetName#key", shared by every instance, so a filter built
  * for one table is reused by any later table whose dataset has the same name.
  */
 static Hashtable filterList=new Hashtable();

 AbstractDataset dataset=null;
 /**
  * Holds one DatasetTableRowProperties per dataset row, at the same index as the row; rebuilt by
  * createRowProps and shrunk on ROW_DELETED.
  */
 Vector rowProps=null;
 com.zalneno.tools.prop.StructuredProperties prop=null;
 String prefix=null;
 String pColumn=null;
 String[] columnNames=null;
 Class[] columnClasses=null;
 IconFactory[] iconFactories=null;
 Hashtable cellValidators=new Hashtable();
 WholeNumberField integerField=null;
 DefaultCellEditor integerEditor=null;
 DateField dateField=null;
 DefaultCellEditor dateEditor=null;
 TimeField timeField=null;
 DefaultCellEditor timeEditor=null;
 /**
  * When false, setValueAt and the color setters fire no table events; switching it back on fires
  * one full refresh.
  */
 boolean isFireTableEvent=true;
 /**
  * -1 means no restriction; any other value limits editing to that single row.
  */
 int editableRow=-1;
 boolean neverEditable=false;

 public DatasetTableModel(String prefix,AbstractDataset dataset)
 {
  super();
  this.prefix=prefix;
  this.dataset=dataset;
  prop=DatasetFactory.Singleton().getStructuredProperties();
  integerField=new WholeNumberField(0,9);
  integerField.setHorizontalAlignment(SwingConstants.RIGHT);
  integerEditor=new DefaultCellEditor(integerField) {
   public Object getCellEditorValue() {
    Object o=null;
    // An empty field, whose text the formatter cannot parse, is returned as null, a typed 0 as 0;
    // the field is reset to 0 so the next edit starts from that state.
    if(integerField.getText()!=null) {
     o=new Integer(integerField.getValue());
    }
    integerField.setValue(0);
    return o;
   }
  };
  timeField=new TimeField("");
  timeField.setHorizontalAlignment(SwingConstants.RIGHT);
  timeEditor=new DefaultCellEditor(timeField);
  dateField=new DateField("");
  dateField.setHorizontalAlignment(SwingConstants.RIGHT);
  dateEditor=new DefaultCellEditor(dateField);
  initModel();
  createRowProps();
 }

 private void initModel() {
  // With prefix "orders" this gives "datasettablemodel.orders.column"; its section elements are
  // the column ids in table order, and table column i reads and writes dataset column i, so that
  // order must match the dataset's column order.
  pColumn=new StringBuffer(VTM_PREFIX).append(".")
                                     .append(prefix).append(".")
                                     .append(DatasetTableModel.COLUMN).toString();
  columnNames=prop.getSectionElements(pColumn);
  columnClasses=new Class[columnNames.length];
  iconFactories=new IconFactory[columnNames.length];
  for(int i=0;i<columnNames.length;i++) {
   try {
    // A missing CLASS value or a non-class value such as "combo,status", "date" or "time" makes
    // Class.forName throw, so the column falls back to String.
    columnClasses[i]=Class.forName(prop.getValue(pColumn,columnNames[i],CLASS));
   }
   catch(Exception e) {
    columnClasses[i]=String.class;
   }
/**
 * If ICONFACTORY is specified, create the IconFactory class of the column;
 * it picks the icon from the value of the field named by its parameter
 */
   String className=this.prop.getValue(pColumn,columnNames[i],ICONFACTORY+".class");
   try {
    if(className!=null) {
     // If loading or creating the factory fails, the trace is printed and the slot stays null, so
     // getIcon returns null for that column.
     iconFactories[i]=(IconFactory)Class.forName(className).newInstance();
     iconFactories[i].setParamName(this.prop.getValue(pColumn,columnNames[i],ICONFACTORY+"."+PARAM));
    }
   }
   catch(Exception e) {e.printStackTrace();}
  }
   this.dataset.addDatasetListener(new DatasetListener() {
    public void performDatasetAction(DatasetEvent datasetEvent) {
     switch(datasetEvent.getType()) {
      case DatasetEvent.DATASET_CHANGED:
       fireTableDataChanged();
       break;
      case DatasetEvent.ROW_CHANGED:
       // A single-row change is sent as an update from that row to itself.
       fireTableRowsUpdated(datasetEvent.getFromRow(),datasetEvent.getFromRow());
       break;
      case DatasetEvent.ROWS_CHANGED:
       fireTableRowsUpdated(datasetEvent.getFromRow(),
                            datasetEvent.getToRow());
       break;
      case DatasetEvent.ROW_DELETED:
       // The row's properties are removed before the refresh so colors and editable flags of later
       // rows shift up with their rows.
       rowProps.removeElementAt(datasetEvent.getFromRow());
       fireTableDataChanged();
       break;
      case DatasetEvent.DATASET_LOAD_END:
       // After a load the row properties are rebuilt to the new row count, which restores
       // configured editable flags and drops colors set earlier.
       createRowProps();
       break;
      case DatasetEvent.DATASET_CLOSED:
       fireTableDataChanged();
       break;
      case DatasetEvent.DATASET_CLOSING:
       // release the combo box models of all columns
       Vector columns=dataset.getDatasetColumns();
       for(int i=0;i<columns.size();i++) {
        DatasetColumn column=(DatasetColumn)columns.elementAt(i);
        DatasetComboBoxModel comboBoxModel=column.getComboBoxModel();
        if(comboBoxModel!=null) {
         comboBoxModel.finalize();
        }
       }
       break;
     }
    }
    });
 }

 private void createRowProps() {
  DatasetTableRowProperties rowProp=null;
  // Old row properties are cleared before a fresh Vector replaces them.
  if(rowProps!=null) {
   rowProps.clear();
  }
  rowProps=new Vector();
  for(int i=0;i<dataset.getNumberDatasetRows();i++) {
   rowProp=new DatasetTableRowProperties(columnNames.length);
   for(int j=0;j<columnNames.length;j++) {
    String editable=prop.getValue(pColumn,columnNames[j],EDITABLE);
    // new Boolean gives true only for "true" in any case, so "yes" yields false; with no EDITABLE
    // value the flag stays unset, which isCellEditable reads as not editable.
    if(editable!=null) {
     rowProp.getCellProperties(j).setProperty(DatasetTableCellProperties.PROP_EDITABLE,new Boolean(editable)); // editable flag
    }
   }
   rowProps.addElement(rowProp);
  }
 }

 public String getPrefix() {
  return prefix;
 }

 public AbstractDataset getDataset() {
  return dataset;
 }

 public void setDataset(AbstractDataset dataset) {
  this.dataset=dataset;
  initModel();
  createRowProps();
 }

 public StructuredProperties getProperties() {
  return prop;
 }

 public void setCellValidator(String columnId,CellValidator cellValidator) {
  if(cellValidator!=null) {
   cellValidators.put(columnId,cellValidator);
  } else {
   cellValidators.remove(columnId);
  }
 }

 public int getColumnCount() {
  // Returns 0 while no column names have been read.
  return columnNames!=null?columnNames.length:0;
 }

 public int getRowCount() {
  return dataset.getNumberDatasetRows();
 }

 public String getColumnName(int column) {
  // Returns the configured HEADER text, or whatever the properties return when none is set.
  return prop.getValue(pColumn,columnNames[column],HEADER);
 }
 
 public String getColumnId(int column) {
  return columnNames[column];
 }

 /**
  * The only conversion is String to Boolean for Boolean columns: "true" becomes TRUE and "yes"
  * becomes FALSE; other mismatched values are returned unchanged, and non-String values in a
  * Boolean column are logged and returned as they are.
  */
 private Object convertObject(Object object,Class columnClass) {
  Object ret=object;
  if(object.getClass()!=columnClass) {
   if(columnClass==Boolean.class) {
    if(object.getClass()==String.class) {
     ret=new Boolean((String)object);
    } else {
     System.err.println("Can't convert '"+object+"' to Boolean");
    }
   }
  }
  return ret;
 }

 public Object getValueAt(int rowIndex,int columnIndex) {
  DatasetRow row=dataset.getDatasetRow(rowIndex);
  Object o=row.getDatasetRowColumn(columnIndex).getValue();
  if(o!=null) {
   return convertObject(o,columnClasses[columnIndex]);
  } else {
   return o;
  }
 }

 public int getLastRowIndex() {
  // Returns -1 when the dataset has no last row.
  return dataset.getLastDatasetRow()!=null?dataset.getDatasetRowIndex(dataset.getLastDatasetRow()):-1;
 }

/** get a tooltip for the object contained in the cell colum [columnIndex], row [rowIndex]
 * EXCEPT if it is Boolean
 */
 public String getToolTip(int rowIndex,int columnIndex) {
  String toolTip=null;
  Object val=getValueAt(rowIndex,columnIndex);
  if(val!=null) {
   if(val.getClass()!=Boolean.class) {
    // For combo columns the stored key is mapped to its display text, so a combo column's value
    // must be a String or the cast throws ClassCastException.
    DatasetComboBoxModel comboBoxModel=dataset.getDatasetColumn(columnIndex).getComboBoxModel();
     if(comboBoxModel!=null) {
      toolTip=comboBoxModel.getDisplayValue(rowIndex,(String)val);
     } else {
      toolTip=val.toString();
     }
   }
  }
  return toolTip;
 }

 /** get an icon for the cell colum [columnIndex], row [rowIndex]
 * or null if the column has no iconfactory
 */public ImageIcon getIcon(int rowIndex,int columnIndex) {
/**
 * get the iconfactory of the column and let it decide which icon to retrieve in getIcon(..)
 */  ImageIcon imageIcon=null;
  if(iconFactories[columnIndex]!=null) {
   // The factory's parameter names another dataset field of the same row, whose String value
   // chooses the icon.
   String fieldName=iconFactories[columnIndex].getParamName();
   String fieldValue=(String)dataset.getDatasetRow(rowIndex).getDatasetRowColumn(fieldName).getValue();
   imageIcon=iconFactories[columnIndex].getIcon(fieldValue);
  }
  return imageIcon;
 }

 /**
  * Linear search of configured ids; returns -1 when none matches, and the first match wins if an
  * id repeats.
  */
 private int getColumnIndex(String columnId) {
  int ret=-1;
  for(int i=0;i<columnNames.length;i++) {
   if(columnNames[i].equals(columnId)) {
    ret=i;
    break;
   }
  }
  return ret;
 }

 public Object getValueAt(int rowIndex,String columnId) {
  int columnIndex=getColumnIndex(columnId);
  if(columnIndex!=-1) {
   return getValueAt(rowIndex,columnIndex);
  } else {
   // An unknown column id gives null, the same as a cell holding null.
   return null;
  }
 }

/**
 * Sets the value only if the cell validator of the column (if any) accepts it,
 * then updates the row in the dataset.
 */
 public void setValueAt(Object value,int rowIndex,int columnIndex) {
  DatasetRow row=dataset.getDatasetRow(rowIndex);
  boolean result=false;
  String columnId=getColumnId(columnIndex);
  CellValidator cellValidator=(CellValidator)cellValidators.get(columnId);
  if(cellValidator!=null) {
   // The validator gets the model, row, column id, current value and proposed value; on false
   // nothing is written and no event fires.
   result=cellValidator.validate(this,rowIndex,columnId,row.getDatasetRowColumn(columnIndex).getValue(),value);
  } else {
   result=true;
  }
  if(result) {
   // The value is written and marked dirty before updateRow, so the dataset sees the cell as
   // changed when it stores the row.
   row.getDatasetRowColumn(columnIndex).setValue(value);
   row.getDatasetRowColumn(columnIndex).setDirty(true);
   try {
    dataset.updateRow(rowIndex);
   }
   catch(Exception e) {
    e.printStackTrace();    
    // not stored: the cell gets its stored value back, clean, and no change is announced
    row.getDatasetRowColumn(columnIndex).setValue(row.getDatasetRowColumn(columnIndex).getPreviousValue());
    row.getDatasetRowColumn(columnIndex).setDirty(false);
    return;
   }
   if(isFireTableEvent) {
    // The event covers only the edited cell.
    fireTableChanged(new TableModelEvent(this,rowIndex,rowIndex,columnIndex));
   }
  }
 }

 public void setValueAt(Object value,int rowIndex,String columnId) {
  int columnIndex=getColumnIndex(columnId);
  if(columnIndex!=-1) {
   // An unknown column id is ignored without any change or event.
   setValueAt(value,rowIndex,columnIndex);
  }
 }

 public void setTextColor(Color color,int rowIndex,int columnIndex) {
  if(rowIndex>getRowCount()) {
   // Rebuilding the row properties discards colors and editable flags set through this model for
   // every row, not just the one addressed.
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  DatasetTableCellProperties cellProp=rowProp.getCellProperties(columnIndex);
  // Stored on the cell, apart from the row-wide color set by the two-argument overload.
  cellProp.setProperty(DatasetTableCellProperties.PROP_COLOR_TEXT,color); // text color
  if(isFireTableEvent) {
   fireTableRowsUpdated(rowIndex,rowIndex);
  }
 }

 public void setTextColor(Color color,int rowIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  // Stored on the row as a whole, apart from any cell-level color.
  rowProp.setProperty(DatasetTableRowProperties.PROP_COLOR_TEXT,color);
  if(isFireTableEvent) {
   fireTableRowsUpdated(rowIndex,rowIndex);
  }
 }

 public Color getTextColor(int rowIndex,int columnIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  DatasetTableCellProperties cellProp=rowProp.getCellProperties(columnIndex);
  // Returns null when no cell text color was set.
  return (Color)cellProp.getProperty(DatasetTableCellProperties.PROP_COLOR_TEXT);
 }

 public Color getTextColor(int rowIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  // Returns null when no row text color was set.
  return (Color)rowProp.getProperty(DatasetTableRowProperties.PROP_COLOR_TEXT);
 }

 public void setBackgroundColor(Color color,int rowIndex,int columnIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  DatasetTableCellProperties cellProp=rowProp.getCellProperties(columnIndex);
  cellProp.setProperty(DatasetTableCellProperties.PROP_COLOR_BACKGROUND,color); // background color
  if(isFireTableEvent) {
   fireTableRowsUpdated(rowIndex,rowIndex);
  }
 }

 public void setBackgroundColor(Color color,int rowIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  rowProp.setProperty(DatasetTableRowProperties.PROP_COLOR_BACKGROUND,color);
  if(isFireTableEvent) {
   fireTableRowsUpdated(rowIndex,rowIndex);
  }
 }

 public Color getBackgroundColor(int rowIndex,int columnIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  DatasetTableCellProperties cellProp=rowProp.getCellProperties(columnIndex);
  // Returns null when no cell background color was set.
  return (Color)cellProp.getProperty(DatasetTableCellProperties.PROP_COLOR_BACKGROUND);
 }

 public Color getBackgroundColor(int rowIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  return (Color)rowProp.getProperty(DatasetTableRowProperties.PROP_COLOR_BACKGROUND);
 }

 public void removeRow(int rowIndex) throws Exception
 {
  // Only the dataset is changed here; rowProps and the table follow when the dataset reports
  // ROW_DELETED to the listener.
  dataset.deleteRow(rowIndex);
 }

 public void setRow(int rowIndex,Object[] row) {
  for(int i=0;i<row.length;i++) {
   // Entry i goes to column i through setValueAt, so each cell is validated, stored with its own
   // updateRow and announced on its own; the array must not be longer than the column count.
   setValueAt(row[i],rowIndex,i);
  }
 }

 public Class getColumnClass(int columnIndex) {
  return columnClasses[columnIndex];
 }

 public void setNeverEditable(boolean neverEditable) {
  this.neverEditable=neverEditable;
 }

 public boolean isNeverEditable() {
  return this.neverEditable;
 }

 public boolean isCellEditable(int rowIndex,int columnIndex) {
  // Checks run in order: the global switch, then the single editable row, then the cell's own
  // flag, which counts as false when unset.
  if(neverEditable) return false;
  if(editableRow!=-1&&rowIndex!=editableRow) return false;
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  DatasetTableCellProperties cellProp=rowProp.getCellProperties(columnIndex);
  Boolean editable = (Boolean)cellProp.getProperty(DatasetTableCellProperties.PROP_EDITABLE);
  if(editable != null) {
   return editable.booleanValue();
  }
  else
  {
   return false;
  }
 }

 public void setCellEditable(boolean editable,int rowIndex,String columnId) {
  setCellEditable(editable,rowIndex,getColumnIndex(columnId));
 }

 public void setCellEditable(boolean editable,int rowIndex,int columnIndex) {
  if(rowIndex>getRowCount()) {
   createRowProps();
  }
  // While neverEditable is on, the stored flag is forced to false, so turning it off later does
  // not restore cells set in the meantime.
  if(neverEditable) editable=false;
  DatasetTableRowProperties rowProp=(DatasetTableRowProperties)rowProps.elementAt(rowIndex);
  DatasetTableCellProperties cellProp=rowProp.getCellProperties(columnIndex);
  cellProp.setProperty(DatasetTableCellProperties.PROP_EDITABLE,new Boolean(editable));
 }

 public void setFireTableEvent(boolean isFireTableEvent) {
  this.isFireTableEvent=isFireTableEvent;
  if(this.isFireTableEvent) {
   // Switching events back on sends one full refresh so changes made while silent appear in the
   // table.
   fireTableDataChanged();
  }
 }

 public void setEditableRow(int editableRow) {
  this.editableRow=editableRow;
 }

 private DatasetColumnFilter getFilter(String columnId,int columnIndex,String columnType,String comboMapName) { // 'columnType' is 'combo','date' or else
  DatasetColumnFilter ret;
  // String.valueOf turns a null dataset name into "null", so such datasets still get a key of the
  // form "null#key".
  String name=new StringBuffer(String.valueOf(dataset.getDatasetInfo().getDatasetName())).append("#").append(columnId).toString();
  ret=(DatasetColumnFilter)filterList.get(name);
  if(ret==null) {
   // Type choice, e.g. "combo,status" gives a combo filter with map "status", a type starting with
   // "date" gives a date filter using the JDBC info's converter, and otherwise the column class
   // picks Boolean, Integer or String; a cached filter is returned as is whatever the type.
   if(columnType.toLowerCase().startsWith(COMBO)) {
    ret=new DatasetComboColumnFilter(dataset.getDatasetColumn(columnIndex).getName(),comboMapName,dataset.getDatasetProps());
   } else if(columnType.toLowerCase().startsWith(DATE)) {
    ret=new DatasetDateColumnFilter(dataset.getDatasetColumn(columnIndex).getName(),((JDBCDatasetInfo)((JDBCDataset)dataset).getDatasetInfo()).getDateConverter());
   } else {
    Class columnClass=getColumnClass(columnIndex);
    if(columnClass==Boolean.class) {
     ret=new DatasetBooleanColumnFilter(dataset.getDatasetColumn(columnIndex).getName());
    } else if(columnClass==Integer.class) {
     ret=new DatasetIntegerColumnFilter(dataset.getDatasetColumn(columnIndex).getName());
    } else {
     ret=new DatasetStringColumnFilter(dataset.getDatasetColumn(columnIndex).getName());
    }
   }
   filterList.put(name,ret);
  }
  return ret;
 }

 private void collectFilterAndReload(boolean reloadOnly) {
  String name;
  // Only cached filters whose key starts with "datasetName#" belong to this dataset; their
  // enabled, non-null conditions are joined, e.g. A and B become "A AND B", in the Hashtable's
  // enumeration order.
  String datasetName=new StringBuffer(String.valueOf(((JDBCDataset)dataset).getDatasetInfo().getDatasetName())).append("#").toString(),whereClause=null;
  StringBuffer whereClauseBuffer=null;
  Enumeration e=filterList.keys();
  while(e.hasMoreElements()) {
   name=(String)e.nextElement();
   if(name.startsWith(datasetName)) {
    DatasetColumnFilter filter=(DatasetColumnFilter)filterList.get(name);
    if(filter.isFilterEnabled()) {
     whereClause=filter.getFilterSQLCondition();
     if(whereClause!=null) {
      if(whereClauseBuffer==null) {
       whereClauseBuffer=new StringBuffer(whereClause);
      } else {
       whereClauseBuffer.append(" AND ").append(whereClause);
      }
     }
    }
   }
  }
  // With reloadOnly the dataset is always reloaded, with a null extension once no condition
  // remains so clearing the last filter lifts the restriction; otherwise it reloads only when some
  // condition exists.
  if(reloadOnly||whereClauseBuffer!=null) {
   ((JDBCDatasetInfo)((JDBCDataset)dataset).getDatasetInfo()).setWhereExtension(whereClauseBuffer==null?null:whereClauseBuffer.toString());
   ((JDBCDataset)dataset).loadDatasetNewSQL();
  }
 }

 /**
  * The given model must list its columns in this model's order; width values must be whole numbers
  * or parseInt throws NumberFormatException.
  */
 public TableColumnModel modifyColumnModel(TableColumnModel tableColumnModel) {
  String width,filterable,columnType,dependOnId,comboMapName,attribute;
  for(int i=0;i<columnNames.length;i++) {
   width=prop.getValue(pColumn,columnNames[i],WIDTH_PREF);
   if(width!=null) {
    tableColumnModel.getColumn(i).setPreferredWidth(Integer.parseInt(width));
   }
   width=prop.getValue(pColumn,columnNames[i],WIDTH_MAX);
   if(width!=null) {
    tableColumnModel.getColumn(i).setMaxWidth(Integer.parseInt(width));
   }
   // Each column needs a CLASS value here, since toLowerCase is called on it directly.
   columnType=prop.getValue(pColumn,columnNames[i],CLASS);
   comboMapName=null;
   if(columnType.toLowerCase().startsWith(COMBO)) {
    // the combo map name follows the type, separated by a comma
    StringTokenizer st=new StringTokenizer(columnType,",");
    // The first token is the "combo" marker and the second the map name, e.g. "combo,status" gives
    // map "status"; a value with no comma makes nextToken throw NoSuchElementException.
    attribute=st.nextToken();
    comboMapName=st.nextToken();
    dependOnId=prop.getValue(pColumn,columnNames[i],DEPENDENDON);
    // The combo model is kept on the dataset column as well, where getToolTip uses it for display
    // text and DATASET_CLOSING releases it.
    DatasetComboBoxModel dcbm=new DatasetComboBoxModel(dataset,comboMapName,dependOnId);
    dataset.getDatasetColumn(columnNames[i]).setComboBoxModel(dcbm);
    JComboBox jcb=new JComboBox();
    jcb.setModel(dcbm);
    dataset.getDatasetColumn(columnNames[i]).setComboBox(jcb);
    DatasetComboBoxCellRenderer renderer=new DatasetComboBoxCellRenderer();
    jcb.setRenderer(renderer);
    DatasetComboBoxCellEditor dcbe=new DatasetComboBoxCellEditor(jcb);
    tableColumnModel.getColumn(i).setCellEditor(dcbe);
    tableColumnModel.getColumn(i).setCellRenderer(new DatasetTableCellRenderer(dcbm));
   }
   else {
    tableColumnModel.getColumn(i).setCellRenderer(new DatasetTableCellRenderer());

    // Time and date editors are single shared instances used by every column of that type.
    if(columnType.toLowerCase().startsWith(TIME)) {
     tableColumnModel.getColumn(i).setCellEditor(timeEditor);
    }
    else if(columnType.toLowerCase().startsWith(DATE)) {
     tableColumnModel.getColumn(i).setCellEditor(dateEditor);
    }
    else {
     if(columnClasses[i]==Integer.class) {
      tableColumnModel.getColumn(i).setCellEditor(integerEditor);
     }
     else if(columnClasses[i] == Long.class) {
      // Long columns use the same integer editor, whose value is an Integer or null.
      tableColumnModel.getColumn(i).setCellEditor(integerEditor);
     }
    }
   }
   filterable=prop.getValue(pColumn,columnNames[i],FILTER);
   // A filter header is added only when FILTER parses as true and the dataset is a JDBCDataset.
   if(filterable!=null&&Boolean.valueOf(filterable).booleanValue()&&dataset instanceof JDBCDataset) {
    tableColumnModel.getColumn(i).setHeaderRenderer(new DatasetTableHeaderRenderer());
    // The header text is passed as the filter key, so the cache entry is "datasetName#header".
    DatasetTableColumnFilter columnFilter=new DatasetTableColumnFilter(getColumnName(i),i,getFilter(getColumnName(i),i,columnType,comboMapName));
    columnFilter.addDatasetColumnFilterListener(new DatasetColumnFilterListener()
     {
      public void performDatasetColumnFilterAction(DatasetColumnFilterEvent filterEvent) {
       // Any filter change rebuilds the where extension and reloads, even when no condition is
       // left.
       collectFilterAndReload(true);
      }
     });
    tableColumnModel.getColumn(i).setHeaderValue(columnFilter);
   }
  }
  if(dataset instanceof JDBCDataset) {
   // Filters cached by earlier tables on the same dataset name are applied right away, reloading
   // only if one of them yields a condition.
   collectFilterAndReload(false);
  }
  return tableColumnModel;
 }
}
