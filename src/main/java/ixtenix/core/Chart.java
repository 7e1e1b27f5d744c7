/*
 * Models a chart as an ordered list of blocks with the correlations and tags drawn between them.
 * It lays these out in chart (mm) coordinates, draws them, and maps chart points back to tags,
 * blocks and panels. doLayout fills a ChartLayout whose blockPositions array is indexed like the
 * blocks list; drawing and hit-testing use it only when the two lengths match, and translate it
 * for the header modes. Blocks and correlations report ChartEvents to onChartEvent: property and
 * urgent data events are applied at once, while other data events are queued and merged by a
 * shared scheduler every ten seconds. Template methods compare the chart's occurrences with a
 * ChartTemplate or copy them either way, and setChanged with notifyListeners tells listeners of
 * changes.
 */
package ixtenix.core;

import com.stratadata.model3.scheme.Boundary;
import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ixtenix.block.BlockProperties;
import ixtenix.block.BlockType;
import ixtenix.block.BlockUtils;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.LocationBlock;
import ixtenix.block.MapBlock;
import ixtenix.block.SchemeBlock;
import ixtenix.block.WellBlock;
import ixtenix.correlation.CorrDrawUtils;
import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartNode;
import ixtenix.listener.ChartNodeListener;
import ixtenix.listener.ChartPropertyChangedNotification;
import ixtenix.listener.ChartTreeNode;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.ChartPanel;
import ixtenix.panel.PanelLithostratScheme;
import ixtenix.panel.SBPanel;
import ixtenix.panel.panelIGDScheme.PanelIGDScheme;
import ixtenix.tag.ChartTag;
import ixtenix.tag.ChartTagArtist;
import ixtenix.tag.ChartTagTemplate;
import ixtenix.util.DrawZone;

import model3.IGDIntervalZone;
import model3.IGDScheme;
import model3.IGDUnitBase;
import model3.SBdb;
import model3.Well;
import model3.WellInterp;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;
import util.listener.WeakListenerList;

/**A Chart describes a list of ChartBlocks, with the correlations and tags
 * drawn between them.<br>
 * This class is also responsible for laying out the blocks and mapping
 * chart positions to ChartBlocks and ChartPanels.
 */
public class Chart implements ChartNodeListener {
    
    /**
     * Shared by all charts; used for the warning about an empty event and the configuration-level
     * message written when correlation data is set.
     */
    private final static Logger LOGGER = Logger.getLogger(Chart.class.getName());
    
    /**
     * Settings used by nearly every size, layout and draw calculation. draw locks on the instance
     * held here while it writes key data and key visibility into it. setProperties and
     * updateFromTemplate replace the whole object rather than editing it.
     */
    private ChartProperties chartProperties = new ChartProperties();
    /**
     * Result of doLayout, null until the first layout. Its blockPositions array is indexed like
     * blocks, so any add, remove or reorder of blocks leaves it out of step until doLayout or
     * calcChartSize runs again.
     */
    private ChartLayout layout;
    /**
     * Package-visible. Order matters: it sets column order in the layout and is the index into
     * every layout array.
     */
    List<ChartBlockBase> blocks = new LinkedList<>();
    /**
     * Correlations whose scope is SINGLE, as routed by addCorrelation; setDatum and
     * getCorrelationWithDatum look only in this list.
     */
    private final List<Correlation> correlations = new LinkedList<>();
    /**
     * Correlations of every other scope; setCorrelationData computes their lines from the blocks
     * according to each one's scope.
     */
    private final List<Correlation> corrStds = new LinkedList<>();
    /**
     * Not final because setTags swaps in the caller's list. List order is not draw order, which
     * comes from each tag's order value as applied by tagArtist.
     */
    private List<ChartTag> tags = new ArrayList<>();
    /**
     * Switched by enableTags and disableTags; when false, draw skips the tags, but hit-testing
     * still finds them.
     */
    private boolean drawTags = true;
    /**
     * Decides both the order tags are drawn in and the order they are tested for selection, so a
     * tag on top is picked before one beneath it.
     */
    private final ChartTagArtist tagArtist = new ChartTagArtist();
    /**
     * Position in full-chart coordinates, headers included; drawTextHighlightPoint shifts it for
     * the header modes.
     */
    private Point2D.Float textHighlightPoint = null;
    
    /**
     * Passing null turns the highlight circle off at the next draw.
     */
    public void setTextHighlightPoint(Point2D.Float p) {
        textHighlightPoint = p;
    }
    
    /**Which part of the chart to draw or measure: all of it, only the header,
     * or all but the header.*/
    public enum Mode { NORMAL, HEADER_ONLY, NO_HEADER };
    
    /**
     * May be null for a chart built without one; equalsTemplate, updateTemplate and
     * updateFromTemplate need it set.
     */
    private ChartTemplate template;
    
    /**ChartEvents are stored here when EventType.Data is received, before
     * they can be fired.  Left to the ScheduledService to process them.*/
    private final Collection<ChartEvent> updatesPending = new ArrayList<>();
    
    /**Refresh interval time in milliseconds.*/
    private static final int REFRESH_INTERVAL = 10000; //milliseconds
    /**
     * Handle of this chart's periodic refresh task, set by startRefresh and cancelled in
     * terminate.
     */
    private ScheduledFuture future;
    /**
     * One two-thread pool shared by every chart, so refresh work runs away from the thread that
     * raised the events. With remove-on-cancel set, a cancelled task leaves the queue at once
     * instead of waiting for its next run time.
     */
    private final static ScheduledExecutorService UPDATE_SCHEDULER = Executors.newScheduledThreadPool(2);
    static {
        ((ScheduledThreadPoolExecutor)UPDATE_SCHEDULER).setRemoveOnCancelPolicy(true);
    }
    /**Used to stop infinite loops*/
    private boolean updatingTemplate = false;
    
    /**Notified when the blocks are replaced from the template.*/
    private TemplatedBlockListener templatedBlockListener;
    /**
     * Told of changes through Listener.chartChanged, but only when notifyListeners finds
     * hasChanged set.
     */
    private WeakListenerList<Listener> listeners = new WeakListenerList<>();   
    /**
     * Set by setChanged and cleared by notifyListeners after the listeners are told, so several
     * changes in a row lead to a single notification.
     */
    private boolean hasChanged;

    /**
     * Starts the periodic refresh at once, so the chart's task keeps running on the shared
     * scheduler until terminate cancels it.
     */
    public Chart() {
        init();
    }
    
    /**
     * The template is stored before init, so init registers this chart with it before the refresh
     * starts.
     */
    public Chart(ChartTemplate template) {
        this.template = template;
        init();
    }

    /**
     * Registration lets template changes reach this chart; the first refresh runs one
     * REFRESH_INTERVAL after this call.
     */
    private void init() {
        if(template != null) {
            template.registerChartListener(this);
        }
        startRefresh();
    }
    
    /**Notified when the chart has changed.*/
    public interface Listener {
        
        /**
         * Called on whichever thread calls notifyListeners, and that includes the shared refresh
         * threads.
         */
        public void chartChanged();
    }
    
    /**Used to avoid memory leaks*/
    public void terminate() {
        // Detaches from the template, lets each block and single-scope correlation release its own
        // listeners, drops chart listeners, then cancels the refresh with interruption allowed,
        // which can stop a refresh that is already running.
        if(template != null)
            template.removeChartListener(this);
        blocks.forEach(block -> block.terminate());
        correlations.forEach(correlation -> correlation.terminate());
        listeners.clearListeners();
        if(future != null) {
            future.cancel(true);
        }
    }
    
    /**
     * Rejects null. The chart is removed from, then registered on, the passed template, so it
     * appears once among that template's listeners before the field is set.
     */
    public void setTemplate(ChartTemplate template) {
        
        if(template == null) {
            throw new NullPointerException("Can't set chart template to null");
        }
        template.removeChartListener(this);
        template.registerChartListener(this);
        this.template = template;
    }

    /**Used with chart templates, to give templated blocks that inherit a
     * well and have none the specified well.
     * @param wellID
     * @param interpID
     * @param sharedProperties must be not null
     * @param sbdb used to create the replacement blocks
     * @throws SQLException
     */
    public void resetTemplatedBlocks(int wellID, int interpID, BlockProperties sharedProperties, SBdb sbdb) throws SQLException, SBException {
        // The loop works by index so a replaced block goes back at the same place: removeBlock
        // followed by insertBlock at i keeps the size and order, and the loop goes on with the
        // next original block.
        assert sharedProperties != null;
        for(int i=0; i<blocks.size(); i++) {
            ChartBlockBase b = blocks.get(i);
            if(b instanceof ChartBlock) {
                ChartBlock block = (ChartBlock)b;
                // Only blocks of a type that inherits a well and that have no well yet are
                // rebuilt. The new occurrence carries block and well-list IDs of 0, the given well
                // and interpretation, and the old caption. insertBlock may throw if that well is
                // outside the template's project.
                if(BlockType.inheritsWell(block.getBlockType()) && block.getWell() == null) {
                    removeBlock(block);
                    block = (ChartBlock)ChartFactory.createBlock(sbdb, block.getTemplate(), 
                            new ChartTemplate.BlockOcc(0, wellID, 0, interpID, null, block.getCaption()));
                    block.setProperties(sharedProperties);
                    insertBlock(block, i);
                }
            }
        }
    }
    
    /**
     * @param p
     * @return tooltip, or null if no tootltip.
     */
    public String getTooltip(Point2D p, float zoom, Chart.Mode hMode, Mode vMode) {
        // Filled by getBlockPosition with the point relative to the top-left of the block body,
        // which is what the block's own tooltip lookup expects.
        Point2D positionInBlock = new Point2D.Float();
        ChartBlockBase block = getBlockPosition(p, hMode, vMode, positionInBlock);
        if(block != null) {
            String tooltip = block.getTooltip((float)positionInBlock.getX(), (float)positionInBlock.getY(), chartProperties, zoom);
            
            // Only for a chart of exactly one WellBlock with a well. The well name is put after
            // any leading <html> tag so the text stays HTML: for well W and tooltip <html>Top 1200
            // the result is <html>(W) Top 1200.
            if(tooltip != null &&
                    block instanceof WellBlock && blocks.size()==1 && block.getWell() != null) {
                //Then we are in Well mode, so add well name
                if(tooltip.startsWith("<html>")) {
                    return "<html>("+block.getWell().getWellName()+") "+tooltip.substring("<html>".length());
                } else {
                    return "("+block.getWell().getWellName()+") "+tooltip;
                }
            }
            
            return tooltip;
        }
        
        return null;
    }
    
    public Object getObject(Point2D p, float zoom, Chart.Mode hMode, Mode vMode) {
        
        // Tags are tested first, in the artist's selection order, so a tag drawn over a block wins
        // the hit.
        Optional<ChartTag> tagAtPoint = tagArtist
            .getTagOrderForSelection(tags).stream()
            .filter(t -> t.contains(p))
            .findFirst();

        if(tagAtPoint.isPresent()) {
            return tagAtPoint.get();
        }
        
        Point2D positionInBlock = new Point2D.Float();
        ChartBlockBase block = getBlockPosition(p, hMode, vMode, positionInBlock);
        if(block == null) {
            return null;
        }
        
        // The block receives block-relative coordinates, with y measured from below its header
        // unless the header mode is NO_HEADER.
        return block.getObject((float)positionInBlock.getX(), (float)positionInBlock.getY(), chartProperties, zoom);
    }
        
    public void addBlock(ChartBlockBase block) {
        // Appends, with the same project check, listener registration and change flag as
        // insertBlock.
        insertBlock(block, blocks.size());
    }
    
    public void insertBlock(ChartBlockBase block, int index) {
        // The project check runs only with a template whose project ID is positive, and only for
        // blocks that have wells. The exception is thrown before the list changes, so a failed
        // insert leaves the chart as it was.
        if(template != null && !block.getWells().isEmpty() && template.getProjID() > 0) {
            for(Well well : block.getWells()) {
                if(! well.getDataModel().getWellListService().isWellProjectMember(template.getProjID(), well.getWellID())) {
                    throw new IllegalArgumentException("Cannot add block '"+block+"' to chart: project ID mismatch");
                }
            }
        }
        blocks.add(index,block);
        // The chart listens to every block, so the block's events reach onChartEvent.
        block.registerListener((ChartNodeListener)this);
        // A map block gets a supplier rather than a list, so each call reads the chart's well
        // blocks as they are at that moment.
        if(block instanceof MapBlock) {
            MapBlock mapBlock= (MapBlock)block;
            //Give the map access to the wells of the chart
            mapBlock.setChartWellsSupplier(() -> getChartWells());
        }
        // Layout is not redone here. getBlockPosition and draw ignore a layout whose length no
        // longer matches, so doLayout or calcChartSize has to run before the new block is drawn or
        // hit.
        setChanged();
    }

    
    public void addCorrelation(Correlation c) {
         // SINGLE-scope correlations go to correlations and all others to corrStds. LinkedList.add
         // always returns true, so registration and the change flag always follow. Lines are not
         // computed until setCorrelationData runs.
         assert(c != null);
         if(c.getScope() == CorrelationScope.SINGLE) {
            if(correlations.add(c)) {
                c.registerListener((ChartNodeListener)this);
                setChanged();
            }
        } else {
            if(corrStds.add(c)) {
                c.registerListener((ChartNodeListener)this);
                setChanged();
            }
        }
    }
        
    public ChartBlockBase getBlockSingle() {
        
        // Null for an empty chart or one with two or more blocks.
        if(blocks.size() == 1) {
            return blocks.get(0);
        }
        
        return null;
    }
    
    public ChartBlock getChartBlockSingle() {
        
        // Null also when the only block is not a ChartBlock.
        if(blocks.size() == 1 && blocks.get(0) instanceof ChartBlock) {
            return (ChartBlock) blocks.get(0);
        }
        
        return null;
    }
    
    /**
     * Does nothing if tag is absent. Otherwise the replacement is appended at the end of the list;
     * drawing order still comes from each tag's order value.
     */
    public void updateChartTag(ChartTag tag, ChartTag updatedTag) {
        if(tags.contains(tag)) {
            tags.remove(tag);
            tags.add(updatedTag);
        }
    }
    
    public void setSelectedTag(ChartTag t) {
        
        // Every tag is deselected first, so at most one tag ends selected, and none if t is not in
        // this chart.
        clearSelectedTags();
        if(tags.contains(t)) {
            t.setSelected(true);
        }
    }
    
    public void clearSelectedTags() {
        
        for(ChartTag t : getTags()) {
            t.setSelected(false);
        }
    }
    
    public void bringChartTagToFront(ChartTag tag) {
        // Order 0 is the front. The other tags keep their relative order and are renumbered from
        // 1: with A=0, B=1, C=2, bringing C forward gives C=0, A=1, B=2. Null, absent or
        // already-front tags are left alone.
        if(tag == null || tag.getOrder() == 0 || !tags.contains(tag)) {
            return;
        }
        
        List<ChartTag> sorted = tags.stream()
            .filter(a -> ! a.equals(tag))
            .sorted(Comparator.comparing(ChartTag::getOrder))
            .toList();
        
        tag.setOrder(0);
        for(int i = 0; i < sorted.size(); i++) {
            ChartTag t = sorted.get(i);
            t.setOrder(i + 1);
        }
        
    }
    
