/*
 * Stand-in for the OSS storage server, which can't be had here. It takes the SDK's path-style
 * PutObject requests (PUT /bucket/object, as the SDK sends them to an IP endpoint), stores the
 * body as <dir>/<bucket>/<object> and answers 200 with the body's MD5 as ETag. A bucket whose
 * directory does not exist answers 404 NoSuchBucket; any other method answers 405.
 * Run: java stubs/oss-server/oss/OssServer.java PORT DIR
 */
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

public final class OssServer {
    private OssServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("OSS stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the running server. */
    public static HttpServer start(int port, Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, root);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        if (!"PUT".equals(exchange.getRequestMethod()) || slash < 0 || slash == path.length() - 1) {
            error(exchange, 405, "MethodNotAllowed", "Only PutObject is served here.", requestId);
            return;
        }
        Path bucket = root.resolve(path.substring(1, slash));
        if (!Files.isDirectory(bucket)) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
            return;
        }
        Path target = bucket.resolve(path.substring(slash + 1)).normalize();
        if (!target.startsWith(bucket)) {
            error(exchange, 400, "InvalidObjectName", "The object name is not valid.", requestId);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Files.createDirectories(target.getParent());
        Files.write(target, body);
        String etag;
        try {
            etag = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        exchange.getResponseBody().write(xml);
    }
}
