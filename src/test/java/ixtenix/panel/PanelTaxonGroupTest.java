/*
 * Tests that the taxon group panel of the chart drawn for Alpha-1 rebuilds its inner panels after
 * its properties change. A one-time setup loads the example database and turns caved occurrences
 * into contaminations. Each test then draws the chart, changes a copy of the group's properties,
 * sets that copy back, reloads the well block's data and checks the resulting panels or tracks.
 */
package ixtenix.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.stratadata.model3.taxon.Category;

import ixtenix.TestDb;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartManager;
import model3.SBdb;

/** The example's taxon group panel in Alpha-1, reloaded with new settings. */
class PanelTaxonGroupTest {

    /**
     * Shared by both tests and filled once by the static setup.
     */
    static SBdb db;

    @BeforeAll
    static void example() throws Exception {
        db = TestDb.example("taxongroup");
        // the caved Orbulina universa of Alpha-1 becomes a contamination
        db.getDatabase().createStatement().executeUpdate("UPDATE TAXONOCC SET situation='CN' WHERE situation='CV'");
        // Committed before any chart is drawn from this database.
        db.commit();
    }

    /** The taxon group panel of the chart drawn for Alpha-1, given a changed copy of its properties and its block's data reloaded. */
    static PanelTaxonGroup reloaded(Consumer<PanelTaxonGroupProperties> change) throws Exception {
        Chart chart = TestDb.chart(db, new ChartManager(db), TestDb.id(db, "CHART", "chart_id", "descr", "Well summary"), "Alpha-1");
        WellBlock block = (WellBlock) chart.getChartBlocks().stream().filter(WellBlock.class::isInstance).findFirst().orElseThrow();
        PanelTaxonGroup group = (PanelTaxonGroup) block.getPanels().stream().filter(PanelTaxonGroup.class::isInstance).findFirst().orElseThrow();
        // The change goes to a copy, which only takes effect once passed to setProperties.
        PanelTaxonGroupProperties props = (PanelTaxonGroupProperties) group.getProperties().copy();
        change.accept(props);
        group.setProperties(props);
        // Reloading the block's data rebuilds the inner panels from the new properties.
        block.setData(chart.getProperties());
        return group;
    }

    static PanelTaxonOcc taxonOcc(PanelTaxonGroupProperties props) {
        // The first inner panel of taxon type; orElseThrow fails the test if there is none.
        return props.getInnerPanels().stream().filter(o -> o.type == PanelTaxonType.TAXON).findFirst().orElseThrow();
    }

    @Test
    void aPanelBySituationCountsTheContaminationInATrackOfItsOwn() throws Exception {
        // Grouping taxa by situation splits the contamination from in-situ occurrences.
        PanelTaxonGroup group = reloaded(props -> ((PanelTaxonProperties) taxonOcc(props).getProperties()).group = PanelTaxonProperties.Group.SITU);
        PanelTaxon taxa = (PanelTaxon) group.getPanels().stream().filter(PanelTaxon.class::isInstance).findFirst().orElseThrow();
        assertEquals(List.of("In-situ", "Cn"), taxa.getTracks().stream().map(t -> t.name).toList()); // tracks with no count cleared
    }

    @Test
    void panelsForEachCategoryFollowTheNewCategoryFilter() throws Exception {
        PanelTaxonGroup group = reloaded(props -> {
            taxonOcc(props).forEach(PanelTaxonOcc.Filter.FOR_EACH_CAT);
            props.setProperty(PanelTaxonGroupProperties.PROP_FILTER,
                new PanelTaxonOcc.Filter(new Category[] {db.getCategoryService().findCategory("BF").get()}, true));
        });
        // Only the BF category passes the filter, so exactly one taxon panel is expected.
        assertEquals(List.of("BF"), group.getPanels().stream().filter(PanelTaxon.class::isInstance).map(p -> p.getFilterCat().getMnemonic()).toList());
    }
}
