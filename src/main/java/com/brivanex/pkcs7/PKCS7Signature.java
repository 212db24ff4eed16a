package com.brivanex.pkcs7;

import sun.security.pkcs.SignerInfo;

/**
 * A PKCS#7 signature contains a signed digest value,
 * along with a reference to the algorithms used to compute it.
 */
public class PKCS7Signature
{
    /**
     * Holds the signer's encrypted digest from SignerInfo. The two names are the toString() forms
     * of its algorithm identifiers.
     */
    private byte[] signatureValue;
    private String digestAlgorithmName;
    private String encryptionAlgorithmName;

    public PKCS7Signature(SignerInfo signerInfo) {
        signatureValue = signerInfo.getEncryptedDigest();
        digestAlgorithmName = signerInfo.getDigestAlgorithmId().toString();
        encryptionAlgorithmName = signerInfo.getDigestEncryptionAlgorithmId().toString();
    }


    public String getDigestAlgorithmName() {
        return digestAlgorithmName;
    }

    public String getEncryptionAlgorithmName() {
        return encryptionAlgorithmName;
    }

    /**
     * Returns the stored array itself, so changes made by callers reach this object.
     */
    public byte[] getSignatureBytes() {
        return signatureValue;
    }
}
