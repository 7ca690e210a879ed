package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Class to reference a Java Web Start (JNLP) native library.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationNativeLibrary {

	/**
	 * The relative url: Relative to server base url.
	 */
	@XmlAttribute(name = "href")
	private String relativeUrl;

	/**
	 * Gets the relative url: Relative to server base url.
	 *
	 * @return the relative url
	 */
	public String getRelativeUrl() {
		return relativeUrl;
	}

	/**
	 * Sets the relative url: Relative to server base url.
	 *
	 * @param relativeUrl the new relative url
	 */
	public void setRelativeUrl(String relativeUrl) {
		this.relativeUrl = relativeUrl;
	}
}
