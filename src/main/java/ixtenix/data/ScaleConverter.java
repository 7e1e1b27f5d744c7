package ixtenix.data;

import java.util.ArrayList;
import java.util.List;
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
 * A missing conversion list leaves values unconverted. SUBSIDENCE is TVD
 * shifted down so the base of the age model lies at the base of the block.*/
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
        return switch (prop.getScaleType()) {
            case AGE -> loc != null ? loc.getAge(md, true) : md;
            case TVD -> toTVD(md);
            case SUBSIDENCE -> toTVD(md) + subsidenceShift();
            case TWT -> twt != null ? twt.getTWT((float) md).getTWT() : md;
            case MD -> md;
        };
    }

    private double toTVD(double md) {
        Double d = tvd != null ? tvd.getTVDwithExtrapolation((float) md).getTVDepth() : null;
        return d != null ? d : md;
    }

    /**@return how far SUBSIDENCE moves depths down: from the base of the age
     * model (as TVD) to the block base, if that is deeper.*/
    private double subsidenceShift() {
        return loc != null ? Math.max(0, prop.getMax() - toTVD(loc.getMaxDepth())) : 0;
    }

    /**@return the (first) measured depth at a value of the scale type, if
     * known; an age beyond the age model gives its top or base depth.*/
    public Optional<Double> toMeasuredDepth(double value, ScaleType type) {
        switch (type) {
            case AGE:
                if (loc == null) {
                    return Optional.empty();
                }
                double md = loc.getDepth(value, null, null, true);
                return md >= 0 ? Optional.of(md) : value <= loc.getMinAge() ? Optional.of(loc.getMinDepth())
                    : value >= loc.getMaxAge() ? Optional.of(loc.getMaxDepth()) : Optional.empty();
            case TVD:
            case SUBSIDENCE:
                double v = type == ScaleType.SUBSIDENCE ? value - subsidenceShift() : value;
                if (tvd == null) {
                    return Optional.of(v);
                }
                TVDepth d = tvd.getDepthWithExtrapolation((float) v, true);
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

    /**@return every measured depth at a value of the scale type, shallowest
     * first: one per monotonic section of the age model or TVD survey (they
     * reverse), one per TWT crossing; else the single toMeasuredDepth.*/
    public List<Double> toMeasuredDepths(double value, ScaleType type) {
        List<Double> mds = new ArrayList<>();
        if (type == ScaleType.AGE && loc != null) {
            for (double[] s : sections(loc.getReversals(), loc.getMinDepth(), loc.getMaxDepth())) {
                add(mds, loc.getDepth(value, s[0], s[1], true));
            }
        } else if ((type == ScaleType.TVD || type == ScaleType.SUBSIDENCE) && tvd != null && !tvd.getPoints().isEmpty()) {
            double v = type == ScaleType.SUBSIDENCE ? value - subsidenceShift() : value;
            for (double[] s : sections(tvd.getReversals(), tvd.getPoints().get(0).getDDepth(), tvd.getBaseDD())) {
                TVDepth d = tvd.getDepth((float) v, true, s[0], s[1]);
                add(mds, d != null ? d.getDDepth() : -1);
            }
        } else if (type == ScaleType.TWT && twt != null) {
            TWTDepth[] depths = twt.getDepths((float) value);
            for (TWTDepth d : depths != null ? depths : new TWTDepth[0]) {
                add(mds, d.getDepth());
            }
        }
        if (mds.isEmpty()) {
            toMeasuredDepth(value, type).ifPresent(mds::add);
        }
        return mds;
    }

    /**Adds md (negative: not found) unless it repeats the last one (a section end).*/
    private static void add(List<Double> mds, double md) {
        if (md >= 0 && (mds.isEmpty() || Math.abs(mds.get(mds.size() - 1) - md) > 0.001)) {
            mds.add(md);
        }
    }

    /**@return the monotonic depth sections {top, base} of [min, max] split at the reversals.*/
    private static List<double[]> sections(double[][] reversals, double min, double max) {
        List<double[]> list = new ArrayList<>();
        double top = min;
        for (double[] r : reversals != null ? reversals : new double[0][]) {
            list.add(new double[]{top, r[0]});
            list.add(new double[]{r[0], r[1]});
            top = r[1];
        }
        list.add(new double[]{top, max});
        return list;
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
