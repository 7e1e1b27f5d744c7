/*
 * Builds and draws a well column of stratigraphic zones. setData must run first. It loads the
 * interpretation's zones of the panel's IGD type, or three demo zones when there is no
 * interpretation, and keeps those that overlap the block's depth range. It then fills parallel
 * arrays of depths, display names, scheme units and sub-column indices, which drawData and
 * getObject read by the same index. The column width is split evenly into sub-columns, one per
 * distinct scheme and hierarchy level. A failed scheme lookup leaves a zone without unit, colour
 * or formal name.
 */
package ixtenix.panel;

import com.stratadata.model3.scheme.Boundary;

import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ixtenix.block.BlockProperties;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.DrawingUtils;

import model3.IGDInterval;
import model3.IGDIntervalZone;
import model3.IGDScheme;
import model3.IGDUnitBase;
import model3.SBdb;
import model3.Sample;
import model3.WellInterp;
import model3.WsWell;

import util.SB;
import util.SBException;

/**Zones column: the interpretation's chrono- or lithostratigraphic zones (IGD intervals) between their samples.*/
public class PanelZones extends WellColumnPanel<PanelZonesProperties> {

    /**
     * Zones kept by setData; index i here matches index i of depths, names, units and columns, so
     * all five are rebuilt together.
     */
    private final List<IGDIntervalZone> zones = new ArrayList<>();
    /**
     * Top and base depth of each zone as {top, base} in block depth units before scaling; both are
     * equal when the zone has no base sample.
     */
    private double[][] depths = new double[0][];
    /**
     * Display text per zone: the upper name, then " - " and the lower name for a range, with " ?"
     * after a questionable end.
     */
    private String[] names = new String[0];
    /**
     * Scheme unit of each zone's upper zone, or null when no scheme or unit is found; it gives the
     * fill colour and the hierarchy level.
     */
    private IGDUnitBase[] units = new IGDUnitBase[0];
    /**Sub-column of each zone: one per scheme (unless p.multiScheme) and hierarchy level.*/
    private int[] columns = new int[0];
    /**
     * Never below 1, so the width division in drawData and getObject stays finite when there are
     * no zones.
     */
    private int nColumns = 1;

