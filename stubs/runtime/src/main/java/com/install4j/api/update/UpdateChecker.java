/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.update;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the update descriptor that an installation's update url serves.
 */
public final class UpdateChecker {

    private UpdateChecker() {
    }

    /**
     * Fetches and parses {@code <updateDescriptor baseUrl="..."><entry newVersion="..." fileName="..."/></updateDescriptor>}.
     *
     * @param url  the descriptor's url
     * @param mode not used by this stand-in, which never asks the user
     * @return the parsed descriptor
     * @throws UserCanceledException never in this stand-in; declared as the runtime does
     * @throws IOException           when the descriptor cannot be read or parsed
     */
    public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode) throws UserCanceledException, IOException {
        try (InputStream inputStream = new URL(url).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return new UpdateDescriptor(factory.newDocumentBuilder().parse(inputStream).getDocumentElement());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not parse the update descriptor " + url, e);
        }
    }
}
