/*
 * Modal input dialog that puts a prompt label beside an input component supplied by a subclass,
 * above confirm and cancel buttons. The constructor builds the layout and packs. A caller then
 * shows it, which blocks until a button hides it, and reads isOk. Only when that is true should it
 * read getValue, which lets the subclass extract the value from the component stored during
 * layout.
 */
package com.zalneno.admin.util;

import com.zalneno.tools.awt.GridBagManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public abstract class AskDialog extends JDialog {
    String prompt = null;
    Object initValue = null;
    Component comp = null;
    /**
     * Set only by the two button listeners; closing the window another way leaves it false, so the
     * input counts as cancelled.
     */
    boolean ok = false;

    public AskDialog(JFrame parent, String title, String dTitle, String label, Object initValue) {
        super(parent, dTitle, true);
        this.prompt = new StringBuffer(String.valueOf(label)).append(": ").toString();
        this.initValue = initValue;
        createLayout();
        pack();
    }

    private void createLayout() {
        getContentPane().setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        GridBagManager gbm = new GridBagManager(panel);
        gbm.addAt(panel,new JLabel(prompt),0,0);
        // This runs inside the superclass constructor, so a subclass override sees none of its own
        // field initializers yet; the anonymous subclasses in Util use only the argument.
        comp = getInputComponent(initValue);
        gbm.addAt(panel,comp,1,0);
        getContentPane().add(panel,BorderLayout.CENTER);
        // the ok/cancel button panel
        panel = new JPanel();
        panel.setLayout(new FlowLayout());
        JButton ok = new JButton("确认");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AskDialog.this.ok = true;
                AskDialog.this.setVisible(false);
            }
        });
        panel.add(ok);
        // Pressing Enter in the input confirms.
        getRootPane().setDefaultButton(ok);
        JButton cancel = new JButton("取消");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AskDialog.this.ok = false;
                AskDialog.this.setVisible(false);
            }
        });
        panel.add(cancel);
        getContentPane().add(panel, BorderLayout.SOUTH);
    }

    protected abstract Component getInputComponent(Object initialValue);

    protected abstract Object getInputComponentValue(Component component);

    public boolean isOk() {
        return ok;
    }

    public Object getValue() {
        return getInputComponentValue(comp);
    }

}
