package com.zalneno.tools.html;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SmartBrowser extends JFrame
{
	//
	// Singleton implementation, private constructor!
	//
	private SmartBrowser() {}

	/**
	 * Creates the one shared frame on the first call. Every later call returns that same instance.
	 */
	static public SmartBrowser Singleton()
	{
		if(instance == null)
			instance = new SmartBrowser();
		return instance;
	}

	//
	//	 public void init(Image image, String title, java.net.URL baseURL), initialize browser
	//
	public void init(Image iconImage, String title, java.net.URL baseURL)
	{
		//
		// prepare all graphical components...
		//
		setIconImage(iconImage);
		setTitle(title);

		//
		// save base URL
		//
		this.baseURL = baseURL;

		//
		// set-up GUI components...
		//
		createLayout();

		//
		// ...and size it
		//
		pack();
	}

	private void createLayout()
	{
		getContentPane().setLayout(new BorderLayout());
		// The panel captures baseURL when it is constructed, so baseURL must be assigned before
		// createLayout runs.
		browserPanel = new SmartBrowserPanel(baseURL);
		getContentPane().add(browserPanel, BorderLayout.CENTER);
	}

	//
	//	 public void setPage(final java.net.URL pageURL)
	//
	public void setPage(final java.net.URL pageURL)
	{
		// init must have run first, because until then browserPanel is null.
		browserPanel.setPage(pageURL);
	}
	
	//
	// Shows the page in a modal dialog with its own browser panel:
	//
	public void setPage(final JDialog parent, final java.net.URL pageURL)
	{
		// The dialog is modal, takes the frame's title and gets its own panel and history, so it
		// leaves the frame's history untouched.
		JDialog dialog = new JDialog(parent, getTitle(), true);
		dialog.getContentPane().setLayout(new BorderLayout());
		SmartBrowserPanel panel = new SmartBrowserPanel(baseURL);
		// Passing true makes this page the first history entry, so Back and Forward work from it
		// inside the dialog.
		panel.setPage(pageURL, true);
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.pack();
		dialog.setSize(getSize());
		dialog.setLocationRelativeTo(parent);

		dialog.show();	// blocking call: until window is closed...
		// show() returns only after the modal dialog is closed, so the dialog is disposed
		// immediately afterwards.
		dialog.dispose();
	}
	//
	//	 Smart Browser is singleton:
	//
	private static SmartBrowser	instance = null;

	//
	// Base URL taken during initialization:
	//
	java.net.URL baseURL = null;

	//
	// Smart browser panel reference:
	//
	SmartBrowserPanel browserPanel = null;
}
