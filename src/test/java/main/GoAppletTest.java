/*
 * Drives GoApplet against a real token, with a daemon thread that acts as the user: it records
 * each dialog title, types the PIN into password fields and presses OK. One test calls sign
 * directly, first with the right PIN and then with a wrong one. The other loads the page through
 * PageHost and clicks the applet's first component. It then reads the javascript: calls that
 * PageHost prints on the captured System.out, and the signed XML that lands in the page's 'signed'
 * field. Each test begins with an empty dialog list.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.crypto.dsig.XMLSignature;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLInputElement;

import stubs.PageHost;
import tools.ToolkitTest;
import tools.toolkit;

/** Runs on the token of stubs/token.sh, which sets its PIN, SOFTHSM2_CONF and Path. */
public class GoAppletTest
{
    /**
     * Must match the PIN that stubs/token.sh gives the token.
     */
    private static final String PIN = "1234";
    /**
     * Dialog titles in the order they were seen; the list is copy-on-write because the answering
     * thread adds to it while the test thread reads and clears it.
     */
    private static final List<String> dialogs = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void answerDialogs()
    {
        // a user at the screen: types the PIN where there is a password field and presses OK
        Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
        // Polls every 200 ms, so a dialog is answered at most about one poll after it appears.
        Thread user = new Thread(() -> {
            while (true)
            {
                for (Window window : Window.getWindows())
                {
                    // Modal dialogs block the thread that opened them, so they are answered from
                    // this separate thread.
                    if (window instanceof JDialog && window.isShowing() && answered.add(window))
                    {
                        dialogs.add(((JDialog) window).getTitle());
                        // Filling the field and clicking touch Swing components, so both are
                        // queued on the event thread.
                        SwingUtilities.invokeLater(() -> answer((JDialog) window).doClick());
                    }
                }
                try
                {
                    Thread.sleep(200);
                } catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        // A daemon thread, so the endless loop does not keep the JVM alive after the tests.
        user.setDaemon(true);
        user.start();
    }

    /**
     * Searches the component tree depth-first. It sets each password field to PIN along the way
     * and returns the last button whose text is the look and feel's OK label, or null.
     */
    private static JButton answer(Container container)
    {
        JButton ok = null;
        for (Component c : container.getComponents())
        {
            if (c instanceof JPasswordField)
                ((JPasswordField) c).setText(PIN);
            // Matches the look and feel's OK text rather than a fixed word.
            if (c instanceof JButton && UIManager.getString("OptionPane.okButtonText").equals(((JButton) c).getText()))
                ok = (JButton) c;
            else if (c instanceof Container)
            {
                // A match found deeper replaces an earlier one, so the last OK in component order
                // wins.
                JButton inner = answer((Container) c);
                if (inner != null)
                    ok = inner;
            }
        }
        return ok;
    }

    @Before
    public void forget()
    {
        dialogs.clear();
    }

    @Test
    public void signUsesTheTokenThatThePinOpens() throws Exception
    {
        ArrayList<File> dlls = toolkit.getProviderDLLs();
        // An empty list means Path holds no driver, so the token setup did not run.
        assertFalse("no driver in Path: run under stubs/token.sh", dlls.isEmpty());
        Document doc = toolkit.createDocument("<Order><Item>книга</Item></Order>");
        new GoApplet().sign(doc, PIN, dlls);
        assertTrue(ToolkitTest.validates(toolkit.xmlToText(doc.getDocumentElement())));
        // two keys are valid now, the third has expired
        assertEquals(Arrays.asList("Изберете"), dialogs);

        try
        {
            // A wrong PIN must end in the fixed message below and not sign.
            new GoApplet().sign(toolkit.createDocument("<Order/>"), "0000", dlls);
            fail("a wrong PIN signed");
        } catch (RuntimeException e)
        {
            assertEquals(" Не можах да подпиша. ", e.getMessage());
        }
    }

    @Test
    public void signButtonWritesTheSignedXmlIntoThePage() throws Exception
    {
        // System.out is swapped so that the '[page] ' lines PageHost prints for showDocument can
        // be read; finally restores it even if the click fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        PageHost host;
        try
        {
            // The PageHost constructor already calls init and start.
            host = new PageHost("stubs/desig.html");
            // The content pane's first component is taken to be the sign button.
            JButton button = (JButton) host.applet.getContentPane().getComponent(0);
            // invokeAndWait returns after the click handler ends; modal dialogs opened inside it
            // run their own event loop, which lets the answering thread's queued clicks through.
            SwingUtilities.invokeAndWait(() -> button.doClick());
        } finally
        {
            System.setOut(console);
        }
        // Here the PIN is asked for, unlike the direct sign call, before the key choice and a
        // final message.
        assertEquals(Arrays.asList("Парола?", "Изберете", "Успех"), dialogs);
        List<String> calls = new ArrayList<String>();
        // \S+ keeps the javascript: body up to the first blank.
        Matcher m = Pattern.compile("\\[page\\] javascript:(\\S+)").matcher(printed.toString("UTF-8"));
        while (m.find())
            calls.add(m.group(1));
        assertEquals(Arrays.asList("lockPage(true)", "lockPage(false)", "afterSigning(true)"), calls);

        // The applet writes the signed XML into the input whose id is 'signed'.
        String signed = ((HTMLInputElement) host.page.getElementById("signed")).getValue();
        assertTrue(ToolkitTest.validates(signed));
        Document doc = toolkit.createDocument(signed);
        assertEquals("Signatures", doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0).getParentNode().getLocalName());
    }
}
