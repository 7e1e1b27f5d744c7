/*
 * Builds the drawable block for a block template, either on its own or as an occurrence in a
 * chart. The template's type picks the block class. An occurrence, when given, supplies the well
 * or well list, a properties string, the caption and the interpretation. A map block gets one
 * layer for each panel occurrence. Any result that is a ChartBlock has initPanels called after the
 * caption and interpretation are set.
 */
package ixtenix.core;

import java.sql.SQLException;

import ixtenix.block.BlockProperties;
import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.MapBlock;
import ixtenix.block.MapBlockProperties;
import ixtenix.block.ProjectBlock;
import ixtenix.block.SchemeBlock;
import ixtenix.block.WellBlock;
import ixtenix.panel.PanelFactory;
import ixtenix.panel.spatial.SBLayer;

import model3.SBdb;
import model3.Well;

import util.SBException;

/**Makes the block of a block template, for a chart's block occurrence.*/
public final class ChartFactory {

    private ChartFactory() {
    }

    /**@return the block of the template with no well (a template block).*/
    public static ChartBlockBase createBlock(SBdb sbdb, BlockTemplate template) throws SQLException, SBException {
        return createBlock(sbdb, template, null);
    }

    /**@param occ the occurrence (well, well list, interp, properties,
     * caption), or null for a template block
     * @return a WellBlock, ProjectBlock, SchemeBlock or MapBlock with its panels*/
    public static ChartBlockBase createBlock(SBdb sbdb, BlockTemplate template, ChartTemplate.BlockOcc occ)
        throws SQLException, SBException {
        String props = occ != null ? occ.getProps() : null;
        // Map blocks read the same string as MapBlockProperties further down, so bp stays null for
        // them. bp is also null when there is no occurrence or the occurrence has no properties
        // string, and the constructors then receive null.
        BlockProperties bp = props != null && template.getType() != BlockType.MAP ? new BlockProperties(props) : null;
        ChartBlockBase block = switch (template.getType()) {
            case WELL -> {
                Well well = occ != null && occ.getWellID() > 0 ? sbdb.getWell(occ.getWellID()) : null;
                BlockTemplate t = template;
                // A well that has its own child (override) of a parent template is drawn from that
                // child. For example, if the occurrence names well 12 and the parent holds a child
                // for well 12, t becomes that child. Otherwise the template itself is used, as it
                // also is when there is no well.
                if (well != null && template instanceof BlockTemplateParent p && p.getChild(well.getWellID()) != null) {
                    t = p.getChild(well.getWellID());
                }
                yield new WellBlock(sbdb, t, well, bp);
            }
            case PROJECT -> new ProjectBlock(sbdb, template,
                occ != null && occ.getWellListID() > 0 ? sbdb.getWellListService().getWellList(occ.getWellListID()) : null, bp);
            case SCHEME -> {
                SchemeBlock s = new SchemeBlock(sbdb, template);
                if (bp != null) {
                    s.setProperties(bp);
                }
                yield s;
            }
            case MAP -> {
                MapBlock m = new MapBlock(sbdb, template);
                if (props != null) {
                    m.setProperties(new MapBlockProperties(props));
                }
                for (PanelOcc o : template.getPanels()) {
                    // Each panel occurrence becomes a map layer. The cast requires PanelFactory to
                    // return an SBLayer for a panel under a map block.
                    m.addLayer((SBLayer) PanelFactory.createPanel(m, template.getPanelTemplate(o.getPanelID()), o));
                }
                yield m;
            }
        };
        // Only an occurrence carries a caption and interpretation. A template block keeps whatever
        // its constructor set. Either way this step comes before initPanels.
        if (occ != null) {
            block.setCaption(occ.getCaption());
            block.setInterpID(occ.getInterpID());
        }
        if (block instanceof ChartBlock cb) {
            cb.initPanels();
        }
        return block;
    }
}