    public void sendChartTagToBack(ChartTag tag) {
        // The back is order tags.size()-1. The others are renumbered from 0 in their old order and
        // the tag takes the last number: with A=0, B=1, C=2, sending A back gives B=0, C=1, A=2.
        if(tag == null || tag.getOrder() == (tags.size() - 1) || !tags.contains(tag)) {
            return;
        }
        
        List<ChartTag> sorted = tags.stream()
            .filter(a -> ! a.equals(tag))
            .sorted(Comparator.comparing(ChartTag::getOrder))
            .toList();
        
        for(int i = 0; i < sorted.size(); i++) {
            ChartTag t = sorted.get(i);
            t.setOrder(i);
        }
        
        tag.setOrder(sorted.size());
        
    }
    
    public void enableTags() {
        drawTags = true;
    }
    
    public void disableTags() {
        drawTags = false;
    }
    
    /**Tests this chart against a template to see if local changes have been made.*/
    public boolean equalsTemplate() {
        
        LinkedList<ChartTemplate.BlockOcc> bOccs = new LinkedList<>();
        // A block with unrecorded local changes ends the test at once with false, and blocks
        // without a template are left out. Block occurrences are compared as an ordered list, so
        // the same blocks in another order count as a change; correlation, standard correlation
        // and tag occurrences are compared as sets, where order is ignored. Needs a template.
        for(ChartBlockBase b : blocks) {
            if(b.hasLocalChanges())
                return false; //one or more local changes not accounted for

            if(b.getTemplate() == null) 
                continue;
            bOccs.add(blockOcc(b));
        }
        
        if(!template.getBlocks().equals(bOccs)) {
            return false;
        }

        // Each single correlation is reduced to the same fields updateTemplate saves, so a match
        // here means that saving would store the same occurrences.
        HashSet<CorrTemplateOcc> cOccs = new HashSet<>();
        for(Correlation c : correlations) {
            cOccs.add(new CorrTemplateOcc(c.getTemplateID(), c.getInterpID(), 
                c.getVisibleOnly(), c.getDefaultStyle(), 
                c.getDatumString(), c.getMaxUnconfidence(), 
                c.getCorrelateRangedIntervals(), c.getUseBlockInterp()));
        }

        if(!template.getCorrOccs().equals(cOccs))
            return false;
        
        HashSet<CorrStdOcc> csOccs = new HashSet<>();
        for(Correlation c : corrStds) {
            csOccs.add(new CorrStdOcc(c.getCorrType(), c.getScope(), c.getDataTypes(),
                c.getVisibleOnly(), c.getDefaultStyle(), c.getInterpID(),
                    c.getSchID(), c.getHier(), c.getMaxUnconfidence(), c.getCorrelateRangedIntervals(), c.getUseBlockInterp()));
        }

        
        if(!template.getCorrStdOccs().equals(csOccs))
            return false;
        
        // Each tag is rebuilt as a tag template under this chart's template ID, the same way
        // updateTemplate stores tags.
        Set<ChartTagTemplate> cTagTemplates = 
            tags.stream()
                .map(t -> new ChartTagTemplate(getTemplate().getID(), t, this))
                .collect(Collectors.toSet());
        
        if(!cTagTemplates.equals(template.getTagTemplates())) {
            return false;
        }
        
        return true;
    }
    
    public List<ChartBlockBase> getBlocks() {
        // A copy, so callers may change the returned list without changing the chart; the blocks
        // in it are shared.
        return new LinkedList<>(blocks);
    }
    
    public int getnBlocks(BlockType blockType) {
        
        return (int) blocks.stream()
            .filter(b -> b.getBlockType() == blockType)
            .count();
    }
    
    /**@return true if chart blocks are of more than one type*/
    public boolean hasDifferentBlockTypes() {
        // Groups the blocks by type and checks for more than one group, so an empty or single-type
        // chart gives false.
        return blocks.stream().collect(Collectors.groupingBy(b -> b.getBlockType())).size() > 1;
    }
    
    /**
     * @param p
     * @return the block at Point p.
     */
    public ChartBlockBase getBlock(Point2D p, Mode hMode, Mode vMode) {
        // Same hit-test as getBlockPosition, without filling a position.
        return getBlockPosition(p, hMode, vMode, null);
    }
    
    /**
     * Fills in passed in point with position in selected block,
     * @param p
     * @return the block at Point p.
     */
    public ChartBlockBase getBlockPosition(Point2D p, Mode hMode, Mode vMode, Point2D positionInBlock) {
        // A null point gives null.
        if(p == null)
            return null;
        
        // The layout is used only when its position count equals the block count. After blocks are
        // added or removed without a new layout, every lookup returns null until doLayout runs.
        if(layout != null && layout.blockPositions != null && layout.blockPositions.length == blocks.size()) {

            // Moves the point from the shown view, which may hide the header or row header, into
            // untranslated layout coordinates.
            ChartLayout.Position pos = ChartLayout.translateToBlockPos(
                new ChartLayout.Position((float)p.getX(),(float)p.getY()), vMode, 
                    hMode, chartProperties, getRowHeaderWidth());

            final float x = pos.x();
            final float y = pos.y();

            for (int i = 0; i < blocks.size(); i++) {
                final ChartBlockBase block = blocks.get(i);
                final ChartLayout.Position bp = layout.blockPositions[i];

                float blockWidth = block.getWidth(chartProperties);
                // Comparisons are strict, so a point exactly on a block edge belongs to no block;
                // the first block in list order that holds the point wins. The height tested is
                // the block's total height for the header mode.
                if(x > bp.x() && x < bp.x() + blockWidth &&
                    y > bp.y() && y < bp.y() + block.getTotalHeight(chartProperties, hMode)) {
                    if(positionInBlock != null) {
                        // x is measured from the block's left edge and y from the top of the block
                        // body; the header height is taken off unless hMode is NO_HEADER. A block
                        // at (10, 20) with a header 5 high and a point translated to (15, 30)
                        // gives (5, 5).
                        positionInBlock.setLocation(
                            x - bp.x(), 
                            y - (bp.y() + (hMode == Mode.NO_HEADER ? 0 : block.getHeaderHeight(chartProperties))));
                    }
                    return block;
                }
            }
        }
        return null;
    }
    
    public Point2D.Float getBlockTopLeftPosition(ChartBlockBase block) {
        
        // Returns untranslated layout coordinates. Null when there is no layout, the block is null
        // or absent, or its index is past the layout's positions.
        if(layout == null || block == null || blocks.indexOf(block) < 0 || blocks.indexOf(block) >= layout.blockPositions.length) {
            return null;
        }
        ChartLayout.Position p = layout.blockPositions[blocks.indexOf(block)];
        return new Point2D.Float(p.x(), p.y());
    }

    public ChartTag getTag(Point2D p) {
        
        // First tag in selection order whose shape contains p, or null.
        for(ChartTag tag : tagArtist.getTagOrderForSelection(tags)) {
            
            if(tag.contains(p)) {
                return tag;
            }
        }
        
        return null;
    }
    
    public Object getTagOrBlock(Point2D p) {
        
        // Tags come before blocks, as in getObject, and blocks are tested with both header modes
        // NORMAL.
        ChartTag t = getTag(p);
        if(t != null) {
            return t;
        }
        ChartBlockBase block = getBlock(p, Mode.NORMAL, Mode.NORMAL);

        return block;
    }
    
    /**Translates a screen position into a ChartPanel.
     * @return a ChartPanel or null.*/
    public ChartPanel getPanel(Point2D p, Mode hMode, Mode vMode) {
        return getPanel(p, hMode, vMode, null, null);
    }
    
    /**Translates a screen position into a ChartPanel, and fills in the
     * position inside the panel.
     * @return a ChartPanel or null.*/
    public ChartPanel getPanel(Point2D p, Mode hMode, Mode vMode, Point2D pointInPanel) {
        return getPanel(p, hMode, vMode, pointInPanel, null);
    }

    /**Translates a screen position into a ChartPanel, and fills in the position
     * of the top left corner of the panel.
     * @param p The point to test, relative to the top left corner of the chart.
     * @param pointInPanel If not null, filled in with the position inside the returned panel that p corresponds to,
     *      (so can be used eg to select the panel then highlight an item inside the panel without
     *      having to calculate the position of the panel)
     * @param panelOrigin if not null, will be filled in with the origin of the returned panel in block units
     *      Will not be filled in if a panel is not returned.
     * @return a ChartPanel or null.
     */
    public ChartPanel getPanel(Point2D p, Mode hMode, Mode vMode, Point2D pointInPanel, Point2D panelOrigin) {
        // A ChartBlock resolves the panel from the block-relative x. Any other block returns its
        // selected panel or, failing that, its first member, and fills neither pointInPanel nor
        // panelOrigin.
        Point2D.Float positionInBlock = new Point2D.Float();
        ChartBlockBase block = getBlockPosition(p, hMode, vMode, positionInBlock);
        if(block != null) {

            if(block instanceof ChartBlock) {
                ChartBlock chartBlock = (ChartBlock)block;
                ChartPanel panel = chartBlock.getPanel(positionInBlock.x, positionInBlock.y, chartProperties);
                if(panel != null && pointInPanel != null) {
                    // pointInPanel's x is measured from the panel's left edge inside the block,
                    // while y stays block-relative because panels share the block's vertical
                    // origin. With the panel starting 12 into the block and a block x of 20,
                    // pointInPanel's x is 8.
                    float panelOriginInBlockX = chartBlock.getPanelOrigin((SBPanel) panel, chartProperties, false);
                    pointInPanel.setLocation(positionInBlock.x-panelOriginInBlockX, positionInBlock.y);
                    if(panelOrigin != null) {
                        panelOrigin.setLocation(panelOriginInBlockX, positionInBlock.y);
                    }
                }
                return panel;
            } else {
                return block.getSelectedPanel().orElse(block.members().findFirst().orElse(null));
            }
        }
        
        return null;
    }
            
    /**
     * Builds a scale description from the chart blocks, with at most one entry each for MD, AGE
     * and TWT.
     */
    private String getScaleString() {
        // Holds the scale of a block's longest section and whether that block has more than one
        // scale section.
        class ScalePair {
            Float floatScale;
            boolean variable;
            public ScalePair(float floatScale, boolean variable) {
                this.floatScale = floatScale;
                this.variable = variable;
            }
        }
        // The keys start with null values so a type can be marked as seen. A key removed later
        // means blocks of that type disagree, and the type is left out.
        HashMap<BlockProperties.ScaleType,ScalePair> map = new HashMap<>();
        map.put(BlockProperties.ScaleType.MD,null);
        map.put(BlockProperties.ScaleType.AGE,null);
        map.put(BlockProperties.ScaleType.TWT,null);
        chartBlocks(null).forEach(block -> {
            // Any scale type other than AGE and TWT is counted as MD.
            BlockProperties.ScaleType type = block.getProp().getScaleType();
            if(type != BlockProperties.ScaleType.AGE && type != BlockProperties.ScaleType.TWT)
                type = BlockProperties.ScaleType.MD;
            
            // Once a type's key is removed, containsKey is false and later blocks of that type are
            // ignored. Scales within 1.0 of the first block's count as equal: 1000 and 1000.5 keep
            // 1000, while 1000 and 2000 drop MD.
            if(map.containsKey(type)) {
                if(map.get(type) == null) {
                    ScalePair value = new ScalePair(block.getProp().getScale(block.getProp().getLongestSection()), block.getProp().getnScaleSections() > 1);
                    map.put(type, value);
                } else if(Math.abs(map.get(type).floatScale - block.getProp().getScale(block.getProp().getLongestSection())) > 1.0f) {
                    //Then the blocks have different scales
                    map.remove(type);
                }
            }
        });
        
        String scaleString = "";
        BlockProperties.ScaleType[] types = new BlockProperties.ScaleType[]{BlockProperties.ScaleType.MD,
            BlockProperties.ScaleType.AGE, BlockProperties.ScaleType.TWT};
        // Entries are joined with commas in MD, AGE, TWT order, each scale truncated to an int,
        // and a block with several scale sections adds (variable). MD 1000 with two sections plus
        // AGE 50 gives 1:1000 (variable), 50mm/Ma.
        for(BlockProperties.ScaleType type : types) {
            if(map.get(type) != null) {
                if(! scaleString.isEmpty())
                    scaleString += ", ";
                switch(type) {
                    case MD:
                        scaleString += "1:"+map.get(BlockProperties.ScaleType.MD).floatScale.intValue();
                        break;
                    case AGE:
                        scaleString += ""+map.get(BlockProperties.ScaleType.AGE).floatScale.intValue()+"mm/Ma";
                        break;
                    case TWT:
                        scaleString += "1:"+map.get(BlockProperties.ScaleType.TWT).floatScale.intValue()+" m/msec";
                        break;
                }
                if(map.get(type).variable)
                    scaleString += " (variable)";
            }
        }
        
        // Used when no type is left, either because there are no chart blocks or because every
        // type disagreed.
        if(scaleString.isEmpty())
            scaleString = "various";
        
        return scaleString;
    }
    
    /**
     * Copies the layout for a header mode: hMode cuts vertically at the column header height and
     * vMode cuts horizontally at the row header width. With chartHeight 300 and header height 40,
     * NO_HEADER gives 260 and HEADER_ONLY gives 40. Needs a layout.
     */
    private ChartLayout translateLayout(Mode hMode, Mode vMode) {
        ChartLayout t = new ChartLayout();
        float headerHeight = getHeaderHeight();
        float rowHeaderWidth = getRowHeaderWidth();
        // The blank panel widths array is shared with the stored layout, not copied.
        t.blankPanelWidths = layout.blankPanelWidths;
        t.chartWidth = switch(vMode) {
            case NORMAL -> layout.chartWidth;
            case HEADER_ONLY -> rowHeaderWidth;
            case NO_HEADER -> layout.chartWidth - rowHeaderWidth;
        };
        t.chartHeight = switch(hMode) {
            case NORMAL -> layout.chartHeight;
            case HEADER_ONLY -> headerHeight;
            case NO_HEADER -> layout.chartHeight - headerHeight;
        };
        // Positions keep the same indexing as blocks, so draw can still look them up by block
        // index.
        t.blockPositions = Arrays.stream(
            layout.blockPositions)
                .map(pos -> ChartLayout.translateBlockPos(pos, vMode, hMode, chartProperties))
                .toArray(ChartLayout.Position[]::new);
        // Caption positions exist only when doLayout found captions plotted.
        if(layout.blockCaptionPositions != null) {
            t.blockCaptionPositions = Arrays.stream(layout.blockCaptionPositions)
                .map(pos -> ChartLayout.translateBlockCaptionPos(
                    pos, vMode, hMode, chartProperties.blockCapTop, chartProperties.margin, headerHeight))
                .toArray(ChartLayout.Position[]::new);
        }
        // Key and header start at their untranslated positions. The translator may be null, and
        // then they stay where they are.
        if(layout.keyPos != null && chartProperties.key != null) {
            t.keyPos = layout.keyPos;
            Consumer<ChartLayout> keyTranslator = ChartLayout.getKeyTranslator(
                t, chartProperties.key.orientation, hMode, vMode, 
                    chartProperties.margin, rowHeaderWidth, headerHeight);
            if(keyTranslator != null) {
                keyTranslator.accept(t);
            }
        }
        if(layout.headerPos != null && chartProperties.header != null) {
            t.headerPos = layout.headerPos;
            t.headerWidth = layout.headerWidth;
            Consumer<ChartLayout> headerTranslator = ChartLayout.getHeaderTranslator(
                t, chartProperties.header.orientation, hMode, vMode, 
                    chartProperties.margin, rowHeaderWidth, headerHeight);
            if(headerTranslator != null) {
                headerTranslator.accept(t);
            }
        }
        
        return t;
    }
    
