package com.stratadata.model3.well;

/** Orders for sorting wells by location (WellManager.sortWells). */
public enum WellGeoSort {
    /**
     * Declaration order fixes each constant's ordinal and the order of values().
     */
    NONE, NAME, NORTH_SOUTH, SOUTH_NORTH, WEST_EAST, EAST_WEST
}
