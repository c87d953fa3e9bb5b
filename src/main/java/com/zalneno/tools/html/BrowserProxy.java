package com.zalneno.tools.html;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JDialog;

/**
 * Base for browser front ends. init, setSize and setLocation do nothing by default, so a subclass
 * only has to implement the two setPage variants.
 */
public abstract class BrowserProxy
{

	//
	//	 public void init(Image iconImage, String title, java.net.URL baseURL), initialize browser
	//
	public void init(Image iconImage, String title, java.net.URL baseURL)
	{
	}

	//
	//	 public void setSize(Dimension dimDialog), set size for browser
	//
	public void setSize(Dimension dimDialog)
	{
	}
	
	//
	//	 public void setLocation(Point location), set position for browser
	//
	public void setLocation(Point location)
	{
	}

	//
	//	 public void setPage(final java.net.URL pageURL)
	//
	abstract public void setPage(final java.net.URL pageURL);
	abstract public void setPage(final JDialog parent, final java.net.URL pageURL);
}
