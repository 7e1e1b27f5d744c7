package ixtenix.util;

import com.stratadata.util.depth.DepthUnits;

/**Chooses the interval of depth scale labels for a block scale.*/
public class TickScheme {

    private float labelInterval = 100;

    /**Sets the label interval (in metres) for labels about 20 mm apart at
     * scale 1:scale in the display units (a round number of those units).*/
    public void calcScaleLabels(float top, float scale, DepthUnits units) {
        // TODO fill: also minor tick intervals; round to 1, 2 or 5 times a power of ten in units
        double metresPer20mm = scale * 0.02;
        double inUnits = metresPer20mm / (units == DepthUnits.FEET ? 0.3048 : 1);
        double pow = Math.pow(10, Math.floor(Math.log10(Math.max(inUnits, 1e-6))));
        double step = inUnits / pow < 2 ? pow * 2 : inUnits / pow < 5 ? pow * 5 : pow * 10;
        labelInterval = (float) (step * (units == DepthUnits.FEET ? 0.3048 : 1));
    }

    /**@return the depth between labels, metres.*/
    public float getLabelInterval() {
        return labelInterval;
    }
}
