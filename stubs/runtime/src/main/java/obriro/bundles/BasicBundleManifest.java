/*
 * Working replacement for the maker's bundle library (not served by any registry): only the
 * members the workbench launcher calls.
 */
package obriro.bundles;

import aQute.bnd.annotation.ProviderType;

import java.util.jar.Manifest;

/**
 * The OSGi headers of a bundle's manifest.
 */
@ProviderType
public class BasicBundleManifest {

    private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";

    private final String bundleName;

    private BasicBundleManifest(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * @param manifest a jar's manifest, may be null
     * @return the bundle headers; a null manifest gives one without a name
     */
    public static BasicBundleManifest readFromManifest(Manifest manifest) {
        String symbolicName = manifest != null ? manifest.getMainAttributes().getValue(BUNDLE_SYMBOLIC_NAME) : null;
        // Directives such as ";singleton:=true" follow the name and are not part of it.
        return new BasicBundleManifest(symbolicName != null ? symbolicName.split(";")[0].trim() : null);
    }

    /**
     * @return the Bundle-SymbolicName without its directives, or null
     */
    public String getBundleName() {
        return bundleName;
    }
}
