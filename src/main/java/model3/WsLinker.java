/*
 * Copies a workspace's users, categories, taxa, groups and sets, schemes, log definitions and
 * wells into the database, linking each workspace object to the database object with the same key
 * and inserting rows for what the database lacks. link runs the passes in dependency order,
 * because later passes read the links set by earlier ones: taxa before groups and events, groups
 * before sets, age curves and IGD schemes before standards and surfaces, and interps and schemes
 * before wells. All SQL goes through find, findOrAdd, add and insert. findOrAdd leaves the shared
 * flag added set for the caller, which inserts child rows only when the parent row is new.
 */
package model3;

import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.Genus;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.wellinterp.LOCNode;
import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Links the objects of a workspace (read from XML) to the database objects with the same key (user abbreviation, genus and
 * species, names of groups, sets, schemes, units, curves and standards, interp description, event name and taxon, surface
 * name, log abbreviation, well name), adding to the database what it lacks, with its data (a missing well with all the data
 * the workspace holds for it). New rows get new ids. The caller commits.
 */
final class WsLinker {

    /**
     * ws is the source workspace model and db the target database model; only db is written to.
     */
    private final SBdb ws, db;
    /** Whether the last findOrAdd added a row. */
    private boolean added;

    WsLinker(SBdb ws, SBdb db) {
        this.ws = ws;
        this.db = db;
    }

    /** Links (or adds) everything; wells also go into project projID (0: none). */
    void link(int projID) throws SQLException, util.SBPermissionException {
        for (Userdef u : ws.users()) {
            if (db.getUser(u.getAbr()) == null) { // imported users never get more than normal rights
                add("USERDEF", "user_id,abr,name,priv", u.getAbr(), u.getName(), Math.min(u.getPriv(), 1));
            }
            // Reads the user back after any insert, so the link always points to the database's
            // user object.
            u.setLink(db.getUser(u.getAbr()));
        }
        for (Category c : ws.getCategoryService().getCategories()) {
            // A category is added only when no category with the same mnemonic exists; existing
            // ones are left unchanged and get no link.
            if (db.getCategoryService().findCategory(c.getMnemonic()).isEmpty()) {
                db.getCategoryService().addCategory(c.getMnemonic(), c.getDiscipline(), c.getName(), c.getColour());
            }
        }
        TaxonStore taxa = ws.taxonStore();
        for (Taxon t : taxa.taxa()) {
            Genus g = t.getGenus();
            // The LEFT JOIN and COALESCE to '' let a taxon with no genus or no species still
            // match: a genus-less taxon with species "x" is looked up as ('', 'x').
            int id = find("SELECT t.spec_id FROM TAXON t LEFT JOIN GENUS g ON g.gen_id=t.gen_id WHERE COALESCE(g.genus,'')=? "
                    + "AND COALESCE(t.species,'')=?", g != null ? g.getName() : "", Objects.toString(t.getSpecies(), ""));
            if (id == 0) {
                // Genera match by name alone, so an existing genus of the same name is reused with
                // its own author and colour.
                Integer genID = g == null ? null : findOrAdd("GENUS", "gen_id,genus,author,colour", g.getName(), g.getAuthor(), colour(g.getColour()));
                id = add("TAXON", "spec_id,gen_id,species,author,cat_mnem,alpha_code", genID, t.getSpecies(), t.getAuthor(), t.getCatMnem(),
                        t.getAlphaCode());
            }
            t.setLink(db.getTaxon(id));
        }
        for (TxGroup g : taxa.groups()) {
            int id = findOrAdd("TXGROUP", "grp_id,name,descr,colour", g.getName(), g.getDescr(), colour(g.getColour()));
            // Members are inserted only into a newly added group; an existing group of the same
            // name keeps its database members. A member id with no workspace taxon is skipped.
            for (int specID : added ? g.getMembers() : List.<Integer>of()) {
                Taxon t = ws.getTaxon(specID);
                if (t != null) {
                    insert("TXGROUP_MBR", "grp_id,spec_id", id, t.getLink().getSpecID());
                }
            }
            g.setLink(db.getTxGroup(id));
        }
        for (TxGroupSet s : taxa.sets()) {
            int id = findOrAdd("TXGROUPSET", "grpset_id,name,ordered", s.getName(), s.isOrdered());
            // seq starts at 0 and follows the workspace order; each group's link was set by the
            // loop above.
            for (int i = 0; added && i < s.getGroups().size(); i++) {
                insert("SETMBR", "grpset_id,grp_id,seq", id, s.getGroups().get(i).getLink().getID(), i);
            }
            s.setLink(db.getTxGroupSet(id));
        }
        linkSchemes(ws.schemeStore());
        for (LogDef d : ws.wellStore().logDefs()) {
            if (db.getLogDef(d.getAbr()) == null) {
                insert("LOGDEF", "abr,title,units,minval,maxval,aslog,wrap,trace_style,symbol,pen_style,pen_width,line_colour,back_colour",
                        d.getAbr(), d.getTitle(), d.getUnits(), d.getMinval(), d.getMaxval(), d.isAsLog(), d.getWrapTrace(), d.getTraceStyle(),
                        d.getSymbol(), d.getPenStyle(), d.getPenWidth(), colour(d.getLineColour()), colour(d.getBackColour()));
            }
            d.setLink(db.getLogDef(d.getAbr()));
        }
        for (Well w : ws.wellStore().wells()) {
            // Wells match by name only; a well already in the database receives none of the
            // workspace's well data.
            int id = find("SELECT well_id FROM WELLS WHERE well_name=?", w.getWellName());
            ((WsWell) w).setLink(db.getWell(id != 0 ? id : addWell(w)));
            if (projID > 0) {
                db.addWellToProject(((WsWell) w).getLink(), projID);
            }
        }
    }

