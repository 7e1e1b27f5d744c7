// Stand-in for GeoTools' org.geotools.api.style.Style: the feature type styles of a layer.
package org.geotools.api.style;

import java.util.ArrayList;
import java.util.List;

public class Style {

    private final List<FeatureTypeStyle> featureTypeStyles = new ArrayList<>();

    public List<FeatureTypeStyle> featureTypeStyles() {
        return featureTypeStyles;
    }
}
