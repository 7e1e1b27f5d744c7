package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom2.Element;

import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.tag.ChartTagTemplate;

import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**A stored chart template: a CHART row (properties, header, key, background
 * scheme) with its block occurrences (CHTMBR), correlation occurrences
 * (CHTCORROCC, CHTCORROCC_STD) and tags. Charts made from it register to be
 * updated when it changes.*/
public class ChartTemplate extends ChartTemplateBase {

    /**An occurrence of a block template in a chart (a CHTMBR row): the well
     * or well list it shows (0 for a template block that takes the chart's
     * well), the interpretation, the block properties string and caption.*/
    public static class BlockOcc {

        private final int blockID;
        private final int wellID;
        private final int wellListID;
        private final int interpID;
        private final String props;
        private final String caption;

        public BlockOcc(int blockID, int wellID, int wellListID, int interpID, String props, String caption) {
            this.blockID = blockID;
            this.wellID = wellID;
            this.wellListID = wellListID;
            this.interpID = interpID;
            this.props = props;
            this.caption = caption;
        }

        public int getBlockID() {
            return blockID;
        }

        public int getWellID() {
            return wellID;
        }

        public int getWellListID() {
            return wellListID;
        }

        public int getInterpID() {
            return interpID;
        }

        public String getProps() {
            return props;
        }

