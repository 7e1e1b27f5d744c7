/*
 * Holds one event pick as an immutable record: the event, its type, the sample it sits at, the
 * discipline, the confidence, the depth errors and free text, all set once in the constructor. The
 * getters return these values; qualifier and comments come back as "" instead of null, and the
 * taxon discipline is reached through the event. The seven-argument toString builds the display
 * text, and the shorter overloads pass their defaults to it.
 */
package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Boundary;
import com.stratadata.model3.scheme.Confidence;

/**
 * An event picked at a sample in a well interpretation (table WELLEVENT well_id, interp_id, ev_id, ev_type, sample_id,
 * disc_id, confidence, err_minus, err_plus, qualifier, comments).
 */
public class WellEvent {

    private final SBEvent event;
    private final EventType type;
    private final Sample sample;
    private final Discipline discipline;
    private final Confidence confidence;
    private final Double errMinus, errPlus;
    private final String qualifier, comments;

    public WellEvent(SBEvent event, EventType type, Sample sample, Discipline discipline, Confidence confidence, Double errMinus,
            Double errPlus, String qualifier, String comments) {
        this.event = event;
        this.type = type;
        this.sample = sample;
        this.discipline = discipline;
        this.confidence = confidence;
        this.errMinus = errMinus;
        this.errPlus = errPlus;
        this.qualifier = qualifier;
        this.comments = comments;
    }

    public SBEvent getEvent() {
        return event;
    }

    /** Same as getEvent. */
    public SBEvent getSbEvent() {
        return event;
    }

    public EventType getTypeObj() {
        return type;
    }

    public char getCharType() {
        return type.getChar();
    }

    /** The display name of an event type, e.g. "Top". */
    public static String getType(EventType type) {
        return type.getDescr();
    }

    public Sample getSample() {
        return sample;
    }

    /** Discipline of the analyses the pick was made on (null: not given). */
    public Discipline getDiscipline() {
        return discipline;
    }

    /** Discipline of the event's taxon (its category's discipline); null for a non-taxon event. */
    public Discipline getDiscIDTaxon() {
        // Goes through the event, so event must be non-null here. The result can differ from
        // getDiscipline, which is the discipline stored on the pick itself.
        Taxon t = event.getTaxon();
        return t != null ? t.getDiscipline() : null;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public Boundary getConfidenceAsBoundary() {
        return confidence.asBoundary();
    }

    /** Depth error above the sample, metres; null if none. */
    public Double getErrMinus() {
        return errMinus;
    }

    public Double getErrPlus() {
        return errPlus;
    }

    public String getQualifier() {
        // Null becomes the empty string, so callers and toString can test isEmpty without a null
        // check.
        return qualifier != null ? qualifier : "";
    }

    public String getComments() {
        return comments != null ? comments : "";
    }

    public String toString(boolean showType, boolean showConfidence, boolean showQualifier) {
        // Without a sample the units default to 'M'. Sample, comments and errors are all left out.
        return toString(showType, showConfidence, showQualifier, sample != null ? sample.displayUnits : 'M', false, false, false);
    }

    public String toString(boolean showType, boolean showConfidence, boolean showQualifier, char units, boolean showSample,
            boolean showComments) {
        return toString(showType, showConfidence, showQualifier, units, showSample, showComments, false);
    }

    /** E.g. "Top Globigerina sp. (Probable) ? at core 1200m [comments]". */
    public String toString(boolean showType, boolean showConfidence, boolean showQualifier, char units, boolean showSample,
            boolean showComments, boolean showErrors) {
        // Parts are appended in a fixed order: type, name, confidence, qualifier, sample, errors,
        // comments. Each part depends on its flag and on the data being present.
        StringBuilder b = new StringBuilder();
        if (showType) {
            b.append(getType(type)).append(' ');
        }
        b.append(event.getName());
        // A CONFIDENT pick adds no bracketed confidence, so only the weaker levels show.
        if (showConfidence && confidence != Confidence.CONFIDENT) {
            b.append(" (").append(confidence).append(')');
        }
        if (showQualifier && !getQualifier().isEmpty()) {
            // The getQualifier check has ruled out null, so the raw field is safe to append here.
            b.append(' ').append(qualifier);
        }
        if (showSample && sample != null) {
            b.append(" at ").append(sample.toString(units));
        }
        // A missing side prints as zero. The ternary mixes Double and int, so it yields a double:
        // errMinus 2.5 with errPlus null appends " (-2.5/+0.0)".
        if (showErrors && (errMinus != null || errPlus != null)) {
            b.append(" (-").append(errMinus != null ? errMinus : 0).append("/+").append(errPlus != null ? errPlus : 0).append(')');
        }
        if (showComments && !getComments().isEmpty()) {
            b.append(" [").append(comments).append(']');
        }
        return b.toString();
    }

    @Override
    public String toString() {
        // The default text is the type description, a space and the event name.
        return toString(true, false, false);
    }
}
