// Stand-in for GeoTools' org.geotools.api.data.DataStore: a source of named feature types.
package org.geotools.api.data;

import java.io.IOException;

public interface DataStore {

    String[] getTypeNames() throws IOException;

    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;
}
