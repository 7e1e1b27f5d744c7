package com.stratadata.model3.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Reads the picture of an image record. */
public class ImageLoader {

    /** The image of a record (its file name as a path); null if the file cannot be read as an image. */
    public BufferedImage load(ImageRecordService.ImageRecord record) throws IOException {
        File f = new File(record.fileName());
        return f.isFile() ? ImageIO.read(f) : null;
    }
}
