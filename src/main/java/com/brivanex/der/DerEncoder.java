/*
 * Contract for objects that write their own DER encoding to a stream.
 */
package com.brivanex.der;

import java.io.IOException;
import java.io.OutputStream;

public interface DerEncoder
{
    public void derEncode(OutputStream out) throws IOException;
}
