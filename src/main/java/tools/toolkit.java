/*
 * Produces enveloped XML signatures with a keystore or PKCS#11 private key. hades builds an XAdES
 * signature whose SignedProperties are signed by id and then extends it with a timestamp, while
 * desig signs the whole document with no extra properties. Both find the signature's parent with
 * xpathElement, mark id attributes with fixId, and rely on createDocument for namespace-aware
 * parsing of generated fragments. Other helpers find PKCS#11 driver DLLs on the system path, build
 * SunPKCS11 providers for them, format times, fingerprint certificates and convert between DOM and
 * text. The only mutable shared state is the DLL name pattern cached lazily in fileNamePattern.
 */
package tools;

import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;
import com.brivanex.base64.BASE64Encoder;
import com.brivanex.timestamp.TimeStampFactory;
import com.brivanex.timestamp.Timestamp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;


public class toolkit {

    /**
     * namespace контекст за xpath, попълван от списък prefix=uri.
     */
    static class MyNamespaceContext implements NamespaceContext {

        /**
         * Two maps kept in step by register: prefix to URI for resolving XPath prefixes, and URI
         * back to prefix. Registering a second prefix for the same URI makes getPrefix return the
         * latest one.
         */
        protected HashMap<String, String> p2n = new HashMap<String, String>();
        protected HashMap<String, String> n2p = new HashMap<String, String>();

        /**
         * @param prefix
         * @param namespaceURI
         */
        public void register(String prefix, String namespaceURI) {
            p2n.put(prefix, namespaceURI);
            n2p.put(namespaceURI, prefix);
        }

        /**
         * @see NamespaceContext#getNamespaceURI(String)
         */
        public String getNamespaceURI(String prefix) {
            return p2n.get(prefix);
        }

        /**
         * @see NamespaceContext#getPrefix(String)
         */
        public String getPrefix(String namespaceURI) {
            return n2p.get(namespaceURI);
        }

        /**
         * @see NamespaceContext#getPrefixes(String)
         */
        public Iterator getPrefixes(String namespaceURI) {
            return p2n.keySet().iterator();
        }


    }

    /**
     * извежда грешките от парсване и трансформация в System.err.
     */
    static class MyErrorHandler implements ErrorHandler, ErrorListener{

        /**
         * Each handler method only prints the exception and does not rethrow it, so whether
         * processing stops is left to the parser or transformer.
         */
        public void fatalError(SAXParseException e) throws SAXException {
            System.err.println(e.toString());
        }

        public void error(SAXParseException e) throws SAXException {
            System.err.println(e.toString());
        }

        public void warning(SAXParseException e) throws SAXException {
            System.err.println(e.toString());
        }

        public void warning(TransformerException e) throws TransformerException {
            System.err.println(e.toString());
        }

        public void error(TransformerException e) throws TransformerException {
            System.err.println(e.toString());
        }

        public void fatalError(TransformerException e) throws TransformerException {
             System.err.println(e.toString());
        }
    }

    /**
     * Used by now() for local date and time without a zone; the UTC offset is appended separately.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats a certificate's notBefore date in brackets for getX509OwnerName.
     */
    private static final SimpleDateFormat edf = new SimpleDateFormat("[yyyy-MM-dd]");
    /**
     * Attribute spellings that fixId treats as element IDs; only exact matches of these four are
     * marked.
     */
    private static final String[] ids = { "id", "Id", "iD", "ID" };
    /**
     * Built once by getDllFileNamePattern and reused by every later call.
     */
    private static String fileNamePattern = null;


