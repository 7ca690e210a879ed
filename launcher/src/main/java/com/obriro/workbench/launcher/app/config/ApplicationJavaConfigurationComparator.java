/*
 * Orders Java configuration entries so that the one with the highest version comes first. Each
 * version is reduced to an integer: a trailing '+' is dropped, only the first two dot-separated
 * parts are kept and read as a float, and that value is multiplied by 100.
 */
package com.obriro.workbench.launcher.app.config;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.config.xml.ApplicationJavaConfiguration;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@ProviderType
class ApplicationJavaConfigurationComparator implements Comparator<ApplicationJavaConfiguration> {

    private static final int DEFAULT_RETURN_VALUE = 0;

    @Override
    public int compare(ApplicationJavaConfiguration configOne, ApplicationJavaConfiguration configTwo) {
        String configOneVersion = getConfigurationVersion(configOne);
        String configTwoVersion = getConfigurationVersion(configTwo);
        // Subtracting the first score from the second sorts in descending order: '11.0.2' scores
        // 1100 and '1.8' scores 180, so '11.0.2' sorts first.
        return calculateNumberVersion(configTwoVersion) - calculateNumberVersion(configOneVersion);
    }

    private String getConfigurationVersion(ApplicationJavaConfiguration config) {
        if (config == null) {
            return null;
        }
        String version = config.getVersion();
        if (version != null && version.endsWith("+")) {
            // '11+' becomes '11', which scores 1100.
            return version.substring(0, version.length() - 1);
        }
        return version;
    }

    private int calculateNumberVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return DEFAULT_RETURN_VALUE;
        }
        if (version.contains(".")) {
            String[] toParse = version.split("\\.");
            if (toParse.length >= 2) {
                return (int) (NumberUtils.toFloat(toParse[0] + "." + toParse[1], DEFAULT_RETURN_VALUE) * 100);
            }
            // A dotted string with fewer than two parts, such as '1.' or '.', scores 0, as do
            // blank and unparsable versions.
            return DEFAULT_RETURN_VALUE;
        } else {
            return (int) (NumberUtils.toFloat(version, DEFAULT_RETURN_VALUE) * 100);
        }
    }

}