    private void linkSchemes(SchemeStore st) throws SQLException {
        for (InterpHdr h : st.interps()) {
            // Interps match by description; the resulting link is what addWell uses for sample
            // ages and interp data.
            h.setLink(db.getInterp(findOrAdd("INTERP", "interp_id,descr", h.getDescription())));
        }
        for (AgeCurve c : st.ageCurves()) {
            int id = findOrAdd("AGECURVE", "curve_id,name", c.getName());
            // Curve points are written only for a new curve, so an existing curve of the same name
            // keeps its own points.
            for (AgeCurve.Point p : added ? c.getPoints() : List.<AgeCurve.Point>of()) {
                insert("AGECURVE_PT", "curve_id,csu,age", id, p.csu(), p.age());
            }
            c.setLink(db.getAgeCurve(id));
        }
        for (IGDScheme s : st.igdSchemes()) {
            int id = findOrAdd("IGD_SCHEME", "sch_id,name,igd_type,disc_id", s.getName(), s.getIGDType(),
                    s.getDiscipline() != null ? String.valueOf(s.getDiscipline().getChar()) : null);
            // Unlike the other schemes, units are merged even into an existing scheme: each
            // workspace unit is matched by name against the database scheme's units, and only
            // unmatched ones are inserted.
            IGDScheme d = db.getIGDScheme(id);
            List<IGDUnitBase> units = new ArrayList<>(d.getUnits());
            for (IGDUnitBase u : s.getUnits()) {
                // If several database units share a name, the first one is used.
                IGDUnitBase m = units.stream().filter(x -> Objects.equals(x.getName(), u.getName())).findFirst().orElse(null);
                if (m == null) {
                    boolean litho = s.getIGDType() == IGDInterval.LITHO;
                    // Lithostratigraphic schemes keep units in IGD_DICT_LSTRAT with key unit_id;
                    // all other types use IGD_DICT with igd_id.
                    int uid = add(litho ? "IGD_DICT_LSTRAT" : "IGD_DICT", (litho ? "unit_id" : "igd_id") + ",sch_id,name,abr,hier,colour,uage,lage",
                            id, u.getName(), u.getAbr(), u.getHier(), colour(u.getColour()), u.getUage(), u.getLage());
                    units.add(m = IGDScheme.unit(s.getIGDType(), uid, id, u.getName(), u.getAbr(), u.getHier(), u.getColour(), u.getUage(),
                            u.getLage()));
                }
                u.setLink(m);
            }
            // Replaces the database scheme's unit list with the merged copy, so later lookups
            // through the link see the new units.
            d.setUnits(units);
            s.setLink(d);
        }
        for (EnvScheme s : st.envSchemes()) {
            int id = findOrAdd("ENVSCH", "envsch_id,name", s.getName());
            // class_no is 1-based, so the first class is 1; classes are written only for a new
            // scheme.
            for (int i = 0; added && i < s.getNClasses(); i++) {
                EnvScheme.EnvClass c = s.getClasses().get(i);
                insert("ENVSCH_CLASS", "envsch_id,class_no,term,abr,colour", id, i + 1, c.term(), c.abr(), colour(c.colour()));
            }
            s.setLink(db.getEnvScheme(id));
        }
        for (SBEvent e : st.events()) {
            // Relies on the taxa pass having linked the workspace taxon; a spec id of 0 or less
            // means the event has no taxon.
            Integer specID = e.getSpecID() > 0 ? ws.getTaxon(e.getSpecID()).getLink().getSpecID() : null;
            // Events are keyed by name plus taxon, and COALESCE makes a taxon-less event match as
            // spec id 0.
            int id = find("SELECT ev_id FROM EVENTDIC WHERE name=? AND COALESCE(spec_id,0)=?", e.getName(), specID != null ? specID : 0);
            e.setLink(db.getSBEvent(id != 0 ? id : add("EVENTDIC", "ev_id,spec_id,name,abr,cat_mnem", specID, e.getName(), e.getAbr(),
                    e.getCatMnem())));
        }
        for (Surface s : st.surfaces()) {
            IGDScheme sch = s.getSchID() > 0 ? ws.getIGDScheme(s.getSchID()) : null;
            // The workspace scheme id is replaced with the linked database scheme's id; surfaces
            // match by name only.
            s.setLink(db.getSurface(findOrAdd("SURFACE", "surface_id,name,sch_id,type,age", s.getName(), sch != null ? sch.getLink().getID()
                    : null, s.getType().name(), s.getAge())));
        }
        for (CompositeStandard s : st.standards()) {
            int id = findOrAdd("CMPSTD", "std_id,name,agecurve_id", s.getName(), s.getAgeCurveID() > 0
                    ? ws.getAgeCurve(s.getAgeCurveID()).getLink().getCurveID() : null);
            // Standard events are written only for a new standard; each event's link comes from
            // the events pass above.
            for (CompositeStandardEvent e : added ? s.getEvents(false) : List.<CompositeStandardEvent>of()) {
                insert("CMPSTD_EVENT", "std_id,ev_id,ev_type,csu,err_minus,err_plus,disc_id,confidence,comments", id,
                        e.getEvent().getLink().getEvID(), e.getType().name(), e.getCSU(), e.getErrMinus(), e.getErrPlus(), disc(e.getDisc()),
                        e.getConfidence() != null ? e.getConfidence().getDBint() : null, e.getComments());
            }
            s.setLink(db.getCompositeStandard(id));
        }
    }

