package util;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

public final class AttributedStringUtils {

    private AttributedStringUtils() {
    }

    /**
     * A copy of the string in which runs with an oblique POSTURE carry an italic FONT instead
     * (derived from the given font and the run's other font attributes), for back-ends that ignore POSTURE.
     */
    public static AttributedString changeAttributeStringPOSTURE_OBLIQUEtoFONT(AttributedString string, Font font) {
        AttributedCharacterIterator it = string.getIterator();
        AttributedString out = new AttributedString(it);
        for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.setIndex(it.getRunLimit())) {
            Object posture = it.getAttribute(TextAttribute.POSTURE);
            if (posture instanceof Number p && p.floatValue() >= TextAttribute.POSTURE_OBLIQUE) {
                Map<AttributedCharacterIterator.Attribute, Object> attrs = new HashMap<>(it.getAttributes());
                attrs.remove(TextAttribute.POSTURE);
                attrs.remove(TextAttribute.FONT);
                Font f = font.deriveFont(attrs);
                out.addAttribute(TextAttribute.FONT, f.deriveFont(f.getStyle() | Font.ITALIC),
                        it.getRunStart(), it.getRunLimit());
            }
        }
        return out;
    }
}
