// Stand-in for the platform library's availability check: reads the broker app's installed version
// through PackageManager.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailabilityLight {
    /** The version of the client library that requests report. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
    private static final GoogleApiAvailabilityLight instance = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return instance;
    }

    /** 0 when the broker app is installed at minVersion or newer, 1 when it is missing, 2 when too old. */
    public int isGooglePlayServicesAvailable(Context context, int minVersion) {
        try {
            long installed = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode();
            // Compares only the installed version; the library also checks the package's signature
            // and whether it is enabled.
            return installed < minVersion ? 2 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
