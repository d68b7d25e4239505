package kd.sit.sitbp.common.enums;

/**
 * The preset insurance-type attributes (base data sitbs_insuranceprop) that the standards
 * check, by the id of their record.
 */
public enum InsurTypeAttrEnum {
    PAY_BASE_TOP_OF_EMPLOYEE(1101L),
    PAY_BASE_BOTTOM_OF_EMPLOYEE(1102L),
    PAY_BASE_TOP_OF_COMPANY(1103L),
    PAY_BASE_BOTTOM_OF_COMPANY(1104L),
    PAY_PROPORTION_OF_COMPANY(1105L),
    PAY_PROPORTION_OF_EMPLOYEE(1106L);

    private final Long id;

    InsurTypeAttrEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
