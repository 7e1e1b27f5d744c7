/*
 * Builds a world-map LayerShape for a MapBlock by copying a bundled countries shapefile from the
 * classpath into a folder under the system temp directory, then pointing a file-backed
 * SBShapeStore at it. The static builder creates an instance only to reach the copy helpers, and
 * the copy runs before the store is created so the files are on disk first. Later calls reuse the
 * copied folder while its .shp file is present.
 */
package ixtenix.graphics.map;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.MapBlock;
import ixtenix.core.PanelOcc;
import ixtenix.panel.spatial.LayerShape;
import ixtenix.panel.spatial.SBShapeStore;

import org.apache.commons.io.FilenameUtils;

/**
 *
 * Builds the default world map layer for the SBugs PanelMap LayerShape layer.
 *
 */
public class DefaultMapLayerBuilder
{

    private static final Logger LOGGER = Logger.getLogger(DefaultMapLayerBuilder.class.getName());

    /**
     * Returns a newly constructed default world map layer as a LayerShape.
     *
     * @param block The MapBlock this layer is to be created for.
     * @param fillColour The colour to fill the countries in the world map shape with.
     *
     * @return The new LayerShape
     */
    public static LayerShape buildDefaultMapLayerShape(MapBlock block, Color fillColour)
    {
        // We need a dummy PanelOcc to pass our temporary shape layer to the LayerShape constructor.
        PanelOcc p = new PanelOcc(-1);

        LayerShape ls = new LayerShape(null, p, block);

        DefaultMapLayerBuilder newBuilder = new DefaultMapLayerBuilder();
        try
        {
            newBuilder.copyDefaultMapShapefileToTempDirectory();
        }
        catch (Exception e)
        {
            // A copy failure, including a missing bundled resource, is only logged, and the layer
            // is still built and returned.
            LOGGER.log(Level.WARNING, "Error loading WellSelectionMapJPanel background shapefile.", e);
        }
        SBShapeStore store = SBShapeStore.createShapeStore(SBShapeStore.StoreType.FILE, "map_low_res", "ne_110m_admin_0_countries", true);

        // Property slots are set by index: 0 takes the store, 1 the layer name matching the
        // shapefile base name, 2 black, and 3 the caller's fill colour.
        ls.getProperties().setProperty(0, store);
        ls.getProperties().setProperty(1, "ne_110m_admin_0_countries");
        ls.getProperties().setProperty(2, Color.black);
        ls.getProperties().setProperty(3, fillColour);

        return ls;
    }

    private void copyDefaultMapShapefileToTempDirectory() throws IOException
    {
        // Only the file name of this resource is used, to derive the base name for the temp
        // folder. If the resource is absent, getResource returns null and the resulting exception
        // reaches the caller's catch.
        String pathToShapefile = getClass().getResource("/ne_110m_admin_0_countries/ne_110m_admin_0_countries.shp").getPath();
        File shapeFile = new File(pathToShapefile);
        String name = shapeFile.getName();
        File shapeFileDir = shapeFile.getParentFile();
        String baseName = FilenameUtils.getBaseName(name);
        File tempDir = new File(System.getProperty("java.io.tmpdir"));

        File tempShapeFileDir = new File(tempDir, "sbugs_shapefiles");
        if (!tempShapeFileDir.exists())
        {
            tempShapeFileDir.mkdir();
        }

        File shapeFileDir2 = new File(tempShapeFileDir, baseName);
        // A folder that already holds the .shp file counts as copied, so the method returns early.
        // A folder without it is deleted and refilled, but File.delete removes only an empty
        // directory, so any leftover sidecar files stay and are overwritten by the copy.
        if (shapeFileDir2.exists())
        {
            File shpFile = new File(shapeFileDir2, baseName + ".shp");
            if (shpFile.exists())
            {
                LOGGER.log(Level.FINE, "Temporary directory already exists for shapefile: {0}", shapeFileDir2.getPath());
                return;
            }
            shapeFileDir2.delete();
        }

        shapeFileDir2.mkdir();

        copyShapefileFromJarToTempDirectory("/ne_110m_admin_0_countries/", "ne_110m_admin_0_countries", shapeFileDir2);
    }

    private void copyShapefileFromJarToTempDirectory(String resourceFolder, String shapefileName, File destinationDirectory) throws IOException
    {
        String[] extensions = new String[]
        {
            ".cpg",
            ".dbf",
            ".prj",
            ".qix",
            ".shp",
            ".shx"
        };

        // Each of the six sidecar files is copied if present. An absent resource gives a null
        // stream and is skipped, and existing output files are replaced.
        for (String e : extensions)
        {
            String resourceString = resourceFolder + shapefileName + e;
            InputStream stream = getClass().getResourceAsStream(resourceString);
            if (stream != null)
            {
                File outputFile = new File(destinationDirectory, shapefileName + e);
                Files.copy(stream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
