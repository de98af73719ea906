// Stand-in for Google Play services (not available here): a circular region to watch.
package com.google.android.gms.location;

public interface Geofence {

    /**
     * Only EXIT is defined; Play services also define ENTER (1), DWELL (4) and NEVER_EXPIRE.
     */
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int notificationResponsiveness;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setNotificationResponsiveness(int milliseconds) {
            this.notificationResponsiveness = milliseconds;
            return this;
        }

        public Geofence build() {
            // An unset expiration passes here as 0, while Play services reject a geofence whose
            // expiration was never set.
            if (requestId == null || transitionTypes == 0 || radius <= 0) {
                throw new IllegalArgumentException("Request id, transition types and a positive radius are required.");
            }
            final String id = requestId;
            final String description = String.format(java.util.Locale.US,
                    "Geofence[%s transitions:%d %.6f, %.6f %.0fm, expires:%d, responsiveness:%d]",
                    requestId, transitionTypes, latitude, longitude, radius, expirationDuration, notificationResponsiveness);
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return description;
                }
            };
        }
    }
}
