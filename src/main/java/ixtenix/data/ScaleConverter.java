package ixtenix.data;

import java.util.Optional;

import ixtenix.block.BlockProperties;
import ixtenix.block.BlockProperties.ScaleType;
import ixtenix.block.IBlockProperties;

import model3.LOC;
import model3.TVDList;
import model3.TVDepth;
import model3.TWTDepth;
import model3.TWTList;

/**Converts measured depths of a well to and from the domain of a block's
 * scale (age through the age model, TVD, TWT), and tests plottable ranges.
 * A missing conversion list leaves values unconverted.*/
public class ScaleConverter {

    private final BlockProperties prop;
    private final LOC loc;
    private final TVDList tvd;
    private final TWTList twt;

    public ScaleConverter(BlockProperties prop, LOC loc, TVDList tvd, TWTList twt) {
        this.prop = prop;
        this.loc = loc;
        this.tvd = tvd;
        this.twt = twt;
    }

    /**@return the value of the scale domain at measured depth md.*/
    public double convertMeasuredDepth(double md) {
        return convert(md, prop.getScaleType());
    }

    private double convert(double md, ScaleType type) {
        switch (type) {
            case AGE:
                return loc != null ? loc.getAge(md, true) : md;
            case TVD:
            case SUBSIDENCE:
                // TODO fill: SUBSIDENCE also shifts so the base of the age model is at the block base
                if (tvd != null) {
                    Double d = tvd.getTVDwithExtrapolation((float) md).getTVDepth();
                    return d != null ? d : md;
                }
                return md;
            case TWT:
                return twt != null ? twt.getTWT((float) md).getTWT() : md;
            default:
                return md;
        }
    }

    /**@return the (first) measured depth at a value of the scale type, if known.*/
    public Optional<Double> toMeasuredDepth(double value, ScaleType type) {
        switch (type) {
            case AGE:
                return loc != null ? Optional.of(loc.getDepth(value, null, null, true)) : Optional.empty();
            case TVD:
            case SUBSIDENCE:
                if (tvd == null) {
                    return Optional.of(value);
                }
                TVDepth d = tvd.getDepthWithExtrapolation((float) value, true);
                return d != null ? Optional.of(d.getDDepth()) : Optional.empty();
            case TWT:
                if (twt == null) {
                    return Optional.of(value);
                }
                TWTDepth[] depths = twt.getDepths((float) value);
                return depths != null && depths.length > 0 ? Optional.of(depths[0].getDepth()) : Optional.empty();
            default:
                return Optional.of(value);
        }
    }

    /**@return the measured depth of the top (MIN) or base (MAX) of the displayed range.*/
    public Optional<Double> getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType limit) {
        float v = limit == IBlockProperties.ScaleLimitType.MIN ? prop.getMin() : prop.getMax();
        return toMeasuredDepth(v, prop.getScaleType());
    }

    /**@return the scale value of md, trimmed to the displayed range.*/
    public double convertAndTrimMeasuredDepth(float md) {
        double v = convertMeasuredDepth(md);
        return Math.max(prop.getMin(), Math.min(prop.getMax(), v));
    }

    /**@return true if md is the measured depth at the top of the displayed range.*/
    public boolean isTopDepth(float md) {
        return getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MIN)
            .map(top -> Math.abs(top - md) < 0.01).orElse(false);
    }

    private boolean inRange(double v) {
        return v >= prop.getMin() && v <= prop.getMax();
    }

    public boolean isWithinPlottableRange(double md) {
        return inRange(convertMeasuredDepth(md));
    }

    /**@return true if the measured depth interval overlaps the displayed range.*/
    public boolean isWithinPlottableRange(double topMD, double baseMD) {
        double a = convertMeasuredDepth(topMD);
        double b = convertMeasuredDepth(baseMD);
        return Math.max(a, b) >= prop.getMin() && Math.min(a, b) <= prop.getMax();
    }

    /**@return true if a value of the scale type falls in the displayed range.*/
    public boolean isWithinPlottableRange(double value, ScaleType type) {
        if (type == prop.getScaleType()) {
            return inRange(value);
        }
        return toMeasuredDepth(value, type).map(this::isWithinPlottableRange).orElse(false);
    }
}
