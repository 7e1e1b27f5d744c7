package com.stratadata.model3.audit;

import java.time.LocalDate;

/** Light audit record (who created or last modified something, and when) for template lists. */
public class AuditImpl {

    private int creatorID;
    private LocalDate created;
    private int modifierID;
    private LocalDate modified;

    public int getCreatorID() {
        return creatorID;
    }

    public void setCreatorID(int creatorID) {
        this.creatorID = creatorID;
    }

    public LocalDate getCreated() {
        return created;
    }

    public void setCreated(LocalDate created) {
        this.created = created;
    }

    public int getModifierID() {
        return modifierID;
    }

    public void setModifierID(int modifierID) {
        this.modifierID = modifierID;
    }

    public LocalDate getModified() {
        return modified;
    }

    public void setModified(LocalDate modified) {
        this.modified = modified;
    }
}
