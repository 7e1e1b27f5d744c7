package ixtenix.core;

import java.sql.SQLException;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;

import model3.Audit;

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

    /**Stores a child template of the block's template for the well, holding
     * the block's panels (local panel templates for changed ones), and gives
     * it to the block.*/
    public static BlockTemplateChild createChildTemplate(ChartBlock block, ChartManager cm, int wellID)
        throws SQLException, SBException, SBPermissionException {
        // TODO fill: new BlockTemplateChild(cm, 0, parent ID, wellID, ...) with the panels' occurrences
        // (changed panels get invisible "Local to ..." templates, as ChartManager.updateBlockTemplate),
        // store it, add it to the parent, and make it the block's template
        throw new UnsupportedOperationException("TODO");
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
