/*
 * Lets a panel ask its container to close it: fireCloseRequestEvent sends an ActionEvent with the
 * command CLOSE_REQUEST to each registered listener, which can then call close or cancelAction,
 * both left to subclasses.
 */
package com.zalneno.tools.swing.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * 可以请求关闭的panel，通过ActionEvent(CLOSE_REQUEST)通知监听者
 */
public abstract class CloseRequestPanel extends JPanel{
  /**
   * Listeners in registration order; the Vector keeps duplicates, so a listener added twice is
   * notified twice.
   */
  Vector listeners = new Vector();

  public CloseRequestPanel() {
  }
  public void addActionListener(ActionListener listener){
    listeners.add(listener);
  }

  public void removeActionListener(ActionListener listener){
    listeners.remove(listener);
  }

  /**
   * Delivers synchronously on the calling thread, one listener after another.
   */
  private void fireActionEvent(ActionEvent event){
    for(int i=0; i<listeners.size(); i++){
      ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
    }
  }

  public void fireCloseRequestEvent(){
    // The panel itself is the event source, so one listener can tell several panels apart.
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CLOSE_REQUEST);
    this.fireActionEvent(event);
  }

  public abstract void close();
  public abstract boolean cancelAction();

  public static final String CLOSE_REQUEST = "CLOSEREQUEST";
}
