package ixtenix.panel.spatial;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Finds the files (.shp, .shx, .dbf, ...) that make up one shapefile. */
public class ShapefileFileFinder {

    private static final List<String> EXTENSIONS = List.of(".shp", ".shx", ".dbf", ".prj", ".cpg", ".qix", ".sbn", ".sbx", ".fix");

    /** Where the files of the FILE store with this URL are kept: ${java.io.tmpdir}/sbugs_shapefiles/URL/URL.shp. */
    public static File tempShapefile(String url) {
        return new File(new File(new File(System.getProperty("java.io.tmpdir"), "sbugs_shapefiles"), url), url + ".shp");
    }

    /**
     * The files of the shapefile at shpPath (with or without ".shp"), the .shp first. A bare name that is not a
     * file names a store's shapefile in the temporary directory.
     */
    public List<File> findShapefileFiles(String shpPath) {
        File shp = new File(shpPath);
        if (shp.getParentFile() == null && !shp.exists() && !new File(shpPath + ".shp").exists()) {
            shp = tempShapefile(stripShp(shpPath));
        }
        String base = stripShp(shp.getName()).toLowerCase(Locale.ROOT);
        File[] siblings = shp.getAbsoluteFile().getParentFile().listFiles();
        List<File> files = new ArrayList<>();
        for (File f : siblings == null ? new File[0] : siblings) {
            if (f.isFile() && extensionIndex(f.getName(), base) >= 0) {
                files.add(f);
            }
        }
        files.sort(Comparator.comparingInt(f -> extensionIndex(f.getName(), base)));
        if (files.isEmpty() || extensionIndex(files.get(0).getName(), base) != 0) {
            throw new SBShapeFileException("No shapefile found at " + shpPath, null);
        }
        return files;
    }

    /** The entries of the zip file (in any folder) that belong to the shapefile named url. */
    public List<ZipEntry> findShapefileZipEntries(String url, ZipFile zipFile) {
        String base = url.toLowerCase(Locale.ROOT);
        List<ZipEntry> entries = new ArrayList<>();
        for (ZipEntry e : Collections.list(zipFile.entries())) {
            if (!e.isDirectory() && extensionIndex(new File(e.getName()).getName(), base) >= 0) {
                entries.add(e);
            }
        }
        if (entries.stream().noneMatch(e -> extensionIndex(new File(e.getName()).getName(), base) == 0)) {
            throw new SBShapeFileException("No shapefile " + url + " in " + zipFile.getName(), null);
        }
        return entries;
    }

    private static String stripShp(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
    }

    /** Index of the file's extension in EXTENSIONS if it is base plus one of them, else -1. */
    private static int extensionIndex(String fileName, String lowerBase) {
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.startsWith(lowerBase) ? EXTENSIONS.indexOf(name.substring(lowerBase.length())) : -1;
    }
}
