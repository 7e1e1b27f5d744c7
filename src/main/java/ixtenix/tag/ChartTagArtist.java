package ixtenix.tag;

import java.util.Comparator;
import java.util.List;

import ixtenix.core.Chart;
import ixtenix.graphics.SBGraphics;

/**Draws the tags of a chart and orders them for hit-testing.*/
public class ChartTagArtist {

    /**Draws the tags back to front: box with its text, an arrow to the target, a
     * highlight when selected.*/
    public void drawChartTags(SBGraphics g, List<ChartTag> tags, Chart chart) {
        // TODO fill: for tags by descending order: background box in chart foreground/background
        // colours, text wrapped in the box (g.drawStringWithinBox), g.drawArrowFromBox to the
        // target if set, thicker outline when selected
    }

    /**@return the tags front first (order 0 first).*/
    public List<ChartTag> getTagOrderForSelection(List<ChartTag> tags) {
        return tags.stream().sorted(Comparator.comparingInt(ChartTag::getOrder)).toList();
    }
}
