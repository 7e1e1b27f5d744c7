package ixtenix.correlation;

import java.awt.Color;
import java.util.Objects;

/**A line of a correlation: the object it joins between wells (an event of a
 * type, a surface, a unit top or base) in an interpretation, drawn in a
 * style. Lines are equal when they join the same object in the same way.*/
public abstract class CorrelationLine {

    protected final CorrelationType type;
    protected final Object object;
    protected final Object objectType;
    protected CorrLineStyle style;
    protected int interpID;

    protected CorrelationLine(CorrelationType type, Object object, Object objectType, CorrLineStyle style, int interpID) {
        this.type = type;
        this.object = object;
        this.objectType = objectType;
        this.style = style;
        this.interpID = interpID;
    }

    public CorrelationType getCorrelationType() {
        return type;
    }

    /**@return the event, surface or unit joined.*/
    public Object getObject() {
        return object;
    }

    /**@return the event type (EventLine) or boundary type (IGDUnitLine), else null.*/
    public Object getObjectType() {
        return objectType;
    }

    public CorrLineStyle getStyle() {
        return style;
    }

    public int getInterpID() {
        return interpID;
    }

    public void setInterpID(int interpID) {
        this.interpID = interpID;
    }

    /**@return the style's colour, else the object's own colour.*/
    public Color getColour() {
        return style != null && style.getColour() != null ? style.getColour() : getObjectColour();
    }

    protected abstract Color getObjectColour();

    /**@return a key naming the line, kept in CHTCORROCC.datum (no commas).*/
    public abstract String getDatumString();

    /**@return true if the joined object is linked to a database object (workspace copy).*/
    public abstract boolean hasLink();

    /**@return the same line in another style and interpretation.*/
    public abstract CorrelationLine copy(CorrLineStyle style, int interpID);

    @Override
    public boolean equals(Object o) {
        return o instanceof CorrelationLine l && l.getClass() == getClass() && type == l.type
            && Objects.equals(object, l.object) && Objects.equals(objectType, l.objectType) && interpID == l.interpID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, object, objectType, interpID);
    }
}
