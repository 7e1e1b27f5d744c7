/*
 * Keeps shape store records in one database table and, for the FILE store type, the store's
 * component files as blobs in a second table, both keyed by the store's ID. A per-instance map
 * caches SBShapeStore objects by ID: lookups and the full listing fill it from the database,
 * storing adds the new record, and deleting evicts it. initShapeStore copies a FILE store's blobs
 * back into a directory under the system temp folder named after the store's URL. Writes commit
 * through the connection provider and roll back on SQL errors.
 */
package ixtenix.panel.spatial;

import com.stratadata.util.delete.RelatedRecordException;
import com.stratadata.util.delete.RelatedRecordInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ixtenix.panel.spatial.SBShapeStore.StoreType;
import model3.ConnectionProvider;
import model3.exception.SuppressedSQLException;

/**
 * 
 * Store in the database.
 *
 */
public class ShapeStoreServiceImpl implements ShapeStoreService {
  
  /**
   * Main table: one row per store with TYPE, NAME, URL and LONGFIRST.
   */
  private static final String TABLE_NAME = "SHAPESTORE";
  /**
   * Files table: any number of rows per store, matched by SHAPESTORE_ID, each holding one FILENAME
   * and its bytes in SHAPE_DATA.
   */
  private static final String TABLE_NAME_FILES = "SHAPESTORE_DATA";
  
  private static final Logger LOGGER = Logger.getLogger(ShapeStoreServiceImpl.class.getName());

  private final ConnectionProvider connectionProvider;
  /**
   * Maps store ID to the instance handed to callers; putShapeStore can replace entries without
   * touching the database.
   */
  private final Map<Integer, SBShapeStore> cache;
  /**
   * Set once getAllShapeStores has read the whole main table; after that the listing comes from
   * the cache alone, which storeShapeStore and deleteShapeStore keep current for this instance's
   * own changes.
   */
  private boolean allLoaded;
  
  public ShapeStoreServiceImpl(ConnectionProvider connectionProvider) {
    this.connectionProvider = connectionProvider;
    this.cache = new HashMap<Integer, SBShapeStore>();
    this.allLoaded = false;
  }
  
  @Override
  public SBShapeStore getShapeStore(int shapeStoreID) {
    // On a miss the row is loaded and cached; an unknown ID throws from loadShapeStore, so nothing
    // is put.
    SBShapeStore shapeStore = cache.get(shapeStoreID);
    if (shapeStore == null) {
      shapeStore = loadShapeStore(shapeStoreID);
      cache.put(shapeStoreID, shapeStore);
    }
    return shapeStore;
  }
  
  @Override
  public void putShapeStore(SBShapeStore shapeStore) {
    // Cache only: nothing is written to the database.
    cache.put(shapeStore.getShapeStoreID(), shapeStore);
  }
  
  /**
   * TYPE must hold the exact name of a StoreType constant, or valueOf throws
   * IllegalArgumentException; SQL errors are wrapped unchecked.
   */
  private SBShapeStore loadShapeStore(int shapeStoreID) {
    String sql = "SELECT TYPE,NAME,URL,LONGFIRST FROM " + 
        this.connectionProvider.DBTableName(TABLE_NAME) + " WHERE ID=" + shapeStoreID;
    try (Statement stmt = this.connectionProvider.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(
          this.connectionProvider.modQuery(sql));
      if (rs.next()) {
        StoreType type = StoreType.valueOf(rs.getString("TYPE"));
        String name = rs.getString("NAME");
        String url = rs.getString("URL");
        boolean longitudeFirst = rs.getBoolean("LONGFIRST");
        return SBShapeStore.createShapeStore(shapeStoreID, type, name, url, longitudeFirst);
      } else {
        throw new ShapeStoreNotFoundException(shapeStoreID);
      }
    } catch (SQLException sqle) {
      throw new RuntimeException(sqle);
    }
  }
  
