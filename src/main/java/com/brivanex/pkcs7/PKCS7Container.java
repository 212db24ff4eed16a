/*
 * Parses a PKCS#7 byte array once, at construction, with the JDK's internal PKCS7 class and keeps
 * the details of its single signer. Those are the signed data, the signature with its algorithm
 * names and the signer certificate. Callers then read them through getters, so any parse failure
 * surfaces from the constructor.
 */
package com.brivanex.pkcs7;

import java.io.IOException;
import java.security.cert.X509Certificate;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

// File: PKCS7Container.java
// Description: methods to work with a pkcs#7 container


/**
 * abstraction over PKCS7. No GUI code.
 */


public class PKCS7Container
{
    /**
     * Raw container bytes as given to the constructor, returned as is by getData.
     */
    private byte[]              data;

    private PKCS7   pkcs7Sun;

    private PKCS7SignedData      signedData;

    private PKCS7Signature           signature;

    private X509Certificate signerCert;


    // Constructor
    public PKCS7Container(byte[] data) throws Exception{
        this.data = data;
        init();
    }


    private void init() throws IOException
    {
        this.pkcs7Sun = new PKCS7(this.data);
        SignerInfo[] signerInfos =  pkcs7Sun.getSignerInfos();

        // Containers with more than one signer are rejected here rather than silently using the
        // first.
        if (signerInfos.length > 1)
        {
            throw new UnsupportedOperationException("Multiple signing is not yet implemented. Signers count is " + signerInfos.length);
        }

        SignerInfo signerInfo = signerInfos[0];

        this.signedData = new PKCS7SignedData(signerInfo);

        this.signature = new PKCS7Signature(signerInfo);

        // The certificate is looked up in the parsed container, so it must run after pkcs7Sun is
        // set.
        this.signerCert = signerInfo.getCertificate(pkcs7Sun);
    }






    public byte[] getData() {
        return data;
    }

    public PKCS7Signature getSignature() {
        return signature;
    }

    public PKCS7SignedData getSignedData() {
        return signedData;
    }

    public X509Certificate getSignerCert() {
        return signerCert;
    }
}
