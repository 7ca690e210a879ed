/*
 * Supplies the JNLP basic service with a code base fixed at construction. It always reports being
 * online and refuses every request to show a document or to use a web browser.
 */
package com.obriro.workbench.launcher.app.service;

import aQute.bnd.annotation.ProviderType;

import java.net.URL;

import javax.jnlp.BasicService;

@ProviderType
public class StepBasicService implements BasicService {

    private final URL codeBase;
    /**
     * Set only in the constructor, and always to false, so isOffline never reports offline mode.
     */
    private final boolean offline;

    public StepBasicService(final URL codeBase) {
        this.codeBase = codeBase;
        this.offline = false;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public boolean showDocument(final URL url) {
        // unsupported
        return false;
    }

    @Override
    public boolean isWebBrowserSupported() {
        // unsupported
        return false;
    }

}
