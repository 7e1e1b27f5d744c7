/*
 * Converts the positional string attributes of legacy chart panels into the current panel property
 * objects. A caller first maps the legacy numeric panel code to a PanelType with getPanelType,
 * then passes that type and the same attribute array to getPanelProperties, which hands off to one
 * private parser per panel family. The key panel, well header, zone scheme ID and interpretation
 * ID each have their own public entry point. Each parser reads fixed indexes, turns "1" flags into
 * booleans and looks up referenced groups, schemes, users and log definitions through the SBdb
 * handle. Most parsers catch bad-index and number-format failures themselves and log them, so the
 * returned object keeps whatever fields were set before the failure.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.well.sample.SampleType;

import java.awt.Color;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ixtenix.core.PanelKey;
import ixtenix.core.PanelWellHeader;

import model3.IGDScheme;
import model3.SBdb;
import model3.TxGroup;

// util functions for old SB chart applet panel properties which parses the string list of attributes
public class LegacyChartPanelConverter {

    /**
     * The private constructor blocks instantiation, since every member is static and no state is
     * kept between calls.
     */
    private LegacyChartPanelConverter() {
    }

    /**
     * Maps a legacy numeric panel code to a PanelType, returning null for any code not listed,
     * such as 3, 5, 11 or 20. Only code 14 (taxa) reads the attributes: the discipline text at
     * index 14 picks the discipline-specific type, so for that code the array must have at least
     * 15 entries. A null result is still usable, because getPanelProperties treats a null type as
     * a blank panel.
     */
    public static PanelType getPanelType(int SBChartPanelType, String[] attributes) {
        switch (SBChartPanelType) {
            case 1:
                return PanelType.SCALE;
            case 2:
                return PanelType.BLANK;
            case 4:
                return PanelType.INTLITH;
            case 6:
                return PanelType.CHRONOZONE;
            case 7:
                return PanelType.LITHOZONE;
            case 8:
                return PanelType.SQPICK;
            case 9:
                return PanelType.MICROZONE;
            case 10:
                return PanelType.ENV;
            case 14:  //Taxa
                Discipline disc = Discipline.getDisc(attributes[14]);
                if (disc == null) {
                    return null;
                }
                return PanelType.getDiscType(disc);
            case 15:  //Biocoms
                return PanelType.BIOCOMS;
            case 16:  //Cores
                return PanelType.CORES;
            case 17:  //Casing
                return PanelType.CASING;
            case 18:  //Wireline logs
                return PanelType.WLOG;
            case 19:  //Markers
                return PanelType.MARKERS;
            case 21:  // Samples (left)
                return PanelType.SAMPLES;
            case 22:  // Seismic
                return PanelType.EVENT;
            case 25:
                return PanelType.SAMPLELITH;
        }
        return null;
    }

    /**
     * Routes to the parser for the given type. A null type gives blank-panel properties, so
     * unknown legacy codes still produce a panel of the stored width. Types with no case here,
     * such as SQPICK, EVENT and SAMPLELITH, return null. moreAtts is read only for wireline logs,
     * and SQLException from database lookups is passed on to the caller.
     */
    public static PanelProperties getPanelProperties(SBdb sbdb, char chartUnits, PanelType panelType,
                                                     String[] attributes,
                                                     List<String> moreAtts) throws SQLException {
        if (panelType == null) {
            return getPanelBlankProperties(attributes);
        }
        switch (panelType) {
            case SCALE:
                return getPanelDepthProperties(chartUnits, attributes);
            case SAMPLES:
                return getPanelSamplesProperties(attributes);
            case MICRO:
            case PALY:
            case NANNO:
            case MACRO:
                return getPanelTaxonGroupProperties(sbdb, attributes);
            case CHRONOZONE:
            case LITHOZONE:
                return getPanelZonesProperties(panelType, attributes);
            case MICROZONE:
            case PALYZONE:
            case NANNOZONE:
            case MACROZONE:
                return getPanelBiozonesProperties(sbdb, attributes);
            case ENV:
                return getPanelEnvProperties(sbdb, attributes);
            case CASING:
                return getPanelCasingProperties(attributes);
            case CORES:
                return getPanelCoresProperties(attributes);
            case INTLITH:
                return getPanelIntLithProperties(attributes);
            case BIOCOMS:
                return getPanelBiocomsProperties(sbdb, attributes);
            case MARKERS:
                return getPanelMarkersProperties(attributes);
            case WLOG:
                return getPanelWirelineLogProperties(sbdb, attributes, moreAtts);
            case BLANK:
                return getPanelBlankProperties(attributes);
        }
        return null;
    }

    /**
     * Builds a taxon group panel made of a taxon inner panel, with an optional samples inner panel
     * before it, after it or on both sides. Most display settings come from the comma-separated
     * list in attributes[12], not from the outer array. Returns null when the discipline at index
     * 14 is unknown. On a bad index or number, the partly filled object is returned, or null if
     * the failure came before the object was created.
     */
    private static PanelTaxonGroupProperties getPanelTaxonGroupProperties(SBdb sbdb, String[] attributes) throws SQLException {
        PanelTaxonGroupProperties p = null;
        try {
            Discipline disc = Discipline.getDisc(attributes[14]);
            if (disc == null) {
                return null;
            }
            p = new PanelTaxonGroupProperties(PanelType.getDiscType(disc));
            // attributes[21] is an optional group-set ID; zero or a negative value means no set,
            // and the calculation switch below can later move or replace this set.
            if (attributes.length > 21) {
                int stID = Integer.parseInt(attributes[21]);
                if (stID > 0) {
                    p.filter_set = sbdb.getTxGroupSet(stID);
                }
            }
            // analyst display panel? Publish format = N1,2..
            if (attributes.length > 19) {
                // Only a value starting with 'N' marks an analyst panel. Each comma-separated
                // entry is cut at its first "/" before lookup, so "N12/1,15" looks up "12" and
                // "15". Unknown users are skipped, and the list is created only on the first
                // match, so it stays null when no analyst is found.
                String analysts = attributes[19];
                if (!analysts.isEmpty() && analysts.charAt(0) == 'N') {
                    analysts = analysts.substring(1);
                    String[] anal = analysts.split(",");
                    for (String analyst : anal) {
                        // analyst number and indicator of whether this analyst's data should be filtered ("filter" followed by 0 or 1)
                        if (analyst.contains("/")) {
                            analyst = analyst.substring(0, analyst.indexOf("/"));
                        }
                        Userdef def = sbdb.getUser(analyst);
                        if (def != null) {
                            if (p.analysts == null) {
                                p.analysts = new LinkedList<>();
                            }
                            p.analysts.add(def);
                        }
                    }
                }
            }
            // From here on, params[n] indexes this comma-separated list, while attributes[n] still
            // indexes the outer array; the two numbering schemes must not be mixed up when adding
            // fields.
            final String[] params = attributes[12].split(",");

            // A local class, so that a samples panel before the taxon panel and one after it get
            // identical settings. It reads params 16, 19, 24 and 25 together with outer attributes
            // 19 and 28 to 30. A bad index or number thrown inside it is handled by the enclosing
            // catch.
            class SamplesPropertiesParser {
                void parse(PanelTaxonSamplesProperties samplesProp) {
                    samplesProp.panelSamplesProperties.drawSymbols = (Integer.parseInt(params[16]) == 1);
                    samplesProp.plotBarren = (Integer.parseInt(params[19]) == 1);
                    if (attributes.length > 28) {
                        // Each sample type's visibility is stored under PROP_TYPES plus that
                        // type's ordinal. The trailing attributes 28, 29 and 30 are optional and
                        // map to CU, SC and CO in that order.
                        samplesProp.panelSamplesProperties.setProperty(PanelSamplesProperties.PROP_TYPES + SampleType.CU.ordinal(),
                                Integer.parseInt(attributes[28]) == 1);
                    }
                    if (attributes.length > 29) {
                        samplesProp.panelSamplesProperties.setProperty(PanelSamplesProperties.PROP_TYPES + SampleType.SC.ordinal(),
                                Integer.parseInt(attributes[29]) == 1);
                    }
                    if (attributes.length > 30) {
                        samplesProp.panelSamplesProperties.setProperty(PanelSamplesProperties.PROP_TYPES + SampleType.CO.ordinal(),
                                Integer.parseInt(attributes[30]) == 1);
                    }
                    samplesProp.panelSamplesProperties.drawRange = (Integer.parseInt(params[24]) == 1);
                    samplesProp.analystColours = (Integer.parseInt(params[25]) == 1);
                    // This uses the same 'N'-prefix test as the analyst parsing above, but it
                    // indexes attributes[19] without a length check.
                    samplesProp.analystPanel = attributes[19].isEmpty() ? false : (attributes[19].charAt(0) == 'N');
                }
            }

            SamplesPropertiesParser spParser = new SamplesPropertiesParser();

            // params[0] places the samples column: 1 adds it before the taxon panel, 2 after it,
            // and 3 on both sides. Any other value adds no samples panel, while the taxon panel is
            // always added.
            int sampleColumnPos = Integer.parseInt(params[0]);
            if (sampleColumnPos == 1 || sampleColumnPos == 3) {
                PanelTaxonOcc samplesPanel = p.addInnerPanel(PanelTaxonType.SAMPLES);
                spParser.parse((PanelTaxonSamplesProperties) samplesPanel.getProperties());
            }

            PanelTaxonOcc innerPanelOcc = p.addInnerPanel(PanelTaxonType.TAXON);
            PanelTaxonProperties innerP = (PanelTaxonProperties) innerPanelOcc.getProperties();

            if (sampleColumnPos == 2 || sampleColumnPos == 3) {
                PanelTaxonOcc samplesPanel = p.addInnerPanel(PanelTaxonType.SAMPLES);
                spParser.parse((PanelTaxonSamplesProperties) samplesPanel.getProperties());
            }

            // A positive group ID at attributes[15] sets the taxon panel's filter group only when
            // the group is found.
            int grpID = Integer.parseInt(attributes[15]);
            if (grpID > 0) {
                TxGroup group = sbdb.getTxGroup(grpID);
                if (group != null) {
                    innerPanelOcc.setFilterGroup(group);
                }
            }
            //cutoff
            innerP.setCutoff(Float.parseFloat(params[1]));

            // Code 2 sets RICHNESS and then falls through to code 1, so both codes set the group
            // to TOTAL. Any other value leaves the constructor defaults.
            switch (Integer.parseInt(params[2])) {
                case 2:     //Indicator
                    innerP.calc_style = PanelTaxonProperties.Calc.RICHNESS;
                case 1:    //Taxon routine
                    innerP.group = PanelTaxonProperties.Group.TOTAL;
                    break;
            }


            //Filter
            char collectionType = params[3].charAt(0);
            switch (collectionType) {
                case 'C':
                    String cat = attributes[16];
                    innerPanelOcc.setFilterCat(sbdb.getCategoryService().findCategory(cat).orElse(null));
                    innerPanelOcc.setIncludeSubCats(Integer.parseInt(params[37]) == 1);
                    break;
                case 'G':
                    int groupID = Integer.parseInt(attributes[15]);
                    innerPanelOcc.setFilterGroup(sbdb.getTxGroup(groupID));
                    break;
            }


            //Plot style
            // fixme these are not exhaustive - check for missing settings
            switch (Integer.parseInt(params[4])) {
                // Each plot-style case changes only the fields it names, and the rest keep their
                // constructor defaults. Unlisted codes such as 0, 3, 5 or 10 fall to a plain
                // histogram. Code 7 sets stratRange, which the calculation switch below checks.
                case 1: //Semi-quant
                    innerP.abn_style = PanelTaxonProperties.Abundance.SEMIQ;
                    innerP.plot_style = PanelTaxonProperties.Plot.HIST;
                    innerP.justify = PanelTaxonProperties.Justify.CENTRE;
                    break;
                case 2:   //Numbers
                    innerP.plot_style = PanelTaxonProperties.Plot.NUMBERS;
                    break;
                case 4: //Sawtooth
                    innerP.plot_style = PanelTaxonProperties.Plot.SAWTOOTH;
                    break;
                case 6: //Presence-absence
                    innerP.abn_style = PanelTaxonProperties.Abundance.PA;
                    break;
                case 7:    //Range
                    innerP.stratRange = true;
                    innerP.calc_style = PanelTaxonProperties.Calc.ABS;
                    innerP.abn_style = PanelTaxonProperties.Abundance.PA;
                    innerP.plot_style = PanelTaxonProperties.Plot.HIST;
                    innerP.justify = PanelTaxonProperties.Justify.CENTRE;
                    break;
                case 8: // Curve
                    innerP.plot_style = PanelTaxonProperties.Plot.CURVE;
                    break;
                case 9: //proportions
                    innerP.plot_style = PanelTaxonProperties.Plot.SAWTOOTH;
                    innerP.abn_style = PanelTaxonProperties.Abundance.Q;
                    innerP.calc_style = PanelTaxonProperties.Calc.RELATIVE_OUTER;
                    innerP.group = PanelTaxonProperties.Group.CAT;
                    break;
                case 11:        // Histogram quantitative
                    innerP.abn_style = PanelTaxonProperties.Abundance.Q;
                    innerP.plot_style = PanelTaxonProperties.Plot.HIST;
                    innerP.justify = PanelTaxonProperties.Justify.CENTRE;
                    break;
                case 12:    // Histogram variable width
                    innerP.calc_style = PanelTaxonProperties.Calc.ABS;
                    innerP.plot_style = PanelTaxonProperties.Plot.HIST;
                    innerP.justify = PanelTaxonProperties.Justify.LEFT;
                    innerP.histHeightSampleRange = true;
                    break;
                default:    // default - histogram
                    innerP.plot_style = PanelTaxonProperties.Plot.HIST;
                    break;
            }

            //Calculation
            switch (Integer.parseInt(params[5])) {
                // With a range plot (plot style 7, stratRange true), calculation codes 2 and 3 are
                // ignored, so the range keeps the ABS calculation set above.
                case 2:
                    if (!innerP.stratRange) {
                        innerP.calc_style = PanelTaxonProperties.Calc.RELATIVE;
                    }
                    break;
                case 3:
                    if (!innerP.stratRange) {
                        innerP.calc_style = PanelTaxonProperties.Calc.RELATIVE_OUTER;
                        // The panel-level group set from attributes[21] becomes a filter on the
                        // taxon inner panel, and p.filter_set is cleared so the set is held only
                        // by that filter.
                        if (p.filter_set != null) {
                            innerPanelOcc.setFilter(new PanelTaxonOcc.Filter(p.filter_set, false));
                            p.filter_set = null;
                        }
                    }
                    break;
                case 4: {
                    innerP.calc_style = PanelTaxonProperties.Calc.RELATIVE_OUTER;
                    // Code 4 takes its set from params[35]. A positive ID replaces any set read
                    // from attributes[21]; zero or less only prints a warning and keeps the
                    // earlier set.
                    int setID = Integer.parseInt(params[35]);
                    if (setID > 0) {
                        p.filter_set = sbdb.getTxGroupSet(setID);
                    }
                    else {
                        System.out.println("WARNING: No set specified for % group set calculation");
                    }
                    break;
                }
            }

            //Sorting
            if (Integer.parseInt(params[6]) == 2) {   //Categories
                // Only sort code 2 changes the sort order; every other value keeps the default.
                innerP.sortType = PanelTaxonProperties.Sort.SORTUPHOLE;
            }

            //Show abn line?
            innerP.showAbundance = (Integer.parseInt(params[7]) == 1) && !innerP.abn_style.setSemiQuant();

            //Clear empty tracks?
            innerP.clearEmptyTracks = (Integer.parseInt(params[8]) != 1);

            //Show quantitative?
            if (Integer.parseInt(params[9]) == 1) {
                // Only a MIX style is turned into Q; a style already set to SEMIQ, PA or Q by the
                // plot-style switch is left as it is.
                if (innerP.abn_style == PanelTaxonProperties.Abundance.MIX) {
                    innerP.abn_style = PanelTaxonProperties.Abundance.Q;
                }
            }

            //Show categories?
            innerP.hdr_cat = (Integer.parseInt(params[10]) == 1);

            //Column width
            innerP.maxWidth = Float.parseFloat(params[11]);

            //Colours
            int red = Integer.parseInt(params[12]);
            int green = Integer.parseInt(params[13]);
            int blue = Integer.parseInt(params[14]);
            innerP.colour = new Color(red, green, blue);

            //Show sample positions?
            p.moveSamplePositions = (Integer.parseInt(params[15]) == 1);

            //Author in header?
            innerP.hdr_author = (Integer.parseInt(params[17]) == 1);

            //Category header?
            innerP.hdr_cat = (Integer.parseInt(params[18]) == 1);

            //Symbol flags?
            innerP.showFlags = (Integer.parseInt(params[20]) == 1);

            // highlight group

            int highlightGroup = Integer.parseInt(params[27]);
            // A positive ID looks up the highlight group, which may come back null; zero or a
            // negative value leaves the default.
            if (highlightGroup > 0) {
                innerP.highlightGroup = sbdb.getTxGroup(highlightGroup);
            }

            // include specimen above datum?
            innerP.includeRw = Integer.parseInt(params[32]) == 1 ? null : false;
            // include CnV eliminated specimens?
            innerP.includeCv = Integer.parseInt(params[33]) == 1 ? null : false;
            // include Q only specimens?
            if (params.length > 52) {
                innerP.includeQ = Integer.parseInt(params[52]) == 1 ? null : false;
            }

            // A single length check covers both index 38 and index 39, and the weight at 39 is
            // parsed only when normalisation is on.
            if (params.length > 39) {
                innerP.normaliseWeight = Integer.parseInt(params[38]) == 1;
                if (innerP.normaliseWeight) {
                    innerP.normalWeight = Float.parseFloat(params[39]);
                }
            }

            if (params.length > 40) {
                innerP.sawtoothEnhanced = (Integer.parseInt(params[40]) == 1);
            }

            // This is checked apart from index 40, so a list of exactly 42 entries sets
            // sawtoothEnhanced but leaves sawtoothEnhancement at its default.
            if (params.length > 42) {
                innerP.sawtoothEnhancement = Integer.parseInt(params[42]);
            }

            // The group is TOTAL when params[2] was 1 or 2 and plot style 9 did not later change
            // it to CAT; in that case the alphabetic-key flag at index 41 is skipped.
            if (params.length > 41 && innerP.group != PanelTaxonProperties.Group.TOTAL) {
                p.alphabeticKey = Integer.parseInt(params[41]) == 1;
            }

            if (params.length > 47) {
                innerP.useSplits = Integer.parseInt(params[47]) == 1;
            }

            // SEMIQ comes from plot style 1. When params[49] is present and not 1,
            // semi-quantitative values are drawn as numbers instead of a histogram.
            if (innerP.abn_style == PanelTaxonProperties.Abundance.SEMIQ && params.length > 49) {
                boolean semiQuantSymbols = Integer.parseInt(params[49]) == 1;
                if (!semiQuantSymbols) {
                    innerP.plot_style = PanelTaxonProperties.Plot.NUMBERS;
                }
            }

            if (params.length > 50) {
                innerP.grid = Integer.parseInt(params[50]) == 1;
            }

            // legacy fixes
            innerP.setScale();
            // fixme fix taxon window filters
            //fixme check samples panel column position

        }
        catch (IndexOutOfBoundsException | NumberFormatException ie) {
            System.out.println("Taxon panel properties parsing failed: " + ie.getMessage());
        }
        return p;
    }

    /**
     * Samples panels read the outer attribute array directly (16 symbols, 24 range, 28 to 30
     * sample types), unlike the samples inner panels of taxon panels, which take some of these
     * flags from the comma list in attributes[12]. On failure the object is returned with the
     * fields parsed so far.
     */
    private static PanelSamplesProperties getPanelSamplesProperties(String[] attributes) {
        PanelSamplesProperties p = new PanelSamplesProperties();
        try {
            p.drawSymbols = (Integer.parseInt(attributes[16]) == 1);
            if (attributes.length > 28) {
                p.setProperty(PanelSamplesProperties.PROP_TYPES + SampleType.CU.ordinal(), Integer.parseInt(attributes[28]) == 1);
            }
            if (attributes.length > 29) {
                p.setProperty(PanelSamplesProperties.PROP_TYPES + SampleType.SC.ordinal(), Integer.parseInt(attributes[29]) == 1);
            }
            if (attributes.length > 30) {
                p.setProperty(PanelSamplesProperties.PROP_TYPES + SampleType.CO.ordinal(), Integer.parseInt(attributes[30]) == 1);
            }
            if (attributes.length > 24) {
                p.drawRange = (Integer.parseInt(attributes[24]) == 1);
            }
            // FIXME unimplemented, duplicates, plot over
        }
        catch (IndexOutOfBoundsException | NumberFormatException ie) {
            System.out.println("Samples panel properties parsing failed: " + ie.getMessage());
        }
        return p;
    }

    private static PanelBlankProperties getPanelBlankProperties(String[] attributes) {
        PanelBlankProperties p = new PanelBlankProperties(null);
        try {
            // attributes[4] must be an integer string, so a value like "12.5" throws. The border
            // is then never set to false and keeps its constructor default.
            p.width = Integer.parseInt(attributes[4]);
            p.border = false;
        }
        catch (IndexOutOfBoundsException | NumberFormatException ie) {
            System.out.println("Blank panel properties parsing failed: " + ie.getMessage());
        }
        return p;
    }

    /**
     * Chronozone and lithozone panels store the same four flags at different positions, so a small
     * index table is chosen by type; for example, the depth-label flag is read at 15 for
     * CHRONOZONE and at 17 for LITHOZONE. Any other type returns null before anything is parsed.
     */
    private static PanelZonesProperties getPanelZonesProperties(PanelType type, String[] attributes) {
        PanelZonesProperties p = new PanelZonesProperties(type);
        int nDepthLabels, nAbrs, nVertPref, nColours;
        switch (type) {
            case CHRONOZONE:
                nDepthLabels = 15;
                nAbrs = 20;
                nVertPref = 21;
                nColours = 22;
                break;
            case LITHOZONE:
                nDepthLabels = 17;
                nAbrs = 22;
                nVertPref = 23;
                nColours = 24;
                break;
            default:
                return null;
        }
        try {
            // Column width at index 12 is shared by both zone types.
            p.columnWidth = (Integer.parseInt(attributes[12]));
            p.drawBndDepths = (Integer.parseInt(attributes[nDepthLabels]) == 1);
            p.useAbrs = (Integer.parseInt(attributes[nAbrs]) == 1);
            p.vertPref = Integer.parseInt(attributes[nVertPref]) == 1;
            p.useColours = (Integer.parseInt(attributes[nColours]) == 1);
        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Zones panel properties parsing failed: " + e.toString() + e.getMessage());
        }
        return p;
    }

    /**
     * Parses the "~"-separated scheme IDs in attributes[29] and keeps the distinct IDs that the
     * database knows. Returns that ID when exactly one remains, 0 when several remain, and -1 when
     * none do. For example, "5~5" gives 5, and "5~9" gives 0 when both exist. Any non-numeric
     * entry returns 0 at once, and this includes an empty field, because splitting it yields one
     * empty string that parseInt rejects. The array must reach index 29.
     */
    public static int getPanelZonesSchemeID(SBdb sbdb, String[] attributes) throws SQLException {
        String[] schIDs = attributes[29].split("\\~");
        HashSet<Integer> IDs = new HashSet<>();
        try {
            for (String ID : schIDs) {
                int schID = Integer.parseInt(ID);
                IGDScheme igdScheme = sbdb.getIGDScheme(schID);
                if (igdScheme != null) {
                    IDs.add(schID);
                }
            }
        }
        catch (NumberFormatException nfe) {
            System.out.println("scheme attribute string was: " + attributes[29]);
            return 0;
        }

        if (IDs.size() == 1) {
            return IDs.iterator().next();
        }
        else if (IDs.size() > 1) {
            return 0;
        }
        else {
            return -1;
        }
    }

    /**
     * Reads the guide flag, guide interval, shift and width from indexes 15, 16, 17 and 4. The
     * interval is parsed as a float and truncated, so "25.7" becomes 25. On a bad index or number
     * the stack trace is printed and the partly filled object is returned.
     */
    private static PanelWirelineLogProperties getPanelWirelineLogProperties(SBdb sbdb, String[] attributes, List<String> moreAtts) throws SQLException {
        PanelWirelineLogProperties p = new PanelWirelineLogProperties();
        try {
            p.drawDepthGuides = (Integer.parseInt(attributes[15]) == 1);
            p.depthGuideInterval = (int) Float.parseFloat(attributes[16]);
            p.logShift = Double.parseDouble(attributes[17]);
            p.columnWidth =
                    Float.parseFloat(attributes[4]);

            if (!moreAtts.isEmpty()) {
                // Each extra attribute string is split on '|', and its field 13, when present,
                // names a log definition. Only names the database knows are added to p.defs, and
                // entries with fewer than 14 fields are skipped.
                for (String s : moreAtts) {
                    String[] atts = s.split("\\|");
                    if (atts.length > 13) {
                        String logDef = atts[13];
                        if (sbdb.getLogDef(logDef) != null) {
                            p.defs.put(logDef, null); // measure colour classes, if this is a classed wireline log
                        }
                    }
                }
            }

        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException ar) {
            ar.printStackTrace();
        }
        return p;
    }

    /**
     * Finds the biozone panel type from the "~"-separated scheme IDs in attributes[29]. The first
     * scheme whose discipline resolves fixes the type. Later schemes of the same type set
     * multiScheme, and those of another type are warned about and ignored. For example, schemes
     * giving types t1, t2, t1 yield type t1 with multiScheme true. If no scheme resolves, the
     * method returns null.
     */
    private static PanelZonesProperties getPanelBiozonesProperties(SBdb sbdb, String[] attributes) throws SQLException {
        PanelZonesProperties p = null;
        try {
            PanelType panelType = null;
            boolean multiScheme = false;
            // note there are up to four different versions of IGD scheme, each represented by a separate entry in the
            // igd_schemes table, but usually group these graphically together under a single scheme.
            // In publish circles are separated into (say) 4 circles, and one circle can have scheme parts 1 & 4, other
            // parts 2 & 3.
            //  In charts all of these circles are represented in a single scheme panel, and the panel is shown as multi
            // scheme - i.e. showing the scheme name in italics and indenting samples whose scheme version does not
            // match the one associated with the displayed panel type. Here a simplification is made where instead,
            // the first of those matching panel type is shown.
            String[] schIDs = attributes[29].split("\\~");
            try {
                for (String ID : schIDs) {
                    int schID = Integer.parseInt(ID);
                    IGDScheme igdScheme = sbdb.getIGDScheme(schID);
                    Discipline disc = igdScheme != null ? igdScheme.getDiscipline() : null;
                    if (disc != null) {
                        PanelType pType = PanelType.getBiozoneType(disc);
                        if (panelType == null) {
                            panelType = pType;
                        }
                        else {
                            if (panelType != pType) {
                                System.out.println("WARNING: ignoring scheme " + schID + " in biozone panel: wrong type");
                            }
                            else {
                                multiScheme = true;
                            }
                        }
                    }
                }
                if (panelType == null) {
                    return null;
                }
            }
            catch (NumberFormatException nfe) {
                // prob a codes discipline panel
                Discipline disc = attributes.length > 29 ? Discipline.parseDisc(attributes[29]) : null;
                if (disc != null) {
                    panelType = PanelType.getBiozoneType(disc);
                }
                else {
                    panelType = PanelType.MICROZONE;
                }
                multiScheme = true;
            }
            // Biozone display flags sit at indexes 18, 23, 24 and 26, which differ from the
            // chronozone and lithozone positions used in getPanelZonesProperties.
            p = new PanelZonesProperties(panelType);
            p.columnWidth = (Integer.parseInt(attributes[12]));
            p.drawBndDepths = (Integer.parseInt(attributes[18]) == 1);
            p.useAbrs = (Integer.parseInt(attributes[23]) == 1);
            p.vertPref = (Integer.parseInt(attributes[24]) == 1);
            p.useColours = (Integer.parseInt(attributes[26]) == 1);
            p.multiScheme = multiScheme;

        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Zones panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }


    private static PanelScaleProperties getPanelDepthProperties(char units, String[] attributes) {
        PanelScaleProperties p = new PanelScaleProperties(null);
        try {
            // The width is parsed as a float and truncated, so "35.9" gives 35.
            p.width = (int) Float.parseFloat(attributes[4]);
            if (attributes.length > 16) {
                p.TD = Integer.parseInt(attributes[16]) == 1;
            }
            if (attributes.length > 19) {
                p.seaBed = Integer.parseInt(attributes[19]) == 1;
            }
            // Alternative units are flagged when the first character of attributes[9] differs from
            // the chart's unit character; a missing or empty field leaves the default.
            if (attributes.length > 9 && attributes[9].length() > 0) {
                if (attributes[9].charAt(0) != units) {
                    p.alternativeUnits = true;
                }
            }
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Depth panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    /**
     * Width at index 12 (float, truncated) and the depth-label flag at 13; casing and marker
     * panels below read the same two positions.
     */
    private static PanelCoresProperties getPanelCoresProperties(String[] attributes) {
        PanelCoresProperties p = new PanelCoresProperties(null);
        try {
            p.width = (int) Float.parseFloat(attributes[12]);
            p.depths = Integer.parseInt(attributes[13]) == 1;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Cores panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    /**
     * Same layout as cores: a truncated float width at 12 and the depth flag at 13.
     */
    private static PanelCasingProperties getPanelCasingProperties(String[] attributes) {
        PanelCasingProperties p = new PanelCasingProperties(null);
        try {
            p.width = (int) Float.parseFloat(attributes[12]);
            p.depths = Integer.parseInt(attributes[13]) == 1;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Casing panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    /**
     * Same layout as cores and casing: a truncated float width at 12 and the depth flag at 13.
     */
    private static PanelMarkersProperties getPanelMarkersProperties(String[] attributes) {
        PanelMarkersProperties p = new PanelMarkersProperties(null);
        try {
            p.width = (int) Float.parseFloat(attributes[12]);
            p.depths = Integer.parseInt(attributes[13]) == 1;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Casing panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    private static PanelIntLithProperties getPanelIntLithProperties(String[] attributes) {
        PanelIntLithProperties p = new PanelIntLithProperties(null);
        try {
            //Default 40?
            p.width = (int) Float.parseFloat(attributes[12]);
            p.drawQualifiers = Integer.parseInt(attributes[19]) == 1;
            // The grain-size column is built from p.width, so the width must be parsed before this
            // step; a flag other than 1 leaves the column unset.
            if (Integer.parseInt(attributes[17]) == 1) {
                p.grainSizeColumn = new PanelProperties.ColumnWidth((int) p.width, 40, true);
            }
            if (attributes.length > 20) {
                p.dunham = Integer.parseInt(attributes[20]) == 1;
            }
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Interval lithology panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    private static PanelEnvProperties getPanelEnvProperties(SBdb sbdb, String[] attributes) throws SQLException {
        PanelEnvProperties p = new PanelEnvProperties();
        try {
            p.columnWidth = (Integer.parseInt(attributes[12]));

            // The flag is inverted: 1 limits drawing, so drawAllClasses is false, and any other
            // value draws all classes.
            p.drawAllClasses = (Integer.parseInt(attributes[16]) != 1);
            p.drawIntervals = (Integer.parseInt(attributes[24]) == 1);
            p.drawAnalyses = (Integer.parseInt(attributes[23]) == 1);
            p.analyWidth = Float.parseFloat(attributes[25]);
            // A positive scheme ID at index 14 is looked up; zero or a negative value leaves the
            // scheme unset.
            int schID = Integer.parseInt(attributes[14]);
            if (schID > 0) {
                p.scheme = sbdb.getEnvScheme(schID);
            }

        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Env panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    private static PanelBiocomsProperties getPanelBiocomsProperties(SBdb sbdb, String[] attributes) throws SQLException {
        PanelBiocomsProperties p = new PanelBiocomsProperties();
        try {
            // Flags 13 to 16 select MACRO, MICRO, NANNO and PALY, so "1","0","0","1" gives {MACRO,
            // PALY}. The set is stored even when empty.
            p.panelWidth = Integer.parseInt(attributes[12]);
            HashSet<Discipline> discs = new HashSet<>();
            if (Integer.parseInt(attributes[13]) == 1) {
                discs.add(Discipline.MACRO);
            }
            if (Integer.parseInt(attributes[14]) == 1) {
                discs.add(Discipline.MICRO);
            }
            if (Integer.parseInt(attributes[15]) == 1) {
                discs.add(Discipline.NANNO);
            }
            if (Integer.parseInt(attributes[16]) == 1) {
                discs.add(Discipline.PALY);
            }
            p.setProperty(PanelBiocomsProperties.PROP_DISCS, discs);
            p.drawSamples = (Integer.parseInt(attributes[18]) == 1);
            if (attributes.length > 22) {
                p.drawAnalyst = (Integer.parseInt(attributes[22]) == 1); // not used
            }

            // analyst display panel? Publish format = N1,2..
            if (attributes.length > 27 && !attributes[27].isEmpty() && attributes[27].charAt(0) == 'N') {
                String[] analysts = attributes[27].substring(1).split(",");
                HashSet<Userdef> users = new HashSet<>();
                for (String abr : analysts) {
                    // analyst number and indicator of whether this analyst's data should be filtered ("filter" followed by 0 or 1)
                    Userdef user = sbdb.getUser(abr);
                    if (user != null) {
                        users.add(user);
                    }
                }
                p.setProperty(PanelBiocomsProperties.PROP_ANALYSTS, users);
            }
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Biocom panel properties parsing failed: " + e.getMessage());
        }
        return p;
    }

    /**
     * Builds the key panel from fixed attribute positions. A right-hand flag at 12 wins over a top
     * flag at 14, and otherwise the key goes at the bottom, so LEFT is never produced here. The
     * size comes from index 13 for top and bottom, and from index 4 for right. On failure the
     * stack trace is printed and the key is returned with the fields set so far.
     */
    public static PanelKey getKeyPanel(String[] attributes) {
        PanelKey key = new PanelKey(null);
        try {
            if (Integer.parseInt(attributes[12]) == 1) {
                key.orientation = PanelKey.Orientation.RIGHT;
            }
            else if (Integer.parseInt(attributes[14]) == 1) {
                key.orientation = PanelKey.Orientation.TOP;
            }
            else {
                key.orientation = PanelKey.Orientation.BOTTOM;
            }
            switch (key.orientation) {
                case TOP:
                case BOTTOM:
                    key.height = Float.parseFloat(attributes[13]);
                    break;
                case LEFT:
                case RIGHT:
                    key.height = Float.parseFloat(attributes[4]);
                    break;
            }
            key.lithBase = Integer.parseInt(attributes[15]) == 1;
            key.bndKey = Integer.parseInt(attributes[16]) == 1;
            key.text = Integer.parseInt(attributes[17]) == 1;
            // Lithology qualifiers are shown if any one of the three flags at 18, 19 or 20 is 1.
            key.lithQual = (Integer.parseInt(attributes[18]) == 1 || Integer.parseInt(attributes[19]) == 1 || Integer.parseInt(attributes[20]) == 1);
            key.abnSchemes = Integer.parseInt(attributes[21]) == 1;
            key.sampling = Integer.parseInt(attributes[22]) == 1;
            key.border = Integer.parseInt(attributes[23]) == 1;
        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Builds the well header panel. A value of 0 at index 12 places it at the bottom and any other
     * number at the top. The author at 15 is ignored when it starts with "^". Index 19 picks the
     * WELL or FREE style, which decides which later fields are read. On failure the stack trace is
     * printed and the partly filled header is returned.
     */
    public static PanelWellHeader getHeaderPanel(String[] attributes) {
        PanelWellHeader header = new PanelWellHeader(null);
        try {
            header.orientation = Integer.parseInt(attributes[12]) == 0 ? PanelWellHeader.Orientation.BOTTOM : PanelWellHeader.Orientation.TOP;
            header.height = Float.parseFloat(attributes[13]);
            header.border = Integer.parseInt(attributes[14]) == 1;
            if (!attributes[15].startsWith("^")) {
                header.author = attributes[15];
            }
            if (attributes.length > 24) {
                header.enclosure = attributes[24];
            }

            header.style = Integer.parseInt(attributes[19]) == 1 ? PanelWellHeader.HeaderStyle.WELL : PanelWellHeader.HeaderStyle.FREE;

            // WELL reads the operator flag at 18 plus optional flags at 20, 25 and 26; FREE reads
            // only an optional title at 31.
            switch (header.style) {
                case WELL:
                    header.operator = Integer.parseInt(attributes[18]) == 1;
                    if (attributes.length > 20) {
                        header.wellCode = Integer.parseInt(attributes[20]) == 1;
                    }
                    if (attributes.length > 25) {
                        header.spud = Integer.parseInt(attributes[25]) == 1;
                    }
                    if (attributes.length > 26) {
                        header.location = Integer.parseInt(attributes[26]) == 1;
                    }
                    break;
                case FREE:
                    if (attributes.length > 31) {
                        header.title = attributes[31];
                    }
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
        return header;
    }


    /**
     * Returns the interpretation ID for a legacy panel code. Codes 6 and 10 read index 18, 7 reads
     * 20, 8 reads 16, 9 reads 21 and 15 reads 23; in getPanelType these codes are chronozone, env,
     * lithozone, sequence pick, microzone and biocoms. Any other code, an array too short for the
     * index, or a stored 0 gives null. For example, code 7 with attributes[20] = "42" returns 42,
     * and a non-numeric value is logged and gives null.
     */
    public static Integer getInterpID(int SBPanelType, String[] attributes) {
        int attNo;
        switch (SBPanelType) {
            case 6:
            case 10:
                attNo = 18;
                break;
            case 7:
                attNo = 20;
                break;
            case 8:
                attNo = 16;
                break;
            case 9:
                attNo = 21;
                break;
            case 15:
                attNo = 23;
                break;
            default:
                return null;
        }
        try {
            if (attributes.length <= attNo) {
                return null;
            }
            int interpID = Integer.parseInt(attributes[attNo]);
            return interpID == 0 ? null : interpID;
        }
        catch (IndexOutOfBoundsException | NumberFormatException ie) {
            System.out.println("Error parsing interpID for SBPanelType " + SBPanelType + ": " +  ie.getMessage());
            return null;
        }
    }
}
