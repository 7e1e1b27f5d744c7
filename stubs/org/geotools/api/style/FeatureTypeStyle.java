// Stand-in for GeoTools' org.geotools.api.style.FeatureTypeStyle: an ordered list of rules.
package org.geotools.api.style;

import java.util.ArrayList;
import java.util.List;

public class FeatureTypeStyle {

    private final List<Rule> rules = new ArrayList<>();

    public List<Rule> rules() {
        return rules;
    }
}
