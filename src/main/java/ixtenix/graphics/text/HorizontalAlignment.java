/*
 * Picks where TextRenderer puts text across its box: left edge, centred, or ending at the right
 * edge.
 */
package ixtenix.graphics.text;

public enum HorizontalAlignment {
    Left, Centre, Right
}
