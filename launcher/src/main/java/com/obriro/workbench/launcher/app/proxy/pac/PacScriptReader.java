/*
 * Loads PAC script text from a URL. File URLs are read line by line through a URLConnection, and
 * every other protocol goes through HttpClientServerResourceReader.readFromServerWithoutProxy. A
 * failed read ends in an unchecked exception: a RuntimeException for local files, or a
 * WorkbenchLauncherException with COULD_NOT_DOWNLOAD_RESOURCE for server reads.
 */
package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.http.HttpClientServerResourceReader;
import com.obriro.workbench.launcher.app.http.HttpClientServerResourceResponse;
import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * PacScriptReader is responsible for getting the pac script contents from the provide url.
 *
 */
@ProviderType
class PacScriptReader {
    private static final Logger logger = Logger.getLogger(PacScriptReader.class.getName());
    private static final String FILE_PROTOCOL = "file";
    private HttpClientServerResourceReader httpClientServerResourceReader = new HttpClientServerResourceReader();

    /**
     * Read content for the pacScriptUrl from either local file or remote server (depending on protocol that has
     * been used).
     *
     * @param pacScriptUrl location of pac script
     * @return pac script body
     */
    String readPacScript(URL pacScriptUrl) {
        if (isFileUrl(pacScriptUrl)) {
            return readPacScriptFromLocalFile(pacScriptUrl);
        }
        return readPacScriptFromServer(pacScriptUrl);
    }

    private boolean isFileUrl(URL pacScriptUrl) {
        // The protocol test ignores case, so FILE: URLs are read locally too, and a null URL goes
        // to the server branch.
        return (pacScriptUrl != null) && (pacScriptUrl.getProtocol() != null) && pacScriptUrl.getProtocol().equalsIgnoreCase(FILE_PROTOCOL);
    }

    private String readPacScriptFromLocalFile(URL pacScriptUrl) {
        logger.finest(() -> format("Reading PAC script from file %s", pacScriptUrl.toString()));

        // The reader decodes with the platform default charset, while the server branch always
        // decodes UTF-8.
        try (InputStream inputStream = openConnection(pacScriptUrl).getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {

            // Line breaks are normalised to "\n" and no trailing newline is kept, so "a\r\nb\n"
            // becomes "a\nb".
            return bufferedReader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String readPacScriptFromServer(URL pacScriptUrl) {
        Optional<HttpClientServerResourceResponse> response;
        try {
            response = httpClientServerResourceReader.readFromServerWithoutProxy(pacScriptUrl.toURI(), null);

            // An empty Optional or a response that is not a success falls through to the exception
            // below. IOException and URISyntaxException take the same path and are only logged
            // here.
            if (responseReadWithSuccess(response)) {
                byte[] content = response.get().getContent();
                return new String(content, StandardCharsets.UTF_8);
            }
            logger.log(Level.SEVERE, () -> "Invalid response returned while reading PAC script");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read PAC script body", e);
        } catch (URISyntaxException e) {
            logger.log(Level.SEVERE, "Provided PAC script url is invalid", e);
        }

        // The URL passes through LogAnonimizer before it goes into the message and the exception
        // arguments, so the raw URL text does not reach them.
        String anonimizedUrl = LogAnonimizer.anonimizeLogEntry(pacScriptUrl.toExternalForm());
        throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                .setMessage(format("Could not read pac script from '%s'", anonimizedUrl))
                .setError(WorkbenchLauncherError.COULD_NOT_DOWNLOAD_RESOURCE)
                .addExceptionArgument(anonimizedUrl)
                .build();
    }

    private boolean responseReadWithSuccess(Optional<HttpClientServerResourceResponse> httpClientServerResourceResponse) {
        return httpClientServerResourceResponse.isPresent() &&
                httpClientServerResourceResponse.get().isSuccess();
    }

    /**
     * The checked IOException from opening the connection is wrapped so that
     * readPacScriptFromLocalFile can open the stream inside its try-with-resources header.
     */
    private URLConnection openConnection(URL pacScriptUrl) {
        try {
            return pacScriptUrl.openConnection();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
