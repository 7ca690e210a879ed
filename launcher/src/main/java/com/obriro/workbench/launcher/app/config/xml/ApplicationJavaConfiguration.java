package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Class to represent the Java version and VM settings a Workbench application runs with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationJavaConfiguration {

	/** The Java version, e.g. "17" or "1.8+". */
	@XmlAttribute(name = "version")
	private String version;

	/** The initial heap size, e.g. "256m". */
	@XmlAttribute(name = "initial-heap-size")
	private String initialHeapSize;

	/** The maximum heap size, e.g. "2g". */
	@XmlAttribute(name = "max-heap-size")
	private String maxHeapSize;

	/** The VM arguments, separated by white space. */
	@XmlAttribute(name = "java-vm-args")
	private String vmArguments;

	/**
	 * Gets the Java version.
	 *
	 * @return the Java version
	 */
	public String getVersion() {
		// JAXB fills the fields directly because of FIELD access, so there are no setters. An
		// absent attribute leaves its field null, and each getter returns the raw, unvalidated
		// string.
		return version;
	}

	/**
	 * Gets the initial heap size.
	 *
	 * @return the initial heap size
	 */
	public String getInitialHeapSize() {
		return initialHeapSize;
	}

	/**
	 * Gets the maximum heap size.
	 *
	 * @return the maximum heap size
	 */
	public String getMaxHeapSize() {
		return maxHeapSize;
	}

	/**
	 * Gets the VM arguments.
	 *
	 * @return the VM arguments
	 */
	public String getVmArguments() {
		// This is one string as written in the attribute; splitting it on white space is left to
		// the caller.
		return vmArguments;
	}
}
