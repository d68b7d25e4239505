package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The fixed fields of tax data that every tax-data template carries: the field of the tax-file query
 * entity (itc_taxfilequery) and the name the template shows for it.
 */
public enum TaxTemplateImportTaxDataEnum {
    EMP_NUMBER("empnumber", new SystemFieldName("工号", "TaxTemplateImportTaxDataEnum_0")),
    EMP_NAME("empname", new SystemFieldName("姓名", "TaxTemplateImportTaxDataEnum_1")),
    CARD_TYPE("cardtype", new SystemFieldName("证件类型", "TaxTemplateImportTaxDataEnum_2")),
    CARD_NUMBER("cardnumber", new SystemFieldName("证件号码", "TaxTemplateImportTaxDataEnum_3"));

    private final String fieldKey;
    private final SystemFieldName systemFieldName;

    TaxTemplateImportTaxDataEnum(String fieldKey, SystemFieldName systemFieldName) {
        this.fieldKey = fieldKey;
        this.systemFieldName = systemFieldName;
    }

    /** The alias of the field in the tax-file query entity. */
    public String getFieldKey() {
        return fieldKey;
    }

    public SystemFieldName getSystemFieldName() {
        return systemFieldName;
    }

    /** The name of a fixed field, loaded in the user's language. */
    public static final class SystemFieldName {
        private final String text;
        private final String resId;

        SystemFieldName(String text, String resId) {
            this.text = text;
            this.resId = resId;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, resId, "sit-sitbp-common", new Object[0]);
        }
    }
}
