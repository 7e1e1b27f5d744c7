package ixtenix.block;

import ixtenix.core.BlockTemplate;

import model3.SBdb;

/**A map block that shows where the chart's wells are.*/
public class LocationBlock extends MapBlock {

    public LocationBlock(SBdb sbdb, BlockTemplate template) {
        super(sbdb, template);
    }
}
