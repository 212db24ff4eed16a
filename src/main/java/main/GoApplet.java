/*
 * Reads XML text from an input or textarea on the hosting web page, signs it with a smart-card key
 * reached through PKCS#11 driver libraries, and writes the signed text into another page element.
 * init() logs the environment, gathers the driver library list and the applet parameters, then
 * installs a button whose press runs the no-argument sign(). That method locks the page through a
 * JavaScript callback, reads and parses the XML, asks for the PIN and hands the document to
 * sign(Document, ...). sign(Document, ...) tries each driver in turn until one signs. The result
 * is then serialized and written back, and the page is unlocked and told whether it worked. The
 * fields carry state from one step to the next.
 */
package main;

import java.applet.Applet;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.security.auth.login.LoginException;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLTextAreaElement;

import sun.security.pkcs11.SunPKCS11;

import tools.toolkit;

/**
 * Acts as its own button listener, so actionPerformed is the only entry point to signing after
 * init() has run.
 */
public class GoApplet extends JApplet implements Serializable, ActionListener
{
  /**
   * Filled once in init() with one entry per AppletParams constant, the page value or the
   * constant's default, so later lookups by constant can only give null if the default itself is
   * null.
   */
  private HashMap<Object, String> paramList = new HashMap<Object, String>();
  private final JButton signBtn = new JButton();
  private String xml;
  private String signedXml;
  /**
   * The parsed root element; its owner document is what the signing routine modifies in place.
   */
  private Element xmlDocument;
  /**
   * Driver library files reported by toolkit in init(); an empty list makes every signing attempt
   * end in the final "could not sign" exception.
   */
  private ArrayList<File> dllList = new ArrayList<File>();
  
  /**
   * Reaches the page DOM by reflection through the Java Plug-in 2 bridge class, so the applet
   * compiles without that class; outside that plug-in both lookups fail with a RuntimeException.
   */
  private Element findHtmlElement(String id)
  {
    Class c;
    try
    {
      c = Class.forName("com.sun.java.browser.plugin2.DOM");
    } catch (ClassNotFoundException ex)
    {
      throw new RuntimeException(" load com.sun.java.browser.plugin2.DOM !? ", ex);
    }
    Method m;

    HTMLDocument html;
    try
    {
      m = c.getMethod("getDocument", Applet.class);
      // Static method, hence the null target; the applet itself identifies which page's document
      // to return.
      html = (HTMLDocument) m.invoke(null, this);
    } catch (Exception ex)
    {
      throw new RuntimeException(" com.sun.java.browser.plugin2.DOM.getDocument(applet) !? ", ex);
    }
    return html.getElementById(id);
  }

  /**
   * Only input and textarea elements are accepted; a missing id or any other element type aborts
   * signing with an exception that names the id.
   */
  private void readXmlItem()
  {
    Element e = findHtmlElement(paramList.get(AppletParams.htmlElementTextToReadId));
    if (e == null)
      throw new RuntimeException(" getElementById(ID)==null, ID='" + paramList.get(AppletParams.htmlElementTextToReadId) + "' !? ");
    if (e instanceof HTMLInputElement)
    {
      xml = ((HTMLInputElement) e).getValue();
      return;
    }
    if (e instanceof HTMLTextAreaElement)
    {
      xml = ((HTMLTextAreaElement) e).getValue();
      return;
    }
    throw new RuntimeException(" getElementById(ID) instanceof " + e.getClass().getName() + ", ID='" + paramList.get(AppletParams.htmlElementTextToReadId) + "' !? ");
  }

  /**
   * Mirror of readXmlItem for the target element, writing signedXml, which must already be set by
   * sign().
   */
  private void writeXmlItem()
  {
    Element e = findHtmlElement(paramList.get(AppletParams.htmlElementTextToWriteId));
    if (e == null)
      throw new RuntimeException(" getElementById(ID)==null, ID='" + paramList.get(AppletParams.htmlElementTextToWriteId) + "' !? ");
    if (e instanceof HTMLInputElement)
    {
      ((HTMLInputElement) e).setValue(signedXml);
      return;
    }
    if (e instanceof HTMLTextAreaElement)
    {
      ((HTMLTextAreaElement) e).setValue(signedXml);
      return;
    }
    throw new RuntimeException(" getElementById(ID) instanceof " + e.getClass().getName() + ", ID='" + paramList.get(AppletParams.htmlElementTextToWriteId) + "' !? ");
  }

