/*
 * Holds the data-filter and drawing settings of a taxon panel and presents them to an editor as
 * numbered property rows, read through getProperty, getPropertyName, getPropertyClass and showRow
 * and changed through setProperty. The settings round-trip through a pipe-separated string:
 * getPropertiesString writes 52 positional fields and the string constructor reads them back by
 * the same positions, while getPrefs writes a separate 20-field subset. setProperty and verify
 * both keep the abundance, grouping, calculation, track and plot styles in allowed combinations.
 * setProperty adjusts related fields as each value changes, and verify either throws
 * InvalidTaxonFieldException or corrects fields in place. horzScale caches the horizontal scale;
 * setScale recomputes it, and both constructors and setProperty call setScale after setting the
 * cutoff, maximum width or calculation style directly.
 */
package ixtenix.panel;

import java.awt.Color;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

import javax.swing.JSlider;

import model3.AnalystHeader;
import model3.CompositeStandard;
import model3.IGDScheme;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.Well;

import org.apache.commons.lang3.StringUtils;

import util.ColourUtils;
import util.SB;
import util.SBException;

/**
 * Every editable setting is addressed by a PROP_ row number, and the getProperty, setProperty,
 * showRow and getPropertyClass switches must each agree on what a row holds.
 */
public class PanelTaxonProperties extends PanelTaxonPropertiesBase {
	
	//do not alter constants
	public static final int PROP_TR = 0;
	/**
	 * Each value is also the index of the row's label in propNames and of its entry in the
	 * getProperty, setProperty, showRow and getPropertyClass switches. isOverplotRow also relies
	 * on rows 0 to 7 staying contiguous.
	 */
	public static final int PROP_RW = 1;
	public static final int PROP_CV = 2;
	public static final int PROP_CN = 3;
	public static final int PROP_Q = 4;
	public static final int PROP_EXCL_GRP = 5;
	public static final int PROP_SUBTYPES = 6;
	public static final int PROP_MIN_COUNT = 7;
	public static final int PROP_ABN = 8;
	public static final int PROP_SPLITS = 9;
	public static final int PROP_NORMAL = 10;
	public static final int PROP_NORMAL_WEIGHT = 11;
	public static final int PROP_GROUP = 12;
	public static final int PROP_SUBGROUP = 13;
	public static final int PROP_TRACKSTYLE = 14;
	public static final int PROP_CALCSTYLE = 15;
	public static final int PROP_RELATIVE_GROUP_SET = 16;
	public static final int PROP_CURVESTYLE = 17;
	public static final int PROP_HIST_HEIGHT = 18;
	public static final int PROP_HIST_SAMPLE_RANGE = 19;
	public static final int PROP_SAW_ENHANCED = 20;
	public static final int PROP_SAW_ENHANCEMENT = 21;
	public static final int PROP_SAWTOOTH_CUTOFF = 22;
	public static final int PROP_STRATRANGE = 23;
	public static final int PROP_JUSTIFY = 24;
	public static final int PROP_CUTOFF = 25;
	public static final int PROP_MAX_WIDTH = 26;
	public static final int PROP_MIN_WIDTH = 27;
	public static final int PROP_SORT = 28;
	public static final int PROP_COLOUR = 29;
	public static final int PROP_COLOUR_INHERIT = 30;
	public static final int PROP_COLOUR_SUITES = 31;
	public static final int PROP_LABELS = 32;
	public static final int PROP_FLAGS = 33;
	public static final int PROP_EXCLUSIVE_FLAGS = 34;
	public static final int PROP_OCC_COMMENTS = 35;
	public static final int PROP_OCC_COMMENTS_MAX = 36;
	public static final int PROP_COLOUR_LABELS = 37;
	public static final int PROP_EMPTYTRACKS = 38;
	public static final int PROP_GRID = 39;
	public static final int PROP_HIGHLIGHT_MARKERS = 40;
	public static final int PROP_IMAGES = 41;
	public static final int PROP_IMAGE_MKRS = 42;
	public static final int PROP_IMAGE_WIDTH = 43;
	public static final int PROP_HDR_CAT = 44;
	public static final int PROP_HDR_ALPHACODE = 45;
	public static final int PROP_HDR_AUTHOR = 46;
	public static final int PROP_HDR_ITALICS = 47;
	public static final int PROP_HDR_GROUP = 48;
	public static final int PROP_HDR_GROUPCOLOUR = 49;
	public static final int PROP_HDR_STD = 50;
	public static final int PROP_HDR_SCHEME = 51;
	public static final int PROP_HDR_SCHABRS = 52;
	public static final int PROP_HDR_KEY = 53;
	public static final int PROP_EVENTS = 54;
	public static final int PROP_ONLY_SHOW_EVENT_LINKED_TAXA = 55;
	
	/**
	 * Labels are indexed by the PROP_ constants: 56 entries for rows 0 to 55. getnProps returns
	 * this length, so a new row needs its label added here at the position of its constant, or
	 * every later label shifts onto the wrong row.
	 */
	private static final String[] propNames = {
		"Transported",
		"Reworked",
		"Caved",
		"Contamination",
		"Questionable",
		"Exclude group",
		"Include sub-types",
		"Minimum count",
		"Abundance",
		"Split factors",
		"Normalise weights",
		"Normal weight (g)",
		"Group data by",
		"Sub-group data by",
		"Plot type",
		"Calculation style",
		"Relative group set",
		"Curve style",
		"Histogram height",
		"Histogram height is sample top-base depth range",
		"Sawtooth enhanced",
		"by",
		"Max. Sawtooth vertical span",
		"Stratigraphic range",
		"Justify",
		"Scale limit",
		"Default column width (mm)",
		"Min column width (mm)",
		"Sorting",
		"Default colour",
		"Inherit colours",
		"Use analyst suite colours",
		"Abundance labels",
		"Flags for Rw, Cv, ? etc",
		"Hide flag for 'Include only'",
		"Occurrence comments",
		"..with length less than",
		"Colour labels and flags",
		"Hide empty columns",
		"Grid",
		"Highlight marker occurrences",
		"Images column",
		"Markers only",
		"Column width",
		"Category",
		"Use codes",
		"Author",
		"Use Italics",
		"Highlight group",
		"Highlight group colour",
		"Age from composite",
		"Unit from scheme",
		"Scheme abbreviations",
		"Explanatory text",
		"Events",
		"Show only taxa linked to events"
		};

	/**
	 * Nine positions, paired by index with the nine titleNames entries. getTitleRows hands out
	 * this array itself, so a caller that writes into it changes it for every instance.
	 */
	private final static int[] titleRows = { 0, 9, 14, 17, 29, 33, 47, 50, 60 };
	private final static String[] titleNames = { 
		"Data", 
		"Abundance", 
		"Grouping", 
		"Style", 
		"Horizontal scale", 
		"Options", 
		"Images column", 
		"Header",
		"Interpretations" };

	@Override
	public PanelTaxonPropertiesBase createCopy() {
		// Delegates to the private copy constructor, which copies this class's fields after
		// super(rhs) and then rebuilds horzScale.
		return new PanelTaxonProperties(this);
	}

	/**
	 * trackAdj doubles as the display text. curveNames is a fixed list of series names for SITU,
	 * CONF and TOTAL and is null for the other five constants. hasColours is true only for CAT,
	 * GROUP, SITU and CONF.
	 */
	public enum Group {
		SPEC("species", false, null),
		CAT("categories", true, null),
		GROUP("groups", true, null),
		GENUS("genera", false, null),
		SITU("situation", true, new String[]{"In-situ", "Tr", "Rw", "Cv", "Cn"}),
		SUBTYPE("sub-type", false, null),
		CONF("confidence", true, new String[]{"Confident", "Questionable"}),
		TOTAL("panel total", false, new String[]{"Total count"});
		
		private final String trackAdj;
		private final boolean hasColours;
		private final String[] curveNames;
		
		private Group(String trackAdj, boolean hasColours, String[] curveNames){
			this.trackAdj = trackAdj;
			this.hasColours = hasColours;
			this.curveNames = curveNames;
		}
		
		String getTrackAdj(){
			return trackAdj;
		}
		
		boolean hasColours(){
			return hasColours;
		}
		
		@Override
		public String toString() {
			return trackAdj;
		}
		
		String[] getCurveNames(){
			return curveNames;
		}
	}
	/**
	 * Many rules key on SPEC. showRow shows the occurrence-comment, highlight-marker and header
	 * rows only for it, setProperty clears diversity calculations when it is chosen, and verify
	 * rejects Shannon diversity with it.
	 */
	Group group = Group.SPEC;

	/**
	 * groupNames is null only for SUBTYPE. verify and setProperty force NONE whenever
	 * semi-quantitative abundance, Shannon diversity or a richness or diversity calculation is in
	 * use.
	 */
	public enum SubGroup {
		NONE("none", new String[]{"No subgroups"}),
		SITU("situation", new String[]{"In-Situ", "Transported", "Reworked", "Caved", "Contamination"}),
		CONF("confidence", new String[]{"Confident", "Questionable"}),
		CMF("size fraction", new String[]{"Coarse", "Medium", "Fine"}),
		SUBTYPE("sub-type", null);
		
