// Stand-in for the platform's HR layer: whether a plug-in's validator runs before or after the standard ones.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
