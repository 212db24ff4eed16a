/*
 * Stand-in for the Java Plug-in's DOM bridge, which the browser gives to applets: the applet's page as
 * an org.w3c.dom.html.HTMLDocument. Here the page is the HTML file at the applet's document base,
 * parsed once per applet by nekohtml into Xerces' HTML DOM; a textarea's text is its value, as in a
 * browser.
 */
package com.sun.java.browser.plugin2;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DOM
{
    private static final Map<Applet, HTMLDocument> pages = new HashMap<Applet, HTMLDocument>();

    public static synchronized HTMLDocument getDocument(Applet applet) throws Exception
    {
        HTMLDocument page = pages.get(applet);
        if (page == null)
        {
            DOMParser parser = new DOMParser();
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", "org.apache.html.dom.HTMLDocumentImpl");
            parser.setProperty("http://cyberneko.org/html/properties/default-encoding", "UTF-8");
            parser.parse(applet.getDocumentBase().toString());
            page = (HTMLDocument) parser.getDocument();
            NodeList areas = page.getElementsByTagName("TEXTAREA");
            for (int i = 0; i < areas.getLength(); i++)
            {
                ((HTMLTextAreaElement) areas.item(i)).setValue(areas.item(i).getTextContent());
            }
            pages.put(applet, page);
        }
        return page;
    }
}
