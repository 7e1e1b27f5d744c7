/*
 * Fills one in-memory H2 database with a well and its samples, core, lithology, ages, analyses,
 * taxa, log curves and TVD survey, then checks that Well and the related model classes read them
 * back and derive depths, counts and orderings. fill() inserts and commits the rows once, and each
 * test fetches well 1 again. The last test copies the well into a workspace SBdb made with no
 * arguments. It checks which data the copy carries and that its taxa and log definitions link back
 * to the database's own objects.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;
import java.awt.Color;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WellTest {

    private static SBdb db;

    @BeforeAll
    static void fill() throws Exception {
        db = new SBdb("jdbc:h2:mem:welltest", null);
        try (Statement st = db.getDatabase().createStatement()) {
            // Core 1000–1020 has a shift of 2.5. The TVD survey falls from 1500 to 1400 between
            // 2000 and 2500, the reversal used below. Sample 13 holds only zero counts plus a
            // coded abundance.
            for (String sql : new String[]{
                "INSERT INTO WELLS (well_id, well_name, well_code, type, units, td, sb_depth, colour) VALUES (1, 'Alpha 1', 'A1', 'W', 'M', 3000, 90, '0,0,255')",
                "INSERT INTO SAMPLE VALUES (11, 1, 1000, 1010, 'CU', 'ctgs'), (12, 1, 1015, 1015, 'SC', 'swc'), (13, 1, 1100, 1110, 'CU', NULL)",
                "INSERT INTO CORES VALUES (1, 1000, 1020, 2.5)",
                "INSERT INTO LITHDESC VALUES (1, 'Shale', 'SH', '128,128,128', NULL), (2, 'Sandstone', 'SS', '255,255,0', 'dots')",
                "INSERT INTO SAMPLE_LITH VALUES (11, 2, 40), (11, 1, 60)",
                "INSERT INTO SAMPLE_AGE VALUES (11, 7, 23.5, NULL, 0.5, 1.0, NULL, 0)",
                "INSERT INTO USERDEF VALUES (2, 'JS', 'J Smith', 1)",
                "INSERT INTO ABNSCH VALUES (1, 'Std')",
                "INSERT INTO ABNSCH_ENTRY VALUES (1, 1, 'Rare', 1), (1, 2, 'Common', 10), (1, 3, 'Abundant', 50)",
                "INSERT INTO ANALYST_HDR VALUES (100, 1, 'M', 2, 1, 1, NULL, '255,0,0')",
                "INSERT INTO SMPDTL (smpdtl_id, sample_id, hdr_id, analysed, coarse, medium, fine, weight) VALUES (200, 11, 100, TRUE, 0, 0, 4, 2), "
                    + "(201, 13, 100, TRUE, 0, 0, 0, 0)",
                "INSERT INTO GENUS (gen_id, genus) VALUES (1, 'Globigerina')",
                "INSERT INTO TAXON (spec_id, gen_id, species, cat_mnem) VALUES (5, 1, 'bulloides', 'PF'), (6, 1, 'praebulloides', 'PF')",
                "INSERT INTO TAXONOCC (smpdtl_id, spec_id, situation, coarse, medium, fine, sub_abund) VALUES (200, 5, 'INSITU', 3, 0, 4, NULL), "
                    + "(201, 6, 'CV', 0, 0, 0, 2), (201, 5, 'INSITU', 2, 0, 0, NULL)",
                "INSERT INTO CURVE VALUES (1, 'GR', 1010, 80), (1, 'GR', 1000, 50), (1, 'DT', 1000, 100)",
                "INSERT INTO LOGDEF VALUES ('GR', 'Gamma ray', 'API', 0, 150, FALSE, FALSE, 0, 0, 0, 1, '0,128,0', NULL)",
                "INSERT INTO TVD VALUES (1, 0, 0), (1, 1000, 900), (1, 2000, 1500), (1, 2500, 1400)"}) {
                st.executeUpdate(sql);
            }
        }
        db.commit();
    }

    private static Sample sample(Well w, int id) throws Exception {
        return w.getSample(id);
    }

    @Test
    void cuttingsAreShiftedByTheirCoreOnlyWhenAsked() throws Exception {
        Well w = db.getWell(1);
        Sample cuttings = sample(w, 11), swc = sample(w, 12), deep = sample(w, 13);
        assertEquals(1012.5, w.getDepth(cuttings, false, true)); // base 1010 in core 1000-1020 shifted 2.5
        assertEquals(1015, w.getDepth(swc, false, true));
        // The sidewall core moves by 2.5 only with the first flag, the cuttings only with the
        // second; sample 13 (base 1110) lies outside the core and stays at 1110.
        assertEquals(1017.5, w.getDepth(swc, true, false));
        assertEquals(1110, w.getDepth(deep, true, true));
        assertEquals(1010, w.getDepth(cuttings, false, false));
    }

    @Test
    void tvdIsInterpolatedExtrapolatedAndInvertedAcrossReversal() throws Exception {
        TVDList tvd = db.getWell(1).getTVDlist(false);
        // 500 is halfway along 0/0–1000/900, giving 450.
        assertEquals(450, tvd.getTVDwithExtrapolation(500).getTVDepth(), 1e-9);
        // Slope −100/500 continued from 2500/1400 for 500 more gives 1400 − 100 = 1300.
        assertEquals(1300, tvd.getTVDwithExtrapolation(3000).getTVDepth(), 1e-9); // along the last segment
        assertEquals(1000 + 1000 * 550 / 600.0, tvd.getDepthWithExtrapolation(1450, true).getDDepth(), 1e-6);
        // TVD 1450 is met twice: in 1000/900–2000/1500 (about 1916.7, chosen by true) and in the
        // reversal at 2000 + 0.5 × 500 = 2250 (chosen by false).
        assertEquals(2250, tvd.getDepthWithExtrapolation(1450, false).getDDepth(), 1e-6);
        // The 2000–2500 window admits only the reversal hit.
        assertEquals(2250, tvd.getDepth(1450, true, 2000, 2500).getDDepth(), 1e-6);
        assertEquals(List.of(2000.0, 2500.0), List.of(tvd.getReversals()[0][0], tvd.getReversals()[0][1]));
    }

    @Test
    void derivedCountUsesSplitsOrTheSchemeValueOfTheAbundanceCode() throws Exception {
        Well w = db.getWell(1);
        Smpdtl split = sample(w, 11).getSmpdtls().get(0);
        AbundanceScheme scheme = db.getAbundanceSchemeService().findAbundanceScheme(split.getHeader().getAbnSchID()).orElseThrow();
        TaxonOcc counted = split.getOccurUnsorted().get(0);
        // The split's occurrence has coarse 3 and fine 4, and 3 + 4 = 7.
        assertEquals(7, counted.getDerivedCount(scheme));
        // The expected 19 is coarse 3 plus fine 4 times the split's fine value 4.
        assertEquals(3 + 4 * 4, counted.getDerivedCount(scheme, split.getCoarse(), split.getMedium(), split.getFine()));
        TaxonOcc coded = sample(w, 13).getSmpdtls().get(0).getOccurUnsorted().stream().filter(o -> o.getSpecID() == 6).findFirst().orElseThrow();
        assertEquals(10, coded.getDerivedCount(scheme)); // code 2: the second entry, Common
        assertEquals("Common", coded.getSubAbund(scheme));
        // 10 is the value of Common, the second entry, whose code is 2; its index is 1.
        assertEquals(1, scheme.getIndex(10));
    }

    @Test
    void wellDataInsertedBySqlLoadsBackThroughTheModel() throws Exception {
        Well w = db.getWell(1);
        assertEquals("Alpha 1", w.getWellName());
        assertEquals(90f, w.getHeader().getSBDepth());
        assertEquals(List.of(11, 12, 13), w.getSamples().stream().map(Sample::getSampleID).toList());
        // Sandstone was inserted first, yet the text begins with Shale at 60%.
        assertEquals("Shale 60%, Sandstone 40%", sample(w, 11).getLithology().toString());
        assertEquals(23.5, sample(w, 11).getAge(7));
        // Only sample 11 has a SAMPLE_AGE row.
        assertNull(sample(w, 12).getAge(7));
        List<Smpdtl> micro = w.getAnalyses(Discipline.MICRO, null, 0);
        // Samples 11 and 13 each have one SMPDTL row under header 100.
        assertEquals(2, micro.size());
        assertEquals(List.of("JS"), w.getAnalysts(Discipline.MICRO));
        assertEquals("Globigerina bulloides", micro.get(0).getOccurUnsorted().get(0).getTaxon().toString(false, false));
        assertEquals(1110, w.getEndSampleDepth(6, Discipline.MICRO, 1, false));
        // Taxon 6 occurs only in sample 13 (base 1110) and only with situation CV. With the last
        // flag true no depth remains and NaN results, which JUnit's double assertEquals treats as
        // equal to NaN.
        assertEquals(Double.NaN, w.getEndSampleDepth(6, Discipline.MICRO, 1, true)); // caved only
        List<Taxon> taxa = new ArrayList<>(List.of(db.getTaxon(6), db.getTaxon(5)));
        w.sortTaxonList(taxa, Discipline.MICRO, 0, false);
        // Taxon 5 occurs in sample 11, above sample 13, the only one holding taxon 6.
        assertEquals(List.of(5, 6), taxa.stream().map(Taxon::getSpecID).toList());
        // The GR rows were inserted at 1010 and then 1000, yet the trace comes back in depth
        // order; the DT row is not part of it.
        assertEquals(List.of(1000.0, 1010.0), w.getCurveService().getCurves("GR").get(0).getTrace().stream().map(v -> v.depth()).toList());
        LogDef gr = db.getLogDef("GR");
        assertEquals(new Color(0, 128, 0), gr.getLineColour());
        // The properties text survives a round trip through the LogDef constructor.
        assertEquals(gr.getProperties(), new LogDef(gr.getProperties()).getProperties());
    }

    @Test
    void workspaceCopyHoldsTheFilledAnalysesCurvesAndCores() throws Exception {
        Well w = db.getWell(1);
        SBdb ws = new SBdb();
        WsWell copy = ws.addWellToWorkspace(w);
        copy.fillAnalyses(w.getAnalyses(Discipline.MICRO, null, 0), true, 0);
        copy.fillCurves("GR");
        copy.fillCores(null, null, true);
        // Sample 12 has no analysis, so only 11 and 13 were copied by fillAnalyses.
        assertEquals(List.of(11, 13), copy.getSamples().stream().map(Sample::getSampleID).toList());
        // fillCores brings the 2.5 shift, so the copy reproduces the database well's 1012.5.
        assertEquals(1012.5, copy.getDepth(copy.getSample(11), false, true));
        assertEquals(2, copy.getSample(13).getSmpdtls().get(0).getOccurUnsorted().size());
        // The workspace taxon links to the very object the database returns, not to an equal copy.
        assertSame(db.getTaxon(5), ws.getTaxon(5).getLink());
        assertEquals("Std", ws.getAbundanceSchemeService().findAbundanceScheme(1).orElseThrow().getName());
        assertEquals(2, copy.getCurveService().getCurves("GR").get(0).getTrace().size());
        assertSame(db.getLogDef("GR"), ws.getLogDef("GR").getLink());
    }
}
