package model3;

/**
 * An interval of a well interpretation between a top and a base sample, belonging to a scheme. The IGD types: LITHO
 * lithostratigraphy, CHRONO chronostratigraphy, BIO biozones, ENV environments, OTHER not drawn.
 */
public abstract class IGDInterval {

    public static final int LITHO = 2, CHRONO = 3, BIO = 4, ENV = 5, OTHER = 10;

    protected final int schID;
    protected final Sample topSample;
    protected final Sample baseSample;

    protected IGDInterval(int schID, Sample topSample, Sample baseSample) {
        this.schID = schID;
        this.topSample = topSample;
        this.baseSample = baseSample;
    }

    public int getSchID() {
        return schID;
    }

    public Sample getTopSample() {
        return topSample;
    }

    public Sample getBaseSample() {
        return baseSample;
    }

    /** The name of an IGD type, e.g. "Environments". */
    public static String getIGDName(int igdType) {
        return switch (igdType) {
            case LITHO -> "Lithostratigraphy";
            case CHRONO -> "Chronostratigraphy";
            case BIO -> "Biozones";
            case ENV -> "Environments";
            default -> "Other intervals";
        };
    }

    /** The data type (DataType) of an IGD type. */
    public static int igdType2dType(int igdType) {
        return switch (igdType) {
            case LITHO -> DataType.LITHOSTRAT;
            case CHRONO -> DataType.CHRONOSTRAT;
            case BIO -> DataType.BIOZONES;
            case ENV -> DataType.ENV;
            default -> DataType.OTHER_INTERVALS;
        };
    }
}
