package ixtenix.graphics.text;

/** Vertical text is rotated a quarter turn anticlockwise and reads from bottom to top. */
public enum TextDirection {
    Horizontal, Vertical
}
