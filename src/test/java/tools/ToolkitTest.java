package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ToolkitTest
{
    private static final String XML = "<r:Request xmlns:r='urn:request' xmlns:v='urn:signatures'>"
            + "<r:Name>Иван Петров</r:Name><v:Signatures/><v:Archive/></r:Request>";
    private static KeyStore.PrivateKeyEntry key;

    @Test
    public void desigSignsUnderTheElementThatTheXpathSelects() throws Exception
    {
        Document doc = toolkit.createDocument(XML);
        toolkit.desig(newKey(), doc, "./v:Signatures", "r='urn:request',v='urn:signatures'");
        assertEquals("Signatures", signatureParent(doc));
        assertTrue(validates(toolkit.xmlToText(doc.getDocumentElement())));
    }

    @Test
    public void moveTakesTheSignatureFromTheRootToTheXpathElement() throws Exception
    {
        Document doc = toolkit.createDocument(XML);
        // "/", the applet's default moveXpath, stands for the root element
        toolkit.desig(newKey(), doc, "/", "");
        assertEquals("Request", signatureParent(doc));
        toolkit.move(doc.getDocumentElement(), "/", "");
        assertEquals("Request", signatureParent(doc));

        toolkit.move(doc.getDocumentElement(), "./v:Archive", "v=urn:signatures");
        assertEquals("Archive", signatureParent(doc));
        assertTrue(validates(toolkit.xmlToText(doc.getDocumentElement())));
    }

    private static String signatureParent(Document doc)
    {
        return doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0).getParentNode().getLocalName();
    }

    /** A key with a self-signed certificate, made once by keytool. */
    public static synchronized KeyStore.PrivateKeyEntry newKey() throws Exception
    {
        if (key == null)
        {
            File file = File.createTempFile("signer", ".p12");
            file.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
                    "-storetype", "PKCS12", "-storepass", "secret", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Test Signer").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new FileInputStream(file), "secret".toCharArray());
            key = (KeyStore.PrivateKeyEntry) store.getEntry("signer", new KeyStore.PasswordProtection("secret".toCharArray()));
        }
        return key;
    }

    /** Validates the first signature of a signed XML text, as a relying party would, with the certificate of its KeyInfo. */
    public static boolean validates(String signedXml) throws Exception
    {
        Document doc = toolkit.createDocument(signedXml);
        String certificate = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
        Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
        context.setURIDereferencer(new URIDereferencerV3());
        // the signatures are rsa-sha1, which Java 17 refuses in its default secure validation
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }
}
