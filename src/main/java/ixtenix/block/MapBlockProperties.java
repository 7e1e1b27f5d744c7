package ixtenix.block;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

import ixtenix.graphics.map.CrsCode;

import model3.LithostratUnit;
import model3.SBdb;

/**Size and view of a map block: width and height in mm, the CRS it is drawn
 * in, the WGS84 extent shown, and how its position follows the data range of
 * the adjacent well block (a scale midpoint, or the top of a lithostrat unit).
 * Persisted as WIDTH|HEIGHT|CRS|MINX|MAXX|MINY|MAXY|DATA_RANGE_STYLE|MIDPOINT|UNIT_ID.*/
public class MapBlockProperties {

    public enum DataRangeStyle { BOUNDARIES, LITHOSTRAT }

    public float width = 100;
    public float height = 100;
    private CrsCode crsCode = CrsCode.WGS84;
    private Envelope referenceEnvelopeWGS84 = new Envelope(-180, 180, -90, 90);
    private DataRangeStyle dataRangeStyle = DataRangeStyle.BOUNDARIES;
    private float scaleMidpoint;
    private int upperLithostratUnitID;
    private LithostratUnit upperLithostratUnit;

    public MapBlockProperties() {
    }

    public MapBlockProperties(String props) {
        String[] s = props.split("\\|", -1);
        for (int i = 0; i < s.length; i++) {
            String v = s[i];
            if (v.isEmpty()) {
                continue;
            }
            switch (i) {
                case 0 -> width = Float.parseFloat(v);
                case 1 -> height = Float.parseFloat(v);
                case 2 -> crsCode = CrsCode.valueOf(v);
                case 3 -> referenceEnvelopeWGS84 = new Envelope(Double.parseDouble(v), Double.parseDouble(s[4]),
                    Double.parseDouble(s[5]), Double.parseDouble(s[6]));
                case 7 -> dataRangeStyle = DataRangeStyle.valueOf(v);
                case 8 -> scaleMidpoint = Float.parseFloat(v);
                case 9 -> upperLithostratUnitID = Integer.parseInt(v);
                default -> { }
            }
        }
    }

    public String getProperties() {
        Envelope e = referenceEnvelopeWGS84;
        return width + "|" + height + "|" + crsCode.name() + "|" + e.getMinX() + "|" + e.getMaxX() + "|" + e.getMinY() + "|"
            + e.getMaxY() + "|" + dataRangeStyle + "|" + scaleMidpoint + "|" + upperLithostratUnitID;
    }

    public CrsCode getCrsCode() {
        return crsCode;
    }

    public void setCrsCode(CrsCode crsCode) {
        this.crsCode = crsCode;
    }

    /**@return the stored extent widened about its centre to the block's
     * aspect ratio: the area the map shows (and its layers are clipped to).*/
    public Envelope getReferenceEnvelopeWGS84() {
        return fitToBlock(referenceEnvelopeWGS84);
    }

    Envelope fitToBlock(Envelope e) {
        double w = e.getWidth();
        double h = e.getHeight();
        if (w * height > h * width) {
            h = w * height / width;
        } else {
            w = h * width / height;
        }
        Coordinate c = e.centre();
        return new Envelope(c.x - w / 2, c.x + w / 2, c.y - h / 2, c.y + h / 2);
    }

    public void setReferenceEnvelopeWGS84(Envelope envelope) {
        this.referenceEnvelopeWGS84 = envelope;
    }

    public DataRangeStyle getDataRangeStyle() {
        return dataRangeStyle;
    }

    public float getScaleMidpoint() {
        return scaleMidpoint;
    }

    public int getUpperLithostratUnitID() {
        return upperLithostratUnitID;
    }

    /**@return the unit of getUpperLithostratUnitID, or null until resolved.*/
    public LithostratUnit getUpperLithostratUnit() {
        return upperLithostratUnit;
    }

    /**Finds the unit of getUpperLithostratUnitID among the units of its scheme (in the database).*/
    void resolveUpperLithostratUnit(SBdb db) throws SQLException {
        if (upperLithostratUnitID <= 0 || upperLithostratUnit != null || db == null || !db.isConnected()) {
            return;
        }
        try (PreparedStatement ps = db.getDatabase().prepareStatement(
                "SELECT sch_id FROM " + db.DBTableName("IGD_DICT_LSTRAT") + " WHERE unit_id=?")) {
            ps.setInt(1, upperLithostratUnitID);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && db.getIGDScheme(rs.getInt(1)).findUnitBase(upperLithostratUnitID) instanceof LithostratUnit u) {
                    upperLithostratUnit = u;
                }
            }
        }
    }
}
