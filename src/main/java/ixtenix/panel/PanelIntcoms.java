/*
 * Holds the interval comments of one IGD type for a well block and draws them as boxed text
 * between their top and base depths. setData refills the comments list from the loaded
 * interpretation, keeping those that overlap the block's depth range. For a block without a well,
 * it adds one placeholder comment spanning template samples 0 to 3 instead. drawData, getObject,
 * hasData and fillWorkspaceWellData all read that list, so setData must run first. The static
 * drawCommentColumn does the drawing and takes either built comments or Intcom.Builder objects,
 * building each one as it is reached.
 */
package ixtenix.panel;

import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.SBGraphics;

import model3.DataType;
import model3.IGDInterval;
import model3.Intcom;
import model3.SBdb;
import model3.WsWell;

import util.SB;
import util.SBException;

/**Interval comments column: the interpretation's interval comments, boxed between their top and base depths.*/
public class PanelIntcoms extends WellColumnPanel<PanelIntcomsProperties> {

    /**
     * Replaced on every setData call and kept in the order getIntcoms returns them; getObject
     * returns the first comment whose box holds y, so this order decides which of two overlapping
     * comments is reported.
     */
    private final List<Intcom> comments = new ArrayList<>();

    PanelIntcoms(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelIntcomsProperties.class);
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        drawCommentColumn(comments.iterator(), g, block, cp, bp, p, x, y0);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.panelWidth;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !comments.isEmpty();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (Intcom c : comments) {
            // The 1-unit margin on each side lets a point on a box edge, or on a comment whose top
            // equals its base, still hit. For example, if top 100 scales to 20 and base 110 scales
            // to 30, then any y from 19 to 31 matches.
            if (y >= scale(c.getTopDepth()) - 1 && y <= scale(c.getBaseDepth()) + 1) {
                return c.getComments();
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        comments.clear();
        // Without a well there is nothing to load, so a single placeholder is shown from the depth
        // of template sample 0 to that of sample 3; this needs at least four template samples.
        if (block.getWell() == null) {
            comments.add(new Intcom.Builder(getDb(), p.igdType, block.getTemplateSamples().get(0).getDepth())
                    .baseDepth(block.getTemplateSamples().get(3).getDepth())
                    .comments("You can enter comments for " + IGDInterval.getIGDName(p.igdType)
                            + " in the Samples & Interpretations module.").build());
            return;
        }
        float[] range = getDepthRange(block.getProp());
        // Partial overlaps are kept: with a range of 100 to 200, a comment from 90 to 105 is
        // included and one from 201 to 250 is dropped.
        loadInterp().getIntcoms(p.igdType).stream()
                .filter(c -> c.getBaseDepth() >= range[0] && c.getTopDepth() <= range[1]).forEach(comments::add);
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        // With no comments, nothing is written to the workspace and INTCOMS is not added to
        // dataTypes.
        if (!comments.isEmpty()) {
            WsWell wsWell = wsWell(ws);
            // Copies the block's interpretation into the workspace, gets or adds it on the
            // workspace well, then stores the comments under it.
            wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block)))).fillIntcoms(comments);
            dataTypes.add(DataType.INTCOMS);
        }
    }

    /**Draws comment boxes (Intcom, or Intcom.Builder for templates) between their top and base depths,
     * text shrunk (ip.shrinkText) or cut to fit, with depths if ip.showDepths.*/
    static void drawCommentColumn(Iterator<?> comments, SBGraphics g, WellBlock block, ChartProperties cp,
            BlockProperties bp, PanelIntcomsProperties ip, float x, float y) {
        // Clips to the block's own top and base depths when bp is the block's properties,
        // otherwise to bp's min and max.
        float[] range = bp == block.getProp() ? new float[]{block.getTopDepth(), block.getBaseDepth()}
                : new float[]{bp.getMin(), bp.getMax()};
        float fontSize = cp.getFontSize(ip.fontSize), w = ip.panelWidth;
        g.setStroke(0.1f);
        while (comments.hasNext()) {
            Object o = comments.next();
            // Builders are built one at a time here, so the iterator may mix template builders and
            // loaded comments.
            Intcom c = o instanceof Intcom.Builder b ? b.build() : (Intcom) o;
            // This is the same overlap test as in setData, so comments wholly outside the range
            // are skipped here too.
            if (c.getBaseDepth() < range[0] || c.getTopDepth() > range[1]) {
                continue;
            }
            // Clips the ends to the range, so a comment that starts above the range is boxed from
            // the range top.
            float y1 = y + block.scaleDepth((float) Math.max(range[0], c.getTopDepth()));
            float y2 = y + block.scaleDepth((float) Math.min(range[1], c.getBaseDepth()));
            // A zero-thickness comment still gets a box one line high, for example 9.6 units at
            // font size 8; min and abs keep the box correct whichever way the depth scale runs.
            float top = Math.min(y1, y2), h = Math.max(Math.abs(y2 - y1), fontSize * 1.2f);
            g.setColor(cp.foreground);
            g.setFont(cp.font, Font.PLAIN, fontSize);
            g.drawRect(x + 0.3f, top, w - 0.6f, h);
            // A null comment is drawn as empty text, or as just the depth prefix.
            String text = c.getComments() != null ? c.getComments() : "";
            if (ip.showDepths) {
                // Adds a "top - base: " prefix, or only the top depth when both depths are equal.
                text = SB.getDepthString((float) c.getTopDepth(), bp.getUnits(), 1)
                        + (c.getBaseDepth() != c.getTopDepth() ? " - " + SB.getDepthString((float) c.getBaseDepth(), bp.getUnits(), 1) : "")
                        + ": " + text;
            }
            // shrink (down to half size) until the wrapped lines fit the box, else cut by drawStringBox
            for (float fs = fontSize; ip.shrinkText && fs > fontSize / 2
                    && Math.ceil(g.stringWidth(text) / (w - 1.6f) + 0.3) * (fs + 0.5f) > h; fs *= 0.9f) {
                // Estimates the line count as ceil(text width / (w - 1.6) + 0.3) times a line
                // height of fs + 0.5, and shrinks 10% per pass. For example, with w 30 and h 20,
                // text 150 wide at size 8 gives ceil(5.28 + 0.3) = 6 lines of 8.5, which is 51 >
                // 20, so it shrinks again.
                g.setFontSize(fs * 0.9f);
            }
            // Text starts 0.8 inside the box and gets the box width minus 0.8 on each side.
            g.drawStringBox(text, x + 0.8f, top, w - 1.6f, h, SBGraphics.ALIGN_LEFT, false);
        }
    }
}
