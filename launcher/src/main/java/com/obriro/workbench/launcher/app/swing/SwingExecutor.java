package com.obriro.workbench.launcher.app.swing;

import aQute.bnd.annotation.ProviderType;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link SwingExecutor} allow to promote running code in swing thread to executor.
 *
 */
@ProviderType
public class SwingExecutor {

	private static final Logger logger = Logger.getLogger(SwingExecutor.class.getName());

	/**
	 * Allows for invoking command in swing dispatcher thread.
	 * 
	 * @param command {@link ExecuteCommand} command to be invoked in swing dispatcher thread
	 */
	public void invokeLater(ExecuteCommand command) {
		// A null command is logged and dropped, so callers never see an exception for it.
		if (command == null) {
			logger.log(Level.SEVERE, () -> "Could not execute null command");
			return;
		}
		
		// Running inline when already on the dispatch thread keeps the command's effects ordered
		// with the caller's own code instead of queueing behind pending events.
		if (EventQueue.isDispatchThread()) {
			logger.log(Level.FINEST, () -> "Executing command in current thread as it is a dispatch thread");
			command.execute();
		} else {
			EventQueue.invokeLater(command::execute);
		}
	}
	
	/**
	 * Allows for invoking command in swing dispatcher thread and then waiting for result.
	 * 
	 * @param command {@link ExecuteCommand} command to be invoked in swing dispatcher thread
	 * @throws InterruptedException {@link InterruptedException} When process is interrupted
	 * @throws InvocationTargetException {@link InvocationTargetException} Exception thrown by provided command
	 */
	public void invokeAndWait(ExecuteCommand command) throws InterruptedException, InvocationTargetException {
		if (command == null) {
			logger.log(Level.SEVERE, () -> "Could not execute null command");
			return;
		}
		
		// Calling EventQueue.invokeAndWait from the dispatch thread throws an Error, so the
		// command runs directly here; inline, any exception it throws propagates as is rather than
		// wrapped in InvocationTargetException.
		if (EventQueue.isDispatchThread()) {
			logger.log(Level.FINEST, () -> "Executing command in current thread as it is a dispatch thread");
			command.execute();
		} else {
			EventQueue.invokeAndWait(command::execute);
		}
	}
	
	/**
	 * Representation of command to be executed by {@link SwingExecutor} including {@link ExecuteCommand#execute()}
	 * method.
	 *
	 */
	@ProviderType
	public interface ExecuteCommand {
		
		/**
		 * Method to be executed inside swing thread.
		 */
		void execute();

	}
}
