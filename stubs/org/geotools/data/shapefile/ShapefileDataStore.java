// Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStore: reads a local .shp/.shx/.dbf/.prj/.cpg into features.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class ShapefileDataStore implements DataStore {

    private static final GeometryFactory GF = new GeometryFactory();

    private final File shp;
    private final String typeName;

    public ShapefileDataStore(URL url) throws IOException {
        try {
            shp = new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Not a local shapefile: " + url, e);
        }
        String name = shp.getName();
        typeName = name.toLowerCase().endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{typeName};
    }

    /** Reads the whole shapefile. Geometry attribute "the_geom" (Point, MultiPoint, MultiLineString or MultiPolygon). */
    @Override
    public SimpleFeatureSource getFeatureSource(String name) throws IOException {
        if (!typeName.equals(name)) {
            throw new IOException("No feature type '" + name + "' in " + shp);
        }
        // Reads every record into memory on each call, unlike GeoTools, whose feature source reads
        // records from the files only as features are iterated.
        ByteBuffer shpBuf = read(".shp", true);
        int shapeType = shpBuf.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        Class<?> binding = switch (shapeType % 10) {
            case 1 -> Point.class;
            case 3 -> MultiLineString.class;
            case 5 -> MultiPolygon.class;
            case 8 -> MultiPoint.class;
            default -> throw new IOException("Unsupported shape type " + shapeType + " in " + shp);
        };
        ByteBuffer prj = read(".prj", false);
        // The type here holds only the geometry, unlike GeoTools, whose schema also lists each DBF
        // field as an attribute.
        SimpleFeatureType type = new SimpleFeatureType(typeName,
                prj == null ? null : CRS.parseWKT(StandardCharsets.ISO_8859_1.decode(prj).toString()),
                new GeometryDescriptor("the_geom", binding));

        List<Integer> offsets = recordOffsets(shpBuf);
        List<Map<String, Object>> rows = readDbf(charset());
        List<SimpleFeature> features = new ArrayList<>();
        for (int i = 0; i < offsets.size(); i++) {
            Map<String, Object> row = i < rows.size() ? rows.get(i) : new LinkedHashMap<>();
            if (row != null) { // null: deleted record
                features.add(new SimpleFeature(typeName + "." + (i + 1), type, readShape(shpBuf, offsets.get(i) + 8), row));
            }
        }
        return DataUtilities.source(new SimpleFeatureCollection(type, features));
    }

    private ByteBuffer read(String ext, boolean required) throws IOException {
        File f = sibling(ext);
        if (!f.exists()) {
            if (required) {
                throw new IOException("Missing file " + f);
            }
            return null;
        }
        return ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
    }

    private File sibling(String ext) {
        File f = new File(shp.getParentFile(), typeName + ext);
        File upper = new File(shp.getParentFile(), typeName + ext.toUpperCase());
        return !f.exists() && upper.exists() ? upper : f;
    }

    private Charset charset() throws IOException {
        ByteBuffer cpg = read(".cpg", false);
        if (cpg != null) {
            try {
                return Charset.forName(StandardCharsets.ISO_8859_1.decode(cpg).toString().trim());
            } catch (IllegalArgumentException e) {
                // unknown name: fall back to the DBF default
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /** Byte offsets of the records: from the .shx index if present, else by walking the .shp. */
    private List<Integer> recordOffsets(ByteBuffer shpBuf) throws IOException {
        List<Integer> offsets = new ArrayList<>();
        ByteBuffer shx = read(".shx", false);
        if (shx != null) {
            shx.order(ByteOrder.BIG_ENDIAN);
            for (int p = 100; p + 8 <= shx.limit(); p += 8) {
                offsets.add(shx.getInt(p) * 2);
            }
        } else {
            shpBuf.order(ByteOrder.BIG_ENDIAN);
            for (int p = 100; p + 8 <= shpBuf.limit(); p += 8 + shpBuf.getInt(p + 4) * 2) {
                offsets.add(p);
            }
        }
        return offsets;
    }

    /** Reads the record content at pos (x/y only; z and m values are skipped). */
    private static Geometry readShape(ByteBuffer b, int pos) {
        // Coordinates get only x and y here, unlike GeoTools, which also reads the z values of the
        // Z shape types into them.
        b.order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt(pos);
        if (type == 0) {
            return null;
        }
        if (type % 10 == 1) {
            return GF.createPoint(new Coordinate(b.getDouble(pos + 4), b.getDouble(pos + 12)));
        }
        if (type % 10 == 8) {
            int n = b.getInt(pos + 36);
            return GF.createMultiPointFromCoords(coords(b, pos + 40, n));
        }
        int nParts = b.getInt(pos + 36);
        int nPoints = b.getInt(pos + 40);
        int pointsPos = pos + 44 + 4 * nParts;
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < nParts; i++) {
            int start = b.getInt(pos + 44 + 4 * i);
            int end = i + 1 < nParts ? b.getInt(pos + 48 + 4 * i) : nPoints;
            parts.add(coords(b, pointsPos + 16 * start, end - start));
        }
        if (type % 10 == 3) {
            return GF.createMultiLineString(parts.stream().filter(c -> c.length > 1)
                    .map(GF::createLineString).toArray(LineString[]::new));
        }
        return polygons(parts);
    }

    private static Coordinate[] coords(ByteBuffer b, int pos, int n) {
        Coordinate[] c = new Coordinate[n];
        for (int i = 0; i < n; i++) {
            c[i] = new Coordinate(b.getDouble(pos + 16 * i), b.getDouble(pos + 16 * i + 8));
        }
        return c;
    }

    /** Clockwise rings are shells, counter-clockwise ones holes of the smallest shell containing them. */
    private static MultiPolygon polygons(List<Coordinate[]> parts) {
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] c : parts) {
            if (c.length == 0) {
                continue;
            }
            if (!c[0].equals2D(c[c.length - 1])) {
                c = Arrays.copyOf(c, c.length + 1);
                c[c.length - 1] = c[0].copy();
            }
            if (c.length >= 4) {
                (Orientation.isCCW(c) ? holes : shells).add(GF.createLinearRing(c));
            }
        }
        if (shells.isEmpty()) { // wrongly wound: take every ring as a shell
            shells.addAll(holes);
            holes.clear();
        }
        List<List<LinearRing>> holesOf = new ArrayList<>();
        shells.forEach(s -> holesOf.add(new ArrayList<>()));
        for (LinearRing hole : holes) {
            int best = -1;
            for (int i = 0; i < shells.size(); i++) {
                Polygon shell = GF.createPolygon(shells.get(i));
                if (shell.getEnvelopeInternal().covers(hole.getEnvelopeInternal())
                        && shell.covers(GF.createPoint(hole.getCoordinateN(0)))
                        && (best < 0 || shells.get(best).getEnvelopeInternal().covers(shell.getEnvelopeInternal()))) {
                    best = i;
                }
            }
            if (best < 0) {
                shells.add(hole);
                holesOf.add(new ArrayList<>());
            } else {
                holesOf.get(best).add(hole);
            }
        }
        Polygon[] polys = new Polygon[shells.size()];
        for (int i = 0; i < polys.length; i++) {
            polys[i] = GF.createPolygon(shells.get(i), holesOf.get(i).toArray(LinearRing[]::new));
        }
        return GF.createMultiPolygon(polys);
    }

    /** The DBF rows in record order; null for a deleted record. */
    private List<Map<String, Object>> readDbf(Charset cs) throws IOException {
        ByteBuffer b = read(".dbf", false);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (b == null) {
            return rows;
        }
        b.order(ByteOrder.LITTLE_ENDIAN);
        int nRecords = b.getInt(4);
        int headerLength = b.getShort(8) & 0xffff;
        int recordLength = b.getShort(10) & 0xffff;
        List<String> names = new ArrayList<>();
        List<int[]> fields = new ArrayList<>(); // type, length, decimals
        for (int p = 32; p + 32 <= headerLength && b.get(p) != 0x0d; p += 32) {
            int len = 0;
            while (len < 11 && b.get(p + len) != 0) {
                len++;
            }
            names.add(new String(b.array(), p, len, StandardCharsets.ISO_8859_1).trim());
            fields.add(new int[]{b.get(p + 11), b.get(p + 16) & 0xff, b.get(p + 17)});
        }
        for (int r = 0; r < nRecords; r++) {
            int p = headerLength + r * recordLength;
            if (p + recordLength > b.limit()) {
                break;
            }
            if (b.get(p) == '*') {
                rows.add(null);
                continue;
            }
            p++;
            Map<String, Object> row = new LinkedHashMap<>();
            for (int f = 0; f < fields.size(); f++) {
                int[] fd = fields.get(f);
                row.put(names.get(f), value((char) fd[0], new String(b.array(), p, fd[1], cs).trim(), fd[1], fd[2]));
                p += fd[1];
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object value(char type, String s, int length, int decimals) {
        if (s.isEmpty() || s.startsWith("*")) {
            return type == 'C' ? s : null;
        }
        try {
            switch (type) {
                case 'N', 'F':
                    if (decimals == 0 && length < 10) {
                        return Integer.valueOf(s);
                    }
                    return decimals == 0 && length < 19 ? (Object) Long.valueOf(s) : (Object) Double.valueOf(s);
                case 'L':
                    return "TtYy".indexOf(s.charAt(0)) >= 0 ? Boolean.TRUE : "FfNn".indexOf(s.charAt(0)) >= 0 ? Boolean.FALSE : null;
                case 'D':
                    return java.sql.Date.valueOf(s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8));
                default:
                    return s;
            }
        } catch (RuntimeException e) {
            return null; // unreadable number or date
        }
    }

    @Override
    public String toString() {
        return "ShapefileDataStore[" + shp + "]";
    }
}
