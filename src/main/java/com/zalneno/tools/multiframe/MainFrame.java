package com.zalneno.tools.multiframe;

import com.zalneno.tools.html.BrowserProxy;
import com.zalneno.tools.html.SmartIndex;
import com.zalneno.tools.multiframe.event.ResourceEvent;
import com.zalneno.tools.multiframe.event.ResourceListener;
import com.zalneno.tools.prop.StructuredProperties;
import com.zalneno.tools.swing.frame.PosSizeRememberJFrame;
import com.zalneno.tools.swing.util.Centerer;
import com.zalneno.tools.swing.util.ObjectActionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Top-level frame that spans the screen width and builds its menus and toolbar from
 * StructuredProperties keys under "mainframe". It also lays out the navigator and the child
 * resource frames below itself, and keeps them following the frame when it moves.
 */
public class MainFrame extends PosSizeRememberJFrame implements ActionListener, ResourceListener {
    
    /**
     * Every key starts with this prefix and a dot. For example, a toolbar item label is read from
     * "mainframe.toolbar.<item>.label", and the title from "mainframe.title".
     */
    public static final String      PROP_PREFIX                     = "mainframe";
    public static final String      PROP_ICON                       = "icon";
    public static final String      PROP_TITLE                      = "title";
    public static final String      PROP_BROWSERPROXY               = "browserproxy";
    public static final String      PROP_SEPARATOR                  = "separator";
    public static final String      PROP_TOOLBAR                    = "toolbar";
    public static final String      PROP_TOOLBAR_LABEL              = "label";
    public static final String      PROP_TOOLBAR_RESOURCE           = "resource";
    public static final String      PROP_TOOLBAR_ICON               = "icon";
    public static final String      PROP_CUSTOMMENU                 = "custommenu";
    public static final String      PROP_CUSTOMMENU_ITEM            = "item";
    public static final String      PROP_CUSTOMMENU_LABEL           = "label";
    public static final String      PROP_CUSTOMMENU_RESOURCE        = "resource";
    public static final String      PROP_CUSTOMMENU_TITLE           = "title";
    public static final String      PROP_SYSTEMMENU                 = "systemmenu";
    public static final String      PROP_SYSTEMMENU_WINDOW          = "window";
    public static final String      PROP_SYSTEMMENU_HELP            = "help";
    public static final String      PROP_SYSTEMMENU_LABEL           = "label";
    public static final String      PROP_SYSTEMMENU_ITEM            = "item";
    public static final String      PROP_SYSTEMMENU_URL             = "url";
    public static final String	    PROP_SYSTEMMENU_FILE	    = "file";
    public static final String	    PROP_SYSTEMMENU_CLASS	    = "class";
    public static final String      PROP_SYSTEMMENU_WINDOW_CASCADE  = "cascade";
    public static final String      PROP_SYSTEMMENU_WINDOW_ARRANGE  = "arrange";
    public static final String      PROP_SYSTEMMENU_HELP_CONTENT    = "content";
    public static final String      PROP_SYSTEMMENU_HELP_KEYBOARD   = "keyboard";
    public static final String      PROP_SYSTEMMENU_HELP_HELP       = "help";
    public static final String      PROP_SYSTEMMENU_HELP_INDEX      = "index";
    public static final String      PROP_SYSTEMMENU_HELP_ABOUT      = "about";
    
    /**
     * Offset in pixels between successive cascaded frames. It is also used as the indent when
     * arranging wraps past the bottom of the screen.
     */
    static final int                X_GAP                           = 30;
    static final int                Y_GAP                           = 30;
    
    /**
     * Set by the last constructor call, so getInstance() returns null until a MainFrame has been
     * built.
     */
    static MainFrame                instance                        = null;
    
    StructuredProperties            prop                            = null;
    NavigatorFrame                  navigator                       = null;
    JMenuBar                        menuBar                         = null;
    JMenu                           windowMenu                      = null;
    JMenu                           helpMenu                        = null;
    JMenuItem                       windowCascadeMenuItem           = null;
    JMenuItem                       windowArrangeMenuItem           = null;
    JCheckBoxMenuItem               navigatorMenuItem               = null;
    JMenuItem                       helpContentMenuItem             = null;
    JMenuItem                       helpKeyboardMenuItem            = null;
    JMenuItem                       helpHelpMenuItem                = null;
    JMenuItem                       helpIndexMenuItem               = null;
    JMenuItem                       aboutMenuItem                   = null;
    JLabel                          statusLabel                     = null;
    Action                          windowCascadeAction             = null;
    Action                          windowArrangeAction             = null;
    Action                          helpContentAction               = null;
    Action                          helpKeyboardAction              = null;
    Action                          helpHelpAction                  = null;
    Action                          helpIndexAction                 = null;
    Action                          aboutAction                     = null;
    ButtonGroup                     windowButtonGroup               = null;
    
    // in order to fire the help content menu item
    BrowserProxy                    browserProxy                    = null;
    /**
     * Stays null when no help content URL is configured. In that case createIconAndTitle returns
     * before the browser proxy is created.
     */
    URL                             baseURL                         = null;
    URL                             keyboardURL                     = null;
    URL                             helpURL                         = null;
    
    // in order to fire the index menu item
    StructuredProperties            indexFile                       = null;
    
    // the about class
    Class                           aboutClass                      = null;
    
    ResourceFactory                 resourceFactory                 = null;
    /**
     * GUI resources that have an entry in the window menu, in the order they were added. This
     * order drives cascade and arrange, and these are the frames moved together with the main
     * frame.
     */
    Vector                          activeResources                 = new Vector();    //for 'remain open' property
    
    Dimension                       screenSize                      = null;
    /**
     * Top-left corner where child frames are placed: just below the main frame, and to the right
     * of the navigator while it is shown. Every move or resize handler shifts it by the same dx
     * and dy it applies to the child frames.
     */
    Point                           initLocation                    = null;
    /**
     * Last point handed out by getNextLocation. Null means the next frame goes exactly at
     * initLocation.
     */
    Point                           lastLocation                    = null;
    
    boolean                         navMoveAllowed                  = false;
    
    boolean                         withLabel                       = true;
    
