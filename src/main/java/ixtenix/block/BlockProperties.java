package ixtenix.block;

import com.stratadata.util.depth.DepthUnits;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**Vertical scale of a block: scale type, depth units, displayed range
 * [min,max] and scale (1:scale for depths in metres, mm/Ma for ages),
 * optionally in sections of different scale, plus alternative (horizontal)
 * scales such as the age axis of depth-age panels.
 * Persisted (CHTMBR.props) by {@link #getProperties()}:
 * SCALETYPE|UNITS|MIN|MAX|SCALE|AGE_LEFT_TO_RIGHT|SECTIONS|ALTS, SECTIONS as
 * "from:scale;..." (more than one section only), ALTS as "TYPE,min,max,scale,ltr;...".*/
public class BlockProperties implements IBlockProperties {

    public enum ScaleType { MD, AGE, TWT, TVD, SUBSIDENCE }

    public ScaleType scaleType;
    public char units = 'M';
    protected float min;
    protected float max = 100;
    protected float scale = 1000;
    protected float height;
    protected boolean ageLeftToRight = true;
    /**Scale sections {from, scale}, sorted by from; empty for one section.*/
    private final List<float[]> sections = new ArrayList<>();
    private final Map<ScaleType, BlockProperties> altProps = new EnumMap<>(ScaleType.class);

    public BlockProperties(ScaleType scaleType) {
        this.scaleType = scaleType;
        if (scaleType == ScaleType.AGE) {
            scale = 10;
        }
    }

    public BlockProperties(String props) {
        this(ScaleType.MD);
        if (props == null || props.isEmpty()) {
            return;
        }
        String[] s = props.split("\\|", -1);
        for (int i = 0; i < s.length; i++) {
            if (s[i].isEmpty()) {
                continue;
            }
            switch (i) {
                case 0 -> scaleType = ScaleType.valueOf(s[i]);
                case 1 -> units = s[i].charAt(0);
                case 2 -> min = Float.parseFloat(s[i]);
                case 3 -> max = Float.parseFloat(s[i]);
                case 4 -> scale = Float.parseFloat(s[i]);
                case 5 -> ageLeftToRight = "1".equals(s[i]);
                case 6 -> {
                    for (String sec : s[i].split(";")) {
                        String[] f = sec.split(":");
                        sections.add(new float[]{Float.parseFloat(f[0]), Float.parseFloat(f[1])});
                    }
                }
                case 7 -> {
                    for (String alt : s[i].split(";")) {
                        String[] f = alt.split(",");
                        BlockProperties a = new BlockProperties(ScaleType.valueOf(f[0]));
                        a.min = Float.parseFloat(f[1]);
                        a.max = Float.parseFloat(f[2]);
                        a.scale = Float.parseFloat(f[3]);
                        a.ageLeftToRight = "1".equals(f[4]);
                        altProps.put(a.scaleType, a);
                    }
                }
                default -> { }
            }
        }
        calcHeight();
    }

    public String getProperties() {
        StringBuilder secs = new StringBuilder();
        for (float[] sec : sections) {
            secs.append(secs.length() > 0 ? ";" : "").append(sec[0]).append(':').append(sec[1]);
        }
        StringBuilder alts = new StringBuilder();
        for (BlockProperties a : altProps.values()) {
            alts.append(alts.length() > 0 ? ";" : "").append(a.scaleType).append(',').append(a.min).append(',')
                .append(a.max).append(',').append(a.scale).append(',').append(a.ageLeftToRight ? 1 : 0);
        }
        return scaleType + "|" + units + "|" + min + "|" + max + "|" + scale + "|" + (ageLeftToRight ? 1 : 0)
            + "|" + secs + "|" + alts;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public float getMin() {
        return min;
    }

    @Override
    public float getMax() {
        return max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getScale() {
        return scale;
    }

    /**Sets a single scale for the whole range.*/
    public void setScale(float scale) {
        this.scale = scale;
        sections.clear();
    }

    /**@return the scale of the section holding value v, or null if v is outside the range.*/
    public Float getScale(float v) {
        if (v < Math.min(min, max) || v > Math.max(min, max)) {
            return null;
        }
        float s = scale;
        for (float[] sec : sections) {
            if (v >= sec[0]) {
                s = sec[1];
            }
        }
        return s;
    }

    public int getnScaleSections() {
        return Math.max(1, sections.size());
    }

    /**@return the start of the longest scale section.*/
    public float getLongestSection() {
        float best = min;
        float bestLength = -1;
        for (int i = 0; i < sections.size(); i++) {
            float end = i + 1 < sections.size() ? sections.get(i + 1)[0] : max;
            if (end - sections.get(i)[0] > bestLength) {
                bestLength = end - sections.get(i)[0];
                best = sections.get(i)[0];
            }
        }
        return best;
    }

    /**mm per unit of the scale value for scale s.*/
    private float factor(float s) {
        return scaleType == ScaleType.AGE ? s : 1000f / s;
    }

    /**@return distance in mm from the start of the range to value v.*/
    private float toPos(float v) {
        if (sections.isEmpty()) {
            return (v - min) * factor(scale);
        }
        float pos = 0;
        for (int i = 0; i < sections.size(); i++) {
            float from = Math.max(sections.get(i)[0], min);
            float to = i + 1 < sections.size() ? sections.get(i + 1)[0] : Float.MAX_VALUE;
            if (v <= from && i > 0) {
                break;
            }
            pos += (Math.min(v, to) - from) * factor(sections.get(i)[1]);
        }
        return pos;
    }

    /**@return the scale value at distance pos (mm) from the start of the range.*/
    private float fromPos(float pos) {
        if (sections.isEmpty()) {
            return min + pos / factor(scale);
        }
        float done = 0;
        for (int i = 0; i < sections.size(); i++) {
            float from = Math.max(sections.get(i)[0], min);
            float to = i + 1 < sections.size() ? sections.get(i + 1)[0] : max;
            float len = (to - from) * factor(sections.get(i)[1]);
            if (pos <= done + len || i == sections.size() - 1) {
                return from + (pos - done) / factor(sections.get(i)[1]);
            }
            done += len;
        }
        return max;
    }

    /**@return y (mm) of a depth (in the block's depth domain: MD, TVD or TWT).*/
    public float scaleDepth(float depth) {
        return toPos(depth);
    }

    /**@return y (mm) of an age, for age scales.*/
    public float scaleAge(float age) {
        return toPos(age);
    }

    /**@return the depth at y (mm).*/
    public float getDepth(float y) {
        return fromPos(y);
    }

    /**@return the age at y (mm), for age scales.*/
    public float getAge(float y) {
        return fromPos(y);
    }

    public float calcHeight() {
        height = Math.abs(toPos(max));
        return height;
    }

    public float getHeight() {
        return height;
    }

    /**@return true unless this is a reversed (sub-block) section.*/
    public boolean getNormal() {
        return true;
    }

    public boolean getAgeLeftToRight() {
        return ageLeftToRight;
    }

    public char getUnits() {
        return units;
    }

    public void setUnits(char units) {
        this.units = units;
    }

    public void setUnits(DepthUnits units) {
        this.units = units.getChar();
    }

    public DepthUnits getDepthUnits() {
        return DepthUnits.getUnits(units);
    }

    public boolean hasAltProp(ScaleType type) {
        return altProps.containsKey(type);
    }

    /**@return the alternative scale of this type, created if missing.*/
    public BlockProperties getAltProp(ScaleType type) {
        return altProps.computeIfAbsent(type, BlockProperties::new);
    }

    /**@return the alternative age scale (horizontal age axis).*/
    public BlockProperties getAltProp() {
        return getAltProp(ScaleType.AGE);
    }

    public float getAltMin(ScaleType type) {
        return getAltProp(type).getMin();
    }

    public float getAltMax(ScaleType type) {
        return getAltProp(type).getMax();
    }

    public float getAltScale(ScaleType type) {
        return getAltProp(type).getScale();
    }

    public boolean getAltAgeLeftToRight(ScaleType type) {
        return getAltProp(type).getAgeLeftToRight();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockProperties b && b.getClass() == getClass() && b.getProperties().equals(getProperties());
    }

    @Override
    public int hashCode() {
        return getProperties().hashCode();
    }
}
