package ixtenix.core;

/**Placeholders in stored captions, replaced when drawn. Stored as
 * "{NAME}", shown in editors as "&lt;Display name&gt;".*/
public enum CaptionTemplate {

    WELLNAME("Well name");

    private final String descr;

    CaptionTemplate(String descr) {
        this.descr = descr;
    }

    /**@return the stored form, "{NAME}".*/
    public String toStoredString() {
        return "{" + name() + "}";
    }

    public String toDisplayString() {
        return "<" + descr + ">";
    }

    /**@return the caption with stored placeholders in display form; null stays null.*/
    public static String getDisplayString(String stored) {
        if (stored == null) {
            return null;
        }
        for (CaptionTemplate t : values()) {
            stored = stored.replace(t.toStoredString(), t.toDisplayString());
        }
        return stored;
    }

    /**@return the caption with display placeholders in stored form (the reverse of getDisplayString).*/
    public static String getStoredString(String display) {
        if (display == null) {
            return null;
        }
        for (CaptionTemplate t : values()) {
            display = display.replace(t.toDisplayString(), t.toStoredString());
        }
        return display;
    }
}
