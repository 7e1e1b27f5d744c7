package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartImage;
import ixtenix.util.ChartObject;

import model3.AnalystHeader;
import model3.CompositeStandard;
import model3.CompositeStandardEvent;
import model3.IGDScheme;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.WellEvent;
import model3.WellInterp;

import org.apache.commons.lang3.StringUtils;
import util.SB;
import util.SBException;
import util.SBObservable;

/**
 * Panel that draws taxon occurrence tracks for a block.
 */
public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener {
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
	private int nTracks;
	private int nCurves;		// the number of curves in each track

	private float[][][] curveData;
	private boolean[][] curveHasOutsideCount;
	private String[][] curveLabels;
	private Color[] analystColours;
	private boolean[][] markerData;

	private float maxDrawnTitleHeight =0;
	private final float INNER_CAPTION_PADDING = 1f;
	
	Color colours[][];
	private List<TaxonTrack> tracks = new ArrayList<>();
	private LinkedList<ChartImage> images;
	private ChartObject events[][];		// 1st index corresponds to each track
	
	private static final int PA_COUNT = 5;
	private static final float EVENT_TRACK_COLOUR_FACTOR = 0.25f;
	private static final int MAX_TOOLTIP_CURVE_NAMES = 1015;
	private static final float HIST_MIN = 0.35f;
	private static final float HIST_TOTAL_DELTA = 0.0001f;	
	
	private final HashMap<Integer, Set<AnalystHeader>> semiQuantSuites = new HashMap<>();
	static final float CUTOFF_WIDTH = 1;
	List<Integer> specTypes = null;
	private static EnumMap<PanelTaxonProperties.Group, String[]> templateNames = new EnumMap<>(PanelTaxonProperties.Group.class);
	private static EnumMap<PanelTaxonProperties.Group, float[][]> templateData = new EnumMap<>(PanelTaxonProperties.Group.class);
	private static Color[] templateColours = new Color[]{
			new Color(148,49,99),
			new Color(204,51,51),
			new Color(235,137,33),		
			new Color(254,191,16),		
			new Color(255,242,89),		
			new Color(51,83,167),		
			new Color(33,182,168),		
			new Color(132,207,150)};
	private static float[][] diversityTemplateData;
	
	/**
	 * Get the tracks of this panel.
	 * @return a list of the tracks of the panel
	 */
	List<TaxonTrack> getTracks() {
		return tracks;
	}

	/**
	 * Add the specified sample header scheme to the map of those being shown as
	 * discretised percentages (tally marks)
	 * @param hdr the semi quant sample header scheme to be added
	 */
	private void putSemiQuantSuite(AnalystHeader hdr) {
		int abnSchID = hdr.getAbnSchID();
		if (abnSchID < 1) {
			return;
		}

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
		curveData = null;
		curveLabels = null;
		nTracks = 0;
		tracks.clear();
	}

	private Color getDefaultColour() {
		if(p().inheritFilterColour) {
			if(getFilterCat() != null) return getFilterCat().getColour();
			else if(getFilterGroup() != null) return getFilterGroup().getColour();
		}
		return p().colour;
	}
	@Override
	public void update(Observable o, Object arg) {
		boolean changed = false;
		
		if(o instanceof TxGroup) {
			TxGroup group = (TxGroup) o;
			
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
			if(arg != null && (arg instanceof WellEvent || (arg.getClass() == Integer.class && ((Integer) arg).equals(20)))) {
				if(p().drawEvents)
					setDataChanged();
			}
		}
		else if(o instanceof CompositeStandard || o instanceof IGDScheme) {	// CompositeStandard or header scheme has changed.
			if((o == p().cmpStd || o == p().hdrScheme) && p().track_style == PanelTaxonProperties.Track.SINGLE && (p().group==PanelTaxonProperties.Group.SPEC || p().group==PanelTaxonProperties.Group.GROUP))
				setDataChanged();
			else ((SBObservable) o).deleteWeakObserver(this);
		}
		notifyListeners();
	}

	/**
	 * Get the title for the panel in the special case where the taxon suite is set to TOTAL
	 * @param p		the properties
	 * @return the title for any total panel, either the TOTAL group's curve name or "Normalised count"
	 */
	private static String getPanelTotalTitle(PanelTaxonProperties p) {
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
		 Object o = getObject(x,y,cp, bp, zoom);
		 if(o == null) {
			 return null;
		 }
		 if(o instanceof String)
			 return o.toString();
		 if(o instanceof PanelTaxonObject) {
			PanelTaxonObject pto = (PanelTaxonObject) o;
			
			if(pto.track.getTaxon() != null && pto.smpdtl != null) {			// single taxon (normal unsplit taxon occurrence track)
				Taxon t = pto.track.getTaxon();
				String strg = pto.smpdtl.getOccurString(t);
				if(!strg.isEmpty()) {
					String taxonString = pto.track.object instanceof Taxon ? pto.track.name : t.toString(p().hdr_author);
					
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
				if(!strg.isEmpty())
					return strg + "</html>";
			}
			else if(pto.track.curveNames != null && pto.track.curveNames.length > 0){
				if(pto.track.curveNames.length > MAX_TOOLTIP_CURVE_NAMES) {
					return pto.sample.toString(bp.getUnits());
				}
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
					if(sampleIndex < 0 || (count = (int) getSampleCountFromCurveData(sampleIndex, trackIndex, curveIndex)) != 0) {
						if (!trackNameShown && pto.track.curveNames.length > 1) {
							curves += pto.track.name +"<br>"; 
							trackNameShown = true;
						}
						boolean strongColour = false;
						if(!p().colourSuites && colours[0] != null && colours[0].length > 0 && colours[0].length > curveIndex) {
							Color color;
							if(pto.track.curveNames.length > 1)
								color = colours[trackIndex][curveIndex];
							else color = colours[trackIndex][0];
							if(color == null)
								color = p().colour;
							Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), arr);
							if(arr[1] < 0.6) {
								curves += "<strong>";
								strongColour = true;
							}
							curves += SBPanelHTML.getHTMLFontColour(color);
						}
						if(pto.track.curveNames.length > 1) {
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

			 Smpdtl dtl = parent.getSample(y, zoom, bp, track);
			 if(dtl != null && track != null) {
				 PanelTaxonObject pto = new PanelTaxonObject(track, dtl.getSample(), dtl);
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
	 
	 boolean firstOrOnly = bp == getBlock().getProp() || Math.abs(bp.getMin() - getBlock().getTopDepth()) < 0.01;

	 if (!g.isVisible(x, firstOrOnly ? y : getBlock().scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax()) + y + getBlock().getPanelHeaderHeight(cp, mode), getWidth(bp), bp.getHeight() + (bp == getBlock().getProp() ? getPanelHeaderHeight(cp, mode)  : 0))
			 && !cp.keyIsVisible()) {
		 return x + getWidth(bp);
	 }
	 float xpos = x;
	 
	 float lineTop, lineBase;
	 if(p().grid && !isOverplot())
		 drawGrid(g, xpos, y, cp, bp, mode);
	 xpos = x;
	 boolean firstOrOnlyBlock = getBlock().getProp() == bp || Math.abs(getBlock().getTopDepth() - bp.getMin()) < 0.01;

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
			 cp.getKeyData().putAbnScheme((AbundanceScheme) getBlock().getDb().getAbundanceSchemeService().findAbundanceScheme(abnSchID).orElse(null), c);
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

	 xpos = drawTracks(g, cp, fontSize, iKey, firstOrOnlyBlock, mode, y, xpos, firstSample, lastSample, lineTop, lineBase,
			 bp, eventLines, overplotStackSubHeaders, headerKeyHeight);
		
		Rectangle2D.Float captionArea =
			 (!(getCaption()==null || StringUtils.isEmpty(parent.convertCaption(getCaption(), cp)) || !parent.isFirstOrOnlyBlock(bp) || parent.getNumPanels() == 1 || getWidth(bp) == 0 || mode == Chart.Mode.NO_HEADER))
			 ? drawInnerCaptionInternal(g, x, y + cp.panelCaptionHeight, cp, bp, firstOrOnlyBlock, mode, overplotStackSubHeaders,
					 headerKeyHeight)
			 : new Rectangle2D.Float(x, y + cp.panelCaptionHeight + headerKeyHeight, 0, 0);
	 
	 
	 drawSubHeaders(firstOrOnlyBlock, mode, bp, captionArea.y + captionArea.height, cp, fontSize, overplotStackSubHeaders, g, x);
	 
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

}
