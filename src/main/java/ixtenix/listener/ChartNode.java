package ixtenix.listener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.SBException;

/**A node of the chart tree (block, panel, correlation). Changes are
 * collected with the set*Changed methods and fired to the listeners
 * (the parent node or the chart) by notifyListeners.*/
public abstract class ChartNode {

    private final List<ChartNodeListener> listeners = new CopyOnWriteArrayList<>();
    private ChartEvent.Type pending;
    private Object pendingArg;
    private boolean expectingUrgentChange;

    public void registerListener(ChartNodeListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void deleteListener(ChartNodeListener l) {
        listeners.remove(l);
    }

    public void deleteListeners() {
        listeners.clear();
    }

    public void setSoftChanged() {
        setChanged(ChartEvent.Type.SOFT, null);
    }

    public void setPropertyChanged() {
        setChanged(ChartEvent.Type.PROPERTY, null);
    }

    public void setPropertyChanged(Object arg) {
        setChanged(ChartEvent.Type.PROPERTY, arg);
    }

    public void setDataChanged() {
        setChanged(ChartEvent.Type.DATA, null);
    }

    public void setDataChanged(Object arg) {
        setChanged(ChartEvent.Type.DATA, arg);
    }

    /**The next data change is fired as urgent: set at once, not batched.*/
    public void setExpectingUrgentChange() {
        expectingUrgentChange = true;
    }

    private synchronized void setChanged(ChartEvent.Type type, Object arg) {
        if (pending == null || type.compareTo(pending) >= 0) {
            pending = type;
            pendingArg = arg;
        }
    }

    /**Fires the collected change, if any, to the listeners.*/
    public void notifyListeners() {
        ChartEvent e;
        synchronized (this) {
            if (pending == null) {
                return;
            }
            e = new ChartEvent(pending, this, pendingArg,
                expectingUrgentChange && pending == ChartEvent.Type.DATA);
            pending = null;
            pendingArg = null;
            expectingUrgentChange = false;
        }
        fireChartEvent(e);
    }

    protected void fireChartEvent(ChartEvent e) {
        for (ChartNodeListener l : listeners) {
            l.onChartEvent(e);
        }
    }

    /**Called on every node of an event path before the last one sets its data.*/
    public abstract void prepareData(ChartUpdate update);

    /**Reloads the data of this node.*/
    public abstract void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException;
}
