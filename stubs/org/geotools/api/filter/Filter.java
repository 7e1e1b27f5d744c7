// Stand-in for GeoTools' org.geotools.api.filter.Filter: a test on a feature.
package org.geotools.api.filter;

@FunctionalInterface
public interface Filter {

    boolean evaluate(Object object);
}
