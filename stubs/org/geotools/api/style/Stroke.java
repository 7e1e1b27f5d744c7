// Stand-in for GeoTools' org.geotools.api.style.Stroke: line colour and width.
package org.geotools.api.style;

import org.geotools.api.filter.expression.Expression;

public record Stroke(Expression color, Expression width) {
}
