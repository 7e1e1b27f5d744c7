/*
 * Collects objects in first-added order, each once, and lists them all in its message;
 * hasUnmatched tells whether anything was collected.
 */
package util;

import java.util.LinkedHashSet;
import java.util.Set;

/** Workspace objects that have no matching database object. */
public class UnmatchedException extends Exception {

    private final Set<Object> unmatched = new LinkedHashSet<>();

    public void addUnmatched(Object o) {
        unmatched.add(o);
    }

    public boolean hasUnmatched() {
        return !unmatched.isEmpty();
    }

    @Override
    public String getMessage() {
        return "Unmatched objects: " + unmatched;
    }
}