    /** Adds a well with all its data (ids of samples, analyses and schemes mapped to the database's); returns its id. */
    private int addWell(Well w) throws SQLException {
        // Wells are inserted first because every child row below needs the new well_id.
        WellHeader h = w.getHeader();
        int id = add("WELLS", "well_id,well_name,well_code,alt_name,type,units,td,lat_dec,long_dec,sb_depth,colour,operator,spud_date",
                w.wellName, w.wellCode, h.getWellAltName(), String.valueOf(w.type), String.valueOf(w.units), w.td, h.getLat_dec(),
                h.getLong_dec(), h.getSBDepth(), colour(h.getColour()), h.getOperator(), h.getSpudDate());
        // Keys are matched by object identity, so each sample and analyst header instance gets its
        // own new id, even if two compare equal.
        Map<Object, Integer> ids = new IdentityHashMap<>(); // samples and analyst headers
        for (Sample x : w.samples) {
            int sid = add("SAMPLE", "sample_id,well_id,top,base,type,descr", id, x.getTopDepth(), x.getBaseDepth(),
                    x.getType() != null ? x.getType().name() : null, x.getDescr());
            ids.put(x, sid);
            for (SampleLithologyUnit u : x.getLithology().getLithology()) {
                // One SAMPLE_LITH row is written per lithology component, with its lithology found
                // or added through lith.
                insert("SAMPLE_LITH", "sample_id,lith_id,pct", sid, lith(u), u.getPct());
            }
            for (Map.Entry<Integer, Sample.SampleAge> a : x.ages.entrySet()) {
                Sample.SampleAge v = a.getValue();
                // Each age's map key is a workspace interp id, which is turned into the database
                // id through that interp's link.
                insert("SAMPLE_AGE", "sample_id,interp_id,age,age_below,err_minus,err_plus,comments,confidence", sid,
                        ws.getInterp(a.getKey()).getLink().getInterpID(), v.age(), v.ageBelow(), v.errMinus(), v.errPlus(), v.comments(),
                        v.confidence());
            }
        }
        for (AnalystHeader a : w.analystHeaders) {
            Userdef u = ws.getUser(a.analystUsrid);
            var abn = ws.getAbundanceSchemeService().findAbundanceScheme(a.abnSchID).orElse(null);
            Integer abnID = abn == null ? null : findOrAdd("ABNSCH", "abnsch_id,name", abn.getName());
            // Abundance entries are written only when the scheme is new; entry_no starts at 1.
            for (int i = 0; abn != null && added && i < abn.getEntryCount(); i++) {
                insert("ABNSCH_ENTRY", "abnsch_id,entry_no,name,output_val", abnID, i + 1, abn.getEntry(i).entryName(), abn.getEntry(i).outputVal());
            }
            ids.put(a, add("ANALYST_HDR", "hdr_id,well_id,disc_id,analyst_id,analy_no,abnsch_id,envsch_id,colour", id, disc(a.discipline),
                    u != null ? u.getLink().getUsrID() : null, a.analyNumber, abnID, a.envSchID != null ? ws.getEnvScheme(a.envSchID).getLink().getID()
                    : null, colour(a.colour)));
        }
        // This second pass over the samples runs after the headers loop, because each analysis row
        // needs both its sample's and its header's new ids from the map.
        for (Sample x : w.samples) {
            for (Smpdtl d : x.getSmpdtls()) {
                int did = add("SMPDTL", "smpdtl_id,sample_id,hdr_id,barren,analysed,coarse,medium,fine,weight,proximal,distal,label,comments",
                        ids.get(x), ids.get(d.header), d.barren, d.analysed, d.coarse, d.medium, d.fine, d.weight, d.proximal, d.distal, d.label,
                        d.comments);
                // Occurrences without a taxon are dropped.
                for (TaxonOcc o : d.occurrences.stream().filter(o -> o.taxon != null).toList()) {
                    // Species types are carried across by description: the workspace type's
                    // description is looked up, or added, in the database's species types. A spec
                    // type of 0 or one with no description gives a null spec_type_id.
                    String type = ws.getSpeciesTypeService().getSpeciesType(o.specType).map(t -> t.description()).orElse(null);
                    insert("TAXONOCC", "smpdtl_id,spec_id,spec_type_id,situation,ident_type,questionable,marker,outside_count,coarse,medium,"
                            + "fine,sub_abund,comments", did, o.taxon.getLink().getSpecID(), type != null && o.specType != 0
                            ? db.getSpeciesTypeService().getAddSpeciesType(type).specTypeID() : null, o.situation.name(), String.valueOf(o.identType),
                            o.questionable, o.marker, o.outsideCount, o.coarse, o.medium, o.fine, o.subAbund, o.comment);
                }
            }
        }
        for (LithBase b : w.lithIntervals) {
            // Each interval is written as one LITHINT row per lithology component, and the
            // interval's qualifiers, grain size and Dunham value are repeated on each row.
            LithInterval li = (LithInterval) b;
            for (SampleLithologyUnit u : li.getLithology()) {
                insert("LITHINT", "well_id,top,base,lith_id,pct,qualifier,grain_size,dunham", id, b.top, b.base, lith(u), u.getPct(),
                        li.getQualifiers(), li.getGrainSize(), li.getDunham());
            }
        }
        for (var c : w.curveService.getCurves()) {
            for (var v : c.getTrace()) {
                // Each curve is stored as one row per trace point, keyed by the log abbreviation
                // linked in the LOGDEF pass.
                insert("CURVE", "well_id,abr,depth,val", id, c.getAbr(), v.depth(), v.value());
            }
        }
        for (Well.Core c : w.cores) {
            insert("CORES", "well_id,top,base,shift", id, c.top(), c.base(), c.shift());
        }
        // A null TVD list, casing list or marker list is treated as empty.
        for (TVDepth t : w.tvdList != null ? w.tvdList.getPoints() : List.<TVDepth>of()) {
            insert("TVD", "well_id,md,tvd", id, t.getDDepth(), t.getTVDepth());
        }
        for (Well.Casing c : w.casings != null ? w.casings : List.<Well.Casing>of()) {
            insert("CASING", "well_id,depth,size", id, c.depth(), c.size());
        }
        for (Well.Marker m : w.markers != null ? w.markers : List.<Well.Marker>of()) {
            insert("MARKER", "well_id,depth,name", id, m.depth(), m.name());
        }
        for (WellInterp wi : w.interps.values()) {
            // The map of new sample ids is passed on so that interp rows can refer to samples.
            addInterp(wi, id, wi.getHeader().getLink().getInterpID(), ids);
        }
        return id;
    }

