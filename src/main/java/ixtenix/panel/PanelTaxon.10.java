package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.Genus;

import java.awt.Color;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import ixtenix.block.BlockProperties;
import ixtenix.block.SubBlockProperties;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.panel.PanelTaxonProperties.Group;
import ixtenix.panel.PanelTaxonProperties.Sort;
import ixtenix.util.ChartImage;
import ixtenix.util.ChartObject;
import model3.CompositeStandardEvent;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.WellEvent;
import util.SBException;

public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener {

	private int nTracks, nCurves;

	// data arrays for transposed data
	private List<TaxonTrack> tracks = new ArrayList<TaxonTrack>();
	private float[][][] curveData;					// [n_samples][n_tracks][n_curves]
	private boolean[][] curveHasOutsideCount;   	// [n_samples][n_curves]
	private String[][] curveLabels;					// [n_samples][n_tracks]
	private boolean[][] markerData;					// [n_samples][n_tracks]
	Color[][] colours;								// [n_tracks][]
	
	private LinkedList<ChartImage> images;
	private ChartObject[][] events;
	
	private void drawImagesPanel(SBGraphics g, float y, float xpos, BlockProperties bp, ChartProperties cp, Chart.Mode mode) throws SQLException, SBException {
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
			if (bp instanceof SubBlockProperties) {
				if (pi.getDepth() < bp.getMin() || pi.getDepth() > bp.getMax()) continue;
			}

			float xleft = xpos;
			if (!g.isVisible(xleft, pi.getMovedTop() + shift + 0.5f, pi.getWidth(), pi.getHeight())) continue;
			
			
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
		if (isOverplot()) return sampleData;	// never sorted on overplot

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
		if (p().group != Group.SPEC && p().group != Group.GENUS) return 0;
		return tracks.size();
	}

	@Override
	String getTextTitle(String delim) {
		StringBuilder titles = new StringBuilder();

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

	public class PanelTaxonObject {
		TaxonTrack track; Sample sample; Smpdtl smpdtl; WellEvent event;

		PanelTaxonObject(TaxonTrack track, Sample sample, Smpdtl smpdtl) {
			this.track = track;
			this.sample = sample;
			this.smpdtl = smpdtl;
		}

		public Object getObject() {
			if (track.object instanceof CompositeStandardEvent) 
				return ((CompositeStandardEvent)track.object).getEvent().getTaxon();
			return track.object;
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

	// ===================================================================
	// taxon track object (ie, taxon)
	class TaxonTrack {
		final AttributedString attName;
		String name;
		final String codeName;
		final Object object;		// taxon object this is based on
		float width = p().minWidth;
		final String[] curveNames;	// names for each curve
		Double minAge = null;
		Double maxAge = null;
		String unit1 = null;
		String unit2 = null;
		Color col1 = null;
		Color col2 = null;
		Integer nSampleTop;
		Integer nSampleBase;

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
			if (object instanceof Taxon) return (Taxon) object;
			else if (object instanceof CompositeStandardEvent) {
				return ((CompositeStandardEvent)object).getEvent().getTaxon();				
			}
			return null;
		}
	}


	// ===================================================================
	private class TaxonTrackComparator implements Comparator {
		private final Sort sort;
		TaxonTrackComparator(Sort sort) {
			this.sort = sort;
		}
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof TaxonTrack && o2 instanceof TaxonTrack) {
				TaxonTrack t1 = (TaxonTrack)o1;
				TaxonTrack t2 = (TaxonTrack)o2;
				String t1name = t1.object instanceof Taxon? 
						((Taxon)t1.object).toString(false, false, false): 
						(t1.object instanceof Genus? ((Genus)t1.object).toString(false): t1.name);
				String t2name = t2.object instanceof Taxon? 
						((Taxon)t2.object).toString(false, false, false): 
						(t2.object instanceof Genus? ((Genus)t2.object).toString(false): t2.name);
							
				switch (sort) {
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
					if (t1.object instanceof TxGroup && t2.object instanceof TxGroup && (parent.getFilterSet() != null || getFilterSet() != null)){
						assert (p().group == Group.GROUP);
						TxGroupSet set = getFilterSet() != null? getFilterSet(): parent.getFilterSet();
						if (set.isOrdered()) {
							return set.compareGroups((TxGroup)t1.object, (TxGroup)t2.object);
						}						
					}
					return t1name.compareTo(t2name);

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

	private static float[][] diversityTemplateData;

	static float[][] getTemplateDiversityData() {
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

	// template information
	private static EnumMap<Group, String[]> templateNames;
	private static Color[] templateColours;
	
	private String[] getTemplateNames(PanelTaxonProperties p, PanelTaxonOcc occ) throws SQLException {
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
			return 4;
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
		switch (p.group) {
		case SPEC:
		case TOTAL:
			return new Color[getNTemplateTracks(p, occ)];
		default:
			return Arrays.copyOf(templateColours, getNTemplateTracks(p, occ));			
		}
	}

	private String[] getTemplateTaxonAlphacodes(PanelTaxonProperties p, PanelTaxonOcc occ) throws SQLException {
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
