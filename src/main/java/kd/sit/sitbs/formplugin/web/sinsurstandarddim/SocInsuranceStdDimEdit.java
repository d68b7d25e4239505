/*
 * Backs the edit form of a social insurance standard dimension record, where the user picks a
 * source master-data entity (srcentity) and a configured dimension field (sidimfield). From these
 * picks the form derives fieldtype and srcfieldentity. Both pickers are limited to rows of
 * sitbs_sidimfield that carry the SI_DIM_FIELD_CFG_DETAIL_ID config id and are not marked deleted.
 * propertyChanged clears or derives the dependent fields, and getFieldType walks the entity
 * metadata along the dotted field path. When the record's id is referenced by a standard,
 * rollBackData locks both pickers and restores the stored values, both at bind time and before
 * save or submit.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandarddim;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standarddim.service.SocInsuranceStandardDimService;

/**
 * 参保缴纳维度标准表单控制插件
 */
public final class SocInsuranceStdDimEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Written to only in the catch block of getFieldType.
     */
    private static final Log LOGGER = LogFactory.getLog(SocInsuranceStdDimEdit.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("srcfieldname");
        // Routes F7 lookups on both picker fields to beforeF7Select in this plugin.
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this, new String[]{"srcentity", "sidimfield"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 设置维度档案字段是否可编辑
        setDimFieldEnable();
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {

        final String name = beforeF7SelectEvent.getProperty().getName();
        // Only the two registered fields are handled, and any other property name adds no filter.
        switch (name) {
            case "srcentity":
                //只能选择维度档案字段配置中已配置的主数据实体
                QFilter cfgQFilter = new QFilter("sidimfieldcfgid", "=", SInsuranceConstants.SI_DIM_FIELD_CFG_DETAIL_ID);
                cfgQFilter.and("markdelete", "=", false);
                DynamicObjectCollection dimFieldCfgDys = HRBaseServiceHelper.create("sitbs_sidimfield").queryOriginalCollection("srcentity.number", cfgQFilter.toArray());
                // If no configured rows are found, the filter is still added, using an empty set.
                Set<String> billFormIds = Collections.emptySet();
                if (dimFieldCfgDys != null && !dimFieldCfgDys.isEmpty()) {
                    // Several field configs can share one entity, so collecting into a set drops
                    // the repeated entity numbers.
                    billFormIds = dimFieldCfgDys.stream().map(dimFieldCfgDy -> dimFieldCfgDy.getString("srcentity.number")).collect(Collectors.toSet());
                }
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("number","in", billFormIds));
                break;
            case "sidimfield":
                // Reads the entity currently chosen in the model, which is null when none is
                // chosen; the sidimfield picker is only enabled once an entity is set.
                String srcEntityNumber = this.getModel().getDataEntity(true).getString("srcentity.number");
                QFilter fieldFilter = new QFilter("sidimfieldcfgid", "=", SInsuranceConstants.SI_DIM_FIELD_CFG_DETAIL_ID);
                fieldFilter.and("markdelete", "=", false);
                fieldFilter.and("srcentity.number", "=", srcEntityNumber);
                DynamicObjectCollection siDimFieldCfgDys = HRBaseServiceHelper.create("sitbs_sidimfield").queryOriginalCollection("id", fieldFilter.toArray());
                Set<Long> fieldCfgIds = Collections.emptySet();
                if (siDimFieldCfgDys != null && !siDimFieldCfgDys.isEmpty()) {
                    fieldCfgIds = siDimFieldCfgDys.stream().map(dimFieldCfgDy -> dimFieldCfgDy.getLong("id")).collect(Collectors.toSet());
                }
                // Limits the lookup to the ids of config rows that belong to the chosen source
                // entity.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id","in", fieldCfgIds));
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit on a record whose id is already referenced by a standard are
        // checked.
        if (("save".equals(operateKey) || "submit".equals(operateKey)) && this.isStdDimIdsReferencedByStdCfg()) {
            // The stored values are restored in every case, but the save is cancelled only when
            // srcentity or sidimfield differed. Example: the user switched srcentity from A to B,
            // so the field is reset to A, a tip is shown and the save stops. If only fieldtype
            // differed, the save goes on with the restored values.
            boolean changed = this.rollBackData();
            if (changed) {
                this.getView().showTipNotification(SocInsuranceErrInfoEnum.STD_DIM_DATA_HAD_BEEN_REFERENCED.getErrInfo());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        // Without a change entry there are no old and new values to compare.
        if(changeSet == null || changeSet.length == 0){
            return;
        }
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        switch (name) {
            case "srcentity":
                DynamicObject preSrcEntity = (DynamicObject)changeSet[0].getOldValue();
                DynamicObject currSrcEntity = (DynamicObject) changeSet[0].getNewValue();
                // Dependents are cleared when the entity is removed or has an empty number, or
                // when old and new numbers differ. A first pick (old null, new set) clears
                // nothing.
                boolean needClearRefData = currSrcEntity == null || SITStringUtils.isEmpty(currSrcEntity.getString("number"));
                needClearRefData = needClearRefData || (preSrcEntity != null && currSrcEntity != null && !HRStringUtils.equals(preSrcEntity.getString("number"), currSrcEntity.getString("number")));
                if (needClearRefData) {
                    this.getModel().setValue("sidimfield", null);
                    this.getModel().setValue("fieldtype", null);
                    this.getModel().setValue("srcfieldentity", null);
                }
                // The dimension field can be edited only while an entity with a number is
                // selected.
                Boolean isEnable = currSrcEntity != null && HRStringUtils.isNotEmpty(currSrcEntity.getString("number"));
                this.getView().setEnable(isEnable, "sidimfield");
                break;
            case "sidimfield":
                DynamicObject currDimFieldDy = (DynamicObject)changeSet[0].getNewValue();
                DynamicObject preDimFieldDy = (DynamicObject) changeSet[0].getOldValue();
                // A value with id 0 is handled the same way as a cleared value.
                if (currDimFieldDy == null || currDimFieldDy.getLong("id") == 0) {
                    //有主数据实体，无维度档案字段后，要把相关字段置空
                    this.getModel().setValue("fieldtype", null);
                    this.getModel().setValue("srcfieldentity", null);
                } else {
                    this.getFieldType(currDimFieldDy, preDimFieldDy);
                }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // fieldtype and srcfieldentity are set by code rather than typed by the user. Their
        // entries are deleted from the data entity's changed-field set before the form closes.
        BizChangedHelper.operateBizChangedSet(dataEntity, Lists.newArrayList("fieldtype", "srcfieldentity"), BizChangedHelper.OperateEnum.DELETE);
    }

    private boolean isStdDimIdsReferencedByStdCfg(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long pkId = dataEntity.getLong("id");
        // A record not yet saved has id 0, so it never counts as referenced.
        if (pkId <= 0) {
            return false;// 创建的时候，默认没有被标准引用
        }
        // Loads the full set of referenced ids on every call and then tests membership.
        Set<Long> stdDimIdsReferencedByStdCfg = SocInsuranceStandardDimService.getStdDimIdsReferencedByStd();
        return stdDimIdsReferencedByStdCfg.contains(pkId);
    }

    private void setDimFieldEnable() {
        // A referenced record gets both pickers locked and its stored values restored.
        if (this.isStdDimIdsReferencedByStdCfg()) {
            //已经被参保缴纳标准引用的维度档案数据，页面值无法编辑
            this.rollBackData();
        } else {
            //先重置所有只读字段为可编辑状态
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // For a record that is not referenced, srcentity is always editable and sidimfield
            // only when an entity number is present.
            this.getView().setEnable(Boolean.TRUE, "srcentity");
            String srcBillFormId = dataEntity.getString("srcentity.number");
            this.getView().setEnable(!HRStringUtils.isEmpty(srcBillFormId), "sidimfield");
        }
    }

    /**
     * Both callers run this only after isStdDimIdsReferencedByStdCfg returned true, so pkId is a
     * saved id and queryOne looks up an existing row.
     */
    private boolean rollBackData(){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long pkId = dataEntity.getLong("id");
            // 先设置维度档案相关的字段不可编辑
            this.getView().setEnable(Boolean.FALSE, "srcentity", "sidimfield");
            // 回退缓存中维度档案的主数据实体字段
            DynamicObject dataEntityInDb = HRBaseServiceHelper.create("sitbs_sinsurstddim").queryOne("srcentity.id,sidimfield.id,srcfieldentity,fieldtype", pkId);
            String srcEntityIDInDb = dataEntityInDb.getString("srcentity.id");
            long siDimFieldIdInDb = dataEntityInDb.getLong("sidimfield.id");
            String srcFieldEntityInDb = dataEntityInDb.getString("srcfieldentity");
            String fieldTypeInDb = dataEntityInDb.getString("fieldtype");
            // Only srcentity id and sidimfield id decide the result, while fieldtype and
            // srcfieldentity are restored without being compared. Example: a model sidimfield id
            // of 5 against a stored id of 7 gives true.
            boolean hasChanged = !HRStringUtils.equals(dataEntity.getString("srcentity.id"), srcEntityIDInDb) || dataEntity.getLong("sidimfield.id") != siDimFieldIdInDb;
            // All four stored values are written between beginInit and endInit, and then each
            // control is refreshed with updateView.
            this.getModel().beginInit();
            this.getModel().setValue("srcentity", srcEntityIDInDb);
            this.getModel().setValue("sidimfield", siDimFieldIdInDb);
            this.getModel().setValue("srcfieldentity", srcFieldEntityInDb);
            this.getModel().setValue("fieldtype", fieldTypeInDb);
            this.getModel().endInit();
            this.getView().updateView("srcentity");
            this.getView().updateView("sidimfield");
            this.getView().updateView("srcfieldentity");
            this.getView().updateView("fieldtype");
            // After the restore, these four keys are removed from the changed-field set.
            BizChangedHelper.operateBizChangedSet(dataEntity, Arrays.asList("srcentity", "sidimfield", "srcfieldentity", "fieldtype"), BizChangedHelper.OperateEnum.DELETE);
            return hasChanged;
   }

    /**
     * 获取维度档案中主数据实体字段的类型
     * @param currDimFieldDy
     */
    private void getFieldType(DynamicObject currDimFieldDy, DynamicObject preDimFieldDy) {
        // Both values start empty; the finally block stores them only after the whole path was
        // walked, and otherwise reverts the pick.
        String  fieldType = "";
        String srcFieldEntityNumber = "";
        boolean walked = false;

        try {
            // 字段最多三层，只支持基础资料和枚举字段，其他类型提示错误

            String srcFieldNumber = currDimFieldDy.getString("number");
            // Removes every ".id" segment in the path before splitting. Example: "org.id" becomes
            // "org", one level, and "a.b.id" becomes the segments a and b.
            srcFieldNumber = srcFieldNumber.replaceAll("\\.id(?=\\.|$)", "");
            String[] srcFields = srcFieldNumber.split("\\.");
            // split drops trailing empty strings, so an empty array arises only from a path made
            // of dots alone.
            if (srcFields.length == 0){
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.STD_DIM_SRC_FIELD_IS_EMPTY.getErrInfo());
                return;
            }
            if (srcFields.length > 3){
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.STD_DIM_SRC_FIELD_LEVEL_MORE_THAN_THREE.getErrInfo());
                return;
            }
            String billFormId = currDimFieldDy.getString("srcentity.number");
            // Resolution starts at the source entity, and its name is the default srcfieldentity
            // when the first segment is an enum.
            MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
            DataEntityPropertyCollection properties = type.getProperties();
            srcFieldEntityNumber = type.getName();
            // Each segment is looked up in the current property collection, which a base-data
            // segment replaces with the properties of the entity it references.
            for(String srcField : srcFields) {
                IDataEntityProperty iDataEntityProperty = properties.get(srcField);
                if (iDataEntityProperty == null) {
                    this.getView().showErrorNotification(SocInsuranceErrInfoEnum.STD_DIM_SRC_FIELD_NOT_REFERENCED_BY_SRC_ENTRY.getErrInfo());
                    return;
                }
                // A property without an alias has no database column, so it cannot serve as a
                // dimension.
                if (HRStringUtils.isEmpty(iDataEntityProperty.getAlias())) {
                    this.getView().showErrorNotification(SocInsuranceErrInfoEnum.STD_DIM_SRC_FIELD_NOT_CONTAIN_DB_FIELD.getErrInfo(srcField));
                    return;
                }
                // Only the exact BasedataProp class is accepted, so subclasses fall through to the
                // unsupported branch.
                if (iDataEntityProperty instanceof BasedataProp && iDataEntityProperty.getClass() == BasedataProp.class) {
                    properties = ((DynamicComplexProperty)iDataEntityProperty).getDynamicComplexPropertyType().getProperties();//更新下类型
                    srcFieldEntityNumber = ((BasedataProp)iDataEntityProperty).getBaseEntityId();
                    fieldType = "basedata";
                } else if (iDataEntityProperty.getClass() == ComboProp.class) {
                    fieldType = "enum";
                } else {
                    // Any other property type empties both values and ends the walk, which leads
                    // to the type error below.
                    fieldType = "";
                    srcFieldEntityNumber = "";
                }
                if ((HRStringUtils.isEmpty(fieldType))) {
                    break;
                }
            }

            // Catches a walk that ended on an unsupported type. Example: in "a.b" with a base data
            // and b a text field, the type is emptied and this error is shown.
            if (HRStringUtils.isEmpty(fieldType)) {
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.STD_DIM_SRC_FIELD_TYPE_ERROR.getErrInfo());
                return;
            }
            walked = true;
        } catch (Exception ex) {
            LOGGER.error("SocInsuranceStdDimEdit.closedCallBack: ", ex);
            // Any failure is logged and rethrown as a business exception, and the finally block
            // still runs first.
            throw new KDBizException(ex, new ErrorCode("", ex.toString()), new Object[0]);
        }finally {
            // On success both derived values are written. After any early return or exception,
            // sidimfield goes back to its previous value inside beginInit/endInit and is shown
            // again, and fieldtype and srcfieldentity keep their earlier values.
            if (walked && !HRStringUtils.isEmpty(fieldType) && !HRStringUtils.isEmpty(srcFieldEntityNumber)){
                this.getModel().setValue("fieldtype", fieldType);
                this.getModel().setValue("srcfieldentity", srcFieldEntityNumber);
            }else{
                this.getModel().beginInit();
                this.getModel().setValue("sidimfield", preDimFieldDy);
                this.getModel().endInit();
                this.getView().updateView("sidimfield");
            }
        }
    }

}
