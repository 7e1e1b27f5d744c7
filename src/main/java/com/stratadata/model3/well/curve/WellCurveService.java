package com.stratadata.model3.well.curve;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import model3.Well;
import model3.exception.SuppressedSQLException;

/** The curves of one well: loaded lazily (all at once) from table CURVE when connected; filled in a workspace. */
public class WellCurveService {

    /** Told when the list of curves of the well changes. */
    public interface Listener {
        void curveListUpdated();
    }

    private final Well well;
    private List<Curve> curves;
    private final Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

    public WellCurveService(Well well) {
        this.well = well;
    }

    public List<Curve> getCurves() {
        if (curves == null) {
            curves = new ArrayList<>();
            if (well.getDataModel().isConnected()) {
                try (PreparedStatement ps = well.getDataModel().getDatabase().prepareStatement(
                        "SELECT abr, depth, val FROM CURVE WHERE well_id=? ORDER BY abr, depth")) {
                    ps.setInt(1, well.getWellID());
                    ResultSet rs = ps.executeQuery();
                    Curve c = null;
                    while (rs.next()) {
                        if (c == null || !c.getAbr().equals(rs.getString(1))) {
                            c = new Curve(rs.getString(1), new ArrayList<>());
                            curves.add(c);
                        }
                        c.getTrace().add(new Curve.CurveValue(rs.getDouble(2), rs.getDouble(3)));
                    }
                } catch (SQLException e) {
                    curves = null;
                    throw SuppressedSQLException.withoutRollback(e);
                }
            }
        }
        return curves;
    }

    /** The curves with this log definition abbreviation. */
    public List<Curve> getCurves(String abr) {
        return getCurves().stream().filter(c -> c.getAbr().equals(abr)).toList();
    }

    /** Adds a curve (workspace fill or XML import: nothing to load) and tells the listeners. */
    public void addCurve(Curve curve) {
        if (curves == null) {
            curves = new ArrayList<>();
        }
        curves.add(curve);
        new ArrayList<>(listeners).forEach(Listener::curveListUpdated);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }
}