    /**
     * Draws the Chart, translating depths to screen positions.
     * @param g
     * @param hMode value of headerOnly if only the well header is to be drawn.
        if NO_HEADER, the well header and block captions are not drawn.
     * @param vMode value of HEADER_ONLY if only the captions and block headers+captions are to be drawn.
        if NO_HEADER, the block captions are not drawn (taken over by the well header).
     */
    public void draw(SBGraphics g, Mode hMode, Mode vMode) {                
        // The whole drawing runs under the lock of the current properties object.
        synchronized(chartProperties) {

            // Nothing is drawn before the first layout or while the layout is out of step with the
            // blocks.
            if(layout == null || layout.blockPositions == null ||
                blocks.size() != layout.blockPositions.length) {
                return;
            } else {
                if(blocks.size() != layout.blockPositions.length) {
                    return;
                }
            }

            // Everything below draws with the translated layout, so positions match the chosen
            // header modes.
            ChartLayout tLayout = translateLayout(hMode, vMode);

            g.setGreyscale(chartProperties.greyscale);
            
            g.setColor(chartProperties.foreground);
            g.setStroke(0.4f);
            final float halfLine = 0.0f;
            // The rectangle is 0.4 smaller than the chart, the stroke width, so its right and
            // bottom edges stay inside.
            if(chartProperties.border) {
                g.drawRect(0.0f, 0.0f, 
                    tLayout.chartWidth - 0.4f, tLayout.chartHeight - 0.4f);
            }
            
            //reset the key data and work out whether the key is visible
            chartProperties.getKeyData().clear();
            
            // Key data is cleared on every draw and refilled further down only when the key is
            // visible, so a hidden key holds no old entries.
            if(chartProperties.key != null && tLayout.keyPos != null) {
                chartProperties.keyIsVisible = g.isVisible(tLayout.keyPos.pos().x(),
                    tLayout.keyPos.pos().y(), tLayout.keyPos.w(), tLayout.keyPos.h());
                
            } else {
                chartProperties.keyIsVisible = false;
            }
            
            Well well = null;
            String depthIntervalStr="";
            String tdStr = "";
            TemplateDescr templ = getTemplate();
            
            String wellListName = null;
            // The well list name is looked up only when the template names a well list, and it
            // uses the database of the first block.
            if(templ != null && templ.getWellListID() > 0) {
                SBdb sbdb = blocks.stream().map(b -> b.getDb()).findFirst().orElse(null);
                if(sbdb != null) {
                    wellListName = sbdb.getWellListService().getWellList(templ.getWellListID()).getName();
                }
            }
            
            // With one ChartBlock holding one well, the header shows that well, the block's
            // template if the chart has none, and the block's MD range in the block's depth units.
            if(getBlockSingle() != null && getBlockSingle() instanceof ChartBlock) {
                ChartBlock blockSingle = (ChartBlock) getBlockSingle();
                if(blockSingle.getWells().size() == 1) {
                    well = blockSingle.getWell();
                    if(templ == null)
                        templ = blockSingle.getTemplate();
                    float min = blockSingle.getMDLimit(true);
                    float max = blockSingle.getMDLimit(false);
                    
                    DepthUnits blockUnits = blockSingle.getProp().getDepthUnits();
                    // For a well of type 'O' the limits are negated and no TD text is made; for
                    // other wells TD text appears only when TD is positive.
                    if(well.getType() == 'O') {
                        min = -min;
                        max = -max;
                    } else {
                        if(well.getTD() > 0) {
                            tdStr = DepthUtils.convFromM(well.getTD(), blockUnits)+blockUnits.getAbr();
                        }
                    }
                    //Display decimals if a limit is below 1 metre
                    if((min > 0.0f && Math.abs(min) < 1.) || 
                        (max > 0.0f && Math.abs(max) < 1.)) {
                        // Decimals are kept only when a positive limit is below 1; otherwise both
                        // converted limits are cast to int, so 12.7 and 850.2 show as 12 and 850.
                        depthIntervalStr = DepthUtils.convFromM(min, blockUnits)+blockUnits.getAbr()+" - "+DepthUtils.convFromM(max, blockUnits)+blockUnits.getAbr();
                    } else {
                        depthIntervalStr = ((int)DepthUtils.convFromM(min, blockUnits))+blockUnits.getAbr()+" - "+((int)DepthUtils.convFromM(max, blockUnits))+blockUnits.getAbr();
                    }
                }
            }
            // Without a single block, the header still gets a well when all the single-well blocks
            // share exactly one well.
            if(well == null) {
                Set<Well> wellSet = blocks.stream().filter(b -> b.getWells().size() == 1)
                    .flatMap(b -> b.getWells().stream()).collect(Collectors.toSet());
                if(wellSet.size() == 1) {
                    well = wellSet.iterator().next();
                }
            }
            if(chartProperties.header != null && tLayout.headerPos != null) {
                chartProperties.header.draw(g, tLayout.headerPos.x(), 
                    tLayout.headerPos.y(), tLayout.headerWidth, chartProperties, well,
                    getScaleString(), templ, depthIntervalStr, tdStr,wellListName);
            }

            List<BlockColumn> columns = ChartLayout.getColumns(blocks);

            //draw the well background colour
            if(columns.size() > 1) {
                
                // A background is drawn in the gap between each pair of neighbouring columns, and
                // only when a background scheme is set.
                if(chartProperties.bgSchID > 0) {
                    for(int i = 0; i < columns.size()-1; i++) {
                        final BlockColumn col1 = columns.get(i);
                        final BlockColumn col2 = columns.get(i+1);
                        if(col1 instanceof ChartBlockColumn cbc1
                            && col2 instanceof ChartBlockColumn cbc2) {
                            ChartBlockBase block1 = cbc1.getBlocks().get(0);
                            ChartBlockBase block2 = cbc2.getBlocks().get(0);
                            // The gap between two neighbouring well blocks with the same well and
                            // the same template ID is not filled.
                            if(block1 instanceof WellBlock wb0
                                && block2 instanceof WellBlock wb1) {
                                if(wb0.getWellID() == wb1.getWellID() && wb0.getTemplate().getID() == wb1.getTemplate().getID()) {
                                    continue;
                                }
                            }
                        }
                        // xLeft is the right edge of the left column and xRight the left edge of
                        // the right column, so the fill spans the blank panel between them.
                        final float xLeft = tLayout.blockPositions[blocks.indexOf(col1.getBlocks().get(0))].x()
                                + col1.getWidth(chartProperties);
                        final float xRight = tLayout.blockPositions[blocks.indexOf(col2.getBlocks().get(0))].x();
                        
                        // Background zones come in block-body coordinates; adding the block's y
                        // position and header height moves them into chart coordinates.
                        Function<BlockColumn,List<DrawZone>> getDrawZonesFromColumn = (t) -> {
                            List<DrawZone> drawZones = new ArrayList<>();
                            for(ChartBlockBase b: t.getBlocks()) {

                                float blockypos = tLayout.blockPositions[blocks.indexOf(b)].y();
                                List<DrawZone> bZones = b.getBackgroundZones();
                                bZones.forEach(z -> drawZones.add(z.transformed(
                                    z.getYTop() + blockypos + b.getHeaderHeight(chartProperties),
                                    z.getYBase() + blockypos + b.getHeaderHeight(chartProperties))));
                            }

                            return drawZones;
                        };
                        
                        final List<DrawZone> zones1 = getDrawZonesFromColumn.apply(col1);
                        final List<DrawZone> zones2 = getDrawZonesFromColumn.apply(col2);
                        
                        // No fill unless both columns have zones.
                        if(zones1 == null || zones1.isEmpty() || zones2 == null || zones2.isEmpty()) {
                            continue;
                        }

                        // The pinchout drawing needs the scheme's ages, loaded through the
                        // database of the first block. It is used only when the chart asks for it
                        // and both columns allow it.
                        if(chartProperties.bgPinchouts && col1.plotPinchouts() && col2.plotPinchouts()) {
                            SBdb sbdb = blocks.stream().map(b -> b.getDb()).findFirst().orElse(null);
                            drawBackgroundIGDPinchout(g, zones1, zones2, tLayout, xLeft, 
                                xRight, sbdb);
                        } else {
                            drawBackgroundIGD(g, zones1, zones2, tLayout, xLeft, xRight);
                        }
                    }
                }
                
                //draw correlation panels
                drawCorrelationPanels(g, tLayout);
            }

            // Blocks are drawn after the gap fills and correlation lines, so they cover them. Only
            // the first block gets the vertical mode, since only it carries the row header, and
            // only its caption is marked for the row-header cut.
            for(int i = 0; i < blocks.size(); i++) {
                final ChartBlockBase block = blocks.get(i);
                final ChartLayout.Position pos = tLayout.blockPositions[i];
                block.drawBlock(g, pos.x(), tLayout.blockPositions[i].y(), chartProperties, hMode, 
                    i == 0 ? vMode : Mode.NORMAL);
                if(tLayout.blockCaptionPositions != null 
                    && tLayout.blockCaptionPositions[i] != null) {
                    final ChartLayout.Position capPos = tLayout.blockCaptionPositions[i];
                    block.drawCaption(g, capPos.x(), capPos.y(), chartProperties, i == 0 && vMode == Mode.NO_HEADER);
                }
            }

            //draw key
            if(chartProperties.keyIsVisible) {

                // Standard correlations enter the key when they have any lines. Single correlation
                // lines enter once for each ChartBlock that places them, with the line's own style
                // or else the correlation's default.
                for(Correlation corrStd : corrStds) {
                    if(!corrStd.getLines().isEmpty()) {
                        chartProperties.keyData.putCorrelation(corrStd);
                    }
                }
                for(Correlation c : correlations) {
                    for(CorrelationLine line : c.getLines()) {
                        blocks.stream().filter(b -> b instanceof ChartBlock)
                            .map(b -> (ChartBlock)b)
                            .forEach(block -> {
                                if(block.getYPos(line) != null) {
                                    chartProperties.keyData.putCorrLine(line, 
                                        line.getStyle() != null ? line.getStyle() : c.getDefaultLineStyle());
                                }
                            });
                    }
                }
                if(chartProperties.key != null && tLayout.keyPos != null) {
                    chartProperties.key.draw(g, tLayout.keyPos.pos().x(), 
                        tLayout.keyPos.pos().y(), tLayout.keyPos.w(), tLayout.keyPos.h(),
                        chartProperties);
                }
            }
            
            // Tags are drawn over the blocks and key, and only when the chart has blocks.
            if(drawTags && tags != null && !tags.isEmpty() && blocks != null && !blocks.isEmpty()) {
                drawChartTags(g);
            }     
            
            // The highlight is drawn last so nothing covers it.
            if(textHighlightPoint != null) {
                drawTextHighlightPoint(g, hMode, vMode, textHighlightPoint);
            }
        }
            
    }

    
    /**
     * With a header cut, the point is shifted by the header height or row header width, and
     * skipped when it lies in the hidden part. With header height 40, y=100 becomes 60 and y=30 is
     * not drawn.
     */
    private void drawTextHighlightPoint(SBGraphics g, Mode hMode, Mode vMode, Point2D.Float textHighlightPoint) {
        if(textHighlightPoint == null) {
            return;
        }
        
        Point2D.Float p = new Point2D.Float((float)textHighlightPoint.getX(), (float)textHighlightPoint.getY());
        boolean plotHighlight = true;
        if(hMode == Mode.NO_HEADER) {
            if(textHighlightPoint.getY() < getHeaderHeight()) {
                plotHighlight = false;
            } else {
                p.y -= getHeaderHeight();
            }
        }
        if(vMode == Mode.NO_HEADER) {
            if(textHighlightPoint.getX() < getRowHeaderWidth()) {
                plotHighlight = false;
            } else {
                p.x -= getRowHeaderWidth();
            }
        }
                
        if(! plotHighlight) {
            return;
        }
        
        // A dashed circle 30 across, centred on the point, in translucent red with a stroke 15
        // wide.
        g.setStroke(15f);
        g.setDashStroke(3f);
        Color wellsRed = new Color(204, 51, 51, 180);
        g.setColor(wellsRed);
        final float diameter = 30f;
        g.drawCircle(p.x - diameter / 2, p.y - diameter / 2, diameter);
        
    }
    
    private void drawChartTags(SBGraphics g) {
        tagArtist.drawChartTags(g, tags, this);
    }

