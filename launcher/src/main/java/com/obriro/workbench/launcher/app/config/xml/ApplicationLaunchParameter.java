package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Class to represent a Workbench application launch parameters.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationLaunchParameter {
	
	/** The class to start: Any class with a main method. */
	@XmlAttribute(name = "main-class")
	private String clazz;
	
	/** The arguments. */
	@XmlElement(name = "argument")
	private List<ApplicationArgument> arguments;

	/**
	 * Gets the class.
	 *
	 * @return the class
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * Sets the class.
	 *
	 * @param clazz the new class
	 */
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	/**
	 * Gets the arguments.
	 *
	 * @return the arguments
	 */
	public List<ApplicationArgument> getArguments() {
		return arguments;
	}

	/**
	 * Sets the arguments.
	 *
	 * @param arguments the new arguments
	 */
	public void setArguments(List<ApplicationArgument> arguments) {
		this.arguments = arguments;
	}
	
}
