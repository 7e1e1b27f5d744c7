package ixtenix.panel;

import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.Situation;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartNode;
import ixtenix.listener.ChartUpdate;

import model3.CompositeStandard;
import model3.Sample;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.WellInterp;

import util.SBException;

/**
 * An inner panel of a taxon panel (PanelTaxonGroup): a samples column, taxon
 * tracks or a dendrogram. It draws at the sample positions of its parent and is
 * a node under the parent in the chart's event tree: a change of the inner panel
 * alone reloads its data through the parent.
 */
public abstract class PanelTaxonBase extends ChartNode implements Observer {

    private static final Logger LOGGER = Logger.getLogger(PanelTaxonBase.class.getName());
    private static final int TEMPLATE_TRACKS = 8;

    final PanelTaxonGroup parent;
    private final PanelTaxonOcc occ;
    /**Filter of a for-each panel (one per category or group), else null: the occurrence's filter applies.*/
    private final PanelTaxonOcc.Filter filter;
    private boolean panelOccSelected;
    private boolean propertiesSelected;

    PanelTaxonBase(PanelTaxonGroup parent, PanelTaxonOcc occ) {
        this(parent, occ, null);
    }

    PanelTaxonBase(PanelTaxonGroup parent, PanelTaxonOcc occ, PanelTaxonOcc.Filter filter) {
        this.parent = parent;
        this.occ = occ;
        this.filter = filter;
    }