    /**
     * Draws correlation lines across the gaps between columns. Each column's correlation points
     * are first moved into chart coordinates, then each point is joined to the same line in the
     * nearest column to its right that has it.
     */
    private void drawCorrelationPanels(SBGraphics g, ChartLayout tLayout) {
        //A correlation point placed in chart coordinates, with the horizontal extent of its block
        class CorrelationPointBlock {
            /**
             * The point with its y already in chart coordinates, plus its block's left and right
             * x.
             */
            final CorrelationPoint p;
            final float xLeft;
            final float xRight;

            CorrelationPointBlock(CorrelationPoint p, float xLeft, float xRight) {
                this.p = p;
                this.xLeft = xLeft;
                this.xRight = xRight;
            }
        }
        //The positioned correlation points of one block column
        class CorrelationColumn {
            final BlockColumn column;
            final Set<CorrelationPointBlock> positionedLines;

            CorrelationColumn(BlockColumn column, Set<CorrelationPointBlock> positionedLines) {
                this.column = column;
                this.positionedLines = positionedLines;
            }
        }

        //draw the correlation lines
        g.setFont(chartProperties.font,Font.PLAIN,chartProperties.getFontSize());
        List<CorrelationColumn> corrColumns = new ArrayList<>();
        List<BlockColumn> columns = ChartLayout.getColumns(blocks);
        for(BlockColumn column : columns) {
            Set<CorrelationPointBlock> positionedLinesForColumn = new HashSet<>();
            for(ChartBlockBase block : column.getBlocks()) {
                int blockIndex = blocks.indexOf(block);

                // blockYpos is the top of the block body, so a point's y offset inside the block
                // becomes a chart y.
                float blockYpos = tLayout.blockPositions[blockIndex].y() + block.getHeaderHeight(chartProperties);
                float xLeft = tLayout.blockPositions[blockIndex].x();
                float xRight = xLeft + block.getWidth(chartProperties);

                // Points of every correlation type are collected together, from all blocks in the
                // column.
                for(CorrelationType cType : CorrelationType.values()) {
                    for(CorrelationPoint p : block.getCorrelationLines(cType)) {
                        positionedLinesForColumn.add(new CorrelationPointBlock(
                            new CorrelationPoint(p, p.ypos() + blockYpos), xLeft, xRight));
                    }
                }
            }
            corrColumns.add(new CorrelationColumn(column, positionedLinesForColumn));
        }
        
        for(int i = 0; i < columns.size(); i++) {
            
            CorrelationColumn column = corrColumns.get(i);
            Iterator<CorrelationPointBlock> it = column.positionedLines.iterator();
            while(it.hasNext()) {
                CorrelationPointBlock p = it.next();
                
                float ypos1 = p.p.ypos();

                //See corr lines to the right
                if(i < columns.size()-1) {
                    // With correlation ticks on, the search goes on to the last column; otherwise
                    // only the next column is looked at.
                    final int maxCol = chartProperties.isDrawCorrelationTicks() ? columns.size() - 1 : i+1;
                    for(int r=i+1; r<=maxCol; r++) {
                        CorrelationColumn column2 = corrColumns.get(r);
                        boolean foundInCol = false;
                        for(CorrelationPointBlock p2 : column2.positionedLines) {
                            // Lines are matched by identity. The nearest column that holds the
                            // line ends the search, even when neither end is observed and nothing
                            // is drawn.
                            if(p2.p.line() == p.p.line()) {
                                // A join is drawn only if at least one of its two ends is
                                // observed.
                                if(p2.p.isObserved() || p.p.isObserved()) {
                                    float xpos1 = p.xRight;
                                    float xpos2 = p2.xLeft;
                                    float ypos2 = p2.p.ypos();
                                    Color c = null;
                                    // A column beyond the next gets only a stub blankPanel/4 long,
                                    // in background colour, aimed at the distant point. With
                                    // blankPanel 20, ypos1 100, ypos2 140 and an 80 wide span, the
                                    // stub ends 5 to the right at y 102.5.
                                    if(r > i + 1) {
                                        ypos2 = ypos1 + ((chartProperties.blankPanel / 4f) * (ypos2 - ypos1)) / Math.abs(xpos2-xpos1);
                                        xpos2 = xpos1 + chartProperties.blankPanel / 4f;
                                        c = chartProperties.background;
                                    }

                                    // If the line style has no boundary, the boundaries at both
                                    // points are passed to the draw call instead.
                                    if(p.p.line().getStyle().getBnd() == null) {
                                        CorrDrawUtils.drawCorrelationLine(g, p.p.line(), 
                                            xpos1, xpos2, ypos1, ypos2, c, true, chartProperties, 
                                            p.p.bnd(), p2.p.bnd());
                                    } else {
                                        CorrDrawUtils.drawCorrelationLine(g, p.p.line(), 
                                            xpos1, xpos2, ypos1, ypos2, c, true, chartProperties);
                                    }
                                }
                                foundInCol = true;
                            }
                        }
                        if(foundInCol) {
                            break; //we only connect the pair of lines in the nearest block
                        }
                    }
                }

                //Draw the correlation link to the left.  Nothing is drawn
                //if there is a line going to the left to the page edge
                if(i > 1 && chartProperties.isDrawCorrelationTicks()) {
                    // Runs only with ticks on and from the third column on. The nearest left
                    // column is found but not drawn to, since the right-hand pass from that column
                    // already draws the full line; farther columns get a stub toward the left,
                    // like the right-hand stubs.
                    for(int j=i-1; j>=0; j--) {
                        CorrelationColumn column2 = corrColumns.get(j);
                        boolean foundInBlock = false;
                        for(CorrelationPointBlock p2 : column2.positionedLines) {
                            if(p2.p.line() == p.p.line()) {
                                if(j != i-1 && (p2.p.isObserved() || p.p.isObserved())) {
                                    float xpos1 = p.xLeft;
                                    float xpos2 = p2.xRight;
                                    float ypos2 = p2.p.ypos();
                                    Color c = chartProperties.background;
                                    ypos2 = ypos1 + ((chartProperties.blankPanel / 4f) * (ypos2 - ypos1)) / Math.abs(xpos2-xpos1);
                                    xpos2 = xpos1 - chartProperties.blankPanel / 4f;
                                    if(p.p.line().getStyle().getBnd() == null) {
                                        CorrDrawUtils.drawCorrelationLine(g, p.p.line(),
                                            xpos1, xpos2, ypos1, ypos2, c, true, chartProperties, 
                                            p.p.bnd(), p2.p.bnd());
                                    } else {
                                        CorrDrawUtils.drawCorrelationLine(g, p.p.line(),
                                            xpos1, xpos2, ypos1, ypos2, c, true, chartProperties);
                                    }
                                }
                                foundInBlock = true;
                            }
                        }
                        if(foundInBlock) 
                            break; //we only connect the pair of lines in the nearest block
                    }
                }
            }
        }

    }

    /**
     * Fills each pair of zones, one from each column, that share a unit key, as a four-corner
     * shape across the gap: the left side spans the left zone's top and base, the right side the
     * right zone's.
     */
    private void drawBackgroundIGD(SBGraphics g, List<DrawZone> zones1, List<DrawZone> zones2, ChartLayout tLayout, 
            final float xLeft, final float xRight) {
        for(Iterator<DrawZone> it = zones1.iterator(); it.hasNext();) {
            DrawZone dz1 = it.next();
            
            // The key is the unit ID of an IGDUnitBase or the upper zone of an IGDIntervalZone; a
            // zone holding anything else is skipped when assertions are off.
            final int u1;
            if(dz1.getObject() instanceof IGDUnitBase) {
                IGDUnitBase unitBase = (IGDUnitBase)dz1.getObject();
                u1 = unitBase.getUnitID();
            } else if(dz1.getObject() instanceof IGDIntervalZone) {
                IGDIntervalZone zone = (IGDIntervalZone )dz1.getObject();
                u1 = zone.getUppZone();
            } else {
                assert(false);
                continue;
            }

            for(DrawZone dz2 : zones2) {
                final int u2;
                if(dz2.getObject() instanceof IGDUnitBase) {
                    IGDUnitBase unitBase = (IGDUnitBase)dz2.getObject();
                    u2 = unitBase.getUnitID();
                } else if(dz2.getObject() instanceof IGDIntervalZone) {
                    IGDIntervalZone zone = (IGDIntervalZone )dz2.getObject();
                    u2 = zone.getUppZone();
                } else {
                    assert(false);
                    continue;
                }

                // Every pair is compared, so a unit that appears several times on either side is
                // joined in every combination.
                if(u1 == u2) {
                    // Corners go top-left, top-right, bottom-right, bottom-left.
                    float[] xp = new float[] {xLeft, xRight, xRight, xLeft};
                    float[] yp = new float[] {
                        dz1.getYTop(), dz2.getYTop(), dz2.getYBase(), dz1.getYBase()};
                        assert(dz1.getUppColour().equals(dz2.getUppColour()));
                    g.setColor(dz1.getUppColour());
                    g.fillPolygon(xp, yp, 4);
                }
            }
        }
        
    }
    
