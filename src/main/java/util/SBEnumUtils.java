package util;

public final class SBEnumUtils {

    private SBEnumUtils() {
    }

    /** The constant whose name matches, ignoring case; null if none. */
    public static <T extends Enum<T>> T searchEnum(Class<T> type, String name) {
        for (T t : type.getEnumConstants()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
