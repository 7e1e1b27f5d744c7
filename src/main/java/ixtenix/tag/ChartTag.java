package ixtenix.tag;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.regex.Pattern;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.core.Chart;
import ixtenix.data.ScaleConverter;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartPropertyChangedNotification;

/**An annotation on a chart: a text box (mm, chart coordinates) with an
 * optional arrow to a target point, anchored to a block so it follows the
 * block's depths. Order 0 is in front. Persisted by {@link #getProperties()}:
 * X|Y|WIDTH|HEIGHT|TEXT|TARGET_X|TARGET_Y|ORDER|DEPTH|TARGET_DEPTH.*/
public class ChartTag {

    public float x;
    public float y;
    public float width = 40;
    public float height = 10;
    public String text = "";
    private Point2D.Float target;
    private int order;
    private boolean selected;
    private ChartBlockBase anchorBlock;
    /**Scale values (depth, age...) of the box top and of the target in the
     * anchor block (in a map block: offsets from its top), or null.*/
    private Float depth;
    private Float targetDepth;

    public ChartTag(float x, float y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public ChartTag(String props) {
        String[] s = props.split("\\|", -1);
        x = Float.parseFloat(s[0]);
        y = Float.parseFloat(s[1]);
        width = Float.parseFloat(s[2]);
        height = Float.parseFloat(s[3]);
        text = Pattern.compile("\\\\([\\\\p])").matcher(s[4]).replaceAll(m -> m.group(1).equals("p") ? "|" : "\\\\");
        if (!s[5].isEmpty()) {
            target = new Point2D.Float(Float.parseFloat(s[5]), Float.parseFloat(s[6]));
        }
        order = Integer.parseInt(s[7]);
        depth = s[8].isEmpty() ? null : Float.valueOf(s[8]);
        targetDepth = s[9].isEmpty() ? null : Float.valueOf(s[9]);
    }

    public String getProperties() {
        return x + "|" + y + "|" + width + "|" + height + "|" + text.replace("\\", "\\\\").replace("|", "\\p") + "|"
            + (target != null ? target.x + "|" + target.y : "|") + "|" + order + "|"
            + (depth != null ? depth : "") + "|" + (targetDepth != null ? targetDepth : "");
    }

    public Rectangle2D.Float getBox() {
        return new Rectangle2D.Float(x, y, width, height);
    }

    public boolean contains(Point2D p) {
        return getBox().contains(p);
    }

    public Point2D.Float getPosition() {
        return new Point2D.Float(x, y);
    }

    public boolean hasTargetSet() {
        return target != null;
    }

    /**@return the arrow target (the object itself, moved with the tag), or null.*/
    public Point2D.Float getTarget() {
        return target;
    }

    public void setTarget(Point2D.Float target) {
        this.target = target;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ChartBlockBase getAnchorBlock() {
        return anchorBlock;
    }

    public void setAnchorBlock(ChartBlockBase anchorBlock) {
        this.anchorBlock = anchorBlock;
    }

    /**@return the data-area top of the anchor block at its top left corner p.*/
    private float dataTop(Chart chart, Point2D.Float p) {
        return p.y + anchorBlock.getHeaderHeight(chart.getProperties());
    }

    /**Places the tag (and target) at their depths in the anchor block, whose
     * top left is at p; in a map block (no depths) at their recorded
     * vertical offsets from its corner.*/
    public void updateYPosFromDepth(Chart chart, Point2D.Float p) {
        if (anchorBlock instanceof ChartBlock cb) {
            if (depth != null) {
                y = dataTop(chart, p) + cb.getProp().scaleDepth(depth);
            }
            if (target != null && targetDepth != null) {
                target.y = dataTop(chart, p) + cb.getProp().scaleDepth(targetDepth);
            }
        } else if (anchorBlock != null) {
            if (depth != null) {
                y = p.y + depth;
            }
            if (target != null && targetDepth != null) {
                target.y = p.y + targetDepth;
            }
        }
    }

    /**Records the depths of the tag (and target) in the anchor block, whose
     * top left is at p; in a map block their vertical offsets from its corner.*/
    public void updateDepthFromYPos(Chart chart, Point2D.Float p) {
        if (anchorBlock instanceof ChartBlock cb) {
            depth = cb.getProp().getDepth(y - dataTop(chart, p));
            targetDepth = target != null ? cb.getProp().getDepth(target.y - dataTop(chart, p)) : null;
        } else if (anchorBlock != null) {
            depth = y - p.y;
            targetDepth = target != null ? target.y - p.y : null;
        }
    }

    /**Converts the recorded depths to the anchor block's new scale type
     * (through measured depth) when e says its properties changed it.*/
    public void updateDepthIfScaleTypeChanged(Chart chart, ChartEvent e) {
        if (e.getSource() == anchorBlock && anchorBlock instanceof ChartBlock cb
            && e.getArg() instanceof ChartPropertyChangedNotification n && n.oldScaleType() != null
            && n.oldScaleType() != n.newScaleType()) {
            ScaleConverter sc = cb.getScaleConverter(cb.getWell());
            depth = convert(depth, n.oldScaleType(), sc);
            targetDepth = convert(targetDepth, n.oldScaleType(), sc);
        }
    }

    private static Float convert(Float value, BlockProperties.ScaleType from, ScaleConverter sc) {
        return value == null ? null
            : sc.toMeasuredDepth(value, from).map(md -> (float) sc.convertMeasuredDepth(md)).orElse(value);
    }
}
