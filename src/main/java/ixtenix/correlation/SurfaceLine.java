package ixtenix.correlation;

import java.awt.Color;

import model3.Surface;

/**A correlation line through picks of a surface (CHTLN_SURFACE: surface_id).*/
public class SurfaceLine extends CorrelationLine {

    public SurfaceLine(Surface surface, CorrLineStyle style, int interpID) {
        super(CorrelationType.SURFACE, surface, null, style, interpID);
    }

    public Surface getSurface() {
        return (Surface) object;
    }

    @Override
    protected Color getObjectColour() {
        // TODO fill: the surface's colour (as the SQ picks panel draws it)
        return Color.BLACK;
    }

    @Override
    public String getDatumString() {
        return "S" + getSurface().getSurfaceID();
    }

    @Override
    public boolean hasLink() {
        // TODO fill: the surface has a database link (workspace Surface.getLink() != null)
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public CorrelationLine copy(CorrLineStyle style, int interpID) {
        return new SurfaceLine(getSurface(), style, interpID);
    }

    @Override
    public String toString() {
        return String.valueOf(getSurface());
    }
}
