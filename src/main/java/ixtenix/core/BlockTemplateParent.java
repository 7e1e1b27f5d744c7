package ixtenix.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ixtenix.block.BlockType;

import model3.Audit;

import util.SBException;

/**A block template that is not a per-well override (parent_id NULL); holds
 * its child templates by well.*/
public class BlockTemplateParent extends BlockTemplate {

    private final Map<Integer, BlockTemplateChild> children = new LinkedHashMap<>();

    public BlockTemplateParent(ChartManager cm, int id, BlockType type, String name, String comments, int projID,
        Audit audit, int acm) {
        super(cm, id, type, name, comments, projID, audit, acm);
    }

    @Override
    public Integer getParentID() {
        return null;
    }

    @Override
    public int getWellID() {
        return 0;
    }

    /**@return the child for a well, or null.*/
    public BlockTemplateChild getChild(int wellID) {
        return children.get(wellID);
    }

    /**@return the child with a block ID (byBlockID true) or well ID, or null.*/
    public BlockTemplateChild getChild(boolean byBlockID, int id) {
        if (!byBlockID) {
            return getChild(id);
        }
        return children.values().stream().filter(c -> c.getID() == id).findFirst().orElse(null);
    }

    public void addChild(BlockTemplateChild child) {
        children.put(child.getWellID(), child);
    }

    /**@return the removed child, or null.*/
    public BlockTemplateChild removeChild(int wellID) {
        return children.remove(wellID);
    }

    /**@return the wells with a child (a copy).*/
    public Collection<Integer> getChildWellIDs() {
        return new ArrayList<>(children.keySet());
    }

    @Override
    public ChartTemplateBase copy(ChartManager cm, String name, String comments, int projID) throws SQLException, SBException {
        BlockTemplateParent c = new BlockTemplateParent(cm, 0, type, name, comments, projID, null, 0);
        for (PanelOcc o : panels) {
            PanelTemplate p = getPanelTemplate(o.getPanelID());
            // a local (invisible) panel belongs to one block: the copy gets its own
            c.addPanel(p.isVisible() ? PanelOcc.copy(o) : new PanelOcc(cm.addPanelTemplate(p.getName(), p.getComments(), projID,
                p, false).getID(), o.getInterpID(), o.getCaption(), o.getSubCaption(), o.getCapOrient(), o.getSchID()));
        }
        return c;
    }
}
