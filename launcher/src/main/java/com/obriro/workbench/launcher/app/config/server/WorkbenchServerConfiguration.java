package com.obriro.workbench.launcher.app.config.server;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that represents a Java Webstart (JNLP) server configuration.
 */
@ProviderType
public class WorkbenchServerConfiguration {
	/** The logger. */
	private static final Logger logger = Logger.getLogger(WorkbenchServerConfiguration.class.getName());
	
    /**
     * Server configuration property that defines whether the temporary directory is used.
     */
    static final String USE_TMP_DIR_PROPERTY = "stiboconfig.Webstart.CacheDir.UseTmpDir";

    /**
     * System property that identifies temporary directory. 
     */
    static final String TMP_DIR_PROPERTY = "java.io.tmpdir";
    
    /**
     * Server configuration property that identifies root step files directory.
     */
    static final String ROOT_STEP_FILES_DIR_PROPERTY = "stiboconfig.Webstart.CacheDir.Fixed";

    /**
     * System property that identifies user home directory.
     */
    static final String USER_HOME_PROPERTY = "user.home";

    /**
     * Server configuration property to control whether the launcher's auto update process is enabled.
     */
    static final String LAUNCHER_AUTO_UPDATE = "stiboconfig.Workbench.Launcher.AutoUpdate";
    
    /** The pattern to search for environment variables. */
    private static final Pattern PATTERN = Pattern.compile("\\$\\{(.*?)\\}");
    
    /** The server configuration properties. */
    private final Properties serverConfigurationProperties;

    /**
     * Creates simple class instance with stored properties.
     * 
     * @param serverConfigurationProperties server configuration properties to store
     */
    public WorkbenchServerConfiguration(Properties serverConfigurationProperties) {
    	// The properties may be null; every lookup then falls back to its default, so auto update
    	// is off and the step directory is the user home.
    	this.serverConfigurationProperties = serverConfigurationProperties;
	}
    
    /**
     * Gets application cache directory - workbenchlauncher sub-directory of .stepcache
     * directory extracted from a step directory.
     *
     * @return a File pointing at an application-specific cache directory
     */
    public File getCacheDir() {
    	String stepDirString = getStepDir();
        File stepDir = new File(stepDirString);
        File stepCacheDir = new File(stepDir, ".stepcache");
        File launcherCacheDir = new File(stepCacheDir, "workbenchlauncher");
        
        logger.log(Level.FINEST, () -> String.format("Found step directory '%s'", stepDir.getAbsolutePath()));
        logger.log(Level.FINEST, () -> String.format("Found step cache directory '%s'", stepCacheDir.getAbsolutePath()));
        logger.log(Level.FINEST, () -> String.format("Found workbench launcher cache directory '%s'", launcherCacheDir.getAbsolutePath()));

        // mkdirs returns false both on failure and when the directory already exists, so the
        // isDirectory check separates an existing cache directory from a path taken by a file or
        // one that could not be created.
        if (!launcherCacheDir.mkdirs() && !launcherCacheDir.isDirectory()) {
            logger.log(Level.SEVERE, () -> String.format("Found launcher cache dir is file instead of directory '%s'",
                    launcherCacheDir.getAbsolutePath()));
            // Only this failure is thrown; an unusable configured step directory falls back to
            // user home instead.
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage(String.format("Unable to create directory: '%s'", launcherCacheDir))
                    .setError(WorkbenchLauncherError.INVALID_LAUNCHER_CACHE_DIR)
                    .addExceptionArgument(launcherCacheDir.getAbsolutePath())
                    .build();
        }

        // Creates the directory on each call if it is absent; a second call with the same
        // configuration returns an equal path.
        return launcherCacheDir;
    }

