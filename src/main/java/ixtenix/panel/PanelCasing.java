/*
 * Draws each casing string of the well as a pair of vertical walls running from the well top down
 * to its shoe depth. Each string gets outward shoe triangles, its size label and, optionally, its
 * depth. setData fills the list from the well, or with two sample strings when the block has no
 * well. getObject reports the string whose shoe is near the pointer.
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

/**Casing column: the casing strings of the well, with their shoe depths.*/
public class PanelCasing extends WellColumnPanel<PanelCasingProperties> {

    private final List<Well.Casing> casings = new ArrayList<>();

    PanelCasing(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelCasingProperties.class);
    }

    /**Strings nest: the shallowest is the widest, drawn outermost.*/
    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        g.setColor(cp.foreground);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeTiny());
        // The walls start at the scaled header depth from getSBDepth, clamped at 0; without a well
        // they start at 0.
        float xc = x + p.width / 2, yTop = y0 + scale(Math.max(0, block.getWell() != null
                ? block.getWell().getHeader().getSBDepth() : 0));
        int n = casings.size();
        for (int i = 0; i < n; i++) {
            Well.Casing c = casings.get(i);
            // The wall offset from the centre shrinks with list position. For width 10 and two
            // strings, the first gets (5 - 1) * 2/2 = 4 and the second 2, so a list ordered
            // shallowest first nests as the comment above says.
            float off = (p.width / 2 - 1) * (n - i) / n, ys = y0 + scale(c.depth());
            g.setStroke(0.3f);
            g.drawLine(xc - off, yTop, xc - off, ys);
            g.drawLine(xc + off, yTop, xc + off, ys);
            // Each triangle points outward from its wall at the shoe and is one unit wide and one
            // unit high.
            g.fillPolygon(new float[]{xc - off, xc - off - 1, xc - off}, new float[]{ys, ys, ys - 1}, 3, cp.foreground);
            g.fillPolygon(new float[]{xc + off, xc + off + 1, xc + off}, new float[]{ys, ys, ys - 1}, 3, cp.foreground);
            // The size label is centred between the two walls, just above the shoe.
            if (c.size() != null) {
                g.drawString(c.size(), xc - off, ys - 0.5f, 2 * off, SBGraphics.ALIGN_CENTRE, true);
            }
            if (p.depths) {
                // The depth label sits one text height below the shoe and spans the full column
                // width.
                g.drawString(SB.getDepthString((float) c.depth(), bp.getUnits(), 1), x, ys + g.stringHeight(), p.width,
                        SBGraphics.ALIGN_CENTRE, true);
            }
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        // True if any shoe lies at or below the block's top depth.
        return casings.stream().anyMatch(c -> c.depth() >= block.getTopDepth());
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (Well.Casing c : casings) {
            // The hit tolerance is 1.5 units on screen, so it shrinks in data units as the zoom
            // grows.
            if (Math.abs(y - scale(c.depth())) < 1.5f / zoom) {
                return (c.size() != null ? c.size() + " " : "") + "casing shoe at "
                        + SB.getDepthString((float) c.depth(), block.getProp().getUnits(), 2);
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        casings.clear();
        Well well = block.getWell();
        // With no well, two sample strings are shown at depths 25 and 60.
        if (well == null) {
            casings.add(new Well.Casing(25, "20\""));
            casings.add(new Well.Casing(60, "13 3/8\""));
        } else {
            // Registers as a weak observer of the well before copying its casings.
            well.addWeakObserver(this);
            casings.addAll(well.getCasings());
        }
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) {
        wsWell(ws).fillCasings(casings);
    }
}
