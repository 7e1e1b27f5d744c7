/*
 * Builds and draws a chart panel of taxon occurrence tracks. setData picks a builder from the
 * grouping property: species, genus, category, taxon group, situation, confidence, sub-type or
 * total, or fixed demonstration tables when the block has no well. The builder creates TaxonTrack
 * objects and raw per-sample counts, and copySampleData turns them into cumulative curveData,
 * curveLabels, colours, events and track widths. draw later reads that shared state to paint
 * headers, sub-headers, histograms, sawtooth or curve outlines, labels, events, ranges, scale
 * ticks and images. setData must run before draw, and terminate clears the loaded data. Overplot
 * panels borrow the parent's track list instead of building their own.
 */
package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.Genus;
import com.stratadata.model3.taxon.TaxonNameService;
import com.stratadata.model3.well.analysis.Situation;
import com.stratadata.model3.well.analysis.SpeciesType;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.SubBlockProperties;
import ixtenix.core.Chart;
import ixtenix.core.Chart.Mode;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.graphics.text.HorizontalAlignment;
import ixtenix.graphics.text.SBFont;
import ixtenix.graphics.text.TextDirection;
import ixtenix.graphics.text.TextLayoutPreferences;
import ixtenix.graphics.text.TextSettings;
import ixtenix.graphics.text.VerticalAlignment;
import ixtenix.panel.PanelTaxonProperties.Calc;
import ixtenix.panel.PanelTaxonProperties.Group;
import ixtenix.panel.PanelTaxonProperties.Justify;
import ixtenix.panel.PanelTaxonProperties.Sort;
import ixtenix.panel.PanelTaxonProperties.SubGroup;
import ixtenix.panel.PanelTaxonProperties.Track;
import ixtenix.util.ChartImage;
import ixtenix.util.ChartObject;
import ixtenix.util.ChartObjectCompareDepth;
import ixtenix.util.TickScheme;

import model3.AnalystHeader;
import model3.CompositeStandard;
import model3.CompositeStandardEvent;
import model3.IGDScheme;
import model3.IGDUnit;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.Well;
import model3.WellEvent;
import model3.WellInterp;

import org.apache.commons.lang3.StringUtils;
import util.ColourUtils;
import util.NumberUtils;
import util.RectUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.exception.StackError;

import static ixtenix.core.Chart.Mode.NO_HEADER;
import static ixtenix.panel.PanelTaxonProperties.Plot.NUMBERS;
import static java.lang.Math.IEEEremainder;

/**
 * Panel that draws taxon occurrence tracks for a block.
 */
public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener {
	/**
	 * Result of a hit test: one track paired with the sample and analysis under the pointer.
	 * getObject fills in event with the track's well event at that sample when events are drawn,
	 * and getTooltip turns the whole object into an HTML tooltip.
	 */
	public class PanelTaxonObject {
		TaxonTrack track;
		Sample sample;
		Smpdtl smpdtl;
		WellEvent event;
		
		PanelTaxonObject(TaxonTrack track, Sample sample, Smpdtl smpdtl) {
			this.track = track;
			this.sample = sample;
			this.smpdtl = smpdtl;
		}
		
		/**
		 * Tracks built from composite standard events report the event's taxon. Every other track
		 * reports its own object, which may be a Taxon, Genus or TxGroup, or null for tracks that
		 * carry only a name.
		 */
		public Object getObject() {
			if(track.object instanceof CompositeStandardEvent)
				return ((CompositeStandardEvent) track.object).getEvent().getTaxon();
			else return track.object;			
		}
		public Taxon getTaxon() {
			return track.getTaxon();
		}

		public Sample getSample() {
			return sample;
		}
		
		public Smpdtl getSmpdtl() {
			return smpdtl;
		}
		
		public WellEvent getEvent() {
			return event;
		}
		
	}
	private static final Logger LOGGER = Logger.getLogger(PanelTaxon.class.getName());
	/**
	 * Number of tracks. The builders keep it equal to tracks.size(), which sortTracks and
	 * getnKeyTracks assert, and clearEmptyTracks lowers it by the number of tracks it removes.
	 */
	private int nTracks;
	/**
	 * In MULTI track style this is the number of taxa or groups held as curves in the one track;
	 * in every other style it is the number of subgroups that each track is split into.
	 */
	private int nCurves;		// the number of curves in each track

	/** X-positions of the data for every sample (curveData[nSample][nTrack][nCurve]) */
	private float[][][] curveData; // [sample][track][curve] (cumulative)
	/**
	 * Filled only on the MULTI path, in copySampleDataCurves, where a flag stays set once any
	 * occurrence in that curve was an outside count; getText reads it to print '+' for curves that
	 * have no counted value.
	 */
	private boolean[][] curveHasOutsideCount; // [sampleIndex][curve] whether data contain outside-count values
	/**
	 * Flag text from setLabel ('+', situation abbreviations, '?', comments), to which
	 * copySampleDataTracks prepends the count, percentage or diversity value. drawLabels paints
	 * it, getText exports it, and clearEmptyTracks keeps any track that has one.
	 */
	private String[][] curveLabels; // [nSample][nTracks]
	/**
	 * Indexed by sample slot when colour suites are on: each sample's curve colours are derived
	 * from its entry. It must be set through setAnalystColours, with at least one entry per sample
	 * slot, before setData runs.
	 */
	private Color[] analystColours; // [number of analyses drawn so far] colour for that analysis
	/**
	 * True where an occurrence on that track in that sample is a marker. drawMarkerHighlighting
	 * paints those cells, and sortTracks and clearEmptyTracks move the columns along with the
	 * tracks.
	 */
	private boolean[][] markerData;					// [n_samples][n_tracks]

	/**
	 * Reset in drawTracks to the height of a short vertical text and raised by drawTrackHeader to
	 * the tallest title that fitted. drawInnerCaptionInternal subtracts it from the room for the
	 * caption, which is why draw paints the tracks before the caption.
	 */
	private float maxDrawnTitleHeight =0;
	private final float INNER_CAPTION_PADDING = 1f;
	
	/**
	 * Entries left null are replaced by getDefaultColour when drawn. With colour suites the first
	 * index is the sample slot rather than the track, and sortTracks and clearEmptyTracks then
	 * leave the array alone.
	 */
	Color[][] colours; // [nTracks][nCurves], or [nSamples][nCurves] with colour suites
	/**
	 * In overplot mode this becomes the parent's overplot track list, so the panel shares those
	 * TaxonTrack objects and can rename or resize them. Drawing and hit testing lock on this list.
	 */
	private List<TaxonTrack> tracks = new ArrayList<>();
	/**
	 * Rebuilt by setDataImages. Each image keeps its sample depth as original top and a moved top
	 * spread out by moveImagePositions; the list is null when images are off or there is no well.
	 */
	private LinkedList<ChartImage> images; // List of ChartImage objects (images for occurrences)
	/**
	 * Each row holds one track's events sorted by depth; rows stay null for tracks without events
	 * and the whole array is null when there are none. sortTracks and clearEmptyTracks reorder and
	 * shrink the rows together with the tracks.
	 */
	private ChartObject events[][];		// 1st index corresponds to each track
	
	private static final int PA_COUNT = 5;
	private static final float EVENT_TRACK_COLOUR_FACTOR = 0.25f;
	/**
	 * Tooltips for tracks with more curve names than this show only the sample, so a huge curve
	 * list is never turned into HTML.
	 */
	private static final int MAX_TOOLTIP_CURVE_NAMES = 1015;
	private static final float HIST_MIN = 0.35f;
	private static final float HIST_TOTAL_DELTA = 0.0001f;	
	
	/**
	 * Abundance scheme ID mapped to the analysis headers that use it. It is cleared at the start
	 * of each setData, filled while samples are read, and read when building the semi-quantitative
	 * sub-header and the chart key.
	 */
	private final HashMap<Integer, Set<AnalystHeader>> semiQuantSuites = new HashMap<>();
	static final float CUTOFF_WIDTH = 1;
	/**
	 * Sorted distinct species-type IDs of the used occurrences. setSpecTypes fills it lazily, and
	 * setData resets it to null so subgroup names and indexes follow the current data.
	 */
	List<Integer> specTypes = null;
	/**
	 * Static cache of demonstration track names per grouping, shared by every panel. The TOTAL
	 * entry is rebuilt on each call because its title depends on the properties passed in.
	 */
	private static EnumMap<PanelTaxonProperties.Group, String[]> templateNames = new EnumMap<>(PanelTaxonProperties.Group.class);
	private static EnumMap<PanelTaxonProperties.Group, float[][]> templateData = new EnumMap<>(PanelTaxonProperties.Group.class);
	/**
	 * Palette of eight colours for demonstration tracks; getTemplateColours copies it, truncated
	 * or padded to the track count, for groupings other than species and total.
	 */
	private static Color[] templateColours = new Color[]{
			new Color(148,49,99),
			new Color(204,51,51),
			new Color(235,137,33),		
			new Color(254,191,16),		
			new Color(255,242,89),		
			new Color(51,83,167),		
			new Color(33,182,168),		
			new Color(132,207,150)};
	/**
	 * Filled on first use by getTemplateDiversityData: eight series, each with one value for each
	 * of five samples.
	 */
	private static float[][] diversityTemplateData;
	
	/**
	 * Get the tracks of this panel.
	 * @return a list of the tracks of the panel
	 */
	List<TaxonTrack> getTracks() {
		// Returns the panel's own list rather than a copy, so changes made by callers change what
		// is drawn.
		return tracks;
	}

	/**
	 * Add the specified sample header scheme to the map of those being shown as
	 * discretised percentages (tally marks)
	 * @param hdr the semi quant sample header scheme to be added
	 */
	private void putSemiQuantSuite(AnalystHeader hdr) {
		// Headers whose scheme ID is below 1 are ignored, so they appear in neither the abundance
		// sub-header nor the key.
		int abnSchID = hdr.getAbnSchID();
		if (abnSchID < 1) {
			return;
		}

		// The set is created on first use; a header that is already present is not added twice
		// because the set is a HashSet.
		if (semiQuantSuites.get(abnSchID) == null) {
			Set<AnalystHeader> set = new HashSet<>();
			set.add(hdr);
			semiQuantSuites.put(abnSchID, set);
		} else {
			semiQuantSuites.get(abnSchID).add(hdr);
		}
	}

	/**
	 * Cast the occurrence's properties to PanelTaxonProperties.
	 * @return the properties from the PanelTaxonOcc
	 */
	private PanelTaxonProperties p() {
		// Throws ClassCastException if the occurrence carries properties of another type. Nearly
		// every method reads its settings through this call, so it is made many times per draw.
		return (PanelTaxonProperties) getPanelTaxonOcc().getProperties();
	}

	public PanelTaxonProperties getProperties() {
		return p();
	}
	
	/**
	 * Does this panel display an overplot chart?
	 * @return true if and only if the panel displays an overplot chart
	 */
	private boolean isOverplot() {
		return getPanelTaxonOcc().isOverplot();
	}
	
	@Override
	PanelTaxonPropertiesBase getPanelTaxonProperties() {
		return p();
	}

	/**
	 * Clear the loaded curve data and tracks so the occurrence can be loaded and drawn again.
	 */
	@Override
	void terminate() {
		// Only curve data, labels, track count and tracks are cleared; colours, events, images and
		// marker data stay in place until the next setData rebuilds them.
		curveData = null;
		curveLabels = null;
		nTracks = 0;
		tracks.clear();
	}

	private Color getDefaultColour() {
		// With inherited filter colour on, a filter category's colour wins over a filter group's.
		// With neither filter, or with inheritance off, the colour set in the properties is used.
		if(p().inheritFilterColour) {
			if(getFilterCat() != null) return getFilterCat().getColour();
			else if(getFilterGroup() != null) return getFilterGroup().getColour();
		}
		return p().colour;
	}
	@Override
	public void update(Observable o, Object arg) {
		// Reacts to observed models. A change that matters marks the data as changed so it is
		// rebuilt before the next draw; an observable that no longer concerns this panel is
		// removed with deleteWeakObserver so it stops calling back.
		boolean changed = false;
		
		if(o instanceof TxGroup) {
			TxGroup group = (TxGroup) o;
			
			// A group matters when tracks are grouped by taxon group, or when it is the filter
			// group or the highlight group; any other group is unsubscribed.
			if(p().group==PanelTaxonProperties.Group.GROUP || getFilterGroup()==group || p().highlightGroup==group) {
				setDataChanged();
			}
			else ((TxGroup) o).deleteWeakObserver(this);
		}
		else if(o instanceof TxGroupSet) {
			TxGroupSet set = (TxGroupSet) o;
			// now check the set referenced by the filter group
			if(getFilterSet() == set)
				setDataChanged();
			else ((TxGroupSet) o).deleteWeakObserver(this);
		}
		else if(o instanceof WellInterp) {
			// Only a WellEvent argument, or an Integer equal to 20, counts as a change of the
			// interpretation, and only when events are drawn. Interpretations are never removed as
			// observers here.
			if(arg != null && (arg instanceof WellEvent || (arg.getClass() == Integer.class && ((Integer) arg).equals(20)))) {
				if(p().drawEvents)
					setDataChanged();
			}
		}
		else if(o instanceof CompositeStandard || o instanceof IGDScheme) {	// CompositeStandard or header scheme has changed.
			// These two sources feed age and unit headers only for single-track species or group
			// panels, the same cases in which initObservation subscribes to them; in any other
			// case the subscription is dropped.
			if((o == p().cmpStd || o == p().hdrScheme) && p().track_style == PanelTaxonProperties.Track.SINGLE && (p().group==PanelTaxonProperties.Group.SPEC || p().group==PanelTaxonProperties.Group.GROUP))
				setDataChanged();
			else ((SBObservable) o).deleteWeakObserver(this);
		}
		// Listeners are notified on every call, even when nothing was marked as changed.
		notifyListeners();
	}

	/**
	 * Get the title for the panel in the special case where the taxon suite is set to TOTAL
	 * @param p		the properties
	 * @return the title for any total panel, either the TOTAL group's curve name or "Normalised count"
	 */
	private static String getPanelTotalTitle(PanelTaxonProperties p) {
		// Normalised weights or split factors turn the value into a normalised count, so the title
		// says so; otherwise the TOTAL grouping's first curve name is used.
		assert(p.group==PanelTaxonProperties.Group.TOTAL);
		String trackTitle;
		
		if(p.normaliseWeight || p.useSplits)
			trackTitle = "Normalised count";
		else trackTitle = PanelTaxonProperties.Group.TOTAL.getCurveNames()[0];

		return trackTitle;
	}

	/**
	 * Returns the caption string.
	 * @return the caption string
	 */
	 @Override
	 String getCaption() {
		 // Hides the caption when a lone single track already shows it. Caption 'Foo' is dropped
		 // when the track's attributed name contains 'Foo', or when the caption equals the filter
		 // category's mnemonic ignoring case and the track name contains that category's name.
		 String caption = super.getCaption();
		 if (caption != null && p().track_style == PanelTaxonProperties.Track.SINGLE && tracks.size() == 1) {
			 TaxonTrack track = tracks.get(0);
			 if (track.attName != null && track.attName.toString().contains(caption)) {
				 return null;
			 }
			 else if (getFilterCat() != null && caption.equalsIgnoreCase(getFilterCat().getMnemonic()) &&  track.name.contains(getFilterCat().getName())) {
				 return null;
			 }
		 }
		 return caption;
	 }
	
	/**
	 * Create the taxon occurrence panel object.
	 * @param parent	the parent chart
	 * @param occ      the occurrence object to use; a new one is created if null
	 */
	PanelTaxon(PanelTaxonGroup parent, PanelTaxonOcc occ) {
		// A null occurrence is replaced by a new taxon-type occurrence built with fixed arguments,
		// so the panel always has properties to read.
		super(parent,occ == null ? new PanelTaxonOcc(PanelTaxonType.TAXON,true, null,null,false) : occ);
	}
	
	/**
	 * Create the taxon occurrence panel object with the specified filter.
	 * @param parent	the parent chart
	 * @param occ      the occurrence object to use.
	 * @param filter   the filter to apply
	 */
	PanelTaxon(PanelTaxonGroup parent, PanelTaxonOcc occ, PanelTaxonOcc.Filter filter) {
		super(parent,occ,filter);
	}

	 /**
	  * Return the tool tip for the specified position which will be the names of any taxa which occupy the specified sample.
	  * @param x the abscissa
	  * @param y the y-coordinate (ordinate) in device coordinates
	  * @param cp the chart device context
	  * @param bp the block device context
	  * @param zoom the current zoom
	  * @return the tooltip string
	  */
	 @Override
	 public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
		 // Formats whatever getObject finds at the point. A String is returned unchanged, null
		 // gives no tooltip, and an unknown type trips the assertion and returns null.
		 Object o = getObject(x,y,cp, bp, zoom);
		 if(o == null) {
			 return null;
		 }
		 if(o instanceof String)
			 return o.toString();
		 if(o instanceof PanelTaxonObject) {
			PanelTaxonObject pto = (PanelTaxonObject) o;
			
			// A track tied to one taxon with an analysis under the pointer: the tooltip shows
			// taxon, sample, analysis header and the occurrence string, then any event on the next
			// line.
			if(pto.track.getTaxon() != null && pto.smpdtl != null) {			// single taxon (normal unsplit taxon occurrence track)
				Taxon t = pto.track.getTaxon();
				String strg = pto.smpdtl.getOccurString(t);
				if(!strg.isEmpty()) {
					// Taxon tracks reuse their prepared name, which may carry a preferred synonym;
					// event tracks format the taxon with or without author according to the header
					// setting.
					String taxonString = pto.track.object instanceof Taxon ? pto.track.name : t.toString(p().hdr_author);
					
					// Angle brackets in names are replaced because the tooltip is HTML and would
					// otherwise read them as tags.
					taxonString = taxonString.replaceAll("<","&LT;");
					taxonString = taxonString.replaceAll(">","&GT;");
					
					strg =  "<html><b>" + taxonString + ' '
					+ pto.sample.toString(bp.getUnits()) + "  "
					+ pto.smpdtl.getHeader().toString() +  " (" + strg + ")</b>";
				}
				if(pto.event != null) {
					if(strg.isEmpty())
						strg = "<html>";
					else strg += "<br>";
					strg += pto.event.toString(true, true, false, bp.getUnits(), true, false, false);
				}
				// With no occurrence string and no event, control falls through to the plain
				// track-and-sample tooltip at the end of this branch.
				if(!strg.isEmpty())
					return strg + "</html>";
			}
			else if(pto.track.curveNames != null && pto.track.curveNames.length > 0){
				// Grouped tracks list each curve present in the sample, coloured as in the plot.
				if(pto.track.curveNames.length > MAX_TOOLTIP_CURVE_NAMES) {
					return pto.sample.toString(bp.getUnits());
				}
				// The sample slot is found by identity among the parent's plotted analyses. If it
				// is not found, sampleIndex stays -1 and every curve is listed whatever its count.
				int trackIndex = tracks.indexOf(pto.track);
				int sampleIndex = -1;
				for (int i = 0; i < parent.plotSmpdtl.length; i++) {
					if(parent.plotSmpdtl[i].getSample() == pto.sample) {
						sampleIndex = i;
						break;
					}
				}
				String curves = "<html><strong>" + pto.sample.toString(bp.getUnits()) + "</strong><br>";
				boolean trackNameShown = false;
				float[] arr = new float[3];
				for (int curveIndex = 0; curveIndex < pto.track.curveNames.length; curveIndex++) {
					String c = pto.track.curveNames[curveIndex];
					int count;
					// count is assigned inside the condition only when the slot is known, and
					// curves with a zero count in this sample are left out.
					if(sampleIndex < 0 || (count = (int) getSampleCountFromCurveData(sampleIndex, trackIndex, curveIndex)) != 0) {
						// The track name heads the list once, and only when the track has more
						// than one curve.
						if (!trackNameShown && pto.track.curveNames.length > 1) {
							curves += pto.track.name +"<br>"; 
							trackNameShown = true;
						}
						boolean strongColour = false;
						// Colours are shown only when they are per track rather than per sample,
						// and only when the first colour row is long enough to hold this curve
						// index.
						if(!p().colourSuites && colours[0] != null && colours[0].length > 0 && colours[0].length > curveIndex) {
							Color color;
							if(pto.track.curveNames.length > 1)
								color = colours[trackIndex][curveIndex];
							else color = colours[trackIndex][0];
							if(color == null)
								color = p().colour;
							Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), arr);
							// Colours with saturation below 0.6, such as greys whose saturation is
							// 0, are written in bold so pale text stays readable on the tooltip
							// background.
							if(arr[1] < 0.6) {
								curves += "<strong>";
								strongColour = true;
							}
							curves += SBPanelHTML.getHTMLFontColour(color);
						}
						if(pto.track.curveNames.length > 1) {
							// Curve names longer than five characters end the line; shorter ones
							// share a line, separated by a space.
							curves += c + (c.length() > 5 ? "<br>" : " ");
						}
						else curves += pto.track.name + "<br>";
						if(strongColour) {
							curves += "</strong>";
						}
					}
				}
				return curves + "</html>";
			}
			 return  "<html>" + pto.track.name + "<br>" + pto.sample.toString(bp.getUnits()) + "</html>";
		 }
		 else if(o instanceof TaxonTrack) {
			 // Track tooltip: the name, followed, when age or unit data exist, by the minimum age
			 // in Ma, the units joined by ' - ' and the maximum age in Ma, all inside parentheses.
			 TaxonTrack t = (TaxonTrack) o;
			 String headerString = "";
			 if(t.hasHeaderData()) {
				 headerString = " (";

				 if(t.minAge != null)
					 headerString += SB.floatString(t.minAge.doubleValue(), 2).trim() + "Ma ";
				 if(t.unit1 != null)
					 headerString += t.unit1;
				 if(t.unit2 != null)
					 headerString += (t.unit1 != null ? " - " : "") + t.unit2;
				 if(t.maxAge != null)
					 headerString += (!headerString.isEmpty() ? " " : "") + SB.floatString(t.maxAge.doubleValue(), 2).trim() + "Ma";
				 headerString += ")";
			 }
			 headerString = t.name + headerString;
			 return headerString;
		 }
		 else if(o instanceof Sample) {
			 return ((Sample)o).toString(bp.getUnits());
		 }
		 else if(o instanceof ChartImage) {
			 // Image tooltip. The analysis under the image's original top is kept only if it
			 // contains the imaged occurrence; otherwise only taxon and abundance are shown.
			 ChartImage ci = (ChartImage) o;
			 TaxonOcc occ = (TaxonOcc) ci.getObject();
			 Smpdtl dtl = parent.getSample(ci.getOrigTop(), zoom, bp, null);
			 if(dtl == null)
				 return null;
			 if(!dtl.getOccurUnsorted().contains(occ))
				 dtl = null;
			 String retString = occ.getTaxon().toString(false,false,true);
			 if(dtl!=null)
				 retString += ' ' + String.valueOf(dtl.getSample()) +"  " + dtl.getHeader().toString();
			 retString += " (" + occ.toAbnString() + ')';
			 return "Image: " + retString;
		 }
		 else assert(false);
		 return null;
	 }


	 /**
	  * Return the object underneath the specified position.
	  * @param x the abscissa
	  * @param y the ordinate
	  * @param cp the chart device context
	  * @param bp the block device context
	  * @param zoom the current zoom
	  * @return a PanelTaxonObject for a track and sample, the track, an image, or null if nothing is at (x,y)
	  */
	 @Override
	 Object getObject(float x,float y, ChartProperties cp, BlockProperties bp, float zoom) {
		 // Walks the tracks left to right, adding up widths. x belongs to the track with xPos < x
		 // <= xPos + width, so with widths 5 and 8, x = 6 lands in the second track and x = 0 in
		 // none.
		 float xPos = 0;
		 synchronized (tracks) {
			 Iterator it = tracks.iterator();
			 TaxonTrack track = null;
			 while(it.hasNext()) {
				 TaxonTrack t = (TaxonTrack) it.next();
				 if(x > xPos && x <= xPos + t.width) {				// found track containing x
					 track = t;
					 break;
				 }
				 xPos += t.width;
			 }
			 // no track at x: look for an image at y
			 if(track == null && p().showImages && images != null) {
				 it = images.iterator();
				 while(it.hasNext()) {
					 ChartImage image = (ChartImage) it.next();
					 if(y > image.getMovedTop() && y < image.getMovedTop() + image.getHeight())
						 return image;
				 }
				 return null;
			 }

			 // The parent maps y to the analysis plotted for this track at that height.
			 Smpdtl dtl = parent.getSample(y, zoom, bp, track);
			 if(dtl != null && track != null) {
				 PanelTaxonObject pto = new PanelTaxonObject(track, dtl.getSample(), dtl);
				 // The whole event row is scanned without stopping, so if several events share the
				 // sample, the last one is attached.
				 if(p().drawEvents && events != null && events[tracks.indexOf(track)] != null) {
					 for (ChartObject co : events[tracks.indexOf(track)]) {
						 try {
							 if(co.getSample() == dtl.getSample())
								 pto.event = (WellEvent) co.getO();
						 } catch (SBException sbe) {
							 sbe.printStackTrace();
						 }
					 }
				 }
				 return pto;
			 }
			 else if(track != null) {
				// No analysis at y but x is over a track: the track itself is returned, and
				// getTooltip shows its name and ages.
				return track;
			 }
		 }
		return null;
	 }

	/**
	 * Draw this taxon occurrence panel.
	 * @param g     The graphics context.
	 * @param x     Top left x coordinate of panel.
	 * @param y     Top of the block
	 * @param cp   the chart device context
	 * @param bp   the block device context
	 * @param mode  chart mode
	 * @return The new x position.
	 */
