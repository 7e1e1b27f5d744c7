package ixtenix.util;

import java.util.Comparator;

/**Orders chart objects top to bottom.*/
@SuppressWarnings("rawtypes")
public class ChartObjectCompareDepth implements Comparator<ChartObject> {

    @Override
    public int compare(ChartObject a, ChartObject b) {
        return Float.compare(a.getyPos(), b.getyPos());
    }
}
