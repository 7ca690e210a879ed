/*
 * Serves http and https URLs through a local file cache and hands every body to
 * SigningHelper.verify before a caller reads it. The constructor maps the URL path to a body file
 * and a ".meta" file of serialized response headers, and it uses the shared checked set to decide
 * whether the server must be asked again. getInputStream does the work lazily and only once. It
 * either sends a GET or HEAD with the cached Digest and Last-Modified values or reuses the cached
 * files. getContentLength, getResponseCode and getHeaderFields all go through it, so any of them
 * can trigger the request.
 */
package com.obriro.workbench.bootstrap.validate;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.bootstrap.JnlpTokenHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Extending the built-in {@link HttpURLConnection} and combining that with
 * caching to local filesystem and validation of the content.
 */
@ProviderType
public class CachingAndValidatingURLConnection extends HttpURLConnection {
    private static final Logger log = Logger.getLogger(CachingAndValidatingURLConnection.class.getName());

    /**
     * Shared by every connection in the process, on any thread. A URI is added only after a 200
     * response with its body and headers written to the cache, and removed whenever a cache lookup
     * fails, so that later connections request it again.
     */
    private static final Set<URI> checked = ConcurrentHashMap.newKeySet();

    /**
     * Holds the body of the last 200 GET. Its name comes only from the URI path, so the host and
     * the query string do not affect which file is used.
     */
    private final File cachefile;
    /**
     * Same name as cachefile plus ".meta". It holds the response headers as a Java-serialized map.
     */
    private final File metafile;
    /**
     * Set by the first getInputStream call that succeeds, and returned unchanged by every later
     * call.
     */
    private InputStream inputStream;
    /**
     * Null until headers are read from metafile or taken from a 200 response. The TreeMap uses
     * natural String order, so lookups by name are case-sensitive.
     */
    private Map<String, List<String>> responseHeaders;
    /**
     * Fixed at construction: true when the URI was not in checked at that moment.
     */
    private final boolean requestOnOpen;
    private final URI uri;
    private final Map<String, String> requestHeaders = new TreeMap<>();


    public CachingAndValidatingURLConnection(File cacheDir, URL u) {
        super(u);
        String url = u.toString();
        if (url.toLowerCase().startsWith("cache")) {
            url = url.substring(5);
        }
        // After the prefix is stripped, any scheme other than http or https is rejected here,
        // before any file is touched.
        if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
            throw new IllegalArgumentException("Unknown protocol: " + u);
        }
        uri = URI.create(url);

        // For example, the path "/a/b.jar" maps to "a--b.jar" and "a--b.jar.meta" inside cacheDir.
        String encodedpath = encode(uri.getPath());
        cachefile = new File(cacheDir, encodedpath);
        metafile = new File(cacheDir, contentPathToMeta(encodedpath));
        // Runs before the checked test. A missing or broken cache entry removes the URI from
        // checked, which forces a request, and a good entry supplies the headers read below.
        loadCachedHeaders();

