/*
 * Draws the units of one IGD scheme that carry ages as coloured boxes, with one sub-column per
 * distinct hierarchy level, each placed by the block's age scale. setData must run before drawing,
 * because it fills units and levels, which draw, drawHorz, getObject and hasData all read; until
 * then units is empty and levels holds the single placeholder level 1. A unit's column is the
 * index of its level in the sorted levels list, so drawing and hit-testing agree on where a unit
 * sits. The scheme is read from the properties on every call, so a new scheme takes effect at the
 * next setData.
 */
package ixtenix.panel.panelIGDScheme;

import java.awt.Font;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.BlockProperties.ScaleType;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.SchemeBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.panel.PanelIGDSchemeProperties;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.SBPanel;

import model3.IGDScheme;
import model3.IGDUnitBase;

import util.SB;

/**Scheme column of a scheme block: the units of an IGD (chrono- or biozone) scheme at their ages, one
 * sub-column per hierarchy level.*/
public class PanelIGDScheme extends SBPanel {

    private final SchemeBlock block;
    private PanelIGDSchemeProperties p;
    /**The units with ages, and the hierarchy levels they use (sorted).*/
    private List<IGDUnitBase> units = List.of();
    /**
     * Starting with one level keeps the sub-column width p.getWidth() / levels.size() from
     * dividing by zero before setData runs.
     */
    private List<Integer> levels = List.of(1);

    public PanelIGDScheme(PanelTemplate template, PanelOcc occ, SchemeBlock block) {
        // A null occurrence is replaced by a new one built from the template's ID, so the
        // superclass always receives an occurrence.
        super(template, occ != null ? occ : new PanelOcc(template.getID()));
        this.block = block;
        // setProperties throws unless the template holds PanelIGDSchemeProperties, so a template
        // of the wrong type fails here at construction.
        setProperties(template.getProperties());
    }

    public IGDScheme getScheme() {
        return p.getScheme();
    }

    @Override
    public SchemeBlock getBlock() {
        return block;
    }

    @Override
    public PanelIGDSchemeProperties getProperties() {
        return p;
    }

    @Override
    public void setProperties(PanelProperties pp) {
        if (!(pp instanceof PanelIGDSchemeProperties)) {
            throw new IllegalArgumentException("Wrong properties for " + getClass().getSimpleName() + ": " + pp);
        }
        p = (PanelIGDSchemeProperties) pp;
    }

    @Override
    public Collection<Integer> getVisibleSchemes(int igdType) {
        // Gives the scheme's ID only when its IGD type matches the requested one; it returns an
        // empty list when no scheme is set.
        return getScheme() != null && getScheme().getIGDType() == igdType ? List.of(getScheme().getID())
                : Collections.emptyList();
    }

    private String getName(IGDUnitBase u) {
        // The abbreviation is used only when the option is on and the abbreviation is non-empty;
        // otherwise the full name is shown.
        return p.useAbrs() && u.getAbr() != null && !u.getAbr().isEmpty() ? u.getAbr() : u.getName();
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // For example, a width of 30 with levels [1, 2, 3] gives cw = 10, so units of level 2
        // start at x + 10.
        float y0 = y + getPanelHeaderHeight(cp, mode), cw = p.getWidth() / levels.size();
        // Clipping to the area below the header cuts off units whose ages fall outside the block's
        // range, so they do not spill over neighbouring panels.
        g.setClip(x, y0, getWidth(bp), bp.getHeight());
        try {
            g.setStroke(0.1f);
            for (IGDUnitBase u : units) {
                int col = levels.indexOf(u.getHier());
                float xc = x + col * cw;
                // Both ages go through the block's age scale; min and abs below keep the box
                // correct whether age grows downward or upward.
                float y1 = y0 + block.scale(u.getUage().floatValue(), ScaleType.AGE);
                float y2 = y0 + block.scale(u.getLage().floatValue(), ScaleType.AGE);
                float top = Math.min(y1, y2), h = Math.abs(y2 - y1);
                g.setColor(cp.foreground);
                g.fillRect(xc, top, cw, h, u.getColour());
                g.setFont(cp.font, Font.PLAIN, cp.getFontSizePanel());
                // The boolean argument is true only when the box is more than twice as tall as the
                // column is wide, e.g. h = 25 with cw = 10.
                g.drawStringBox(getName(u), null, xc, top, cw, h, h > 2 * cw, true, 3, null);
                // Ages are written only in the last column, which is the highest level, as the
                // upper age with two decimals, right-aligned just inside the box's top edge.
                if (p.showAges() && col == levels.size() - 1) {
                    g.setFont(cp.font, Font.PLAIN, cp.getFontSizeTiny());
                    g.drawString(SB.floatString(u.getUage(), 2), xc + cw - 0.3f, top + g.stringHeight(), cw, SBGraphics.ALIGN_RIGHT, false);
                }
            }
        } finally {
            // The finally block clears the clip even if drawing throws, so later panels are not
            // cut off.
            g.clearClip();
        }
        // Returns the x where the next panel starts.
        return x + getWidth(bp);
    }

