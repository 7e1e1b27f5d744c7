// Stand-in for GeoTools' org.geotools.data.wfs.WFSDataStore: a remote WFS server, which this stand-in cannot query.
package org.geotools.data.wfs;

import java.io.IOException;
import java.net.URL;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;

public class WFSDataStore implements DataStore {

    /** Stand-in for GeoTools' WFSClient: the server's capabilities URL. */
    public static class WFSClient {
        private final URL capabilitiesURL;

        WFSClient(URL capabilitiesURL) {
            this.capabilitiesURL = capabilitiesURL;
        }

        public URL getCapabilitiesURL() {
            return capabilitiesURL;
        }
    }

    private final WFSClient client;

    public WFSDataStore(URL capabilitiesURL) {
        client = new WFSClient(capabilitiesURL);
    }

    public WFSClient getWfsClient() {
        return client;
    }

    @Override
    public String[] getTypeNames() throws IOException {
        // Always throws IOException here, whereas GeoTools' WFSDataStore asks the server for its
        // feature type names.
        throw new IOException("WFS servers cannot be read here: " + client.getCapabilitiesURL());
    }

    @Override
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        throw new IOException("WFS servers cannot be read here: " + client.getCapabilitiesURL());
    }

    @Override
    public String toString() {
        return "WFSDataStore[" + client.getCapabilitiesURL() + "]";
    }
}
