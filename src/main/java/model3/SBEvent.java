package model3;

/** A biostratigraphic event of the event dictionary (table EVENTDIC ev_id, spec_id, name, abr, cat_mnem). */
public class SBEvent {

    final SBdb db;
    private final int evID;
    private final int specID;
    private final String name;
    private final String abr;
    private final String catMnem;
    private SBEvent link;

    public SBEvent(SBdb db, int evID, int specID, String name, String abr, String catMnem) {
        this.db = db;
        this.evID = evID;
        this.specID = specID;
        this.name = name;
        this.abr = abr;
        this.catMnem = catMnem;
    }

    public int getEvID() {
        return evID;
    }

    /** The taxon of the event (0 for a non-taxon event). */
    public int getSpecID() {
        return specID;
    }

    public Taxon getTaxon() {
        return specID > 0 ? db.getTaxon(specID) : null;
    }

    public String getName() {
        return name;
    }

    public String getAbr() {
        return abr;
    }

    public String getCatMnem() {
        return catMnem;
    }

    public SBEvent getLink() {
        return link;
    }

    public void setLink(SBEvent link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
