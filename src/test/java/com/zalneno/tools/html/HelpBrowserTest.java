/*
 * Tests the help browser: the SmartBrowser singleton with its back, forward and home history, an
 * external browser started as a process, and the SmartIndex topic list. Pages are small HTML files
 * written to a temporary folder. All Swing access runs through `invokeAndWait`, and because pages
 * load in the background, `waitForText` polls the editor pane until the expected text shows or ten
 * seconds pass.
 */
package com.zalneno.tools.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalneno.tools.prop.StructuredProperties;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpBrowserTest {
  /**
   * The rule gives each test a fresh folder and deletes it afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static void onEdt(Runnable r) throws Exception {
    // Blocks until `r` has run on the Swing thread; an exception thrown inside it comes back
    // wrapped in an InvocationTargetException.
    SwingUtilities.invokeAndWait(r);
  }

  URL page(String name, String body) throws Exception {
    File f = tmp.newFile(name);
    Files.writeString(f.toPath(), "<html><body>" + body + "</body></html>");
    return f.toURI().toURL();
  }

  // pages load in the background: wait until the pane shows the text
  static void waitForText(SmartBrowserPanel panel, String text) throws Exception {
    String[] shown = new String[1];
    // Polls every 20 ms until a 10000 ms deadline.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      try {
        // The one-element array lets the lambda hand back a value, since a lambda can capture only
        // effectively final locals.
        onEdt(() -> shown[0] = panel.editorPane.getText());
      } catch (Exception e) {
        continue; // the document may be read while it is still being loaded
      }
      if (shown[0].contains(text)) return;
    }
    // `shown[0]` can still be null here if every read failed.
    fail("page not shown: " + text + " in " + shown[0]);
  }

  static void click(SmartBrowserPanel panel, URL url) throws Exception {
    // Firing an ACTIVATED event acts like a click on a link to `url`, with no such link needed in
    // the page.
    onEdt(() -> panel.editorPane.fireHyperlinkUpdate(
        new HyperlinkEvent(panel.editorPane, HyperlinkEvent.EventType.ACTIVATED, url)));
  }

  @Test
  public void browserShowsPagesFollowsLinksAndGoesBackAndHome() throws Exception {
    URL home = page("home.html", "Home page");
    URL a = page("a.html", "Alpha page");
    URL b = page("b.html", "Beta page");
    URL c = page("c.html", "Gamma page");
    SmartBrowserProxy proxy = new SmartBrowserProxy();
    onEdt(() -> {
      proxy.init(null, "Help", home);
      proxy.setPage(home);
    });
    // Setting a page through the proxy shows the singleton window.
    assertTrue(SmartBrowser.Singleton().isVisible());
    SmartBrowserPanel panel = SmartBrowser.Singleton().browserPanel;
    waitForText(panel, "Home page");

    click(panel, a);
    waitForText(panel, "Alpha page");
    click(panel, b);
    waitForText(panel, "Beta page");
    assertTrue(panel.backButton.isEnabled());
    assertFalse(panel.forwardButton.isEnabled());

    onEdt(() -> panel.backButton.doClick());
    waitForText(panel, "Alpha page");
    // Back is disabled on the Alpha page: the home page set through the proxy is not part of the
    // history that links build.
    assertFalse(panel.backButton.isEnabled());
    assertTrue(panel.forwardButton.isEnabled());
    onEdt(() -> panel.forwardButton.doClick());
    waitForText(panel, "Beta page");
    // a link followed after Back drops the page Back left
    onEdt(() -> panel.backButton.doClick());
    waitForText(panel, "Alpha page");
    click(panel, c);
    waitForText(panel, "Gamma page");
    // The history was [a, b]; Back went to a, and following c dropped b, leaving [a, c].
    assertEquals(Arrays.asList(a, c), panel.history);
    onEdt(() -> panel.backButton.doClick());
    waitForText(panel, "Alpha page");

    onEdt(() -> panel.homeButton.doClick());
    waitForText(panel, "Home page");
    // After Home there is no earlier page to go back to.
    assertFalse(panel.backButton.isEnabled());
  }

  @Test
  public void anExternalBrowserOnAPathWithASpaceGetsThePage() throws Exception {
    // The folder name has a space, so the path must reach the process as one argument to work.
    File dir = tmp.newFolder("my browser");
    File log = new File(dir, "log");
    File exe = new File(dir, "open");
    // A shell script writes its first argument to the log; the test needs /bin/sh.
    Files.writeString(exe.toPath(), "#!/bin/sh\necho \"$1\" > \"" + log + "\"\n");
    exe.setExecutable(true);
    // The system property stays set for the rest of the JVM.
    System.setProperty(ExternalBrowserProxy.PROP_EXE, exe.getPath());
    URL a = page("a.html", "Alpha page");
    new ExternalBrowserProxy().setPage(a);
    // The process may write later, so the test waits up to 10 s for a non-empty log.
    for (long end = System.currentTimeMillis() + 10000; log.length() == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
    // `echo` adds the trailing newline.
    assertEquals(a + "\n", Files.readString(log.toPath()));
  }

  /**
   * Records the URL instead of showing it, for both `setPage` overloads.
   */
  static class Recorder extends BrowserProxy {
    URL shown;

    public void setPage(URL pageURL) { shown = pageURL; }

    public void setPage(JDialog parent, URL pageURL) { shown = pageURL; }
  }

  /**
   * A field rather than a local, because it is assigned inside a lambda.
   */
  SmartIndex index;

  List<String> entries() {
    ListModel m = index.topicList.getModel();
    List<String> l = new ArrayList<String>();
    for (int i = 0; i < m.getSize(); i++) l.add(m.getElementAt(i).toString());
    return l;
  }

  @Test
  public void indexSortsAndFiltersByKeyPrefixAndOpensTheSelectedEntry() throws Exception {
    Properties p = new Properties();
    p.setProperty("smartindex.names", "1,2,3");
    p.setProperty("smartindex.1.key", "Queue");
    // Relative paths resolve under com/zalneno/tools/html, as the last assertion of this test
    // shows for "images/print.gif".
    p.setProperty("smartindex.1.url", "images/back.gif");
    p.setProperty("smartindex.2.key", "print");
    p.setProperty("smartindex.2.url", "images/print.gif");
    p.setProperty("smartindex.3.key", "Proxy");
    p.setProperty("smartindex.3.url", "/com/zalneno/tools/html/images/home.gif");
    Recorder rec = new Recorder();
    onEdt(() -> index = new SmartIndex(null, "Index", new StructuredProperties(p), rec));
    // The keys are sorted without regard to case: print, Proxy, Queue.
    assertEquals(Arrays.asList("print", "Proxy", "Queue"), entries());

    onEdt(() -> index.searchTopic.setText("PR"));
    // "PR" matches key prefixes without regard to case.
    assertEquals(Arrays.asList("print", "Proxy"), entries());
    onEdt(() -> index.searchTopic.setText("x"));
    // "x" matches nothing, even though "Proxy" contains an x, because only the start of a key is
    // compared.
    assertEquals(0, entries().size());

    onEdt(() -> {
      index.searchTopic.setText("");
      // With the filter cleared, index 1 is Proxy, whose URL is an absolute resource path.
      index.topicList.setSelectedIndex(1);
    });
    assertTrue(index.displayButton.isEnabled());
    onEdt(() -> index.displayButton.doClick());
    assertTrue(rec.shown.toString().endsWith("com/zalneno/tools/html/images/home.gif"));
    onEdt(() -> {
      index.topicList.setSelectedIndex(0);
      // Calling `displayAction` directly opens the selected entry just as the button does.
      index.displayAction();
    });
    assertTrue(rec.shown.toString().endsWith("com/zalneno/tools/html/images/print.gif"));
  }
}
