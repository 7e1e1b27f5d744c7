package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Genus;
import com.stratadata.model3.taxon.TaxonNameService;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import ixtenix.core.ChartProperties;
import ixtenix.util.ChartObject;
import ixtenix.util.ChartObjectCompareDepth;
import model3.CompositeStandard;
import model3.CompositeStandardEvent;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import model3.TxGroup;
import model3.Well;
import model3.WellEvent;
import util.SBException;

public class PanelTaxon extends PanelTaxonBase
		implements TaxonImageService.TaxonImageListener
{
	private int nTracks;
	private int nCurves;
	private float[][][] curveData;
	private boolean[][] curveHasOutsideCount;
	private String[][] curveLabels;
	private Color[] analystColours;
	private boolean[][] markerData;
	Color[][] colours;
	private List<TaxonTrack> tracks = new ArrayList<>();
	private ChartObject[][] events;
	private static final boolean $assertionsOff = !PanelTaxon.class.desiredAssertionStatus();

	// Set data
	private void setDataSpecies(ChartProperties cp) throws SQLException, SBException
	{
		// Get subgroup list
		String[] subgroups = getSubgroups();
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
				for (Well well : getBlock().getWells())
					well.fillTaxonList(taxaMap, parent.getDiscID().getChar(), 0, 0);

				// Copy to list
				taxa = new ArrayList<>(taxaMap.values());
			}

			// Sort in order top or base of occurrence
			if (getBlock().getWells().size() == 1)
			{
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
				if (getFilterSpec() != null)
				{
					if (taxon.getSpecID() != getFilterSpec().getSpecID())
						listIt.remove();
				}
				else if (getFilterCat() != null)
				{
					if (getIncludeSubCats())
					{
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
						taxon = ((CompositeStandardEvent) o).getEvent().getTaxon();
						tName = ((CompositeStandardEvent) o).toStringName();
					}

					// Construct track with taxon name and alpha code
					TaxonTrack track = new TaxonTrack(attString, tName, null, o, taxon.getAlphaCode());

					// Set range units
					if (p().cmpStd != null)
					{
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
			Boolean sampleOutsideRange = isOutsideBlockRange(sample);

			for (Smpdtl smpdtl : sample.getSmpdtls())
			{
				// Use analysis?
				if (parent.useAnalysis(smpdtl, false))
				{
					// Get abundance scheme for sample
					if (sampleOutsideRange == null)
					{
						if (nSample > abnSchemes.length - 1)
						{
							System.out.println("Quitting sample/analysis setting loop in PanelTaxon.setData due to array size mismatch");
							break;
						}

						// Set subgroup colours if colour suites being used
						if (p().colourSuites)
							fillColourArray(analystColours[nSample], colours[nSample]);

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
								case MULTI:
									int groupIndex = 0;
									if (taxa != null)
									{
										for (int taxaNum = 0; taxaNum < taxa.size(); taxaNum++)
										{
											Taxon t = taxa.get(taxaNum);
											if (fss.getTaxon().getSpecID() == t.getSpecID())
												groupIndex = taxaNum;
										}
									}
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

									boolean useSubjAbund = p().abn_style == PanelTaxonProperties.Abundance.MIX || p().abn_style == PanelTaxonProperties.Abundance.SEMIQ && p().plot_style == PanelTaxonProperties.Plot.NUMBERS;

									setLabel(fss, nSample, j, !Boolean.TRUE.equals(p().includeRw), useSubjAbund, true, abnSchemes[nSample]);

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
		analystColours = colours;
	}

	private void sortTaxonList(List taxa) throws SBException, SQLException
	{
		// Sort taxon list into Depth order
		int sort = p().sortType.getIntegerEquivalent();
		Taxon.sort(taxa, Taxon.SortOrder.SORT_GENUS);
		Float[] ypos = new Float[taxa.size()];
		for (int i = 0; i < taxa.size(); i++)
		{
			Taxon taxon = (Taxon) taxa.get(i);
			for (Well well : getBlock().getWells())
			{
				double depth = well.getEndSampleDepth(taxon.getSpecID(), parent.getDiscID(), sort, p().showFlags);
				float y = getBlock().scaleDepth((float) depth, well);
				if (ypos[i] == null)
					ypos[i] = y;
				else if (p().sortType.getIntegerEquivalent() == 0)
					ypos[i] = Math.min(ypos[i], y);
				else
					ypos[i] = Math.max(ypos[i], y);
			}
		}
		boolean swap = true;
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
}
