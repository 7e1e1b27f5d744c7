package util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Rounds to the given number of significant digits: direction > 0 rounds up (away from zero),
     * < 0 down (towards zero), 0 to the nearest.
     */
    public static double significantDigitRounder(double value, int digits, int direction) {
        if (value == 0 || !Double.isFinite(value)) {
            return value;
        }
        RoundingMode mode = direction > 0 ? RoundingMode.UP : direction < 0 ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        return new BigDecimal(value).round(new MathContext(digits, mode)).doubleValue();
    }
}
