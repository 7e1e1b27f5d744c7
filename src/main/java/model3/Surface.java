package model3;

/** A sequence-stratigraphic surface of a scheme (table SURFACE surface_id, sch_id, name, type, age). */
public class Surface {

    /** Sequence boundary, maximum flooding surface, transgressive surface, correlative conformity. */
    public enum SurfaceType {
        SB, MFS, TS, CC
    }

    private final int surfaceID;
    private final int schID;
    private final String name;
    private final SurfaceType type;
    private final double age;
    private Surface link;

    public Surface(int surfaceID, int schID, String name, SurfaceType type, double age) {
        this.surfaceID = surfaceID;
        this.schID = schID;
        this.name = name;
        this.type = type;
        this.age = age;
    }

    public int getSurfaceID() {
        return surfaceID;
    }

    public int getSchID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    public SurfaceType getType() {
        return type;
    }

    /** Age in Ma. */
    public double getAge() {
        return age;
    }

    public Surface getLink() {
        return link;
    }

    public void setLink(Surface link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