    /**
     * Constructor. In order to use this class you should have a finished properties file.
     * @param prop structured properties file
     * @param resourceFactory resources collection
     * @param navigator the navigator instance
     * @param withLabel whether a status label is shown
     */
    public MainFrame(StructuredProperties prop, ResourceFactory resourceFactory, NavigatorFrame navigator, boolean withLabel) {
        // Fields are assigned first because every create step below reads prop, resourceFactory,
        // navigator or withLabel.
        this.prop = prop;
        this.resourceFactory = resourceFactory;
        this.navigator = navigator;
        this.withLabel = withLabel;
        
        // set the mainframe layout
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame is a strip 80 pixels tall across the full screen width, anchored at the
        // top-left corner.
        setSize(new Dimension(screenSize.width, 80));
        setLocation(new Point(0, 0));
        // With the frame at (0,0) and 80 tall, initLocation starts at (0,80). createNavigator then
        // moves it right by the navigator width.
        initLocation = new Point(getLocation().x, getLocation().y + getSize().height);
        
        // create the icon and title
        createIconAndTitle();
        
        // create the navigator frame
        if (navigator != null) createNavigator();
        
        // create the actions
        createActions();
        
        // create the layout of the frame
        createLayout();
        
        // add the window listener so when the window is iconified/deiconified the
        // child frames will be accordingly visible/invisible
        addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
                // make invisible the navigator and the child frames
                if (MainFrame.this.navigator != null) MainFrame.this.navigator.setVisible(false);
                // Only frames in activeResources are hidden and shown again. Resources without a
                // window menu entry are not affected by iconifying.
                for (int i = 0; i < activeResources.size(); i++) {
                    ((ResourceProxy) activeResources.elementAt(i)).setVisible(false);
                }
            }
            
