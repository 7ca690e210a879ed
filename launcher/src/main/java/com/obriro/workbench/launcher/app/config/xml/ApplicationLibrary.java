package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Class to reference a Java Web Start (JNLP) library.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationLibrary {

	/**
	 * The relative url: Relative to server base url.
	 */
	@XmlAttribute(name = "href")
	private String relativeUrl;
	
	/** The download type. */
	@XmlAttribute(name = "download")
	private String downloadType;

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

	/**
	 * Gets the download type.
	 *
	 * @return the download type
	 */
	public String getDownloadType() {
		return downloadType;
	}

	/**
	 * Sets the download type.
	 *
	 * @param downloadType the new download type
	 */
	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}
}
