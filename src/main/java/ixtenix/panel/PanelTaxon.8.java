package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Genus;
import com.stratadata.model3.well.analysis.SpeciesType;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import ixtenix.core.ChartProperties;
import ixtenix.util.ChartObject;
import model3.IGDUnit;
import model3.Smpdtl;
import model3.TaxonOcc;

import util.ColourUtils;
import util.NumberUtils;
import util.SB;
import util.SBException;

public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener
{
   private final static float TEXT_EXTRA_SPACING = 1.5f;
   private final static int SHANNON_MIN_NINDIVIDUALS = 1;

   private int nTracks, nCurves;

   private float[][][] curveData; // [nSample][nTracks][nCurves]
   private boolean[][] curveHasOutsideCount; // [nSample][nCurves]
   private String[][] curveLabels; // [nSample][nTracks]

   Color[][] colours; // [nTracks][nCurves], or [nSamples][nCurves] with colour suites
   private List<TaxonTrack> tracks = new ArrayList<>();

   private ChartObject[][] events;

   List<Integer> specTypes = null;

   private int setTracks(Object[] objs, AttributedString[] attNames, Color[] tcColours, int n) throws SBException, SQLException
   {
      assert (objs.length == tcColours.length);
      assert (objs.length == n);
      String[] subgroups = getSubgroups();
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
         names[j] = (objects[j] instanceof Genus)
               ? ((Genus) objects[j]).toString(true) : objects[j].toString();
         if (!usingParentTracks)
         {
            // Replace String objects with null
            if (objects[j] instanceof String)
               objects[j] = null;
         }
      }
      if (usingParentTracks)
      {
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
      curveData = new float[parent.getnSamples()][nTracks][nCurves];
      curveHasOutsideCount = new boolean[parent.getnSamples()][nCurves];
      curveLabels = new String[parent.getnSamples()][nTracks];
      return m;
   }

   private void setSpecTypes() throws SBException, SQLException
   {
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
      ColourUtils.fillColourArray(baseColour, colourArray);
   }

   private String[] getSubgroups() throws SBException, SQLException
   {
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
         return 0;
      default:
         return 0;
      }
   }

   private void setSemiQuant(float[][][] sampleData, int[][] tally, AbundanceScheme[] abnSchemes,
         int n) throws SBException
   {
      switch (p().abn_style)
      {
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
         if (events != null)
            setTrackWidthEvents(cp);
      }
      if (p().clearEmptyTracks)
         clearEmptyTracks();
   }

   private float copySampleDataCurves(float[][] sampleData, boolean[][] sampleDataOutsideCount,
         int nSample, float sampleTotal)
   {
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
}
