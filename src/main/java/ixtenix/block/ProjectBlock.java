/*
 * Shows the wells of a well list as one well block: the constructor resolves the list's well IDs
 * through the database and, without given properties, derives measured-depth defaults from the
 * block's well.
 */
package ixtenix.block;

import java.sql.SQLException;
import java.util.Objects;

import ixtenix.core.BlockTemplate;
import ixtenix.core.ChartProperties;

import model3.SBdb;
import model3.project.WellList;

import util.SBException;

/**A well block that shows the wells of a well list together.*/
public class ProjectBlock extends WellBlock {

    private final WellList wellList;

    public ProjectBlock(SBdb sbdb, BlockTemplate template, WellList wellList, BlockProperties bp) throws SQLException, SBException {
        super(sbdb, template, null, bp);
        this.wellList = wellList;
        if (wellList != null) {
            wellListID = wellList.getID();
            // IDs that resolve to no well are dropped rather than kept as null entries.
            setWells(wellList.getWellIDs().stream().map(sbdb::getWell).filter(Objects::nonNull).toList());
        }
        // Defaults are built only when no properties were passed and a well is set, so an empty or
        // null list gets no defaults here.
        if (bp == null && getWell() != null) {
            prop = new BlockProperties(BlockProperties.ScaleType.MD);
            prop.setUnits(getWell().getWellUnits());
            setDefaultProperties();
        }
    }

    public WellList getWellList() {
        return wellList;
    }

    /**@return the well list's name.*/
    @Override
    public String getDefaultCaption(ChartProperties cp) {
        return wellList != null ? wellList.getName() : super.getDefaultCaption(cp);
    }

    @Override
    public BlockType getBlockType() {
        return BlockType.PROJECT;
    }
}
