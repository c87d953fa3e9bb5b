package com.zalneno.tools.dataset.model;

import com.zalneno.tools.dataset.jdbc.DatasetColumnFilter;
import com.zalneno.tools.dataset.jdbc.event.DatasetColumnFilterEvent;
import com.zalneno.tools.dataset.jdbc.event.DatasetColumnFilterListener;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.table.JTableHeader;

/**
 * Visual element of Dataset Table Header Renderer in an object of several buttons and a title (column name).
 *
 * @see com.zalneno.tools.dataset.model.DatasetTableHeaderRenderer
 * @see com.zalneno.tools.dataset.model.DatasetTableModel
 */

public class DatasetTableColumnFilter extends JPanel {
   JTableHeader header = null;
   JToggleButton enableButton = null;
   JButton defButton = null;
   String colName = null;
   String key = null;
   int colIdx = 0;
   DatasetColumnFilter filter = null;
   ArrayList listeners = new ArrayList();

   /**
    * The filter must not be null, because createLayout reads its enabled state.
    */
   public DatasetTableColumnFilter (String colName, int colIdx, DatasetColumnFilter filter) {
      super();
      this.colName = colName;
      this.colIdx = colIdx;
      this.filter = filter;
      createLayout();
   }

   private void createLayout () {
      setLayout(new FlowLayout (FlowLayout.LEFT, 0, 0));
      setBorder (new EtchedBorder());
      // Icons are loaded relative to this class's package, so the image files must be present
      // there.
      enableButton = new JToggleButton(new ImageIcon(this.getClass().getResource("images/filter.gif")));
      enableButton.setMargin(new Insets(0, 0, 0, 0));
      enableButton.setMinimumSize(new Dimension(0, 0));
      enableButton.setSelected(filter.isFilterEnabled());
      // Updates the filter first, then notifies listeners, then repaints the header so the new
      // button state shows.
      enableButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            filter.setFilterEnabled(enableButton.isSelected());
            fireDatasetColumnFilterEvent(new DatasetColumnFilterEvent(filter));
            header.repaint();
         }
      });
      add (enableButton);

      defButton = new JButton(colName, new ImageIcon(this.getClass().getResource("images/filterdef.gif")));
      defButton.setMargin(new Insets(0, 0, 0, 0));
      defButton.setBorder (new EmptyBorder(new Insets(0, 0, 0, 0)));
      defButton.setMinimumSize(new Dimension(0, 0));
      defButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Opens the filter's dialog with a null argument.
            filter.invokeFilterDialog(null);
         }
      });
      add (defButton);
   }

   /**
    * A header renderer is only painted, not live, so header clicks are tested against each
    * button's bounds and replayed with doClick.
    */
   private void checkAndClick (AbstractButton button, Point evtPoint) {
      Rectangle rect = new Rectangle (button.getLocation(), button.getSize());

      if (rect.contains(evtPoint)){
         // doClick(200) holds the button pressed for 200 ms so the press is visible.
         button.doClick(200); //simulate a button click
         button.requestFocus();
      }
   }

    final void doClicks(MouseEvent e) {
        /*
         * Translate the event point into the coordinate system
         * of this column's header cell, where the column is shown now.
         */
       Rectangle rect = header.getHeaderRect(header.getTable().convertColumnIndexToView(colIdx));
       // Only x is shifted into cell coordinates; y is used unchanged.
       Point evtPoint = new Point ((e.getPoint().x - rect.x), e.getPoint().y);
       checkAndClick (enableButton, evtPoint);
       checkAndClick (defButton, evtPoint);
   }

   /**
     * Forwarding MouseEvents to the individual Buttons.
     */
    private void registerEventForwarder() {
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
               // Only clicks inside this column's header cell, where it is shown now, are forwarded.
               if (header.columnAtPoint(e.getPoint()) == header.getTable().convertColumnIndexToView(colIdx)) {
                 doClicks (e);
               }
            }
        });
    }

   public DatasetColumnFilter getDatasetColumnFilter () {
      return filter;
   }

   public void setTableHeader (JTableHeader header) {
      // Only the first header is kept, so the mouse listener is registered once even though the
      // renderer calls this on every paint.
      if (this.header == null) {
         this.header = header;
         registerEventForwarder();
      }
   }

   /**
     * Adds a listener notified when the filter is enabled or disabled.
     *
     * @param listener listener to add
     *
     * @see DatasetColumnFilter
     */

	synchronized public void addDatasetColumnFilterListener(DatasetColumnFilterListener listener) {
	   listeners.add(listener);
	}

    /**
     * Removes a listener notified when the filter is enabled or disabled.
     *
     * @param listener listener to be removed
     *
     * @see DatasetColumnFilter
     */

	synchronized public void removeDatasetColumnFilterListener(DatasetColumnFilterListener listener) {
	   listeners.remove(listener);
	}

	/** Distributes DatasetColumnFilterEvents to all registered listeners.
	 *
	 * @param event event to dispatch
	*/

   private synchronized void fireDatasetColumnFilterEvent (DatasetColumnFilterEvent event) {
      int i;

      // Listeners are called in the order they were added. One added during dispatch is called
      // too, because the size is reread on every pass.
      for (i = 0; i < listeners.size(); i++) {
         DatasetColumnFilterListener listener = (DatasetColumnFilterListener)listeners.get(i);

         listener.performDatasetColumnFilterAction(event);
      }
   }
}
