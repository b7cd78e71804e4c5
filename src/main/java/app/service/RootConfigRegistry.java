/*
 * A process-wide holder for one Bundle: update replaces it, and volatile makes the latest value
 * visible to readers on other threads.
 */
package app.service;

import android.os.Bundle;

/**
 * Holds the latest root config that a broker sent; null clears it.
 */
public final class RootConfigRegistry {
    private static final RootConfigRegistry instance = new RootConfigRegistry();
    private volatile Bundle rootConfig;

    public static RootConfigRegistry getInstance() {
        return instance;
    }

    public void update(Bundle config) {
        rootConfig = config;
    }

    public Bundle getRootConfig() {
        return rootConfig;
    }
}