    /**
     * Gets the step directory.
     * Checks the following: usage of temporary directory enabled, usage 
     * of Obriro step root directory enabled and the valid step root directory.
     * Returns the user home directory if all failed.
     *
     * @return the step directory
     */
    private String getStepDir() {
        // Order matters: the temporary-directory flag wins over a fixed root directory, and either
        // failing leads to user home.
        try {
            if (useTemporaryDirectory()) {
                logger.log(Level.INFO, () -> "Temporary directory usage turned on");
                // This value is returned without checking that it exists.
                return getSystemProperty(TMP_DIR_PROPERTY);
            } else if (useRootStepFilesDirectory()) {
                logger.log(Level.INFO, () -> "Root step files directory usage turned on");
                String rootWebstartFilesDirWithEnvironmentVariables = getRootStepFilesDirectory();
                String rootWebstartFilesDir = replaceEnvironmentVariables(rootWebstartFilesDirWithEnvironmentVariables);

                logger.log(Level.FINEST, () -> String.format("Root launcher files directory with environment variables '%s'", 
                		rootWebstartFilesDirWithEnvironmentVariables));
                logger.log(Level.FINEST, () -> String.format("Root launcher files directory '%s'", rootWebstartFilesDir));

                
                // A configured root that does not exist after variable expansion is not used;
                // control falls through to user home.
                if (fileExists(rootWebstartFilesDir)) {
                	logger.log(Level.INFO, () -> String.format("Found root launcher files directory '%s'", rootWebstartFilesDir));
                    return rootWebstartFilesDir;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from expansion or the existence check, is logged and
            // swallowed so a home directory is still returned.
            logger.log(Level.SEVERE, "Error occurred while retrieving step directory", e);
        }
        logger.log(Level.INFO, () -> "Returning user home directory");
        return getUserHome();
    }

    /**
     * Returns back the state of launcher auto-update process based on
     * specified server configuration property (: disabled if not specified).
     *
     * @return true, if auto update is enabled
     */
    public boolean autoUpdateEnabled() {
        String value = getServerConfigurationProperty(LAUNCHER_AUTO_UPDATE, Boolean.FALSE.toString());
        
        // Only the exact lowercase text "true" enables it; "TRUE" or " true" count as disabled.
        return Boolean.TRUE.toString().equals(value);
    }

    /**
     * Returns back whether to use a temporary directory.
     *
     * @return true, if use temporary directory is enabled
     */
    private boolean useTemporaryDirectory() {
        String value = getServerConfigurationProperty(USE_TMP_DIR_PROPERTY, Boolean.FALSE.toString());
        
        // Same exact match as auto update: only "true" turns it on.
        return Boolean.TRUE.toString().equals(value);
    }

    /**
     * Returns back whether to use root step files directory property from server configuration.
     *  
     * @return  true, if root step files directory is defined on server
     */
    private boolean useRootStepFilesDirectory() {
        // A property set to an empty string counts as not configured.
        return !"".equals(getRootStepFilesDirectory());
    }

    /**
     * Gets the root step files directory property from server configuration.
     * If not defined, an empty string is returned back.
     *
     * @return the root step files directory
     */
    private String getRootStepFilesDirectory() {
        return getServerConfigurationProperty(ROOT_STEP_FILES_DIR_PROPERTY, "");
    }

    
    /**
     * Gets the user's home directory.
     *
     * @return the user home directory
     */
    private String getUserHome() {
        return getSystemProperty(USER_HOME_PROPERTY);
    }

    /**
     * Replaces the provided environment variables with their name value.
     *
     * @param property property to perform replacement
     * @return the modified property
     */
    private String replaceEnvironmentVariables(String property) {
        // Each ${NAME} is matched lazily, so "${A}/${B}" yields two variables rather than one
        // spanning both.
        Matcher matcher = PATTERN.matcher(property);
        StringBuilder builder = new StringBuilder();
        int previousEnd = 0;
        while (matcher.find()) {
            String environmentVariableName = matcher.group(1);
            // An undefined variable yields null, which StringBuilder appends as the text "null".
            String environmentVariable = System.getenv(environmentVariableName);
            int start = matcher.start();
            int end = matcher.end();
            logReplaceEnvironmentVariables(environmentVariableName, environmentVariable, start, end, previousEnd);
            // Copies the literal text between the previous match and this one before the value.
            builder.append(property.substring(previousEnd, start));
            builder.append(environmentVariable);
            previousEnd = end;
        }

        // Appends the tail after the last match; with no match at all this copies the whole
        // property.
        if (previousEnd < property.length()) {
            builder.append(property.substring(previousEnd));
        }
        return builder.toString();
    }

    /**
     * Determines whether the file pointed by path exists.
     *
     * @param path the path
     * @return true, if file exists
     */
    private boolean fileExists(String path) {
        File file = new File(path);
        // Only existence is checked, so a regular file at the path is accepted as the step
        // directory.
        if (file.exists()) {
            return true;
        } else {
        	logger.log(Level.FINE, () -> String.format("The requested path: '%s' does not exist.", path));
            return false;
        }
    }

    /**
     * Returns server configuration property for specified key (or defaultValue in case none exists).
     *
     * @param key the key
     * @param defaultValue the default value
     * @return the server configuration property
     */
    String getServerConfigurationProperty(String key, String defaultValue) {
        // Null-safe lookup so a configuration built from null properties still answers with
        // defaults.
        return serverConfigurationProperties != null ? serverConfigurationProperties.getProperty(key, defaultValue) : defaultValue;
    }

    /**
     * Returns system property for specified key.
     *
     * @param key the key
     * @return the system property for the given key
     */
    private String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * Logs the replace environment variables loop steps.
     *
     * @param environmentVariableName the environment variable name
     * @param environmentVariable the environment variable
     * @param start the start
     * @param end the end
     * @param previousEnd the previous end
     */
    private void logReplaceEnvironmentVariables(String environmentVariableName, String environmentVariable,
			int start, int end, int previousEnd) {
		logger.log(Level.FINEST,
				() -> String.format(
						"Replacing environment variables loop for environment variable name "
								+ "'%s', environment variable '%s', start index '%d', end index '%d', previous end '%d'",
						environmentVariableName, environmentVariable, start, end, previousEnd));
	}
}
