package com.brivanex.base64;

import java.util.Base64;

/**
 * Base64 text of binary data, on one line.
 */
public class BASE64Encoder
{
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
