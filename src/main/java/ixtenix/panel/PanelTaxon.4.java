package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartObject;
import model3.CompositeStandardEvent;
import model3.WellEvent;

import util.ColourUtils;

/**
  * Class for taxa data plotting
  */

public class PanelTaxon extends PanelTaxonBase
    implements TaxonImageService.TaxonImageListener {
  private int nCurves;
  private float[][][] curveData; // [sample][track][curve] (cumulative)
  private String[][] curveLabels; // [sample range][track]
  Color[][] colours;
  private List<TaxonTrack> tracks = new ArrayList<>();
  private ChartObject[][] events;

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
  int enhance = 1;
 if (!fill) {
     gp = new GeneralPath[nCurves];
   if ((p().plot_style == PanelTaxonProperties.Plot.SAWTOOTH) ||
       (p().plot_style == PanelTaxonProperties.Plot.STICKNDOT))
     enhance = p().sawtoothEnhancement;
  }

    for (int nSample=firstSample; nSample<lastSample; nSample++) {
      float[] xp = new float[5];
      float[] yp = new float[5];
      float ypos = y + parent.getSamplePosition(nSample);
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
        boolean secondPolygon = false;

        // set up arrays of total0 for nSample - 1, and total1 for nSample
        float[] total0 = new float[nCurves];
        float[] total1 = new float[nCurves];
        for (int i=0; i<nCurves; i++) {
          total0[i] = curveData[nSample - 1][nTrack][i] * enhance;
          total1[i] = curveData[nSample][nTrack][i] * enhance;
        }

        // sawtooth fill cut-off
        float yposTop2 = 0, ypos2 = 0;
        if (ypos - yposTop > p().sawtoothCutoff) {
		  yposTop = ypos - p().sawtoothCutoff/2;
          yposTop2 = y + parent.getSamplePosition(nSample-1);
          ypos2 = yposTop2 + p().sawtoothCutoff/2;
          secondPolygon = true;
        }
        float pxpos = (p().justify == PanelTaxonProperties.Justify.CENTRE)?
          xpos + trackWidth/2 : xpos;


        for (int i=nCurves-1; i>-1; i--) {
          // get count in this sample
          float thisSampleCount = getSampleCountFromCurveData(nSample,
                                               nTrack, i);
          float previousSampleCount = getSampleCountFromCurveData(nSample - 1,
                                               nTrack, i);

          if ((thisSampleCount != 0) || (previousSampleCount != 0)) {
            Color c = colours[nTrack][i];
            if (c == null)
              c = getDefaultColour();
            c = getEventColour(c, nTrack, nSample);

            // for the top of the sawtooth/the whole freehand, just do bottom
            // of previous sample to top of this sample
            if ((total1[i] > 0) || (!secondPolygon && total1[i] == 0 &&
                total0[i] > 0)) {
              float topWidth;
              if (secondPolygon && total0[i] > 0 &&
                  Math.abs(total1[i] - total0[i]) > 0) {
                // do a line in the middle between the two polygons
                topWidth = Math.min(total0[i], total1[i]) +
                    Math.abs(total1[i] - total0[i])/2;
              } else
                topWidth = total0[i];
              setPolygonPoints(xp, yp, pxpos, topWidth, yposTop,
                               total1[i], ypos, trackWidth);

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

            if (secondPolygon && total0[i] > 0) { // only do for sawtooth
              float topWidth2;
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
      drawDotAndStick(g, cp, xpos, y, nTrack, trackWidth, firstSample, lastSample);
    }

    // draw data fill names
    if (p().track_style == PanelTaxonProperties.Track.SINGLE)
      drawLabels(g, cp, xpos, y, nTrack, trackWidth, firstSample, lastSample);
  }
  private float getSampleCountFromCurveData(int numSample, int numTrack,
                                            int numCurve) {
    if (numCurve == 0)
      return curveData[numSample][numTrack][numCurve]; // first is stand-alone
    else
      return curveData[numSample][numTrack][numCurve] -
          curveData[numSample][numTrack][numCurve - 1]; // rest are relative
  }
  private void setPolygonPoints(float[] xp, float[] yp, float xpos,
                                float topVal, float yposTop,
                                float baseVal, float yposBase,
                                float trackWidth) {
    // cutoff point when counts > trackWidth / scale
    float cutoff = trackWidth / p().horzScale;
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
    if ((topVal > cutoff) && (baseVal > cutoff)) { // both > trackWidth
      xp[2] = xpos + trackWidth;
      yp[2] = yposTop;
      xp[3] = xpos + trackWidth;
      yp[3] = yposBase;
    } else if (topVal > cutoff) { // top width trackWidth
      xp[2] = xpos + trackWidth;
      yp[2] = yposBase - (yposBase - yposTop)*
              (trackWidth/(topVal*p().horzScale));
      xp[3] = xpos + baseVal * p().horzScale;
      yp[3] = yposBase;
    } else if (baseVal > cutoff) { // bottom width trackWidth
      xp[2] = xpos + trackWidth;
      yp[2] = yposTop + (yposBase - yposTop)*
              (trackWidth/(baseVal*p().horzScale));
      xp[3] = xpos + trackWidth ;
      yp[3] = yposBase;
    } else {
      xp[2] = xpos + topVal * p().horzScale;
      yp[2] = yposTop;
      xp[3] = xpos + baseVal * p().horzScale;
      yp[3] = yposBase;
    }

    xp[4] = xpos;
    yp[4] = yposBase;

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

    for (int nSamp = firstSample; nSamp<lastSample; nSamp++) {
      String label = curveLabels[nSamp][nTrack];
      if (label != null) {
        float ypos = y + parent.getSamplePosition(nSamp);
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
        switch (p().plot_style != PanelTaxonProperties.Plot.NUMBERS?
                p().justify :
                PanelTaxonProperties.Justify.CENTRE) {
        default:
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
              if (p().justify == PanelTaxonProperties.Justify.RIGHT) {
                  x = xpos + trackWidth - data*p().horzScale + pad; // do not overlap
              } else {
                  x = xpos + data*p().horzScale - g.stringWidth(label) - pad;
               }
          } else if (p().justify == PanelTaxonProperties.Justify.RIGHT) {
              x = xpos + trackWidth - data*p().horzScale -
                  g.stringWidth(label) - pad;
          } else
          {
              x = xpos + (data*p().horzScale) + pad;
          }
          break;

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
    private void drawDotAndStick(SBGraphics g, ChartProperties cp,
                                 float xpos, float y,
                                 int nTrack, float trackWidth,
                                 int firstSample, int lastSample) {

      // draw stick
        float hStick = 0.3f;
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

}
