package ixtenix.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A taxon panel's settings as a template stores them and reads them back. */
class PanelTaxonPropertiesTest {

    @Test
    void settingsReadBackDrawAtTheirSavedScale() {
        // The check runs through getPropertiesString, so horzScale differs here if parsing the
        // string does not restore it.
        PanelTaxonProperties saved = new PanelTaxonProperties(null, null);
        saved.setProperty(PanelTaxonProperties.PROP_CUTOFF, 50f);
        assertEquals(saved.horzScale, new PanelTaxonProperties(saved.getPropertiesString(), null).horzScale);
    }
}