    /**
     * Joins the two columns' zones in age order, pairing matching units and drawing a zone missing
     * on one side as a wedge that pinches to a point.
     */
    private void drawBackgroundIGDPinchout(SBGraphics g, List<DrawZone> zones1, List<DrawZone> zones2, ChartLayout tLayout, 
            final float xLeft, final float xRight, SBdb sbdb) {
        // Sorts by top y, ascending, so both lists run downward; the lists passed in are sorted in
        // place.
        Comparator<DrawZone> drawZoneComparator = (o1, o2) -> {
            if(o1.getYTop() < o2.getYTop()) {
                return -1;
            } else if(o1.getYTop() > o2.getYTop()) {
                return 1;
            }
            return 0;
        };
        Collections.sort(zones1, drawZoneComparator);
        Collections.sort(zones2, drawZoneComparator);
        
        final IGDScheme scheme;
        // On a database error this gap stays unfilled.
        try {
            scheme = sbdb.getIGDScheme(chartProperties.bgSchID);
        } catch (SQLException sql) {
            sql.printStackTrace();
            return;
        }
        
        // Merges two downward-sorted zone lists into pairs. pairs is the output; lhs and rhs hold
        // zones not yet matched on each side and stay null until that side's first zone arrives;
        // scheme supplies ages for the comparator.
        class MeltingPot implements Comparator<DrawZone[]> {
            List<DrawZone[]> pairs = new LinkedList<>();
            List<DrawZone> lhs;
            List<DrawZone> rhs;
            final IGDScheme scheme;
            
            MeltingPot(IGDScheme scheme) {
                this.scheme = scheme;
            }
            
            private List<DrawZone> getList(boolean left) {
                return left ? lhs : rhs;
            }
            private List<DrawZone> getOtherList(boolean left) {
                return left ? rhs : lhs;
            }
            /**
             * Creates a side's pending list holding its first zone.
             */
            private void createList(boolean left, DrawZone firstElement) {
                if(left) {
                    lhs = new LinkedList<>();
                } else {
                    rhs = new LinkedList<>();
                }
                getList(left).add(firstElement);
            }
            
            /**
             * Same unit key as drawBackgroundIGD, with 0 for any other object.
             */
            private int getDrawZoneInt(DrawZone dz) {
                final int u;
                if(dz.getObject() instanceof IGDUnitBase) {
                    IGDUnitBase unitBase = (IGDUnitBase)dz.getObject();
                    u = unitBase.getUnitID();
                } else if(dz.getObject() instanceof IGDIntervalZone) {
                    IGDIntervalZone zone = (IGDIntervalZone) dz.getObject();
                    u = zone.getUppZone();
                } else {
                    assert(false);
                    u = 0;
                }
                return u;
            }
            
            /**
             * The first zone on a side creates that side's list. If the other side has no list
             * yet, the zone waits there; otherwise the list is emptied again and the zone goes on
             * to be matched.
             */
            void throwIn(DrawZone toAdd, boolean left) {
                if(getList(left) == null) {
                    createList(left, toAdd);
                    if(getList(!left) == null) {
                        return;
                    }
                    getList(left).clear();
                } 
                
                int toAddU = getDrawZoneInt(toAdd);
                // A zone whose unit equals the last pair's left zone continues that unit: it is
                // paired with the last pair's other side, so repeated zones of one unit share a
                // single zone on the far side.
                if(! pairs.isEmpty()) {
                    assert(pairs.get(pairs.size() - 1)[0] != null
                        && pairs.get(pairs.size() - 1)[1] != null);
                    int lastU = getDrawZoneInt(pairs.get(pairs.size() - 1)[0]);
                    
                    if(toAddU == lastU) {
                        pairs.add(left
                            ? new DrawZone[]{toAdd, pairs.get(pairs.size() - 1)[1]}
                            : new DrawZone[]{pairs.get(pairs.size() - 1)[0], toAdd});
                        return;
                    }
                }
                
                //If this interval is the same as one on the other list,
                //then take all intervals in this list as lopsided pairs,
                //add the pair, and then take all further intervals on this
                //list as lopsided pairs
                List<DrawZone> toSearch = getOtherList(left);
                // For lhs pending [u3], rhs pending [u4, u7] and a left u7: pairs (u3, null) and
                // (null, u4) are added sorted by age, then (u7, u7), and rhs is left empty.
                for(int i = 0; i < toSearch.size(); i++) {
                    DrawZone zone = toSearch.get(i);
                    int zoneU = getDrawZoneInt(zone);

                    if(zoneU == toAddU) {
                        assert(left ? toSearch == rhs : toSearch == lhs);
                        List<DrawZone> subList = toSearch.subList(0, i);
                        addLopsidedPairs(left ? lhs : subList, left ? subList : rhs);
                        if(left) {
                            assert rhs == toSearch;
                            rhs = rhs.subList(i+1, rhs.size());
                            lhs.clear();
                        } else {
                            lhs = lhs.subList(i+1, lhs.size());
                            rhs.clear();
                        }
                        pairs.add(new DrawZone[]{left ? toAdd : zone, left ? zone : toAdd});
                        return;
                    }
                }
                
                //otherwise just add toAdd to list
                getList(left).add(toAdd);
            }
            
            /**
             * A null on one side marks a pinchout on that side. Left-only pairs are listed before
             * right-only ones until the sort by age puts them in order.
             */
            private void addLopsidedPairs(List<DrawZone> leftList, List<DrawZone> rightList) {
                List<DrawZone[]> listToAdd = new LinkedList<>();
                for(DrawZone z : leftList) {
                    listToAdd.add(new DrawZone[]{z,null});
                }
                for(DrawZone z : rightList) {
                    listToAdd.add(new DrawZone[]{null,z});                    
                }
                //Sort in case items were thrown into MeltingPot.pairs in the wrong order
                //(for example because one co-list had many amalgamations in a row, so
                //went ahead of the other colist)
                Collections.sort(listToAdd, this);
                pairs.addAll(listToAdd);
            }
            
            /**
             * Flushes zones still pending on both sides as one-sided pairs. Both lists exist by
             * then, since draw only calls this when both columns have zones.
             */
            void finish() {
                addLopsidedPairs(lhs, rhs);
            }

            /**Compare using age of each drawzone
             * @param o1
             * @param o2
             * @return as per comparator.
             */
            @Override
            public int compare(DrawZone[] o1, DrawZone[] o2) {
                // Orders by the upper age of the unit of each pair's first non-null zone; a
                // missing age counts as 0, and a database error makes the two compare equal.
                DrawZone z1 = o1[0] != null ? o1[0] : o1[1];
                DrawZone z2 = o2[0] != null ? o2[0] : o2[1];
                try {
                    double age1 = Optional.ofNullable(scheme.findUnitBase(getDrawZoneInt(z1)).getUage()).orElse(0.0);
                    double age2 = Optional.ofNullable(scheme.findUnitBase(getDrawZoneInt(z2)).getUage()).orElse(0.0);
                    if(age1 < age2) {
                        return -1;
                    } else if(age1 > age2) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
            
            /**
             * Prints the pairs and both pending lists to standard output.
             */
            private void printStatus(DrawZone toAdd, boolean left) {
                System.out.println("------------------------------after "+(left ? "lhs" : "rhs")+" throwIn "+toAdd.getObject()+"***");
                System.out.println("PAIRS ("+pairs.size()+")");
                for(DrawZone[] pair : pairs) {
                    System.out.println((pair[0] != null ? pair[0].getObject() : "null")+"    "+(pair[1] != null ? pair[1].getObject() : "null"));
                }
                System.out.println("***");
                System.out.println("lhs: "+lhs);
                System.out.println("rhs: "+rhs);
                System.out.println("***");
            }
        }
                
        // Zones go in alternately, left then right at each index, so both sides move downward
        // together.
        MeltingPot pot = new MeltingPot(scheme);
        int maxItems = Math.max(zones1.size(), zones2.size());
        for(int i = 0; i < maxItems; i++) {
            if(zones1.size() > i) {
                pot.throwIn(zones1.get(i), true);
            }
            if(zones2.size() > i) {
                pot.throwIn(zones2.get(i), false);
            }
        }
        pot.finish();
        
        List<DrawZone[]> pairs = pot.pairs;
        float[] xp = new float[] {xLeft, xRight, xRight, xLeft};
        // yp indexes match the corners in xp: upper-left, upper-right, lower-right, lower-left.
        final int U1 = 0;
        final int U2 = 1;
        final int L2 = 2;
        final int L1 = 3;
        for(int i=0; i<pairs.size(); i++) {
            float[] yp = new float[4];
            
            final DrawZone[] pair = pairs.get(i);
            // A missing left zone pinches to one point. The nearest left zone above gives its base
            // only if its base boundary is disconformable; the nearest below gives its top only if
            // its top boundary is disconformable or it sits at the very top. With both, the point
            // is midway: 120 and 140 give 130. With neither, the pair is not drawn.
            if(pair[0] == null) { //A pinchout
                Float above = null;
                // Scanning starts at i itself, which is passed over because that side is null.
                for(int j = i; j >= 0; j--) {
                    if(pairs.get(j)[0] == null) {
                        continue;
                    } else {
                        if(pairs.get(j)[0].baseBoundary().map(Boundary::isDisconformable).orElse(false)) {
                            above = pairs.get(j)[0].getYBase();
                        }
                        break;
                    }
                }
                Float below = null;
                for(int j = i; j < pairs.size(); j++) {
                    if(pairs.get(j)[0] == null) {
                        continue;
                    } else {
                        if(pairs.get(j)[0].topBoundary().map(Boundary::isDisconformable).orElse(false)
                            //Also treat a zone at the very top as a pinchout
                            || pairs.get(j)[0].getTopDepth() < 0.0029f) {
                            below = pairs.get(j)[0].getYTop();
                        }
                        break;
                    }
                }
                
                float pinchPoint;
                if(above != null && below != null) {
                    pinchPoint = above + (below - above) / 2;
                } else if(above != null) {
                    pinchPoint = above;
                } else if(below != null) {
                    pinchPoint = below;
                } else {
                    //Then don't draw it
                    continue;
                }
                
                yp[U1] = pinchPoint;
                yp[L1] = pinchPoint;
            } else {
                yp[U1] = pair[0].getYTop();
                yp[L1] = pair[0].getYBase();
            }
            
            //Repeat for rhs
            if(pair[1] == null) { //A pinchout
                Float above = null;
                for(int j = i; j >= 0; j--) {
                    if(pairs.get(j)[1] == null) {
                        continue;
                    } else {
                        if(pairs.get(j)[1].baseBoundary().map(Boundary::isDisconformable).orElse(false)) {
                            above = pairs.get(j)[1].getYBase();
                        }
                        break;
                    }
                }
                Float below = null;
                for(int j = i; j < pairs.size(); j++) {
                    if(pairs.get(j)[1] == null) {
                        continue;
                    } else {
                        if(pairs.get(j)[1].topBoundary().map(Boundary::isDisconformable).orElse(false)
                            //Also treat a zone at the very top as a pinchout
                            || pairs.get(j)[1].getTopDepth() < 0.0029f) {
                            below = pairs.get(j)[1].getYTop();
                        }
                        break;
                    }
                }
                
                float pinchPoint;
                if(above != null && below != null) {
                    pinchPoint = above + (below - above) / 2;
                } else if(above != null) {
                    pinchPoint = above;
                } else if(below != null) {
                    pinchPoint = below;
                } else {
                    //Then don't draw it
                    continue;
                }
                
                yp[U2] = pinchPoint;
                yp[L2] = pinchPoint;
            } else {
                yp[U2] = pair[1].getYTop();
                yp[L2]= pair[1].getYBase();
            }

            if(pair[0] != null && pair[1] != null) {
                assert(pair[0].getUppColour().equals(pair[1].getUppColour()));
            }
            // The colour comes from whichever side exists; every pair holds at least one zone.
            g.setColor(pair[0] != null ? pair[0].getUppColour() : pair[1].getUppColour());
            g.fillPolygon(xp, yp, 4);

        }        
    
    }

    /**
     * Draws the full chart, then rows of text over it. The font size is a quarter of the chart
     * width, up to 300: width 400 gives 100, width 2000 gives 300. Needs a layout.
     */
    public void drawWatermark(final SBGraphics g, final boolean useAlpha) {
        draw(g, Mode.NORMAL, Mode.NORMAL);
        if(useAlpha) {
            g.setColor(new Color(192, 192, 192, 100));
        } else {
            g.setColor(Color.LIGHT_GRAY);
        }
        g.setFontSize(Math.min(layout.chartWidth / 4f, 300f));
        // Rows start two text heights below the margin and repeat every two text heights down to
        // the chart height, each centred on the chart width.
        for(float ypos = chartProperties.margin + g.stringHeightSB() * 2; ypos < layout.chartHeight; ypos += (g.stringHeightSB() * 2)) {
            g.drawString("DEMO", (float)(layout.chartWidth/2 -
                SBGraphics.stringWidth("DEMO", (float)(layout.chartWidth / 4))/2), ypos);
        }
    }
    
    /**Creates a mext chart image for printing or save to file.
     * @param chart
     * @return a RenderedImage, or null if the chart is too big for the
     * available memory.*/
    public static RenderedImage getChartImage(final Chart chart, final boolean demoLicence) {
        
        // The pixel count is the chart area, and scale is the square root of maximum memory over
        // twenty times that, capped at 10, with null below 1. With 2,000,000,000 bytes and a 400
        // by 300 chart: 120,000 pixels, 2e9/2.4e6 gives 833 by integer division, root about 28.9,
        // capped to 10, so the image is 4000 by 3000.
        int nPix = (int)(chart.getMMheight()*chart.getMMwidth());
        long maxMemory = Runtime.getRuntime().maxMemory(); //bytes
        System.out.println("maxMemory: "+maxMemory+" nPix: "+nPix);
        
        //Limit the resolution so the image fits in the available memory
        float scale = (float) Math.sqrt(maxMemory/(nPix*20));
        if(scale > 10)
            scale = 10;
        else if(scale < 1)
            return null;
        
        System.out.println("Using scale : "+scale);
        int width = (int) (chart.getMMwidth() * scale);
        int height = (int) (chart.getMMheight() * scale);

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bufferedImage.createGraphics();
        g.setClip(0, 0, width, height);

        AffineTransform tnf = new AffineTransform();                    
        tnf.scale(scale/100f, scale/100f);
        g.transform(tnf);

        SBGraphics sbg = new SBGraphics(g,null,true,true);

        sbg.setColor(Color.WHITE);
        sbg.fillRect(0, 0, width,height);
        
        g.setColor(Color.BLACK);
        
        // Selection marks are cleared so they do not appear in the image. Afterwards only the last
        // selected block found is selected again, and template selection is rebuilt from it.
        ChartBlockBase selectedBlock = null;
        for(ChartBlockBase block : chart.getBlocks()) {
            if(block.isSelected()) {
                selectedBlock = block;
            }
            block.setSelected(false);
            block.setTemplateSelected(false);
        }
        
        if(demoLicence) {
            chart.drawWatermark(sbg, true);
        } else {
            chart.draw(sbg, Mode.NORMAL, Mode.NORMAL);
        }
        
        chart.setSelectedBlock(selectedBlock);
        return bufferedImage;
    }

    /**Returns the origin of the specified panel in mm units relative to the 
     * top left corner of the chart.
     * @param panel
     * @param hMode
     * @param vMode
     * @param xInPanel must be passed in - currently not used in calculates but 
     *     parameter will help in the event of improvements
     */
    public Point2D.Float getMmPanelOrigin(SBPanel panel, Mode hMode, Mode vMode, float xInPanel) {

        // Finds the first ChartBlock that holds the panel. x is the block's translated x plus the
        // panel's offset; y is the top of the block body, or the block top in NO_HEADER mode. Null
        // if no ChartBlock holds the panel.
        ChartLayout tLayout = translateLayout(hMode, vMode);
        for(int i = 0; i < blocks.size(); i++) {
            ChartBlockBase block = blocks.get(i);
            if(block instanceof ChartBlock) {
                ChartBlock chartBlock = (ChartBlock) block;
                // The first block's panel origin is measured without its row header when the row
                // header is cut.
                Float panelOriginX = chartBlock.getPanelOrigin(panel, chartProperties, 
                    vMode == Mode.NO_HEADER && block == blocks.get(0));
                if(panelOriginX != null) {
                    float x = tLayout.blockPositions[i].x() + panelOriginX;
                    float y = tLayout.blockPositions[i].y();
                    if(hMode != Mode.NO_HEADER) {
                        y += block.getHeaderHeight(chartProperties);
                    }
                    
                    return new Point2D.Float(x, y);
                }
            }
        }
        
        return null;
    }
    
    /**Returns the chart point in mm units corresponding to a point in the
     * panel, relative to the top left corner of the chart.
     * @param pointInPanel relative to the panel origin
     */
    public Point2D.Float getMmPoint(Point2D.Float pointInPanel, SBPanel panel, Mode hMode, Mode vMode, float xInPanel) {
        
        // The panel must be in a ChartBlock of this chart, since the origin is used without a null
        // check.
        Point2D.Float panelOrigin = getMmPanelOrigin(panel, hMode, vMode, xInPanel);
        
        return new Point2D.Float(panelOrigin.x + pointInPanel.x, 
                panelOrigin.y + pointInPanel.y);
    }
    
    public Optional<ChartBlockBase> getSelectedBlock() {
        
        return blocks.stream()
            .filter(b -> b.isSelected())
            .findFirst();
    }
    
    public Optional<ChartTag> getSelectedTag() {
        
        return tags.stream()
            .filter(t -> t.isSelected())
            .findFirst();
    }
    
    /**
     * Needs a layout; a negative width makes calcChartSize run first.
     */
    public float getMMwidth() {
        if(layout.chartWidth < 0) {
            calcChartSize();
        }
        return layout.chartWidth;
    }
    
    public float getMMheight() {
        if(layout.chartHeight < 0) {
            calcChartSize();
        }
        return layout.chartHeight;
    }
    
    /**Returns the height that chart has been set to, or is recommended to be
     * set to, for specified header mode.
     * @param mode value of Mode.HEADER_ONLY to get the recommended header height.
     */
     
    public float getMMheight(Mode mode) {
        // HEADER_ONLY adds 0.2 to the header height, so a header of 40 gives 40.2; NO_HEADER takes
        // the header height off the laid-out height.
        if(layout.chartHeight < 0) {
            calcChartSize();
        }
        return switch(mode) {
            case HEADER_ONLY -> getHeaderHeight()+0.2f;
            case NO_HEADER -> layout.chartHeight-getHeaderHeight();
            default -> layout.chartHeight;
        };
    }
    
     /**Returns the width that chart has been set to, or is recommended to be
     * set to, for specified header mode.
     * @param mode value of Mode.HEADER_ONLY to get the recommended header width.
     */
     
    public float getMMwidth(Mode mode) {
        // Same rule with the row header width in place of the header height.
        if(layout.chartWidth < 0) {
            calcChartSize();
        }
        return switch(mode) {
            case HEADER_ONLY -> getRowHeaderWidth()+0.2f;
            case NO_HEADER -> layout.chartWidth-getRowHeaderWidth();
            default -> layout.chartWidth;
        };
    }

    /**Calculates the positions of the blocks, block captions, key and header,
     * and the size of the chart.*/
    public void doLayout() {
        // Each call builds a new layout object. Placement starts at the margin, moved right for a
        // left key and down for a top key, a top header and top captions.
        layout = new ChartLayout();

        // halfLine is 0, so it adds nothing to any position.
        final float halfLine = 0.0f;
        float xpos = chartProperties.margin + halfLine;
        float ypos = chartProperties.margin + halfLine;
        // The key's height field is its thickness across the chart edge it sits on.
        if(chartProperties.key != null) {
            switch(chartProperties.key.orientation) {
                case LEFT -> xpos += chartProperties.key.height;
                case TOP -> ypos += chartProperties.key.height;
                default -> {}
            }
        }
        if(chartProperties.header != null && chartProperties.header.orientation == PanelWellHeader.Orientation.TOP) {
            ypos += chartProperties.header.height;
        }
        ypos += chartProperties.plotBlockCaptions && chartProperties.blockCapTop ? chartProperties.blockCapHeight : 0.0f;
        // Tallest block header, 0 for an empty chart.
        final float maxHdrHeight = (float)blocks.stream().mapToDouble(block -> block.getHeaderHeight(chartProperties))
            .max().orElse(0d);
        final List<BlockColumn> columns = ChartLayout.getColumns(blocks);
        for(BlockColumn col : columns) {
            // A column's offset is its datum offset plus the difference to the tallest header, so
            // block bodies line up: max header 30, own header 20 and datum offset 5 give 15.
            if(col instanceof ChartBlockColumn cbc) {
                col.ypos = cbc.block.getDatumOffset() +
                    (maxHdrHeight - cbc.block.getHeaderHeight(chartProperties));
            }
        }

        //calc blank panel widths
        layout.blankPanelWidths = ChartLayout.calcBlankPanels(chartProperties, columns);
        
        // Offsets are shifted so the smallest becomes 0: offsets 15 and -10 put the columns at
        // ypos+25 and ypos.
        float minOffset = (float)columns.stream()
            .mapToDouble(pb -> pb.ypos).min()
            .orElse(0d);

        //set positions
        for(int i = 0; i < columns.size(); i++) {
            // Columns are placed left to right, each followed by its blank panel width when one
            // exists for that index.
            final BlockColumn column = columns.get(i);
            column.ypos = ypos+column.ypos-minOffset;
            column.xpos = xpos;
            xpos += column.getWidth(chartProperties);
            if(i < layout.blankPanelWidths.length) {
                xpos += layout.blankPanelWidths[i];
            }
        }

        // Bottom of the lowest column, or ypos when there are no columns; it is taken before maps
        // are aligned and the chart height is based on it.
        final float maxBlockPos = (float)columns.stream()
            .mapToDouble(col -> col.ypos + col.getTotalHeight(chartProperties))
            .max().orElse(ypos);
        
        //Now align maps - may have no effect on the current positions
        if(chartProperties.alignMaps) {
            // Each map column is aligned to the chart block column on its left, or else on its
            // right; with neither, it keeps its place.
            for(int i = 0; i < columns.size(); i++) {
                final BlockColumn column = columns.get(i);
                if(column instanceof MapColumn) {
                    MapColumn mapCol = (MapColumn) column;
                    ChartBlockColumn referenceColumn = null;
                    if(i > 0 && columns.get(i-1) instanceof ChartBlockColumn lhCol) {
                        referenceColumn = lhCol;
                    } else if(i < (columns.size()-1) && columns.get(i+1) instanceof ChartBlockColumn rhCol) {
                        referenceColumn = rhCol;
                    }
                    if(referenceColumn != null) {
                        final Float[] preferredYPositions = new Float[mapCol.mapBlocks.size()];
                        
                        for(int j = 0; j < mapCol.mapBlocks.size(); j++) {
                            MapBlock mapBlock = mapCol.mapBlocks.get(j);
                            final int mapIndex = j;
                            // BOUNDARIES aligns to the y of the map's scale midpoint and
                            // LITHOSTRAT to the y of its upper lithostrat unit, both as found in
                            // the reference column.
                            final Float yPos = switch(mapBlock.getProp().getDataRangeStyle()) {
                                case BOUNDARIES -> {
                                    yield referenceColumn.getYPos(mapBlock.getProp().getScaleMidpoint(),
                                        chartProperties);
                                }
                                case LITHOSTRAT-> {
                                    yield referenceColumn.getYPos(mapBlock.getProp().getUpperLithostratUnit(),
                                        chartProperties);                                
                                }
                            };
                            preferredYPositions[mapIndex] = yPos;
                        }
                        mapCol.setBlockPositions(preferredYPositions, maxBlockPos, chartProperties);
                    }
                }
            }
        }     
        
        // Columns give their blocks' positions and these are joined in column order; entry i is
        // later read as the position of blocks.get(i).
        final List<ChartLayout.Position> blockPositions = new ArrayList<>();
        columns.forEach(column -> {
            blockPositions.addAll(column.getBlockPositions(chartProperties));
        });
        layout.blockPositions = blockPositions.toArray(new ChartLayout.Position[blockPositions.size()]);
        
        // Height is the lowest block bottom plus getHeaderFooterHeight(false), bottom captions and
        // margin: bottom 250, 20, captions 8 and margin 5 give 283.
        layout.chartHeight = maxBlockPos + chartProperties.getHeaderFooterHeight(false)
            + (chartProperties.plotBlockCaptions && ! chartProperties.blockCapTop ? chartProperties.blockCapHeight : 0.0f)
            + chartProperties.margin + halfLine;
        if(chartProperties.key != null && chartProperties.key.orientation == PanelKey.Orientation.RIGHT) {
            xpos += chartProperties.key.height;
        }
        // Width covers the rightmost tag edge as well as the last column, plus the margin.
        layout.chartWidth = Math.max(xpos, findRightmostTagEdge()) + chartProperties.margin + halfLine;

        if(chartProperties.key != null) {
            // A right key starts key.height inside the right margin, moved by its separator width,
            // and other keys start at the left margin. Top, left and right keys start below a top
            // header; a bottom key sits above the bottom margin.
            final float keyX = switch(chartProperties.key.orientation) {
                case LEFT, TOP, BOTTOM -> 
                    chartProperties.margin + halfLine;
                case RIGHT ->
                    layout.chartWidth - chartProperties.margin 
                        - chartProperties.key.height - halfLine + chartProperties.key.separatorWidth;
            };
            final float keyY = switch(chartProperties.key.orientation) {
                case LEFT, TOP, RIGHT ->
                    chartProperties.margin + halfLine
                      + (chartProperties.header != null && chartProperties.header.orientation == PanelWellHeader.Orientation.TOP ? 
                        chartProperties.header.height : 0f);
                case BOTTOM ->
                    layout.chartHeight - chartProperties.margin
                        - chartProperties.key.height - halfLine;
            };
            // Top and bottom keys span the width between the margins. Side keys are their height
            // less the separator wide, and as tall as the chart less both margins and any header.
            final float keyWidth = switch(chartProperties.key.orientation) {
                case TOP, BOTTOM ->
                    layout.chartWidth - chartProperties.margin*2;
                case LEFT, RIGHT ->
                    chartProperties.key.height - chartProperties.key.separatorWidth;
            };
            final float keyHeight = switch(chartProperties.key.orientation) {
                case TOP, BOTTOM ->
                    chartProperties.key.height;
                case LEFT, RIGHT ->
                    layout.chartHeight - 2 * chartProperties.margin 
                        - (chartProperties.header != null ? chartProperties.header.height : 0);
            };
            layout.keyPos = new ChartLayout.KeyLayout(new ChartLayout.Position(keyX, keyY), keyWidth, keyHeight);
        }
        if(chartProperties.header != null) {
            final float headerX = chartProperties.margin;
            // A bottom header sits above the bottom margin and above any bottom key; the header is
            // as wide as the chart between the margins.
            final float headerY = switch(chartProperties.header.orientation) {
                case TOP -> chartProperties.margin + halfLine;
                case BOTTOM -> layout.chartHeight - chartProperties.margin 
                    - halfLine - chartProperties.header.height
                    -(chartProperties.key != null 
                    && chartProperties.key.orientation == PanelKey.Orientation.BOTTOM 
                        ? chartProperties.key.height : 0f);
            };
            layout.headerPos = new ChartLayout.Position(headerX, headerY);
            layout.headerWidth = layout.chartWidth - chartProperties.margin*2
                - halfLine*2;
        }
        // Map captions, and all captions when not aligned to the chart, sit just above or below
        // their own block; otherwise all captions share one row below the top margin and header
        // area, or above the bottom header area.
        if(chartProperties.plotBlockCaptions) {
            layout.blockCaptionPositions = new ChartLayout.Position[layout.blockPositions.length];
            for(int i = 0; i < layout.blockPositions.length; i++) {
                final ChartLayout.Position pos = layout.blockPositions[i];
                final boolean isMap = blocks.get(i) instanceof MapBlock;
                final float capX = pos.x();
                float capY;
                if(isMap || ! chartProperties.blockCapAlignChart) {
                    capY = pos.y();
                    if(chartProperties.blockCapTop) {
                        capY -= chartProperties.blockCapHeight;
                    } else {
                        capY += blocks.get(i).getTotalHeight(chartProperties, Mode.NORMAL);
                    }
                } else {
                    if(chartProperties.blockCapTop) {
                        capY = chartProperties.margin
                             + chartProperties.getHeaderFooterHeight(true);
                    } else {
                        capY = layout.chartHeight - chartProperties.getHeaderFooterHeight(false)
                            - chartProperties.blockCapHeight;
                    }
                }
                layout.blockCaptionPositions[i] = new ChartLayout.Position(capX, capY);
            }
        }
    }

    /**
     * @return the X location of the right edge of the tag which reaches
     * furthest from the left of the page.
     */
    private float findRightmostTagEdge() {
        
        float furthestX = 0f;
        
        // Largest x plus width over all tags, or 0 with no tags.
        Comparator<ChartTag> compareRightEdge = Comparator.comparing(t -> t.x + t.width);
        
        Optional<ChartTag> rightmost = tags.stream()
            .sorted(compareRightEdge.reversed())
            .findFirst();
                    
        if(rightmost.isPresent()) {
            furthestX = rightmost.get().x + rightmost.get().width;
        }
        
        return furthestX;
    }

    /**Recalculates the layout, and so the size of the chart.
     * @return true if chart size has changed */
    public boolean calcChartSize() {
        
        // The layout is always rebuilt. The result is true for a first layout or when width or
        // height moves by more than 0.1, so 300.05 after 300 gives false.
        ChartLayout originalLayout = layout;
        doLayout();
        
        return (originalLayout == null || Math.abs(layout.chartWidth-originalLayout.chartWidth) > 0.1 ||
                Math.abs(layout.chartHeight-originalLayout.chartHeight) > 0.1);
    }
    
    /**@return the bounds of the specified ChartBlockBase, in absolute mm coordinates
     *    from the top-left corner of the chart,
     *      and not translated for ChartBlocks.  null if block not present in this chart.*/
    public Rectangle2D.Float getBlockBounds(ChartBlockBase block) {
        
        // Uses untranslated positions and the total height with the header shown. Null when the
        // block is absent or the layout is out of step; needs a layout.
        if(blocks.contains(block)
            && layout.blockPositions.length == blocks.size()) {
            ChartLayout.Position pos = layout.blockPositions[blocks.indexOf(block)];
            return new Rectangle2D.Float(pos.x(), pos.y(), block.getWidth(chartProperties),
                block.getTotalHeight(chartProperties, Mode.NORMAL));
        }
        return null;
    }    
    
    
    public float getHeaderHeight() {
        // Adds the margin, tallest block header, top captions, top header and top key: margin 5,
        // header 30, top captions 8 and a top header of 40 give 83.
        float h = (float)blocks.stream()
            .mapToDouble(b -> b.getHeaderHeight(chartProperties))
            .max().orElse(0d);
        if (chartProperties.plotBlockCaptions && chartProperties.blockCapTop) {
            h += chartProperties.blockCapHeight;
        }
        if (chartProperties.header != null && chartProperties.header.orientation == PanelWellHeader.Orientation.TOP) {
            h += chartProperties.header.height;
        }
        if (chartProperties.key != null && chartProperties.key.orientation == PanelKey.Orientation.TOP) {
            h += chartProperties.key.height;
        }
        
        return chartProperties.margin + h;
    }    
    
    
    public float getRowHeaderWidth() {
        float w = 0.0f;
        
        if(blocks.isEmpty()) {
            return w;
        }
        
        // Only the first block carries the row header; its width depends on the frozen panel count
        // and on whether empty panels are drawn, plus the margin. An empty chart gives 0.
        w += blocks.get(0).getVheaderWidth(chartProperties.getnVfreeze(),chartProperties.drawEmptyPanels)
                + chartProperties.margin;
        
        return w;
    }
    
    public SchemeBlock getSchemeBlock() {
        
        // An exact class match, so subclasses are not returned; getWellBlock and getLocationBlock
        // match the same way.
        return blocks.stream()
            .filter(b -> b.getClass().equals(SchemeBlock.class))
            .findFirst()
            .map(b -> (SchemeBlock)b)
            .orElse(null);
    }
    
    public WellBlock getWellBlock() {
        
        return blocks.stream()
            .filter(b -> b.getClass().equals(WellBlock.class))
            .findFirst()
            .map(b -> (WellBlock)b)
            .orElse(null);
    }
    
    public LocationBlock getLocationBlock() {
        
        return blocks.stream()
            .filter(b -> b.getClass().equals(LocationBlock.class))
            .findFirst()
            .map(b -> (LocationBlock)b)
            .orElse(null);
    }
    
    /**@return the existing scheme block, if any, or else creates a new one in
     * the list and returns that.*/
    public SchemeBlock getAddSchemeBlock() {
        
        SchemeBlock block = getSchemeBlock();
        
        if(block == null) {
            // The new block has no database and is appended straight to the list, not through
            // insertBlock, so no listener, project check or change flag comes with it.
            block = new SchemeBlock((SBdb) null);
            blocks.add(block);
        }
        
        return block;
    }
    
    /**
     * @param scheme
     * @return position of top left corner of the specified scheme within its
     * scheme block, or null if not plotted.
     */
    public Point2D getSchemeOrigin(IGDScheme scheme) {
        
        // Schemes are matched by identity against the IGD and lithostrat scheme panels of scheme
        // blocks; the first match gives that panel's origin inside its block.
        for(ChartBlockBase block : blocks) {
            if(block instanceof SchemeBlock) {
                SchemeBlock schemeBlock = (SchemeBlock) block;
                for(SBPanel panel : schemeBlock.getPanels()) {
                    
                    if(panel instanceof PanelIGDScheme) {
                        PanelIGDScheme schemePanel = (PanelIGDScheme) panel;
                        if(schemePanel.getScheme() == scheme) {
                            return schemeBlock.getPanelOrigin(panel);
                        }
                    } else if(panel instanceof PanelLithostratScheme) {
                        PanelLithostratScheme schemePanel = (PanelLithostratScheme) panel;
                        if(schemePanel.getScheme() == scheme) {
                            return schemeBlock.getPanelOrigin(panel);
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Fetches data for all blocks and correlations, and triggers a repaint.
     */
    public void setData() throws SBException, SQLException, IOException {
        // Block data comes first because correlation lines are read from the blocks. Tag y
        // positions are refreshed after listeners have been told.
        for(ChartBlockBase block : blocks) {
            block.setData(chartProperties);
        }
        setCorrelationData();
        triggerRepaint();
        setTagPositionData();
    }
    
    /**
     * Fetches data for the specified block, if it is in this chart.
     */
    public void setData(ChartBlockBase block) throws SBException, SQLException, IOException {
        // Matches by identity; a block not in the chart does nothing.
        for(ChartBlockBase b : blocks) {
            if(b == block) {
                    b.setData(chartProperties);
                    setCorrelationData();
                    setTagPositionData();
                break;
            }
        }
    }
    
    public void setData(Correlation corr) throws SBException, SQLException {

        // All correlations are recomputed, whichever one is passed.
        setCorrelationData();
    }

    /**@return wells of the well blocks in the chart.*/
    private List<Well> getChartWells() {
        // Chart blocks of type WELL, cast to WellBlock, with null wells left out.
        return chartBlocks(BlockType.WELL)
            .map(b -> ((WellBlock)b).getWell())
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
    
    /**
     * Always notifies, since the flag is set just before.
     */
    private void triggerRepaint() {
        setChanged();
        notifyListeners();
    }
    
    /**Called by observed ChartBlocks, or Correlation, when anything in its 
     * element internals changes (eg Panel properties).*/
    @Override
    public void onChartEvent(final ChartEvent e) {
        // A null event is logged and ignored.
        if(e == null) {
            LOGGER.log(Level.WARNING, "Chart.onChartEvent: {0}", e);
            return;
        }
        boolean tagsUpdated = false;
        switch(e.getType()) {
            // SOFT events only repaint.
            case SOFT -> {
                triggerRepaint();
                return;
            }
            case PROPERTY -> {
                if(e.getSource() != null) {
                    // A correlation change recomputes all correlation lines and repaints; errors
                    // are shown, not thrown.
                    if(e.getSource() instanceof Correlation) {
                        try {
                            setCorrelationData();
                        } catch (RuntimeException | SBException | SQLException ex) {
                            StackError.showStackError("Error", ex);
                        } 
                        
                        triggerRepaint();
                        return;
                    }

                    boolean correlationPresent = ! correlations.isEmpty() || ! corrStds.isEmpty();
                    // A datum counts only with more than one block, which is also when
                    // setCorrelationData sets datum offsets.
                    boolean datumSet = chartProperties.getChartDatum() != 
                        ChartProperties.ChartDatum.NONE && blocks.size() > 1;
                    // A block change recomputes correlations when any exist or a datum is in use,
                    // since the block's new layout can move the lines.
                    if(e.getSource() instanceof ChartBlockBase && (correlationPresent || datumSet)) {
                        //Ensure that correlation lines (& offsets) are rearranged
                        //due to possible blank panel change or different panel design etc.
                        try {
                            setCorrelationData();
                        } catch (RuntimeException | SBException | SQLException ex) {
                            StackError.showStackError("Error", ex);
                        }
                    }
                    // The flag is compared by identity. A map whose scale limits change is laid
                    // out again and its tags are repositioned from depth, so the general tag
                    // update below is skipped.
                    if((e.getSource() instanceof MapBlock mp) && (e.getArg() == MapBlock.SCALE_LIMITS_CHANGED_FLAG)) {
                        doLayout();
                        updateChartTagPositionsFromDepth(mp);
                        tagsUpdated = true;
                    }
                } 
                // The event's node path is updated at once.
                fireChartUpdate(e);
                
                if(! tagsUpdated) {
                    setTagPositionData(e);
                }
                triggerRepaint();
            }
            case DATA -> {
                // Urgent data is applied on the calling thread; other data waits for the next
                // refresh.
                if(e.isUrgent()) {
                    fireChartUpdate(e);
                    triggerRepaint();
                } else {
                    // The refresh thread also reads the queue, so access is locked.
                    synchronized(updatesPending) {
                        updatesPending.add(e);
                    }
                }
            }
        }
    }

    /**Passes the update along the event's path of nodes; the last node in
     * the path sets its data.
     */
    private void fireChartUpdate(ChartEvent e) {
        // One update object is shared along the path: every node prepares into it, and only the
        // last node sets data. Errors are shown, not thrown.
        final ChartUpdate update = new ChartUpdate(chartProperties);
        
        Iterator<ChartNode> pathIterator = e.getPathIterator();
        while(pathIterator.hasNext()) {
            ChartNode node = pathIterator.next();
            node.prepareData(update);
            if(! pathIterator.hasNext()) {
                try {
                    node.setData(e, update);
                } catch (RuntimeException | SBException | IOException | SQLException ex) {
                    StackError.showStackError("Error", ex);
                } 
            }
        }

    }
    
    /**
     * Anchors are reassigned first, then each tag's depth is taken from its y position relative to
     * its new anchor.
     */
    public void updateTagAnchorBlocks() {
        setTagAnchorBlocks();
        updateTagDepthData();
    }
    
    private void setTagAnchorBlocks() {
        if(layout == null) {
            return;
        }
        
        // Without a layout nothing changes. Tags anchored to a map keep their anchor; the rest are
        // anchored to the block under their target, or their position if no target is set, which
        // may be null.
        tags.stream()
                .filter(t -> t.getAnchorBlock() == null || ! (t.getAnchorBlock() instanceof MapBlock))
                .forEach(t -> {
            Point2D.Float p = t.hasTargetSet() ? t.getTarget() : t.getPosition();
            ChartBlockBase block = getBlock(p, Mode.NORMAL, Mode.NORMAL);
            
            t.setAnchorBlock(block);
        });
    }
    
    private void setTagPositionData(ChartEvent e) {
        
        // On a chart property change each tag may convert its depth for a new scale type before y
        // positions are recomputed.
        if(e.getArg() != null
            && e.getArg() instanceof ChartPropertyChangedNotification) {
            for(ChartTag t : tags) {
                t.updateDepthIfScaleTypeChanged(this, e);
            }
        }
        
        setTagPositionData();
        
    }
    
    private void setTagPositionData() {
        
        if(layout == null) {
            return;
        }
        // Tags with no anchor, or an anchor missing from the layout, stay where they are.
        for(ChartTag t : tags) {
            Point2D.Float p = getBlockTopLeftPosition(t.getAnchorBlock());
            if(p != null) {
                t.updateYPosFromDepth(this, p);
            }
        }
    }
    
    private void updateTagDepthData() {
   
        // The reverse of setTagPositionData: depth is recomputed from the tag's y relative to its
        // anchor's top-left.
        for(ChartTag t : tags) {
            Point2D.Float p = getBlockTopLeftPosition(t.getAnchorBlock());
            if(p != null) {
                t.updateDepthFromYPos(this, p);
            }
        }
    }
    
    /**Schedules the periodic processing of pending updates.  The pending
     * updates are merged into a tree by their node paths, each top node is
     * updated, and a chart repaint is triggered.*/
    private void startRefresh() { 
                
        // Copies the pending events under the lock, then works without it, so new events can be
        // queued meanwhile.
        Runnable checker = new Runnable() {
            @Override
            public void run() {
                try {
                    final List<ChartEvent> events;
                    synchronized(updatesPending) {
                        if(updatesPending.isEmpty())
                            return;
                        events = new ArrayList<>(updatesPending);
                    }

                    // Event paths are merged into a tree by node identity. When a path ends at a
                    // node, that node takes the event's argument and drops children added so far:
                    // paths [A, B] then [A] leave A alone with its argument, while [A] then [A, B]
                    // leave B under A.
                    ChartTreeNode root = new ChartTreeNode(null);
                    for(ChartEvent e : events) {
                        ChartTreeNode currentRoot = root;
                        Iterator<ChartNode> pathIterator = e.getPathIterator();
                        while(pathIterator.hasNext()) {
                            ChartNode chartNode = pathIterator.next();
                            try {
                                ChartTreeNode treeNode = null;
                                for(ChartTreeNode tNode: currentRoot.getChildren()) {
                                    if(tNode.getNode() == chartNode) {
                                        treeNode = tNode;
                                        break;
                                    }
                                }
                                
                                if(treeNode == null) {
                                    treeNode = new ChartTreeNode(chartNode);
                                    currentRoot.addChild(treeNode);
                                }
                                currentRoot = treeNode;
                            } finally {
                                if(! pathIterator.hasNext()) {
                                    //this will take precedence.  If an existing
                                    //ChartEvent path to an evaluated node exists,
                                    //then its children are superfluous
                                    currentRoot.setArg(e.getArg());
                                    currentRoot.clearChildren();
                                }
                            }
                        }
                    }

                    // Each top-level node is prepared and updated with a data event carrying its
                    // argument, all sharing one update object.
                    ChartUpdate update = new ChartUpdate(chartProperties);
                    for(ChartTreeNode treeNode : root.getChildren()) {
                        treeNode.prepareAndUpdate(ChartEvent.createDataChangeChartEvent(null, treeNode.getArg()), update);
                    }
                    synchronized(updatesPending) {
                        // Only the processed events are removed, so events queued during the run
                        // wait for the next one.
                        updatesPending.removeAll(events);
                    }
                    
                    try {
                        setCorrelationData();
                    } catch (RuntimeException | SBException | SQLException ex) {
                        StackError.showStackError("Error", ex);
                    }
                    
                    triggerRepaint();
                } catch(Exception ex) {
                    // Every exception is caught, so the periodic task keeps running; a task under
                    // scheduleAtFixedRate that throws is not run again.
                    System.out.println("Exception in refresh.run");
                    ex.printStackTrace();
                }
            }
        
        };
        // First run after REFRESH_INTERVAL, then every REFRESH_INTERVAL, that is every 10 seconds.
        future = UPDATE_SCHEDULER.scheduleAtFixedRate(checker, REFRESH_INTERVAL, REFRESH_INTERVAL, TimeUnit.MILLISECONDS);

    }
    
    /**For HTML chart output
     * @param out
     * @throws IOException 
     * @throws SBException if there is no well block in the chart
     */
    public void writeHTML(FileWriter out) throws IOException, SBException {

        // Only the first WellBlock is written.
        for(ChartBlockBase block : blocks) {
            if(block instanceof WellBlock) {
                WellBlock page= (WellBlock)block;
                page.writeHTML(out, chartProperties);
                return;
            }
        }
        throw new SBException("No well block to export");
    }
    
    /**Returns all the correlations in the chart*/
    public List<Correlation> getCorrelations() {
        
        // Single-scope correlations come first, then the others.
        List<Correlation> list = new LinkedList<>();
        list.addAll(correlations);
        list.addAll(corrStds);

        return list;
    }
    
    public boolean hasCorrelations() {
        if(!correlations.isEmpty())
            return true;
        return !corrStds.isEmpty();
    }

    public void setDatum(Correlation c,CorrelationLine[] datum) {

        assert(correlations.contains(c));

        // datum[0] is compared with the primary and datum[1] with the secondary; when both already
        // match, nothing is recalculated or notified.
        if(c.hasDatum() && datum != null && c.getDatumPrimary() == datum[0] && c.getDatumSecondary() == datum[1])
            return;

        //unset offsets on other correlations
        for(Correlation corr : correlations) {
            // Only c gets the datum, and every other single correlation's datum is cleared; a null
            // datum clears them all.
            if(corr == c && datum != null) {
                corr.setDatum(datum);
            } else {
                corr.clearDatum();
            }
        }

        // Datum offsets are set here even for a single block.
        BlockUtils.setBlockDatumOffsets(blocks, correlations, chartProperties);
        setChanged();
        notifyListeners();
    }

    public boolean doesBlockNeedRefreshAfterWellChange() {
        
        // True when a well block's parent template lists the block's own well among its child
        // wells, or when a child template names a different well from the one the block holds.
        for(ChartBlock block : getChartBlocks()) {
            if(block instanceof WellBlock) {
                WellBlock wb = (WellBlock) block;
                int wellId = wb.getWellID();
                
                if(wb.getTemplate() instanceof BlockTemplateParent) {
                    BlockTemplateParent parentTemplate = (BlockTemplateParent) wb.getTemplate();
                    if(parentTemplate.getChildWellIDs().contains(wellId)) {
                        return true;
                    }
                } else if(wb.getTemplate() instanceof BlockTemplateChild) {
                    BlockTemplateChild childTemplate = (BlockTemplateChild) wb.getTemplate();
                    if(childTemplate.getWellID() != wellId) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    public ChartTemplate getTemplate() {
        return template;
    }

    void updateTemplate(SBdb sbdb) throws SQLException, SBException, IOException, SBPermissionException {

        // Needs a template with a non-zero ID.
        if(template == null) {
            throw new IllegalStateException("Chart has null template");
        }
        if(template.getID() == 0) {
            throw new IllegalStateException("Chart template has ID 0");
        }

        LinkedList<ChartTemplate.BlockOcc> bOccs = new LinkedList<>();
        // Every block is saved, in list order.
        for(ChartBlockBase b : blocks) {
            bOccs.add(blockOcc(b));
        }

        HashSet<CorrTemplateOcc> cOccs = new HashSet<>();
        for(Correlation c : correlations) {
            cOccs.add(new CorrTemplateOcc(c.getTemplateID(), c.getInterpID(),
                c.getVisibleOnly(), c.getDefaultStyle(), c.getDatumString(),
                c.getMaxUnconfidence(), c.getCorrelateRangedIntervals(), c.getUseBlockInterp()));
        }
        
        HashSet<CorrStdOcc> csOccs = new HashSet<>();
        for(Correlation c : corrStds) {
            csOccs.add(new CorrStdOcc(c.getCorrType(), c.getScope(), c.getDataTypes(),
                    c.getVisibleOnly(), c.getDefaultStyle(), c.getInterpID(),
                    c.getSchID(), c.getHier(), c.getMaxUnconfidence(), c.getCorrelateRangedIntervals(), c.getUseBlockInterp()));
        }
 
        // Tag depths are brought up to date before the tags are saved.
        updateTagDepthData();
        HashSet<ChartTagTemplate> cTagTemplates = new HashSet<>();
        tags.forEach(t -> cTagTemplates.add(new ChartTagTemplate(getTemplate().getID(), t, this)));
        
        // While the flag is set, updateFromTemplate returns at once, so a template change reported
        // back to this chart does not rebuild it; finally clears the flag even on failure.
        updatingTemplate = true;
        try {
            template.update(sbdb, bOccs, cOccs, csOccs, cTagTemplates,
                chartProperties.getProperties(), chartProperties.getHeader(), chartProperties.getKey(),
                chartProperties.bgSchID);
        } finally {
            updatingTemplate = false;
        }
    }
    /**Used to reflect any changes in the template.
     * @param sbdb
     * @throws SQLException
     * @throws SBException
     * @throws java.io.IOException
     */
    public void updateFromTemplate(SBdb sbdb) throws SQLException, SBException, IOException {

        // Returns at once while this chart is saving to the template.
        if(updatingTemplate) //update loop occurring
            return;
        
        System.out.println(this+" Chart updating from template...");

        // Properties, background scheme, header and key are all rebuilt from the template when any
        // one of them differs.
        if(!template.getProperties().equals(chartProperties.getProperties()) ||
            template.getSchID() != chartProperties.bgSchID ||
            !SB.equal(template.getHeaderProperties(), chartProperties.getHeader()) || 
            !SB.equal(template.getKeyProperties(), chartProperties.getKey())) {
            chartProperties = new ChartProperties(template.getProperties(), template.getSchID());
           
            if(template.getHeaderProperties() != null) 
                chartProperties.header = new PanelWellHeader(template.getHeaderProperties());
            if(template.getKeyProperties() != null) 
                chartProperties.key = new PanelKey(template.getKeyProperties());
            setChanged();
        }

        LinkedList<ChartTemplate.BlockOcc> bOccs = new LinkedList<>();
        for(ChartBlockBase b : blocks) {
            bOccs.add(blockOcc(b));
        }
        // Blocks are rebuilt from the template's occurrences when the ordered list differs, and
        // the templated block listener is told afterwards.
        if(!bOccs.equals(template.getBlocks())) {
            blocks.clear();
            for(ChartTemplate.BlockOcc occ : template.getBlocks()) {
                ChartBlockBase block = ChartFactory.createBlock(sbdb, 
                    template.getBlockTemplate(occ.getBlockID()), occ);
                addBlock(block);
            }
            setChanged();
            if(templatedBlockListener != null) {
                templatedBlockListener.blocksBlatted(this);
            }
        }

        HashSet<CorrTemplateOcc> cOccs = new HashSet<>();
        for(Correlation c : correlations) {
            cOccs.add(new CorrTemplateOcc(c.getTemplateID(), c.getInterpID(),
                c.getVisibleOnly(), c.getDefaultStyle(), 
                c.getDatumString(), c.getMaxUnconfidence(), c.getCorrelateRangedIntervals(), c.getUseBlockInterp()));
        }
        
        // Single-scope correlations are rebuilt when their occurrence set differs, and standard
        // correlations below in the same way; addCorrelation puts each in the right list by scope.
        if(!cOccs.equals(template.getCorrOccs())) {
            correlations.clear();
            for(CorrTemplateOcc occ : template.getCorrOccs()) {
                CorrelationTemplate cTempl = template.getCorrelationTemplate(occ.getCorrschID());
                addCorrelation(Correlation.createCorrelation(cTempl, occ));
            }
            setChanged();
        }

        HashSet<CorrStdOcc> csOccs = new HashSet<>();
        for(Correlation c : corrStds) {
            csOccs.add(new CorrStdOcc(c.getCorrType(), c.getScope(), c.getDataTypes(),
                    c.getVisibleOnly(), c.getDefaultStyle(), c.getInterpID(),
                    c.getSchID(), c.getHier(), c.getMaxUnconfidence(), c.getCorrelateRangedIntervals(), c.getUseBlockInterp()));
        }
        if(!csOccs.equals(template.getCorrStdOccs())) {
            corrStds.clear();
            for(CorrStdOcc occ : template.getCorrStdOccs()) {
                addCorrelation(Correlation.createCorrelation(occ, sbdb));
            }
            setChanged();
        }
        
        // Data is fetched only when something above changed.
        if(hasChanged) {
            setData();
        }
        
        // notifyListeners fires only if a change was flagged.
        notifyListeners();
    }
    
    
    public void putTemplatedBlockListener(TemplatedBlockListener l) {
        this.templatedBlockListener = l;
    }

    public void wellDeleted(int wellID) {

        // Only blocks that report a well are checked. A WellBlock left with no wells is dropped
        // from the chart; other blocks are set to no well or to the remaining wells, and a failure
        // there is rethrown unchecked.
        ListIterator<ChartBlockBase> blockIt = blocks.listIterator();
        while(blockIt.hasNext()) {
            ChartBlockBase block = blockIt.next();
            if(block.getWell() != null) { //if block uses wells
                List<Well> wells = block.getWells();
                ListIterator<Well> it = wells.listIterator();
                while(it.hasNext()) {
                    Well well = it.next();
                    if(well.getWellID() == wellID)
                        it.remove();
                }
                if(wells.size() != block.getWells().size()) {
                    //then we need to update the block
                    if(wells.isEmpty() && block instanceof WellBlock) {
                        block.deleteListener(this);
                        blockIt.remove();
                    } else {
                        try {
                            if(wells.isEmpty()) {
                                block.setWell(null);
                            } else {
                                block.setWells(wells.iterator());
                            }
                        } catch (Exception e) {
                            throw new RuntimeException("Error setting wells", e);
                        }
                    }
                    setChanged();
                }
            }
        }
        notifyListeners();
    }

    public void setSelectedBlock(ChartBlockBase selected) {
        
        // Selects only the given block and marks every block that shares its template as
        // template-selected; null deselects all.
        blocks.forEach(block -> {
            block.setSelected(block == selected);
            block.setTemplateSelected(selected != null && block.getTemplate() == selected.getTemplate());
        });
    
    }

    public void setSelectedBlocks(BlockTemplate template) {

        blocks.forEach(block -> {
            block.setTemplateSelected(block.getTemplate() == template);
        });
    }
    
    public void setSelectedCorrelation(Correlation correlation) {
                
        // Covers both lists, so at most the given correlation stays selected.
        correlations.forEach(c -> c.setSelected(c == correlation));
        corrStds.forEach(c -> c.setSelected(c == correlation));
    }
    
    public Correlation getSelectedCorrelation() {
        
        // Single-scope correlations are searched before standard ones.
        for(Correlation c : correlations) {
            if(c.isSelected()) {
                return c;
            }
        }
        for(Correlation c : corrStds) {
            if(c.isSelected()) {
                return c;
            }
        }
        
        return null;
    }
    
    /**@return first cross-chart correlation with a datum set**/
    public Correlation getCorrelationWithDatum() {

        return correlations.stream()
            .filter(c -> c.hasDatum())
            .findFirst()
            .orElse(null);
    }

    public void removeBlock(ChartBlockBase block) {
        
        // Removes the chart's listener from the block and flags a change; layout is not redone.
        blocks.remove(block);
        block.deleteListener(this);
        setChanged();
    }
    
    public void removeCorrelation(Correlation correlation) throws SBException, SQLException {
       
        // The standard list is tried only when the correlation is not a single one. On removal,
        // correlation data is recomputed and listeners are told.
        if( correlations.remove(correlation) || corrStds.remove(correlation)) {
            System.out.println("Removing "+correlation);
            correlation.deleteListener((ChartNodeListener)this);
            setCorrelationData();
            setChanged();
            notifyListeners();
        }
    }
    
    /**The template occurrence of a block, under its parent template if the block has a child template.*/
    private static ChartTemplate.BlockOcc blockOcc(ChartBlockBase b) {
        BlockTemplate t = b.getTemplate();
        // Child templates are saved under their parent's ID, so blocks built from the same parent
        // compare as the same template occurrence. The block must have a template.
        return new ChartTemplate.BlockOcc(t.getParentID() != null ? t.getParentID() : t.getID(),
            b.getWellID(), b.getWellListID(), b.getInterpID(), b.getProperties(), b.getCaption());
    }
    
    public boolean hasCorrelation(Correlation correlation) {
        Predicate<Correlation> correlationPredicate;
        // Templated correlations match on template and interpretation. Untemplated ones match an
        // untemplated correlation of the same type, interpretation, scheme and hierarchy whose
        // data types include all the given ones and whose scope is the same or later in enum
        // order.
        if(correlation.getTemplateID() > 0) {
            correlationPredicate = c -> c.getTemplateID() == correlation.getTemplateID() &&
                    c.getInterpID() == correlation.getInterpID();
        } else {
            correlationPredicate = c -> {
               return c.getTemplateID() == 0
                && c.getCorrType() == correlation.getCorrType()
                && c.getDataTypes().containsAll(correlation.getDataTypes())
                && c.getInterpID() == correlation.getInterpID()
                && c.getScope().compareTo(correlation.getScope()) >= 0
                && c.getSchID() == correlation.getSchID()
                && c.getHier() == correlation.getHier();
            };
        }
        return Stream.concat(correlations.stream(), corrStds.stream()).anyMatch(correlationPredicate);
    }
    
    public boolean removeSelectedBlock() {
        
        Optional<ChartBlockBase> selected = blocks.stream()
            .filter(b -> b.isSelected())
            .findFirst();
        
        if(selected.isPresent()) {
            // Tags anchored to the block are removed with it.
            removeAnnotationsAnchoredToBlock(selected.get());
            blocks.remove(selected.get());
            return true;
        }
        
        return false;
    }

    private void removeAnnotationsAnchoredToBlock(ChartBlockBase block) {
        
        // Tags are matched with block.equals.
        tags.removeIf(t -> block.equals(t.getAnchorBlock()));
    }
    
    /**Move the selected block to the left or right, as long as it isn't the
     * first or last block respectively.  Moves corresponding annotations.
     * @param left if true, move left, otherwise move right.
     * @return true if block was moved
     */
    public boolean moveSelectedBlock(boolean left) {
        
        // Needs a layout. The old position is read before the block moves and the layout is
        // redone, then tags anchored to the block, and their targets, move by the shift: a move
        // from (10, 20) to (60, 15) shifts them by (50, -5).
        Optional<ChartBlockBase> selectedOpt = blocks.stream()
            .filter(b -> b.isSelected())
            .findFirst();
        
        if(selectedOpt.isEmpty())
            return false;
        
        ChartBlockBase selected = selectedOpt.get();
        
        int index = blocks.indexOf(selected);
        
        if((left && index == 0) || (!left && index == blocks.size()-1)) {
            //Can't move beyond end
            return false;
        }
        
        final ChartLayout.Position oldPos = layout.blockPositions[index];
        
        blocks.remove(selected);
        
        int newIndex = index;
        if(left) {
            newIndex --;
        } else {
            newIndex ++;
        }
        blocks.add(newIndex, selected);
            
        //Recalculate block positions
        doLayout();
        
        final ChartLayout.Position newPos = layout.blockPositions[newIndex];
        
        // A moved map also moves its viewport to its new position.
        if(selected instanceof MapBlock) {
            MapBlock mapBlock = (MapBlock)selected;
            mapBlock.setViewportPosition(newPos.x(), newPos.y());
        }
        
        float xShift = newPos.x() - oldPos.x();
        float yShift = newPos.y() - oldPos.y();
        tags.stream()
            .filter(t -> t.getAnchorBlock() == selected)
            .forEach(t -> {
            t.y += yShift;
            t.x += xShift;
            if(t.hasTargetSet()) {
                t.getTarget().x = (t.getTarget().x + xShift);
                t.getTarget().y = (t.getTarget().y + yShift);
            }
        }); 
        
        return true;
    }    
    
    public void updateChartTagPositionsFromDepth(MapBlock block) {
        
        // Needs a layout. The viewport and the block's anchored tags follow the block's
        // untranslated position; a block not in the chart does nothing.
        int index = blocks.indexOf(block);
        if(index < 0) {
            return; //not a valid map block
        }
        final ChartLayout.Position p = layout.blockPositions[index];
        Point2D.Float position = new Point2D.Float(p.x(), p.y());
        // Keep the map viewport in step with the block position
        block.setViewportPosition(p.x(), p.y());
        tags.stream()
            .filter(t -> t.getAnchorBlock() == block)
            .forEach(t -> {
               t.updateYPosFromDepth(this, position);
            });
        
    }
    
    /**
     * Organises chart blocks in specified order.
     * @return true if organising was done
     */
    public boolean organiseBlocks(WellBlockOrder order) {
        
        // Fewer than two blocks leaves nothing to sort. The layout is always redone, and the
        // result says whether the order changed, compared element by element.
        if(blocks.size() < 2)
            return false;
            
        List<ChartBlockBase> orig = new LinkedList<>(blocks);
        
        WellBlockOrder.sortList(blocks, order);

        calcChartSize();
        
        return ! blocks.equals(orig);
    }

    public void setProperties(ChartProperties chartProperties) {

        // Replaces the whole properties object; layout is not redone.
        this.chartProperties = chartProperties;
        setChanged();
        notifyListeners();
    }

    public ChartProperties getProperties() {
        return chartProperties;
    }
    
    private void setCorrelationData() throws SBException, SQLException {

        // Computes standard correlation lines from the blocks, then feeds all correlations to
        // every block, then sets datum offsets.
        if(!corrStds.isEmpty() || !correlations.isEmpty()) {
            LOGGER.config((getTemplate() != null ? getTemplate().getName() : "(No template)")
                + ": Setting correlation data...");
        }
        
        
        for(Correlation c : corrStds) {
            // ALL takes the union, OCCALL the lines common to every configured block, OCCTWO the
            // lines found in at least two blocks. Blocks returning null are skipped and do not
            // count as first. Blocks {a, b}, {b, c}, {c} give {a, b, c} for ALL, nothing for
            // OCCALL and {b, c} for OCCTWO.
            HashSet<CorrelationLine> lines = new HashSet<>();
            HashSet<CorrelationLine> tempLines = null;
            if(c.getScope() == CorrelationScope.OCCTWO) {
                tempLines = new HashSet<>();
            }
            boolean first = true; // OCCALL: the first block taking part gives the lines the others must all have
            for(ChartBlockBase block : blocks) {
                Set<CorrelationLine> blockLines = block.getCorrelationLines(c, chartProperties);
                if(blockLines == null) 
                    continue;//dont change a correlation if block not configured
                switch (c.getScope()) {
                    case ALL -> lines.addAll(blockLines);
                    case OCCALL -> {
                        if(first)
                            lines.addAll(blockLines);
                        else
                            lines.retainAll(blockLines);
                    }
                    case OCCTWO  -> {
                        for(CorrelationLine line : blockLines) {
                            if(!tempLines.add(line))
                                lines.add(line);
                        }
					}
                    // Any other scope here is an error, since SINGLE correlations are kept in the
                    // other list.
                    default -> throw new IllegalStateException("Attempt to add standard lines when scope is "+c.getScope());
                }
                first = false;
            }
            c.setLines(lines);
        }
        List<List<Correlation>> corrs = new LinkedList<>();
        corrs.add(correlations);
        corrs.add(corrStds);
        // Two passes: the first clears each block's correlation data and adds single correlations,
        // the second adds standard ones, so nothing from the second pass is cleared.
        for(List<Correlation> cList : corrs) {
            for(ChartBlockBase block : blocks) {
                if(cList == correlations) {
                    //Normal std corrs arent updated in Chart.correlations so 
                    //we don't want to clear them
                    block.clearCorrelationData();
                }
                for(Correlation c : cList) {
                    block.addCorrelationData(c, chartProperties);
                }
            }
        }
        
        // Datum offsets are set only when there is more than one block.
        if(blocks.size() > 1) {
            BlockUtils.setBlockDatumOffsets(blocks, correlations, chartProperties);
        }
    }
    
    public List<ChartBlock> getChartBlocks() {
        
        return chartBlocks(null).collect(Collectors.toList());
    }

    /**
     * @param blockType can be null, which then gets all chart blocks
     * @return ChartBlocks with matching type
     */
    private Stream<ChartBlock> chartBlocks(BlockType blockType) {
        
        // Keeps only ChartBlock instances, in list order.
        return blocks.stream()
            .filter(block -> block instanceof ChartBlock &&
                (blockType == null || block.getBlockType()  == blockType))
            .map(block -> (ChartBlock) block);
    } 
    
    private Stream<MapBlock> mapBlocks() {
        return blocks.stream().filter(block -> block instanceof MapBlock).map(block -> (MapBlock)block);
    }
    
    
    public void loadLOCForBlocks(BlockType blockType) throws SBException, SQLException {
        
        for(ChartBlockBase b : blocks) {
            // Loads the LOC of each matching block's interpretation only when it is not loaded
            // yet.
            if(b.getBlockType() == blockType && b.getWell() != null) {
                WellInterp i = b.getWell().getInterp(b.getInterpID());
                if(i != null && i.getLOC() == null) {
                    i.loadLOC(b.getWellID());
                }
            }
        }
    }
    
    public void setInterpID(int interpID) throws SQLException, SBException {

        // Every block gets the same interpretation.
        for(ChartBlockBase block : blocks) {
            block.setInterpID(interpID);
        }
    }
    
    /**
     * @param blockType if null, then operates on all ChartBlocks.
     * @param units
     */
    public void setUnits(BlockType blockType, DepthUnits units) throws InvalidFieldException {
        
        // Applied in block order.
        chartBlocks(blockType)
            .forEachOrdered(block -> block.setUnits(units));
    }
    
    /**
     * Set well for specified type of chart block
     * @param blockType if null then sets, on all chart blocks.
     * @param well 
     */
    public void setWell(BlockType blockType, Well well) {
        
        // Only the SCHEME type is expected, and this is checked only when assertions are on.
        assert(blockType == BlockType.SCHEME); //we could have more than 1 chart block when not Scheme...
        
        chartBlocks(blockType)
            .forEach(block -> {
                block.setWell(well);
            });
    }

    public HashSet<IGDScheme> getIGDSchemes(final int igdType, 
        final int interpID, final boolean visibleOnly, final SBdb sbdb)
        throws SBException, SQLException {
        
        // Scheme IDs visible in any ChartBlock panel are merged into one set, so each scheme is
        // loaded once.
        Set<Integer> schIds = new HashSet<>();
        for(ChartBlockBase bBlock : blocks) {
            if(bBlock instanceof ChartBlock) {     
                ChartBlock block = (ChartBlock)bBlock;
                for(ChartPanel panel : block.getPanels()) {
                    schIds.addAll(panel.getVisibleSchemes(igdType));
                }
            }
        }

        final HashSet<IGDScheme> schemes = new HashSet<>();
        for(Integer id : schIds) {
            schemes.add(sbdb.getIGDScheme(id));
        }
        // Without visibleOnly, the schemes of the given interpretation of every block's well are
        // added as well.
        if(!visibleOnly) {
            for(ChartBlockBase block : this.blocks) {
                if(block.getWell() == null)
                    continue;
                WellInterp interp = block.getWell().getInterp(interpID);
                if(interp != null)
                    schemes.addAll(interp.getIGDSchemes(igdType));
            }
        }

        return schemes;
    }

    void setTags(List<ChartTag> tagsForChart) {

        // Keeps the passed list itself, so later changes to it show in the chart.
        tags = tagsForChart;
    }

    public void addTag(ChartTag tag) {

        tags.add(tag);
    }

    public boolean removeTag(ChartTag tag) {

        return tags.remove(tag);
    }

    public List<ChartTag> getTags() {

        // A copy of the list; the tags in it are shared.
        return new ArrayList<>(tags);
    }
    
    public void addListener(Listener l) {
        listeners.addListener(l);
    }
    public void deleteListener(Listener l) {
        listeners.deleteListener(l);
    }
    public void notifyListeners() {
        // Tells listeners once for a run of changes and clears the flag; with nothing flagged,
        // nothing is sent.
        if(hasChanged) {
            listeners.stream().forEach(Listener::chartChanged);
            hasChanged = false;
        } 
    }
    private void setChanged() {
        hasChanged = true;
    }
    
    /**
     * A key and value pair ordered only by key; the panel type and both identifiers start at -1.
     */
    public static class ChartPref implements Comparable<ChartPref> {
        
        public String key;
        String value;
        int panelType=-1, identifier=-1, identifier2=-1;
        
        public ChartPref(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int compareTo(ChartPref o) {
            return key.compareTo(o.key);
        }
        
        @Override
        public String toString() {
            return key + " " + value;
        }
    }
}
