/*
 * Collects the non-blank comments of the well's analyses, filtered by the discipline and analyst
 * settings, and draws each one as a text box with a leader line from its sample depth. setData
 * fills the comment list and sorts it by depth; when the block has no well it adds one sample
 * comment instead. drawData lays out the boxes and records where they went in pos and sizes.
 * getObject and getTooltip test the pointer against those arrays, so picking only matches after a
 * draw. fillWorkspaceWellData passes the listed analyses to a workspace well.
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
import model3.Sample;
import model3.Smpdtl;
import model3.Well;

import util.SB;
import util.SBException;

/**Biostratigraphic comments column: the comments of the analyses (by discipline and analyst) at their sample depths.*/
public class PanelBiocoms extends WellColumnPanel<PanelBiocomsProperties> {

    /**
     * Caps the number of text lines a comment box is sized for, so no box is taller than eight
     * lines.
     */
    private static final int MAX_LINES = 8;

    /**A comment of an analysis (null in template previews) at the corrected depth of its sample.*/
    private record Comment(Smpdtl analysis, Sample sample, double depth, String text) {
    }

    /**
     * setData keeps this list sorted by depth, and drawData takes its last entry as the deepest
     * box.
     */
    private final List<Comment> comments = new ArrayList<>();
    /**Top of each comment's text box and its height, as last drawn.*/
    private float[] pos = new float[0], sizes = new float[0];

    PanelBiocoms(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelBiocomsProperties.class);
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        g.setColor(cp.foreground);
        g.setStroke(0.1f);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        // Line height is the font size plus half a unit. The text width leaves 3 units of the
        // column free, because the text starts at x + 2.5.
        float lh = g.getFontSize() + 0.5f, tw = p.panelWidth - 3;
        int n = comments.size();
        String[] texts = new String[n];
        float[] top = new float[n], size = new float[n];
        for (int i = 0; i < n; i++) {
            texts[i] = getLabel(comments.get(i), bp.getUnits());
            // Lines are the text width over the box width plus 0.3, rounded up and capped at
            // MAX_LINES. With lh 2.5, tw 37 and a text 80 wide: 80/37 + 0.3 = 2.46, which gives 3
            // lines and a box 3 * 2.5 + 0.5 = 8 high.
            size[i] = (float) Math.min(MAX_LINES, Math.ceil(g.stringWidth(texts[i]) / tw + 0.3)) * lh + 0.5f;
            // The box starts half a line above the depth, so its first line is centred on that
            // depth.
            top[i] = scale(comments.get(i).depth()) - lh / 2;
        }
        // The guard is needed because size[n - 1] is read here. moveSamplePositions is given the
        // bounds 0 and the block height less the last box's height.
        if (n > 0) {
            moveSamplePositions(n, top, size, 0, block.getHeight() - size[n - 1]);
        }
        for (int i = 0; i < n; i++) {
            // The layout counts every comment, but only comments inside the block's depth range
            // are drawn.
            if (inRange(comments.get(i).depth(), bp)) {
                float yt = y0 + scale(comments.get(i).depth());
                g.drawLine(x, yt, x + 1, yt);
                // The slanted segment joins the tick at the true depth to the middle of the box's
                // first line, wherever the box was moved.
                g.drawLine(x + 1, yt, x + 2, y0 + top[i] + lh / 2);
                g.drawStringBox(texts[i], x + 2.5f, y0 + top[i] - 0.3f, tw, size[i], SBGraphics.ALIGN_LEFT, false);
            }
        }
        // These positions are stored without y0, so getObject compares its y with them directly.
        // They also include the boxes of comments that were not drawn.
        pos = top;
        sizes = size;
    }

    private String getLabel(Comment c, char units) {
        // The prefix is built from up to three optional parts: sample description, depth and
        // analyst abbreviation. The analysis number is added as "/n" only when it is above 1. For
        // example, sample "S12", analyst "AB" and analysis 2, with depths off, gives "S12 AB/2:
        // text". Template comments have no analysis, so they never get the analyst part.
        String prefix = (p.drawSamples && c.sample().getDescr() != null ? c.sample().getDescr() + " " : "")
                + (p.showDepths ? SB.getDepthString((float) c.depth(), units, 1) + " " : "")
                + (p.drawAnalyst && c.analysis() != null ? c.analysis().getAnalystAbr()
                        + (c.analysis().getAnalyNo() > 1 ? "/" + c.analysis().getAnalyNo() : "") : "");
        // When every part is off or empty, the bare comment text is shown with no colon.
        return prefix.isBlank() ? c.text() : prefix.trim() + ": " + c.text();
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
        // The loop is bounded by both arrays, because pos comes from the last draw while setData
        // may have refilled the list since then.
        for (int i = 0; i < pos.length && i < comments.size(); i++) {
            if (y >= pos[i] && y <= pos[i] + sizes[i]) {
                // Returns the analysis, or the text itself for the template comment, which has no
                // analysis.
                return comments.get(i).analysis() != null ? comments.get(i).analysis() : comments.get(i).text();
            }
        }
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        // An analysis gives its own string followed by its comments; otherwise the object is the
        // comment text or null.
        return o instanceof Smpdtl d ? d + ": " + d.getComments() : (String) o;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        comments.clear();
        Well well = block.getWell();
        // Without a well, the column shows one explanatory comment at the depth of the template
        // sample at index 1.
        if (well == null) {
            Sample s = block.getTemplateSamples().get(1);
            comments.add(new Comment(null, s, s.getDepth(), "Comments entered with the analyses of the samples."));
            return;
        }
        // Registers this panel as a weak observer of the well before it loads the well's analyses.
        well.addWeakObserver(this);
        well.loadAnalyses();
        for (Sample s : well.getSamples()) {
            double depth = getDepth(s, cp);
            // Samples outside the block's depth range are skipped before their analyses are read.
            if (!inRange(depth, block.getProp())) {
                continue;
            }
            for (Smpdtl d : s.getSmpdtls()) {
                // An analysis is kept only if its discipline and its header's analyst pass the
                // settings and its comment is non-blank. One sample can yield several comments at
                // the same depth.
                if (p.useDisc(d.getDiscipline()) && p.useAnalyst(d.getHeader().getAnalystUsrid())
                        && d.getComments() != null && !d.getComments().isBlank()) {
                    comments.add(new Comment(d, s, depth, d.getComments()));
                }
            }
        }
        // drawData's layout depends on this depth order, including its bound taken from the last
        // box.
        comments.sort((a, b) -> Double.compare(a.depth(), b.depth()));
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) {
        // Holds one analysis per comment; the discipline of each is then added to dataTypes.
        List<Smpdtl> list = comments.stream().map(Comment::analysis).toList();
        if (!list.isEmpty()) {
            wsWell(ws).fillAnalyses(list, false, 0);
            list.forEach(d -> dataTypes.add(SBdb.getDType(d.getDiscipline())));
        }
    }
}
