package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Class to represent one argument.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationArgument {

	/** The value. */
	@XmlValue
	private String argument;

	/**
	 * Gets the argument.
	 *
	 * @return the argument
	 */
	public String getArgument() {
		return argument;
	}

	/**
	 * Sets the argument.
	 *
	 * @param argument the new argument
	 */
	public void setArgument(String argument) {
		this.argument = argument;
	}
	
}
