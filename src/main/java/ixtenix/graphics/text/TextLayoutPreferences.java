package ixtenix.graphics.text;

/** Mutable, fluent text layout options; {@link #buildSettings()} fixes them for measuring and drawing. */
public class TextLayoutPreferences {

    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.Left;
    private VerticalAlignment verticalAlignment = VerticalAlignment.Top;
    private TextDirection textDirection = TextDirection.Horizontal;
    private SBFont font;
    private boolean wrap;
    private boolean truncate;

    public TextLayoutPreferences setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    public TextLayoutPreferences setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return this;
    }

    public TextLayoutPreferences setTextDirection(TextDirection textDirection) {
        this.textDirection = textDirection;
        return this;
    }

    public TextLayoutPreferences setFont(SBFont font) {
        this.font = font;
        return this;
    }

    /** Wrap the text onto several lines to fit the box. */
    public TextLayoutPreferences wrapText() {
        wrap = true;
        return this;
    }

    /** Cut the text that does not fit the box, ending it with an ellipsis. */
    public TextLayoutPreferences truncateText() {
        truncate = true;
        return this;
    }

    public TextDirection getTextDirection() {
        return textDirection;
    }

    public SBFont getFont() {
        return font;
    }

    public boolean getWrapText() {
        return wrap;
    }

    public boolean getTruncateText() {
        return truncate;
    }

    public TextSettings buildSettings() {
        return new TextSettings(horizontalAlignment, verticalAlignment, textDirection, font);
    }
}
