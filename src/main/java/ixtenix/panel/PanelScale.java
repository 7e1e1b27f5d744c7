/*
 * Draws a scale column for the block: ticks and labels in the block's depth units, the alternative
 * units, milliseconds or Ma. drawData asks a TickScheme for the label and tick intervals and
 * converts them into the label units. It then steps through every minor tick between the block's
 * minimum and maximum, converts each value back to place it with scaleDepth, and labels every
 * major tick. Optionally it marks the well's TD and the sea bed. getObject turns a y position back
 * into a scale value as text.
 */
package ixtenix.panel;

import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;

import java.awt.Font;

import ixtenix.block.BlockProperties;
import ixtenix.block.BlockProperties.ScaleType;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.TickScheme;

import util.SB;

/**Depth scale column: depth ticks and labels of the block's scale (MD, TVD, TWT or age).*/
public class PanelScale extends WellColumnPanel<PanelScaleProperties> {

    PanelScale(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelScaleProperties.class);
    }

    /**@return the units of the labels: those of the block, or the other ones (p.alternativeUnits).*/
    private DepthUnits getUnits() {
        DepthUnits u = block.getProp().getDepthUnits();
        // With alternativeUnits set, feet become metres and any other unit becomes feet.
        return p.alternativeUnits ? (u == DepthUnits.FEET ? DepthUnits.METRES : DepthUnits.FEET) : u;
    }

    private boolean isDepthScale() {
        ScaleType t = block.getProp().getScaleType();
        // Only age and TWT scales count as non-depth. Every other scale type is treated as depth.
        return t != ScaleType.AGE && t != ScaleType.TWT;
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        BlockProperties prop = block.getProp();
        g.setColor(cp.foreground);
        g.setStroke(0.1f);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        // label interval in the scale's values: metres (a round number of the label units), ms or Ma;
        // an age scale is in mm/Ma: 1000 / scale gives the same 20 mm spacing
        DepthUnits units = isDepthScale() ? getUnits() : DepthUnits.METRES;
        TickScheme ticks = new TickScheme();
        boolean age = prop.getScaleType() == ScaleType.AGE;
        ticks.calcScaleLabels(prop.getMin(), age ? 1000 / prop.getScale() : prop.getScale(), units);
        // The TickScheme intervals are in metres, so they are converted into the label units
        // before stepping.
        double step = DepthUtils.convFromM((double) ticks.getLabelInterval(), units);
        double minor = DepthUtils.convFromM((double) ticks.getTickInterval(), units);
        // The number of decimals follows the label step: 0.5 gives 1, and 10 or more gives 0. The
        // small epsilon keeps a step of 0.1 at 1 decimal, even when log10 comes out a hair above
        // the exact value.
        int dp = (int) Math.max(0, Math.ceil(-Math.log10(step) - 1e-9));
        double min = DepthUtils.convFromM((double) prop.getMin(), units), max = DepthUtils.convFromM((double) prop.getMax(), units);
        // k counts minor ticks from the first one at or below max. The epsilons keep ticks that
        // fall exactly on min or max. For example, min 103 with minor 5 gives ceil(20.6) = 21, so
        // the first tick is at 105.
        for (long k = (long) Math.ceil(min / minor - 1e-6); k * minor <= max + 1e-6; k++) {
            double v = k * minor;
            // The value is converted back to metres before it is scaled.
            float ypos = y0 + prop.scaleDepth((float) DepthUtils.convToM(v, units));
            // Every label interval is a major tick: step 50 with minor 10 makes every fifth k a
            // major one.
            boolean major = k % Math.round(step / minor) == 0;
            // Ticks hang from the right edge: major ticks are 1.5 long and minor ticks 0.75.
            g.drawLine(x + p.width - (major ? 1.5f : 0.75f), ypos, x + p.width, ypos);
            // Labels within 1 of the data area's top or bottom are left out so that they are not
            // cut off.
            if (major && ypos > y0 + 1 && ypos < y0 + block.getHeight() - 1) {
                g.drawString(SB.floatString(v, dp), x + p.width - 2, ypos + g.stringHeightSB() / 2, p.width - 2.5f,
                        SBGraphics.ALIGN_RIGHT, false);
            }
        }
        // The TD line needs a well, and needs its TD inside the shown range.
        if (p.TD && block.getWell() != null && inRange(block.getWell().getTD(), bp)) {
            float ypos = y0 + scale(block.getWell().getTD());
            g.setStroke(0.3f);
            g.drawLine(x, ypos, x + p.width, ypos);
            g.drawString("TD", x + 0.5f, ypos + g.stringHeightSB() + 0.5f);
        }
        if (p.seaBed) {
            drawSeaBed(g, cp, bp, block, block.getScaleConverter(), x, y0);
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    protected String getSubHeader() {
        return switch (block.getProp().getScaleType()) {
            case AGE -> "Ma";
            case TWT -> "ms";
            default -> getUnits().getAbr();
        };
    }

    /**@return the scale value at y, as text.*/
    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        BlockProperties prop = block.getProp();
        if (prop.getScaleType() == ScaleType.AGE) {
            return cp.ageFormat.toAgeString(prop.getAge(y), 2);
        }
        // A TWT value is shown in ms with no decimals. A depth is converted into the label units
        // with 2 decimals.
        float v = prop.getDepth(y);
        return isDepthScale() ? SB.floatString(DepthUtils.convFromM(v, getUnits()), 2) + getUnits().getAbr()
                : SB.floatString(v, 0) + "ms";
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) {
        // nothing to load: the scale comes from the block
    }
}
