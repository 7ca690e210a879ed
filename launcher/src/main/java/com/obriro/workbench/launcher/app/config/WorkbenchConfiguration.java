/*
 * A read-only view over an unmarshalled Application that turns its raw XML fields into what the
 * launcher needs: a base URL ending in '/', the URLs of the classpath and native libraries, JVM
 * arguments for a given Java version, and the launch class, arguments and token. The Java
 * configuration behind the JVM arguments is the compatible entry with the highest version across
 * all resources, chosen with ApplicationJavaConfigurationComparator. The resource-based getters
 * return empty collections rather than null when the resources or the argument are missing.
 */
package com.obriro.workbench.launcher.app.config;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.jdkmap.JDKMap;
import com.obriro.workbench.launcher.app.config.xml.Application;
import com.obriro.workbench.launcher.app.config.xml.ApplicationArgument;
import com.obriro.workbench.launcher.app.config.xml.ApplicationJavaConfiguration;
import com.obriro.workbench.launcher.app.config.xml.ApplicationLibrary;
import com.obriro.workbench.launcher.app.config.xml.ApplicationNativeLibrary;
import com.obriro.workbench.launcher.app.config.xml.ApplicationResource;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaEnvironment;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaVersion;
import com.obriro.workbench.launcher.app.java.WorkbenchVmArgumentsParser;
import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@ProviderType
public class WorkbenchConfiguration {

    private static final Logger logger = Logger.getLogger(WorkbenchConfiguration.class.getName());
    private static final String JNLPTOKEN_ARGUMENT = "jnlptoken=";

    /**
     * The backing XML model; every getter reads from it on each call, and nothing is cached.
     */
    private final Application application;

    WorkbenchConfiguration(Application application) {
        this.application = application;
    }

    public String getBaseUrl() {
        String serverUrl = application.getServerUrl();
        if (serverUrl != null && !serverUrl.endsWith("/")) {
            return serverUrl + "/";
        }
        return serverUrl;
    }

    String getConfigurationRelativeUrl() {
        return application.getConfigurationRelativeUrl();
    }

    /**
     * The URLs are collected into a set, so a URL listed by several resources appears only once,
     * and the order of the configuration is not kept.
     */
    public Set<String> getLibrariesUrls() {
        if (application.getResources() == null) {
            logger.log(Level.INFO, () -> "Application resources are null");
            return Collections.emptySet();
        }
        Set<String> librariesUrls = application.getResources().stream()
                .map(ApplicationResource::getLibraries)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ApplicationLibrary::getRelativeUrl)
                .collect(Collectors.toSet());
        logger.log(Level.FINEST, () -> String.format("Retrieved stepwrb libraries urls '%s'", librariesUrls.stream().collect(Collectors.joining(";"))));
        return librariesUrls;
    }

    public Set<String> getNativeLibrariesUrls(WorkbenchJavaEnvironment environment) {
        if (application.getResources() == null) {
            logger.log(Level.INFO, () -> "Application resources are null");
            return Collections.emptySet();
        }
        if (environment == null) {
            logger.log(Level.INFO, () -> "WorkbenchJavaEnvironment is null");
            return Collections.emptySet();
        }
        // Keeps only resources whose system and architecture the given environment supports;
        // resources without native libraries are skipped, as in getLibrariesUrls.
        Set<String> nativeLibrariesUrls = application.getResources().stream()
                .filter(resource -> environment.supports(resource.getSystem(), resource.getArchitecture()))
                .map(ApplicationResource::getNativeLibraries)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ApplicationNativeLibrary::getRelativeUrl)
                .collect(Collectors.toSet());
        logger.log(Level.FINEST, () -> String.format("Retrieved stepwrb native libraries urls '%s'", nativeLibrariesUrls.stream().collect(Collectors.joining(";"))));
        return nativeLibrariesUrls;
    }

    public List<String> getVmArguments(WorkbenchJavaVersion version) {
        if (application.getResources() == null) {
            logger.log(Level.INFO, () -> "Application resources are null");
            return Collections.emptyList();
        }
        if (version == null) {
            logger.log(Level.INFO, () -> "WorkbenchJavaVersion is null");
            return Collections.emptyList();
        }
        // If no compatible configuration exists, no JVM arguments are returned at all, not even
        // the heap sizes.
        Optional<ApplicationJavaConfiguration> configuration = getApplicationJavaConfiguration(version);
        if (!configuration.isPresent()) {
            return Collections.emptyList();
        }
        ApplicationJavaConfiguration jvmConfiguration = configuration.get();
        List<String> vmArguments = new WorkbenchVmArgumentsParser().mapArgumentsToList(jvmConfiguration.getVmArguments());
        // The heap options are appended after the parsed vmArguments string; for example, an
        // initial heap of '256m' adds '-Xms256m'.
        if (jvmConfiguration.getInitialHeapSize() != null) {
            vmArguments.add("-Xms" + jvmConfiguration.getInitialHeapSize());
        }
        if (jvmConfiguration.getMaxHeapSize() != null) {
            vmArguments.add("-Xmx" + jvmConfiguration.getMaxHeapSize());
        }
        logger.log(Level.FINEST, () -> String.format("Retrieved stepwrb vm arguments '%s'", vmArguments.stream().collect(Collectors.joining(" "))));
        return vmArguments;
    }

    public String getLaunchClassName() {
        // This method and getLaunchArguments expect launch parameters to be present; unlike the
        // resource getters, they have no empty fallback.
        String launchClazz = application.getLaunchParameters().getClazz();
        logger.log(Level.FINEST, () -> String.format("Retrieved stepwrb class name '%s'", launchClazz));
        return launchClazz;
    }

    public List<String> getLaunchArguments() {
        List<String> launchArguments = application.getLaunchParameters().getArguments().stream()
                .map(ApplicationArgument::getArgument)
                .collect(Collectors.toList());
        logger.log(Level.FINEST,
                () -> String.format("Retrieved stepwrb launch arguments '%s'", launchArguments.stream().map(LogAnonimizer::anonimizeLogEntry).collect(Collectors.joining(" "))));
        return launchArguments;
    }

    /**
     * Returns the text after 'jnlptoken=' from the first launch argument that contains it, so
     * 'jnlptoken=abc' gives 'abc', or null when no argument contains it. The reader sends this
     * token when it fetches the latest configuration.
     */
    public String getJnlpToken() {
        return getLaunchArguments().stream()
                .filter(argument -> argument.contains(JNLPTOKEN_ARGUMENT))
                .findFirst()
                .map(jnlpTokenArgument -> jnlpTokenArgument.substring(JNLPTOKEN_ARGUMENT.length()))
                .orElse(null);
    }

    /**
     * Gathers the configurations of every resource, keeps those the given version accepts, and
     * sorts them with the highest version first. For example, if '1.8' and '11+' are both
     * compatible, '11+' is chosen. The result is empty when none match.
     */
    private Optional<ApplicationJavaConfiguration> getApplicationJavaConfiguration(WorkbenchJavaVersion version) {
        return application.getResources().stream()
                .filter(resource -> resource.getConfigurations() != null)
                .flatMap(resource -> resource.getConfigurations().stream())
                .filter(configurationResource -> version.compatible(configurationResource.getVersion()))
                .sorted(new ApplicationJavaConfigurationComparator())
                .findFirst();
    }

    public JDKMap getJdkMap() {
        return application.getJdkMap();
    }
}
