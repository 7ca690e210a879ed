/*
 * Implements the JNLP persistence service as a no-op that stores nothing. Every method ignores its
 * URL and arguments and returns a neutral value or nothing, and none of them throws any of the
 * exceptions they declare.
 */
package com.obriro.workbench.launcher.app.service;

import aQute.bnd.annotation.ProviderType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;

@ProviderType
public class StepPersistenceService implements PersistenceService {

    /**
     * Returns 0 as the granted size without creating any entry.
     */
    @Override
    public long create(final URL url, final long maxSize) throws MalformedURLException, IOException {
        // unsupported
        return 0;
    }

    /**
     * Returns null instead of throwing FileNotFoundException, so callers must check the result for
     * null.
     */
    @Override
    public FileContents get(final URL url) throws MalformedURLException, IOException, FileNotFoundException {
        // unsupported
        return null;
    }

    @Override
    public void delete(final URL url) throws MalformedURLException, IOException {
        // unsupported
    }

    /**
     * Returns a new empty array rather than null, so callers can iterate over the result directly.
     */
    @Override
    public String[] getNames(final URL url) throws MalformedURLException, IOException {
        // unsupported
        return new String[0];
    }

    @Override
    public int getTag(final URL url) throws MalformedURLException, IOException {
        // unsupported
        return 0;
    }

    @Override
    public void setTag(final URL url, final int tag) throws MalformedURLException, IOException {
        // unsupported
    }

}
