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
        // the default systems-tract colours of the depth-age panel: MFS red, TS green, SB and CC blue
        Surface.SurfaceType t = getSurface().getType();
        return t == Surface.SurfaceType.MFS ? Color.RED : t == Surface.SurfaceType.TS ? Color.GREEN : Color.BLUE;
    }

    @Override
    public String getDatumString() {
        return "S" + getSurface().getSurfaceID();
    }

    @Override
    public boolean hasLink() {
        return getSurface().getLink() != null;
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
