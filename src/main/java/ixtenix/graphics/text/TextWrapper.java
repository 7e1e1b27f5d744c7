/*
 * Wraps text greedily: each input line is a paragraph whose words are joined by single spaces
 * while the measured line still fits the available length. A word that does not fit on a line of
 * its own is split character by character.
 */
package ixtenix.graphics.text;

import java.util.ArrayList;
import java.util.List;

import ixtenix.graphics.DimensionF;

/** Breaks text into lines no longer than the box allows (its width, or its height for vertical text). */
public class TextWrapper {

    private final SBTextMeasurer measurer;

    public TextWrapper(SBTextMeasurer measurer) {
        this.measurer = measurer;
    }

    public String[] wrapText(String text, DimensionF box, TextSettings settings) {
        final float max = settings.isVertical() ? box.height() : box.width();
        final String[] paragraphs = SBTextMeasurer.lines(text);
        // With no positive length there is nothing to wrap against, so the paragraphs are returned
        // unchanged.
        if (max <= 0) {
            return paragraphs;
        }
        final List<String> out = new ArrayList<>();
        for (String paragraph : paragraphs) {
            String line = "";
            // A blank paragraph splits into a single empty word, so it still yields one empty
            // line.
            for (String word : paragraph.trim().split("\\s+")) {
                final String candidate = line.isEmpty() ? word : line + " " + word;
                // The first word of a line is always taken even when too long; the loop below then
                // splits it.
                if (!line.isEmpty() && !fits(candidate, max, settings)) {
                    out.add(line);
                    line = word;
                } else {
                    line = candidate;
                }
                // A word longer than the line is broken where it reaches the end.
                while (line.length() > 1 && !fits(line, max, settings)) {
                    int n = 1;
                    // At least one character is cut each time, so the loop ends even when no
                    // character fits. If three characters fit, "abcdefg" becomes "abc", "def",
                    // "g".
                    while (n < line.length() - 1 && fits(line.substring(0, n + 1), max, settings)) {
                        n++;
                    }
                    out.add(line.substring(0, n));
                    line = line.substring(n);
                }
            }
            // Each paragraph adds at least this last line.
            out.add(line);
        }
        return out.toArray(new String[0]);
    }

    private boolean fits(String line, float max, TextSettings settings) {
        return measurer.calculateLineLength(line, settings.getFont()) <= max;
    }
}
