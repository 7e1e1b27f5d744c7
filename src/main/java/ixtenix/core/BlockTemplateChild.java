package ixtenix.core;

import java.sql.SQLException;

import ixtenix.block.BlockType;

import model3.Audit;

import util.SBException;

/**The override of a parent block template for one well (a CHTBLOCK row with
 * parent_id and well_id): its own list of panel occurrences.*/
public class BlockTemplateChild extends BlockTemplate {

    private final int parentID;
    private final int wellID;

    public BlockTemplateChild(ChartManager cm, int id, int parentID, int wellID, BlockType type, String name,
        String comments, int projID, Audit audit, int acm) {
        super(cm, id, type, name, comments, projID, audit, acm);
        this.parentID = parentID;
        this.wellID = wellID;
    }

    @Override
    public Integer getParentID() {
        return parentID;
    }

    @Override
    public int getWellID() {
        return wellID;
    }

    @Override
    public ChartTemplateBase copy(ChartManager cm, String name, String comments, int projID) throws SQLException, SBException {
        throw new IllegalArgumentException("A child block template is not copied on its own");
    }
}
