package com.stratadata.model3.well.curve;

import java.util.List;

/** One wireline log trace of a well (table CURVE well_id,abr,depth,val): values ordered by depth. */
public class Curve {

    /** One reading: depth in metres and the value. */
    public record CurveValue(double depth, double value) {
    }

    private final String abr;
    private final List<CurveValue> trace;

    public Curve(String abr, List<CurveValue> trace) {
        this.abr = abr;
        this.trace = trace;
    }

    /** Log definition abbreviation (LogDef.getAbr). */
    public String getAbr() {
        return abr;
    }

    public List<CurveValue> getTrace() {
        return trace;
    }

    /** Depth of the first reading; null if the trace is empty. */
    public Double getTopDepth() {
        return trace.isEmpty() ? null : trace.get(0).depth();
    }

    public Double getBaseDepth() {
        return trace.isEmpty() ? null : trace.get(trace.size() - 1).depth();
    }
}
