package util;

import java.awt.Color;

/** Colour conversions and shades. */
public final class ColourUtils {

    private ColourUtils() {
    }

    /** Parses "r,g,b" or "r,g,b,a"; null for a blank string. */
    public static Color getColour(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String[] c = s.replace("'", "").split(",");
        int a = c.length > 3 ? Integer.parseInt(c[3].trim()) : 255;
        return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()),
                Integer.parseInt(c[2].trim()), a);
    }

    /**
     * The colour as "r,g,b" (read back by {@link #getColour}). With alpha, a translucent colour gets a
     * fourth value; quoted gives an SQL literal. A null colour gives "" (or NULL when quoted).
     */
    public static String DBColourString(Color c, boolean alpha, boolean quoted) {
        if (c == null) {
            return quoted ? "NULL" : "";
        }
        String s = c.getRed() + "," + c.getGreen() + "," + c.getBlue()
                + (alpha && c.getAlpha() != 255 ? "," + c.getAlpha() : "");
        return quoted ? "'" + s + "'" : s;
    }

    /** The colour mixed with white, keeping the fraction density (0..1) of the colour. */
    public static Color getLighterColour(Color c, double density) {
        if (c == null) {
            return null;
        }
        double d = Math.max(0, Math.min(1, density));
        return new Color(mix(c.getRed(), d), mix(c.getGreen(), d), mix(c.getBlue(), d), c.getAlpha());
    }

    public static Color getLighterColour(Color c) {
        return getLighterColour(c, 0.5);
    }

    private static int mix(int v, double d) {
        return (int) Math.round(255 - (255 - v) * d);
    }

    /** Fills the array with shades of the base colour, from full to lightest. */
    public static void fillColourArray(Color base, Color[] colours) {
        for (int i = 0; i < colours.length; i++) {
            colours[i] = getLighterColour(base, (double) (colours.length - i) / colours.length);
        }
    }

    /** The grey of the same luminance. */
    public static Color getGreyColour(Color c) {
        if (c == null) {
            return null;
        }
        int l = (int) Math.round(luminance(c));
        return new Color(l, l, l, c.getAlpha());
    }

    /** The inverse colour, or black/white where the inverse is too close to the colour (mid tones). */
    public static Color getContrastingColour(Color c) {
        Color inv = new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
        if (Math.abs(luminance(inv) - luminance(c)) >= 100) {
            return inv;
        }
        return luminance(c) > 127 ? Color.BLACK : Color.WHITE;
    }

    private static double luminance(Color c) {
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
    }
}
