package model3;

/** A synonym scheme (table SYNSCH synsch_id, name): the synonymy used to merge taxa (rows in SYNONYM). */
public class SynonymScheme {

    private final int synSchID;
    private final String name;

    public SynonymScheme(int synSchID, String name) {
        this.synSchID = synSchID;
        this.name = name;
    }

    public int getID() {
        return synSchID;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
