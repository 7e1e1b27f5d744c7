/*
 * Opens a fresh in-memory H2 database for each test and checks what SBdb provides by itself: the
 * schema tables, an ADMIN superuser, id allocation through nextControl, write rights by user
 * privilege, and query rewriting by modQuery. Most tests use their own database name, so they see
 * no other test's rows. readOnlyUserCannotWrite opens "priv" twice, so that the second connection,
 * made as another user, sees the row committed through the first.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stratadata.model3.user.Userdef;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class SBdbTest {

    private static SBdb open(String name, String user) throws Exception {
        return new SBdb("jdbc:h2:mem:" + name, user);
    }

    @Test
    void newDatabaseGetsSchemaAndSuperuser() throws Exception {
        SBdb db = open("schema", null);
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_NAME IN ('CHTPANL','CHART','SHAPESTORE_DATA','WELLS','TAXONOCC','IGD_INTERVAL','CONTROL','SETTING')")) {
            rs.next();
            // Eight names are listed, so every one of them must exist.
            assertEquals(8, rs.getInt(1));
        }
        assertEquals("ADMIN", db.getUser().getAbr());
        assertTrue(Userdef.isSuperUser(db.getUser().getPriv()));
    }

    @Test
    void nextControlStartsAfterMaxAndIncreases() throws Exception {
        SBdb db = open("control", null);
        db.getDatabase().createStatement().executeUpdate("INSERT INTO CHART (chart_id, descr) VALUES (5, 'c')");
        // The first id is one above the existing maximum 5, and each call moves on by one;
        // CHTBLOCK has no rows and starts at 1.
        assertEquals(6, db.nextControl("CHART", "CHART_ID"));
        assertEquals(7, db.nextControl("CHART", "CHART_ID"));
        assertEquals(1, db.nextControl("CHTBLOCK", "BLOCK_ID"));
    }

    @Test
    void readOnlyUserCannotWrite() throws Exception {
        SBdb admin = open("priv", null);
        // Priv 0 gives a user without write rights. The row stores abr READ, while the second
        // connection asks for "read".
        admin.getDatabase().createStatement().executeUpdate("INSERT INTO USERDEF (user_id, abr, name, priv) VALUES (2, 'READ', 'Reader', 0)");
        // The commit lets the second connection on the same in-memory database see this row.
        admin.commit();
        assertTrue(SBRestrictable.canWrite(admin));
        assertFalse(SBRestrictable.canWrite(open("priv", "read")));
    }

    @Test
    void selectOfColumnTopRunsThroughModQuery() throws Exception {
        SBdb db = open("top", null);
        db.getDatabase().createStatement().executeUpdate("INSERT INTO CORES (well_id, top, base) VALUES (1, 10, 12)");
        // The query runs only as rewritten by modQuery, and the assert shows that the column can
        // still be read by the name top.
        try (ResultSet rs = db.getDatabase().createStatement().executeQuery(db.modQuery("SELECT top,base FROM CORES ORDER BY top"))) {
            rs.next();
            assertEquals(10.0, rs.getDouble("top"));
        }
    }
}
