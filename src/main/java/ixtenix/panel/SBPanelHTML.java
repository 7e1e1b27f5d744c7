package ixtenix.panel;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedList;

import ixtenix.core.ChartProperties;

import model3.Sample;

/**A panel that can be written as columns of an HTML table, one row per sample.*/
public interface SBPanelHTML {

    /**Adds the panel's samples to the common, depth-sorted sample list.
     * @return the number of samples the panel has*/
    int addSamples(LinkedList<Sample> samples, ChartProperties cp);

    String getCaptionString();

    String getSubHeaderString();

    /**@return the table cells of the panel for samples.get(index).*/
    String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp);

    /**@return an HTML font tag of the colour, e.g. {@code <font color="#ff0000">}.*/
    static String getHTMLFontColour(Color c) {
        return String.format("<font color=\"#%02x%02x%02x\">", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**Adds the samples missing from the depth-sorted list, in depth order.
     * @return the number of samples given*/
    static int mergeSamples(LinkedList<Sample> list, Collection<Sample> add) {
        for (Sample s : add) {
            if (!list.contains(s)) {
                int i = 0;
                while (i < list.size() && list.get(i).getDepth() <= s.getDepth()) {
                    i++;
                }
                list.add(i, s);
            }
        }
        return add.size();
    }
}