		final String[] groupNames;
		final String descr;
		
		private SubGroup(String descr, String[] groupNames){
			this.descr = descr;
			this.groupNames = groupNames;
		}
		
		String[] getGroupNames(){
			return groupNames;
		}
		
		@Override
		public String toString() {
			return descr;
		}
	}
	SubGroup subgroup = SubGroup.NONE;

	public enum Track {
		SINGLE("individual columns"),
		MULTI("stacked curves");
		
		final String name;
		
		private Track(String name){
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	Track track_style = Track.SINGLE;
	
	/**
	 * isRelative marks the three relative modes, which get a percentage cutoff label and a 100 cap
	 * in setProperty. isDiversity marks SHANNON, FISHER and COSINETHETA. RICHNESS is neither, but
	 * setProperty still clears sub-groups for it.
	 */
	public enum Calc {
		ABS("absolute", false, false),
		ABSLOG("logarithmic scale", false, false),
		RELATIVE("relative (inner)", true, false),
		RICHNESS("species richness", false, false),
		SHANNON("Shannon diversity", false, true),
		FISHER("Fisher's alpha diversity", false, true),
		RELATIVE_OUTER("relative (outer)", true, false),
		RELATIVE_GROUP_SET("relative (group set)", true, false),
		COSINETHETA("cosine theta similarity", false, true);
		
		final String name;
		final boolean isRelative;
		final boolean isDiversity;
		
		private Calc(String name, boolean isRelative, boolean isDiversity){
			this.name = name;
			this.isRelative = isRelative;
			this.isDiversity = isDiversity;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	Calc calc_style = Calc.ABS;
	/**
	 * Offset added to ln(cutoff) for the logarithmic scale, so a cutoff of 1 still gives a
	 * denominator of 0.75 instead of zero in setScale and getCutoff.
	 */
	public final static float ABSLOG_SCALE_MIN = 0.75F;

	Sort sortType = Sort.SORTDOWNHOLE;
	/**
	 * Both alphabetical orders share integerEquivalent 3, and age and custom order share -1, so
	 * this integer does not identify a constant uniquely.
	 */
	public enum Sort {
		SORTDOWNHOLE("first downhole occurrence", 0),
		SORTUPHOLE("first uphole occurrence", 1),
		SORTALPHA("alphabetical", 3),
		SORTALPHASPEC("alphabetical (species)", 3),
		SORTAGE("event age", -1),
		SORTCUSTOM("custom order", -1);
		
		private final String name;
		private final int integerEquivalent;
		
		private Sort(String name, int integerEquivalent){
			this.name = name;
			this.integerEquivalent = integerEquivalent;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public int getIntegerEquivalent() {
			return integerEquivalent;
		}
	}

	public enum Plot {
		HIST("histogram"),
		SAWTOOTH("sawtooth"),
		NUMBERS("numbers/labels only"),
		CURVE("curve"),
		STICKNDOT("sawtooth, stick and dot");
		
		final String name;
		
		private Plot(String name){
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public enum Justify {
		LEFT("left"),
		RIGHT("right"),
		CENTRE("centre");
		
		final String name;
		
		private Justify(String name){
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	Plot plot_style = Plot.HIST;
	Justify justify = Justify.LEFT;

	boolean stratRange = false;
	boolean sawtoothEnhanced = false;
	/**
	 * Stored in tenths: the default 5 appears in the editor as 0.5. setSawtoothEnhancement accepts
	 * only 2 to 10.
	 */
	int sawtoothEnhancement = 5;
	/**
	 * The default histogram height, also restored by setProperty when a semi-quantitative
	 * abundance style is chosen. setProperty keeps hist_height between HIST_HEIGHT_MIN and
	 * HIST_HEIGHT_MAX.
	 */
	public final static float HIST_HEIGHT = 2.5F;
	final static float HIST_HEIGHT_MAX = 8F;
	final static float HIST_HEIGHT_MIN = 0.25F;
	float hist_height = HIST_HEIGHT;
	boolean histHeightSampleRange = false;
	boolean onlyIncludeTaxaLinkedToEvents = false;
	boolean highlightMarkers = false;
	
	/**
	 * setSemiQuant is true for SEMIQ and PA. That flag triggers the sub-group ban in verify and
	 * the reset of calc, track and plot styles in setProperty.
	 */
	public enum Abundance {
		Q("quantitative", false),
		SEMIQ ("semi-quantitative", true),
		MIX("quant/semi-quant", false),
		PA("presence/absence", true);
		
		private final String description;
		private final boolean setSemiQuant;
		
		private Abundance(String description, boolean setSemiQuant){
			this.description = description;
			this.setSemiQuant = setSemiQuant;
		}
		
		@Override
		public String toString() {
			return description;
		}
		
		public boolean setSemiQuant(){
			return setSemiQuant;
		}
	}
	Abundance abn_style = Abundance.MIX;

	/**
	 * Maps the Boolean filter fields: INCLUDE has isQualified true, EXCLUDE has false, and a null
	 * field is reported as no OccFilter at all.
	 */
	public enum OccFilter {
		EXCLUDE("Exclude", false),
		INCLUDE("Include only", true);
		
		private final String name;
		private final boolean isQualified;
		
		private OccFilter(String name, boolean isQualified){
			this.name = name;
			this.isQualified = isQualified;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public boolean isQualified(){
			return isQualified;
		}
	}
	
	boolean showImages = true;
	boolean filterMkrImages = true;
	float imageWidth = 35F;
	float imagePadding = 6F;
	/**
	 * Clamped to at least 1 by setCutoff, and to at least 5 (except for cosine theta) by
	 * setProperty. It is the denominator of horzScale, so changing it directly needs a setScale
	 * call afterwards.
	 */
	private float cutoff = 100F;
	
	public void setCutoff(float c){
		// A floor of 1 keeps Math.log(cutoff) at or above zero, so the logarithmic scale
		// denominator never falls below ABSLOG_SCALE_MIN.
		cutoff = Math.max(c, 1F);
	}

	float getCutoff(boolean asLogScale){
		// The log form applies only when asked for and when the style is ABSLOG. For example,
		// cutoff 100 gives ln(100) + 0.75 ≈ 5.355; otherwise the raw cutoff 100 is returned.
		if(asLogScale && calc_style == Calc.ABSLOG){
			return (float)Math.log(cutoff) + ABSLOG_SCALE_MIN;
		}
		return cutoff;
	}
	/**
	 * horzScale, declared next, is initialised from this field and cutoff when the object is
	 * built. Because field initialisers run in textual order, both must stay declared above it;
	 * with the defaults it starts at 40 / 100 = 0.4.
	 */
	float maxWidth = 40F;
	//cached maxWidth/Cutoff for efficiency
	float horzScale = maxWidth/cutoff;
	float minWidth = 4F;
	/**
	 * setProperty accepts only values from 20 to 200 for this field, and returns false for
	 * anything outside that range.
	 */
	float sawtoothCutoff = 20F;
	boolean showFlags = true;
	boolean hideExclusiveFlags = false;
	boolean showOccComments = false;
	/**
	 * Only shown and editable when grouping by species with occurrence comments on, per showRow.
	 */
	int occCommentsMaxLength = 10;
	boolean showAbundance = true;
	Color colour = Color.RED;
	boolean inheritFilterColour = true;
	boolean colourSuites = false;
	boolean colourLabels = false;
	boolean grid = true;
	boolean clearEmptyTracks = true;
	boolean hdr_cat = true;
	boolean hdr_alphacodes = false;
	boolean hdr_author = false;
	boolean hdr_italics = true;
	
	/**
	 * Persisted only as a 1/0 flag at field 37. The string constructor then takes the standard
	 * from its std argument, so a null std leaves it null even when the flag is 1.
	 */
	CompositeStandard cmpStd;
	IGDScheme hdrScheme;
	boolean schAbrs = true;
	TxGroup highlightGroup;
	Color highlightColour = Color.RED;
	boolean hdr_key = true;
	
	boolean drawEvents = false;

	static final int TAB_DATA = 0;
	static final int TAB_ABN = 1;
	static final int TAB_GROUP = 2;
	static final int TAB_STYLE = 3;
	static final int TAB_OPTIONS = 4;
	static final int TAB_HDR = 5;

	/**
	 * Reads the positional string written by getPropertiesString. Field i sets the setting in case
	 * i, so positions must never be reused or reordered. A null string keeps every default, and a
	 * shorter string leaves the later settings at their defaults.
	 */
	PanelTaxonProperties(String props, CompositeStandard std){
		if(props == null){
			return;
		}
		int rwInt;
		int cvInt;
		int qInt;
		int cnInt;
		int trInt;
		// String.split drops the trailing empty token left by the final "|", giving 52 tokens.
		// Field 3 is always empty and has no case, so it is skipped.
		String[] splits = props.split("\\|");
		for(int i = 0; i < splits.length; i++){
			switch(i){
			case 0:
				// Tri-state decoding, the inverse of getPropertiesString: 1 gives null (no
				// filter), 2 gives true (include only), and any other number gives false
				// (exclude). So "2|1|0" yields includeRw true, includeCv null and includeQ false.
				rwInt = Integer.parseInt(splits[i]);
				includeRw = (rwInt == 1) ? null : rwInt == 2;
				break;
			case 1:
				cvInt = Integer.parseInt(splits[i]);
				includeCv = (cvInt == 1) ? null : cvInt == 2;
				break;
			case 2:
				qInt = Integer.parseInt(splits[i]);
				includeQ = (qInt == 1) ? null : qInt == 2;
				break;
			case 4:
				// Enum fields are stored by constant name, so Enum.valueOf throws
				// IllegalArgumentException if a constant named in a stored string is later renamed
				// or removed.
				abn_style = Abundance.valueOf(splits[i]);
				break;
			case 5:
				useSplits = Integer.parseInt(splits[i]) == 1;
				break;
			case 6:
				normaliseWeight = Integer.parseInt(splits[i]) == 1;
				break;
			case 7:
				normalWeight = Float.parseFloat(splits[i]);
				break;
			case 8:
				group = Group.valueOf(splits[i]);
				break;
			case 9:
				subgroup = SubGroup.valueOf(splits[i]);
				break;
			case 10:
				track_style = Track.valueOf(splits[i]);
				break;
			case 11:
				calc_style = Calc.valueOf(splits[i]);
				break;
			case 12:
				plot_style = Plot.valueOf(splits[i]);
				break;				
			case 13:
				sawtoothEnhanced = Integer.valueOf(splits[i]) == 1;
				break;					
			case 14:
				sawtoothEnhancement = Integer.valueOf(splits[i]);
				break;
			case 15:
				stratRange = Integer.valueOf(splits[i]) == 1;
				break;
			case 16:
				justify = Justify.valueOf(splits[i]);
				break;
			case 17:
				cutoff = Float.parseFloat(splits[i]);
				break;
			case 18:
				maxWidth = Float.parseFloat(splits[i]);
				break;
			case 19:
				minWidth = Float.parseFloat(splits[i]);
				break;
			case 20:
				sortType = Sort.valueOf(splits[i]);
				break;
			case 21:
				colour = ColourUtils.getColour(splits[i]);
				break;				
			case 22:
				inheritFilterColour = Integer.parseInt(splits[i]) == 1;
				break;	
			case 23:
				colourSuites = Integer.parseInt(splits[i]) == 1;
				break;	
			case 24:
				colourLabels = Integer.parseInt(splits[i]) == 1;
				break;	
			case 25:
				showFlags = Integer.parseInt(splits[i]) == 1;
				break;	
			case 26:
				showAbundance = Integer.parseInt(splits[i]) == 1;
				break;	
			case 27:
				clearEmptyTracks = Integer.parseInt(splits[i]) == 1;
				break;	
			case 28:
				grid = Integer.parseInt(splits[i]) == 1;
				break;	
			case 29:
				showImages = Integer.parseInt(splits[i]) == 1;
				break;	
			case 30:
				filterMkrImages = Integer.parseInt(splits[i]) == 1;
				break;	
			case 31:
				imageWidth = Float.parseFloat(splits[i]);
				break;	
			case 32:
				this.hdr_cat = Integer.parseInt(splits[i]) == 1;
				break;	
			case 33:
				this.hdr_author = Integer.parseInt(splits[i]) == 1;
				break;	
			case 34:
				highlightColour = ColourUtils.getColour(splits[i]);
				break;
			case 35:
				schAbrs = Integer.parseInt(splits[i]) == 1;
				break;
			case 36:
				drawEvents = Integer.parseInt(splits[i]) == 1;
				break;
			case 37:
				//Set std to null if prop set to 0 or if std not set in prefs
				cmpStd = Integer.parseInt(splits[i]) == 1 ? std : null;
				break;
			case 38:
				thresholdCount = Integer.parseInt(splits[i]);
				break;
			case 39:
				hdr_key = Integer.parseInt(splits[i]) == 1;
				break;
			case 40:
				hist_height = Float.parseFloat(splits[i]);
				break;
			case 41:
				sawtoothCutoff = Float.parseFloat(splits[i]);
				break;
			case 42:
				hdr_italics = Integer.parseInt(splits[i]) == 1;
				break;
			case 43:
				histHeightSampleRange = Integer.parseInt(splits[i]) == 1;
				break;
			case 44:
				hdr_alphacodes = Integer.parseInt(splits[i]) == 1;
				break;
			case 45:
				onlyIncludeTaxaLinkedToEvents = Integer.parseInt(splits[i]) == 1;
				break;
			case 46:
				showOccComments = Integer.parseInt(splits[i]) == 1;
				break;
			case 47:
				occCommentsMaxLength = Integer.parseInt(splits[i]);
				break;
			case 48:
				highlightMarkers = Integer.parseInt(splits[i]) == 1;
				break;
			case 49:
				trInt = Integer.parseInt(splits[i]);
				includeTr = (trInt == 1) ? null : trInt == 2;
				break;
			case 50:
				cnInt = Integer.parseInt(splits[i]);
				includeCn = (cnInt == 1) ? null : cnInt == 2;
				break;
			case 51:
				hideExclusiveFlags = Integer.parseInt(splits[i]) == 1;
				break;
			}
		}
		// Runs after the loop because cutoff, maxWidth and calc_style arrive at different
		// positions and the scale needs all three. The null-string path returns earlier, which
		// leaves the initializer's 40 / 100 that matches the default ABS style.
		setScale();
	}

	/**
	 * Copies this class's settings after super(rhs). The colours, standard, scheme and groups are
	 * assigned by reference, so the copy refers to the same objects as rhs.
	 */
	private PanelTaxonProperties(PanelTaxonProperties rhs){
		super(rhs);
		this.sortType = rhs.sortType;
		this.group = rhs.group;
		this.track_style = rhs.track_style;
		this.calc_style = rhs.calc_style;
		this.plot_style = rhs.plot_style;
		this.justify = rhs.justify;
		this.cutoff = rhs.cutoff;
		this.maxWidth = rhs.maxWidth;
		this.minWidth = rhs.minWidth;
		this.colour = rhs.colour;
		this.colourLabels = rhs.colourLabels;
		this.colourSuites = rhs.colourSuites;
		this.inheritFilterColour = rhs.inheritFilterColour;
		this.abn_style = rhs.abn_style;
		this.showFlags = rhs.showFlags;
		this.hideExclusiveFlags = rhs.hideExclusiveFlags;
		this.showOccComments = rhs.showOccComments;
		this.occCommentsMaxLength = rhs.occCommentsMaxLength;
		this.subgroup = rhs.subgroup;
		this.hdr_cat = rhs.hdr_cat;
		this.hdr_alphacodes = rhs.hdr_alphacodes;
		this.hdr_author = rhs.hdr_author;
		this.hdr_italics = rhs.hdr_italics;
		this.hdr_key = rhs.hdr_key;
		this.hdrScheme = rhs.hdrScheme;
		this.cmpStd = rhs.cmpStd;
		this.schAbrs = rhs.schAbrs;
		this.grid = rhs.grid;
		this.showImages = rhs.showImages;
		this.filterMkrImages = rhs.filterMkrImages;
		this.imageWidth = rhs.imageWidth;
		this.clearEmptyTracks = rhs.clearEmptyTracks;
		this.highlightColour = rhs.highlightColour;
		this.highlightGroup = rhs.highlightGroup;
		this.showAbundance = rhs.showAbundance;
		this.stratRange = rhs.stratRange;
		this.hist_height = rhs.hist_height;
		this.histHeightSampleRange = rhs.histHeightSampleRange;
		this.sawtoothEnhanced = rhs.sawtoothEnhanced;
		this.sawtoothEnhancement = rhs.sawtoothEnhancement;
		this.drawEvents = rhs.drawEvents;
		this.sawtoothCutoff = rhs.sawtoothCutoff;
		this.onlyIncludeTaxaLinkedToEvents = rhs.onlyIncludeTaxaLinkedToEvents;
		this.highlightMarkers = rhs.highlightMarkers;
		this.relativeGroupSet = rhs.relativeGroupSet;
		setScale();
	}
	
	final void setScale(){
		if(calc_style == Calc.ABSLOG){
			// With the defaults maxWidth 40 and cutoff 100, ABSLOG gives 40 / (4.605 + 0.75) ≈
			// 7.47, while the other styles give 40 / 100 = 0.4.
			horzScale = maxWidth / ((float)Math.log(cutoff) + ABSLOG_SCALE_MIN);
		}
		else{
			horzScale = maxWidth / cutoff;
		}
	}

	@Override
	public String getPrefs() {
		String[] props = new String[20];
		props[0] = "" + (colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue());
		props[1] = "" + abn_style.toString();
		// A curve is recorded under the sawtooth display text, so CURVE never appears in this
		// string.
		props[2] = "" + ((plot_style == Plot.CURVE) ? Plot.SAWTOOTH.toString() : plot_style.toString());
		props[3] = "" + (hdr_cat ? 1 : 0);
		props[4] = "" + (hdr_author ? 1 : 0);
		props[5] = "" + (grid ? 1 : 0);
		props[6] = "" + (showImages ? 1 : 0);
		props[7] = "" + (filterMkrImages ? 1 : 0);
		props[8] = "" + imageWidth;
		props[9] = "" + (clearEmptyTracks ? 1 : 0);
		props[10] = "" + (highlightColour.getRed() + "," + highlightColour.getGreen() + "," + highlightColour.getBlue());
		props[11] = "" + (colourSuites ? 1 : 0);
		props[12] = "" + (colourLabels ? 1 : 0);
		props[13] = "" + (showAbundance ? 1 : 0);
		props[14] = "" + (stratRange ? 1 : 0);
		// CENTRE is recorded as LEFT, so only LEFT or RIGHT appears in this field.
		props[15] = "" + ((justify == Justify.CENTRE) ? Justify.LEFT.name(): justify.name());
		props[16] = "";
		props[17] = "" + (inheritFilterColour ? 1 : 0);
		props[18] = "" + (hdr_italics ? 1 : 0);
		props[19] = "" + (hdr_alphacodes ? 1 : 0);		
		return StringUtils.join(props, "|");
		
	}
	
	/**
	 * Checks the setting combinations against the well. When doCorrections is false it throws on
	 * the first conflict, carrying a code of 1, 2 or 3. When it is true it rewrites the offending
	 * fields and continues, so later checks see the corrected values.
	 */
	final void verify(Well well, boolean doCorrections, PanelTaxonGroup outerPanel) 
			throws InvalidTaxonFieldException, SQLException, SBException{
		//semi-quant abundance requires that abn scheme is set on all analyst headers
		//if grouping is by category, group, (or genus) also require same abn scheme
		//reset abundance style to quant/semi-quant if there are any errors
		if(abn_style == Abundance.SEMIQ){
			LinkedList<AnalystHeader> notSet = new LinkedList<>();
			Set<Integer> schemeIDs = new HashSet<>();
			for(AnalystHeader ah : well.getAnalystHeaders()){
			}
			// Without corrections, the message lists each suite in notSet on its own line and uses
			// "suite" or "suites" by count. With corrections, the style falls back to MIX, whose
			// setSemiQuant is false, so the semi-quantitative checks below no longer apply.
			if(notSet.size() > 0){
				if(!doCorrections){
					String msg = "All analysis suites must have an abundance scheme set to plot semi-quant data.\n";
					msg += "Abundance scheme not set for suite" + (notSet.size() > 1 ? "s:\n" : ":\n");
					for(AnalystHeader ah : notSet){
						msg += ah.toString() + "\n";
					}
					msg += "\nSet abundance schemes or use quantitative abundance.\n";
					throw new InvalidTaxonFieldException(msg, 1);
				}
				abn_style = Abundance.MIX;
			}
			// When grouping is not by species, more than one distinct scheme ID in schemeIDs is a
			// conflict. Correcting it moves the grouping back to species rather than changing the
			// abundance style.
			if(group != Group.SPEC && schemeIDs.size() > 1){
				if(!doCorrections){
					throw new InvalidTaxonFieldException("All analysis suites must use the same abundance scheme\nwhen grouping is "
							+ "not by species." , 2);
				}
				else{
					group = Group.SPEC;
				}
			}
		}
		// Applies to both SEMIQ and PA, because both have setSemiQuant true.
		if(abn_style.setSemiQuant){
			if(subgroup != SubGroup.NONE){
				if(doCorrections){
					subgroup = SubGroup.NONE;
				}
				else{
					throw new InvalidTaxonFieldException("Sub-grouping is not supported for " + abn_style.toString() 
								+ " diagrams.", 2);
				}
			}
			// A numbers-only plot is replaced by a histogram only when correcting; without
			// corrections it is left as it is and no exception is thrown.
			if(plot_style == Plot.NUMBERS && doCorrections){
				plot_style = Plot.HIST;
			}
		}
		// Presence/absence forces these four styles unconditionally, even when doCorrections is
		// false, so the method can change fields without throwing.
		if(abn_style == Abundance.PA){
			plot_style = Plot.HIST;
			calc_style = Calc.ABS;
			track_style = Track.SINGLE;
			justify = Justify.CENTRE;
		}
		// This runs after the PA block so that the CENTRE it sets is covered. A centred,
		// numbers-only or Shannon panel never keeps stacked curves.
		if((justify == Justify.CENTRE || plot_style == Plot.NUMBERS || calc_style == Calc.SHANNON) && track_style == Track.MULTI){
			track_style = Track.SINGLE;
		}
		if(plot_style == Plot.NUMBERS){
			// Numbers-only plots need their labels, so abundance labels are switched back on
			// whatever was chosen.
			showAbundance = true;
		}
		// Only SHANNON is checked here. It must have no sub-groups, and grouping by species is a
		// conflict; correcting that case falls back to absolute calculation.
		if(calc_style == Calc.SHANNON){
			if(subgroup != SubGroup.NONE){
				if(doCorrections){
					subgroup = SubGroup.NONE;
				}
				else{
					throw new InvalidTaxonFieldException("You cannot use sub-groups in diversity calculation"
							, 3);
				}
			}
			if(group == Group.SPEC){
				if(doCorrections){
					calc_style = Calc.ABS;
				}
				else{
					throw new InvalidTaxonFieldException("You cannot calculate diversity for species"
							, 2);
				}
			}
		}
		// Size-fraction sub-grouping rules out richness and Shannon calculations and always clears
		// split factors, correcting or not.
		if(subgroup == SubGroup.CMF){
			if(calc_style == Calc.RICHNESS || calc_style == Calc.SHANNON){
				if(doCorrections){
					calc_style = Calc.ABS;
				}
				else{
					throw new InvalidTaxonFieldException("You cannot sub-group by size fraction and use species richness or diversity calculations.\n"
							+ "Choose absolute or relative abundance calculation.", 3);
				}
			}
			useSplits = false;
		}
		// Curve, sawtooth and stick-and-dot plots always lose suite colouring; these flag resets
		// never throw.
		if(plot_style == Plot.CURVE || plot_style == Plot.SAWTOOTH || plot_style == Plot.STICKNDOT){
			colourSuites = false;
		}
		if(plot_style != Plot.SAWTOOTH && plot_style != Plot.STICKNDOT){
			//unset sawtoothEnhanced if the plot style does not support it
			sawtoothEnhanced = false;
		}
		// A group-set calculation without a group set is corrected back to absolute, or rejected
		// with code 3.
		if(calc_style == Calc.RELATIVE_GROUP_SET && relativeGroupSet == null){
			if(doCorrections){
				calc_style = Calc.ABS;
			}
			else{
				throw new InvalidTaxonFieldException("You cannot plot relative to a group set without specifying the set\n"
						+ "Choose a group set.", 3);
			}
		}
	}

	@Override
	public String toString() {
		String s = "Panel Taxon Properties";
		return s;
	}

	@Override
	public String getPropertiesString() {
		// Writes 52 fields, each followed by "|", at exactly the positions the string constructor
		// reads. Only the presence of cmpStd is written (field 37), and hdrScheme, highlightGroup
		// and relativeGroupSet are not written at all.
		String[] data = new String[52];
		// Tri-state encoding: null gives 1, true gives 2 and false gives 0. For example, includeRw
		// true, includeCv null and includeQ false start the string "2|1|0|".
		data[0] = "" + (includeRw == null ? 1 : includeRw ? 2 : 0);
		data[1] = "" + (includeCv == null ? 1 : includeCv ? 2 : 0);
		data[2] = "" + (includeQ == null ? 1 : includeQ ? 2 : 0);
		data[3] = "";
		data[4] = abn_style.name();
		data[5] = "" + (useSplits ? 1 : 0);
		data[6] = "" + (normaliseWeight ? 1 : 0);
		data[7] = "" + normalWeight;
		data[8] = group.name();
		data[9] = subgroup.name();
		data[10] = track_style.name();
		data[11] = calc_style.name();
		data[12] = plot_style.name();
		data[13] = "" + (sawtoothEnhanced ? 1 : 0);
		data[14] = "" + sawtoothEnhancement;
		data[15] = "" + (stratRange ? 1 : 0);
		data[16] = justify.name();
		data[17] = "" + cutoff;
		data[18] = "" + maxWidth;
		data[19] = "" + minWidth;
		data[20] = sortType.name();
		data[21] = ColourUtils.DBColourString(colour, false, false);
		data[22] = "" + (inheritFilterColour ? 1 : 0);
		data[23] = "" + (colourSuites ? 1 : 0);
		data[24] = "" + (colourLabels ? 1 : 0);
		data[25] = "" + (showFlags ? 1 : 0);
		data[26] = "" + (showAbundance ? 1 : 0);
		data[27] = "" + (clearEmptyTracks ? 1 : 0);
		data[28] = "" + (grid ? 1 : 0);
		data[29] = "" + (showImages ? 1 : 0);
		data[30] = "" + (filterMkrImages ? 1 : 0);
		data[31] = "" + imageWidth;
		data[32] = "" + (hdr_cat ? 1 : 0);
		data[33] = "" + (hdr_author ? 1 : 0);
		data[34] = "" + ColourUtils.DBColourString(highlightColour, false, false);
		data[35] = "" + (schAbrs ? 1 : 0);
		data[36] = "" + (drawEvents ? 1 : 0);
		data[37] = "" + (cmpStd != null ? 1 : 0);
		data[38] = "" + thresholdCount;
		data[39] = "" + (hdr_key ? 1 : 0);
		data[40] = "" + hist_height;
		data[41] = "" + sawtoothCutoff;
		data[42] = "" + (hdr_italics ? 1 : 0);
		data[43] = "" + (histHeightSampleRange ? 1 : 0);
		data[44] = "" + (hdr_alphacodes ? 1 : 0);
		data[45] = "" + (onlyIncludeTaxaLinkedToEvents ? 1 : 0);
		data[46] = "" + (showOccComments ? 1 : 0);
		data[47] = "" + occCommentsMaxLength;
		data[48] = "" + (highlightMarkers ? 1 : 0);
		data[49] = "" + (includeTr == null ? 1 : includeTr ? 2 : 0);
		data[50] = "" + (includeCn == null ? 1 : includeCn ? 2 : 0);
		data[51] = "" + (hideExclusiveFlags ? 1 : 0);
		String props = "";
		// Each field, including the last, is followed by "|". The constructor's split discards the
		// resulting trailing empty token.
		for(String string : data){
			props += string + "|";
		}
		return props;
	}

	@Override
	public int getnProps() {
		return propNames.length;
	}

	@Override
	public String getPropertyName(int nProp) {
		// Only the scale-limit row changes its label with the calculation. For example, RELATIVE
		// gives "Scale limit (%)" and ABS gives "Scale limit (counts)".
		switch(nProp){
		case PROP_CUTOFF:
			switch(calc_style){
				case RELATIVE:
				case RELATIVE_OUTER:
				case RELATIVE_GROUP_SET:
					return propNames[nProp] + " (%)";
				default:
					return propNames[nProp] + " (counts)";
			}
		default:
			return propNames[nProp];
		}
	}

	@Override
	public int[] getTitleRows() {
		return titleRows;
	}

	@Override
	public String getTitleName(int titleNo) {
		// An index outside 0 to 8 returns null instead of throwing.
		if(titleNo < 0 || titleNo > titleNames.length - 1){
			return null;
		}
		else{
			return titleNames[titleNo];
		}
	}

	@Override
	public Object getProperty(int nProp) {
		// Returns the value the editor shows for a row, which is not always the stored form.
		// Filters become OccFilter or null, the sawtooth enhancement becomes tenths, the image
		// width is truncated to int, and an unknown row gives null.
		switch(nProp){
		case PROP_TR:
			// null stays null (no filter), true maps to INCLUDE and false to EXCLUDE, mirroring
			// OccFilter.isQualified used in setProperty.
			return includeTr == null ? null : includeTr ? OccFilter.INCLUDE : OccFilter.EXCLUDE;
		case PROP_RW:
			return includeRw == null ? null : includeRw ? OccFilter.INCLUDE : OccFilter.EXCLUDE;
		case PROP_CV:
			return includeCv == null ? null : includeCv ? OccFilter.INCLUDE : OccFilter.EXCLUDE;
		case PROP_CN:
			return includeCn == null ? null : includeCn ? OccFilter.INCLUDE : OccFilter.EXCLUDE;
		case PROP_Q:
			return includeQ == null ? null : includeQ ? OccFilter.INCLUDE : OccFilter.EXCLUDE;
		case PROP_EXCL_GRP:
			return exclGroup;
		case PROP_SUBTYPES:
			return subTypes;
		case PROP_MIN_COUNT:
			return thresholdCount;
		case PROP_ABN:
			return abn_style;
		case PROP_SPLITS:
			return useSplits;
		case PROP_NORMAL:
			return normaliseWeight;
		case PROP_NORMAL_WEIGHT:
			return normalWeight;
		case PROP_GROUP:
			return group;
		case PROP_SUBGROUP:
			return subgroup;
		case PROP_TRACKSTYLE:
			return track_style;
		case PROP_CALCSTYLE:
			return calc_style;
		case PROP_RELATIVE_GROUP_SET:
			return relativeGroupSet;
		case PROP_CURVESTYLE:
			return plot_style;
		case PROP_HIST_HEIGHT:
			return hist_height;
		case PROP_HIST_SAMPLE_RANGE:
			return histHeightSampleRange;
		case PROP_SAW_ENHANCED:
			return sawtoothEnhanced;
		case PROP_SAW_ENHANCEMENT:
			// The stored tenths become a fraction: 5 gives 0.5. setSawtoothEnhancement performs
			// the reverse conversion.
			return sawtoothEnhancement / 10F;
		case PROP_SAWTOOTH_CUTOFF:
			return sawtoothCutoff;
		case PROP_STRATRANGE:
			return stratRange;
		case PROP_JUSTIFY:
			return justify;
		case PROP_CUTOFF:
			return cutoff;
		case PROP_MAX_WIDTH:
			return maxWidth;
		case PROP_MIN_WIDTH:
			return minWidth;
		case PROP_SORT:
			return sortType;
		case PROP_COLOUR:
			return colour;
		case PROP_COLOUR_INHERIT:
			return inheritFilterColour;
		case PROP_COLOUR_SUITES:
			return colourSuites;
		case PROP_LABELS:
			return showAbundance;
		case PROP_FLAGS:
			return showFlags;
		case PROP_EXCLUSIVE_FLAGS:
			return hideExclusiveFlags;
		case PROP_OCC_COMMENTS:
			return showOccComments;
		case PROP_OCC_COMMENTS_MAX:
			return occCommentsMaxLength;
		case PROP_COLOUR_LABELS:
			return colourLabels;
		case PROP_EMPTYTRACKS:
			return clearEmptyTracks;
		case PROP_GRID:
			return grid;
		case PROP_HIGHLIGHT_MARKERS:
			return highlightMarkers;
		case PROP_IMAGES:
			return showImages;
		case PROP_IMAGE_MKRS:
			return filterMkrImages;
		case PROP_IMAGE_WIDTH:
			// Truncated to int to match the Integer class that getPropertyClass reports for this
			// row; 35.9 would show as 35.
			return (int)imageWidth;
		case PROP_HDR_CAT:
			return hdr_cat;
		case PROP_HDR_ALPHACODE:
			return hdr_alphacodes;
		case PROP_HDR_AUTHOR:
			return hdr_author;
		case PROP_HDR_ITALICS:
			return hdr_italics;
		case PROP_HDR_GROUP:
			return highlightGroup;
		case PROP_HDR_GROUPCOLOUR:
			return highlightColour;
		case PROP_HDR_STD:
			return cmpStd;
		case PROP_HDR_SCHEME:
			return hdrScheme;
		case PROP_HDR_SCHABRS:
			return schAbrs;
		case PROP_HDR_KEY:
			return hdr_key;
		case PROP_EVENTS:
			return drawEvents;
		case PROP_ONLY_SHOW_EVENT_LINKED_TAXA:
			return onlyIncludeTaxaLinkedToEvents;
		default:
			return null;
		}
	}

	@Override
	public boolean showRow(int row) {
		// Decides row visibility from the current settings; rows not listed are always shown.
		// hasRelativeGroupSetOption must also be true before the group-set row can appear.
		switch(row){
		case PROP_NORMAL_WEIGHT:
			return normaliseWeight;
		case PROP_RELATIVE_GROUP_SET:
			return hasRelativeGroupSetOption && calc_style == Calc.RELATIVE_GROUP_SET;
		case PROP_HIST_HEIGHT:
		case PROP_HIST_SAMPLE_RANGE:
			return plot_style == Plot.HIST;
		case PROP_SAW_ENHANCED:
		case PROP_SAWTOOTH_CUTOFF:
			return plot_style == Plot.SAWTOOTH || plot_style == Plot.STICKNDOT;
		case PROP_SAW_ENHANCEMENT:
			// The enhancement amount needs both a sawtooth-type plot and enhancement switched on.
			return (plot_style == Plot.SAWTOOTH || plot_style == Plot.STICKNDOT) && sawtoothEnhanced;
		case PROP_EXCLUSIVE_FLAGS:
			return showFlags;
		case PROP_OCC_COMMENTS:
			return group == Group.SPEC;
		case PROP_OCC_COMMENTS_MAX:
			return group == Group.SPEC && showOccComments;
		case PROP_COLOUR_LABELS:
			return showAbundance || showFlags;
		case PROP_HIGHLIGHT_MARKERS:
			return group == Group.SPEC && track_style == Track.SINGLE;
		case PROP_IMAGE_MKRS:
		case PROP_IMAGE_WIDTH:
			return showImages;
		case PROP_HDR_CAT:
		case PROP_HDR_ALPHACODE:
		case PROP_HDR_AUTHOR:
		case PROP_HDR_GROUP:
			return group == Group.SPEC;
		case PROP_HDR_GROUPCOLOUR:
			// The highlight colour row needs both a highlight group and grouping by species.
			return highlightGroup != null && group == Group.SPEC;
		case PROP_HDR_SCHABRS:
			return hdrScheme != null;
		default:
			return true;				
		}
	}
	
	@Override
	public boolean hasShowRowDependencies(int nProp) {
		// Returns true for the eleven listed rows and false for every other row. Most of them,
		// such as normaliseWeight, plot style, labels, flags and images, are conditions read in
		// showRow.
		switch(nProp){
		case PROP_NORMAL:
		case PROP_GROUP:
		case PROP_CURVESTYLE:
		case PROP_SAW_ENHANCED:
		case PROP_SAWTOOTH_CUTOFF:
		case PROP_LABELS:
		case PROP_FLAGS:
		case PROP_OCC_COMMENTS:
		case PROP_IMAGES:
		case PROP_HDR_GROUP:
		case PROP_HDR_SCHEME:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean setProperty(int nProp, Object prop) {
		// An unchanged value returns false before any field is touched. Values differ when exactly
		// one of them is null, or when both are non-null and equals fails.
		if(this.getProperty(nProp) == null ^ prop == null
			|| this.getProperty(nProp) != null && !this.getProperty(nProp).equals(prop)){
		}
		else{
			return false;      
		}

		float f;
		float histHeight;
		float sawCut;
		float cOff;
		float mWidth;
		float colWidth;
		float imgWidth;
		
		OccFilter f1;
		
		switch(nProp){
		case PROP_TR:
			f1 = (OccFilter)prop;
			includeTr = f1 != null ? f1.isQualified() : null;
			break;
		case PROP_RW:
			f1 = (OccFilter)prop;
			includeRw = f1 != null ? f1.isQualified() : null;
			break;
		case PROP_CV:
			f1 = (OccFilter)prop;
			includeCv = f1 != null ? f1.isQualified() : null;
			break;
		case PROP_CN:
			f1 = (OccFilter)prop;
			includeCn = f1 != null ? f1.isQualified() : null;
			break;
		case PROP_Q:
			f1 = (OccFilter)prop;
			includeQ = f1 != null ? f1.isQualified() : null;
			break;
		case PROP_EXCL_GRP:
			exclGroup = (TxGroup)prop;
			break;
		case PROP_SUBTYPES:
			subTypes = (Set<Integer>)prop;
			break;
		case PROP_MIN_COUNT:
			// Accepts an Integer or anything whose text parses as one. A null value reaches
			// Integer.parseInt("") and throws NumberFormatException.
			thresholdCount = prop instanceof Integer ? (int)prop : Integer.parseInt(prop != null ? prop.toString() : "");
			break;
		case PROP_ABN:
			abn_style = (Abundance)prop;
			// Choosing SEMIQ or PA restores histogram, absolute, single-column, centred defaults
			// and turns off sub-groups and split factors. Choosing Q or MIX only moves a centred
			// layout back to left.
			if(abn_style.setSemiQuant){
				subgroup = SubGroup.NONE;
				useSplits = false;
				track_style = Track.SINGLE;
				calc_style = Calc.ABS;
				plot_style = Plot.HIST;
				justify = Justify.CENTRE;
				hist_height = HIST_HEIGHT;
			}
			else if(justify == Justify.CENTRE){
				justify = Justify.LEFT;
			}
			break;
		case PROP_SPLITS:
			useSplits = (Boolean)prop;
			break;
		case PROP_NORMAL:
			normaliseWeight = (Boolean)prop;
			break;
		case PROP_NORMAL_WEIGHT:
			f = prop instanceof Float ? (float)prop : Float.parseFloat(prop.toString());
			// Values below 0.1 are rejected, and so are values within 0.1 of the current weight.
			// For example, with 1.0 stored, 1.05 returns false and 1.2 is accepted.
			if(f < 0.1 || Math.abs(f - normalWeight) < 0.1){
				return false;
			}
			else{
				normalWeight = f;
			}
			break;
		case PROP_GROUP:
			group = (Group)prop;
			// Species grouping cannot keep a diversity calculation, and any other grouping cannot
			// keep age sorting; both fall back to defaults.
			if(group == Group.SPEC && calc_style.isDiversity){
				calc_style = Calc.ABS;
			}
			if(group != Group.SPEC && sortType == Sort.SORTAGE){
				sortType = Sort.SORTDOWNHOLE;
			}
			break;
		case PROP_SUBGROUP:
			subgroup = (SubGroup)prop;
			break;
		case PROP_TRACKSTYLE:
			track_style = (Track)prop;
			// Stacked curves clear diversity and log calculations, centring and numbers-only
			// plots, the same combinations verify forbids with MULTI.
			if(track_style == Track.MULTI){
				if(calc_style.isDiversity){
					calc_style = Calc.ABS;
				}
				if(justify == Justify.CENTRE){
					justify = Justify.LEFT;
				}
				if(plot_style == Plot.NUMBERS){
					plot_style = Plot.SAWTOOTH;
				}
				if(calc_style == Calc.ABSLOG){
					calc_style = Calc.ABS;
				}
			}
			break;
		case PROP_CALCSTYLE:
			calc_style = (Calc)prop;
			// Richness or diversity drops sub-groups. Any calculation other than ABS turns
			// semi-quantitative or presence/absence abundance into Q, and relative modes drop age
			// sorting.
			if(calc_style.isDiversity || calc_style == Calc.RICHNESS){
				subgroup = SubGroup.NONE;
			}
			if(calc_style != Calc.ABS && abn_style.setSemiQuant){
				abn_style = Abundance.Q;
			}
			if(calc_style.isRelative && sortType == Sort.SORTAGE){
				sortType = Sort.SORTDOWNHOLE;
			}
			if(calc_style == Calc.ABSLOG && track_style == Track.MULTI){
				track_style = Track.SINGLE;
			}
			// The calculation decides between the linear and logarithmic denominators, so the
			// cached scale is rebuilt on every calculation change.
			setScale();
			break;
		case PROP_RELATIVE_GROUP_SET:
			relativeGroupSet = (TxGroupSet)prop;
			break;
		case PROP_CURVESTYLE:
			plot_style = (Plot)prop;
			// Numbers-only plots force labels on and single columns, and a curve cannot stay
			// centred.
			if(plot_style == Plot.NUMBERS){
				showAbundance = true;
				track_style = Track.SINGLE;
			}
			else if(plot_style == Plot.CURVE && justify == Justify.CENTRE){
				justify = Justify.LEFT;
			}
			break;
		case PROP_HIST_HEIGHT:
			// The value passes through SB.round and must then lie between 0.25 and 8; otherwise
			// the old height is kept and false is returned.
			histHeight = (float)SB.round(prop instanceof Float ? (double)(float)prop : Float.parseFloat(prop.toString()), 1);
			if(histHeight < HIST_HEIGHT_MIN || histHeight > HIST_HEIGHT_MAX ){
				return  false;
			}
			else{
				hist_height = histHeight;
			}
			break;
		case PROP_HIST_SAMPLE_RANGE:
			histHeightSampleRange = (Boolean)prop;
			break;
		case PROP_SAW_ENHANCED:
			sawtoothEnhanced = (Boolean)prop;
			break;
		case PROP_SAW_ENHANCEMENT:
			// Returns setSawtoothEnhancement's own result directly, skipping the final return
			// true.
			return setSawtoothEnhancement(prop instanceof Float ? (float)prop : Float.parseFloat(prop.toString()));
		case PROP_SAWTOOTH_CUTOFF:
			sawCut = (float)SB.round(prop instanceof Float ? (double)(float)prop : Float.parseFloat(prop.toString()), 1);
			if(sawCut < 20F || sawCut > 200F){
				return false;
			}
			else{
				sawtoothCutoff = sawCut;
			}
			break;
		case PROP_STRATRANGE:
			stratRange = (Boolean)prop;
			break;
		case PROP_JUSTIFY:
			justify = (Justify)prop;
			break;
		case PROP_CUTOFF:
			cOff = prop instanceof Float ? (float)prop : Float.parseFloat(prop.toString()); 
			// Values below 5 are raised to 5, except for cosine theta. Relative modes other than
			// group set are capped at 100. For example, RELATIVE with 250 becomes 100, and ABS
			// with 2 becomes 5.
			if(cOff < 5F && calc_style != Calc.COSINETHETA){
				cOff = 5F;
			}
			else if(calc_style.isRelative && cOff > 100F && calc_style != Calc.RELATIVE_GROUP_SET){
				cOff = 100F;
			}
			// A clamped value within 0.1 of the current cutoff counts as no change. For example,
			// entering 250 while already at 100 in a relative mode returns false.
			if(Math.abs(cutoff - cOff) < 0.1){
				return false;
			}
			else{
				cutoff = cOff;
				//cache maxWidth/Cutoff for efficiency
				setScale();
			}
			break;
		case PROP_MAX_WIDTH:
			mWidth = prop instanceof Float ? (float)prop : Float.parseFloat(prop.toString());
			// Widths below 3 are raised to 3. A change rebuilds horzScale, since maxWidth is its
			// numerator.
			if(mWidth < 3F){
				mWidth = 3F;
			}
			if(Math.abs(mWidth - maxWidth) < 0.1){
				return false;
			}
			else{
				maxWidth = mWidth;
				//cache maxWidth/Cutoff for efficiency
				setScale();
			}
			break;
		case PROP_MIN_WIDTH:
			// Floored at 3 like the maximum width, but minWidth is not part of horzScale, so no
			// rescale is needed.
			colWidth = prop instanceof Float ? (float)prop : Float.parseFloat(prop.toString());
			if(colWidth < 3F){
				colWidth = 3F;
			}
			if(Math.abs(colWidth - minWidth) < 0.1){
				return false;
			}
			else{
				minWidth = colWidth;
			}
			break;
		case PROP_SORT:
			sortType = (Sort) prop;
			break;
		case PROP_COLOUR:
			colour = (Color) prop;
			break;
		case PROP_COLOUR_INHERIT:
			inheritFilterColour = (Boolean) prop;
			break;
		case PROP_COLOUR_SUITES:
			colourSuites = (Boolean)prop;
			break;
		case PROP_LABELS:
			showAbundance = (Boolean)prop;
			break;
		case PROP_FLAGS:
			showFlags = (Boolean)prop;
			break;
		case PROP_EXCLUSIVE_FLAGS:
			hideExclusiveFlags = (Boolean)prop;
			break;
		case PROP_OCC_COMMENTS:
			showOccComments = (Boolean)prop;
			break;
		case PROP_OCC_COMMENTS_MAX:
			occCommentsMaxLength = prop instanceof Integer ? (int)prop : Integer.parseInt(prop != null ? prop.toString() : "");
			break;
		case PROP_COLOUR_LABELS:
			colourLabels = (Boolean)prop;
			break;
		case PROP_HIGHLIGHT_MARKERS:
			highlightMarkers = (Boolean)prop;
			break;
		case PROP_EMPTYTRACKS:
			clearEmptyTracks = (Boolean)prop;
			break;
		case PROP_GRID:
			grid = (Boolean)prop;
			break;
		case PROP_IMAGES:
			showImages = (Boolean)prop;
			break;
		case PROP_IMAGE_MKRS:
			filterMkrImages = (Boolean)prop;
			break;
		case PROP_IMAGE_WIDTH:
			imgWidth = prop instanceof Float ? (float)prop : Float.parseFloat(prop.toString());
			// Clamped to 20 to 150. A change of less than 1 is ignored, so 35.5 over a current 35
			// returns false.
			if(imgWidth < 20F){
				imgWidth = 20F;
			}
			else if(imgWidth > 150F){
				imgWidth = 150F;
			}
			if(Math.abs(imgWidth - imageWidth) < 1F){
				return false;
			}
			else{
				imageWidth = imgWidth;
			}
			break;
		case PROP_HDR_CAT:
			hdr_cat = (Boolean)prop;
			break;
		case PROP_HDR_ALPHACODE:
			hdr_alphacodes = (Boolean)prop;
			break;
		case PROP_HDR_AUTHOR:
			hdr_author = (Boolean)prop;
			break;
		case PROP_HDR_ITALICS:
			hdr_italics = (Boolean)prop;
			break;
		case PROP_HDR_GROUP:
			highlightGroup = (TxGroup)prop;
			break;
		case PROP_HDR_GROUPCOLOUR:
			highlightColour = (Color)prop;
			break;
		case PROP_HDR_STD:
			cmpStd = (CompositeStandard)prop;
			break;
		case PROP_HDR_SCHEME:
			hdrScheme = (IGDScheme)prop;
			break;
		case PROP_HDR_SCHABRS:
			schAbrs = (Boolean)prop;
			break;
		case PROP_HDR_KEY:
			hdr_key = (Boolean)prop;
			break;
		case PROP_EVENTS:
			drawEvents = (Boolean)prop;
			break;
		case PROP_ONLY_SHOW_EVENT_LINKED_TAXA:
			onlyIncludeTaxaLinkedToEvents = (Boolean)prop;
			break;
		}
		return true;
	}
	
	/**
	 * Converts editor tenths to the stored integer by truncation: 0.5 gives 5 and is accepted,
	 * 0.15 gives 1 and is rejected, and 1.0 gives 10 and is accepted.
	 */
	private boolean setSawtoothEnhancement(float enhancement){
		int i = (int)(enhancement * 10F);
		if(i < 2 || i > 10){
			return false;
		}
		else{
			sawtoothEnhancement = i;
			return true;
		}
	}

	@Override
	public Class<?> getPropertyClass(int nProp) {
		// Reports the type the editor should use for each row. Rows not listed return null, and
		// the image width is reported as Integer because getProperty truncates it.
		switch(nProp){
		case PROP_TR:
		case PROP_RW:
		case PROP_CV:
		case PROP_CN:
		case PROP_Q:
			return OccFilter.class;
		case PROP_MIN_COUNT:
		case PROP_OCC_COMMENTS_MAX:
		case PROP_IMAGE_WIDTH:
			return Integer.class;
		case PROP_COLOUR:
		case PROP_HDR_GROUPCOLOUR:
			return Color.class;
		case PROP_ABN:
			return Abundance.class;
		case PROP_GROUP:
			return Group.class;
		case PROP_SUBGROUP:
			return SubGroup.class;
		case PROP_TRACKSTYLE:
			return Track.class;
		case PROP_CALCSTYLE:
			return Calc.class;
		case PROP_CURVESTYLE:
			return Plot.class;
		case PROP_JUSTIFY:
			return Justify.class;
		case PROP_CUTOFF:
		case PROP_MAX_WIDTH:
		case PROP_MIN_WIDTH:
		case PROP_HIST_HEIGHT:
		case PROP_SAWTOOTH_CUTOFF:
		case PROP_NORMAL_WEIGHT:
			return Float.class;
		case PROP_SAW_ENHANCEMENT:
			return JSlider.class;
		case PROP_SUBTYPES:
			return Integer[].class;
		case PROP_SORT:
			return Sort.class;
		case PROP_RELATIVE_GROUP_SET:
			return TxGroupSet.class;
		case PROP_EXCL_GRP:
		case PROP_HDR_GROUP:
			return TxGroup.class;
		case PROP_SPLITS:
		case PROP_STRATRANGE:
		case PROP_NORMAL:
		case PROP_HDR_ALPHACODE:
		case PROP_HDR_ITALICS:
		case PROP_HDR_CAT:
		case PROP_HDR_AUTHOR:
		case PROP_HDR_KEY:
		case PROP_HDR_SCHABRS:
		case PROP_COLOUR_INHERIT:
		case PROP_COLOUR_SUITES:
		case PROP_COLOUR_LABELS:
		case PROP_FLAGS:
		case PROP_EXCLUSIVE_FLAGS:
		case PROP_OCC_COMMENTS:
		case PROP_LABELS:
		case PROP_GRID:
		case PROP_HIST_SAMPLE_RANGE:
		case PROP_EMPTYTRACKS:
		case PROP_SAW_ENHANCED:
		case PROP_IMAGES:
		case PROP_IMAGE_MKRS:
		case PROP_EVENTS:
		case PROP_ONLY_SHOW_EVENT_LINKED_TAXA:
		case PROP_HIGHLIGHT_MARKERS:
			return Boolean.class;
		case PROP_HDR_STD:
			return CompositeStandard.class;
		case PROP_HDR_SCHEME:
			return IGDScheme.class;
		}
		return null;
	}

	@Override
	public Integer getFilterGrpID() {
		// Null-safe ID lookups: each returns null when its object is unset, rather than throwing.
		return highlightGroup != null ? highlightGroup.getID() : null;
	}

	@Override
	Integer getStdID() {
		return cmpStd != null ? cmpStd.getStdID() : null;
	}

	@Override
	public Integer getSchID() {
		return hdrScheme != null ? hdrScheme.getID() : null;
	}
	
	@Override
	public PanelProperties copy() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void copy(PanelProperties pp) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean equals(Object o) {
        if (!(o instanceof PanelTaxonProperties)) {
            return false;
        }
		PanelTaxonProperties rhs = (PanelTaxonProperties)o;
		if(!super.equals(rhs)){
			return false;
		}
        if(this.sortType != rhs.sortType){
        	return false;
        }
		if(this.group != rhs.group){
			return false;
		}
		if(this.track_style != rhs.track_style){
			return false;
		}
		if(this.calc_style != rhs.calc_style){
			return false;
		}
		if(this.plot_style != rhs.plot_style){
			return false;
		}
		if(this.justify != rhs.justify){
			return false;
		}
		if(this.cutoff != rhs.cutoff){
			return false;
		}
		if(this.maxWidth != rhs.maxWidth){
			return false;
		}
		if(this.minWidth != rhs.minWidth){
			return false;
		}
		if(!this.colour.equals(rhs.colour)){
			return false;
		}
		if(this.colourLabels != rhs.colourLabels){
			return false;
		}
        if (this.colourSuites != rhs.colourSuites) {
            return false;
        }
        if (this.inheritFilterColour != rhs.inheritFilterColour) {
            return false;
        }
		if(this.abn_style != rhs.abn_style){
			return false;
		}
		if(this.showFlags != rhs.showFlags){
			return false;
		}
		if(this.hideExclusiveFlags != rhs.hideExclusiveFlags){
			return false;
		}
		if(this.subgroup != rhs.subgroup){
			return false;
		}
		if(this.hdr_cat != rhs.hdr_cat){
			return false;
		}
		if(this.hdr_alphacodes != rhs.hdr_alphacodes){
			return false;
		}
		if(this.hdr_author != rhs.hdr_author){
			return false;
		}
		if(this.hdr_italics != rhs.hdr_italics){
			return false;
		}
		if(this.hdr_key != rhs.hdr_key){
			return false;
		}
		if (this.hdrScheme != rhs.hdrScheme) {
			return false;
		}
		if (this.cmpStd != rhs.cmpStd) {
			return false;
		}
		if (this.schAbrs != rhs.schAbrs) {
			return false;
		}
		if(this.grid != rhs.grid){
			return false;
		}
		if(this.showImages != rhs.showImages){
			return false;
		}
		if(this.filterMkrImages != rhs.filterMkrImages){
			return false;
		}
		if(this.imageWidth != rhs.imageWidth){
			return false;
		}
		if(this.clearEmptyTracks != rhs.clearEmptyTracks){
			return false;
		}
		if (!this.highlightColour.equals(rhs.highlightColour)) {
			return false;
		}
		if (this.highlightGroup != rhs.highlightGroup) {
			return false;
		}
		if (this.showAbundance != rhs.showAbundance) {
			return false;
		}
		if (this.stratRange != rhs.stratRange) {
			return false;
		}
        if (this.sawtoothEnhanced!= rhs.sawtoothEnhanced){
            return false;
        }
		if (this.sawtoothEnhancement != rhs.sawtoothEnhancement){
			return false;
		}
		if (this.sawtoothCutoff!= rhs.sawtoothCutoff){
			return false;
		}
        if (this.hist_height != rhs.hist_height){
            return false;
        }
		if (this.histHeightSampleRange != rhs.histHeightSampleRange){
			return false;
		}
		if (this.onlyIncludeTaxaLinkedToEvents != rhs.onlyIncludeTaxaLinkedToEvents){
			return false;
		}
		if (this.showOccComments != rhs.showOccComments){
			return false;
		}
		if (this.occCommentsMaxLength != rhs.occCommentsMaxLength){
			return false;
		}
		if (this.highlightMarkers != rhs.highlightMarkers){
			return false;
		}
		if (this.relativeGroupSet != rhs.relativeGroupSet){
			return false;
		}
		if(this.drawEvents != rhs.drawEvents){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Starts at 7, folds in the superclass hash with multiplier 41, then folds each field in
		// with multiplier 37. Booleans add 1 or 0 and floats add Float.floatToIntBits.
		int hash = 7;
		hash = 41 * hash + super.hashCode();
		hash = 37 * hash + (this.group != null ? this.group.hashCode() : 0);
		hash = 37 * hash + (this.subgroup != null ? this.subgroup.hashCode() : 0);
		hash = 37 * hash + (this.track_style != null ? this.track_style.hashCode() : 0);
		hash = 37 * hash + (this.calc_style != null ? this.calc_style.hashCode() : 0);
		hash = 37 * hash + this.sortType.hashCode();
		hash = 37 * hash + (this.plot_style != null ? this.plot_style.hashCode() : 0);
		hash = 37 * hash + (this.justify != null ? this.justify.hashCode() : 0);
		hash = 37 * hash + (this.stratRange ? 1 : 0);
		hash = 37 * hash + (this.sawtoothEnhanced ? 1 : 0);
		hash = 37 * hash + this.sawtoothEnhancement;
		hash = 37 * hash + Float.floatToIntBits(this.sawtoothCutoff);
		hash = 37 * hash + (this.abn_style != null ? this.abn_style.hashCode() : 0);
		hash = 37 * hash + (this.showImages ? 1 : 0);
		hash = 37 * hash + (this.filterMkrImages ? 1 : 0);
		hash = 37 * hash + Float.floatToIntBits(this.imageWidth);
		hash = 37 * hash + Float.floatToIntBits(this.cutoff);
		hash = 37 * hash + Float.floatToIntBits(this.maxWidth);
		hash = 37 * hash + Float.floatToIntBits(this.minWidth);
		hash = 37 * hash + Float.floatToIntBits(this.hist_height);
		hash = 37 * hash + (this.showFlags ? 1 : 0);
		hash = 37 * hash + (this.hideExclusiveFlags ? 1 : 0);
		hash = 37 * hash + (this.showAbundance ? 1 : 0);
		hash = 37 * hash + (this.colour != null ? this.colour.hashCode() : 0);
		hash = 37 * hash + (this.colourSuites ? 1 : 0);
		hash = 37 * hash + (this.colourLabels ? 1 : 0);
		hash = 37 * hash + (this.inheritFilterColour ? 1 : 0);
		hash = 37 * hash + (this.grid ? 1 : 0);
		hash = 37 * hash + (this.clearEmptyTracks ? 1 : 0);
		hash = 37 * hash + (this.hdr_cat ? 1 : 0);
		hash = 37 * hash + (this.hdr_author ? 1 : 0);
		hash = 37 * hash + (this.hdr_key ? 1 : 0);
		hash = 37 * hash + (this.cmpStd != null ? this.cmpStd.hashCode() : 0);
		hash = 37 * hash + (this.hdrScheme != null ? this.hdrScheme.hashCode() : 0);
		hash = 37 * hash + (this.schAbrs ? 1 : 0);
		hash = 37 * hash + (this.highlightGroup != null ? this.highlightGroup.hashCode() : 0);
		hash = 37 * hash + (this.highlightColour != null ? this.highlightColour.hashCode() : 0);
		hash = 37 * hash + (this.drawEvents ? 1 : 0);
		hash = 37 * hash + (this.hdr_italics ? 1 : 0);
		hash = 37 * hash + (this.histHeightSampleRange ? 1 : 0);
		hash = 37 * hash + (this.hdr_alphacodes ? 1 : 0);
		hash = 37 * hash + (this.onlyIncludeTaxaLinkedToEvents ? 1 : 0);
		hash = 37 * hash + (this.showOccComments ? 1 : 0);
		hash = 37 * hash + occCommentsMaxLength;
		hash = 37 * hash + (this.highlightMarkers ? 1 : 0);
		return hash;
	}

	@Override
	public boolean isSimilarTo(PanelProperties comp) {
		if(!(comp instanceof PanelTaxonProperties)){
			return false;
		}
		if(this.equals(comp)){
			return true;
		}
		PanelTaxonProperties rhs = (PanelTaxonProperties)comp;
		Object curProp;
		Object compProp;
		for(int i = 0; i < this.getnProps(); i++){
			//colours and italics are not compared; sizes are compared with a tolerance
			switch(i){
			case PanelTaxonProperties.PROP_COLOUR:
			case PanelTaxonProperties.PROP_HDR_ITALICS:
			case PanelTaxonProperties.PROP_HDR_GROUPCOLOUR:
				break;
			case PanelTaxonProperties.PROP_HIST_HEIGHT:
				// Tolerances: histogram height 0.5, maximum width 5, minimum width 2 and image
				// width 3. For example, maxWidth 40 against 44 stays similar, and 40 against 46
				// does not.
				if(Math.abs(hist_height - rhs.hist_height) > 0.5F){
					return false;
				}
				break;
			case PanelTaxonProperties.PROP_MAX_WIDTH:
				if(Math.abs(maxWidth - rhs.maxWidth) > 5F){
					return false;
				}
				break;				
			case PanelTaxonProperties.PROP_MIN_WIDTH:
				if(Math.abs(minWidth - rhs.minWidth) > 2F){
					return false;
				}
				break;	
			case PanelTaxonProperties.PROP_IMAGE_WIDTH:
				if(Math.abs(imageWidth - rhs.imageWidth) > 3F){
					return false;
				}
				break;	
			default:
				curProp = this.getProperty(i);
				compProp = rhs.getProperty(i);
				if(!Objects.equals(curProp, compProp)){
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean isOverplotRow(int row){
		// True for rows 0 to 7 (the occurrence filters through minimum count) and for the
		// grouping, sorting, track style and empty-column rows: twelve rows in all.
		return row <= PanelTaxonProperties.PROP_MIN_COUNT 
				|| row == PanelTaxonProperties.PROP_GROUP
				|| row == PanelTaxonProperties.PROP_SORT
				|| row == PanelTaxonProperties.PROP_TRACKSTYLE
				|| row == PanelTaxonProperties.PROP_EMPTYTRACKS;
	}

}
