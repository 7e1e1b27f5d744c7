package com.stratadata.model3.image;

import java.util.List;
import model3.SBdb;

/** The image records of image sets (table IMAGE_RECORD imageset_id, image_no, filename, caption). */
public class ImageRecordService {

    /** One image of a set: file name (path or URL the ImageLoader reads) and caption. */
    public record ImageRecord(int imageSetID, int imageNo, String fileName, String caption) {
    }

    private final SBdb db;

    public ImageRecordService(SBdb db) {
        this.db = db;
    }

    /** The images of a set in image_no order; empty if none (or in a workspace, which holds no images). */
    public List<ImageRecord> getImageRecords(int imageSetID) {
        // TODO fill: connected: SELECT image_no,filename,caption FROM IMAGE_RECORD WHERE imageset_id=? ORDER BY image_no
        return List.of();
    }
}
