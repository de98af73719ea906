// Stand-in for Google Play services (not available here): how often fused fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        // The fastest interval stays as set here; Play services set it to a sixth of the interval
        // until it is set explicitly.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Fixes come no closer together than the fastest interval, nor further apart than the interval. */
    long getMinTime() {
        return Math.min(interval, fastestInterval);
    }

    /** GPS is used only for high accuracy; the network provider serves every priority. */
    boolean usesGps() {
        return priority == PRIORITY_HIGH_ACCURACY;
    }
}
