// Stand-in for GeoTools' org.geotools.api.style.GraphicalSymbol: a mark or an external graphic.
package org.geotools.api.style;

public sealed interface GraphicalSymbol permits Mark, ExternalGraphic {
}
