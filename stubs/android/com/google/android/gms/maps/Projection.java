// Stand-in for the Google Maps SDK's Projection (Google Play services is not available under
// Robolectric): a flat Web-Mercator view of the camera, with no tilt or bearing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double MAX_LATITUDE = 85.05113;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom);
        double centerX = longitudeToX(camera.target.longitude, world);
        double centerY = latitudeToY(camera.target.latitude, world);
        double west;
        double east;
        if (width >= world) {
            // The whole world is wider than the view can show once: report every longitude.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            // LatLng wraps these, so a view across the antimeridian has west > east.
            west = xToLongitude(centerX - width / 2.0, world);
            east = xToLongitude(centerX + width / 2.0, world);
        }
        double north = yToLatitude(centerY - height / 2.0, world);
        double south = yToLatitude(centerY + height / 2.0, world);
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double longitudeToX(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    static double xToLongitude(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    static double latitudeToY(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    /** Pixels above or below the world's edge give the edge's latitude, ±85.05113. */
    static double yToLatitude(double y, double world) {
        double mercator = Math.PI * (1 - 2 * y / world);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(mercator)));
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }
}