    /** Adds the data of a workspace interp to well wellID, interp interpID; ids: the new ids of the samples. */
    private void addInterp(WellInterp wi, int wellID, int interpID, Map<Object, Integer> ids) throws SQLException {
        LOC loc = wi.getLOC();
        if (loc != null) {
            // The age curve reference is turned into the database curve's id through its link; an
            // id of 0 or less stores null.
            insert("LOC", "well_id,interp_id,agecurve_id,colour,line_width", wellID, interpID, loc.getAgeCurveID() > 0
                    ? ws.getAgeCurve(loc.getAgeCurveID()).getLink().getCurveID() : null, colour(loc.getColour()), loc.getLineWidth());
            for (LOCNode n : loc.getNodes()) {
                insert("LOC_NODE", "well_id,interp_id,depth,age,bnd", wellID, interpID, n.getDepth(), n.getAge(), n.getBnd());
            }
        }
        for (WellEvent e : wi.getEvents()) {
            // A sample missing from ids, or an event with no sample, gets a null sample_id because
            // the map returns null for it.
            insert("WELLEVENT", "well_id,interp_id,ev_id,ev_type,sample_id,disc_id,confidence,err_minus,err_plus,qualifier,comments", wellID,
                    interpID, e.getEvent().getLink().getEvID(), e.getTypeObj().name(), ids.get(e.getSample()), disc(e.getDiscipline()),
                    e.getConfidence().getDBint(), e.getErrMinus(), e.getErrPlus(), e.getQualifier(), e.getComments());
        }
        for (SQPick p : wi.getSQPicks()) {
            insert("SQPICK", "well_id,interp_id,surface_id,sample_id,bnd,observed", wellID, interpID, p.getSurface().getLink().getSurfaceID(),
                    ids.get(p.getSample()), p.getBndInt(), p.isObserved());
        }
        for (IGDIntervalEnv e : wi.getEnvs()) {
            insert("IGD_ENV", "well_id,interp_id,sch_id,top_sample_id,base_sample_id,up,lp,ud,ld,qual", wellID, interpID,
                    ws.getEnvScheme(e.getSchID()).getLink().getID(), ids.get(e.getTopSample()), ids.get(e.getBaseSample()), e.getUp(), e.getLp(),
                    e.getUd(), e.getLd(), e.getQual());
        }
        // Intervals and interval comments are written for each of these five types, with the type
        // stored in igd_type.
        for (int type : new int[] {IGDInterval.LITHO, IGDInterval.CHRONO, IGDInterval.BIO, IGDInterval.ENV, IGDInterval.OTHER}) {
            for (IGDIntervalZone z : wi.getIGDList(type)) {
                IGDScheme s = ws.getIGDScheme(z.getSchID());
                // Zone unit ids are turned into database unit ids by unit, through the links set
                // when the scheme's units were merged.
                insert("IGD_INTERVAL", "well_id,interp_id,igd_type,sch_id,top_sample_id,base_sample_id,upp_zone,low_zone,upp_inf,low_inf,"
                        + "q_upp,q_low,top_bnd,base_bnd", wellID, interpID, type, s.getLink().getID(), ids.get(z.getTopSample()),
                        ids.get(z.getBaseSample()), unit(s, z.getUppZone()), unit(s, z.getLowZone()), z.getUppInf(), z.getLowInf(), z.isQUzone(),
                        z.isQLzone(), z.getTopBndInt(), z.getBaseBndInt());
            }
            for (Intcom c : wi.getIntcoms(type)) {
                insert("INTCOM", "well_id,interp_id,igd_type,top,base,comments", wellID, interpID, type, c.getTopDepth(), c.getBaseDepth(),
                        c.getComments());
            }
        }
    }

