/*
 * Holds where the chromalog colour files are found, the depth units they use and the column width.
 * The values are parsed from a positional string and edited by index. Values missing from the
 * string keep their defaults: the working directory, metres and width 5.
 */
package ixtenix.panel;

import com.stratadata.util.depth.DepthUnits;

import java.io.File;

/**Settings of a chromalog column: the folder of the "<well code>.txt" colour files and their depth units.*/
public class PanelChromalogProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Folder", "Depth units", "Column width"};

    private File dir = new File(System.getProperty("user.dir"));
    private DepthUnits units = DepthUnits.METRES;
    private float columnWidth = 5;

    PanelChromalogProperties(String props) {
        super(PanelType.CHROMALOG);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> dir = new File(s[i]);
                // The field must be the exact name of a DepthUnits constant, or valueOf throws
                // IllegalArgumentException.
                case 1 -> units = DepthUnits.valueOf(s[i]);
                case 2 -> columnWidth = Float.parseFloat(s[i]);
            }
        }
    }

    public File getDir() {
        return dir;
    }

    public DepthUnits getUnits() {
        return units;
    }

    public float getColumnWidth() {
        return columnWidth;
    }

    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    @Override
    public String getPropertyName(int nProp) {
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp) {
        return switch (nProp) {
            case 0 -> dir;
            case 1 -> units;
            // Index 2, and any other index, returns the width.
            default -> columnWidth;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Null and unchanged values are refused and return false.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            // Accepts a File directly, or builds one from the string of any other value.
            case 0 -> dir = prop instanceof File f ? f : new File(prop.toString());
            case 1 -> units = (DepthUnits) prop;
            default -> columnWidth = toFloat(prop);
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> File.class;
            case 1 -> DepthUnits.class;
            default -> Float.class;
        };
    }

    @Override
    public String getPropertiesString() {
        // Written in the same order the constructor reads, so the constructor can parse this
        // string back.
        return join(dir.getPath(), units, columnWidth);
    }

    @Override
    public PanelProperties copy() {
        PanelChromalogProperties p = new PanelChromalogProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}
