package ixtenix.block;

import java.sql.SQLException;

import ixtenix.core.BlockTemplate;

import model3.SBdb;
import model3.project.WellList;

import util.SBException;

/**A well block that shows the wells of a well list together.*/
public class ProjectBlock extends WellBlock {

    private final WellList wellList;

    public ProjectBlock(SBdb sbdb, BlockTemplate template, WellList wellList, BlockProperties bp) throws SQLException, SBException {
        super(sbdb, template, null, bp);
        this.wellList = wellList;
        // TODO fill: setWells(the wells of the well list), and wellListID = its ID
    }

    public WellList getWellList() {
        return wellList;
    }

    @Override
    public BlockType getBlockType() {
        return BlockType.PROJECT;
    }
}