@Override
 synchronized float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp,
						 Chart.Mode mode, int firstSample, int lastSample, Integer iKey, HashSet<CorrelationPoint> eventLines, List<String> overplotStackSubHeaders, float headerKeyHeight) {
	 
	 // True for the whole block, or for the sub-block whose minimum depth lies within 0.01 of the
	 // block's top depth; only that block carries the panel headers.
	 boolean firstOrOnly = bp == getBlock().getProp() || Math.abs(bp.getMin() - getBlock().getTopDepth()) < 0.01;

	 // Skips drawing when the panel's rectangle is off screen, still returning the advanced x.
	 // Continuation blocks are tested from their own scaled top depth. When the key is visible
	 // drawing goes ahead anyway, because drawing also registers key entries.
	 if (!g.isVisible(x, firstOrOnly ? y : getBlock().scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax()) + y + getBlock().getPanelHeaderHeight(cp, mode), getWidth(bp), bp.getHeight() + (bp == getBlock().getProp() ? getPanelHeaderHeight(cp, mode)  : 0))
			 && !cp.keyIsVisible()) {
		 return x + getWidth(bp);
	 }
	 float xpos = x;
	 
	 float lineTop, lineBase;
	 // The depth grid is not repeated by overplot panels.
	 if(p().grid && !isOverplot())
		 drawGrid(g, xpos, y, cp, bp, mode);
	 xpos = x;
	 boolean firstOrOnlyBlock = getBlock().getProp() == bp || Math.abs(getBlock().getTopDepth() - bp.getMin()) < 0.01;

	 // lineTop and lineBase bound each track's vertical axis or separator line: just under the
	 // header on the first block, otherwise shifted down by the sub-block's scaled top depth.
	 if(firstOrOnlyBlock) {
		 lineTop = y + getPanelHeaderHeight(cp, mode);
	 }
	 else {
		 lineTop = Math.min(getBlock().scaleDepth(bp.getMin()), getBlock().scaleDepth(bp.getMax())) + y + getPanelHeaderHeight(cp, mode);
	 }
	 lineBase = lineTop + bp.getHeight();

	 // register the semi-quantitative abundance schemes with the key, using the common track colour if there is one
	 if(cp.key != null && cp.keyIsVisible() && cp.key.abnSchemes && !semiQuantSuites.isEmpty()) {
		 Color c = null;
		 colourSearch:
		 for(Color arr[]:colours) {
			 for(Color current : arr) {
				 if(current == null) current = p().colour;
				 
				 if(c == null)
					 c = current;
				 else if(!current.equals(c)) {
					 c = null;
					 break colourSearch;
				 }
			 }
		 }
		 for(Integer abnSchID : semiQuantSuites.keySet()) {
			 // A scheme ID not found in the database is added to the key as null.
			 cp.getKeyData().putAbnScheme(getBlock().getDb().getAbundanceSchemeService().findAbundanceScheme(abnSchID).orElse(null), c);
		 }
	 }

	 if(cp.key != null && cp.key.categories) {
		 Category cat = getFilterCat();
		 if(cat != null) {
			 cp.getKeyData().putCategory(cat);
		 }
	 }

	 g.setStroke(0.1f);
	 float fontSize = cp.getFontSize();
	 g.setFont(cp.font, Font.PLAIN, fontSize);

	 // Tracks come first because they set maxDrawnTitleHeight, which the caption drawn next needs
	 // to size itself.
	 xpos = drawTracks(g, cp, fontSize, iKey, firstOrOnlyBlock, mode, y, xpos, firstSample, lastSample, lineTop, lineBase,
			 bp, eventLines, overplotStackSubHeaders, headerKeyHeight);
		
		// The inner caption is drawn only on the first block, in header modes, when the converted
		// caption is not empty, the panel has width and the parent holds more than one panel.
		// Otherwise an empty rectangle marks where sub-headers start.
		Rectangle2D.Float captionArea =
			 (!(getCaption()==null || StringUtils.isEmpty(parent.convertCaption(getCaption(), cp)) || !parent.isFirstOrOnlyBlock(bp) || parent.getNumPanels() == 1 || getWidth(bp) == 0 || mode == Chart.Mode.NO_HEADER))
			 ? drawInnerCaptionInternal(g, x, y + cp.panelCaptionHeight, cp, bp, firstOrOnlyBlock, mode, overplotStackSubHeaders,
					 headerKeyHeight)
			 : new Rectangle2D.Float(x, y + cp.panelCaptionHeight + headerKeyHeight, 0, 0);
	 
	 
	 // Sub-headers begin directly under the caption area's bottom edge.
	 drawSubHeaders(firstOrOnlyBlock, mode, bp, captionArea.y + captionArea.height, cp, fontSize, overplotStackSubHeaders, g, x);
	 
	 // Image drawing failures are printed and swallowed so the track result is still returned; a
	 // drawn image column adds imageWidth to x.
	 try {
		 if(p().showImages && images != null && !images.isEmpty()) {
			 drawImagesPanel(g, y, xpos, bp, cp, mode);
			 xpos += p().imageWidth;
		 }
	 } catch(Exception e) {
		 e.printStackTrace();
	 }

	 return xpos;
 }

    /**
     * Draws every track side by side and returns x after the last one. For each track it paints
     * the header, marker highlights, the axis or separator line, scale ticks, the range bar, the
     * plot chosen by plot_style, events and key entries, then advances xpos by the track width and
     * nTrack by one.
     */
    private float drawTracks(final SBGraphics g, final ChartProperties cp, final float fontSize, Integer iKey, final boolean firstOrOnlyBlock, final Mode mode, final float y,
            float xpos, final int firstSample, final int lastSample, final float lineTop, final float lineBase, final BlockProperties bp, final HashSet<CorrelationPoint> eventLines,
            final List<String> overplotStackSubHeaders, final float headerKeyHeight)
    {
        synchronized (tracks) {
            g.setFont(cp.font, Font.PLAIN, fontSize);

            int nTrack = 0;

            float keyWidth=0;float catWidth=0;
            // Species and genus tracks can carry an alphabetic key number and a category prefix.
            // keyWidth fits the largest number drawn: iKey 3 with 10 tracks measures '  12'.
            if (p().group==Group.SPEC || p().group==Group.GENUS) {
                if (parent.alphabeticKey()){
                    if(iKey!=null)
                        keyWidth = g.stringWidth("  "+(iKey+tracks.size()-1));
                }
                if(p().hdr_cat) {
                    // catWidth is the widest first word among the track names, the word drawn as
                    // category.
                    for (TaxonTrack track : tracks) {
                        catWidth = Math.max(g.stringWidth(track.getToken(0) + "  "), catWidth);
                    }
                }
            }
            boolean plotIkey=p().group==Group.SPEC||p().group==Group.GENUS;
            Map<AttributedCharacterIterator.Attribute, Object> atts = SBPanel.getAttributes(g);
            int trackNo = 0;
            // Starts from the height of a short vertical text; drawTrackHeader raises it for each
            // title that fits.
            maxDrawnTitleHeight = g.getTextMeasurer().calculateTextHeight("*10",
                    new TextSettings(HorizontalAlignment.Centre, VerticalAlignment.Middle, TextDirection.Vertical, SBFont.buildFontFromGraphics(g, fontSize)));
            if(p().hdr_cat)
                maxDrawnTitleHeight+=catWidth;
            for (final PanelTaxon.TaxonTrack track : tracks) {
                // Track headers
                g.setColor(cp.foreground);
                g.setFontSize(cp.getFontSize());
                // Headers are skipped for an overplot whose data match the underlying panel, whose
                // tracks already show them, and outside the first block or in no-header mode. The
                // key number advances once per header drawn, and a database error loses only that
                // track's header.
                if ((!isOverplot()||!parent.overplotDataMatches(this)) && firstOrOnlyBlock && mode != NO_HEADER) try {
                    drawTrackHeader(g, cp, y, xpos, track, nTrack, atts,plotIkey?iKey:null,keyWidth,catWidth,bp,overplotStackSubHeaders,headerKeyHeight);
                    if (plotIkey&&iKey!=null) iKey++;
                } catch (SQLException sql) {
                    System.out.println("Error drawing panel taxon header for track " + track.name);
                    sql.printStackTrace();
                }

                // Highlighted markers
                if (p().highlightMarkers && markerData != null
                        && p().track_style == Track.SINGLE)
                    drawMarkerHighlighting(firstSample, lastSample, y, cp, mode, g, xpos, track,
                            nTrack);

                // Process track type
                if (p().justify == Justify.CENTRE) {
                    if (p().plot_style != NUMBERS && !p().abn_style.setSemiQuant())
                        g.drawLine(xpos + track.width / 2, lineTop, xpos + track.width / 2,
                                lineBase);
                    else if (p().grid && trackNo > 0 && Math.abs(IEEEremainder(trackNo, 5)) < 1E-3) {
                        // Dashed grid line every fifth track
                        g.setDashStroke(0.1f, 1.7f);
                        g.setColor(Color.LIGHT_GRAY);
                        g.drawLine(xpos, lineTop, xpos, lineBase);
                        g.setColor(cp.foreground);
                        g.setStroke(0.1f);
                    }

                    trackNo++;
                } else
                    g.drawLine(xpos + track.width, lineTop, xpos + track.width, lineBase);

                // Scale ticks, offset by the block's scale depth on continuation blocks
                drawScaleTicks(g, bp, cp, xpos, y + getPanelHeaderHeight(cp, mode) + ((firstOrOnlyBlock) ? 0f : getBlock().scaleDepth(bp.getNormal()?bp.getMin():bp.getMax())), track.width);

                if (p().stratRange && p().track_style == Track.SINGLE)
                    drawStratigraphicRange(g, bp, xpos, y + getPanelHeaderHeight(cp, mode), nTrack, track.width, firstSample, lastSample);

                g.setFontSize(cp.getFontSizeTiny());

                // When the first and last sample are equal, no sample is in range and nothing is
                // plotted.
                if (firstSample != lastSample)
                    // Fill abundance patterns. these can be either histograms
                    // or a variety of sawtooth-based graphics
                    switch (p().plot_style) {
                        case HIST:
                            drawHistograms(g, cp, y + getPanelHeaderHeight(cp, mode), xpos, nTrack, track.width,
                                    firstSample, lastSample);
                            break;
                        // Sawtooth and stick-and-dot fill polygons first; the optional enhanced
                        // pass then outlines values multiplied by sawtoothEnhancement over the
                        // fill.
                        case STICKNDOT:
                        case SAWTOOTH:
                            drawSawtooth(g, cp, y + getPanelHeaderHeight(cp, mode), xpos, nTrack,
                                    track.width, firstSample, lastSample,true);
                            if(p().sawtoothEnhanced)
                                drawSawtooth(g, cp, y + getPanelHeaderHeight(cp, mode), xpos,
                                        nTrack, track.width, firstSample, lastSample, false);
                            break;
                        // Curve style draws only the outline pass.
                        case CURVE:
                            drawSawtooth(g, cp, y + getPanelHeaderHeight(cp, mode), xpos, nTrack,
                                    track.width, firstSample, lastSample, false);
                            break;
                        case NUMBERS:
                            drawLabels(g, cp, xpos, y + getPanelHeaderHeight(cp, mode), nTrack,
                                    track.width, firstSample, lastSample);
                            break;
                        default:
                            assert false;
                }

                // Event icons and lines
                if (p().drawEvents && events != null && p().justify != Justify.CENTRE)
                    drawEvents(g, xpos, y + getPanelHeaderHeight(cp, mode), nTrack, track.width, cp, bp, eventLines);
                // Registers key entries: for a single track its own TxGroup or its category, for a
                // multi track all groups of the filter, or each curve's category.
                if(cp.key!=null&&cp.keyIsVisible()) {
                    switch(p().track_style) {
                        case SINGLE:
                            if(cp.key.txGroups&&track.object instanceof TxGroup) {
                                cp.getKeyData().putTxGroup((TxGroup) track.object);
                            }
                            if (cp.key.categories && p().group == Group.CAT) {
                                // The category is looked up by the track name, which for category
                                // panels is the category mnemonic.
                                Category cat = getBlock().getDb().getCategoryService().findCategory(track.name).get();
                                if (cat != null)
                                    cp.getKeyData().putCategory(cat);
                            }
                            break;
                        case MULTI:
                            if(cp.key.txGroups && p().group == Group.GROUP) {
                                try {
                                for(TxGroup tx:getTxGroups())
                                    cp.getKeyData().putTxGroup(tx);
                                } catch (SQLException sql) {
                                    sql.printStackTrace();
                                }
                            }
                            if (cp.key.categories && p().group == Group.CAT)
                                for(String curve:track.curveNames)
                                    cp.getKeyData().putCategory(getBlock().getDb().getCategoryService().findCategory(curve).get());
                            break;
                    }
                }

                xpos += track.width;
                nTrack++;
            }
        }

        return xpos;
    }

    /**
     * Writes the sub-header lines under the caption, one font size apart: data inclusion,
     * abundance, sub-groups, highlight group and the weight or split note. Each line drawn is
     * added to overplotStackSubHeaders so later overplot panels skip lines already shown;
     * countSubHeaders applies the same tests so the reserved height matches.
     */
    private void drawSubHeaders(final boolean firstOrOnlyBlock, final Mode mode,
            final BlockProperties bp, final float yStart, final ChartProperties cp,
            final float fontSize, final List<String> overplotStackSubHeaders, final SBGraphics g,
            final float x) {
        float headerYStart = yStart;
        // An overplot starts below the lines that earlier panels stacked.
        if(isOverplot()&&!overplotStackSubHeaders.isEmpty())
            headerYStart+=fontSize*overplotStackSubHeaders.size();//previous overplot headers heights
        if (!firstOrOnlyBlock || mode == NO_HEADER || parent.getnSamples() <= 0 || !p().hdr_key || getWidth(bp)<=0f)
            return;

        //spacing between headers after each header is drawn
        float hdrtextpos = headerYStart + fontSize;
        g.setFont(cp.font,Font.PLAIN,fontSize);

        // Key
        g.setColor(cp.foreground);
        if(!isOverplot()) {
            String dataInclusion = getDataInclusionDescriptor();//null when there is no text to show
            if (dataInclusion != null) {
                drawSubHeader(g, x, hdrtextpos, bp, cp, dataInclusion);
                hdrtextpos += fontSize;
                overplotStackSubHeaders.add(dataInclusion);
            }
        }
        String abnHdr=getAbnHeader(g);
        // An overplot leaves out an abundance line identical to one already stacked.
        if(!abnHdr.isEmpty()&&(!isOverplot()||!overplotStackSubHeaders.contains(abnHdr))) {
            drawSubHeader(g,x,hdrtextpos,bp,cp,abnHdr);
            hdrtextpos+=fontSize;
            overplotStackSubHeaders.add(abnHdr);
        }

        //Subgroup
        try {
            if (p().subgroup != SubGroup.NONE) {
                drawSubGroupHeader(g, x, hdrtextpos, cp, bp);
                hdrtextpos += fontSize;
                // The sub-group line is recorded under the panel's toString rather than its text.
                overplotStackSubHeaders.add(toString());
            }
        } catch (Exception e) {
            // A failing sub-group header still uses up its line, so later lines keep their places.
            e.printStackTrace();
            hdrtextpos += fontSize;
        }
        if(p().highlightGroup!=null&&p().group==Group.SPEC) {
            g.setColor(p().highlightColour);
            String hString="Highlighted: "+p().highlightGroup.toString();
            if (!isOverplot() || !overplotStackSubHeaders.contains(hString)) {
                drawSubHeader(g, x, hdrtextpos, bp, cp, hString);
                g.setColor(cp.foreground);
                hdrtextpos += fontSize;
                overplotStackSubHeaders.add(hString);
            }
        }
        // Weight normalisation and splits
        String weightSplitString="";
        // Weight normalisation is noted only for counted data: not for semi-quantitative styles,
        // richness or diversity.
        if (p().normaliseWeight && !p().abn_style.setSemiQuant()
                && (p().calc_style != PanelTaxonProperties.Calc.RICHNESS)
                && !p().calc_style.isDiversity)
            weightSplitString+="Per "+SB.round(p().normalWeight, 0) + "g";

        // Both notes share one line, joined by '; '.
        if (p().useSplits && !p().abn_style.setSemiQuant()) {
            if(!weightSplitString.isEmpty())
                weightSplitString+="; ";
            weightSplitString+="Split factors applied";

        }
     
        if(!weightSplitString.isEmpty()&&(!isOverplot()||!overplotStackSubHeaders.contains(weightSplitString))) {
            drawSubHeader(g,x,hdrtextpos,bp,cp,weightSplitString);
            overplotStackSubHeaders.add(weightSplitString);
        }
    }
    // Height of the sub-header lines plus half a line of padding
    private float calcSubHeadersHeight(final boolean firstOrOnlyBlock, final Mode mode,
            final BlockProperties bp, final List<String> overplotStackSubHeaders, final SBGraphics g,
            final float fontSize) {

        // One font size per line plus half a line; three lines at font size 2 give 3 * 2 + 1 = 7.
        int count=countSubHeaders(firstOrOnlyBlock,mode,bp,overplotStackSubHeaders,g);
        float subHeaderHeight=count*fontSize+0.5f * fontSize;
        return subHeaderHeight;
    }
    /**
     * Counts the lines drawSubHeaders would write, using the same early return and the same tests,
     * so header space can be reserved before anything is drawn.
     */
    private int countSubHeaders(final boolean firstOrOnlyBlock, final Mode mode, final BlockProperties bp, final List<String> overplotStackSubHeaders, final SBGraphics g) {
        int count=0;
        if (!firstOrOnlyBlock || mode == NO_HEADER || parent.getnSamples() <= 0 || !p().hdr_key
                || getWidth(bp)<=0)
            return count;
        // Key
        if(!isOverplot()) {
            String dataInclusion = getDataInclusionDescriptor();//null when there is no text to show
            if (dataInclusion != null) {
               count++;
            }
        }
        String abnHdr=getAbnHeader(g);
        if(!abnHdr.isEmpty()&&(!isOverplot()||!overplotStackSubHeaders.contains(abnHdr))) {
            count++;
        }

        //Subgroup
        if (p().subgroup != SubGroup.NONE) {
            count++;

        }
        if(p().highlightGroup!=null&&p().group==Group.SPEC) {
            count++;
        }
        // Weight normalisation and splits
       String weightSplitString="";
        if (p().normaliseWeight && !p().abn_style.setSemiQuant()
                && (p().calc_style != Calc.RICHNESS)
                && !p().calc_style.isDiversity)
            weightSplitString+="Per "+SB.round(p().normalWeight, 0) + "g";

        if (p().useSplits && !p().abn_style.setSemiQuant()) {
            if(!weightSplitString.isEmpty())
                weightSplitString+="; ";
            weightSplitString+="Split factors applied";

        }

        if(!weightSplitString.isEmpty()&&(!isOverplot()||!overplotStackSubHeaders.contains(weightSplitString))) {
           count++;
        }
        return count;
    }

    // Draws the header text; if it does not fit, the text goes into the key and a reference is drawn instead
    private void drawSubHeader(SBGraphics g, float x, float yPos, BlockProperties bp, ChartProperties cp, String headerText) {
        // drawString returns false when the text does not fit the panel width on one line. The
        // text then goes into the chart key and a '*' reference is drawn instead, numbered only
        // when the key is visible.
        if(!g.drawString(headerText,x+1,yPos,getWidth(bp),1,false)){
            int key=cp.getKeyData().putText(headerText);
            g.drawString("*"+(cp.keyIsVisible()?key:""),x+1,yPos);
        }
    }

    /**
     * Draws the caption in bold panel font and returns its area widened by a one-unit border,
     * which draw uses to place the sub-headers.
     */
    Rectangle2D.Float drawInnerCaptionInternal(SBGraphics g, float x, float y, ChartProperties cp,
            BlockProperties bp, boolean firstOrOnlyBlock, Mode mode,
            List<String> overplotStackSubHeaders, float headerKeyHeight) {

        // Determine caption text
        String caption = getCaption();
        caption = parent.convertCaption(caption, cp);

        // Determine base font and font sizes
        float fontSize = cp.getFontSizePanel();
        g.setFont(cp.font, Font.BOLD, fontSize);

        //calculate the height of the area below the header and above the first block track info is drawn in
        float panelSubHeaderHeight = getBlock().getHeaderHeight(cp) - cp.panelCaptionHeight;
        // Sub-header height is measured as for the first block in normal mode, whatever block and
        // mode are being drawn.
        float subHeadersHeight=calcSubHeadersHeight(true,Mode.NORMAL,bp,overplotStackSubHeaders,g,cp.getFontSize());

        float minCaptionHeight = getMinInnerCaptionHeight(g, cp);
        // Room left for the caption: header height below the caption line, less the tallest track
        // title, the sub-headers and the header key, but never less than one caption line.
        float maxCaptionHeight=panelSubHeaderHeight-maxDrawnTitleHeight-subHeadersHeight-headerKeyHeight;
        if(maxCaptionHeight<minCaptionHeight)
            maxCaptionHeight=minCaptionHeight;
        // Text alignment
        TextLayoutPreferences prefs =
                new TextLayoutPreferences()
                .setHorizontalAlignment(HorizontalAlignment.Centre)
                .setTextDirection(TextDirection.Horizontal)
                .setVerticalAlignment(VerticalAlignment.Top)
                .truncateText()
                .wrapText()
                .setFont(SBFont.buildFontFromGraphics(g, fontSize));

        // Use horizontal text if there is enough room.
        Rectangle2D.Float box = new Rectangle2D.Float(x, y+headerKeyHeight, getWidth(bp), minCaptionHeight + 0.01f);
        box = RectUtils.makeSmallerRect(box, 1f);
        // First try a single line of horizontal text across the panel width.
        boolean willFit = g.willStringFitWithinBox(caption, box, prefs);
        float lineHeight=g.getTextMeasurer().calculateHorizontalLineHeight(prefs.getFont());
        // Otherwise use all the room. Boxes narrower than 3.5 line heights switch to vertical
        // text: a width of 6 with line height 2 is under 7 and goes vertical.
        if (!willFit) {
            // Use the full available height; switch to vertical text if the box is narrower than about 3.5 lines.
            box = new Rectangle2D.Float(x, y+ headerKeyHeight, getWidth(bp), maxCaptionHeight);
            box = RectUtils.makeSmallerRect(box, 1f);
            if (box.width < lineHeight*3.5){
                prefs.setTextDirection(TextDirection.Vertical);
            }
        }

        Rectangle2D.Float drawnArea = g.drawStringWithinBox(caption, box, prefs);
        // The underline runs the full panel width at the bottom of the bordered area.
        drawnArea = RectUtils.getRectWithBorder(drawnArea, 1f);

        // Draw line under inner caption
        g.drawLine(x, drawnArea.y + drawnArea.height, x + getWidth(bp), drawnArea.y + drawnArea.height);
        return drawnArea;
    }

    /**
     * One line of panel-font text plus 2 units.
     */
    private float getMinInnerCaptionHeight(SBGraphics g, ChartProperties cp) {
        final SBFont f = SBFont.buildFontFromGraphics(g, cp.getFontSizePanel());
        return g.calculateLineHeight(f) + 2;
    }

    /**
     * Returns false without drawing; this panel draws its caption from draw, through
     * drawInnerCaptionInternal.
     */
    @Override
    boolean drawInnerCaption(SBGraphics g, float x, float y, ChartProperties cp,
            BlockProperties bp) {
        return false;
    }

    private void drawMarkerHighlighting(final int firstSample, final int lastSample, final float y, final ChartProperties cp, final Mode mode,
            final SBGraphics g, float xpos, final PanelTaxon.TaxonTrack track, int trackNum) {
        // Paints a pale yellow band, hist_height tall and centred on each marked sample, across
        // the track, then restores the previous colour.
        for (int i = firstSample; i < lastSample; i++)
            if (markerData[i][trackNum]) {//this highlights markers true in data
                float sampleY = y + getPanelHeaderHeight(cp,mode) + parent.getSamplePosition(i);
                Color old = g.getColor();
                g.setColor(new Color(255, 255, 100));
                g.fillRect(xpos, sampleY - 0.5F * p().hist_height, track.width, p().hist_height);
                g.setColor(old);
            }

    }

    /**
     * Builds the abundance sub-header; total panels get none. Semi-quantitative styles list their
     * schemes; counted styles describe the scale, choosing a shorter text when the long one is
     * wider than the panel.
     */
    private String getAbnHeader(SBGraphics g) {
        String hdr="";
        if(p().group== Group.TOTAL)
            return hdr;
        if(p().abn_style.setSemiQuant()){
            hdr+=p().abn_style;
            // With several schemes, each scheme name is followed by its analysis headers in
            // parentheses; with one, only the scheme name is shown. A scheme not found shows as an
            // empty name.
            if(!semiQuantSuites.isEmpty()) {
                hdr += " [";
                if (semiQuantSuites.size() > 1) {
                    hdr += StringUtils.join( semiQuantSuites.entrySet ().stream().map (
                        e -> getBlock().getDb().getAbundanceSchemeService().findAbundanceScheme (e.getKey ()).map (Object::toString).orElse ("") + " ("
                        + StringUtils.join (e.getValue (), ", ") + ")")
                        .toList( ), ", ");
                } else {
                    hdr += semiQuantSuites.entrySet().stream().findFirst().map(e ->
                        getBlock().getDb().getAbundanceSchemeService().findAbundanceScheme(e.getKey()).map(AbundanceScheme::toString).orElse("")).orElse("");
                }
                hdr+="]";
            }
        }else switch (p().calc_style) {
            case ABS:
                // Abbreviate to specified maximum integer if insufficient
                // space
                final float tickInt = p().maxWidth / p().getCutoff(true);
                // Width per count is multiplied by ten until it reaches 1, and the tick label by
                // the same factor: maxWidth 20 and cutoff 200 give 0.1, then 1, with one tick per
                // 10 counts.
                int tickNo = 1;
                for (float f = tickInt; f < 1; f *= 10, tickNo *= 10);

                final String abnHdrLong =
                    p().abn_style + " abundance (" + String.format("%.0f", p().getCutoff(false)) + " = "
                        + String.format("%.0f", p().maxWidth) + "mm, scale tick = " + tickNo + " counts)";
                // Long text if it fits, else the short one if that fits, else the long one anyway;
                // drawSubHeader then moves text that does not fit into the key.
                if (g.stringWidth(abnHdrLong) > getWidth(parent.getBlock().getProp())) {
                    final String abnHdrShort =
                        p().abn_style + " abundance (" + String.format("%.0f", p().getCutoff(false)) + " = "
                            + String.format("%.0f", p().maxWidth) + "mm)";
                    if (g.stringWidth(abnHdrShort) > getWidth(parent.getBlock().getProp()))
                        hdr += (abnHdrLong);
                    else hdr += (abnHdrShort);
                } else hdr += (abnHdrLong);
                break;
            case ABSLOG:
                final String abnHdrLong2 =
                    "natural log abundance (" + String.format("%.0f", p().getCutoff(false)) + " = "
                        + String.format("%.0f", p().maxWidth) + "mm, scale tick = 1,2...10,20 etc.)";

                if (g.stringWidth(abnHdrLong2) > getWidth(parent.getBlock().getProp())) {
                    final String abnHdrShort =
                             "ln(x) abundance (" + String.format("%.0f", p().getCutoff(false)) + " = "
                            + String.format("%.0f", p().maxWidth) + "mm)";
                    if (g.stringWidth(abnHdrShort) > getWidth(parent.getBlock().getProp()))
                        hdr+=(abnHdrLong2);
                    else hdr+=(abnHdrShort);
                } else hdr+=(abnHdrLong2);
                break;
            case RELATIVE:
                hdr+=(p().abn_style + " abundance, % panel");
                break;
            case RELATIVE_OUTER:
                hdr+=(p().abn_style + " abundance, % " + parent.getDataDescriptor());
                break;
            case RELATIVE_GROUP_SET:
                hdr+=(p().abn_style + " abundance, % " + (p().relativeGroupSet != null ? p().relativeGroupSet : "UNKNOWN"));
                break;
            case RICHNESS:
                hdr+=("species richness");
                break;
            case SHANNON:
                hdr+=("Shannon diversity");
                break;
            case FISHER:
                hdr+=("Fisher's alpha diversity");
                break;
            case COSINETHETA:
                hdr+=("Cosine theta similarity");
                break;
        }
        return hdr;
    }

    /**
     * Joins species-type names as 'A', 'A and B' or 'A, B and C': the first name has no separator,
     * the last is preceded by ' and ', the others by ', '. A runtime error, including a type ID
     * not found, prints the trace and yields an empty string.
     */
    private String getSubTypeHeader(){
        if(p().subTypes!=null)
            try {
                String specType="";
                int i=0;
                for(Iterator<Integer> it=p().subTypes.iterator();it.hasNext();){
                    Integer specTypeID=it.next();

                    if(i==0)specType=""+specType; else if(i==(p().subTypes.size()-1))specType+=" and "; else specType+=", ";
                    specType+=parent.getDb().getSpeciesTypeService().getSpeciesType(specTypeID).get().toString();
                    i++;
                }
                return specType;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        return "";
    }

    /*--------------------------------------------------------------------------------
      -- Data inclusion
      ------------------------------------------------------------------------------*/

    String getDataInclusionDescriptor() {
        // Describes which occurrences were included. Each inclusion flag has three states: true
        // lists it under 'only', false under 'excluded', null leaves it out. Rw true, Cv false and
        // a threshold of 3 give '(Rw only; Cv excluded; Min count = 3)'; with nothing to say the
        // result is null.
        String hdr = "";

        if (p().includeCv != null || p().includeQ != null || p().includeRw != null || p().includeTr != null || p().subTypes != null || p().exclGroup != null || p().includeCn != null) {
            // qual and s are parallel arrays: each flag's label sits at the same index.
            Boolean[] qual = {p().includeRw, p().includeQ, p().includeCv, p().includeTr, p().includeCn};
            String[] s = {"Rw", "?", "Cv", "Tr", "Cn"};
            String inclusion = "";
            for (int i = 0; i < qual.length; i++) {
                if (Objects.equals(qual[i], true)) {
                    inclusion += (inclusion.isEmpty() ? "" : ", ") + s[i];
                }
            }
            if (!inclusion.isEmpty()) {
                hdr += inclusion + " only";
            }

            String exclusion = "";
            for (int i = 0; i < qual.length; i++) {
                if (Objects.equals(qual[i], false)) {
                    exclusion += (exclusion.isEmpty() ? "" : ", ") + s[i];
                }
            }
            // An excluded group is quoted by name after any excluded situations.
            if (p().exclGroup != null) {
                exclusion += (exclusion.isEmpty() ? "" : ", ") + '\'' + p().exclGroup.getName() + '\'';
            }
            if (!exclusion.isEmpty()) {
                hdr += (hdr.isEmpty() ? "" : "; ") + exclusion + " excluded";
            }

            if (p().subTypes != null) {
                hdr += (hdr.isEmpty() ? "" : ", ") + getSubTypeHeader();
            }
        }

        if (p().thresholdCount > 0) {
            if (!hdr.isEmpty()) hdr += "; ";
            hdr += "Min count = " + p().thresholdCount;
        }
        if (p().onlyIncludeTaxaLinkedToEvents) {
            if (!hdr.isEmpty()) hdr += "; ";
            hdr += "Only showing taxon linked to events";
        }

        if (!hdr.isEmpty())
            hdr = "(" + hdr + ")";
        else
            hdr = null;

        return hdr;
    }


    /*--------------------------------------------------------------------------------
      -- Header
      ------------------------------------------------------------------------------*/

    private void drawSubGroupHeader(SBGraphics g, float xpos, float ypos, ChartProperties cp, BlockProperties bp) throws SBException, SQLException {
        // Draws 'Sub-Groups:' followed by the subgroup names, each in its own derived colour; the
        // whole line goes into the key when it does not fit.
        String strg = "Sub-Groups: ";
        String subgroups[] = getSubgroups();

        // A sub-type split whose only entry is the no-sub-type name adds nothing, so no line is
        // drawn.
        if (subgroups.length == 1 && p().subgroup == PanelTaxonProperties.SubGroup.SUBTYPE && subgroups[0] == "<no sub-type>") {
            return;
        }

        final Color[] sgColours = new Color[subgroups.length];
        Color colour;
        // Groupings whose tracks have their own colours use the foreground as base; otherwise the
        // single suite colour or the default colour, as the plotted curves do.
        if (!p().group.hasColours()) {
            if (p().colourSuites) {
                colour = parent.getSingleSuiteColour();
                if (colour == null) colour = cp.foreground;
            } else {
                colour = getDefaultColour();
            }
        } else {
            colour = cp.foreground;
        }

        //Append all the sub-group headers together, with separators
        strg += StringUtils.join(subgroups, ", ");

        fillColourArray(colour, sgColours);

        // Attributed string allows mixing colours
        AttributedString attString = new AttributedString(strg);

        attString.addAttributes(SBPanel.getAttributes(g), 0, attString.getIterator().getEndIndex());
        for (int j = 0; j < subgroups.length; j++) {
            try {
                // Colours the first match of each name in the full string; a failure is printed
                // and that name keeps the base text colour.
                int begin = strg.indexOf(subgroups[j]);
                int end = begin + subgroups[j].length();
                attString.addAttribute(TextAttribute.FOREGROUND, sgColours[j], begin, end);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!g.drawString(attString, xpos + 1, ypos, getWidth(bp), false)) {
            int key = cp.getKeyData().putText(attString);
            g.drawString("*" + (cp.keyIsVisible() ? key : ""), xpos + 1, ypos);
        }

    }

    /**
     * The threshold is 68: a height of 80 gives 10, a height of 60 gives 8.5.
     */
    private float getAgeUnitSize(float availableHeight){
        // An eighth of the available height when there is enough room, else a fixed size
        if(availableHeight > 68){
            return availableHeight/8;
        }else
            return 8.5f;
    }

    /**
     * Draws one track's header. Multi tracks get a colour legend stacked upward from the header
     * bottom. Single tracks get a vertical name with optional key number and category, with boxes
     * for minimum age, maximum age and scheme units below. Text that does not fit goes into the
     * key as a '*' reference.
     */
    private void drawTrackHeader(SBGraphics g, ChartProperties cp, float y, float xpos, TaxonTrack track, int nTrack, Map<AttributedCharacterIterator.Attribute, Object> atts, Integer iKey, float keyWidth, float catWidth, BlockProperties bp, List<String> overplotStackSubHeaders, float headerKeyHeight) throws SQLException {
        float fontSize = cp.getFontSize();
        float textPos;

        g.setFontStyle(Font.PLAIN);
        g.setFontSize(cp.getFontSize());

        boolean trackNameDrawn = false;
        int leftIndent = 1;
        int baseIndent = 1;


        TextSettings settings = new TextSettings(HorizontalAlignment.Centre, VerticalAlignment.Bottom, TextDirection.Vertical, SBFont.buildFontFromGraphics(g,cp.getFontSize()));


        // Height of the track's name
        float trackNameHeight;
        if (track.attName != null) {
            trackNameHeight = g.getTextMeasurer().calculateTextHeight(track.attName, settings);
        } else {
            trackNameHeight = g.getTextMeasurer().calculateTextHeight(track.name, settings);
        }

        // Full title height is the name height plus category width, key width and one unit of
        // padding.
        float titleHeight = trackNameHeight;

        if (p().hdr_cat) titleHeight += catWidth;

        if (iKey != null) {
            titleHeight += keyWidth;
        }

        titleHeight += 1;

        // Vertical room for titles: header area below the caption line, less the header key and
        // sub-headers, and less one caption line when there is a caption.
        float panelSubHeaderHeight = getBlock().getHeaderHeight(cp) - cp.panelCaptionHeight;
        float subHeadingsHeight = calcSubHeadersHeight(true, Chart.Mode.NORMAL, bp, overplotStackSubHeaders, g, cp.getFontSize());
        float trackTitleTop = y + cp.panelCaptionHeight + headerKeyHeight + subHeadingsHeight;
        float maxTrackTitleHeight = panelSubHeaderHeight - headerKeyHeight - subHeadingsHeight;
        if (this.getCaption() != null) {
            trackTitleTop += getMinInnerCaptionHeight(g, cp);
            maxTrackTitleHeight -= getMinInnerCaptionHeight(g, cp);
        }

        float maxTrackNameHeight = maxTrackTitleHeight - 1;

        if (p().hdr_cat) maxTrackNameHeight -= catWidth;

        if (iKey != null) {
            maxTrackNameHeight -= keyWidth;
        }

        //Keep the longest name height of the biggest track header that can be drawn
        if (titleHeight < maxTrackTitleHeight && titleHeight > maxDrawnTitleHeight){
            // Only titles that fit raise maxDrawnTitleHeight, so an overlong name sent to the key
            // does not shrink the room left for the caption.
            maxDrawnTitleHeight = titleHeight;
        }

        if (p().track_style != PanelTaxonProperties.Track.SINGLE) {
            //// Legend in col //////////////////////

            float boxHeight = g.stringHeightSB();    // Not font height, to allow for longest ascenders & deepest descenders

            // The legend grows upward from one unit above the header's bottom edge.
            float ypos = y + parent.getBlock().getHeaderHeight(cp) - 1;
            float xpos1 = xpos + 1;

            // One fill colour per curve: derived from the single suite colour, or the track's own
            // colour row.
            Color[] fillColours = new Color[track.curveNames.length];
            if (p().colourSuites) {
                Color baseColour = parent.getSingleSuiteColour();
                if (baseColour == null) baseColour = cp.foreground;
                fillColourArray(baseColour, fillColours);
            } else {
                fillColours = colours[nTrack];
            }

            boolean hasSpace = true;        // Set to false when we run out of room to stack the next element : start adding to key
            int startKeyNo = 0;
            int endKeyNo = 0;

            // Curves are visited last to first, so the first curve ends up at the top of the
            // stack.
            for (int nCurve = (track.curveNames.length - 1); nCurve > -1; nCurve--) {

                // Don't draw the entry of an empty curve when empty tracks are cleared
                boolean drawKey = true;
                // When empty tracks are cleared, a curve is empty if its cumulative value in track
                // 0 never rises above the previous curve's; cumulative [2, 2] makes curve 1 empty.
                // Species multi tracks are exempt from this test.
                if (p().clearEmptyTracks && (p().group != PanelTaxonProperties.Group.SPEC || p().track_style != PanelTaxonProperties.Track.MULTI)) {

                    boolean empty = true;
                    for (int nSample = 0; nSample < parent.getnSamples(); nSample++) {
                        if ((nCurve == 0 && curveData[nSample][0][nCurve] > 0) || (nCurve > 0 && curveData[nSample][0][nCurve] > curveData[nSample][0][nCurve - 1])) {
                            empty = false;
                            break;
                        }
                    }
                    if (empty) drawKey = false;
                }

                if (drawKey) {
                    if (hasSpace) {
                        Color fillColour = fillColours[nCurve] == null ? getDefaultColour() : fillColours[nCurve];

                        g.fillRect(xpos1, ypos - boxHeight, boxHeight, boxHeight, fillColour);
                        g.drawString(track.curveNames[nCurve], xpos + boxHeight + 2, ypos, track.width - boxHeight - 2, 1, true);

                        // Each entry moves up one and a half lines; once the next box would come
                        // within four lines of the caption, later names go to the key.
                        ypos -= fontSize * 1.5;

                        // Check is there enough space for another box
                        if (ypos < y + cp.panelCaptionHeight + boxHeight + fontSize * 4.0) hasSpace=false;
                    } else {
                        // Not enough space : add to old-fashioned Key
                        endKeyNo = cp.getKeyData().putText(track.curveNames[nCurve]);
                        if (startKeyNo == 0) startKeyNo = endKeyNo;
                    }
                }
            }

            // One reference covers every name sent to the key: '*4 - 7' for a range, '*4' for one,
            // or just '*' when the key is hidden.
            if (startKeyNo > 0) {
                String keyString = "*";
                if (cp.key != null && cp.keyIsVisible()) {
                    keyString += startKeyNo + (endKeyNo > startKeyNo ? " - " + endKeyNo : "");
                }
                g.drawString(keyString, xpos + 2, ypos, track.width - 2, 1, true);
            }

        } else {

            /// Legend in row ////////////////////
            float ref = y + cp.panelCaptionHeight + (parent.alphabeticKey() ? cp.panelSubHeaderHeight / 2 : 0) + fontSize + 1.5f;
            // ref is the top of the age box area: under the caption line, half the sub-header
            // height lower with an alphabetic key, then one line plus 1.5 units.
            float refPlus = 0;
            try {
                // Each extra sub-header line pushes the boxes down by a line; refPlus records the
                // part that also shrinks the age box height.
                if (p().hdr_key) {
                    if (p().subgroup != PanelTaxonProperties.SubGroup.NONE && getSubgroups().length > 1) {
                        ref += (refPlus = fontSize + 1.5f);
                    }
                    if (getDataInclusionDescriptor() != null) {
                        ref += fontSize + 1.5f;
                    }
                }
                // An inner caption in a parent with several panels pushes the boxes down by the
                // caption height.
                if (getCaption() != null && parent.size() > 1 && !parent.alphabeticKey()) {
                    ref += (refPlus += parent.getInnerPanelCaptionHeight(cp));
                }
            } catch (Exception ee) {
            }

            // The composite standard and the header scheme each reserve two age-box heights.
            float ageSpace = 0;
            float ageUnit = getAgeUnitSize(cp.panelSubHeaderHeight);

            if(parent.alphabeticKey())
                ageUnit = ageUnit / 2;

            ageUnit = ageUnit - refPlus;

            if (p().cmpStd != null) {
                ageSpace = (ageSpace + ageUnit * 2);
            }
            if (p().hdrScheme != null) {
                ageSpace = (ageSpace + ageUnit * 2);
            }

            // textPos is the x of the vertical text baseline for the chosen justification.
            switch (p().justify) {
                case LEFT:
                    textPos = xpos + fontSize;
                    break;

                case CENTRE:
                    textPos = xpos + track.width / 2 + g.stringHeightSB() / 2;
                    break;

                case RIGHT:
                    textPos = xpos + track.width - (fontSize - g.stringHeightSB());
                    break;

                default:
                    textPos = xpos + fontSize;
            }

            // Overplot names are stepped one font size per overplot index, to the left for right
            // justification and to the right otherwise, so they do not print over the underlying
            // names.
            if (isOverplot()) {
                switch (p().justify) {
                    case LEFT:
                        textPos += parent.getOverplotOffset(this) * fontSize;
                        break;

                    case RIGHT:
                        textPos -= parent.getOverplotOffset(this) * fontSize;
                        break;

                    case CENTRE:
                    default:
                        textPos += parent.getOverplotOffset(this) * fontSize;
                        break;
                }

            }

            // Attributed names get the drawing font attributes, plus the highlight colour when the
            // track's taxon belongs to the highlight group.
            if (track.attName != null) {
                // AttributedString
                track.attName.addAttributes(atts, 0, track.attName.getIterator().getEndIndex());

                float basePos = y + parent.getBlock().getHeaderHeight(cp) - 1;
                boolean highlight = (p().highlightGroup != null && track.object instanceof Taxon && p().highlightGroup.isMember(((Taxon) track.object).getSpecID(), parent.p.getSynSchID()));
                if (highlight) {
                    g.setColor(p().highlightColour);
                    track.attName.addAttribute(TextAttribute.FOREGROUND, p().highlightColour);
                }

                if (iKey != null) {
                    g.drawStringVertical("" + iKey, textPos, basePos);
                    basePos -= keyWidth;
                }

                // Alpha codes replace the name when enabled and present; either is limited to the
                // room computed above and lifted by the category width.
                if (p().hdr_alphacodes && track.codeName != null && !track.codeName.isEmpty()) {
                    trackNameDrawn = g.drawStringVertical(track.codeName, textPos, basePos - (p().hdr_cat ? catWidth : 0), maxTrackNameHeight, false, false, false);
                } else {
                    g.setFontStyle(0);
                    trackNameDrawn = g.drawStringVertical(track.attName, textPos, basePos - (p().hdr_cat ? catWidth : 0), maxTrackNameHeight, false);
                    g.setFontStyle(0);
                }
                // If the name did not fit, the key receives the full name (built with the category
                // override when category prefixes are shown) and the header shows a '*' reference.
                if (!trackNameDrawn) {
                    if (p().hdr_cat) {
                        AttributedString aString = toAttString(track.object, true);
                        aString.addAttributes(atts, 0, aString.getIterator().getEndIndex());
                        int key = cp.getKeyData().putText(aString);
                        g.drawStringVertical("*" + (cp.keyIsVisible() ? key : ""), textPos, basePos);
                    } else {
                        int key = cp.getKeyData().putText(track.attName);
                        g.drawStringVertical("*" + (cp.keyIsVisible() ? key : ""), textPos, basePos);
                    }
                } else {
                    // When the name fitted, the category word is drawn at the base below it.
                    if (p().hdr_cat) {
                        g.setFontStyle(0);
                        g.drawStringVertical(track.getToken(0), textPos, basePos, basePos, false, false, true);
                    }
                }

                if (highlight) g.setColor(cp.foreground);
            } else {
                float basePos = y + parent.getBlock().getHeaderHeight(cp) - 1;
                if (iKey != null) {
                    g.drawStringVertical("" + iKey, textPos, basePos);
                    basePos -= keyWidth;
                }
                // Plain names stop above the age boxes when the track has age or unit data; a name
                // that does not fit is sent to the key.
                if (!g.drawStringVertical(track.name, textPos, basePos, basePos - ref - (track.hasHeaderData() ? ageSpace : 0), false, false, false)) {
                    int key = cp.getKeyData().putText(track.name);
                    g.drawStringVertical("*" + (cp.keyIsVisible() ? key : ""), textPos, basePos);
                }
            }

            g.setStroke(0.1f);

            g.setFontStyle(Font.PLAIN);

            // The maximum-age box ends at the bottom of the reserved age space; the minimum-age
            // box starts at ref.
            if (track.maxAge != null) {
                float tmpHeight = ageUnit;
                g.drawRect(xpos, ref + ageSpace - tmpHeight, track.width, ageUnit);
                g.drawStringVertical(SB.floatString(track.maxAge.doubleValue(), 1).trim(), textPos, ref + ageSpace, ageUnit, false, true, true);
            }
            if (track.minAge != null) {
                g.drawRect(xpos, ref, track.width, ageUnit);
                g.drawStringVertical(SB.floatString(track.minAge.doubleValue(), 1).trim(), textPos, ref + ageUnit, ageUnit, false, true, true);
            }

            // Exactly one unit present: one coloured band spanning three age units when an age is
            // missing, otherwise two, starting at ref when only the upper unit exists without a
            // minimum age.
            if ((track.unit2 != null ^ track.unit1 != null)) {
                float tmpHeight1 = (track.unit2 != null && track.minAge == null) ? 0 : ageUnit;
                float tmpHeight2 = (track.maxAge == null || track.minAge == null) ? ageUnit * 3 : ageUnit * 2;

                g.fillRect(xpos, ref + tmpHeight1, track.width, tmpHeight2, track.unit2 != null ? track.col2 : track.col1);
                g.drawStringVertical(track.unit2 != null ? track.unit2 : track.unit1, textPos, ref + ageSpace - ageUnit, ageUnit * 2, false, true, true);
            } else {
                // Both units or neither: the upper unit in the third slot, the lower in the
                // second, a dash between them and a frame around both.
                if (track.unit2 != null) {
                    g.setColor(track.col2);
                    g.fillRect(xpos, ref + ageUnit * 2, track.width, ageUnit);
                    g.setColor(cp.foreground);
                    g.drawStringVertical(track.unit2, textPos, ref + ageUnit * 3, ageUnit, false, true, true);
                }

                if (track.unit1 != null) {
                    g.setColor(track.col1);
                    g.fillRect(xpos, ref + ageUnit, track.width, ageUnit);
                    g.setColor(cp.foreground);
                    g.drawStringVertical(track.unit1, textPos, ref + ageUnit * 2, ageUnit, false, true, true);
                }

                if (track.unit2 != null && track.unit1 != null) {
                    g.drawStringVertical("-", textPos, (ref + (ageUnit * 2) + g.stringWidth("-") / 2), ageUnit, false, false, true);
                }

                if (track.unit2 != null || track.unit1 != null) {
                    g.drawRect(xpos, ref + ageUnit, track.width, ageUnit * 2);
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------
      -- Histograms
      ------------------------------------------------------------------------------*/

    private void drawHistograms(SBGraphics g, ChartProperties cp, float y, float xpos, int nTrack, float trackWidth, int firstSample, int lastSample) {
        // Draw histograms

        for (int nSample = firstSample; nSample < lastSample; nSample++) {
            // Curves are drawn last to first from the same start point. Cumulative values [3, 5]
            // paint a bar 5 wide in curve 1's colour, then a bar 3 wide in curve 0's colour over
            // it, leaving a stacked bar.
            for (int nCurve = (nCurves - 1); nCurve > -1; nCurve--) {
                float curveValue = curveData[nSample][nTrack][nCurve];
                if (curveValue > 0) {
                    float ypos;
                    float hHist = p().hist_height;
                    // With sample ranges on, the bar spans the sample's depth range whenever that
                    // is taller than the histogram height.
                    if (p().histHeightSampleRange) {
                        float positions[] = parent.getSamplePositionRange(nSample, cp, hHist);
                        ypos = y + positions[0];
                        float range = Math.abs(positions[0] - positions[1]);
                        if (range > 0 && range > hHist) {
                            hHist = range;
                        }
                    } else {
                        // Otherwise the bar is centred on the sample line.
                        ypos = y + parent.getSamplePosition(nSample) - hHist / 2;
                    }
                    boolean wasCutoff = false;
                    // Values above the cutoff by more than 0.0001 are clamped and drawn with an
                    // arrow instead of a plain bar.
                    if (curveValue > p().getCutoff(true) + .0001f) {
                        wasCutoff = true;
                        curveValue = p().getCutoff(true);
                    }
                    float barWidth = curveValue * p().horzScale;

                    // Tiny values still show as a visible trace 0.35 wide.
                    if (barWidth < 0.35f) barWidth = 0.35f;            // Show trace

                    // Colour comes from the sample row with colour suites, else from the track
                    // row; null falls back to the default.
                    Color c = p().colourSuites ? colours[nSample][nCurve] : colours[nTrack][nCurve];
                    if (c == null) c = getDefaultColour();

                    // Event colouring may lighten or whiten the bar; see getEventColour.
                    c = getEventColour(c, nTrack, nSample);

                    if (!wasCutoff) switch (p().justify) {
                        case LEFT:
                            g.fillRect(xpos, ypos, barWidth, hHist, c);
                            break;

                        case RIGHT:
                            g.fillRect(xpos + trackWidth - barWidth, ypos, barWidth, hHist, c);
                            break;

                        case CENTRE:
                            float centre = xpos + trackWidth / 2;
                            g.fillRect(centre - barWidth / 2, ypos, barWidth, hHist, c);
                            break;

                        default:
                            assert false;
                    }
                    else        // Add arrow to indicate > cutoff
                    {
                        // Cut-off bars are one unit shorter and gain a triangle twice the bar
                        // height whose tip sits at the clamped end; centre bars get tips on both
                        // sides, right bars on the left side.
                        barWidth--;
                        Rectangle r;

                        switch (p().justify) {
                            case LEFT:
                                r = g.createRect(xpos, ypos, barWidth, hHist);
                                break;

                            case RIGHT:
                                r = g.createRect(xpos + trackWidth - barWidth, ypos, barWidth, hHist);
                                break;

                            case CENTRE:
                                float centre = xpos + trackWidth / 2;
                                r = g.createRect(centre - barWidth / 2, ypos, barWidth, hHist);
                                break;

                            default:
                                assert false;
                                r = g.createRect(xpos, ypos, barWidth, hHist);            // Left as default
                        }

                        Area area = new Area(r);

                        g.setStroke(0.1f);
                        curveValue *= p().horzScale;
                        float mid = ypos + hHist / 2;

                        float xpoints[];
                        float ypoints[] = {mid - hHist, mid, mid + hHist};
                        switch (p().justify) {
                            case LEFT: {
                                xpoints = new float[]{xpos + curveValue - 1, xpos + curveValue, xpos + curveValue - 1};
                                area.add(g.pointsToArea(xpoints, ypoints, 3));
                                break;
                            }
                            case CENTRE: {
                                float arrowPos = xpos + curveValue + (trackWidth - barWidth - 1) * .5f;
                                xpoints = new float[]{arrowPos - 1, arrowPos, arrowPos - 1};
                                area.add(g.pointsToArea(xpoints, ypoints, 3));
                                break;
                            }
                        }

                        float arrowPos;
                        float[] xpointsRight;
                        switch (p().justify) {
                            case CENTRE: {
                                arrowPos = xpos + (trackWidth - barWidth - 1) * .5f;
                                xpointsRight = new float[]{arrowPos + 1, arrowPos, arrowPos + 1};
                                area.add(g.pointsToArea(xpointsRight, ypoints, 3));
                                break;
                            }
                            case RIGHT: {
                                arrowPos = xpos + (trackWidth - barWidth - 1);
                                xpointsRight = new float[]{arrowPos + 1, arrowPos, arrowPos + 1};
                                area.add(g.pointsToArea(xpointsRight, ypoints, 3));
                                break;
                            }
                        }

                        g.fillShape(area, c);
                        g.drawShape(area);
                    }
                }
            }
        }

        // Single-track histograms also get their labels.
        if (p().track_style == PanelTaxonProperties.Track.SINGLE) drawLabels(g, cp, xpos, y, nTrack, trackWidth, firstSample, lastSample);
    }

    /**
     * Only for composite-standard-event tracks sorted by age, with events loaded. If this well
     * picked the track's event, samples shallower than the pick are lightened by confidence
     * (probable 0.35, possible 0.5, other 0.2) and deeper ones keep the colour; if it was not
     * picked, every sample turns white. Other tracks keep c.
     */
    private Color getEventColour(Color c, int nTrack, int nSample) {
      if ((tracks.get(nTrack).object instanceof CompositeStandardEvent) &&
          (p().sortType == PanelTaxonProperties.Sort.SORTAGE) &&
          (events != null)) {
        boolean eventIsPicked = false;
        if (events[nTrack] != null) {
          CompositeStandardEvent cse = (CompositeStandardEvent) tracks.get(nTrack).object;
          // look for the event in the list that matches the column event
          for (ChartObject co : events[nTrack]) {
            WellEvent wellEvent = (WellEvent) co.getO();
            if ((wellEvent.getEvent() == cse.getEvent()) &&
                (wellEvent.getTypeObj() == cse.getType())) {
              eventIsPicked = true;
              // only lighten the colour for samples shallower than the event
              if (parent.plotSmpdtl[nSample].getSample().getDepth() <
                  wellEvent.getSample().getDepth()) {
                float factor;
                switch (wellEvent.getConfidence()) {
                case PROBABLE:
                  factor = 0.35f; break;
                case POSSIBLE:
                  factor = 0.5f; break;
                default:
                  factor = 0.2f;
                }
                c = ColourUtils.getLighterColour(c, factor);
              }
              break;
            }
          }
        }
        if (!eventIsPicked)
            return Color.WHITE;
      }
      return c;
    }

    /**
     * Draw a sawtooth diagram or fill a histogram
     *
     * @param g graphics context to draw with
     * @param cp chart properties
     * @param y the y position in units relative to sgc
     * @param xpos the x position in units relative to sgc
     * @param nTrack the track number
     * @param trackWidth this track's width
     * @param fill true to fill histogram, false to draw sawtooth
     */
  private void drawSawtooth(SBGraphics g, ChartProperties cp,
                            float y, float xpos, int nTrack, float trackWidth,
                            int firstSample, int lastSample, boolean fill) {
    // outline paths, one per curve, only when not filling
  GeneralPath[] gp = null;
  // Multiplier for the outline pass of sawtooth and stick-and-dot; fills and curve outlines use
  // the raw values.
  int enhance = 1;
 if (!fill) {
     // Outline pass: one path per curve, built from polygon outer edges and stroked once at the
     // end.
     gp = new GeneralPath[nCurves];
   if ((p().plot_style == PanelTaxonProperties.Plot.SAWTOOTH) ||
       (p().plot_style == PanelTaxonProperties.Plot.STICKNDOT))
     enhance = p().sawtoothEnhancement;
  }

    for (int nSample=firstSample; nSample<lastSample; nSample++) {
      float[] xp = new float[5];
      float[] yp = new float[5];
      float ypos = y + parent.getSamplePosition(nSample);
      // The first sample has no previous one, so it gets a horizontal line of its width, clamped
      // to maxWidth, and only in the fill pass.
      if (nSample == 0) { 		// draw line across for top sample
        if (curveData[nSample][nTrack].length > 0  &&
            curveData[nSample][nTrack][0] > 0) {
          float width = curveData[nSample][nTrack][0] * p().horzScale;
          if (width > p().maxWidth)
            width = p().maxWidth;
          if (fill) {
            switch (p().justify) {
              case LEFT:      g.drawLine(xpos, ypos, xpos + width, ypos);
                              break;
              case CENTRE:    g.drawLine(xpos + trackWidth/2 - width/2, ypos,
                                         xpos + trackWidth/2 + width/2, ypos);
                              break;
              case RIGHT:     g.drawLine(xpos + trackWidth, ypos,
                                         xpos + trackWidth - width, ypos);
                              break;
            }
          }
        }
      } else {             // draw polygons for bottom of sample nSample - 1
                           // and top of sample nSample

        // get ypos for top
        float yposTop = y + parent.getSamplePosition(nSample-1);
        // Set when the gap between samples is split into two wedges.
        boolean secondPolygon = false;

        // set up arrays of total0 for nSample - 1, and total1 for nSample
        float[] total0 = new float[nCurves];
        float[] total1 = new float[nCurves];
        // Previous and current cumulative values per curve, scaled by the enhancement.
        for (int i=0; i<nCurves; i++) {
          total0[i] = curveData[nSample - 1][nTrack][i] * enhance;
          total1[i] = curveData[nSample][nTrack][i] * enhance;
        }

        // sawtooth fill cut-off
        float yposTop2 = 0, ypos2 = 0;
        // A gap taller than sawtoothCutoff is bridged by two wedges, each half the cutoff tall:
        // one rising into the current sample and one tapering below the previous. Samples at 10
        // and 30 with cutoff 8 give wedges over 26 to 30 and 10 to 14.
        if (ypos - yposTop > p().sawtoothCutoff) {
		  yposTop = ypos - p().sawtoothCutoff/2;
          yposTop2 = y + parent.getSamplePosition(nSample-1);
          ypos2 = yposTop2 + p().sawtoothCutoff/2;
          secondPolygon = true;
        }
        // Polygons start from the track centre for centre justification and from its left edge
        // otherwise.
        float pxpos = (p().justify == PanelTaxonProperties.Justify.CENTRE)?
          xpos + trackWidth/2 : xpos;


        for (int i=nCurves-1; i>-1; i--) {
          // get count in this sample
          float thisSampleCount = getSampleCountFromCurveData(nSample,
                                               nTrack, i);
          float previousSampleCount = getSampleCountFromCurveData(nSample - 1,
                                               nTrack, i);

          // Curves absent from both samples are skipped.
          if ((thisSampleCount != 0) || (previousSampleCount != 0)) {
            Color c = colours[nTrack][i];
            if (c == null)
              c = getDefaultColour();
            c = getEventColour(c, nTrack, nSample);

            // for the top of the sawtooth/the whole freehand, just do bottom
            // of previous sample to top of this sample
            if ((total1[i] > 0) || (!secondPolygon && total1[i] == 0 &&
                total0[i] > 0)) {
              // The upper polygon is drawn when the current sample has a value, or, without a
              // split, when only the previous one had, so the shape tapers to zero.
              float topWidth;
              // When split and both values differ, the free end meets at the midpoint: previous 4
              // and current 10 give 4 + 3 = 7.
              if (secondPolygon && total0[i] > 0 &&
                  Math.abs(total1[i] - total0[i]) > 0) {
                // do a line in the middle between the two polygons
                topWidth = Math.min(total0[i], total1[i]) +
                    Math.abs(total1[i] - total0[i])/2;
              } else
                topWidth = total0[i];
              setPolygonPoints(xp, yp, pxpos, topWidth, yposTop,
                               total1[i], ypos, trackWidth);

              // Centre justification mirrors the five points into a symmetric eight-point polygon.
              if (p().justify == PanelTaxonProperties.Justify.CENTRE) {
                float[] newxpoints = new float[8];
                float[] newypoints = new float[8];
                centrePolygonPoints(xp, yp, newxpoints, newypoints, pxpos);
                xp = newxpoints;
                yp = newypoints;
              }

              if (fill)
                g.fillPolygon(xp, yp, xp.length, c);
              else {
                // Outlines keep only the outer edge from point 1 to 3. Point 2 is added when it
                // differs horizontally from a neighbour, and the line to point 3 is appended
                // whatever that test gives.
                GeneralPath segment =
                    SBGraphics.createGeneralPath(xp[1], yp[1]);
                if (Math.abs(xp[2] - xp[1]) > 0  ||
                    Math.abs(xp[2] - xp[3]) > 0)
                  SBGraphics.appendLine(segment, xp[2], yp[2]);
                  SBGraphics.appendLine(segment, xp[3], yp[3]);
                if (gp[i] == null)
                  gp[i] = segment;
                else
                  gp[i].append(segment, false);
                }
            }

            // The lower wedge, running from the previous sample down, is drawn only when that
            // sample had a value.
            if (secondPolygon && total0[i] > 0) { // only do for sawtooth
              float topWidth2;
              // It meets the upper wedge at the same midpoint; otherwise it tapers to the current
              // value.
              if (Math.abs(total1[i] - total0[i]) > 0 &&
                  total1[i] > 0) {
                // do a line in the middle between the two polygons
                topWidth2 = Math.min(total0[i], total1[i]) +
                    Math.abs(total1[i] - total0[i])/2;
              } else
                topWidth2 = total1[i];

              setPolygonPoints(xp, yp, pxpos, total0[i], yposTop2,
                               topWidth2, ypos2, trackWidth);

              if (p().justify == PanelTaxonProperties.Justify.CENTRE) {
                float[] newxpoints = new float[8];
                float[] newypoints = new float[8];
                centrePolygonPoints(xp, yp, newxpoints, newypoints, pxpos);
                xp = newxpoints;
                yp = newypoints;
              }

              if (fill)
                g.fillPolygon(xp, yp, xp.length, c);
              else {
                GeneralPath segment =
                    SBGraphics.createGeneralPath(xp[1], yp[1]);
                if (Math.abs(xp[2] - xp[1]) > 0  ||
                    Math.abs(xp[2] - xp[3]) > 0)
                  SBGraphics.appendLine(segment, xp[2], yp[2]);
                  SBGraphics.appendLine(segment, xp[3], yp[3]);
                if (gp[i] == null)
                  gp[i] = segment;
                else
                  gp[i].append(segment, false);
              }
            }
          }
        }
      }
    }

    if (gp != null) {
      // Curve style strokes thicker (0.3) than sawtooth outlines (0.1).
      if (p().plot_style == PanelTaxonProperties.Plot.CURVE)
        g.setStroke(0.3f, 0, 1);
      else
        g.setStroke(0.1f, 0, 1);
      for (int i=0; i<nCurves; i++) {
        GeneralPath path = gp[i];
        if (path != null) {
          Color c = colours[nTrack][i];
          if (c == null)
            c = getDefaultColour();
          Color oldColor = g.getColor();
          g.setColor(c);
          g.drawShape(path);
          g.setColor(oldColor);
        }
      }
    }

    // stick and dot - draw sticks
    if (p().plot_style == PanelTaxonProperties.Plot.STICKNDOT) {
      // Stick-and-dot adds its sticks and dots on top of the fill.
      drawDotAndStick(g, cp, xpos, y, nTrack, trackWidth, firstSample, lastSample);
    }

    // draw data fill names
    if (p().track_style == PanelTaxonProperties.Track.SINGLE)
      drawLabels(g, cp, xpos, y, nTrack, trackWidth, firstSample, lastSample);
  }
  private float getSampleCountFromCurveData(int numSample, int numTrack,
                                            int numCurve) {
    // Undoes the cumulative storage: stored [3, 5, 5] gives 3, 2 and 0 for curves 0, 1 and 2.
    if (numCurve == 0)
      return curveData[numSample][numTrack][numCurve]; // first is stand-alone
    else
      return curveData[numSample][numTrack][numCurve] -
          curveData[numSample][numTrack][numCurve - 1]; // rest are relative
  }
  /**
   * Fills five points of one sawtooth polygon: left edge at the top, top value, a bend point, base
   * value and left edge at the base. Values beyond the track width are clipped to the edge, with
   * the bend where the sloping side reaches it.
   */
  private void setPolygonPoints(float[] xp, float[] yp, float xpos,
                                float topVal, float yposTop,
                                float baseVal, float yposBase,
                                float trackWidth) {
    // cutoff point when counts > trackWidth / scale
    float cutoff = trackWidth / p().horzScale;
    // The cutoff is in counts: track width 10 at scale 0.5 allows 20. Centre justification halves
    // each value, one half per side, clamping to half the cutoff.
    if (p().justify == PanelTaxonProperties.Justify.CENTRE) {
      topVal = (topVal > cutoff)? cutoff/2 : topVal/2;
      baseVal = (baseVal > cutoff)? cutoff/2 : baseVal/2;
    }
    yp[0] = yposTop;
    xp[0] = xpos;
    yp[1] = yposTop;
    if (topVal > cutoff)
      xp[1] = xpos + trackWidth;
    else
      xp[1] = xpos + topVal * p().horzScale;
    // Both ends beyond the cutoff: the outer edge is the track edge all the way down.
    if ((topVal > cutoff) && (baseVal > cutoff)) { // both > trackWidth
      xp[2] = xpos + trackWidth;
      yp[2] = yposTop;
      xp[3] = xpos + trackWidth;
      yp[3] = yposBase;
    } else if (topVal > cutoff) { // top width trackWidth
      // Top beyond the cutoff: the bend sits at a fraction trackWidth / (topVal * scale) of the
      // height up from the base; top 40 at scale 0.5 in width 10 gives half way.
      xp[2] = xpos + trackWidth;
      yp[2] = yposBase - (yposBase - yposTop)*
              (trackWidth/(topVal*p().horzScale));
      xp[3] = xpos + baseVal * p().horzScale;
      yp[3] = yposBase;
    } else if (baseVal > cutoff) { // bottom width trackWidth
      // Base beyond the cutoff: the bend sits the same kind of fraction down from the top.
      xp[2] = xpos + trackWidth;
      yp[2] = yposTop + (yposBase - yposTop)*
              (trackWidth/(baseVal*p().horzScale));
      xp[3] = xpos + trackWidth ;
      yp[3] = yposBase;
    } else {
      // Both inside: point 2 repeats the top value, giving a plain four-sided shape.
      xp[2] = xpos + topVal * p().horzScale;
      yp[2] = yposTop;
      xp[3] = xpos + baseVal * p().horzScale;
      yp[3] = yposBase;
    }

    xp[4] = xpos;
    yp[4] = yposBase;

    // Right justification reflects every x about the track, so shapes grow leftward from the right
    // edge.
    if (p().justify == PanelTaxonProperties.Justify.RIGHT) {
      xp[0] += trackWidth;
      xp[1] = xpos + trackWidth - (xp[1] - xpos);
      xp[2] = xpos + trackWidth - (xp[2] - xpos);
      xp[3] = xpos + trackWidth - (xp[3] - xpos);
      xp[4] += trackWidth;
    }
  }

  private void centrePolygonPoints(float[] xpoints, float[] ypoints,
                                   float[] newxpoints, float[] newypoints,
                                   float xpos) {
    // Copies the five points and appends the reflections of points 3, 2 and 1 about xpos, tracing
    // the other half back up to close a symmetric outline.
    System.arraycopy(xpoints, 0, newxpoints, 0, 5);
    newxpoints[5] = xpos - (xpoints[3] - xpos);
    newxpoints[6] = xpos - (xpoints[2] - xpos);
    newxpoints[7] = xpos - (xpoints[1] - xpos);
    System.arraycopy(ypoints, 0, newypoints, 0, 5);
    newypoints[5] = ypoints[3];
    newypoints[6] = ypoints[2];
    newypoints[7] = ypoints[1];
  }

  private void drawLabels(SBGraphics g, ChartProperties cp,
                          float xpos, float y, int nTrack, float trackWidth,
                          int firstSample, int lastSample) {

    // Draws each sample's label beside or inside the bar, in the curve colour or the foreground.
    // data, the last cumulative curve, is the track total and decides placement.
    for (int nSamp = firstSample; nSamp<lastSample; nSamp++) {
      String label = curveLabels[nSamp][nTrack];
      if (label != null) {
        float ypos = y + parent.getSamplePosition(nSamp);
        // With sample ranges, labels drop a full line only when the database uses sample tops;
        // otherwise they sit half a line down, centred on the sample line.
        if (p().histHeightSampleRange) {
          // with sample tops, move the label one text line down
          if (parent.getDb().useSampleTops()) {
            ypos += g.stringHeightSB();
          }
        } else
          ypos += g.stringHeightSB()/2;

        Color c = (p().colourSuites?
                           colours[nSamp][0] :
                           colours[nTrack][0]);
        if (c == null)
          c = getDefaultColour();

        c = getEventColour(c, nTrack, nSamp);

        g.setColor(p().colourLabels? c: cp.foreground);
        float data = curveData[nSamp][nTrack][nCurves-1];
        float x;
        float pad =
            (p().plot_style == PanelTaxonProperties.Plot.STICKNDOT)? 0.6f : 0.4f;
        // Numbers style always uses the centre rules.
        switch (p().plot_style != PanelTaxonProperties.Plot.NUMBERS?
                p().justify :
                PanelTaxonProperties.Justify.CENTRE) {
        default:
          // Beyond the cutoff the label sits inside the clamped bar in a contrasting colour,
          // against the track edge for sawtooth.
          if (data > p().getCutoff(true)) {
            if (p().plot_style != PanelTaxonProperties.Plot.CURVE)
              g.setColorContrastingBW(c);
            // for right justify, stop at cutoff - one px
            if (p().justify == PanelTaxonProperties.Justify.RIGHT) {
                if (p().plot_style == PanelTaxonProperties.Plot.SAWTOOTH)
                	x = xpos + pad;
                else
                	x = xpos + trackWidth - p().getCutoff(true)*p().horzScale +1;
            } else {
              if (p().plot_style == PanelTaxonProperties.Plot.SAWTOOTH)
                x = xpos + trackWidth - g.stringWidth(label) -1;
              else
                x = xpos + p().getCutoff(true)*p().horzScale - g.stringWidth(label) -1;
            }
          } else if ((data > 0) &&
                     ((data*p().horzScale + pad + g.stringWidth(label)) >
                      trackWidth)  &&
              (g.stringWidth(label) + pad) < data * p().horzScale) {
              // off right hand side if starts before end
              if (p().plot_style != PanelTaxonProperties.Plot.CURVE)
                g.setColorContrastingBW(c);
              // A label too long to fit after the bar but shorter than the bar goes inside the
              // bar's end, in a contrasting colour except for curves.
              if (p().justify == PanelTaxonProperties.Justify.RIGHT) {
                  x = xpos + trackWidth - data*p().horzScale + pad; // do not overlap
              } else {
                  x = xpos + data*p().horzScale - g.stringWidth(label) - pad;
               }
          } else if (p().justify == PanelTaxonProperties.Justify.RIGHT) {
              // Otherwise it sits just past the bar end, on the side the bar grows toward.
              x = xpos + trackWidth - data*p().horzScale -
                  g.stringWidth(label) - pad;
          } else
          {
              x = xpos + (data*p().horzScale) + pad;
          }
          break;

        // Centre rules: a label that fits inside the bar, or does not fit beside it, is centred on
        // the axis, keeping contrast unless it is over twice the bar width. Otherwise it goes past
        // the right half of the bar, or is centred for zero data or numbers.
        case CENTRE:
          // if it fits inside the bar or doesn't fit beside it,
          // centre it on the graph
          if (data > 0 &&
              (p().plot_style != PanelTaxonProperties.Plot.NUMBERS) &&
              (g.stringWidth(label) + pad < data * p().horzScale ||
               g.stringWidth(label) + pad > trackWidth/2 - data*p().horzScale/2)) {
            if (g.stringWidth(label) > data*p().horzScale*2)
              ; // do nothing
            else
              g.setColorContrastingBW(c);
            x = xpos + trackWidth/2 - g.stringWidth(label)/2; // centre on graph
          } else
            x = xpos + trackWidth/2 + (data != 0 &&
                                     (p().plot_style !=
                                      PanelTaxonProperties.Plot.NUMBERS)?
                                     data*p().horzScale/2 + pad :
                   -g.stringWidth(label)/2);
          break;
        }
        int fontStyle = g.getFont().getStyle();
        // A label that is only '+' becomes a drawn cross; a label containing '+' prints the plus
        // in bold between its two parts.
        if (label.equalsIgnoreCase("+"))
          drawOutsideCount(g, cp, x, ypos);
        else if (label.contains("+")) {
          String label1 = label.substring(0, label.indexOf("+"));
          String label2 = (label.length() > label.indexOf("+"))?
                           label.substring(label.indexOf("+") + 1) :
                                           "";
          g.drawString(label1, x, ypos);
          float w1 = g.stringWidth(label1);
          g.setFontStyle(Font.BOLD);
          g.drawString("+", x + w1, ypos);
          g.setFontStyle(Font.PLAIN);
          float w2 = g.stringWidth(label1 + "+");
          g.drawString(label2, x + w2, ypos);
        }
        else {
          // Only this branch restores the font style and colour.
          g.drawString(label, x, ypos);
          g.setFontStyle(fontStyle);
          g.setColor(cp.foreground);
        }
      }
    }
  }

  /**
   * Draw a plus sign
   *
   * @param g        graphics context to draw string with
   * @param cp       chart properties
   * @param x        x position
   * @param y        y position
   */
  public void drawOutsideCount(SBGraphics g, ChartProperties cp,
                               float x,
                               float y) {

    // Cross arms are as long as an 'A' is wide; the cross is raised half a text height and nudged
    // by justification.
    float length = g.stringWidth("A");
    float lineWidth = (float) 0.25;

    y -= g.stringHeightSB()/2;
    g.setStroke(lineWidth, 1, 2);
    switch (p().justify) {
    case LEFT : x += length/5;   break;
    case CENTRE:
    	x -= 1/16f;
    	break;
    case RIGHT: x -= length/5;   break;
    }
    g.drawLine(x, y, x + length, y);
    g.drawLine(x + length/2, y - length/2, x + length/2, y + length/2);
    g.setStroke(0.1f);
  }
    /**
     * Draws a stick 0.3 high to each positive value with a dot at its end, or an arrowhead when
     * the value is clamped to the cutoff, all filled in the foreground colour.
     */
    private void drawDotAndStick(SBGraphics g, ChartProperties cp,
                                 float xpos, float y,
                                 int nTrack, float trackWidth,
                                 int firstSample, int lastSample) {

      // draw stick
        float hStick = 0.3f;
      // Dot size; the dot frame below is given in coordinates multiplied by 100, with a 100 by 100
      // size.
      float hDot = 1f;
      for (int nSample = firstSample; nSample < lastSample; nSample++) {

        for (int nCurve = nCurves - 1; nCurve > -1; nCurve--) {
          float curveValue = curveData[nSample][nTrack][nCurve];
          if (curveValue > 0) {
            float ypos = y + parent.getSamplePosition(nSample);
            // make individual area for stick n dot and combine into one
            boolean wasCutoff = false;
              // cutoff point when counts > trackWidth / scale
              if (curveValue > p().getCutoff(true)) {
                  // Values above the cutoff are clamped and the stick shortened by one unit to
                  // leave room for the arrowhead.
                  wasCutoff = true;
                  curveValue = p().getCutoff(true);
              }
              float barWidth = curveValue * p().horzScale;
              if (wasCutoff)
                  barWidth -= 1f;


              Area area;
              Rectangle rect;
              // default falls through to left justify for the bar
              switch (p().justify) {
              case CENTRE:
                float centre = xpos + trackWidth / 2f;
                rect = g.createRect(centre - barWidth / 2f, ypos - hStick / 2f,
                                    barWidth, hStick);
                break;
              case RIGHT:
                rect = g.createRect(xpos + trackWidth - barWidth, ypos - hStick / 2f,
                                    barWidth, hStick);
                break;
              // An unknown justification trips the assertion and falls through to the left case.
              default:
                assert false;
              case LEFT:
                rect = g.createRect(xpos, ypos - hStick / 2f,
                                    barWidth, hStick);
                break;
              }
              // now for the dot at the end
            area =  new Area(rect);
            // make a dot
            g.setStroke(0.1f);
            curveValue *= p().horzScale;
            float[] ypoints = {ypos - hDot * 0.3f, ypos, ypos + hDot * 0.3f};
            float cValue = curveValue;
            // CENTRE sets the dot position and falls into LEFT, adding the right-end mark; the
            // second switch likewise falls from CENTRE into RIGHT, so centred sticks get marks at
            // both ends.
            switch (p().justify) {
            case CENTRE:        cValue = trackWidth/2 + curveValue/2;
            case LEFT:
              if (wasCutoff) {
                float[] xpoints = {xpos + curveValue - 1f,
                                   xpos + curveValue,
                                   xpos + curveValue - 1f};
                area.add(g.pointsToArea(xpoints, ypoints, 3));
              } else {
                Ellipse2D dot = new Ellipse2D.Float();
                dot.setFrame((xpos + cValue - 0.5f) * 100,
                             (ypos - 0.5f) * 100, 100, 100);
                area.add(new Area(dot));
              }
              break;
            default: break;
            }
            cValue = trackWidth - barWidth;
              switch (p().justify) {
              case CENTRE:        cValue = trackWidth / 2 - curveValue / 2;
              case RIGHT:
                if (wasCutoff) {
                  float[] xpointsRight = {xpos + 1.0f, xpos,
                                          xpos + 1.0f};
                  area.add(g.pointsToArea(xpointsRight, ypoints, 3));
                } else {
                  Ellipse2D dot = new Ellipse2D.Float();
                  dot.setFrame((xpos + cValue - 0.5f) * 100,
                               (ypos - 0.5f) * 100, 100, 100);
                  area.add(new Area(dot));
                }
                break;
              default: break;
              }
            g.fillShape(area, cp.foreground);
            g.drawShape(area);

          }
        }
      }
    }

  private void drawEvents(SBGraphics g, float x, float y, int nTrack, float trackWidth, ChartProperties cp,
                          BlockProperties bp, HashSet<CorrelationPoint> cLines) {
    // Draws each of the track's events as a small triangle at the track edge with its label;
    // right-justified data put events on the left edge, other justifications on the right.
    ChartObject[] evs = events[nTrack];
    if (evs == null) {
      return;
    }
    g.setColor(cp.foreground);
    float arrowHeight = 0.8f;
    float indent = 1.0f;
    for (ChartObject co : evs) {
      // On sub-blocks, events whose corrected depth lies outside the sub-block's range are
      // skipped.
      if (bp != getBlock().getProp()) {
        if (co.getCorrDepth() < bp.getMin() || co.getCorrDepth() > bp.getMax()) {
          continue; // don't draw anything outside the block
        }
      }
      boolean eventIsTrackEvent = true;
      // On a composite-standard-event track only the track's own event is drawn in full colour;
      // other events are lightened by 0.2.
      if (tracks.get(nTrack).object instanceof CompositeStandardEvent) {
        eventIsTrackEvent = false;
        CompositeStandardEvent cse = (CompositeStandardEvent)tracks.get(nTrack).object;
        WellEvent wellEvent = (WellEvent)co.getO();
        if (wellEvent.getEvent() == cse.getEvent() && wellEvent.getTypeObj() == cse.getType()){
          eventIsTrackEvent = true;
        }
      }
      boolean correlating = false;
      // An event that belongs to a drawn correlation line takes that line's colour, reset to the
      // foreground after the event is drawn.
      if (cLines != null) {
        for (CorrelationPoint corrP : cLines) {
          if (corrP.line().getObject() == ((WellEvent)co.getO()).getEvent()
                  && corrP.line().getObjectType() == ((WellEvent)co.getO()).getTypeObj()) {
            g.setColor(corrP.line().getColour());
            correlating = true;
            break;
          }
        }
      }
      boolean left = p().justify == PanelTaxonProperties.Justify.RIGHT;
      float xPos = left ? x + 0.1f : x + trackWidth - 0.1f;
      float[] xP = new float[3];
      float[] yP = new float[3];
      yP[0] = y + co.getyPos();
      WellEvent ev = (WellEvent)co.getO();
      // Base events point up, top events down, and single events span both ways around the depth.
      switch (ev.getTypeObj()) {
        case BASE:
          yP[1] = yP[0] - arrowHeight;
          yP[2] = yP[0];
          break;

        case TOP:
          yP[1] = yP[0] + arrowHeight;
          yP[2] = yP[0];
          break;

          case SINGLE:
              yP[1] = yP[0] - arrowHeight / 2.0f;
              yP[2] = yP[0] + arrowHeight / 2.0f;
              break;
      }
      // A short lead of one indent comes in from the edge; xPos is moved inside the call, then the
      // triangle's flat side stands there with its tip two indents further.
      g.drawLine(xPos, yP[0], xPos = (left ? xPos + indent : xPos - indent), yP[0]);
      xP[0] = xP[1] = xPos;
      xPos = (left ? xPos + 2.0f * indent : xPos - 2.0f * indent);
      xP[2] = xPos;
      g.fillPolygon(xP, yP, 3, eventIsTrackEvent ? g.getColor(): ColourUtils.getLighterColour(g.getColor(), 0.2f));
      if (!co.getPlotName().isEmpty()) {
        float stringPos = yP[0]; // this ensures text alignment with event triangle.
        // Top-event labels drop one line and single ones half a line, to sit beside their
        // triangle.
        switch (ev.getTypeObj()) {
          case TOP:
            stringPos += g.stringHeightSB();
            break;
          case SINGLE:
            stringPos += g.stringHeightSB() / 2.0f; // TODO - wondering if this is desired or should it be yPos
            break;
        }
        // Labels go to the left of the tip for left and centre justification, to the right for
        // right justification.
        switch (p().justify) {
          case LEFT:
          case CENTRE:
            xPos -= g.stringWidth(co.getPlotName()) + 0.2f;
            break;
          case RIGHT:
            xPos += 0.2f;
            break;
        }
        g.drawString(co.getPlotName(), xPos, stringPos);
      }
      if (correlating) {
        g.setColor(cp.foreground);
      }
    }
  }

  private void drawStratigraphicRange(SBGraphics g, BlockProperties bp, float xpos, float y, int nTrack,
                                      float trackWidth, int firstSample, int lastSample) {
    // Draws the track's occurrence range as a bar from its top sample to its base sample, with
    // chevrons where the range is open (-1) beyond the block.
    TaxonTrack track = tracks.get(nTrack);
    // Tracks with no recorded range draw nothing.
    if (track.nSampleTop == null || track.nSampleBase == null) {
      return;
    }
    // Ranges ending above the drawn samples or starting below them are skipped: a base at sample 5
    // while samples 6 to 10 are drawn returns here.
    if ((track.nSampleBase > -1 && track.nSampleBase < firstSample)
        || (track.nSampleTop > -1 && track.nSampleTop >= lastSample))
      return;

    boolean firstOrOnlySubBlock = true;
    // Sub-blocks not starting at the block top offset their positions by their own scaled top
    // depth.
    if (bp instanceof SubBlockProperties && Math.abs(getBlock().getTopDepth() - bp.getMin() ) > 0.01) {
      firstOrOnlySubBlock = false;
    }

    float yTop, yBase;
    // A top before the first drawn sample, or an open top, starts at the block's top edge;
    // likewise the base ends at the block's bottom edge.
    if (track.nSampleTop >= 0) {
      yTop = track.nSampleTop >= firstSample ? y + parent.getSamplePosition(track.nSampleTop)
                                  : y + (firstOrOnlySubBlock ? 0 : getBlock().scaleDepth(((SubBlockProperties)bp).getNormal()?bp.getMin(): bp.getMax()));
    } else
      yTop = y + (firstOrOnlySubBlock ? 0 : getBlock().scaleDepth(((SubBlockProperties)bp).getNormal()?bp.getMin(): bp.getMax()));
    if (track.nSampleBase >= 0) {
      yBase = track.nSampleBase < lastSample ? y + parent.getSamplePosition(track.nSampleBase)
                           : y + bp.getHeight() + (firstOrOnlySubBlock ? 0 : getBlock().scaleDepth(((SubBlockProperties)bp).getNormal()?bp.getMin(): bp.getMax()));
    } else
      yBase = y + bp.getHeight() + (firstOrOnlySubBlock ? 0 : getBlock().scaleDepth(((SubBlockProperties)bp).getNormal()?bp.getMin(): bp.getMax()));
    g.setStroke(0.1f);
    if (Math.abs(yTop - yBase) > 0.01) {
      float barWidth = 0.35f;
      float arrowWidth = 0.8f;
      float arrowHeight = 2.0f;

      // Centre justification draws a white bar on the axis with symmetric chevrons; otherwise an
      // outlined bar at the track's left edge with white chevrons.
      if (p().justify == PanelTaxonProperties.Justify.CENTRE) {
        float centre = xpos + trackWidth / 2.0f;
        g.fillRect(centre - barWidth / 2.0f, yTop, barWidth, yBase - yTop, Color.WHITE);
        float[] x = new float[]{centre - barWidth, centre + barWidth, centre + barWidth + arrowWidth / 2.0f, centre - barWidth - arrowWidth / 2.0f};
        // The top chevron appears only on the first sub-block, the base chevron only on the last.
        if (track.nSampleTop < 0 && firstOrOnlySubBlock) { // draw the top chevron
          float[] ypos = new float[]{y, y, y + arrowHeight, y + arrowHeight};
          g.fillPolygon(x, ypos, 4, Color.WHITE);
        }
        if (track.nSampleBase < 0 && (bp == getBlock().getProp() || Math.abs(getBlock().getBaseDepth() - bp.getMax()) < 0.01)) { // draw the base chevron
          float[] ypos = new float[]{yBase, yBase, yBase - arrowHeight, yBase - arrowHeight};
          g.fillPolygon(x, ypos, 4, Color.WHITE);
        }
      } else {
        g.drawRect(xpos, yTop, barWidth, yBase - yTop);
        if (track.nSampleTop < 0 && firstOrOnlySubBlock) { // draw the top chevron
          float[] x = new float[]{xpos, xpos + barWidth, xpos + barWidth + arrowWidth, xpos};
          float[] ypos = new float[]{y, y, y + arrowHeight, y + arrowHeight};
          g.fillPolygon(x, ypos, 4, Color.WHITE);
        }
        if (track.nSampleBase < 0 && (bp == getBlock().getProp() || Math.abs(getBlock().getBaseDepth() - bp.getMax()) < 0.01)) { // draw the base chevron
          float[] x = new float[]{xpos, xpos + barWidth + arrowWidth, xpos + barWidth, xpos};
          float[] ypos = new float[]{yBase - arrowHeight, yBase - arrowHeight, yBase, yBase};
          g.fillPolygon(x, ypos, 4, Color.WHITE);
        }
      }
    }
  }

  private void drawScaleTicks(SBGraphics g, BlockProperties bp, ChartProperties cp, float xLeft, float ypos,
                              float trackWidth) {
    // Draws abundance scale ticks at the top and bottom of the track, not for numbers,
    // semi-quantitative styles or overplots, then a limit value for single total or multi tracks.
    if (p().plot_style == PanelTaxonProperties.Plot.NUMBERS || p().abn_style.setSemiQuant()) {
      return;
    }
    if (isOverplot()) {
      return;
    }
    class TickDraw {
      /**
       * Every tenth tick is 1 long, every fifth 0.75, others 0.5, mirrored from the top and bottom
       * edges.
       */
      void drawTick(int i, float xpos) {
        if (i % 10 == 0) {
          g.drawLine(xpos, ypos, xpos, ypos + 1);
          g.drawLine(xpos, ypos + bp.getHeight(), xpos, ypos + bp.getHeight() - 1);
        } else if (i % 5 == 0) {
          g.drawLine(xpos, ypos, xpos, ypos + 0.75f);
          g.drawLine(xpos, ypos + bp.getHeight(), xpos, ypos + bp.getHeight() - 0.75f);
        } else {
          g.drawLine(xpos, ypos, xpos, ypos + 0.5f);
          g.drawLine(xpos, ypos + bp.getHeight(), xpos, ypos + bp.getHeight() - 0.5f);
        }
      }
    }
    TickDraw tickDraw = new TickDraw();
    // TODO - using 0.75 centres the single ticks on ABS_LOG between log 2 and 3 (therefore last tick is on at 9)
    // with the double ticks centred between log 2 and 3 and log 3 and 4 etc.
    // however, the 10's are then plotted at the log 3 point
    // should look to see how an even number of ticks could be plotted
    if (p().calc_style == PanelTaxonProperties.Calc.ABSLOG) {
      // Log scale: ticks at (ln(count) + 0.75) * horzScale, the offset copySampleDataTracks adds
      // to log values. count runs 1 to 9 by 1, then 10 to 90 by 10, then by 100; each tick's index
      // is count over its step, so 10 and 100 give long ticks and 5 and 50 medium ones.
      int count = 1;
      int increment = 1;
      float xpos;
      switch (p().justify) {
        default:
          assert (false);
          // otherwise drawn as LEFT
        case LEFT:
          do {
            float tickOffset = (float)(Math.log(count) + 0.75) * p().horzScale;
            xpos = xLeft + tickOffset;
            if (xpos >= xLeft + trackWidth) {
              break;
            }
            int tickLabel = count == increment ? count : count / increment;
            tickDraw.drawTick(tickLabel, xpos);
            count += increment;
            increment = (int)Math.pow(10, Math.floor(Math.log10(count)));
          } while (true);
          break;
        case CENTRE:
          // Centre draws both halves outward from the axis, restarting the count for the left
          // half.
          do { // right hand half
            float tickOffset = (float)(Math.log(count) + 0.75) * p().horzScale;
            xpos = xLeft + trackWidth / 2.0f + tickOffset;
            if (xpos >= xLeft + trackWidth) {
              break;
            }
            int tickLabel = count == increment ? count : count / increment;
            tickDraw.drawTick(tickLabel, xpos);
            count += increment;
            increment = (int)Math.pow(10, Math.floor(Math.log10(count)));
          } while (true);
          count = 1;
          increment = 1;
          do { // for the left hand half
            float tickOffset = (float)(Math.log(count) + 0.75) * p().horzScale;
            xpos = xLeft + trackWidth / 2.0f - tickOffset;
            if (xpos <= xLeft) {
              break;
            }
            int tickLabel = count == increment ? count : count / increment;
            tickDraw.drawTick(tickLabel, xpos);
            count += increment;
            increment = (int)Math.pow(10, Math.floor(Math.log10(count)));
          } while (true);
          break;
        case RIGHT:
          do {
            float tickOffset = (float)(Math.log(count) + 0.75) * p().horzScale;
            xpos = xLeft + trackWidth - tickOffset;
            if (xpos <= xLeft) {
              break;
            }
            int tickLabel = count == increment ? count : count / increment;
            tickDraw.drawTick(tickLabel, xpos);
            count += increment;
            increment = (int)Math.pow(10, Math.floor(Math.log10(count)));
          } while (true);
          break;
      }
    } else {
      // Linear scale: tick spacing is width per count, multiplied by ten until at least 1; 20 /
      // 200 = 0.1 becomes 1.
      float tickInt = p().maxWidth / p().getCutoff(false);
      while (tickInt < 1) {
        tickInt *= 10;
      }
      int i = 1;
      float xpos;
      switch (p().justify) {
        default:
          assert (false);
          // otherwise drawn as LEFT
        case LEFT:
          xpos = xLeft + tickInt;
          while (xpos < xLeft + trackWidth) {
            tickDraw.drawTick(i, xpos);
            xpos += tickInt;
            i++;
          }
          break;
        case CENTRE:
          xpos = xLeft + tickInt + trackWidth / 2.0f;
          while (xpos < xLeft + trackWidth) {
            tickDraw.drawTick(i, xpos);
            xpos += tickInt;
            i++;
          }
          i = 1;
          xpos = xLeft + trackWidth / 2.0f - tickInt;
          while (xpos > xLeft ) {
            tickDraw.drawTick(i, xpos);
            xpos -= tickInt;
            i++;
          }
          break;
        case RIGHT:
          xpos = xLeft + trackWidth - tickInt;
          while (xpos > xLeft) {
            tickDraw.drawTick(i, xpos);
            xpos -= tickInt;
            i++;
          }
          break;
      }
    }
    // The limit label is drawn only with exactly one track, not for an overplot matching its
    // underlying data, and only for total panels or multi-track style.
    if (nTracks != 1 || isOverplot() && parent.overplotDataMatches(this) ||
        (p().group != PanelTaxonProperties.Group.TOTAL && p().track_style == PanelTaxonProperties.Track.SINGLE)){
      return;
    }
    g.setFontSize(cp.getFontSizeTiny());
    int limit;
    if (p().calc_style == PanelTaxonProperties.Calc.ABSLOG) {
      // Limit in counts at the track edge: width 10 at scale 0.5 gives 20; on the log scale the
      // edge value is inverted through exp and rounded to hundreds.
      limit = (int)Math.round(Math.exp((trackWidth / p().horzScale) - 0.75f) / 100) * 100;
    } else
      limit = Math.round(trackWidth / p().horzScale);
    String limitString = limit + "";
    float yPos2 = ypos + g.stringHeightSB() + 0.2f;
    switch (p().justify) {
      default:
        assert (false);
        // otherwise drawn as LEFT
      case LEFT:
      case CENTRE:
        g.drawString(limitString, xLeft + trackWidth - g.stringWidth(limitString) - 0.2f, yPos2);
        break;
      case RIGHT:
        g.drawString(limitString, xLeft + 0.2f, yPos2);
        break;
    }
  }

  @Override
  public float getWidth(BlockProperties bp) {
    // Sum of track widths, plus the image column when images are shown and at least one exists.
    float width = 0.0f;
    if (p().showImages) {
      if (images != null && !images.isEmpty()) {
        width += p().imageWidth;
      }
    }
    width += getTracksWidth();
    return width;
  }

  private float getTracksWidth() {
    float width = 0.0f;
    for (TaxonTrack track : tracks) {
      width += track.width;
    }
    return width;
  }

  @Override
  void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException {
    // Rebuilds all data under the parent's lock: resets per-load caches, builds demonstration data
    // when the block has no well, otherwise subscribes to observables and runs the builder for the
    // grouping, then loads images.
    synchronized (parent) {
      if (getBlock().getWell() != null)
        getBlock().getWell().loadAnalyses();
      // The scale must be set before builders compute widths and semi-quantitative values.
      p().setScale();
      // specTypes is reset so getSubgroups recomputes species types for this load.
      specTypes = null;
      semiQuantSuites.clear();
      events = null;
      if (getBlock().getWell() == null) {
        setDataTemplate(cp);
      } else {
        initObservation();
        switch (p().group) {
          case CAT:
            setDataCat(cp);
            break;
          case GENUS:
            setDataGenus(cp);
            break;
          case GROUP:
            setDataGroup(cp);
            break;
          case SITU:
            setDataSituation(cp);
            break;
          case CONF:
            setDataBoolean(cp);
            break;
          case SPEC:
            setDataSpecies(cp);
            break;
          case SUBTYPE:
            setDataSubType(cp);
            break;
          case TOTAL:
            setDataTotal(cp);
            break;

          default:
            assert (false);
        }
      }
      if (p().showImages && getBlock().getWell() != null) {
        setDataImages(cp, sections);
      } else {
        images = null;
      }
    }
  }

  private void initObservation() {
    // Weak observers on the filter group, highlight group and filter set, and, for single species
    // or group tracks, on the composite standard and header scheme, matching the tests in update.
    if (getFilterGroup() != null) {
      getFilterGroup().addWeakObserver(this);
    }
    if (p().highlightGroup != null){
      p().highlightGroup.addWeakObserver(this);
    }
    if (getFilterSet() != null) {
      getFilterSet().addWeakObserver(this);
    }
    if (p().track_style == PanelTaxonProperties.Track.SINGLE &&
        (p().group == PanelTaxonProperties.Group.SPEC || p().group == PanelTaxonProperties.Group.GROUP)) {
      if (p().cmpStd != null) {
        p().cmpStd.addWeakObserver(this);
      }
      if (p().hdrScheme != null) {
        p().hdrScheme.addWeakObserver(this);
      }
    }
  }

  private void setDataTemplate(ChartProperties cp) throws SBException, SQLException {
    // Builds demonstration tracks and values when the block has no well; names, colours and counts
    // come from fixed tables per grouping.
    if (getBlock().getWell() != null) {
      return;
    }
    int n = getNTemplateTracks(p(), getPanelTaxonOcc());
    String[] subgroups = getSubgroups();
    int m = subgroups.length;
    events = null; // no events on a template well
    if (!isOverplot()) {
      tracks.clear();
      // Multi style: one 'Species' track holding every name as a curve; the fifth name gets an
      // author suffix when authors are shown.
      if (p().track_style == PanelTaxonProperties.Track.MULTI) {
        nCurves = n;
        nTracks = 1;
        String[] curveNames = new String[n];
        for (int i = 0; i < n; i++) {
          String tString = (p().group == PanelTaxonProperties.Group.SPEC && p().hdr_cat ? "CAT " : "")
                  + getTemplateNames(p(), getPanelTaxonOcc())[i];
          if (p().hdr_author && i == 4)
            tString += " (author 2014)";
          curveNames[i] = tString;
        }
        TaxonTrack track = new TaxonTrack(null, "Species", curveNames, null, null);
        tracks.add(track);
      } else {
        // Other styles: one track per name, each with one curve per subgroup.
        nCurves = m;
        nTracks = n;
        for (int nTaxon = 0; nTaxon < getNTemplateTracks(p(), getPanelTaxonOcc()); nTaxon++) {
          tracks.add(new TaxonTrack(null, (p().group == PanelTaxonProperties.Group.SPEC && p().hdr_cat ? "CAT " : "")
                  + (p().group == PanelTaxonProperties.Group.SPEC && p().hdr_alphacodes ? getTemplateTaxonAlphacodes(p(), getPanelTaxonOcc())[nTaxon] :
                  getTemplateNames(p(), getPanelTaxonOcc())[nTaxon]) +
                  (p().group == PanelTaxonProperties.Group.SPEC && p().hdr_author && nTaxon == 4 ? " (author 2014)" : ""), null, null, null));
        }
      }
    } else {
      // Overplots reuse the parent's tracks.
      tracks = parent.getOverplotTracks(this);
      nTracks = tracks.size();
      nCurves = m;
    }
    float[][][] sampleData = new float[parent.getnSamples()][n][m];
    AbundanceScheme[] abnSchemes = new AbundanceScheme[parent.getnSamples()];
    float[] sampleTotal = new float[parent.getnSamples()];
    Color[] tcColours = getTemplateColours(p(), getPanelTaxonOcc());
    if (p().colourSuites) { // in this case we need a colour set for every sample.
      colours = new Color[parent.getnSamples()][nCurves];
    } else {
      colours = new Color[nTracks][nCurves];
    }
    curveData = new float[parent.getnSamples()][nTracks][nCurves];
    curveHasOutsideCount = new boolean[parent.getnSamples()][nCurves]; // no outside counts - could be set - TODO - look at this
    curveLabels = new String[parent.getnSamples()][n];
    if (p().group == PanelTaxonProperties.Group.SPEC && p().track_style == PanelTaxonProperties.Track.SINGLE && parent.getnSamples() > 0) {
      markerData = new boolean[parent.getnSamples()][nTracks];
      markerData[(int)Math.floor(parent.getnSamples()*0.5)][1] = true; // TODO - remove from here
    }
    float maxValue = p().hist_height / p().horzScale; // so take the value for hist_height and divide by the horzScale
    // to give the value of the absolute abundance total that drives the hist_height. If a value exceeds this, then
    // it is cut-off by the width of the track.
    for (int nSample = 0; nSample < parent.getnSamples(); nSample++) {
      // Track i reads series i modulo 8, since the demonstration data have eight series.
      for (int i = 0; i < getNTemplateTracks(p(), getPanelTaxonOcc()); i++) {
        int j = i;
        while (j >= 8) j -= 8;
        // Quantitative and semi-quantitative styles bin the count: under 2 gives 1, under 5 gives
        // 2, under 10 gives 3, under 25 gives 4, under 50 gives 5, and a count of 7 becomes 3/5 of
        // maxValue. Presence-absence uses 5 for any presence.
        switch (p().abn_style) {
          case Q:
          case SEMIQ:
            float count = getTemplateData()[j][nSample];
            int index = 0;
            if (count < 2)
              index = 1;
            else if (count < 5)
              index = 2;
            else if (count < 10)
              index = 3;
            else if (count < 25)
              index = 4;
            else if (count < 50)
              index = 5;
            sampleData[nSample][i][0] = (maxValue/5.0f) * index;
            break;
          case MIX:
            sampleData[nSample][i][0] = getTemplateData()[j][nSample];
            break;
          case PA:
            sampleData[nSample][i][0] = getTemplateData()[j][nSample] > 0 ? 5 : 0;
            break;
          default:
            assert (false);
        }
        if (p().track_style == PanelTaxonProperties.Track.MULTI) {
          if (!p().colourSuites)
            colours[0] = tcColours;
        } else {
          if (nTracks > 0) {
            if (!p().colourSuites && nTracks > 0)
              fillColourArray(tcColours[i] != null ? tcColours[i] : p().colour, colours[i]);
            // Samples with a value extend the track's range.
            if (sampleData[nSample][i][0] > 0)
              tracks.get(i).setDataRange(nSample, null); // TODO - set the range colour
          }
        }
        // The log scale stores ln(count) + 0.75 for positive values, as copySampleDataTracks does
        // for real data.
        if (p().calc_style == PanelTaxonProperties.Calc.ABSLOG) {
          if (sampleData[nSample][i][0] > 0) // zero would be a flaw in the log calculation.
            sampleData[nSample][i][0] = (float)Math.log(getTemplateData()[j][nSample]) + 0.75f;
        }
      }
      if (p().colourSuites) {
        fillColourArray(analystColours[nSample], colours[nSample]);
      }
    }
    // do any extra work for the probability calculation
    if (p().calc_style == PanelTaxonProperties.Calc.COSINETHETA) {
      for (int nSample = parent.getnSamples() - 2; nSample >= 0; nSample--) {
        for (int nTrack = 0; nTrack < nTracks; nTrack++)
          curveData[nSample][nTrack][0] = (float)Math.random();
      }
    }
    // remove anything that is outside the range plotted
    copySampleData(sampleData, null, m, cp, sampleTotal, null);
  }

	/**
	 * Mirrors the class's assertion status, so the explicit AssertionError throws below fire only
	 * when assertions are enabled.
	 */
	private static final boolean $assertionsOff = !PanelTaxon.class.desiredAssertionStatus();

	// Set data
	private void setDataSpecies(ChartProperties cp) throws SQLException, SBException
	{
		// Get subgroup list
		String[] subgroups = getSubgroups();
		// Builds species tracks: collect taxa, sort and filter them, create tracks and colours,
		// then accumulate counts per sample, track and subgroup before converting them with
		// copySampleData.
		int m = subgroups.length;

		// Initialise arrays
		List<Taxon> taxa = null;
		int n;
		Color[][] tcColours;

		// Produce taxon list
		if (!isOverplot())
		{
			// Choose to include only taxa linked to events?
			// (only do this if showing one published interp... does not apply to multiple interps)
			if (getInterp() != null && p().onlyIncludeTaxaLinkedToEvents)
			{
				// Only the interpretation's event taxa are listed, deduplicated in a set.
				HashSet<Taxon> taxaSet = new HashSet<>();
				for (WellEvent ev : getInterp().getEvents())
				{
					Taxon eventTaxon = ev.getEvent().getTaxon();
					if (eventTaxon != null)
						taxaSet.add(eventTaxon);
				}
				taxa = new ArrayList<>(taxaSet);
			}
			else
			{
				// Create list - all taxa, keyed on specid
				HashMap<Integer, Taxon> taxaMap = new HashMap<>();
				// Keyed by species ID, so a taxon found in several wells is listed once.
				for (Well well : getBlock().getWells())
					well.fillTaxonList(taxaMap, parent.getDiscID().getChar(), 0, 0);

				// Copy to list
				taxa = new ArrayList<>(taxaMap.values());
			}

			// Sort in order top or base of occurrence
			if (getBlock().getWells().size() == 1)
			{
				// One well sorts its own list; several wells use sortTaxonList, which merges their
				// depths.
				getBlock().getWell().sortTaxonList(taxa, parent.getDiscID(), p().sortType.getIntegerEquivalent(), p().showFlags);
			}
			else
			{
				sortTaxonList(taxa);
			}
			// Delete taxa not spec, cat or group
			for (ListIterator<Taxon> listIt = taxa.listIterator(); listIt.hasNext();)
			{
				Taxon taxon = listIt.next();
				// Filters are exclusive: species, else category, else group, else group set, else
				// composite standard.
				if (getFilterSpec() != null)
				{
					if (taxon.getSpecID() != getFilterSpec().getSpecID())
						listIt.remove();
				}
				else if (getFilterCat() != null)
				{
					if (getIncludeSubCats())
					{
						// With sub-categories, mnemonic prefix matching keeps 'ABC' under filter
						// 'AB'; otherwise the mnemonic must match exactly.
						if (!taxon.getCatMnem().startsWith(getFilterCat().getMnemonic()))
							listIt.remove();
					}
					else
					{
						if (!taxon.getCatMnem().equals(getFilterCat().getMnemonic()))
							listIt.remove();
					}
				}
				else if (getFilterGroup() != null)
				{
					// The synonymy scheme is applied to membership only when the parent applies
					// synonyms to groups; otherwise 0 is passed.
					if (!getFilterGroup().isMember(taxon.getSpecID(), parent.p.applySynToGroups ? parent.p.synschID : 0))
						listIt.remove();
				}
				else if (getFilterSet() != null)
				{
					boolean found = false;
					for (TxGroup group : getFilterSet().getGroups())
						if (group.isMember(taxon.getSpecID(), parent.p.applySynToGroups ? parent.p.synschID : 0))
						{
							found = true;
							break;
						}
					if (!found)
						listIt.remove();
				}
				else if (getFilterCmpStd() != null)
				{
					getFilterCmpStd().loadEvents();
					if (!getFilterCmpStd().hasTaxon(taxon.getSpecID(), parent.p.applySynToGroups ? parent.p.synschID : 0, true))
						listIt.remove();
				}
			}

			// Initialise range/event/track arrays
			n = taxa.size();
			tracks.clear();
			events = null;

			// Multi-track style?
			if (p().track_style == PanelTaxonProperties.Track.MULTI)
			{
				// Store range/track numbers
				nCurves = n;
				// Multi style: one 'Species' track whose curves are the taxa, each named with any
				// preferred synonym in parentheses.
				nTracks = 1;
				tcColours = new Color[nTracks][nCurves];

				// Create array of strings
				String[] curveNames = new String[n];
				for (int i = 0; i < n; i++)
				{
					Taxon t = taxa.get(i);
					String tString = t.toString(p().hdr_author);
					if (parent.p.synschID > 0)
					{
						Taxon pref = t.getPreferred(parent.p.synschID);
						if (pref != null)
							tString += " (" + pref.toString(p().hdr_author) + ")";
					}
					curveNames[i] = tString;
				}
				// Create taxon track - entire list in one multi-taxon track
				TaxonTrack track = new TaxonTrack(null, "Species", curveNames, null, null);
				tracks.add(track);
			}
			// Single or AutoStrat track style - one taxon per track/range
			else
			{
				// Store track number
				nCurves = m;

				// Sort by event age uses the composite standard events instead of the taxa
				List<CompositeStandardEvent> csEvs = null;
				Iterator it;
				// Age sorting builds tracks from the composite standard's events instead of taxa,
				// and throws unless a composite standard filter is set.
				if (p().sortType != PanelTaxonProperties.Sort.SORTAGE)
				    it = taxa.iterator();
				else
				{
					if (getFilterCmpStd() == null)
						throw new SBException("Attempt to sort data by Event Age when Inner Panel not restricted to Composite Standard.");

					// Get Events
					getFilterCmpStd().loadEvents();
					csEvs = getFilterCmpStd().getEvents(true);
					ListIterator<CompositeStandardEvent> evit = csEvs.listIterator();
					// Keeps an event whose taxon is listed or, with synonyms applied, one of whose
					// junior synonyms is listed; events with no taxon, such as zones, are removed.
					while (evit.hasNext())
					{
						CompositeStandardEvent cse = evit.next();
						Taxon et = cse.getEvent().getTaxon();
						// If Taxon of CSE was in original list, keep it (but not if no Taxon associated with CSE, e.g. Zones)
						if (et != null && taxa.contains(et))
						{ /* keep it */ }
						else
						{
							// But if synonyms are to be applied, check the junior synonyms against Taxa, and keep it if synonym found
							if (et != null && parent.p.applySynToGroups && parent.p.synschID > 0)
							{
								List<com.stratadata.model3.taxon.Taxon> juniorSynonyms = parent.getDb().getSynonymService().getSynonyms(parent.p.synschID, et.getSpecID(), parent.getDb().getTaxonService());
								boolean found = false;
								for (com.stratadata.model3.taxon.Taxon t : juniorSynonyms)
								{
									for (Taxon taxon : taxa)
										if (taxon.getSpecID() == t.getSpecID())
										{
											found = true;
											break;
										}
								}
								if (found)
									continue;
							}

							// Otherwise remove and don't use in Panel
							evit.remove();
						}
					}
					n = csEvs.size();
					it = csEvs.iterator();
				}

				nTracks = n;
				tcColours = new Color[nTracks][nCurves];

				// Create taxon tracks - one taxon per track
				int i = -1;  // counter for track number
				// i counts tracks and is advanced inside the fillColourArray call, so tcColours
				// rows follow track order.
				while (it.hasNext())
				{
					Object o = it.next();
					AttributedString attString = null;
					String tName;
					Taxon taxon;

					// Got pointer to a taxon?
					if (o instanceof Taxon)
					{
						taxon = (Taxon)o;
						tName = taxon.toString(p().hdr_author);
						// A preferred synonym is appended in parentheses; a lookup failure only
						// loses that suffix.
						if (parent.p.getSynSchID() > 0)
						{
							try
							{
							    Taxon pref = taxon.getPreferred(parent.p.synschID);
							    if (pref != null)
							    {
							    	tName += "  (";
							    	tName += pref.toString(p().hdr_author, false);
							    	tName += ")";
							    }
							} catch (SQLException | SBException e)
							{ e.printStackTrace(); }
						}
						attString = toAttString(taxon, false);
					}
					// Or if a CompositeStandardEvent...
					else
					{
						// Event tracks take the event's taxon and the event's own name.
						taxon = ((CompositeStandardEvent) o).getEvent().getTaxon();
						tName = ((CompositeStandardEvent) o).toStringName();
					}

					// Construct track with taxon name and alpha code
					TaxonTrack track = new TaxonTrack(attString, tName, null, o, taxon.getAlphaCode());

					// Set range units
					if (p().cmpStd != null)
					{
						// Event tracks use the event's CSU as minimum age; taxon tracks take their
						// age range from the composite standard. Units are then looked up in the
						// header scheme.
						p().cmpStd.loadEvents();
						if (o instanceof CompositeStandardEvent)
							track.minAge = ((CompositeStandardEvent) o).getCSU();
						else
						{
							CompositeStandard.AgeRange range = p().cmpStd.getAgeRange(taxon, true);
							if (range != null)
							{
								track.minAge = range.getMinAge();
								track.maxAge = range.getMaxAge();
							}
						}
						setTrackUnits(track);
					}
					tracks.add(track);

					// Set track colours
					Color colour;
					// Highlight group members take the highlight colour.
					if (p().highlightGroup != null && p().highlightGroup.isMember(taxon.getSpecID(), parent.p.getSynSchID()))
						colour = p().highlightColour;
					else
						colour = getDefaultColour();

					// Fill colour arrays
					fillColourArray(colour, tcColours[++i]);

					// Plot Events? Only do this if well list is for just one well and only if there are Events to plot.
					if (p().drawEvents && getBlock().getWells().size() == 1 && getInterp() != null && ! getInterp().getEvents().isEmpty())
					{
						// Also use Preferred Taxon with matching Events
						Taxon pref = null;
						// Events are attached only for one well with an interpretation that has
						// events; they match the taxon or its preferred synonym.
						if (parent.p.getSynSchID() > 0)
						{
							pref = taxon.getPreferred(parent.p.synschID);
						}

						// Determine Event depths - if there are any (note, depth values are for chart scaled depth)
						List<ChartObject> trackEvents = new LinkedList<>();
						for (WellEvent ev : getInterp().getEvents())
						{
							if ((ev.getEvent().getSpecID() == taxon.getSpecID()) ||
							    (pref != null && (ev.getEvent().getSpecID() == pref.getSpecID())))
							{
								// Get scale of Event depth and see if it lies between range
								double depth = getBlock().getWell().getDepth(ev.getSample(), cp.correctDepths, cp.correctCuttings);
								// Only events strictly inside the block depth are kept, placed at
								// the scaled depth and labelled without the taxon name.
								if (depth > getBlock().getTopDepth() && depth < getBlock().getBaseDepth())
								{
									// Create a ChartObject with corrected depth and scaled so it can be plotted
									ChartObject co = new ChartObject<>(ev, getBlock().scaleDepth((float) depth));
									// Set ChartObject name to label without taxon name
									String evString = ev.toString(false, false, false);
									if (evString.contains(taxon.toString(false, false, false)))
										evString = evString.replace(taxon.toString(false, false, false), "");
									co.setPlotName(evString.trim());
									// And set corrected depth and add to List
									co.setCorrDepth(depth);
									trackEvents.add(co);
								}
							}
						}

						// Plot event lines on track
						if (! trackEvents.isEmpty())
						{
							// Sorted by depth; the events array is created on first use with one
							// row per track.
							Collections.sort(trackEvents, new ChartObjectCompareDepth());
							if (events == null)
								events = new ChartObject[nTracks][];
							events[i] = trackEvents.toArray(new ChartObject[trackEvents.size()]);
						}
					}
				}
			}
		}
		else
		{
			/*
			 * Overplot case
			 */
			if (!$assertionsOff && p().track_style != PanelTaxonProperties.Track.SINGLE)
				throw new AssertionError();
			// Overplot: the parent's single tracks are reused and only their colours are computed
			// here; the highlight test needs Taxon track objects.
			tracks = parent.getOverplotTracks(this);
			n = tracks.size();
			nTracks = n;
			nCurves = m;
			tcColours = new Color[nTracks][nCurves];
			for (int nTrack = 0; nTrack < nTracks; nTrack++)
			{
				TaxonTrack track = tracks.get(nTrack);

				/*
				 * Get curve colour from highlight properties
				 */
				Color colour;
				if (p().highlightGroup != null && p().highlightGroup.isMember(((Taxon) track.object).getSpecID(), parent.p.getSynSchID()))
					colour = p().highlightColour;
				else
					colour = getDefaultColour();

				// Fill Colour array
				fillColourArray(colour, tcColours[nTrack]);
			}
		}

		// Create temp data arrays
		float[][][] sampleData = new float[parent.getnSamples()][n][m];
		// tally counts occurrences that are not outside counts, per sample and track; setSemiQuant
		// uses it to tell which cells hold data.
		int[][] tally = new int[parent.getnSamples()][n];
		AbundanceScheme[] abnSchemes = new AbundanceScheme[parent.getnSamples()];
		float[] sampleTotal = new float[parent.getnSamples()];
		curveData = new float[parent.getnSamples()][nTracks][nCurves];
		markerData = new boolean[parent.getnSamples()][nTracks];
		curveHasOutsideCount = new boolean[parent.getnSamples()][nCurves];
		curveLabels = new String[parent.getnSamples()][n];
		if (p().colourSuites)
			colours = new Color[parent.getnSamples()][nCurves];
		else
			colours = tcColours;

		// Loop through samples
		Iterator<Sample> sampleIt = parent.getSampleIterator(cp);
		int nSample = 0;
		while (sampleIt.hasNext())
		{
			Sample sample = sampleIt.next();
			// null means the sample lies within the block; TRUE or FALSE means outside, which only
			// opens the track's range upward or downward via setDataRange.
			Boolean sampleOutsideRange = isOutsideBlockRange(sample);

			for (Smpdtl smpdtl : sample.getSmpdtls())
			{
				// Use analysis?
				if (parent.useAnalysis(smpdtl, false))
				{
					// Get abundance scheme for sample
					if (sampleOutsideRange == null)
					{
						// More analyses than slots: this sample's remaining analyses are skipped
						// rather than overrunning the arrays.
						if (nSample > abnSchemes.length - 1)
						{
							System.out.println("Quitting sample/analysis setting loop in PanelTaxon.setData due to array size mismatch");
							break;
						}

						// Set subgroup colours if colour suites being used
						if (p().colourSuites)
							fillColourArray(analystColours[nSample], colours[nSample]);

						// Each used analysis takes the next slot, so nSample counts analyses, not
						// samples.
						abnSchemes[nSample] = parent.getDb().getAbundanceSchemeService().findAbundanceScheme(smpdtl.getHeader().getAbnSchID()).orElse(null);

						// Get count suites
						if (abnSchemes[nSample] != null && p().abn_style == PanelTaxonProperties.Abundance.SEMIQ)
							putSemiQuantSuite(smpdtl.getHeader());
					}

					// Loop through occurrences
					for (TaxonOcc fss : smpdtl.getOccurUnsorted())
					{
						// Use occurrence?
						if (useOcc(fss))
						{
							/*
							 * Determine index into arrays
							 * create the array index list to handle multiple-tracks for an occurrence, e.g., events with multiple taxa
							 */
							ArrayList<Integer> matchingTracks = new ArrayList<>();
							// Single tracks match by species ID. With synonyms applied under age
							// sorting, a junior synonym also matches and one occurrence may feed
							// several event tracks for the same taxon; otherwise the first match
							// ends the search.
							switch (p().track_style)
							{
								case SINGLE:
									for (int trackNo = 0; trackNo < tracks.size(); trackNo++)
									{
										Taxon t = tracks.get(trackNo).getTaxon();
										boolean trackMatch = false;
										if (fss.getTaxon().getSpecID() == t.getSpecID())
											trackMatch = true;

										// Possible synonym found, if Sort By Depth Event State
										if (parent.p.applySynToGroups && parent.p.synschID > 0 && p().sortType == PanelTaxonProperties.Sort.SORTAGE)
										{
											List<com.stratadata.model3.taxon.Taxon> juniorSynonyms = parent.getDb().getSynonymService().getSynonyms(parent.p.synschID, t.getSpecID(), parent.getDb().getTaxonService());
											for (com.stratadata.model3.taxon.Taxon tx : juniorSynonyms)
												if (tx.getSpecID() == fss.getTaxon().getSpecID())
												{
													trackMatch = true;
													break;
												}
										}
										if (trackMatch)
										{
											matchingTracks.add(trackNo);
											if (p().sortType != PanelTaxonProperties.Sort.SORTAGE)
												break; // allowed to add only once if not Sort By Depth Event State
										}
									}
									break;
								// Multi style: the curve is the taxon's index in taxa, and the
								// last match wins.
								case MULTI:
									int groupIndex = -1;
									if (taxa != null)
									{
										for (int taxaNum = 0; taxaNum < taxa.size(); taxaNum++)
										{
											Taxon t = taxa.get(taxaNum);
											if (fss.getTaxon().getSpecID() == t.getSpecID())
												groupIndex = taxaNum;
										}
									}
									if (groupIndex >= 0)
										matchingTracks.add(groupIndex);
									break;
								default:
									break;
							}

							for (Integer j : matchingTracks)
							{
								// Set data
								if (sampleOutsideRange == null)
								{
									// Count by abundance style: Q derives from the scheme with
									// split factors, SEMIQ derives through the scheme except for
									// outside counts, MIX totals the raw counts, and PA records 5
									// or 0.
									if (p().subgroup != PanelTaxonProperties.SubGroup.CMF)
									{
										// Store main data
										float count = 0.0f;
										switch (p().abn_style)
										{
											case Q:
												count = (float) fss.getDerivedCount(abnSchemes[nSample], p().useSplits ? smpdtl.getCoarse() : 0, p().useSplits ? smpdtl.getMedium() : 0, p().useSplits ? smpdtl.getFine() : 0);
												break;
											case SEMIQ:
												if (abnSchemes[nSample] == null)
												{
													count = 0.0f;
													break;
												}
												count = fss.isOutsideCount() ? 0.0f : (float) fss.getDerivedCount(abnSchemes[nSample]);
												break;
											case MIX:
												count = (float) fss.getTotalCount(p().useSplits ? smpdtl.getCoarse() : 0, p().useSplits ? smpdtl.getMedium() : 0, p().useSplits ? smpdtl.getFine() : 0);
												break;
											case PA:
												count = fss.isOutsideCount() ? 0 : 5;
												break;
											default:
												if (!$assertionsOff)
													throw new AssertionError();
												break;
										}

										// Normalise data
										if (p().abn_style != PanelTaxonProperties.Abundance.PA)  // per sample so no change from PA original
										{
											// Normalises to the chosen weight when the analysis
											// weight exceeds 0.0001: count 6 with weight 20 and
											// normal weight 10 becomes 3. Presence-absence is
											// assigned, not added, so repeats do not stack.
											if (p().normaliseWeight && smpdtl.getWeight() > 0.0001 && !p().abn_style.setSemiQuant())
												count *= p().normalWeight / smpdtl.getWeight();

											sampleData[nSample][j][m > 1 ? getSubgroupInt(fss) : 0] += count;
										}
										else
											sampleData[nSample][j][m > 1 ? getSubgroupInt(fss) : 0] = count;
									}
									else
									{
										// Coarse, medium, fine plot: store individual subgroup data
										switch (p().abn_style)
										{
											// Coarse, medium and fine split: the three size
											// fractions go to curves 0, 1 and 2; other abundance
											// styles throw.
											case Q:
												sampleData[nSample][j][0] += fss.getDerivedCount(abnSchemes[nSample], TaxonOcc.SizeFraction.COARSE, p().useSplits ? smpdtl.getCoarse() : 0);
												sampleData[nSample][j][1] += fss.getDerivedCount(abnSchemes[nSample], TaxonOcc.SizeFraction.MEDIUM, p().useSplits ? smpdtl.getMedium() : 0);
												sampleData[nSample][j][2] += fss.getDerivedCount(abnSchemes[nSample], TaxonOcc.SizeFraction.FINE, p().useSplits ? smpdtl.getFine() : 0);
												break;
											case MIX:
												sampleData[nSample][j][0] += fss.getCoarse() * (p().useSplits ? smpdtl.getCoarse() : 1);
												sampleData[nSample][j][1] += fss.getMedium() * (p().useSplits ? smpdtl.getMedium() : 1);
												sampleData[nSample][j][2] += fss.getFine() * (p().useSplits ? smpdtl.getFine() : 1);
												break;
											default:
												throw new SBException("Attempt to use split-factor sub-grouping for " + p().abn_style.toString());
										}
									}

									// Always store occurrence, range and marker info
									if (!fss.isOutsideCount())
										tally[nSample][j]++;

									// Subjective abundance text replaces labels for MIX, and for
									// SEMIQ when plotted as numbers.
									boolean useSubjAbund = p().abn_style == PanelTaxonProperties.Abundance.MIX || p().abn_style == PanelTaxonProperties.Abundance.SEMIQ && p().plot_style == PanelTaxonProperties.Plot.NUMBERS;

									// useRw is off only when reworked material is included
									// exclusively; while it is on and flags are shown, reworked
									// outside counts get no '+'.
									setLabel(fss, nSample, j, !Boolean.TRUE.equals(p().includeRw), useSubjAbund, true, abnSchemes[nSample]);

									// A single track records markers in column 0. Single tracks
									// then extend their range, skipping caved, reworked or
									// contaminated occurrences when flags are shown.
									if (nTracks == 1)
										markerData[nSample][0] = markerData[nSample][0] || fss.isMarker();
									else
										markerData[nSample][j] = markerData[nSample][j] || fss.isMarker();
								}

								// For Single Track set dataRange with special handling for min/maxtracks
								if (p().track_style == PanelTaxonProperties.Track.SINGLE)
									if (! p().showFlags || ! (fss.getCaved() || fss.getReworked() || fss.getContamination()))
										tracks.get(j).setDataRange(nSample, sampleOutsideRange);
							}
						}

						// Total using "Total type" setting: calculated across outer panel or group set
						// Done outside the usage check, so includes all taxa in Outer Panel Group Set Totals
						// First, determine whether to total count for this specific taxon...
						boolean parentUseOcc;
						// Relative totals consider every occurrence, even unused ones: the outer
						// panel's rule or group-set membership decides.
						switch (p().calc_style)
						{
							case RELATIVE_OUTER:
								parentUseOcc = parentUseOcc(fss);
								break;
							case RELATIVE_GROUP_SET:
								parentUseOcc = p().relativeGroupSet != null && p().relativeGroupSet.isMember(fss.getSpecID(), p().getSynSchID(), true);
								break;
							default:
								parentUseOcc = false;
								break;
						}

						// ...and then total counts when determining totals
						boolean useFssTotal = parentUseOcc;

						if (useFssTotal)
						{
							if (sampleOutsideRange == null)
								sampleTotal[nSample] += getDerivedCount(fss, smpdtl, abnSchemes[nSample], 1);
						}
					} // fss loop

					// Slots advance only for analyses inside the block, matching the parent's
					// sample order.
					if (sampleOutsideRange == null)
						nSample++;
				}
			} // smpdtl loop
		}

		// Modify for semi-quantitative samples
		if (p().abn_style.setSemiQuant())
			setSemiQuant(sampleData, tally, abnSchemes, n);

		// All returns generated in this method - copy to arrays
		copySampleData(sampleData, null, m, cp, sampleTotal, null);
	}

	void setAnalystColours(Color[] colours)
	{
		// Used directly, not copied; with colour suites it must cover every sample slot.
		analystColours = colours;
	}

	/**
	 * Orders taxa by scaled end depth, shallowest first for sort 0 and deepest first for sort 1,
	 * keeping genus order among ties.
	 */
	private void sortTaxonList(List taxa) throws SBException, SQLException
	{
		// Sort taxon list into Depth order
		int sort = p().sortType.getIntegerEquivalent();
		// The genus sort sets the tie order, since the swap loop below moves only strictly
		// out-of-order pairs.
		Taxon.sort(taxa, Taxon.SortOrder.SORT_GENUS);
		Float[] ypos = new Float[taxa.size()];
		for (int i = 0; i < taxa.size(); i++)
		{
			Taxon taxon = (Taxon) taxa.get(i);
			for (Well well : getBlock().getWells())
			{
				double depth = well.getEndSampleDepth(taxon.getSpecID(), parent.getDiscID(), sort, p().showFlags);
				float y = getBlock().scaleDepth((float) depth, well);
				// Across wells the smallest y is kept for sort 0 and the largest otherwise.
				if (ypos[i] == null)
					ypos[i] = y;
				else if (p().sortType.getIntegerEquivalent() == 0)
					ypos[i] = Math.min(ypos[i], y);
				else
					ypos[i] = Math.max(ypos[i], y);
			}
		}
		boolean swap = true;
		// Swaps the first out-of-order pair found and restarts the scan, until a full pass finds
		// none; ypos [5, 3] with sort 0 becomes [3, 5], the taxa swapped alongside.
		while (swap)
		{
			swap = false;
			for (int i = 1; i < ypos.length; i++)
			{
				// Swap record with one above
				if ((sort == 0 && ypos[i] < ypos[i - 1]) || (sort == 1 && ypos[i] > ypos[i - 1]))
				{
					swap = true;

					// Swap arrays
					float tempDepth = ypos[i];
					ypos[i] = ypos[i - 1];
					ypos[i - 1] = tempDepth;
					Taxon tempTaxon = (Taxon) taxa.get(i);
					taxa.remove(i);
					taxa.add(i - 1, tempTaxon);
					break;
				}
			}
		}
	}

	// Get attributed string
	private AttributedString toAttString(Object o, boolean overrideCat)
	{
		// Taxon object?
		if (o instanceof Taxon)
		{
			Taxon modelTaxon = (Taxon) o;
			// With a synonymy scheme the name is built through the synonym service; genera use
			// their own format; other objects give null.
			if (parent.p.synschID > 0)
			{
				return TaxonNameService.toSynonymAttributedString(parent.getDb().getSynonymService(), parent.getDb().getTaxonService(),  parent.p.synschID, modelTaxon.getSpecID(), p().hdr_italics, parent.p.showJuniorSynonyms, p().hdr_author, overrideCat);
			}
			else
			{
				return modelTaxon.toAttributedString(p().hdr_italics, p().hdr_author, overrideCat);
			}
		}

		// Or genus object
		else if (o instanceof Genus)
			return ((Genus) o).toAttributedString(p().hdr_italics, overrideCat);

		// Otherwise no string
		else
			return null;
	}


	// Get list of TxGroups for both inner & outer panels
	private List<TxGroup> getTxGroups() throws SQLException
	{
		// Own filter set first, then the parent's, else a one-element list holding the own filter
		// group.
		if (getFilterSet() != null)
			return getFilterSet().getGroups();
		else if (parent.getFilterSet()!= null)
			return parent.getFilterSet().getGroups();
		else
		{
			List<TxGroup> groups = new LinkedList<>();
			groups.add(getFilterGroup());
			return groups;
		}
	}

	private void setDataGroup(ChartProperties cp) throws SQLException, SBException {
		// A group or set is needed to define tracks; builds one track per group, or one multi
		// track of groups, with subgroup curves, then fills the samples.
		if (getFilterSet() == null && getFilterGroup() == null && parent.getFilterSet() == null) {
			throw new SBException("Cannot group by taxon group unless filtered by set or group");
		}

		// initialise curves depending on grouping, initialise tracks depending on current TrackStyle

		List<TxGroup> groups = getTxGroups();
		int n = groups.size();
		String[] subgroups = getSubgroups();
		// At least one curve even when there are no subgroups.
		int m = subgroups.length > 0 ? subgroups.length : 1; // subgroups are curves

		if (p().track_style == PanelTaxonProperties.Track.MULTI) {
			nCurves = n;
			nTracks = 1;
		} else { // SINGLE, STACKED
			nCurves = m;
			nTracks = n;
		}

		// Overplot: the groups are replaced by the parent's track objects so data line up with
		// those tracks.
		if (isOverplot()) {
			tracks = parent.getOverplotTracks(this);
			nTracks = tracks.size();
			assert p().track_style == PanelTaxonProperties.Track.SINGLE;
			groups.clear();
			for (TaxonTrack track : tracks) {
				groups.add((TxGroup)track.object);
			}
			n = groups.size();
		}

		Color[] tcColours = new Color[n];
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			// Every group is observed, so its edits trigger a reload through update.
			groups.get(i).addWeakObserver(this);
			tcColours[i] = p().inheritFilterColour ? groups.get(i).getColour() : p().colour;
			names[i] = groups.get(i).getName();
		}

		if (p().colourSuites) {
			colours = new Color[parent.getnSamples()][nCurves];
		} else {
			colours = new Color[nTracks][nCurves];
			if (isOverplot()) {
				for (int i = 0; i < nTracks; i++) {
					fillColourArray(tcColours[i], colours[i]);
				}
			}
		}

		if (!isOverplot()) {
			tracks.clear();
			for (int i = 0; i < nTracks; i++) {
				TaxonTrack newTrack;
				if (p().track_style == PanelTaxonProperties.Track.MULTI) {
					newTrack = new TaxonTrack(null, "Groups", names, null, null);
					if (!p().colourSuites)
						colours[i] = tcColours;
				} else { // SINGLE, STACKED
					//names/colours as passed, still working with all groups but only plotting for one
					newTrack = new TaxonTrack(null, names[i], subgroups, groups.get(i), null);
					if (!p().colourSuites)
						fillColourArray(tcColours[i], colours[i]);
					if (p().cmpStd != null) {
						p().cmpStd.loadEvents();
						TxGroup group = groups.get(i);
						Double minAge = null;
						Double maxAge = null;
						// Age span over every taxon in the group; a taxon with no range clears
						// both ages and stops. Ranges (5, 10) and (8, 15) give minimum 5 and
						// maximum 15.
						for (Taxon t : parent.getDb().getTxGroupTaxa(group)) {
							CompositeStandard.AgeRange r = p().cmpStd.getAgeRange(t, true);
							if (r == null) {
								maxAge = null;
								minAge = null;
								break;
							}
							if (r.getMinAge() != null) {
								if (minAge == null || r.getMinAge() < minAge) {
									minAge = r.getMinAge();
								}
								if (maxAge == null || r.getMinAge() > maxAge) {
									maxAge = r.getMinAge();
								}
							}
							if (r.getMaxAge() != null) {
								if (maxAge == null || r.getMaxAge() > maxAge) {
									maxAge = r.getMaxAge();
								}
								if (minAge == null || r.getMaxAge() < minAge) {
									minAge = r.getMaxAge();
								}
							}
						}
						if (minAge != null || maxAge != null) {
							newTrack.minAge = minAge;
							newTrack.maxAge = maxAge;
							setTrackUnits(newTrack);
						}
					}
				}
				tracks.add(newTrack);
			}
		}

		curveData = new float[parent.getnSamples()][nTracks][nCurves];
		curveHasOutsideCount = new boolean[parent.getnSamples()][nCurves];
		curveLabels = new String[parent.getnSamples()][nTracks];

		fillSampleData(cp, groups.toArray(), m, n);
	}

	private void setDataCat(ChartProperties cp) throws SQLException, SBException {
		// no groups/subgroups, tracks by category in curves
		Map<String, Category> catMap = new HashMap<>();
		// Categories present in used occurrences become tracks named by mnemonic; fillSampleData
		// then matches occurrences to them by mnemonic.
		for (Smpdtl smpdtl : parent.plotSmpdtl) {
			if (parent.useAnalysis(smpdtl, true)) {
				for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
					if (useOcc(occ)) {
						Category c = parent.getDb().getCategoryService().findCategory(occ.getTaxon().getCatMnem()).get();
						// Keyed by mnemonic, so each category appears once.
						catMap.put(c.getMnemonic(), c);
					}
				}
			}
		}
		int n = catMap.size();
		List<Category> cats = parent.sortFilterCategories(new ArrayList<>(catMap.values()));

		Color[] tcColours = new Color[n];
		String[] names = new String[n];
		for (int i = 0; i < cats.size(); i++) {
			tcColours[i] = p().inheritFilterColour ? cats.get(i).getColour() : p().colour;
			names[i] = cats.get(i).getMnemonic();
		}
		int m = setTracks(names, null, tcColours, n);
		fillSampleData(cp, names, m, n);
	}

	private void setDataGenus(ChartProperties cp) throws SQLException, SBException {
		// no groups/subgroups, tracks by genus in curves
		List<Genus> genera;
		if (!isOverplot()) {
			// Distinct sorted genera of used occurrences become tracks; an overplot reuses the
			// parent's genera.
			genera = Arrays.stream(parent.plotSmpdtl)
				.flatMap(smpdtl -> smpdtl.getOccurUnsorted().stream())
				.filter(occ -> useOccNoException(occ))
				.map(occ -> occ.getTaxon().getGenus().getGenusCopy())
				.distinct()
				.sorted()
				.toList();
			} else {
				genera = parent.getOverplotTracks(this).stream().map(t -> (Genus)t.object).toList();
			}

		int n = genera.size();
		Color[] tcColours = new Color[n];
		AttributedString[] attNames = new AttributedString[n];
		for (int i = 0; i < genera.size(); i++) {
			tcColours[i] = p().inheritFilterColour ? genera.get(i).getColour() : p().colour;
			attNames[i] = toAttString(genera.get(i), false);
		}
		Object[] arr = genera.toArray();
		int m = setTracks(arr, attNames, tcColours, n);
		fillSampleData(cp, arr, m, n);
	}

	private void setDataSubType(ChartProperties cp) throws SQLException, SBException {
		// no groups/subgroups, tracks by SpecSubtype
		LinkedList<String> types = new LinkedList<>();
		// Distinct species-type strings, sorted alphabetically, become tracks in the default
		// colour.
		for (Smpdtl smpdtl : parent.plotSmpdtl) {
			for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
				if (useOcc(occ)) {
					String type = occ.getSpecTypeString();
					if (!types.contains(type)) {
						types.add(type);
					}
				}
			}
		}

		int n = types.size();
		Collections.sort(types);
		Color[] tcColours = new Color[n];
		String[] names = new String[n];
		for (int i = 0; i < types.size(); i++) {
			tcColours[i] = getDefaultColour();
			names[i] = types.get(i);
		}
		int m = setTracks(names, null, tcColours, n);
		fillSampleData(cp, names, m, n);
	}

	private void setDataBoolean(ChartProperties cp) throws SQLException, SBException {
		// no groups/subgroups, tracks are boolean (Shared etc.), curves are no/yes
		int n = 2;
		// Two tracks named by the grouping's curve names, blue for index 0 and red for 1;
		// fillSampleData puts questionable identifications in 1.
		Color[] tcColours = {new Color(0x3366cc), new Color(0xcc3333)};
		String[] curveNames = p().group.getCurveNames();
		assert curveNames != null;
		int m = setTracks(curveNames, null, tcColours, n);
		fillSampleData(cp, curveNames, m, n);
	}

	private void setDataSituation(ChartProperties cp) throws SQLException, SBException {
		// no groups/subgroups, curves by situation
		int n = 5;
		// Five tracks in the order fillSampleData maps situations: in situ, TR, RW, CV, CN.
		Color[] tcColours = {new Color(0x33cc64), new Color(0x3366cc), new Color(0xcc3333), new Color(0x323232), new Color(0x9933cc)};
		String[] curveNames = p().group.getCurveNames();
		assert curveNames != null;
		int m = setTracks(curveNames, null, tcColours, n);
		fillSampleData(cp, curveNames, m, n);
	}

	private void setDataTotal(ChartProperties cp) throws SQLException, SBException {
		// One total track whose title reflects the calculation and the filter.
		int n = 1;
		String prefix = null;
		// Category or group filters prefix the title with their name; other filters with their own
		// text.
		if (getPanelTaxonOcc().getFilterObj() != null) {
			if (getPanelTaxonOcc().getFilterObj().getFilter() instanceof Integer) {
				if (getFilterCat() != null) {
					prefix = getFilterCat().getName();
				} else if (getFilterGroup() != null) {
					prefix = getFilterGroup().getName();
				} else {
					assert false;
				}
			} else {
				prefix = getPanelTaxonOcc().getFilterObj().toString(false);
			}
		}

		String trackTitle;
		switch (p().calc_style) {
			case RELATIVE_OUTER:
				trackTitle = "% ";
				if (parent.p.filter_set != null) {
					trackTitle += parent.p.filter_set.getName();
				} else {
					trackTitle += parent.getDiscID().getAbr(true);
				}
				break;
			case RELATIVE_GROUP_SET:
				trackTitle = "% ";
				if (p().relativeGroupSet != null) {
					trackTitle += p().relativeGroupSet.getName();
				} else {
					trackTitle += "Unknown";
				}
				break;
			case RICHNESS:
			case SHANNON:
			case FISHER:
			case COSINETHETA:
				trackTitle = p().calc_style.toString();
				// Capitalises the first letter.
				trackTitle = trackTitle.substring(0, 1).toUpperCase() + trackTitle.substring(1);
				break;
			default:
				trackTitle = getPanelTotalTitle(p());
				if (isOverplot()) {
					trackTitle += ", cutoff = " + (int)p().getCutoff(false);
				}
		}
		// Without the sub-header key, the inclusion note joins the title.
		if (!p().hdr_key) {
			String dataInclustionDescriptor = getDataInclusionDescriptor();
			if (dataInclustionDescriptor != null) {
				trackTitle += " " + dataInclustionDescriptor;
			}
		}
		// With a prefix the title becomes 'Prefix (title)' in lower case, for example 'Foo
		// (normalised count)'.
		trackTitle = prefix != null ? prefix + " (" + trackTitle.toLowerCase() + ")" : trackTitle;
		int m = setTracks(new String[]{trackTitle}, null, new Color[]{getDefaultColour()}, n);
		fillSampleData(cp, null, m, n);

		// An overplot not sharing data: with no underlying track its own width is zeroed;
		// otherwise both tracks take the larger width so they line up.
		if (isOverplot() && !parent.overplotDataMatches(this) && !tracks.isEmpty()) {
			// zero the underlying plot width if there is no data to set it,
			// and increase the overplot width if somehow more is needed than the underlying
			List<TaxonTrack> overplotTracks = parent.getOverplotTracks(this);
			if (overplotTracks.isEmpty()) {
				tracks.get(0).width = 0;
				LOGGER.log(Level.WARNING, "inner taxon panel '" + this.toString() + "' overplot track non-empty on empty underlying track: ", this);
			} else {
				TaxonTrack parentTrack = overplotTracks.get(0);
				float maxWidth = Math.max(parentTrack.width, tracks.get(0).width);
				parentTrack.width = maxWidth;
				tracks.get(0).width = maxWidth;
			}
		}
	}


	private void fillSampleData(ChartProperties cp, Object[] objects, int m, int n) throws SQLException, SBException {
		// Shared sample loop for grouped panels: each used occurrence is matched to a track index
		// j, counted into sampleData, labelled and its range recorded; relative totals are summed
		// alongside.
		assert objects == null || objects.length == n;

		float[][][] sampleData = new float[parent.getnSamples()][n][m]; // three levels: sample, track, curve
		boolean[][][] sampleDataOutsideCount = new boolean[parent.getnSamples()][n][m]; // three levels: sample, track, curve (OR outside count values)

		// if calculating relative abundance, find total or fully-identified number per sample
		float[] sampleTotal = null;
		if (p().calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER || p().calc_style == PanelTaxonProperties.Calc.RELATIVE_GROUP_SET) {
			sampleTotal = new float[parent.getnSamples()];
		}

		// tally maps each taxon to its summed count per sample and track, for diversity, richness,
		// cosine and semi-quantitative results.
		HashMap<Taxon, Float>[][] tally = new HashMap[parent.getnSamples()][n];
		AbundanceScheme abnSchemes[] = new AbundanceScheme[parent.getnSamples()];
		// taxa linked to the interpretation's events, if only those are to be included
		Set<Taxon> eventTaxa = null;

		// With event-linked taxa only, other occurrences are skipped before they reach totals too.
		if (getInterp() != null &&  p().onlyIncludeTaxaLinkedToEvents) {
			eventTaxa = new HashSet<Taxon>();
			for (WellEvent ev : getInterp().getEvents()) {
				Taxon eventTaxon = ev.getEvent().getTaxon();
				eventTaxa.add(eventTaxon);
			}
		}

		Iterator sampleIt = parent.getSampleIterator(cp);
		int nSample = 0;
		while (sampleIt.hasNext()) {
			Sample sample = (Sample) sampleIt.next();
			Boolean sampleOutside = isOutsideBlockRange(sample);

			for (Smpdtl smpdtl : sample.getSmpdtls()) {
				if (parent.useAnalysis(smpdtl, true)) {
					// suite of analyses from this sample will share a colour
					if (sampleOutside == null) {
						if (p().colourSuites) {
							fillColourArray(analystColours[nSample], colours[nSample]);
						}
						if (nSample > abnSchemes.length - 1) {
							System.out.println("Quitting sample/analysis setting loop in PanelTaxon.fillSampleData due to array size mismatch");
							break;
						}
						abnSchemes[nSample] = parent.getDb().getAbundanceSchemeService().findAbundanceScheme(smpdtl.getHeader().getAbnSchID()).orElse(null);
						if (abnSchemes[nSample] != null && p().abn_style == PanelTaxonProperties.Abundance.SEMIQ) {
							putSemiQuantSuite(smpdtl.getHeader());
						}
					}

					for (TaxonOcc fss : smpdtl.getOccurUnsorted()) {
						if (eventTaxa != null && !eventTaxa.contains(fss.getTaxon())) {
							continue;
						}
						if (useOcc(fss)) {
							Integer j = null; // result of subgrouping
							List<Integer> multiCurves = null;
							String compString = "";
							switch (p().group) {
								case CAT:
								case SUBTYPE:
									switch (p().group) {
										case CAT:
											compString = fss.getTaxon().getCatMnem();
											break;
										case SUBTYPE:
											compString = fss.getSpecTypeString();
											break;
										default:
											assert false;
									}

									// Matched by string equality with the track objects.
									for (int i = 0; i < n; i++) {
										if (compString.equals(objects[i])) {
											j = i;
											break;
										}
									}
									break;

								case GENUS:
									for (int i = 0; i < n; i++) {
										if (((Genus) objects[i]).getGenID() == (fss.getTaxon().getGenID())) {
											j = i;
											break;
										}
									}
									break;

								case GROUP: // seems unlikely to be helpful for overplot??
									// A taxon in several groups feeds each, and countOcc divides
									// its count by the number of groups: count 6 in two groups
									// adds 3 to each.
									for (int i = 0; i < n; i++) {
										if (((TxGroup) objects[i]).isMember(fss.getTaxon().getSpecID(), parent.p.applySynToGroups ? parent.p.getSynSchID() : 0)) {
											if (j != null) {
												if (multiCurves == null) {
													multiCurves = new LinkedList<>();
													multiCurves.add(j);
												}
												multiCurves.add(i);
											} else
												j = i;
										}
									}
									break;

								case SITU:
									// Situations outside these five leave j null.
									switch (fss.getSituation()) {
										case INSITU:
											j = 0;
											break;
										case TR:
											j = 1;
											break;
										case RW:
											j = 2;
											break;
										case CV:
											j = 3;
											break;
										case CN:
											j = 4;
											break;
									}
									break;

								case CONF:
									j = fss.getQuestionable() ? 1 : 0;
									break;

								default:
									j = 0;
							}

							// Non-overplot data must match a track; an overplot may meet
							// occurrences that none of its tracks show.
							if (sampleOutside == null) {
								if (!isOverplot()) {
									assert j != null;
								}
								if (j != null) {
									if (multiCurves != null) {
										Integer[] jarr = multiCurves.toArray(new Integer[0]);
										for (Integer j2 : jarr) {
											countOcc(sampleData, sampleDataOutsideCount, nSample, j2, m, fss, smpdtl, abnSchemes[nSample], tally, jarr.length);
											setLabel(fss, nSample, j2, p().group != PanelTaxonProperties.Group.SITU && !Boolean.TRUE.equals(p().includeRw), p().group == PanelTaxonProperties.Group.SPEC && p().abn_style == PanelTaxonProperties.Abundance.MIX, p().group != PanelTaxonProperties.Group.CONF, null);
										}
									} else {
										countOcc(sampleData, sampleDataOutsideCount, nSample, j, m, fss, smpdtl, abnSchemes[nSample], tally, 1);
										setLabel(fss, nSample, j, p().group != PanelTaxonProperties.Group.SITU && !Boolean.TRUE.equals(p().includeRw), p().group == PanelTaxonProperties.Group.SPEC && p().abn_style == PanelTaxonProperties.Abundance.MIX, p().group != PanelTaxonProperties.Group.CONF, null);
									}
								}
							}
							// Single tracks extend their ranges, skipping flagged occurrences when
							// flags are shown.
							if (p().track_style == PanelTaxonProperties.Track.SINGLE && j != null && tracks.size() > j && !(p().showFlags && (fss.getCaved() || fss.getReworked() || fss.getContamination()))) {
								tracks.get(j).setDataRange(nSample, sampleOutside);
							}
						}

						// for relative abundance, consider whether this occurrence should be counted
						boolean useFssInTotal = false;
						switch (p().calc_style) {
							case RELATIVE_OUTER:
								if (parentUseOcc(fss)) {
									useFssInTotal = true;
								}
								break;

							case RELATIVE_GROUP_SET:
								if (p().relativeGroupSet != null && p().relativeGroupSet.isMember(fss.getSpecID(), p().getSynSchID(), true)) {
									useFssInTotal = true;
								}
								break;
						}

						if (useFssInTotal && sampleOutside == null) {
							sampleTotal[nSample] += getDerivedCount(fss, smpdtl, abnSchemes[nSample], 1);
						}

					}
					if (sampleOutside == null) {
						nSample++;
					}
				}
			}
		}

		if (p().abn_style.setSemiQuant()) {
			setSemiQuant(sampleData, tally, abnSchemes, n);
		}

		copySampleData(sampleData, sampleDataOutsideCount, m, cp, sampleTotal, tally);

	}

	private float getDerivedCount(TaxonOcc fss, Smpdtl smpdtl, AbundanceScheme abnScheme, int divisor) {
		// MIX counts ignore the abundance scheme; the count is normalised, then split evenly when
		// divisor exceeds 1.
		double derivedCount = fss.getDerivedCount(p().abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null, p().useSplits ? smpdtl.getCoarse() : 0f, p().useSplits ? smpdtl.getMedium() : 0f, p().useSplits ? smpdtl.getFine() : 0f);
		derivedCount = getNormalisedCount(smpdtl, derivedCount);
		if (divisor > 1) { // in case of duplicated (grouped) species, allocate occurrence evenly to all subgroups
			derivedCount /= (double) divisor;
		}
		return (float) derivedCount;
	}

	private double getNormalisedCount(Smpdtl smpdtl, double derivedCount) {
		// Scales by normalWeight / weight for positive weights, except for semi-quantitative
		// counts.
		if (p().normaliseWeight && smpdtl.getWeight() > 0 && p().abn_style != PanelTaxonProperties.Abundance.SEMIQ) {
			derivedCount *= (p().normalWeight / smpdtl.getWeight());
		}
		return derivedCount;
	}

	private void countOcc(float[][][] sampleData, boolean[][][] sampleDataOutsideCount, int nSample, int j, int m, TaxonOcc fss, Smpdtl smpdtl, AbundanceScheme abnScheme, HashMap[][] tally, int divisor) {
		// MIX occurrences with no counted individuals contribute nothing.
		if (p().abn_style == PanelTaxonProperties.Abundance.MIX && fss.getTotalCount() == 0)
			return;

		// For diversity, richness and semi-quantitative results, counts also accumulate per taxon
		// in tally.
		if (!fss.isOutsideCount() && (p().calc_style.isDiversity || p().calc_style == PanelTaxonProperties.Calc.RICHNESS || p().abn_style.setSemiQuant())) {
			if (tally[nSample][j] == null)
				tally[nSample][j] = new HashMap<Taxon, Float>();
			if (tally[nSample][j].get(fss.getTaxon()) == null)
				tally[nSample][j].put(fss.getTaxon(), getDerivedCount(fss, smpdtl, abnScheme, divisor));
			else {
				float count = (Float) tally[nSample][j].get(fss.getTaxon());
				count += getDerivedCount(fss, smpdtl, abnScheme, divisor);
				tally[nSample][j].put(fss.getTaxon(), count);
			}
		}

		switch (p().calc_style) {
			// Richness adds 1 per occurrence; Shannon and Fisher sum counts into curve 0, giving N
			// for the sample.
			case RICHNESS:
				sampleData[nSample][j][m > 1 ? getSubgroupInt(fss) : 0] += 1;
				break;
			case SHANNON:
			case FISHER:
				sampleData[nSample][j][0] += getDerivedCount(fss, smpdtl, abnScheme, divisor);
				break;
			default:
				// Coarse, medium and fine fractions fill curves 0 to 2; otherwise the count goes
				// to the subgroup curve and the outside-count flag is recorded, the last
				// occurrence overwriting.
				if (p().subgroup == PanelTaxonProperties.SubGroup.CMF) {
					AbundanceScheme abnSch = p().abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null;
					sampleData[nSample][j][0] += getNormalisedCount(smpdtl, fss.getDerivedCount(abnSch, TaxonOcc.SizeFraction.COARSE, p().useSplits ? smpdtl.getCoarse() : 0f));
					sampleData[nSample][j][1] += getNormalisedCount(smpdtl, fss.getDerivedCount(abnSch, TaxonOcc.SizeFraction.MEDIUM, p().useSplits ? smpdtl.getMedium() : 0f));
					sampleData[nSample][j][2] += getNormalisedCount(smpdtl, fss.getDerivedCount(abnSch, TaxonOcc.SizeFraction.FINE, p().useSplits ? smpdtl.getFine() : 0f));
				} else {
					sampleData[nSample][j][m > 1 ? getSubgroupInt(fss) : 0] += getDerivedCount(fss, smpdtl, abnScheme, divisor);
					sampleDataOutsideCount[nSample][j][m > 1 ? getSubgroupInt(fss) : 0] = fss.isOutsideCount();
				}
				break;
		}
	}

   /**
    * Padding added to track widths after the bar and label.
    */
   private final static float TEXT_EXTRA_SPACING = 1.5f;
   /**
    * Fisher's alpha needs more than this many individuals.
    */
   private final static int SHANNON_MIN_NINDIVIDUALS = 1;



   private int setTracks(Object[] objs, AttributedString[] attNames, Color[] tcColours, int n) throws SBException, SQLException
   {
      // Creates tracks for objs with colours, sizes curveData and curveLabels, and returns the
      // number of subgroup curves. In an overplot matching its parent it reuses the parent's
      // tracks and reorders objs to them.
      assert (objs.length == tcColours.length);
      assert (objs.length == n);
      String[] subgroups = getSubgroups();
      // At least one curve even when there are no subgroups.
      int m = subgroups.length > 0 ? subgroups.length : 1;
      if (p().track_style == PanelTaxonProperties.Track.MULTI)
      {
         nCurves = n;
         nTracks = 1;
      }
      else
      {
         nCurves = m;
         nTracks = n;
      }

      boolean usingParentTracks = false; // Tracks will be set from overplot
      if (isOverplot())
      {
         // The trackStyle must be Track.SINGLE or we can't overplot
         assert (p().track_style == PanelTaxonProperties.Track.SINGLE);
         // If there is more than one track we overplot on each one
         if (parent.overplotDataMatches(this))
         {
            tracks = parent.getOverplotTracks(this);
            usingParentTracks = true;
            assert (nTracks >= tracks.size());
            nTracks = tracks.size();
            // A total overplot appends its own name to the shared track's name.
            if (nTracks > 0 && p().group == PanelTaxonProperties.Group.TOTAL)
            {
               // Append the name of the current group
               tracks.get(0).name += ", " + objs[0].toString();
            }
         }
         else
         {
            assert (nTracks == 1);
         }
      }
      if (p().colourSuites)
         colours = new Color[parent.getnSamples()][nCurves];
      else
         colours = new Color[nTracks][nCurves];
      // Make a copy of objs to associate with each TaxonTrack, and keep a string
      // name for each one to make the matching in the following code easier.
      Object[] objects = Arrays.copyOf(objs, n);
      String[] names = new String[objects.length];
      for (int j = 0; j < objects.length; j++)
      {
         // Genera are named with toString(true); matching below compares these names.
         names[j] = (objects[j] instanceof Genus)
               ? ((Genus) objects[j]).toString(true) : objects[j].toString();
         // New tracks drop String objects, so tracks that carry only a name hold a null object.
         if (!usingParentTracks)
         {
            // Replace String objects with null
            if (objects[j] instanceof String)
               objects[j] = null;
         }
      }
      if (usingParentTracks)
      {
         // Each parent track finds the object with the same name; objs[i] is overwritten with it,
         // so the caller's array now follows the parent's track order for fillSampleData.
         if (nTracks > 1)
         {
            // Set the appropriate colour track for each taxon on the overplot
            for (int i = 0; i < tracks.size(); i++)
            {
               for (int j = 0; j < names.length; j++)
               {
                  if (Objects.equals(tracks.get(i).name, names[j]))
                  {
                     objs[i] = objects[j];
                     if (!p().colourSuites)
                        fillColourArray(tcColours[j], colours[i]);
                     break;
                  }
               }
            }
         }
         else if (!p().colourSuites && nTracks > 0)
         {
            // Only 1 track so the taxon can be anything
            fillColourArray(tcColours[0], colours[0]);
         }
      }
      else
      {
         // Set up the tracks and colours
         tracks.clear();
         for (int i = 0; i < nTracks; i++)
         {
            TaxonTrack newTrack = null;
            // Multi style: one track with all names as curves, sharing the colour array as its
            // row.
            if (p().track_style == PanelTaxonProperties.Track.MULTI)
            {
               newTrack = new TaxonTrack(null, p().group.getTrackAdj(), names, null, null);
               if (!p().colourSuites)
                  colours[i] = tcColours;
            }
            else
            {
               newTrack = new TaxonTrack(attNames != null ? attNames[i] : null, names[i], subgroups,
                     objects[i], null);
               if (!p().colourSuites)
                  fillColourArray(tcColours[i], colours[i]);
            }
            tracks.add(newTrack);
         }
      }
      // Sized to the final track and curve counts for copySampleData.
      curveData = new float[parent.getnSamples()][nTracks][nCurves];
      curveHasOutsideCount = new boolean[parent.getnSamples()][nCurves];
      curveLabels = new String[parent.getnSamples()][nTracks];
      return m;
   }

   private void setSpecTypes() throws SBException, SQLException
   {
      // Computed only when null or empty, from occurrences that pass both filters, then sorted by
      // ID.
      if (specTypes == null || specTypes.isEmpty())
      {
         specTypes = new LinkedList<>();
         for (Smpdtl smpdtl : parent.plotSmpdtl)
         {
            if (parent.useAnalysis(smpdtl, false))
            {
               for (TaxonOcc occ : smpdtl.getOccurUnsorted())
               {
                  if (useOcc(occ))
                  {
                     int type = occ.getSpecType();
                     if (!specTypes.contains(type))
                        specTypes.add(type);
                  }
               }
            }
         }
         Collections.sort(specTypes);
      }
   }

   private static void fillColourArray(Color baseColour, Color[] colourArray)
   {
      // To avoid any invalid array sizes when overplotting
      if (colourArray.length == 0)
         return;
      // Empty arrays are left alone; otherwise ColourUtils fills one colour per entry from the
      // base.
      ColourUtils.fillColourArray(baseColour, colourArray);
   }

   private String[] getSubgroups() throws SBException, SQLException
   {
      // Groupings with fixed names return them; otherwise subgroup names are species-type
      // descriptions, or two demonstration names when there is no well.
      if (p().subgroup.getGroupNames() == null)
      {
         if (getBlock().getWell() != null)
         {
            setSpecTypes();
            String[] names = new String[specTypes.size()];
            for (int i = 0; i < specTypes.size(); i++)
            {
               names[i] = parent.getDb().getSpeciesTypeService().getSpeciesType(specTypes.get(i))
                     .map(SpeciesType::description).orElse("");
            }
            return names;
         }
         else
            return new String[] { "Adult", "Juvenile" };
      }
      else
         return p().subgroup.getGroupNames();
   }

   private int getSubgroupInt(TaxonOcc fss)
   {
      // Curve index of an occurrence within its track: confidence gives 1 for questionable,
      // situation 0 to 4, sub-type its position in specTypes; anything else 0.
      switch (p().subgroup)
      {
      case CONF:
         if (fss.getQuestionable())
            return 1;
         else
            return 0;
      case SITU:
         switch (fss.getSituation())
         {
         case INSITU:
            return 0;
         case TR:
            return 1;
         case RW:
            return 2;
         case CV:
            return 3;
         case CN:
            return 4;
         }
         // Other situations are grouped by the questionable flag
         if (fss.getQuestionable())
            return 1;
         else
            return 0;
      case SUBTYPE:
         for (int i = 0; i < specTypes.size(); i++)
         {
            if (fss.getSpecType() == specTypes.get(i))
               return i;
         }
         // A type not in the list falls back to curve 0.
         return 0;
      default:
         return 0;
      }
   }

   private void setSemiQuant(float[][][] sampleData, int[][] tally, AbundanceScheme[] abnSchemes,
         int n) throws SBException
   {
      // Replaces counts with fixed bar values; other styles leave them unchanged.
      switch (p().abn_style)
      {
      // Any presence gives a bar as wide as hist_height, stored as hist_height / horzScale.
      case PA:
         for (int i = 0; i < parent.getnSamples(); i++)
         {
            for (int j = 0; j < n; j++)
            {
               if (tally[i][j] > 0)
                  sampleData[i][j][0] = p().hist_height / p().horzScale;
            }
         }
         break;
      // Semi-quantitative: the scheme's 1-based designator for the count sets the value, maxValue
      // / entries * designator; 5 entries, designator 3, hist_height 4 and scale 0.5 give 8 / 5 *
      // 3 = 4.8. One scheme per sample is required.
      case SEMIQ:
         if (abnSchemes == null || abnSchemes.length != sampleData.length)
            throw new IllegalArgumentException(
                  "Abundance scheme array invalid in setSemiQuant()");
         float maxValue = p().hist_height / p().horzScale;
         for (int i = 0; i < parent.getnSamples(); i++)
         {
            for (int j = 0; j < n; j++)
            {
               if (sampleData[i][j][0] > 0f && tally[i][j] > 0)
               {
                  // Counts are truncated to int before the scheme lookup.
                  int count = (int) sampleData[i][j][0];
                  if (abnSchemes[i] != null)
                  {
                     // designator values are 1 based
                     int designator = abnSchemes[i].getIndex(count) + 1;
                     sampleData[i][j][0] = maxValue / abnSchemes[i].getEntryCount() * designator;
                  }
                  else
                     sampleData[i][j][0] = 0f;
               }
            }
         }
         break;
      default:
      }
   }

   private void setSemiQuant(float[][][] sampleData, HashMap[][] mapTally,
         AbundanceScheme[] as, int n) throws SBException
   {
      // Convert the HashMap array to an int[][] array for passing to main function
      int[][] tally = new int[mapTally.length][n];
      // Each cell's per-taxon map becomes its number of distinct taxa, for the integer overload.
      for (int i = 0; i < mapTally.length; i++)
      {
         HashMap[] hashArr = mapTally[i];
         for (int j = 0; j < hashArr.length; j++)
         {
            tally[i][j] = hashArr[j] != null ? hashArr[j].size() : 0;
         }
      }
      setSemiQuant(sampleData, tally, as, n);
   }

   private void setTrackUnits(TaxonTrack track) throws SQLException, SBException
   {
      // unit1 comes from the minimum age, unit2 from the maximum age when it differs from unit1.
      // Abbreviations are used when present and enabled, otherwise unit names.
      if (p().hdrScheme == null)
         return;
      IGDUnit unit = null;
      if (track.minAge != null)
      {
         unit = p().hdrScheme.findUnit(track.minAge, true, false);
         if (unit != null)
         {
            track.unit1 = unit.getAbr();
            if (track.unit1 == null || !p().schAbrs)
               track.unit1 = unit.getName();
            track.col1 = unit.getColour();
         }
      }
      if (track.maxAge != null)
      {
         IGDUnit unit2 = p().hdrScheme.findUnit(track.maxAge, false, true);
         if (unit2 != null && ((unit != null && unit2 != unit) || unit == null))
         {
            track.unit2 = unit2.getAbr();
            if (track.unit2 == null || !p().schAbrs)
               track.unit2 = unit2.getName();
            track.col2 = unit2.getColour();
         }
      }
   }

   private void copySampleData(float[][][] sampleData, boolean[][][] sampleDataOutsideCount, int m,
         ChartProperties cp, float[] trackTotals, HashMap[][] tally)
   {
      // Multi style: per-sample cumulative curves, and the single track's width becomes the widest
      // sample's.
      if (p().track_style == PanelTaxonProperties.Track.MULTI)
      {
         assert (!isOverplot());
         float maxWidth = 0f;
         for (int i = 0; i < parent.getnSamples(); i++)
         {
            float w = copySampleDataCurves(sampleData[i],
                  sampleDataOutsideCount != null ? sampleDataOutsideCount[i] : null, i,
                  trackTotals != null ? trackTotals[i] : 0f);
            if (w > maxWidth)
               maxWidth = w;
         }
         // Set the tracks width to the size of the widest alternative track
         TaxonTrack track = tracks.get(0);
         track.width = maxWidth;
      }
      else
      {
         // Other styles sort tracks first, so every array written below follows the new order.
         sampleData = sortTracks(sampleData, tally);
         switch (p().calc_style)
         {
         case COSINETHETA:
            copySampleDataMatrix(sampleData, tally);
            break;
         default:
            for (int i = 0; i < parent.getnSamples(); i++)
            {
               copySampleDataTracks(sampleData[i], i, m,
                     trackTotals != null ? trackTotals[i] : 0f, tally != null ? tally[i] : null);
            }
            break;
         }
         // Event labels widen their tracks.
         if (events != null)
            setTrackWidthEvents(cp);
      }
      // Empty tracks are removed last, after sorting and widths.
      if (p().clearEmptyTracks)
         clearEmptyTracks();
   }

   private float copySampleDataCurves(float[][] sampleData, boolean[][] sampleDataOutsideCount,
         int nSample, float sampleTotal)
   {
      // Accumulates a multi track's curves for one sample and returns the width it needs: at least
      // minWidth, the total's width below the cutoff, or maxWidth at or beyond it.
      if (nCurves == 0)
         return 0f;
      float maxWidth = p().minWidth;
      for (int i = 0; i < nCurves; i++)
      {
         float j = sampleData[i][0];
         // Set flag if this sample has any count out of bounds
         if (sampleDataOutsideCount != null)
            curveHasOutsideCount[nSample][i] = curveHasOutsideCount[nSample][i]
                  || sampleDataOutsideCount[i][0];
         // Counts 2 and 3 are stored as 2 and 5.
         if (i > 0)
            j += curveData[nSample][0][i - 1];
         // If this is the last curve, see if it goes outside of the track dimensions
         if (i == nCurves - 1)
         {
            // Is it below the cutoff?
            if (j < p().getCutoff(true))
            {
               // Does it go outside of minimum dimension width?
               if (j * p().horzScale > maxWidth)
                  maxWidth = j * p().horzScale;
            }
            else
               maxWidth = p().maxWidth;
         }
         curveData[nSample][0][i] = j;
      }
      // Sort out the calc style and adjust if required
      float total = sampleTotal;
      switch (p().calc_style)
      {
      // RELATIVE uses the sample's own total and falls into RELATIVE_OUTER: cumulative 2 and 5
      // become 40 and 100.
      case RELATIVE:
         total = curveData[nSample][0][nCurves - 1];
      case RELATIVE_OUTER:
         maxWidth = p().maxWidth;
         for (int i = nCurves - 1; i > -1; i--)
         {
            if (curveData[nSample][0][i] > 0f)
               curveData[nSample][0][i] = curveData[nSample][0][i] / total * 100f;
         }
         break;
      // Group-set totals are used only when positive.
      case RELATIVE_GROUP_SET:
         maxWidth = p().maxWidth;
         for (int i = nCurves - 1; i > -1; i--)
         {
            if (curveData[nSample][0][i] > 0f && total > 0f)
               curveData[nSample][0][i] = curveData[nSample][0][i] / total * 100f;
         }
         break;
      default:
         break;
      }
      return maxWidth;
   }

   private void copySampleDataTracks(float[][] sampleData, int nSample, int m, float sampleTotalOuter, HashMap[] tally)
   {
      // Multi track processing, m is the number of curves in each track
      float sampletotal = 0f;
      // Get total abundance for the sample, either the outer total passed in
      // or the total of all the tracks.
      if (p().calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER && getBlock().getWell() != null)
         sampletotal = sampleTotalOuter;
      else if (p().calc_style == PanelTaxonProperties.Calc.RELATIVE_GROUP_SET && getBlock().getWell() != null)
         sampletotal = sampleTotalOuter > 0f ? sampleTotalOuter : 100f;
      else
      {
         // With a well, outer totals come from the caller and group-set totals default to 100 when
         // zero; otherwise the sum of every track and curve is the total.
         for (int j = 0; j < nTracks; j++)
         {
            for (int k = 0; k < m; k++)
            {
               sampletotal += sampleData[j][k];
            }
         }
      }
      // Set the curves
      switch (p().calc_style)
      {
      // Percentages of the total, accumulated across curves: 5 of 20 gives 25.
      case RELATIVE:
      case RELATIVE_OUTER:
      case RELATIVE_GROUP_SET:
         for (int j = 0; j < nTracks; j++)
         {
            for (int k = 0; k < m; k++)
            {
               float f;
               if (sampletotal > 0f)
                  f = sampleData[j][k] / sampletotal * 100f;
               else
                  f = 0f; // No occurrences anywhere
               if (k > 0)
                  f += curveData[nSample][j][k - 1]; // Add this curve to the total of all previous ones
               curveData[nSample][j][k] = f;
               // Add the summary value to each track
               if (p().showAbundance && k == m - 1)
               {
                  // Labels show whole percentages from 1 upward, and below 1 two significant
                  // figures with the first character, the leading 0, removed.
                  if (f >= 1.0)
                  {
                     curveLabels[nSample][j] = ((int) SB.round(f, 0)) + (curveLabels[nSample][j] != null
                           ? " " + curveLabels[nSample][j] : "");
                  }
                  else if (f > 0.0001)
                  {
                     // Avoid leading '0' in decimal <1 and give 2 significant figures
                     curveLabels[nSample][j] = ((""
                           + SB.roundToSignificantFigures(f, 2)).substring(1)) + (curveLabels[nSample][j] != null
                                 ? " " + curveLabels[nSample][j] : "");
                  }
               }
            }
         }
         break;
      // The log scale stores ln(count) + 0.75, as drawScaleTicks expects; the label shows the raw
      // count plus the previous curve's.
      case ABSLOG:
         for (int j = 0; j < nTracks; j++)
         {
            for (int k = 0; k < m; k++)
            {
               float f, ff = 0f;
               if (sampleData[j][k] > 0f)
               {
                  // Log value offset by 0.75
                  f = (float) Math.log(sampleData[j][k]) + 0.75f;
                  ff = sampleData[j][k];
               }
               else
                  f = 0f; // No occurrences anywhere
               if (k > 0)
               {
                  f += curveData[nSample][j][k - 1]; // Add this curve to the total of all previous ones
                  ff += sampleData[j][k - 1]; // Absolute number object total
               }
               curveData[nSample][j][k] = f;
               // Add the summary value to each track
               if (p().showAbundance && k == m - 1)
               {
                  if (ff >= 1)
                  {
                     curveLabels[nSample][j] = ((int) SB.round(ff, 0)) + (curveLabels[nSample][j] != null
                           ? " " + curveLabels[nSample][j] : "");
                  }
               }
            }
         }
         break;
      // Shannon H = -sum(p ln p), p being each taxon's count over N: two taxa of 5 give p = 0.5
      // each and H = ln 2, about 0.69. Demonstration data come from the template table.
      case SHANNON:
         for (int j = 0; j < nTracks; j++)
         {
            float diversity = 0f;
            if (getBlock().getWell() == null)
            {
               diversity = getTemplateDiversityData()[j][nSample];
            }
            else
            {
               HashMap counts = tally[j];
               if (counts != null)
               {
                  double N = sampleData[j][0]; // Total number of individuals counted (for all species)
                  Iterator it = counts.values().iterator();
                  double H = 0;
                  while (it.hasNext())
                  {
                     double pi = ((Float) it.next()).floatValue() / N; // Fraction found in current species
                     H += pi * Math.log(pi); // Add the species diversity index
                  }
                  H *= -1;
                  diversity = (float) H;
               }
            }
            curveData[nSample][j][0] = diversity;
            if (p().showAbundance)
            {
               // Add the diversity value to the track LABEL
               if (diversity > 0)
                  curveLabels[nSample][j] = SB.round(diversity, 2) + (curveLabels[nSample][j] != null
                        ? " " + curveLabels[nSample][j] : "");
            }
         }
         break;
      // Fisher's alpha solves S = alpha ln(1 + N / alpha) by iterating from 1 until the change is
      // below 1e-5; S 10 and N 100 settle near 2.77. It stays 0 unless N exceeds 1, S is positive
      // and S is below N.
      case FISHER:
         for (int j = 0; j < nTracks; j++)
         {
            float diversity = 0f;
            if (getBlock().getWell() == null)
            {
               // Template data: scale the Shannon values
               diversity = getTemplateDiversityData()[j][nSample] * 2.5f;
            }
            else
            {
               HashMap counts = tally[j];
               if (counts != null)
               {
                  double N = sampleData[j][0]; // Total number of individuals counted (for all species)
                  double S = counts.size();
                  // Fisher's alpha needs more individuals than species
                  if (N <= SHANNON_MIN_NINDIVIDUALS || S == 0d || (S >= N))
                     diversity = 0f;
                  else
                  {
                     // Iterate alpha = S / ln(1 + N / alpha) until it converges
                     double alpha = 1;
                     double e = 1d;
                     while (e > 0.00001d)
                     {
                        double alpha2 = S / Math.log(1 + N / alpha);
                        e = Math.abs(alpha2 - alpha);
                        alpha = alpha2;
                     }
                     if (alpha > 0 && alpha != Double.NaN)
                        diversity = (float) alpha;
                  }
               }
            }
            curveData[nSample][j][0] = diversity;
            if (p().showAbundance)
            {
               // Add the diversity value to the track LABEL
               if (diversity > 0)
                  curveLabels[nSample][j] = SB.round(diversity, 2) + (curveLabels[nSample][j] != null
                        ? " " + curveLabels[nSample][j] : "");
            }
         }
         break;
      // Default: raw counts accumulated across curves; the total labels the last curve unless
      // semi-quantitative.
      default:
         for (int j = 0; j < nTracks; j++)
         {
            for (int k = 0; k < m; k++)
            {
               float f = sampleData[j][k];
               if (k > 0)
                  f += curveData[nSample][j][k - 1]; // Add this curve to the total of all previous ones
               curveData[nSample][j][k] = f;
               // Add the summary value to each track (don't add if semi-quant)
               if (p().showAbundance && !p().abn_style.setSemiQuant() && k == m - 1)
               {
                  if (f > 0)
                  {
                     // Number is >=1 integer or <1 decimal... avoid leading '0' in decimal
                     String countLabel = f < 1 ? ((""
                           + SB.roundToSignificantFigures(f, 2)).substring(1)) : ("" + (int) f);
                     // Clear the '+' symbols from the questionable flags
                     String curveLabel = curveLabels[nSample][j];
                     // Counts from 1 are truncated to whole numbers, smaller ones get two
                     // significant figures; '+' flags are removed since a count is now shown, and
                     // a label left blank becomes null.
                     if (curveLabel != null && curveLabel.contains("+"))
                     {
                        curveLabel = curveLabel.replaceAll("[\\+]", "");
                        if (curveLabel.trim().isEmpty())
                           curveLabel = null;
                     }
                     curveLabels[nSample][j] = countLabel + (curveLabel != null ? " " + curveLabel : "");
                  }
               }
            }
         }
         break;
      }
      
      // Set the track widths
      for (int j = 0; j < nTracks; j++)
      {
         // Width needed: label length in characters plus bar width and padding; total 10 at scale
         // 0.5 with a 5-character label gives 5 + 5 + 1.5 = 11.5. Centre doubles the half width.
         // Capped at maxWidth and never shrinking.
         TaxonTrack track = tracks.get(j);
         int labelWidth = curveLabels[nSample][j] != null ? curveLabels[nSample][j].length() : 0;
         float maxWidth;
         if (p().plot_style != PanelTaxonProperties.Plot.NUMBERS)
         {
            float curvetotal = curveData[nSample][j][m - 1]; // The amount of stuff counted up
            if (p().justify == PanelTaxonProperties.Justify.CENTRE)
            {
               float halfMaxWidth = (curvetotal * p().horzScale) / 2 + labelWidth + TEXT_EXTRA_SPACING;
               maxWidth = halfMaxWidth * 2; // Include empty space either side
            }
            else
            {
               if (p().calc_style != PanelTaxonProperties.Calc.ABSLOG)
               {
                  maxWidth = labelWidth + (curvetotal * p().horzScale) + TEXT_EXTRA_SPACING;
               }
               else
               {
                  maxWidth = labelWidth + (curvetotal * p().horzScale);
               }
            }
         }
         else
            maxWidth = labelWidth;
         
         if (maxWidth > p().maxWidth)
            maxWidth = p().maxWidth;
         if (track.width < maxWidth)
            track.width = maxWidth;
         
         // For a total track, round the width to a tidy scale limit
         if (p().group == PanelTaxonProperties.Group.TOTAL && p().plot_style != PanelTaxonProperties.Plot.NUMBERS)
         {
            // Total tracks round the edge value with NumberUtils.significantDigitRounder and
            // recompute the width, so the limit drawn by drawScaleTicks is a rounded number.
            double newLimit;
            if (p().calc_style == PanelTaxonProperties.Calc.ABSLOG)
            {
               double limit = Math.exp((track.width / p().horzScale) - 0.75f);
               newLimit = NumberUtils.significantDigitRounder(limit, 1, 0);
            }
            else
            {
               double limit = track.width / p().horzScale;
               if (limit < 100)
                  newLimit = (float) NumberUtils.significantDigitRounder(limit, 1, 1);
               else
                  newLimit = (float) NumberUtils.significantDigitRounder(limit, 2, 1);
            }
            // Now recalculate the plot width
            if (p().calc_style == PanelTaxonProperties.Calc.ABSLOG)
               track.width = (float) (Math.log(newLimit) + 0.75f) * p().horzScale;
            else
               track.width = (float) (newLimit * p().horzScale);
         }
      }
   }

    /** Used by CosineTheta only */
    private void copySampleDataMatrix(float[][][] sampleData, HashMap[][] tally) {

        assert p().calc_style == PanelTaxonProperties.Calc.COSINETHETA;
        
        // Cosine theta compares each sample with the next one down, per track, using taxon
        // tallies; the last sample keeps 0.
        if (tally == null) {
            return;
        }
        if (sampleData.length < 2) {
            return;
        }

        // Run through each sample

        for (int nSample = parent.getnSamples() - 2; nSample >= 0; nSample--) {
            for (int nTrack = 0; nTrack < nTracks; nTrack++) {

                HashMap iTally = tally[nSample + 1][nTrack];
                HashMap jTally = tally[nSample][nTrack];

                float sumij = 0f;
                float sumisq = 0f;
                float sumjsq = 0f;
                Set taxa = new HashSet();
                if (iTally != null) {
                    taxa.addAll(iTally.keySet());
                }
                if (jTally != null) {
                    taxa.addAll(jTally.keySet());
                }
                float cosTheta = 0f;

                if (!taxa.isEmpty()) {

                    for (Object o : taxa) {
                        Taxon taxon = (Taxon) o;

                        // These will remain at zero if the taxon isn't found in that
                        //   sample's or the other's tally
                        float xik = 0f, xjk = 0f;

                        boolean oneWasUsed = false;

                        if (iTally != null && iTally.get(taxon) != null) {
                            xik = (Float) iTally.get(taxon);
                            oneWasUsed = true;
                        }
                        if (jTally != null && jTally.get(taxon) != null) {
                            xjk = (Float) jTally.get(taxon);
                            oneWasUsed = true;
                        }
                        assert oneWasUsed;

                        sumij += xik * xjk;
                        sumisq += Math.pow(xik, 2.0);
                        sumjsq += Math.pow(xjk, 2.0);
                    }

                    // Tallies A 3, B 4 against A 3 give 9 / sqrt(25 * 9) = 0.6; an empty side
                    // gives NaN, stored as 0.
                    cosTheta = (float) (sumij / Math.sqrt(sumisq * sumjsq));
                    if (Float.isNaN(cosTheta)) {
                        cosTheta = 0f;
                    }

                    if (p().showAbundance) {
                        curveLabels[nSample][nTrack] = SB.round(cosTheta, 2)
                                + (curveLabels[nSample][nTrack] != null
                                        ? " " + curveLabels[nSample][nTrack]
                                        : "");
                    }
                }
                
                curveData[nSample][nTrack][0] = cosTheta;

                // Width follows the same rule as copySampleDataTracks, with the padding written
                // out.
                int labelWidth = (curveLabels[nSample][nTrack] != null ? curveLabels[nSample][nTrack].length() : 0);
                float maxWidth;
                if (p().plot_style != PanelTaxonProperties.Plot.NUMBERS) {
                    float curvetotal = cosTheta;

                    if (p().justify == PanelTaxonProperties.Justify.CENTRE) {
                        float halfMaxWidth = ((curvetotal * p().horzScale) / 2f) + labelWidth
                                + 1.5f;
                        maxWidth = halfMaxWidth * 2f;
                    } else {
                        maxWidth = labelWidth + (curvetotal * p().horzScale)
                                + 1.5f;
                    }
                } else {
                    // Only the label is shown, so its length sets the width
                    maxWidth = labelWidth;
                }

                if (maxWidth > p().maxWidth) {
                    maxWidth = p().maxWidth;
                }
                TaxonTrack track = tracks.get(nTrack);
                if (track.width < maxWidth) {
                    track.width = maxWidth;
                }
            }

        }
    }

    private void setTrackWidthEvents(ChartProperties cp) {
        // Widens tracks with events by their widest label at the small font, plus 2.3 for the
        // arrow.
        for (int i = 0; i < nTracks; i++) {
            final TaxonTrack track = tracks.get(i);
            if (events[i] != null) {
                float maxEvWidth = 0f;
                for (ChartObject co : events[i]) {
                    if (!co.getPlotName().isEmpty()) {
                        float w = SBGraphics.stringWidth(co.getPlotName(), cp.getFontSizeSmall());
                        if (w > maxEvWidth) {
                            maxEvWidth = w;
                        }
                    }
                }
                track.width += (maxEvWidth + 2.3f);
            }
        }
    }

    /** Set label flags according to occurrence type */
    private void setLabel(TaxonOcc fss, int nSample, int n,
            boolean useRw, boolean useSubjAbund, boolean useConf, AbundanceScheme abnSch) {

        // Add an outside count flag with a plus to a curve if one of
        // its data items isn't included in the count total
        if (fss.isOutsideCount() && (!fss.getCaved() && (!useRw || !fss.getReworked()) || !p().showFlags)) {
            // Don't duplicate if already flagged
            if (n < curveLabels[nSample].length
                    && (curveLabels[nSample][n] == null || !curveLabels[nSample][n].contains("+"))) {
                // One '+' per cell marks outside-count occurrences, unless flags are shown and the
                // occurrence is caved or, with useRw, reworked.
                if (curveLabels[nSample][n] == null) {
                    curveLabels[nSample][n] = "";
                } else {
                    curveLabels[nSample][n] += " ";
                }
                curveLabels[nSample][n] += "+";
            }
        }
        // Flag text: in multi style every flag goes to cell 0. Subjective abundance can replace
        // the label, then situation abbreviations and '?' are appended once each.
        if (p().showFlags) {
            if (p().track_style == PanelTaxonProperties.Track.MULTI) {
                n = 0;
            }
            if (useSubjAbund) {
                if (fss.getTotalCount() == 0 && fss.getSubAbund().length() > 0) {
                    curveLabels[nSample][n] = fss.getSubAbund();
                } else if (p().abn_style == PanelTaxonProperties.Abundance.SEMIQ && abnSch != null) {
                    curveLabels[nSample][n] = fss.getSubAbund(abnSch);
                }
            }

            if (fss.getSituation() != Situation.INSITU
                    && p().subgroup != PanelTaxonProperties.SubGroup.SITU
                    && (curveLabels[nSample][n] == null
                    || !curveLabels[nSample][n].contains(fss.getSituation().getAbr()))) {
                if (curveLabels[nSample][n] == null) {
                    curveLabels[nSample][n] = "";
                } else {
                    curveLabels[nSample][n] += " ";
                }

                // A situation included exclusively is not flagged when hideExclusiveFlags is on.
                boolean hideFlag = ((fss.getSituation() == Situation.TR
                        && p().includeTr == Boolean.TRUE
                        && p().hideExclusiveFlags) || (fss.getSituation() == Situation.RW
                        && p().includeRw == Boolean.TRUE
                        && p().hideExclusiveFlags) || (fss.getSituation() == Situation.CV
                        && p().includeCv == Boolean.TRUE
                        && p().hideExclusiveFlags) || (fss.getSituation() == Situation.CN
                        && p().includeCn == Boolean.TRUE
                        && p().hideExclusiveFlags));
                if (!hideFlag) {
                    curveLabels[nSample][n] += fss.getSituation().getAbr();
                }
            }
            // '?' marks questionable identifications unless they are split out as a confidence
            // subgroup, outside counts excepted.
            if (useConf && fss.getIdentType() == '?'
                    && (p().subgroup != PanelTaxonProperties.SubGroup.CONF || fss.isOutsideCount())
                    && (curveLabels[nSample][n] == null || !curveLabels[nSample][n].contains("?"))) {
                if (curveLabels[nSample][n] == null) {
                    curveLabels[nSample][n] = "";
                } else {
                    curveLabels[nSample][n] += " ";
                }
                curveLabels[nSample][n] += "?";
            }
        }
        // Occurrence comments
        if (p().showOccComments && fss.getComment() != null && !fss.getComment().isEmpty()
                && fss.getComment().length() <= p().occCommentsMaxLength) {
            // Comments up to the set length are appended once per cell.
            if (curveLabels[nSample][n] == null || !curveLabels[nSample][n].contains(fss.getComment())) {
                if (curveLabels[nSample][n] == null) {
                    curveLabels[nSample][n] = "";
                } else {
                    curveLabels[nSample][n] += " ";
                }
                curveLabels[nSample][n] += " " + fss.getComment();
            }

        }
    }

    private void clearEmptyTracks() {
        // If all data in a track is unused, remove the track entirely
        LinkedList<Integer> empties = new LinkedList<Integer>();
        // Removes tracks with no positive value in any sample and no label, compacting every
        // parallel array and the events.
        for (int nTrack = 0; nTrack < nTracks; nTrack++) {
            boolean empty = true;
            sampleLoop:
            for (int nSample = 0; nSample < parent.getnSamples(); nSample++) {
                for (int nCurve = 0; nCurve < nCurves; nCurve++) {
                    if (curveData[nSample][nTrack][nCurve] > 0f) {
                        empty = false;
                        break sampleLoop;
                    }
                }
            }
            if (empty) {
                empties.add(Integer.valueOf(nTrack));
            }
        }

        if (empties.isEmpty()) {
            return;
        }
        
        // If a flag exists for a given now-empty track, then ignore the track
        //   here since we don't want to remove it later on
        LinkedList<Integer> reallyEmpty = new LinkedList<Integer>();
        // A track that is empty but carries a flag label is kept.
        for (Integer empty : empties) {
            boolean hasLabel = false;
            for (int nSample = 0; nSample < parent.getnSamples(); nSample++) {
                if (curveLabels[nSample].length > empty
                        && curveLabels[nSample][empty.intValue()] != null
                        && !curveLabels[nSample][empty.intValue()].isEmpty()) {
                    hasLabel = true;
                    break;
                }
            }
            if (!hasLabel) {
                reallyEmpty.add(empty);
            }
        }
        if (reallyEmpty.isEmpty()) {
            return;
        }
        empties = reallyEmpty; // reassign list

        // Remove the empty tracks
        List<TaxonTrack> newTracks = new ArrayList<TaxonTrack>();
        int i = 0;
        for (TaxonTrack t : tracks) {
            if (!empties.contains(i)) {
                newTracks.add(t);
            }
            i++;
        }
        tracks = newTracks;

        // Also remove the unneeded data

        float newCurveData[][][] = new float[parent.getnSamples()][nTracks - empties.size()][nCurves];
        boolean newCurveDataOutsideCount[][] = new boolean[parent.getnSamples()][nCurves];
        boolean newMarkerData[][] = null;
        if (markerData != null) {
            newMarkerData = new boolean[parent.getnSamples()][nTracks];
        }
        String newCurveLabels[][] = new String[parent.getnSamples()][nTracks];
        Color newCurveColour[][] = null;
        if (!p().colourSuites) {
            newCurveColour = new Color[nTracks - empties.size()][nCurves];
        }

        // Copies kept tracks into consecutive slots; marker data only when highlighting is on.
        for (int nSample = 0; nSample < parent.getnSamples(); nSample++) {
            int track = 0;
            for (int nTrack = 0; nTrack < nTracks; nTrack++) {
                if (empties.contains(nTrack)) {
                    continue;
                }
                System.arraycopy(curveData[nSample][nTrack], 0, newCurveData[nSample][track], 0, nCurves);
                newCurveLabels[nSample][track] = curveLabels[nSample][nTrack];
                if (!p().colourSuites) {
                    System.arraycopy(colours[nTrack], 0, newCurveColour[track], 0, nCurves);
                }
                if (markerData != null && p().highlightMarkers) {
                    newMarkerData[nSample][track] = markerData[nSample][nTrack];
                }
                track++;
            }
            System.arraycopy(curveHasOutsideCount[nSample], 0, newCurveDataOutsideCount[nSample], 0, nCurves);
        }

        int nOrigTracks = nTracks;
        nTracks -= empties.size();
        curveData = newCurveData;
        curveHasOutsideCount = newCurveDataOutsideCount;
        curveLabels = newCurveLabels;
        markerData = newMarkerData;
        if (!p().colourSuites) {
            colours = newCurveColour;
        }
        
        // Also for events
        if (p().drawEvents && events != null) {
            // Event rows follow the same compaction.
            ChartObject newEvents[][] = new ChartObject[nTracks][];
            int track = 0;
            for (int nTrack = 0; nTrack < nOrigTracks; nTrack++) {
                if (empties.contains(nTrack)) {
                    continue;
                }
                newEvents[track] = events[nTrack];
                track++;
            }
            events = newEvents;
        }
    }

    private void drawGrid(SBGraphics g, float xpos, float y,
            ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        // Dashed grey lines at each depth label interval across the tracks, not the image column,
        // from the first interval at or below the top depth to the base plus 0.0029. With interval
        // 50 and top 120 the lines start at 150.
        g.setDashStroke(0.1f, 1.7f);
        g.setColor(Color.LIGHT_GRAY);
        
        TickScheme scheme = new TickScheme();
        scheme.calcScaleLabels(getBlock().getTopDepth(), getBlock().getScale(), getBlock().getProp().getDepthUnits());

        float depth = 0f;
        float y1;
        float x1 = xpos;
        float x2 = x1 + getTracksWidth();
        double blockBaseDepth = getBlock().getProp() == bp
                ? getBlock().getBaseDepth() : bp.getMax();
        double blockTopDepth = getBlock().getProp() == bp
                ? getBlock().getTopDepth() : bp.getMin();
        if (depth > blockTopDepth) {
            // Step back past the top depth, then one interval forward
            while (depth > blockTopDepth) {
                depth -= scheme.getLabelInterval();
            }
            depth += scheme.getLabelInterval();
        } else {
            // Find the first interval at or below the top depth
            while (depth < blockTopDepth) {
                depth += scheme.getLabelInterval();
            }
        }
        while (depth <= blockBaseDepth + 0.0029f) {
            y1 = getBlock().scaleDepth(depth) + y
                    + getPanelHeaderHeight(cp, mode);
            g.drawLine(x1, y1, x2, y1);
            depth += scheme.getLabelInterval();
        }
        g.setColor(cp.foreground);
    }

    /**
     * Add data-type-specific images
     * @param cp
     * @param sections If depth sectioning is used this is the array of sections,
     *   specifying the top and bottom depths and offsets into which the
     *   ChartImages will be moved. Will be null if depth sections are not used
     * @throws SBException
     */
    @Override
    void setDataImages(ChartProperties cp, double[][] sections) throws SBException {

        // Builds one ChartImage per imaged occurrence passing the filters, markers only when
        // filterMkrImages, reusing loaded images while the list still matches.
        final float width = p().imageWidth - p().imagePadding;
        LinkedList newImages = new LinkedList();

        // Automatically move images when all have loaded
        ChartImage.ChartImageObserver imageObserver = new ChartImage.ChartImageObserver() {

            // Counts loaded images; when all have loaded their real heights are known and
            // positions are recomputed.
            int nImagesLoaded;
            int total;

            @Override
            public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                // Returning false tells AWT that no more updates are needed.
                if ((infoflags & ImageObserver.ALLBITS) != 0) {
                    imageLoaded();
                    return false;
                }
                return true;
            }

            @Override
            public void imageLoaded() {
                nImagesLoaded++;
                LOGGER.log(Level.CONFIG, "Image loaded (" + nImagesLoaded + "/" + total + ")");
                if (total > 0 && nImagesLoaded == total) {
                    allImagesLoaded();
                }
            }

            @Override
            public void setTotalImages(int target) {
                total = target;
                LOGGER.log(Level.CONFIG, "Setting image total (" + nImagesLoaded + "/" + total + ")");
                // Covers images that finished loading before the total was set.
                if (target > 0 && nImagesLoaded == target) {
                    allImagesLoaded();
                }
            }

            private void allImagesLoaded() {
                moveImagePositions(cp, sections, width);
            }

        };

        try {
            int i = 0;
            for (Sample sample : getBlock().getWell().getSamples()) {
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    if (!parent.useAnalysis(smpdtl, true)) {
                        continue;
                    }

                    for (TaxonOcc occ : smpdtl.getOccurSorted()) {
                        if (occ.getImageSetID() > 0 && useOcc(occ)
                                && (!p().filterMkrImages || occ.isMarker())) {

                            double sampleDepth = getBlock().getWell().getDepth(
                                    sample, cp.correctDepths, cp.correctCuttings);
                            float yPos = getBlock().scaleDepth((float) sampleDepth);
                            ChartImage pi = null;
                            // Reuse holds only while the old list matches position by position;
                            // the first mismatch discards it and every later image is loaded anew.
                            if (images != null && images.size() > i) {
                                // Is the current image for the same occurrence?
                                if (images.get(i).getObject() == occ) {
                                    pi = images.get(i);
                                    pi.setOrigTop(yPos);
                                    pi.setDepth(sampleDepth);
                                } else {
                                    images = null;
                                }
                            }
                            if (pi == null) {
                                pi = new ChartImage(occ.getImageSetID(), yPos, width,
                                        parent.getDb().getImageRecordService(), parent.getDb().getImageLoader());
                                pi.setObserver(imageObserver);
                                pi.setObject(occ);
                                pi.setDepth(sampleDepth);
                            }
                            newImages.add(pi);
                            i++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            StackError.showStackError(e);
            throw new SBException("Error setting data in taxon images panel:\n" + e.getMessage());
        }

        images = newImages;
        if (images.isEmpty()) {
            return;
        }
        
        imageObserver.setTotalImages(images.size());
        
        // Listens for taxon image changes so imagesForTaxonUpdated can replace them.
        parent.getDb().getTaxonImageService().addListener(this);
        
        // Move images down so that their labels don't overlap
        moveImagePositions(cp, sections, width);
    }
    
    /**
     * Move image position down if previous image level will overlap with it
     */
    private void moveImagePositions(ChartProperties cp, double[][] sections, float width) {
        
        // Spreads image tops so image-plus-label symbols do not overlap, keeping each near its
        // sample depth.
        if (images == null || images.isEmpty()) {
            return;
        }
        LOGGER.log(Level.CONFIG, "Moving image positions");
        
        float[] symbolSizes = new float[images.size()];
        float[] movedPositions = new float[images.size()];
        for (int i = 0; i < images.size(); i++) {
            ChartImage pi = images.get(i);
            float imageHeight = pi.getHeight();
            // An image still loading reports a negative height; the width is used instead.
            if (imageHeight < 0) { // Still loading
                // Use the width as a placeholder height
                imageHeight = width;
            }
            symbolSizes[i] = imageHeight + 1f // Image
                    + cp.getFontSizeSmall(); // 1 line of text
            movedPositions[i] = pi.getOrigTop() - (pi.getHeight() / 2f);
        }

        // With depth sections, images are grouped by section in depth order and spread within each
        // section's range, the last symbol kept inside it.
        if (sections != null) {

            int ypos = 0;
            int ddepth = 1;
            int pos = 0;
            for (int j = 0; j < sections.length - 1; j++) {
                int k;
                for (k = pos; k < movedPositions.length; k++) {
                    if (images.get(k).getDepth() > sections[j + 1][1]) {
                        break;
                    }
                }

                if (k - pos > 0) {
                    float[] section = Arrays.copyOfRange(movedPositions, pos, k);
                    float pos1 = (float) sections[j][0];
                    float pos2 = (float) sections[j + 1][0];
                    float[] symbolSizesSection = Arrays.copyOfRange(symbolSizes, pos, k);
                    SBPanel.moveSamplePositions(k - pos, section, symbolSizesSection,
                            Math.min(pos1, pos2),
                            Math.max(pos1, pos2) - symbolSizesSection[symbolSizesSection.length - 1]);
                    System.arraycopy(section, 0, movedPositions, pos, k - pos);
                }
                pos = k;
            }

        } else {

            // Without sections they spread between the block's top and base, leaving room for the
            // last image and its label.
            float hPosition = getBlock().scaleDepth(getBlock().getTopDepth());
            float lPosition = getBlock().scaleDepth(getBlock().getBaseDepth())
                    - images.getLast().getHeight() - cp.getFontSizeSmall() - 2f;
            SBPanel.moveSamplePositions(images.size(), movedPositions, symbolSizes, hPosition, lPosition);
        }
        for (int i = 0; i < images.size(); i++) {
            images.get(i).setMovedTop(movedPositions[i]);
        }
    }
    
    /**
     * Called when a taxon image has been saved (added or removed) so we need to reload the image
     * @param specID 
     */
    @Override
    public void imagesForTaxonUpdated(int specID) {
        
        // Find the ChartImage with the occurrence that has specID
        if (images == null || images.isEmpty()) {
            return;
        }
        // Replaces the first image of that species with a freshly loaded one at the same
        // positions, or removes it when the occurrence no longer has an image set.
        final float width = p().imageWidth - p().imagePadding;
        for (ChartImage image : images) {
            if (image.getObject() instanceof TaxonOcc && ((TaxonOcc) image.getObject()).getSpecID() == specID) {
                TaxonOcc occ = (TaxonOcc) image.getObject();
                if (occ.getImageSetID() > 0) {
                    ChartImage newImage = new ChartImage(occ.getImageSetID(), image.getOrigTop(), width,
                            parent.getDb().getImageRecordService(), parent.getDb().getImageLoader());
                    newImage.setObject(occ);
                    newImage.setMovedTop(image.getMovedTop());
                    int index = images.indexOf(image);
                    images.add(index, newImage);
                    images.remove(image);
                } else {
                    // Must have been removed
                    images.remove(image);
                }
                break;
            }
        }
    }

	private void drawImagesPanel(SBGraphics g, float y, float xpos, BlockProperties bp, ChartProperties cp, Chart.Mode mode) throws SQLException, SBException {
		// Draws the image column: separator and sub-header on the first block, then per image a
		// leader from the sample depth to the moved position, the image, its frame and the
		// occurrence name below.
		if (images == null || images.isEmpty()) return;

		if (mode != Chart.Mode.NO_HEADER 
				&& (bp == getBlock().getProp() || Math.abs(getBlock().getTopDepth() - bp.getMin()) < 0.01)) {
			float ref = y + cp.panelCaptionHeight + ((parent.alphabeticKey() ? cp.panelSubHeaderHeight / 2f : 0));
			if (getCaption() != null && parent.size() > 1 && !parent.alphabeticKey()) ref += parent.getInnerPanelCaptionHeight(cp);
			g.drawLine(xpos, ref, xpos, y + bp.getHeight() + getPanelHeaderHeight(cp, mode));

			final String subHeader = "Images" + (p().filterMkrImages ? " (markers)" : ""); 
			drawSubHeader(g, xpos, xpos + p().imageWidth, y, cp, bp, subHeader);
		}
		else {
			g.drawLine(xpos, y + getPanelHeaderHeight(cp, mode) + getBlock().scaleDepth((bp.getNormal()? bp.getMin():bp.getMax())), xpos, y + bp.getHeight() + getPanelHeaderHeight(cp, mode) + getBlock().scaleDepth((bp.getNormal()? bp.getMin(): bp.getMax())));
		}

		g.setStroke(0.1f);
		g.setColor(cp.foreground);
		g.setFontSize(cp.getFontSizeSmall());

		float shift = y + getPanelHeaderHeight(cp, mode);
		float xincr = p().imagePadding / 3f;

		for (ChartImage pi : images) {
			// On sub-blocks, images outside its depth range are skipped.
			if (bp instanceof SubBlockProperties) {
				if (pi.getDepth() < bp.getMin() || pi.getDepth() > bp.getMax()) continue;
			}

			float xleft = xpos;
			if (!g.isVisible(xleft, pi.getMovedTop() + shift + 0.5f, pi.getWidth(), pi.getHeight())) continue;
			
			
			// Leader: horizontal at the original depth, sloping to the image centre, then
			// horizontal to the image, each leg a third of the padding wide.
			g.drawLine(xleft, pi.getOrigTop() + shift, xleft += xincr, pi.getOrigTop() + shift);
			g.drawLine(xleft, pi.getOrigTop() + shift, xleft += xincr, pi.getMovedTop() + shift + pi.getHeight() / 2f);
			g.drawLine(xleft, pi.getMovedTop() + shift + pi.getHeight() / 2f, xleft += xincr, pi.getMovedTop() + shift + pi.getHeight() / 2f);
			g.drawImage(pi.getImage(cp.requestHighResolution), xleft, pi.getMovedTop() + shift + 0.5f, pi.getWidth(), pi.getHeight());
			g.drawRect(xleft, pi.getMovedTop() + shift + 0.5f, p().imageWidth - p().imagePadding, pi.getHeight());
			
			float yString = pi.getMovedTop() + shift + pi.getHeight() + cp.getFontSizeSmall() + 0.5f;
			g.drawString(((TaxonOcc)pi.getObject()).toString(false, false), xleft, yString, p().imageWidth - p().imagePadding, 1, true);
		}
	}

	public char getDiscID() {
		return parent.getDiscID().getChar();
	}

	// involves non-trivial algorithm, so done only once,
	// or explicitly when necessary
	private float[][][] sortTracks(float[][][] sampleData, HashMap[][] tally) {
		assert (tracks.size() == nTracks);
		// Overplot tracks keep the underlying panel's order.
		if (isOverplot()) return sampleData;	// never sorted on overplot

		// The original order is saved so each sorted track can find its old index.
		final Object[] trackArr = tracks.toArray();		// save this
		Collections.sort(tracks, new TaxonTrackComparator(p().sortType));
		float[][][] newSampleData = new float[parent.getnSamples()][nTracks][];
		
		boolean[][] newMarkerData = null;
		if (markerData != null) newMarkerData = new boolean[parent.getnSamples()][nTracks];
		
		String[][] newCurveLabels = new String[parent.getnSamples()][nTracks];
		Color[][] newColours = new Color[nTracks][];
		ChartObject[][] newEvents = (events == null? null: new ChartObject[nTracks][]);
		HashMap[][] newTally = tally == null? null : new HashMap[parent.getnSamples()][nTracks];
		
		// find original index, so we can smash up the marker data
		for (int newIndex=0; newIndex < nTracks; newIndex++) {
			// Moves every per-track array to the new index, matching tracks by identity.
			Object track = tracks.get(newIndex);
			for (int i=0; i < nTracks; i++) {
				if (trackArr[i] == track) {
					for (int s=0; s < parent.getnSamples(); s++) {	// smash
						newSampleData[s][newIndex] = sampleData[s][i];
						newCurveLabels[s][newIndex] = curveLabels[s][i];
						if (markerData != null) newMarkerData[s][newIndex] = markerData[s][i];
						if (newTally != null) newTally[s][newIndex] = tally[s][i];
					}
					if (!p().colourSuites) newColours[newIndex] = colours[i];
					if (newEvents != null) newEvents[newIndex] = events[i];
					break;
				}
			}
		}
		// Tally is copied back into the caller's array so copySampleData reads it in the new
		// order.
		curveLabels = newCurveLabels;
		markerData = newMarkerData;
		events = newEvents;
		if (!p().colourSuites) colours = newColours;
		// copy the reordered tally back into the caller's array
		if (newTally != null && tally != null) System.arraycopy(newTally, 0, tally, 0, tally.length);
		return newSampleData;
	}

	// information is updated to allow tracking of when properties are
	// changed, for validation
	@Override
	String getDataProps() {
		String[] data = new String[5];
		String props = "";
		for (String string : data) { props += string + "|"; }
		return props;
	}
	
	Iterator getTrackIterator() {
		return tracks.iterator();
	}
	
	@Override
	int getnKeyTracks() {
		assert (nTracks == tracks.size()); // in case we forgot to insert!
		// Only species and genus tracks take alphabetic key numbers.
		if (p().group != Group.SPEC && p().group != Group.GENUS) return 0;
		return tracks.size();
	}

	@Override
	String getTextTitle(String delim) {
		StringBuilder titles = new StringBuilder();

		// Text export header: single tracks list names, quoting any that contain the delimiter;
		// multi lists curve names.
		switch (p().track_style) {
		case SINGLE:
			for (TaxonTrack track : tracks) {
				if (titles.length() > 0) {
					titles.append(delim); 
				}
				String trackName = track.name;
				if (track.name.contains(delim)) trackName = "\"" + trackName + "\"";
				titles.append(trackName);
			}
			break;
		case MULTI:
			for (String s : tracks.get(0).curveNames) {
				if (titles.length() > 0) { titles.append(delim); }
				titles.append(s);
			}
			break;
		default:
			assert (false);
		}
		return titles.toString();
	}


	@Override
	String getText(int nSample, String delim) {
		StringBuilder text = new StringBuilder();

		// Text export of one sample: single tracks give the label, or the total plus flags; multi
		// gives each curve's own count, or '+' when only outside counts were seen.
		switch (p().track_style) {
		case SINGLE:
			for (int i=0; i < nTracks; i++) {
				if (i > 0) text.append(delim);

				if (p().showAbundance) {
					if (curveLabels[nSample][i] != null) {
						text.append(curveLabels[nSample][i]);
					}
				}
				else {	// total of categories
					int nCurve = curveData[nSample][i].length - 1;
					text.append(curveData[nSample][i][nCurve] > 0? curveData[nSample][i][nCurve]: "");
					if (p().showFlags) {
						text.append(curveLabels[nSample][i] != null? curveLabels[nSample][i]: "");
					}
				}
			}
			break;
		case MULTI:
			for (int i=0; i < nCurves; i++) {
				if (i > 0)  text.append(delim);

				if (curveData[nSample][0][i] > 0) {
					// Undoes the cumulative storage for each curve.
					final float val = curveData[nSample][0][i] - (i > 0? curveData[nSample][0][i-1]: 0);
					if (val > 0) text.append(val);
					else if (curveHasOutsideCount[nSample][i]) {
						text.append("+");
					}
				}
				else if (curveHasOutsideCount[nSample][i]) {
					text.append("+");
				}
			}
			break;
		}		
		return text.toString();
	}

	int getNtracks() {
		return nTracks;
	}

	int getNcurves() {
		return nCurves;
	}
	
	float[][][] getCurveData() {
		return curveData;
	}

	// ===================================================================
	// taxon track object (ie, taxon)
	class TaxonTrack {
		/**
		 * One track: display names, the model object, width, curve names, ages, units and the
		 * sample range.
		 */
		final AttributedString attName;
		String name;
		final String codeName;
		final Object object;		// taxon object this is based on
		/**
		 * Starts at minWidth and only grows as data are copied.
		 */
		float width = p().minWidth;
		final String[] curveNames;	// names for each curve
		Double minAge = null;
		Double maxAge = null;
		String unit1 = null;
		String unit2 = null;
		Color col1 = null;
		Color col2 = null;
		/**
		 * First and last sample slot with data; -1 means the range continues beyond the block.
		 */
		Integer nSampleTop;
		Integer nSampleBase;

		/**
		 * A null name becomes empty, and an empty code is stored as null.
		 */
		TaxonTrack(AttributedString attName, String name, String[] curveNames, Object object, String code) {
			if (name == null) name = "";
			this.name = name;

			if (code != null && !code.isEmpty()) {
				codeName = code;
			}
			else codeName = null;
			
			this.curveNames = curveNames;
			this.attName = attName;
			this.object = object;
		}

		// token 0 is the first word of the name, token 1 the remaining words
		String getToken(int i) {
			// Splits on spaces: token 0 is the first word, token 1 the rest rejoined; an empty
			// name makes nextToken throw NoSuchElementException.
			StringTokenizer tok = new StringTokenizer(name, "   ");
			String cat = tok.nextToken();
			if (i == 0) return cat;

			String tname = "";
			if (tok.hasMoreTokens())
				tname = tok.nextToken();
			while (tok.hasMoreTokens())
				tname += " " + tok.nextToken();
			if (i == 1) return tname;
			return "";
		}

		boolean hasHeaderData() {
			return (minAge != null || maxAge != null || unit1 != null || unit2 != null);
		}
		
		void setDataRange(int nSample, Boolean outside) {
			// Inside samples widen the range: slots 4 then 2 give top 2 and base 4. Outside TRUE
			// opens the top, FALSE opens the base.
			if (outside != null) {
				if (outside) nSampleTop = -1;
				else nSampleBase = -1;
			}
			else {	
				if (nSampleTop == null || nSample < nSampleTop) nSampleTop = nSample;
				if (nSampleBase == null || nSample > nSampleBase) nSampleBase = nSample;
			}
		}

		boolean hasData() { 
			return (nSampleTop != null && nSampleBase != null);
		}
		
		@Override
		public String toString() {
			return name+" ("+nSampleTop+" - "+nSampleBase+")";
		}
		
		private Taxon getTaxon() {
			// The taxon behind a taxon or event track; null for other tracks.
			if (object instanceof Taxon) return (Taxon) object;
			else if (object instanceof CompositeStandardEvent) {
				return ((CompositeStandardEvent)object).getEvent().getTaxon();				
			}
			return null;
		}
	}


	// ===================================================================
	private class TaxonTrackComparator implements Comparator {
		/**
		 * Orders tracks by the panel's sort type, falling through to weaker keys.
		 */
		private final Sort sort;
		TaxonTrackComparator(Sort sort) {
			this.sort = sort;
		}
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof TaxonTrack && o2 instanceof TaxonTrack) {
				TaxonTrack t1 = (TaxonTrack)o1;
				TaxonTrack t2 = (TaxonTrack)o2;
				// Name keys: taxon without author, genus, else the track name.
				String t1name = t1.object instanceof Taxon? 
						((Taxon)t1.object).toString(false, false, false): 
						(t1.object instanceof Genus? ((Genus)t1.object).toString(false): t1.name);
				String t2name = t2.object instanceof Taxon? 
						((Taxon)t2.object).toString(false, false, false): 
						(t2.object instanceof Genus? ((Genus)t2.object).toString(false): t2.name);
							
				switch (sort) {
				// Age sort by CSU, ties falling through to species, then alphabetic order.
				case SORTAGE: 
					if (t1.object instanceof CompositeStandardEvent && t2.object instanceof CompositeStandardEvent) {
						CompositeStandardEvent e1 = (CompositeStandardEvent)t1.object;
						CompositeStandardEvent e2 = (CompositeStandardEvent)t2.object;

						if (e1.getCSU() < e2.getCSU()) return -1;
						if (e1.getCSU() > e2.getCSU()) return 1;
					}
					else assert (parent.getBlock().getWell() == null);
					
				case SORTALPHASPEC:	// fallthrough
					if (t1.object instanceof Taxon && t2.object instanceof Taxon) {
						return ((Taxon)t1.object).getSpecies().compareTo(((Taxon)t2.object).getSpecies());
					}
				case SORTALPHA:	// fallthrough
					// An ordered group set fixes the group order.
					if (t1.object instanceof TxGroup && t2.object instanceof TxGroup && (parent.getFilterSet() != null || getFilterSet() != null)){
						assert (p().group == Group.GROUP);
						TxGroupSet set = getFilterSet() != null? getFilterSet(): parent.getFilterSet();
						if (set.isOrdered()) {
							return set.compareGroups((TxGroup)t1.object, (TxGroup)t2.object);
						}						
					}
					return t1name.compareTo(t2name);

				// Downhole: top slot, then base, then name.
				case SORTDOWNHOLE:	// fallthrough
				case SORTUPHOLE:
					if (t1.hasData() && t2.hasData()) {
						if (sort == Sort.SORTDOWNHOLE) {
							if (t1.nSampleTop < t2.nSampleTop) return -1;
							if (t1.nSampleTop > t2.nSampleTop) return 1;
							if (t1.nSampleBase < t2.nSampleBase) return -1;
							if (t1.nSampleBase > t2.nSampleBase) return 1;
							return t1name.compareTo(t2name);
						}
						else {	// upward, non-detrital takes precedence
							// Uphole: base slot descending, an open base (-1) treated as deepest
							// so it comes first.
							final int t1nSampleBase = t1.nSampleBase == -1? Integer.MAX_VALUE: t1.nSampleBase;
							final int t2nSampleBase = t2.nSampleBase == -1? Integer.MAX_VALUE: t2.nSampleBase;
							if (t1nSampleBase > t2nSampleBase) return -1;
							if (t1nSampleBase < t2nSampleBase) return 1;
							if (t1.nSampleTop > t2.nSampleTop) return -1;
							if (t1.nSampleTop < t2.nSampleTop) return 1;
							return t1name.compareTo(t2name);
						}
					}
					else if (!t1.hasData() && !t2.hasData()) { // no data for tracks?! some important assumptions broken
						return t1.name.compareTo(t2.name);
					}
					else {	// tracks with data come first
						// Tracks with data precede those without.
						if (t1.hasData()) return -1;
						else return 1;
					}
				}
			}
			else {
				throw new IllegalArgumentException("Unidentified object in Taxon Track Comparator");
			}
			return 0;
		}
	}

	static float[][] getTemplateDiversityData() {
		// Built once; used by Shannon and, scaled by 2.5, by Fisher demonstration data.
		if (diversityTemplateData == null) {
			diversityTemplateData = new float[8][];

			diversityTemplateData[0] = new float[]{2.78f,2.88f,0f,3.21f,2.95f};
			diversityTemplateData[1] = new float[]{0.9f,1f,0f,0f,0f};
			diversityTemplateData[2] = new float[]{0f,1f,0f,0f,1.2f};
			diversityTemplateData[3] = new float[]{2.35f,3.13f,2.56f,3.1f,3.41f};
			diversityTemplateData[4] = new float[]{1.45f,1.89f,1f,1.87f,2.31f};
			diversityTemplateData[5] = new float[]{0f,1.74f,0f,1.89f,2.35f};
			diversityTemplateData[6] = new float[]{0f,2.67f,0f,3.51f,1.54f};
			diversityTemplateData[7] = new float[]{2.11f,2.21f,1.13f,1.56f,0f};
		}
		return diversityTemplateData;
	}

	
	private String[] getTemplateNames(PanelTaxonProperties p, PanelTaxonOcc occ) throws SQLException {
		// Category and group names come from the filter when there is one; other names are cached
		// per grouping.
		switch (p.group) {
		case CAT:
			if (occ.getFilterCat() != null)
				return new String[] {occ.getFilterCat().getMnemonic()};
			break;
		case GROUP:
			if (occ.getFilter() == PanelTaxonOcc.Filter.FOR_EACH_GROUP)
				return new String[] {"Group"};
			TxGroupSet set = null;
			if (occ.getFilterSet() != null) set = occ.getFilterSet();
			else if (parent.getFilterSet() != null) set = parent.getFilterSet();
			if (set != null) {
				List<TxGroup> groups = set.getGroups();
				String[] ret = new String[groups.size()];
				for (int i=0; i < ret.length; ++i)
					ret[i] = groups.get(i).getName();
				return ret;
			}
			assert(false);
			return new String[]{"Group"};
		}
		
		// TOTAL is always rebuilt, since its title depends on the properties.
		if (templateNames.get(p.group) == null || p.group == Group.TOTAL) {
			String[] names = p.group.getCurveNames();
			if (names == null || p.group == Group.TOTAL) {
				switch (p.group) {
				case CAT:
					names = new String[] { "CATA", "CATB", "CATC", "CATD"};
					break;
				case GENUS:
					names = new String[] { "Genusone", "Genustwo", "Genusthree", "Genusfour", "Genusfive", "Genussix"};
					break;
				case GROUP: names = new String[] {"Group"}; break;
				case SPEC:
					names = new String[] { "Species A", "Species B", "Species C", "Species D", "Species E", "Species F", "Species G", "Species H"};
					break;
				case SUBTYPE:
					names = new String[] {"Adult", "Juvenile"};
					break;
				case TOTAL: names = new String[] {getPanelTotalTitle(p)}; break;
				default:;
				assert (false);
				} 
			}
			templateNames.put(p.group, names);
		}
		return templateNames.get(p.group);
	}

	private int getNTemplateTracks(PanelTaxonProperties p, PanelTaxonOcc occ) throws SQLException {
		// Track counts per grouping: a category filter gives 1, group sets their size; others are
		// fixed.
		switch (p.group) {
		case CAT:
			if (occ.getFilter() instanceof Category)
				return 1;
			return 4;
		case GENUS:
			return 6;
		case GROUP:
			if (occ.getFilter() instanceof TxGroupSet)
				return ((TxGroupSet)occ.getFilter()).getGroups().size();
			if (occ.getFilter() == PanelTaxonOcc.Filter.FOR_EACH_GROUP)
				return 1;
			if (parent.getFilterSet() != null)
				return parent.getFilterSet().getGroups().size();
			assert(false);
			return 1;
		case SITU:
			return 5;
		case CONF:
		case SUBTYPE: return 2;
		case SPEC: return 8;
		case TOTAL: return 1;
		default:
			assert (false);
			return 0;
		}
	}

	private Color[] getTemplateColours(PanelTaxonProperties p, PanelTaxonOcc occ) throws SQLException {
		// Species and total get null colours, so defaults apply when drawn.
		switch (p.group) {
		case SPEC:
		case TOTAL:
			return new Color[getNTemplateTracks(p, occ)];
		default:
			return Arrays.copyOf(templateColours, getNTemplateTracks(p, occ));			
		}
	}

	private String[] getTemplateTaxonAlphacodes(PanelTaxonProperties p, PanelTaxonOcc occ) throws SQLException {
		// Species alpha codes, one per demonstration species.
		switch (p.group) {
		case SPEC:
			final String[] codes = new String[] {"Spc A", "Spc B", "Spc C", "Spc D", "Spc E", "Spc F", "Spc G", "Spc H"};
			assert (getNTemplateTracks(p, occ) <= codes.length);
			return codes;
		default:
			return null;
		}
	}
}