  private void callJavascriptFunction(String functionName, boolean success)
  {
    try
    {
      // Calls the page function by navigating to a javascript: URL, so the function receives the
      // literal true or false; a null name still produces a URL, calling a function named "null".
      getAppletContext().showDocument(new URL("javascript:" + functionName + "(" + success + ")"));
    } catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns the typed text only when OK is pressed; Cancel or closing the window returns null,
   * which the caller treats as an error.
   */
  private String askForPassword(String message)
  {
    JLabel jl = new JLabel(message + " ");
    final JPasswordField jpf = new JPasswordField();
    jpf.setColumns(12);
    JPanel jpp = new JPanel(new GridBagLayout());
    jpp.add(jpf);

    JPanel jp = new JPanel(new GridBagLayout());
    jp.add(jl);
    jp.add(jpp);

    JOptionPane jop = new JOptionPane(jp, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, createImageIcon("folder.png", "folder"));
    JDialog dialog = jop.createDialog(signBtn, "Парола?");

    dialog.addComponentListener(new ComponentAdapter()
    {

      @Override
      public void componentShown(ComponentEvent e)
      {
        // Focus is requested after the dialog is shown and queued on the event thread so it lands
        // in the password field rather than on the option buttons.
        SwingUtilities.invokeLater(new Runnable()
        {

          @Override
          public void run()
          {
            jpf.requestFocusInWindow();
          }
        });
      }
    });

    // The dialog is modal, so this call blocks until the user closes it and the value can be read
    // on the next line.
    dialog.setVisible(true);

    Object selectedValue = jop.getValue();
    String password = null;
    /* closing the dialog leaves no Integer value */
    if (selectedValue instanceof Integer && (Integer) selectedValue == JOptionPane.OK_OPTION)
      password = new String(jpf.getPassword());
    dialog.dispose();
    return password;
  }

  private static ImageIcon createImageIcon(String imageName, String description)
  {
    try
    {
      // Icons are loaded from the img folder next to this class on the classpath; a missing
      // resource makes the stream null, which ImageIO rejects.
      return new ImageIcon(ImageIO.read(GoApplet.class.getResourceAsStream("img/" + imageName)), description);
    } catch (IOException ex)
    {
      throw new RuntimeException(" can't find icon = " + imageName, ex);
    }
  }

  /**
   * Runs on the event thread; every failure, including a cancelled PIN prompt, is caught, shown in
   * an error dialog and reported to the page as an unlock followed by a false result.
   */
  private void sign()
  {
    try
    {
      /*произвеждаме подписа*/
      callJavascriptFunction(paramList.get(AppletParams.jsFunctionLockUnlockPage), true);

      readXmlItem();
      xmlDocument = toolkit.textToXml(xml);
      // Applied to the parsed tree before signing, so the signature covers the document as altered
      // by this step.
      toolkit.fixId(xmlDocument);

      /*въвежда РАЗ НАЛЯГАНЕ НА БУТОНА пин кода веднъж*/
      String keyPass = askForPassword("Моля, въведете ПИН");
      if (keyPass == null)
        throw new RuntimeException(" pass==null ?! ");
      // Passes the owner document so the signature is added to the same tree that xmlDocument
      // belongs to and that is serialized below.
      sign(xmlDocument.getOwnerDocument(), keyPass, dllList);
      // Relocation uses the same xpath and namespace parameters that are also passed to the
      // signing routines.
      toolkit.move(xmlDocument, paramList.get(AppletParams.moveXpath), paramList.get(AppletParams.moveNS));

      signedXml = toolkit.xmlToText(xmlDocument);
      writeXmlItem();

      callJavascriptFunction(paramList.get(AppletParams.jsFunctionLockUnlockPage), false);

      JOptionPane.showMessageDialog(getContentPane(), "Подписването е успешно", "Успех", JOptionPane.INFORMATION_MESSAGE);

      callJavascriptFunction(paramList.get(AppletParams.jsFunctionSuccessFail), true);
      /*произвеждаме подписа*/

    } catch (Exception e)
    {
      // The stack trace goes to the plug-in console; the user sees only the exception message,
      // which may be null.
      e.printStackTrace(System.out);
      JOptionPane.showMessageDialog(getContentPane(), e.getMessage(), "Грешка", JOptionPane.ERROR_MESSAGE);
      callJavascriptFunction(paramList.get(AppletParams.jsFunctionLockUnlockPage), false);
      callJavascriptFunction(paramList.get(AppletParams.jsFunctionSuccessFail), false);
    }
  }

  /**
   * Looks the value up under the constant's toString() and falls back to its default only when the
   * page did not supply the parameter; an empty value is kept as given.
   */
  private String getParameter(AppletParams param)
  {
    String value = getParameter(param.toString());
    System.out.println("[debug] " + param.name() + " = nvl(" + value + ",'" + param.getDefaultValue() + "')");
    if (value == null)
      value = param.getDefaultValue();
    return value;
  }

  @Override
  public void init()
  {
    /*params*/

    System.out.println("---------------- context ----------------");
    System.out.println("[debug] document base       =" + getDocumentBase());
    System.out.println("[debug] code base           =" + getCodeBase());
    System.out.println("[debug] time                =" + System.currentTimeMillis());
    System.out.println("[debug] applet context      =" + getAppletContext());

    System.out.println("---------------- java    ----------------");
    System.out.println("[debug] java version        =" + System.getProperty("java.version"));
    System.out.println("[debug] java runtime        =" + System.getProperty("java.runtime.version"));
    System.out.println("[debug] java arch           =" + System.getProperty("sun.arch.data.model"));

    System.out.println("---------------- os      ----------------");
    System.out.println("[debug] os name             =" + System.getProperty("os.name"));
    System.out.println("[debug] os version          =" + System.getProperty("os.version"));
    System.out.println("[debug] os arch             =" + System.getProperty("os.arch"));

    // The pattern matches a version starting with 1. and not 1.8, for example 1.7.0_80 on a 64-bit
    // JVM, but not 1.8.0_40 or a 32-bit 1.7. It only warns; setup goes on.
    if (System.getProperty("java.version").matches("^1[.][^8].*") && System.getProperty("sun.arch.data.model").equals("64"))
    {
      JOptionPane.showMessageDialog(this, String.format("<html>Версията на java e %s.<br/>Архитектурата е 64 битова.<br/><br/><b>Предвид съществуващи грешки нея (JDK-7105065), моля да си инсталирате java със 32 битова архитектура.</b><br/>Или да вдигнете версията на 1.8.", System.getProperty("java.version")), "Проблем", JOptionPane.WARNING_MESSAGE);
    }
    // Replaces the empty list created at field initialization.
    dllList = toolkit.getProviderDLLs();

    System.out.println("[debug] driver dlls         =" + dllList);
    // Only a warning; the button is still installed and signing will fail later.
    if (dllList.isEmpty())
    {
      JOptionPane.showMessageDialog(this, "<html>Не е намерен подходящ .dll файл за smartcart-тата.<br/><br/><b>Моля уверете се, че пътя до такъв файл присъства в системната променлива path <br/>и този път не съдържа спецялни символи ~,#,(,) и т.н.</b>", "Проблем", JOptionPane.WARNING_MESSAGE);
    }
    System.out.println("---------------- params ----------------");
    // Reads every parameter eagerly so each value and its default appear in the debug log.
    for (AppletParams p : AppletParams.values())
    {
      paramList.put(p, getParameter(p));
    }
    System.out.println("----------------------------------------");

    /*params*/

    /* button */
    signBtn.setIcon(createImageIcon("sign.png", "sign"));
    signBtn.setRolloverIcon(createImageIcon("sign_hover.png", "sign_hover"));
    signBtn.setPressedIcon(createImageIcon("sign_pressed.png", "sign_pressed"));
    signBtn.setRolloverEnabled(true);
    // The action command set below is the one actionPerformed checks; without it a press would end
    // in the "actionCommand" exception.
    signBtn.addActionListener(this);
    signBtn.setActionCommand("sign");
    getContentPane().add(signBtn);
    /* button */
  }

  /**
   * Tries the drivers one after another until one of them signs the document.
   *
   * @param xml
   * @param pin
   * @param dllList
   * @throws Exception
   */
  public void sign(Document xml, String pin, ArrayList<File> dllList) throws Exception
  {
    boolean isSigned = false;
    for (File dll : dllList)
    {
      Provider provider = null;
      System.out.println("[debug] loading provider from dll = " + dll);
      try
      {
        // Each library gets its own provider, registered only for the length of this iteration and
        // removed before the next one, so providers never pile up across attempts.
        provider = toolkit.getPkcs11Provider(dll);
        Security.addProvider(provider);
      } catch (Exception e)
      { /* drivers not found, try another one */
        System.out.println("[debug] failed with dll = " + dll);
        System.out.println("-------------------------------------");
        e.printStackTrace(System.out);
        continue;
      }

      System.out.println("[debug] provider loaded " + provider);
      System.out.println("[debug] opening PKCS11 keystore with provider = " + provider);
      KeyStore keyStore;
      try
      {
        keyStore = KeyStore.getInstance("PKCS11", provider);
        // A null stream tells the PKCS#11 keystore to log in to the token with the PIN; a wrong
        // PIN fails here, and the provider is removed before the next library is tried.
        keyStore.load(null, pin.toCharArray());
      } catch (Exception e)
      { /* drivers found but program fails to login, usually wrong pin */
        System.out.println("[debug] failed with provider = " + provider);
        System.out.println("-------------------------------------");
        e.printStackTrace(System.out);
        Security.removeProvider(provider.getName());
        Throwable cause;
        // Walks to the innermost cause because the token's own error reason is usually wrapped
        // several levels deep.
        for (cause = e; cause.getCause() != null; cause = cause.getCause())
        {
        }
        System.out.printf("[debug] bottom clause = %s\n", cause.getMessage());
        continue;
      }
      System.out.println("[debug] keystore opened " + keyStore);
      Enumeration<String> en = keyStore.aliases();
      HashMap<String, PrivateKeyEntry> goodKeys = new HashMap<String, PrivateKeyEntry>();
      while (en.hasMoreElements())
      {
        String alias = en.nextElement();
        // A null protection parameter is passed, as the token session is already logged in by
        // load().
        Entry key = keyStore.getEntry(alias, null);
        System.out.printf("[debug] alias = %s, key = %s\n", alias, key.getClass().getSimpleName());
        if (!(key instanceof PrivateKeyEntry))
          continue; /* не интересува ни се */
        PrivateKeyEntry pke = (PrivateKeyEntry) key;
        X509Certificate x509 = (X509Certificate) pke.getCertificate();
        // Only certificates valid at this moment are kept, keyed by owner name, so two valid keys
        // with the same owner name collapse to the last one seen.
        if (x509.getNotBefore().getTime() <= System.currentTimeMillis() && x509.getNotAfter().getTime() >= System.currentTimeMillis())
          goodKeys.put(toolkit.getX509OwnerName(x509), pke);
      }

      System.out.printf("[debug] alias list = %s \n", goodKeys.keySet());
      String alias = null;
      Object[] possibilities = goodKeys.keySet().toArray();
      // The chooser appears only with two or more candidates; a cancelled chooser returns null,
      // which then falls back to the first candidate below.
      if (goodKeys.size() > 1)
      {
        alias = (String) JOptionPane.showInputDialog(this, "Има няколко подходящи ключа.\n" + "Моля изберете един.", "Изберете", JOptionPane.PLAIN_MESSAGE, createImageIcon("key.png", "sign"), possibilities, possibilities[0]);
      }
      if (alias == null && possibilities.length > 0)
      {
        alias = (String) possibilities[0];
      }
      if (alias != null)
      {
        PrivateKeyEntry pke = goodKeys.get(alias);

        try
        {
          System.out.println("[debug] hades=?="+paramList.get(AppletParams.signatureType));
          
          // Any signatureType other than "hades", null included, takes the desig branch.
          if ("hades".equals(paramList.get(AppletParams.signatureType)))
          {
            System.out.printf("[debug] 'hades' signing timestamp from '%s'\n", paramList.get(AppletParams.timestampURL));
            toolkit.hades(pke, xml, paramList.get(AppletParams.timestampURL), paramList.get(AppletParams.moveXpath), paramList.get(AppletParams.moveNS));
          } else
          {
            System.out.printf("[debug] 'desig' signing \n");
            toolkit.desig(pke, xml, paramList.get(AppletParams.moveXpath), paramList.get(AppletParams.moveNS));
          }
          // Reached only if the signing call returned without throwing; the logout and provider
          // removal below still run before the loop breaks.
          isSigned = true;
        } catch (Exception e)
        { /* signing failed, 'isSigned' stays false */
          System.out.println(" -------------- error --------------");
          e.printStackTrace(System.out);
          System.out.println("\n -----------------------------------\n");
        }
      }
      try
      {
        ((SunPKCS11) provider).logout(); // close the token session before the provider is removed
      } catch (LoginException ex)
      {
        System.out.println(" -------------- experted error --------------");
        ex.printStackTrace(System.out);
      }
      System.out.println("[debug] unload provider(dll = " + dll + ")");
      System.out.println("-------------------------------------\n");
      Security.removeProvider(provider.getName());
      if (isSigned)
        break;
    }
    // Thrown when the list was empty or every library failed to load, log in, offer a valid key or
    // sign; the no-argument sign() turns it into the error dialog.
    if (!isSigned)
    { /* no driver produced a signature */
      throw new RuntimeException(" Не можах да подпиша. ");
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Any other command throws, since the sign button is the only component that registers this
    // listener.
    if ("sign".equals(e.getActionCommand()))
    {
      sign();
      return;
    }
    throw new RuntimeException(" actionCommand = " + e.getActionCommand() + " !? ");
  }
}
