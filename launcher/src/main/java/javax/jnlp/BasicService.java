package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

import java.net.URL;

/**
 * The BasicService provides simple browser and applet services that are
 * part of the JNLP standard.
 */
@ProviderType 
public interface BasicService {

    /**
     * This is really the codebase as specified in the applet tag or
     * in the JNLP element.
     *
     * @return the URL for the applet base. This will always go
     * to the directory of the applet/application, not the document
     * base in case of an applet
     */
    URL getCodeBase();


    /**
     * Returns true if application is running in offline mode. This
     * is only true if the application has been launched explicitly in offlie
     * mode.
     */
    boolean isOffline();

    /**
     *  Shows a document (applet or HTML page) in a browser.
     *
     *  Since the browser is located outside the sandbox, this
     *  operation is allowed for all applications.
     *
     *  However, this operation is only required to work if a single
     *  document is downloaded. No browser management is required
     *  as part of this operation.
     *
     *  Returns true if operation was successful.
     *
     *  Returns false if operations fails.
     */

    boolean showDocument (URL url);


    /**
     * Returns true if showDocument() operation is supported.
     */
    boolean isWebBrowserSupported();
}
