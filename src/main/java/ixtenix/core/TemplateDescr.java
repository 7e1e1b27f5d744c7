package ixtenix.core;

import java.time.LocalDate;

/**What lists and searches show of a template; ordered by name.*/
public interface TemplateDescr extends Comparable<TemplateDescr> {

    int getID();

    String getName();

    /**@return the project, 0 for a global template.*/
    int getProjID();

    /**@return the well list of a chart template, else 0.*/
    default int getWellListID() {
        return 0;
    }

    /**@return the date last modified, or null.*/
    LocalDate getModified();

    @Override
    default int compareTo(TemplateDescr o) {
        return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(o.getName()));
    }
}
