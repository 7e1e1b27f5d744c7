package ixtenix.graphics.text;

import java.text.AttributedString;

import ixtenix.graphics.DimensionF;

/**
 * Measures text in chart units (mm). Dimensions are on the page: for vertical text the
 * width runs across the lines and the height along them.
 */
public interface ITextMeasurer {

    /** Lines are split at line breaks. */
    DimensionF calculateTextDimensions(String text, TextSettings settings);

    DimensionF calculateTextDimensions(String[] lines, TextSettings settings);

    float calculateTextHeight(String text, TextSettings settings);

    /** Single line; its own attributes (posture, weight ...) apply over the settings' font. */
    float calculateTextHeight(AttributedString text, TextSettings settings);

    /** Height of one horizontal line: ascent, descent and leading. */
    float calculateHorizontalLineHeight(SBFont font);

    /** Advance of one line along its baseline. */
    float calculateLineLength(String line, SBFont font);
}
