/*
 * Returns the country configuration text by passing a fixed relative path to
 * Util.getConfigFromFile.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.libs.Util;

public class CountryConfig {
    public static String getConfigFromFile() {
        String path = "config/countryConfig.txt";
        return Util.getConfigFromFile(path);
    }
}
