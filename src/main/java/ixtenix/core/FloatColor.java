package ixtenix.core;

import java.awt.Color;

/**A key symbol: a bar of a width (mm) in a colour, as abundance bars are drawn.*/
public record FloatColor(float width, Color color) {
}
