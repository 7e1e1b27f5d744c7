package com.stratadata.model3.audit;

import java.time.LocalDate;

/** Light audit record (last modifier and modification date) for template lists. */
public class AuditImpl {

    private int modifierID;
    private LocalDate modified;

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
