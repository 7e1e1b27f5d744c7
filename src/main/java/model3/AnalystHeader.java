package model3;

import com.stratadata.model3.Discipline;
import java.awt.Color;

/**
 * One analyst's suite of analyses of a discipline in a well (table ANALYST_HDR well_id, disc_id, analyst_id, analy_no,
 * abnsch_id, envsch_id, colour).
 */
public class AnalystHeader {

    final Discipline discipline;
    final int analystUsrid;
    final String analyst;
    final int analyNumber;
    int abnSchID;
    Integer envSchID;
    Color colour;

    public AnalystHeader(Discipline discipline, int analystUsrid, String analyst, int analyNumber, int abnSchID, Integer envSchID,
            Color colour) {
        this.discipline = discipline;
        this.analystUsrid = analystUsrid;
        this.analyst = analyst;
        this.analyNumber = analyNumber;
        this.abnSchID = abnSchID;
        this.envSchID = envSchID;
        this.colour = colour;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public char getDiscID() {
        return discipline.getChar();
    }

    public int getAnalystUsrid() {
        return analystUsrid;
    }

    /** The analyst's abbreviation. */
    public String getAnalyst() {
        return analyst;
    }

    public int getAnalyNumber() {
        return analyNumber;
    }

    /** Abundance scheme of the suite (0: counts only). */
    public int getAbnSchID() {
        return abnSchID;
    }

    /** Environment scheme used for the proximal/distal classes of the analyses; null if none. */
    public Integer getEnvSchID() {
        return envSchID;
    }

    public Color getColour() {
        return colour != null ? colour : Color.BLACK;
    }

    /** E.g. "JS/2 Micro". */
    @Override
    public String toString() {
        return analyst + (analyNumber > 1 ? "/" + analyNumber : "") + " " + discipline.getAbr(false);
    }
}
