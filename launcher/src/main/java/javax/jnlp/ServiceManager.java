package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

/**
 * The ServiceManager acts as hook needed in order to obtain JNLP system Services
 * It needs to be instantiated elsewhere but will call on the singleton serviceManager
 * to provide the services.
 *
 */
@ProviderType 
public final class ServiceManager {

    /**
     * Set at most once by setServiceManagerStub and never cleared.
     */
    private static ServiceManagerStub serviceManager = null; 

    private ServiceManager() { }

    public static Object lookup(String serviceName) throws UnavailableServiceException {
        if (serviceManager != null) {
            return serviceManager.lookup(serviceName);
        }
            
        throw new UnavailableServiceException("Service manager has not been initialized");        
    }

    public static String[] getServiceNames() {
        // With no stub set this returns null, whereas lookup throws instead.
        return serviceManager != null ? serviceManager.getServiceNames(): null;
    }

    /**
     * The first stub wins. Later calls, including ones passing null, are ignored without any
     * error.
     */
    public static synchronized void setServiceManagerStub(ServiceManagerStub stub) {
       // DO not allow changing the service manager when it it set
    	 if(serviceManager==null){
    		 serviceManager = stub;
    	 }
    }
}
