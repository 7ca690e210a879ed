package com.obriro.workbench.launcher.app.config.server;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.http.HttpClientServerResourceReader;
import com.obriro.workbench.launcher.app.http.HttpClientServerResourceResponse;
import com.obriro.workbench.launcher.app.jnlptoken.JnlpTokenHeaderBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * Class to read Workbench Web server configurations.
 *
 */
@ProviderType
public class WorkbenchServerConfigurationReader {
	/** The logger. */
	private static final Logger logger = Logger.getLogger(WorkbenchServerConfigurationReader.class.getName());

	/**
	 * Java Web Start server resource reader over HTTP.
	 */
	private HttpClientServerResourceReader serverResourceReader;
	
	/**
	 * Builder for JNLP token header.
	 */
	private JnlpTokenHeaderBuilder jnlpTokenHeaderBuilder;

	/**
	 * Constructs simple HTTP reader.
	 */
	public WorkbenchServerConfigurationReader() {
		// The reader builds its own HTTP reader and token header builder, so each instance uses
		// fresh collaborators.
		this.serverResourceReader = new HttpClientServerResourceReader();
		this.jnlpTokenHeaderBuilder = new JnlpTokenHeaderBuilder();
	}

	/**
	 * Reads server configuration with using provided inputs.
	 *
	 * @param codebaseUrl codebase url (to retrieve configuration)
	 * @param jnlpToken   an optional authentication token
	 * @return WorkbenchServerConfiguration instance, never null
	 */
    public WorkbenchServerConfiguration readServerConfiguration(String codebaseUrl, String jnlpToken) {
        // A null codebase gives empty properties rather than an error, so every setting takes its
        // default.
        try {
            URI configUri = getConfigUri(codebaseUrl);
            Properties configProperties;
            if (configUri == null) {
                configProperties = new Properties();
            } else {
                configProperties = readConfigProperties(configUri, jnlpToken);
            }
            return new WorkbenchServerConfiguration(configProperties);
        } catch (URISyntaxException e) {
            logger.log(Level.SEVERE, String.format("Invalid server configuration url provided '%s'", codebaseUrl), e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage(String.format("Could not parse provided codebase url '%s'", codebaseUrl))
                    .setCause(e)
                    .setError(WorkbenchLauncherError.INVALID_BASE_SERVICE_URL)
                    .addExceptionArgument(codebaseUrl)
                    .build();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not parse server configuration properties", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Error occurred while reading configuration properties")
                    .setCause(e)
                    .setError(WorkbenchLauncherError.INVALID_SERVER_CONFIGURATION)
                    .addExceptionArgument(codebaseUrl)
                    .build();
        }
    }

	/**
	 * Gets the configuration URI.
	 *
	 * @param codebaseUrl the codebase url
	 * @return the configuration URI
	 */
	private URI getConfigUri(String codebaseUrl) throws URISyntaxException {
		// Null is the signal for readServerConfiguration to skip the request.
		if (codebaseUrl == null) {
			return null;
		}
        logger.log(Level.INFO, () -> String.format("Getting codebase url for '%s'", codebaseUrl));
		URIBuilder uriBuilder = new URIBuilder(codebaseUrl);
		// The codebase path is kept, so a server under a context path is asked for its own config.
		String codebasePath = StringUtils.defaultString(uriBuilder.getPath());
		if (codebaseUrl.endsWith("/")) {
			uriBuilder.setPath(codebasePath + "config");
		} else {
            logger.log(Level.FINEST, () -> "Appending ending slash to the codebase url");
			uriBuilder.setPath(codebasePath + "/config");
		}
		
		URI configUri = uriBuilder.build();
		logger.log(Level.INFO, () -> String.format("Created configuration url '%s'", configUri.toString()));
		
		return configUri;
	}

	/**
	 * Read config properties.
	 *
	 * @param configUri the config URI
	 * @param jnlpToken   an optional authentication token
	 * @return the properties
	 * @throws IOException for any failure while reading
	 */
	private Properties readConfigProperties(URI configUri, String jnlpToken) throws IOException {
		// Headers come from the token builder, which receives the token even when it is absent.
		Map<String, String> headers = jnlpTokenHeaderBuilder.prepareHeaders(jnlpToken);
		Optional<HttpClientServerResourceResponse> responseResult = serverResourceReader.readFromServer(configUri, headers);
		
		// An empty result and a non-success response both become IOException, which the caller
		// reports as an invalid server configuration.
		if (!responseResult.isPresent()) {
			throw new IOException("Could not read from server");
		}
		
		HttpClientServerResourceResponse response = responseResult.get();
		
		if (!response.isSuccess()) {
			throw new IOException("Received invalid response from server");
		}
		
		// The whole response body is already in memory; Properties.load reads it as ISO 8859-1.
		try (InputStream inputStream = new ByteArrayInputStream(response.getContent())) {
			Properties properties = new Properties();
			properties.load(inputStream);
			return properties;
		}
	}
}
