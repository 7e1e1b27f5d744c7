/*
 * Caches wells (by well id) and log definitions (by abbreviation) for one database, loading a
 * missing entry from WELLS or LOGDEF only while connected, and writes the whole store to XML and
 * reads it back. getWell and getLogDef share the static query helper, which binds the parameters
 * and hands each row to a RowReader lambda; the lambda puts the new object into the map, and the
 * caller then reads it back from the map. writeXML emits reference data (log definitions,
 * lithologies, abundance schemes, species types) before any well, and inside a well it writes
 * samples and analyst headers before sample details. parseWell depends on that order, because it
 * resolves sample ids and header positions against what it has already read.
 */
package model3;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.stratadata.model3.Discipline;
import com.stratadata.model3.well.analysis.Situation;
import com.stratadata.model3.well.analysis.SpeciesType;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;
import com.stratadata.model3.well.curve.Curve;
import com.stratadata.model3.well.sample.SampleType;
import model3.exception.SuppressedSQLException;
import org.jdom2.Element;
import util.ColourUtils;
import util.SBException;

/**
 * Wells, log definitions and the lithology dictionary of one SBdb (area: wells and well data). Connected: read from
 * WELLS / LOGDEF on a cache miss. Workspace: only what was added (addWellToWorkspace, fillLogDef, XML).
 */
class WellStore {

    /**
     * Owning database: connection state, settings, SQL and the scheme, species and taxon services
     * are all reached through it.
     */
    private final SBdb db;
    /**
     * Holds database-loaded Well objects and workspace WsWell objects under the same id space;
     * addWellToWorkspace replaces a plain Well with its WsWell.
     */
    private final Map<Integer, Well> wells = new HashMap<>();
    /**
     * Keyed by abbreviation; a later put for the same abbreviation replaces the earlier
     * definition.
     */
    private final Map<String, LogDef> logDefs = new HashMap<>();
    private final Lithdesc lithdesc;

    WellStore(SBdb db) {
        this.db = db;
        lithdesc = new Lithdesc(db);
    }

    // the objects held (workspace: XML users, linking)
    java.util.Collection<Well> wells() {
        // A live view of the map's values, so later additions show through; iteration order is the
        // HashMap's, not by id or name.
        return wells.values();
    }

    java.util.Collection<LogDef> logDefs() {
        return logDefs.values();
    }

    Well getWell(int wellID) {
        // Cache first; on a miss the well is queried only when connected, otherwise null is
        // returned.
        Well w = wells.get(wellID);
        if (w == null && db.isConnected()) {
            try {
                // Null or empty type and units fall back to 'W' and 'M'. Latitude and longitude go
                // through getDouble, so a missing position stays null and WellManager sorts such
                // wells last.
                query(db, "SELECT * FROM WELLS WHERE well_id=?", rs -> wells.put(wellID, new Well(db, wellID, rs.getString("well_name"),
                        rs.getString("well_code"), code(rs.getString("type"), 'W'), code(rs.getString("units"), 'M'), rs.getDouble("td"),
                        new WellHeader(rs.getString("alt_name"), getDouble(rs, "lat_dec"), getDouble(rs, "long_dec"),
                                rs.getFloat("sb_depth"), ColourUtils.getColour(rs.getString("colour")), rs.getString("operator"),
                                rs.getObject("spud_date", java.time.LocalDate.class), new Audit(rs)))), wellID);
            } catch (SQLException e) {
                // SQLException is rethrown unchecked, so getWell callers need not declare it,
                // unlike getLogDef.
                throw SuppressedSQLException.withoutRollback(e);
            }
            // The lambda cannot assign the local, so the result is read back from the map; when no
            // row matched, this is still null.
            w = wells.get(wellID);
        }
        return w;
    }

