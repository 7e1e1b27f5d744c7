/*
 * Holds one event's placement on a composite standard: the event, its type, its CSU position,
 * optional minus and plus errors, discipline, confidence and comments, all fixed at construction.
 * The id and name come from the wrapped SBEvent, so event must not be null. The text forms build
 * on toStringName, which puts the type label before the name; the five-flag toString appends each
 * optional part in a fixed order. Natural order compares CSU only, and it is what sort uses by
 * default and what CompositeStandard.getEventsByCSU sorts with.
 */
package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;
import java.util.Comparator;
import java.util.List;

/**
 * An event placed on a composite standard (table CMPSTD_EVENT std_id, ev_id, ev_type, csu, err_minus, err_plus, disc_id,
 * confidence, comments). Ordered by CSU.
 */
public class CompositeStandardEvent implements Comparable<CompositeStandardEvent> {

    private final SBEvent event;
    private final EventType type;
    private final double csu;
    /**
     * Null when no error is recorded on that side.
     */
    private final Double errMinus, errPlus;
    private final Discipline disc;
    private final Confidence confidence;
    private final String comments;

    public CompositeStandardEvent(SBEvent event, EventType type, double csu, Double errMinus, Double errPlus, Discipline disc,
            Confidence confidence, String comments) {
        this.event = event;
        this.type = type;
        this.csu = csu;
        this.errMinus = errMinus;
        this.errPlus = errPlus;
        this.disc = disc;
        this.confidence = confidence;
        this.comments = comments;
    }

    public SBEvent getEvent() {
        return event;
    }

    public int getEvID() {
        return event.getEvID();
    }

    public EventType getType() {
        return type;
    }

    public char getEvType() {
        return type.getChar();
    }

    /** Position on the standard, in composite standard units. */
    public double getCSU() {
        return csu;
    }

    public Double getErrMinus() {
        return errMinus;
    }

    public Double getErrPlus() {
        return errPlus;
    }

    public Discipline getDisc() {
        return disc;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public String getName() {
        return event.getName();
    }

    /**
     * A null comment reads as "", so callers can test isEmpty without a null check.
     */
    public String getComments() {
        return comments != null ? comments : "";
    }

    /** The name preceded by the type, e.g. "Top Globigerina sp.". */
    public String toStringName() {
        return WellEvent.getType(type) + " " + getName();
    }

    /** Name (with type), then CSU, errors, confidence and comments when asked. */
    public String toString(boolean showType, boolean showCSU, boolean showErrors, boolean showConfidence, boolean showComments) {
        StringBuilder b = new StringBuilder(showType ? toStringName() : getName());
        if (showCSU) {
            b.append(" CSU ").append(util.SB.floatString(csu, 2));
        }
        // Errors are shown if either side is set, and a missing side prints as 0: errMinus 0.5 and
        // errPlus null give " (-0.5/+0)".
        if (showErrors && (errMinus != null || errPlus != null)) {
            b.append(" (-").append(errMinus != null ? errMinus : 0).append("/+").append(errPlus != null ? errPlus : 0).append(')');
        }
        // Confidence is shown only when it is set and is not CONFIDENT.
        if (showConfidence && confidence != null && confidence != Confidence.CONFIDENT) {
            b.append(" (").append(confidence).append(')');
        }
        // getComments() turns a null into "", so by the append below comments is known to be
        // non-null.
        if (showComments && !getComments().isEmpty()) {
            b.append(" [").append(comments).append(']');
        }
        return b.toString();
    }

    /** Sorts events: 0 by CSU, 1 by name, 2 by CSU then type (tops before bases). */
    public static void sort(List<CompositeStandardEvent> events, int order) {
        // Any order other than 1 or 2 falls to the CSU order. Order 2 breaks CSU ties by
        // EventType's natural order.
        Comparator<CompositeStandardEvent> c = switch (order) {
            case 1 -> Comparator.comparing(CompositeStandardEvent::getName, String.CASE_INSENSITIVE_ORDER);
            case 2 -> Comparator.comparingDouble(CompositeStandardEvent::getCSU).thenComparing(CompositeStandardEvent::getType);
            default -> Comparator.naturalOrder();
        };
        events.sort(c);
    }

    @Override
    public int compareTo(CompositeStandardEvent o) {
        // Events at the same CSU compare as 0 whatever their type or event, so List.sort, being
        // stable, keeps their input order.
        return Double.compare(csu, o.csu);
    }

    @Override
    public String toString() {
        return toStringName();
    }
}
