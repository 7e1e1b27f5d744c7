package ixtenix.panel.spatial;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipFile;

import ixtenix.core.ChartManager;

import org.geotools.api.data.DataStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.wfs.WFSDataStore;
import org.jdom2.Element;

import util.SB;

/**
 * A named source of map shapes: a shapefile (FILE, its URL the shapefile's base name; the files are kept in the
 * database and copied to {@link ShapefileFileFinder#tempShapefile} by ShapeStoreService.initShapeStore) or a
 * WFS server (WFS, its URL the capabilities URL).
 */
public class SBShapeStore {

    public enum StoreType {
        FILE, WFS
    }

    private final int shapeStoreID;
    private final StoreType storeType;
    private String name;
    private final String url;
    private boolean longitudeFirst;
    private File zipFile;
    private SBShapeStore link;

    private SBShapeStore(int shapeStoreID, StoreType storeType, String name, String url, boolean longitudeFirst) {
        this.shapeStoreID = shapeStoreID;
        this.storeType = storeType;
        this.name = name;
        this.url = url;
        this.longitudeFirst = longitudeFirst;
    }

    /** An unstored copy (ID 0) of the store, with its zip file. */
    public SBShapeStore(SBShapeStore other) {
        this(0, other.storeType, other.name, other.url, other.longitudeFirst);
        this.zipFile = other.zipFile;
    }

    /** A store not yet stored (ID 0). */
    public static SBShapeStore createShapeStore(StoreType type, String name, String url, boolean longitudeFirst) {
        return new SBShapeStore(0, type, name, url, longitudeFirst);
    }

    public static SBShapeStore createShapeStore(int shapeStoreID, StoreType type, String name, String url,
            boolean longitudeFirst) {
        return new SBShapeStore(shapeStoreID, type, name, url, longitudeFirst);
    }

    public int getShapeStoreID() {
        return shapeStoreID;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLongitudeFirst() {
        return longitudeFirst;
    }

    public void setLongitudeFirst(boolean longitudeFirst) {
        this.longitudeFirst = longitudeFirst;
    }

    /** The zip file an imported store's shapefile comes from, or null. */
    public File getZipFile() {
        return zipFile;
    }

    /** The database store this workspace store is copied to or from. */
    public SBShapeStore getLink() {
        return link;
    }

    public void setLink(SBShapeStore link) {
        this.link = link;
    }

    /** Opens the shapefile of a FILE store (after initShapeStore) or the server of a WFS store. */
    public DataStore openDataStore() throws IOException, ShapeDataStoreException {
        if (storeType == StoreType.WFS) {
            return new WFSDataStore(new URL(url));
        }
        File shp = ShapefileFileFinder.tempShapefile(url);
        if (!shp.exists()) {
            throw new ShapeDataStoreException("Shapefile of shape store '" + name + "' not found: " + shp);
        }
        return new ShapefileDataStore(shp.toURI().toURL());
    }

    public void writeXML(BufferedWriter out, int indent) throws IOException {
        out.write(SB.getXMLIndent(indent) + "<SBShapeStore Type=\"" + storeType.name() + "\" Name=\""
                + SB.getXMLstring(name) + "\" Url=\"" + SB.getXMLstring(url) + "\" LongitudeFirst=\"" + longitudeFirst + "\"/>\n");
    }

    /**
     * Reads a store from a &lt;ShapeStore ShapeStoreID=".."&gt; element holding what writeXML wrote. zip (may be
     * null) is the imported file that holds the shapefile.
     */
    public static SBShapeStore parseXML(ChartManager cm, Element shapeStoreElement, ZipFile zip) {
        Element e = shapeStoreElement.getChild("SBShapeStore");
        SBShapeStore ss = new SBShapeStore(Integer.parseInt(shapeStoreElement.getAttributeValue("ShapeStoreID")),
                StoreType.valueOf(e.getAttributeValue("Type")), e.getAttributeValue("Name"), e.getAttributeValue("Url"),
                Boolean.parseBoolean(e.getAttributeValue("LongitudeFirst")));
        if (zip != null && ss.storeType == StoreType.FILE) {
            ss.zipFile = new File(zip.getName());
        }
        return ss;
    }

    @Override
    public String toString() {
        return name;
    }
}
