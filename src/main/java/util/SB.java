package util;

import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Objects;

/** Static string and number helpers. */
public final class SB {

    private SB() {
    }

    /** Quoted SQL string literal with embedded quotes doubled; NULL for null. */
    public static String DBString(String s) {
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** The value with dp decimal places (decimal point, no grouping). */
    public static String floatString(double value, int dp) {
        return String.format(Locale.ROOT, "%." + Math.max(0, dp) + "f", value);
    }

    public static double round(double value, int dp) {
        if (!Double.isFinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(dp, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundToSignificantFigures(double value, int figures) {
        if (value == 0 || !Double.isFinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).round(new MathContext(figures, RoundingMode.HALF_UP)).doubleValue();
    }

    /** A depth in metres shown in the given units (DepthUnits char) with its abbreviation. */
    public static String getDepthString(float depthM, char units, int dp) {
        DepthUnits u = DepthUnits.getUnits(units);
        return floatString(DepthUtils.convFromM(depthM, u), dp) + u.getAbr();
    }

    /** The string with the characters not allowed in file names replaced by '_'. */
    public static String makeFileName(String name) {
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static String getXMLIndent(int indent) {
        return " ".repeat(Math.max(0, indent));
    }

    /** The string escaped for XML text or attribute values; "" for null. */
    public static String getXMLstring(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&apos;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }
}
