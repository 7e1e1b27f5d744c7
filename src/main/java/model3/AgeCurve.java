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
        if (points.size() < 2) {
            return points.isEmpty() ? csu : points.get(0).age();
        }
        int i = 1;
        while (i < points.size() - 1 && csu > points.get(i).csu()) {
            i++;
        }
        Point a = points.get(i - 1), b = points.get(i);
        return b.csu() == a.csu() ? a.age() : a.age() + (csu - a.csu()) * (b.age() - a.age()) / (b.csu() - a.csu());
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
