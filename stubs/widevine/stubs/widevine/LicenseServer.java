// Stand-in for the Widevine licence server: issuing a licence is a licence check, which stays in force, so this
// server reads each request and always refuses it (HTTP 403). It listens on 127.0.0.1 only and keeps the last
// request, for the tests to read. Start: see README.md.
package stubs.widevine;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    private final HttpServer server;
    public volatile Headers lastRequestHeaders;
    public volatile byte[] lastRequestBody;

    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            lastRequestBody = exchange.getRequestBody().readAllBytes();
            lastRequestHeaders = exchange.getRequestHeaders();
            System.out.println("licence server: refused a request of " + lastRequestBody.length + " bytes");
            byte[] answer = "licence refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = new LicenseServer(Integer.parseInt(args[0]));
        System.out.println("licence server stand-in at " + server.getUrl());
    }
}
