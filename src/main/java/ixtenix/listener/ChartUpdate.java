package ixtenix.listener;

import ixtenix.core.ChartProperties;

/**Passed down an event path: the chart properties, and the data sections
 * that the block sets for its panels.*/
public class ChartUpdate {

    private final ChartProperties chartProperties;
    private double[][] dataSections;

    public ChartUpdate(ChartProperties chartProperties) {
        this.chartProperties = chartProperties;
    }

    public ChartProperties getChartProperties() {
        return chartProperties;
    }

    public double[][] getDataSections() {
        return dataSections;
    }

    public void setDataSections(double[][] dataSections) {
        this.dataSections = dataSections;
    }
}
