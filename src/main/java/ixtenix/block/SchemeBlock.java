package ixtenix.block;

import java.awt.geom.Point2D;
import java.util.EnumMap;
import java.util.HashSet;

import ixtenix.core.BlockTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.panel.SBPanel;

import model3.SBdb;

/**A block of scheme panels (IGD schemes, composite standards) on an age
 * scale; also drawn horizontally as the age header of depth-age panels.*/
public class SchemeBlock extends ChartBlock {

    public SchemeBlock(SBdb sbdb) {
        this(sbdb, null);
    }

    public SchemeBlock(SBdb sbdb, BlockTemplate template) {
        super(sbdb, template);
        prop = new BlockProperties(BlockProperties.ScaleType.AGE);
        prop.setScale(calcIdealScale(prop.getMin(), prop.getMax()));
        prop.calcHeight();
    }

    @Override
    public BlockType getBlockType() {
        return BlockType.SCHEME;
    }

    /**@return a scale (mm/Ma) that shows the age range in about 150 mm.*/
    public static float calcIdealScale(float minAge, float maxAge) {
        float range = Math.abs(maxAge - minAge);
        return range < 0.001f ? 10 : Math.max(1, Math.round(150f / range));
    }

    /**@return y (or x, drawn horizontally) of a value of the scale type.*/
    public float scale(float value, BlockProperties.ScaleType type) {
        return scale(value, type, getScaleConverter(getWell()));
    }

    /**@return the origin of the panel in the block (header excluded), or null.*/
    public Point2D getPanelOrigin(SBPanel panel) {
        float x = 0;
        for (SBPanel p : panels) {
            if (p == panel) {
                return new Point2D.Float(x, 0);
            }
            x += p.getWidth(prop);
        }
        return null;
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode,
        EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines, Chart.Mode vMode) {
        return drawPanels(g, x, y, cp, mode, cLines, vMode);
    }

    /**Draws the scheme panels rotated, ages along x from x, stacked down
     * from y; the height used is getWidth(cp).*/
    public void drawHorz(SBGraphics g, float x, float y, ChartProperties cp) {
        float ypos = y;
        for (SBPanel p : getDrawnPanels(cp)) {
            p.drawHorz(g, x, ypos, cp, prop);
            ypos += p.getWidth(prop, cp.drawEmptyPanels);
        }
    }

    @Override
    public String toString() {
        return template != null ? template.getName() : "Scheme block";
    }
}