    /**
     * @return pattern for known, crypto provider dll names.
     */
    public static String getDllFileNamePattern(){

        // само при първо извикване чета данните от файла с имената на драйверите,
        // и ги закачам в регулярен израз.
        if (fileNamePattern == null){

            // Reads dll.names.txt next to this class, one base name per line. Each line is
            // trimmed, lowercased and wrapped in its own group, so lines "abc" and "xyz" give
            // ((abc)|(xyz))[.]dll. Callers lowercase the file name before matching, which makes
            // the match case-insensitive.
            try (InputStream is = toolkit.class.getResourceAsStream("dll.names.txt")) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder sb =  new StringBuilder();
                String line = br.readLine();
                String delim = "(";
                while ( line != null ){
                    sb.append(delim);
                    sb.append("(").append(line.trim().toLowerCase()).append(")");
                    delim = "|";
                    line = br.readLine();
                }
                sb.append(")[.]dll");
                fileNamePattern = sb.toString();
            }
            catch (Exception ex) {
                // A missing resource or a read failure becomes an unchecked exception, and
                // fileNamePattern stays null, so the next call tries again.
                throw new RuntimeException(ex);
            }
        }
        return fileNamePattern;
    }
    

    /**
     * издирва крипто драйвери по пътеките описани в системната променлива Path.
     * @return намерените dll файлове
     */
    public static ArrayList<File> getProviderDLLs() {

        ArrayList<File> driverList = new ArrayList<File>();
        // Directories come from the Path environment variable, split on ';'. Missing entries and
        // plain files are skipped.
        String sysPath = System.getenv("Path");

        for (String d : sysPath.split(";")) {
            File dir = new File(d);

            if (!dir.exists()) {
                continue;
            }
            if (!dir.isDirectory()) {
                continue;
            }

            File[] myDll = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The pattern must match the whole lowercased file name, because
                    // String.matches requires a full match.
                    return name.toLowerCase().matches(toolkit.getDllFileNamePattern());
                }
            });
            // listFiles returns null for a directory that cannot be read; such entries are
            // skipped.
            if (myDll == null) {                                                            // папката не се чете
                continue;
            }

            // пропуска пътища, съдържащи скоби или '~'.
            for (File dll : myDll) {
                if (dll.exists() && !dll.toString().contains("(") && !dll.toString().contains(")") && !dll.toString().contains("~")) {
                    driverList.add(dll);
                }
            }
        }
        return driverList;
    }

    /**
     * създава PKCS#11 провайдер за зададения драйвер.
     *
     * @param dll -> път до файла с драйвера
     * @return провайдер от типа PKCS#11
     */
    public static Provider getPkcs11Provider(File dll) throws IOException {
        // Builds SunPKCS11 configuration text that uses the file name as provider name and the
        // canonical path as library. The leading "--" tells configure that the argument is inline
        // configuration rather than a file name.
        String config = String.format("name = %s\nlibrary = %s\n", dll.getName(), dll.getCanonicalPath());
        return Security.getProvider("SunPKCS11").configure("--" + config);
    }

    
    /**
     * маркира рекурсивно атрибутите id/Id/iD/ID като xml.id, за да се откриват
     * елементите по URI референции при подписа.
     * @param current
     */
    public static void fixId(Node current) {

        // Marks each present spelling by name and by attribute node, so the element is reachable
        // through getElementById and through "#value" same-document references. Elements without
        // these attributes are left unchanged.
        if (current instanceof Element) {
            Element e = (Element) current;
            for (String id : ids) {
                if (e.hasAttribute(id)) {
                    System.out.println("[debug] fixing xml.id problem for node :" + e + " / " + id + "=" + e.getAttribute(id));
                    e.setIdAttribute(id, true);
                    Attr idAttr = e.getAttributeNode(id);
                    e.setIdAttributeNode(idAttr, true);
                }
            }
        }
        // Recurses depth-first through every child node, so passing a Document or any element
        // covers its whole subtree.
        for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
            fixId(n);
        }
    }


    /**
     * връща оформени данни за времето сега във формат : "yyyy-MM-dd'T'HH:mm:ss+HH:MM"
     * @return
     */
    public static String now() {
        StringBuilder sb = new StringBuilder();
        Date date = new Date();
        sb.append(sdf.format(date));

        TimeZone tz = TimeZone.getDefault();
        // The offset in milliseconds for this exact instant, so daylight saving time is included.
        long offset = tz.getOffset(date.getTime());

        // The sign chooses the separator, and a zero offset prints "+", giving +00:00.
        switch ((int) Math.signum(offset)) {
            case -1:
                sb.append("-");
                break;
            case 0:
            case +1:
                sb.append("+");
                break;
            default:
                throw new RuntimeException(" oops! ");
        }

        offset = Math.abs(offset);
        // Converts milliseconds to minutes, then splits them into hours and minutes. For example,
        // 19800000 ms becomes 330 minutes and then "05:30", and -18000000 ms gives "-05:00".
        offset = offset / 1000 / 60;
        int hh = (int) offset / 60;
        int mm = (int) offset % 60;
        sb.append(String.format("%02d", hh));
        sb.append(":");
        sb.append(String.format("%02d", mm));
        return sb.toString();
    }

     /**
     * @param privateKey -> физическото лице, с електронен подпис
     * @param xml -> xml, документа, дето ще се подписва
     * @param timestampUrl достъп до услуга от тип "time stamp autority".
     * @param xpathString posoka, kude naga da zakachime signature-ta
     * @param nsList - namespace-ite na taga. spisyk po vida "v=http://ns.example/v2,a=http://ns.example/v1"
     * @throws Exception
     */
    public static void hades(KeyStore.PrivateKeyEntry privateKey, Document xml, String timestampUrl, String xpathString, String nsList) throws Exception {

        // The root element is the fallback parent when the XPath finds nothing or throws. Failures
        // are printed, not rethrown.
        Element parent = xml.getDocumentElement();
        try {
            parent = toolkit.xpathElement(xml.getDocumentElement(), xpathString, nsList);
            if (parent == null) {
                parent = xml.getDocumentElement();                                          // xpath-ът не откри елемент
            }
        }
        catch(Exception e){
            System.out.printf("[debug] !!! parent tag for signature not found, xpathString=%s, nsList=%s\n, errorMessage=%s",xpathString, nsList, e.getMessage());
            e.printStackTrace(System.out);
        }
        // Marks the existing IDs before signing so that same-document references into the input
        // can resolve.
        toolkit.fixId(xml.getDocumentElement());

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        KeyInfoFactory kif = fac.getKeyInfoFactory();

        String signatureId = "id.signature";
        String signedPropertiesId = "id.signedProperties";
        String signatureValueId = "id.signatureValue";

        X509Certificate cert = (X509Certificate) privateKey.getCertificate();               // сертификата на физическото лице.
        List<Reference> references = new ArrayList();                                       // входящи обекти, които подлежат на подпис

        // The empty URI covers the whole document, and the enveloped-signature transform removes
        // the signature itself before the SHA-256 digest is taken.
        references.add(                                                                     // телото на документа.
                fac.newReference("",
                fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),       // дайджеста.
                Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",  // трансформация на данните при подписа
                (TransformParameterSpec) null)), null, null));

        // Digests the SignedProperties element by its Id. That element sits inside the ds:Object
        // added below and enters the document only during sign, which is why the context uses
        // URIDereferencerV3.
        references.add(             // qualifying property
                fac.newReference("#" + signedPropertiesId, fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null)));


        // опции на подписа и кои данни ще бъдат подлежащи на подпис.
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), // методът за подписа
                references);                                                                // само обектите, които подлежат да бъдат подписани


        // информация за това кой е физическото лице.
        List<X509Certificate> x509Content = new ArrayList();                                // обект от тип <ds:X509Data
        x509Content.add(cert);
        // KeyInfo carries only the signer's certificate.
        X509Data xd = kif.newX509Data(x509Content);
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));


        // изкарва qp

        Document qpDoc = createDocument(new StringBuilder()
                .append("<xades:QualifyingProperties Target='#").append(signatureId).append("' xmlns:xades='http://uri.etsi.org/01903/v1.3.2#' xmlns:ds='http://www.w3.org/2000/09/xmldsig#'>")
                .append("<xades:SignedProperties Id='").append(signedPropertiesId).append("'>")
                .append("<xades:SignedSignatureProperties>")
                .append("<xades:SigningTime>").append(now()).append("</xades:SigningTime>")
                .append("<xades:SigningCertificate>")
                .append("<xades:Cert>")
                .append("<xades:CertDigest>")
                .append("<ds:DigestMethod Algorithm='http://www.w3.org/2000/09/xmldsig#sha1'/>")
                .append("<ds:DigestValue>").append(toolkit.sha1(cert)).append("</ds:DigestValue>")
                .append("</xades:CertDigest>")
                .append("<xades:IssuerSerial>")
                .append("<ds:X509IssuerName>").append(cert.getIssuerX500Principal().getName().replace("&", "&amp;").replace("<", "&lt;")).append("</ds:X509IssuerName>")
                .append("<ds:X509SerialNumber>").append(cert.getSerialNumber().toString()).append("</ds:X509SerialNumber>")
                .append("</xades:IssuerSerial>")
                .append("</xades:Cert>")
                .append("</xades:SigningCertificate>")
                .append("</xades:SignedSignatureProperties>")
                .append("</xades:SignedProperties>")
                .append("</xades:QualifyingProperties>")
                .toString());

        // The parsed qualifying properties point back at the signature through
        // Target='#id.signature'. They record the signing time from now() and identify the
        // certificate by its SHA-1 DER digest, issuer name and serial number. The issuer name has
        // '&' escaped before '<', so "A&B<C" becomes "A&amp;B&lt;C" without double escaping. The
        // element is wrapped as the signature's single ds:Object.
        XMLObject qualPropsObject = fac.newXMLObject(Collections.singletonList(
                new DOMStructure(qpDoc.getDocumentElement())), null, null, null);

        // The marking is repeated here, and the dereferencer repeats it once more at sign time,
        // after the object has been inserted.
        toolkit.fixId(xml.getDocumentElement());

        // The signature is appended as a child of parent, and generated XML Signature elements use
        // the ds prefix.
        DOMSignContext dsc = new DOMSignContext(privateKey.getPrivateKey(), parent);        // само инициализация на обектите
        dsc.setURIDereferencer(new URIDereferencerV3());
        dsc.setDefaultNamespacePrefix("ds");

        System.out.println("[debug] getURIDereferencer = " + dsc.getURIDereferencer() );
        // These ids become the Signature Id that QualifyingProperties targets and the
        // SignatureValue Id.
        XMLSignature signature = fac.newXMLSignature(si, ki,
                Collections.singletonList(qualPropsObject), signatureId, signatureValueId);

        // sign resolves both references, signs SignedInfo and inserts ds:Signature. The
        // SignatureValue that requestTimestamp needs exists only after this call.
        signature.sign(dsc);                                                                // ..операцията подпис


        // UnsignedProperties carries a timestamp over the canonicalized SignatureValue. It is
        // added after signing, and no reference covers it.
        Document upDoc = createDocument(new StringBuilder()
                .append("<xades:UnsignedProperties xmlns:xades='http://uri.etsi.org/01903/v1.3.2#'>")
                .append("<xades:UnsignedSignatureProperties>")
                .append("<xades:SignatureTimeStamp>")
                .append("<ds:CanonicalizationMethod Algorithm='http://www.w3.org/2001/10/xml-exc-c14n#' xmlns:ds='http://www.w3.org/2000/09/xmldsig#'/>")
                .append("<xades:EncapsulatedTimeStamp>")
                .append(requestTimestamp(xml, timestampUrl))
                .append("</xades:EncapsulatedTimeStamp>")
                .append("</xades:SignatureTimeStamp>")
                .append("</xades:UnsignedSignatureProperties>")
                .append("</xades:UnsignedProperties>")
                .toString());

        toolkit.fixId(upDoc.getDocumentElement());

        // Takes the first QualifyingProperties in document order. That is the one just created
        // unless the document already held another.
        Element qp = (Element) xml.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#",
                "QualifyingProperties").item(0);

        // The fragment is cloned and adopted into the signed document before appending, because a
        // node owned by upDoc cannot be appended here directly.
        qp.appendChild(xml.adoptNode(upDoc.getDocumentElement().cloneNode(true)));
    }

    
    /**
     * същата идея като {@link #hades(KeyStore.PrivateKeyEntry, Document, String, String, String) }, но без xades свойства и времеви печат.
     */
    public static void desig(KeyStore.PrivateKeyEntry privateKey, Document xml,  String xpathString, String nsList) throws Exception {

        // Uses the same parent lookup and root fallback as hades.
        Element parent = xml.getDocumentElement();
        try {
            parent = toolkit.xpathElement(xml.getDocumentElement(), xpathString, nsList);
            if (parent == null) {
                parent = xml.getDocumentElement();                                          // xpath-ът не откри елемент
            }
        }
        catch(Exception e){
            System.out.printf("[debug] !!! parent tag for signature not found, xpathString=%s, nsList=%s\n, errorMessage=%s",xpathString, nsList, e.getMessage());
            e.printStackTrace(System.out);
        }

        toolkit.fixId(xml.getDocumentElement());

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        X509Certificate cert = (X509Certificate) privateKey.getCertificate();

        List<Reference> references = new ArrayList();

        // A single reference covers the whole document with the enveloped transform. No ds:Object,
        // ids or timestamp are added, and the context keeps the default dereferencer.
        references.add(fac.newReference("",
                fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),
                Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                (TransformParameterSpec) null)), null, null));

        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                references);

        List<X509Certificate> x509Content = new ArrayList();
        x509Content.add(cert);
        X509Data xd = kif.newX509Data(x509Content);
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
        DOMSignContext dsc = new DOMSignContext(privateKey.getPrivateKey(), parent);
        XMLSignature signature = fac.newXMLSignature(si, ki);
        signature.sign(dsc);
    }

    
    /**
     * иска времеви печат за първия SignatureValue елемент от услугата на timestampUrl.
     *
     * @param doc
     * @param timestampUrl
     * @return кодирания времеви печат
     */
    private static String requestTimestamp(Document doc, String timestampUrl) {
        // Only the first SignatureValue in document order is timestamped. With none present the
        // method throws, so it must run after signing.
        NodeList sigValues = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
        if (sigValues != null && sigValues.getLength() >= 1) {
            try {
                Canonicalizer c14n = Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#");
                ByteArrayOutputStream c14nOut = new ByteArrayOutputStream();
                // Exclusive canonicalization of that element matches the CanonicalizationMethod
                // declared in SignatureTimeStamp, and gives the bytes sent to the service.
                c14n.canonicalizeSubtree(sigValues.item(0), c14nOut);
                byte[] signatureValue = c14nOut.toByteArray();
                Timestamp timestamp = TimeStampFactory.getTimeStamp(signatureValue, timestampUrl);
                // The encoded token becomes the text of EncapsulatedTimeStamp.
                return timestamp.getBytesEncoded();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            throw new RuntimeException("<SignatureValue> xml nodes was not found");
        }
    }


    /**
     * SHA-1 отпечатък на DER кодирания сертификат, в base64.
     *
     * @param cert
     * @return
     */
    public static String sha1(Certificate cert) {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            // The digest is taken over the certificate's DER encoding, which matches the sha1
            // DigestMethod written in CertDigest.
            byte[] digest = md.digest();
            return new BASE64Encoder().encode(digest);
        } catch (Exception e) {
            throw new RuntimeException(" fail to create x509 fingerprint ", e);
        }
    }


    /**
     * преобразува xml елемент в текст.
     *
     * @param elem
     * @return
     */
    public static String xmlToText(Element elem) {
        try {
            StringWriter sw = new StringWriter();
            // The default transformer copies the element subtree unchanged and serializes it as
            // UTF-8 text.
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            tf.transform(new DOMSource(elem), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            throw new RuntimeException(" Не мога да преобразувам xml-обект до текст ", e);
        }
    }


    /**
     * Преобразува xml текст в елемент.
     *
     * @param text
     * @return
     */
    public static Element textToXml(String text) {
        try {
            // Parsing goes through createDocument, so the same namespace and entity settings
            // apply.
            return toolkit.createDocument(text).getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException(" Не мога да преобразувам текст до xml-обект ", e);
        }
    }


    /**
     * връща ifnull, ако test е null, иначе test.
     *
     * @param test
     * @param ifnull
     * @return
     */
    public static String nvl(String test, String ifnull) {
        return test == null ? ifnull : test;
    }


    /**
     * затваря обектите, като пропуска null и само отпечатва грешките.
     *
     * @param objs
     */
    public static void close(Object... objs) {
        // Nulls are skipped, and a failure on one object is printed as a warning before the loop
        // moves on to the next.
        for (Object obj : objs) {
            if (obj != null) {
                try {
                    if (obj instanceof OutputStream) {
                        ((OutputStream) obj).close();
                    } else if (obj instanceof InputStream) {
                        ((InputStream) obj).close();
                    } else if (obj instanceof ResultSet) {
                        ((ResultSet) obj).close();
                    } else if (obj instanceof Statement) {
                        ((Statement) obj).close();
                    } else {
                        // Other types are closed through a public no-argument close method found
                        // by reflection. When there is none, getMethod throws and the warning is
                        // printed.
                        Method m = obj.getClass().getMethod("close");
                        if (m != null) {
                            m.invoke(obj);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("WARN: " + e.getMessage());
                }
            }
        }
    }


    /**
     * търси елемент по xpath израз.
     *
     * @param n
     * @param xpathString
     * @param nsList -> списък от двойки prefix=uri, разделени със запетаи. например : d=http://www.w3.org/2000/09/xmldsig#
     * @return
     */
    public static Element xpathElement(Node n, String xpathString, String nsList) {

        String[] nsArr;
        String[] pair;
        XPath xpath = XPathFactory.newInstance().newXPath();
        MyNamespaceContext namespaceContext = new MyNamespaceContext();
        if (nsList != null && nsList.length() > 0) {
            nsArr = nsList.split(",");
            for (String s : nsArr) {
                pair = s.split("=");
                namespaceContext.register(pair[0], pair[1].replaceAll("(^('|'))|(('|')$)",""));
            }
        }

        xpath.setNamespaceContext(namespaceContext);
        XPathExpression expr;

        try {
            expr = xpath.compile(xpathString);
        } catch (XPathExpressionException ex) {
            throw new RuntimeException(" str(" + xpathString + ") is not correct xpath", ex);
        }

        try {
            // NODE evaluation returns the first match in document order, or null when nothing
            // matches; hades and desig treat null as not found.
            Node found = (Node) expr.evaluate(n, XPathConstants.NODE);
            // "/" избира самия документ, а подписът се поставя в коренния му елемент.
            return found instanceof Document ? ((Document) found).getDocumentElement() : (Element) found;
        } catch (XPathExpressionException ex) {
            throw new RuntimeException(" can't evaluate str(" + xpathString + ") is not correct xpath", ex);
        }
    }

    /**
     * при намиране на зададения елемент, премества сигнатурата в него.
     *
     * @param signedXml
     *
     * @param xpathString
     * @param nsList
     *
     * example : #move("<e xmlns='ns:0'><a xmlns='ns:a'/><b xmlns='ns:b'/></e>","./a:a/b:b", "a=ns:a,b=ns:b")
     */
    public static void move(Element signedXml, String xpathString, String nsList) {

        // Without an XPath there is no target, so the document is left unchanged. A null namespace
        // list just means no prefixes.
        if (xpathString == null) {
            return;
        }
        if (nsList == null) {
            nsList = "";
        }

        // Only a ds:Signature that is a direct child of signedXml is moved, and the target is also
        // resolved relative to signedXml.
        Element signature = xpathElement(signedXml, "./d:Signature", "d=http://www.w3.org/2000/09/xmldsig#");
        Element parent = xpathElement(signedXml, xpathString, nsList);

        // If either lookup finds nothing, the document is not changed.
        if (signature != null && parent != null) {
            // изнасям подписния обект от xml
            signature.getParentNode().removeChild(signature);

            // Adoption lets the target belong to a different document; when both are in one
            // document it changes nothing.
            Node tmp = parent.getOwnerDocument().adoptNode(signature);

            // само закачам.
            parent.appendChild(tmp);
        }
    }


    /**
     * парсва xml документ.
     *
     * @param r
     * @return
     */
    public static Document createDocument(Reader r) {

        try {
            DocumentBuilderFactory builderfactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is also needed by getElementsByTagNameNS in hades and
            // requestTimestamp.
            builderfactory.setNamespaceAware(true); // used by xpath
            builderfactory.setIgnoringElementContentWhitespace(true);
            // без външни обекти и DTD (XXE)
            builderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = builderfactory.newDocumentBuilder();
            // Errors go to MyErrorHandler for printing, and anything the parser still throws is
            // wrapped as an unchecked exception.
            builder.setErrorHandler(new MyErrorHandler());
            return builder.parse(new InputSource(r));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * simple wrapper
     */
    public static Document createDocument(String str) {

        // Wraps the text in a reader for the Reader overload and closes the reader after parsing.
        StringReader sr = new StringReader(str);
        Document result = toolkit.createDocument(sr);
        sr.close();
        return result;
    }

    /**
     * връща CN от субекта на сертификата (или целия DN, ако няма CN),
     * следван от датата на издаване.
     * 
     * @param x509
     * @return
     */
    public static String getX509OwnerName(X509Certificate x509){
        String dn = x509.getSubjectDN().toString();
        // Takes the first CN= value up to a comma or plus sign. For example, "CN=Test User, O=Org"
        // gives "Test User", and the notBefore date is then appended as "[yyyy-MM-dd]".
        Matcher m = Pattern.compile("CN=[^,+]+").matcher(dn);
        if (m.find()){
            dn = m.group().replace("CN=", "");
        }
        return dn+edf.format(x509.getNotBefore());
    }
}
