/*
 * Represents a correlation line through an event of a given event type, always tagged EVENT. The
 * event and its type are passed to the superclass and cast back from the inherited object and
 * objectType fields, so each getter relies on this constructor having stored them.
 */
package ixtenix.correlation;

import com.stratadata.model3.event.EventType;

import java.awt.Color;

import model3.SBEvent;
import model3.Taxon;
import model3.WellEvent;

/**A correlation line through an event of a type (CHTLN_EV: ev_id, ev_type).*/
public class EventLine extends CorrelationLine {

    public EventLine(SBEvent event, EventType eventType, CorrLineStyle style, int interpID) {
        super(CorrelationType.EVENT, event, eventType, style, interpID);
    }

    public SBEvent getEvent() {
        return (SBEvent) object;
    }

    public EventType getEventType() {
        return (EventType) objectType;
    }

    @Override
    protected Color getObjectColour() {
        // Falls back to black when the event has no taxon, the taxon has no category, or the
        // category has no colour.
        Taxon t = getEvent().getTaxon();
        Color c = t != null && t.getCategory() != null ? t.getCategory().getColour() : null;
        return c != null ? c : Color.BLACK;
    }

    @Override
    public String getDatumString() {
        // For event ID 12, this gives "E12:" followed by the event type's constant name.
        return "E" + getEvent().getEvID() + ":" + getEventType().name();
    }

    @Override
    public boolean hasLink() {
        return getEvent().getLink() != null;
    }

    @Override
    public CorrelationLine copy(CorrLineStyle style, int interpID) {
        // The copy keeps the same event and type; only the style and interpretation ID change.
        return new EventLine(getEvent(), getEventType(), style, interpID);
    }

    @Override
    public String toString() {
        return getEvent().getName() + " " + WellEvent.getType(getEventType());
    }
}
