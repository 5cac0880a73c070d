/*
 * Reduces a set of fence circles to one point by intersecting their latitude/longitude bounding
 * boxes.
 */
package com.torromex.flowsensesdk.LocationService;

import java.util.ArrayList;

/**
 * Finds where a set of fences meet, each fence a circle {latitude, longitude, radius in metres}.
 */
public class IntersectionFinder {

    /**
     * Metres in one degree of latitude, and in one degree of longitude at the equator.
     */
    private static final double METRES_PER_DEGREE = 111320.0;

    /**
     * The centre of the area the circles' bounding boxes share. When they share none, the mean of
     * the circles' centres. Returns {latitude, longitude}.
     */
    public static double[] findIntersection(ArrayList<double[]> points) {
        // Starts from the whole globe, so each circle can only shrink the box; an empty list
        // therefore returns {0, 0}.
        double north = 90, south = -90, east = 180, west = -180;
        double sumLat = 0, sumLon = 0;

        for (double[] point : points) {
            double dLat = point[2] / METRES_PER_DEGREE;
            // Degrees of longitude shrink with cos(latitude); e.g. at 60° a 1113.2 m radius spans
            // 0.01° of latitude but 0.02° of longitude.
            double dLon = point[2] / (METRES_PER_DEGREE * Math.cos(Math.toRadians(point[0])));
            north = Math.min(north, point[0] + dLat);
            south = Math.max(south, point[0] - dLat);
            east = Math.min(east, point[1] + dLon);
            west = Math.max(west, point[1] - dLon);
            sumLat += point[0];
            sumLon += point[1];
        }

        // E.g. two 100 m circles 1 km apart leave north below south or east below west, so the
        // boxes share nothing.
        if (north < south || east < west) {
            return new double[]{sumLat / points.size(), sumLon / points.size()};
        }
        return new double[]{(north + south) / 2, (east + west) / 2};
    }
}
