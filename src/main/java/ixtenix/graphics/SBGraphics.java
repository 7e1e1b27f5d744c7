package ixtenix.graphics;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;

import ixtenix.core.ChartStringCache;
import ixtenix.correlation.CorrLineStyle;
import ixtenix.graphics.map.SBMapRenderer;
import ixtenix.graphics.text.HorizontalAlignment;
import ixtenix.graphics.text.ITextMeasurer;
import ixtenix.graphics.text.SBFont;
import ixtenix.graphics.text.SBTextMeasurer;
import ixtenix.graphics.text.TextArtist;
import ixtenix.graphics.text.TextDirection;
import ixtenix.graphics.text.TextLayoutPreferences;
import ixtenix.graphics.text.TextRenderer;
import ixtenix.graphics.text.TextSettings;
import ixtenix.graphics.text.TextWrapper;
import ixtenix.util.CompassDirection;

import model3.IGDIntervalZone;

import org.apache.fop.svg.PDFGraphics2D;
import org.geotools.map.MapContent;

import util.AttributedStringUtils;
import util.ColourUtils;
import util.SB;
import util.TextStroke;

/**
 * Wraps a Graphics2D object and provides additional convenience methods.
 *
 * Coordinates and lengths are given in millimetres and are multiplied by
 * {@link #scale} before being passed to the wrapped graphics context.
 */
public class SBGraphics {

  private static final Logger LOGGER = Logger.getLogger(SBGraphics.class.getName());

  /**
   * Methods here change this context's colour, font, stroke, paint, clip and transform, and only
   * some of them restore what they change.
   */
  private final Graphics2D g;
  private Shape clip = null;
  private final Rectangle visibleRect; // in window pixel coordinates
  private final SBMapRenderer mapRenderer;
  private AffineTransform originalTransform = null;
  private float zoom = 1;
  private ChartStringCache stringCache = null;

  public static final int ALIGN_CENTRE = 0;
  public static final int ALIGN_LEFT = 1;
  public static final int ALIGN_RIGHT = 2;

  public void setStringCache(ChartStringCache stringCache) {
    this.stringCache = stringCache;
  }

  public SBGraphics(Graphics2D g, Rectangle visibleRect, boolean antialias, boolean onScreen) {
    this.g = g;
    this.visibleRect = visibleRect;

    // Antialiasing is only ever switched on here. Passing false keeps whatever the context already
    // had.
    if (antialias) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    mapRenderer = new SBMapRenderer();

  }

  public void renderMap(MapContent mapContent){
    // The renderer may change the clip. It is restored even if rendering throws.
    Shape clip = g.getClip();
    try {
      mapRenderer.renderMap(g, mapContent);
    } finally{
      g.setClip(clip);
    }
  }

  public void setOriginalTransform(AffineTransform transform){
    this.originalTransform = transform;
  }

  public AffineTransform getOriginalTransform(){
    return this.originalTransform;
  }

  public void setZoomLevel(float zoom){
    this.zoom = zoom;
  }

  public float getZoomLevel(){
    return this.zoom;
  }

  public void renderMap(MapContent mapContent, Rectangle2D.Float mapArea) {
    Shape clip = g.getClip();
    AffineTransform currentTransform = g.getTransform();
    try {

      final Shape area = new Rectangle((int)(mapArea.x * getScale()),
              (int)(mapArea.y * getScale()),
              (int)(mapArea.width * getScale()),
              (int)(mapArea.height * getScale()));

      // The clip is set while the caller's transform is in effect, so mapArea is read in mm.
      // Switching to originalTransform afterwards does not move the clip.
      g.clip(area);
      if(originalTransform != null) {
        g.setTransform(originalTransform);
      }

      mapRenderer.renderMap(g, mapContent);
    } finally{
      g.setTransform(currentTransform);
      g.setClip(clip);
    }

  }



  /** All coordinates are converted to pixels - but they are not the same as the
   * display pixel size. Larger numbers allow better resolution - but for large
   * ranges they can cause overflow.
   */
  public static final float scale = 100;
  /**
   * Used only in drawImage. IMG_SCALE × IMG_SCALE equals scale, which keeps the two drawImage
   * branches the same size.
   */
  public static final int IMG_SCALE = 10;

  /**
   * Truncates toward zero: 1.239 mm gives 123 and -0.005 mm gives 0. Every (int) (f * scale) in
   * this class behaves the same way.
   */
  private static int scale(final double f) {
    return (int) (f * scale);
  }

  private static float getScale() {
    return scale;
  }

  public void setColor(Color colour) {
    // Only colours set through this method are converted. Several methods here restore colours
    // with g.setColor directly.
    if (greyscale) {
      colour = ColourUtils.getGreyColour(colour);
    }
    g.setColor(colour);
  }

  /**
   * Set the colour of the pen to a colour contrasting with the specified
   * colour.
   *
   * @param baseColor
   */
  void setColorContrasting(final Color baseColor) {
    setColor(ColourUtils.getContrastingColour(baseColor));
  }

  public void setColorContrastingBW(final Color baseColor) {
    // A channel sum over 384 (a mean over 128) counts as light. For example, (200, 200, 0) sums to
    // 400 and gets black.
    if (baseColor.getRed() + baseColor.getGreen() + baseColor.getBlue() > 384) {
      setColor(Color.BLACK);
    } else {
      setColor(Color.WHITE);
    }
  }

  public Color getColor() {
    return g.getColor();
  }

  /**
   * Set the font family, size and style.
   *
   * @param name the font family style name
   * @param size the size of the font
   * @param style either Font.PLAIN, Font.BOLD or Font.ITALIC
   */
  public void setFont(final String name, final int style, final float size) {
    // The size is truncated after scaling, so 2.345 mm becomes 234 units.
    g.setFont(new Font(name, style, (int) (size * getScale())));
  }

  public float getFontSize() {
    // A size set as 2.345 therefore reads back as 2.34.
    return getFont().getSize() / getScale();
  }

  /**
   * Set the font size -retaining the family name and style the same as the
   * current state
   *
   * @param size the size of the font
   */
  public void setFontSize(final float size) {

    final Font font = getFont();
    g.setFont(new Font(
            font.getName(),
            font.getStyle(),
            (int) (size * getScale())));
  }

  /**
   * Set the font style (size and family retained)
   *
   * @param style either Font.PLAIN, Font.BOLD or Font.ITALIC
   */
  public void setFontStyle(final int style) {
    g.setFont(getFont().deriveFont(style));
  }

  public void setFont(Font font) {
    g.setFont(font);
  }

  public Font getFont() {
    return g.getFont();
  }

  /**
   * This clips line in place and returns false when the line lies wholly outside an edge.
   * clipLine2 moves only the first end point, so it runs once per end with the ends swapped
   * between calls. The second swap restores the original direction.
   */
  public boolean clipLine(final Line2D.Float line,
          final float left, final float top, final float right, final float base) {
    // clipLine2 sorts its bounds with min and max, so passing base before top gives the same
    // rectangle.
    boolean drawline = clipLine2(line, left, base, right, top);

    if (drawline) {
      float tempX1 = line.x1;
      float tempY1 = line.y1;

      line.x1 = line.x2;
      line.y1 = line.y2;
      line.x2 = tempX1;
      line.y2 = tempY1;

      drawline = clipLine2(line, left, base, right, top);

      if (drawline) {
        tempX1 = line.x1;
        tempY1 = line.y1;

        line.x1 = line.x2;
        line.y1 = line.y2;
        line.x2 = tempX1;
        line.y2 = tempY1;
      }
    }
    return drawline;
  }

  /**
   * This moves (x1, y1) onto the rectangle along the line and leaves (x2, y2) alone. It returns
   * false only when both ends lie beyond the same edge. For example, (0, 0)-(10, 10) clipped
   * against left = 5 gives slope 1 and moves the start to (5, 5).
   */
  boolean clipLine2(final Line2D.Float line,
          final float tx1, final float ty1, final float tx2, final float ty2) {
    final float left = Math.min(tx1, tx2);
    final float right = Math.max(tx1, tx2);
    final float top = Math.min(ty1, ty2);
    final float base = Math.max(ty1, ty2);

    if (line.x1 < left) {
      if (line.x2 < left) {
        return false;
      }
      float m;
      if (line.x2 != line.x1) {
        m = (line.y2 - line.y1) / (line.x2 - line.x1);
      } else {
        m = 0;
      }
      line.y1 += m * (left - line.x1);
      line.x1 = left;
    }
    if (line.x1 > right) {
      if (line.x2 > right) {
        return false;
      }
      float m;
      if (line.x2 != line.x1) {
        m = (line.y2 - line.y1) / (line.x2 - line.x1);
      } else {
        m = 0;
      }
      line.y1 += m * (right - line.x1);
      line.x1 = right;
    }
    // The x clipping above may already have moved y1, so the y edges are tested against the
    // updated start. dy cannot be zero here, because y1 and y2 lie on opposite sides of the edge.
    if (line.y1 < top) {
      if (line.y2 < top) {
        return false;
      }
      final float dx = line.x2 - line.x1;
      final float dy = line.y2 - line.y1;
      line.x1 += (dx / dy) * (top - line.y1);
      line.y1 = top;
    }
    if (line.y1 > base) {
      if (line.y2 > base) {
        return false;
      }
      final float dx = line.x2 - line.x1;
      final float dy = line.y2 - line.y1;
      line.x1 += (dx / dy) * (base - line.y1);
      line.y1 = base;
    }
    return true;
  }

  /**
   * Only lineTo is used, so p must already have a current point. A fresh GeneralPath throws
   * IllegalPathStateException.
   */
  public static void appendLine(final GeneralPath p,
          final float x1, final float y1, final float x2, final float y2) {
    final int ix1 = (int) (x1 * getScale());
    final int iy1 = (int) (y1 * getScale());
    final int ix2 = (int) (x2 * getScale());
    final int iy2 = (int) (y2 * getScale());
    p.lineTo(ix1, iy1);
    p.lineTo(ix2, iy2);
  }

