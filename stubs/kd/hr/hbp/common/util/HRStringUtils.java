package kd.hr.hbp.common.util;

import java.util.Objects;

/**
 * Stand-in for the host platform's string helper.
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
