/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.update;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parsed update descriptor.
 */
public class UpdateDescriptor {

    private final String baseUrl;
    private final List<UpdateDescriptorEntry> entries = new ArrayList<>();

    UpdateDescriptor(Element root) {
        baseUrl = root.getAttribute("baseUrl");
        NodeList entryElements = root.getElementsByTagName("entry");
        for (int i = 0; i < entryElements.getLength(); i++) {
            entries.add(new UpdateDescriptorEntry(baseUrl, (Element) entryElements.item(i)));
        }
    }

    /**
     * @return the url the entries' files are relative to
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return the first entry whose version is newer than the installed sys.version, or null
     */
    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        String installedVersion = System.getProperty("sys.version", "0");
        return entries.stream()
                .filter(entry -> compareVersions(entry.getNewVersion(), installedVersion) > 0)
                .findFirst()
                .orElse(null);
    }

    /**
     * Compares number by number, so "1.10" is newer than "1.9"; a missing number counts as 0.
     */
    static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\D+");
        String[] secondParts = second.split("\\D+");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int difference = Long.compare(number(firstParts, i), number(secondParts, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Long.parseLong(parts[index]) : 0;
    }
}
