package com.brivanex.pkcs7;

import java.io.IOException;

import sun.security.pkcs.SignerInfo;

/**
 * What the signer's signature covers: the DER encoding of the signer's authenticated attributes,
 * tagged as a SET OF, as it is signed.
 */
public class PKCS7SignedData
{
    private byte[] signedBytes;

    public PKCS7SignedData(SignerInfo signerInfo) throws IOException {
        signedBytes = signerInfo.getAuthenticatedAttributes().getDerEncoding();
    }

    public byte[] getSignedBytes() {
        return signedBytes;
    }
}
