package ixtenix.util;

import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;

/**Chooses the intervals of depth scale labels and minor ticks for a block scale.*/
public class TickScheme {

    private float labelInterval = 100;
    private float tickInterval = 20;

    /**Sets the label interval for labels at least 20 mm apart at scale
     * 1:scale: 1, 2 or 5 times a power of ten of the display units, in
     * metres; minor ticks divide it in 5 (in 4 for a 2).
     * @param top top depth of the block; labels fall on multiples of the interval whatever the top*/
    public void calcScaleLabels(float top, float scale, DepthUnits units) {
        double inUnits = DepthUtils.convFromM(scale * 0.02, units);
        double pow = Math.pow(10, Math.floor(Math.log10(Math.max(inUnits, 1e-6))));
        double m = inUnits / pow;
        double step = m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10;
        labelInterval = (float) DepthUtils.convToM(step * pow, units);
        tickInterval = labelInterval / (step == 2 ? 4 : 5);
    }

    /**@return the depth between labels, metres.*/
    public float getLabelInterval() {
        return labelInterval;
    }

    /**@return the depth between minor ticks, metres.*/
    public float getTickInterval() {
        return tickInterval;
    }
}
