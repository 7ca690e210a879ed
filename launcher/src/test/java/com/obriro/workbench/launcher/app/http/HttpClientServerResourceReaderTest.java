/*
 * Runs a local HTTP server that answers every path with status 204 and no body, and uses it to
 * check HttpClientServerResourceReader: such a response reads as a success with empty content, and
 * a read that bypasses proxies shuts down the connection manager it created. The server is shared
 * by both tests, started once before them and stopped after them.
 */
package com.obriro.workbench.launcher.app.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientServerResourceReaderTest {

    private static HttpServer server;
    private static URI uri;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port and the loopback address keeps the server
        // local; the real port is read back when building the URI.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange that the response has no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/proxy.pac");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void responseWithoutBodyIsReadAsSuccessWithNoContent() throws Exception {
        // An empty Map means no extra request headers are sent.
        HttpClientServerResourceResponse response = new HttpClientServerResourceReader().readFromServer(uri, Map.of()).orElseThrow();

        assertTrue(response.isSuccess());
        assertArrayEquals(new byte[0], response.getContent());
    }

    @Test
    void readWithoutProxyShutsItsConnectionPoolDown() throws Exception {
        // A one-element array lets the anonymous classes store the manager, since a captured local
        // variable must be effectively final.
        HttpClientConnectionManager[] connectionManager = new HttpClientConnectionManager[1];
        // The overrides route client creation through a factory subclass that records the no-proxy
        // connection manager while still building it the normal way.
        new HttpClientServerResourceReader() {
            @Override
            CloseableHttpClient createNoProxyHttpClient(Map<String, String> headers) {
                return new HttpClientFactory() {
                    @Override
                    HttpClientConnectionManager createNoProxyConnectionManager() {
                        return connectionManager[0] = super.createNoProxyConnectionManager();
                    }
                }.createNoProxyClient(headers);
            }
        }.readFromServerWithoutProxy(uri, null);

        HttpRoute route = new HttpRoute(new HttpHost("localhost", server.getAddress().getPort()));
        // The test relies on a shut-down connection manager refusing new connection requests with
        // IllegalStateException, which proves the pool was closed by the time
        // readFromServerWithoutProxy returned.
        assertThrows(IllegalStateException.class, () -> connectionManager[0].requestConnection(route, null));
    }
}
