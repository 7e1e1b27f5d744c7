/*
 * Draws the sequence stratigraphy surface picks of an interpretation as coloured boundary lines
 * with labels. On the left, a quarter-width strip is tinted between each pair of consecutive
 * picks. setData builds picks sorted by depth, together with a parallel depths array that drawData
 * and getObject index in step. Colours come from database colour settings chosen by surface type.
 * Without an interpretation, four demo picks on the template samples are shown.
 */
package ixtenix.panel;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.DrawingUtils;

import model3.DataType;
import model3.SBdb;
import model3.SQPick;
import model3.Surface;
import model3.WellInterp;
import model3.WsWell;

import util.ColourUtils;
import util.SBException;

/**Sequence stratigraphy column: the surface picks of the interpretation (SB, MFS, TS ...), with their systems tracts.*/
public class PanelSQPicks extends WellColumnPanel<PanelSQPicksProperties> {

    private final List<SQPick> picks = new ArrayList<>();
    /**
     * depths[i] is the depth of picks.get(i) as computed by getDepth; it rises with i after
     * setData's sort.
     */
    private double[] depths = new double[0];

    PanelSQPicks(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelSQPicksProperties.class);
    }

    /**@return the colour of a surface and of the systems tract above it: lowstand above a sequence boundary
     * (or correlative conformity), transgressive above a TS, highstand above an MFS.*/
    private Color getColour(Surface.SurfaceType type) {
        // MFS and TS have their own colours; every other type, such as SB, falls to the lowstand
        // colour. Each colour falls back to the given default when the database has none.
        return switch (type) {
            case MFS -> getDb().getMiscColour("COL_HST", Color.RED);
            case TS -> getDb().getMiscColour("COL_TST", Color.GREEN);
            default -> getDb().getMiscColour("COL_LST", Color.BLUE);
        };
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        float strip = p.width / 4;
        g.setStroke(0.1f);
        // n picks give n - 1 intervals, so one pick or none draws no strip.
        for (int i = 0; i + 1 < picks.size(); i++) {
            float y1 = y0 + scale(depths[i]), y2 = y0 + scale(depths[i + 1]);
            // The interval between pick i and the deeper pick i + 1 takes the lighter colour of
            // the deeper pick's type. For example, an SB at 100 over an MFS at 150 tints 100 to
            // 150 in the highstand colour.
            Color c = ColourUtils.getLighterColour(getColour(picks.get(i + 1).getSurfaceType()));
            g.setColor(c);
            g.fillRect(x, Math.min(y1, y2), strip, Math.abs(y2 - y1), c);
        }
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        for (int i = 0; i < picks.size(); i++) {
            SQPick pick = picks.get(i);
            float yp = y0 + scale(depths[i]);
            g.setColor(getColour(pick.getSurfaceType()));
            // A boundary intensity of 0 or less is drawn with intensity 1.
            DrawingUtils.drawBoundary(pick.getBndInt() > 0 ? pick.getBndInt() : 1, x, x + p.width, yp, g, 0.25f);
            // The label starts just right of the strip, 0.4 above the line, and is limited to the
            // remaining width.
            g.drawString(getLabel(pick, cp), x + strip + 0.5f, yp - 0.4f, p.width - strip - 1, SBGraphics.ALIGN_LEFT, true);
        }
        g.setColor(cp.foreground);
    }

    private String getLabel(SQPick pick, ChartProperties cp) {
        Surface s = pick.getSurface();
        // The surface name is used when names are shown and it is not blank, otherwise the type
        // name; " ?" marks a pick that was not observed.
        return (p.showNames && s.getName() != null && !s.getName().isBlank() ? s.getName() : s.getType().name())
                + (p.showAges ? " " + cp.ageFormat.toAgeString(s.getAge(), 2) : "") + (pick.isObserved() ? "" : " ?");
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !picks.isEmpty();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (int i = 0; i < picks.size(); i++) {
            // Dividing by zoom keeps the hit band about the same size on screen; the first pick
            // within it wins.
            if (Math.abs(y - scale(depths[i])) < 1.5f / zoom) {
                return getLabel(picks.get(i), cp) + " at " + picks.get(i).getSample();
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        picks.clear();
        WellInterp interp = loadInterp();
        List<SQPick> all = new ArrayList<>();
        // Without an interpretation, four demo picks (SB, MFS, TS, SB, named by type plus 1 to 4)
        // are placed on template samples 0 to 3 with boundary intensities 4, 3, 2 and 4. This
        // needs at least four template samples.
        if (interp == null) {
            Surface.SurfaceType[] types = {Surface.SurfaceType.SB, Surface.SurfaceType.MFS, Surface.SurfaceType.TS,
                Surface.SurfaceType.SB};
            int[] bnds = {4, 3, 2, 4};
            for (int i = 0; i < types.length; i++) {
                all.add(new SQPick(new Surface(0, 0, types[i].name() + (i + 1), types[i], 5 + 3 * i),
                        block.getTemplateSamples().get(i), bnds[i], true));
            }
        } else {
            // Picks without a sample are dropped, because their depth is taken from the sample.
            interp.getSQPicks().stream().filter(pick -> pick.getSample() != null).forEach(all::add);
        }
        // Keyed by identity, so two picks that compare equal still keep separate depths, and each
        // depth is computed only once.
        Map<SQPick, Double> d = new IdentityHashMap<>();
        for (SQPick pick : all) {
            double depth = getDepth(pick.getSample(), cp);
            // Demo picks skip the range test; loaded picks are kept only when inRange accepts
            // their depth.
            if (interp == null || inRange(depth, block.getProp())) {
                d.put(pick, depth);
                picks.add(pick);
            }
        }
        // After sorting by depth, depths is built in the same order, so index i matches in both.
        picks.sort(Comparator.comparingDouble(d::get));
        depths = picks.stream().mapToDouble(d::get).toArray();
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        // With no picks, nothing is written and SQPICKS is not added to dataTypes.
        if (!picks.isEmpty()) {
            WsWell wsWell = wsWell(ws);
            wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block))))
                    .fillWorkspace(wsWell, true, picks.toArray(new SQPick[0]));
            dataTypes.add(DataType.SQPICKS);
        }
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        // Only surface correlations draw lines from this column.
        return type == CorrelationType.SURFACE;
    }
}
