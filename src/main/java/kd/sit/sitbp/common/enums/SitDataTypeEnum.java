package kd.sit.sitbp.common.enums;

/**
 * The preset data types of parameter items (base data sitbs_datatype), by the id of their record.
 */
public enum SitDataTypeEnum {
    NUMBER(1010L),
    AMOUNT(1020L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
