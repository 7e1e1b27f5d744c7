/*
 * Pairs a feature attribute name with the fills for its values, keeping the entries in an
 * unmodifiable copy so later changes to the caller's list do not reach it.
 */
package ixtenix.panel.spatial;

import java.util.List;

/** Fills by value of one feature attribute (a choropleth map). */
public class CategoryFillList {

    private final String propertyName;
    private final List<CategoryFillEntry> list;

    public CategoryFillList(String propertyName, List<CategoryFillEntry> list) {
        this.propertyName = propertyName;
        this.list = List.copyOf(list);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public List<CategoryFillEntry> getList() {
        return list;
    }
}
