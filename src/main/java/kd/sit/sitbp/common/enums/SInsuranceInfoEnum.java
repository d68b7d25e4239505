package kd.sit.sitbp.common.enums;

import java.text.MessageFormat;

/**
 * Common texts of the social insurance apps; getErrInfo() with no arguments gives the text as it is.
 */
public enum SInsuranceInfoEnum {
    /** The separator of a list of names. */
    COMMON_STOP_SIGN("、");

    private final String text;

    SInsuranceInfoEnum(String text) {
        this.text = text;
    }

    public String getErrInfo(Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
