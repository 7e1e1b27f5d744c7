// Stand-in for GeoTools' org.geotools.api.style.Fill: a colour and opacity, or a graphic repeated as a pattern.
package org.geotools.api.style;

import org.geotools.api.filter.expression.Expression;

public record Fill(Expression color, Expression opacity, Graphic graphicFill) {
}
