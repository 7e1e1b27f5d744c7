package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.Area;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ixtenix.block.BlockProperties;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.graphics.text.HorizontalAlignment;
import ixtenix.graphics.text.SBFont;
import ixtenix.graphics.text.TextDirection;
import ixtenix.graphics.text.TextSettings;
import ixtenix.graphics.text.VerticalAlignment;
import model3.Taxon;

import org.apache.commons.lang3.StringUtils;
import util.SB;
import util.SBException;

public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener {
    private int nCurves;
    private float[][][] curveData;            // Sample x TaxonTrack x nCurves

    private float maxDrawnTitleHeight = 0;

    Color[][] colours;        // nTrack x nCurves

    /*--------------------------------------------------------------------------------
      -- Data inclusion
      ------------------------------------------------------------------------------*/

    String getDataInclusionDescriptor() {
        String hdr = "";

        if (p().includeCv != null || p().includeQ != null || p().includeRw != null || p().includeTr != null || p().subTypes != null || p().exclGroup != null || p().includeCn != null) {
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
        String strg = "Sub-Groups: ";
        String subgroups[] = getSubgroups();

        if (subgroups.length == 1 && p().subgroup == PanelTaxonProperties.SubGroup.SUBTYPE && subgroups[0] == "<no sub-type>") {
            return;
        }

        final Color[] sgColours = new Color[subgroups.length];
        Color colour;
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

    private float getAgeUnitSize(float availableHeight){
        // An eighth of the available height when there is enough room, else a fixed size
        if(availableHeight > 68){
            return availableHeight/8;
        }else
            return 8.5f;
    }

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

        float titleHeight = trackNameHeight;

        if (p().hdr_cat) titleHeight += catWidth;

        if (iKey != null) {
            titleHeight += keyWidth;
        }

        titleHeight += 1;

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
            maxDrawnTitleHeight = titleHeight;
        }

        if (p().track_style != PanelTaxonProperties.Track.SINGLE) {
            //// Legend in col //////////////////////

            float boxHeight = g.stringHeightSB();    // Not font height, to allow for longest ascenders & deepest descenders

            float ypos = y + parent.getBlock().getHeaderHeight(cp) - 1;
            float xpos1 = xpos + 1;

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

            for (int nCurve = (track.curveNames.length - 1); nCurve > -1; nCurve--) {

                // Don't draw the entry of an empty curve when empty tracks are cleared
                boolean drawKey = true;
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
            float refPlus = 0;
            try {
                if (p().hdr_key) {
                    if (p().subgroup != PanelTaxonProperties.SubGroup.NONE && getSubgroups().length > 1) {
                        ref += (refPlus = fontSize + 1.5f);
                    }
                    if (getDataInclusionDescriptor() != null) {
                        ref += fontSize + 1.5f;
                    }
                }
                if (getCaption() != null && parent.size() > 1 && !parent.alphabeticKey()) {
                    ref += (refPlus += parent.getInnerPanelCaptionHeight(cp));
                }
            } catch (Exception ee) {
            }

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

                if (p().hdr_alphacodes && track.codeName != null && !track.codeName.isEmpty()) {
                    trackNameDrawn = g.drawStringVertical(track.codeName, textPos, basePos - (p().hdr_cat ? catWidth : 0), maxTrackNameHeight, false, false, false);
                } else {
                    g.setFontStyle(0);
                    trackNameDrawn = g.drawStringVertical(track.attName, textPos, basePos - (p().hdr_cat ? catWidth : 0), maxTrackNameHeight, false);
                    g.setFontStyle(0);
                }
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
                if (!g.drawStringVertical(track.name, textPos, basePos, basePos - ref - (track.hasHeaderData() ? ageSpace : 0), false, false, false)) {
                    int key = cp.getKeyData().putText(track.name);
                    g.drawStringVertical("*" + (cp.keyIsVisible() ? key : ""), textPos, basePos);
                }
            }

            g.setStroke(0.1f);

            g.setFontStyle(Font.PLAIN);

            if (track.maxAge != null) {
                float tmpHeight = ageUnit;
                g.drawRect(xpos, ref + ageSpace - tmpHeight, track.width, ageUnit);
                g.drawStringVertical(SB.floatString(track.maxAge.doubleValue(), 1).trim(), textPos, ref + ageSpace, ageUnit, false, true, true);
            }
            if (track.minAge != null) {
                g.drawRect(xpos, ref, track.width, ageUnit);
                g.drawStringVertical(SB.floatString(track.minAge.doubleValue(), 1).trim(), textPos, ref + ageUnit, ageUnit, false, true, true);
            }

            if ((track.unit2 != null ^ track.unit1 != null)) {
                float tmpHeight1 = (track.unit2 != null && track.minAge == null) ? 0 : ageUnit;
                float tmpHeight2 = (track.maxAge == null || track.minAge == null) ? ageUnit * 3 : ageUnit * 2;

                g.fillRect(xpos, ref + tmpHeight1, track.width, tmpHeight2, track.unit2 != null ? track.col2 : track.col1);
                g.drawStringVertical(track.unit2 != null ? track.unit2 : track.unit1, textPos, ref + ageSpace - ageUnit, ageUnit * 2, false, true, true);
            } else {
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
            for (int nCurve = (nCurves - 1); nCurve > -1; nCurve--) {
                float curveValue = curveData[nSample][nTrack][nCurve];
                if (curveValue > 0) {
                    float ypos;
                    float hHist = p().hist_height;
                    if (p().histHeightSampleRange) {
                        float positions[] = parent.getSamplePositionRange(nSample, cp, hHist);
                        ypos = y + positions[0];
                        float range = Math.abs(positions[0] - positions[1]);
                        if (range > 0 && range > hHist) {
                            hHist = range;
                        }
                    } else {
                        ypos = y + parent.getSamplePosition(nSample) - hHist / 2;
                    }
                    boolean wasCutoff = false;
                    if (curveValue > p().getCutoff(true) + .0001f) {
                        wasCutoff = true;
                        curveValue = p().getCutoff(true);
                    }
                    float barWidth = curveValue * p().horzScale;

                    if (barWidth < 0.35f) barWidth = 0.35f;            // Show trace

                    Color c = p().colourSuites ? colours[nSample][nCurve] : colours[nTrack][nCurve];
                    if (c == null) c = getDefaultColour();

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

        if (p().track_style == PanelTaxonProperties.Track.SINGLE) drawLabels(g, cp, xpos, y, nTrack, trackWidth, firstSample, lastSample);
    }

}
