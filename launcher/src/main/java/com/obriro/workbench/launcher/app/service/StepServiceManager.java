/*
 * Registers one persistence service, one basic service and one download service under the fully
 * qualified names of their JNLP interfaces, and answers lookups by those names. The constructor
 * checks all three for null before it stores any of them, so a manager that is built always holds
 * exactly three non-null entries. A lookup for any other name is logged at severe level and fails
 * with UnavailableServiceException.
 */
package com.obriro.workbench.launcher.app.service;

import aQute.bnd.annotation.ProviderType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManagerStub;
import javax.jnlp.UnavailableServiceException;

@ProviderType
public class StepServiceManager implements ServiceManagerStub {

	private static final Logger logger = Logger.getLogger(StepServiceManager.class.getName());
	
	/**
	 * Keyed by interface class name, for example javax.jnlp.BasicService, and filled only in the
	 * constructor.
	 */
	private Map<String, Object> services = new HashMap<>();
	
	public StepServiceManager(final PersistenceService persistenceService, final BasicService basicService, final DownloadService downloadService) {
		validateServices(persistenceService, basicService, downloadService);
		services.put(PersistenceService.class.getName(), persistenceService);
		services.put(BasicService.class.getName(), basicService);
		services.put(DownloadService.class.getName(), downloadService);
	}
	
	
	@Override
	public Object lookup(final String serviceName) throws UnavailableServiceException {
		// containsKey is checked first, so an unknown name throws instead of returning null.
		if (services.containsKey(serviceName)) {
			logger.log(Level.FINEST, () -> String.format("Found service with name '%s'", serviceName));
			return services.get(serviceName);
		} else {
			logger.log(Level.SEVERE, () -> String.format("Could not find service with name '%s'", serviceName));
			throw new UnavailableServiceException(String.format("Service with name '%s' not found", serviceName));
		}
	}

	@Override
	public String[] getServiceNames() {
		// The names come back in HashMap order, which is not fixed.
		return services.keySet().toArray(new String[services.size()]);
	}

	/**
	 * Checks persistence, then basic, then download, and the first null it finds decides the
	 * message and the exception.
	 */
	private void validateServices(final PersistenceService persistenceService, final BasicService basicService,
			final DownloadService downloadService) throws IllegalArgumentException {

		if (persistenceService == null) {
			logger.log(Level.SEVERE, () -> "Provided persistence service is null");
			throw new IllegalArgumentException("Persistence service cannot be null");
		}

		if (basicService == null) {
			logger.log(Level.SEVERE, () -> "Provided basic service is null");
			throw new IllegalArgumentException("Basic service cannot be null");
		}

		if (downloadService == null) {
			logger.log(Level.SEVERE, () -> "Provided download service is null");
			throw new IllegalArgumentException("Download service cannot be null");
		}
	}
}
