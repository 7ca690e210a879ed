package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Class to represent individual system specific resources.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationResource {

	/** (Optional)The system family. */
	@XmlAttribute(name = "os")
	private String system;
	
	/** (Optional)System architecture. */
	@XmlAttribute(name = "arch")
	private String architecture;
	
	/** The configurations. */
	@XmlElement(name = "j2se")
	private List<ApplicationJavaConfiguration> configurations;
	
	/** The libraries. */
	@XmlElement(name = "jar")
	private List<ApplicationLibrary> libraries;
	
	
	/** The native libraries. */
	@XmlElement(name = "nativelib")
	private List<ApplicationNativeLibrary> nativeLibraries;

	/**
	 * Gets the system family.
	 *
	 * @return the system family
	 */
	public String getSystem() {
		return system;
	}

	/**
	 * Sets the system family.
	 *
	 * @param system the new system family
	 */
	public void setSystem(String system) {
		this.system = system;
	}

	/**
	 * Gets the architecture.
	 *
	 * @return the architecture
	 */
	public String getArchitecture() {
		return architecture;
	}

	/**
	 * Sets the architecture.
	 *
	 * @param architecture the new architecture
	 */
	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}

	/**
	 * Gets the configurations.
	 *
	 * @return the configurations
	 */
	public List<ApplicationJavaConfiguration> getConfigurations() {
		return configurations;
	}

	/**
	 * Sets the configurations.
	 *
	 * @param configurations the new configurations
	 */
	public void setConfigurations(List<ApplicationJavaConfiguration> configurations) {
		this.configurations = configurations;
	}

	/**
	 * Gets the libraries.
	 *
	 * @return the libraries to use
	 */
	public List<ApplicationLibrary> getLibraries() {
		return libraries;
	}

	/**
	 * Sets the libraries to use.
	 *
	 * @param libraries the list of libraries
	 */
	public void setLibraries(List<ApplicationLibrary> libraries) {
		this.libraries = libraries;
	}

	/**
	 * Gets the native libraries.
	 *
	 * @return the native libraries to use
	 */
	public List<ApplicationNativeLibrary> getNativeLibraries() {
		return nativeLibraries;
	}

	/**
	 * Sets the native libraries to use.
	 *
	 * @param nativeLibraries the native library list
	 */
	public void setNativeLibraries(List<ApplicationNativeLibrary> nativeLibraries) {
		this.nativeLibraries = nativeLibraries;
	}
	
}
