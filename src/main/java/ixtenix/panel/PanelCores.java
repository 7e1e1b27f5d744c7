/*
 * Draws the well's cored intervals as grey boxes with crossed diagonals, numbered by list
 * position, with their top and base depths as an option. setData takes the cores from the well, or
 * one sample core from 30 to 38 when the block has no well. hasData and drawData both consider
 * only cores that overlap the block's depth range. getObject names the core under the pointer.
 */
package ixtenix.panel;

import java.awt.Color;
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

import model3.DataType;
import model3.SBdb;
import model3.Well;

import util.SB;
import util.SBException;

/**Cores column: the cored intervals of the well.*/
public class PanelCores extends WellColumnPanel<PanelCoresProperties> {

    private final List<Well.Core> cores = new ArrayList<>();

    PanelCores(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelCoresProperties.class);
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        float[] range = getDepthRange(bp);
        float w = p.width;
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeTiny());
        g.setStroke(0.1f);
        for (int i = 0; i < cores.size(); i++) {
            Well.Core c = cores.get(i);
            // Skips cores wholly above or below the range; a core only partly inside is drawn
            // whole.
            if (c.base() < range[0] || c.top() > range[1]) {
                continue;
            }
            float y1 = y0 + scale(c.top()), y2 = y0 + scale(c.base());
            g.setColor(cp.foreground);
            // The fill is inset one unit from each side of the column.
            g.fillRect(x + 1, y1, w - 2, y2 - y1, Color.LIGHT_GRAY);
            g.drawLine(x + 1, y1, x + w - 1, y2);
            g.drawLine(x + 1, y2, x + w - 1, y1);
            // The number is the list index plus one, and it counts cores outside the range too.
            g.drawStringBox("Core " + (i + 1), x + 1, y1, w - 2, y2 - y1, true);
            // Depth labels are drawn only when the box is taller than three text heights.
            if (p.depths && y2 - y1 > 3 * g.stringHeight()) {
                char u = bp.getUnits();
                g.drawString(SB.getDepthString((float) c.top(), u, 1), x + 1.2f, y1 + g.stringHeight(), w - 2.4f,
                        SBGraphics.ALIGN_LEFT, false);
                g.drawString(SB.getDepthString((float) c.base(), u, 1), x + 1.2f, y2 - 0.4f, w - 2.4f,
                        SBGraphics.ALIGN_LEFT, false);
            }
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        float[] range = getDepthRange(block.getProp());
        return cores.stream().anyMatch(c -> c.base() >= range[0] && c.top() <= range[1]);
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (int i = 0; i < cores.size(); i++) {
            Well.Core c = cores.get(i);
            // y is compared with scaled depths that have no top offset, so it is measured from the
            // top of the data area.
            if (y >= scale(c.top()) && y <= scale(c.base())) {
                char u = block.getProp().getUnits();
                return "Core " + (i + 1) + ": " + SB.getDepthString((float) c.top(), u, 2) + " - "
                        + SB.getDepthString((float) c.base(), u, 2);
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        cores.clear();
        Well well = block.getWell();
        if (well == null) {
            // Without a well, a single sample core from 30 to 38 is shown.
            cores.add(new Well.Core(30, 38, 0));
            return;
        }
        well.addWeakObserver(this);
        cores.addAll(well.getCores());
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) {
        if (!cores.isEmpty()) {
            // Passes one span, from the first core's top to the last core's base. The cores in
            // between are covered only if the list runs in depth order.
            wsWell(ws).fillCores(cores.get(0).top(),
                    cores.get(cores.size() - 1).base(), true);
            dataTypes.add(DataType.CORES);
        }
    }
}
