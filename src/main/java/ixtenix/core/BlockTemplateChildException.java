package ixtenix.core;

/**A child (per-well) block template was asked for where a parent is expected.*/
public class BlockTemplateChildException extends RuntimeException {

    private final int blockID;
    private final int wellID;

    public BlockTemplateChildException(String message, int blockID, int wellID) {
        super(message + " (block " + blockID + ", well " + wellID + ")");
        this.blockID = blockID;
        this.wellID = wellID;
    }

    public int getBlockID() {
        return blockID;
    }

    public int getWellID() {
        return wellID;
    }
}
