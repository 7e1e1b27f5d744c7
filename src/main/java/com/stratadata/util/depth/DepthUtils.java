package com.stratadata.util.depth;

/** Conversion of depths between metres (as stored) and other units. */
public final class DepthUtils {

    private DepthUtils() {
    }

    public static double convFromM(double depthM, DepthUnits units) {
        return depthM / units.metres;
    }

    public static float convFromM(float depthM, DepthUnits units) {
        return (float) (depthM / units.metres);
    }

    public static double convToM(double depth, DepthUnits units) {
        return depth * units.metres;
    }
}
