/*
 * Working replacement for the maker's OpenJDK extractor library (not served by any registry): only
 * the members the workbench launcher calls.
 */
package com.obriro.openjdk.extractor.api.jdkmap;

import aQute.bnd.annotation.ProviderType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The {@code <jdkmap>} of a configuration: which JDK archive, relative to the code base, serves
 * which platform, as in {@code <jdkmap><jdk os="linux" arch="x64" href="jdk/linux-x64.zip"/></jdkmap>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ProviderType
public class JDKMap {

    @XmlElement(name = "jdk")
    private List<Entry> entries = new ArrayList<>();

    /**
     * @param os           a platform name as OpenJDKPlatform gives it
     * @param architecture an architecture name as OpenJDKPlatform gives it
     * @return the archive's url relative to the code base, if the map has one for the platform
     */
    public Optional<String> getArchive(String os, String architecture) {
        return entries.stream()
                .filter(entry -> os.equals(entry.os) && architecture.equals(entry.arch))
                .map(entry -> entry.href)
                .findFirst();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Entry {
        @XmlAttribute
        private String os;
        @XmlAttribute
        private String arch;
        @XmlAttribute
        private String href;
    }
}
