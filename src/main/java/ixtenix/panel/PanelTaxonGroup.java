/*
 * Builds and draws one composite well-chart column made of inner panels: sample tracks, taxon
 * tracks and dendrograms. The inner panels sit side by side, and overplot panels are drawn over
 * the nearest preceding non-overplot panel. The group picks which sample analyses to plot using
 * discipline, block depth range, analysis type, sample type and analyst or suite filters. It then
 * computes one vertical position per picked analysis, and every inner panel reads the shared
 * position and analysis arrays by index. setData must run before drawing: it sizes the arrays,
 * fills them, optionally moves positions apart, then lets each inner panel and the alphabetic key
 * compute from them. The group also observes the well, its interpretation, the filter set and the
 * template, and polls every ten seconds for analyses updated since the last setData.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.CategoryService;
import com.stratadata.model3.taxon.Genus;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.well.sample.SampleType;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.AnalystHeader;
import model3.CompositeStandardEvent;
import model3.SBEvent;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.Well;
import model3.WellEvent;
import model3.WellInterp;
import model3.WsWell;

import util.SBException;

/**
 * Acts as the outer panel of a chart column and as a weak Observer of model objects; the inner
 * panels register this group as their listener, so their changes reach it.
 */
public class PanelTaxonGroup extends SBPanel implements Observer {

    private final static Logger LOGGER = Logger.getLogger(PanelTaxonGroup.class.getName());

    /**
     * Left-to-right drawing and hit-testing order; an overplot panel must come after the
     * non-overplot panel it stacks on, because every overplot lookup walks backwards through this
     * list.
     */
    private final LinkedList<PanelTaxonBase> panels = new LinkedList<>();
    /**
     * Replaced wholesale by setProperties; most filters and flags read during setData and drawing
     * come from here.
     */
    PanelTaxonGroupProperties p;

    private final WellBlock block;
    /**
     * Count of analyses (or template samples) chosen by setnSamples; it is the length of
     * samplePosition and plotSmpdtl until the next setData.
     */
    private int nSamples;
    /**
     * Scaled y position per plotted analysis, possibly spread apart by
     * PanelSamples.moveSamplePositions when more than one sample is shown.
     */
    float[] samplePosition;
    /**
     * Copy of samplePosition taken before any moving, so positions can be drawn unmoved and
     * dog-legs can be detected; cleared on terminate.
     */
    float[] origSamplePosition;
    /**
     * Barren flag per plotted index, filled by setDataSamples.
     */
    Boolean[] barren;
    Smpdtl[] plotSmpdtl; //each entry matches the sample position, so the details can be got for mouse overs etc.
    /**
     * Key entries sorted by name while keeping their original 1-based numbers; null means no key
     * is drawn.
     */
    private List< Map.Entry<Integer, PanelTaxon.TaxonTrack>> alphabeticKeyList;

    /**
     * Half-height, in unzoomed chart units, of the band around a sample position that counts as a
     * hit in getSample; at zoom 2 it becomes plus or minus 1.
     */
    private static final float BRACKET = 2f;
    /**
     * Polling period in milliseconds, that is 10 seconds, used both as the initial delay and as
     * the rate.
     */
    private static final int REFRESH_INTERVAL = 10 * 1000;
    private boolean refreshData = true;
    /**
     * Time of the last setData that completed; the refresh checker does nothing until this is set.
     */
    private Date lastSetData;
    private ScheduledFuture future;
    /**
     * One worker thread shared by every group instance; with remove-on-cancel, a cancelled poll
     * leaves the queue at once instead of waiting for its next run time.
     */
    private final static ScheduledExecutorService REFRESH_SCHEDULER = Executors.newScheduledThreadPool(1);
    static {
        ((ScheduledThreadPoolExecutor) REFRESH_SCHEDULER).setRemoveOnCancelPolicy(true);
    }

    /**
     * When no occurrence is given, a fresh PanelOcc is made from the template id. For-each inner
     * panel definitions expand into one panel per category or group only when the block has a
     * well; otherwise each definition gives one panel of its type. Inner panels must exist before
     * init, because init starts polling that reads them.
     */
    PanelTaxonGroup(WellBlock block, PanelTemplate template, PanelOcc occ) throws SQLException, SBException {
        super(template, (occ == null) ? new PanelOcc(template.getID()) : occ);

        this.block = block;
        p = (PanelTaxonGroupProperties) template.getProperties();
        for (PanelTaxonOcc pOcc : p.getInnerPanels()) {
            // Template blocks have no well, so for-each definitions fall through to the
            // single-panel switch below.
            if (block.getWell() != null && pOcc.getForEachInt() != null) {
                final List<PanelTaxonBase> catPanels = getForEachPanels(pOcc, p);
                for (PanelTaxonBase inner : catPanels) {
                    addPanel(inner);
                }

            } else {
                PanelTaxonBase panel;
                switch (pOcc.type) {
                    case SAMPLES:
                        panel = new PanelTaxonSamples(this, pOcc);
                        break;
                    case TAXON:
                        panel = new PanelTaxon(this, pOcc);
                        break;
                    case DENDRO:
                        panel = new PanelDendrogram(this, pOcc);
                        break;
                    default:
                        // Any unknown type leaves panel null, and the null check below skips it
                        // when assertions are off.
                        assert false;
                        panel = null;
                }
                if (panel != null) {
                    addPanel(panel);
                }
            }
        }
        init();
    }

    /**
     * For blocks with a well, subscribes to the well and the chosen interpretation and starts
     * polling; template blocks get neither observers nor polling.
     */
    private void init() throws SQLException, SBException {
        if(block.getWell() != null) {
        block.getWell().addWeakObserver(this);
        block.getWell().loadInterps(); //need to load interps to get contacting depth type, filter
        // getInterp returns the interpretation selected for this block; its content is loaded, the
        // others stay header-only.
        WellInterp interp = block.getWell().getInterp(getInterpID(block));
        block.getWell().loadInterp(interp); //only interested in this one
        interp.addWeakObserver(this);
        startRefresh();
        }
    }

    /**
     * Stops polling before detaching observers, so no scheduled check runs against a panel being
     * torn down; inner panels are terminated last.
     */
    @Override
    public void terminate() {
        super.terminate();
        stopRefresh();
        origSamplePosition = null;
        if (block.getWell() != null) {
            block.getWell().deleteWeakObserver(this);
            try {
                // The interpretation is looked up again by id to remove the observer added in
                // init; a failure is only logged so that termination still completes.
                WellInterp interp = block.getWell().getInterp(getInterpID(block));
                interp.deleteWeakObserver(this);   
            } catch( SBException ex){
                LOGGER.log(Level.WARNING, "Exception during termination: {0}", ex.getMessage());
            }
        }
        deleteListeners();
        for (PanelTaxonBase panel : panels) {
            panel.terminate();
        }
    }

    @Override
    public void setProperties(PanelProperties pp) {
        if (!(pp instanceof PanelTaxonGroupProperties)) {
            throw new IllegalArgumentException("Attempt to set PanelTaxonGroupProperties to " + pp);
        }
        if (pp == p) {
        }
        PanelTaxonGroupProperties ptgProp = (PanelTaxonGroupProperties) pp;
        p = ptgProp;
        refreshInnerPanels(ptgProp);

        setPropertyChanged();
    }

    /**
     * Builds a complete new inner panel list, carries over selection flags, then swaps it in, so
     * panels is never left half-built. For-each expansion errors are printed and those panels are
     * left out, and definitions of an unlisted type add nothing.
     */
    void refreshInnerPanels(PanelTaxonGroupProperties ptgProp) {
        LOGGER.log(Level.FINE, "Refreshing inner panels...");
        LinkedList<PanelTaxonBase> innerPanels = new LinkedList<>();
        for (PanelTaxonOcc pOcc : ptgProp.getInnerPanels()) {
            if (block.getWell() != null && pOcc.getForEachInt() != null) {
                try {
                    innerPanels.addAll(getForEachPanels(pOcc, ptgProp));
                } catch (SQLException | SBException sql) {
                    sql.printStackTrace();
                }
            } else {
                switch (pOcc.type) {
                    case SAMPLES:
                        innerPanels.add(new PanelTaxonSamples(this, pOcc));
                        break;
                    case TAXON:
                        innerPanels.add(new PanelTaxon(this, pOcc));
                        break;
                    case DENDRO:
                        innerPanels.add(new PanelDendrogram(this, pOcc));
                }
            }
        }
        //copy presence of selection for appropriate panel
        for (PanelTaxonBase panel : panels) {
            // A new panel inherits selection from an old one when either occurrence was copied
            // from the other; only the first such new panel is updated for each selected old
            // panel.
            if (panel.isPropertiesSelected() || panel.isPanelOccSelected()) {
                for (PanelTaxonBase newPanel : innerPanels) {
                    if (newPanel.getPanelTaxonOcc().wasCopiedFrom(panel.getPanelTaxonOcc()) || panel.getPanelTaxonOcc().wasCopiedFrom(newPanel.getPanelTaxonOcc())) {
                        newPanel.setPanelOccSelected(panel.isPanelOccSelected());
                        newPanel.setPropertiesSelected(panel.isPropertiesSelected());
                        break;
                    }
                }
            }
        }

        // Old panels stop notifying this group before the new ones register, so replaced panels
        // send no further events here.
        clearInnerPanels();
        addAll(innerPanels);
    }

