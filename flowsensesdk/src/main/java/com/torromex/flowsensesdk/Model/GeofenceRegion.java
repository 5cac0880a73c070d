package com.torromex.flowsensesdk.Model;

import android.location.Location;

/**
 * This class models a geofence region.
 * A region is defined with 4 coordinates (North, South, West, East) and has a name and id which are then kept.
 */
public class GeofenceRegion
{
    private String id;
    private float north;
    private float south;
    private float west;
    private float east;
    private String name;
    private int type;
    private float priority;

    private float radius;
    private float centerLatitude;
    private float centerLongitude;

    /**
     * Method that creates a new geofence. It is given the coordinates defining a square and
     * an id and a name for the new geofence.
     * @param id String
     * @param north float latitude
     * @param south float latitude
     * @param west float longitude
     * @param east float longitude
     * @param name String
     * @param type int
     * @param priority int
     */
    public GeofenceRegion(String id, float north, float south, float west, float east, String name, int type, int priority)
    {
        this.id = id;
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
        this.name = name;
        Location boundariesNorth = new Location("");
        boundariesNorth.setLatitude(north);
        boundariesNorth.setLongitude(0);
        Location boundariesSouth = new Location("");
        boundariesSouth.setLatitude(south);
        boundariesSouth.setLongitude(0);
        // The radius is half the north–south distance along one meridian, floored to whole metres.
        // For example, north 0.01 and south -0.01 give about 2220 m, so the radius is about 1110.
        radius = (int)Math.floor((boundariesNorth.distanceTo(boundariesSouth)/2.0f));
        centerLatitude = (north + south)/2;
        // The centre is the plain average of the bounds, for example west 10 and east 12 give 11.
        centerLongitude = (east + west)/2;
        this.type = type;
        // An int priority is stored as float.
        this.priority = priority;
    }

    public float getCenterLatitude()
    {
        return centerLatitude;
    }

    public float getCenterLongitude()
    {
        return centerLongitude;
    }

    public String getName()
    {
        return name;
    }

    /**
     * This method returns the radius of the geofence
     */
    public float getRadius(){
        return radius;
    }

    /**
     * This method returns the geofence id.
     * @return a string with the id corresponding to the geofence.
     */
    public String getId()
    {
        return id;
    }

    public float getNorth()
    {
        return north;
    }

    public float getSouth()
    {
        return south;
    }

    public float getWest()
    {
        return west;
    }

    public float getEast()
    {
        return east;
    }

    public int getType()
    {
        return type;
    }

    public float getPriority()
    {
        return priority;
    }
}
