package com.obriro.workbench.launcher.app.config.xml;

import aQute.bnd.annotation.ProviderType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Class to represent the information of a Workbench application configuration; its content is
 * not used by the launcher.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class ApplicationInformation {
}
