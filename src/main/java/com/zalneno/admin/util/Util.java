/*
 * Static helpers for the admin tool's Swing dialogs and table setup. Message dialogs are
 * JOptionPane dialogs parented to MainFrame's instance and centered before showing. confirm and
 * askValue block and return the user's choice, and showResult routes a reply array to one of the
 * message dialogs. createDatasetTableModelProps writes dataset base properties describing one
 * table column per entity property, in the order createSelectColumns gives.
 */
package com.zalneno.admin.util;

import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.Property;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.prop.ParSub;
import com.zalneno.tools.swing.field.NoBlankField;
import com.zalneno.tools.swing.field.WholeNumberField;
import com.zalneno.tools.swing.util.Centerer;
import com.zalneno.util.SwiftUtilities;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Class Util contains utility methods.
 *
 */

public class Util {
    /**
     * JOptionPane.createDialog returns a modal dialog, so show blocks until the user dismisses the
     * message.
     */
    private static void showOptionPane(String title, String msg, int type) {
        JOptionPane p = new JOptionPane(msg, type);
        JDialog dialog = p.createDialog(MainFrame.getInstance(), title);
        Centerer.centerOnScreen(dialog);
        dialog.show();
    }
    public static void showError(String title, String msg) {
        showOptionPane(title,msg,JOptionPane.ERROR_MESSAGE);
    }
    public static void showWarning(String title, String msg) {
        showOptionPane(title,msg,JOptionPane.WARNING_MESSAGE);
    }
    public static void showInfo(String title, String msg) {
        showOptionPane(title,msg,JOptionPane.INFORMATION_MESSAGE);
    }
    public static boolean confirm(String title, String msg) {
        JOptionPane p = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
        JDialog dialog = p.createDialog(MainFrame.getInstance(), title);
        Centerer.centerOnScreen(dialog);
        dialog.show();
        // closing the dialog leaves no Integer value
        Object selected = p.getValue();
        // Only a Yes click returns true; No and closing the window both return false.
        if (selected instanceof Integer && ((Integer)selected).intValue() == JOptionPane.YES_OPTION)
          return true;
        return false;
    }
    public static void showResult(String[] result) {
        // Expects at least one element: result[0] is the status prefix compared below, and the
        // remaining text is joined with single spaces to form the message.
        String[] rc = SwiftUtilities.cutFirst(result);
        if (result[0].equals(AdminProtocol.ERROR))
            showError("Error", SwiftUtilities.concat(rc, " "));
        else if (result[0].equals(AdminProtocol.RESULT))
            showWarning("Result", SwiftUtilities.concat(rc, " "));
        else
            showInfo("信息", SwiftUtilities.concat(rc, " "));
    }

    /**
     * Chooses the input widget by valueClass: Integer and Long use a whole-number field, and
     * anything else uses a non-blank text field, so initialValue must match that type or be null.
     * Returns the entered value, boxed as the requested class for Integer and Long, or null when
     * the user cancels or closes the dialog.
     */
    public static Object askValue(String title, Class valueClass, String prompt, Object initialValue) {
        Object value = null;
        AskDialog dialog = null;
        if (valueClass == Integer.class) {
            dialog = new AskDialog(MainFrame.getInstance(), title, "修改", prompt, initialValue) {
                protected Component getInputComponent(Object initialValue) {
                    int i = 0;
                    if (initialValue != null)
                        i = (Integer) initialValue;
                    return new WholeNumberField(i, 20, true);
                }

                protected Object getInputComponentValue(Component component) {
                    return new Integer(((WholeNumberField) component).getValue());
                }
            };
        } else if (valueClass == Long.class) {
            dialog = new AskDialog(MainFrame.getInstance(), title, "修改", prompt, initialValue) {
                protected Component getInputComponent(Object initialValue) {
                    WholeNumberField field = new WholeNumberField(0, 20, true);
                    if (initialValue != null)
                        field.setText(initialValue.toString());
                    return field;
                }

                protected Object getInputComponentValue(Component component) {
                    // an empty field gives null, and 0 as in the Integer field
                    String text = ((WholeNumberField) component).getText();
                    return new Long(text == null ? 0 : Long.parseLong(text));
                }
            };
        } else {
            dialog = new AskDialog(MainFrame.getInstance(), title, "修改", prompt, initialValue) {
                protected Component getInputComponent(Object initialValue) {
                    // The cast requires a String or null initial value.
                    return new NoBlankField((String) initialValue,40);
                }

                protected Object getInputComponentValue(Component component) {
                    return ((NoBlankField) component).getText();
                }
            };
        }
        Centerer.centerOnScreen(dialog);
        dialog.show();
        // value stays null unless the confirm button was pressed.
        if (dialog.isOk())
            value = dialog.getValue();
        return value;
    }
    
