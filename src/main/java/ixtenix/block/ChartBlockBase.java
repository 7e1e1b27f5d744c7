package ixtenix.block;

import java.awt.Font;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ixtenix.core.BlockTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartNode;
import ixtenix.listener.ChartNodeListener;
import ixtenix.panel.ChartPanel;
import ixtenix.util.DrawZone;

import model3.SBdb;
import model3.Well;

import util.SBException;

/**Base of every chart block (a column of the chart): its template, wells,
 * interpretation and caption, selection state, and the correlation points
 * placed in it. A block listens to its panels and passes their events on to
 * the chart with itself put on the event path.*/
public abstract class ChartBlockBase extends ChartNode implements ChartNodeListener {

    private final SBdb sbdb;
    protected BlockTemplate template;
    private final List<Well> wells = new ArrayList<>();
    protected int interpID;
    protected int wellListID;
    protected String caption;
    private boolean selected;
    private boolean templateSelected;
    /**True when panels or properties differ from the template.*/
    protected boolean localChanges;
    /**Correlation points in this block, by type; set by addCorrelationData.*/
    protected final EnumMap<CorrelationType, HashSet<CorrelationPoint>> correlationPoints = new EnumMap<>(CorrelationType.class);

    protected ChartBlockBase(SBdb sbdb, BlockTemplate template) {
        this.sbdb = sbdb;
        this.template = template;
    }

    /**Releases listeners; the block is not used afterwards.*/
    public void terminate() {
        deleteListeners();
    }

    public SBdb getDb() {
        return sbdb;
    }

    public BlockTemplate getTemplate() {
        return template;
    }

    public abstract BlockType getBlockType();

    /**@return the first well, or null.*/
    public Well getWell() {
        return wells.isEmpty() ? null : wells.get(0);
    }

    /**@return a copy of the block's wells.*/
    public List<Well> getWells() {
        return new ArrayList<>(wells);
    }

    /**Sets the well; the caller reloads the data (setData).*/
    public void setWell(Well well) {
        wells.clear();
        if (well != null) {
            wells.add(well);
        }
    }

    public void setWells(List<Well> wells) {
        this.wells.clear();
        if (wells != null) {
            this.wells.addAll(wells);
        }
    }

    public void setWells(Iterator<Well> it) throws SQLException, SBException {
        List<Well> list = new ArrayList<>();
        it.forEachRemaining(list::add);
        setWells(list);
    }

    public int getWellID() {
        return getWell() != null ? getWell().getWellID() : 0;
    }

    public int getWellListID() {
        return wellListID;
    }

    public int getInterpID() {
        return interpID;
    }

    /**Sets the interpretation; the caller reloads the data (setData).*/
    public void setInterpID(int interpID) throws SQLException, SBException {
        this.interpID = interpID;
    }

    /**@return the block properties in their stored string form (CHTMBR.props).*/
    public abstract String getProperties();

    /**@return the caption set on the block occurrence, or null.*/
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**@return the caption shown when the occurrence sets none.*/
    public String getDefaultCaption(ChartProperties cp) {
        return toString();
    }

    public boolean hasLocalChanges() {
        return localChanges;
    }

    public void setLocalChanges(boolean localChanges) {
        this.localChanges = localChanges;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isTemplateSelected() {
        return templateSelected;
    }

    public void setTemplateSelected(boolean templateSelected) {
        this.templateSelected = templateSelected;
    }

    public abstract float getWidth(ChartProperties cp);

    /**@return height of the header (captions of the panels) in mm.*/
    public abstract float getHeaderHeight(ChartProperties cp);

    /**@return height in mm, header included unless mode is NO_HEADER.*/
    public abstract float getTotalHeight(ChartProperties cp, Chart.Mode mode);

    /**@return width of the frozen row header: the first nVfreeze panels.*/
    public float getVheaderWidth(int nVfreeze, boolean drawEmpty) {
        return 0;
    }

    /**@return the panels (or map layers) of the block.*/
    public abstract Stream<ChartPanel> members();

    public Optional<ChartPanel> getSelectedPanel() {
        return Optional.empty();
    }

    /**@return background intervals (scheme cp.bgSchID) drawn between blocks.*/
    public List<DrawZone> getBackgroundZones() {
        return Collections.emptyList();
    }

    public String getTooltip(float x, float y, ChartProperties cp, float zoom) {
        return null;
    }

    public Object getObject(float x, float y, ChartProperties cp, float zoom) {
        return null;
    }

    /**Draws the block with its top left corner at x,y.*/
    public abstract void drawBlock(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode hMode, Chart.Mode vMode);

    /**Draws the block caption (or the default caption) centred in a box the
     * width of the block and cp.blockCapHeight high, at x,y (wrapped if it
     * does not fit on one line); with noRowHeader (the block drawn without
     * its frozen row header) over the rest of the width.*/
    public void drawCaption(SBGraphics g, float x, float y, ChartProperties cp, boolean noRowHeader) {
        String cap = caption != null ? caption : getDefaultCaption(cp);
        float w = getWidth(cp) - (noRowHeader ? getVheaderWidth(cp.getnVfreeze(), cp.drawEmptyPanels) : 0);
        if (cap != null && w > 0) {
            g.setColor(cp.foreground);
            g.setFont(cp.font, Font.BOLD, cp.getFontSizeHeader());
            if (!g.drawStringBox(cap, x, y, w, cp.blockCapHeight, false)) {
                g.drawStringBox(cap, x, y, w, cp.blockCapHeight, SBGraphics.ALIGN_CENTRE, true);
            }
        }
    }

    /**@return the correlation points of this type placed in the block.*/
    public Collection<CorrelationPoint> getCorrelationLines(CorrelationType type) {
        HashSet<CorrelationPoint> points = correlationPoints.get(type);
        return points != null ? points : Collections.emptySet();
    }

    /**@return the lines of a standard correlation found in this block, or
     * null if the block does not take part.*/
    public Set<CorrelationLine> getCorrelationLines(Correlation c, ChartProperties cp) throws SQLException, SBException {
        return null;
    }

    public void clearCorrelationData() {
        correlationPoints.clear();
    }

    /**Places the lines of the correlation in this block.*/
    public void addCorrelationData(Correlation c, ChartProperties cp) throws SQLException, SBException {
    }

    /**Loads the data of the block and its panels.*/
    public abstract void setData(ChartProperties cp) throws SBException, SQLException, IOException;

    /**Passes a member's event up to the chart, with this block on its path.*/
    @Override
    public void onChartEvent(ChartEvent e) {
        fireChartEvent(e.prepend(this));
    }
}
