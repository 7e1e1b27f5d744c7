package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.SubBlockProperties;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartImage;
import ixtenix.util.ChartObject;

import model3.AnalystHeader;
import model3.CompositeStandardEvent;
import model3.WellEvent;

import util.ColourUtils;
import util.SBException;

/**
 * derived class for taxon panels.
 */
public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener {
  private int nTracks;
  private int nCurves;
  private float[][][] curveData;
  private boolean[][] curveHasOutsideCount;
  private String[][] curveLabels;
  private Color[] analystColours;
  private boolean[][] markerData;
  Color[][] colours;
  private List<TaxonTrack> tracks = new ArrayList<TaxonTrack>();
  private LinkedList<ChartImage> images;

  private ChartObject[][] events; // indexed by track

  private final HashMap<Integer, Set<AnalystHeader>> semiQuantSuites = new HashMap<Integer, Set<AnalystHeader>>();
  List<Integer> specTypes = null;

  private void drawEvents(SBGraphics g, float x, float y, int nTrack, float trackWidth, ChartProperties cp,
                          BlockProperties bp, HashSet<CorrelationPoint> cLines) {
    ChartObject[] evs = events[nTrack];
    if (evs == null) {
      return;
    }
    g.setColor(cp.foreground);
    float arrowHeight = 0.8f;
    float indent = 1.0f;
    for (ChartObject co : evs) {
      if (bp != getBlock().getProp()) {
        if (co.getCorrDepth() < bp.getMin() || co.getCorrDepth() > bp.getMax()) {
          continue; // don't draw anything outside the block
        }
      }
      boolean eventIsTrackEvent = true;
      if (tracks.get(nTrack).object instanceof CompositeStandardEvent) {
        eventIsTrackEvent = false;
        CompositeStandardEvent cse = (CompositeStandardEvent)tracks.get(nTrack).object;
        WellEvent wellEvent = (WellEvent)co.getO();
        if (wellEvent.getEvent() == cse.getEvent() && wellEvent.getTypeObj() == cse.getType()){
          eventIsTrackEvent = true;
        }
      }
      boolean correlating = false;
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
      g.drawLine(xPos, yP[0], xPos = (left ? xPos + indent : xPos - indent), yP[0]);
      xP[0] = xP[1] = xPos;
      xPos = (left ? xPos + 2.0f * indent : xPos - 2.0f * indent);
      xP[2] = xPos;
      g.fillPolygon(xP, yP, 3, eventIsTrackEvent ? g.getColor(): ColourUtils.getLighterColour(g.getColor(), 0.2f));
      if (!co.getPlotName().isEmpty()) {
        float stringPos = yP[0]; // this ensures text alignment with event triangle.
        switch (ev.getTypeObj()) {
          case TOP:
            stringPos += g.stringHeightSB();
            break;
          case SINGLE:
            stringPos += g.stringHeightSB() / 2.0f; // TODO - wondering if this is desired or should it be yPos
            break;
        }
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
    TaxonTrack track = tracks.get(nTrack);
    if (track.nSampleTop == null || track.nSampleBase == null) {
      return;
    }
    if ((track.nSampleBase > -1 && track.nSampleBase < firstSample)
        || (track.nSampleTop > -1 && track.nSampleTop >= lastSample))
      return;

    boolean firstOrOnlySubBlock = true;
    if (bp instanceof SubBlockProperties && Math.abs(getBlock().getTopDepth() - bp.getMin() ) > 0.01) {
      firstOrOnlySubBlock = false;
    }

    float yTop, yBase;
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

      if (p().justify == PanelTaxonProperties.Justify.CENTRE) {
        float centre = xpos + trackWidth / 2.0f;
        g.fillRect(centre - barWidth / 2.0f, yTop, barWidth, yBase - yTop, Color.WHITE);
        float[] x = new float[]{centre - barWidth, centre + barWidth, centre + barWidth + arrowWidth / 2.0f, centre - barWidth - arrowWidth / 2.0f};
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
    if (p().plot_style == PanelTaxonProperties.Plot.NUMBERS || p().abn_style.setSemiQuant()) {
      return;
    }
    if (isOverplot()) {
      return;
    }
    class TickDraw {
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
    if (nTracks != 1 || isOverplot() && parent.overplotDataMatches(this) ||
        (p().group != PanelTaxonProperties.Group.TOTAL && p().track_style == PanelTaxonProperties.Track.SINGLE)){
      return;
    }
    g.setFontSize(cp.getFontSizeTiny());
    int limit;
    if (p().calc_style == PanelTaxonProperties.Calc.ABSLOG) {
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
    synchronized (parent) {
      if (getBlock().getWell() != null)
        getBlock().getWell().loadAnalyses();
      p().setScale();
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
    if (getBlock().getWell() != null) {
      return;
    }
    int n = getNTemplateTracks(p(), getPanelTaxonOcc());
    String[] subgroups = getSubgroups();
    int m = subgroups.length;
    events = null; // no events on a template well
    if (!isOverplot()) {
      tracks.clear();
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
    if (p().group == PanelTaxonProperties.Group.SPEC && p().track_style == PanelTaxonProperties.Track.SINGLE) {
      markerData = new boolean[parent.getnSamples()][nTracks];
      markerData[(int)Math.floor(parent.getnSamples()*0.5)][1] = true; // TODO - remove from here
    }
    float maxValue = p().hist_height / p().horzScale; // so take the value for hist_height and divide by the horzScale
    // to give the value of the absolute abundance total that drives the hist_height. If a value exceeds this, then
    // it is cut-off by the width of the track.
    for (int nSample = 0; nSample < parent.getnSamples(); nSample++) {
      for (int i = 0; i < getNTemplateTracks(p(), getPanelTaxonOcc()); i++) {
        int j = i;
        while (j >= 8) j -= 8;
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
            if (sampleData[nSample][i][0] > 0)
              tracks.get(i).setDataRange(nSample, null); // TODO - set the range colour
          }
        }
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

}
