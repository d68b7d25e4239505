// Stand-in for the platform's HR layer: the kinds of import row validators.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    BASEDATA_VALIDATOR, CUSTOM_VALIDATOR
}