    /**
     * Unregisters this group from every current inner panel, then empties the list.
     */
    private void clearInnerPanels() {
        for (PanelTaxonBase p : panels) {
            p.deleteListener(this);
        }
        panels.clear();
    }
    /**
     * Registers this group as listener on each new panel, then appends them all.
     */
    private void addAll(List<PanelTaxonBase> innerPanels) {
            for (PanelTaxonBase p : innerPanels) {
            p.registerListener(this);
        }
        panels.addAll(innerPanels);
    }

    /**
     * Reorder the panels to match the current inner panel order. Does not change
     * the contents, no need to reset data. Inner panels, which are not in the template,
     * will be deleted.
     */
    void refreshInnerPanelOrder() {
        if (panels.size() != p.getInnerPanels().size()) {
            
        }
        // Works from a snapshot so matched panels can be taken out of it while the live list is
        // rebuilt in template order.
        List<PanelTaxonBase> copy = new LinkedList(panels);
        panels.clear();
        Iterator<PanelTaxonOcc> it = p.getInnerPanels().iterator();
        while (it.hasNext()) {
            PanelTaxonOcc occInTemplate = it.next();
            Iterator<PanelTaxonBase> copyIt = copy.iterator();
            while (copyIt.hasNext()) {
                PanelTaxonBase innerPanel = copyIt.next();
                // Matching is by occurrence identity; each template occurrence claims at most the
                // first matching panel, and panels left in the snapshot are dropped.
                if (innerPanel.getPanelTaxonOcc() == occInTemplate) {
                    panels.add(innerPanel);
                    copyIt.remove();
                    break;
                }
            }
        }

    }

    /**
     * Dispatches on the for-each setting; a SAMPLES definition or one with no for-each value
     * raises IllegalArgumentException, and a for-each value that is neither category nor group
     * returns null.
     */
    private List<PanelTaxonBase> getForEachPanels(PanelTaxonOcc ptOcc, PanelTaxonGroupProperties ptgProp) throws SQLException, SBException {
        if (ptOcc.type != PanelTaxonType.SAMPLES && ptOcc.getForEachInt() != null) {
            if (ptOcc.getForEachInt() == PanelTaxonOcc.Filter.FOR_EACH_CAT) {
                return getCatPanels(ptOcc);
            } else if (ptOcc.getForEachInt() == PanelTaxonOcc.Filter.FOR_EACH_GROUP) {
                return getGroupPanels(ptOcc, ptgProp);
            }
        } else {
            throw new IllegalArgumentException("Wrong panel taxon occ for creating cat panels");
        }
        return null;
    }

    /**
     * Makes one taxon or dendrogram panel per group of the selected filter set, in the set's group
     * order. Without a filter set it raises IllegalStateException.
     */
    private List<PanelTaxonBase> getGroupPanels(PanelTaxonOcc ptOcc, PanelTaxonGroupProperties ptgProp) throws SQLException {
        if (ptOcc.type == PanelTaxonType.SAMPLES || ptOcc.getForEachInt() != PanelTaxonOcc.Filter.FOR_EACH_GROUP) {
            throw new IllegalArgumentException("Wrong panel taxon occ for creating group panels");
        }
        if (ptgProp.filter_set == null) {
            throw new IllegalStateException("Can't add group panels when no filter set selected");
        }
        List<PanelTaxonBase> newPanels = new LinkedList<>();
        for (TxGroup grp : ptgProp.filter_set.getGroups()) {
            PanelTaxonBase panel;
            switch (ptOcc.type) {
                case TAXON:
                    panel = new PanelTaxon(this, ptOcc, new PanelTaxonOcc.Filter(grp, true));
                    break;
                case DENDRO:
                    panel = new PanelDendrogram(this, ptOcc, new PanelTaxonOcc.Filter(grp, true));
                    break;
                default:
                    assert false;
                    panel = null;
            }
            if (panel != null) {
                newPanels.add(panel);
            }
        }
        return newPanels;
    }