        public String getCaption() {
            return caption;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BlockOcc b && blockID == b.blockID && wellID == b.wellID && wellListID == b.wellListID
                && interpID == b.interpID && Objects.equals(props, b.props) && Objects.equals(caption, b.caption);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blockID, wellID, wellListID, interpID, props, caption);
        }
    }

    private int wellListID;
    private String props;
    private int schID;
    private String header;
    private String key;
    private final LinkedList<BlockOcc> blocks = new LinkedList<>();
    private final Set<CorrTemplateOcc> corrOccs = new HashSet<>();
    private final Set<CorrStdOcc> corrStdOccs = new HashSet<>();
    private final Set<ChartTagTemplate> tagTemplates = new HashSet<>();
    private final List<Chart> charts = new CopyOnWriteArrayList<>();
    private ChartTemplate link;

    public ChartTemplate(ChartManager cm, int id, String name, String comments, int projID, int wellListID, String props,
        int schID, String header, String key, Audit audit, int acm) {
        super(cm, id, name, comments, projID, audit, acm);
        this.wellListID = wellListID;
        this.props = props;
        this.schID = schID;
        this.header = header;
        this.key = key;
    }

    /**Registers a chart made from this template (updated on refresh) and gives it the template's tags.*/
    public void registerChartListener(Chart chart) {
        if (!charts.contains(chart)) {
            charts.add(chart);
        }
        chart.setTags(new ArrayList<>(tagTemplates.stream().map(t -> t.createTag(chart)).toList()));
    }

    public void removeChartListener(Chart chart) {
        charts.remove(chart);
    }

    @Override
    public int getWellListID() {
        return wellListID;
    }

    /**@return the ChartProperties string (CHART.props).*/
    public String getProperties() {
        return props;
    }

    /**@return the PanelWellHeader string (CHART.header), or null for no header.*/
    public String getHeaderProperties() {
        return header;
    }

    /**@return the PanelKey string (CHART.cht_key), or null for no key.*/
    public String getKeyProperties() {
        return key;
    }

    /**@return the background interval scheme (CHART.sch_id).*/
    public int getSchID() {
        return schID;
    }

    public List<BlockOcc> getBlocks() {
        return blocks;
    }

    public Set<CorrTemplateOcc> getCorrOccs() {
        return corrOccs;
    }

    public Set<CorrStdOcc> getCorrStdOccs() {
        return corrStdOccs;
    }

    public Set<ChartTagTemplate> getTagTemplates() {
        return tagTemplates;
    }

    public void addOcc(BlockOcc occ) {
        blocks.add(occ);
    }

    public void addOcc(CorrTemplateOcc occ) {
        corrOccs.add(occ);
    }

    public void addOcc(CorrStdOcc occ) {
        corrStdOccs.add(occ);
    }

    public CorrelationTemplate getCorrelationTemplate(int corrschID) throws SQLException {
        return cm.getCorrTemplate(corrschID);
    }

    /**Loads the block, correlation and tag occurrences of the chart.*/
    public void loadMbrs(SBdb sbdb, Statement stmt) throws SQLException {
        // TODO fill: clear and read CHTMBR (block_no order: block_id, well_id, wellist_id, interp_id,
        // props, caption), CHTCORROCC (corrsch_id, interp_id, visible, style, datum, max_unconf,
        // ranged, use_block_interp), CHTCORROCC_STD (+ CHTCORROCC_STD_UNIT for unit types) and CHTTAG
    }

    /**Replaces the chart's contents and properties, in the database and in
     * memory, and notifies the observers.*/
    public void update(SBdb sbdb, List<BlockOcc> blocks, Set<CorrTemplateOcc> corrOccs, Set<CorrStdOcc> corrStdOccs,
        Set<ChartTagTemplate> tags, String props, String header, String key, int schID)
        throws SQLException, SBException, IOException, SBPermissionException {
        // TODO fill: check canWrite; UPDATE CHART (props, header, cht_key, sch_id, updated, updater);
        // DELETE and INSERT the CHTMBR, CHTCORROCC(_STD, _STD_UNIT) and CHTTAG rows
        // (the workspace only keeps the memory state); then replace the members and strings in memory, notifyObservers
        throw new UnsupportedOperationException("TODO");
    }

    /**Inserts the chart (new ID from nextControl("CHART","CHART_ID")) and its members.*/
    public void store(SBdb sbdb) throws SQLException, InvalidFieldException, SBException {
        // TODO fill: check the name (ChartManager.checkNewTemplateName(sbdb, name, null, projID)),
        // INSERT CHART (chart_id, descr, comments, proj_id, wellist_id, props, sch_id, header, cht_key,
        // acm, audit columns) and the member rows; set id
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        // TODO fill: refuse if !canWrite; DELETE CHTMBR, CHTCORROCC(_STD, _STD_UNIT), CHTTAG,
        // CHART_ACL, CHTPREF_CHT and the CHART row
        throw new UnsupportedOperationException("TODO");
    }

    /**Removes the occurrences of a well.
     * @return {blocks deleted, blocks updated, 1 if the chart is left empty}*/
    public int[] deleteWell(SBdb sbdb, int wellID, Statement stmt) throws SQLException, SBException, SBPermissionException {
        // TODO fill: drop (DELETE CHTMBR rows of) the well's block occurrences; with stmt null only in memory
        throw new UnsupportedOperationException("TODO");
    }

    /**Takes the state of a freshly loaded copy, then updates the charts made from it.*/
    public void refresh(ChartTemplate loaded, SBdb sbdb) throws SQLException, SBException, IOException {
        name = loaded.name;
        comments = loaded.comments;
        projID = loaded.projID;
        audit = loaded.audit;
        acm = loaded.acm;
        wellListID = loaded.wellListID;
        props = loaded.props;
        schID = loaded.schID;
        header = loaded.header;
        key = loaded.key;
        blocks.clear();
        blocks.addAll(loaded.blocks);
        corrOccs.clear();
        corrOccs.addAll(loaded.corrOccs);
        corrStdOccs.clear();
        corrStdOccs.addAll(loaded.corrStdOccs);
        tagTemplates.clear();
        tagTemplates.addAll(loaded.tagTemplates);
        for (Chart chart : charts) {
            chart.updateFromTemplate(sbdb);
        }
        notifyObservers();
    }

    @Override
    public ChartTemplateBase copy(ChartManager cm, String name, String comments, int projID) throws SQLException, SBException {
        ChartTemplate c = new ChartTemplate(cm, 0, name, comments, projID, wellListID, props, schID, header, key, null, 0);
        c.blocks.addAll(blocks);
        c.corrOccs.addAll(corrOccs);
        c.corrStdOccs.addAll(corrStdOccs);
        c.tagTemplates.addAll(tagTemplates);
        return c;
    }

    public ChartTemplate getLink() {
        return link;
    }

    public void setLink(ChartTemplate link) {
        this.link = link;
    }

    /**Writes a &lt;Chart&gt; element with its occurrences as children.*/
    public void writeXML(BufferedWriter out, int indent, SBdb sbdb, int singleUserID) throws IOException {
        // TODO fill: attributes ChartID Name Comments WellListID SchID Props Header Key; children
        // <BlockOcc>, <CorrOcc>, <CorrStdOcc>, <Tag>; read back by parseXML
        throw new UnsupportedOperationException("TODO");
    }

    public static ChartTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        // TODO fill: the reverse of writeXML
        throw new UnsupportedOperationException("TODO");
    }
}