  @Override
  public void initShapeStore(SBShapeStore shapeStore) {
    StoreType type = shapeStore.getStoreType();
    // Only FILE stores have blob rows to extract.
    if (type != StoreType.FILE) {
      return;
    }
    
    // shapefile is stored as file in database; create a temporary directory for shapefile
    // and copy files from database to temporary directory
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    File tempShapeFileDir = new File(tempDir, "sbugs_shapefiles");
    if (!tempShapeFileDir.exists()) {
      // The result of mkdir is not checked; the system temp directory itself is expected to exist.
      tempShapeFileDir.mkdir();
    }

    // if the directory for this shapefile already exists, and the .shp file exists, assume it is
    // correct; prevents multiple processes trying to access same temporary directory
    final File shapeFileDir = new File(tempShapeFileDir, shapeStore.getUrl());
    if (shapeFileDir.exists()) {
      File shpFile = new File(shapeFileDir, shapeStore.getUrl() + ".shp");
      if (shpFile.exists()) {
        LOGGER.log(Level.FINE, "Temporary directory already exists for shapefile: {0}", shapeFileDir.getPath());
        return;
      } else {      
        // File.delete removes only an empty directory; if files remain it fails, mkdir below then
        // returns false, and the blobs are written into the existing directory, replacing
        // same-named files.
        shapeFileDir.delete();
      }
    }
    shapeFileDir.mkdir();

    // extract all blobs from table by shapeStore id and write to directory
    String sql = "SELECT FILENAME,SHAPE_DATA FROM " + this.connectionProvider.DBTableName(TABLE_NAME_FILES) +
        " WHERE SHAPESTORE_ID=" + shapeStore.getShapeStoreID();
    try (Statement stmt = this.connectionProvider.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(
          this.connectionProvider.modQuery(sql));
      // Each row is one component file of the shapefile.
      while (rs.next()) {
        String filename = rs.getString("FILENAME");
        try {
          byte[] buffer = rs.getBytes("SHAPE_DATA");
          File targetFile = new File(shapeFileDir, filename);
          // Example: with URL "roads", a FILENAME of "../x.shp" resolves to
          // sbugs_shapefiles/x.shp, outside the roads directory, so the row is rejected before
          // anything is written.
          if (!isInsideDirectory(shapeFileDir, targetFile)) {
            throw new IOException("Shapefile entry name resolves outside its directory: " + filename);
          }

          // FileOutputStream truncates any existing file of the same name.
          try (OutputStream outStream = new FileOutputStream(targetFile);) {
            outStream.write(buffer);
          }
        } catch (IOException ioe) {
          // The first failing row stops the loop; files already written stay on disk.
          throw new SBShapeFileException("Error writing blob to temporary file", ioe);
        }
      }
    } catch (SQLException e) {
      throw SuppressedSQLException.withoutRollback(e);
    }
  }
  