  public static void appendLine(final GeneralPath p,
          final float x, final float y) {
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());
    p.lineTo(ix, iy);
  }

  public static void appendMove(final GeneralPath p,
          final float x, final float y) {
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());
    p.moveTo(ix, iy);
  }

  public static void appendCurve(final GeneralPath p,
          final float x1, final float y1,
          final float x2, final float y2,
          final float x3, final float y3) {
    final int ix1 = (int) (x1 * getScale());
    final int iy1 = (int) (y1 * getScale());
    final int ix2 = (int) (x2 * getScale());
    final int iy2 = (int) (y2 * getScale());
    final int ix3 = (int) (x3 * getScale());
    final int iy3 = (int) (y3 * getScale());
    p.curveTo(ix1, iy1, ix2, iy2, ix3, iy3);
  }

  public static void appendQuad(final GeneralPath p,
          final float x1, final float y1,
          final float x2, final float y2) {
    final int ix1 = (int) (x1 * getScale());
    final int iy1 = (int) (y1 * getScale());
    final int ix2 = (int) (x2 * getScale());
    final int iy2 = (int) (y2 * getScale());
    p.quadTo(ix1, iy1, ix2, iy2);
  }

  /**
   * connect is used to indicate if the ellipse is joined to the existing path.
   * If true then this is an unbroken path
   */
  public void appendEllipse(final GeneralPath p,
          final float x, final float y, final float w, final float h,
          final boolean connect) {
    // Position and size are truncated to whole scaled units before the float shape is built.
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());
    final int iw = (int) (w * getScale());
    final int ih = (int) (h * getScale());
    p.append(new Ellipse2D.Float(ix, iy, iw, ih), connect);
  }

  public void appendRect(final GeneralPath p,
          final float x, final float y, final float w, final float h,
          final boolean connect) {
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());
    final int iw = (int) (w * getScale());
    final int ih = (int) (h * getScale());
    p.append(new Rectangle2D.Float(ix, iy, iw, ih), connect);
  }

  /**
   * draw a line from (x1,y1) to (x2,y2). Draws nothing if the line has zero
   * length or lies outside the visible bounds
   */
  public void drawLine(float x1, float y1, float x2, float y2) {
    // Truncation can map two close points onto one. For example, 1.001 and 1.009 mm both become
    // 100, and such a line is skipped.
    final int ix1 = (int) (x1 * getScale());
    final int iy1 = (int) (y1 * getScale());
    final int ix2 = (int) (x2 * getScale());
    final int iy2 = (int) (y2 * getScale());

    if (ix2 - ix1 == 0 && iy2 - iy1 == 0) {
      return;
    }

    // The +1 stops horizontal and vertical lines from having zero width or height, which
    // Rectangle.intersects never reports as visible.
    if (visibleRect == null
            || visibleRect.intersects(new Rectangle(Math.min(ix1, ix2), Math.min(iy1, iy2),
                    Math.abs(ix2 - ix1) + 1, Math.abs(iy2 - iy1) + 1))) {
      g.drawLine(ix1, iy1, ix2, iy2);
    }
  }

  /**
   * This draws a segment from (x1, y) to (x2, y), then the same segment turned 90 degrees about
   * (x1, y). The result is two perpendicular arms of equal length from that point; a positive
   * angle turns +x toward +y.
   */
  void drawRotatedLine(float x1, float x2, float y) {

    final int ix1 = (int) (x1 * getScale());
    final int ix2 = (int) (x2 * getScale());
    final int iy = (int) (y * getScale());

    GeneralPath p = createGeneralPath(x1, y);
    p.lineTo(ix2, iy);
    g.draw(p);

    final AffineTransform transform = new AffineTransform();
    transform.rotate(Math.toRadians(90), ix1, iy);
    p.transform(transform);

    g.draw(p);

  }

  /**
   * This transforms p itself and returns the same object. The angle is in radians and the pivot
   * (x, y) is in mm.
   */
  public GeneralPath getRotatedPath(GeneralPath p, double angle, float x, float y) {

    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());

    final AffineTransform transform = new AffineTransform();
    transform.rotate(angle, ix, iy);
    p.transform(transform);

    return p;
  }

  public GeneralPath getTranslatedPath(GeneralPath p, double x, double y) {

    // This also transforms p in place. The offsets are in mm, truncated to whole scaled units.
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());

    final AffineTransform transform = new AffineTransform();
    transform.translate(ix, iy);
    p.transform(transform);

    return p;
  }

  /**
   * draw a line from (x1,y1) to (x2,y2)
   */
  public void drawLine(final Line2D.Float line) {
    final float x1 = line.x1;
    final float y1 = line.y1;
    final float x2 = line.x2;
    final float y2 = line.y2;
    drawLine(x1, y1, x2, y2);
  }

  public static GeneralPath createGeneralPath(final float x, final float y) {
    final GeneralPath p = new GeneralPath();
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());
    p.moveTo(ix, iy);
    return p;
  }

  public Rectangle createRect(final float x, final float y,
          final float width, final float height) {
    final int ix = (int) (x * getScale());
    final int iy = (int) (y * getScale());
    final int iwidth = (int) (width * getScale());
    final int iheight = (int) (height * getScale());
    return new Rectangle(ix, iy, iwidth, iheight);
  }

  private Shape getTextShape(String str, int x, int y) {

    FontRenderContext frc = g.getFontRenderContext();
    TextLayout tl = new TextLayout(str, g.getFont(), frc);

    AffineTransform at = new AffineTransform();
    at.setToTranslation(x, y);
    return tl.getOutline(at);
  }

  /**
   * Append a boundary of the given type to the provided path. Returns any
   * additional shape belonging to the boundary (such as a fault symbol), or
   * null.
   *
   * @param p the path to append to
   * @param bnd the boundary type
   * @param x1 horizontal position of the boundary at the top of the zone
   * @param x2 horizontal position of the boundary at the bottom of the zone
   * @param y1 vertical position at the top of the zone
   * @param y2 vertical position at the bottom of the zone
   */
  public Shape appendBnd(GeneralPath p, int bnd,
          float x1, float x2, float y1, float y2) {

    // The boundary line itself goes into p. The return value is an extra shape for the caller to
    // draw, or null.
    Shape s = null;
    // Both branches give the midpoint of x1 and x2. For example, x1 = 10 with x2 = 14 gives 12,
    // and so does x1 = 14 with x2 = 10.
    final float midx;
    if (x2 > x1) {
      midx = x1 + Math.abs(x1 - x2) / 2;
    } else {
      midx = x1 - Math.abs(x1 - x2) / 2;
    }

    switch (bnd) {
      // Cases 1 and 2 return the line as an outline of the current stroke. getStroke casts, so the
      // current stroke must be a BasicStroke.
      case 1:
      case 2: {
        // - draw the fault line
        final Line2D.Float line = new Line2D.Float(
                (int) (x1 * getScale()), (int) (y1 * getScale()),
                (int) (x2 * getScale()), (int) (y2 * getScale()));
        s = getStroke().createStrokedShape(line);

        // Now just move without drawing
        // This ensures conformity is all joined up
        appendMove(p, x2, y2);

        break;
      }
      case 3:
      case 6:
      case 7:
      case 8:
        //___
        //   \
        //    \_
        appendLine(p, x2, y2);
        break;
      // Cases 4 and 5 both draw the wavy line, but only case 5 returns its "?" marks.
      case 4:
        appendUnconf(p, x1, x2, y2, false, false, false, false);
        break;
      case 5:
        s = appendUnconf(p, x1, x2, y2, true, false, false, false);
        break;
      default:
        break;
    }
    // Draw the shape

    if (IGDIntervalZone.isFaultBnd(bnd)) {

      // Symbol sizes are in mm: circle diameter 0.8, stem width 0.16, bar width 3.5, symbol height
      // 1.75. Every symbol sits on y2, centred on midx.
      final float w1 = 0.8f;
      final float w2 = 0.16f;
      final float w3 = 3.5f;
      final float h = 1.75f;

      GeneralPath gp = new GeneralPath();

      switch (bnd) {
        case 7: {
          //draw "?"
          final Font font = g.getFont();
          // The "?" is 2 mm high, with its baseline 0.3 mm above y2 and its start 2 mm left of
          // midx. The caller's font is restored straight after.
          setFont(font.getName(), font.getStyle(), 2);
          gp.append(getTextShape("?", (int) ((midx - 2) * getScale()), (int) ((y2 - 0.3f) * getScale())), false);
          setFont(font);
        }
        // falls through to draw the circle and stem as well
        case 6:
          //draw circle
          appendEllipse(gp, midx - w1 / 2, y2 - h, w1, w1, false);
          //draw stem
          appendRect(gp, midx - w2 / 2, y2 - h + w1 / 2, w2, h - w1 / 2, false);
          break;
        case 8:        //rectangle
          // This is a 3.5 by 0.7 mm bar whose base is y2.
          appendRect(gp, midx - w3 / 2, y2 - 0.7f, w3, 0.7f, false);

          break;
        default:
          // Any other value trips the assertion only when assertions are enabled. Otherwise s
          // becomes the empty path.
          assert (false);
          break;
      }

      s = gp;
    }

    return s;
  }

  /**
   * Builds a wavy (unconformity) line between x1 and x2 at the given vertical
   * position and appends it to the provided path.
   *
   * @param q set to true to also build "?" marks along the line, which are
   * returned
   * @param flatStart set to true if the shape starts flat
   * @param flatEnd set to true if the shape ends flat
   * @param forceUp set to true to force this unconformity to rise
   * @return the shape of the "?" marks, or null if q is false
   */
  public Shape appendUnconf(final GeneralPath p,
          final float x1, final float x2, final float y, final boolean q,
          final boolean flatStart, final boolean flatEnd, final boolean forceUp) {
    return appendUnconf(p, x1, x2, y, y, q, flatStart, flatEnd, forceUp);
  }

  /**
   * Builds a wavy (unconformity) line from (x1,y1) to (x2,y2) and appends it
   * to the provided path.
   *
   * @param q set to true to also build "?" marks along the line, which are
   * returned
   * @param flatStart set to true if the shape starts flat
   * @param flatEnd set to true if the shape ends flat
   * @param forceUp set to true to force this unconformity to rise
   * @return the shape of the "?" marks, or null if q is false
   */
  public Shape appendUnconf(final GeneralPath path,
          final float x1, final float x2, final float y1, final float y2, final boolean q,
          final boolean flatStart, boolean flatEnd, final boolean forceUp) {

    // The wave is built along a horizontal run through (ix1, iy1). When the ends differ in height
    // by more than 0.01 mm, the whole run is afterwards rotated about that start point onto the
    // real direction of the line.
    final int ix1 = (int) (x1 * getScale());
    final int iy1 = (int) (y1 * getScale());
    final int ix2 = (int) (x2 * getScale());
    final int iy2 = (int) (y2 * getScale());

    AffineTransform transform = null;

    int space;

    if (Math.abs(y1 - y2) > 0.01) {

      double xDiff = ix2 - ix1;
      double yDiff = iy2 - iy1;

      // atan rather than atan2 gives an angle between -90 and 90 degrees, and the negated
      // wavelength below supplies the direction. For example, dx = -100 and dy = 100 give -45
      // degrees, which turns the leftward run (-1, 0) onto (-0.71, 0.71). When dx is 0, atan of
      // the infinite ratio gives plus or minus 90 degrees.
      double angle = Math.atan(yDiff / xDiff);

      // space is the full length of the line in scaled units, so a 10 mm diagonal gives 1000
      // whatever its slope.
      space = (int) Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));

      transform = new AffineTransform();
      transform.rotate(angle, ix1, iy1);

    } else {
      space = Math.max(ix1, ix2) - Math.min(ix1, ix2);
    }

    // The amplitude is 1.3 mm, or 130 units. The font for the "?" marks uses the same size.
    final int amp = (int) (1.3 * getScale());
    Font font = null;
    GeneralPath qs = null;

    if (q) {
      font = g.getFont();
      final int fontSize = amp;
      g.setFont(new Font(
              font.getName(),
              font.getStyle(),
              fontSize));
      qs = new GeneralPath();

    }

    int wavelength = (int) (2.25 * getScale());
    int start;
    int end;
    int wavesDrawn;

    final int nWaves = (int) Math.floor(space / wavelength);
    boolean above;

    GeneralPath p = createGeneralPath(x1, y1);

    if (nWaves > 0) {

      // The nominal wavelength is 225 units (2.25 mm). nWaves comes from an integer division, and
      // the wavelength is then stretched so the waves span the line. For example, space 1000 gives
      // 4 waves of 250. The remainder of that division, fewer than nWaves units, is left
      // uncovered.
      wavelength = space / nWaves;

      // A leftward line steps backwards along x. The rotation only supplies the slope.
      if (ix2 < ix1) {
        wavelength *= -1;
      }

      // flatStart and flatEnd each give one wavelength to a straight segment, so each takes one
      // wave from the count.
      int objectCount = nWaves;

      if (flatStart) {
        objectCount--;
      }
      if (flatEnd) {
        objectCount--;
      }

      // Each wave bulges the other way from the one before. The first bulges toward iy1 + amp,
      // except when the count is even and the line runs leftwards. forceUp flips the starting side
      // only when the count is odd.
      above = false;
      if (objectCount % 2 == 0 && ix2 < ix1) {
        above = true;
      }

      if (forceUp && objectCount % 2 != 0) {
        above = !above;
      }

      start = ix1;
      if (flatStart) {
        p.lineTo(start + wavelength, iy1);
        start += wavelength;
      }

      end = start + wavelength;

      wavesDrawn = 0;

      while (wavesDrawn < objectCount) {
        // The first control point repeats the start, so each hump peaks at 4/9 of amp rather than
        // at amp. That is about 58 units for amp 130, slightly past the middle of the span.
        p.curveTo(start, iy1, start + (end - start) / 2, above ? iy1 - amp : iy1 + amp, end, iy1);

        // "?" marks go only on humps toward iy1 + amp. Each sits at start + span / 2.75, with its
        // baseline amp / 5 (26 units) beyond the line.
        if (!above && qs != null) {
          qs.append(getTextShape("?", start + (int) ((end - start) / 2.75), iy1 + amp / 5), false);
        }

        ++wavesDrawn;
        start = end;
        end = start + wavelength;
        above = !above;
      }

    } else if (!flatEnd && Math.abs(ix1 - ix2) > 0) {
      flatEnd = true;
    }

    // The caller's font is put back here. It was swapped only for the "?" glyphs.
    if (font != null) {
      g.setFont(font);
    }

    // The rotation has to come before the flat-end lineTo. (ix2, iy2) is already the true end
    // point, so rotating it with the rest would move it off the line.
    if (transform != null) {
      p.transform(transform);

      if (qs != null) {
        qs.transform(transform);
      }
    }

    if (flatEnd) {
      p.lineTo(ix2, iy2);
    }

    // connect = true turns the initial moveTo of p into a line segment, so the wave joins wherever
    // the caller's path ended.
    path.append(p, true);
    // qs is null unless q was set.
    return qs;
  }

  public Rectangle getRectangle(final float x, final float y,
          final float width, final float height) {
    return new Rectangle((int) (x * getScale()), (int) (y * getScale()),
            (int) (width * getScale()), (int) (height * getScale()));
  }

  /**
   * x and y are whole mm, scaled like the polygon points. n comes from xPoints, so yPoints must be
   * at least as long.
   */
  boolean contains(final float[] xPoints, final float[] yPoints,
          final int x, final int y) {
    final int n = xPoints.length;
    final int[] ixPoints = new int[n];
    final int[] iyPoints = new int[n];
    for (int i = 0; i < n; ++i) {
      ixPoints[i] = (int) (xPoints[i] * getScale());
      iyPoints[i] = (int) (yPoints[i] * getScale());
    }
    final Polygon polygon = new Polygon(ixPoints, iyPoints, n);
    return polygon.contains((int) (x * getScale()), (int) (y * 100f));
  }

  public void setStroke(final float size) {
    // Cap 0 and join 0 are CAP_BUTT and JOIN_MITER.
    g.setStroke(new BasicStroke(size * getScale(), 0, 0));
  }

  public void setStroke(final float size, final int butt, final int join) {
    g.setStroke(new BasicStroke(size * getScale(), butt, join));
  }

  public void setStroke(final Stroke stroke) {
    g.setStroke(stroke);
  }

  public java.awt.BasicStroke getStroke() {
    // Throws ClassCastException when the current stroke is not a BasicStroke.
    return (BasicStroke) g.getStroke();
  }

  /*
     * width refers to the width of the line, not the length of the dashes.
   */
  public void setDashStroke(final float width) {
    // The dash is 1.6 × width and the gap 1 × width. A 0.5 mm line gives 80-unit dashes and
    // 50-unit gaps.
    final float[] dash = new float[]{width * 1.6f * getScale(), width * getScale()};
    g.setStroke(new BasicStroke(width * getScale(), BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
  }

  public void setDashStroke(final float width, final float size) {
    // The dash is size and the gap 0.75 × size, independent of the line width.
    final float[] dash = new float[]{size * getScale(),
      size * 0.75f * getScale()};
    g.setStroke(new BasicStroke(width * getScale(), BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
  }

  public void setDotStroke(final float size) {
    // Dash and gap both equal the line width, giving square dots.
    final float[] dash = new float[]{size * getScale(), size * getScale()};
    g.setStroke(new BasicStroke(size * getScale(), BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
  }

  /**
   * Draws a string at the specified pixel address.
   *
   * @param string
   * @param x
   * @param y
   */
  public void drawString(final String string, final float x, final float y) {
    // y is the baseline. The visibility box starts ascent minus descent above it.
    String s = string;
    final Rectangle rect = new Rectangle((int) (x * getScale()),
            (int) ((y - stringHeightSB()) * getScale()),
            (int) (stringWidth(s) * getScale()),
            (int) (stringHeight() * getScale()));

    if (visibleRect == null || visibleRect.intersects(rect)) {
      drawStringInternal(s, x * getScale(), y * getScale());
    }

  }

  /**
   * Aligns a string at the specified pixel address. If the string width is
   * larger than the given width, no string (or part of it) is drawn, if the
   * truncate argument is set to false (in that case the return value is false).
   * Otherwise the string is shrinken at the end. If the truncate argument is
   * set, the return value is always set to true.
   *
   * @param string the string to be drawed
   * @param x start x position
   * @param y bottom y position
   * @param width
   * @param alignment integer according to ALIGN_CENTRE, ALIGN_LEFT or
   * ALIGN_RIGHT
   * @param truncate
   * @return if the truncate argument is set, the return value is always set to
   * true. Otherwise false is returned from the function iff the complete string
   * (or any part of it) has not been drawed.
   */
  public boolean drawString(final String string, final float x,
          final float y, final float width, final int alignment,
          final boolean truncate) {
    // truncateString may return null when nothing fits. With truncate set, nothing is drawn and
    // true is still returned.
    String strg = truncateString(string, width);

    if (!truncate && !SB.equal(string, strg)) {
      return false;
    }

    if (strg == null || strg.isEmpty()) {
      return true;
    }

    float xPos;

    switch (alignment) {
      // For Centre, x and width bound the area. For Right, x is the right edge and width only
      // sizes the visibility test. Left and unknown values draw at x.
      case ALIGN_CENTRE:
        xPos = (x + width / 2 - stringWidth(strg) / 2) * getScale();
        break;
      case ALIGN_RIGHT:
        xPos = x * getScale() - stringWidth(strg) * getScale();
        break;
      default:
        drawString(strg, x, y);
        return true;
    }

    final Rectangle rect = new Rectangle((int) xPos,
            (int) ((y - stringHeightSB()) * getScale()), (int) (width * getScale()),
            (int) (stringHeight() * getScale()));

    if (visibleRect == null || visibleRect.intersects(rect)) {

      SBGraphics.this.drawStringInternal(strg, xPos, y * getScale());
    }
    return true;
  }

  /**
   * This wraps on spaces, draws from the top of the box (or centred when vertCentre) and returns
   * the last baseline plus 0.5 mm.
   */
  public float drawStringBox(final String string, float x,
          float y, float width, float height, final int alignment, boolean vertCentre) {
    String text = "";

    // The font size stands in for line height here. With a 3 mm font, the first baseline is 3 mm
    // below y, or 1.5 mm above the box centre.
    float ypos = (vertCentre) ? y + height / 2 - getFont().getSize() / getScale() / 2
            : y + getFont().getSize() / getScale();

    //check if all the text fits, if so we don't need to create a list of lines
    if (stringWidth(string) < width) {
      drawString(string, x, ypos, width, alignment, true);
      return ypos + 0.5f;
    }

    StringTokenizer tokeniser = new StringTokenizer(string, " ");

    // Loop over the tokens of the string, adding words and wrapping lines as needed
    List<String> lines = new LinkedList<>();
    while (tokeniser.hasMoreTokens()) {
      String tok = tokeniser.nextToken();
      if (stringWidth(text + tok) < width) {
        text += tok + " ";
      } else if (stringWidth(tok) < width) {
        lines.add(text.trim());
        text = tok + " ";
      } else {
        // Single word is too long
        text = addStringLine(lines, text + tok, width);
      }
    }
    if (!text.isEmpty()) {
      lines.add(text.trim());
    }

    // Each line advances by the font size plus 0.5 mm, for example 3.5 mm for a 3 mm font.
    float lineHeight = getFont().getSize() / getScale() + 0.5f;

    if (vertCentre) {

      float totalTextHeight = lines.size() * lineHeight;

      // Text taller than the box is top-aligned, so the overflow runs past the bottom.
      if (totalTextHeight > height) {
        ypos = y + getFont().getSize() / getScale();
      } else {
        ypos = y + height / 2 - totalTextHeight / 2;
      }
    }

    for (int i = 0; i < lines.size(); ++i) {
      final String line = lines.get(i);

      if (i > 0) {
        ypos += lineHeight;
      }

      String strg = line;
      // The line that reaches the bottom gets "..." when more lines follow, and drawString may
      // shorten it again. That line is still drawn, so it can extend up to one line beyond the
      // box.
      if (ypos + lineHeight > y + height && i < lines.size() - 1) {
        strg += "...";
      }

      drawString(strg, x, ypos, width, alignment, true);

      if (ypos + lineHeight > y + height) {
        break;
      }
    }
    return ypos + 0.5f;
  }

  /**
   * This splits a word too wide for width into hyphenated pieces and adds each full piece to
   * lines. It returns the leftover text, with a trailing space, for the caller to continue. For
   * example, "abcdefgh" with room for five characters adds "abcd-" and recurses on "efgh".
   */
  private String addStringLine(final List<String> lines, String strg,
          final float width) {
    if (stringWidth(strg) < width) {
      return strg + ' ';
    }

    String trunc = strg.substring(0, strg.length() - 1) + '-';
    // Each pass drops the hyphen and one more character, then adds the hyphen back.
    while (stringWidth(trunc) > width && trunc.length() > 1) {
      trunc = trunc.substring(0, trunc.length() - 2) + '-';
    }

    if (trunc.length() > 1) {
      lines.add(trunc);
      return addStringLine(lines, strg.substring(trunc.length() - 1), width);
    } else {
      lines.add("..");
      return "";
    }
  }

  /**
   * Draws a string at the specified pixel address.
   *
   * @param strg
   * @param x
   * @param y
   */
  public boolean drawString(final AttributedString string,
          final float x, final float y, final float maxWidth, boolean truncate) {

    // PdfBox doesn't appear to support OBLIQUE POSTURE.
    AttributedString s = string;
    if (g instanceof PdfBoxGraphics2D) {
      s = AttributedStringUtils.changeAttributeStringPOSTURE_OBLIQUEtoFONT(string, getFont());
    }

    String strg = "";

    // The attributed text is flattened to plain text for measuring. The iterator is then rewound
    // so that truncation and drawing start at the first character.
    AttributedCharacterIterator it = s.getIterator();

    strg += it.first();
    for (int i = it.getBeginIndex(); i < it.getEndIndex() - 1; i++) {
      strg += it.next();
    }

    it.setIndex(it.getBeginIndex());

    final float height = stringWidth(strg) * getScale();
    final float width = stringHeight() * getScale();

// The width and height used in calculating the bounding rectangle
// are mixed up. This looks like a bug but is not. The rectangle aims
// to establish if the string is located with the visible area of the
// drawing pane. We do this by imagining a ghost shape which will be
// encountered against us as we rotate the the panel so that the
// text willl be vertical. The width and height of that rectangle
// of shadow when the light is above will be the rotated length and
// height. When viewed from the side, the rectangle of shadow will be
// rotated by 90 degrees and hence the width and height will be
// exchanged.
    final Rectangle rect = new Rectangle((int) (x * getScale() - width),
            (int) (y * getScale() - height), (int) width, (int) height);

    AttributedCharacterIterator truncated = truncateString(s, strg, maxWidth);
    if (!SB.equal(truncated, it) && !truncate) {
      return false;
    } else {
      it = truncated;
    }

    if (visibleRect == null || visibleRect.intersects(rect)) {

      if (it != null) {
        // This draws straight on g, so unlike drawStringInternal there is no newline replacement
        // and no string-cache entry.
        g.drawString(it, x * getScale(), y * getScale());
      }
    }

    return true;
  }

  /**
   * Draws a string at the specified pixel address.
   *
   * @param strg
   * @param x
   * @param y
   */
  public boolean drawStringVertical(final String strg, final float x, final float y,
          final float maxHeight, final boolean centre, boolean vertCentre, boolean truncate) {
    final float height = stringWidth(strg) * getScale();
    final float width = stringHeight() * getScale();

    String string = truncateString(strg, maxHeight);

    if (!truncate && !SB.equal(string, strg)) {
      return false;
    }

    if (string == null) {
      return true;
    }

// The width and height used in calculating the bounding rectangle
// are mixed up. This looks like a bug but is not. The rectangle aims
// to establish if the string is located with the visible area of the
// drawing pane. We do this by imagining a ghost shape which will be
// encountered against us as we rotate the the panel so that the
// text willl be vertical. The width and height of that rectangle
// of shadow when the light is above will be the rotated length and
// height. When viewed from the side, the rectangle of shadow will be
// rotated by 90 degrees and hence the width and height will be
// exchanged.
    final Rectangle rect = new Rectangle((int) (x * getScale() - width),
            (int) (y * getScale() - maxHeight * getScale()), (int) width,
            (int) (maxHeight * getScale()));
    if (visibleRect == null || visibleRect.intersects(rect)) {
      float x1 = x;
      float y1 = y;
      if (centre) {
        x1 += stringHeightSB() / 2; // centre text on string baseline
      }

      // y is the bottom of the maxHeight span. A 20 mm span with 8 mm of text starts the text 6 mm
      // above y.
      if (vertCentre) {
        y1 = y1 - maxHeight / 2 + stringWidth(string) / 2;
      }

      // A -90 degree rotation about the start makes the text run toward -y. The matching rotate
      // undoes it.
      g.rotate(-Math.PI / 2, x1 * getScale(), y1 * getScale());

      drawStringInternal(string, x1 * getScale(), y1 * getScale());

      g.rotate(Math.PI / 2, x1 * getScale(), y1 * getScale());

    }

    return true;
  }

  /**
   * Draws a string at the specified pixel address.
   *
   * @param strg
   * @param x
   * @param y
   */
  public boolean drawStringVertical(final String strg, final float x,
          final float y, final float maxHeight, final boolean vertCentre,
          boolean truncate, Float maxWidth) {

    if (strg == null) {
      return false;
    }

    String string = truncateString(strg, maxHeight);

    ArrayList<String> strings = new ArrayList();

    // When the text is too long for one column and maxWidth is set, it is wrapped into columns of
    // maxHeight. If those columns need more than maxWidth, the single truncated column is used
    // instead, or false is returned when truncate is off.
    if (!Objects.equals(string, strg)) {

      if (maxWidth != null) {

        strings = wrapText(strg, maxHeight);

        if (strings.size() * stringHeight() > maxWidth) {

          if (!truncate) {
            return false;
          }

          strings.clear();
          strings.add(string);
        }

      } else {

        if (!truncate) {
          return false;

        } else {

          if (strg == null) {
            return true;
          }
          strings.add(string);
        }

      }

    } else {
      strings.add(strg);
    }

// The width and height used in calculating the bounding rectangle
// are mixed up. This looks like a bug but is not. The rectangle aims
// to establish if the string is located with the visible area of the
// drawing pane. We do this by imagining a ghost shape which will be
// encountered against us as we rotate the the panel so that the
// text willl be vertical. The width and height of that rectangle
// of shadow when the light is above will be the rotated length and
// height. When viewed from the side, the rectangle of shadow will be
// rotated by 90 degrees and hence the width and height will be
// exchanged.
    final Rectangle rect = new Rectangle((int) (x * getScale()),
            (int) (y * getScale() - maxHeight * getScale()),
            (int) (stringHeight() * getScale()), (int) (maxHeight * getScale()));
    if (visibleRect == null || visibleRect.intersects(rect)) {

      float xpos = 0;
      float start = 0;

      if (maxWidth != null) {

        // The columns are centred across maxWidth. After the -90 degree rotation, glyphs extend
        // from the baseline toward -x, so the first baseline sits one line height to the right of
        // start.
        start = x + maxWidth / 2 - (strings.size() * stringHeight()) / 2;
        xpos = start;
        xpos += stringHeight();
      } else {
        xpos = x + stringHeightSB() / 2;
      }
      for (final String line : strings) {

        if (line == null) {
          continue;
        }

        float ypos = y;
        if (vertCentre) {
          ypos = y - maxHeight / 2 + stringWidth(line) / 2;
        }

        g.rotate(-Math.PI / 2, xpos * getScale(), ypos * getScale());

        drawStringInternal(line, xpos * getScale(), ypos * getScale());

        g.rotate(Math.PI / 2, xpos * getScale(), ypos * getScale());
        // The next column's baseline is one full line height further right.
        xpos += stringHeight();
      }
    }

    return true;

  }

  /**
   * If strg fits maxWidth, it is returned unchanged. Otherwise characters are cut until the text
   * plus "..." fits 2 mm less than maxWidth, then the text is trimmed and "..." appended. Empty
   * input returns "". The result is null when even one character plus "..." does not fit.
   */
  private String truncateString(final String strg, final float maxWidth) {
    if (strg.isEmpty()) {
      return strg;
    }

    String string = strg;
    float width = calcStringWidth(string);
    if (width > maxWidth) {
      while (calcStringWidth(string + "...") > maxWidth - 2) {

        if (string.length() < 2) {
          return null;
        }

        string = string.substring(0, string.length() - 1);

        if (string.isEmpty()) {
          return "";
        }
      }

      string = string.trim() + "...";
    }

    return string;
  }

  private float calcStringWidth(final String strg) {
    return stringWidth(strg);
  }

  /**
   * Draws a string at the specified pixel address such that it is centred on
   * (x,y)
   *
   * @param string
   * @param x
   * @param y
   */
  public void drawStringAngleCentre(final String string, final float x, final float y,
          final double angle, final double transX, final double transY) {
    // This width is already in scaled units, so it is halved without another multiply.
    final float width = g.getFontMetrics().stringWidth(string);
    if (angle != 0) {
      // The rotation about (x, y) comes before the translation, so transX and transY move the text
      // along the rotated axes. Both are undone in reverse order.
      g.rotate(angle, x * getScale(), y * getScale());
    }
    if (transX != 0 || transY != 0) {
      g.translate(transX * getScale(), transY * getScale());
    }
    drawStringInternal(string, x * getScale() - width / 2, y * getScale());
    if (transX != 0 || transY != 0) {
      g.translate(-transX * getScale(), -transY * getScale());
    }
    if (angle != 0) {
      g.rotate(-angle, x * getScale(), y * getScale());
    }
  }

  /**
   * Draws a string centred along the line from (x1, y1) to (x2, y2), rotated to
   * the angle of the line. If below is null the string is drawn through the
   * line with an outline in the background colour, otherwise it is placed below
   * or above the line.
   *
   * @param label
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param below
   */
  public void drawRotatedStringLine(String label, final float x1, final float y1,
          final float x2, final float y2, final Boolean below, final float stroke, final Color background) {

    int ix1 = (int) (x1 * getScale());
    int iy1 = (int) (y1 * getScale());
    int ix2 = (int) (x2 * getScale());
    int iy2 = (int) (y2 * getScale());
    final float fscaleStroke = stroke * getScale();

    final int stringWidth = g.getFontMetrics(g.getFont()).stringWidth(label);
    final int stringHeight = g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent();

    // With no side given, the baseline drops by half the glyph height so the text straddles the
    // line.
    if (below == null) {

      iy1 += stringHeight / 2;
      iy2 += stringHeight / 2;

    } else {
      final double alpha = Math.atan2(ix2 - ix1, iy2 - iy1);

      double h = 0;

      if (below) {
        // h is in scaled units. Below clears the glyph height plus 30 percent, above only a third
        // of it, and both add the stroke width.
        h = stringHeight * 1.3 + fscaleStroke;
      } else {
        h = stringHeight / 3 + fscaleStroke;
      }

      final double yOffset = h / Math.sin(alpha);

      if (below) {
        iy1 += yOffset;
        iy2 += yOffset;
      } else {
        iy1 -= yOffset;
        iy2 -= yOffset;
      }

    }

    double xDiff = ix2 - ix1;
    double yDiff = iy2 - iy1;
    double angle = Math.atan2(yDiff, xDiff);

    double h = stringWidth / 2;

    AffineTransform transform = new AffineTransform();
    // The baseline starts at the midpoint of the line, less half the string width along it, so the
    // text is centred on the midpoint.
    transform.setToTranslation((ix1 + xDiff / 2) - Math.cos(angle) * h, (iy1 + yDiff / 2) - Math.sin(angle) * h);
    transform.rotate(angle);

    FontRenderContext frc = g.getFontRenderContext();
    TextLayout tl = new TextLayout(label, g.getFont(), frc);
    Shape outline = tl.getOutline(transform);

    if (below == null) {
      final Color c = g.getColor();
      setColor(background);

      g.setStroke(new BasicStroke(0.5f * getScale(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));// background colour for text outlines
      // The stroke stays at 0.5 mm after this method returns.
      g.draw(outline);

      setColor(c);

    }
    g.fill(outline);

    if (stringCache != null) {
      // The cache gets the start of the line in mm, not the position of the text.
      stringCache.add(label, x1, y1);
    }

  }

  public void rotate(final double theta, final float x, final float y) {
    g.rotate(theta, x * getScale(), y * getScale());
  }

  /**
   * Draws a string at the specified pixel address. The string is drawn
   * vertically upwards, ie: +90 degrees.
   *
   * @param string
   * @param x
   * @param y
   */
  public void drawStringVertical(final String string, final float x, final float y) {
    final float height = stringWidth(string);
    final float width = stringHeight();
// The width and height used in calculating the bounding rectangle
// are mixed up. This looks like a bug but is not. The rectangle aims
// to establish if the string is located with the visible area of the
// drawing pane. We do this by imagining a ghost shape which will be
// encountered against us as we rotate the the panel so that the
// text willl be vertical. The width and height of that rectangle
// of shadow when the light is above will be the rotated length and
// height. When viewed from the side, the rectangle of shadow will be
// rotated by 90 degrees and hence the width and height will be
// exchanged.
    final Rectangle rect = new Rectangle((int) (x * getScale() - width),
            (int) (y * getScale() - height), (int) width, (int) height);
    if (visibleRect == null || visibleRect.intersects(rect)) {
      g.rotate(-Math.PI / 2, x * getScale(), y * getScale());
      drawStringInternal(string, x * getScale(), y * getScale());
      g.rotate(Math.PI / 2, x * getScale(), y * getScale());
    }
  }

  /**
   * Draws a string at the specified pixel address. The string is drawn
   * vertically upwards, ie: +90 degrees.
   *
   * @param strg
   * @param x
   * @param y
   */
  public boolean drawStringVertical(final AttributedString string,
          final float x, final float y, final float maxHeight, boolean truncate) {

    // PdfBox doesn't appear to support OBLIQUE POSTURE
    AttributedString s = string;
    if (g instanceof PdfBoxGraphics2D) {
      s = AttributedStringUtils.changeAttributeStringPOSTURE_OBLIQUEtoFONT(string, getFont());
    }

    String strg = "";

    AttributedCharacterIterator it = s.getIterator();

    strg += it.first();
    for (int i = it.getBeginIndex(); i < it.getEndIndex() - 1; i++) {
      strg += it.next();
    }

    it.setIndex(it.getBeginIndex());

    final float height = stringWidth(strg) * getScale();
    final float width = stringHeight() * getScale();

// The width and height used in calculating the bounding rectangle
// are mixed up. This looks like a bug but is not. The rectangle aims
// to establish if the string is located with the visible area of the
// drawing pane. We do this by imagining a ghost shape which will be
// encountered against us as we rotate the the panel so that the
// text willl be vertical. The width and height of that rectangle
// of shadow when the light is above will be the rotated length and
// height. When viewed from the side, the rectangle of shadow will be
// rotated by 90 degrees and hence the width and height will be
// exchanged.
    final Rectangle rect = new Rectangle((int) (x * getScale() - width),
            (int) (y * getScale() - height), (int) width, (int) height);

    AttributedCharacterIterator truncated = truncateString(s, strg, maxHeight);
    if (!SB.equal(truncated, it) && !truncate) {
      return false;
    } else {
      it = truncated;
    }

    if ((visibleRect == null || visibleRect.intersects(rect)) && it != null) {
      g.rotate(-Math.PI / 2, x * getScale(), y * getScale());

      g.drawString(it, x * getScale(), y * getScale());

      g.rotate(Math.PI / 2, x * getScale(), y * getScale());

      if (stringCache != null) {
        stringCache.add(strg, x, y);
      }
    }

    return true;
  }

  /**
   * Writes a string beside the specified line. The string will be placed
   * vertically below the shorter line if it is below and vertically above the
   * shorter line if it is above. The text will be centred on its width axis
   * about the longer line
   *
   * @param string the string to draw
   * @param p1 a point at one end of a line some distance from p2
   * @param p2 a point at the other end of a line some distance from p1
   */
  public void drawString(final String string, Point2D p1, Point2D p2) {
    //ensure p1 is the higher line
    if (p1.getY() < p2.getY()) {
      ;
    } else {
      final Point2D temp = p1;
      p1 = p2;
      p2 = temp;
    }

    // p1 now has the smaller y. The anchor is the midpoint, moved 1 mm to the right, and all
    // values are in mm.
    double xpos = Math.min(p1.getX(), p2.getX()) + Math.abs(p1.getX() - p2.getX()) / 2 + 1;
    double ypos = p1.getY() + (p2.getY() - p1.getY()) / 2;

    if (Math.abs(p1.getY() - p2.getY()) < 1) {
      //for a horizontal line centre above the line and shift up 1 row
      //NB user a slightly higher line if drawing a border on this line
      xpos -= stringWidth(string) / 2;
      ypos += stringHeight() + 1;
    } else if (Math.abs(p1.getX() - p2.getX()) < 1) {
      //for a vertical line centre to the right of the line

      ypos += stringHeight() / 2;
    } else if (p1.getX() > p2.getX()) {
      //line is rising from left to right
      //drop down
      ypos += stringHeight();
    }

    // place the string
    drawStringInternal(string, (float) xpos * getScale(), (float) ypos * getScale());
  }

  /**
   * The plain text is cut until it fits maxWidth less 2 mm, with no ellipsis. The result iterates
   * over that many leading characters of atString, keeping their attributes. It is null when no
   * character fits.
   */
  private AttributedCharacterIterator truncateString(final AttributedString atString,
          final String strg, final float maxWidth) {
    String string = strg;
    float width = stringWidth(string);
    if (width > maxWidth) {
      while (stringWidth(string) > maxWidth - 2) {

        if (string.length() < 1) {
          return null;
        }

        string = string.substring(0, string.length() - 1);

        if (string.isEmpty()) {
          return null;
        }
      }

    }
    return atString.getIterator(null, 0, string.length());
  }

  /**
   * Draw a string centred within a box, horizontally or vertically, if it
   * fits.
   *
   * @param left
   * @param top
   * @param width
   * @param height
   * @param vertical
   * @return false if the string does not fit in the box
   */
  public boolean drawStringBox(final String string, final float left, final float top,
          final float width, final float height, final boolean vertical) {

    // Both rectangles are in scaled units. A box off screen returns true without drawing.
    Rectangle2D stringRect = g.getFontMetrics().getStringBounds(string, g);
    Rectangle2D bound = new Rectangle2D.Float(
            left * getScale(), top * getScale(), width * getScale(), height * getScale());

    if (visibleRect == null || visibleRect.intersects(bound)) {

      if (vertical) {
        if (bound.getHeight() >= stringRect.getWidth() && bound.getWidth() >= stringRect.getHeight()) {
          // Adding a third of the string height past the centre places the baseline so the glyphs
          // look centred. A 300-unit high string sits 100 units past the centre.
          g.rotate(-Math.PI / 2, (float) (bound.getCenterX() + stringRect.getHeight() / 3),
                  (float) (bound.getCenterY() + stringRect.getWidth() / 2));
          drawStringInternal(string, (float) (bound.getCenterX() + stringRect.getHeight() / 3),
                  (float) (bound.getCenterY() + stringRect.getWidth() / 2));
          g.rotate(Math.PI / 2, (float) (bound.getCenterX() + stringRect.getHeight() / 3),
                  (float) (bound.getCenterY() + stringRect.getWidth() / 2));
          return true;
        } else {
          return false;
        }
      } else if (bound.getWidth() >= stringRect.getWidth() && bound.getHeight() >= stringRect.getHeight()) {
        drawStringInternal(string, (float) (bound.getCenterX() - stringRect.getWidth() / 2),
                (float) (bound.getCenterY() + stringRect.getHeight() / 3));

        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  /**
   * Draw a string within a box. Select the orientation based on what will fit
   * and what is prefered. Draw with a fontsize based on what will fit best
   * while keeping a specified minimum font size.
   *
   * @param string
   * @param left
   * @param top
   * @param width
   * @param height
   * @param verticalPreferred - prefer to fit text vertically
   * @param verticalAllowed - allow fitting text vertically (and force if
   * required by string size)
   * @return
   */
  public boolean drawStringBox(final String string, final float left, final float top,
          final float width, final float height, final boolean verticalPreferred, final boolean verticalAllowed,
          final int nIts) {
    return drawStringBox(string, null, left, top, width, height, verticalPreferred, verticalAllowed, nIts, null);
  }

  /**
   * Draw a string within a box. Select the orientation based on what will fit
   * and what is prefered. Draw with a fontsize based on what will fit best
   * while keeping a specified minimum font size. If the text does not fit, the
   * font size is iterated through changes. When wrapping, words can be wrapped
   * anywhere - there is no attempt to keep words unwrapped.
   *
   * @param string
   * @param left
   * @param top
   * @param width
   * @param height
   * @param verticalPreferred - prefer to fit text vertically
   * @param verticalAllowed - allow fitting text vertically (and force if
   * required by string size)
   * @param vertString - the string to use if drawn vertically - if null will use
   * string argument
   * @param nIts - the number of font size changes (0.5 point each) to run
   * @param backgroundColor - the text will be drawn against a background made
   * slightly larger than the text area using this color.
   * @return
   */
  public boolean drawStringBox(final String string, String vertString, final float left, final float top,
          final float width, final float height, final boolean verticalPreferred, final boolean verticalAllowed,
          final int nIts, final Color backgroundColor) {
    return drawStringBox(string, vertString, left, top, width, height, 0, 0, 0, 0, verticalPreferred, verticalAllowed,
            nIts, backgroundColor);
  }

  /**
   * Draw a string within a box. Select the orientation based on what will fit
   * and what is prefered. Draw with a fontsize based on what will fit best
   * while keeping a specified minimum font size. If the text does not fit, the
   * font size is iterated through changes. When wrapping, words can be wrapped
   * anywhere - there is no attempt to keep words unwrapped.
   *
   * @param string
   * @param left
   * @param top
   * @param width
   * @param height
   * @param verticalPreferred - prefer to fit text vertically
   * @param verticalAllowed - allow fitting text vertically (and force if
   * required by string size)
   * @param vertString - the string to use if drawn vertically - if null will use
   * string argument
   * @param nIts - the number of font size changes (0.5 point each) to run
   * @param backgroundColor - the text will be drawn against a background made
   * slightly larger than the text area using this color.
   * @return
   */
  public boolean drawStringBox(final String string, String vertString, final float left, final float top,
          final float width, final float height, final float leftIndent, final float rightIndent, final float topIndent,
          final float baseIndent, final boolean verticalPreferred, final boolean verticalAllowed,
          final int nIts, final Color backgroundColor) {
    Rectangle2D bound = new Rectangle2D.Float(
            left * getScale(), top * getScale(), width * getScale(), height * getScale());

    final float leftIndentSz = leftIndent * getScale();
    final float rightIndentSz = rightIndent * getScale();
    final float topIndentSz = topIndent * getScale();
    final float baseIndentSz = baseIndent * getScale();

    float fontSize = getFont().getSize() / getScale();

    boolean fitsVert = false;
    boolean fitsHorz = false;

    // Each pass measures both orientations at the current font. If neither fits, the font shrinks
    // by 0.5 mm for the next pass. The font is not restored, so after a fit the caller keeps the
    // reduced size. With nIts of 0, nothing is drawn and false is returned.
    for (int i = 0; i < nIts; ++i) {

      Rectangle2D vertStringRect = null;
      if (vertString == null) {
        vertString = string;
      }

      // Lines are split on newlines. The block is as wide as its widest line and as tall as all
      // its lines together.
      final String[] vertSplit = vertString.split("\\n");
      for (final String s : vertSplit) {
        if (vertStringRect == null) {
          vertStringRect = g.getFontMetrics().getStringBounds(s, g);
        } else {
          final Rectangle2D vertStringRect2 = g.getFontMetrics().getStringBounds(s, g);
          vertStringRect = new Rectangle((int) Math.max(vertStringRect.getWidth(), vertStringRect2.getWidth()),
                  (int) (vertStringRect.getHeight() + vertStringRect2.getHeight()));
        }
      }

      Rectangle2D horzStringRect = null;
      final String[] horzSplit = string.split("\\n");
      for (final String s : horzSplit) {
        if (horzStringRect == null) {
          horzStringRect = g.getFontMetrics().getStringBounds(s, g);
        } else {
          final Rectangle2D horzStringRect2 = g.getFontMetrics().getStringBounds(s, g);
          horzStringRect = new Rectangle((int) Math.max(horzStringRect.getWidth(), horzStringRect2.getWidth()),
                  (int) (horzStringRect.getHeight() + horzStringRect2.getHeight()));
        }
      }

      // The text fits if it clears the box with the left and right indents taken off one axis, or
      // the top and base indents off the other. The indents are never applied to both axes at
      // once.
      if ((vertStringRect != null && vertStringRect.getWidth() < bound.getHeight()
              && vertStringRect.getHeight() < bound.getWidth() - (leftIndentSz + rightIndentSz))
              || (vertStringRect.getWidth() < bound.getHeight() - (topIndentSz + baseIndentSz)
              && vertStringRect.getHeight() < bound.getWidth())) {

        fitsVert = true;
      }

      if ((horzStringRect != null && horzStringRect.getWidth() < bound.getWidth()
              && horzStringRect.getHeight() < bound.getHeight() - (topIndentSz + baseIndentSz))
              || (horzStringRect.getWidth() < bound.getWidth() - (leftIndentSz + rightIndentSz)
              && horzStringRect.getHeight() < bound.getHeight())) {

        fitsHorz = true;
      }

      // Vertical wins when it is preferred. It also wins when horizontal does not fit, vertical is
      // allowed and the string has more than one character.
      if (fitsVert && (verticalPreferred || (!fitsHorz && verticalAllowed && string.length() > 1))) {

        /*
         Do vertical
         */
        final float textWidth = stringHeight() * vertSplit.length
                - (stringHeight() - stringHeightSB());

        float xpos = left + (width - textWidth) / 2 + stringHeightSB();

        for (final String v : vertSplit) {

          if (backgroundColor != null) {
            final Color c = getColor();
            setColor(backgroundColor);
            fillRect(xpos - stringHeightSB() - 1,
                    top + height / 2 - stringWidth(v) / 2, stringHeightSB() + 2, stringWidth(v));
            setColor(c);
          }

          // Each column is centred along the full box height. A column that would need truncating
          // is not drawn.
          drawStringVertical(v, xpos, top + height, height, false, true, false);

          xpos += stringHeight();
        }

        return true;

      } else if (fitsHorz) {

        /*
         Do horizontal
         */
        float textHeight = stringHeight() * horzSplit.length
                - (stringHeight() - stringHeightSB());

        float textTop = top + (height - textHeight) / 2 + stringHeightSB();

        for (final String h : horzSplit) {
          if (backgroundColor != null) {
            final Color c = getColor();
            setColor(backgroundColor);
            fillRect(left + width / 2 - stringWidth(h) / 2,
                    textTop - stringHeightSB(), stringWidth(h), stringHeightSB());
            setColor(c);
          }

          // Each line is centred across the box width, with truncation allowed.
          drawString(h, left, textTop, width, SBGraphics.ALIGN_CENTRE, true);

          textTop += stringHeight();
        }

        return true;

      } else {

        fontSize -= 0.5f;
        setFontSize(fontSize);

      }

    }

    return false;
  }

  /**
   * possible textPlacementStrategies that can be used to place text inside a
   * rectangle.
   */
  enum StringStrategy {

    HORIZONTAL_PREF(true, true, true, false, "Prefer horizontal",
            "Plot horizontally as much as possible by wrapping and changing font size before plotting vertically."),
    HORIZONTAL_ALL(true, true, false, false, "Horizontal",
            "Fit text horizontally by wrapping and changing font size. Never plot vertically."),
    VERTICAL_PREF(true, false, true, false, "Prefer vertical",
            "Plot vertically as much as possible by wrapping and changing font size before plotting horizonally."),
    SAME_SIZE_PREF(true, true, true, true, "Prefer Consistent size",
            "Keep font size as consistent as possible, by wrapping then plotting vertically before changing font size."),
    SAME_SIZE_ALL(false, true, true, true, "Consistent size",
            "Fit text by wrapping and plotting vertically. Never change font size.");

    boolean allowSizeChange;
    boolean preferHorz;
    boolean allowAltOrientation;
    boolean sizeFirst;
    String shortDesc;
    String longDesc;

    StringStrategy(boolean allowSizeChange, boolean preferHorz,
            boolean allowAltOrientation, boolean sizeFirst, String shortDesc, String longDesc) {
      this.allowSizeChange = allowSizeChange;
      this.preferHorz = preferHorz;
      this.allowAltOrientation = allowAltOrientation;
      this.sizeFirst = sizeFirst;
      this.shortDesc = shortDesc;
      this.longDesc = longDesc;
    }
    /**
     * This is shared by every constant and is not final.
     */
    static int nIts = 3;
    static final int SIZE = 1, ORIENTATION = 2;

    /**
     * 0 starts the sequence. After SIZE comes ORIENTATION if the other orientation is allowed,
     * otherwise SIZE again. After ORIENTATION comes SIZE if size changes are allowed, otherwise
     * ORIENTATION again. Any other value throws.
     */
    int getNextAction(int currentAction) {

      switch (currentAction) {

        case 0:

          if (sizeFirst) {
            return SIZE;
          } else {
            return ORIENTATION;
          }

        case SIZE:
          if (allowAltOrientation) {
            return ORIENTATION;
          } else {
            return SIZE;
          }

        case ORIENTATION:

          if (allowSizeChange) {
            return SIZE;
          } else {
            return ORIENTATION;
          }
        default:
          throw new IllegalArgumentException("Unrecognised option type in StringStrategy: " + currentAction);
      }

    }

  }

  /**
   * Try and draw a string within a given area. different ways of doing this are
   * permitted - using size change, etc. If can't fit the string in, function
   * returns the string
   *
   * @param string
   * @param x
   * @param y
   * @param width
   * @param height
   * @param strategy
   * @return
   */
  public String drawString(String string, float x, float y, final float width,
          final float height, final StringStrategy strategy, final int alignment) {
    // x, y, w and h are scaled here, so from this point on they are in scaled units.
    x *= getScale();
    y *= getScale();
    float w = width * getScale();
    float h = height * getScale();

    boolean horizontal = strategy.preferHorz;
    int action = 0;

    int nSizeChanges = 0;
    float fontSize = getFont().getSize();

    float fontSizeIncrement = 0.5f * getScale();

    Rectangle2D stringBounds;

    boolean keepTrying = true;

    do {

      stringBounds = g.getFontMetrics().getStringBounds(string, g);

      if (stringBounds.getWidth() < (horizontal ? w : h)) {
        drawStringBox(new String[]{string}, x, y, w, h,
                horizontal, alignment);
        // null means the string was drawn. Otherwise the string itself is returned.
        return null;
      }

      keepTrying = false;

    } while (keepTrying);

    //give up and place a message indicator of some type
    return string;
  }

  /*
     * @returns bounds based on multiline strings
   */
  private FloatDimension getTextBounds(final String[] lines) {
    // Sizes are in scaled units. The height uses getHeight, which includes leading.
    float maxWidth = 0;
    for (final String line : lines) {
      final Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(line, g);
      maxWidth = Math.max(maxWidth, (float) stringBounds.getWidth());
    }

    //height is number of lines x height of font including leading
    return new FloatDimension(maxWidth, lines.length * g.getFontMetrics().getHeight());
  }

  private void drawStringBox(final String[] lines, final float x, final float y,
          final float w, final float h, final boolean horz, final int alignment) {
  }

  /**
   * Wraps the specified String to the width and returns an array of the
   * individual line strings. Neither the text orientation nor the font size is
   * changed, but the string may still be too big for the box.
   *
   * @param string
   * @param width
   */
  private ArrayList<String> wrapText(final String string, final float width) {

    ArrayList<String> lines = new ArrayList();

    //wrap string if neccessary
    String[] s = string.split(" ");
    String text = "";
    for (final String tok : s) {

      if (stringWidth(text + tok) < width) {
        text += tok + " ";
      } else if (stringWidth(tok) < width) {
        lines.add(text.trim());
        text = tok + " ";
      } else {
        text = addStringLine(lines, text + tok, width);
      }
    }
    if (!text.isEmpty()) {
      lines.add(text.trim());
    }
    return lines;
  }

  private class FloatDimension {

    final float width, height;

    FloatDimension(final float width, final float height) {
      this.width = width;
      this.height = height;
    }
  }

  public void fillPolygon(final float[] x, final float[] y, final int n, final Color fillColor) {
    final int[] ix = new int[n];
    final int[] iy = new int[n];
    int minX = 0, minY = 0, maxX = 0, maxY = 0;

    for (int i = 0; i < n; ++i) {
      ix[i] = (int) (x[i] * getScale());
      iy[i] = (int) (y[i] * getScale());

      if (i == 0) {
        minX = maxX = ix[i];
        minY = maxY = iy[i];
      }

      if (ix[i] < minX) {
        minX = ix[i];
      }

      if (ix[i] > maxX) {
        maxX = ix[i];
      }

      if (iy[i] < minY) {
        minY = iy[i];
      }

      if (iy[i] > maxY) {
        maxY = iy[i];
      }

    }

    // The +1 gives flat polygons nonzero size for intersects. The fill uses fillColor, then the
    // outline uses the colour that was current. n must not exceed the array lengths.
    if (visibleRect == null
            || visibleRect.intersects(new Rectangle(minX, minY,
                    maxX - minX + 1, maxY - minY + 1))) {
      final Color oldColor = g.getColor();
      setColor(fillColor);
      g.fillPolygon(ix, iy, n);
      g.setColor(oldColor);
      g.drawPolygon(ix, iy, n);
    }
  }

  public void fillPolygon(final float[] x, final float[] y, final int n) {
    final int[] ix = new int[n];
    final int[] iy = new int[n];
    int minX = 0, minY = 0, maxX = 0, maxY = 0;

    for (int i = 0; i < n; ++i) {
      ix[i] = (int) (x[i] * getScale());
      iy[i] = (int) (y[i] * getScale());

      if (i == 0) {
        minX = maxX = ix[i];
        minY = maxY = iy[i];
      }

      if (ix[i] < minX) {
        minX = ix[i];
      }

      if (ix[i] > maxX) {
        maxX = ix[i];
      }

      if (iy[i] < minY) {
        minY = iy[i];
      }

      if (iy[i] > maxY) {
        maxY = iy[i];
      }

    }

    if (visibleRect == null
            || visibleRect.intersects(new Rectangle(minX, minY,
                    maxX - minX + 1, maxY - minY + 1))) {
      g.fillPolygon(ix, iy, n);
    }
  }

  public void fillShape(final Shape s, final Color colour) {
    if (visibleRect == null || visibleRect.intersects(s.getBounds())) {
      final Color c = g.getColor();
      setColor(colour);
      g.fill(s);
      g.setColor(c);
    }
  }

  public void drawShape(final Shape s) {
    // The shape itself is tested against the window rectangle, not just its bounds.
    if (visibleRect == null || s.intersects(visibleRect)) {
      // On the PDF back ends, a TextStroke is turned into its outline and filled. The stroke is
      // left as a 1-unit BasicStroke.
      if (g.getStroke() instanceof TextStroke
              && (g instanceof PDFGraphics2D || g instanceof PdfBoxGraphics2D)) {

        Shape strokeShape = g.getStroke().createStrokedShape(s);

        g.setStroke(new BasicStroke(1f)); //Set a basic stroke for the PDF path

        g.fill(strokeShape);

      } else {
        g.draw(s);
      }
    }
  }

  public void setGradientPaint(final Color c1, final float p1x, final float p1y,
          final Color c2, final float p2x, final float p2y) {
    final GradientPaint gp = new GradientPaint((int) (p1x * getScale()),
            (int) (p1y * getScale()), c1, (int) (p2x * getScale()),
            (int) (p2y * getScale()), c2);
    // The gradient stays as g's paint until the next setColor.
    g.setPaint(gp);
  }

  /**
   * True if any part of the specified rectangle (mm) is visible
   */
  public boolean isVisible(final float x, final float y, final float width, final float height) {
    return visibleRect == null
            || (visibleRect.intersects(new Rectangle(
                    (int) (x * getScale()), (int) (y * getScale()),
                    (int) (width * getScale()), (int) (height * getScale()))));
  }

  /**
   * True if any part of the specified rectangle (mm) is visible
   */
  public boolean isVisible(final Rectangle2D.Float rect) {
    return isVisible(rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Gets the visible rectangle in screen pixels. Not millimetres!
   */
  public Rectangle getVisibleRect() {
    return visibleRect;
  }

  void drawIntersectingPolygons(
          final float[] x1, final float[] y1,
          final float[] x2, final float[] y2,
          final int n1, final int n2) {

    // The overlap of the two polygons is filled in green, and g is left green.
    final int[] ix1 = new int[n1];
    final int[] iy1 = new int[n1];
    for (int i = 0; i < n1; ++i) {
      ix1[i] = (int) (x1[i] * getScale());
      iy1[i] = (int) (y1[i] * getScale());
    }

    final int[] ix2 = new int[n2];
    final int[] iy2 = new int[n2];
    for (int i = 0; i < n2; ++i) {
      ix2[i] = (int) (x2[i] * getScale());
      iy2[i] = (int) (y2[i] * getScale());
    }

    final Polygon p1 = new Polygon(ix1, iy1, n1);
    final Area a1 = new Area(p1);

    final Polygon p2 = new Polygon(ix2, iy2, n2);
    final Area a2 = new Area(p2);

    a1.intersect(a2);

    g.setColor(Color.GREEN);
    g.fill(a1);
  }

  /**
   * Draw a series of connected lines consisting of n points.
   *
   * @param limitBounds if true then the line is only drawn if it intersects
   * the visible bounds of the graphics context
   */
  public void drawPolyline(final float[] x, final float[] y, final int n,
          final boolean limitBounds) {
    if (n <= 0) {
      return; // graceful handling of 0 points
    }

    final int[] ix = new int[n];
    final int[] iy = new int[n];
    int minX = 0, minY = 0, maxX = 0, maxY = 0;

    for (int i = 0; i < n; ++i) {
      ix[i] = (int) (x[i] * getScale());
      iy[i] = (int) (y[i] * getScale());

      if (i == 0) {
        minX = maxX = ix[i];
        minY = maxY = iy[i];
      }

      if (ix[i] < minX) {
        minX = ix[i];
      }

      if (ix[i] > maxX) {
        maxX = ix[i];
      }

      if (iy[i] < minY) {
        minY = iy[i];
      }

      if (iy[i] > maxY) {
        maxY = iy[i];
      }
    }

    //widen the bounds where all points share the same x or y coordinate
    if (minX == maxX) {
      minX -= 1;
      maxX += 1;
    }
    if (minY == maxY) {
      minY -= 1;
      maxY += 1;
    }

    // The width and height are one less than the span. For example, points all at y = 500 widen to
    // 499..501, giving height 1.
    final Rectangle rectangle = new Rectangle(minX, minY, maxX - minX - 1,
            maxY - minY - 1);

    if (!limitBounds || visibleRect == null
            || visibleRect.intersects(rectangle)) {
      g.drawPolyline(ix, iy, n);
    }

  }

  /**
   * Draws a cross at the specified pixel position.
   *
   * @param x
   * @param y
   * @param length
   */
  public void drawCross(final float x, final float y, final int length) {
    final Color color = g.getColor();
    g.setColor(Color.red);
    // length is in mm, the same as x and y.
    drawLine(x - length, y, x + length, y);
    drawLine(x, y - length, x, y + length);
    g.setColor(color);
  }

  /**
   * Gets the current font width in mm
   *
   * @param string
   */
  public float stringWidth(final String string) {

    return g.getFontMetrics(g.getFont()).stringWidth(string) / getScale();
  }

  /**
   * Gets the current font width in mm
   *
   * @param aString
   */
  public float stringWidth(final AttributedString aString) {

    String strg = "";

    AttributedCharacterIterator it = aString.getIterator();

    // The text is flattened to plain characters and measured with the current font, ignoring
    // per-character attributes.
    strg += it.first();
    for (int i = it.getBeginIndex(); i < it.getEndIndex() - 1; i++) {
      strg += it.next();
    }

    it.setIndex(it.getBeginIndex());

    return stringWidth(strg);
  }

  /**
   * attempt to include factors such as default font size / variation in
   * calculation
   *
   * @param string
   * @param fontSize
   * @return
   */
  public static float stringWidth(final String string, final float fontSize) {
    // The average glyph width is taken as 0.545 of the font size. For example, 10 characters at 3
    // mm give 16.35 mm.
    return string.length() * fontSize * 0.545f;
  }

  public static float stringWidthWithFontMetrics(final String string, final String fontName,
          final int fontStyle, final float fontSize) {

    // The size is truncated after scaling. The Canvas supplies metrics without any graphics
    // context, so this works from static code.
    final Font font = new Font(fontName, fontStyle, (int) (fontSize * getScale()));

    // A working method to get the fontMetrics:
    final Canvas c = new Canvas();
    final FontMetrics fm = c.getFontMetrics(font);

    return fm.stringWidth(string) / getScale();
  }

  public static float fontHeightWithFontMetrics(final String fontName,
          final int fontStyle, final float fontSize) {

    final Font font = new Font(fontName, fontStyle, (int) (fontSize * getScale()));

    // A working method to get the fontMetrics:
    final Canvas c = new Canvas();
    final FontMetrics fm = c.getFontMetrics(font);

    return fm.getHeight() / getScale();
  }

  public float stringHeight() {
    // This is the full line height, including leading. stringHeightSB is ascent minus descent, so
    // ascent 300 and descent 80 give 2.2 mm.
    return g.getFontMetrics().getHeight() / getScale();
  }

  public float stringHeightSB() {
    return g.getFontMetrics().getAscent() / getScale()
            - g.getFontMetrics().getDescent() / getScale();
  }

  public void fillEllipse(final float x, final float y, final float width, final float height, final Color fillColor) {
    if (visibleRect == null
            || visibleRect.intersects(new Rectangle((int) (x * getScale()),
                    (int) (y * getScale()), (int) (width * getScale()),
                    (int) (height * getScale())))) {

      Color oldColor = null;
      // With a colour, the ellipse is filled in it and then outlined in the previous colour.
      // Without one, it is only filled, in the current colour.
      if (fillColor != null) {
        oldColor = g.getColor();
        setColor(fillColor);
      }

      g.fillOval((int) (x * getScale()),
              (int) (y * getScale()), (int) (width * getScale()),
              (int) (height * getScale()));

      if (fillColor != null) {
        g.setColor(oldColor);
        g.drawOval((int) (x * getScale()), (int) (y * getScale()),
                (int) (width * getScale()), (int) (height * getScale()));
      }
    }
  }

  public void drawEllipse(final float x, final float y, final float width, final float height) {
    if (visibleRect == null
            || visibleRect.intersects(new Rectangle((int) (x * getScale()),
                    (int) (y * getScale()), (int) (width * getScale()),
                    (int) (height * getScale())))) {
      g.drawOval((int) (x * getScale()), (int) (y * getScale()),
              (int) (width * getScale()), (int) (height * getScale()));
    }
  }

  public void drawRect(final float x, final float y, final float width,
          final float height) {
    final Rectangle r = new Rectangle((int) (x * getScale()), (int) (y * getScale()),
            (int) (width * getScale()), (int) (height * getScale()));
    if (visibleRect == null || visibleRect.intersects(r)) {
      g.drawRect(r.x, r.y, r.width, r.height);
    }
  }

  public void drawRect(final Rectangle2D.Float rect) {
    drawRect(rect.x, rect.y, rect.width, rect.height);
  }

  public void drawArc(final float x, final float y, final float width,
          final float height, final int startAngle, final int arcAngle) {
    if (visibleRect == null
            || visibleRect.intersects(new Rectangle((int) (x * getScale()),
                    (int) (y * getScale()), (int) (width * getScale()),
                    (int) (height * getScale())))) {
      g.drawArc((int) (x * getScale()), (int) (y * getScale()),
              (int) (width * getScale()), (int) (height * getScale()),
              startAngle, arcAngle);
    }
  }

  public void drawAndfillRect(final Rectangle2D.Float rect, final Color lineColour,
          final Color fillColour) {
    if (fillColour == null && lineColour == null) {
      return;
    }

    final Rectangle scaledRect = new Rectangle(
            (int) (rect.x * getScale()), (int) (rect.y * getScale()),
            (int) (rect.width * getScale()), (int) (rect.height * getScale()));

    if (visibleRect == null
            || visibleRect.intersects(scaledRect)) {
      final Color oldColor = g.getColor();
      try {
        if (fillColour != null) {
          g.setColor(fillColour);
          g.fill(scaledRect);
        }
        if (lineColour != null) {
          g.setColor(lineColour);
          g.draw(scaledRect);
        }
      } finally {
        g.setColor(oldColor);
      }

    }

  }

  public void fillRect(final float x, final float y, final float width,
          final float height, final Color fillColor) {
    if (visibleRect == null
            || visibleRect.intersects(new Rectangle((int) (x * getScale()),
                    (int) (y * getScale()), (int) (width * getScale()),
                    (int) (height * getScale())))) {

      if (fillColor != null) {
        final Color oldColor = g.getColor();
        setColor(fillColor);
        g.fillRect((int) (x * getScale()),
                (int) (y * getScale()), (int) (width * getScale()),
                (int) (height * getScale()));
        g.setColor(oldColor);
      }

      // The outline is drawn in the current colour even when fillColor is null.
      g.drawRect((int) (x * getScale()), (int) (y * getScale()),
              (int) (width * getScale()), (int) (height * getScale()));
    }
  }

  public void fillRect(final float x, final float y, final float width, final float height) {
    final Rectangle fillRect = new Rectangle((int) (x * getScale()), (int) (y * getScale()),
            (int) (width * getScale()), (int) (height * getScale()));
    if (visibleRect == null || visibleRect.intersects(fillRect)) {
      g.fillRect(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
    }
  }

  public void fillRect(final Rectangle2D.Float rect) {
    fillRect(rect.x, rect.y, rect.width, rect.height);
  }

  public void fillRect(final Rectangle2D.Float rect, final Color fillColor) {
    fillRect(rect.x, rect.y, rect.width, rect.height, fillColor);
  }

  public void drawDottedRect(final Rectangle2D.Float rect, final float lineWeight, final Color c) {
    Stroke old = g.getStroke();
    Color oldColor = g.getColor();

    try {
      // Dash and gap both equal the line weight, and so does the miter limit. Stroke and colour
      // are restored in finally.
      final float dash[] = {lineWeight * getScale()};
      final BasicStroke dashed2
              = new BasicStroke(lineWeight * getScale(),
                      BasicStroke.CAP_BUTT,
                      BasicStroke.JOIN_MITER,
                      lineWeight * getScale(),
                      dash,
                      0.0f);
      g.setStroke(dashed2);
      g.setColor(c);
      g.drawRect((int) (rect.x * getScale()), (int) (rect.y * getScale()),
              (int) (rect.width * getScale()), (int) (rect.height * getScale()));
    } finally {
      g.setStroke(old);
      g.setColor(oldColor);
    }
  }

  public void paintRect(
          final float x, final float y,
          final float width, final float height,
          final Color topColour, final Color baseColour) {

    // A height of zero or less draws nothing. The gradient stays as g's paint until the next
    // setColor.
    if (height > 0
            && (visibleRect == null || visibleRect.intersects(new Rectangle((int) (x * getScale()),
                    (int) (y * getScale()), (int) (width * getScale()),
                    (int) (height * getScale()))))) {

      final float ix = x * getScale();
      final float iy = y * getScale();
      final float ih = height * getScale();

      g.setPaint(new GradientPaint(ix, iy, topColour,
              ix, iy + ih, baseColour));
      g.fill(new Rectangle2D.Float(ix, iy, width * getScale(), ih));
    }

  }

  public void setClip(final float x, final float y, final float width, final float height) {
    // All four values zero means restore the saved clip.
    if (x == 0 && y == 0 && width == 0 && height == 0) {
      setClip(null);
      return;
    }
    final Rectangle rect = new Rectangle((int) (x * getScale()), (int) (y * getScale()),
            (int) (width * getScale()), (int) (height * getScale()));
    setClip(rect);
  }

  public void setClip(final Shape s) {
    if (s == null) {
      if (clip != null) {
        g.setClip(clip);
      } else {
        g.setClip(null);
      }
      clip = null;
      return;
    }

    // Only one clip is remembered. A second setClip before a null reset overwrites it, and the
    // reset then returns to the clip left by the first call.
    clip = g.getClip();
    g.clip(s);
  }

  public void clearClip() {
    // This resets to the window rectangle rather than the saved clip. With visibleRect null, it
    // removes clipping.
    g.setClip(visibleRect);
    clip = null;
  }

  public void drawHighQualityImage(final Image img, final float x, final float y,
          final float width, final float height) {
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_RENDERING,
              RenderingHints.VALUE_RENDER_QUALITY);
      // 100 here is the same factor as scale.
      g.drawImage(img, (int) (x * 100), (int) (y * 100),
              (int) (width * 100), (int) (height * 100), null);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error drawing image.", e);
    } finally {
      // The hints go back to their defaults, not to their earlier values. The antialiasing
      // switched on by the constructor therefore becomes VALUE_ANTIALIAS_DEFAULT.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      g.setRenderingHint(RenderingHints.KEY_RENDERING,
              RenderingHints.VALUE_RENDER_DEFAULT);
    }
  }

  public void drawUnscaleImaged(final Image img, final float mmX, final float mmY,
          final float width, final float height) {
    int scaledWidth = (int) (width * 100);
    int scaledHeight = (int) (height * 100);

    if (img.getWidth(null) == scaledWidth && img.getHeight(null) == scaledHeight) {
      System.out.println("Drawing image at cached scale");
    } else {
      System.out.println("Drawing image with scaling: "
              + img.getWidth(null) + "x" + img.getHeight(null)
              + " to " + scaledWidth + "x" + scaledHeight);
    }
    g.drawImage(img, (int) (mmX * 100), (int) (mmY * 100), (int) (width * 100),
            (int) (height * 100), null);
  }

  public void drawImage(final Image img, final float mmX, final float mmY,
          final float mmWidth, final float mmHeight) {

    // With visibleRect null, the image goes through a space magnified by IMG_SCALE, with
    // coordinates also multiplied by IMG_SCALE. 10 × 10 = 100 = scale, so 5 mm lands at 500, as in
    // the windowed branch.
    if (visibleRect == null) {

      final AffineTransform orig = g.getTransform();
      try {
        final AffineTransform tnf = new AffineTransform();
        tnf.scale(IMG_SCALE, IMG_SCALE);
        g.transform(tnf);

        // A width or height of -1 means the image has not finished loading. The wait is at most 3
        // seconds, then whatever is available is drawn.
        if (img.getHeight(null) == -1 || img.getWidth(null) == -1) {
          //wait if image is not loaded (useful for printing)
          // Get a MediaTracker
          final MediaTracker tracker = new MediaTracker(new Canvas());
          // Add the image to the tracker
          tracker.addImage(img, 1);
          // Wait till the image is loaded
          try {
            tracker.waitForAll(3000);
          } catch (final InterruptedException e) {
            LOGGER.log(Level.WARNING, "Exception occurred while waiting for image to load.", e);
          }
        }

        //draw image
        final int imgX = (int) (mmX * IMG_SCALE);
        final int imgY = (int) (mmY * IMG_SCALE);
        final int imgWidth = (int) (mmWidth * IMG_SCALE);
        final int imgHeight = (int) (mmHeight * IMG_SCALE);

        g.drawImage(img, imgX, imgY, imgWidth, imgHeight, null);

      } finally {
        // The transform is restored even if drawing throws.
        g.setTransform(orig);
      }
    } else {
      final Rectangle scaledRect = new Rectangle((int) (mmX * getScale()), (int) (mmY * getScale()),
              (int) (mmWidth * getScale()), (int) (mmHeight * getScale()));
      if (visibleRect.intersects(scaledRect)) {
        g.drawImage(img, (int) (mmX * getScale()), (int) (mmY * getScale()), (int) (mmWidth * getScale()),
                (int) (mmHeight * getScale()), null);
      }
    }

  }

  public void translate(float x, float y) {
    // The offsets are truncated to whole scaled units.
    g.translate((int) (x * getScale()), (int) (y * getScale()));
  }

  void drawTextArea(final String string, final float x, final float y,
          final float width, final float height) {
    g.getFontMetrics().getStringBounds(string, g);

    new Rectangle2D.Float(
            x * getScale(), y * getScale(), width * getScale(), height * getScale());

    final JTextArea ta = new JTextArea(string);
    ta.setBounds((int) (x * getScale()), (int) (y * getScale()),
            (int) (width * getScale()), (int) (height * getScale()));

    ta.setVisible(true);
    ta.paint(g);
  }

  public Area pointsToArea(final float[] xPoints, final float[] yPoints, final int nPoints) {
    final int[] ixPoints = new int[nPoints];
    for (int i = 0; i < ixPoints.length; ++i) {
      ixPoints[i] = (int) (xPoints[i] * getScale());
    }

    final int[] iyPoints = new int[nPoints];
    for (int i = 0; i < iyPoints.length; ++i) {
      iyPoints[i] = (int) (yPoints[i] * getScale());
    }

    final Polygon polygon = new Polygon(ixPoints, iyPoints, nPoints);

    return new Area(polygon);
  }

  private boolean greyscale = false;

  public void setGreyscale(boolean greyscale) {
    this.greyscale = greyscale;
  }

  public Rectangle2D.Float drawStringWithinBox(String text, Rectangle2D.Float box, TextLayoutPreferences layout) {
    // Null text draws nothing and returns a zero-size box at the box origin. The cache records the
    // box centre before drawing.
    if (text == null) {
      return new Rectangle2D.Float(box.x, box.y, 0, 0);
    }
    final TextArtist ta = new TextArtist(g, getScale());
    if (stringCache != null) {
      stringCache.add(text, box.x + box.width / 2, box.y + box.height / 2);
    }
    return ta.drawText(text, box, layout);
  }

  public boolean willStringFitWithinBox(String text, Rectangle2D.Float box, TextLayoutPreferences layout) {
    // Null or empty text always fits.
    if (text == null || text.isEmpty()) {
      return true;
    }
    final SBTextMeasurer m = new SBTextMeasurer(g, getScale());
    final TextSettings settings = getTextSettings(layout);
    final DimensionF boxDimensions;
    final DimensionF dims;
    boxDimensions = new DimensionF(box.width, box.height);
    if (layout.getWrapText()) {
      final TextWrapper wrapper = new TextWrapper(m);
      final String[] lines = wrapper.wrapText(
              text,
              boxDimensions,
              settings);
      dims = m.calculateTextDimensions(lines, settings);
    } else {
      dims = m.calculateTextDimensions(text, settings);
    }
    return dims.fitsInside(boxDimensions);
  }

  /**
   * Measure some text using current graphics context and a supplied set of text
   * layout preferences.
   *
   * @param text
   * @param layout
   * @return
   */
  public DimensionF measureText(String[] text, TextLayoutPreferences layout) {
    final SBTextMeasurer m = new SBTextMeasurer(g, getScale());
    return m.calculateTextDimensions(text, getTextSettings(layout));
  }

  /**
   * Measure some text using current graphics context and a supplied set of text
   * layout preferences.
   *
   * @param text
   * @param layout
   * @return
   */
  public DimensionF measureText(String text, TextLayoutPreferences layout) {
    final SBTextMeasurer m = new SBTextMeasurer(g, getScale());
    return m.calculateTextDimensions(text, getTextSettings(layout));
  }

  /**
   * Calculate the height of one line of text at the same size as the supplied
   * text layout preferences.
   *
   * @param layout
   * @return
   */
  public float calculateLineHeight(TextLayoutPreferences layout) {
    final SBTextMeasurer m = new SBTextMeasurer(g, getScale());
    return m.calculateHorizontalLineHeight(getTextSettings(layout).getFont());
  }

  /**
   * Calculate the height of one line of text in the supplied font.
   *
   * @param font
   * @return
   */
  public float calculateLineHeight(SBFont font) {
    final SBTextMeasurer m = new SBTextMeasurer(g, getScale());
    return m.calculateHorizontalLineHeight(font);
  }

  /**
   * Wraps HORIZONTAL text to a width and returns an array of the individual
   * line strings.
   *
   * @param text
   * @param width
   * @param layout
   */
  public String[] wrapHorizontalText(String text, float width, TextLayoutPreferences layout) {
    if (layout.getTextDirection() != TextDirection.Horizontal) {
      throw new IllegalArgumentException("Layout must have horizontal text direction.");
    }
    final SBTextMeasurer m = new SBTextMeasurer(g, getScale());
    final TextWrapper tw = new TextWrapper(m);
    return tw.wrapText(text, new DimensionF(width, 0), getTextSettings(layout));
  }

  /**
   * Draw a rectangle in a certain color. Useful when drawing things multiple
   * times during render (like a border). You can calculate the
   * drawStringWithinBox return value, and place a background color behind the
   * text in a certain color when drawn.
   *
   * @param rect
   * @param c
   */
  public void drawRect(Rectangle2D.Float rect, Color c) {
    Color original = g.getColor();

    g.setColor(c);
    // There is no visibility test, and the colour goes to g directly, so greyscale mode does not
    // convert it.
    g.drawRect((int) (rect.x * 100),
            (int) (rect.y * 100),
            (int) (rect.width * 100),
            (int) (rect.height * 100));
    g.setColor(original);
  }

  private TextSettings getTextSettings(TextLayoutPreferences layout) {
    final TextSettings settings = layout.buildSettings();
    return settings;
  }

  public Rectangle2D.Float renderLinesWithinBox(String[] lines, Rectangle2D.Float box,
          TextSettings settings) {
    final TextRenderer renderer = new TextRenderer(g, getTextMeasurer(), getScale());
    Rectangle2D.Float drawnBox = renderer.drawString(
            lines,
            box,
            settings);
    // Every line is cached at the drawn box's origin.
    if (stringCache != null) {
      for (String line : lines) {
        stringCache.add(line, drawnBox.x, drawnBox.y);
      }
    }
    return drawnBox;
  }

  public Rectangle2D.Float renderLinesWithinBox(String line, Rectangle2D.Float box,
          TextSettings settings) {
    final TextRenderer renderer = new TextRenderer(g, getTextMeasurer(), getScale());
    Rectangle2D.Float drawnBox = renderer.drawString(
            line,
            box,
            settings);
    if (stringCache != null) {
      stringCache.add(line, drawnBox.x, drawnBox.y);
    }
    return drawnBox;
  }

  public Rectangle2D.Float calculateRenderArea(String line, Rectangle2D.Float box,
          TextSettings settings) {
    final TextRenderer renderer = new TextRenderer(g, getTextMeasurer(), getScale());
    return renderer.calculateDrawnArea(
            line,
            box,
            settings);
  }

  public Rectangle2D.Float calculateRenderArea(String[] line, Rectangle2D.Float box,
          TextSettings settings) {
    final TextRenderer renderer = new TextRenderer(g, getTextMeasurer(), getScale());
    return renderer.calculateDrawnArea(
            line,
            box,
            settings);
  }

  public ITextMeasurer getTextMeasurer() {
    return new SBTextMeasurer(g, getScale());
  }

  public void drawHorizontalLineLabel(
          final String labelText,
          HorizontalAlignment alignment,
          CorrLineStyle.LabelPosition position,
          double stroke,
          final Line2D.Float line,
          final Color background) {

    if (position == null) {
      position = CorrLineStyle.LabelPosition.ABOVE;
    }
    if (alignment == null) {
      alignment = HorizontalAlignment.Centre;
    }

    // The angle is taken from the mm coordinates, and scaling both axes equally leaves it
    // unchanged. lineLength and the string sizes are in scaled units.
    final double lineAngle = Math.atan2(line.y2 - line.y1, line.x2 - line.x1);
    final double lineLength = line.getP1().distance(line.getP2()) * getScale();
    final int stringWidth = g.getFontMetrics(g.getFont()).stringWidth(labelText);
    final int stringHeight = g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent();

    stroke *= getScale();

    final double distanceFromTheLine;

    // A negative distance puts the text above the line by a third of the glyph height plus the
    // stroke. Below clears the glyph height plus 30 percent. THROUGH and any other position drop
    // the baseline by half the glyph height.
    switch (position) {
      case ABOVE:
        distanceFromTheLine = (stringHeight / 3 + stroke) * -1;
        break;
      case BELOW:
        distanceFromTheLine = stringHeight * 1.3 + stroke;
        break;
      default:
        distanceFromTheLine = stringHeight / 2;
        break;
    }

    double distanceAlongTheLine = 0;
    final double fixedLeftRightPadding = stringHeight * .5;
    // angleShift = |tan(angle)| × (height + height / 3 + stroke) is extra end padding. Left adds
    // it when the angle is negative with the label above, or positive with it below. Right adds it
    // for the opposite pairs.
    final double angleShift = Math.abs(Math.tan(lineAngle)) * (stringHeight + (stringHeight / 3 + stroke));
    final double centerShift = (lineLength - stringWidth) * .5;

    switch (alignment) {
      case Left:
        // We need to take the angle into account
        if (lineAngle < 0 && position == CorrLineStyle.LabelPosition.ABOVE
                || lineAngle > 0 && position == CorrLineStyle.LabelPosition.BELOW) {
          distanceAlongTheLine = angleShift + fixedLeftRightPadding;
        } else {
          distanceAlongTheLine = fixedLeftRightPadding;
        }
        // Left never goes past the centred start, and Right never before it, so on a short line
        // both collapse to centred. For example, a 1000-unit line with 400-unit text has a centred
        // start of 300. A 200-unit high label aligned left starts 100 in.
        if (distanceAlongTheLine > centerShift) {
          distanceAlongTheLine = centerShift;
        }
        break;
      case Centre:
        distanceAlongTheLine = centerShift;
        break;
      case Right:
        // We need to take the angle into account
        if (lineAngle < 0 && position == CorrLineStyle.LabelPosition.BELOW
                || lineAngle > 0 && position == CorrLineStyle.LabelPosition.ABOVE) {
          distanceAlongTheLine = lineLength - angleShift - stringWidth - fixedLeftRightPadding;
        } else {
          distanceAlongTheLine = lineLength - stringWidth - fixedLeftRightPadding;
        }
        if (distanceAlongTheLine < centerShift) {
          distanceAlongTheLine = centerShift;
        }
        break;
      default:
        break;
    }

    // Main label drawing
    final AffineTransform transform = new AffineTransform();
    transform.setToTranslation(line.x1 * getScale(), line.y1 * getScale());
    transform.rotate(lineAngle);
    // The order is: translate to the line start, rotate onto the line, then offset along and
    // across it in the rotated frame.
    transform.translate(distanceAlongTheLine, distanceFromTheLine);

    final FontRenderContext frc = g.getFontRenderContext();
    final TextLayout tl = new TextLayout(labelText, g.getFont(), frc);
    final Shape outline = tl.getOutline(transform);

    if (position == CorrLineStyle.LabelPosition.THROUGH) {
      final Color c = g.getColor();
      g.setColor(background);
      // 50 units is 0.5 mm. The stroke stays changed afterwards.
      g.setStroke(new BasicStroke(50f,
              BasicStroke.CAP_BUTT,
              BasicStroke.JOIN_BEVEL));
      g.draw(outline);

      g.setColor(c);
    }
    g.fill(outline);

    if (stringCache != null) {
      stringCache.add(labelText, (float) (line.getX1() + (line.getX2() - line.getX1()) / 2d),
              (float) (line.getY1() + (line.getY2() - line.getY1()) / 2d));
    }
  }

  /**
   * Draws the line with a filled arrow head at its end point (x2, y2).
   */
  public void drawArrow(final Line2D.Float line) {

    Color c = g.getColor();

    // Calculate arrow
    double angle = 0.6981317007977318; // 40 degrees between the two barbs
    double arrowLength = 3d; // Length of the shortest section of the arrow

    //extra parameters to move the point back a slightly so it doesn't touch the graphic
    double pointFactor = 0.8; //start the shaft at 80% of the arrow length back from the tip

    double halfAngle = angle * .5;
    // This barb length gives each barb a projection of arrowLength on the shaft: 3 / cos(20
    // degrees), about 3.19 mm.
    double barbLength = arrowLength / Math.cos(halfAngle);

    // The angle is computed from absolute differences (0 to 90 degrees). The signs come back
    // through hozFactor and vertFactor.
    double dx = Math.abs(line.x2 - line.x1);
    double dy = Math.abs(line.y2 - line.y1);

    double lineAngle = Math.atan2(dy, dx);

    boolean topToBottom = line.y1 < line.y2;
    boolean leftToRight = line.x1 < line.x2;

    double hozFactor = 1f;
    double vertFactor = 1f;

    if (!topToBottom) {
      vertFactor = -1f;
    }
    if (!leftToRight) {
      hozFactor = -1f;
    }

    double startX = (line.x2 - hozFactor * Math.cos(lineAngle) * (arrowLength * pointFactor));
    double startY = (line.y2 - vertFactor * Math.sin(lineAngle) * (arrowLength * pointFactor));

    // Calculate first barb point
    double barbAngle1 = lineAngle + halfAngle;
    double b1x = line.x2 - hozFactor * Math.cos(barbAngle1) * barbLength;
    double b1y = line.y2 - vertFactor * Math.sin(barbAngle1) * barbLength;

    // Calculate second barb point
    double barbAngle2 = lineAngle - halfAngle;
    double b2x = line.x2 - hozFactor * Math.cos(barbAngle2) * barbLength;
    double b2y = line.y2 - vertFactor * Math.sin(barbAngle2) * barbLength;

    // The path runs: shaft point, first barb, tip, second barb, back to the shaft point, then to
    // the tail. It is outlined in the current colour and then filled white, which covers the inner
    // half of the outline stroke.
    Path2D.Float path = new Path2D.Float();
    path.moveTo(startX * getScale(), startY * getScale());
    path.lineTo(b1x * getScale(), b1y * getScale());
    path.lineTo(line.x2 * getScale(), line.y2 * getScale());
    path.lineTo(b2x * getScale(), b2y * getScale());
    path.lineTo(startX * getScale(), startY * getScale());
    path.lineTo(line.x1 * getScale(), line.y1 * getScale());

    g.draw(path);
    g.setColor(Color.WHITE);
    g.fill(path);
    g.setColor(c);
  }

  /**
   * Draws an arrow from the boundary of the box to the point supplied as a
   * target.
   */
  public void drawArrowFromBox(final Rectangle2D.Float box, final Point2D.Float target) {
    drawArrowBetweenBoxes(box, new Rectangle2D.Float(target.x, target.y, 0, 0));
  }

  /**
   * Draws an arrow connecting two boxes, from a corner of the annoBox to the
   * nearest part of the target.
   */
  public void drawArrowBetweenBoxes(final Rectangle2D.Float annoBox, final Rectangle2D.Float target) {
    //calculate line start point
    boolean connectFromLeft = annoBox.x + annoBox.width > target.x;
    // The start uses annoBox's left side when its right edge is past target.x, otherwise its right
    // side. It uses the top when its bottom edge is past target.y, otherwise the bottom.
    boolean connectFromTop = annoBox.y + annoBox.height > target.y;

    Point2D.Float from = new Point2D.Float(annoBox.x, annoBox.y);

    if (connectFromLeft && !connectFromTop) {
      from = new Point2D.Float(annoBox.x, annoBox.y + annoBox.height);
    } else if (!connectFromLeft && connectFromTop) {
      from = new Point2D.Float(annoBox.x + annoBox.width, annoBox.y);
    } else if (!connectFromLeft && !connectFromTop) {
      from = new Point2D.Float(annoBox.x + annoBox.width, annoBox.y + annoBox.height);
    }

    //calculate line end point (near anno text box)
    final Point2D.Float to = new Point2D.Float(target.x, target.y);

    // The end is annoBox's top-left corner clamped into the target in each axis.
    if (annoBox.x > target.x + target.width) {
      to.x = target.x + target.width;
    } else if (annoBox.x > target.x) {
      to.x = annoBox.x;
    }

    if (annoBox.y > target.y + target.height) {
      to.y = target.y + target.height;
    } else if (annoBox.y > target.y) {
      to.y = annoBox.y;
    }

    drawArrow(new Line2D.Float(from, to));
  }

  /**
   * Draws a circle at the specified location. A set colour is passed in to
   * avoid setting it on an Graphics object that may be shared, while retaining
   * the original colour after the method call.
   *
   * @param x
   * @param y
   * @param diameter
   * @param color
   */
  public void drawCircle(final float x, final float y, final float diameter, final Color color) {
    final Color old = g.getColor();
    g.setColor(color);
    drawCircle(x, y, diameter);
    g.setColor(old);
  }

  /**
   * Draws a circle at the specified location with the previously set Colour.
   *
   * @param x
   * @param y
   * @param diameter
   */
  public void drawCircle(final float x, final float y, final float diameter) {
    // (x, y) is the top-left of the bounding square, not the centre.
    int d = (int) (diameter * getScale());
    g.drawArc((int) (x * getScale()), (int) (y * getScale()), d, d, 0, 360);
  }

  /**
   * Returns the Graphics contained by this context.
   *
   * @return
   */
  public Graphics2D getGraphics() {
    return g;
  }

  /**
   * Takes the x and y coordinates and multiplies them by the scale and return
   * as integers.
   *
   * @param x
   * @param y
   * @param width
   * @param height
   * @return
   */
  public Rectangle scaleRectToInt(final float x, final float y, final float width, final float height) {
    return new Rectangle(
            (int) (x * getScale()),
            (int) (y * getScale()),
            (int) (width * getScale()),
            (int) (height * getScale()));
  }

  /**
   * Draw a compass direction arrow. The arrow point is at x and y relative to
   * the direction specified.
   *
   * @param x
   * @param y
   * @param direction
   * @param width
   */
  public void drawTriangle(float x, float y, CompassDirection direction, float width, Color c) {
    // The point is at (x, y), and the base sits √3/2 × width beyond it in +y before rotation, so
    // NORTH points toward -y. A width of 2 mm gives a height of 1.73 mm. g keeps colour c
    // afterwards.
    float triangleHeight = (float) (Math.sqrt(3) * width) / 2f;

    Path2D.Float path = new Path2D.Float();
    path.moveTo(0, 0); // Point at origin (start point)
    path.lineTo(-.5 * width * getScale(), triangleHeight * getScale()); // Left bottom corner
    path.lineTo(.5 * width * getScale(), triangleHeight * getScale()); // Right bottom corner
    path.closePath(); // Close the path (back to start point)

    // Translate to the specified location
    AffineTransform at = new AffineTransform();
    at.translate(x * getScale(), y * getScale());
    at.rotate(getRotationForDirection(direction));
    path.transform(at);

    // Set the color and fill the triangle
    g.setColor(c);
    g.fill(path);
  }

  private double getRotationForDirection(CompassDirection direction) {
    // Each step turns a further 45 degrees. Switching on a null direction throws
    // NullPointerException.
    switch (direction) {
      case NORTH:
        return 0;
      case NORTHEAST:
        return Math.PI / 4;
      case EAST:
        return Math.PI / 2;
      case SOUTHEAST:
        return 3 * Math.PI / 4;
      case SOUTH:
        return Math.PI;
      case SOUTHWEST:
        return 5 * Math.PI / 4;
      case WEST:
        return 3 * Math.PI / 2;
      case NORTHWEST:
        return 7 * Math.PI / 4;
    }
    return 0;
  }

  private void drawStringInternal(String string, float x, float y) {
    String s = string;
    // For PdfBox graphics, newlines become spaces. The cache records the baseline start in mm.
    if (g instanceof PdfBoxGraphics2D) {
      s = s.replace("\n", " ");
    }

    g.drawString(s, x, y);

    if (stringCache != null) {
      stringCache.add(s, (x / getScale()), (y / getScale()));
    }
  }
}