    /**
     * The name column always comes first, then each property key in the map's iteration order;
     * with nameCol "entityname" and properties a and b, the result is {"entityname", "a", "b"},
     * with a and b in whatever order the map yields them.
     */
    public static String[] createSelectColumns(String nameCol, Entity entity) {
        ArrayList list = new ArrayList();
        list.add(nameCol);
        Map props = entity.getProperties();
        if (props.size() > 0) {
            Iterator iter = props.keySet().iterator();
            while (iter.hasNext())
                list.add(iter.next());
        }
        return (String[])list.toArray(new String[list.size()]);
    }
    
    public static void createDatasetTableModelProps(String id, Entity entity) {
        Properties props = DatasetFactory.Singleton().getStructuredProperties().getBaseProperties();
        String baseKey = new StringBuffer("datasettablemodel.").append(id).toString();
        // Definitions are written only once per id: if the column-names key already exists,
        // nothing is changed, so existing settings are never overwritten.
        if (props.get(new StringBuffer(String.valueOf(baseKey)).append(".").append("column").append(".names").toString()) != null)
            return;   // Id already exists
        String[] selList = createSelectColumns("entityname", entity);
        String key = new StringBuffer(String.valueOf(baseKey)).append(".").append("column").append(".names").toString();
        StringBuffer b = new StringBuffer();
        // Joins the column names with commas, for example "entityname,a,b".
        for (int i = 0; i < selList.length; i++) {
            if (i > 0)
                b.append(',');
            b.append(selList[i]);
        }
        props.put(key,b.toString());
        // Each template holds the $0 placeholder that ParSub.substitute fills with a column name,
        // giving one header key, one class key and one editable key per column.
        String colTitle = new StringBuffer(String.valueOf(baseKey)).append(".").append("column").append(".$0.").append("header").toString();
        String colClass = new StringBuffer(String.valueOf(baseKey)).append(".").append("column").append(".$0.").append("class").toString();
        String colEditable = new StringBuffer(String.valueOf(baseKey)).append(".").append("column").append(".$0.").append("editable").toString();
        String sub;
        for (int i = 0; i < selList.length; i++) {
            // The first column is the name column inserted by createSelectColumns, so it gets
            // fixed settings: header Name, String class, not editable.
            if (i == 0) {
                sub = ParSub.substitute(colTitle, selList[i]);
                props.put(sub, "Name");
                sub = ParSub.substitute(colClass, selList[i]);
                props.put(sub, "java.lang.String");
                sub = ParSub.substitute(colEditable, selList[i]);
                props.put(sub, "false");
            } else {
                // Every other column is a key taken from entity.getProperties and looked up again
                // here for its display name, the getName of its type, and an editable flag that is
                // the inverse of read-only.
                Property prop = entity.getProperty(selList[i]);
                sub = ParSub.substitute(colTitle, selList[i]);
                props.put(sub, prop.getDisplayName());
                sub = ParSub.substitute(colClass, selList[i]);
                props.put(sub, prop.getType().getName());
                sub = ParSub.substitute(colEditable, selList[i]);
                props.put(sub, prop.isReadOnly()?"false":"true");
            }
        }
    }


}
