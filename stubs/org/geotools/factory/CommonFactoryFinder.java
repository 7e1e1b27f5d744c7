// Stand-in for GeoTools' org.geotools.factory.CommonFactoryFinder: hands out the style and filter factories.
package org.geotools.factory;

import org.geotools.api.filter.FilterFactory;
import org.geotools.api.style.StyleFactory;

public final class CommonFactoryFinder {

    private static final StyleFactory STYLE_FACTORY = new StyleFactory();
    private static final FilterFactory FILTER_FACTORY = new FilterFactory();

    private CommonFactoryFinder() {
    }

    public static StyleFactory getStyleFactory() {
        return STYLE_FACTORY;
    }

    public static FilterFactory getFilterFactory() {
        return FILTER_FACTORY;
    }
}
