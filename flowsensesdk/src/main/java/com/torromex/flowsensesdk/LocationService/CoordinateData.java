/*
 * Carries three values fixed at construction. The getters hand out the same list and map objects
 * that were passed in, so changes made through them are seen by every holder. The points have the
 * {latitude, longitude, radius} shape that IntersectionFinder.findIntersection takes.
 */
package com.torromex.flowsensesdk.LocationService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fences of one check-in: their circles, their ids grouped by action, and the stay that the
 * last of them read asks for.
 */
public class CoordinateData {
    private ArrayList<double[]> points;
    private HashMap<String, ArrayList<String>> namesByKey;
    private int count;

    public CoordinateData(ArrayList<double[]> points, HashMap<String, ArrayList<String>> namesByKey, int count) {
        this.points = points;
        this.namesByKey = namesByKey;
        this.count = count;
    }

    /**
     * Each entry is {latitude, longitude, radius in metres}.
     */
    public ArrayList<double[]> getPoints() {
        return points;
    }

    /**
     * Action name to the ids of the fences with that action.
     */
    public HashMap<String, ArrayList<String>> getNamesByKey() {
        return namesByKey;
    }

    /**
     * The minDuration of the last fence read, in seconds, not the smallest of them; 60 when none
     * matched.
     */
    public int getCount() {
        return count;
    }
}
