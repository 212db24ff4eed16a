/*
 * Sends an RFC 3161 timestamp request to a Time Stamp Authority over plain HTTP and returns the
 * raw reply bytes. Each call opens its own POST connection to the URL given at construction. It
 * writes the request and reads the body only when the status is 200. Other statuses log the error
 * stream and yield null. Any exception is rethrown as a RuntimeException whose message names the
 * step that failed.
 */
package com.brivanex.timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tools.toolkit;

public class HttpTimestamper
{
    private static final String TS_QUERY_MIME_TYPE = "application/timestamp-query";
    private static final String TS_REPLY_MIME_TYPE = "application/timestamp-reply";

    /**
     * Connection and read timeout in milliseconds to be used for connecting
     * to the timestamping server
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    /**
     * Stored without checks, so a malformed URL fails only when generateTimestamp runs.
     */
    private String tsaUrl = null;

    public HttpTimestamper(String tsaUrl)
    {
        this.tsaUrl = tsaUrl;
    }

    /**
     * Connects to a Time Stamp Authority provider over HTTP according to RFC3161
     *
     * @param request - the request of the ts protocol, binary format
     * @return byte[] - the timestamp response as per RFC3161
     * @throws IOException
     */
    public byte[] generateTimestamp(byte[] request) throws IOException {
        HttpURLConnection connection = null;
        // Updated before each step so the catch block can report which stage failed.
        String errorMessage = "";
        byte[] result = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        ByteArrayOutputStream osError = null;
        try {
            errorMessage = " url string -> url object " + ", utl string = " + tsaUrl;
            URL urlObj = new URL(tsaUrl);
            errorMessage = " url protocol check" + ", utl string = " + tsaUrl;
            // Only the "http" scheme is accepted; https is rejected before any connection is made.
            if (!urlObj.getProtocol().equalsIgnoreCase("http")) {
                throw new RuntimeException(" url protocol = " + urlObj.getProtocol() + ", only 'http' is supported ");
            }
            errorMessage = " opening connection" + ", utl string = " + tsaUrl;
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", TS_QUERY_MIME_TYPE);
            // POST with doOutput is needed so the request bytes can be written as the body.
            connection.setRequestMethod("POST");
            connection.connect();
            errorMessage = " sending bytes ";
            OutputStream output = connection.getOutputStream();
            output.write(request);
            output.flush();
            output.close();
            // getResponseCode blocks until the server replies and is read again below from the
            // cached status.
            System.out.printf("\n url = %s, response code = %d, response message = %s\n"
                    , tsaUrl, connection.getResponseCode(), connection.getResponseMessage());
            // Only 200 yields a result; any other status leaves result null, and the method
            // returns it without throwing.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                errorMessage = " reading bytes ";
                is = connection.getInputStream();
                os = new ByteArrayOutputStream();

                int value;
                // Copies the reply one byte at a time until end of stream.
                while ((value = is.read()) != -1) {
                    os.write(value);
                }

                os.flush();

                result = os.toByteArray();
            } else {
                errorMessage = " reading error stream ";
                is = connection.getErrorStream();
                // getErrorStream may be null when the server sent no body, so nothing is logged
                // then.
                if (is != null) {
                    osError = new ByteArrayOutputStream();
                    int value;
                    while ((value = is.read()) != -1) {
                        osError.write(value);
                    }
                    osError.flush();

                    // Line breaks are stripped so the server's description prints on one line.
                    System.out.printf(" !!! url = %s, description = %s\n"
                            , tsaUrl, new String(osError.toByteArray()).replaceAll("\r|\n", ""));
                }
            }
        } catch (Exception e) {
            // Wraps every failure, including the protocol check above, so callers only see
            // RuntimeException.
            throw new RuntimeException(errorMessage, e);
        } finally {
            toolkit.close(is, os);
        }

        return result;
    }
}