    /**Draws the inner panel for samples firstSample (incl.) to lastSample (excl.).
     * @return the x position of the right edge*/
    abstract float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            int firstSample, int lastSample, Integer iKey, HashSet<CorrelationPoint> eventLines,
            List<String> overplotStackSubHeaders, float headerKeyHeight);

    public abstract float getWidth(BlockProperties bp);

    abstract Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom);

    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        return o != null ? o.toString() : null;
    }

    abstract void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException;

    abstract PanelTaxonPropertiesBase getPanelTaxonProperties();

    /**Loads the images column (taxon panels only).*/
    void setDataImages(ChartProperties cp, double[][] sections) throws SBException {
    }

    /**Writes the inner caption at the top of the data area. @return whether one was written.*/
    boolean drawInnerCaption(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp) {
        return false;
    }

    /**@return the number of tracks numbered in the parent's alphabetic key.*/
    int getnKeyTracks() {
        return 0;
    }

    /**@return the column titles of the panel in the text export, separated by delim.*/
    String getTextTitle(String delim) {
        return "";
    }

    /**@return the values of sample nSample in the text export, separated by delim.*/
    String getText(int nSample, String delim) {
        return "";
    }

    /**@return a description of the data settings (for debugging and export headers).*/
    String getDataProps() {
        return "";
    }

    void terminate() {
    }

    @Override
    public void update(Observable o, Object arg) {
    }

    /**@return the occurrence's caption, else the name of a for-each filter, else null.*/
    String getCaption() {
        if (occ.getCaption() != null && !occ.getCaption().isEmpty()) {
            return occ.getCaption();
        }
        return filter != null ? filter.toString() : null;
    }

    @Override
    public String toString() {
        return occ.getType() + (getCaption() != null ? ": " + getCaption() : "");
    }

    @Override
    public void prepareData(ChartUpdate update) {
    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        parent.setData(update.getChartProperties(), update.getDataSections(), this);
    }

    public WellBlock getBlock() {
        return parent.getBlock();
    }

    public PanelTaxonOcc getPanelTaxonOcc() {
        return occ;
    }

    /**@return the interpretation of the parent panel, or null for a template.*/
    WellInterp getInterp() throws SBException {
        return getBlock().getWell() != null ? getBlock().getWell().getInterp(parent.getInterpID(getBlock())) : null;
    }

    float getPanelHeaderHeight(ChartProperties cp, Chart.Mode mode) {
        return parent.getPanelHeaderHeight(cp, mode);
    }

    private Object getFilterObject() {
        return filter != null ? filter.getFilter() : occ.getFilter();
    }

    TxGroup getFilterGroup() {
        return getFilterObject() instanceof TxGroup g ? g : null;
    }

    TxGroupSet getFilterSet() {
        return getFilterObject() instanceof TxGroupSet s ? s : null;
    }

    Category getFilterCat() {
        return getFilterObject() instanceof Category c ? c : null;
    }

    CompositeStandard getFilterCmpStd() {
        return getFilterObject() instanceof CompositeStandard c ? c : null;
    }

    Taxon getFilterSpec() {
        return getFilterObject() instanceof Taxon t ? t : null;
    }

    boolean getIncludeSubCats() {
        PanelTaxonOcc.Filter f = filter != null ? filter : occ.getFilterObj();
        return f != null && f.includeSubCats();
    }

    /**@return whether the occurrence is shown: its situation, qualifiers, species type
     * and excluded group against the inner panel's properties.*/
    boolean useOcc(TaxonOcc taxonOcc) throws SBException, SQLException {
        PanelTaxonPropertiesBase pp = getPanelTaxonProperties();
        if (!include(pp.includeRw, taxonOcc.getReworked()) || !include(pp.includeCv, taxonOcc.getCaved())
                || !include(pp.includeQ, taxonOcc.getQuestionable()) || !include(pp.includeCn, taxonOcc.getContamination())
                || !include(pp.includeTr, taxonOcc.getSituation() == Situation.TR)) {
            return false;
        }
        if (pp.exclGroup != null
                && pp.exclGroup.isMember(taxonOcc.getSpecID(), parent.p.applySynToGroups ? parent.p.synschID : 0)) {
            return false;
        }
        if (pp.subTypes != null && !pp.subTypes.contains(taxonOcc.getSpecType())) {
            return false;
        }
        return taxonOcc.getTotalCount() >= pp.thresholdCount && parentUseOcc(taxonOcc);
    }

    /**@return whether a tri-state include flag (null all, true only, false exclude) lets an occurrence through.*/
    private static boolean include(Boolean flag, boolean qualified) {
        return flag == null || flag == qualified;
    }

    boolean useOccNoException(TaxonOcc taxonOcc) {
        try {
            return useOcc(taxonOcc);
        } catch (SBException | SQLException e) {
            LOGGER.log(Level.WARNING, "Error testing occurrence " + taxonOcc, e);
            return false;
        }
    }

    /**@return whether the occurrence belongs to the taxa of the outer panel (its filter set and categories).*/
    boolean parentUseOcc(TaxonOcc taxonOcc) throws SBException, SQLException {
        if (!(parent.p.getProperty(PanelTaxonGroupProperties.PROP_FILTER) instanceof PanelTaxonOcc.Filter f)) {
            return true;
        }
        if (f.getFilter() instanceof TxGroupSet set) {
            return set.isMember(taxonOcc.getSpecID(), parent.p.applySynToGroups ? parent.p.synschID : 0, true);
        }
        String mnem = taxonOcc.getTaxon().getCatMnem().toUpperCase();
        return !(f.getFilter() instanceof Category[] cats)
                || Arrays.stream(cats).anyMatch(c -> mnem.startsWith(c.getMnemonic().toUpperCase()));
    }

    /**@return null if the sample lies within the block's depth range, true if above it, false if below.*/
    Boolean isOutsideBlockRange(Sample sample) {
        double depth = sample.getDepth();
        if (depth < getBlock().getTopDepth(sample.getWellID())) {
            return true;
        }
        return depth > getBlock().getBaseDepth(sample.getWellID()) ? false : null;
    }

    /**Writes a sub-header text centred between x1 and x2, below y.*/
    void drawSubHeader(SBGraphics g, float x1, float x2, float y, ChartProperties cp, BlockProperties bp, String text) {
        SBPanel.drawSubHeaderText(g, cp, text, x1, x2, y + cp.panelCaptionHeight, getBlock().getHeaderHeight(cp) - cp.panelCaptionHeight);
    }

    /**@return demo counts [track][sample] for template previews, TEMPLATE_TRACKS tracks.*/
    float[][] getTemplateData() {
        int n = parent.getnSamples();
        float[][] data = new float[TEMPLATE_TRACKS][n];
        for (int j = 0; j < TEMPLATE_TRACKS; j++) {
            for (int i = 0; i < n; i++) {
                data[j][i] = (i + j) % 3 == 0 ? 0 : (i * 7 + j * 5) % 13 + 1;
            }
        }
        return data;
    }

    boolean isPanelOccSelected() {
        return panelOccSelected;
    }

    void setPanelOccSelected(boolean selected) {
        panelOccSelected = selected;
    }

    boolean isPropertiesSelected() {
        return propertiesSelected;
    }

    void setPropertiesSelected(boolean selected) {
        propertiesSelected = selected;
    }
}
