/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.update;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * One {@code <entry>} of an update descriptor; each getter answers its attribute, null when absent.
 */
public class UpdateDescriptorEntry {

    private final String baseUrl;
    private final Element entry;

    UpdateDescriptorEntry(String baseUrl, Element entry) {
        this.baseUrl = baseUrl;
        this.entry = entry;
    }

    /** @return the newMediaFileId attribute */
    public String getNewMediaFileId() {
        return attribute("newMediaFileId");
    }

    /** @return the newVersion attribute */
    public String getNewVersion() {
        return attribute("newVersion");
    }

    /** @return the fileName attribute */
    public String getFileName() {
        return attribute("fileName");
    }

    /** @return the fileSize attribute */
    public String getFileSizeVerbose() {
        return attribute("fileSize");
    }

    /** @return the bundledJre attribute */
    public String getBundledJre() {
        return attribute("bundledJre");
    }

    /** @return the targetMediaFileId attribute */
    public String getTargetMediaFileId() {
        return attribute("targetMediaFileId");
    }

    /** @return the comment attribute */
    public String getComment() {
        return attribute("comment");
    }

    /** @return the md5Sum attribute */
    public String getMd5Sum() {
        return attribute("md5Sum");
    }

    /** @return the updatableVersionMin attribute */
    public String getUpdatableVersionMin() {
        return attribute("updatableVersionMin");
    }

    /** @return the updatableVersionMax attribute */
    public String getUpdatableVersionMax() {
        return attribute("updatableVersionMax");
    }

    /** @return true when the archive attribute is "true" */
    public boolean isArchive() {
        return Boolean.parseBoolean(attribute("archive"));
    }

    /** @return true when the singleBundle attribute is "true" */
    public boolean isSingleBundle() {
        return Boolean.parseBoolean(attribute("singleBundle"));
    }

    /** @return false: this stand-in never downloads an update itself */
    public boolean isDownloaded() {
        return false;
    }

    /**
     * @return the base url followed by the file name, or null when that is no url
     */
    public URL getURL() {
        try {
            return new URL(baseUrl + getFileName());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private String attribute(String name) {
        return entry.hasAttribute(name) ? entry.getAttribute(name) : null;
    }
}
