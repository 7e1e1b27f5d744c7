/*
 * Picks where TextRenderer puts text down its box: top edge, centred, or ending at the bottom
 * edge.
 */
package ixtenix.graphics.text;

public enum VerticalAlignment {
    Top, Middle, Bottom
}
