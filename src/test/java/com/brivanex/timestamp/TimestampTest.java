package com.brivanex.timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.brivanex.pkcs7.PKCS7Container;
import com.brivanex.pkcs7.PKCS7Signature;
import com.sun.net.httpserver.HttpServer;
import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;

import stubs.TimestampAuthority;
import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;
import tools.ToolkitTest;
import tools.toolkit;

public class TimestampTest
{
    /**
     * Shared by every test; port 0 lets the system pick a free port, which getUrl reports.
     */
    private static TimestampAuthority tsa;
    /**
     * Answers every request with status 503 and no body (length -1), so a client gets no timestamp
     * reply from it.
     */
    private static HttpServer refusing;

    @BeforeClass
    public static void start() throws Exception
    {
        tsa = new TimestampAuthority(0);
        // Port 0 again; the test builds the URL from getAddress().getPort() after start.
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
    }

    @AfterClass
    public static void stop()
    {
        // Only the refusing server is stopped here, since TimestampAuthority has no method to stop
        // its server.
        refusing.stop(0);
    }

    @Test
    public void hadesSignatureValidatesAndCarriesATimestampOfItsSignatureValue() throws Exception
    {
        // The Cyrillic buyer name sends non-ASCII text through signing, xmlToText and parsing
        // again.
        Document doc = toolkit.createDocument("<Invoice Id='invoice-7'><Buyer>Мария Георгиева</Buyer><Total>42.50</Total></Invoice>");
        // '/' with an empty namespace list is the form that ToolkitTest uses for the root element.
        toolkit.hades(ToolkitTest.newKey(), doc, tsa.getUrl(), "/", "");
        String signed = toolkit.xmlToText(doc.getDocumentElement());

        // validates parses the text again and uses the certificate in KeyInfo, so this checks the
        // serialised form, not the live DOM.
        assertTrue(ToolkitTest.validates(signed));
        Document parsed = toolkit.createDocument(signed);
        // Counts every ds:Reference in the document, so an extra or missing reference fails here.
        assertEquals(2, parsed.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").getLength());
        // the signing certificate's IssuerSerial names the issuer before the serial number
        Node issuer = parsed.getElementsByTagNameNS(XMLSignature.XMLNS, "X509IssuerName").item(0);
        // newKey returns the same cached entry, so this is the certificate that hades signed with;
        // getName gives the RFC 2253 form, which the text must match exactly.
        assertEquals(((X509Certificate) ToolkitTest.newKey().getCertificate()).getIssuerX500Principal().getName(), issuer.getTextContent());
        // getNextSibling requires that no whitespace text node lies between the two elements.
        assertEquals("X509SerialNumber", issuer.getNextSibling().getLocalName());

        // The MIME decoder skips line breaks that Base64 text in XML may carry.
        byte[] token = Base64.getMimeDecoder().decode(
                parsed.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(0).getTextContent());
        PKCS7Container container = new PKCS7Container(token);
        X509Certificate tsaCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(tsa.certificate));
        assertEquals(tsaCert, container.getSignerCert());
        PKCS7Signature signature = container.getSignature();
        // For a digest name such as 'SHA-256' and 'RSA', dropping the hyphen gives the JCA name
        // 'SHA256withRSA'.
        Signature verifier = Signature.getInstance(signature.getDigestAlgorithmName().replace("-", "") + "with" + signature.getEncryptionAlgorithmName());
        verifier.initVerify(tsaCert);
        // This verifies the TSA signature over the authenticated attributes only; openssl below
        // checks the imprint.
        verifier.update(container.getSignedData().getSignedBytes());
        assertTrue(verifier.verify(signature.getSignatureBytes()));

        // openssl checks the token's message imprint against the canonical SignatureValue
        ByteArrayOutputStream signatureValue = new ByteArrayOutputStream();
        // If hades timestamped any other bytes than the exclusive C14N of SignatureValue, the
        // imprint check below fails.
        Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#")
                .canonicalizeSubtree(parsed.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), signatureValue);
        File data = File.createTempFile("signature-value", ".c14n");
        File tokenFile = File.createTempFile("token", ".der");
        Files.write(data.toPath(), signatureValue.toByteArray());
        Files.write(tokenFile.toPath(), token);
        // -token_in reads the input as a bare token rather than a full TimeStampResp, and -CAfile
        // makes the self-signed TSA certificate the trust anchor.
        Process verify = new ProcessBuilder("openssl", "ts", "-verify", "-data", data.getPath(), "-in", tokenFile.getPath(), "-token_in",
                "-CAfile", tsa.certificate.getPath()).inheritIO().start();
        // openssl exits with 0 only when the check passes.
        assertEquals(0, verify.waitFor());
    }

    @Test
    public void containerRefusesSeveralSigners() throws Exception
    {
        // The signature bytes are a placeholder; the container only counts signers.
        SignerInfo signer = new SignerInfo(new X500Name("CN=Signer"), BigInteger.ONE, AlgorithmId.get("SHA-256"), AlgorithmId.get("RSA"), new byte[] { 1 });
        // The same SignerInfo twice gives a SignedData with two signers.
        PKCS7 twoSigners = new PKCS7(new AlgorithmId[] { AlgorithmId.get("SHA-256") }, new ContentInfo(new byte[] { 1 }),
                new X509Certificate[0], new SignerInfo[] { signer, signer });
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        twoSigners.encodeSignedData(der);
        try
        {
            new PKCS7Container(der.toByteArray());
            fail("two signers were read");
        } catch (UnsupportedOperationException e)
        {
            // Only the end of the message is fixed, and the message is passed in so that a failure
            // shows it.
            assertTrue(e.getMessage(), e.getMessage().endsWith("Signers count is 2"));
        }
    }

    @Test
    public void timestamperTakesOnlyHttpAndGivesNullOnARefusal() throws Exception
    {
        try
        {
            // No server is needed, because the URL must be refused by its protocol before any
            // connection.
            new HttpTimestamper("https://127.0.0.1/").generateTimestamp(new byte[] { 1 });
            fail("https was taken");
        } catch (RuntimeException e)
        {
            // The leading space is part of the message.
            assertTrue(e.getMessage(), e.getMessage().startsWith(" url protocol check"));
        }

        String url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        // A 503 gives null rather than an exception.
        assertNull(new HttpTimestamper(url).generateTimestamp(new byte[] { 1 }));
        try
        {
            // The null reply must become an IOException whose message is matched exactly.
            TimeStampFactory.getTimeStamp(new byte[] { 1 }, url);
            fail("a refused request gave a timestamp");
        } catch (Exception e)
        {
            assertEquals(" no timestamp reply, url = " + url, e.getMessage());
        }
    }
}
