package ixtenix.util;

import com.stratadata.model3.image.ImageLoader;
import com.stratadata.model3.image.ImageRecordService;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**A taxon occurrence image drawn beside a sample: loaded in the background
 * from its image set, placed at a depth (original top) and moved down
 * (moved top) to avoid overlaps. Sizes in mm; the height is negative while loading.*/
public class ChartImage {

    /**Told as images load, to re-place them once all have.*/
    public interface ChartImageObserver extends ImageObserver {

        void imageLoaded();

        void setTotalImages(int total);
    }

    private final int imageSetID;
    private final float width;
    private final ImageRecordService records;
    private final ImageLoader loader;
    private float origTop;
    private float movedTop;
    private double depth;
    private Object object;
    private ChartImageObserver observer;
    private Image image;

    public ChartImage(int imageSetID, float yPos, float width, ImageRecordService records, ImageLoader loader) {
        this.imageSetID = imageSetID;
        this.origTop = yPos;
        this.movedTop = yPos;
        this.width = width;
        this.records = records;
        this.loader = loader;
    }

    public int getImageSetID() {
        return imageSetID;
    }

    public float getOrigTop() {
        return origTop;
    }

    public void setOrigTop(float origTop) {
        this.origTop = origTop;
    }

    public float getMovedTop() {
        return movedTop;
    }

    public void setMovedTop(float movedTop) {
        this.movedTop = movedTop;
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setObserver(ChartImageObserver observer) {
        this.observer = observer;
    }

    public float getWidth() {
        return width;
    }

    /**@return the height in mm at the panel's width, or -1 while the image loads.*/
    public float getHeight() {
        if (image == null || image.getWidth(null) <= 0) {
            return -1;
        }
        return width * image.getHeight(null) / image.getWidth(null);
    }

    /**@return the image (starting its load on first use), or null while loading.*/
    public Image getImage(boolean hiRes) {
        // TODO fill: load the first record of the image set (records.getImageRecords(imageSetID),
        // loader.load) in the background, a reduced copy unless hiRes; tell the observer when loaded
        return image;
    }
}
