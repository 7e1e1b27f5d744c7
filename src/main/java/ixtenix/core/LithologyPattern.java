package ixtenix.core;

import java.util.List;

import ixtenix.graphics.SBGraphics;

import model3.SampleLithologyUnit;

/**Draws lithology fill patterns.*/
public final class LithologyPattern {

    private LithologyPattern() {
    }

    /**Fills the box x,y,w,h with the lithologies of a sample side by side,
     * each over a width proportional to its percentage.
     * @param border frame each lithology
     * @param colour fill with the lithology colour under the pattern
     * @param vertical split the box top to bottom instead of left to right*/
    public static void drawList(List<SampleLithologyUnit> units, SBGraphics g, float x, float y, float w, float h,
        boolean border, boolean colour, boolean vertical) {
        // TODO fill: for each unit, a part of the box of its percentage, filled with its
        // lithology colour (if colour) and pattern; frame if border
    }
}
