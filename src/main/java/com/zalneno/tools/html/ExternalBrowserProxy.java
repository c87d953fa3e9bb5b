package com.zalneno.tools.html;

import javax.swing.JDialog;

public class ExternalBrowserProxy extends BrowserProxy
{
	//
	// Property used by BrowserProxy subclass to establish name of executable browser:
	//
	final static String	PROP_EXE ="iit.externalbrowser.executable";

	String command = null;
	
	public ExternalBrowserProxy()
	{
		//
		// ExternalBrowserProxy needs an executable as external browser!
		//
		command = System.getProperty(PROP_EXE);
		
		// Without this property there is no browser to launch, so the whole JVM exits with status
		// -1 here instead of failing on the first page request.
		if(command == null)
		{
			System.err.println("ExternalBrowserProxy, Property '" + PROP_EXE + "' not defined!");
			System.err.println("use -D" + PROP_EXE + "=<browser-exe-with-path> in your command line!");
			System.exit(-1);
		}
	}

	//
	//	 public void setPage(final java.net.URL pageURL)
	//
	public void setPage(final java.net.URL pageURL)
	{
		try
		{
			// The configured command is run with the URL as its one argument, so a path with spaces
			// stays whole. Launch failures are only reported on stderr, and the caller is never told.
			Runtime.getRuntime().exec(new String[] {command, pageURL.toString()});
		}
		catch(Exception e)
		{
			System.err.println("ExternalBrowserProxy, Exception occurred during external browser activation: " + e.getMessage());
		}
	}

	public void setPage(final JDialog parent, final java.net.URL pageURL)
	{
		//
		// Parent parameter ignored!
		//
		setPage(pageURL);
	}
}
