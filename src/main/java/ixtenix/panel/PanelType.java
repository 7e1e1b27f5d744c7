package ixtenix.panel;

import com.stratadata.model3.Discipline;

import ixtenix.core.TemplateType;

/**Kinds of panel (and of panel template); stored by name in CHTPANL.type.*/
public enum PanelType implements TemplateType {

    SCALE("Depth scale"),
    BLANK("Blank"),
    SAMPLES("Samples"),
    INTLITH("Interval lithology"),
    INTCOMS("Interval comments"),
    CHRONOZONE("Chronostratigraphy"),
    LITHOZONE("Lithostratigraphy"),
    MICROZONE("Micro biozones"),
    NANNOZONE("Nanno biozones"),
    PALYZONE("Paly biozones"),
    MACROZONE("Macro biozones"),
    ENV("Palaeoenvironments"),
    EVENT("Events"),
    SQPICK("Sequence stratigraphy"),
    MICRO("Micropalaeontology"),
    NANNO("Nannopalaeontology"),
    PALY("Palynology"),
    MACRO("Macropalaeontology"),
    BIOCOMS("Biostratigraphic comments"),
    CORES("Cores"),
    CASING("Casing"),
    MARKERS("Markers"),
    WLOG("Wireline logs"),
    VS("Velocity survey"),
    CHROMALOG("Chromalog"),
    SAMPLELITH("Sample lithology"),
    DEPTHAGE("Depth/age plot"),
    SUBSIDENCE("Subsidence"),
    CMPSTD("Composite standard"),
    IGDSCHEME("Stratigraphic scheme"),
    LITHOSTRAT("Lithostratigraphic scheme"),
    SHAPE("Map shapes");

    private final String noun;

    PanelType(String noun) {
        this.noun = noun;
    }

    public String getNoun() {
        return noun;
    }

    @Override
    public String toString() {
        return noun;
    }

    /**@return whether the panel shows data of a well interpretation (version).*/
    public boolean isInterpPanel() {
        return switch (this) {
            case INTCOMS, CHRONOZONE, LITHOZONE, MICROZONE, NANNOZONE, PALYZONE, MACROZONE, ENV, EVENT, SQPICK,
                MICRO, NANNO, PALY, MACRO, BIOCOMS, DEPTHAGE, SUBSIDENCE -> true;
            default -> false;
        };
    }

    /**@return the discipline of a taxon or biozone panel type, else null.*/
    public Discipline getDiscipine() {
        return switch (this) {
            case MICRO, MICROZONE -> Discipline.MICRO;
            case NANNO, NANNOZONE -> Discipline.NANNO;
            case PALY, PALYZONE -> Discipline.PALY;
            case MACRO, MACROZONE -> Discipline.MACRO;
            default -> null;
        };
    }

    public boolean isBiozone() {
        return this == MICROZONE || this == NANNOZONE || this == PALYZONE || this == MACROZONE;
    }

    /**@return whether templates of the type hold taxon inner panels (CHTPANLMBR).*/
    public static boolean isTaxonPanel(PanelType type) {
        return type == MICRO || type == NANNO || type == PALY || type == MACRO;
    }

    /**@return whether templates of the type hold analysts (CHTANALYST).*/
    public static boolean isAnalystPanel(PanelType type) {
        return isTaxonPanel(type) || type == ENV || type == BIOCOMS;
    }

    /**@return whether a new template of the type is made for a scheme object
     * (IGD scheme, composite standard, environment scheme or shape store).*/
    public static boolean requiresScheme(PanelType type) {
        return type.isBiozone() || type == CMPSTD || type == IGDSCHEME || type == LITHOSTRAT || type == ENV || type == SHAPE;
    }

    public static PanelType getDiscType(Discipline disc) {
        return switch (disc) {
            case MICRO -> MICRO;
            case NANNO -> NANNO;
            case PALY -> PALY;
            case MACRO -> MACRO;
        };
    }

    public static PanelType getBiozoneType(Discipline disc) {
        return switch (disc) {
            case MICRO -> MICROZONE;
            case NANNO -> NANNOZONE;
            case PALY -> PALYZONE;
            case MACRO -> MACROZONE;
        };
    }
}
