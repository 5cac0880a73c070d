/*
 * Holds a place's latitude/longitude bounding box with its id, name, type and radius. The
 * constructor derives a center point and a half height in metres, and every field is set only
 * there and read through getters afterwards.
 */
package com.torromex.flowsensesdk.Model;

import android.location.Location;

/**
 * A rectangular geofence area with its center, half height, type and radius
 */

public class GeofenceArea {
    private String placeId;
    private float minLatitude;
    private float maxLatitude;
    private float minLongitude;
    private float maxLongitude;
    private float centerLatitude;
    private float centerLongitude;
    private float halfHeight;
    private String name;

    private int type;

    private float radius;

    /**
     * The second argument is the maximum latitude and the third the minimum. The int radius is
     * kept as a float.
     */
    public GeofenceArea(String placeId,
                        float maxLatitude,
                        float minLatitude,
                        float minLongitude,
                        float maxLongitude,
                        String name, int type, int radius) {
        this.placeId = placeId;
        this.maxLatitude = maxLatitude;
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
        this.name = name;

        // Both points sit on longitude 0 and differ only in latitude, so distanceTo gives the
        // box's north-south extent in metres, whatever its longitudes are.
        Location maxLocation = new Location("");
        maxLocation.setLatitude(maxLatitude);
        maxLocation.setLongitude(0);

        Location minLocation = new Location("");

        minLocation.setLatitude(minLatitude);
        minLocation.setLongitude(0);

        float distance = maxLocation.distanceTo(minLocation);
        // For example, a 1113.4 m extent halves to 556.7 and floors to 556. The int cast makes
        // halfHeight a whole number of metres.
        distance = (int) Math.floor(distance / 2); //This will convert 2.84 to 2
        this.halfHeight = distance;

        this.centerLatitude = (this.maxLatitude + this.minLatitude) / 2;
        this.centerLongitude = (this.maxLongitude + this.minLongitude) / 2;

        this.type = type;
        this.radius = radius;
    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public float getCenterLongitude() {
        return centerLongitude;
    }

    public String getName() {
        return name;
    }

    public float getHalfHeight() {
        return halfHeight;
    }

    public String getPlaceId() {
        return placeId;
    }

    public float getMaxLatitude() {
        return maxLatitude;
    }

    public float getRadius() { return radius; }

    public float getMinLatitude() {
        return minLatitude;
    }

    public float getMinLongitude() {
        return minLongitude;
    }

    public int getType() {
        return type;
    }

    public float getMaxLongitude() {
        return maxLongitude;
    }
}
