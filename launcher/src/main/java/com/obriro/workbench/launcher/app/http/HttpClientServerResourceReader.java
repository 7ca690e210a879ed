/*
 * Fetches one resource with a single GET and returns its status code together with the whole body
 * as bytes. The two public entry points differ only in the client they supply: a proxy-aware one
 * from HttpClientFactory.create or a no-proxy one. The proxy path first logs the proxies available
 * for the URI. Both paths funnel into one private readFromServer, which builds a fresh client for
 * each call and closes it once the body has been read. Redirects are disabled, so a 3xx status
 * comes back as-is.
 */
package com.obriro.workbench.launcher.app.http;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.log.ProxyLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@ProviderType
public class HttpClientServerResourceReader {

    private static final Logger logger = Logger.getLogger(HttpClientServerResourceReader.class.getName());
    /**
     * Used only by the proxy path, to log proxy candidates before the request is made.
     */
    private ProxyLogger proxyLogger = new ProxyLogger();


    public Optional<HttpClientServerResourceResponse> readFromServer(URI resourceUri, Map<String, String> headers) throws IOException {
        proxyLogger.logAvailableProxies(resourceUri);
        return readFromServer(resourceUri, () -> createHttpClient(headers));
    }

    public Optional<HttpClientServerResourceResponse> readFromServerWithoutProxy(URI resourceUri, Map<String, String> headers) throws IOException {
        return readFromServer(resourceUri, () -> createNoProxyHttpClient(headers));
    }

    /**
     * Package-private so that a subclass can substitute the client; a new factory, and thus a new
     * pool, is built on each call.
     */
    CloseableHttpClient createHttpClient(Map<String, String> headers) {
        return new HttpClientFactory().create(headers);
    }

    CloseableHttpClient createNoProxyHttpClient(Map<String, String> headers) {
        return new HttpClientFactory().createNoProxyClient(headers);
    }

    /**
     * A null URI returns an empty Optional without creating a client. Closing the client also
     * releases its unshared pool. readResource returns a new object, so a successful read always
     * gives a present Optional, while IOExceptions propagate to the caller.
     */
    private Optional<HttpClientServerResourceResponse> readFromServer(URI resourceUri, Supplier<CloseableHttpClient> httpClientSupplier) throws IOException {
        if (resourceUri == null) {
            logger.log(Level.SEVERE, () -> "Trying to read resource from server that has no uri");
            return Optional.empty();
        }
        try (CloseableHttpClient client = httpClientSupplier.get()) {
            HttpClientServerResourceResponse response = readResource(client, resourceUri);
            logger.log(Level.INFO, () -> "Retrieved response from server");
            return Optional.ofNullable(response);
        }
    }

    /**
     * This request-level config carries only the redirect setting; with redirects disabled, a 3xx
     * response is returned rather than followed.
     */
    private RequestConfig prepareRequestConfig() {
        return RequestConfig.custom()
                        .setRedirectsEnabled(false)
                        .build();
    }

    private HttpUriRequest prepareUriRequest(URI resourceUri) {
        RequestConfig requestConfig = prepareRequestConfig();
        return RequestBuilder.get()
                        .setUri(resourceUri)
                        .setConfig(requestConfig)
                        .build();
    }

    /**
     * A fresh context per request carries no cookies or auth state over between calls.
     */
    private HttpContext prepareHttpContext() {
        return new BasicHttpContext();
    }

    /**
     * The body is read inside the try so that it is consumed before the response is closed. The
     * status is returned whatever its value, so a 404 still yields its code and body.
     */
    private HttpClientServerResourceResponse readResource(CloseableHttpClient client, URI resourceUri) throws IOException {
        HttpUriRequest uriRequest = prepareUriRequest(resourceUri);
        HttpContext context = prepareHttpContext();
        logger.log(Level.INFO, () -> "Executing get request for provided uri");
        try (CloseableHttpResponse response = client.execute(uriRequest, context)) {
            StatusLine statusLine = response.getStatusLine();
            logger.log(Level.INFO, () -> String.format("Received response status '%d', reason '%s'", statusLine.getStatusCode(), statusLine.getReasonPhrase()));
            byte[] content = readResponseContent(response);
            logger.log(Level.INFO, () -> String.format("Received valid content '%b'", content != null));
            return new HttpClientServerResourceResponse(statusLine.getStatusCode(), content);
        }
    }

    /**
     * The whole body is buffered in memory. When there is no entity the result is an empty array,
     * never null.
     */
    private byte[] readResponseContent(CloseableHttpResponse response) throws IOException {
        // A response with no entity, such as a 204, is read as no content.
        try (InputStream responseContent = response.getEntity() != null ? response.getEntity().getContent() : null;
                        ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream()) {
            if (responseContent != null) {
                IOUtils.copy(responseContent, contentBuffer);
            }
            return contentBuffer.toByteArray();
        }
    }
}
