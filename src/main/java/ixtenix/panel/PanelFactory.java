/*
 * Builds the panel class for a template's PanelType, choosing by the kind of block it goes in. A
 * map block accepts a SHAPE template as a layer, and a scheme block accepts the three scheme
 * types. Every other combination must have a WellBlock, whose switch gives each remaining type its
 * panel and rejects the scheme and shape types.
 */
package ixtenix.panel;

import java.sql.SQLException;

import ixtenix.block.ChartBlockBase;
import ixtenix.block.MapBlock;
import ixtenix.block.SchemeBlock;
import ixtenix.block.WellBlock;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.panel.panelIGDScheme.PanelIGDScheme;
import ixtenix.panel.spatial.LayerShape;

import util.SBException;

/**Creates the panel of a block for a panel template and its occurrence, by the template's type.*/
public final class PanelFactory {

    /**
     * The private constructor leaves only static creation.
     */
    private PanelFactory() {
    }

    /**@return the panel; an SBPanel for well and scheme blocks, an SBLayer for map blocks
     * @throws IllegalArgumentException if the type cannot go in that kind of block*/
    public static ChartPanel createPanel(ChartBlockBase block, PanelTemplate template, PanelOcc occ)
            throws SQLException, SBException {
        PanelType type = template.getType();
        // Other types in a map block fall through to the checks below.
        if (block instanceof MapBlock mapBlock && type == PanelType.SHAPE) {
            return new LayerShape(template, occ, mapBlock);
        }
        if (block instanceof SchemeBlock schemeBlock) {
            switch (type) {
                case CMPSTD:
                    return new PanelCompositeStandard(template, occ, schemeBlock);
                case IGDSCHEME:
                    return new PanelIGDScheme(template, occ, schemeBlock);
                case LITHOSTRAT:
                    return new PanelLithostratScheme(template, occ, schemeBlock);
                // Other types in a scheme block fall through to the well block check.
                default:
            }
        }
        // A block that was not handled above and is not a WellBlock is rejected; the pattern binds
        // wb for the switch.
        if (!(block instanceof WellBlock wb)) {
            throw new IllegalArgumentException("A " + type + " panel cannot go in " + block);
        }
        // The switch lists every PanelType constant with no default, so each new constant needs a
        // case here. Several types share one class: CHRONOZONE and LITHOZONE both build
        // PanelZones. PanelTaxonGroup and PanelWellDepthAge take the block as their first
        // argument.
        return switch (type) {
            case SCALE -> new PanelScale(template, wb, occ);
            case BLANK -> new PanelBlank(template, wb, occ);
            case SAMPLES -> new PanelSamples(template, wb, occ);
            case INTLITH -> new PanelIntLith(template, wb, occ);
            case INTCOMS -> new PanelIntcoms(template, wb, occ);
            case CHRONOZONE, LITHOZONE -> new PanelZones(template, wb, occ);
            case MICROZONE, NANNOZONE, PALYZONE, MACROZONE -> new PanelBiozones(template, wb, occ);
            case ENV -> new PanelEnv(template, wb, occ);
            case EVENT -> new PanelEvents(template, wb, occ);
            case SQPICK -> new PanelSQPicks(template, wb, occ);
            case MICRO, NANNO, PALY, MACRO -> new PanelTaxonGroup(wb, template, occ);
            case BIOCOMS -> new PanelBiocoms(template, wb, occ);
            case CORES -> new PanelCores(template, wb, occ);
            case CASING -> new PanelCasing(template, wb, occ);
            case MARKERS -> new PanelMarkers(template, wb, occ);
            case WLOG, VS -> new PanelWirelineLog(template, wb, occ);
            case CHROMALOG -> new PanelChromalog(template, wb, occ);
            case SAMPLELITH -> new PanelSampleLithology(template, wb, occ);
            case DEPTHAGE, SUBSIDENCE -> new PanelWellDepthAge(wb, template, occ);
            // The scheme and shape types are rejected when they reach the well block branch.
            case CMPSTD, IGDSCHEME, LITHOSTRAT, SHAPE ->
                throw new IllegalArgumentException("A " + type + " panel cannot go in a well block");
        };
    }
}
