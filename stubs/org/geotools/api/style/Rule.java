// Stand-in for GeoTools' org.geotools.api.style.Rule: symbolizers applied to the features its filter accepts.
package org.geotools.api.style;

import java.util.ArrayList;
import java.util.List;

import org.geotools.api.filter.Filter;

public class Rule {

    private final List<Symbolizer> symbolizers = new ArrayList<>();
    private Filter filter;
    private String name;
    private boolean elseFilter;

    public List<Symbolizer> symbolizers() {
        return symbolizers;
    }

    /** @return the filter, or null to accept every feature */
    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** An else rule applies to the features that no other rule of its feature type style accepts. */
    public boolean isElseFilter() {
        return elseFilter;
    }

    public void setElseFilter(boolean elseFilter) {
        this.elseFilter = elseFilter;
    }
}
