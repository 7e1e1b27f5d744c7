package ixtenix.panel;

import static java.lang.Math.IEEEremainder;
import static ixtenix.core.Chart.Mode.NO_HEADER;
import static ixtenix.panel.PanelTaxonProperties.Plot.NUMBERS;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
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
import ixtenix.panel.PanelTaxonProperties.SubGroup;
import ixtenix.panel.PanelTaxonProperties.Track;
import ixtenix.util.ChartObject;

import model3.AnalystHeader;
import model3.TxGroup;

import org.apache.commons.lang3.StringUtils;
import util.RectUtils;
import util.SB;

public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener
{
    private boolean[][] markerData;

    private float maxDrawnTitleHeight = 0.0f;

    private List<TaxonTrack> tracks = new ArrayList<>();

    private ChartObject[][] events;

    private final HashMap<Integer, Set<AnalystHeader>> semiQuantSuites = new HashMap<>();

    private float drawTracks(final SBGraphics g, final ChartProperties cp, final float fontSize, Integer iKey, final boolean firstOrOnlyBlock, final Mode mode, final float y,
            float xpos, final int firstSample, final int lastSample, final float lineTop, final float lineBase, final BlockProperties bp, final HashSet<CorrelationPoint> eventLines,
            final List<String> overplotStackSubHeaders, final float headerKeyHeight)
    {
        synchronized (tracks) {
            g.setFont(cp.font, Font.PLAIN, fontSize);

            int nTrack = 0;

            float keyWidth=0;float catWidth=0;
            if (p().group==Group.SPEC || p().group==Group.GENUS) {
                if (parent.alphabeticKey()){
                    if(iKey!=null)
                        keyWidth = (float)g.stringWidth("  "+(iKey+tracks.size()-1));
                }
                if(p().hdr_cat) {
                    for (TaxonTrack track : tracks) {
                        catWidth = Math.max((float)g.stringWidth(track.getToken(0) + "  "), catWidth);
                    }
                }
            }
            boolean plotIkey=p().group==Group.SPEC||p().group==Group.GENUS;
            Map<AttributedCharacterIterator.Attribute, Object> atts = SBPanel.getAttributes(g);
            int trackNo = 0;
            maxDrawnTitleHeight = g.getTextMeasurer().calculateTextHeight("*10",
                    new TextSettings(HorizontalAlignment.Centre, VerticalAlignment.Middle, TextDirection.Vertical, SBFont.buildFontFromGraphics(g, fontSize)));
            if(p().hdr_cat)
                maxDrawnTitleHeight+=catWidth;
            for (final PanelTaxon.TaxonTrack track : tracks) {
                // Track headers
                g.setColor(cp.foreground);
                g.setFontSize(cp.getFontSize());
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

                if (firstSample != lastSample)
                    // Fill abundance patterns. these can be either histograms
                    // or a variety of sawtooth-based graphics
                    switch (p().plot_style) {
                        case HIST:
                            drawHistograms(g, cp, y + getPanelHeaderHeight(cp, mode), xpos, nTrack, track.width,
                                    firstSample, lastSample);
                            break;
                        case STICKNDOT:
                        case SAWTOOTH:
                            drawSawtooth(g, cp, y + getPanelHeaderHeight(cp, mode), xpos, nTrack,
                                    track.width, firstSample, lastSample,true);
                            if(p().sawtoothEnhanced)
                                drawSawtooth(g, cp, y + getPanelHeaderHeight(cp, mode), xpos,
                                        nTrack, track.width, firstSample, lastSample, false);
                            break;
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
                if(cp.key!=null&&cp.keyIsVisible()) {
                    switch(p().track_style) {
                        case SINGLE:
                            if(cp.key.txGroups&&track.object instanceof TxGroup) {
                                cp.getKeyData().putTxGroup((TxGroup) track.object);
                            }
                            if (cp.key.categories && p().group == Group.CAT) {
                                Category cat = (Category) getBlock().getDb().getCategoryService().findCategory(track.name).get();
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

    private void drawSubHeaders(final boolean firstOrOnlyBlock, final Mode mode,
            final BlockProperties bp, final float yStart, final ChartProperties cp,
            final float fontSize, final List<String> overplotStackSubHeaders, final SBGraphics g,
            final float x) {
        float headerYStart = yStart;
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
                overplotStackSubHeaders.add(toString());
            }
        } catch (Exception e) {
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
        if (p().normaliseWeight && !p().abn_style.setSemiQuant()
                && (p().calc_style != PanelTaxonProperties.Calc.RICHNESS)
                && !p().calc_style.isDiversity)
            weightSplitString+="Per "+SB.round(p().normalWeight, 0) + "g";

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

        int count=countSubHeaders(firstOrOnlyBlock,mode,bp,overplotStackSubHeaders,g);
        float subHeaderHeight=count*fontSize+0.5f * fontSize;
        return subHeaderHeight;
    }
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
        if(!g.drawString(headerText,x+1,yPos,getWidth(bp),1,false)){
            int key=cp.getKeyData().putText(headerText);
            g.drawString("*"+(cp.keyIsVisible()?key:""),x+1,yPos);
        }
    }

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
        float subHeadersHeight=calcSubHeadersHeight(true,Mode.NORMAL,bp,overplotStackSubHeaders,g,cp.getFontSize());

        float minCaptionHeight = getMinInnerCaptionHeight(g, cp);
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
        boolean willFit = g.willStringFitWithinBox(caption, box, prefs);
        float lineHeight=g.getTextMeasurer().calculateHorizontalLineHeight(prefs.getFont());
        if (!willFit) {
            // Use the full available height; switch to vertical text if the box is narrower than about 3.5 lines.
            box = new Rectangle2D.Float(x, y+ headerKeyHeight, getWidth(bp), maxCaptionHeight);
            box = RectUtils.makeSmallerRect(box, 1f);
            if (box.width < lineHeight*3.5){
                prefs.setTextDirection(TextDirection.Vertical);
            }
        }

        Rectangle2D.Float drawnArea = g.drawStringWithinBox(caption, box, prefs);
        drawnArea = RectUtils.getRectWithBorder(drawnArea, 1f);

        // Draw line under inner caption
        g.drawLine(x, drawnArea.y + drawnArea.height, x + getWidth(bp), drawnArea.y + drawnArea.height);
        return drawnArea;
    }

    private float getMinInnerCaptionHeight(SBGraphics g, ChartProperties cp) {
        final SBFont f = SBFont.buildFontFromGraphics(g, cp.getFontSizePanel());
        return g.calculateLineHeight(f) + 2;
    }

    @Override
    boolean drawInnerCaption(SBGraphics g, float x, float y, ChartProperties cp,
            BlockProperties bp) {
        return false;
    }

    private void drawMarkerHighlighting(final int firstSample, final int lastSample, final float y, final ChartProperties cp, final Mode mode,
            final SBGraphics g, float xpos, final PanelTaxon.TaxonTrack track, int trackNum) {
        for (int i = firstSample; i < lastSample; i++)
            if (markerData[i][trackNum]) {//this highlights markers true in data
                float sampleY = y + getPanelHeaderHeight(cp,mode) + parent.getSamplePosition(i);
                Color old = g.getColor();
                g.setColor(new Color(255, 255, 100));
                g.fillRect(xpos, sampleY - 0.5F * p().hist_height, track.width, p().hist_height);
                g.setColor(old);
            }

    }

    private String getAbnHeader(SBGraphics g) {
        String hdr="";
        if(p().group== Group.TOTAL)
            return hdr;
        if(p().abn_style.setSemiQuant()){
            hdr+=p().abn_style;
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
                int tickNo = 1;
                for (float f = tickInt; f < 1; f *= 10, tickNo *= 10);

                final String abnHdrLong =
                    p().abn_style + " abundance (" + String.format("%.0f", p().getCutoff(false)) + " = "
                        + String.format("%.0f", p().maxWidth) + "mm, scale tick = " + tickNo + " counts)";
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
}
