package ixtenix.util;

import com.stratadata.model3.image.ImageLoader;
import com.stratadata.model3.image.ImageRecordService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**A taxon occurrence image drawn beside a sample: the first image of its
 * image set, loaded when first needed (its height, for placing, or its
 * picture), placed at a depth (original top) and moved down (moved top) to
 * avoid overlaps. Sizes in mm.*/
public class ChartImage {

    private static final Logger LOGGER = Logger.getLogger(ChartImage.class.getName());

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
    private BufferedImage image;
    private Image reduced;

    public ChartImage(int imageSetID, float yPos, float width, ImageRecordService records, ImageLoader loader) {
        this.imageSetID = imageSetID;
        this.origTop = yPos;
        this.movedTop = yPos;
        this.width = width;
        this.records = records;
        this.loader = loader;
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

    /**@return the height in mm at the panel's width (loading the image on first use).*/
    public float getHeight() {
        Image img = load();
        return width * img.getHeight(null) / img.getWidth(null);
    }

    /**@return the image (loaded on first use): the full one if hiRes, else a
     * copy reduced to REDUCED_WIDTH pixels wide at most; a grey placeholder if
     * the set has no readable image.*/
    public Image getImage(boolean hiRes) {
        BufferedImage img = load();
        if (hiRes || img.getWidth() <= REDUCED_WIDTH) {
            return img;
        }
        if (reduced == null) {
            reduced = img.getScaledInstance(REDUCED_WIDTH, REDUCED_WIDTH * img.getHeight() / img.getWidth(), Image.SCALE_SMOOTH);
        }
        return reduced;
    }

    private static final int REDUCED_WIDTH = 400;

    /**Loads the first image of the set and tells the observer.*/
    private synchronized BufferedImage load() {
        if (image == null) {
            List<ImageRecordService.ImageRecord> recs = records.getImageRecords(imageSetID);
            try {
                image = recs.isEmpty() ? null : loader.load(recs.get(0));
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read image of set " + imageSetID, e);
            }
            if (image == null) {
                image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(0, 0, 4, 3);
                g.dispose();
            }
            if (observer != null) {
                observer.imageLoaded();
            }
        }
        return image;
    }
}
