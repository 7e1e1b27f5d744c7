// Stand-in for GeoTools' org.geotools.api.filter.expression.Expression: a value computed from a feature.
package org.geotools.api.filter.expression;

@FunctionalInterface
public interface Expression {

    Object evaluate(Object object);
}
