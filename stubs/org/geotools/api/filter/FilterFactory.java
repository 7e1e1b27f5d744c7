// Stand-in for GeoTools' org.geotools.api.filter.FilterFactory: property, literal and equality filter.
package org.geotools.api.filter;

import java.math.BigDecimal;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.filter.expression.Expression;
import org.geotools.api.filter.expression.Literal;

public class FilterFactory {

    /** The value of the named attribute of the feature it is evaluated on. */
    public Expression property(String name) {
        return o -> o instanceof SimpleFeature f ? f.getAttribute(name) : null;
    }

    public Literal literal(Object value) {
        return new Literal(value);
    }

    /** Numbers compare by value; anything else by its text, ignoring case unless matchCase. */
    public Filter equal(Expression e1, Expression e2, boolean matchCase) {
        return o -> {
            Object a = e1.evaluate(o);
            Object b = e2.evaluate(o);
            if (a == null || b == null) {
                return a == b;
            }
            if (a instanceof Number || b instanceof Number) {
                try {
                    return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
                } catch (NumberFormatException e) {
                    // not both numbers: compare as text
                }
            }
            return matchCase ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
        };
    }
}
