// Stand-in for GeoTools' org.geotools.api.style.ExternalGraphic: an image used as a symbol.
package org.geotools.api.style;

import javax.swing.Icon;

public record ExternalGraphic(Icon icon) implements GraphicalSymbol {
}
