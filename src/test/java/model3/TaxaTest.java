/*
 * Checks taxon lookups on small in-memory databases: group membership through synonyms of a given
 * scheme, the preferred name of a synonym, and a category lookup that falls back to a shorter
 * mnemonic. The helper creates a database under the given name and runs each insert in order.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import org.junit.jupiter.api.Test;

class TaxaTest {

    private static SBdb db(String name, String... inserts) throws Exception {
        SBdb db = new SBdb("jdbc:h2:mem:" + name, null);
        try (Statement st = db.getDatabase().createStatement()) {
            for (String sql : inserts) {
                st.execute(sql);
            }
        }
        return db;
    }

    @Test
    void groupMembershipCountsSynonymsOfTheScheme() throws Exception {
        SBdb db = db("taxa1", "INSERT INTO TAXON (spec_id, species) VALUES (1, 'bulloides'), (2, 'juvenilis'), (3, 'ruber')",
                "INSERT INTO TXGROUP (grp_id, name) VALUES (10, 'Planktonics')", "INSERT INTO TXGROUP_MBR VALUES (10, 1)",
                "INSERT INTO SYNONYM VALUES (5, 2, 1)");
        TxGroup g = db.getTxGroup(10);
        // SYNONYM row (5, 2, 1) ties taxon 2 to group member 1 in scheme 5 only. Scheme 0 has no
        // such row, and taxon 3 has no synonym at all.
        assertTrue(g.isMember(2, 5));
        assertFalse(g.isMember(2, 0));
        assertFalse(g.isMember(3, 5));
        // Scheme 5 maps taxon 2 to taxon 1 as its preferred name.
        assertEquals(1, db.getTaxon(2).getPreferred(5).getSpecID());
    }

    @Test
    void categoryFallsBackToLongestSuperCategory() throws Exception {
        SBdb db = db("taxa2", "INSERT INTO CATEGORY VALUES ('F', 'Forams', 'M', NULL), ('FB', 'Benthonic forams', 'M', '0,0,255')");
        // The exact lookup does not fall back, so FBA finds nothing.
        assertTrue(db.getCategoryService().findCategory("FBA").isEmpty());
        // Both FB and F begin FBA; the longer FB wins, and the lowercase input still matches.
        assertEquals("FB", db.getCategoryService().findCategoryOrSuperCategory("fba").get().getMnemonic());
        // Only F begins FP.
        assertEquals("F", db.getCategoryService().findCategoryOrSuperCategory("FP").get().getMnemonic());
    }
}
