package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.jdkmap.JDKMap;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class to represent a Workbench application configuration file.
 *
 */
@XmlRootElement(name = "stibolaunch")
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class Application {
	
	/** The base server URL. */
	@XmlAttribute(name= "codebase")
	private String serverUrl;
	
	/** Configuration relative to server url. */
	@XmlAttribute(name = "href")
	private String configurationRelativeUrl;
	
	/** The information. */
	@XmlElement(name = "information")
	private ApplicationInformation information;
	
	/** The resources. */
	@XmlElement(name = "resources")
	private List<ApplicationResource> resources;
	
	/** The launch parameters for the workbench application. */
	@XmlElement(name = "application-desc")
	private ApplicationLaunchParameter launchParameters;

	/** Workbench jdk specification. */
	@XmlElement(name = "jdkmap")
	private JDKMap jdkMap;

	/**
	 * Gets the server URL.
	 *
	 * @return the server URL
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Sets the server URL.
	 *
	 * @param serverUrl the new server URL
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
     * Gets the relative url: Relative to server base url.
     *
	 * @return the relative url
	 */
	public String getConfigurationRelativeUrl() {
		return configurationRelativeUrl;
	}

	/**
	 * Sets the configuration relative url: Relative to server base url.
	 *
	 * @param configurationRelativeUrl the new configuration relative url
	 */
	public void setConfigurationRelativeUrl(String configurationRelativeUrl) {
		this.configurationRelativeUrl = configurationRelativeUrl;
	}

	/**
	 * Gets the information.
	 *
	 * @return the information
	 */
	public ApplicationInformation getInformation() {
		return information;
	}

	/**
	 * Sets the information.
	 *
	 * @param information the new information
	 */
	public void setInformation(ApplicationInformation information) {
		this.information = information;
	}

	/**
	 * Gets the resources.
	 *
	 * @return the resources
	 */
	public List<ApplicationResource> getResources() {
		return resources;
	}

	/**
	 * Sets the resources.
	 *
	 * @param resources the new resources
	 */
	public void setResources(List<ApplicationResource> resources) {
		this.resources = resources;
	}

	/**
	 * Gets the launch parameters.
	 *
	 * @return the launch parameters
	 */
	public ApplicationLaunchParameter getLaunchParameters() {
		return launchParameters;
	}

	/**
	 * Sets the launch parameters.
	 *
	 * @param launchParameters the new launch parameters
	 */
	public void setLaunchParameters(ApplicationLaunchParameter launchParameters) {
		this.launchParameters = launchParameters;
	}

	/**
	 * Gets the JDK map.
	 *
	 * @return the JDK map
	 */
	public JDKMap getJdkMap() {
		return jdkMap;
	}

	/**
	 * Sets the JDK map.
	 *
	 * @param jdkMap the new JDK map
	 */
	public void setJdkMap(JDKMap jdkMap) {
		this.jdkMap = jdkMap;
	}
}
