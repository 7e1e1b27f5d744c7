package model3;

/** An interval of a well's interpreted lithology log (table LITHINT), depths in metres. */
public abstract class LithBase {

    protected final double top;
    protected final double base;

    protected LithBase(double top, double base) {
        this.top = top;
        this.base = base;
    }

    public double getTopDepth() {
        return top;
    }

    public double getBaseDepth() {
        return base;
    }
}