        if (!checked.contains(uri)) {
            requestOnOpen = true;
            log.fine("Checking: " + uri);
            String digest = getLastHeaderField("Digest");
            if (digest != null) {
                requestHeaders.put("Digest", digest);
            }
            log.log(Level.FINEST, () -> "Setting jnlptoken in request");
            // Both values are read from the JnlpTokenHolder singleton for every request this
            // connection sends.
            requestHeaders.put("jnlptoken", JnlpTokenHolder.getInstance().getJnlpToken());
            requestHeaders.put("userid", JnlpTokenHolder.getInstance().getUserId());
            String lastModified = getLastHeaderField("Last-Modified");
            // If-Modified-Since is added only when a cached Digest also exists, so a conditional
            // request always carries both values.
            if (lastModified != null && digest != null) {
                requestHeaders.put("If-Modified-Since", lastModified);
                requestHeaders.put("Digest", digest);
            }
            log.fine("Digest: " + digest + ", last modified: " + lastModified);
        }
        else {
            requestOnOpen = false;
            log.fine("Already checked: " + uri + " is ok");
        }
    }

    /**
     * Nothing stays open between calls, because the HTTP client and response are closed inside
     * getInputStream.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    /**
     * Does nothing; the request is deferred until the response is first needed.
     */
    @Override
    public void connect() {
    }

    @Override
    public int getContentLength() {
        try {
            getInputStream();
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed while making the response available", e);
            return -1;
        }
        // The Obriro-Content-Length header wins when it is positive. Otherwise Content-Length is
        // used, and -1 means neither is present.
        int obriroLength = getHeaderFieldInt("Obriro-Content-Length", -1);
        // A value of 0 or below falls through. For example, Obriro-Content-Length "0" with
        // Content-Length "512" gives 512.
        if (obriroLength > 0) {
            return obriroLength;
        }
        return getHeaderFieldInt("Content-Length", -1);
    }

    @Override
    public int getResponseCode() {
        try {
            getInputStream();
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed while making the response available", e);
            // -1 signals that the response could not be made available, as opposed to an HTTP
            // status.
            return -1;
        }
        return responseCode;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (inputStream != null) {
            return inputStream;
        }

        InputStream newInputStream = null;
        try {
            if (requestOnOpen) {
                // method is inherited and defaults to "GET"; every method except HEAD is sent as a
                // GET.
                boolean isContentWanted = !method.equals("HEAD");
                final HttpRequestBase request = isContentWanted ? new HttpGet(uri) : new HttpHead(uri);

                for (Map.Entry<String, String> kv : requestHeaders.entrySet()) {
                    request.setHeader(kv.getKey(), kv.getValue());
                }
                log.fine(() ->"Created request: " + request);

                // A new client is created per request and closed together with the response.
                try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
                    // On 304 the headers are reloaded from metafile, and the body below is then
                    // read from the existing cachefile.
                    if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        loadCachedHeaders();
                    } else if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Failed while requesting " + request + " from server, got: " + response.getStatusLine());
                    } else {
                        responseHeaders = new TreeMap<>();
                        for (Header header : response.getAllHeaders()) {
                            log.fine(() -> "Response header: " + header.getName() + ": " + header.getValue());
                            // Repeated header names collect into one list in arrival order, and
                            // the header readers return the last value.
                            responseHeaders.computeIfAbsent(header.getName(), n -> new ArrayList<>()).add(header.getValue());
                        }
                        // A HEAD response with 200 replaces responseHeaders but neither writes the
                        // cache nor marks the URI as checked.
                        if (isContentWanted) {
                            storeResponseContentInCache(response);
                        }
                    }

                    // A GET reports 200 even when the server answered 304, because the body comes
                    // from the cache. A HEAD reports the server's real status.
                    if (isContentWanted) {
                        newInputStream = new BufferedInputStream(new FileInputStream(cachefile));
                        responseCode = HttpURLConnection.HTTP_OK;
                    } else {
                        newInputStream = new NullInputStream();
                        responseCode = response.getStatusLine().getStatusCode();
                    }
                }
            } else {
                log.fine("Using cached stream for: " + uri);
                responseCode = HttpURLConnection.HTTP_OK;
                loadCachedHeaders();
                newInputStream = new BufferedInputStream(new FileInputStream(cachefile));
                log.fine("Found inputstream for: " + uri);
            }
            // The result of verify is stored and returned. The finally block closes the local file
            // stream on every path, including failures.
            return inputStream = SigningHelper.verify(getURL().toString(), newInputStream);
        } finally {
            if (newInputStream != null) {
                newInputStream.close();
            }
        }
    }

    /**
     * The body is written first and the headers second. The URI enters checked only after both
     * writes succeed, and any failure deletes both files and rethrows to getInputStream.
     */
    private void storeResponseContentInCache(CloseableHttpResponse response) throws IOException {
        try {
            log.fine("Downloading " + uri + " to " + cachefile);
            try (InputStream is = response.getEntity().getContent()) {
                // commons-io creates any missing parent directories and overwrites an existing
                // file.
                FileUtils.copyInputStreamToFile(is, cachefile);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(responseHeaders);
            oos.close();
            FileUtils.writeByteArrayToFile(metafile, bos.toByteArray()); 
            checked.add(uri);
            log.fine("Done downloading " + uri);
        } catch (Exception e) {
            if (cachefile.isFile()) {
                FileUtils.forceDelete(cachefile);
            }
            if (metafile.isFile()) {
                FileUtils.forceDelete(metafile);
            }
            throw e;
        }
    }

    /**
     * Whether cachefile exists decides the outcome, but the headers come from metafile. A missing
     * metafile lands in the FileNotFoundException branch. No exception escapes this method.
     */
    private void loadCachedHeaders() {
        try {
            log.fine("Looking for: " + cachefile.getName() + " in cache");
            if (cachefile.exists()) {
                responseHeaders = loadMetadata(metafile);
                log.fine("Found: " + cachefile.getName() + " in cache");
            }
            else {
                checked.remove(uri);
                log.fine("Did not find: " + cachefile.getName() + " in cache");
            }
        } catch (FileNotFoundException e) {
            // has not been cached, that's okay
            checked.remove(uri);
            log.fine("Did not find: " + cachefile.getName() + " in cache");
        } catch (Exception e) {
            // Covers corrupt serialized data and ClassNotFoundException; the entry is then
            // discarded so that the next connection downloads it again.
            checked.remove(uri);
            log.log(Level.SEVERE,  "Received unexpected: " + e.getClass() + ": " +  e.getMessage(), e);
            // the cache entry is broken, remove its files
            try {
                if (!cachefile.delete()) {
                    log.warning("Deleting bad file failed: " + cachefile);
                }
                if (!metafile.delete()) {
                    log.warning("Deleting bad file failed: " + metafile);
                }
            } catch (Exception deleteException) {
                log.warning("Deleting bad file failed: " + uri + ": " + deleteException.getMessage());
            }
        } 
    }
    
    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            getInputStream();
        } catch (IOException e) {
            throw new RuntimeException("Received unexpected: " + e.getClass() + ": " +  e.getMessage(), e);
        }
        return responseHeaders;
    }
    
    @Override
    public String getHeaderField(String name) {
        Map<String, List<String>> fields = getHeaderFields();
        // The match is exact-case because of the TreeMap's natural ordering. getHeaderFieldInt
        // also resolves names through this method.
        List<String> field = fields.get(name);
        if (field != null && !field.isEmpty()) {
            return field.get(field.size() - 1);
        }
        return null;
    }
    
    /**
     * Unlike getHeaderField, this never triggers a request; it reads whatever headers are already
     * loaded, which the constructor relies on.
     */
    public String getLastHeaderField(String name) {
        Map<String, List<String>> fields = responseHeaders;
        if (responseHeaders != null) {
            List<String> field = fields.get(name);
            if (field != null && !field.isEmpty()) {
                return field.get(field.size() - 1);
            }
        }
        return null;
    }

    
    /**
     * Load metadata from file
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> loadMetadata(File metafile) throws IOException, ClassNotFoundException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(metafile))) {
            ObjectInputStream ios = new ObjectInputStream(is);
            // The cast is unchecked; whatever serialized object the file holds is returned as the
            // header map.
            return (Map<String, List<String>>)ios.readObject();
        }
    }


    /**
     * @param path File to translate to something that does not mess up the
     *            file system. Just replace all slashes by a double minus.
     * @return the encoded path
     */
    public static String encode(String path) {
        // Only one leading slash is removed. For example, "/lib/x/y.jar" becomes "lib--x--y.jar".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.replace("/", "--");
    }

    /**
     * Assumes path is already passed through encoder, so is safe to put on the file system.
     * @return the path to the file with metainformation
     */
    public static String contentPathToMeta(String path) {
        return path + ".meta";
    }

}
