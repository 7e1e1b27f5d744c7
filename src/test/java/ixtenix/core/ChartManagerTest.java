/*
 * Exercises ChartManager against a fresh H2 in-memory database per test. open connects with a null
 * user, registers a proxy as chart and default-panel listener, and seeds users, projects and
 * wells. Templates are built through small helpers that store them through the manager. They are
 * then checked through a second ChartManager on the same database, through SQL counts, or through
 * the event log the proxy fills. Other users are separate SBdb connections on the same URL under a
 * login name. Two-phase operations run as a database step, a commit, then a model step.
 */
package ixtenix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;
import ixtenix.tag.ChartTagTemplate;
import model3.SBdb;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.process.ModelProcess;

/** The jobs of ChartManager on an H2 database, one test per job, then the error paths they rest on. */
class ChartManagerTest {

    private static int dbNo;
    /**
     * JUnit makes a new instance for each test, so ++dbNo gives each test its own database name
     * (cm1, cm2, …) and no test sees another's rows.
     */
    private final String url = "jdbc:h2:mem:cm" + ++dbNo;
    /**
     * Holds each call the proxy hears as the method name plus Arrays.toString of its arguments,
     * e.g. "wellWillBeDeleted[88]".
     */
    private final List<String> events = new ArrayList<>();
    /** Records what the manager tells its chart containers and default-panel listeners (held here: they are weak). */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ChartContainer.class, PanelIsDefaultListener.class}, (p, m, a) -> switch (m.getName()) {
            // hashCode and equals answer by identity so the proxy can sit in the manager's
            // listener collections. Only the remaining methods are logged.
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            case "toString" -> "listener";
            default -> {
                events.add(m.getName() + Arrays.toString(a));
                yield null;
            }
        });
    private SBdb db;
    private ChartManager cm;

    @BeforeEach
    void open() throws Exception {
        db = new SBdb(url, null);
        cm = new ChartManager(db);
        cm.addChartListener((ChartContainer) listener);
        cm.addPanelDefaultListener((PanelIsDefaultListener) listener);
        // Users 2 BOB, 3 EVE and 4 READ are the logins later tests connect as. Projects 5 and 6
        // and wells 77 and 88 are the ids used throughout.
        sql("INSERT INTO USERDEF VALUES (2,'BOB','Bob',1),(3,'EVE','Eve',1),(4,'READ','Reader',0)",
            "INSERT INTO PROJECT VALUES (5,'P5'),(6,'P6')",
            "INSERT INTO WELLS (well_id, well_name) VALUES (77,'W77'),(88,'W88')");
    }

    private void sql(String... statements) throws SQLException {
        try (Statement st = db.getDatabase().createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
        // Committed so that other connections on the URL, and freshly built managers, read these
        // rows.
        db.commit();
    }

    private int query(String sql) throws SQLException {
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Returns -1 when the query gives no row, so an absent value fails a comparison
            // instead of throwing.
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    private List<Integer> ids(String sql) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    private int count(String tableAndWhere) throws SQLException {
        return query("SELECT COUNT(*) FROM " + tableAndWhere);
    }

    private PanelTemplate panel(PanelType type, String name, int projID) throws Exception {
        // Stores a named template with no comments or properties. The last argument is true here,
        // where the local-panel tests pass false.
        return cm.addPanelTemplate(type, name, null, projID, null, null, true);
    }

    private BlockTemplateParent block(BlockType type, String name, int projID, PanelTemplate... panels) throws Exception {
        // Built unsaved with id 0. Its panels go in as occurrences in argument order, so the
        // second becomes panel_no 1, before addBlockTemplate stores the block.
        BlockTemplateParent b = TemplateFactory.newBlockTemplateFromResults(cm, 0, type, name, null, projID, null, 0);
        for (PanelTemplate p : panels) {
            b.addPanel(new PanelOcc(p.getID()));
        }
        cm.addBlockTemplate(b);
        return b;
    }

    private ChartTemplate newChart(String name, int projID, int wellListID) {
        // Not stored: callers add occurrences first, then call addChartTemplate.
        return new ChartTemplate(cm, 0, name, null, projID, wellListID, "", 0, null, null, null, 0);
    }

    /** A stored chart with one block occurrence of the block per well (0: the template well block). */
    private ChartTemplate chart(String name, int projID, BlockTemplate block, int... wellIDs) throws Exception {
        ChartTemplate c = newChart(name, projID, 0);
        for (int w : wellIDs) {
            c.addOcc(new ChartTemplate.BlockOcc(block.getID(), w, 0, 0, null, null));
        }
        cm.addChartTemplate(c);
        return c;
    }

    private static CorrTemplateOcc occ(CorrelationTemplate t) {
        return new CorrTemplateOcc(t.getID(), 0, true, null, null, 0, false, false);
    }

    private static List<String> names(List<? extends TemplateDescr> templates) {
        return templates.stream().map(TemplateDescr::getName).toList();
    }

    // ---- B, C: panel templates

    @Test
    void panelTemplatesAreStoredThenLoadedListedAndSearched() throws Exception {
        PanelTemplate blank = panel(PanelType.BLANK, "Blank A", 0);
        panel(PanelType.BLANK, "Blank P", 5);
        panel(PanelType.SCALE, "Scale", 0);
        ChartManager fresh = new ChartManager(db);
        PanelTemplate loaded = fresh.getPanelTemplate(blank.getID());
        // A different object, which shows the fresh manager read the template back from the
        // database.
        assertNotSame(blank, loaded);
        assertEquals("Blank A", loaded.getName());
        assertEquals(blank.getProperties().getPropertiesString(), loaded.getProperties().getPropertiesString());
        // Project 0 lists only the global template. With project 5 the global one is listed too,
        // in name order from the comparator.
        assertEquals(List.of("Blank A"), names(fresh.getPanels(PanelType.BLANK, 0, true)));
        assertEquals(List.of("Blank A", "Blank P"), names(fresh.getPanels(PanelType.BLANK, 5, true,
            Comparator.comparing(TemplateDescr::getName))));
        // The lower-case pattern still matches "Blank P", and in project 5 the global "Blank A" is
        // not returned.
        assertEquals(List.of("Blank P"), names(fresh.searchPanels(PanelType.BLANK, "blank%", 5)));
        // findSimilar leaves out the template itself, and nothing like it exists in project 6.
        assertEquals(List.of("Blank P"), names(fresh.findSimilar(loaded, null)));
        assertEquals(List.of(), fresh.findSimilar(loaded, 6));
    }

    @Test
    void defaultPanelTemplateIsMadeOnceAndListenersHearOfANewDefault() throws Exception {
        PanelTemplate def = cm.getDefaultPanelTemplate(PanelType.SCALE);
        // Made on the first request and then cached, so the second call returns the same object.
        assertSame(def, cm.getDefaultPanelTemplate(PanelType.SCALE));
        assertTrue(cm.isUniquelyDefaultPanelTemplate(def.getID()));
        PanelTemplate other = panel(PanelType.SCALE, "Scale 2", 0);
        // Returns the default it replaces and clears that template's flag. The database then flags
        // other's row 'Y'.
        assertSame(def, cm.setDefaultPanelTemplate(other));
        assertFalse(def.isDefaultTemplate());
        assertEquals(other.getID(), query("SELECT panel_id FROM CHTPANL WHERE isdefault='Y'"));
        // The listener's argument prints as the new default's name.
        assertTrue(events.contains("defaultTemplateChanged[Scale 2]"), events.toString());
    }

    // ---- D, E, F, G: block, chart and correlation templates

    @Test
    void blockTemplatesAreStoredThenLoadedAndSearchedByNameProjectDateAndModifier() throws Exception {
        PanelTemplate scale = panel(PanelType.SCALE, "Scale", 0), blank = panel(PanelType.BLANK, "Blank", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "Well block", 0, scale, blank);
        block(BlockType.WELL, "Other", 5);
        ChartManager fresh = new ChartManager(db);
        BlockTemplate loaded = fresh.getBlockTemplate(wb.getID());
        // The panel occurrence lists are equal after the reload, order included.
        assertEquals(wb.getPanels(), loaded.getPanels());
        Date yesterday = new Date(System.currentTimeMillis() - 86_400_000L), tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        // Found by name pattern, by a creation window from yesterday to now, and by modifier 1,
        // under which cm stored it. Starting the window tomorrow, or asking for modifier 2, finds
        // nothing.
        assertEquals(List.of(loaded), fresh.searchBlocks(BlockType.WELL, "well%", null, yesterday, new Date(), 1));
        assertEquals(List.of(), fresh.searchBlocks(BlockType.WELL, null, null, tomorrow, null, null));
        assertEquals(List.of(), fresh.searchBlocks(BlockType.WELL, null, null, null, null, 2));
        assertEquals(List.of("Other"), names(fresh.searchBlocks(BlockType.WELL, null, 5, null, null, null)));
        // nMbrs counts the block's two panel occurrences.
        assertEquals(2, fresh.searchBlockInfo(BlockType.WELL, "well%", 0, null, null, null).get(0).getnMbrs());
        // Looked up by a panel id it contains.
        assertEquals(List.of(loaded), fresh.searchBlocks(blank.getID()));
        // true adds the global blocks to project 5's. false keeps only project 5's.
        assertEquals(List.of("Other", "Well block"), names(fresh.getBlockInfo(BlockType.WELL, 5, true, null)));
        assertEquals(List.of("Other"), names(fresh.getBlockInfo(BlockType.WELL, 5, false, null)));
    }

    @Test
    void chartTemplatesAreStoredThenLoadedAndSearchedByWellWellListAndMembers() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, panel(PanelType.SCALE, "Scale", 0));
        // Well list 3 belongs to project 5.
        sql("INSERT INTO WELLIST VALUES (3,'L3',5)");
        ChartTemplate one = chart("One well", 0, wb, 77);
        ChartTemplate two = newChart("Two wells", 5, 3);
        // A template well block occurrence (well 0), one for well 88 and a tag template, all of
        // which must survive the reload.
        two.addOcc(new ChartTemplate.BlockOcc(wb.getID(), 0, 0, 0, null, "template"));
        two.addOcc(new ChartTemplate.BlockOcc(wb.getID(), 88, 0, 0, null, null));
        two.getTagTemplates().add(new ChartTagTemplate(0, 1, "tag"));
        cm.addChartTemplate(two);
        ChartManager fresh = new ChartManager(db);
        ChartTemplate loaded = fresh.getLoadChartTemplate(two.getID());
        assertEquals(two.getBlocks(), loaded.getBlocks());
        assertEquals(two.getTagTemplates(), loaded.getTagTemplates());
        // Found through project 5, well list 3 and member well 88.
        assertEquals(List.of("Two wells"), names(fresh.searchChartHeaders(null, 5, 3, true, null, null, 1, 88, true)));
        Date soon = new Date(System.currentTimeMillis() + 1000);
        // soon is one second ahead, so the window from the epoch covers the chart's creation time.
        assertEquals(List.of("One well"), names(fresh.searchChartHeaders("one%", 0, null, false, new Date(0), soon, null, null, false)));
        assertEquals(List.of("Two wells"), names(fresh.searchCharts(null, null, null, true, null, null, null, null, null)));
        assertEquals(List.of("One well"), names(fresh.searchCharts("%well", 0)));
        // Both charts contain wb. The ids are sorted because the order returned is not asserted.
        assertEquals(List.of(one.getID(), two.getID()), fresh.searchCharts(wb.getID(), true).stream().map(ChartTemplate::getID).sorted()
            .toList());
        // Only "Two wells", in project 5, has a member for well 88.
        assertEquals(List.of(two.getID()), fresh.searchChartMember(88, 5));
    }

    @Test
    void correlationTemplateIsRefusedDeletionWhileAChartUsesIt() throws Exception {
        CorrelationTemplate ct = cm.addCorrTemplate(CorrelationType.EVENT, "Events", null, 0);
        assertEquals(List.of("Events"), names(new ChartManager(db).getCorrTemplates(CorrelationType.EVENT, 0, true)));
        ChartTemplate c = newChart("C", 0, 0);
        c.addOcc(occ(ct));
        cm.addChartTemplate(c);
        // Refused while chart C holds an occurrence of the template. Once C is deleted the same
        // call succeeds and leaves no CHARTCORR row.
        assertThrows(SBException.class, () -> cm.deleteCorrTemplate(ct));
        cm.deleteTemplate(c);
        cm.deleteCorrTemplate(ct);
        assertEquals(0, count("CHARTCORR"));
        assertEquals(List.of(), cm.getCorrTemplates(CorrelationType.EVENT, null, true));
    }

    @Test
    void aNameInUseIsRefusedForEveryKindOfTemplate() throws Exception {
        block(BlockType.WELL, "Same", 0);
        chart("Same", 0, block(BlockType.WELL, "B", 0));
        cm.addCorrTemplate(CorrelationType.EVENT, "Same", null, 0);
        // A WELL block name clashes regardless of case, even from project 5, while the same name
        // is still free for a SCHEME block.
        assertFalse(cm.checkNewTemplateName("SAME", BlockType.WELL, 5));
        assertTrue(cm.checkNewTemplateName("Same", BlockType.SCHEME, 0));
        // Each kind's add refuses a lower-case repeat of a taken name.
        assertThrows(InvalidFieldException.class, () -> block(BlockType.WELL, "same", 0));
        assertThrows(InvalidFieldException.class, () -> chart("same", 5, cm.getBlockTemplate(1)));
        assertThrows(InvalidFieldException.class, () -> cm.addCorrTemplate(CorrelationType.EVENT, "same", null, 0));
        // Only the first chart was stored, and the refused one left no row.
        assertEquals(1, count("CHART"));
    }

    @Test
    void copyTemplateCopiesMembersButNotIntoAProjectItsPanelsDoNotBelongTo() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 5, panel(PanelType.SCALE, "Scale", 5));
        ChartTemplate c = chart("C", 5, wb, 0, 77);
        // copyTemplate returns the stored copy. The chart copy takes both block occurrences, the
        // template well block and well 77.
        BlockTemplate bCopy = (BlockTemplate) cm.copyTemplate(wb, "WB copy", null, 5);
        ChartTemplate cCopy = (ChartTemplate) cm.copyTemplate(c, "C copy", "copied", 5);
        assertEquals(wb.getPanels(), bCopy.getPanels());
        assertEquals(2, count("CHTMBR WHERE chart_id=" + cCopy.getID()));
        assertEquals("copied", new ChartManager(db).getChartTemplate(cCopy.getID()).getComments());
        // Refused because wb's panel belongs to project 5, so a copy in project 6 could not use
        // it.
        assertThrows(InvalidFieldException.class, () -> cm.copyTemplate(wb, "WB 6", null, 6));
    }

    // ---- H, I: saving a chart's changes, per-well child blocks

    @Test
    void updateChartTemplateSavesAWellsChangedPanelInAChildBlock() throws Exception {
        PanelTemplate blank = panel(PanelType.BLANK, "Blank", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, panel(PanelType.SCALE, "Scale", 0), blank);
        ChartTemplate ct = chart("C", 0, wb, 77);
        // The chart object is built from the stored template and loaded with data before its block
        // is edited.
        Chart chart = new Chart(ct);
        chart.updateFromTemplate(db);
        ChartBlock block = (ChartBlock) chart.getBlocks().get(0);
        edit(block, 33f);
        // The edit is stored in a child block of wb for well 77, with a hidden local panel in slot
        // 1, and the chart's block now points at that child.
        cm.updateChartTemplate(chart);
        BlockTemplateChild child = wb.getChild(77);
        int local = child.getPanels().get(1).getPanelID();
        assertSame(child, block.getTemplate());
        assertEquals(1, count("CHTPANL WHERE isvisible='N' AND panel_id=" + local));
        assertEquals(1, count("CHTBLOCK WHERE parent_id=" + wb.getID() + " AND well_id=77"));
        edit(block, 44f);
        cm.updateChartTemplate(chart);
        // A second edit rewrites the same local panel instead of making another, and wb keeps
        // blank.
        assertEquals(local, child.getPanels().get(1).getPanelID());
        assertTrue(new ChartManager(db).getPanelTemplate(local).getProperties().getPropertiesString().startsWith("44"));
        assertEquals(blank.getID(), wb.getPanels().get(1).getPanelID());
    }

    @Test
    void updateChartTemplateGivesTheTemplateBlockALocalPanelAndDropsTheTabsOnceItIsRemoved() throws Exception {
        PanelTemplate blank = panel(PanelType.BLANK, "Blank", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, panel(PanelType.SCALE, "Scale", 0), blank);
        ChartTemplate ct = chart("C", 0, wb, 0, 77);
        // A tab of user 1 on well 77 for this chart, which must go once the template well block is
        // removed.
        sql("INSERT INTO CHTPREF_CHT VALUES (1,77," + ct.getID() + ")");
        Chart chart = new Chart(ct);
        chart.updateFromTemplate(db);
        ChartBlock block = (ChartBlock) chart.getBlocks().get(0);
        // The first block is the template well block (well 0), so the edit lands in wb itself.
        // Slot 1 becomes a hidden local panel, and blank stays visible and untouched.
        edit(block, 55f);
        cm.updateChartTemplate(chart);
        int local = wb.getPanels().get(1).getPanelID();
        assertEquals(List.of(local), ids("SELECT panel_id FROM CHTPANL WHERE isvisible='N' AND prop LIKE '55%'"));
        assertEquals(List.of(local), ids("SELECT panel_id FROM CHTBLOCKMBR WHERE panel_no=1"));
        assertEquals(1, count("CHTPANL WHERE isvisible='Y' AND panel_id=" + blank.getID()));
        edit(block, 66f);
        cm.updateChartTemplate(chart);
        // Editing again updates that same local panel.
        assertEquals(List.of(local), ids("SELECT panel_id FROM CHTPANL WHERE isvisible='N' AND prop LIKE '66%'"));
        chart.removeBlock(block);
        cm.updateChartTemplate(chart);
        // After the removal the chart's tab is gone and only the well 77 occurrence remains.
        assertEquals(List.of(0, 1), List.of(count("CHTPREF_CHT"), count("CHTMBR")));
        assertTrue(events.contains("templateWellBlockRemovedFromChart[" + ct.getID() + "]"), events.toString());
    }

    /**
     * Sets property 0 of the block's second panel to width on the result of copy(), sets that back
     * on the panel and flags the block as locally changed.
     */
    private static void edit(ChartBlock block, float width) {
        SBPanel p = block.getPanels().get(1);
        PanelProperties changed = p.getProperties().copy();
        changed.setProperty(0, width);
        p.setProperties(changed);
        block.setLocalChanges(true);
    }

    @Test
    void childBlocksAreResetDeletedWhenRedundantOrDeletedOutright() throws Exception {
        PanelTemplate scale = panel(PanelType.SCALE, "Scale", 0), blank = panel(PanelType.BLANK, "Blank", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, scale, blank);
        for (int well : new int[] {77, 88, 99}) { // 77 and 88 swap the panels, 99 keeps them
            // Children are built by hand with id 0 and stored in turn, 77 first. The parent lookup
            // below relies on 77's child getting the id after wb's.
            BlockTemplateChild child = new BlockTemplateChild(cm, 0, wb.getID(), well, BlockType.WELL, "WB", null, 0, null, 0);
            child.addPanel(new PanelOcc((well == 99 ? scale : blank).getID()));
            child.addPanel(new PanelOcc((well == 99 ? blank : scale).getID()));
            child.store(db);
            wb.addChild(child);
        }
        String childPanels = "SELECT panel_id FROM CHTBLOCKMBR m, CHTBLOCK b WHERE m.block_id=b.block_id AND well_id=";
        assertSame(wb, cm.getParentBlockTemplate(wb.getID() + 1));
        // Resetting slot 1 of 77's child to the parent's panel gives [blank, blank]. Resetting
        // slot 0 as well makes it match wb, and the child is deleted.
        cm.resetBlockChildPanel(wb, 77, 1);
        assertEquals(List.of(blank.getID(), blank.getID()), ids(childPanels + "77 ORDER BY panel_no"));
        cm.resetBlockChildPanel(wb, 77, 0);
        assertEquals(List.of(), ids(childPanels + 77));
        assertNull(wb.getChild(77));
        // 99's child, which has the same panels as wb, is removed as redundant, while 88's child,
        // which differs, stays.
        cm.deleteRedundantBlockChildren(wb);
        assertEquals(List.of(88), ids("SELECT well_id FROM CHTBLOCK WHERE parent_id=" + wb.getID()));
        assertEquals(List.of(wb.getID()), cm.searchBlockTemplateChildren(88));
        // The last child goes with its member rows. The event logged for 77's child carries false.
        cm.deleteBlockChild(wb, 88);
        assertEquals(0, count("CHTBLOCK WHERE parent_id IS NOT NULL") + count("CHTBLOCKMBR WHERE block_id<>" + wb.getID()));
        assertTrue(events.contains("blockWillBeDeleted[" + (wb.getID() + 1) + ", false]"), events.toString());
    }

    // ---- J, K: deleting and merging

    @Test
    void aBlockUsedByAChartIsKeptThenDeletedWithItsTabsOnceTheChartIsGone() throws Exception {
        PanelTemplate blank = panel(PanelType.BLANK, "Blank", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, blank);
        ChartTemplate c = chart("C", 0, wb, 77);
        sql("INSERT INTO CHTPREF_BLK VALUES (1,77," + wb.getID() + ",null)");
        // Refused while chart C uses wb, and the message counts the charts.
        SBException e = assertThrows(SBException.class, () -> cm.deleteTemplate(wb));
        assertEquals("Can't delete 'WB': block is used in 1 charts", e.getMessage());
        // The panel is refused too while wb holds it.
        assertThrows(SBException.class, () -> cm.deletePanelTemplate(blank.getID()));
        cm.deleteTemplate(c);
        // With the chart gone, wb can be deleted with its member rows and the tab on it, and then
        // the panel can go.
        cm.deleteTemplate(wb);
        assertEquals(0, count("CHTBLOCK") + count("CHTBLOCKMBR") + count("CHTPREF_BLK") + count("CHART"));
        cm.deletePanelTemplate(blank.getID());
        assertEquals(0, count("CHTPANL"));
        // The last three events come in deletion order.
        assertEquals(List.of("chartWillBeDeleted[" + c.getID() + "]", "blockWillBeDeleted[" + wb.getID() + ", false]",
            "panelTemplateWillBeDeleted[" + blank.getID() + "]"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    void deleteOrphanedInvisiblePanelsKeepsNewOnesAndThoseInBlocks() throws Exception {
        PanelTemplate old = cm.addPanelTemplate(PanelType.BLANK, null, "Local", 0, null, null, false);
        PanelTemplate used = cm.addPanelTemplate(PanelType.BLANK, null, "Local", 0, null, null, false);
        PanelTemplate recent = cm.addPanelTemplate(PanelType.BLANK, null, "Local", 0, null, null, false);
        block(BlockType.WELL, "WB", 0, used);
        // All but recent are backdated two days, so only old is both past the age limit and
        // outside every block.
        sql("UPDATE CHTPANL SET created=DATEADD('DAY', -2, CURRENT_TIMESTAMP) WHERE panel_id<>" + recent.getID());
        cm.deleteOrphanedInvisiblePanels();
        assertEquals(List.of(used.getID(), recent.getID()), ids("SELECT panel_id FROM CHTPANL ORDER BY 1"));
        assertEquals(List.of("panelTemplateWillBeDeleted[" + old.getID() + "]"), events.subList(events.size() - 1, events.size()));
    }

    @Test
    void aUserWithoutTheKeyMayNotDeleteButTheKeyHolderMay() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0);
        // acm=1 restricts the block, and the ACL row gives its key to user 2, BOB.
        sql("UPDATE CHTBLOCK SET acm=1", "INSERT INTO CHTBLOCK_ACL VALUES (" + wb.getID() + ",2)");
        // Each user is a separate SBdb connection on the same URL under that login.
        ChartManager eve = new ChartManager(new SBdb(url, "EVE"));
        assertThrows(SBPermissionException.class, () -> eve.deleteTemplate(eve.getBlockTemplate(wb.getID())));
        assertEquals(1, count("CHTBLOCK"));
        ChartManager bob = new ChartManager(new SBdb(url, "BOB"));
        bob.deleteTemplate(bob.getBlockTemplate(wb.getID()));
        assertEquals(0, count("CHTBLOCK"));
        ChartManager reader = new ChartManager(new SBdb(url, "READ"));
        // READ may not even add a template.
        assertThrows(SBPermissionException.class, () -> reader.addPanelTemplate(PanelType.BLANK, "R", null, 0, null, null, true));
    }

    @Test
    void mergePanelsPointsTheBlocksAtTheTargetAndDeletesTheOthers() throws Exception {
        PanelTemplate a = panel(PanelType.BLANK, "A", 0), b = panel(PanelType.BLANK, "B", 0), target = panel(PanelType.BLANK, "T", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, a, b);
        // The target is among the merged templates and survives. Both of wb's slots are repointed
        // at it in memory and in CHTBLOCKMBR, and A and B are deleted.
        cm.mergePanels(List.of(a, b, target), target);
        assertEquals(List.of(target.getID(), target.getID()), wb.getPanels().stream().map(PanelOcc::getPanelID).toList());
        assertEquals(2, count("CHTBLOCKMBR WHERE panel_id=" + target.getID()));
        assertEquals(1, count("CHTPANL"));
        PanelTemplate scale = panel(PanelType.SCALE, "S", 0);
        // A SCALE template cannot be merged with a BLANK one.
        assertThrows(IllegalArgumentException.class, () -> cm.mergePanels(List.of(scale, target), target));
    }

    // ---- L, N: taxa, events and correlation lines

    private void taxaAndEvents() throws SQLException {
        // Taxa 10 and 11 sit in genus 1 under category FB. Events 1 and 3 belong to taxon 10 and
        // event 2 to taxon 11, and events 1 and 2 share a name.
        sql("INSERT INTO CATEGORY VALUES ('FB','Benthics','M','0,0,255')", "INSERT INTO GENUS VALUES (1,'Genus',null,null)",
            "INSERT INTO TAXON VALUES (10,1,'alpha',null,'FB',null),(11,1,'beta',null,'FB',null)",
            "INSERT INTO EVENTDIC VALUES (1,10,'Ev A','A','FB'),(2,11,'Ev A','A2','FB'),(3,10,'Ev B','B','FB')");
    }

    private static List<String> lines(CorrelationTemplate t) {
        // Lines as datum strings, sorted so that comparisons ignore load order.
        return t.getLineList().stream().map(CorrelationLine::getDatumString).sorted().toList();
    }

    @Test
    void mergeTaxaMovesPanelsAndEventLinesInTheDatabaseThenInMemory() throws Exception {
        taxaAndEvents();
        PanelTaxonOcc occ = new PanelTaxonOcc(PanelTaxonType.TAXON, false, null, null, false);
        occ.specID(10, db);
        // A MICRO panel whose inner panel filters on taxon 10.
        int micro = cm.addPanelTemplate(PanelType.MICRO, "Micro", null, 0,
            new PanelPropertiesBuilder(PanelType.MICRO, null).innerPanel(occ).build(db, cm.getShapeStoreService()), null, true).getID();
        int ev = cm.addCorrTemplate(CorrelationType.EVENT, "Ev", null, 0).getID();
        // Event lines: 1 TOP, 2 TOP, 3 BASE.
        sql("INSERT INTO CHTLN_EV VALUES (" + ev + ",1,'TOP'),(" + ev + ",2,'TOP'),(" + ev + ",3,'BASE')");
        ChartManager fresh = new ChartManager(db);
        PanelTaxonGroupProperties p = (PanelTaxonGroupProperties) fresh.getPanelTemplate(micro).getProperties();
        CorrelationTemplate t = fresh.getCorrTemplate(ev);
        // The first call, with no earlier result, changes only the database. The panel member
        // moves to taxon 11 and event 1's line goes, leaving events 2 and 3, while the loaded
        // panel and template still show 10 and three lines.
        ChartManager.TaxonMerge m = fresh.mergeTaxa(db.getTaxon(10), db.getTaxon(11), null);
        db.commit();
        assertEquals(List.of(11), ids("SELECT spec_id FROM CHTPANLMBR"));
        assertEquals(List.of(2, 3), ids("SELECT ev_id FROM CHTLN_EV ORDER BY 1"));
        assertEquals(List.of(10, 3), List.of(p.getInnerPanels().get(0).getFilterSpec().getSpecID(), t.getLineList().size()));
        // Passing the returned merge applies it to the loaded objects: the filter names 11 and the
        // lines become E2:TOP and E3:BASE.
        fresh.mergeTaxa(db.getTaxon(10), db.getTaxon(11), m);
        assertEquals(11, p.getInnerPanels().get(0).getFilterSpec().getSpecID());
        assertEquals(List.of("E2:TOP", "E3:BASE"), lines(t));
    }

    @Test
    void eventMergesAndUnloadsChangeTheLoadedLinesOnly() throws Exception {
        taxaAndEvents();
        CorrelationTemplate ev = cm.addCorrTemplate(CorrelationType.EVENT, "Ev", null, 0);
        sql("INSERT INTO CHTLN_EV VALUES (" + ev.getID() + ",1,'TOP'),(" + ev.getID() + ",3,'BASE')");
        ChartManager fresh = new ChartManager(db);
        CorrelationTemplate t = fresh.getCorrTemplate(ev.getID());
        // Merging event 1 into 2 and unloading event 3 change only the loaded template. CHTLN_EV
        // still holds the rows for events 1 and 3.
        fresh.mergeEventCorrelationLines(db.getSBEvent(1), db.getSBEvent(2));
        assertEquals(List.of("E2:TOP", "E3:BASE"), lines(t));
        fresh.unloadEventCorrelationLines(db.getSBEvent(3));
        assertEquals(List.of("E2:TOP"), lines(t));
        assertEquals(2, count("CHTLN_EV WHERE ev_id IN (1,3)"));
    }

    @Test
    void correlationLinesOfDeletedUnitsAndSurfacesGo() throws Exception {
        schemes();
        ChartManager fresh = new ChartManager(db);
        CorrelationTemplate ch = fresh.getCorrTemplate(1), su = fresh.getCorrTemplate(2);
        // The database step deletes unit 200's line, but the loaded template keeps both lines
        // until the model step runs after the commit.
        ModelProcess p = fresh.deleteCorrelationLinesLinkedToUnits(List.of(db.getIGDScheme(20).findUnitBase(200)));
        p.doDatabaseProcess();
        db.commit();
        assertEquals(List.of("U200:TOP", "U201:BASE"), lines(ch));
        p.doModelProcess();
        assertEquals(List.of("U201:BASE"), lines(ch));
        // The surface's process runs in the same order, and it empties the loaded surface
        // template.
        ModelProcess q = fresh.deleteCorrelationLinesLinkedToSurfaces(List.of(db.getSurface(1)));
        q.doDatabaseProcess();
        db.commit();
        q.doModelProcess();
        assertEquals(List.of(), lines(su));
        assertEquals(List.of(1, 0), List.of(count("CHTLN_UNIT"), count("CHTLN_SURFACE")));
    }

    // ---- M: where used

    /** Scheme 20 (units 200, 201; surface 1), environment scheme 30, composite standard 40;
     * correlation templates 1 (units) and 2 (surface, project 5). */
    private void schemes() throws Exception {
        sql("INSERT INTO IGD_SCHEME VALUES (20,'Chrono',3,null)",
            "INSERT INTO IGD_DICT VALUES (200,20,'Unit A','UA',1,'255,0,0',1.0,2.0),(201,20,'Unit B','UB',1,'0,255,0',2.0,3.0)",
            "INSERT INTO SURFACE VALUES (1,20,'S1','MFS',5.0)", "INSERT INTO ENVSCH VALUES (30,'Env')",
            "INSERT INTO CMPSTD VALUES (40,'Std',null)");
        cm.addCorrTemplate(CorrelationType.CHRONO, "Units", null, 0);
        cm.addCorrTemplate(CorrelationType.SURFACE, "Surfaces", null, 5);
        sql("INSERT INTO CHTLN_UNIT VALUES (1,200,'TOP'),(1,201,'BASE')", "INSERT INTO CHTLN_SURFACE VALUES (2,1)");
    }

    private static List<String> occs(List<ChartManager.ChartOcc> occs) {
        // Each usage as type/what/where, e.g. "CHRONO/Units/correlation template".
        return occs.stream().map(o -> o.type + "/" + o.what + "/" + o.where).toList();
    }

    @Test
    void schemesAndStandardsInUseAreReportedAndKept() throws Exception {
        schemes();
        PanelTemplate p = panel(PanelType.BLANK, "Uses all", 0);
        // Every panel row, here only p, now refers to scheme 20, environment scheme 30 and
        // standard 40.
        sql("UPDATE CHTPANL SET sch_id=20,envsch_id=30,std_id=40");
        // The deletion check is false for the scheme in use and true for the unused id 21.
        assertFalse(ChartManager.checkDeleteIGDScheme(db, 20));
        assertTrue(ChartManager.checkDeleteIGDScheme(db, 21));
        // The correlation template in project 5 is reported with "(P5)" after its place.
        assertEquals(List.of("Blank/Uses all/panel template", "CHRONO/Units/correlation template",
            "SURFACE/Surfaces/correlation template (P5)"), occs(cm.getIGDSchemeUsages(20)));
        assertEquals(List.of(p), cm.getEnvSchemeUsages(30).stream().map(o -> o.what).toList());
        assertFalse(ChartManager.checkDeleteCmpStd(db, 40));
        assertEquals(List.of("Blank/Uses all/panel template"), occs(cm.getCmpStdUsages(40)));
        assertEquals(List.of("CHRONO/Units/correlation template"),
            occs(cm.getIGDUnitUsages(List.of(db.getIGDScheme(20).findUnitBase(201)))));
        assertEquals(List.of("SURFACE/Surfaces/correlation template (P5)"), occs(cm.getSurfaceUsages(List.of(db.getSurface(1)))));
    }

    @Test
    void taxonGroupsAndSetsInUseAreReportedAndKept() throws Exception {
        PanelTemplate p = panel(PanelType.BLANK, "P6", 6);
        // Group set 7 holds group 2. p uses set 7, and its inner panel highlights group 1.
        sql("INSERT INTO TXGROUP (grp_id, name) VALUES (1,'G1'),(2,'G2'),(3,'G3')", "INSERT INTO TXGROUPSET VALUES (7,'Set',false,null)",
            "INSERT INTO SETMBR VALUES (7,2,1)", "UPDATE CHTPANL SET grpset_id=7",
            "INSERT INTO CHTPANLMBR (panel_id,panel_no,type,prop,highlight_grp_id) VALUES (" + p.getID() + ",0,'TAXON','',1)");
        // Group 1, highlighted by p, may not be deleted. Group 2 may, though set 7 contains it.
        assertEquals(List.of(false, true), List.of(cm.checkDeleteTxGroup(1), cm.checkDeleteTxGroup(2)));
        assertEquals(List.of(p), cm.getTxGroupPanels(1));
        // Moving group 1 or set 7 to project 5 is refused because p is in project 6. Moving them
        // to project 6 is allowed.
        assertEquals(List.of(false, true), List.of(cm.checkTxGroupProjChange(1, 5), cm.checkTxGroupProjChange(1, 6)));
        assertFalse(cm.checkDeleteTxGroupSet(7));
        assertEquals(List.of(p), cm.getTxGroupSetPanels(7));
        assertEquals(List.of(false, true), List.of(cm.checkTxGroupSetProjChange(7, 5), cm.checkTxGroupSetProjChange(7, 6)));
        // Only G3 is used by no panel, either directly or through a set.
        assertEquals(List.of("G3"), cm.getTxGroupsNotInCharts().stream().map(Object::toString).toList());
    }

    @Test
    void wellListsAndProjectsUsedByChartsAreKept() throws Exception {
        sql("INSERT INTO WELLIST VALUES (3,'L3',5),(4,'L4',6)");
        BlockTemplateParent pb = block(BlockType.PROJECT, "PB", 0);
        ChartTemplate c = newChart("Listed", 0, 3);
        // The chart and its project block occurrence both use well list 3, which belongs to
        // project 5.
        c.addOcc(new ChartTemplate.BlockOcc(pb.getID(), 0, 3, 0, null, null));
        cm.addChartTemplate(c);
        // Each refusal gives a fixed header, then the charts' names one per line.
        assertEquals("Well list is linked to these charts:\nListed",
            assertThrows(InvalidFieldException.class, () -> cm.checkWellListDelete(3)).getMessage());
        assertEquals("Project's well lists are linked to blocks in these charts:\nListed",
            assertThrows(InvalidFieldException.class, () -> cm.checkProjectDelete(5)).getMessage());
        cm.checkWellListDelete(4);
        cm.checkProjectDelete(6);
        assertEquals(List.of(1, 0), List.of(cm.getnElements("CHART", "chart_id", 0), cm.getnElements("CHART", "chart_id", 5)));
    }

    @Test
    void getCanWriteNamesTheChartsMembersTheUserMayChange() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0), open = block(BlockType.WELL, "Open", 0);
        ChartTemplate c = newChart("C", 0, 0);
        c.addOcc(new ChartTemplate.BlockOcc(wb.getID(), 77, 0, 0, null, null));
        c.addOcc(new ChartTemplate.BlockOcc(open.getID(), 88, 0, 0, null, null));
        c.addOcc(occ(cm.addCorrTemplate(CorrelationType.EVENT, "Corr", null, 0)));
        cm.addChartTemplate(c);
        // Lists the blocks and correlation templates the user may change, comma-separated in
        // occurrence order. The default connection may change all three.
        assertEquals("WB, Open, Corr", cm.getCanWrite(c));
        // After WB is restricted with no ACL row, EVE may change only Open and Corr.
        sql("UPDATE CHTBLOCK SET acm=1 WHERE block_id=" + wb.getID());
        SBdb eveDb = new SBdb(url, "EVE");
        ChartManager eve = new ChartManager(eveDb);
        assertEquals("Open, Corr", eve.getCanWrite(eve.getLoadChartTemplate(c.getID())));
    }

    // ---- O, P: wells and tabs

    @Test
    void deleteWellDropsItsBlocksChildrenAndTheChartsLeftEmpty() throws Exception {
        PanelTemplate blank = panel(PanelType.BLANK, "Blank", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, blank);
        ChartTemplate only = chart("Only 88", 0, wb, 88), both = chart("Both", 0, wb, 77, 88);
        // A child block of wb for well 88, besides the charts' occurrences.
        BlockTemplateChild child = new BlockTemplateChild(cm, 0, wb.getID(), 88, BlockType.WELL, "WB", null, 0, null, 0);
        child.store(db);
        wb.addChild(child);
        // Listeners are told first, and deleteWell then returns its counts.
        cm.fireWellWillBeDeleted(88);
        assertEquals(Arrays.toString(new int[] {2, 1, 1}), Arrays.toString(cm.deleteWell(88, null)));
        // The chart holding only well 88 is deleted, Both keeps its well 77 member, and the child
        // block is gone.
        assertEquals(List.of(0, 1, 0), List.of(count("CHART WHERE chart_id=" + only.getID()),
            count("CHTMBR WHERE chart_id=" + both.getID()), count("CHTBLOCK WHERE parent_id IS NOT NULL")));
        assertTrue(events.containsAll(List.of("wellWillBeDeleted[88]", "chartWillBeDeleted[" + only.getID() + "]",
            "blockWillBeDeleted[" + child.getID() + ", false]")), events.toString());
    }

    @Test
    void tabsShowWhoHasATemplateOpenAndGoWithTheWellsProject() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 5), sb = block(BlockType.SCHEME, "SB", 0);
        ChartTemplate c = chart("C", 5, wb, 77);
        // Tabs: user 1 and user 2 on chart C for wells 77 and 88, user 1 on wb for well 77, and
        // user 2 on the scheme block sb.
        sql("INSERT INTO CHTPREF_CHT VALUES (1,77," + c.getID() + "),(2,88," + c.getID() + ")",
            "INSERT INTO CHTPREF_BLK VALUES (1,77," + wb.getID() + ",null)",
            "INSERT INTO CHTPREF_SCH VALUES (2," + sb.getID() + ",20,'INTS')");
        // Each tab is given as a place name plus the login of the user holding it.
        assertEquals("[[W77, ADMIN], [W88, BOB]]", Arrays.deepToString(cm.getTabs(c).toArray()));
        assertEquals("[[Schemes & Interpreations, BOB]]", Arrays.deepToString(cm.getTabs(sb).toArray()));
        assertEquals(List.of(new Point(2, 2), new Point(1, 0)), List.of(cm.isChartOpen(c), cm.isChartOpen(sb)));
        // Tabs on well 77 in templates of project 5: wb's and C's.
        assertEquals("[[WB, ADMIN], [C, ADMIN]]", Arrays.deepToString(cm.getTabs(77, 5).toArray()));
        // Both are deleted, leaving the chart tab for well 88, and the listeners hear that 77
        // leaves project 5.
        assertEquals(2, cm.deleteTabs(77, 5));
        assertEquals(List.of(0, 1), List.of(count("CHTPREF_BLK"), count("CHTPREF_CHT")));
        assertEquals("wellWillbeRemovedFromProject[77, 5]", events.get(events.size() - 1));
    }

    // ---- Q: project deletion

    /** Project 5: a panel in a block in a chart (with a tag) that also uses a correlation template. */
    private ChartTemplate project5() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB5", 5, panel(PanelType.BLANK, "Blank5", 5));
        ChartTemplate c = newChart("C5", 5, 0);
        c.addOcc(new ChartTemplate.BlockOcc(wb.getID(), 77, 0, 0, null, null));
        c.addOcc(occ(cm.addCorrTemplate(CorrelationType.EVENT, "Corr5", null, 5)));
        c.getTagTemplates().add(new ChartTagTemplate(0, 0, "tag"));
        cm.addChartTemplate(c);
        return c;
    }

    @Test
    void deleteProjectDeletesItsTemplatesWithAllTheirRows() throws Exception {
        ChartTemplate c = project5();
        // Database step with every kind deleted, a commit, then the model step drops the loaded
        // templates.
        cm.deleteProjectDB(5, true, true, true, true);
        db.commit();
        cm.deleteProjectModel(5, true, true, true, true);
        for (String table : new String[] {"CHTPANL", "CHTBLOCK", "CHART", "CHARTCORR", "CHTBLOCKMBR", "CHTMBR", "CHTCORROCC", "CHTTAG"}) {
            assertEquals(0, count(table), table);
        }
        assertEquals(List.of(), cm.getPanels(PanelType.BLANK, 5, true));
        assertTrue(events.containsAll(List.of("chartWillBeDeleted[" + c.getID() + "]",
            "blockWillBeDeleted[" + c.getBlocks().get(0).getBlockID() + ", false]")), events.toString());
    }

    @Test
    void deleteProjectRefusesTemplatesThatKeptOnesStillUseOrMakesThemGlobal() throws Exception {
        ChartTemplate c = project5();
        // As the messages show, the flags go panels, blocks, charts, correlations. Deleting one
        // kind while keeping a kind that uses it is refused.
        assertEquals("Can't delete panels which occur in blocks", assertThrows(InvalidFieldException.class,
            () -> cm.deleteProjectDB(5, true, false, null, null)).getMessage());
        assertEquals("Can't delete blocks which occur in charts", assertThrows(InvalidFieldException.class,
            () -> cm.deleteProjectDB(5, null, true, false, null)).getMessage());
        assertEquals("Can't delete correlations which occur in charts", assertThrows(InvalidFieldException.class,
            () -> cm.deleteProjectDB(5, null, null, false, true)).getMessage());
        // Keeping everything moves the four templates out of the project instead: proj_id becomes
        // NULL in the database and 0 in the loaded chart.
        cm.deleteProjectDB(5, false, false, false, false);
        db.commit();
        cm.deleteProjectModel(5, false, false, false, false);
        assertEquals(4, count("CHTPANL WHERE proj_id IS NULL") + count("CHTBLOCK WHERE proj_id IS NULL")
            + count("CHART WHERE proj_id IS NULL") + count("CHARTCORR WHERE proj_id IS NULL"));
        assertEquals(0, c.getProjID());
    }

    @Test
    void projectElementsKeyedToOthersAreListedForAnOrdinaryUser() throws Exception {
        project5();
        // Panels are keyed to user 2 (Bob) and charts to user 3 (Eve).
        sql("UPDATE CHTPANL SET acm=1", "INSERT INTO CHTPANL_ACL VALUES (1,2)", "UPDATE CHART SET acm=1",
            "INSERT INTO CHART_ACL VALUES (1,3)");
        List<String> elements = new ArrayList<>();
        // The default connection meets no read-only element. Eve does, and only the panel is
        // listed, with its key holder's name.
        assertFalse(cm.getProjectReadOnlyElements(5, elements, true, true, true, true));
        assertTrue(new ChartManager(new SBdb(url, "EVE")).getProjectReadOnlyElements(5, elements, true, true, true, true));
        assertEquals(List.of("PANEL TEMPLATE: Blank5 Keyholder: Bob"), elements);
    }

    // ---- R, E: other connections' changes, recent templates

    @Test
    void refreshPicksUpAnotherConnectionsChanges() throws Exception {
        PanelTemplate scale = panel(PanelType.SCALE, "Scale", 0);
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0, scale);
        ChartTemplate c = chart("C", 0, wb, 77, 88);
        CorrelationTemplate ct = cm.addCorrTemplate(CorrelationType.SURFACE, "Surf", null, 0);
        // Loading the block and correlation lists first gives refresh loaded lists to update.
        cm.getBlocks(BlockType.WELL, null, true);
        cm.getCorrTemplates(CorrelationType.SURFACE, null, true);
        SBdb bobDb = new SBdb(url, "BOB");
        ChartManager bob = new ChartManager(bobDb);
        // A short pause so Bob's changes are stamped later than cm's loads.
        Thread.sleep(5);
        ChartTemplate bc = bob.getLoadChartTemplate(c.getID());
        // Bob keeps only the chart's first block.
        bc.update(bobDb, bc.getBlocks().subList(0, 1), bc.getCorrOccs(), bc.getCorrStdOccs(), bc.getTagTemplates(), "12|", null, null, 0);
        bob.deleteCorrTemplate(bob.getCorrTemplate(ct.getID()));
        PanelTemplate bs = bob.getPanelTemplate(scale.getID());
        PanelProperties wide = bs.getProperties().copy();
        wide.setProperty(0, 22f);
        bs.setEditableProp(wide);
        bs.update(bobDb);
        block(BlockType.WELL, "Other", 0);
        BlockTemplateParent nb = TemplateFactory.newBlockTemplateFromResults(bob, 0, BlockType.WELL, "New", null, 0, null, 0);
        bob.addBlockTemplate(nb);
        cm.refresh();
        // After refresh, cm's own chart object has Bob's single block and modifier 2, Bob's id.
        // The scale carries Bob's width, the deleted template is gone, and both new blocks are
        // listed.
        assertEquals(List.of(1, 2), List.of(c.getBlocks().size(), c.getModifier()));
        assertEquals(wide.getPropertiesString(), scale.getProperties().getPropertiesString());
        assertEquals(List.of(), cm.getCorrTemplates(CorrelationType.SURFACE, null, true));
        assertEquals(List.of("New", "Other", "WB"), names(cm.getBlocks(BlockType.WELL, null, true)).stream().sorted().toList());
        // Bob's deletion reaches cm at the next refresh. Its event carries true, where deletions
        // made through cm carry false.
        bob.deleteTemplate(bob.getBlockTemplate(nb.getID()));
        cm.refresh();
        assertEquals(2, cm.getBlocks(BlockType.WELL, null, true).size());
        assertTrue(events.contains("blockWillBeDeleted[" + nb.getID() + ", true]"), events.toString());
    }

    @Test
    void recentTemplatesAreTheUsersLatestChartsAndBlocks() throws Exception {
        BlockTemplateParent wb = block(BlockType.WELL, "WB", 0);
        // The pause orders the chart after the block.
        Thread.sleep(5);
        ChartTemplate c = chart("C", 0, wb, 77);
        SBdb bobDb = new SBdb(url, "BOB");
        // Bob's block, stored by another user, must not count among cm's recent templates.
        TemplateFactory.newBlockTemplateFromResults(new ChartManager(bobDb), 0, BlockType.WELL, "Bob's", null, 0, null, 0).store(bobDb);
        // Asking for three gives the chart, then the block, then null for the empty slot.
        ChartTemplateBase[] recent = cm.getRecentTemplates(3);
        assertEquals(Arrays.asList(c, wb, null), Arrays.asList(recent));
        assertEquals(1, c.getBlocks().size());
    }

    // ---- Y: repairing shared local panels

    @Test
    void repairLocalPanelsWithoutADisplayRollsBackTheRelink() throws Exception {
        // Runs only when there is no display.
        assumeTrue(GraphicsEnvironment.isHeadless());
        PanelTemplate local = cm.addPanelTemplate(PanelType.BLANK, null, "Local", 0, null, null, false);
        PanelTemplate other = cm.addPanelTemplate(PanelType.BLANK, null, "Other", 0, null, null, false);
        // Both blocks share the same two invisible panels.
        block(BlockType.WELL, "A", 0, local, other);
        block(BlockType.WELL, "B", 0, local, other);
        // The repair leaves two invisible copies with B's comment, yet both blocks' member rows
        // still point at the original panels.
        ChartManager.repairLocalPanels(cm);
        assertEquals(2, count("CHTBLOCKMBR WHERE panel_id=" + local.getID()));
        assertEquals(2, count("CHTBLOCKMBR WHERE panel_id=" + other.getID()), "no relink is committed by the next panel's copy");
        assertEquals(2, count("CHTPANL WHERE isvisible='N' AND comments='Local to well block template [B]'"));
    }
}
