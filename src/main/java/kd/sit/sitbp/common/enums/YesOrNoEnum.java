package kd.sit.sitbp.common.enums;

/**
 * Yes and no as the app stores them in flags and caches: "1" and "0".
 */
public enum YesOrNoEnum {
    YES("1"),
    NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Whether the code is the yes code. */
    public static boolean isYes(String code) {
        return YES.code.equals(code);
    }
}
