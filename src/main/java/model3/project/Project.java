package model3.project;

/** A project (table PROJECT proj_id, name). */
public record Project(int projID, String name) {
    @Override
    public String toString() {
        return name;
    }
}
