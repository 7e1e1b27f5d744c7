/*
 * Holds the alignment, direction and font fixed by TextLayoutPreferences.buildSettings, which the
 * measurer, wrapper and renderer only read.
 */
package ixtenix.graphics.text;

public class TextSettings {

    private final HorizontalAlignment horizontalAlignment;
    private final VerticalAlignment verticalAlignment;
    private final TextDirection textDirection;
    /**
     * May be null, in which case SBFont.toFont uses the Graphics2D's current font.
     */
    private final SBFont font;

    public TextSettings(HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment,
            TextDirection textDirection, SBFont font) {
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.textDirection = textDirection;
        this.font = font;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public SBFont getFont() {
        return font;
    }

    /**
     * Any direction other than Vertical, including null, counts as horizontal.
     */
    boolean isVertical() {
        return textDirection == TextDirection.Vertical;
    }
}
