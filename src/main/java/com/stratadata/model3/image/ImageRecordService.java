package com.stratadata.model3.image;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import model3.SBdb;
import model3.exception.SuppressedSQLException;

/** The image records of image sets (table IMAGE_RECORD imageset_id, image_no, filename, caption). */
public class ImageRecordService {

    /** One image of a set: the file name (a path the ImageLoader reads). */
    public record ImageRecord(String fileName) {
    }

    private final SBdb db;

    public ImageRecordService(SBdb db) {
        this.db = db;
    }

    /** The images of a set in image_no order; empty if none (or in a workspace, which holds no images). */
    public List<ImageRecord> getImageRecords(int imageSetID) {
        List<ImageRecord> l = new ArrayList<>();
        if (db.isConnected() && imageSetID > 0) {
            try (PreparedStatement ps = db.getDatabase().prepareStatement(
                    db.modQuery("SELECT filename FROM IMAGE_RECORD WHERE imageset_id=? ORDER BY image_no"))) {
                ps.setInt(1, imageSetID);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    l.add(new ImageRecord(rs.getString(1)));
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return l;
    }
}
