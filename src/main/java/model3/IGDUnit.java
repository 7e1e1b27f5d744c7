package model3;

import java.awt.Color;

/** A unit of an IGD scheme (table IGD_DICT igd_id, sch_id, name, abr, hier, colour, uage, lage). */
public class IGDUnit extends IGDUnitBase {

    public IGDUnit(int igdID, int schID, String name, String abr, int hier, Color colour, Double uage, Double lage) {
        super(igdID, schID, name, abr, hier, colour, uage, lage);
    }
}
