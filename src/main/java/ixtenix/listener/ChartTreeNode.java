package ixtenix.listener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.SBException;

/**Merges the paths of pending events into a tree, so each node is updated once.*/
public class ChartTreeNode {

    private final ChartNode node;
    private final List<ChartTreeNode> children = new ArrayList<>();
    private Object arg;

    public ChartTreeNode(ChartNode node) {
        this.node = node;
    }

    public ChartNode getNode() {
        return node;
    }

    public List<ChartTreeNode> getChildren() {
        return children;
    }

    public void addChild(ChartTreeNode child) {
        children.add(child);
    }

    public void clearChildren() {
        children.clear();
    }

    public Object getArg() {
        return arg;
    }

    public void setArg(Object arg) {
        this.arg = arg;
    }

    /**Prepares this node, then sets its data if it is a leaf, else updates its children.*/
    public void prepareAndUpdate(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        if (node != null) {
            node.prepareData(update);
        }
        if (children.isEmpty()) {
            if (node != null) {
                node.setData(e, update);
            }
        } else {
            for (ChartTreeNode child : children) {
                child.prepareAndUpdate(ChartEvent.createDataChangeChartEvent(child.node, child.arg), update);
            }
        }
    }
}