  @Override
  public SBShapeStore storeShapeStore(SBShapeStore shapeStore) {
    // Only unstored stores (ID zero or below) are inserted here; stored ones go through
    // updateShapeStore.
    if (shapeStore.getShapeStoreID() > 0) {
      throw new IllegalArgumentException("Wrong method for storing SBShapeStore");
    }
    
    String shapeStoreURL = shapeStore.getUrl();
    List<File> shapeFiles = null;
    List<ZipEntry> shapeFilesZipEntries = null;
    ZipFile zipFile = null;
    if (shapeStore.getStoreType() == StoreType.FILE) {
      if (shapeStore.getZipFile() == null) {
        // Without a zip the URL is a path on disk; the stored URL becomes the first found file's
        // name without its extension, e.g. "roads.dbf" gives "roads", which initShapeStore later
        // uses as both directory name and .shp base name. An empty list or a name with no dot
        // throws here.
        shapeFiles = getShapeFiles(shapeStore.getUrl());
        String firstFileName = shapeFiles.get(0).getName();
        shapeStoreURL = firstFileName.substring(0, firstFileName.lastIndexOf("."));
      } else {
        try {
          // With a zip the URL names the shapefile inside the archive and is stored unchanged.
          zipFile = new ZipFile(shapeStore.getZipFile());
        } catch (IOException ze) {
          throw new IllegalArgumentException("Unable to open SBShapeStore zip file: " +
              ze.getMessage() + "\n" + shapeStore.getZipFile().getPath());
        }
        shapeFilesZipEntries = new ShapefileFileFinder().findShapefileZipEntries(shapeStore.getUrl(), zipFile); 
        shapeStoreURL = shapeStore.getUrl();
      }
    }
    
    // get ID first and store in database
    String sql = "INSERT INTO " + connectionProvider.DBTableName(TABLE_NAME) + 
        " (ID,TYPE,NAME,URL,LONGFIRST) VALUES (?,?,?,?,?)";
    try (PreparedStatement pStmt = connectionProvider.getDatabase().prepareStatement(
      connectionProvider.modQuery(sql))) {

      // The ID is drawn before the insert and reused for the file rows and the cache key.
      int shapeStoreID = connectionProvider.nextControl(TABLE_NAME, "ID");
      pStmt.setInt(1, shapeStoreID);
      pStmt.setString(2, shapeStore.getStoreType().name());
      pStmt.setString(3, shapeStore.getName());
      pStmt.setString(4, shapeStoreURL);
      pStmt.setBoolean(5, shapeStore.isLongitudeFirst());

      pStmt.executeUpdate();
      
      // store files if using FILE store type
      if (shapeFiles != null || shapeFilesZipEntries != null) {
        // Exactly one of the two lists is non-null at this point.
        int nEntries = shapeFiles != null ? shapeFiles.size() : shapeFilesZipEntries.size();
        String sql2 = "INSERT INTO " + this.connectionProvider.DBTableName(TABLE_NAME_FILES) + 
            " (SHAPESTORE_ID,FILENAME,SHAPE_DATA) VALUES (?,?,?)";
        try (PreparedStatement pStmt2 = this.connectionProvider.getDatabase().prepareStatement(
                this.connectionProvider.modQuery(sql2))) {
          for (int i=0; i<nEntries; i++) {
            pStmt2.setInt(1, shapeStoreID);
            if (shapeFiles != null) {
            File file = shapeFiles.get(i);
            Path path = file.toPath();
          
            // Disk files are read whole into memory, while zip entries below are streamed.
            byte[] allBytes = Files.readAllBytes(path);
            pStmt2.setString(2, file.getName());
            pStmt2.setBytes(3, allBytes);
            } else {
              ZipEntry entry = shapeFilesZipEntries.get(i);
              pStmt2.setString(2, entry.getName());
              pStmt2.setBinaryStream(3, zipFile.getInputStream(entry));
            }
            pStmt2.executeUpdate();
          }
        }
      }
      // One commit covers the main row and every file row, so a failure earlier leaves none of
      // them committed.
      connectionProvider.commit();
      
      // A fresh instance is returned carrying the new ID and resolved URL; the argument is left
      // unchanged.
      SBShapeStore ss = SBShapeStore.createShapeStore(shapeStoreID, shapeStore.getStoreType(),
          shapeStore.getName(), shapeStoreURL, shapeStore.isLongitudeFirst());
      
      // add to cache as well, since it is not loaded from db
      cache.put(shapeStoreID, ss);
      
      return ss;
    } catch (IOException ioe) {
      // A failed rollback is only logged, and the original read error is still the one thrown.
      try {
        connectionProvider.doRollback();
      } catch (Exception sqlExCausedByRollback) {
        LOGGER.warning("Could not roll back database");
        sqlExCausedByRollback.printStackTrace();
      }
      throw new SBShapeFileException("Error reading shapefile data", ioe);
    } catch (SQLException sqle) {
      throw SuppressedSQLException.withRollback("Error storing shapeStore", sqle, connectionProvider);
    }
  }
  
  @Override
  public SBShapeStore updateShapeStore(SBShapeStore shapeStore, SBShapeStore newValues) {
    // Only NAME and LONGFIRST change; the type and URL of a stored store are fixed.
    if (shapeStore.getShapeStoreID() <= 0) {
      throw new IllegalArgumentException("Cannot update unstored shapeStore");
    }
    
    String sql = "UPDATE " + connectionProvider.DBTableName(TABLE_NAME) +
        " SET NAME=?, LONGFIRST=? WHERE ID=?";
    try (PreparedStatement pStmt = connectionProvider.getDatabase().prepareStatement(
        connectionProvider.modQuery(sql))) {
     
      pStmt.setString(1, newValues.getName());
      pStmt.setBoolean(2, newValues.isLongitudeFirst());
      pStmt.setInt(3, shapeStore.getShapeStoreID());
      
      pStmt.executeUpdate();
      connectionProvider.commit();
    } catch (SQLException sqle) {
      throw SuppressedSQLException.withRollback("Error updating shapeStore", sqle, connectionProvider);
    }
    
    // The in-memory object is changed only after the commit succeeds, and that same object is
    // returned.
    shapeStore.setName(newValues.getName());
    shapeStore.setLongitudeFirst(newValues.isLongitudeFirst());
    return shapeStore;
  }

