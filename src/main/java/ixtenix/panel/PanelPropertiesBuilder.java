/*
 * Gathers what is stored for a panel template through chained setters, and build then turns it
 * into the right PanelProperties subclass. The stored values are the positional properties string,
 * scheme and other IDs, inner panels, analysts, log definitions and a member block. Setters may be
 * called in any order before build, and an ID of 0 or less means none. schemeObject sets the
 * matching ID from a scheme object instead of a number. build looks up the referenced schemes in
 * the database, picks a constructor by panel type, and copies ageCurveID onto whatever it creates.
 */
package ixtenix.panel;

import com.stratadata.model3.user.Userdef;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ixtenix.block.ChartBlock;
import ixtenix.panel.spatial.LayerShapeProperties;
import ixtenix.panel.spatial.SBShapeStore;
import ixtenix.panel.spatial.ShapeStoreService;

import model3.CompositeStandard;
import model3.EnvScheme;
import model3.IGDScheme;
import model3.LogDef;
import model3.SBdb;
import model3.TxGroupSet;

import util.SBException;

/**
 * Builds the PanelProperties of a panel template from what is stored: the
 * positional properties string, the ID columns of CHTPANL and the member rows
 * (inner panels, analysts, logs, member block).
 */
public class PanelPropertiesBuilder {

    private final PanelType type;
    private final String prop;
    private int schID, cmpStdID, envSchID, synSchID, grpSetID, ageCurveID, shapeStoreID;
    private ChartBlock mbrBlock;
    /**
     * Stays null until the first innerPanel call, so build passes null rather than an empty list
     * when there are no inner panels.
     */
    private LinkedList<PanelTaxonOcc> innerPanels;
    private final List<Userdef> analysts = new LinkedList<>();
    /**
     * Insertion order is kept; a repeated abbreviation replaces the earlier definition but keeps
     * its first position.
     */
    private final Map<String, String> logDefs = new LinkedHashMap<>();

    public PanelPropertiesBuilder(PanelType type, String prop) {
        this.type = type;
        this.prop = prop;
    }

    public PanelPropertiesBuilder schID(int id) {
        schID = id;
        return this;
    }

    public PanelPropertiesBuilder cmpStdID(int id) {
        cmpStdID = id;
        return this;
    }

    public PanelPropertiesBuilder envSchID(int id) {
        envSchID = id;
        return this;
    }

    public PanelPropertiesBuilder synSchID(int id) {
        synSchID = id;
        return this;
    }

    public PanelPropertiesBuilder grpSetID(int id) {
        grpSetID = id;
        return this;
    }

    public PanelPropertiesBuilder ageCurveID(int id) {
        ageCurveID = id;
        return this;
    }

    public PanelPropertiesBuilder shapeStoreID(int id) {
        shapeStoreID = id;
        return this;
    }

    /**The block drawn inside the panel (the scheme header of a depth/age plot).*/
    public PanelPropertiesBuilder mbrBlock(ChartBlock block) {
        mbrBlock = block;
        return this;
    }

    public PanelPropertiesBuilder innerPanel(PanelTaxonOcc occ) {
        if (innerPanels == null) {
            innerPanels = new LinkedList<>();
        }
        innerPanels.add(occ);
        return this;
    }

    public PanelPropertiesBuilder analyst(Userdef user) {
        // Null users are ignored, so analysts never holds null.
        if (user != null) {
            analysts.add(user);
        }
        return this;
    }

    /**@param defString the panel's own log definition, or null for the global one*/
    public PanelPropertiesBuilder logDef(String abr, String defString) {
        logDefs.put(abr, defString);
        return this;
    }

    /**Sets the ID of a scheme object: IGD scheme, composite standard, environment scheme, group set or shape store.*/
    public PanelPropertiesBuilder schemeObject(Object scheme) {
        // Sets only the one ID that matches the object's class; a null object changes nothing, and
        // any other class throws.
        if (scheme instanceof IGDScheme s) {
            schID = s.getID();
        } else if (scheme instanceof CompositeStandard s) {
            cmpStdID = s.getID();
        } else if (scheme instanceof EnvScheme s) {
            envSchID = s.getID();
        } else if (scheme instanceof TxGroupSet s) {
            grpSetID = s.getID();
        } else if (scheme instanceof SBShapeStore s) {
            shapeStoreID = s.getShapeStoreID();
        } else if (scheme != null) {
            throw new IllegalArgumentException("Not a scheme of a panel: " + scheme);
        }
        return this;
    }

