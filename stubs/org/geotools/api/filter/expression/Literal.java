// Stand-in for GeoTools' org.geotools.api.filter.expression.Literal: a constant expression.
package org.geotools.api.filter.expression;

public class Literal implements Expression {

    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Object evaluate(Object object) {
        return value;
    }
}
