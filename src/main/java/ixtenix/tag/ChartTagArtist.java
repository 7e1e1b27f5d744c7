package ixtenix.tag;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.List;

import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.graphics.text.SBFont;
import ixtenix.graphics.text.TextLayoutPreferences;

/**Draws the tags of a chart and orders them for hit-testing.*/
public class ChartTagArtist {

    /**Margin between a tag's frame and its text, mm.*/
    private static final float PAD = 1;

    /**Draws the tags back to front: an arrow to the target if set, the box
     * in the chart background with a frame (thicker when selected) and the
     * text wrapped inside, in the chart foreground.*/
    public void drawChartTags(SBGraphics g, List<ChartTag> tags, Chart chart) {
        ChartProperties cp = chart.getProperties();
        for (ChartTag t : tags.stream().sorted(Comparator.comparingInt(ChartTag::getOrder).reversed()).toList()) {
            Rectangle2D.Float box = t.getBox();
            g.setColor(cp.foreground);
            g.setStroke(0.2f);
            if (t.hasTargetSet()) {
                g.drawArrowFromBox(box, t.getTarget());
            }
            g.setStroke(t.isSelected() ? 0.6f : 0.2f);
            g.fillRect(box.x, box.y, box.width, box.height, cp.background);
            g.setFont(cp.font, Font.PLAIN, cp.getFontSize());
            g.drawStringWithinBox(t.text, new Rectangle2D.Float(box.x + PAD, box.y + PAD, box.width - 2 * PAD,
                box.height - 2 * PAD), new TextLayoutPreferences().wrapText().truncateText()
                .setFont(SBFont.buildFontFromGraphics(g, cp.getFontSize())));
        }
    }

    /**@return the tags front first (order 0 first).*/
    public List<ChartTag> getTagOrderForSelection(List<ChartTag> tags) {
        return tags.stream().sorted(Comparator.comparingInt(ChartTag::getOrder)).toList();
    }
}