    PanelZones(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelZonesProperties.class);
    }

    /**@return the IGD type of the zones: 2 lithostratigraphy, 3 chronostratigraphy, 4 biozones.*/
    public int getIGDType() {
        return switch (getPanelType()) {
            case LITHOZONE -> 2;
            case CHRONOZONE -> 3;
            default -> 4;
        };
    }

    /**@return the ID of the scheme shown, or 0 for all schemes of the type.*/
    int getSchemeID() {
        return p.getIGDSchemeID();
    }

    @Override
    public Collection<Integer> getVisibleSchemes(int igdType) {
        if (igdType != getIGDType()) {
            return Collections.emptyList();
        }
        // With no fixed scheme, the visible schemes are those of the zones loaded by the last
        // setData.
        return getSchemeID() > 0 ? List.of(getSchemeID()) : zones.stream().map(IGDInterval::getSchID).distinct().toList();
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        // Each sub-column gets an equal share, e.g. width 15 with 3 sub-columns gives 5 each.
        float cw = p.columnWidth / nColumns;
        boolean key = cp.key != null && cp.keyIsVisible();
        for (int i = 0; i < zones.size(); i++) {
            IGDIntervalZone z = zones.get(i);
            float xz = x + columns[i] * cw;
            float y1 = y0 + scale(depths[i][0]), y2 = y0 + scale(depths[i][1]), h = Math.abs(y2 - y1);
            // Taking the minimum keeps the rectangle anchored at its upper edge even when the
            // depth scale runs upwards.
            y1 = Math.min(y1, y2);
            g.setStroke(0.1f);
            g.setColor(cp.foreground);
            // The fill colour is null when colours are off or the zone has no unit.
            g.fillRect(xz, y1, cw, h, p.useColours && units[i] != null ? units[i].getColour() : null);
            g.setFont(cp.font, Font.PLAIN, cp.getFontSizePanel());
            g.drawStringBox(names[i], null, xz, y1, cw, h, p.vertPref, true, 3, null);
            // k = 0 draws the top boundary at y1 and k = 1 the base boundary at y1 + h; a code of
            // 0 or less falls back to the CONF style, but only codes that Boundary knows go into
            // the key.
            for (int k = 0; k < 2; k++) {
                int bnd = k == 0 ? z.getTopBndInt() : z.getBaseBndInt();
                DrawingUtils.drawBoundary(bnd > 0 ? bnd : Boundary.CONF.getDBint(), xz, xz + cw, y1 + k * h, g, 0.2f);
                if (key && Boundary.getBnd(bnd) != null) {
                    cp.getKeyData().putBnd(Boundary.getBnd(bnd));
                }
            }
            // The top depth is written just below the upper edge and the base depth just above the
            // lower edge, right-aligned inside the sub-column.
            if (p.drawBndDepths) {
                g.setFont(cp.font, Font.PLAIN, cp.getFontSizeTiny());
                g.drawString(SB.getDepthString((float) depths[i][0], bp.getUnits(), 1), xz + cw - 0.3f,
                        y1 + g.stringHeight(), cw - 0.6f, SBGraphics.ALIGN_RIGHT, false);
                g.drawString(SB.getDepthString((float) depths[i][1], bp.getUnits(), 1), xz + cw - 0.3f,
                        y1 + h - 0.4f, cw - 0.6f, SBGraphics.ALIGN_RIGHT, false);
            }
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.columnWidth;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !zones.isEmpty();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Same geometry as drawData but in panel coordinates, with no x or y0 offset; x is
        // half-open per sub-column, y inclusive at both ends, and the first matching zone wins.
        float cw = p.columnWidth / nColumns;
        for (int i = 0; i < zones.size(); i++) {
            float y1 = scale(depths[i][0]), y2 = scale(depths[i][1]);
            if (x >= columns[i] * cw && x < (columns[i] + 1) * cw && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
                return names[i];
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // zones is emptied first, so hasData reports false if loading then throws.
        zones.clear();
        WellInterp interp = loadInterp();
        int type = getIGDType();
        // Without an interpretation the demo zones are used; with a fixed scheme only hierarchy
        // levels 1 to getNHier(type, true) are requested.
        List<IGDIntervalZone> all = interp == null ? getTemplateZones(type)
                : getSchemeID() > 0 ? interp.getIGDList(type, getSchemeID(), 1, IGDIntervalZone.getNHier(type, true))
                : interp.getIGDList(type);
        List<double[]> d = new ArrayList<>();
        for (IGDIntervalZone z : all) {
            // A zone without a base sample is treated as zero thickness at its top sample.
            Sample base = z.getBaseSample() != null ? z.getBaseSample() : z.getTopSample();
            double[] tb = {getDepth(z.getTopSample(), cp), getDepth(base, cp)};
            float[] range = getDepthRange(block.getProp());
            // Demo zones are always kept; real zones are kept when they overlap the block's range,
            // e.g. a zone 1200-1350 against a range 1300-2000 stays.
            if (interp == null || tb[1] >= range[0] && tb[0] <= range[1]) {
                zones.add(z);
                d.add(tb);
            }
        }
        int n = zones.size();
        depths = d.toArray(new double[n][]);
        names = new String[n];
        units = new IGDUnitBase[n];
        long[] keys = new long[n];
        // Caches one database lookup per scheme ID for this call.
        Map<Integer, IGDScheme> schemes = new HashMap<>();
        Set<Long> distinct = new TreeSet<>();
        for (int i = 0; i < n; i++) {
            IGDIntervalZone z = zones.get(i);
            // Demo zones use the configured scheme; computeIfAbsent stores no null result, so a
            // failed lookup is retried for the next zone of that scheme.
            IGDScheme scheme = interp == null ? p.getScheme() : schemes.computeIfAbsent(z.getSchID(), this::getScheme);
            units[i] = scheme != null ? scheme.findUnitBase(z.getUppZone()) : null;
            // A lower unit is looked up only for a true range: a positive lower zone that differs
            // from the upper one.
            IGDUnitBase low = scheme != null && z.getLowZone() > 0 && z.getLowZone() != z.getUppZone()
                    ? scheme.findUnitBase(z.getLowZone()) : null;
            names[i] = getName(units[i], z.getUppInf(), z.isQUzone())
                    + (low != null || !z.getLowInf().isEmpty() ? " - " + getName(low, z.getLowInf(), z.isQLzone()) : "");
            // The scheme ID shifted 8 bits plus the level sorts keys by scheme, then level: scheme
            // 5 level 1 gives 1281, level 2 gives 1282, scheme 7 level 1 gives 1793; a zone
            // without unit counts as level 1, and multiScheme drops the scheme part so schemes
            // share columns by level.
            keys[i] = (p.multiScheme ? 0L : (long) z.getSchID() << 8) + (units[i] != null ? units[i].getHier() : 1);
            distinct.add(keys[i]);
        }
        // The TreeSet already sorted the keys, so 1281, 1282 and 1793 map to columns 0, 1 and 2
        // from left to right.
        List<Long> order = new ArrayList<>(distinct);
        nColumns = Math.max(1, order.size());
        columns = new int[n];
        for (int i = 0; i < n; i++) {
            columns[i] = order.indexOf(keys[i]);
        }
    }

    /**
     * Returns null on a database error, so that scheme's zones keep informal names and get no
     * colour.
     */
    IGDScheme getScheme(int schID) {
        try {
            return getDb().getIGDScheme(schID);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * The abbreviation replaces the name only when enabled and non-empty; a null unit falls back
     * to the informal text.
     */
    private String getName(IGDUnitBase unit, String informal, boolean questionable) {
        String name = unit == null ? informal
                : p.useAbrs && unit.getAbr() != null && !unit.getAbr().isEmpty() ? unit.getAbr() : unit.getName();
        return name + (questionable ? " ?" : "");
    }

    /**@return demo zones between the template samples: units of the scheme if set, else informal names.*/
    private List<IGDIntervalZone> getTemplateZones(int type) throws SQLException {
        // Needs at least five template samples, since the spans reach index 4.
        List<Sample> s = block.getTemplateSamples();
        List<IGDUnitBase> schemeUnits = p.getScheme() != null ? p.getScheme().getUnits() : List.of();
        List<IGDIntervalZone> list = new ArrayList<>();
        // Zones A, B and C lie between samples 0-1, 1-3 and 3-4; each zone's base code is the next
        // zone's top code, wrapping round so C's base takes A's top code.
        int[][] spans = {{0, 1}, {1, 3}, {3, 4}};
        int[] bnds = {1, 4, 2};
        for (int i = 0; i < spans.length; i++) {
            // The first three scheme units are used in order; with fewer units, or no scheme, the
            // unit ID is 0.
            int unit = i < schemeUnits.size() ? schemeUnits.get(i).getUnitID() : 0;
            list.add(new IGDIntervalZone(type, p.getIGDSchemeID(), s.get(spans[i][0]), s.get(spans[i][1]), unit, 0,
                    "Zone " + (char) ('A' + i), null, false, false, bnds[i], bnds[(i + 1) % bnds.length]));
        }
        return list;
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        // Nothing is copied when setData kept no zones; otherwise the zones go into the workspace
        // copy of the panel's interpretation and their data type is recorded.
        if (!zones.isEmpty()) {
            WsWell wsWell = wsWell(ws);
            wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block))))
                    .fillIntervals(wsWell, true, zones.toArray(new IGDIntervalZone[0]));
            dataTypes.add(IGDInterval.igdType2dType(getIGDType()));
        }
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        // Maps the IGD type to the correlation line type, grouped as in getIGDType.
        return switch (getIGDType()) {
            case 2 -> type == CorrelationType.LITHO;
            case 3 -> type == CorrelationType.CHRONO;
            default -> type == CorrelationType.BIOZONE;
        };
    }
}
