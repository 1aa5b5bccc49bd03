// Stand-in for the Google Maps SDK's CameraUpdateFactory (Google Play services is not available
// under Robolectric). Pixels are on the Web-Mercator scale of 256 * 2^zoom per 360 degrees.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * This works before any map exists, unlike the SDK's factory, which throws until the maps
     * library is initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(camera.target, camera.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(camera.target, camera.zoom - 1));
    }

    /** Positive x scrolls right (east), positive y scrolls down (south). */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(camera -> {
            double world = Projection.worldSize(camera.zoom);
            double latitude = camera.target.latitude;
            double longitude = camera.target.longitude;
            // An axis that does not scroll keeps its exact value (no round trip through pixels).
            if (yPixel != 0) {
                latitude = Projection.yToLatitude(Projection.latitudeToY(latitude, world) + yPixel, world);
            }
            if (xPixel != 0) {
                longitude = Projection.xToLongitude(Projection.longitudeToX(longitude, world) + xPixel, world);
            }
            return CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), camera.zoom);
        });
    }
}
