package com.stratadata.model3.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Reads the picture of an image record. */
public class ImageLoader {

    /** The image of a record (its file name as a path); null if there is no such file or it is not an image. */
    public BufferedImage load(ImageRecordService.ImageRecord record) throws IOException {
        File f = record.fileName() != null ? new File(record.fileName()) : null;
        return f != null && f.isFile() ? ImageIO.read(f) : null;
    }
}
