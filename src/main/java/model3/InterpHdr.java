package model3;

/** An interpretation version (table INTERP interp_id, descr). In a workspace getLink() is the database version. */
public class InterpHdr {

    private final int interpID;
    private final String description;
    private InterpHdr link;

    public InterpHdr(int interpID, String description) {
        this.interpID = interpID;
        this.description = description;
    }

    public int getInterpID() {
        return interpID;
    }

    public String getDescription() {
        return description;
    }

    public InterpHdr getLink() {
        return link;
    }

    public void setLink(InterpHdr link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return description;
    }
}
