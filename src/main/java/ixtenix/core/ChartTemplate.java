/*
 * Keeps one stored chart template in memory and in the database: the CHART row fields, an ordered
 * list of block occurrences, and sets of correlation, standard-correlation and tag occurrences.
 * loadMbrs reads the member tables. store inserts a new chart. update and a database-backed
 * deleteWell rewrite the members by deleting all member rows and inserting the current ones in one
 * commit. delete removes the chart together with its members. Charts built from the template
 * register through registerChartListener and are rebuilt by update and refresh. writeXML and
 * parseXML carry the same content through XML.
 */
package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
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
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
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
        /**
         * 0 when the occurrence names no well; loadMbrs also reads a NULL well_id as 0.
         */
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

        /**
         * Value equality over all six fields. This is what lets deleteWell find a tag's anchor
         * block with indexOf, and it means two identical occurrences cannot be told apart: indexOf
         * returns the first one.
         */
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
    /**
     * Order matters. insertMbrs writes each occurrence's position as block_no, and tags anchor to
     * a block by that index.
     */
    private final LinkedList<BlockOcc> blocks = new LinkedList<>();
    /**
     * Sets, so they have no order and duplicates are decided by the equals of the occurrence
     * classes.
     */
    private final Set<CorrTemplateOcc> corrOccs = new HashSet<>();
    private final Set<CorrStdOcc> corrStdOccs = new HashSet<>();
    private final Set<ChartTagTemplate> tagTemplates = new HashSet<>();
    /**
     * Copy-on-write, so update and refresh can iterate the charts while charts register or
     * unregister, without a ConcurrentModificationException; every add or remove copies the list.
     */
    private final List<Chart> charts = new CopyOnWriteArrayList<>();
    private ChartTemplate link;

    public ChartTemplate(ChartManager cm, int id, String name, String comments, int projID, int wellListID, String props,
        int schID, String header, String key, Audit audit, int acm) {
        super(cm, "CHART", "chart_id", id, name, comments, projID, audit, acm);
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
        // The list from Stream.toList is unmodifiable, so it is copied into an ArrayList before it
        // goes to the chart.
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

    /**
     * Returns the live list, not a copy; a caller that changes it changes the template's state
     * directly.
     */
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

    /**Loads the block, correlation and tag occurrences of the chart (through stmt, or the database connection when null).*/
    public void loadMbrs(SBdb sbdb, Statement stmt) throws SQLException {
        // With no statement and no connection nothing is read, and the members stay as they were.
        if (stmt == null && !sbdb.isConnected()) {
            return;
        }
        // Rows go into new collections and setMbrs swaps them in only after all four queries
        // succeed, so an SQLException part way leaves the current members untouched.
        List<BlockOcc> b = new ArrayList<>();
        Set<CorrTemplateOcc> c = new HashSet<>();
        Set<CorrStdOcc> cs = new HashSet<>();
        Set<ChartTagTemplate> t = new HashSet<>();
        // try-with-resources accepts a null resource and skips closing it. Only a statement
        // created here is closed, and a caller's stmt stays open.
        try (Statement own = stmt != null ? null : sbdb.getDatabase().createStatement()) {
            Statement st = stmt != null ? stmt : own;
            String where = " WHERE chart_id=" + id;
            // Ordering by block_no rebuilds the list positions that insertMbrs wrote, which the
            // tags' block numbers point into.
            ResultSet rs = st.executeQuery(sbdb.modQuery("SELECT block_id,well_id,wellist_id,interp_id,props,caption FROM "
                + sbdb.DBTableName("CHTMBR") + where + " ORDER BY block_no"));
            while (rs.next()) {
                // ResultSet.getInt returns 0 for SQL NULL, so a missing well, well list or
                // interpretation becomes 0.
                b.add(new BlockOcc(rs.getInt("block_id"), rs.getInt("well_id"), rs.getInt("wellist_id"), rs.getInt("interp_id"),
                    rs.getString("props"), rs.getString("caption")));
            }
            // Running the next query on st closes the previous result set. That is why each loop
            // reads all of its rows before the next executeQuery.
            rs = st.executeQuery(sbdb.modQuery("SELECT corrsch_id,interp_id,visible,style,datum,max_unconf,ranged,use_block_interp FROM "
                + sbdb.DBTableName("CHTCORROCC") + where));
            while (rs.next()) {
                c.add(new CorrTemplateOcc(rs.getInt("corrsch_id"), rs.getInt("interp_id"), yes(rs, "visible"), rs.getString("style"),
                    rs.getString("datum"), rs.getInt("max_unconf"), yes(rs, "ranged"), yes(rs, "use_block_interp")));
            }
            // The LEFT JOIN keeps a standard correlation that has no unit row; its sch_id and hier
            // then read as 0.
            rs = st.executeQuery(sbdb.modQuery("SELECT s.corr_type,s.scope,s.data_types,s.visible,s.style,s.interp_id,s.max_unconf,"
                + "s.ranged,s.use_block_interp,u.sch_id,u.hier FROM " + sbdb.DBTableName("CHTCORROCC_STD") + " s LEFT JOIN "
                + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " u ON u.chart_id=s.chart_id AND u.corr_no=s.corr_no WHERE s.chart_id=" + id));
            while (rs.next()) {
                // The name is trimmed before valueOf, which accepts only an exact constant name
                // and throws IllegalArgumentException for anything else.
                CorrelationType type = CorrelationType.valueOf(rs.getString("corr_type").trim());
                cs.add(new CorrStdOcc(type, CorrelationScope.valueOf(rs.getString("scope").trim()),
                    CorrStdOcc.parseDataTypes(type, rs.getString("data_types")), yes(rs, "visible"), rs.getString("style"),
                    rs.getInt("interp_id"), rs.getInt("sch_id"), rs.getInt("hier"), rs.getInt("max_unconf"), yes(rs, "ranged"),
                    yes(rs, "use_block_interp")));
            }
            rs = st.executeQuery(sbdb.modQuery("SELECT block_no,props FROM " + sbdb.DBTableName("CHTTAG") + where + " ORDER BY tag_no"));
            while (rs.next()) {
                t.add(new ChartTagTemplate(id, rs.getInt("block_no"), rs.getString("props")));
            }
        }
        setMbrs(b, c, cs, t);
    }

    /**
     * Only an exact "Y" counts as true; "N", NULL or any other value is false.
     */
    private static boolean yes(ResultSet rs, String column) throws SQLException {
        return "Y".equals(rs.getString(column));
    }

    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    /**
     * Clears and refills the template's own collections. Tag templates are rebuilt with this
     * chart's id, so tags copied from another chart or read from XML take this chart's id. Passing
     * one of this template's own collections as an argument would empty it at clear(), which is
     * why callers pass copies.
     */
    private void setMbrs(List<BlockOcc> b, Set<CorrTemplateOcc> c, Set<CorrStdOcc> cs, Set<ChartTagTemplate> t) {
        blocks.clear();
        blocks.addAll(b);
        corrOccs.clear();
        corrOccs.addAll(c);
        corrStdOccs.clear();
        corrStdOccs.addAll(cs);
        tagTemplates.clear();
        t.forEach(tag -> tagTemplates.add(new ChartTagTemplate(id, tag.getBlockNo(), tag.getProps())));
    }

    /**
     * Deletes the rows of all five member tables for this chart. insertMbrs then writes the whole
     * current set, so a rewrite never merges with old rows.
     */
    private void deleteMbrs(SBdb sbdb) throws SQLException {
        for (String table : new String[] {"CHTMBR", "CHTCORROCC", "CHTCORROCC_STD", "CHTCORROCC_STD_UNIT", "CHTTAG"}) {
            update(sbdb, "DELETE FROM " + sbdb.DBTableName(table) + " WHERE chart_id=" + id);
        }
    }

    private void insertMbrs(SBdb sbdb) throws SQLException {
        // block_no is the list index counted from 0; three blocks are written as 0, 1 and 2.
        int n = 0;
        for (BlockOcc b : blocks) {
            insert(sbdb, "CHTMBR", "chart_id,block_no,block_id,well_id,wellist_id,interp_id,props,caption", id, n++, b.blockID,
                dbID(b.wellID), dbID(b.wellListID), dbID(b.interpID), b.props, b.caption);
        }
        for (CorrTemplateOcc c : corrOccs) {
            insert(sbdb, "CHTCORROCC", "chart_id,corrsch_id,interp_id,visible,style,datum,max_unconf,ranged,use_block_interp", id,
                c.getCorrschID(), dbID(c.getInterpID()), yn(c.isVisible()), c.getStyle(), c.getDatumString(), c.getMaxUnconfidence(),
                yn(c.getCorrelateRangedIntervals()), yn(c.getUseBlockInterp()));
        }
        // corr_no ties each CHTCORROCC_STD row to its optional CHTCORROCC_STD_UNIT row. n is
        // raised only after both inserts so that they share the number.
        n = 0;
        for (CorrStdOcc c : corrStdOccs) {
            insert(sbdb, "CHTCORROCC_STD", "chart_id,corr_no,corr_type,scope,data_types,visible,style,interp_id,max_unconf,ranged,"
                + "use_block_interp", id, n, c.getType().name(), c.getScope().name(), c.getDataTypesString(), yn(c.isVisible()),
                c.getStyle(), dbID(c.getInterpID()), c.getMaxUnconfidence(), yn(c.getCorrelateRangedIntervals()),
                yn(c.getUseBlockInterp()));
            // A unit row is written only when sch_id is above 0. loadMbrs's LEFT JOIN reads the
            // missing row back as sch_id 0 and hier 0.
            if (c.getSchID() > 0) {
                insert(sbdb, "CHTCORROCC_STD_UNIT", "chart_id,corr_no,sch_id,hier", id, n, c.getSchID(), c.getHier());
            }
            n++;
        }
        // tag_no follows the HashSet's iteration order, not any order of creation.
        n = 0;
        for (ChartTagTemplate t : tagTemplates) {
            insert(sbdb, "CHTTAG", "chart_id,tag_no,block_no,props", id, n++, t.getBlockNo(), t.getProps());
        }
    }

    /**Replaces the chart's contents and properties, in the database and in
     * memory, then updates the charts made from it and notifies the observers.*/
    public void update(SBdb sbdb, List<BlockOcc> blocks, Set<CorrTemplateOcc> corrOccs, Set<CorrStdOcc> corrStdOccs,
        Set<ChartTagTemplate> tags, String props, String header, String key, int schID)
        throws SQLException, SBException, IOException, SBPermissionException {
        // Permission is checked before any field changes, so a refused update leaves memory and
        // database as they were.
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException("Chart template '" + name + "' is read-only");
        }
        this.props = props;
        this.header = header;
        this.key = key;
        this.schID = schID;
        // The copies protect against a caller passing this template's own collections, for example
        // from getBlocks(). setMbrs clears its targets before adding, so without a copy they would
        // end up empty.
        setMbrs(new ArrayList<>(blocks), new HashSet<>(corrOccs), new HashSet<>(corrStdOccs), new HashSet<>(tags));
        touchRow(sbdb);
        // The CHART row update, the member deletion and the reinsertion are passed to commit as
        // one block.
        commit(sbdb, () -> {
            update(sbdb, "UPDATE " + sbdb.DBTableName("CHART") + " SET props=?,header=?,cht_key=?,sch_id=? WHERE chart_id=" + id,
                props, header, key, dbID(schID));
            deleteMbrs(sbdb);
            insertMbrs(sbdb);
        });
        // Charts are rebuilt only after memory and database hold the new state, and observers are
        // told last.
        for (Chart chart : charts) {
            chart.updateFromTemplate(sbdb);
        }
        notifyObservers();
    }

    /**Inserts the chart (new ID from nextControl("CHART","CHART_ID")) and its members.
     * @throws InvalidFieldException if the name is in use*/
    public void store(SBdb sbdb) throws SQLException, InvalidFieldException, SBException {
        // The name check runs only with a connection; without one the insert goes ahead unchecked.
        if (sbdb.isConnected()) {
            ChartManager.checkNewTemplateName(sbdb, name, null, projID);
        }
        // A fresh ID is drawn on every call, even if the template already had one.
        id = sbdb.nextControl("CHART", "CHART_ID");
        // An audit for the current user is made only when none is set; copy and the XML path
        // without audit data leave it null.
        if (audit == null) {
            audit = new Audit(sbdb.getUserID());
        }
        // This runs after the new id is assigned, so setMbrs rebuilds the tag templates with that
        // id. The copies are needed because these are the template's own collections and setMbrs
        // clears them first.
        setMbrs(new ArrayList<>(blocks), new HashSet<>(corrOccs), new HashSet<>(corrStdOccs), new HashSet<>(tagTemplates));
        commit(sbdb, () -> {
            insert(sbdb, "CHART", "chart_id,descr,comments,proj_id,wellist_id,props,sch_id,header,cht_key,acm," + Audit.sqlFieldString(),
                auditArgs(audit, id, name, comments, dbID(projID), dbID(wellListID), props, dbID(schID), header, key, acm));
            insertMbrs(sbdb);
        });
    }

    @Override
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException("Chart template '" + name + "' is read-only");
        }
        commit(sbdb, () -> {
            deleteMbrs(sbdb);
            for (String table : new String[] {"CHART_ACL", "CHTPREF_CHT", "CHART"}) {
                update(sbdb, "DELETE FROM " + sbdb.DBTableName(table) + " WHERE chart_id=" + id);
            }
        });
    }

    /**Removes the occurrences of a well; in a database (stmt not null) the
     * members are loaded first and rewritten. Tags anchored to a removed block lose their anchor.
     * @return {blocks deleted, 1 if the chart was updated (blocks remain), 1 if the chart is left empty}*/
    public int[] deleteWell(SBdb sbdb, int wellID, Statement stmt) throws SQLException, SBException, SBPermissionException {
        // With stmt, the members are reloaded so the rewrite starts from the stored state. Without
        // stmt, only the in-memory members are edited and nothing is written or
        // permission-checked.
        if (stmt != null) {
            loadMbrs(sbdb, stmt);
        }
        List<BlockOcc> kept = blocks.stream().filter(b -> b.wellID != wellID).toList();
        // If no occurrence shows the well, the method returns {0, 0, 0} before any permission
        // check or write.
        int deleted = blocks.size() - kept.size();
        if (deleted == 0) {
            return new int[] {0, 0, 0};
        }
        if (stmt != null && !canWrite(sbdb, stmt)) {
            throw new SBPermissionException("Chart template '" + name + "' is read-only");
        }
        Set<ChartTagTemplate> tags = new HashSet<>();
        for (ChartTagTemplate t : tagTemplates) {
            // A tag keeps its block only if that block survives. Example: blocks A (well 5), B
            // (well 7) and C (well 5), with well 5 removed, leave kept = [B]. A tag on block_no 1
            // (B) moves to 0, and tags on 0 or 2 get -1. A block_no outside the old list also
            // gives -1.
            BlockOcc anchor = t.getBlockNo() >= 0 && t.getBlockNo() < blocks.size() ? blocks.get(t.getBlockNo()) : null;
            tags.add(new ChartTagTemplate(id, anchor != null ? kept.indexOf(anchor) : -1, t.getProps()));
        }
        // This reads blocks before replacing it. kept is an unmodifiable list, but setMbrs only
        // copies from it.
        setMbrs(kept, new HashSet<>(corrOccs), new HashSet<>(corrStdOccs), tags);
        if (stmt != null) {
            touchRow(sbdb);
            commit(sbdb, () -> {
                deleteMbrs(sbdb);
                insertMbrs(sbdb);
            });
        }
        // For example, removing 2 of 3 blocks returns {2, 1, 0}, and removing every block returns
        // {count, 0, 1}.
        return new int[] {deleted, kept.isEmpty() ? 0 : 1, kept.isEmpty() ? 1 : 0};
    }

    /**Takes the state of a freshly loaded copy, then updates the charts made from it.*/
    public void refresh(ChartTemplate loaded, SBdb sbdb) throws SQLException, SBException, IOException {
        // Takes the loaded copy's fields without writing to the database. The occurrence objects
        // are shared with the copy. Unlike setMbrs, the tag templates are not rebuilt, so they
        // keep whatever chart id the loaded copy gave them.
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
        // The copy has id 0 and no audit, ready for store. Its occurrences are the same objects as
        // this template's. Its tag templates keep this template's id until store rebuilds them
        // with the new id through setMbrs.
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

    /**Writes the chart's fields (a Template element) and its block, correlation and tag occurrences, inside the &lt;Chart
     * ChartID&gt; element that ChartManager writes.*/
    public void writeXML(BufferedWriter out, int indent, SBdb sbdb, int singleUserID) throws IOException {
        // The chart ID is not written here. parseXML reads it from the ChartID attribute of the
        // enclosing element.
        TemplateXML.element(out, indent, "Template", true, TemplateXML.withAudit(audit, singleUserID, "Name", name, "Comments", comments,
            "WellListID", dbID(wellListID), "Props", props, "SchID", dbID(schID), "Header", header, "Key", key));
        // BlockOcc elements are written in list order. parseXML reads them back in that order, so
        // the tags' BlockNo values still point at the same blocks.
        for (BlockOcc b : blocks) {
            TemplateXML.element(out, indent, "BlockOcc", true, "BlockID", b.blockID, "WellID", dbID(b.wellID), "WellListID",
                dbID(b.wellListID), "InterpID", dbID(b.interpID), "Props", b.props, "Caption", b.caption);
        }
        for (CorrTemplateOcc c : corrOccs) {
            TemplateXML.element(out, indent, "CorrOcc", true, "CorrID", c.getCorrschID(), "InterpID", dbID(c.getInterpID()), "Visible",
                c.isVisible(), "Style", c.getStyle(), "Datum", c.getDatumString(), "MaxUnconf", c.getMaxUnconfidence(), "Ranged",
                c.getCorrelateRangedIntervals(), "UseBlockInterp", c.getUseBlockInterp());
        }
        for (CorrStdOcc c : corrStdOccs) {
            TemplateXML.element(out, indent, "CorrStdOcc", true, "Type", c.getType(), "Scope", c.getScope(), "DataTypes",
                c.getDataTypesString(), "Visible", c.isVisible(), "Style", c.getStyle(), "InterpID", dbID(c.getInterpID()), "SchID",
                dbID(c.getSchID()), "Hier", c.getHier(), "MaxUnconf", c.getMaxUnconfidence(), "Ranged", c.getCorrelateRangedIntervals(),
                "UseBlockInterp", c.getUseBlockInterp());
        }
        for (ChartTagTemplate t : tagTemplates) {
            TemplateXML.element(out, indent, "Tag", true, "BlockNo", t.getBlockNo(), "Props", t.getProps());
        }
    }

    /**Reads a chart written by writeXML from its &lt;Chart&gt; element.*/
    public static ChartTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        Element t = el.getChild("Template");
        // acm is not in the XML, so the parsed chart gets 0. A missing Props attribute becomes an
        // empty string, while a missing Header or Key stays null.
        ChartTemplate c = new ChartTemplate(cm, TemplateXML.attInt(el, "ChartID"), t.getAttributeValue("Name"), t.getAttributeValue("Comments"),
            projID, TemplateXML.attInt(t, "WellListID"), t.getAttributeValue("Props", ""), TemplateXML.attInt(t, "SchID"),
            t.getAttributeValue("Header"), t.getAttributeValue("Key"), TemplateXML.audit(t), 0);
        for (Element b : el.getChildren("BlockOcc")) {
            c.blocks.add(new BlockOcc(TemplateXML.attInt(b, "BlockID"), TemplateXML.attInt(b, "WellID"), TemplateXML.attInt(b, "WellListID"),
                TemplateXML.attInt(b, "InterpID"), b.getAttributeValue("Props"), b.getAttributeValue("Caption")));
        }
        for (Element o : el.getChildren("CorrOcc")) {
            c.corrOccs.add(new CorrTemplateOcc(TemplateXML.attInt(o, "CorrID"), TemplateXML.attInt(o, "InterpID"), TemplateXML.attBool(o,
                "Visible"), o.getAttributeValue("Style"), o.getAttributeValue("Datum"), TemplateXML.attInt(o, "MaxUnconf"),
                TemplateXML.attBool(o, "Ranged"), TemplateXML.attBool(o, "UseBlockInterp")));
        }
        for (Element o : el.getChildren("CorrStdOcc")) {
            // No trim here, unlike loadMbrs: valueOf needs the exact constant name, which writeXML
            // writes.
            CorrelationType type = CorrelationType.valueOf(o.getAttributeValue("Type"));
            c.corrStdOccs.add(new CorrStdOcc(type, CorrelationScope.valueOf(o.getAttributeValue("Scope")),
                CorrStdOcc.parseDataTypes(type, o.getAttributeValue("DataTypes")), TemplateXML.attBool(o, "Visible"),
                o.getAttributeValue("Style"), TemplateXML.attInt(o, "InterpID"), TemplateXML.attInt(o, "SchID"), TemplateXML.attInt(o, "Hier"),
                TemplateXML.attInt(o, "MaxUnconf"), TemplateXML.attBool(o, "Ranged"), TemplateXML.attBool(o, "UseBlockInterp")));
        }
        for (Element g : el.getChildren("Tag")) {
            // The tags take the chart id read from ChartID. store later rebuilds them with a newly
            // drawn id.
            c.tagTemplates.add(new ChartTagTemplate(c.id, TemplateXML.attInt(g, "BlockNo"), g.getAttributeValue("Props")));
        }
        return c;
    }
}
