/*
 * Keeps the workspace's shape stores in memory in a map sorted by ID, giving each new store an ID
 * one above the highest in use. Storing a FILE store first copies its shapefile's files into the
 * temporary directory derived from its URL; initShapeStore does the same later, on demand, for
 * imported stores whose files are not there yet. Lookups of unknown IDs throw
 * ShapeStoreNotFoundException, and deleting only removes the map entry, leaving any copied files
 * in place.
 */
package ixtenix.panel.spatial;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ixtenix.panel.spatial.SBShapeStore.StoreType;

/**
 * The workspace's shape stores, kept in memory. The shapefiles of FILE stores live in the temporary directory
 * (see {@link ShapefileFileFinder#tempShapefile}), copied there from a file, or from the zip file of an import.
 */
public class ShapeStoreServiceWs implements ShapeStoreService {

    /**
     * Sorting by ID lets lastKey give the highest ID when a new one is assigned.
     */
    private final TreeMap<Integer, SBShapeStore> stores = new TreeMap<>();

    @Override
    public SBShapeStore getShapeStore(int shapeStoreID) {
        SBShapeStore ss = stores.get(shapeStoreID);
        if (ss == null) {
            throw new ShapeStoreNotFoundException(shapeStoreID);
        }
        return ss;
    }

    @Override
    public void putShapeStore(SBShapeStore shapeStore) {
        // Replaces any store already held under the same ID, including ID 0.
        stores.put(shapeStore.getShapeStoreID(), shapeStore);
    }

    /** For a FILE store whose shapefile is not in the temporary directory yet, extracts it from the store's zip file. */
    @Override
    public void initShapeStore(SBShapeStore shapeStore) {
        // Acts only for FILE stores that have a zip file and whose shapefile is not yet in the
        // temporary directory; WFS stores and stores already extracted are left alone.
        if (shapeStore.getStoreType() == StoreType.FILE && shapeStore.getZipFile() != null
                && !ShapefileFileFinder.tempShapefile(shapeStore.getUrl()).exists()) {
            copyFiles(shapeStore, shapeStore.getUrl());
        }
    }

    @Override
    public SBShapeStore storeShapeStore(SBShapeStore shapeStore) {
        // Only unstored stores, with ID 0 or below, are accepted.
        if (shapeStore.getShapeStoreID() > 0) {
            throw new IllegalArgumentException("Wrong method for storing SBShapeStore");
        }
        String url = shapeStore.getUrl();
        if (shapeStore.getStoreType() == StoreType.FILE) {
            if (shapeStore.getZipFile() == null) {
                // For a store without a zip file, the URL is a path, and the stored URL becomes
                // the base name of the first file found, e.g. roads.dbf gives roads. At least one
                // file must be found.
                String first = new ShapefileFileFinder().findShapefileFiles(url).get(0).getName();
                url = first.substring(0, first.lastIndexOf('.'));
            }
            // The target directory comes from the new url, while copyFiles reads the source files
            // using the store's original URL.
            copyFiles(shapeStore, url);
        }
        // For example, keys {1, 4} give 5, and the lower bound of 1 turns a lone key 0, put there
        // by putShapeStore, into ID 1.
        int id = stores.isEmpty() ? 1 : Math.max(1, stores.lastKey() + 1);
        // A new object is stored and returned; the argument keeps ID 0.
        SBShapeStore ss = SBShapeStore.createShapeStore(id, shapeStore.getStoreType(), shapeStore.getName(), url,
                shapeStore.isLongitudeFirst());
        stores.put(id, ss);
        return ss;
    }

    @Override
    public SBShapeStore updateShapeStore(SBShapeStore shapeStore, SBShapeStore newValues) {
        if (shapeStore.getShapeStoreID() <= 0) {
            throw new IllegalArgumentException("Cannot update unstored shapeStore");
        }
        shapeStore.setName(newValues.getName());
        shapeStore.setLongitudeFirst(newValues.isLongitudeFirst());
        return shapeStore;
    }

    @Override
    public void deleteShapeStore(SBShapeStore shapeStore) {
        // Removing an ID that is not held does nothing, and the shapefile copies stay in the
        // temporary directory.
        stores.remove(shapeStore.getShapeStoreID());
    }

    @Override
    public List<SBShapeStore> getAllShapeStores() {
        // Returns a copy in ID order, so changing the returned list does not change the stores.
        return new ArrayList<>(stores.values());
    }

    /** Copies the store's shapefile (from its zip file, else from the path in its URL) to the temporary directory for url. */
    private static void copyFiles(SBShapeStore shapeStore, String url) {
        // The target is the directory that holds the temporary shapefile for this url.
        File dir = ShapefileFileFinder.tempShapefile(url).getParentFile();
        ShapefileFileFinder finder = new ShapefileFileFinder();
        try {
            Files.createDirectories(dir.toPath());
            if (shapeStore.getZipFile() != null) {
                try (ZipFile zip = new ZipFile(shapeStore.getZipFile())) {
                    // Only the last path component of each entry name is kept, so folders inside
                    // the zip are flattened into the one directory.
                    for (ZipEntry entry : finder.findShapefileZipEntries(shapeStore.getUrl(), zip)) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, new File(dir, new File(entry.getName()).getName()).toPath(),
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } else {
                for (File f : finder.findShapefileFiles(shapeStore.getUrl())) {
                    File target = new File(dir, f.getName());
                    // Skips copying a file onto itself when the source already lies in the
                    // temporary directory.
                    if (!target.getCanonicalFile().equals(f.getCanonicalFile())) {
                        Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException ioe) {
            // IOExceptions are rethrown as the unchecked SBShapeFileException, with a message
            // naming the target directory.
            throw new SBShapeFileException("Error copying shapefile to " + dir, ioe);
        }
    }
}
