/*
 * Holds the intent action, target package, bind flags and whether to resolve the service component
 * first, all read by ConnectionSupervisor.bindService.
 */
package app.service;

/**
 * What ConnectionSupervisor binds: an action in a package, with bind flags.
 */
public final class BindingConfig {
    final String action;
    final String packageName;
    final int flags;
    final boolean dynamicLookup;

    public BindingConfig(String action, String packageName, int flags, boolean dynamicLookup) {
        this.action = action;
        this.packageName = packageName;
        this.flags = flags;
        this.dynamicLookup = dynamicLookup;
    }
}
