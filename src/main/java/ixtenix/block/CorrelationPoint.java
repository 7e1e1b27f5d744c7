package ixtenix.block;

import com.stratadata.model3.scheme.Boundary;

import ixtenix.correlation.CorrelationLine;

/**Where a correlation line meets a block: y position (mm from the top of the
 * block's data area), boundary style, measured depth and whether observed.*/
public record CorrelationPoint(CorrelationLine line, float ypos, Boundary bnd, Double measuredDepth, boolean isObserved) {

    public CorrelationPoint(CorrelationPoint p, float ypos) {
        this(p.line, ypos, p.bnd, p.measuredDepth, p.isObserved);
    }
}
