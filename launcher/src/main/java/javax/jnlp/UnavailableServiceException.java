package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

/**
 * The ServiceManagerStub looks up JNLP system Services, and if it encounters an
 * Exception (e.g. the service is not available)
 * @see javax.jnlp.ServiceManagerStub#lookup
 *
 */
@ProviderType 
public class UnavailableServiceException extends Exception {

    /** Creates a new exception object. */
    public UnavailableServiceException() {
    }


    /** Creates a new exception object with a specified message. */
    public UnavailableServiceException(String msg) {
        // getMessage() returns msg. ServiceManager.lookup throws this when no stub has been set.
        super(msg);
    }
}
