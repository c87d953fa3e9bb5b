/*
 * Modal dialog that lets the user find a help topic by typing the start of its key and then open
 * the page for the chosen entry. Entries are read once from StructuredProperties into indexList.
 * Every caret change in the search field rebuilds the list model from the matching entries in
 * sorted order. Selecting an entry enables Display; Display, Enter or a double click resolves the
 * entry's value as a class resource. The page is shown through the given BrowserProxy or, without
 * one, in a modal SmartBrowser dialog.
 */
package com.zalneno.tools.html;

import com.zalneno.tools.prop.StructuredProperties;
import com.zalneno.tools.swing.util.ToolTipper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SmartIndex extends JDialog
{
	//
	// Index information kept in Structured Properties:
	//
	private final static String PREFIX	= "smartindex";
	/**
	 * Each section under the prefix gives one entry: its key value is the text that is matched and
	 * listed, and its url value is the resource path that is shown.
	 */
	private final static String INDEXKEY= "key";
    private final static String INDEXURL= "url";
	StructuredProperties props = null;

	//
	// List of Index items:
	//
	Vector indexList = new Vector();

	//
	// Logical components of GUI:
	//
	JTextField searchTopic = null;		// user entered topic text...
	TitledBorder searchTopicBorder = null;
	JList topicList = null;				// user selectable index list...
	TitledBorder topicListBorder = null;
	JButton displayButton = null;		// Display button...
	JButton cancelButton = null;		// Cancel button...

	//
	// Browser proxy for display command:
	//
	BrowserProxy browserProxy = null;

	/**
	 * createLayout has to run before loadIndex, since createView fills topicList and disables
	 * displayButton. pack comes last so the size covers all added parts. The constructor does not
	 * show the dialog; the caller must make it visible.
	 */
	public SmartIndex(Frame parent, String title, StructuredProperties props)
	{
		//
		// Use super to create modal dialog:
		//
		super(parent, title, true);
		this.props = props;

		//
		// Prepare GUI componenst:
		//
		createLayout();

		//
		// Load Index from StructuredProperty:
		//
		loadIndex();

		//
		// Pack and position...
		//
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * The proxy is set after the other constructor finishes, and it is in place before the dialog
	 * can be shown. A null proxy keeps the SmartBrowser fallback.
	 */
	public SmartIndex(Frame parent, String title, StructuredProperties props, BrowserProxy browserProxy)
	{
		this(parent, title, props);
		this.browserProxy = browserProxy;
	}

	private void createLayout()
	{
		//
		// Window events for standard implementation...
		//
		addWindowListener(new WindowAdapter()
		{
			// Closing the window only hides it, just as Close does, so the entries and the search
			// text stay and the dialog can be shown again.
			public void windowClosing(WindowEvent e)
			{
				cancelAction();
			}
		});

		getContentPane().setLayout(new BorderLayout());

		//
		// Query panel:
		//
		JPanel queryPanel = new JPanel();
		searchTopicBorder = new TitledBorder("查询条件:");
		queryPanel.setBorder(searchTopicBorder);
		queryPanel.setLayout(new FlowLayout());

		searchTopic = new JTextField();
		searchTopic.setToolTipText(ToolTipper.formatCommandToolTip("输入你的查询条件"));
		searchTopic.setPreferredSize(new Dimension(300,21));
		// Any caret change, including moving the cursor without typing, rebuilds the list and
		// drops the current selection.
		searchTopic.addCaretListener(new CaretListener()
		{
			public void caretUpdate(CaretEvent e)
			{
				searchTopicAction();
			}
		});

		queryPanel.add(searchTopic);

		getContentPane().add(queryPanel, BorderLayout.NORTH);

		//
		// Help topic list panel:
		//
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setPreferredSize(new Dimension(210, 230));
		topicListBorder = new TitledBorder("查询结果:");
		listPanel.setBorder(topicListBorder);

		topicList = new JList();
		topicList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		topicList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				topicListAction(e);
			}
		});
		// Enter and a double click both run Display, which does nothing while no entry is
		// selected.
		topicList.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
					displayAction();
			}
		});
		topicList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() >= 2)
					displayAction();
			}
		});
		listPanel.add(new JScrollPane(topicList), BorderLayout.CENTER);

		getContentPane().add(listPanel, BorderLayout.CENTER);

		//
		// Display and Cancel buttons...
		//
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		displayButton = new JButton();
		// As the default button, Display also answers Enter in the search field. It stays disabled
		// until a list entry is selected.
		getRootPane().setDefaultButton(displayButton);
		displayButton.setSelected(true);
		displayButton.setEnabled(false);
		displayButton.setDefaultCapable(true);
		displayButton.setText("显示");
		displayButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				displayAction();
			}
		});
		buttonPanel.add(displayButton);

		cancelButton = new JButton();
		cancelButton.setDefaultCapable(false);
		cancelButton.setText("关闭");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelAction();
			}
		});
		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	/* package */ final void cancelAction()
	{
		setVisible(false);
	}

	private void searchTopicAction()
	{
		// Lowercasing both the query and each key makes the prefix match ignore case, so "pr"
		// matches "Print" and "Properties" but not "Copy".
		createView(searchTopic.getText().toLowerCase());
	}

	private void topicListAction(ListSelectionEvent e)
	{
		// Intermediate events from a drag are skipped, so the button follows only the final
		// selection.
		if(e.getValueIsAdjusting())
			return;

		//
		// Update state of the Display button:
		//
		displayButton.setEnabled(!topicList.isSelectionEmpty());
	}

	/* package */ final void displayAction()
	{
		//
		// Display command handler:
		//
		int idx = topicList.getSelectedIndex();
		// A value of -1 means nothing is selected, so the command is ignored.
		if(idx != -1)
		{
			DefaultListModel model = (DefaultListModel)topicList.getModel();
			SmartIndexNode node = (SmartIndexNode)model.elementAt(idx);

			// getResource resolves a relative value against this class's package and a value
			// starting with "/" against the classpath root. Without a proxy, the page opens in a
			// modal SmartBrowser dialog owned by this one.
			if(browserProxy != null)
				browserProxy.setPage(this, this.getClass().getResource(node.getValue()));
			else
				SmartBrowser.Singleton().setPage(this, this.getClass().getResource(node.getValue()));
		}
	}

	private void loadIndex()
	{
		// Sections are added in the order getSectionElements returns them; createView sorts them
		// before display.
		String sections[] = props.getSectionElements(PREFIX);

		for(int i=0; i<sections.length; i++)
			indexList.addElement(new SmartIndexNode(props.getValue(PREFIX, sections[i], INDEXKEY), props.getValue(PREFIX, sections[i], INDEXURL)));

		// A null query lists every entry.
		createView(null);
	}

	private void createView(String query)
	{
		//
		// New list model for the matching index entries:
		//
		DefaultListModel model = new DefaultListModel();

		//
		// Select entries whose key starts with the query:
		//
		Vector matches = new Vector();
		for(int i=0; i < indexList.size(); i++)
		{
			SmartIndexNode node = (SmartIndexNode)indexList.elementAt(i);
			// A null or empty query matches every node; otherwise only keys that begin with the
			// lowercased text match.
			if(query == null || query.equals("") || node.getKey().toLowerCase().startsWith(query))
				matches.addElement(node);
		}

		if(matches.size() > 0)
		{
			//
			// Sort match objects:
			//
			Object[] nodes = new SmartIndexNode[matches.size()];
			matches.copyInto(nodes);
			// Matches are sorted by the natural ordering of SmartIndexNode. With no matches the
			// model stays empty.
			Arrays.sort(nodes);

			//
			// Move objects into the DefaultListModel of the list:
			//
			for(int i=0; i<nodes.length; i++)
				model.addElement(nodes[i]);
		}

		//
		// Attach new created model to the Help Topic List:
		//
		displayButton.setEnabled(false);
		// The new model starts with no selection, so Display was disabled just before to match it.
		topicList.setModel(model);
	}
}