    /**
     * Loads the well's analyses, then collects the distinct taxon categories found in analyses
     * that pass useAnalysis and p.useCat. It orders them with sortFilterCategories and makes one
     * panel per category.
     */
    private List<PanelTaxonBase> getCatPanels(PanelTaxonOcc ptOcc) throws SQLException, SBException {

        if (ptOcc.type == PanelTaxonType.SAMPLES || ptOcc.getForEachInt() != PanelTaxonOcc.Filter.FOR_EACH_CAT) {
            throw new IllegalArgumentException("Wrong panel taxon occ for creating cat panels");
        }
        block.getWell().loadAnalyses();

        List<PanelTaxonBase> newPanels = new LinkedList<>();
        Map<String, Category> categories = new HashMap<>();
        CategoryService categoryService = getDb().getCategoryService();
        for (Sample sample : block.getWell().getSamples()) {
            for (Smpdtl smpdtl : sample.getAnalysesCopy()) {
                if (useAnalysis(smpdtl, true)) {
                    for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
                        Category c = categoryService.findCategory(occ.getTaxon().getCatMnem()).get();
                        if (!p.useCat(c.getMnemonic())) {
                            continue;
                        }
                        // Keying by mnemonic keeps one Category per mnemonic however many
                        // occurrences share it.
                        categories.put(c.getMnemonic(), c);
                    }
                }
            }
        }
        // The HashMap gives no useful order, so the order of the panels comes entirely from
        // sortFilterCategories.
        List<Category> sortedCats = sortFilterCategories(new LinkedList<Category>(categories.values()));
        for (Category cat : sortedCats) {
            PanelTaxonBase panel;
            switch (ptOcc.type) {
                case TAXON:
                    panel = new PanelTaxon(this, ptOcc, new PanelTaxonOcc.Filter(cat, true));
                    break;
                case DENDRO:
                    panel = new PanelDendrogram(this, ptOcc, new PanelTaxonOcc.Filter(cat, true));
                    break;
                default:
                    panel = null;
            }
            if (panel != null) {
                newPanels.add(panel);
            }

        }
        return newPanels;
    }

    public PanelTaxonGroup duplicate() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public WellBlock getBlock() {
        return block;
    }

    /**
     * Maps the group's panel type onto a Discipline; an unlisted type falls back to MICRO and
     * trips the assertion when assertions are enabled.
     */
    Discipline getDiscID() {
        Discipline discID;
        switch (p.getPanelType()) {
            case MICRO:
                discID = Discipline.MICRO;
                break;
            case NANNO:
                discID = Discipline.NANNO;
                break;
            case PALY:
                discID = Discipline.PALY;
                break;
            case MACRO:
                discID = Discipline.MACRO;
                break;
            default:
                discID = Discipline.MICRO;
                assert false;
        }
        return discID;
    }

    /**
     * Ignores null and panels already present (by equals), so a panel is never registered twice as
     * a listener.
     */
    private void addPanel(PanelTaxonBase panel) {
        if (panel == null) {
            return;
        }
        if (panels.contains(panel)) {
            return;
        }
        panel.registerListener(this);
        panels.add(panel);
    }

    @Override
    public int size() {
        return panels.size();
    }

    int getnSamples() {
        return nSamples;
    }

    /**
     * True only when the key is switched on and setDataAlphabeticKey found at least one keyed
     * track.
     */
    boolean alphabeticKey() {
        return p.alphabeticKey && alphabeticKeyList != null;
    }

    /**
     * Returns a copy, so callers cannot reorder or change the group's own list.
     */
    List<PanelTaxonBase> getPanels() {
        return new LinkedList<PanelTaxonBase>(panels);
    }

    /**
     * Draws only the background inner panels (multi-track relative taxon panels) so the normal
     * draw pass can paint over them. x positions follow the same rule as drawPanelContents: with
     * widths A=20, B overplot, C=30, A and B are drawn at x and C at x+20. Any exception is drawn
     * as an error through handleException.
     */
    @Override
    public void drawBackground(SBGraphics g, float x, float y, ChartProperties cp,
            BlockProperties bp, Chart.Mode mode) {
        float xpos = x;
        try {
            int[] firstAndLastSamples = calcFirstAndLastSamples(bp, cp);
            int firstSample = firstAndLastSamples[0];
            int lastSample = firstAndLastSamples[1];

            // Key numbering is passed as a fixed 1 here and is not advanced per panel, unlike
            // drawPanelContents.
            final Integer iKey = (p.alphabeticKey && alphabeticKeyList != null) ? 1 : null;
            float panelPos = xpos;
            float lastWidth = 0;
            List<String> overplotStackSubHeaders = new LinkedList<>();
            for (PanelTaxonBase panel : panels) {
                if (!(panel.getPanelTaxonOcc().isOverplot())) {
                    panelPos += lastWidth;
                    overplotStackSubHeaders.clear();
                }
                float keyHeight = 0f;
                if (iKey != null) {
                    keyHeight = getKeyHeight(cp);
                }
                if (isBackgroundInnerPanel(panel)) {
                    panel.draw(g, panelPos, y,
                            cp, bp, mode,
                            firstSample, lastSample,
                            iKey, null, overplotStackSubHeaders, keyHeight);
                }
                if (!(panel.getPanelTaxonOcc().isOverplot())) {
                    lastWidth = panel.getWidth(bp);
                }

            }
        } catch (Exception e) {
            this.handleException(g, x, y, cp, bp, e);
        }

    }

    /**
     * Background panels are exactly the PanelTaxon panels with multi-track style and a RELATIVE,
     * RELATIVE_OUTER or RELATIVE_GROUP_SET calculation.
     */
    private static boolean isBackgroundInnerPanel(PanelTaxonBase panel) {
        if (panel instanceof PanelTaxon) {
            PanelTaxon panelTaxon = (PanelTaxon) panel;
            if (panelTaxon.getProperties().track_style == PanelTaxonProperties.Track.MULTI
                    && (panelTaxon.getProperties().calc_style == PanelTaxonProperties.Calc.RELATIVE
                    || panelTaxon.getProperties().calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER
                    || panelTaxon.getProperties().calc_style == PanelTaxonProperties.Calc.RELATIVE_GROUP_SET)) {
                return true;
            }
        }
        return false;
    }

    private float getKeyHeight(ChartProperties cp) {
        // The key takes half the sub-header, less the inner caption line when there are several
        // panels; a 40-unit sub-header with panel font size 8 gives 20 - 9 = 11.
        return cp.panelSubHeaderHeight / 2f - (panels.size() > 1 ? getInnerPanelCaptionHeight(cp) : 0f);
    }

    /**
     * Draws the key, then the inner panel contents, then outlines and inner captions on top. It
     * always returns x plus the summed width, even when drawing threw.
     */
    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp,
            Chart.Mode mode, EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {

        float xpos = x;
        try {
            int[] firstAndLastSamples = calcFirstAndLastSamples(bp, cp);
            int firstSample = firstAndLastSamples[0];
            int lastSample = firstAndLastSamples[1];

            g.setStroke(0.1f);
            float keyHeight = 0;
            // The key is drawn only when the key list exists and headers are shown; otherwise
            // keyHeight stays 0 and no space is reserved.
            if (alphabeticKeyList != null && mode != Chart.Mode.NO_HEADER) {
                keyHeight = getKeyHeight(cp);
                drawAlphabeticKey(cp, y, xpos, keyHeight, bp, g);
            }
            drawPanelContents(xpos, keyHeight, g, y, cp, bp, mode, firstSample, lastSample, cLines);

            boolean firstOrOnlyBlock = isFirstOrOnlyBlock(bp);

            float top;
            if (firstOrOnlyBlock) {
                // On the first block the outlines start below the group caption and the key; on
                // later blocks they start at the scaled block edge (min for normal, max for
                // reversed blocks) plus the header height.
                top = y + cp.panelCaptionHeight + keyHeight;
            } else {
                top = y + (bp.getNormal() ? getBlock().scaleDepth(bp.getMin()) : getBlock().scaleDepth(bp.getMax()))
                        + getPanelHeaderHeight(cp, mode);
            }

            xpos = drawPanelOutlines(g, cp, bp, top, keyHeight, xpos, mode, y, firstOrOnlyBlock, x);
        } catch (Exception e) {
            handleException(g, x, y, cp, bp, e);
        }

        // Compares the x reached by the outline pass with the summed width; a gap over 0.1 means
        // the two width calculations disagreed.
        if (panels.size() > 1 && Math.abs(x + getWidth(bp) - xpos) > 0.1) {
            System.out.println("WARNING: PanelTaxonGroup width mismatch (" + Math.abs(x + getWidth(bp) - xpos) + ")");
        }
        return x + getWidth(bp);
    }

    /**
     * Draws one rectangle per non-overplot panel, stroked by its selection state, and inner
     * captions only on the first block in header mode. Sample panels before the first non-sample
     * panel are extended up by keyHeight so they also box the key area. With a single panel, only
     * a rule under the header is drawn when a key exists. Returns the x after the last panel.
     */
    private float drawPanelOutlines(SBGraphics g, ChartProperties cp, BlockProperties bp, float top, float keyHeight, float xpos, Chart.Mode mode, float y, boolean firstOrOnlyBlock, float x) {
        boolean firstNonSamplePanelFound = false;
        if (panels.size() > 1) {
            g.setColor(cp.foreground);
            for (PanelTaxonBase panel : panels) {
                if (panel.getPanelTaxonOcc().isOverplot()) {
                    continue;
                }
                firstNonSamplePanelFound = firstNonSamplePanelFound || !(panel instanceof PanelTaxonSamples);
                float w = panel.getWidth(bp);
                setOutlineStroke(g, 0.2f, panel.isPanelOccSelected(), panel.isPropertiesSelected());
                // The part of the block header below the group caption, added to the rectangle
                // height on the first block so the box encloses the inner headers.
                final float subHeaderHeight = getBlock().getHeaderHeight(cp) - cp.panelCaptionHeight;
                if (panel instanceof PanelTaxonSamples && !firstNonSamplePanelFound) {
                    //extend the boxes up to sample track key if present
                    float ypos = top - keyHeight;
                    // In NO_HEADER mode the box starts at y and has only the block height.
                    g.drawRect(xpos, (mode == Chart.Mode.NO_HEADER) ? y : ypos, w, bp.getHeight() + ((firstOrOnlyBlock && mode != Chart.Mode.NO_HEADER) ? subHeaderHeight : 0));
                } else {
                    g.drawRect(xpos, (mode == Chart.Mode.NO_HEADER) ? y : top, w, bp.getHeight()
                            + ((firstOrOnlyBlock && mode != Chart.Mode.NO_HEADER) ? (subHeaderHeight - keyHeight) : 0));
                }
                g.setStroke(0.2f);
                if (mode != Chart.Mode.NO_HEADER && firstOrOnlyBlock && w > 0) {
                    // drawInnerCaption reports whether it drew a caption; only then is the caption
                    // underlined at panel font size plus 1 below top.
                    if (panel.drawInnerCaption(g, xpos, top, cp, bp)) {
                        g.drawLine(xpos, top + cp.getFontSizePanel() + 1, xpos + w, top + cp.getFontSizePanel() + 1);
                    }
                }
                xpos += w;

            }
        } else if (alphabeticKeyList != null) {
            //shortcut as its simple case
            g.drawLine(x, top, x + getWidth(bp), top);
        }
        return xpos;
    }

    /**
     * Draws every non-background panel at its x. Overplot panels reuse their base's x, and the key
     * number passed on grows by each panel's key track count, so if the first panel has 3 key
     * tracks the next starts at 4. Leading sample panels get no header key height because the key
     * is drawn beside them.
     */
    private void drawPanelContents(float xpos, float keyHeight, SBGraphics g, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode, int firstSample, int lastSample, EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) throws SBException {
        Integer iKey = (p.alphabeticKey && alphabeticKeyList != null) ? 1 : null;
        float panelPos = xpos;
        float lastWidth = 0;
        List<String> overplotStackSubHeaders = new LinkedList<>();
        boolean firstNonSamplePanelFound = false;
        for (PanelTaxonBase panel : panels) {
            if (!(panel.getPanelTaxonOcc().isOverplot())) {
                panelPos += lastWidth;
                overplotStackSubHeaders.clear();
            }
            if (!isBackgroundInnerPanel(panel)) { //background panels are already drawn
                firstNonSamplePanelFound = firstNonSamplePanelFound || !(panel instanceof PanelTaxonSamples);
                float headerKeyHeight = 0;
                if (firstNonSamplePanelFound) {
                    headerKeyHeight = keyHeight;
                }
                panel.draw(g, panelPos, y,
                        cp, bp, mode,
                        firstSample, lastSample,
                        iKey, cLines.get(CorrelationType.EVENT), overplotStackSubHeaders, headerKeyHeight);
            }

            if (!(panel.getPanelTaxonOcc().isOverplot())) {
                lastWidth = panel.getWidth(bp);
            }
            if (iKey != null) {
                iKey += panel.getnKeyTracks();
            }

        }

    }

    /**
     * The key starts after the leading run of sample panels. Numbers are drawn vertically one
     * font-size column apart, starting one column in, with names above them in the same columns.
     * Attributed names are drawn italic with the graphics attributes merged in, and names are
     * clipped to keyHeight less the number band and 2 units.
     */
    private void drawAlphabeticKey(ChartProperties cp, float y, float xpos, float keyHeight, BlockProperties bp, SBGraphics g) {
        float numHeight = 6.5f;
        // The number baseline sits 1 unit above the key's bottom edge, and names start numHeight
        // (6.5) above that.
        float yposNumber = y + cp.panelCaptionHeight + keyHeight - 1;
        float yposString = yposNumber - numHeight;
        float keyxPos = xpos;
        for (PanelTaxonBase panel : panels) {
            //hardcoded sample panel
            if (!(panel instanceof PanelTaxonSamples)) {
                break;
            }
            keyxPos += panel.getWidth(bp);
        }
        float fontSize = cp.getFontSize();
        float textPos = keyxPos + fontSize;
        g.setFont(cp.font, Font.PLAIN, fontSize);
        g.setColor(cp.foreground);
        for (Map.Entry<Integer, PanelTaxon.TaxonTrack> e : alphabeticKeyList) {
            g.drawStringVertical("" + String.valueOf(e.getKey()), textPos, yposNumber);
            textPos += fontSize;
        }
        textPos = keyxPos + fontSize;
        Map<AttributedCharacterIterator.Attribute, Object> atts = getAttributes(g);
        for (Map.Entry<Integer, PanelTaxon.TaxonTrack> e : alphabeticKeyList) {
            PanelTaxon.TaxonTrack track = e.getValue();
            if (track.attName != null) {
                g.setFont(cp.font, Font.ITALIC, fontSize);
                track.attName.addAttributes(atts, 0, track.attName.getIterator().getEndIndex());
                g.drawStringVertical(track.attName, textPos, yposString, keyHeight - numHeight - 2, true);
                g.setFont(cp.font, Font.PLAIN, fontSize);
            } else {
                g.drawStringVertical(track.name, textPos, yposString, keyHeight - numHeight - 2, false, false, true);
            }
            textPos += fontSize;

        }
    }

    protected int getNumPanels() {
        return panels.size();
    }

    /**
     * A block is first when it is the block's own properties object or its minimum is within 0.01
     * of the block top depth.
     */
    protected boolean isFirstOrOnlyBlock(BlockProperties bp) {
        return (getBlock().getProp() == bp
                || Math.abs(getBlock().getTopDepth() - bp.getMin()) < 0.01);
    }

    /**
     * Get the first and last sample positions that need to be plotted.
     *
     * @param bp the current BlockProperties
     * @param cp the current ChartProperties
     * @return {first sample index, last sample index}. The last sample index is
     * "one off", ie the loop will have "i < last sample index"
     */
    private int[] calcFirstAndLastSamples(BlockProperties bp, ChartProperties cp) throws SQLException {
        // Returns {first, last} with last exclusive: the whole range 0..nSamples for the block's
        // own properties, or otherwise the first and last indices whose sample depth, corrected
        // per chart settings, lies inside the block range inclusive. With in-range indices 3 to 7
        // the result is {3, 8}; with none it is {0, 0}.
        int firstSample = 0;
        int lastSample = 0;
        if (getBlock().getProp() == bp) {
            firstSample = 0;
            lastSample = nSamples;
        } else {

            Integer begin = null;
            int end = 0;
            for (int i = 0; i < samplePosition.length; i++) {
                final Sample s = plotSmpdtl[i].getSample();
                final double sampleDepth = getBlock().getWell().getDepth(s, cp.correctDepths, cp.correctCuttings);
                if (sampleDepth >= bp.getMin() && sampleDepth <= bp.getMax()) {
                    if (begin == null) {
                        begin = i;
                    }
                    // Tracks the highest matching index, so out-of-range indices between the first
                    // and last matches are still drawn.
                    if (i > end) {
                        end = i;
                    }
                }
            }
            if (begin != null) {
                firstSample = begin;
                lastSample = end + 1;
            }
        }
        // Ensures last is never below first, so callers looping i < last do nothing in that case.
        if (firstSample == lastSample || firstSample > lastSample) {
            if (firstSample > lastSample) {
                lastSample = firstSample;
            }
        }

        return new int[]{firstSample, lastSample};
    }

    /**
     * Reserves one panel-font line plus 1 unit when any inner panel has a non-empty caption,
     * otherwise nothing.
     */
    float getInnerPanelCaptionHeight(ChartProperties cp) {
        for (PanelTaxonBase panel : panels) {
            if (panel.getCaption() != null && !panel.getCaption().isEmpty()) {
                return cp.getFontSizePanel() + 1;
            }
        }
        return 0;
    }

    @Override
    public void setTemplateSelected(boolean selected) {
        if (!selected) {
            for (PanelTaxonBase ptb : panels) {
                ptb.setPropertiesSelected(selected);
            }
        }
        super.setTemplateSelected(selected);
    }

    @Override
    public void setPanelOccSelected(boolean isSelected) {
        super.setPanelOccSelected(isSelected);
        if (!isSelected) {
            for (PanelTaxonBase ptb : panels) {
                ptb.setPanelOccSelected(false);
                ptb.setPropertiesSelected(false);
            }
        }
    }

    /**
     * Overplot panels add no width, so the total is the sum of the stack-base and standalone panel
     * widths.
     */
    @Override
    public float getWidth(BlockProperties bp) {
        float width = 0;
        for (PanelTaxonBase panel : panels) {
            if (panel.getPanelTaxonOcc().isOverplot()) {
                continue; //overplot panels share the width of their base panel
            }
            width += panel.getWidth(bp);
        }

        assert (width >= 0);
        return width;
    }

    /**
     * Hit-testing uses x only to find the inner panel, then hands the panel-relative x and
     * unchanged y to it; null when x is outside every panel.
     */
    @Override
    public Object getObject(float x, float y, ChartProperties cp,
            BlockProperties bp, float zoom) {

        final PointInPanel pInP = getPointInPanel(x, bp);
        if (pInP == null) {
            return null;
        }
        return pInP.panel.getObject(pInP.pInPanel,
                y, cp,
                bp, zoom);

    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp,
            BlockProperties bp, float zoom) {
        final PointInPanel pInP = getPointInPanel(x, bp);
        if (pInP == null) {
            return null;
        }
        return pInP.panel.getTooltip(pInP.pInPanel,
                y, cp,
                bp, zoom);
    }

    /**
     * An inner panel paired with the x offset from its left edge.
     */
    record PointInPanel(PanelTaxonBase panel, float pInPanel) {

    }

    /**
     * Each non-overplot panel covers the half-open range (lhs, rhs]. With widths 20 and 30, x=20
     * gives the first panel at offset 20 and x=20.5 gives the second at 0.5. x=0 or beyond 50
     * matches nothing, logs a warning and returns null. A null BlockProperties is passed through
     * to getWidth unchanged.
     */
    private PointInPanel getPointInPanel(float x, BlockProperties bp) {
        float lhs, rhs;
        lhs = rhs = 0;
        for (PanelTaxonBase panel : panels) {
            if (panel.getPanelTaxonOcc().isOverplot()) {
                continue;
            }
            rhs += panel.getWidth(bp);
            if (x > lhs && x <= rhs) {
                return new PointInPanel(panel, x - lhs);
            }
            lhs = rhs;
        }

        LOGGER.log(Level.WARNING, "Inner panel not found for x={0}", x);
        return null;
    }

    /**
     * Unwraps a hit object step by step, from a PanelTaxonObject to its track to the track's
     * object, then returns it if it is a taxon, genus or event. For composite or well events it
     * returns the wrapped event; anything else gives null.
     */
    public Object getTransferableObject(Object o) {
        if (o != null) {
            if (o instanceof PanelTaxon.PanelTaxonObject) {
                PanelTaxon.PanelTaxonObject pto = (PanelTaxon.PanelTaxonObject) o;
                o = pto.track;
            }
            if (o instanceof PanelTaxon.TaxonTrack) {
                PanelTaxon.TaxonTrack tt = (PanelTaxon.TaxonTrack) o;
                o = tt.object;
            }
            if (o instanceof Taxon || o instanceof Genus
                    || o instanceof SBEvent) {
                return o;
            } else if (o instanceof CompositeStandardEvent) {
                final CompositeStandardEvent cse = (CompositeStandardEvent) o;
                return cse.getEvent();
            } else if (o instanceof WellEvent) {
                final WellEvent we = (WellEvent) o;
                return we.getEvent();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        if (panels == null) {
            return "PanelTaxonGroup";
        }
        // Backslashes in the caption are removed for this text form, and the inner panel count is
        // added only when there is more than one.
        return "Taxa : " + getCaption().replace("\\", "")
                + (getSubCaption().isEmpty() ? "" : " : " + getSubCaption())
                + (panels.size() > 1 ? " (" + panels.size() + " inner panels)" : "");
    }

    @Override
    protected String getCaption() {
        // A single inner panel with a caption names the group; otherwise the caption is fixed text
        // chosen by panel type, with discipline wording as fallback.
        if (panels.size() == 1 && panels.getFirst().getCaption() != null) {
            return panels.getFirst().getCaption();
        }
        switch (p.getPanelType()) {
            case MICRO:
                return "Micro\\palaeontology";
            case NANNO:
                return "Nanno\\palaeontology";
            case MACRO:
                return "Macro\\palaeontology";
            case PALY:
                return "Palyn\\ology";
            default:
                return getDiscID().getNoun();
        }

    }

    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    protected String getSubCaption() {
        // Built from the filter set name, or else the filter category text, then the single inner
        // panel's caption (in parentheses if something precedes it), then "by" and the selected
        // analyst suites. A database error is shown in the text instead of the suites.
        String hdr = "";
        if (p.filter_set != null) {
            hdr += p.filter_set.getName();
        } else if (p.hasFilterCat()) {
            hdr += p.getFilterCatString(false);
        }
        if (panels.size() == 1 && panels.getFirst().getCaption() != null) {
            if (!hdr.isEmpty()) {
                hdr += " (" + panels.getFirst().getCaption() + ")";
            } else {
                hdr += panels.getFirst().getCaption();
            }
        }
        if (p.analysts != null || p.suiteNos != null) {
            try {

                List<AnalystHeader> suites = getAnalystSuites();
                if (suites != null) {
                    if (!hdr.isEmpty()) {
                        hdr += " ";
                    }
                    hdr += "by ";
                    for (int i = 0; i < suites.size(); i++) {
                        if (i > 0) {
                            hdr += ", ";
                        }
                        hdr += suites.get(i).toString();
                    }
                }
            } catch (SQLException sql) {
                hdr += "Error getting analyst suites: " + sql.getMessage();
                sql.printStackTrace();
            }
        }
        return hdr;
    }

    /**
     * Collects the well's analyst headers of this discipline that pass the analyst and suite
     * filters; returns null, not an empty list, when none match or there is no well.
     */
    private List<AnalystHeader> getAnalystSuites() throws SQLException {
        if (block.getWell() != null) {
            final List<AnalystHeader> hdrs = block.getWell().getAnalystHeaders();
            final List<AnalystHeader> list = new LinkedList<>();
            for (AnalystHeader hdr : hdrs) {
                if (hdr.getDiscipline() == getDiscID() && useAnalystHdr(hdr)) {
                    list.add(hdr);
                }
            }
            if (list.isEmpty()) {
                return null;
            }
            return list;
        }
        return null;
    }

    /**
     * Get a colour suitable for backgrounds etc.
     *
     * @return the colour of the analysis suite, if only one in use.
     */
    Color getSingleSuiteColour() {
        // Only consulted when an analyst or suite filter is set; gives the colour only when
        // exactly one suite matches, and null on any database error.
        if (p.analysts != null || p.suiteNos != null) {
            try {
                List<AnalystHeader> analystSuites = getAnalystSuites();
                if (analystSuites != null && analystSuites.size() == 1) {
                    return analystSuites.get(0).getColour();
                }
            } catch (SQLException sql) {
                return null;
            }
        }
        return null;
    }

    /**
     * Short label of what data is shown: filter set name, else filter category text, else "all"
     * with the discipline abbreviation.
     */
    String getDataDescriptor() {
        String hdr;
        if (p.filter_set != null) {
            hdr = p.filter_set.getName();
        } else if (p.hasFilterCat()) {
            hdr = p.getFilterCatString(false);
        } else {
            hdr = "all " + getDiscID().getAbr(true);
        }
        return hdr;
    }

    @Override
    public synchronized void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException, IOException {
        if (p.filter_set != null) {
            // Subscribes to the current filter set on every call; update unsubscribes from sets
            // that are no longer current.
            p.filter_set.addWeakObserver(this);
        }
        setnSamples();
        try {
            setDataSamples(cp);
            if (nSamples > 1) { //not necessary for single sample plots
                PanelSamples.moveSamplePositions(cp, sections, getBlock(), samplePosition, null, plotSmpdtl,
                        cp.getFontSizeSmall());
            }
            completeSampleStrings();
            for (PanelTaxonBase panel : panels) {
                panel.setData(cp, sections);
            }
            setDataAlphabeticKey();
        } catch (ArrayIndexOutOfBoundsException aex) {
            LOGGER.log(Level.SEVERE, "Array index error in setData...", aex);
            setDataChanged();
            notifyListeners();
            return;
        }
        lastSetData = new Date();
    }

    /**
     * Get the taxon tracks in the nearest stack base.
     */
    List<PanelTaxon.TaxonTrack> getOverplotTracks(PanelTaxon overplotPanel) {
        // Finds the stack base by walking back to the nearest non-overplot panel and returns its
        // tracks. The base is cast to PanelTaxon, and an overplot panel with no base raises
        // IllegalStateException.
        if (!overplotPanel.getPanelTaxonOcc().isOverplot()) {
            throw new IllegalArgumentException("Trying to get shared tracks for non-overplot panel");
        }
        final int index = panels.indexOf(overplotPanel);
        for (int i = index - 1; i >= 0; i--) {
            if (!panels.get(i).getPanelTaxonOcc().isOverplot()) {
                return ((PanelTaxon) panels.get(i)).getTracks();
            }
        }
        throw new IllegalStateException("Overplot panel with no stackBase");

    }

    /**
     * Do overplot inner panels have equal filters?
     */
    boolean overplotDataMatches(PanelTaxon overplotPanel) {
        if (!overplotPanel.getPanelTaxonOcc().isOverplot()) {
            throw new IllegalArgumentException("Querying data match for non over-plot panel");
        }
        final int index = panels.indexOf(overplotPanel);
        for (int i = index - 1; i >= 0; i--) {
            if (!(panels.get(i).getPanelTaxonOcc().isOverplot())) {
                PanelTaxon base = (PanelTaxon) panels.get(i);
                // Objects.equals treats two null filters as matching; the assertion expects a
                // mismatch only when both panels use TOTAL grouping.
                boolean match = Objects.equals(base.getPanelTaxonOcc().getFilter(), overplotPanel.getPanelTaxonOcc().getFilter());
                if (!match) {
                    assert base.getProperties().group == PanelTaxonProperties.Group.TOTAL
                            && overplotPanel.getProperties().group == PanelTaxonProperties.Group.TOTAL;
                }
                return match;
            }
        }
        throw new IllegalStateException("Overplot panel with no stackBase");
    }

    /**
     * Get how many indice below an overplot panel, the stackBase panel is.
     */
    int getOverplotOffset(PanelTaxon overplotPanel) {
        // Distance back to the stack base; with the base at index 2 and overplots at 3 and 4, the
        // panel at 4 gets 2. A panel not in the list yields index -1, skips the loop and raises
        // IllegalStateException.
        final int index = panels.indexOf(overplotPanel);
        for (int i = index - 1; i >= 0; i--) {
            if (!panels.get(i).getPanelTaxonOcc().isOverplot()) {
                return index - i;
            }
        }
        throw new IllegalStateException("Overplot panel with no stackBase");
    }

    /**
     * Schedules a check every 10 seconds after a first 10-second delay. Each run locks the group
     * so it never overlaps setData, and stops at the first selected analysis whose cascaded update
     * time is after lastSetData to mark data changed. Listeners are notified on every run once a
     * setData has completed.
     */
    private void startRefresh() {
        if (refreshData) {
            final Runnable checker = new Runnable() {
                @Override
                public void run() {
                    if (lastSetData != null) {
                        try {
                            synchronized (PanelTaxonGroup.this) {
                                outer:
                                for (Sample sample : getBlock().getWell().getSamples()) {
                                    for (Smpdtl smpdtl : sample.getSmpdtls()) {
                                        if (useAnalysis(smpdtl, true)) {
                                            Date updated = smpdtl.getUpdatedCascaded();
                                            if (updated != null && updated.after(lastSetData)) {
                                                setDataChanged();
                                                break outer;
                                            }
                                        }
                                    }
                                }

                            }
                        } catch (SQLException sql) {
                            sql.printStackTrace();
                        }
                        notifyListeners();
                    }
                }
            };
            future = REFRESH_SCHEDULER.scheduleAtFixedRate(checker, REFRESH_INTERVAL,
                    REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels with interruption; the shared scheduler's remove-on-cancel policy drops the task
     * from the queue.
     */
    private void stopRefresh() {

        if (future != null) {
            future.cancel(true);
        }

    }

    @Override
    public void setExpectingUrgentChange() {
        super.setExpectingUrgentChange();
        for (PanelTaxonBase panel : panels) {
            panel.setExpectingUrgentChange();
        }
    }

    /**
     * Set data for the given panel only.
     */
    public synchronized void setData(ChartProperties cp, double[][] sections, PanelTaxonBase panel) throws SBException, SQLException {
        System.out.println("PanelTaxonGroup setting data for: " + panel);
        // Matches by identity; a panel not in this group is ignored. The key is rebuilt because
        // that panel's tracks may have changed.
        for (PanelTaxonBase ptb : panels) {
            if (ptb == panel) {
                panel.setData(cp, sections);
                setDataAlphabeticKey();
                return;
            }
        }

    }

    /**
     * Counts the analyses of the block's wells that pass useAnalysis, or for template blocks the
     * samples that pass useSample. The arrays are then allocated at that size. setDataSamples must
     * select exactly the same items, or its writes run past the arrays.
     */
    private void setnSamples() throws SBException, SQLException {
        nSamples = 0;
        if (getBlock().getWell() != null) {
            for (Well well : block.getWells()) {

                well.loadAnalyses();
                for (Sample sample : well.getSamples()) {
                    for (Smpdtl smpdtl : sample.getAnalysesCopy()) {
                        //SLOW
                        if (useAnalysis(smpdtl, true)) {
                            nSamples++;
                        }
                    }
                }
            }
        } else {
            for (Iterator<Sample> sampleIt = block.getTemplateSamples().iterator(); sampleIt.hasNext();) {
                final Sample sample = sampleIt.next();
                if (useSample(sample)) {
                    nSamples++;
                }
            }
        }

        samplePosition = new float[nSamples]; //always 1d array
        this.plotSmpdtl = new Smpdtl[nSamples];
    }

    Iterator<Sample> getSampleIterator(ChartProperties cp) throws SQLException, SBException {
        Iterator<Sample> it;
        if (getBlock().getWell() != null) {
            // With several wells, each sample is scaled by its own well and all are sorted by
            // scaled y, so samples from different wells interleave by plot position.
            if (getBlock().getWells().size() != 1) {
                //will scale different wells and stop them overprinting samples,
                //need to resort into common scale
                class ScaledSample implements Comparable<ScaledSample> {

                    final Sample sample;
                    final float ypos;

                    ScaledSample(Sample sample, float ypos) {
                        this.sample = sample;
                        this.ypos = ypos;
                    }

                    @Override
                    public int compareTo(ScaledSample cs) {
                        if (ypos < cs.ypos) {
                            return -1;
                        } else if (ypos > cs.ypos) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                }
                final LinkedList<ScaledSample> scaledSamps = new LinkedList<>();
                for (Well well : getBlock().getWells()) {
                    for (Sample sample : well.getSamples()) {
                        final double corrDepth = well.getDepth(sample, cp.correctDepths, cp.correctCuttings);
                        final float ypos = block.scaleDepth((float) corrDepth, well);
                        scaledSamps.add(new ScaledSample(sample, ypos));
                    }
                }
                Collections.sort(scaledSamps);
                final List<Sample> list = new LinkedList<>();
                for (ScaledSample cs : scaledSamps) {
                    list.add(cs.sample);
                }
                it = list.iterator();

            } else {
                // A single well supplies its samples already ordered for the chosen depth
                // corrections.
                it = getBlock().getWell().getSamples(cp.correctDepths, cp.correctCuttings).iterator();
            }
        } else {
            it = getBlock().getTemplateSamples().iterator();
        }
        return it;
    }

    /**
     * Iterator over the samples, actually plotted on the panel. The
     * Iterator.remove() operation is not supported.
     *
     * @return
     */
    @Deprecated
    Iterator<Sample> getUsedSampleIterator() {
        // Yields one sample per run of consecutive identical plotSmpdtl entries, walking the array
        // in plot order.
        return new Iterator<Sample>() {
            int index = -1;

            @Override
            public boolean hasNext() {
                // An empty or unset array has nothing; before the first next() a non-empty array
                // always has one.
                if (plotSmpdtl == null || plotSmpdtl.length == 0) {
                    return false;
                } else if (index == -1) {
                    return true;
                }
                for (int i = index + 1; i < plotSmpdtl.length; i++) {
                    if (plotSmpdtl[i] != plotSmpdtl[index]) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Sample next() {
                index++;
                // Skips forward past entries equal to the one just returned, so a run of the same
                // analysis is reported once.
                if (index > 0) { //move on to first index of next sample
                    Smpdtl lastReturn = plotSmpdtl[index - 1];
                    while (plotSmpdtl[index] == lastReturn) {
                        index++;
                    }
                }
                return plotSmpdtl[index].getSample();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        };
    }

    /**
     * Fills the shared arrays in sample-iterator order. In well mode each selected analysis gets
     * one index, and a sample appears once per selected analysis. In template mode each selected
     * sample gets one index. Sample and analyst text goes to sample panels and colours to taxon
     * panels, and the unmoved positions are copied last.
     */
    private void setDataSamples(ChartProperties cp) throws SQLException, SBException {
        assert samplePosition.length == nSamples;
        AnalysisInfo[] analysisInfo = new AnalysisInfo[nSamples];
        Boolean[] barren = new Boolean[nSamples];
        LinkedList<Sample> samples = new LinkedList<>();
        Iterator<Sample> it = getSampleIterator(cp);
        int nSample = 0;
        while (it.hasNext()) {
            final Sample sample = it.next();
            if (getBlock().getWell() != null) {
                // Each sample is scaled with its own well so multi-well blocks use the right depth
                // corrections.
                Well well = getBlock().getWell(sample.getWellID());
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    if (!useAnalysis(smpdtl, true)) {
                        continue;
                    }

                    samples.add(sample);
                    barren[nSample] = smpdtl.getBarren();
                    samplePosition[nSample] = getBlock().scaleDepth((float) well.getDepth(sample, cp.correctDepths, cp.correctCuttings), well);
                    plotSmpdtl[nSample] = smpdtl;

                    // The analysis number is appended only above 1, so analyst "ABC" with analysis
                    // 2 gives "ABC/2".
                    String analystString = smpdtl.getAnalystAbr() + ((smpdtl.getAnalyNo() > 1) ? "/" + smpdtl.getAnalyNo() : "");
                    String analysisLabel = smpdtl.getLabel();
                    Color analystColour;
                    // With several wells the text is prefixed by the well code and coloured by the
                    // well. With one well the header colour is used, or the foreground when it
                    // equals the background, so the text stays visible.
                    if (block.getWells().size() > 1) {
                        analystString = well.getWellCode() + " " + analystString;
                        analystColour = well.getHeader().getColour();
                    } else {
                        analystColour = smpdtl.getHeader().getColour().equals(cp.background) ? cp.foreground : smpdtl.getHeader().getColour();
                    }
                    analysisInfo[nSample] = new AnalysisInfo(analystString, analystColour, analysisLabel);

                    nSample++;
                }
            } else {
                if (!useSample(sample)) {
                    continue;
                }
                samples.add(sample);
                barren[nSample] = (nSample == 4);
                samplePosition[nSample] = getBlock().scaleDepth((float) sample.getDepth());
                assert sample.getSmpdtls() != null && sample.getSmpdtls().get(0) != null;
                plotSmpdtl[nSample] = sample.getSmpdtls().get(0);
                analysisInfo[nSample] = new AnalysisInfo("ANA", cp.foreground, "TS-" + nSample);
                nSample++;

            }
        }
        for (PanelTaxonBase ptb : panels) {
            if (ptb instanceof PanelTaxonSamples panelTaxonSamples) {
                panelTaxonSamples.setSampleStrings(samples.size(), samples, cp);
                panelTaxonSamples.setAnalystStrings(analysisInfo, cp);
            } else if (ptb instanceof PanelTaxon panelTaxon) {
                // Taxon panels get only the colour per plotted index, in the same order as the
                // positions.
                panelTaxon.setAnalystColours(Arrays.stream(analysisInfo).map(AnalysisInfo::analystColor).toArray(Color[]::new));
            }
        }

        this.barren = barren;
        origSamplePosition = Arrays.copyOf(samplePosition, samplePosition.length);
    }

    /**
     * Reports dog-legs when moving shifted any position by more than 0.1 from its original, so
     * sample panels can finish their labels accordingly; it needs origSamplePosition from
     * setDataSamples.
     */
    private void completeSampleStrings() {
        boolean hasDogLegs = false;
        for (int j = 0; j < samplePosition.length; j++) {
            if (Math.abs(samplePosition[j] - origSamplePosition[j]) > 0.1) {
                hasDogLegs = true;
                break;
            }
        }
        for (PanelTaxonBase ptb : panels) {
            if (ptb instanceof PanelTaxonSamples) {
                ((PanelTaxonSamples) ptb).completeSampleString(hasDogLegs);
            }
        }
    }

    /**
     * Get the sample position, moved or original depending on the properties.
     *
     * @param i index of the sample
     * @return the position of sample i
     */
    float getSamplePosition(int i) {
        // The moveSamplePositions property decides whether callers see spread-out or true
        // positions.
        if (p.moveSamplePositions) {
            return samplePosition[i];
        }
        return origSamplePosition[i];
    }

    /**
     * Get the sample position, taking into account the top and base range
     * values.
     *
     * @param i the sample to get the positions for
     * @param cp the current ChartProperties
     * @param defaultOffset used so samples of same depth have some separation
     * @return {top, base}
     */
    float[] getSamplePositionRange(int i, ChartProperties cp, float defaultOffset) {
        // Extends a point into a {top, base} pair. The offset is the scaled thickness of the
        // sample's depth range when it has one, using corrected depths if its sample type asks for
        // them. With sample tops the base moves down, otherwise the top moves up: position 100
        // with offset 5 gives {100, 105} or {95, 100}. Database errors are rethrown unchecked.
        float position = getSamplePosition(i);
        float[] positions = new float[]{position, position};
        float offset = defaultOffset;
        Sample sample = plotSmpdtl[i].getSample();
        if (sample.hasDepthRange()) {
            Well well = getBlock().getWell(sample.getWellID());
            boolean applyCorrections = sample.getType().correctDepth(cp.correctDepths, cp.correctCuttings);
            try {
                float topDepth = applyCorrections ? (float) well.getCorrectedDepth(sample.getTopDepth().doubleValue()) : sample.getTopDepth().floatValue();
                float baseDepth = applyCorrections ? (float) well.getCorrectedDepth(sample.getBaseDepth().doubleValue()) : sample.getBaseDepth().floatValue();
                offset = Math.abs(getBlock().scaleDepth(topDepth, well) - getBlock().scaleDepth(baseDepth, well));
            } catch (SQLException sqlex) {
                throw new RuntimeException(sqlex);
            }
        }
        final int TOP = 0, BASE = 1;
        if (getBlock().getDb().useSampleTops()) {
            positions[BASE] += offset;
        } else {
            positions[TOP] -= offset;
        }
        return positions;
    }

    /**
     * Numbers the tracks of single-track species or genus taxon panels from 1 in panel order,
     * using map.size() + 1. It then sorts the entries by name (token 1 of an attributed name, else
     * the plain name), so the list is alphabetical while each entry keeps its plot number. Tracks
     * Zeta, Alpha give [2 Alpha, 1 Zeta]. An empty result clears the key.
     */
    private void setDataAlphabeticKey() {
        if (!p.alphabeticKey) {
            alphabeticKeyList = null;
            return;
        }
        HashMap<Integer, PanelTaxon.TaxonTrack> map = new HashMap<>();
        for (PanelTaxonBase ptb : panels) {
            if (ptb instanceof PanelTaxon panel) {
                if (panel.getProperties().track_style == PanelTaxonProperties.Track.MULTI
                        || (panel.getProperties().group != PanelTaxonProperties.Group.SPEC
                        && panel.getProperties().group != PanelTaxonProperties.Group.GENUS)) {
                    continue; //only single track species or genus panels are keyed
                }
                for (Iterator<PanelTaxon.TaxonTrack> it = panel.getTrackIterator(); it.hasNext();) {
                    PanelTaxon.TaxonTrack track = it.next();
                    map.put(map.size() + 1, track);
                }
            }
        }
        if (map.isEmpty()) {
            alphabeticKeyList = null;
            return;
        }
        final Set<Map.Entry<Integer, PanelTaxon.TaxonTrack>> entrySet = map.entrySet();
        alphabeticKeyList = new LinkedList<>(entrySet);
        Collections.sort(alphabeticKeyList, new Comparator<Map.Entry<Integer, PanelTaxon.TaxonTrack>>() {
            @Override
            public int compare(Map.Entry<Integer, PanelTaxon.TaxonTrack> o1, Map.Entry<Integer, PanelTaxon.TaxonTrack> o2) {
                String o1name = o1.getValue().attName != null ? o1.getValue().getToken(1) : o1.getValue().name;
                String o2name = o2.getValue().attName != null ? o2.getValue().getToken(1) : o2.getValue().name;
                return o1name.compareTo(o2name);
            }
        });
    }

    public PanelTaxonBase getPanel(float x) {
        // Passes a null BlockProperties, so inner widths are computed without block properties.
        PointInPanel pInP = getPointInPanel(x, null);
        if(pInP == null) {
            return null;
        }
        return pInP.panel;
    }

    /**
     * A panel's properties are marked selected when they are the very properties object of the
     * selection, and its occurrence when it is the selected occurrence. A null selection clears
     * occurrence selection but leaves property flags as they are; a soft change follows.
     */
    public void setSelectedPanels(PanelTaxonOcc selection) {
        for (PanelTaxonBase p : panels) {
            if (selection != null) {
                p.setPropertiesSelected(p.getPanelTaxonOcc().getProperties() == selection.getProperties());
            }
            p.setPanelOccSelected(selection == p.getPanelTaxonOcc());
        }
        setSoftChanged();
    }

    public PanelTaxonOcc getSelectedPanel() {
        // Returns the occurrence of the first inner panel marked selected, or null.
        for (PanelTaxonBase p : panels) {
            if (p.isPanelOccSelected()) {
                return p.getPanelTaxonOcc();
            }
        }
        return null;
    }

    /**
     * Finds the analysis at y within plus or minus BRACKET/zoom of its position (zoom 4 gives
     * 0.5), limited to samples within the block's MD limits. For a taxon track it returns the
     * first such analysis holding that species; otherwise the last match in the band wins. The
     * scan stops once y is above a position's band, which relies on positions increasing with
     * index.
     */
    Smpdtl getSample(float y, float zoom, BlockProperties bp, PanelTaxon.TaxonTrack track) {
        assert plotSmpdtl.length == samplePosition.length;
        Smpdtl nearest = null;
        for (int i = 0; i < samplePosition.length; i++) {
            if (y > ((p.moveSamplePositions ? samplePosition[i] : origSamplePosition[i]) - (BRACKET / zoom))
                    && y < ((p.moveSamplePositions ? samplePosition[i] : origSamplePosition[i]) + (BRACKET / zoom))
                    && plotSmpdtl[i].getSample().getDepth() >= getBlock().getMDLimit(true)
                    && plotSmpdtl[i].getSample().getDepth() <= getBlock().getMDLimit(false)) { //check within block limits - plotSmpdtl is for all blocks, so could be out-of-block
                if (track != null && track.object instanceof Taxon) {
                    if (plotSmpdtl[i].hasSpecies(((Taxon) track.object).getSpecID())) {
                        return plotSmpdtl[i];
                    }
                } else {
                    nearest = plotSmpdtl[i];
                }
            }
            if (y < (p.moveSamplePositions ? samplePosition[i] : origSamplePosition[i]) - (BRACKET / zoom)) {
                break; //can break once into range of block samples
            }
        }
        return nearest;
    }

    /**
     * Returns the pos-th analysis, counting from 0, that passes useAnalysis in the well's sample
     * order; null without a well, when pos is out of range, or after a printed database error.
     */
    private Smpdtl getSmpdtlFromPos(int pos) {
        if (block.getWell() == null) {
            return null;
        }
        int i = -1;
        try {
            for (Sample samp : getBlock().getWell().getSamples()) {
                for (Smpdtl smpdtl : samp.getSmpdtls()) {
                    if (useAnalysis(smpdtl, true)) {
                        i++;
                        if (i == pos) {
                            return smpdtl;
                        }
                    }
                }
            }
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        return null;
    }

    /**
     * Analyst label, colour and analysis label for one plotted index.
     */
    record AnalysisInfo(String analystString, Color analystColor, String analysisLabel) {

    }

    /**
     * Checks in order: discipline code, then block depth (only when checkSample is true), then the
     * analysis-type filter (barren counts as analysed), sample type, and finally analyst and
     * suite.
     */
    boolean useAnalysis(Smpdtl smpdtl, boolean checkSample) {
        if (smpdtl.getDiscID() != getDiscID().getChar()) {
            return false;
        }
        final Sample sample = smpdtl.getSample();
        if (checkSample && !useSampleDepth(sample)) {
            return false;
        }

        boolean isAnalysed = smpdtl.isAnalysed() || smpdtl.getBarren();
        if (isAnalysed) {
            if (p.analysisTypeFilter == PanelTaxonGroupProperties.AnalysisTypeFilter.PREPARED_ONLY) {
                return false;
            }
        } else {
            if (p.analysisTypeFilter == PanelTaxonGroupProperties.AnalysisTypeFilter.ANALYSED_ONLY) {
                return false;
            }
        }
        if (p.sampleTypes != null) {
            SampleType st = SampleType.getType(sample.getTypeString());
            if (!p.sampleTypes.contains(st)) {
                return false;
            }
        }

        return useAnalystHdr(smpdtl.getHeader());
    }

    /**
     * A null analyst list or suite list means no restriction; when set, the header must match one
     * entry of each list.
     */
    private boolean useAnalystHdr(AnalystHeader hdr) {
        if (p.analysts != null) {
            boolean found = false;
            for (Userdef def : p.analysts) {
                if (def.getUsrID() == hdr.getAnalystUsrid()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        if (p.suiteNos != null) {
            boolean found = false;
            for (Integer no : p.suiteNos) {
                if (no == hdr.getAnalyNumber()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the sample's stored depth against that well's top and base for this block, with both
     * ends inclusive.
     */
    private boolean useSampleDepth(Sample sample) {
        float depth = (float) sample.getDepth();
        return depth >= getBlock().getTopDepth(sample.getWellID())
                && depth <= getBlock().getBaseDepth(sample.getWellID());
    }

    /**
     * Template-sample counterpart of useAnalysis: sample type filter then depth range, with no
     * discipline or analyst checks.
     */
    private boolean useSample(Sample sample) {
        if (p.sampleTypes != null) {
            SampleType st = SampleType.getType(sample.getTypeString());
            if (!p.sampleTypes.contains(st)) {
                return false;
            }
        }
        return useSampleDepth(sample);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof Well) {
            if (o == block.getWell()) {
                if (arg instanceof Sample) {
                    Sample sample = (Sample) arg;
                    if (useSampleDepth(sample)) {
                        //check we have a Smpdtl to show

                        if (!sample.getSmpdtls().isEmpty()) {
                            for (Smpdtl dtl : sample.getSmpdtls()) {
                                if (useAnalysis(dtl, false)) {
                                    setDataChanged();
                                    break;
                                }

                            }
                        }
                    }
                } else if (arg instanceof Smpdtl) {
                    if (!useAnalysis((Smpdtl) arg, true)) {
                        return;
                    }
                } else if (arg instanceof AnalystHeader) {
                    AnalystHeader hdr = (AnalystHeader) arg;
                    if (hdr.getDiscID() == getDiscID().getChar()) {
                        setDataChanged();
                    }
                }
            } else {
                assert false;
            }
            notifyListeners();
        } else if (o instanceof WellInterp) {
            WellInterp wi = (WellInterp) o;
            // Interpretation changes go only to taxon panels, and only for this block's
            // interpretation.
            if (wi.getHeader().getInterpID() == getInterpID(block)) {
                for (PanelTaxonBase ptb : panels) {
                    if (ptb instanceof PanelTaxon) {
                        ptb.update(wi, arg);
                    }
                }
            } else {
                assert false;
            }
        } else if (o instanceof TxGroupSet) {
            // For the current filter set, for-each-group panels are rebuilt since the groups may
            // differ, then data is marked changed; any other set is unsubscribed.
            if (o == p.filter_set) {
                for (PanelTaxonOcc occ : p.getInnerPanels()) {
                    if (occ.getForEachInt() == PanelTaxonOcc.Filter.FOR_EACH_GROUP) {
                        refreshInnerPanels(p);
                        break;
                    }
                }
                setDataChanged();
                notifyListeners();
            } else {
                ((TxGroupSet) o).deleteWeakObserver(this); //no longer the filter set in use
            }
        } else if (o == getTemplate() && getTemplate().isEditing()
                && p == getTemplate().getEditableProp()
                && arg == PanelTemplate.INNER_PANEL_MOVED) {
            refreshInnerPanelOrder();
            setSoftChanged();
            notifyListeners();
        } else if (o == null && arg == p) {
            refreshInnerPanelOrder();
            setSoftChanged();
            notifyListeners();
        } else {
            super.update(o, arg);
        }
    }

    @Override
    public void onTemplatePropertyChanged(PanelProperties propertiesThatChanged) {
        if (propertiesThatChanged != getProperties()) {
            return;
        }
        refreshInnerPanels((PanelTaxonGroupProperties) propertiesThatChanged);
        super.onTemplatePropertyChanged(propertiesThatChanged);
    }
    @Override
    public void onInnerPanelMoved(PanelProperties propertiesThatChanged) {
        if (propertiesThatChanged != getProperties()) {
            return;
        }
        refreshInnerPanelOrder();
        setSoftChanged();
        notifyListeners();
         
    }

    @Override
    public boolean pipe() {
        return true;
    }

    @Override
    public PanelProperties getProperties() {
        return p;
    }

    @Override
    public void setOutline(boolean outline) {
        super.setOutline(outline);
    }

    TxGroupSet getFilterSet() {
        return p.filter_set;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return getnSamples() > 0;
    }

    /**
     * Save the curve data of all inner panels as a comma delimited text file.
     *
     * @param file the file to write to
     */
    public void saveText(File file, PanelTaxon inner) throws IOException {
        // Writes a caption line, one header row joining every inner panel's title, then one row
        // per sample index with each inner panel's text followed by a comma.
        try (FileWriter out = new FileWriter(file)) {
            String delim = ",";
            out.write(getCaption() + " " + getSubCaption() + "\n");
            String titles = "";
            for (PanelTaxonBase ptb : panels) {
                if (!titles.isEmpty()) {
                    titles += ",";
                }
                titles += ptb.getTextTitle(",");
            }
            out.write(titles + "\n");

            for (int nSample = 0; nSample < nSamples; nSample++) {
                for (PanelTaxonBase ptb : panels) {

                    out.write(ptb.getText(nSample, ",") + ",");

                }
                out.write("\n");
            }
        }

    }

    @Override
    public Float getDataBound(boolean upper) {
        if (plotSmpdtl == null || plotSmpdtl.length == 0) {
            return null;
        }
        return upper ? (float) plotSmpdtl[0].getSample().getDepth()
                : (float) plotSmpdtl[plotSmpdtl.length - 1].getSample().getDepth();
    }

    @Override
    public List<Userdef> getAnalystsInWell() throws SQLException, SBException {
        if (block != null && block.getWell() != null) {
            List<Userdef> list = new LinkedList<>();
            for (String abr : block.getWell().getAnalysts(getPanelType().getDiscipine())) {
                list.add(getDb().getUser(abr));
            }
            return list;
        } else {
            return null;
        }
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        if (nSamples > 0) {
            for (Well well : getBlock().getWells()) {
                WsWell wsWell = (WsWell) ws.getWell(well.getWellID());
                List<Smpdtl> toFill = new LinkedList<>();
                for (Smpdtl smpdtl : plotSmpdtl) {
                    if (smpdtl.getSample().getWellID() == well.getWellID() && useAnalysis(smpdtl, true)) {
                        toFill.add(smpdtl);
                    }
                }
                wsWell.fillAnalyses(toFill, true, 0);
                dataTypes.add(SBdb.getDType(getDiscID())); //fill the analysis types we filled in
            }
        }
    }

    /**
     * Sort and filter categories, where the order and select of the categories
     * is decided by {@link PanelTaxonGroupProperties#hasFilterCat()}.
     *
     * @param cats the list of categories to sort and filter.
     * @return the sorted categories
     */
    protected List<Category> sortFilterCategories(List<Category> cats) {
        List<Category> sortedCats;
        // Without filter categories the categories are sorted by their natural order. With them,
        // matches come first in filter order, followed by the rest in input order: filters [B, A]
        // and categories [A, C, B] give [B, A, C].
        if (!p.hasFilterCat()) {
            sortedCats = new ArrayList(cats);
            Collections.sort(sortedCats);
        } else {
            sortedCats = new ArrayList<>();
            for (Category parentCat : p.getFilterCats()) {
                //categories are matched by mnemonic rather than by instance
                for (Category c : cats) {
                    if (c.getMnemonic().equals(parentCat.getMnemonic())) {
                        sortedCats.add(c);
                        break;
                    }
                }

            }
            //categories not in any filter cat are appended after the filtered ones
            for (Category c : cats) {
                boolean found = false;
                for (Category parentCat : p.getFilterCats()) {
                    if (c.getMnemonic().equals(parentCat.getMnemonic())) {
                        found = true;
                        break;
                    }

                }
                if (!found) {
                    sortedCats.add(c);
                }
            }
        }
        return sortedCats;
    }

}
