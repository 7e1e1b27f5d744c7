/*
 * Reserves horizontal space in a well block and shows nothing in it. draw only advances x by the
 * set width, setData loads nothing and getObject finds nothing. The base column's frame and
 * outline are drawn only when the border setting is on, and the caption is empty.
 */
package ixtenix.panel;

import java.util.EnumMap;
import java.util.HashSet;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

/**An empty spacer column, framed if p.border.*/
public class PanelBlank extends WellColumnPanel<PanelBlankProperties> {

    PanelBlank(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelBlankProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // Returns the x where the next column starts, without drawing anything.
        return x + getWidth(bp);
    }

    @Override
    public void drawFrame(SBGraphics g, float x, float y, ChartProperties cp, ChartBlock block, BlockProperties bp,
            String caption, String subCaption) {
        // With the border off, the frame is skipped entirely.
        if (p.border) {
            super.drawFrame(g, x, y, cp, block, bp, caption, subCaption);
        }
    }

    @Override
    public void drawOutline(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        // The selection outline follows the same border switch as the frame.
        if (p.border) {
            super.drawOutline(g, x, y, cp, bp, mode);
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) {
    }

    @Override
    protected String getCaption() {
        return "";
    }
}
