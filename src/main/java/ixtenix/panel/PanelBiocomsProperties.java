/*
 * Holds the comments column settings: a width, three label switches, an analyst set and a
 * discipline set, all read and written by index. The positional string holds only the first four
 * values and the discipline codes. The analysts come to the constructor separately, and
 * getPropertiesString does not write them. A null analyst set means every analyst.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.user.Userdef;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**Settings of the biostratigraphic comments column: comments of the chosen disciplines and analysts.*/
public class PanelBiocomsProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Column width", "Show samples", "Show analyst", "Show depths",
        "Analysts", "Disciplines"};
    /**
     * These are indexes 4 and 5 of the property list. In the positional string the discipline
     * codes sit at index 4, because analysts are not stored there.
     */
    static final int PROP_ANALYSTS = 4;
    static final int PROP_DISCS = 5;

    float panelWidth = 40;
    boolean drawSamples = false;
    boolean drawAnalyst = false;
    boolean showDepths = false;
    /**null: all analysts.*/
    Set<Userdef> analysts;
    /**
     * Defaults to every discipline.
     */
    Set<Discipline> discs = EnumSet.allOf(Discipline.class);

    PanelBiocomsProperties() {
        this(null, null);
    }

    /**@param props positional string; the disciplines are written as their codes, e.g. "MNP"*/
    PanelBiocomsProperties(String props, Collection<Userdef> analysts) {
        super(PanelType.BIOCOMS);
        // Goes through setProperty, so a null or empty collection leaves analysts null, which
        // means all analysts.
        setProperty(PROP_ANALYSTS, analysts);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> panelWidth = Float.parseFloat(s[i]);
                case 1 -> drawSamples = bool(s[i]);
                case 2 -> drawAnalyst = bool(s[i]);
                case 3 -> showDepths = bool(s[i]);
                // Rebuilds the set from the codes and drops any character that is not a known
                // discipline code. A field with no known code therefore leaves no discipline
                // selected.
                case 4 -> {
                    discs = EnumSet.noneOf(Discipline.class);
                    for (char c : s[i].toCharArray()) {
                        if (Discipline.getDisc(c) != null) {
                            discs.add(Discipline.getDisc(c));
                        }
                    }
                }
            }
        }
    }

    boolean useDisc(Discipline disc) {
        return discs.contains(disc);
    }

    boolean useAnalyst(int usrID) {
        // Matches by user ID; when analysts is null, every ID passes.
        return analysts == null || analysts.stream().anyMatch(u -> u.getUsrID() == usrID);
    }

    @Override
    public Collection<Userdef> getAnalystList() {
        return analysts;
    }

    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    @Override
    public String getPropertyName(int nProp) {
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp) {
        return switch (nProp) {
            case 0 -> panelWidth;
            case 1 -> drawSamples;
            case 2 -> drawAnalyst;
            case 3 -> showDepths;
            case PROP_ANALYSTS -> analysts;
            // Index 5, and any other index, returns the disciplines.
            default -> discs;
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Returns false without a change when null is given for one of the first four values, or
        // when the value is the current one or equal to it.
        if (nProp < PROP_ANALYSTS && prop == null || prop == getProperty(nProp) || prop != null && prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> panelWidth = toFloat(prop);
            case 1 -> drawSamples = (Boolean) prop;
            case 2 -> drawAnalyst = (Boolean) prop;
            case 3 -> showDepths = (Boolean) prop;
            // Copies the collection into a new set. Null or empty resets the field to null,
            // meaning all analysts.
            case PROP_ANALYSTS -> analysts = prop == null || ((Collection<Userdef>) prop).isEmpty() ? null
                    : new HashSet<>((Collection<Userdef>) prop);
            // Null or empty selects every discipline rather than none.
            default -> discs = prop == null || ((Collection<Discipline>) prop).isEmpty() ? EnumSet.allOf(Discipline.class)
                    : EnumSet.copyOf((Collection<Discipline>) prop);
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> Float.class;
            case PROP_ANALYSTS -> Userdef[].class;
            case PROP_DISCS -> Discipline[].class;
            default -> Boolean.class;
        };
    }

    @Override
    public boolean allowNull(int nProp) {
        // Only the analyst and discipline lists may be null.
        return nProp >= PROP_ANALYSTS;
    }

    @Override
    public String getPropertiesString() {
        StringBuilder d = new StringBuilder();
        // Writes one code character per selected discipline, in the enum's declaration order. This
        // is the form the constructor reads back.
        discs.forEach(disc -> d.append(disc.getChar()));
        return join(panelWidth, drawSamples, drawAnalyst, showDepths, d);
    }

    @Override
    public PanelProperties copy() {
        PanelBiocomsProperties p = new PanelBiocomsProperties();
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}