            public void windowDeiconified(WindowEvent e) {
                // make visible the navigator, unless hidden through the Window menu, and the child frames
                if (MainFrame.this.navigator != null && (navigatorMenuItem == null || navigatorMenuItem.isSelected())) MainFrame.this.navigator.setVisible(true);
                for (int i = 0; i < activeResources.size(); i++) {
                    ((ResourceProxy) activeResources.elementAt(i)).setVisible(true);
                }
            }
        });
        
        // add the component listener so when this frame is moved the navigator and the
        // 'remain open' child resources will move too
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                // dx moves initLocation to the new left edge, plus the navigator width if the
                // navigator is visible. Example: frame moved from (0,0) to (100,50), height 80,
                // navigator 250 wide, initLocation (250,80). Then dx = 100-250+250 = 100 and dy =
                // 50+80-80 = 50, and initLocation becomes (350,130).
                int dx = MainFrame.this.getLocation().x - MainFrame.this.initLocation.x
                         + ((MainFrame.this.navigator != null && MainFrame.this.navigator.isVisible() == true) ? MainFrame.this.navigator
                                 .getSize().width
                            : 0);
                int dy = MainFrame.this.getLocation().y + MainFrame.this.getSize().height - MainFrame.this.initLocation.y;
                // initLocation is updated before the navigator is moved. The navigator's own
                // componentMoved handler compares against the main frame's location, not
                // initLocation.
                initLocation.x += dx;
                initLocation.y += dy;
                
                // change the location of the navigator
                if (MainFrame.this.navigator != null) {
                    MainFrame.this.navigator.setLocation(new Point(MainFrame.this.navigator.getLocation().x + dx, MainFrame.this.navigator
                            .getLocation().y
                                                                   + dy));
                }
                
                // change the location of the 'remain open' child frames
                moveOpenFrames(dx, dy);
            }
        });
        
        // put the instance to a static field for later use when it will
        // be looked for
        instance = this;
    }
    
    public MainFrame(StructuredProperties prop, ResourceFactory resourceFactory, NavigatorFrame navigator) {
        this(prop, resourceFactory, navigator, true);
    }
    
    private void createIconAndTitle() {
        // set the icon
        String value = (String) prop.getBaseProperties().get(PROP_PREFIX + "." + PROP_ICON);
        // The icon path is resolved on the classpath relative to this class.
        if (value != null) setIconImage(new ImageIcon(getClass().getResource(value)).getImage());
        
        // set the title
        value = (String) prop.getBaseProperties().get(PROP_PREFIX + "." + PROP_TITLE);
        if (value != null) setTitle(value);
        
        // init the browser proxy
        value = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + PROP_SYSTEMMENU_HELP + "." + PROP_SYSTEMMENU_ITEM,
                PROP_SYSTEMMENU_HELP_CONTENT, PROP_SYSTEMMENU_URL);
        // Without a help content URL, no browser proxy is created. The "browserproxy" property is
        // then not required, and browserProxy stays null.
        if (value == null) return;
        baseURL = getClass().getResource(value);
        value = (String) prop.getBaseProperties().get(PROP_PREFIX + "." + PROP_BROWSERPROXY);
        // A configured help URL with no proxy class is a fatal configuration error, and the
        // process exits with status -1.
        if (value == null) {
            System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_BROWSERPROXY);
            System.exit(-1);
        }
        try {
            // The proxy class needs a public no-argument constructor. Any failure to load or
            // create it ends the process.
            Class browserClass = Class.forName(value);
            browserProxy = (BrowserProxy) browserClass.newInstance();
        }
        catch (Exception exc) {
            System.err.println("MainFrame, error during class load (" + PROP_PREFIX + "." + PROP_BROWSERPROXY + "): "
                               + exc.getMessage());
            System.exit(-1);
        }
        browserProxy.init(getIconImage(), "帮助文档: " + getTitle(), baseURL);
        browserProxy.setSize(new Dimension(1000, 800));
        // Placed at the main frame's current location, which is (0,0) at construction time.
        browserProxy.setLocation(getLocation());
    }
    
    private void createNavigator() {
        // show the navigator
        navigator.setSize(new Dimension(250, screenSize.height - getSize().height - 70));
        navigator.setLocation(initLocation);
        navigator.setVisible(true);
        // Child frames start to the right of the navigator. With it 250 wide, initLocation goes
        // from (0,80) to (250,80).
        initLocation.x += navigator.getSize().width;
        
        // add listener so when the navigator is moved or iconified/deiconified
        // its child frames will be moved too
        navigator.addComponentListener(new ComponentAdapter() {
            // respond to resize
            public void componentResized(ComponentEvent e) {
                // Shifts frames by the change in navigator width. Example: main frame at x=0,
                // initLocation.x=250, navigator widened to 300, giving dx = 50.
                int dx = MainFrame.this.getLocation().x + MainFrame.this.navigator.getSize().width - MainFrame.this.initLocation.x;
                initLocation.x += dx;
                moveOpenFrames(dx, 0);
            }
            
            // do not allow moving the navigator away from under the system menu
            public void componentMoved(ComponentEvent e) {
                Point p = MainFrame.this.navigator.getLocation();
                // The navigator is snapped back under the main frame when either coordinate
                // differs from that anchor.
                if (p.x != MainFrame.this.getLocation().x || p.y != MainFrame.this.getLocation().y + MainFrame.this.getSize().height) {
                    MainFrame.this.navigator.setLocation(new Point(MainFrame.this.getLocation().x, MainFrame.this.getLocation().y
                                                                                                   + MainFrame.this.getSize().height));
                }
            }
        });
        navigator.addWindowListener(new WindowAdapter() {
            // respond to navigator close
            public void windowClosing(WindowEvent e) {
                // While the navigator is closed or iconified, initLocation returns to the main
                // frame's left edge. Example: 0-250 gives dx = -250.
                int dx = MainFrame.this.getLocation().x - MainFrame.this.initLocation.x;
                initLocation.x += dx;
                moveOpenFrames(dx, 0);
                MainFrame.this.navigatorMenuItem.setSelected(false);
            }
            
            // respond to iconified
            public void windowIconified(WindowEvent e) {
                int dx = MainFrame.this.getLocation().x - MainFrame.this.initLocation.x;
                initLocation.x += dx;
                moveOpenFrames(dx, 0);
            }
            
            // respond to deiconified
            public void windowDeiconified(WindowEvent e) {
                // Same computation as componentResized. It restores the navigator width to
                // initLocation when the navigator comes back.
                int dx = MainFrame.this.getLocation().x + MainFrame.this.navigator.getSize().width - MainFrame.this.initLocation.x;
                initLocation.x += dx;
                moveOpenFrames(dx, 0);
            }
        });
    }
    
    /**
     * Builds the Window and Help Action objects from "mainframe.systemmenu" before any menu
     * exists. createSystemMenus later looks these fields up by item name. Only the "window" and
     * "help" sections are handled; other section names are ignored.
     */
    private void createActions() {
        // in order to create the menus from the properties file, we need the elements
        // of the system menu. these elements are the Window, Help, ...
        // each of these elements can have a label and a series of item, each
        // with its own label. so let's call the most general elements "sections"
        // and their subelements "items"
        String[] systemMenuSections = prop.getSectionElements(PROP_PREFIX + "." + PROP_SYSTEMMENU);
        if (systemMenuSections == null) return;
        
        // for all of the systemMenuSections
        for (int i = 0; i < systemMenuSections.length; i++) {
            // check if it is the "Window" section
            // ===================================
            if (systemMenuSections[i].equals(PROP_SYSTEMMENU_WINDOW)) {
                // get its items
                String[] items = prop.getSectionElements(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                         + PROP_SYSTEMMENU_ITEM);
                if (items == null) continue;
                
                // for all the items
                for (int j = 0; j < items.length; j++) {
                    // skip separators
                    if (items[j].toLowerCase().equals(PROP_SEPARATOR)) continue;
                    
                    // get the item label
                    String label = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                 + PROP_SYSTEMMENU_ITEM, items[j], PROP_SYSTEMMENU_LABEL);
                    // Every non-separator item must have a label. A missing label ends the process
                    // even for item names that create no action.
                    if (label == null) {
                        System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                           + PROP_SYSTEMMENU_ITEM + "." + items[j] + "." + PROP_SYSTEMMENU_LABEL);
                        System.exit(-1);
                    }
                    
                    // for cascade property
                    // --------------------
                    if (items[j].equals(PROP_SYSTEMMENU_WINDOW_CASCADE)) {
                        // create the "cascade" action
                        windowCascadeAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                // Resetting lastLocation restarts the cascade at initLocation.
                                // With initLocation (250,80), frames land at (250,80), (280,110),
                                // (310,140), and so on.
                                lastLocation = null;
                                for (int i = 0; i < activeResources.size(); i++) {
                                    ResourceProxy frame = (ResourceProxy) activeResources.elementAt(i);
                                    // Cascade also shows frames that were hidden. Arrange, by
                                    // contrast, skips them.
                                    frame.setVisible(true);
                                    frame.setLocation(MainFrame.this.getNextLocation(frame.getSize()));
                                    
                                }
                            }
                        };
                    }
                    
                    // for arrange property
                    // --------------------
                    else if (items[j].equals(PROP_SYSTEMMENU_WINDOW_ARRANGE)) {
                        // create the "arrange" action
                        windowArrangeAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                // Tiles the visible frames left to right from initLocation and
                                // wraps at the main frame's right edge, which spans the screen.
                                // Example: rightBorder 1920, leftX 250, frames 800 wide: the first
                                // two go at x=250 and x=1050, and the third wraps to x=250 one row
                                // lower.
                                Point loc = new Point(initLocation);
                                int topY = loc.y;
                                int leftX = loc.x;
                                int rightBorder = MainFrame.this.getLocation().x + MainFrame.this.getSize().width;
                                int downBorder = screenSize.height;
                                // lastHeight is the row step. It only grows, except when a bottom
                                // overflow sets it to the current frame height. It is not reset on
                                // wrap, so a row steps down by the tallest frame seen so far.
                                int lastHeight = 0;
                                
                                for (int i = 0; i < activeResources.size(); i++) {
                                    ResourceProxy frame = (ResourceProxy) activeResources.elementAt(i);
                                    
                                    // frame has to be visible
                                    if (frame.isVisible() == false) continue;
                                    
                                    // first check the right border
                                    Dimension frameSize = frame.getSize();
                                    if (loc.x + frameSize.width > rightBorder) {
                                        loc.x = leftX;
                                        loc.y += lastHeight;
                                    }
                                    
                                    // then check the down border
                                    if (loc.y + frameSize.height > downBorder) {
                                        // On bottom overflow, placement restarts near the top, 30
                                        // pixels lower and 30 to the right each time. Wraps after
                                        // that go back to leftX without the extra 30.
                                        topY = topY + Y_GAP;
                                        lastHeight = frameSize.height;
                                        loc.x = leftX + X_GAP;
                                        loc.y = topY;
                                    }
                                    
                                    // now it should be ok to put it there
                                    else {
                                        lastHeight = (lastHeight <= frameSize.height) ? frameSize.height : lastHeight;
                                    }
                                    
                                    // now put it there
                                    frame.setLocation(loc);
                                    // loc is reused for the next frame. setLocation takes the
                                    // coordinates, so later changes to loc do not move frames
                                    // already placed.
                                    loc.x = loc.x + frameSize.width;
                                }
                            }
                        };
                    }
                }
            }
            // for the Help section
            // ====================
            else if (systemMenuSections[i].equals(PROP_SYSTEMMENU_HELP)) {
                // get the items
                String[] items = prop.getSectionElements(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                         + PROP_SYSTEMMENU_ITEM);
                if (items == null) continue;
                
                // for all the items
                for (int j = 0; j < items.length; j++) {
                    // skip separators
                    if (items[j].toLowerCase().equals(PROP_SEPARATOR)) continue;
                    
                    // get the item label
                    String label = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                 + PROP_SYSTEMMENU_ITEM, items[j], PROP_SYSTEMMENU_LABEL);
                    if (label == null) {
                        System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                           + PROP_SYSTEMMENU_ITEM + "." + items[j] + "." + PROP_SYSTEMMENU_LABEL);
                        System.exit(-1);
                    }
                    
                    // for helpContent property
                    // ------------------------
                    if (items[j].equals(PROP_SYSTEMMENU_HELP_CONTENT)) {
                        // create the "helpContent" action
                        helpContentAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                // Every help action opens its page in the single shared browser
                                // proxy. The previous page there is replaced.
                                MainFrame.this.browserProxy.setPage(baseURL);
                            }
                        };
                    }
                    
                    // for keyboard helpKeyboard property
                    // ---------------------------------
                    else if (items[j].equals(PROP_SYSTEMMENU_HELP_KEYBOARD)) {
                        // get the url of the appropriate file
                        String url = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                   + PROP_SYSTEMMENU_ITEM, items[j], PROP_SYSTEMMENU_URL);
                        if (url == null) {
                            System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                               + PROP_SYSTEMMENU_ITEM + "." + items[j] + "." + PROP_SYSTEMMENU_URL);
                            System.exit(-1);
                        }
                        // Resolved once when the actions are built. A path that is not on the
                        // classpath yields a null URL, and no error is raised here.
                        keyboardURL = getClass().getResource(url);
                        
                        // create the "keyboard" action
                        helpKeyboardAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                MainFrame.this.browserProxy.setPage(keyboardURL);
                            }
                        };
                    }
                    
                    // for help help property
                    // ----------------------
                    else if (items[j].equals(PROP_SYSTEMMENU_HELP_HELP)) {
                        // get the url of the appropriate file
                        String url = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                   + PROP_SYSTEMMENU_ITEM, items[j], PROP_SYSTEMMENU_URL);
                        if (url == null) {
                            System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                               + PROP_SYSTEMMENU_ITEM + "." + items[j] + "." + PROP_SYSTEMMENU_URL);
                            System.exit(-1);
                        }
                        helpURL = getClass().getResource(url);
                        
                        // create the "help" action
                        helpHelpAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                MainFrame.this.browserProxy.setPage(helpURL);
                            }
                        };
                    }
                    
                    // for help index property
                    // -----------------------
                    else if (items[j].equals(PROP_SYSTEMMENU_HELP_INDEX)) {
                        // get the url of the index file
                        String url = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                   + PROP_SYSTEMMENU_ITEM, items[j], PROP_SYSTEMMENU_FILE);
                        if (url == null) {
                            System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                               + PROP_SYSTEMMENU_ITEM + "." + items[j] + "." + PROP_SYSTEMMENU_FILE);
                            System.exit(-1);
                        }
                        try {
                            InputStream is = getClass().getResourceAsStream(url);
                            // This local Properties hides the prop field for the rest of the try
                            // block.
                            Properties prop = new Properties();
                            // A missing index resource or a read error lands in the catch below
                            // and ends the process.
                            prop.load(is);
                            is.close();
                            indexFile = new StructuredProperties(prop);
                        }
                        catch (Exception exc) {
                            System.err.println("Error loading index file: " + exc.getMessage());
                            System.exit(-1);
                        }
                        
                        // create the "index" action
                        helpIndexAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                SmartIndex index = new SmartIndex(MainFrame.this, "索引", indexFile, MainFrame.this.browserProxy);
                                Centerer.centerOnScreen(index);
                                // The SmartIndex dialog is disposed as soon as show() returns, so
                                // each menu click builds a fresh index dialog.
                                index.show();
                                index.dispose();
                            }
                        };
                    }
                    
                    // for about property
                    // ------------------
                    else if (items[j].equals(PROP_SYSTEMMENU_HELP_ABOUT)) {
                        // get the class of the 'about' dialog
                        String className = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                                         + PROP_SYSTEMMENU_ITEM, items[j], PROP_SYSTEMMENU_CLASS);
                        if (className == null) {
                            System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenuSections[i] + "."
                                               + PROP_SYSTEMMENU_ITEM + "." + items[j] + "." + PROP_SYSTEMMENU_CLASS);
                            System.exit(-1);
                        }
                        try {
                            // The about class is loaded once at startup. It must be a JPanel
                            // subclass with a no-argument constructor, or the cast below fails.
                            aboutClass = Class.forName(className);
                        }
                        catch (Exception exc) {
                            System.err.println("Error loading about class: " + exc.getMessage());
                            System.exit(-1);
                        }
                        
                        // create the "about" action
                        aboutAction = new AbstractAction(label) {
                            public void actionPerformed(ActionEvent ae) {
                                try {
                                    // The dialog is modal, so show() blocks until it is closed,
                                    // and dispose() then releases it. A new panel instance is
                                    // created on every opening.
                                    JDialog about = new JDialog(MainFrame.this, "About", true);
                                    about.getContentPane().setLayout(new BorderLayout());
                                    about.getContentPane().add((JPanel) aboutClass.newInstance(), BorderLayout.CENTER);
                                    about.pack();
                                    Centerer.centerOnScreen(about);
                                    about.show();
                                    about.dispose();
                                }
                                catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        };
                    }
                }
            }
        }
    }
    
    private void createLayout() {
        // set the layout of the main frame
        getContentPane().setLayout(new BorderLayout());
        
        // add the menu bar
        setJMenuBar(createMenuBar());
        
        // add the toolbar
        JToolBar toolBar = createToolBar();
        if (toolBar != null) getContentPane().add(toolBar, BorderLayout.NORTH);
        
        // add the middle area
        if (withLabel == true) {
            JPanel middleArea = new JPanel();
            middleArea.setLayout(new BorderLayout());
            middleArea.setBorder(BorderFactory.createLoweredBevelBorder());
            // A single space instead of empty text keeps the status label at its text height.
            statusLabel = new JLabel(" ");
            middleArea.add(statusLabel, BorderLayout.CENTER);
            getContentPane().add(middleArea, BorderLayout.CENTER);
        }
        
    }
    
    private JMenuBar createMenuBar() {
        // create the menu bar
        menuBar = new JMenuBar();
        
        // create the custom menus
        createCustomMenus(menuBar);
        
        // create the system menus
        createSystemMenus(menuBar);
        
        return menuBar;
    }
    
    private JToolBar createToolBar() {
        JToolBar toolBar = null;
        
        // look in the properties file to see if any toolBar declaration exists
        String[] items = prop.getSectionElements(PROP_PREFIX + "." + PROP_TOOLBAR);
        // Returns null when no toolbar section exists. createLayout then adds nothing to NORTH.
        if (items == null) return toolBar;
        
        // there is a toolbar, so create it
        toolBar = new JToolBar();
        // The toolbar is fixed in the frame and cannot be dragged out.
        toolBar.setFloatable(false);
        for (int i = 0; i < items.length; i++) {
            // get the label of the current item
            String label = prop.getValue(PROP_PREFIX + "." + PROP_TOOLBAR, items[i], PROP_TOOLBAR_LABEL);
            if (label == null) {
                System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_TOOLBAR + "." + items[i] + "." + PROP_TOOLBAR_LABEL);
                System.exit(-1);
            }
            
            // get the resource of the current item
            String resourceName = prop.getValue(PROP_PREFIX + "." + PROP_TOOLBAR, items[i], PROP_TOOLBAR_RESOURCE);
            if (resourceName == null) {
                System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_TOOLBAR + "." + items[i] + "." + PROP_TOOLBAR_RESOURCE);
                System.exit(-1);
            }
            // A name unknown to the factory ends the process.
            ResourceProxy resourceProxy = resourceFactory.getResource(resourceName);
            if (resourceProxy == null) {
                System.err.println("Missing resource: " + resourceName + " (ResourceFactory returns null)");
                System.exit(-1);
            }
            
            // get the icon of the current item
            String iconFile = prop.getValue(PROP_PREFIX + "." + PROP_TOOLBAR, items[i], PROP_TOOLBAR_ICON);
            if (iconFile == null) {
                System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_TOOLBAR + "." + items[i] + "." + PROP_TOOLBAR_ICON);
                System.exit(-1);
            }
            
            // create the toolbar button
            JButton button = new JButton(new ImageIcon(getClass().getResource(iconFile)));
            button.setToolTipText(label);
            button.setActionCommand(resourceName);
            // A closed frame's proxy is dropped and the next click makes a new one, so each click
            // lets this frame follow the proxy it shows (once), as opening a custom menu does.
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    ResourceProxy shown = resourceFactory.getResource(ae.getActionCommand());
                    shown.removeResourceListener(MainFrame.this);
                    shown.addResourceListener(MainFrame.this);
                    MainFrame.this.actionPerformed(ae);
                }
            });
            toolBar.add(button);
        }
        return toolBar;
    }
    
    /**
     * Builds one menu per "mainframe.custommenu" section, with items whose action command is the
     * resource name. Clicks go to actionPerformed on this frame.
     */
    private void createCustomMenus(JMenuBar menuBar) {
        JMenu newMenu = null;
        
        // get the custom menu names
        String[] customMenus = prop.getSectionElements(PROP_PREFIX + "." + PROP_CUSTOMMENU);
        if (customMenus == null) return;
        
        // now create the menu bar for the navigator with the custom menus
        for (int i = 0; i < customMenus.length; i++) {
            // get the menu label
            String menuLabel = prop.getValue(PROP_PREFIX + "." + PROP_CUSTOMMENU, customMenus[i], PROP_CUSTOMMENU_LABEL);
            if (menuLabel == null) {
                System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_CUSTOMMENU + "." + customMenus[i] + "."
                                   + PROP_CUSTOMMENU_LABEL);
                System.exit(-1);
            }
            
            // create the menu
            newMenu = new JMenu(menuLabel);
            
            // and create all item elements of the menu
            String[] items = prop.getSectionElements(PROP_PREFIX + "." + PROP_CUSTOMMENU + "." + customMenus[i] + "." + PROP_CUSTOMMENU_ITEM);
            
            // if no item was declared, no problem; maybe it will be filled later
            if (items != null) {
                for (int j = 0; j < items.length; j++) {
                    // check if the item is a separator
                    if (items[j].equals(PROP_SEPARATOR)) {
                        newMenu.addSeparator();
                        continue;
                    }
                    
                    // get the item resource
                    String resource = prop.getValue(PROP_PREFIX + "." + PROP_CUSTOMMENU + "." + customMenus[i] + "."
                                                    + PROP_CUSTOMMENU_ITEM, items[j], PROP_CUSTOMMENU_RESOURCE);
                    
                    // get the item title
                    String title = prop.getValue(PROP_PREFIX + "." + PROP_CUSTOMMENU + "." + customMenus[i] + "."
                                                 + PROP_CUSTOMMENU_ITEM, items[j], PROP_CUSTOMMENU_TITLE);
                    
                    // if no title add the resource as title
                    if (title == null) title = resource;
                    
                    // create the menu item
                    JMenuItem mi = new JMenuItem(title);
                    // The action command carries the resource name. actionPerformed and
                    // menuSelected both look the resource up by this string.
                    mi.setActionCommand(resource);
                    mi.addActionListener(this);
                    newMenu.add(mi);
                    
                    // assure us that the resource exists
                    ResourceProxy resourceProxy = resourceFactory.getResource(resource);
                    // Every listed resource must exist at startup. Otherwise the process exits.
                    if (resourceProxy == null) {
                        System.err.println("Missing resource: " + resource + " (ResourceFactory returns null)");
                        System.exit(-1);
                    }
                    
                    // we want the menu to take into account whether 
                    // a resourse is enabled or disabled too
                    resourceProxy.addResourceListener(this);
                }
            }
            
            // in order to act according to enabled status, we must override 'menuSelected' method
            newMenu.addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent e) {
                    JMenu menu = (JMenu) e.getSource();
                    // Enabled state is refreshed from the resource every time the menu opens, so
                    // it never shows a stale state.
                    for (int i = 0; i < menu.getItemCount(); i++) {
                        JMenuItem mi = menu.getItem(i);
                        // JMenu.getItem returns null for separators, so separator slots are
                        // skipped here.
                        if (mi == null) continue;
                        ResourceProxy resourceProxy = resourceFactory.getResource(mi.getActionCommand());
                        // A resource the factory no longer has leaves its item disabled.
                        mi.setEnabled(resourceProxy != null && resourceProxy.isResourceEnabled());
                        if (resourceProxy != null) resourceProxy.addResourceListener(MainFrame.this);
                    }
                }
                
                public void menuDeselected(MenuEvent e) {
                }
                
                public void menuCanceled(MenuEvent e) {
                }
            });
            
            menuBar.add(newMenu);
        }
    }
    
    /**
     * Builds the Window and Help menus in the order of the "mainframe.systemmenu" sections. It
     * reuses the actions from createActions, matched by item name.
     */
    private void createSystemMenus(JMenuBar menuBar) {
        JMenu newMenu = null;
        
        // get the system menu elements
        String[] systemMenus = prop.getSectionElements(PROP_PREFIX + "." + PROP_SYSTEMMENU);
        if (systemMenus == null) return;
        
        // now create the menu bar for the navigator with the system menus
        for (int i = 0; i < systemMenus.length; i++) {
            // check which special system menu is handled
            // ==========================================
            if (systemMenus[i].equals(PROP_SYSTEMMENU_WINDOW)) {
                // get the menu label
                String menuLabel = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU, systemMenus[i], PROP_SYSTEMMENU_LABEL);
                if (menuLabel == null) {
                    System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenus[i] + "."
                                       + PROP_SYSTEMMENU_LABEL);
                    System.exit(-1);
                }
                
                // create the menu
                newMenu = new JMenu(menuLabel);
                
                // and create all item elements of the menu
                String[] items = prop.getSectionElements(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenus[i] + "." + PROP_SYSTEMMENU_ITEM);
                
                // if no item was declared, no problem; maybe it will be filled later
                if (items != null) {
                    for (int j = 0; j < items.length; j++) {
                        // check if the item is a separator
                        if (items[j].equals(PROP_SEPARATOR)) {
                            newMenu.addSeparator();
                            continue;
                        }
                        
                        // check if the "cascade" item
                        else if (items[j].equals(PROP_SYSTEMMENU_WINDOW_CASCADE)) windowCascadeMenuItem = newMenu.add(windowCascadeAction);
                        
                        // check if the "arrange" item
                        else if (items[j].equals(PROP_SYSTEMMENU_WINDOW_ARRANGE)) windowArrangeMenuItem = newMenu.add(windowArrangeAction);
                    }
                }
                
                // if this window has an associated navigator, add it now
                if (navigator != null) {
                    // The navigator toggle is always the last fixed entry of the Window menu.
                    // Per-resource entries are appended after it by performResourceAction.
                    newMenu.addSeparator();
                    navigatorMenuItem = new JCheckBoxMenuItem(navigator.getTitle());
                    newMenu.add(navigatorMenuItem);
                    // Starts checked because createNavigator already made the navigator visible.
                    navigatorMenuItem.setSelected(true);
                    navigatorMenuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            int dx = 0;
                            if (MainFrame.this.navigatorMenuItem.isSelected() == true) {
                                // Showing the navigator moves initLocation right by its width, and
                                // hiding moves it back to the main frame's left edge. Example:
                                // main x 0, navigator 250 wide: dx = 250 when shown and -250 when
                                // hidden.
                                dx = MainFrame.this.getLocation().x + MainFrame.this.navigator.getSize().width - MainFrame.this.initLocation.x;
                            }
                            else dx = MainFrame.this.getLocation().x - MainFrame.this.initLocation.x;
                            
                            // perform the same action as if the frame was resized
                            MainFrame.this.initLocation.x += dx;
                            MainFrame.this.moveOpenFrames(dx, 0);
                            MainFrame.this.navigator.setVisible(MainFrame.this.navigatorMenuItem.isSelected());
                            if (MainFrame.this.navigatorMenuItem.isSelected() == true) {
                                // setState(NORMAL) also restores the navigator if it was iconified
                                // when it was re-selected.
                                MainFrame.this.navigator.setState(JFrame.NORMAL);
                                MainFrame.this.navigator.toFront();
                            }
                        }
                    });
                }
                
                // add the menu to the menu bar
                menuBar.add(newMenu);
                
                // remember it in the windowMenu object member
                windowMenu = newMenu;
            }
            
            // check if it is the "Help" menu
            // ==============================
            else if (systemMenus[i].equals(PROP_SYSTEMMENU_HELP)) {
                // get the menu label
                String menuLabel = prop.getValue(PROP_PREFIX + "." + PROP_SYSTEMMENU, systemMenus[i], PROP_SYSTEMMENU_LABEL);
                if (menuLabel == null) {
                    System.err.println("Missing property: " + PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenus[i] + "."
                                       + PROP_SYSTEMMENU_LABEL);
                    System.exit(-1);
                }
                
                // create the menu
                newMenu = new JMenu(menuLabel);
                
                // and create all item elements of the menu
                String[] items = prop.getSectionElements(PROP_PREFIX + "." + PROP_SYSTEMMENU + "." + systemMenus[i] + "." + PROP_SYSTEMMENU_ITEM);
                
                // if no item was declared, no problem; maybe it will be filled later
                if (items != null) {
                    for (int j = 0; j < items.length; j++) {
                        // check if the item is a separator
                        if (items[j].equals(PROP_SEPARATOR)) {
                            newMenu.addSeparator();
                            continue;
                        }
                        
                        // check if the "content" item
                        else if (items[j].equals(PROP_SYSTEMMENU_HELP_CONTENT)) helpContentMenuItem = newMenu.add(helpContentAction);
                        
                        // check if the "keyboard" item
                        else if (items[j].equals(PROP_SYSTEMMENU_HELP_KEYBOARD)) helpKeyboardMenuItem = newMenu.add(helpKeyboardAction);
                        
                        // check if the "help" item
                        else if (items[j].equals(PROP_SYSTEMMENU_HELP_HELP)) helpHelpMenuItem = newMenu.add(helpHelpAction);
                        
                        // check if the "index" item
                        else if (items[j].equals(PROP_SYSTEMMENU_HELP_INDEX)) helpIndexMenuItem = newMenu.add(helpIndexAction);
                        
                        // check if the "about" item
                        else if (items[j].equals(PROP_SYSTEMMENU_HELP_ABOUT)) aboutMenuItem = newMenu.add(aboutAction);
                    }
                }
                
                // add the menu to the menu bar
                menuBar.add(newMenu);
                
                // remember it in the helpMenu object member
                helpMenu = newMenu;
            }
        }
    }
    
    /**
     * This method changes the locations of the child frames which must remain
     * open and visible in the same time. It is called every time the main frame
     * or the navigator moves, because this must be acknowledged for all visible
     * 'remain open' child frames.
     * @param dx horizontal offset
     * @param dy vertical offset
     */
    final void moveOpenFrames(int dx, int dy) {
        // Shifts every visible tracked frame by the same amount as initLocation, so their
        // placement relative to the main frame and navigator stays the same.
        int i;
        ResourceProxy frame = null;
        
        // apply the same increase/decrease to all 'remain open' frames
        for (i = 0; i < activeResources.size(); i++) {
            frame = (ResourceProxy) activeResources.elementAt(i);
            if (frame.isVisible() == false) continue;
            frame.setLocation(new Point(frame.getLocation().x + dx, frame.getLocation().y + dy));
        }
        
        // reset the 'lastLocation' variable
        lastLocation = null;
    }
    
    /**
     * This method returns the next location in which a child frame should be placed.
     * @param d the size of the involved frame
     * @return the point of the upper left corner of the frame
     */
    final Point getNextLocation(Dimension d) {
        // if no previous location, return the initial location, otherwise
        // increment the previous point with X_GAP and Y_GAP
        if (lastLocation == null) lastLocation = new Point(initLocation);
        else {
            // Each call after the first offsets by 30 in both directions. Callers receive this
            // same Point object, which later calls keep changing.
            lastLocation.x += X_GAP;
            lastLocation.y += Y_GAP;
        }
        
        // return the last location
        return lastLocation;
    }
    
    /**
     * Get the one and only instance of this class.
     * @return The one and only instance of this class.
     */
    public static MainFrame getInstance() {
        // Returns the most recently constructed frame, or null if none exists.
        return instance;
    }
    
    /**
     * Get the navigator JFrame.
     * @return The navigator JFrame.
     */
    public JFrame getNavigator() {
        return navigator;
    }
    
    /**
     * Get the BrowserProxy object used by this class.
     * @return The BrowserProxy object used by this class.
     */
    public BrowserProxy getBrowserProxy() {
        return browserProxy;
    }
    
    /**
     * Get the properties object used to create this class.
     * @return The properties object used to create this class.
     */
    public StructuredProperties getProperties() {
        return prop;
    }
    
    public void setStatus(String s) {
        // Does nothing when the frame was built without a status label.
        if (statusLabel != null) statusLabel.setText(s);
    }
    
    /**
     * Check if the resource with this name can be made visible.
     * @param name resource name
     * @return true if allowed
     */
    public boolean hasResource(String name) {
        // True when the factory knows the name, whether the resource is a GUI component or not.
        if (resourceFactory.getResource(name) != null) return true;
        return false;
    }
    
    /**
     * Show a resource with this name. This method perform the following:
     * <ul>
     * <li>if the resource is still not visible, put the resource in a certain location
     * <li>make the resource visible
     * </ul>
     * 
     * @param name resource name
     */
    public void showResource(String name) {
        ResourceProxy resourceProxy = resourceFactory.getResource(name);
        if (resourceProxy == null) return;
        // Non-GUI resources are ignored here. actionPerformed executes them instead.
        if (!resourceProxy.isGuiComponent()) return;
        // Only a hidden frame is repositioned, so showing an already visible frame keeps it where
        // the user left it.
        if (resourceProxy.isVisible() == false) resourceProxy.setLocation(getNextLocation(resourceProxy.getSize()));
        resourceProxy.setVisible(true);
    }
    
    /**
     * Add a resource to the mainFrame. This method perform the following:
     * <ul>
     * <li>insert the resource to resource factory
     * <li>add a resource listener to the resource in order to get resource events
     * <li>if the resource is still not visible, put the resource in a certain location
     * <li>make the resource visible
     * </ul>
     * 
     * @param name resource name
     * @param resourceProxy resource proxy instance
     */
    public void addResource(String name, ResourceProxy resourceProxy) {
        // A null proxy or a non-GUI proxy is neither registered nor shown.
        if (resourceProxy != null && resourceProxy.isGuiComponent()) {
            resourceFactory.addResource(name, resourceProxy);
            // Registering this frame as listener lets resource events add or remove the window
            // menu entry.
            resourceProxy.addResourceListener(this);
            if (resourceProxy.isVisible() == false) resourceProxy.setLocation(getNextLocation(resourceProxy.getSize()));
            resourceProxy.setVisible(true);
        }
    }
    
    /**
     * Add a resource to the mainFrame. This method perform the following:
     * <ul>
     * <li>get the resource proxy instance from the resource factory
     * <li>insert the resource to resource factory
     * <li>add a resource listener to the resource in order to get resource events
     * <li>if the resource is still not visible, put the resource in a certain location
     * <li>make the resource visible
     * </ul>
     * 
     * @param name resource name
     */
    public void addResource(String name) {
        // Re-registers the factory's own proxy under the same name, then places and shows it as
        // above.
        addResource(name, resourceFactory.getResource(name));
    }
    
    /**
     * Remove a resource from the mainFrame. This method perform the following:
     * <ul>
     * <li>remove the resource from resource factory
     * <li>if this resource has a JCheckBox associated, remove it from the menu
     * <li>free system resources (window handles, etc).
     * </ul>
     * 
     * @param name resource name
     */
    public void removeResource(String name) {
        ResourceProxy resourceProxy = resourceFactory.getResource(name);
        if (resourceProxy != null) {
            // The factory entry is removed first, so later lookups of this name fail even if
            // closing the proxy throws.
            resourceFactory.removeResource(name);
            if (resourceProxy.isGuiComponent()) {
                JCheckBoxMenuItem mi = resourceProxy.getWindowMenuItem();
                if (mi != null) {
                    // A menu item exists only after performResourceAction created
                    // windowButtonGroup, so the group is non-null here.
                    windowMenu.remove(mi);
                    windowButtonGroup.remove(mi);
                    resourceProxy.setWindowMenuItem(null);
                    // A resource leaves activeResources only when it had a window menu item. Both
                    // are added together in performResourceAction.
                    activeResources.removeElement(resourceProxy);
                    // With no tracked frames left, the next frame is placed at initLocation again.
                    if (activeResources.size() == 0) lastLocation = null;
                }
            }
            resourceProxy.removeResourceListener(this);
            // The listener is detached before close() and the factory entry is already gone.
            resourceProxy.close();
        }
    }
    
    /**
     * Close mainFrame by sending it a window closing event.
     */
    public void close() {
        // Dispatches the closing event straight to this frame's window listeners, as if the user
        // had closed the window.
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
    
    public void frameClosing() {
        // Ends the whole JVM with status 0.
        System.exit(0);
    }
    
    /**
     * Handles custom menu clicks. GUI resources are shown (placed first only if hidden), other
     * resources are executed, and unknown names are only logged.
     */
    public void actionPerformed(ActionEvent ae) {
        // get action command
        String name = ae.getActionCommand();
        
        // find the resource associated with this action
        ResourceProxy resource = resourceFactory.getResource(name);
        if (resource != null) {
            if (resource.isGuiComponent()) {
                if (resource.isVisible() == false) resource.setLocation(getNextLocation(resource.getSize()));
                resource.setVisible(true);
            }
            else resource.execute();
        }
        else System.err.println("no resource for this name: " + name);
    }
    
    /**
     * Keeps the Window menu in step with resource events. Events from non-GUI resources are
     * ignored.
     */
    public void performResourceAction(final ResourceEvent event) {
        ResourceProxy resourceProxy = event.getResource();
        if (resourceProxy.isGuiComponent() == false) return;
        
        switch (event.getType()) {
            // add the resource to the window menu list
        case ResourceEvent.OPENED:
        // OPENED and SHOWN both register the resource. The indexOf check stops a second event for the
        // same proxy from adding a duplicate entry.
        case ResourceEvent.SHOWN:
            // ensure the resource handled has not been added already
            if (windowMenu == null) return;
            if (activeResources.indexOf(resourceProxy) != -1) return;
            
            // if this is the first active frame, then add a separator first
            // and create the button group
            if (windowButtonGroup == null) {
                // Created on the first tracked frame, together with one separator between the
                // fixed Window items and the per-resource entries. Because all entries share one
                // group, only one is checked at a time.
                windowButtonGroup = new ButtonGroup();
                windowMenu.addSeparator();
            }
            
            // get the title of the resource
            String title = resourceProxy.getTitle();
            
            // create the associated check box for the frame
            JCheckBoxMenuItem mi = new JCheckBoxMenuItem(title);
            resourceProxy.setWindowMenuItem(mi);
            windowButtonGroup.add(mi);
            windowMenu.add(mi);
            mi.setSelected(true);
            mi.addActionListener(new ObjectActionListener(resourceProxy) {
                public void actionPerformed(ActionEvent ae) {
                    ResourceProxy res = (ResourceProxy) this.getObject();
                    JCheckBoxMenuItem mi = (JCheckBoxMenuItem) ae.getSource();
                    // Selecting an entry shows its frame. Deselecting never hides it.
                    if (mi.isSelected() == true) res.setVisible(true);
                }
            });
            // Added last, so the frame joins cascade, arrange and move handling only once its menu
            // entry exists.
            activeResources.addElement(resourceProxy);
            break;
            // remove the resource
        case ResourceEvent.CLOSED:
            // Removal goes through the resource name, using the same path as
            // removeResource(String).
            removeResource(resourceProxy.getName());
            break;
        
        case ResourceEvent.ACTIVATED:
            JCheckBoxMenuItem activatedItem = resourceProxy.getWindowMenuItem();
            // ACTIVATED and DEACTIVATED only change the check mark. A resource without a menu entry is left
            // unchanged.
            if (activatedItem != null) activatedItem.setSelected(true);
            break;
        
        case ResourceEvent.DEACTIVATED:
            JCheckBoxMenuItem deactivatedItem = resourceProxy.getWindowMenuItem();
            if (deactivatedItem != null) deactivatedItem.setSelected(false);
            break;
        }
    }
}
