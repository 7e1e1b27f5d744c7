package model3;

import com.stratadata.model3.Discipline;

/**
 * Codes of the kinds of well data (the Set&lt;Integer&gt; dataTypes of workspace copies and XML export), and the IGD interval
 * types they map to.
 */
public final class DataType {

    public static final int SAMPLES = 10;
    public static final int MICRO = 11, NANNO = 12, PALY = 13, MACRO = 14;
    public static final int ENV = 15, EVENTS = 16, LOC = 17, SQPICKS = 18;
    public static final int LITHOSTRAT = 19, CHRONOSTRAT = 20, LITHOLOGY = 21, BIOZONES = 22;
    public static final int CURVES = 23, CORES = 24, TVD = 25, INTCOMS = 26, OTHER_INTERVALS = 27;

    private DataType() {
    }

    /** The analysis data type of a discipline. */
    public static int getDType(Discipline disc) {
        return switch (disc) {
            case MICRO -> MICRO;
            case NANNO -> NANNO;
            case PALY -> PALY;
            case MACRO -> MACRO;
        };
    }

    /** The IGD interval type (IGDInterval.LITHO ...) of an interval data type; 0 if it is not an interval type. */
    public static int getIGDType(int dataType) {
        return switch (dataType) {
            case LITHOSTRAT -> IGDInterval.LITHO;
            case CHRONOSTRAT -> IGDInterval.CHRONO;
            case BIOZONES -> IGDInterval.BIO;
            case ENV -> IGDInterval.ENV;
            case OTHER_INTERVALS -> IGDInterval.OTHER;
            default -> 0;
        };
    }
}
