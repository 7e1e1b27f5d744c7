/*
 * Builds one in-memory H2 database holding a well, its samples, an age model, events, zones, an
 * age curve and a composite standard, then checks that the model classes read them back and
 * interpolate correctly. fill() inserts and commits the rows once, before any test runs. The first
 * two tests reload interpretation 1 of well 1 through interp(). Age-model checks interpolate
 * between LOC_NODE rows, zone checks go through WellInterp and IGDScheme, and the standard check
 * maps composite units to ages through the AGECURVE points.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InterpTest {

    private static SBdb db;

    @BeforeAll
    static void fill() throws Exception {
        db = new SBdb("jdbc:h2:mem:interptest", null);
        try (Statement st = db.getDatabase().createStatement()) {
            // Nodes, curve points, events and intervals are inserted out of depth order, so the
            // expected values below only hold if loading sorts them.
            for (String sql : new String[] {"INSERT INTO WELLS (well_id, well_name, type, units) VALUES (1, 'Alpha 1', 'W', 'M')",
                "INSERT INTO SAMPLE VALUES (11, 1, 1000, 1000, 'CU', NULL), (12, 1, 1500, 1500, 'CU', NULL), (13, 1, 2000, 2000, 'CU', NULL)",
                "INSERT INTO INTERP VALUES (1, 'Final')",
                // age model: a disconformity at 1500 (20 -> 30 Ma, upper node unconformable) and a reversal 2000-2500
                "INSERT INTO LOC VALUES (1, 1, 0, '255,0,0', 1.5)",
                "INSERT INTO LOC_NODE VALUES (1, 1, 3000, 45, 0), (1, 1, 1500, 30, 0), (1, 1, 1000, 10, 0), (1, 1, 1500, 20, 4), "
                    + "(1, 1, 2000, 40, 0), (1, 1, 2500, 35, 0)",
                "INSERT INTO EVENTDIC VALUES (7, 100, 'Globigerina bulloides', 'GB', 'PF')",
                "INSERT INTO WELLEVENT (well_id, interp_id, ev_id, ev_type, sample_id, confidence) VALUES (1, 1, 7, 'BASE', 13, 1), "
                    + "(1, 1, 7, 'TOP', 11, 0)",
                "INSERT INTO IGD_SCHEME VALUES (5, 'Planktonic zones', 4, 'M')",
                "INSERT INTO IGD_DICT VALUES (51, 5, 'Zone A', 'A', 1, '0,255,0', 10, 20), (52, 5, 'Subzone A1', 'A1', 2, NULL, 10, 15)",
                "INSERT INTO IGD_INTERVAL (well_id, interp_id, igd_type, sch_id, top_sample_id, base_sample_id, upp_zone, low_zone, upp_inf, "
                    + "q_upp, top_bnd) VALUES (1, 1, 4, 5, 12, 13, 51, 0, NULL, FALSE, 4), (1, 1, 4, 5, 11, 12, 52, 0, 'A1 (local)', TRUE, 0)",
                "INSERT INTO AGECURVE VALUES (1, 'GTS')",
                "INSERT INTO AGECURVE_PT VALUES (1, 200, 150), (1, 0, 0), (1, 100, 50)",
                "INSERT INTO CMPSTD VALUES (3, 'Gulf standard', 1)",
                "INSERT INTO CMPSTD_EVENT (std_id, ev_id, ev_type, csu) VALUES (3, 7, 'BASE', 150), (3, 7, 'TOP', 50)"}) {
                st.executeUpdate(sql);
            }
        }
        db.commit();
    }

    /**
     * Callers receive wi only after loadInterp has filled it; the getters used by the tests are
     * not called on the result of getInterp alone.
     */
    private static WellInterp interp() throws Exception {
        Well w = db.getWell(1);
        WellInterp wi = w.getInterp(1);
        w.loadInterp(wi);
        return wi;
    }

    @Test
    void ageIsReadAcrossADisconformityAndAReversal() throws Exception {
        LOC loc = interp().getLOC();
        // 1250 lies halfway between nodes 1000 m/10 Ma and 1500 m/20 Ma, so 10 + 0.5 × 10 = 15.
        assertEquals(15, loc.getAge(1250, true), 1e-9);
        assertEquals(20, loc.getAge(1500, true), 1e-9); // the gap: younger age above, older below
        // The boolean picks the side of a depth shared by two nodes: true reads the upper node's
        // age, false the lower.
        assertEquals(30, loc.getAge(1500, false), 1e-9);
        // Between 2000 m/40 Ma and 2500 m/35 Ma: 40 − (250/500) × 5 = 37.5.
        assertEquals(37.5, loc.getAge(2250, true), 1e-9); // overturned: age decreases downwards
        LOC.Disconformity d = loc.getDisconformities()[0];
        assertArrayEquals(new double[] {20, 30}, d.getAges());
        assertEquals(1500, d.getDepth());
        assertTrue(d.getNormal());
        // The boundary code 4 comes from the flag on the upper 1500 m node, the only node with a
        // non-zero flag.
        assertEquals(4, d.getBnd());
        // The only span where age falls with depth is 2000–2500 m (40 to 35 Ma).
        assertArrayEquals(new double[][] {{2000, 2500}}, loc.getReversals());
        // 38 Ma is met three times: 1900 m, 2200 m (in the reversal) and 2650 m
        assertEquals(1900, loc.getDepth(38, null, null, true), 1e-9);
        // 35→45 Ma over 2500–3000 m reaches 38 at 2500 + 0.3 × 500 = 2650, the deepest hit that
        // false selects; true gives the shallowest, 1500 + 0.8 × 500 = 1900.
        assertEquals(2650, loc.getDepth(38, null, null, false), 1e-9);
        // The 2100–2600 window excludes 1900 and 2650 and leaves the reversal hit 2000 + 0.4 × 500
        // = 2200.
        assertEquals(2200, loc.getDepth(38, 2100.0, 2600.0, true), 1e-9);
        // 25 Ma falls inside the 20–30 Ma gap, which has no thickness, so the depth is the
        // disconformity's 1500.
        assertEquals(1500, loc.getDepth(25, null, null, true), 1e-9);
        // 500 m over 10 Ma between the 1000 m and 1500 m nodes gives 50.
        assertEquals(50, loc.getSedimentationRate(1250f), 1e-6);
    }

    @Test
    void eventsAndZonesAreLoadedTopDown() throws Exception {
        WellInterp wi = interp();
        List<WellEvent> events = wi.getEvents();
        // The TOP row sits at sample 11 (1000 m) and comes first although it was inserted after
        // the BASE row.
        assertEquals(EventType.TOP, events.get(0).getTypeObj());
        assertEquals(1000, events.get(0).getSample().getDepth());
        // Index 1 is the BASE row at sample 13, whose stored confidence code is 1.
        assertEquals(Confidence.PROBABLE, events.get(1).getConfidence());
        assertEquals("Globigerina bulloides", events.get(1).getEvent().getName());

        List<IGDIntervalZone> zones = wi.getIGDList(IGDInterval.BIO);
        // The interval over samples 11–12 (zone 52) is inserted second but lies shallower, so it
        // comes first.
        assertEquals(52, zones.get(0).getUppZone());
        assertEquals("A1 (local)", zones.get(0).getUppInf());
        assertTrue(zones.get(0).isQUzone());
        // The interval over samples 12–13 was stored with top_bnd 4.
        assertTrue(IGDIntervalZone.isUnconformableBnd(zones.get(1).getTopBndInt()));
        // In IGD_DICT, Zone A (51) is stored with hierarchy 1 and Subzone A1 (52) with hierarchy
        // 2.
        assertEquals(List.of(zones.get(1)), wi.getIGDList(IGDInterval.BIO, 5, 1, 1)); // only the hierarchy-1 unit

        IGDScheme sch = db.getIGDScheme(5);
        // IGD_DICT gives Zone A the range 10–20 and Subzone A1 10–15, so 12 lies in both; the
        // third flag chooses between the narrower and the wider unit.
        assertEquals("Subzone A1", sch.findUnit(12, true, true).getName());
        assertEquals("Zone A", sch.findUnit(12, true, false).getName());
        assertEquals("Zone A", sch.findUnit(15, true, true).getName()); // 15 is the base of A1: a top at 15 lies below it
    }

    @Test
    void compositeStandardAgesComeFromCSUThroughItsAgeCurve() {
        CompositeStandard std = db.getCompositeStandard(3);
        // TOP has CSU 50; the curve points (0, 0) and (100, 50) give 50 × 50/100 = 25. BASE has
        // CSU 150, between (100, 50) and (200, 150), which gives 100.
        assertEquals(25, std.getAge(7, EventType.TOP), 1e-9);
        assertEquals(100, std.getAge(7, EventType.BASE), 1e-9);
        // Spec id 100 is the taxon of event 7 in EVENTDIC, so the range spans the event's TOP and
        // BASE ages.
        CompositeStandard.AgeRange r = std.getAgeRange(new Taxon(db, 100, null, "bulloides", null, "PF", null), true);
        assertEquals(25, r.getMinAge(), 1e-9);
        assertEquals(100, r.getMaxAge(), 1e-9);
    }
}
