package ixtenix.panel.spatial;

import java.util.List;

import com.stratadata.util.delete.RelatedRecordException;

/** Keeps the shape stores: in the database (ShapeStoreServiceImpl) or in the workspace (ShapeStoreServiceWs). */
public interface ShapeStoreService {

    SBShapeStore getShapeStore(int shapeStoreID);

    /** Adds the store to the known ones without storing it. */
    void putShapeStore(SBShapeStore shapeStore);

    /** Puts the files of a FILE store in ${java.io.tmpdir}/sbugs_shapefiles/URL/, where it is opened. */
    void initShapeStore(SBShapeStore shapeStore);

    /** Stores a new store (ID ≤ 0) with its files; returns the stored copy, which has the new ID. */
    SBShapeStore storeShapeStore(SBShapeStore shapeStore);

    /** Sets the name and longitude-first flag of a stored store from newValues. */
    SBShapeStore updateShapeStore(SBShapeStore shapeStore, SBShapeStore newValues);

    void deleteShapeStore(SBShapeStore shapeStore) throws RelatedRecordException;

    List<SBShapeStore> getAllShapeStores();
}
