package model3;

import java.util.List;

/** A calibration from composite standard units to age (tables AGECURVE curve_id, name; AGECURVE_PT curve_id, csu, age). */
public class AgeCurve {

    /** One calibration point. */
    public record Point(double csu, double age) {
    }

    private final int curveID;
    private final String name;
    private final List<Point> points;
    private AgeCurve link;

    public AgeCurve(int curveID, String name, List<Point> points) {
        this.curveID = curveID;
        this.name = name;
        this.points = points;
    }

    public int getCurveID() {
        return curveID;
    }

    public String getName() {
        return name;
    }

    /** Points ordered by CSU. */
    public List<Point> getPoints() {
        return points;
    }

    /** The age at csu, linear between the points (extrapolated along the end segments). */
    public double getAge(double csu) {
        // TODO fill: linear interpolation/extrapolation over points
        return csu;
    }

    public AgeCurve getLink() {
        return link;
    }

    public void setLink(AgeCurve link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
