/*
 * Implements the JNLP download service for the launcher, and its one working operation is handing
 * out a progress listener. Every cache query reports false. Every load and remove method returns
 * at once, does nothing and throws nothing. getDefaultProgressWindow builds a new
 * WorkbenchBundlesDownloadListener on each call, seeded with the initial progress value given to
 * the constructor, so each caller gets its own listener that starts at that value.
 */
package com.obriro.workbench.launcher.app.service;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.download.listener.WorkbenchBundlesDownloadListener;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;

@ProviderType
public class WorkbenchBundlesDownloadService implements DownloadService {

    private static final Logger logger = Logger.getLogger(WorkbenchBundlesDownloadService.class.getName());

    /**
     * Starting progress, passed unchanged to every listener this service creates; the constructor
     * does no range check on it.
     */
    private final int initialDownloadProgress;

    public WorkbenchBundlesDownloadService(final int initialDownloadProgress) {
        this.initialDownloadProgress = initialDownloadProgress;
    }

    /**
     * Reports false for every resource and version, including null arguments, because neither
     * argument is read.
     */
    @Override
    public boolean isResourceCached(final URL ref, final String version) {
        // unsupported
        return false;
    }

    /**
     * Part names are never read, so any name, even null, gives false.
     */
    @Override
    public boolean isPartCached(final String part) {
        // unsupported
        return false;
    }

    @Override
    public boolean isPartCached(final String[] parts) {
        // unsupported
        return false;
    }

    @Override
    public boolean isExtensionPartCached(final URL ref, final String version, final String part) {
        // unsupported
        return false;
    }

    @Override
    public boolean isExtensionPartCached(final URL ref, final String version, final String[] parts) {
        // unsupported
        return false;
    }

    /**
     * Returns at once without touching the listener, so no progress callbacks fire and no
     * IOException is thrown.
     */
    @Override
    public void loadResource(final URL ref, final String version, final DownloadServiceListener progress)
            throws IOException {
        // unsupported
    }

    @Override
    public void loadPart(final String part, final DownloadServiceListener progress) throws IOException {
        // unsupported
    }

    @Override
    public void loadPart(final String[] parts, final DownloadServiceListener progress) throws IOException {
        // unsupported
    }

    @Override
    public void loadExtensionPart(final URL ref, final String version, final String part,
            final DownloadServiceListener progress) throws IOException {
        // unsupported
    }

    @Override
    public void loadExtensionPart(final URL ref, final String version, final String[] parts,
            final DownloadServiceListener progress) throws IOException {
        // unsupported
    }

    /**
     * Nothing is ever cached, so there is nothing to remove, and the method returns without error.
     */
    @Override
    public void removeResource(final URL ref, final String version) throws IOException {
        // unsupported
    }

    @Override
    public void removePart(final String part) throws IOException {
        // unsupported
    }

    @Override
    public void removePart(final String[] parts) throws IOException {
        // unsupported
    }

    @Override
    public void removeExtensionPart(final URL ref, final String version, final String part) throws IOException {
        // unsupported
    }

    @Override
    public void removeExtensionPart(final URL ref, final String version, final String[] parts) throws IOException {
        // unsupported
    }

    /**
     * Creates a new listener on every call instead of sharing one, so two callers never receive
     * the same listener object.
     */
    @Override
    public DownloadServiceListener getDefaultProgressWindow() {
        logger.log(Level.FINEST, () -> "Initializing default progress window");

        return new WorkbenchBundlesDownloadListener(initialDownloadProgress);
    }
}
