package com.stratadata.model3.well.analysis;

/** A species (specimen) type, e.g. "juvenile" (table SPECTYPE). */
public record SpeciesType(int specTypeID, String description) {
    @Override
    public String toString() {
        return description;
    }
}
