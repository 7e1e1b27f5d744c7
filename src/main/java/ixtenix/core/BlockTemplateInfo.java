/*
 * Holds the fields of a parent block template that a list shows: ID, project, type, name,
 * comments, audit and a panel count. ID, type and audit are fixed once built. updateDescr changes
 * name, comments and project together. The panel count starts at 0 and is set only through
 * setnMbrs.
 */
package ixtenix.core;

import com.stratadata.util.DateUtils;

import java.time.LocalDate;

import ixtenix.block.BlockType;

import model3.Audit;

/**A light description of a parent block template, for lists.*/
public class BlockTemplateInfo implements TemplateDescr {

    private final int id;
    private int projID;
    private final BlockType type;
    private String descr;
    private String comments;
    private final Audit audit;
    private int nMbrs;

    public BlockTemplateInfo(int id, int projID, BlockType type, String descr, String comments, Audit audit, int acm) {
        this.id = id;
        this.projID = projID;
        this.type = type;
        this.descr = descr;
        this.comments = comments;
        this.audit = audit;
    }

    public int getBlockID() {
        return id;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return descr;
    }

    @Override
    public int getProjID() {
        return projID;
    }

    public BlockType getType() {
        return type;
    }

    @Override
    public LocalDate getModified() {
        // Null when there is no audit; otherwise the audit's modification time, converted to a
        // date.
        return audit != null ? DateUtils.asLocalDate(audit.getModified()) : null;
    }

    /**@return the number of panel occurrences.*/
    public int getnMbrs() {
        return nMbrs;
    }

    public void setnMbrs(int nMbrs) {
        this.nMbrs = nMbrs;
    }

    /**
     * Replaces all three editable fields at once, so a caller changing only the name passes the
     * current comments and project back in.
     */
    public void updateDescr(String descr, String comments, int projID) {
        this.descr = descr;
        this.comments = comments;
        this.projID = projID;
    }

    @Override
    public String toString() {
        // Lists that render the object directly show the name.
        return descr;
    }
}
