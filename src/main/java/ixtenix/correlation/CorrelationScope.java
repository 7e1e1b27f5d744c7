package ixtenix.correlation;

/**Which lines a correlation shows: a template's own lines (SINGLE), or the
 * standard ones found in every block (OCCALL), in at least two (OCCTWO) or in
 * any (ALL). Ordered from the narrowest to the widest set.*/
public enum CorrelationScope {

    SINGLE("Single"), OCCALL("In all"), OCCTWO("In two or more"), ALL("All");

    private final String shortString;

    CorrelationScope(String shortString) {
        this.shortString = shortString;
    }

    public String toShortString() {
        return shortString;
    }
}
