package kd.sit.sitbs.business.taxtemplate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.enums.TaxTemplateImportTaxDataEnum;

/**
 * Rules of the tax import/export template form.
 */
public final class TaxTemplateHelper {
    private static final String ENTRY = "entryentity";

    private TaxTemplateHelper() {
    }

    /**
     * Puts the fixed tax-data fields (TaxTemplateImportTaxDataEnum) into the template's field grid as
     * required fields: a field the grid already maps (by fieldkey) is marked required, a missing one
     * gets a row of its own, named like the field in the import or export column (by templatetype,
     * "1" import). On an export template ("2") the fields are also exported. The required mark of these
     * rows is locked.
     */
    public static void setMustInputItem(IDataModel model, IFormView view) {
        String templateType = model.getDataEntity().getString("templatetype");
        for (TaxTemplateImportTaxDataEnum item : TaxTemplateImportTaxDataEnum.values()) {
            String name = item.getSystemFieldName().loadKDString();
            int row = rowOf(model.getEntryEntity(ENTRY), item.getFieldKey());
            if (row < 0) {
                row = model.createNewEntryRow(ENTRY);
                model.setValue("1".equals(templateType) ? "importfield" : "exportfield", name, row);
                model.setValue("taxdisplayname", name, row);
                model.setValue("fieldkey", item.getFieldKey(), row);
            }
            model.setValue("ismustinput", Boolean.TRUE, row);
            if ("2".equals(templateType)) {
                model.setValue("isexport", Boolean.TRUE, row);
            }
            view.setEnable(Boolean.FALSE, row, "ismustinput");
        }
    }

    private static int rowOf(DynamicObjectCollection rows, String fieldKey) {
        for (int i = 0; i < rows.size(); i++) {
            if (fieldKey.equals(rows.get(i).getString("fieldkey"))) {
                return i;
            }
        }
        return -1;
    }
}
