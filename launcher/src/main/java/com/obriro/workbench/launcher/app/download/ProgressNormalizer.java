package com.obriro.workbench.launcher.app.download;

import aQute.bnd.annotation.ProviderType;

/**
 * Tool for normalization of given value to specific range.<br />
 */
@ProviderType
public class ProgressNormalizer {

    /**
     * Normalizes a percentage value {0-100} to specific range.<br />
     * 
     * @param value raw value
     * @param min minimum value of output range
     * @param max maximum value of output range
     * @return normalized value
     */
    public int normalize(long value, int min, int max) {
        // Multiplies before dividing, so value 50 with min 20 and max 80 gives 60*50/100+20 = 50.
        // The product is computed as long before the int cast.
        int result = (int) (((max - min) * value) / 100 + min);
        // Only the upper bound is clamped; a value below 0 can return a result under min.
        return result > max ? max : result;
    }
}
