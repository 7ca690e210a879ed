/*
 * Loads the launcher's workbench configuration in two stages. The local XML file is unmarshalled
 * first. Unless the stale system property is 'true', its server URL, configuration path and JNLP
 * token are then used to download the current XML from the server, which replaces the local copy.
 * Both sources go through the same StAX-based JAXB parsing, and a failure in parsing, URL building
 * or HTTP ends in a WorkbenchLauncherException carrying an error code and arguments. URLs pass
 * through LogAnonimizer before they are logged.
 */
package com.obriro.workbench.launcher.app.config;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.config.xml.Application;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.http.HttpClientServerResourceReader;
import com.obriro.workbench.launcher.app.http.HttpClientServerResourceResponse;
import com.obriro.workbench.launcher.app.jnlptoken.JnlpTokenHeaderBuilder;
import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * An instance holds only its two collaborators, so one reader can serve several reads.
 */
@ProviderType
public class WorkbenchConfigurationReader {

    private static final Logger logger = Logger.getLogger(WorkbenchConfigurationReader.class.getName());

    /**
     * The system property key; only the exact value 'true' makes readConfiguration return the
     * local file's configuration without contacting the server.
     */
    static final String STALE_READ_CONFIGURATION_OPTION = "obriro.step.workbench.launcher.stale";

    /**
     * Both collaborators are created in the public constructor and reused for every refresh.
     */
    private HttpClientServerResourceReader httpClientServerResourceReader;
    private JnlpTokenHeaderBuilder jnlpTokenHeaderBuilder;

    public WorkbenchConfigurationReader() {
        httpClientServerResourceReader = new HttpClientServerResourceReader();
        jnlpTokenHeaderBuilder = new JnlpTokenHeaderBuilder();
    }

    /**
     * The local file is always parsed and validated, even when the server copy will replace it,
     * because the refresh needs its base URL, relative URL and token.
     */
    public WorkbenchConfiguration readConfiguration(File inputFile) {
        logger.log(Level.INFO, () -> "Starting workbench configuration read");
        WorkbenchConfiguration workbenchConfiguration = unmarshalConfigurationFromFile(inputFile);
        validateWorkbenchConfiguration(workbenchConfiguration, inputFile.getAbsolutePath());
        if (staleReadConfiguration()) {
            return workbenchConfiguration;
        }
        return readLatestWorkbenchConfiguration(workbenchConfiguration);
    }

    /**
     * Shared by the local and remote paths; sourceUri is used only for the log line and the
     * exception argument.
     */
    private void validateWorkbenchConfiguration(WorkbenchConfiguration workbenchConfiguration, String sourceUri) {
        if (workbenchConfiguration == null) {
            logger.log(Level.SEVERE, () -> String.format("Workbench configuration read from '%s' is null", sourceUri));
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not parse workbench configuration")
                    .setError(WorkbenchLauncherError.INVALID_CONFIGURATION)
                    .addExceptionArgument(sourceUri)
                    .build();
        }
    }

    private boolean staleReadConfiguration() {
        String staleReadConfigurationOption = System.getProperty(STALE_READ_CONFIGURATION_OPTION);
        logger.log(Level.INFO, () -> String.format("Workbench configuration stale '%s'", staleReadConfigurationOption != null ? staleReadConfigurationOption : "N/A"));
        // The comparison is case-sensitive, so 'TRUE' or ' true' does not count, and an unset
        // property means the configuration is refreshed.
        return Boolean.TRUE.toString().equals(staleReadConfigurationOption);
    }

