package com.brivanex.timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import com.brivanex.der.DerEncoder;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * Asks a Time Stamp Authority for an RFC 3161 timestamp of some data.
 */
public class TimeStampFactory
{
    private static final String DIGEST_ALGORITHM = "SHA-1";

    /**
     * @param data - the bytes to be timestamped; the TSA gets only their digest
     * @param url - the TSA's http address
     * @return the timestamp token of the TSA's reply
     */
    public static Timestamp getTimeStamp(byte[] data, String url) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        new TimeStampRequest(MessageDigest.getInstance(DIGEST_ALGORITHM).digest(data)).derEncode(request);

        byte[] reply = new HttpTimestamper(url).generateTimestamp(request.toByteArray());
        if (reply == null) {
            throw new IOException(" no timestamp reply, url = " + url);
        }

        // TimeStampResp ::= SEQUENCE { status PKIStatusInfo, timeStampToken TimeStampToken OPTIONAL }
        DerValue response = new DerValue(reply);
        DerValue statusInfo = response.data.getDerValue();
        int status = statusInfo.data.getInteger();
        // 0 granted, 1 grantedWithMods; anything else carries no token
        if (status != 0 && status != 1) {
            throw new IOException(" timestamp not granted, status = " + status + ", url = " + url);
        }
        return new Timestamp(response.data.getDerValue().toByteArray());
    }

    /**
     * TimeStampReq ::= SEQUENCE { version, messageImprint, certReq } with certReq true, so the token
     * carries the TSA's certificate.
     */
    private static class TimeStampRequest implements DerEncoder
    {
        private final byte[] digest;

        TimeStampRequest(byte[] digest) {
            this.digest = digest;
        }

        public void derEncode(OutputStream out) throws IOException {
            DerOutputStream messageImprint = new DerOutputStream();
            new AlgorithmId(AlgorithmId.SHA_oid).encode(messageImprint);
            messageImprint.putOctetString(digest);

            DerOutputStream request = new DerOutputStream();
            request.putInteger(1);
            request.write(DerValue.tag_Sequence, messageImprint);
            request.putBoolean(true);

            DerOutputStream sequence = new DerOutputStream();
            sequence.write(DerValue.tag_Sequence, request);
            out.write(sequence.toByteArray());
        }
    }
}
