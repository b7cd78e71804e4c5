/*
 * Immutable holder for the package, action and lookup mode of a binding, with a getter for each.
 */
package app.service;

/**
 * The package and action that a client binds to. Kept by ServiceClient so that the same binding
 * can be unbound later.
 */
public final class ServiceConnectionSpec {
    private final String packageName;
    private final String action;
    /**
     * Mirrors BindingConfig.dynamicLookup: whether the service is resolved through the package
     * manager before binding.
     */
    private final boolean useDynamicLookup;

    public ServiceConnectionSpec(String packageName, String action, boolean fallback, int bindFlags, boolean useDynamicLookup) {
        this.packageName = packageName;
        this.action = action;
        this.useDynamicLookup = useDynamicLookup;
    }

    public String getAction() {
        return action;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean useDynamicLookup() {
        return useDynamicLookup;
    }
}
