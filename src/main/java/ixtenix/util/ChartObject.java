package ixtenix.util;

import model3.Sample;
import model3.WellEvent;

import util.SBException;

/**An object drawn at a y position (mm) in a panel, with the name it is
 * labelled with and the depth it is correlated at.*/
public class ChartObject<T> {

    private final T o;
    private float yPos;
    private String plotName;
    private double corrDepth;

    public ChartObject(T o, float yPos) {
        this.o = o;
        this.yPos = yPos;
    }

    public T getO() {
        return o;
    }

    public float getyPos() {
        return yPos;
    }

    public String getPlotName() {
        return plotName;
    }

    public void setPlotName(String plotName) {
        this.plotName = plotName;
    }

    public double getCorrDepth() {
        return corrDepth;
    }

    public void setCorrDepth(double corrDepth) {
        this.corrDepth = corrDepth;
    }

    /**@return the sample of the object (a well event or a sample).
     * @throws SBException if the object has no sample*/
    public Sample getSample() throws SBException {
        if (o instanceof WellEvent e) {
            return e.getSample();
        }
        if (o instanceof Sample s) {
            return s;
        }
        throw new SBException("No sample for " + o);
    }

    @Override
    public String toString() {
        return plotName != null ? plotName : String.valueOf(o);
    }
}
