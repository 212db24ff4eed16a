package com.brivanex.timestamp;

import com.brivanex.base64.BASE64Encoder;
import com.brivanex.pkcs7.PKCS7Container;

/**
 * An RFC 3161 timestamp token: a PKCS#7 signed blob of the TSA.
 */
public class Timestamp
{
    private PKCS7Container token;

    public Timestamp(byte[] token) throws Exception {
        // reading the token refuses what is no single-signer PKCS#7
        this.token = new PKCS7Container(token);
    }

    /**
     * @return the Base64 of the token's DER
     */
    public String getBytesEncoded() {
        return new BASE64Encoder().encode(token.getData());
    }
}
