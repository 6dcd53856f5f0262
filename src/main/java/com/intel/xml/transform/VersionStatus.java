package com.intel.xml.transform;

/**
 * The class stores evaluation status of the library.
 */
final class VersionStatus {

    /**
     * Constant false, so isEvaluated always returns false.
     */
    static final boolean IS_EVALUATION_VERSION = false;

    static void startUsing() {
    }

    static boolean isEvaluated() {
        return IS_EVALUATION_VERSION;
    }

    /**
     * Only static members; instances are not created.
     */
    private VersionStatus() {
    }
}
