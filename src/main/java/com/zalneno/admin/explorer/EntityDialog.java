/*
 * Builds a modal form from an entity's properties and writes the entered values back into that
 * entity on OK. The constructor walks the property map once. For each property it adds a label and
 * an input component and records both in the parallel lists props and fields, so index i in one
 * matches index i in the other. The OK listener calls store, which reads those lists back. Only
 * when store returns null is ok set and the dialog hidden, so callers check isOk after show
 * returns.
 */
package com.zalneno.admin.explorer;

import com.zalneno.admin.util.Util;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.tools.awt.GridBagManager;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.swing.field.WholeNumberField;
import com.zalneno.tools.swing.util.Centerer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Modal dialog for a new entity: its name and a field per property by the property's type (a check
 * box for Boolean, a whole number field for Integer and Long, else a text field), mandatory ones
 * marked with "*". OK writes the name and the changed values into the entity; a missing name or
 * mandatory value, or a value the property refuses, is shown and the dialog stays open. The help key
 * and the sub-entities are not used.
 */
public class EntityDialog extends JDialog {
  Entity entity = null;
  JTextField nameField = new JTextField(20);
  /**
   * Parallel to fields: entry i is the property that the component at fields index i edits, and
   * both are added in the same loop pass.
   */
  ArrayList props = new ArrayList();
  ArrayList fields = new ArrayList();
  /**
   * Set only by a successful OK; Cancel and closing the window leave it false.
   */
  boolean ok = false;

  public EntityDialog(String helpKey, String title, Entity ent, Map subEntities) {
    super(MainFrame.getInstance(), title, true);
    entity = ent;
    JPanel fieldPanel = new JPanel();
    fieldPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    GridBagManager gbm = new GridBagManager(fieldPanel);
    gbm.addAt(fieldPanel, new JLabel("名称 *: "), 0, 0);
    gbm.addAt(fieldPanel, nameField, 1, 0);
    int row = 1;
    Iterator it = ent.getProperties().values().iterator();
    while (it.hasNext()) {
      Property prop = (Property)it.next();
      Object value = prop.getValue();
      JComponent field = null;
      if (prop.getType() == Boolean.class)
        field = new JCheckBox("", Boolean.TRUE.equals(value));
      else {
        // Integer and Long both get a WholeNumberField; the current value is shown through
        // toString, and a null value as an empty field.
        JTextField tf = (prop.getType() == Integer.class || prop.getType() == Long.class) ? new WholeNumberField(0, 20) : new JTextField(20);
        tf.setText(value == null ? "" : value.toString());
        field = tf;
      }
      // Read-only properties still get a component, disabled, so the rows and the two lists stay
      // aligned.
      field.setEnabled(!prop.isReadOnly());
      field.setToolTipText(prop.getDescription());
      gbm.addAt(fieldPanel, new JLabel(prop.getDisplayName() + (prop.isMandatory() ? " *: " : ": ")), 0, row);
      gbm.addAt(fieldPanel, field, 1, row++);
      props.add(prop);
      fields.add(field);
    }
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fieldPanel, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new FlowLayout());
    JButton okButton = new JButton("确认");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String error = store();
        if (error != null)
          Util.showError("错误", error);
        else {
          ok = true;
          setVisible(false);
        }
      }
    });
    buttonPanel.add(okButton);
    getRootPane().setDefaultButton(okButton);
    JButton cancel = new JButton("取消");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    buttonPanel.add(cancel);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
    Centerer.centerOnScreen(this);
  }

  /**
   * Checks the fields and writes them into the entity; an empty field keeps the property's value.
   * @return the error message, or null when all is written
   */
  String store() {
    String name = nameField.getText().trim();
    if (name.length() == 0)
      return "名称必须填写";
    // Converted values are collected first and written only after every property has passed, so a
    // missing mandatory value or a failed conversion leaves the entity's properties unchanged.
    Object[] values = new Object[props.size()];
    try {
      for (int i = 0; i < props.size(); i++) {
        Property prop = (Property)props.get(i);
        Object field = fields.get(i);
        // A check box always yields "true" or "false" and is never empty, so the mandatory check
        // only applies to text fields.
        String text = (field instanceof JCheckBox) ? String.valueOf(((JCheckBox)field).isSelected()) : ((JTextField)field).getText().trim();
        if (text.length() == 0 && prop.isMandatory())
          return new StringBuffer(prop.getDisplayName()).append(" 必须填写").toString();
        // Unchanged text is skipped: a property holding 5 and shown as "5" is not converted again,
        // while an unticked box on a property whose value is null gives "false" against "null" and
        // is converted.
        if (text.length() > 0 && !text.equals(String.valueOf(prop.getValue())))
          values[i] = prop.convert(text);
      }
      for (int i = 0; i < props.size(); i++)
        if (values[i] != null)
          ((Property)props.get(i)).setValue(values[i]);
    }
    catch (PropertyChangeException e) {
      return e.getMessage();
    }
    // The name is set last, so any error return leaves the entity's name as it was.
    entity.setName(name);
    return null;
  }

  public boolean isOk() {
    return ok;
  }
}
