package ixtenix.panel;

import com.stratadata.model3.scheme.Confidence;
import com.stratadata.model3.user.Userdef;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.CaptionTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.data.ScaleConverter;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartNodeListener;
import ixtenix.listener.ChartUpdate;

import model3.SBdb;

import util.ColourUtils;
import util.SBException;

/**
 * A vertical column of a well or scheme block: draws its data between the
 * block's top and base, under a frame with caption and sub-header. Observes its
 * template; forwards the events of its inner nodes (taxon inner panels) to its
 * block, with itself put on the event path.
 */
public abstract class SBPanel extends ChartPanel implements Observer, ChartNodeListener {

    private static final Logger LOGGER = Logger.getLogger(SBPanel.class.getName());

    private boolean outline;
    private boolean panelOccSelected;
    private boolean templateSelected;

    protected SBPanel(PanelTemplate template, PanelOcc panelOcc) {
        super(template, panelOcc);
        if (template != null) {
            template.addObserver(this);
        }
    }

    @Override
    public abstract ChartBlock getBlock();

    /**Draws the panel's data. @return the x position of the panel's right edge.*/
    public abstract float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines);

    public abstract float getWidth(BlockProperties bp);

    /**@return the object at the point (panel coordinates), or null.*/
    public abstract Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom);

    public abstract String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom);

    /**Loads the panel's data for the block's data sections (depth ranges between reversals).*/
    public abstract void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException, IOException;

    protected abstract String getCaption();

    protected String getSubCaption() {
        return null;
    }

    /**@return the text of the sub-header, or null.*/
    protected String getSubHeader() {
        return null;
    }

    /**Draws what lies under the other panels of a pipe (sub-block) layout.*/
    public void drawBackground(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
    }

    /**Draws the panel horizontally (age from left to right). @return its height.*/
    public float drawHorz(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp) {
        return 0;
    }

    public boolean hasData(BlockProperties bp) {
        return true;
    }

    /**@return the top (upper) or base depth of the panel's data, or null if none.*/
    public Float getDataBound(boolean upper) {
        return null;
    }

    public void setProperties(PanelProperties pp) {
        throw new IllegalArgumentException("The properties of " + this + " cannot be replaced by " + pp);
    }

    /**Copies the well data the panel shows into the workspace ws; adds the data types copied.*/
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
    }

    /**@return the analysts whose data the panel may show, or null if not an analyst panel.*/
    public List<Userdef> getAnalystsInWell() throws SQLException, SBException {
        return null;
    }

    /**@return whether the panel is drawn again in each sub-block where the scale reverses.*/
    public boolean pipe() {
        return true;
    }

    /**@return the number of inner panels.*/
    public int size() {
        return 1;
    }

    public void terminate() {
        if (getTemplate() != null) {
            getTemplate().deleteObserver(this);
        }
    }

    /**@return whether the panel draws correlation points of the type (lines stop at it).*/
    public boolean drawsLines(CorrelationType type) {
        return false;
    }

    /**@return whether the panel is drawn over the panel before it, sharing its width.*/
    public boolean isOverplot() {
        return false;
    }

    /**@return the overplot panels that follow this one in the block.*/
    public List<SBPanel> getOverplotPanels(ChartProperties cp) {
        List<SBPanel> list = new ArrayList<>();
        List<SBPanel> panels = getBlock().getPanels();
        for (int i = panels.indexOf(this) + 1; i > 0 && i < panels.size() && panels.get(i).isOverplot(); i++) {
            list.add(panels.get(i));
        }
        return list;
    }

    public float getWidth(BlockProperties bp, boolean drawEmpty) {
        return drawEmpty || hasData(bp) ? getWidth(bp) : 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o != null && o == getTemplate()) {
            if (arg == PanelTemplate.INNER_PANEL_MOVED) {
                onInnerPanelMoved(getTemplate().getProperties());
            } else {
                onTemplatePropertyChanged(getTemplate().getProperties());
            }
        } else {
            setDataChanged();
            notifyListeners();
        }
    }

    public void onTemplatePropertyChanged(PanelProperties propertiesThatChanged) {
        if (propertiesThatChanged != getProperties()) {
            setProperties(propertiesThatChanged);
        }
        setPropertyChanged();
        notifyListeners();
    }

    public void onInnerPanelMoved(PanelProperties propertiesThatChanged) {
        setSoftChanged();
        notifyListeners();
    }

    @Override
    public void onChartEvent(ChartEvent e) {
        fireChartEvent(e.prepend(this));
    }

    @Override
    public void prepareData(ChartUpdate update) {
    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        setData(update.getChartProperties(), update.getDataSections());
    }

    @Override
    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    public void setPanelOccSelected(boolean selected) {
        panelOccSelected = selected;
    }

    public void setTemplateSelected(boolean selected) {
        templateSelected = selected;
    }

    public SBdb getDb() {
        return getBlock().getDb();
    }

    /**@return the interpretation shown: the occurrence's, else the block's.*/
    public int getInterpID(ChartBlockBase block) {
        Integer id = getPanelOcc() != null ? getPanelOcc().getInterpID() : null;
        return id != null ? id : block.getInterpID();
    }

    public float getPanelHeaderHeight(ChartProperties cp, Chart.Mode mode) {
        return getPanelHeaderHeight(cp, mode, getBlock());
    }

    public float getPanelHeaderHeight(ChartProperties cp, Chart.Mode mode, ChartBlock block) {
        return block.getPanelHeaderHeight(cp, mode);
    }

    /**@return the caption with the caption templates (well name ...) filled in.*/
    String convertCaption(String caption, ChartProperties cp) {
        if (caption == null || getBlock() == null) {
            return caption;
        }
        return caption.replace(CaptionTemplate.WELLNAME.toDisplayString(), getBlock().getDefaultCaption(cp));
    }

    public String getTemplatedCaption(ChartProperties cp, BlockProperties bp) {
        String cap = getPanelOcc() != null ? getPanelOcc().getCaption() : null;
        return convertCaption(cap != null ? cap : getCaption(), cp);
    }

    public String getTemplatedSubCaption(ChartProperties cp) {
        String cap = getPanelOcc() != null ? getPanelOcc().getSubCaption() : null;
        return convertCaption(cap != null ? cap : getSubCaption(), cp);
    }

    /**@return the caption as an HTML table header cell (for SBPanelHTML panels).*/
    public String getCaptionString() {
        return "<th>" + (getCaption() != null ? getCaption().replace("\\", "") : "") + "</th>";
    }

    public String getSubHeaderString() {
        return "<th>" + (getSubHeader() != null ? getSubHeader() : "") + "</th>";
    }

    public void drawFrame(SBGraphics g, float x, float y, ChartProperties cp, ChartBlock block, String caption, String subCaption) {
        drawFrame(g, x, y, cp, block, block.getProp(), caption, subCaption);
    }

    public void drawFrame(SBGraphics g, float x, float y, ChartProperties cp, ChartBlock block, BlockProperties bp,
            String caption, String subCaption) {
        float w = getWidth(bp);
        if (w <= 0) {
            return;
        }
        float hdr = getPanelHeaderHeight(cp, Chart.Mode.NORMAL, block);
        g.setColor(cp.foreground);
        setOutlineStroke(g, 0.2f, panelOccSelected, templateSelected);
        g.drawRect(x, y, w, hdr + bp.getHeight());
        g.setColor(cp.foreground);
        g.setStroke(0.2f);
        g.drawLine(x, y + cp.panelCaptionHeight, x + w, y + cp.panelCaptionHeight);
        g.drawLine(x, y + hdr, x + w, y + hdr);
        // caption lines (split at '\', words wrapped to the width) and sub-caption, centred in the caption area
        g.setFont(cp.font, Font.BOLD, cp.getFontSizePanel());
        List<String> lines = new ArrayList<>();
        for (String part : caption != null && !caption.isEmpty() ? caption.split("\\\\") : new String[0]) {
            String line = "";
            for (String word : part.trim().split(" ")) {
                if (!line.isEmpty() && g.stringWidth(line + " " + word) > w - 1) {
                    lines.add(line);
                    line = word;
                } else {
                    line = line.isEmpty() ? word : line + " " + word;
                }
            }
            lines.add(line);
        }
        boolean sub = subCaption != null && !subCaption.isEmpty();
        if (sub) {
            lines.add(subCaption);
        }
        float lineHeight = cp.getFontSizePanel() * 1.15f;
        float ypos = y + Math.max(cp.getFontSizePanel(), (cp.panelCaptionHeight - lines.size() * lineHeight) / 2 + cp.getFontSizePanel());
        for (int i = 0; i < lines.size() && ypos <= y + cp.panelCaptionHeight; i++, ypos += lineHeight) {
            boolean isSub = sub && i == lines.size() - 1;
            g.setFont(cp.font, isSub ? Font.PLAIN : Font.BOLD, isSub ? cp.getFontSizeSmall() : cp.getFontSizePanel());
            g.drawString(lines.get(i), x + 0.5f, ypos, w - 1, SBGraphics.ALIGN_CENTRE, true);
        }
    }

    public void drawSubHeader(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp) {
        String text = getSubHeader();
        float w = getWidth(bp);
        if (text == null || text.isEmpty() || w <= 0) {
            return;
        }
        drawSubHeaderText(g, cp, text, x, x + w, y + cp.panelCaptionHeight, getPanelHeaderHeight(cp, Chart.Mode.NORMAL) - cp.panelCaptionHeight);
    }

    /**Writes text centred in the sub-header column x1..x2 (top, height h): across if it fits, else upwards.*/
    static void drawSubHeaderText(SBGraphics g, ChartProperties cp, String text, float x1, float x2, float top, float h) {
        g.setColor(cp.foreground);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        if (g.stringWidth(text) <= x2 - x1 - 0.5f) {
            g.drawString(text, x1, top + (h + g.stringHeightSB()) / 2, x2 - x1, SBGraphics.ALIGN_CENTRE, true);
        } else {
            g.drawStringVertical(text, (x1 + x2) / 2, top + h - 0.5f, h - 1, true, true, true);
        }
    }

    /**Outlines the data area only (continuation sub-blocks).*/
    public void drawOutline(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        setOutlineStroke(g, 0.2f, panelOccSelected, templateSelected);
        g.drawRect(x, y + getPanelHeaderHeight(cp, mode), getWidth(bp), bp.getHeight());
        g.setColor(cp.foreground);
    }

    /**Sets stroke and colour of outlines: thicker and coloured when selected.*/
    protected void setOutlineStroke(SBGraphics g, float width, boolean occSelected, boolean propertiesSelected) {
        if (occSelected || propertiesSelected || outline) {
            g.setColor(occSelected ? Color.BLUE : Color.RED);
            g.setStroke(width * 4);
        } else {
            g.setStroke(width);
        }
    }

    /**Draws the sea-bed line of the well across the panel.*/
    protected void drawSeaBed(SBGraphics g, ChartProperties cp, BlockProperties bp, WellBlock block, ScaleConverter sc,
            float x, float y) {
        if (block.getWell() == null || block.getWell().getHeader() == null) {
            return;
        }
        float sb = block.getWell().getHeader().getSBDepth();
        boolean inRange = bp == block.getProp() ? sb >= block.getTopDepth() && sb <= block.getBaseDepth()
                : sb >= bp.getMin() && sb <= bp.getMax();
        if (sb <= 0 || !inRange) {
            return;
        }
        float ypos = y + (sc != null ? block.scaleMeasuredDepth(sb, sc) : block.scaleDepth(sb));
        float w = getWidth(bp);
        g.setColor(cp.accent);
        g.setStroke(0.3f);
        g.drawLine(x, ypos, x + w, ypos);
        g.setStroke(0.1f);
        for (float xpos = x + 1; xpos < x + w; xpos += 1.5f) {
            g.drawLine(xpos, ypos, xpos - 1, ypos + 1); // hatching below the sea floor
        }
        g.setColor(cp.foreground);
    }

    protected void drawColumnDivider(SBGraphics g, float x, float y, float ytop, boolean firstOrOnly, ChartProperties cp,
            BlockProperties bp, Chart.Mode mode) {
        float top = firstOrOnly && mode != Chart.Mode.NO_HEADER ? y + cp.panelCaptionHeight : ytop;
        g.drawLine(x, top, x, ytop + bp.getHeight());
    }

    /**Writes the exception's message in the panel, and logs it.*/
    protected void handleException(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Exception e) {
        LOGGER.log(Level.WARNING, "Error drawing " + this, e);
        g.setColor(Color.RED);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        g.drawStringBox("Error: " + e.getMessage(), x + 0.5f, y + cp.getPanelHeaderHeight(), Math.max(1, getWidth(bp) - 1),
                bp.getHeight(), SBGraphics.ALIGN_LEFT, false);
        g.setColor(cp.foreground);
    }

    protected static Color getConfidenceColor(Confidence conf, Color c) {
        if (conf == Confidence.PROBABLE) {
            return ColourUtils.getLighterColour(c);
        } else if (conf == Confidence.POSSIBLE) {
            return ColourUtils.getLighterColour(ColourUtils.getLighterColour(c));
        }
        return c;
    }

    protected static float getConfidenceStroke(Confidence conf, float width) {
        if (conf == Confidence.PROBABLE) {
            return width * 0.7f;
        } else if (conf == Confidence.POSSIBLE) {
            return width * 0.4f;
        }
        return width;
    }

    /**@return text attributes of the graphics' current font.*/
    public static Map<AttributedCharacterIterator.Attribute, Object> getAttributes(SBGraphics g) {
        Map<AttributedCharacterIterator.Attribute, Object> atts = new HashMap<>();
        atts.put(TextAttribute.FAMILY, g.getFont().getFamily());
        atts.put(TextAttribute.SIZE, g.getFont().getSize2D());
        return atts;
    }

    /**@return the x offset of an age in a horizontal (age across) layout.*/
    public static float getXPos(float age, BlockProperties bp) {
        float d = bp.scaleAge(age);
        return bp.getAgeLeftToRight() ? d : bp.getHeight() - d;
    }

    /**Moves the n positions (sorted, each followed by its size) apart so that
     * they do not overlap, keeping them between top and base.*/
    public static void moveSamplePositions(int n, float[] pos, float[] sizes, float top, float base) {
        if (n < 1) {
            return;
        }
        // with q[i] = pos[i] - c[i] (c: cumulated sizes) the gaps become q non-decreasing: least squares by
        // pooling adjacent violators, then clamped to the range; items squeezed if they cannot all fit
        float[] c = new float[n];
        for (int i = 1; i < n; i++) {
            c[i] = c[i - 1] + sizes[i - 1];
        }
        float f = c[n - 1] > base - top && c[n - 1] > 0 ? Math.max(0, base - top) / c[n - 1] : 1;
        float[] val = new float[n];
        int[] cnt = new int[n];
        int m = 0;
        for (int i = 0; i < n; i++, m++) {
            val[m] = pos[i] - c[i] * f;
            cnt[m] = 1;
            while (m > 0 && val[m - 1] > val[m]) {
                val[m - 1] = (val[m - 1] * cnt[m - 1] + val[m] * cnt[m]) / (cnt[m - 1] + cnt[m]);
                cnt[m - 1] += cnt[m--];
            }
        }
        float max = Math.max(top, base - c[n - 1] * f);
        for (int b = 0, i = 0; b < m; b++) {
            for (int k = 0; k < cnt[b]; k++, i++) {
                pos[i] = Math.max(top, Math.min(max, val[b])) + c[i] * f;
            }
        }
    }

    public static void moveSamplePositions(int n, float[] pos, float size, float top, float base) {
        float[] sizes = new float[n];
        java.util.Arrays.fill(sizes, size);
        moveSamplePositions(n, pos, sizes, top, base);
    }
}
