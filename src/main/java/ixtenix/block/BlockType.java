package ixtenix.block;

import ixtenix.core.TemplateType;

/**Kinds of block (and of block template); stored by name in CHTBLOCK.type.*/
public enum BlockType implements TemplateType {

    WELL("Well"), SCHEME("Scheme"), MAP("Map"), PROJECT("Project");

    private final String shortDescr;

    BlockType(String shortDescr) {
        this.shortDescr = shortDescr;
    }

    public String getShortDescr() {
        return shortDescr;
    }

    /**@return true if blocks of this type take the chart's well when their
     * occurrence has none.*/
    public static boolean inheritsWell(BlockType type) {
        return type == WELL;
    }
}
