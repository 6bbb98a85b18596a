package com.valronix.day.app.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the best last-known location fix. It registers no listeners, so getLocation may be
 * called from any thread.
 */
public class GPSTracker {
    private final Context mContext;

    public GPSTracker(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The most recent last-known fix over all providers (the more accurate one when two are
     * equally recent), or null when there is none or location access is refused. Never throws.
     */
    public Location getLocation() {
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null)
                return null;
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l;
                try {
                    l = lm.getLastKnownLocation(provider);
                } catch (Exception e) {
                    continue; // e.g. SecurityException without permission for this provider
                }
                if (l == null)
                    continue;
                if (best == null || l.getTime() > best.getTime()
                        || (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy()))
                    best = l;
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }
}
