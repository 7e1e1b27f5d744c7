package ixtenix.core;

import java.sql.SQLException;
import java.util.ArrayList;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.panel.SBPanel;

import model3.Audit;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**Makes block templates: loaded, copied to a workspace or a database, or a
 * child made from a block changed in a chart.*/
public final class TemplateFactory {

    private TemplateFactory() {
    }

    public static BlockTemplateParent newBlockTemplateFromResults(ChartManager cm, int id, BlockType type, String descr,
        String comments, int projID, Audit audit, int acm) {
        return new BlockTemplateParent(cm, id, type, descr, comments, projID, audit, acm);
    }

    /**Stores a child template of the block's (parent) template for the well,
     * holding the block's panels (changed ones get new local, invisible panel
     * templates), adds it to the parent and makes it the block's template.
     * A block without a well updates its own template instead.
     * @return the child, or null when the block's template itself was updated*/
    public static BlockTemplateChild createChildTemplate(ChartBlock block, ChartManager cm, int wellID)
        throws SQLException, SBException, SBPermissionException {
        if (wellID == 0 || !(block.getTemplate() instanceof BlockTemplateParent parent)) {
            cm.updateBlockTemplate(block);
            return null;
        }
        BlockTemplateChild child = new BlockTemplateChild(cm, 0, parent.getID(), wellID, parent.getType(), parent.getName(),
            parent.getComments(), parent.getProjID(), null, 0);
        for (SBPanel panel : new ArrayList<>(block.getPanels())) {
            PanelTemplate t = panel.getTemplate();
            PanelOcc occ = panel.getPanelOcc();
            if (!panel.getProperties().equals(t.getProperties())) {
                t = cm.addPanelTemplate(panel.getPanelType(), null, "Local to " + parent.getType().getShortDescr()
                    + " block template [" + parent.getName() + "]", parent.getProjID(), panel.getProperties(), null, false);
                block.replacePanel(panel, t);
            }
            child.addPanel(new PanelOcc(t.getID(), occ.getInterpID(), occ.getCaption(), occ.getSubCaption(), occ.getCapOrient(),
                occ.getSchID()));
        }
        try {
            child.store(cm.sbdb);
        } catch (InvalidFieldException e) {
            throw new SBException(e.getMessage(), e);
        }
        parent.addChild(child);
        block.setTemplate(child);
        block.setLocalChanges(false);
        return child;
    }

    /**@return a copy for the workspace manager with the same ID; the caller adds the panels.*/
    public static BlockTemplate newBlockTemplateForWorkspace(ChartManager ws, BlockTemplate t) {
        return new BlockTemplateParent(ws, t.getID(), t.getType(), t.getName(), t.getComments(), 0,
            t.getAuditCopy(), 0);
    }

    /**@return an unstored copy (ID 0) for the database in project projID, named
     * uniquely ("name (n)"); the caller adds the panels.*/
    public static BlockTemplate newBlockTemplateForDatabase(ChartManager db, ChartManager ws, BlockTemplate t, int projID)
        throws SQLException {
        String name = t.getName();
        for (int i = 1; !db.checkNewTemplateName(name, t.getType(), projID); i++) {
            name = t.getName() + " (" + i + ")";
        }
        return new BlockTemplateParent(db, 0, t.getType(), name, t.getComments(), projID,
            new Audit(db.sbdb, ws.sbdb, t.getAuditCopy()), 0);
    }
}
