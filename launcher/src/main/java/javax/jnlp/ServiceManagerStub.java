package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

/**
 * The ServiceManagerStub is to be implemented by the user, and set onto
 * the ServiceManager to obtain JNLP system Services
 *
 */
@ProviderType 
public interface ServiceManagerStub {


    /**
     * Look up a JNLP service in the JNLP system.
     * @param serviceName - the name of the service
     * @return the requested JNLP service
     * @throws UnavailableServiceException if service is not known
     */
    Object lookup(String serviceName) throws UnavailableServiceException;


    /**
     * Get a list of service names known by the service manager.
     * @return a list of all known services
     */
    String[] getServiceNames();
}
