/*
 * Remembers a frame's size and location in a properties file in the user's home directory, one per
 * runtime class. The file is read at construction, and closing the window writes the current
 * values before the frameClosing hook runs. Once values are loaded, the Dimension and Point
 * setters ignore their arguments in favour of the stored ones.
 */
package com.zalneno.tools.swing.frame;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JFrame;

public class PosSizeRememberJFrame extends JFrame {

	private static final String PROP_LOC_X = "location.x";

	private static final String PROP_LOC_Y = "location.y";

	private static final String PROP_SIZE_WIDTH = "size.width";

	private static final String PROP_SIZE_HEIGHT = "size.height";

	Properties prop = null;

	String filename = null;

	public PosSizeRememberJFrame(String title) {
		this();
		setTitle(title);
	}

	public PosSizeRememberJFrame() {
		// Using the runtime class name gives each subclass its own file.
		filename = new StringBuffer(String.valueOf(System.getProperties().get("user.home")))
				.append(File.separatorChar).append(this.getClass().getName()).append(".properties")
				.toString();
		loadProperties();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveProperties();
				frameClosing();
			}
		});
	}

	/**
	 * A missing or unreadable file, as on first use, leaves prop null so the setters honour their
	 * arguments.
	 */
	private void loadProperties() {
		try {
			FileInputStream in = new FileInputStream(filename);
			prop = new Properties();
			prop.load(in);
			in.close();
		} catch (Exception e) {
			prop = null;
		}
	}

	/**
	 * A failed write sets prop to null, so later setter calls use their arguments again.
	 */
	void saveProperties() {
		if (prop == null) {
			prop = new Properties();
		}
		Dimension dim = getSize();
		prop.setProperty(PROP_SIZE_WIDTH, new String(String.valueOf(dim.width)));
		prop.setProperty(PROP_SIZE_HEIGHT, new String(String.valueOf(dim.height)));
		Point p = getLocation();
		prop.setProperty(PROP_LOC_X, new String(String.valueOf(p.x)));
		prop.setProperty(PROP_LOC_Y, new String(String.valueOf(p.y)));
		try {
			FileOutputStream out = new FileOutputStream(filename);
			prop.save(out, null);
			out.close();
		} catch (Exception e) {
			prop = null;
		}
	}

	public void frameClosing() {
	}

	/**
	 * A missing key gives getProperty null and parseInt then throws; d is reassigned only after
	 * both values parse, so the fallback uses the caller's size.
	 */
	public void setSize(Dimension d) {
		if (prop == null) {
			super.setSize(d);
		} else {
			try {
				d = new Dimension(Integer.parseInt(prop.getProperty(PROP_SIZE_WIDTH)), Integer
						.parseInt(prop.getProperty(PROP_SIZE_HEIGHT)));
				super.setSize(d);
			} catch (Exception e) {
				super.setSize(d);
			}
		}
	}

	public void setLocation(Point p) {
		if (prop == null) {
			super.setLocation(p);
		} else {
			try {
				p = new Point(Integer.parseInt(prop.getProperty(PROP_LOC_X)), Integer
						.parseInt(prop.getProperty(PROP_LOC_Y)));
				super.setLocation(p);
			} catch (Exception e) {
				super.setLocation(p);
			}
		}
	}
 }