  /**
   * Utility method to build the list of shapefile files belonging to the given path.
   * @param filePath path of the shapefile
   * @return list of shapefiles
   */
  private static List<File> getShapeFiles(String filePath) {
    return new ShapefileFileFinder().findShapefileFiles(filePath);
  }

  /**
   * Canonical paths resolve "..", "." and symbolic links first; Path.startsWith compares whole
   * name elements, so /tmp/a does not contain /tmp/ab/x, and the equality test rejects a name that
   * resolves to the directory itself.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    Path base = dir.getCanonicalFile().toPath();
    Path target = file.getCanonicalFile().toPath();
    return target.startsWith(base) && !target.equals(base);
  }
  
  @SuppressWarnings("resource")
  @Override 
  public void deleteShapeStore(SBShapeStore shapeStore) throws RelatedRecordException {
    // Rows in CHTPANL whose SHAPE_ID points at this store block deletion.
    String checkDeleteQuery = "SELECT count(panel_id) as nPanels FROM " + 
        connectionProvider.DBTableName("CHTPANL") + " WHERE SHAPE_ID=" + shapeStore.getShapeStoreID();
    String mainDeleteQuery = "DELETE FROM " + connectionProvider.DBTableName(TABLE_NAME) + 
        " WHERE ID=" + shapeStore.getShapeStoreID();
    String filesDeleteQuery = "DELETE FROM " + connectionProvider.DBTableName(TABLE_NAME_FILES) +
        " WHERE SHAPESTORE_ID=" + shapeStore.getShapeStoreID();

    try (Statement stmt = connectionProvider.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(connectionProvider.modQuery(checkDeleteQuery));
      if (rs.next()) {
        int count = rs.getInt("nPanels");
        // The exception is thrown before any delete runs, reporting the count as "layer template"
        // records.
        if (count > 0) {
          RelatedRecordInfo rri = new RelatedRecordInfo("layer template", count);
          throw new RelatedRecordException(rri);
        }
      }
      
      // File rows go first, then the main row, both under the single commit below.
      stmt.execute(connectionProvider.modQuery(filesDeleteQuery));
      stmt.execute(connectionProvider.modQuery(mainDeleteQuery));
      
      connectionProvider.commit();
    } catch (SQLException sqle) {
      throw SuppressedSQLException.withRollback("Error deleting shapeStore", sqle, connectionProvider);
    }
    // Eviction happens only after a successful commit; on any exception the cached entry stays.
    cache.remove(shapeStore.getShapeStoreID());
  }
  
  @Override
  public List<SBShapeStore> getAllShapeStores() {
    // Each row read replaces any cached instance with the same ID by a new one.
    if (!allLoaded) {
      String sql = "SELECT ID,TYPE,NAME,URL,LONGFIRST FROM " + connectionProvider.DBTableName(TABLE_NAME);
      try (Statement stmt = connectionProvider.getDatabase().createStatement()) {
        ResultSet rs = stmt.executeQuery(connectionProvider.modQuery(sql));
        while (rs.next()) {
          int shapeID = rs.getInt("ID");
          StoreType type = StoreType.valueOf(rs.getString("TYPE"));
          String name = rs.getString("NAME");
          String url = rs.getString("URL");
          boolean longitudeFirst = rs.getBoolean("LONGFIRST");
          cache.put(shapeID, SBShapeStore.createShapeStore(shapeID, type, name, url, longitudeFirst));
        }
        
      } catch (SQLException sqle) {
        throw new RuntimeException(sqle);
      }
      allLoaded = true;
    }
    // A new list in HashMap order, so the order is unspecified; it also holds anything added
    // through putShapeStore, even if not in the database.
    return new ArrayList<SBShapeStore>(cache.values());
  }
  
}
