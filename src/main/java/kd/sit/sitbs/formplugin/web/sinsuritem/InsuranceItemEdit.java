/*
 * Edits an insurance item record, which pairs an insurance type ("group") with a parameter item
 * ("insurancetypeattr"). The parameter item F7 only offers items of the record's country that are
 * not already used under the same group. When the parameter item changes, the pair is checked
 * again against the database, and the data type, precision and rounding are copied from the chosen
 * item. setControlByDataType shows or hides the precision field according to the data type.
 * Country defaults to the group's country on create and on bind. A save caches the group id in the
 * page cache under "_insurTypeId", and the next new record on the page reads it to preset its
 * group. A delete passes the ignored reference entities through InsuranceItemList.
 */
package kd.sit.sitbs.formplugin.web.sinsuritem;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 社保参数项编辑页面
 */
public final class InsuranceItemEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final String DATA_TYPE = "datatype";
    private static final String DATA_PRECISION = "dataprecision";
    private static final String DATA_ROUND = "dataround";
    private static final String INSURANCE_TYPE = "group";

    private static final String COUNTRY = "country";

    private static final String INSURANCE_TYPE_ATTR = "insurancetypeattr";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 获取基础资料编辑选项
        BasedataEdit insuranceTypeAttr = getControl(INSURANCE_TYPE_ATTR);
        // Registers this plugin as the F7 listener of the parameter item field, so beforeF7Select
        // can filter the items offered there.
        insuranceTypeAttr.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        IDataEntityProperty property = args.getProperty();
        final String controlName = property.getName();// 取属性名

        if (StringUtils.equals(controlName, INSURANCE_TYPE_ATTR)) {
            // Only the first change entry is examined. Clearing the parameter item also clears the
            // data type, precision and rounding derived from it.
            if (changeData[0].getNewValue() == null) {
                getModel().setValue(DATA_TYPE, null);
                getModel().setValue(DATA_PRECISION, null);
                getModel().setValue(DATA_ROUND, null);
            } else {
                // 获取 当前选中的 参数项， 再查询对应的 数据类型，进而设置精度、几舍几入
                DynamicObject insuranceTypeAttr = (DynamicObject) changeData[0].getNewValue();

                // 唯一性校验： 相同的（险种+参数项）不能新增重复
                DynamicObject insurTypeDy = getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
                // Asks the database whether a stored item already has this group id and attribute
                // id. Without a group there is no pair to check yet.
                if (insurTypeDy != null && checkInsurTypeAttrForSameInsurType(insurTypeDy.getLong("id"), insuranceTypeAttr.getLong("id"))) {
                    // 存在相同的参数项，人员即将选择的不允许选择
                    String errInfo = SocInsuranceErrInfoEnum.EXISTS_SAME_INSURE_TYPE_AND_ATTR.getErrInfo(insurTypeDy.getString("name"), insuranceTypeAttr.getString("name"));
                    this.getView().showTipNotification(errInfo);
                    // The reset is made between beginInit and endInit, so setting the field to
                    // null does not run this handler again.
                    getModel().beginInit();
                    // 先置空
                    getModel().setValue(INSURANCE_TYPE_ATTR, null);
                    getModel().endInit();
                    return;
                }

                // Passing true makes setControlByDataType also copy the type, precision and
                // rounding values from the newly chosen parameter item.
                setControlByDataType(insuranceTypeAttr.getDynamicObject(DATA_TYPE), true);
            }
        }

    }

    /**
     * 判断数据库中是否存在同样的【险种+参数项】
     *
     * @param insurTypeId     险种id
     * @param insurTypeAttrId 参数项id
     * @return 存在 返回true; 不存在 返回 false
     */
    private boolean checkInsurTypeAttrForSameInsurType(long insurTypeId, long insurTypeAttrId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");

        QFilter filter = new QFilter(INSURANCE_TYPE, "=", insurTypeId);
        filter.and(INSURANCE_TYPE_ATTR, "=", insurTypeAttrId);
        return helper.isExists(filter.toArray());
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        DynamicObject insurTypeDy = getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
        // A group already on the new record is kept. Otherwise the group id cached by an earlier
        // save on this page is used, and only when it is positive.
        if (HRObjectUtils.isEmpty(insurTypeDy)) {
            String groupIdStr = this.getView().getPageCache().get("_insurTypeId");
            if (StringUtils.isNotEmpty(groupIdStr)) {
                long groupId = Long.parseLong(groupIdStr);
                if (groupId > 0) {
                    getModel().setValue(INSURANCE_TYPE, groupId);
                    insurTypeDy = getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
                }
            }
        }

        // 默认国家为险种上的设置国家
        if (!HRObjectUtils.isEmpty(insurTypeDy)) {
            // The country is copied from the group, whether the group was set before or just
            // loaded from the cache.
            getModel().setValue(COUNTRY, insurTypeDy.getDynamicObject(COUNTRY));
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 初始化精度和几舍几入
        DynamicObject dataType = getModel().getDataEntity(true).getDynamicObject(DATA_TYPE);
        // Passing false only adjusts the visibility of the precision field and leaves the stored
        // values alone, so bound data is not overwritten.
        setControlByDataType(dataType, false);

        // 默认国家为险种上的设置国家
        DynamicObject insurTypeDy = getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
        if (!HRObjectUtils.isEmpty(insurTypeDy)) {
            // Runs on every bind, so the country always follows the current group even when the
            // record already holds another country.
            getModel().setValue(COUNTRY, insurTypeDy.getDynamicObject(COUNTRY));
        }
    }

    /**
     * Compares the data type id with SitDataTypeEnum NUMBER and AMOUNT to set the precision
     * field's visibility and mandatory flag. Any other type leaves the control as it is. When
     * isModifyDataType is true, values are copied from the parameter item currently on the record,
     * and nothing is copied if that item is null.
     */
    public void setControlByDataType(DynamicObject dataType, boolean isModifyDataType) {
        if (Objects.isNull(dataType)) {
            // A null data type hides precision without changing its mandatory flag.
            getView().setVisible(Boolean.FALSE, DATA_PRECISION);
            return;
        }
        long dataTypeId = dataType.getLong("id");
        // 精度
        BasedataEdit accuracyControl = getView().getControl(DATA_PRECISION);

        // 获取参数项
        DynamicObject insuranceTypeAttr = getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE_ATTR);
        if (SitDataTypeEnum.NUMBER.getId() == dataTypeId) {
            //数字： 数据精度必录
            accuracyControl.setMustInput(true);
            // 设置数据精度visible为true
            getView().setVisible(Boolean.TRUE, DATA_PRECISION);

            if (isModifyDataType) {
                if (!Objects.isNull(insuranceTypeAttr)) {
                    getModel().setValue(DATA_TYPE, insuranceTypeAttr.getDynamicObject(DATA_TYPE));
                    // Number copies precision as well, while amount (below) copies only the type
                    // and rounding, because its precision field is hidden.
                    getModel().setValue(DATA_PRECISION, insuranceTypeAttr.getDynamicObject(DATA_PRECISION));
                    getModel().setValue(DATA_ROUND, insuranceTypeAttr.getDynamicObject(DATA_ROUND));
                }
            }
        } else if (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) {
            //金额：数据精度非必录并隐藏
            accuracyControl.setMustInput(false);
            getView().setVisible(Boolean.FALSE, DATA_PRECISION);

            if (isModifyDataType) {
                if (!Objects.isNull(insuranceTypeAttr)) {
                    getModel().setValue(DATA_TYPE, insuranceTypeAttr.getDynamicObject(DATA_TYPE));
                    getModel().setValue(DATA_ROUND, insuranceTypeAttr.getDynamicObject(DATA_ROUND));
                }
            }
        }
    }

    /**
     * 选择参数项 过滤当前入库的国家地区
     *
     * @param evt 前台选择ｆ７参数容器
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // A country id of 0 means no country is set yet, so the F7 is cancelled before any query
        // runs.
        long countryId = getModel().getDataEntity(true).getLong("country.id");
        if (0 == countryId) {
            String msg = ResManager.loadKDString("请先维护国家/地区。", "InsuranceTypeProEdit_0", "sit-sitbs-formplugin");
            getView().showTipNotification(msg);
            evt.setCancel(true);
            return;
        }
        // 获取 事件源
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();
        if (StringUtils.equals(INSURANCE_TYPE_ATTR, key)) {
            QFilter countryFilter = new QFilter("country.id", "=", countryId);

            // 险种下已经设置的参数项不能被再次添加
            long insurTypeId = getModel().getDataEntity(true).getLong("group.id");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
            QFilter filter = new QFilter(INSURANCE_TYPE, "=", insurTypeId);
            filter.and(countryFilter);
            // Collects the parameter item ids already used by insurance items with the same group
            // and country.
            DynamicObjectCollection insuranceItemDys = helper.queryOriginalCollection("insurancetypeattr.id",
                    filter.toArray());
            // The "not in" condition is added only when such ids exist.
            if (insuranceItemDys != null && insuranceItemDys.size() > 0) {
                Set<Long> existedAttrIds = insuranceItemDys.stream().map(insuranceItemDy -> insuranceItemDy.getLong("insurancetypeattr.id")).collect(Collectors.toSet());
                // The exclusion is added to countryFilter itself, so the single filter set on the
                // list carries both the country condition and the exclusion.
                countryFilter.and("id", "not in", existedAttrIds);
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(countryFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("save".equals(operateKey)) {
            // The group id is cached only when positive, so a save without a group does not
            // overwrite an earlier cached id.
            long groupId = getModel().getDataEntity(true).getLong(INSURANCE_TYPE + ".id");
            if (groupId > 0) {
                //save险种id，同步过去险种默认国家
                this.getView().getPageCache().put("_insurTypeId", String.valueOf(groupId));
            }
        }

        if ("delete".equals(operateKey)) {
            super.beforeDoOperation(args);
            // Shares the entity exclusion list with the list page, so deletes from either page
            // ignore the same references.
            InsuranceItemList.ignoreRefEntityIds(formOperate);
        }
    }
}
