package ixtenix.listener;

/**Receives the events a ChartNode fires when it has changed.*/
public interface ChartNodeListener {

    void onChartEvent(ChartEvent e);
}
