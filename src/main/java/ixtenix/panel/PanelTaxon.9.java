package ixtenix.panel;

import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.well.analysis.Situation;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartImage;
import ixtenix.util.ChartObject;
import ixtenix.util.TickScheme;
import model3.Sample;
import model3.Smpdtl;
import model3.Taxon;
import model3.TaxonOcc;
import util.SB;
import util.SBException;
import util.exception.StackError;

public class PanelTaxon extends PanelTaxonBase implements TaxonImageService.TaxonImageListener {

    private static final Logger LOGGER = Logger.getLogger(PanelTaxon.class.getName());

    private int nTracks, nCurves;
    /** X-positions of the data for every sample (curveData[nSample][nTrack][nCurve]) */
    private float curveData[][][];
    /** Whether any outside-count data is associated with a given curve - i.e. is the curve associated with an amount greater than the nominal max */
    private boolean curveHasOutsideCount[][];
    /** Labels for the curves */
    private String[][] curveLabels;
    /** For each curve shall a marker be plotted? */
    private boolean markerData[][];
    /** Colours of each taxon curve */
    Color colours[][];
    /** Tracks */
    private List<TaxonTrack> tracks = new ArrayList<TaxonTrack>();
    private LinkedList<ChartImage> images; // List of ChartImage objects (images for occurrences)
    private ChartObject events[][];
    
    /** Used by CosineTheta only */
    private void copySampleDataMatrix(float[][][] sampleData, HashMap[][] tally) {

        assert p().calc_style == PanelTaxonProperties.Calc.COSINETHETA;
        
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
                if (curveLabels[nSample][n] == null) {
                    curveLabels[nSample][n] = "";
                } else {
                    curveLabels[nSample][n] += " ";
                }
                curveLabels[nSample][n] += "+";
            }
        }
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

        final float width = p().imageWidth - p().imagePadding;
        LinkedList newImages = new LinkedList();

        // Automatically move images when all have loaded
        ChartImage.ChartImageObserver imageObserver = new ChartImage.ChartImageObserver() {

            int nImagesLoaded;
            int total;

            @Override
            public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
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
        
        parent.getDb().getTaxonImageService().addListener(this);
        
        // Move images down so that their labels don't overlap
        moveImagePositions(cp, sections, width);
    }
    
    /**
     * Move image position down if previous image level will overlap with it
     */
    private void moveImagePositions(ChartProperties cp, double[][] sections, float width) {
        
        if (images == null || images.isEmpty()) {
            return;
        }
        LOGGER.log(Level.CONFIG, "Moving image positions");
        
        float[] symbolSizes = new float[images.size()];
        float[] movedPositions = new float[images.size()];
        for (int i = 0; i < images.size(); i++) {
            ChartImage pi = images.get(i);
            float imageHeight = pi.getHeight();
            if (imageHeight < 0) { // Still loading
                // Use the width as a placeholder height
                imageHeight = width;
            }
            symbolSizes[i] = imageHeight + 1f // Image
                    + cp.getFontSizeSmall(); // 1 line of text
            movedPositions[i] = pi.getOrigTop() - (pi.getHeight() / 2f);
        }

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

}
