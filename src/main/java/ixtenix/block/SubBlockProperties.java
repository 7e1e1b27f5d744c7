package ixtenix.block;

/**One monotonic section of a well block whose TVD or age reverses: the
 * measured-depth range it shows, whether it runs downwards (normal), and
 * the height it is drawn with.*/
public class SubBlockProperties extends BlockProperties {

    public final boolean normal;

    public SubBlockProperties(float min, float max, boolean normal) {
        super(ScaleType.MD);
        this.min = min;
        this.max = max;
        this.normal = normal;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    public boolean getNormal() {
        return normal;
    }
}
