package com.jalsator.runtime;

import com.jalsator.runtime.security.ISecService;

/**
 * Keeps the security service that OMApplication binds, for the runtime; null while unbound.
 */
public class OMSecServiceHelper {
    /**
     * volatile, so a service set from the binding callback is seen at once on other threads.
     */
    private static volatile ISecService sSecService;

    private OMSecServiceHelper() {
    }

    public static ISecService get() {
        return sSecService;
    }

    public static void set(ISecService secService) {
        sSecService = secService;
    }
}
