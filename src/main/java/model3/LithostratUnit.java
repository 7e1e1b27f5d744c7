package model3;

import java.awt.Color;

/** A lithostratigraphic unit (table IGD_DICT_LSTRAT unit_id, sch_id, name, abr, hier, colour, uage, lage). */
public class LithostratUnit extends IGDUnitBase {

    public LithostratUnit(int unitID, int schID, String name, String abr, int hier, Color colour, Double uage, Double lage) {
        super(unitID, schID, name, abr, hier, colour, uage, lage);
    }
}
