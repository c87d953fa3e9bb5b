/*
 * Shows HTML pages in a read-only JEditorPane under a toolbar with Back, Forward, Home and Print
 * buttons. The editor pane keeps no history, so the panel keeps its own list of visited URLs and
 * an index into it. Clicked links and setPage with keepHistory add entries, Back and Forward move
 * the index, and Home clears the list and returns to the base URL. The pane can also be printed as
 * one page.
 */
package com.zalneno.tools.html;

import com.zalneno.tools.swing.util.ToolTipper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SmartBrowserPanel extends JPanel implements Printable
{
	/**
	 * The layout must be built first because homeAction sets the editor page and the button
	 * states, so the panel opens on the base URL with an empty history.
	 */
	public SmartBrowserPanel(URL baseURL)
	{
		this.baseURL = baseURL;
		createLayout();
		homeAction();
	}

	private void createLayout()
	{
		setLayout(new BorderLayout());

		toolBar = new JToolBar();
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		backButton = new JButton();
		backButton.setIcon(new ImageIcon(getClass().getResource("images/back.gif")));
		backButton.setToolTipText(ToolTipper.formatCommandToolTip("Back"));
		backButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				backAction();
			}
		});

		toolBar.add(backButton);

		forwardButton = new JButton();
		forwardButton.setIcon(new ImageIcon(getClass().getResource("images/forward.gif")));
		forwardButton.setToolTipText(ToolTipper.formatCommandToolTip("Forward"));
		forwardButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				forwardAction();
			}
		});

		toolBar.add(forwardButton);

		homeButton = new JButton();
		homeButton.setIcon(new ImageIcon(getClass().getResource("images/home.gif")));
		homeButton.setToolTipText(ToolTipper.formatCommandToolTip("Home"));
		homeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				homeAction();
			}
		});

		toolBar.add(homeButton);

		toolBar.add(new JSeparator());

		printButton = new JButton();
		printButton.setIcon(new ImageIcon(getClass().getResource("images/print.gif")));
		printButton.setToolTipText(ToolTipper.formatCommandToolTip("Print Page"));
		printButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printAction();
			}
		});

		toolBar.add(printButton);

		//
		// add tool bar to frame:
		//
		add(toolBar, BorderLayout.NORTH);

		//
		// editor panel...
		//
		editorPane = new JEditorPane();
		editorPane.setPreferredSize(new Dimension(500, 500));
		editorPane.setMinimumSize(new Dimension(500, 500));
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent evt)
			{
				if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					URL url = evt.getURL();
					// A link back to the base URL acts as Home and clears the history instead of
					// adding an entry.
					if(!url.equals(baseURL))
					{
						// The entries after the current point are dropped, so the new URL follows
						// the page it was clicked on and becomes the current point.
						history.setSize(historyPoint+1);
						// With history [A,B,C] and the point at 0 after two Backs, clicking D
						// trims the list to [A], sets the point to 1 and gives [A,D] with Back
						// enabled. From Home the point is -1, so the first link gives [D] at 0,
						// and Back stays disabled because the base page is never stored.
						historyPoint = history.size();
						history.addElement(url);
						setPage(url);	// display current URL
						forwardButton.setEnabled(false);
						backButton.setEnabled(historyPoint>0);
					}
					else
						homeAction();
				}
			}
		});

		//
		// editor scroll pane:
		//
		add(new JScrollPane(editorPane), BorderLayout.CENTER);
	}

	/**
	 * This runs only while Back is enabled, which holds only when the point is above 0, so the
	 * index stays in range.
	 */
	private void backAction()
	{
		historyPoint--;
		setPage((URL)history.elementAt(historyPoint));	// set previous page...
		backButton.setEnabled(historyPoint>0);
		forwardButton.setEnabled(historyPoint<history.size()-1);
	}

	/**
	 * Forward is enabled only while the point is below the last entry, so the increment stays in
	 * range.
	 */
	private void forwardAction()
	{
		historyPoint++;
		setPage((URL)history.elementAt(historyPoint));	// set next page...
		forwardButton.setEnabled(historyPoint<history.size()-1);
		backButton.setEnabled(historyPoint>0);
	}

	/**
	 * The base URL is shown without being stored, so a point of -1 with an empty list is the Home
	 * state.
	 */
	private void homeAction()
	{
		historyPoint = -1;
		history.clear();
		setPage(baseURL);

		forwardButton.setEnabled(false);
		backButton.setEnabled(false);
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
	{
		// Everything goes on one page: index 0 exists and any later index ends the job.
		if(pageIndex >= 1)
			return Printable.NO_SUCH_PAGE;
		else
		{
			Graphics2D g2d = (Graphics2D)g;
			g2d.translate(pf.getImageableX(), pf.getImageableY());
			Dimension dim = editorPane.getSize();
			// Width and height are scaled separately so that the pane's current size fills the
			// imageable area; a 500x500 pane on a 468x648 area gives factors of 0.936 and 1.296.
			g2d.scale(pf.getImageableWidth()/dim.width, pf.getImageableHeight()/dim.height);
			editorPane.paint(g2d);
			return Printable.PAGE_EXISTS;
		}
	}

	private void printAction()
	{
	    PrinterJob pj = PrinterJob.getPrinterJob();
        PageFormat pf = pj.pageDialog(pj.defaultPage());
	    pj.setPrintable(this, pf);
	    // Nothing is printed if the print dialog is cancelled, and print errors only go to the
	    // stack trace.
	    if (pj.printDialog())
	    {
	        try
	        {
	            pj.print();
	        }
	        catch (Exception ex)
	        {
	           ex.printStackTrace();
	        }
	    }
	}

	public void setPage(final URL pageURL, boolean keepHistory)
	{
		if(keepHistory)
		{
			// This uses the same bookkeeping as a clicked link: the entry follows the current point
			// and Forward is disabled.
			history.setSize(historyPoint+1);
			historyPoint = history.size();
			history.addElement(pageURL);
			forwardButton.setEnabled(false);
			backButton.setEnabled(historyPoint>0);
		}
		
		setPage(pageURL);
	}

	//
	//	 public void setPage(final java.net.URL pageURL)
	//
	public void setPage(final URL pageURL)
	{
		//
		// Set editor application page:
		//
		try
		{
			// A load failure shows an error dialog with no owner window. Callers add the entry
			// before this call, so the history still records a URL that failed to load.
			editorPane.setPage(pageURL);	// display current URL
		}
		catch(Exception e)
		{
			String msg = "Sorry, unable to show Page. Exception=" + e.getMessage();
			JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	//
	// Other GUI components of Browser panel:
	// 
	JToolBar	toolBar = null;

	//
	// Browser control buttons:
	//
	JButton		backButton = null;
	JButton		forwardButton = null;
	JButton		homeButton = null;
	JButton		printButton = null;

	//
	// Base URL taken during initialization:
	//
	URL baseURL = null;

	//
	// HTML Editor Pane has no "back" or "forward" functionality,
	// so the history of visited URLs is managed here:
	//
	Vector history = new Vector();
	/**
	 * This is the index of the shown entry in history, or -1 when the base page is shown and the
	 * list is empty.
	 */
	int    historyPoint = -1;

	//
	//	HTML Editor Pane....
	//
	JEditorPane	editorPane = null;
}
