/*
 * Carries the header of a stored template, filled field by field through setters after
 * construction with only the ID, and exposes what TemplateDescr asks for: the description doubles
 * as the name, so ordering and toString both use it, and the modification date is read from the
 * audit.
 */
package ixtenix.core;

import com.stratadata.model3.audit.AuditImpl;

import java.time.LocalDate;

/**A chart template header found by a search, without its members.*/
public class TemplateDescrImpl implements TemplateDescr {

    private final int id;
    private String description;
    private String comments;
    private int projectID;
    private int wellListID;
    private AuditImpl audit;
    private int nMbrs;

    public TemplateDescrImpl(int id) {
        this.id = id;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        // Null until setDescription runs; compareTo in TemplateDescr then compares the text
        // "null".
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public int getProjID() {
        return projectID;
    }

    public void setProjectID(int projectID) {
        this.projectID = projectID;
    }

    @Override
    public int getWellListID() {
        return wellListID;
    }

    public void setWellListID(int wellListID) {
        this.wellListID = wellListID;
    }

    public void setAudit(AuditImpl audit) {
        this.audit = audit;
    }

    @Override
    public LocalDate getModified() {
        // Without an audit the date is null, which the interface permits.
        return audit != null ? audit.getModified() : null;
    }

    public void setnMbrs(int nMbrs) {
        this.nMbrs = nMbrs;
    }

    @Override
    public String toString() {
        return description;
    }
}
