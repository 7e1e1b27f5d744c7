package ixtenix.graphics.text;

import java.awt.Color;

/**
 * How a map area is filled: a solid colour, or a marker pattern (an SVG symbol of markerSize mm in the fill colour,
 * repeated markerGap mm apart over the background colour), with an outline.
 */
public class MapFill {

    /** The marker patterns; SOLID has no marker. The SVG symbols are black on a transparent 10×10 canvas. */
    public enum Type {
        SOLID(null),
        DOT("<circle cx='5' cy='5' r='4'/>"),
        CROSS("<path d='M4 0h2v4h4v2h-4v4h-2v-4h-4v-2h4z'/>"),
        TRIANGLE("<path d='M5 0.5L9.5 9.5H0.5z'/>");

        private final String svgString;

        Type(String shape) {
            svgString = shape == null ? null
                    : "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10' viewBox='0 0 10 10'>" + shape + "</svg>";
        }

        public String getSvgString() {
            return svgString;
        }
    }

    private final Type type;
    private final float markerSize;
    private final float markerGap;
    private final Color fillColour;
    private final Color backgroundColour;
    private final Color strokeColour;
    private final float strokeSize;

    /**
     * @param markerSize, markerGap in mm
     * @param backgroundColour null for none
     * @param strokeSize outline width in points
     */
    public MapFill(Type type, float markerSize, float markerGap, Color fillColour, Color backgroundColour,
            Color strokeColour, float strokeSize) {
        this.type = type;
        this.markerSize = markerSize;
        this.markerGap = markerGap;
        this.fillColour = fillColour;
        this.backgroundColour = backgroundColour;
        this.strokeColour = strokeColour;
        this.strokeSize = strokeSize;
    }

    public Type getType() {
        return type;
    }

    public float getMarkerSize() {
        return markerSize;
    }

    public float getMarkerGap() {
        return markerGap;
    }

    public Color getFillColour() {
        return fillColour;
    }

    public Color getBackgroundColour() {
        return backgroundColour;
    }

    public Color getStrokeColour() {
        return strokeColour;
    }

    public float getStrokeSize() {
        return strokeSize;
    }
}
