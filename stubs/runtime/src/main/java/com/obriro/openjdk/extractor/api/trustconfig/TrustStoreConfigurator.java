/*
 * Working replacement for the maker's OpenJDK extractor library (not served by any registry): only
 * the members the workbench launcher calls.
 */
package com.obriro.openjdk.extractor.api.trustconfig;

import aQute.bnd.annotation.ProviderType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the JVM trust the certificates the operating system trusts.
 */
@ProviderType
public final class TrustStoreConfigurator {

    private static final Logger logger = Logger.getLogger(TrustStoreConfigurator.class.getName());

    private static final String TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_FILE = "os-truststore.p12";
    private static final String TRUST_STORE_TYPE = "PKCS12";
    private static final String TRUST_STORE_PASSWORD = "changeit";
    private static final String LINUX_CERTIFICATES = "/etc/ssl/certs/ca-certificates.crt";

    private TrustStoreConfigurator() {
    }

    /**
     * Unless javax.net.ssl.trustStore is set, writes the operating system's trusted certificates
     * once into a PKCS12 store in {@code securityDir} and points the trust store properties at it.
     *
     * @param securityDir the folder that keeps the store
     * @throws Exception when the certificates cannot be read or the store cannot be written
     */
    public static void configureOSTrustStoreUnlessAlreadyConfigured(Path securityDir) throws Exception {
        if (System.getProperty(TRUST_STORE) != null) {
            logger.log(Level.INFO, () -> "Trust store is already configured");
            return;
        }
        Path trustStore = securityDir.resolve(TRUST_STORE_FILE);
        if (!Files.exists(trustStore)) {
            writeTrustStore(trustStore);
        }
        System.setProperty(TRUST_STORE, trustStore.toString());
        System.setProperty(TRUST_STORE + "Type", TRUST_STORE_TYPE);
        System.setProperty(TRUST_STORE + "Password", TRUST_STORE_PASSWORD);
    }

    private static void writeTrustStore(Path trustStore) throws Exception {
        KeyStore store = KeyStore.getInstance(TRUST_STORE_TYPE);
        store.load(null, null);
        List<Certificate> certificates = readOSCertificates();
        for (int i = 0; i < certificates.size(); i++) {
            store.setCertificateEntry("os-" + i, certificates.get(i));
        }
        Files.createDirectories(trustStore.getParent());
        try (OutputStream outputStream = Files.newOutputStream(trustStore)) {
            store.store(outputStream, TRUST_STORE_PASSWORD.toCharArray());
        }
        logger.log(Level.INFO, () -> String.format("Wrote %d certificates to '%s'", certificates.size(), trustStore));
    }

    private static List<Certificate> readOSCertificates() throws Exception {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows") || osName.startsWith("mac")) {
            KeyStore osStore = KeyStore.getInstance(osName.startsWith("windows") ? "Windows-ROOT" : "KeychainStore");
            osStore.load(null, null);
            List<Certificate> certificates = new ArrayList<>();
            for (String alias : Collections.list(osStore.aliases())) {
                certificates.add(osStore.getCertificate(alias));
            }
            return certificates;
        }
        try (InputStream inputStream = new FileInputStream(LINUX_CERTIFICATES)) {
            return new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(inputStream));
        }
    }
}