    /** Reads the rows of sql (the parameters bound in order) one by one. */
    static void query(SBdb db, String sql, RowReader reader, Object... params) throws SQLException {
        // The SQL passes through db.modQuery before it is prepared. Both the statement and the
        // result set are closed by try-with-resources, even when the reader throws.
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based: params[0] binds the first "?".
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The reader runs once per row; with zero rows it never runs and the caller's
                    // map is left untouched.
                    reader.read(rs);
                }
            }
        }
    }

    /**
     * Callback for one row. It may throw SQLException, which java.util.function.Consumer does not
     * allow, so query can pass it through.
     */
    interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    /** The column's value, null for SQL NULL. */
    static Double getDouble(ResultSet rs, String column) throws SQLException {
        double d = rs.getDouble(column);
        // getDouble returns 0 for SQL NULL; wasNull distinguishes that case so a missing latitude
        // is not mistaken for 0.0, the equator.
        return rs.wasNull() ? null : d;
    }

    /** The first character of a code column; def when null or empty. */
    static char code(String s, char def) {
        // For example, code("Gas", 'W') gives 'G', while code("", 'W') and code(null, 'W') give
        // 'W'.
        return s == null || s.isEmpty() ? def : s.charAt(0);
    }

    WsWell addWellToWorkspace(Well dbWell) {
        Well w = wells.get(dbWell.getWellID());
        // A well already added to the workspace is returned as is, so repeated adds share one
        // WsWell.
        if (w instanceof WsWell ws) {
            return ws;
        }
        if (db.getSetting("SAMPLE_TOPS") == null) { // sample depths are read as in the database the well comes from
            // Only the first added well sets this; wells from other databases added later do not
            // overwrite it.
            db.putSetting("SAMPLE_TOPS", dbWell.getDataModel().getSetting("SAMPLE_TOPS"));
        }
        // Id, name, code, type, units, TD and header are taken from the source well, so the
        // workspace well keeps the source id.
        WsWell ws = new WsWell(db, dbWell.getWellID(), dbWell.getWellName(), dbWell.getWellCode(), dbWell.getType(),
                dbWell.getWellUnits(), dbWell.getTD(), dbWell.getHeader());
        // Keeps a link back to the source well.
        ws.setLink(dbWell);
        // Replaces any plain Well cached under the same id.
        wells.put(ws.getWellID(), ws);
        return ws;
    }

    LogDef getLogDef(String abr) throws SQLException {
        // A null abbreviation returns null without a lookup or query.
        LogDef d = abr == null ? null : logDefs.get(abr);
        if (d == null && abr != null && db.isConnected()) {
            // Same pattern as getWell, but a SQLException propagates to the caller here.
            query(db, "SELECT * FROM LOGDEF WHERE abr=?", rs -> logDefs.put(abr, new LogDef(abr, rs.getString("title"),
                    rs.getString("units"), rs.getFloat("minval"), rs.getFloat("maxval"), rs.getBoolean("aslog"), rs.getBoolean("wrap"),
                    rs.getInt("trace_style"), rs.getInt("symbol"), rs.getInt("pen_style"), rs.getFloat("pen_width"),
                    ColourUtils.getColour(rs.getString("line_colour")), ColourUtils.getColour(rs.getString("back_colour")))), abr);
            // No matching row leaves the map unchanged, so null is returned.
            d = logDefs.get(abr);
        }
        return d;
    }

    void fillLogDef(LogDef dbDef) {
        // An abbreviation already present, whether loaded, put or read from XML, is kept; only a
        // missing one gets a copy.
        if (dbDef != null && !logDefs.containsKey(dbDef.getAbr())) {
            // The copy is rebuilt from the definition's properties string and linked to the
            // definition it came from.
            LogDef copy = new LogDef(dbDef.getProperties());
            copy.setLink(dbDef);
            logDefs.put(copy.getAbr(), copy);
        }
    }

    void putLogDef(LogDef d) {
        logDefs.put(d.getAbr(), d);
    }

    Lithdesc getLithdesc() {
        return lithdesc;
    }

    /**
     * Writes the log definitions, lithologies, the abundance schemes and species types the analyses use, then each well with
     * all the data the workspace holds for it (what was filled for the data types in dataTypes): samples first, as the
     * analyses and the interpretations (WellInterp.writeXML) refer to them by id.
     */
    void writeXML(BufferedWriter out, int indent, Set<Integer> dataTypes) throws IOException {
        // Indentation for child and grandchild elements of each top-level element.
        int in = indent + 1, in2 = indent + 2;
        for (LogDef d : logDefs.values()) {
            // The whole definition goes into one Props attribute; parseXML rebuilds it with the
            // LogDef(String) constructor.
            SchemeStore.element(out, indent, "LogDef", true, "Props", d.getProperties());
        }
        for (Lithology l : lithdesc.values()) {
            SchemeStore.element(out, indent, "Lithology", true, "LithID", l.getLithID(), "Descr", l.getDescr(), "Abr", l.getAbr(),
                    "Colour", SchemeStore.colour(l.getColour()), "Pattern", l.getPattern());
        }
        // TreeSets drop duplicate ids and sort them, so each scheme and species type is written
        // once, in ascending id order.
        Set<Integer> schemes = new java.util.TreeSet<>(), specTypes = new java.util.TreeSet<>();
        // Collects abundance scheme ids from every analyst header of every well.
        wells.values().forEach(w -> w.analystHeaders.forEach(h -> schemes.add(h.abnSchID)));
        // Collects species type ids from every taxon occurrence in every sample detail of every
        // well.
        wells.values().forEach(w -> w.samples.forEach(x -> x.getSmpdtls().forEach(d -> d.occurrences.forEach(o -> specTypes.add(o.specType)))));
        for (int id : schemes) {
            // Ids the service does not know are skipped without output.
            var sch = db.getAbundanceSchemeService().findAbundanceScheme(id).orElse(null);
            if (sch != null) {
                SchemeStore.element(out, indent, "AbundanceScheme", false, "AbnSchID", id, "Name", sch.getName());
                for (int i = 0; i < sch.getEntryCount(); i++) {
                    // Entries are written in index order; parseXML reads the Entry children back
                    // in document order, so the order survives a round trip.
                    SchemeStore.element(out, in, "Entry", true, "Name", sch.getEntry(i).entryName(), "OutputVal", sch.getEntry(i).outputVal());
                }
                SchemeStore.end(out, indent, "AbundanceScheme");
            }
        }
        // Written before any Well, so parseWell can resolve each occurrence's species type
        // description while reading.
        for (int id : specTypes) {
            var t = db.getSpeciesTypeService().getSpeciesType(id).orElse(null);
            if (t != null) {
                SchemeStore.element(out, indent, "SpeciesType", true, "SpecTypeID", id, "Descr", t.description());
            }
        }
        for (Well w : wells.values()) {
            WellHeader h = w.getHeader();
            SchemeStore.element(out, indent, "Well", false, "WellID", w.wellID, "Name", w.wellName, "Code", w.wellCode, "Type", w.type,
                    "Units", w.units, "TD", w.td, "AltName", h.getWellAltName(), "Lat", h.getLat_dec(), "Long", h.getLong_dec(),
                    "SBDepth", h.getSBDepth(), "Colour", SchemeStore.colour(h.getColour()), "Operator", h.getOperator(),
                    "SpudDate", h.getSpudDate());
            // First pass: each sample with its lithology units and its ages keyed by
            // interpretation id.
            for (Sample x : w.samples) {
                SchemeStore.element(out, in, "Sample", false, "SampleID", x.getSampleID(), "Top", x.getTopDepth(), "Base", x.getBaseDepth(),
                        "Type", x.getType(), "Descr", x.getDescr());
                writeLiths(out, in2, x.getLithology().getLithology());
                for (var a : x.ages.entrySet()) {
                    Sample.SampleAge v = a.getValue();
                    SchemeStore.element(out, in2, "Age", true, "InterpID", a.getKey(), "Age", v.age(), "AgeBelow", v.ageBelow(), "ErrMinus",
                            v.errMinus(), "ErrPlus", v.errPlus(), "Comments", v.comments(), "Confidence", v.confidence());
                }
                SchemeStore.end(out, in, "Sample");
            }
            // Headers come before sample details so that, on reading, the header list is complete
            // when a detail's Hdr position is resolved.
            for (AnalystHeader a : w.analystHeaders) {
                SchemeStore.element(out, in, "AnalystHeader", true, "Disc", a.getDiscID(), "AnalystID", a.analystUsrid, "Analyst", a.analyst,
                        "AnalyNo", a.analyNumber, "AbnSchID", a.abnSchID, "EnvSchID", a.envSchID, "Colour", SchemeStore.colour(a.colour));
            }
            // Second pass after all samples: every SampleID in a Smpdtl then refers to a Sample
            // that parseWell has already read.
            for (Sample x : w.samples) {
                for (Smpdtl d : x.getSmpdtls()) {
                    // Hdr is the header's position in analystHeaders, not an id: the third header
                    // is written as 2, and parseWell reads it back with get(2).
                    SchemeStore.element(out, in, "Smpdtl", false, "SmpdtlID", d.smpdtlID, "SampleID", x.getSampleID(), "Hdr",
                            w.analystHeaders.indexOf(d.header), "Barren", d.barren, "Analysed", d.analysed, "Coarse", d.coarse, "Medium",
                            d.medium, "Fine", d.fine, "Weight", d.weight, "Proximal", d.proximal, "Distal", d.distal, "Label", d.label,
                            "Comments", d.comments);
                    for (TaxonOcc o : d.occurrences) {
                        SchemeStore.element(out, in2, "TaxonOcc", true, "SpecID", o.getSpecID(), "SpecType", o.specType, "Situation",
                                o.situation, "IdentType", o.identType, "Questionable", o.questionable, "Marker", o.marker, "OutsideCount",
                                o.outsideCount, "Coarse", o.coarse, "Medium", o.medium, "Fine", o.fine, "SubAbund", o.subAbund, "Comments",
                                o.comment, "ImageSetID", o.imageSetID);
                    }
                    SchemeStore.end(out, in, "Smpdtl");
                }
            }
            for (LithBase b : w.lithIntervals) {
                // Every entry of lithIntervals must be a LithInterval; any other LithBase here
                // throws ClassCastException.
                LithInterval li = (LithInterval) b;
                SchemeStore.element(out, in, "LithInterval", false, "Top", b.top, "Base", b.base, "Qualifiers", li.getQualifiers(),
                        "GrainSize", li.getGrainSize(), "Dunham", li.getDunham());
                writeLiths(out, in2, li.getLithology());
                SchemeStore.end(out, in, "LithInterval");
            }
            for (var c : w.curveService.getCurves()) {
                SchemeStore.element(out, in, "Curve", false, "Abr", c.getAbr());
                for (var v : c.getTrace()) {
                    SchemeStore.element(out, in2, "Pt", true, "Depth", v.depth(), "Val", v.value());
                }
                SchemeStore.end(out, in, "Curve");
            }
            for (Well.Core c : w.cores) {
                SchemeStore.element(out, in, "Core", true, "Top", c.top(), "Base", c.base(), "Shift", c.shift());
            }
            // A null TVD list, casing list or marker list is written as no elements.
            for (TVDepth t : w.tvdList != null ? w.tvdList.getPoints() : List.<TVDepth>of()) {
                SchemeStore.element(out, in, "TVD", true, "MD", t.getDDepth(), "TVD", t.getTVDepth());
            }
            for (Well.Casing c : w.casings != null ? w.casings : List.<Well.Casing>of()) {
                SchemeStore.element(out, in, "Casing", true, "Depth", c.depth(), "Size", c.size());
            }
            for (Well.Marker m : w.markers != null ? w.markers : List.<Well.Marker>of()) {
                SchemeStore.element(out, in, "Marker", true, "Depth", m.depth(), "Name", m.name());
            }
            // Interpretations write their own elements, given dataTypes so they can choose what to
            // include.
            for (WellInterp wi : w.interps.values()) {
                wi.writeXML(out, in, dataTypes);
            }
            SchemeStore.end(out, indent, "Well");
        }
    }

    private static void writeLiths(BufferedWriter out, int indent, List<SampleLithologyUnit> units) throws IOException {
        for (SampleLithologyUnit u : units) {
            // A unit without a lithology is written with a null LithID.
            SchemeStore.element(out, indent, "Lith", true, "LithID", u.getLithology() != null ? u.getLithology().getLithID() : null, "Pct",
                    u.getPct());
        }
    }

    /** Reads what writeXML wrote into this (workspace) store; adds the data types found; a bad element adds an exception. */
    void parseXML(Element root, Set<Integer> dataTypes, List<SBException> exceptions) {
        // Each top-level child is read on its own; a failure is recorded and the loop goes on to
        // the next child.
        for (Element e : root.getChildren()) {
            try {
                switch (e.getName()) {
                    // Replaces any definition with the same abbreviation.
                    case "LogDef" -> putLogDef(new LogDef(e.getAttributeValue("Props")));
                    case "Lithology" -> lithdesc.putLithology(new Lithology(SchemeStore.attInt(e, "LithID", 0), e.getAttributeValue("Descr"),
                            e.getAttributeValue("Abr"), ColourUtils.getColour(e.getAttributeValue("Colour")), e.getAttributeValue("Pattern")));
                    // Missing integer attributes read as 0, here and throughout the parse.
                    case "AbundanceScheme" -> db.getAbundanceSchemeService().addAbundanceScheme(new AbundanceScheme(
                            SchemeStore.attInt(e, "AbnSchID", 0), e.getAttributeValue("Name"), e.getChildren("Entry").stream().map(x ->
                            new AbundanceScheme.AbundanceSchemeEntry(x.getAttributeValue("Name"), SchemeStore.attInt(x, "OutputVal", 0))).toList()));
                    case "SpeciesType" -> db.getSpeciesTypeService().addSpeciesType(new SpeciesType(SchemeStore.attInt(e, "SpecTypeID", 0),
                            e.getAttributeValue("Descr")));
                    // Relies on writeXML's order: species types must come before the wells whose
                    // occurrences look them up.
                    case "Well" -> parseWell(e, dataTypes, exceptions);
                    default -> {
                    }
                }
            } catch (RuntimeException ex) {
                // The message carries the element name and its attributes so the failing element
                // can be found.
                exceptions.add(new SBException("Cannot read " + e.getName() + " " + e.getAttributes() + ": " + ex.getMessage(), ex));
            }
        }
    }

    private void parseWell(Element e, Set<Integer> dataTypes, List<SBException> exceptions) {
        // Units and type fall back to 'M' and 'W' as in getWell. A missing TD or SBDepth reads as
        // 0, while Lat and Long stay null when absent; the header gets no Audit.
        char units = code(e.getAttributeValue("Units"), 'M');
        // SpudDate is parsed in ISO yyyy-MM-dd form; a malformed value throws before the well is
        // stored, so parseXML records one exception for the whole Well element.
        String spud = e.getAttributeValue("SpudDate");
        WsWell w = new WsWell(db, SchemeStore.attInt(e, "WellID", 0), e.getAttributeValue("Name"), e.getAttributeValue("Code"),
                code(e.getAttributeValue("Type"), 'W'), units, num(e, "TD"), new WellHeader(e.getAttributeValue("AltName"),
                SchemeStore.attDbl(e, "Lat"), SchemeStore.attDbl(e, "Long"), (float) num(e, "SBDepth"),
                ColourUtils.getColour(e.getAttributeValue("Colour")), e.getAttributeValue("Operator"),
                spud != null ? java.time.LocalDate.parse(spud) : null, null));
        // Registered before its children are read, so the well stays in the store even when some
        // children fail.
        wells.put(w.wellID, w);
        // Maps sample ids to samples for resolving Smpdtl elements; only samples earlier in this
        // element are found.
        Map<Integer, Sample> samples = new HashMap<>();
        // TVD points are gathered here and wrapped into one TVDList after the loop.
        List<TVDepth> tvd = new java.util.ArrayList<>();
        for (Element c : e.getChildren()) {
            try {
                switch (c.getName()) {
                    case "Sample" -> {
                        Sample x = new Sample(db, SchemeStore.attInt(c, "SampleID", 0), w.wellID, units, SchemeStore.attDbl(c, "Top"),
                                SchemeStore.attDbl(c, "Base"), SampleType.getType(c.getAttributeValue("Type")), c.getAttributeValue("Descr"),
                                new SampleLithology(parseLiths(c)));
                        for (Element a : c.getChildren("Age")) {
                            x.putAge(SchemeStore.attInt(a, "InterpID", 0), new Sample.SampleAge(num(a, "Age"), SchemeStore.attDbl(a, "AgeBelow"),
                                    SchemeStore.attDbl(a, "ErrMinus"), SchemeStore.attDbl(a, "ErrPlus"), a.getAttributeValue("Comments"),
                                    SchemeStore.attInt(a, "Confidence", 0)));
                        }
                        // Later Smpdtl elements attach to whatever w.addSample returns for this
                        // sample.
                        samples.put(x.getSampleID(), w.addSample(x));
                        dataTypes.add(DataType.SAMPLES);
                    }
                    case "AnalystHeader" -> {
                        // An EnvSchID of 0, including a missing attribute, becomes null.
                        int env = SchemeStore.attInt(c, "EnvSchID", 0);
                        w.analystHeaders.add(new AnalystHeader(Discipline.getDisc(c.getAttributeValue("Disc")), SchemeStore.attInt(c,
                                "AnalystID", 0), c.getAttributeValue("Analyst"), SchemeStore.attInt(c, "AnalyNo", 0),
                                SchemeStore.attInt(c, "AbnSchID", 0), env == 0 ? null : env, ColourUtils.getColour(c.getAttributeValue("Colour"))));
                    }
                    case "Smpdtl" -> {
                        // An Hdr position outside the header list throws
                        // IndexOutOfBoundsException, and that Smpdtl is recorded as an exception.
                        Smpdtl d = new Smpdtl(SchemeStore.attInt(c, "SmpdtlID", 0), samples.get(SchemeStore.attInt(c, "SampleID", 0)),
                                w.analystHeaders.get(SchemeStore.attInt(c, "Hdr", 0)));
                        d.barren = Boolean.parseBoolean(c.getAttributeValue("Barren"));
                        d.analysed = Boolean.parseBoolean(c.getAttributeValue("Analysed"));
                        d.coarse = (float) num(c, "Coarse");
                        d.medium = (float) num(c, "Medium");
                        d.fine = (float) num(c, "Fine");
                        d.weight = num(c, "Weight");
                        d.proximal = SchemeStore.attInt(c, "Proximal", 0);
                        d.distal = SchemeStore.attInt(c, "Distal", 0);
                        d.label = c.getAttributeValue("Label");
                        d.comments = c.getAttributeValue("Comments");
                        for (Element x : c.getChildren("TaxonOcc")) {
                            TaxonOcc o = new TaxonOcc(db.getTaxon(SchemeStore.attInt(x, "SpecID", 0)));
                            o.specType = SchemeStore.attInt(x, "SpecType", 0);
                            // The description comes from species types already added; an unknown
                            // id gives "".
                            o.specTypeString = db.getSpeciesTypeService().getSpeciesType(o.specType).map(SpeciesType::description).orElse("");
                            // A missing or unknown Situation name throws, failing the whole
                            // Smpdtl.
                            o.situation = Situation.valueOf(x.getAttributeValue("Situation"));
                            // Without an IdentType attribute the code is a space.
                            o.identType = code(x.getAttributeValue("IdentType"), ' ');
                            o.questionable = Boolean.parseBoolean(x.getAttributeValue("Questionable"));
                            o.marker = Boolean.parseBoolean(x.getAttributeValue("Marker"));
                            o.outsideCount = Boolean.parseBoolean(x.getAttributeValue("OutsideCount"));
                            o.coarse = SchemeStore.attInt(x, "Coarse", 0);
                            o.medium = SchemeStore.attInt(x, "Medium", 0);
                            o.fine = SchemeStore.attInt(x, "Fine", 0);
                            // A missing SubAbund becomes "" rather than null.
                            o.subAbund = java.util.Objects.requireNonNullElse(x.getAttributeValue("SubAbund"), "");
                            o.comment = x.getAttributeValue("Comments");
                            o.imageSetID = SchemeStore.attInt(x, "ImageSetID", 0);
                            d.occurrences.add(o);
                        }
                        // The detail joins its sample only after all of its occurrences are read,
                        // so a failure partway leaves the sample unchanged. A SampleID with no
                        // sample read earlier fails here.
                        d.sample.getSmpdtls().add(d);
                        // The data type recorded follows the detail's discipline.
                        dataTypes.add(DataType.getDType(d.getDiscipline()));
                    }
                    case "LithInterval" -> {
                        w.lithIntervals.add(new LithInterval(num(c, "Top"), num(c, "Base"), parseLiths(c), c.getAttributeValue("Qualifiers"),
                                SchemeStore.attInt(c, "GrainSize", 0), c.getAttributeValue("Dunham")));
                        dataTypes.add(DataType.LITHOLOGY);
                    }
                    case "Curve" -> {
                        w.curveService.addCurve(new Curve(c.getAttributeValue("Abr"), c.getChildren("Pt").stream()
                                .map(x -> new Curve.CurveValue(num(x, "Depth"), num(x, "Val"))).collect(java.util.stream.Collectors.toList())));
                        dataTypes.add(DataType.CURVES);
                    }
                    case "Core" -> {
                        w.cores.add(new Well.Core(num(c, "Top"), num(c, "Base"), num(c, "Shift")));
                        dataTypes.add(DataType.CORES);
                    }
                    case "TVD" -> {
                        tvd.add(new TVDepth(num(c, "MD"), num(c, "TVD")));
                        dataTypes.add(DataType.TVD);
                    }
                    // Casings and markers add no data type.
                    case "Casing" -> w.casings.add(new Well.Casing(num(c, "Depth"), c.getAttributeValue("Size")));
                    case "Marker" -> w.markers.add(new Well.Marker(num(c, "Depth"), c.getAttributeValue("Name")));
                    // Passes the element to the WellInterp returned for its InterpID, which reads
                    // its own children, adds its data types and records its own errors.
                    case "WellInterp" -> w.getAddInterp(db.getInterp(SchemeStore.attInt(c, "InterpID", 0))).parseXML(c, dataTypes, exceptions);
                    default -> {
                    }
                }
            } catch (RuntimeException | SQLException ex) {
                exceptions.add(new SBException("Cannot read " + c.getName() + " of well " + w.wellName + ": " + ex.getMessage(), ex));
            }
        }
        // No TVD points leave tvdList null, matching the null check in writeXML.
        w.tvdList = tvd.isEmpty() ? null : new TVDList(tvd);
    }

    private List<SampleLithologyUnit> parseLiths(Element e) {
        // Each Lith child becomes a unit, with the lithology looked up by LithID in this store's
        // dictionary and Pct defaulting to 0.
        return e.getChildren("Lith").stream().map(x -> new SampleLithologyUnit(lithdesc.getLithology(SchemeStore.attInt(x, "LithID", 0)),
                SchemeStore.attInt(x, "Pct", 0))).toList();
    }

    /** A number attribute; 0 when absent. */
    private static double num(Element e, String name) {
        Double d = SchemeStore.attDbl(e, name);
        // For example, a Well element without TD gets a TD of 0.0.
        return d != null ? d : 0;
    }
}
