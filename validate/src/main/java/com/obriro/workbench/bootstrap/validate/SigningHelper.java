package com.obriro.workbench.bootstrap.validate;

import aQute.bnd.annotation.ProviderType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Validates downloaded content against the signatures it carries.
 */
@ProviderType
public class SigningHelper {
    private static final Logger log = Logger.getLogger(SigningHelper.class.getName());

    private SigningHelper() {
    }

    /**
     * Reads the stream whole, so the caller may close it at once. For a jar every entry is read
     * with verification on, so a signed entry that does not match its signature fails.
     *
     * @param url         where the content comes from; a name ending in .jar marks a jar
     * @param inputStream the content
     * @return a new stream over the same content
     * @throws IOException when reading fails or a signed entry does not match its signature
     */
    public static InputStream verify(String url, InputStream inputStream) throws IOException {
        // Buffered whole so the bytes can be read once to verify and once more by the caller.
        byte[] content = IOUtils.toByteArray(inputStream);
        if (url.toLowerCase().endsWith(".jar")) {
            log.fine(() -> "Verifying signatures of " + url);
            try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(content), true)) {
                for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
                    // With verification on, an entry's digest is checked only when its data is
                    // read to the end, so skipping this drain would let a changed entry pass.
                    IOUtils.copy(jar, NullOutputStream.INSTANCE);
                }
            } catch (SecurityException e) {
                // SecurityException is unchecked, so it is wrapped to keep the IOException
                // contract.
                throw new IOException("Signature verification failed for " + url, e);
            }
        }
        return new ByteArrayInputStream(content);
    }
}