    public PanelProperties build(SBdb sbdb, ShapeStoreService shapeStoreService) throws SQLException, SBException {
        // These three lookups run for every panel type, but only when their ID is positive;
        // otherwise they give null without a database call.
        IGDScheme scheme = schID > 0 ? sbdb.getIGDScheme(schID) : null;
        CompositeStandard std = cmpStdID > 0 ? sbdb.getCompositeStandard(cmpStdID) : null;
        EnvScheme env = envSchID > 0 ? sbdb.getEnvScheme(envSchID) : null;
        PanelProperties p = switch (type) {
            case SCALE -> new PanelScaleProperties(prop);
            case BLANK -> new PanelBlankProperties(prop);
            case SAMPLES -> new PanelSamplesProperties(prop);
            case INTLITH -> new PanelIntLithProperties(prop);
            case INTCOMS -> new PanelIntcomsProperties(prop);
            case CHRONOZONE, LITHOZONE, MICROZONE, NANNOZONE, PALYZONE, MACROZONE -> new PanelZonesProperties(type, prop, scheme);
            // Analysts are reduced to their abbreviations, and an empty list becomes null, which
            // PanelProperties.getAnalystList treats as all analysts.
            case ENV -> new PanelEnvProperties(prop, env, analysts.isEmpty() ? null : analysts.stream().map(Userdef::getAbr).toList());
            case EVENT, CMPSTD -> new PanelEventsProperties(prop, sbdb, std, type);
            case SQPICK -> new PanelSQPicksProperties(prop);
            case MICRO, NANNO, PALY, MACRO -> {
                if (innerPanels != null) {
                    for (PanelTaxonOcc occ : innerPanels) {
                        // Every inner panel gets the same database flag before the group
                        // properties are built from them.
                        occ.getProperties().hasRelativeGroupSetOption = sbdb.hasRelativeGroupSet();
                    }
                }
                // Unlike ENV, the analysts are passed as Userdef objects, and an empty list is
                // passed as it is.
                yield new PanelTaxonGroupProperties(type, sbdb, prop, innerPanels, synSchID,
                        grpSetID > 0 ? sbdb.getTxGroupSet(grpSetID) : null, analysts);
            }
            case BIOCOMS -> new PanelBiocomsProperties(prop, analysts);
            case CORES -> new PanelCoresProperties(prop);
            case CASING -> new PanelCasingProperties(prop);
            case MARKERS -> new PanelMarkersProperties(prop);
            case WLOG, VS -> {
                Map<String, LogDef> defs = new LinkedHashMap<>();
                // A null definition stays null, meaning the global definition; each non-null one
                // is parsed into a LogDef.
                logDefs.forEach((abr, def) -> defs.put(abr, def != null ? new LogDef(def) : null));
                yield new PanelWirelineLogProperties(type, prop, defs);
            }
            case CHROMALOG -> new PanelChromalogProperties(prop);
            case SAMPLELITH -> new PanelSampleLithologyProperties(prop);
            // The member block contributes only its template, or null when no member block was
            // set.
            case DEPTHAGE, SUBSIDENCE -> new PanelWellDepthAgeProperties(type, prop, std, scheme, env,
                    mbrBlock != null ? mbrBlock.getTemplate() : null);
            case IGDSCHEME, LITHOSTRAT -> new PanelIGDSchemeProperties(type, prop, scheme);
            case SHAPE -> {
                // There is no store when the ID is 0 or less or no service was given, and the
                // layer properties are then built with null.
                SBShapeStore store = shapeStoreID > 0 && shapeStoreService != null ? shapeStoreService.getShapeStore(shapeStoreID) : null;
                if (store != null) {
                    shapeStoreService.initShapeStore(store); // copies its shapefile where the layer opens it
                }
                yield new LayerShapeProperties(prop, store);
            }
        };
        // Set after construction so that every panel type gets the template's age curve, whichever
        // constructor ran.
        p.ageCurveID = ageCurveID;
        return p;
    }
}
