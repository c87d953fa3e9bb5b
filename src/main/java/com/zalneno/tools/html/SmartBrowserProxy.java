package com.zalneno.tools.html;

import com.zalneno.tools.swing.util.Centerer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JDialog;

//
// Smart browser is simple HTML browser based on JEditorPane
//

public class SmartBrowserProxy extends BrowserProxy
{

	//
	//	 public void init(Image iconImage, String title, java.net.URL baseURL), initialize browser
	//
	public void init(Image iconImage, String title, java.net.URL baseURL)
	{
		// Every call goes to the shared SmartBrowser, so all proxy instances drive the same
		// window.
		SmartBrowser.Singleton().init(iconImage, title, baseURL);
	}

	//
	//	 public void setSize(Dimension dimDialog), set size for browser
	//
	public void setSize(Dimension dimDialog)
	{
		SmartBrowser.Singleton().setSize(dimDialog);
	}
	
	//
	//	 public void setLocation(Point location), set position for browser
	//
	public void setLocation(Point location)
	{
		SmartBrowser.Singleton().setLocation(location);
	}

	//
	//	 public void setPage(final java.net.URL pageURL)
	//
	public void setPage(final java.net.URL pageURL)
	{
		SmartBrowser.Singleton().setPage(pageURL);
		// The first display centers the frame on screen. Later calls keep its position and only
		// bring it to the front.
		if(!SmartBrowser.Singleton().isVisible())
		{
			Centerer.centerOnScreen(SmartBrowser.Singleton());
			SmartBrowser.Singleton().setVisible(true);
		}
		else
			SmartBrowser.Singleton().toFront();
	} 

	public void setPage(final JDialog parent, final java.net.URL pageURL)
	{
		// This variant never shows the shared frame. It opens a separate modal dialog over the
		// parent instead.
		SmartBrowser.Singleton().setPage(parent, pageURL);
	}
}
