package ixtenix.util;

/**Directions a drawn triangle can point.*/
public enum CompassDirection {
    NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST
}
