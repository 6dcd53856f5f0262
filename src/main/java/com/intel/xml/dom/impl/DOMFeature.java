package com.intel.xml.dom.impl;

/**
 * The DOM features this implementation reports: "Core" and "XML", at versions 1.0, 2.0 and 3.0.
 */
public final class DOMFeature {

    private DOMFeature() {
    }

    /**
     * Feature names are matched without regard to case and may start with "+". A null or empty
     * version matches any version.
     */
    public static boolean hasFeature(String feature, String version) {
        // A leading "+" is dropped, so "+XML" matches like "XML". A null feature throws
        // NullPointerException here.
        if (feature.startsWith("+")) {
            feature = feature.substring(1);
        }
        if (!feature.equalsIgnoreCase("Core") && !feature.equalsIgnoreCase("XML")) {
            return false;
        }
        // Versions compare exactly, so "2" and " 2.0" do not match.
        return version == null || version.length() == 0 || version.equals("1.0")
                || version.equals("2.0") || version.equals("3.0");
    }

}
