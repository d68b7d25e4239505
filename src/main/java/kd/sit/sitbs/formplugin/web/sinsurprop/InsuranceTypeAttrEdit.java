/*
 * Controls the precision field on an insurance-type attribute form from the selected data type. It
 * does this both when the form first binds its data and whenever the data type field changes. Both
 * paths pass the current data type object to setControlByDataType. For the number type, that
 * method makes precision required and visible. For the amount type, it makes precision optional,
 * clears it and hides it. When no type is chosen, it only hides precision.
 */
package kd.sit.sitbs.formplugin.web.sinsurprop;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 参保类型属性编辑界面
 *
 */
public final class InsuranceTypeAttrEdit extends AbstractBasePlugIn {
    
    /** 参数类型标识 */
    private static final String DATA_TYPE = "datatype";
    /** 精度标识 */
    private static final String DATA_PRECISION = "dataprecision";

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        IDataEntityProperty property = args.getProperty();
        String controlName = property.getName();
        // Only the first entry of the change set is read, so this handles the new value of a
        // single changed row.
        if (StringUtils.equals(controlName, DATA_TYPE)) {
            // 获取最新的参数类型
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            // 设置控件是否可见
            setControlByDataType(newValue);
        }
    }
  
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 设置默认国家地区币别
        SInsuranceCommonService.createInstance().setDefaultCountryAndCurrency(this, Collections.singletonList("country"));
        // The data type is read after the default country and currency are applied, so the
        // precision field starts in the state that matches the loaded record.
        DynamicObject dataType = getModel().getDataEntity().getDynamicObject(DATA_TYPE);
        setControlByDataType(dataType);
    }
    
    /**
     * 根据参数类型设置精度控件是否可见
     * @param dataType 参数类型
     */
    public void setControlByDataType(DynamicObject dataType) {
        // With no data type the field is hidden, but its required flag is left as it was.
        if (Objects.isNull(dataType)) {
            this.getView().setVisible(Boolean.FALSE, DATA_PRECISION);
            return;
        }
        BasedataEdit accuracyControl = this.getView().getControl(DATA_PRECISION);
        // Precision is marked optional before branching, so any data type other than number or
        // amount leaves it optional with unchanged visibility.
        accuracyControl.setMustInput(false);
        long dataTypeId = dataType.getLong("id");
        if (SitDataTypeEnum.NUMBER.getId() == dataTypeId) {
            accuracyControl.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, DATA_PRECISION);
        } else if (SitDataTypeEnum.AMOUNT.getId() == dataTypeId){
            // The field is made optional here because it is about to be hidden and could not be
            // filled in.
            accuracyControl.setMustInput(false);
            // The stored precision is cleared so a hidden field does not keep a value from an
            // earlier number selection.
            this.getModel().setValue(DATA_PRECISION, null);
            this.getView().setVisible(Boolean.FALSE, DATA_PRECISION);
        }
    }


}