    /** The database id of a unit of a workspace scheme; null for none. */
    private static Integer unit(IGDScheme s, int unitID) throws SQLException {
        // A unit id of 0 or less, or one the scheme can't find, yields null.
        IGDUnitBase u = unitID > 0 ? s.findUnitBase(unitID) : null;
        return u != null ? u.getLink().getUnitID() : null;
    }

    /** The database id of a lithology (LITHDESC matched by description, else added). */
    private Integer lith(SampleLithologyUnit u) throws SQLException {
        Lithology l = u.getLithology();
        // Lithologies match by description, so an existing entry keeps its own abbreviation,
        // colour and pattern.
        return l == null ? null : findOrAdd("LITHDESC", "lith_id,descr,abr,colour,pattern", l.getDescr(), l.getAbr(), colour(l.getColour()),
                l.getPattern());
    }

    private static String colour(Color c) {
        // Gives the colour the same string form SchemeStore uses.
        return SchemeStore.colour(c);
    }

    private static String disc(com.stratadata.model3.Discipline d) {
        // Stores a discipline as its single character, or null when there is none.
        return d != null ? String.valueOf(d.getChar()) : null;
    }

    /** The first int of the first row of a query, or 0. */
    private int find(String sql, Object... args) throws SQLException {
        // The SQL is passed through db.modQuery before it is prepared; the arguments are bound in
        // order starting at parameter 1.
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Returns 0 when there is no row, so callers treat 0 as not found and real ids are
            // taken to be non-zero.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** The id (first column) of the row of table whose second column is args[0]; if none, a new row (columns cols, values args). */
    private int findOrAdd(String table, String cols, Object... args) throws SQLException {
        // Split limit 3 keeps the id column and match column apart and leaves the rest joined:
        // "gen_id,genus,author,colour" becomes gen_id, genus and "author,colour", giving SELECT
        // gen_id FROM GENUS WHERE genus=? bound to args[0].
        String[] c = cols.split(",", 3);
        int id = find("SELECT " + c[0] + " FROM " + table + " WHERE " + c[1] + "=?", args[0]);
        // If a row is found, added is set back to false, so a stale true from an earlier call
        // never carries over.
        added = id == 0;
        return added ? add(table, cols, args) : id;
    }

    /** Inserts a row whose first column (cols) gets a new id from nextControl; returns the id. */
    private int add(String table, String cols, Object... args) throws SQLException {
        // The new id comes from nextControl for the table and its first column: for
        // "user_id,abr,name,priv" that is user_id. The given values are then shifted one place so
        // the id fills that column.
        int id = db.nextControl(table, cols.substring(0, cols.indexOf(',')));
        Object[] all = new Object[args.length + 1];
        all[0] = id;
        System.arraycopy(args, 0, all, 1, args.length);
        insert(table, cols, all);
        return id;
    }

    private void insert(String table, String cols, Object... args) throws SQLException {
        // Builds one placeholder per value: three values give "VALUES (?,?,?)".
        SchemeStore.update(db, "INSERT INTO " + table + " (" + cols + ") VALUES (" + "?,".repeat(args.length - 1) + "?)", args);
    }
}
