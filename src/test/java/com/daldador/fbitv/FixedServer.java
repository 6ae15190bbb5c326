/*
 * Runs an HTTP server on a loopback port that the system chooses and answers every path with the
 * same status and UTF-8 body. It records the latest request's body, headers and URI in volatile
 * fields, so the test thread sees what the server thread wrote.
 */
package com.daldador.fbitv;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** A test's own server: one fixed answer to every request; keeps the last request. */
class FixedServer {
    private final HttpServer server;
    volatile Headers headers;
    volatile String body;
    volatile URI uri;

    FixedServer(int status, String answer) throws IOException {
        // Port 0 makes the system pick a free port; address() reads the real port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            headers = exchange.getRequestHeaders();
            uri = exchange.getRequestURI();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the char count, so an answer with multi-byte
            // characters still matches its Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
