/*
 * Tests toolkit's placing of signatures. desig puts the signature under the element its XPath
 * selects, or in the root when nothing is selected, and move takes it from the root to another
 * element. One test signs with the document node as the parent, so that URIDereferencerV3 must
 * resolve an Id there. newKey and validates are shared with the other test classes: one
 * keytool-made key for every signing, and validation of the first ds:Signature with its own
 * KeyInfo certificate.
 */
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
import java.util.Collections;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ToolkitTest
{
    /**
     * Has two possible signature parents in urn:signatures, Signatures and Archive, and a Cyrillic
     * name to exercise non-ASCII text.
     */
    private static final String XML = "<r:Request xmlns:r='urn:request' xmlns:v='urn:signatures'>"
            + "<r:Name>Иван Петров</r:Name><v:Signatures/><v:Archive/></r:Request>";
    /**
     * Cached by newKey, so all tests in the JVM sign with one key.
     */
    private static KeyStore.PrivateKeyEntry key;

    @Test
    public void desigSignsUnderTheElementThatTheXpathSelects() throws Exception
    {
        Document doc = toolkit.createDocument(XML);
        // The namespace list maps prefixes to URIs, separated by commas, here with quoted URIs.
        toolkit.desig(newKey(), doc, "./v:Signatures", "r='urn:request',v='urn:signatures'");
        assertEquals("Signatures", signatureParent(doc));
        assertTrue(validates(toolkit.xmlToText(doc.getDocumentElement())));

        // an xpath that selects nothing leaves the signature in the root element
        doc = toolkit.createDocument(XML);
        toolkit.desig(newKey(), doc, "./v:Missing", "v=urn:signatures");
        // Request is the root's local name, so the signature fell back to the root.
        assertEquals("Request", signatureParent(doc));
    }

    @Test
    public void dereferencerFindsIdsWhenTheDocumentIsTheSignatureParent() throws Exception
    {
        // an enveloping signature: the signature becomes the root of an empty document
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        Document doc = toolkit.createDocument("<Order Id='order-1'>книга</Order>");
        // The root is removed and wrapped in a ds:Object, leaving doc with no element, so the
        // signature becomes its root and carries the Id inside it.
        XMLObject object = fac.newXMLObject(Collections.singletonList(new DOMStructure(doc.removeChild(doc.getDocumentElement()))), null, null, null);
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(fac.newReference("#order-1", fac.newDigestMethod(DigestMethod.SHA256, null))));
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(newKey().getCertificate()))));
        // doc as the parent is the case under test: #order-1 must resolve although the parent is
        // the Document node and not an element.
        DOMSignContext dsc = new DOMSignContext(newKey().getPrivateKey(), doc);
        dsc.setURIDereferencer(new URIDereferencerV3());
        dsc.setDefaultNamespacePrefix("ds");
        fac.newXMLSignature(si, ki, Collections.singletonList(object), null, null).sign(dsc);
        // validates parses the text again, so the Id must also resolve in a fresh DOM.
        assertTrue(validates(toolkit.xmlToText(doc.getDocumentElement())));
    }

    @Test
    public void moveTakesTheSignatureFromTheRootToTheXpathElement() throws Exception
    {
        Document doc = toolkit.createDocument(XML);
        // "/", the applet's default moveXpath, stands for the root element
        toolkit.desig(newKey(), doc, "/", "");
        assertEquals("Request", signatureParent(doc));
        // Moving to '/' leaves the signature where it is.
        toolkit.move(doc.getDocumentElement(), "/", "");
        assertEquals("Request", signatureParent(doc));

        // This namespace list gives the URI without quotes.
        toolkit.move(doc.getDocumentElement(), "./v:Archive", "v=urn:signatures");
        assertEquals("Archive", signatureParent(doc));
        // The signature must still validate after the move.
        assertTrue(validates(toolkit.xmlToText(doc.getDocumentElement())));
    }

    /**
     * Gives the local name of the first ds:Signature's parent; with no signature, item(0) is null
     * and this throws NullPointerException.
     */
    private static String signatureParent(Document doc)
    {
        return doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0).getParentNode().getLocalName();
    }

    /** A key with a self-signed certificate, made once by keytool. */
    public static synchronized KeyStore.PrivateKeyEntry newKey() throws Exception
    {
        // The key is made once per JVM; synchronized so that two callers do not both run keytool.
        if (key == null)
        {
            File file = File.createTempFile("signer", ".p12");
            // The empty temp file is deleted so that keytool creates the keystore itself under the
            // unique name.
            file.delete();
            // Runs the running JDK's keytool; one password covers both the store and the key, and
            // the certificate is self-signed for CN=Test Signer.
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
        // The first ds:X509Certificate is taken as the signer's.
        String certificate = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
        Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // singletonKeySelector always returns this key, so only the embedded certificate's key is
        // checked and no trust chain is built.
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
        // The same dereferencer as in signing, so same-document Id references resolve in the
        // parsed DOM.
        context.setURIDereferencer(new URIDereferencerV3());
        // validate checks SignatureValue and every reference digest, and gives false for a
        // mismatch.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }
}
