// Stand-in for the Google Maps SDK's BitmapDescriptor (Google Play services is not available
// under Robolectric): only remembers the drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
