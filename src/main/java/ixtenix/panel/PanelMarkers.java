/*
 * Draws the named depth markers of a well, each as a tick at its true depth joined by a leader
 * line to its label. setData fills two parallel structures together: the markers list and pos,
 * which holds each label's position after moveSamplePositions has adjusted it. drawData and
 * getObject index both by the same i, so they depend on setData having rebuilt both. A block
 * without a well gets two sample markers.
 */
package ixtenix.panel;

import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.SBGraphics;

import model3.SBdb;
import model3.Well;

import util.SB;
import util.SBException;

/**Markers column: the named depth markers of the well (tops picked on logs ...), labels moved apart.*/
public class PanelMarkers extends WellColumnPanel<PanelMarkersProperties> {

    private final List<Well.Marker> markers = new ArrayList<>();
    /**
     * pos[i] is the label position of markers.get(i) relative to the block top, without y0; it
     * always has the same length as markers after setData.
     */
    private float[] pos = new float[0];

    PanelMarkers(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelMarkersProperties.class);
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        g.setColor(cp.foreground);
        g.setStroke(0.1f);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        for (int i = 0; i < markers.size(); i++) {
            Well.Marker m = markers.get(i);
            // yt is where the marker really is and ym is where its label goes; they differ when
            // labels were moved apart.
            float yt = y0 + scale(m.depth()), ym = y0 + pos[i];
            g.drawLine(x, yt, x + 1.5f, yt);
            // The leader line runs from the end of the tick at x + 1.5 to x + 2.5 at the label
            // height, linking a moved label to its true depth.
            g.drawLine(x + 1.5f, yt, x + 2.5f, ym);
            String label = (m.name() != null ? m.name() : "")
                    + (p.depths ? " " + SB.getDepthString((float) m.depth(), bp.getUnits(), 1) : "");
            // Trimming drops the leading space left when the name is null; the label is centred on
            // ym by half the string height and fits in p.width - 3.3 from x + 3.
            g.drawString(label.trim(), x + 3, ym + g.stringHeightSB() / 2, p.width - 3.3f, SBGraphics.ALIGN_LEFT, true);
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !markers.isEmpty();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (int i = 0; i < markers.size(); i++) {
            // Hits are tested against label positions, not true depths, within half the small font
            // size; at size 6 that is within 3 units.
            if (Math.abs(y - pos[i]) < cp.getFontSizeSmall() / 2) {
                Well.Marker m = markers.get(i);
                // The tooltip shows the depth to two decimals, while the drawn label shows one.
                return m.name() + " " + SB.getDepthString((float) m.depth(), block.getProp().getUnits(), 2);
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        markers.clear();
        Well well = block.getWell();
        if (well == null) {
            // Two placeholder markers at depths 32 and 34 show the column's look when no well is
            // set.
            markers.add(new Well.Marker(32, "Marker A"));
            markers.add(new Well.Marker(34, "Marker B"));
        } else {
            well.addWeakObserver(this);
            // Only markers whose depth passes inRange for the block are kept.
            well.getMarkers().stream().filter(m -> inRange(m.depth(), block.getProp())).forEach(markers::add);
        }
        pos = new float[markers.size()];
        for (int i = 0; i < pos.length; i++) {
            pos[i] = scale(markers.get(i).depth());
        }
        float size = cp.getFontSizeSmall();
        // Passes the small font size as the spacing, and half a font size inside the block height
        // as the limits, so that pos ends up holding the adjusted label positions.
        moveSamplePositions(pos.length, pos, size, size / 2, block.getHeight() - size / 2);
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) {
        // Markers are written even when the list is empty, and no data type is added to dataTypes.
        wsWell(ws).fillMarkers(markers);
    }
}
