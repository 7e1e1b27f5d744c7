package ixtenix.listener;

import java.util.Iterator;
import java.util.LinkedList;

/**A change in a chart node. The path runs from the top node (the chart's
 * block or correlation) down to the node that changed, which sets its data;
 * the source is the top node.*/
public class ChartEvent {

    /**In rising precedence: SOFT needs a repaint, PROPERTY a re-layout,
     * DATA a reload of the node's data.*/
    public enum Type { SOFT, PROPERTY, DATA }

    private final Type type;
    private final Object source;
    private final Object arg;
    private final boolean urgent;
    private final LinkedList<ChartNode> path = new LinkedList<>();

    public ChartEvent(Type type, Object source, Object arg, boolean urgent) {
        this.type = type;
        this.source = source;
        this.arg = arg;
        this.urgent = urgent;
        if (source instanceof ChartNode node) {
            path.add(node);
        }
    }

    public static ChartEvent createDataChangeChartEvent(Object source, Object arg) {
        return new ChartEvent(Type.DATA, source, arg, false);
    }

    /**@return a copy of this event with node put at the top of its path, as its source.*/
    public ChartEvent prepend(ChartNode node) {
        ChartEvent e = new ChartEvent(type, node, arg, urgent);
        e.path.clear();
        e.path.addAll(path);
        e.path.addFirst(node);
        return e;
    }

    public Type getType() {
        return type;
    }

    public Object getSource() {
        return source;
    }

    public Object getArg() {
        return arg;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public Iterator<ChartNode> getPathIterator() {
        return path.iterator();
    }

    @Override
    public String toString() {
        return type + " " + source + " " + arg;
    }
}