    /**Draws the units across (ages along x), one row per hierarchy level. @return the height used*/
    @Override
    public float drawHorz(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp) {
        // In the horizontal layout the panel width becomes the total height, split into one row
        // per level.
        float rh = p.getWidth() / levels.size();
        g.setStroke(0.1f);
        for (IGDUnitBase u : units) {
            // Ages are clamped to the block's range; a unit wholly outside it gives a1 >= a2 and
            // is skipped. For example, with a range of 0–100, a unit spanning 90–120 is drawn over
            // 90–100.
            float a1 = (float) Math.max(bp.getMin(), u.getUage()), a2 = (float) Math.min(bp.getMax(), u.getLage());
            if (a1 >= a2) {
                continue;
            }
            float x1 = x + getXPos(a1, bp), x2 = x + getXPos(a2, bp), top = y + levels.indexOf(u.getHier()) * rh;
            g.setColor(cp.foreground);
            g.fillRect(Math.min(x1, x2), top, Math.abs(x2 - x1), rh, u.getColour());
            g.setFont(cp.font, Font.PLAIN, cp.getFontSizePanel());
            g.drawStringBox(getName(u), null, Math.min(x1, x2), top, Math.abs(x2 - x1), rh, false, true, 3, null);
        }
        // The height used is always the panel width, even when no unit falls in range.
        return p.getWidth();
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.getWidth();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // x and y are relative to the panel's left edge and the top of its unit area, since no
        // offset is added to the scaled ages. For example, width 30 with 3 levels and x = 25 gives
        // column 2.
        int col = (int) (x / (p.getWidth() / levels.size()));
        for (IGDUnitBase u : units) {
            float y1 = block.scale(u.getUage().floatValue(), ScaleType.AGE), y2 = block.scale(u.getLage().floatValue(), ScaleType.AGE);
            // The first matching unit in list order wins, so on a shared boundary the earlier unit
            // is returned.
            if (levels.indexOf(u.getHier()) == col && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        // Shows the full name even when abbreviations are drawn, followed by the age range in the
        // chart's age unit.
        return o instanceof IGDUnitBase u ? u.getName() + " (" + SB.floatString(u.getUage(), 2) + " - "
                + SB.floatString(u.getLage(), 2) + " " + cp.ageFormat.getUnit() + ")" : null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SQLException {
        // Only units with ages are kept, because drawing scales their ages; with no scheme the
        // list is empty.
        units = getScheme() != null ? getScheme().getUnits().stream().filter(IGDUnitBase::hasAges).toList() : List.of();
        // For example, hierarchy values 3, 1, 3, 2 give levels [1, 2, 3].
        levels = units.stream().map(IGDUnitBase::getHier).distinct().sorted().toList();
        // With no units the placeholder level returns, keeping the column width finite.
        if (levels.isEmpty()) {
            levels = List.of(1);
        }
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !units.isEmpty();
    }

    @Override
    protected String getCaption() {
        return getScheme() != null ? getScheme().toString() : "<No scheme>";
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        // Correlation lines are drawn only for the chrono and biozone types.
        return type == CorrelationType.CHRONO || type == CorrelationType.BIOZONE;
    }

    @Override
    public String toString() {
        return getCaption();
    }
}
