package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.Genus;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import ixtenix.core.ChartProperties;
import model3.CompositeStandard;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.WellEvent;
import util.SBException;

public class PanelTaxon
	extends PanelTaxonBase
		implements TaxonImageService.TaxonImageListener {
	private static final Logger LOGGER = Logger.getLogger(PanelTaxon.class.getName());

	private int nTracks;
	private int nCurves;
	private float[][][] curveData; // [sampleIndex][track][curve]
	private boolean[][] curveHasOutsideCount; // [sampleIndex][curve] whether data contain outside-count values
	private String[][] curveLabels; //[sampleIndex][track]
	private Color[] analystColours; // [number of analyses drawn so far] colour for that analysis
	private List<TaxonTrack> tracks = new ArrayList<>();
	Color[][] colours; // [track or sample][curve]

	private void setDataGroup(ChartProperties cp) throws SQLException, SBException {
		if (getFilterSet() == null && getFilterGroup() == null && parent.getFilterSet() == null) {
			throw new SBException("Cannot group by taxon group unless filtered by set or group");
		}

		// initialise curves depending on grouping, initialise tracks depending on current TrackStyle

		List<TxGroup> groups = getTxGroups();
		int n = groups.size();
		String[] subgroups = getSubgroups();
		int m = subgroups.length > 0 ? subgroups.length : 1; // subgroups are curves

		if (p().track_style == PanelTaxonProperties.Track.MULTI) {
			nCurves = n;
			nTracks = 1;
		} else { // SINGLE, STACKED
			nCurves = m;
			nTracks = n;
		}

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
		for (Smpdtl smpdtl : parent.plotSmpdtl) {
			if (parent.useAnalysis(smpdtl, true)) {
				for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
					if (useOcc(occ)) {
						Category c = parent.getDb().getCategoryService().findCategory(occ.getTaxon().getCatMnem()).get();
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
		Color[] tcColours = {new Color(0x3366cc), new Color(0xcc3333)};
		String[] curveNames = p().group.getCurveNames();
		assert curveNames != null;
		int m = setTracks(curveNames, null, tcColours, n);
		fillSampleData(cp, curveNames, m, n);
	}

	private void setDataSituation(ChartProperties cp) throws SQLException, SBException {
		// no groups/subgroups, curves by situation
		int n = 4;
		Color[] tcColours = {new Color(0x33cc64), new Color(0x3366cc), new Color(0xcc3333), new Color(0x323232)};
		String[] curveNames = p().group.getCurveNames();
		assert curveNames != null;
		int m = setTracks(curveNames, null, tcColours, n);
		fillSampleData(cp, curveNames, m, n);
	}

	private void setDataTotal(ChartProperties cp) throws SQLException, SBException {
		int n = 1;
		String prefix = null;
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
				trackTitle = trackTitle.substring(0, 1).toUpperCase() + trackTitle.substring(1);
				break;
			default:
				trackTitle = getPanelTotalTitle(p());
				if (isOverplot()) {
					trackTitle += ", cutoff = " + (int)p().getCutoff(false);
				}
		}
		if (!p().hdr_key) {
			String dataInclustionDescriptor = getDataInclusionDescriptor();
			if (dataInclustionDescriptor != null) {
				trackTitle += " " + dataInclustionDescriptor;
			}
		}
		trackTitle = prefix != null ? prefix + " (" + trackTitle.toLowerCase() + ")" : trackTitle;
		int m = setTracks(new String[]{trackTitle}, null, new Color[]{getDefaultColour()}, n);
		fillSampleData(cp, null, m, n);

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
		assert objects == null || objects.length == n;

		float[][][] sampleData = new float[parent.getnSamples()][n][m]; // three levels: sample, track, curve
		boolean[][][] sampleDataOutsideCount = new boolean[parent.getnSamples()][n][m]; // three levels: sample, track, curve (OR outside count values)

		// if calculating relative abundance, find total or fully-identified number per sample
		float[] sampleTotal = null;
		if (p().calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER || p().calc_style == PanelTaxonProperties.Calc.RELATIVE_GROUP_SET) {
			sampleTotal = new float[parent.getnSamples()];
		}

		HashMap<Taxon, Float>[][] tally = new HashMap[parent.getnSamples()][n];
		AbundanceScheme abnSchemes[] = new AbundanceScheme[parent.getnSamples()];
		// taxa linked to the interpretation's events, if only those are to be included
		Set<Taxon> eventTaxa = null;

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
		double derivedCount = fss.getDerivedCount(p().abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null, p().useSplits ? smpdtl.getCoarse() : 0f, p().useSplits ? smpdtl.getMedium() : 0f, p().useSplits ? smpdtl.getFine() : 0f);
		derivedCount = getNormalisedCount(smpdtl, derivedCount);
		if (divisor > 1) { // in case of duplicated (grouped) species, allocate occurrence evenly to all subgroups
			derivedCount /= (double) divisor;
		}
		return (float) derivedCount;
	}

	private double getNormalisedCount(Smpdtl smpdtl, double derivedCount) {
		if (p().normaliseWeight && smpdtl.getWeight() > 0 && p().abn_style != PanelTaxonProperties.Abundance.SEMIQ) {
			derivedCount *= (p().normalWeight / smpdtl.getWeight());
		}
		return derivedCount;
	}

	private void countOcc(float[][][] sampleData, boolean[][][] sampleDataOutsideCount, int nSample, int j, int m, TaxonOcc fss, Smpdtl smpdtl, AbundanceScheme abnScheme, HashMap[][] tally, int divisor) {
		if (p().abn_style == PanelTaxonProperties.Abundance.MIX && fss.getTotalCount() == 0)
			return;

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
			case RICHNESS:
				sampleData[nSample][j][m > 1 ? getSubgroupInt(fss) : 0] += 1;
				break;
			case SHANNON:
			case FISHER:
				sampleData[nSample][j][0] += getDerivedCount(fss, smpdtl, abnScheme, divisor);
				break;
			default:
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

}
