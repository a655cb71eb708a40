package cn.com.xy.sms.sdk.util;

public class StringUtils {
    public static boolean isNull(String s) {
        // A string of only whitespace counts as null.
        return s == null || s.trim().isEmpty();
    }

    /**
     * The number without spaces, dashes and a leading +86, 0086, or 86 before 11 digits.
     */
    public static String getPhoneNumberNo86(String s) {
        if (s == null) {
            return null;
        }
        s = s.replace(" ", "").replace("-", "");
        if (s.startsWith("+86")) {
            return s.substring(3);
        }
        if (s.startsWith("0086")) {
            return s.substring(4);
        }
        // "8613800138000" (13 characters) becomes "13800138000", but an 86 before a shorter number
        // stays. +86 and 0086 are stripped whatever the length.
        if (s.startsWith("86") && s.length() == 13) {
            return s.substring(2);
        }
        return s;
    }

    /**
     * A personal mobile number: 11 digits starting with 1 once the country code is gone.
     */
    public static boolean isPhoneNumber(String s) {
        String num = getPhoneNumberNo86(s);
        // "+86 138-0013-8000" gives true; "10086" gives false.
        return num != null && num.matches("1\\d{10}");
    }
}
