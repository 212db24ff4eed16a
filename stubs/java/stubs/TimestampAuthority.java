/*
 * Stand-in for a public timestamp authority (RFC 3161 over HTTP), which these machines can't reach.
 * On 127.0.0.1, at the port given (0: any free one), it answers each POSTed query with the reply of
 * `openssl ts -reply`, signed with a TSA key and certificate (extendedKeyUsage critical timeStamping)
 * that it makes with openssl when it starts. What openssl can't answer gets a 400 reply.
 * Usage: TimestampAuthority PORT   (stubs/start.sh runs it on 8318)
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimestampAuthority
{
    private final File dir = Files.createTempDirectory("tsa").toFile();
    public final File certificate = new File(dir, "tsa.crt");
    private final HttpServer server;

    public TimestampAuthority(int port) throws Exception
    {
        Files.writeString(new File(dir, "serial").toPath(), "01\n");
        Files.writeString(new File(dir, "tsa.cnf").toPath(), "[ tsa ]\ndefault_tsa = tsa1\n[ tsa1 ]\nserial = " + dir + "/serial\n"
                + "signer_digest = sha256\ndefault_policy = 1.2.3.4.1\ndigests = sha1, sha256\ness_cert_id_alg = sha1\n");
        // The certificate is self-signed and made anew at each start, so it chains to no public
        // root, unlike a public authority's certificate.
        if (!openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "tsa.key", "-out", "tsa.crt", "-days", "365",
                "-subj", "/CN=Timestamp stand-in", "-addext", "extendedKeyUsage=critical,timeStamping"))
            throw new IOException("openssl could not make the TSA certificate, see " + dir + "/openssl.log");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void answer(HttpExchange exchange) throws IOException
    {
        File reply = new File(dir, "reply.tsr");
        reply.delete();
        if ("POST".equals(exchange.getRequestMethod()))
        {
            Files.write(new File(dir, "query.tsq").toPath(), exchange.getRequestBody().readAllBytes());
            openssl("ts", "-reply", "-config", "tsa.cnf", "-queryfile", "query.tsq", "-inkey", "tsa.key", "-signer", "tsa.crt", "-out", "reply.tsr");
        }
        if (!reply.exists())
        {
            // A query that is not a POST, or that openssl cannot answer, gets a bare 400 with no
            // body here, whereas an RFC 3161 authority answers with a TimeStampResp whose status
            // reports the rejection.
            exchange.sendResponseHeaders(400, -1);
        } else
        {
            byte[] bytes = Files.readAllBytes(reply.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private boolean openssl(String... args) throws IOException
    {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, "openssl");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "openssl.log"))).start();
        try
        {
            return process.waitFor() == 0;
        } catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("[tsa] timestamp authority stand-in at " + new TimestampAuthority(Integer.parseInt(args[0])).getUrl());
    }
}
