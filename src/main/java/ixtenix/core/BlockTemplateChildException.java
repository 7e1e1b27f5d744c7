package ixtenix.core;

/**A child (per-well) block template was asked for where a parent is expected.*/
public class BlockTemplateChildException extends RuntimeException {

    public BlockTemplateChildException(String message, int blockID, int wellID) {
        super(message + " (block " + blockID + ", well " + wellID + ")");
    }
}
