package ixtenix.correlation;

import ixtenix.core.TemplateType;

import model3.DataType;

/**What a correlation joins: events, surface picks, or the tops and bases
 * of chrono-, litho- or biozone units. Stored by name (CHARTCORR.corr_type).*/
public enum CorrelationType implements TemplateType {

    EVENT("Event", DataType.EVENTS), SURFACE("Surface", DataType.SQPICKS), CHRONO("Chrono", DataType.CHRONOSTRAT),
    LITHO("Litho", DataType.LITHOSTRAT), BIOZONE("Biozone", DataType.BIOZONES);

    private final String shortString;
    private final int dataType;

    CorrelationType(String shortString, int dataType) {
        this.shortString = shortString;
        this.dataType = dataType;
    }

    /**@return true for the interval-zone unit types (CHRONO, LITHO, BIOZONE).*/
    public static boolean isUnitType(CorrelationType type) {
        return type == CHRONO || type == LITHO || type == BIOZONE;
    }

    /**@return the model data type (see DataType.getIGDType for unit types).*/
    public int getDataType() {
        return dataType;
    }

    public String toShortString() {
        return shortString;
    }
}
