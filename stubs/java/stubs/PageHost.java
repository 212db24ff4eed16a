/*
 * Stand-in for the browser with the Java Plug-in, the applet's host. It reads an HTML page, creates
 * main.GoApplet, gives it the page's <param>s, the page as its document base and an applet context
 * whose showDocument prints each javascript: call, calls init() and start() and shows the applet in a
 * window; when the window closes it prints the values of the page's fields.
 * Usage: PageHost PAGE.html   (stubs/start.sh runs it)
 */
package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

import com.sun.java.browser.plugin2.DOM;

import main.GoApplet;

public class PageHost
{
    static
    {
        // the browser runs javascript: addresses; this JVM has to accept them as URLs
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler()
        {
            protected URLConnection openConnection(URL url)
            {
                throw new UnsupportedOperationException(url.toString());
            }
        });
    }

    public final GoApplet applet = new GoApplet();
    public final HTMLDocument page;
    private final Map<String, String> params = new HashMap<String, String>();

    public PageHost(String pageFile) throws Exception
    {
        URL base = new File(pageFile).getAbsoluteFile().toURI().toURL();
        Object stub = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getParameter":
                    return params.get(args[0]);
                case "getDocumentBase":
                case "getCodeBase":
                    return base;
                case "getAppletContext":
                    return proxy;
                case "isActive":
                    return true;
                case "showDocument":
                    System.out.println("[page] " + args[0]);
                    return null;
                case "toString":
                    return "page host of " + base;
                default:
                    return null;
            }
        });
        applet.setStub((AppletStub) stub);
        page = DOM.getDocument(applet);
        NodeList list = page.getElementsByTagName("PARAM");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element param = (Element) list.item(i);
            params.put(param.getAttribute("name"), param.getAttribute("value"));
        }
        applet.init();
        applet.start();
    }

    public static void main(String[] args) throws Exception
    {
        PageHost host = new PageHost(args[0]);
        Element tag = (Element) host.page.getElementsByTagName("APPLET").item(0);
        JFrame frame = new JFrame(args[0]);
        frame.add(host.applet);
        frame.setSize(Integer.parseInt(tag.getAttribute("width")) + 40, Integer.parseInt(tag.getAttribute("height")) + 60);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                for (String tagName : new String[] { "INPUT", "TEXTAREA" })
                {
                    NodeList fields = host.page.getElementsByTagName(tagName);
                    for (int i = 0; i < fields.getLength(); i++)
                    {
                        Element field = (Element) fields.item(i);
                        System.out.println("[page] " + field.getAttribute("id") + " = " + field.getAttribute("value"));
                    }
                }
            }
        });
        frame.setVisible(true);
    }
}
