/*
 * Caches the categories of one SBdb in a TreeMap keyed by trimmed, upper-cased mnemonic, so
 * getCategories iterates in mnemonic order. Every public method goes through map(), which builds
 * the cache on first use: read wholesale from CATEGORY when connected, left empty otherwise.
 * Lookups normalise the mnemonic the same way before searching. addCategory writes the row and
 * commits before touching the cache, while putCategory only fills the cache.
 */
package com.stratadata.model3.taxon;

import com.stratadata.model3.Discipline;
import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeMap;
import model3.SBdb;
import model3.exception.SuppressedSQLException;
import util.ColourUtils;

/** The categories of one SBdb, by mnemonic: all read from table CATEGORY on first use when connected; in memory in a workspace. */
public class CategoryService {

    private final SBdb db;
    /**
     * Null until the first map() call; this class never resets it, so the table is read at most
     * once.
     */
    private TreeMap<String, Category> categories;

    public CategoryService(SBdb db) {
        this.db = db;
    }

    private TreeMap<String, Category> map() {
        if (categories == null) {
            categories = new TreeMap<>();
            // In a workspace the map stays empty until addCategory or putCategory fills it.
            if (db.isConnected()) {
                try (Statement st = db.getDatabase().createStatement();
                        ResultSet rs = st.executeQuery(db.modQuery("SELECT cat_mnem,name,disc_id,colour FROM CATEGORY"))) {
                    while (rs.next()) {
                        // Keys are trimmed and upper-cased so that a stored "fb " and a lookup of
                        // " FB" meet.
                        Category c = new Category(rs.getString(1).trim().toUpperCase(), rs.getString(2),
                                Discipline.getDisc(rs.getString(3)), ColourUtils.getColour(rs.getString(4)));
                        categories.put(c.getMnemonic(), c);
                    }
                } catch (SQLException e) {
                    throw SuppressedSQLException.withoutRollback(e);
                }
            }
        }
        return categories;
    }

    public Collection<Category> getCategories() {
        return map().values();
    }

    public Optional<Category> findCategory(String mnemonic) {
        return Optional.ofNullable(mnemonic == null ? null : map().get(mnemonic.trim().toUpperCase()));
    }

    /** The category, or else the category with the longest mnemonic that begins this one (its super category). */
    public Optional<Category> findCategoryOrSuperCategory(String mnemonic) {
        if (mnemonic == null) {
            return Optional.empty();
        }
        String m = mnemonic.trim().toUpperCase();
        // Drops one trailing character per pass; e.g. "FBX" tries "FBX", then "FB", then "F", so
        // the longest present prefix wins, and a blank mnemonic yields empty.
        for (; !m.isEmpty(); m = m.substring(0, m.length() - 1)) {
            if (map().containsKey(m)) {
                return Optional.of(map().get(m));
            }
        }
        return Optional.empty();
    }

    /** Adds a category (connected: also INSERT INTO CATEGORY and commit). */
    public Category addCategory(String mnemonic, Discipline disc, String name, Color colour) {
        // The mnemonic must be non-null.
        Category c = new Category(mnemonic.trim().toUpperCase(), name, disc, colour);
        if (db.isConnected()) {
            try (PreparedStatement ps = db.getDatabase().prepareStatement(
                    db.modQuery("INSERT INTO CATEGORY (cat_mnem,name,disc_id,colour) VALUES (?,?,?,?)"))) {
                ps.setString(1, c.getMnemonic());
                ps.setString(2, name);
                // The discipline is stored as its one-character code; null discipline or colour is
                // written as SQL NULL.
                ps.setString(3, disc != null ? String.valueOf(disc.getChar()) : null);
                ps.setString(4, colour != null ? ColourUtils.DBColourString(colour, false, false) : null);
                ps.executeUpdate();
                db.commit();
            } catch (SQLException e) {
                // The exception leaves the method, so the cache is only updated after a successful
                // commit.
                throw SuppressedSQLException.withRollback("Cannot add category " + c.getMnemonic(), e, db);
            }
        }
        // An existing entry under the same mnemonic is replaced.
        map().put(c.getMnemonic(), c);
        return c;
    }

    /** Puts a copy of a category in this (workspace) service, as is. */
    public void putCategory(Category c) {
        // No trimming or upper-casing happens here, so findCategory reaches c only if its mnemonic
        // is already in that form.
        map().put(c.getMnemonic(), c);
    }
}