    private WorkbenchConfiguration readLatestWorkbenchConfiguration(WorkbenchConfiguration staleConfiguration) {
        // Here the stale configuration serves only as a source of connection data; none of its
        // other content reaches the returned object.
        logger.log(Level.INFO, () -> String.format("Refreshing workbench configuration from '%s'", staleConfiguration.getBaseUrl()));
        URI workbenchConfigurationUri = getWorkbenchConfigurationUri(staleConfiguration);
        if (workbenchConfigurationUri == null) {
            logger.log(Level.SEVERE, () -> "Could not read workbench configuration uri");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not parse workbench configuration")
                    .setError(WorkbenchLauncherError.INVALID_WORKBENCH_CONFIGURATION_URL)
                    .addExceptionArgument(staleConfiguration.getBaseUrl() + LogAnonimizer.anonimizeLogEntry(staleConfiguration.getConfigurationRelativeUrl()))
                    .addExceptionArgument(staleConfiguration.getBaseUrl())
                    .build();
        }
        // This call returns only on a successful response; every other outcome throws inside it.
        byte[] latestConfiguration = getWorkbenchConfigurationResource(staleConfiguration, workbenchConfigurationUri);
        logger.log(Level.INFO, () -> String.format("Read latest configuration from '%s'", staleConfiguration.getBaseUrl()));
        WorkbenchConfiguration latestWorkbenchConfiguration = unmarshalConfigurationFromBytes(latestConfiguration, workbenchConfigurationUri);
        // The downloaded configuration is validated against its URI, so an error names the remote
        // source rather than the local file.
        validateWorkbenchConfiguration(latestWorkbenchConfiguration, workbenchConfigurationUri.toString());
        logger.log(Level.INFO, () -> "Successfully parsed latest workbench configuration");
        return latestWorkbenchConfiguration;
    }

