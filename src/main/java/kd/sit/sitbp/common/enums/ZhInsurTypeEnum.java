package kd.sit.sitbp.common.enums;

/**
 * The preset insurance types of China (base data sitbs_welfaretype), by the id of their record:
 * the five social insurances and the housing provident fund.
 */
public enum ZhInsurTypeEnum {
    ENDOWMENT_INSURANCE(1001L),
    MEDICAL_INSURANCE(1002L),
    UNEMPLOYMENT_INSURANCE(1003L),
    /** Employment injury insurance. */
    EMPLOYMENT_INSURANCE(1004L),
    MATERNITY_INSURANCE(1005L),
    Housing_Provident_Fund(1006L);

    private final Long id;

    ZhInsurTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
