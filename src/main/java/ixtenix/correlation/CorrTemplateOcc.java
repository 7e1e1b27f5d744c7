/*
 * Holds, in final fields, how one correlation template is shown in a chart: which template,
 * interpretation, style text, datum string and options. copy returns an equal value, or one
 * pointed at another template, interpretation and datum string with the display options kept.
 * equals and hashCode cover all eight fields.
 */
package ixtenix.correlation;

import java.util.Objects;

/**An occurrence of a correlation template in a chart (a CHTCORROCC row):
 * the interpretation, the style string (CorrLineStyle), the datum lines and
 * the options it is shown with.*/
public class CorrTemplateOcc {

    final int corrschID;
    final int interpID;
    final boolean visible;
    final String style;
    /**
     * Comma-separated datum keys of lines, in the form CorrelationTemplate.linkDatum rewrites.
     */
    final String datumString;
    final int maxUnconfidence;
    final boolean correlateRangedIntervals;
    final boolean useBlockInterp;

    public CorrTemplateOcc(int corrschID, int interpID, boolean visible, String style, String datumString,
        int maxUnconfidence, boolean correlateRangedIntervals, boolean useBlockInterp) {
        this.corrschID = corrschID;
        this.interpID = interpID;
        this.visible = visible;
        this.style = style;
        this.datumString = datumString;
        this.maxUnconfidence = maxUnconfidence;
        this.correlateRangedIntervals = correlateRangedIntervals;
        this.useBlockInterp = useBlockInterp;
    }

    public int getCorrschID() {
        return corrschID;
    }

    public int getInterpID() {
        return interpID;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getStyle() {
        return style;
    }

    public String getDatumString() {
        return datumString;
    }

    public int getMaxUnconfidence() {
        return maxUnconfidence;
    }

    public boolean getCorrelateRangedIntervals() {
        return correlateRangedIntervals;
    }

    public boolean getUseBlockInterp() {
        return useBlockInterp;
    }

    public CorrTemplateOcc copy() {
        return copy(corrschID, interpID, datumString);
    }

    /**
     * Visibility, style and the three options are kept; the template ID, interpretation and datum
     * string come from the arguments, and copy() passes this occurrence's own.
     */
    public CorrTemplateOcc copy(int corrschID, int interpID, String datumString) {
        return new CorrTemplateOcc(corrschID, interpID, visible, style, datumString, maxUnconfidence,
            correlateRangedIntervals, useBlockInterp);
    }

    @Override
    public boolean equals(Object o) {
        // All eight fields take part, with style and datumString compared through Objects.equals
        // so that nulls compare equal; hashCode hashes the same eight.
        return o instanceof CorrTemplateOcc c && corrschID == c.corrschID && interpID == c.interpID
            && visible == c.visible && Objects.equals(style, c.style) && Objects.equals(datumString, c.datumString)
            && maxUnconfidence == c.maxUnconfidence && correlateRangedIntervals == c.correlateRangedIntervals
            && useBlockInterp == c.useBlockInterp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(corrschID, interpID, visible, style, datumString, maxUnconfidence,
            correlateRangedIntervals, useBlockInterp);
    }
}