    private URI getWorkbenchConfigurationUri(WorkbenchConfiguration workbenchConfiguration) {
        String baseUrl = workbenchConfiguration.getBaseUrl();
        String configurationRelativeUrl = workbenchConfiguration.getConfigurationRelativeUrl();
        // Without a relative URL there is nothing to refresh from, so the launch fails instead of
        // falling back to the local configuration.
        if (configurationRelativeUrl == null) {
            logger.log(Level.SEVERE, () -> "Could not read configuration, relative url is null");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not parse workbench configuration")
                    .setError(WorkbenchLauncherError.INVALID_WORKBENCH_CONFIGURATION_URL)
                    .addExceptionArgument(baseUrl)
                    .build();
        }
        try {
            logger.log(Level.INFO, () -> String.format("Trying to retrieve workbench configuration from '%s', '%s'", baseUrl, LogAnonimizer.anonimizeLogEntry(configurationRelativeUrl)));
            URI configurationRelativeUri = new URI(configurationRelativeUrl);
            // Only the path and the query of the relative URL are used; any scheme, host or
            // fragment in it is ignored. The path is resolved against the base URL, so a context
            // path in it is kept, and the query parameters are decoded once and encoded again, so
            // an encoded '&', '=' or space stays part of its value.
            return new URIBuilder(new URI(baseUrl).resolve(configurationRelativeUri.getRawPath()))
                    .setCharset(Charset.forName("UTF-8"))
                    .setParameters(URLEncodedUtils.parse(configurationRelativeUri.getRawQuery(), Charset.forName("UTF-8")))
                    .build();
        } catch (URISyntaxException e) {
            // Only the relative part, which carries the query, is anonymised in the log and the
            // exception; the base URL appears as it is.
            String anonimizedConfigurationUrl = LogAnonimizer.anonimizeLogEntry(configurationRelativeUrl);
            logger.log(Level.SEVERE, String.format("Could not parse baseUrl '%s' configurationRelativeUrl '%s'", baseUrl, anonimizedConfigurationUrl), e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not parse workbench configuration")
                    .setError(WorkbenchLauncherError.INVALID_WORKBENCH_CONFIGURATION_URL)
                    .addExceptionArgument(baseUrl + anonimizedConfigurationUrl)
                    .addExceptionArgument(baseUrl)
                    .build();
        }
    }

    private byte[] getWorkbenchConfigurationResource(WorkbenchConfiguration staleConfiguration, URI workbenchConfigurationUri) {
        try {
            // The token found in the local launch arguments is sent as request headers built by
            // JnlpTokenHeaderBuilder.
            Map<String, String> headers = jnlpTokenHeaderBuilder.prepareHeaders(staleConfiguration.getJnlpToken());
            Optional<HttpClientServerResourceResponse> httpClientServerResourceResponse = httpClientServerResourceReader.readFromServer(workbenchConfigurationUri, headers);
            // An empty Optional, a non-success response and an IOException all lead to the single
            // exception below; only the IOException case writes a log entry first.
            if (responseReadWithSuccess(httpClientServerResourceResponse)) {
                return httpClientServerResourceResponse.get().getContent();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read configuration from provided uri", e);
        }
        // The full URI, query included, is anonymised before it goes into the message and the
        // arguments.
        String anonimizedUrl = LogAnonimizer.anonimizeLogEntry(workbenchConfigurationUri.toString());
        throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                .setMessage(String.format("Could not read configuration resource from '%s'", anonimizedUrl))
                .setError(WorkbenchLauncherError.INVALID_WORKBENCH_CONFIGURATION_URL)
                .addExceptionArgument(anonimizedUrl)
                .addExceptionArgument(staleConfiguration.getBaseUrl())
                .build();
    }

    private boolean responseReadWithSuccess(Optional<HttpClientServerResourceResponse> httpClientServerResourceResponse) {
        return httpClientServerResourceResponse.isPresent() && httpClientServerResourceResponse.get().isSuccess();
    }

    private WorkbenchConfiguration unmarshalConfigurationFromFile(File inputFile) {
        // The try-with-resources block closes the file whether or not unmarshalling succeeds. A
        // missing or unreadable file surfaces as an IOException from the FileInputStream
        // constructor and is reported as INVALID_CONFIGURATION with the file's absolute path.
        try (InputStream inputStream = new FileInputStream(inputFile)) {
            logger.log(Level.FINEST, () -> String.format("Reading input file '%s'", inputFile.getAbsolutePath()));
            return unmarshalConfiguration(inputStream);
        } catch (IOException | JAXBException e) {
            logger.log(Level.SEVERE, "Error occurred while reading configuration file", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Error occurred while reading configuration file")
                    .setCause(e)
                    .setError(WorkbenchLauncherError.INVALID_CONFIGURATION)
                    .addExceptionArgument(inputFile.getAbsolutePath())
                    .build();
        }
    }

    private WorkbenchConfiguration unmarshalConfigurationFromBytes(byte[] workbenchConfiguration, URI workbenchConfigurationDefinitionUri) {
        // The same catch shape as the file path handles IOException and JAXBException together;
        // here the exception argument is the download URI instead of a file path.
        try (InputStream inputStream = new ByteArrayInputStream(workbenchConfiguration)) {
            logger.log(Level.FINEST, () -> "Reading latest workbench configuration");
            return unmarshalConfiguration(inputStream);
        } catch (IOException | JAXBException e) {
            logger.log(Level.SEVERE, "Error while reading latest configuration from server", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Error occurred while reading latest configuration from server")
                    .setCause(e)
                    .setError(WorkbenchLauncherError.INVALID_CONFIGURATION)
                    .addExceptionArgument(workbenchConfigurationDefinitionUri.toString())
                    .build();
        }
    }

    private WorkbenchConfiguration unmarshalConfiguration(InputStream workbenchConfigurationStream) throws JAXBException {
        // A new JAXBContext and Unmarshaller are built on every call, so nothing is shared between
        // the local and remote parses.
        JAXBContext context = JAXBContext.newInstance(Application.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // Parse without DTDs or external entities, since the configuration may come from a remote server
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        Application applicationConfig;
        try {
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(workbenchConfigurationStream);
            // The result is cast to Application, the only class the context was created with.
            applicationConfig = (Application) unmarshaller.unmarshal(streamReader);
        } catch (XMLStreamException e) {
            // Wrapping the stream error as a JAXBException lets both callers catch one checked
            // type and map it to INVALID_CONFIGURATION.
            throw new JAXBException(e);
        }
        // The model is handed over without copying, and WorkbenchConfiguration reads from it
        // directly.
        return new WorkbenchConfiguration(applicationConfig);
    }

}
