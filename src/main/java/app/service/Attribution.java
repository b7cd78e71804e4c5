/*
 * Holds only AttributionSourceRef, the interface through which a client exposes the attribution
 * source for its requests.
 */
package app.service;

import android.content.AttributionSource;

/**
 * Where a client's requests are attributed.
 */
public final class Attribution {
    private Attribution() {
    }

    /** Gives the attribution source whose tag a service request carries. */
    public interface AttributionSourceRef {
        AttributionSource getAttributionSource();
    }
}
