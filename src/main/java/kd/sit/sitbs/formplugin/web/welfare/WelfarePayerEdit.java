/*
 * Edits a welfare withholding payer (福利费扣缴义务人): it narrows five F7 lookups, asks for confirmation
 * before saving, and locks placeofwelfare once bills reference the record. beforeF7Select filters
 * each list by the record's current country, org and place. A save is cancelled on its first pass
 * while a confirm box is shown; confirmCallBack then runs the same operation again with
 * saveConfirmResult set to "1", and that second pass goes through. The placeofwelfare lookup
 * returns through closedCallBack, which checks bill references before it writes the selection.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.welfarepayer.helper.WelfarePayerHelper;
import kd.sit.sitbs.business.socinsurance.welfarepayer.service.WelfarePayerService;

/**
 * 福利费扣缴义务人
 */
public final class WelfarePayerEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Operation option key; it holds "1" only on the re-run that follows a confirmed save, and is
     * read with default "0".
     */
    private static final String PARAKEY_SAVECONFIRMRESULT = "saveConfirmResult";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7选择监听
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this,
                new String[]{"placeofwelfare","lawentity","sinsurdclrule", "basecalrule", "mulsinsurstd"});
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        //设置法律实体是否必录
        boolean isRelLawEntity = WelfarePayerHelper.getIsRelLawentity();
        // lawentity becomes required only when the helper reports that law entities are related;
        // otherwise the form's own setting stays.
        if(isRelLawEntity){
            FieldEdit fieldEdit = this.getControl("lawentity");
            fieldEdit.setMustInput(true);
        }
        // 参保地
        setPlaceOfWelfareEnable();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        BasedataEdit  basedataEdit = (BasedataEdit)args.getSource();
        String key = basedataEdit.getKey();

        // Country and org are read from the entity as currently edited, so unsaved changes count;
        // an id of 0 means nothing is chosen.
        DynamicObject companyDy = this.getModel().getDataEntity(true);
        long countryId = companyDy.getLong("country.id");
        long orgId = companyDy.getLong("org.id");

        if(HRStringUtils.equals("placeofwelfare",key)) {
            // 参保地
            if(0L == countryId){
                String msg = ResManager.loadKDString("请先维护国家/地区。", "WelfarePayerEdit_5", "sit-sitbs-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            QFilter countryFilter = new QFilter("country.id", "=", countryId);
            ListShowParameter listShowParameter = (ListShowParameter) args.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(countryFilter);

            // The selection returns via closedCallBack with actionId "placeofwelfare" rather than
            // being written directly, so bill references can be checked first.
            listShowParameter.setCloseCallBack(new CloseCallBack(this,"placeofwelfare"));
        } else if (HRStringUtils.equals("lawentity",key)) {
            QFilter propctlFilter = new QFilter("propctl", "like" , "%,4,%");
            propctlFilter.or(new QFilter("entitytype", "=", "3"));
            // Law entities already used by enabled payers are left out of the list.
            QFilter lawEntityFilter = existLawEntityId();
            // 排除已维护的
            if(lawEntityFilter != null){
                propctlFilter.and(lawEntityFilter);
            }

            ListShowParameter listShowParameter = (ListShowParameter) args.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(propctlFilter);
        } else if(HRStringUtils.equals("sinsurdclrule",key) || HRStringUtils.equals("basecalrule",key)){
            // 申报规则、基数规则
            if(0L == countryId){
                // 判断是否维护国别
                String msg = ResManager.loadKDString("请先维护国家/地区。", "WelfarePayerEdit_5", "sit-sitbs-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            // Both rule lists are filtered by country; only basecalrule also gets the org-based
            // data-permission filter.
            QFilter countryFilter = new QFilter("country.id", "=", countryId);
            // 基数规则控制数据权限
            if(HRStringUtils.equals("basecalrule",key)){
                countryFilter.and(SITPermissionServiceHelper.getBaseDataFilter("sitbs_basecalrule",orgId));
            }

            ListShowParameter listShowParameter = (ListShowParameter) args.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(countryFilter);
        } else if (StringUtils.equals("mulsinsurstd", key)){
            // 参保档次
            // 参保档次归属及控制
            boolean isNotSamePlace = "dif".equals(companyDy.getString("sinsurstdcontrol"));
            long insurAreaId = companyDy.getLong("placeofwelfare.id");
            // 1.参保档次归属为：“参保地之间不同”时，参保地不作为必填选项
            boolean isInvalid = !isNotSamePlace && insurAreaId == 0L;
            // 0.判断是否维护参保地
            if(isInvalid){
                String msg = ResManager.loadKDString("请先维护参保地。", "WelfarePayerEdit_7", "sit-sitbs-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            // 2.当参保地之间相同，只显示扣缴义务人参保地的参保档次
            if(!isNotSamePlace){
                // 过滤参保地存在的参保档次
                args.getCustomQFilters().add(new QFilter("insurarea", "=", insurAreaId));
                args.getCustomQFilters().add(SITPermissionServiceHelper.getBaseDataFilter("sitbs_sinsurstd",orgId));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存或保存并新增，校验并提示
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // SaveAndNew reports its original key, so both save buttons reach the same check.
        if (operate instanceof SaveAndNew) {
            operateKey = ((SaveAndNew) operate).getOriOperateKey();
        }
        // Only save and saveandnew are checked, and only when the law-entity relation is on; other
        // operations pass untouched.
        if (operateKey.equals("save") || operateKey.equals("saveandnew")) {
            boolean isRelLawEntity = WelfarePayerHelper.getIsRelLawentity();
            if (isRelLawEntity) {
                saveWelfarePayerConfirm(operate, args);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取actionId
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A lookup closed without a choice has no return data and changes nothing.
        if(actionId == null){
            return;
        }
        if(returnData == null){
            return;
        }
        // 关闭回调
        DynamicObject dataEntity = getModel().getDataEntity(true);
		// id is 0 for a record not yet saved.
		long welfareId = dataEntity.getLong("id");
        long viewPlaceOfWelfareId = dataEntity.getLong("placeofwelfare.id");

        switch (actionId){
            case "placeofwelfare":
                // 取选中的参保地
                Iterator<ListSelectedRow> iterator = ((ListSelectedRowCollection) returnData).iterator();
                // 只返回一条
                if(iterator.hasNext()){
                    Object primaryKeyValue = iterator.next().getPrimaryKeyValue();

				// The reference check runs only for a saved record that already has a place and a
				// numeric key. Otherwise the choice is written directly: for a new record with id
				// 0 it goes straight to placeofwelfare.
				boolean mustCheckReferences = welfareId > 0 &&
						viewPlaceOfWelfareId > 0 &&
						(primaryKeyValue instanceof Long || primaryKeyValue instanceof Integer);
				if (mustCheckReferences) {
					Set<String> referencedBillFromIds = WelfarePayerService.getReferencedBillFromIdsByCompanyId(welfareId);
					boolean isReferenceByBill = !referencedBillFromIds.isEmpty();
					// When bills reference the payer, the choice is dropped, and
					// setPlaceOfWelfareEnable locks the field and restores the stored place.
					if (isReferenceByBill) {
                            // 已被单据引用，参保地不可修改
                            setPlaceOfWelfareEnable();
                        } else {
                            this.getModel().setValue("placeofwelfare", primaryKeyValue);
                        }
                    } else {
                        this.getModel().setValue("placeofwelfare", primaryKeyValue);
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // callBackId is the operateKey given to ConfirmCallBackListener, so it is "save" or
        // "saveandnew". Only a Yes result re-runs that operation with the confirmation flag; any
        // other result leaves the save cancelled.
        switch (callBackId) {
            case "save":
            case "saveandnew":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(PARAKEY_SAVECONFIRMRESULT, "1");
                    this.getView().invokeOperation(callBackId, operateOption);
                }
                break;
        }
    }

    /**
     * 描述: 	保存前确认
     * @param operate 操作类型
     * @param args 操作参数
     */
    private void saveWelfarePayerConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
        // The option is absent on the user's own click, so it reads as "0" and the confirm path
        // runs.
        String confirmResult = operate.getOption().getVariableValue(PARAKEY_SAVECONFIRMRESULT, "0");
        String operateKey = operate.getOperateKey();
        if (operate instanceof SaveAndNew) {
            operateKey = ((SaveAndNew) operate).getOriOperateKey();
        }
        // First pass: cancel the save and show the confirm. The re-run carries "1", skips this
        // block, and the save proceeds.
        if (!StringUtils.equals(confirmResult, "1")) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            args.setCancel(true);
            // 1、提示
            String lawEntityName = dynamicObject.getString("lawentity.name") + "\r\n";
            String countryName = dynamicObject.getString("country.name") + "\r\n";
            String placeOfWelfareName = dynamicObject.getString("placeofwelfare.name");

            String headerMsg = ResManager.loadKDString("请确认所选法律实体、国家/地区、参保地是否匹配无误",
                    "WelfarePayerEdit_1", "sit-sitbs-formplugin", new Object[0]);
            // The law entity, country and place names fill placeholders {0}, {1} and {2} through
            // MessageFormat.
            String bottomMsg = ResManager.loadKDString("法律实体：{0}国家/地区：{1}参保地：{2}",
                    "WelfarePayerEdit_2", "sit-sitbs-formplugin", new Object[0]);

            getView().showConfirm(headerMsg,
                    MessageFormat.format(bottomMsg, lawEntityName, countryName, placeOfWelfareName),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(operateKey));
        }
    }

    /**
     * 描述: 	法律实体已经维护的
     * @return kd.bos.orm.query.QFilter
     */
    private QFilter existLawEntityId(){
        // 已经维护
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        DynamicObject[] welfarePayers = hrBaseServiceHelper.query("lawentity", new QFilter[]{qFilterEnable});
        if(welfarePayers == null || welfarePayers.length == 0){
            return null;
        }
        List<Long> lawEntityIds = new ArrayList<>(welfarePayers.length);
        for(DynamicObject welfarePayer : welfarePayers){
            lawEntityIds.add(welfarePayer.getLong("lawentity.id"));
        }
        return new QFilter("id", "not in", lawEntityIds);
    }

    private void setPlaceOfWelfareEnable(){
        // 扣缴义务人已被单据引用时，参保地不可修改
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long pkId = dataEntity.getLong("id");
        // A record with id 0 is new, so it has no bill references and stays editable.
        if(pkId == 0){
            // 新增，可编辑
            this.getView().setEnable(Boolean.TRUE, "placeofwelfare");
            return;
        }
        Set<String> referencedBillFromIds = WelfarePayerService.getReferencedBillFromIdsByCompanyId(pkId);
        boolean isReferenceByBill = !referencedBillFromIds.isEmpty();
        // When bills reference the payer, the field is locked and any unsaved place change is
        // reverted to the stored value.
        if(isReferenceByBill){
            this.getView().setEnable(Boolean.FALSE, "placeofwelfare");
            // 参保地与库中不同时，恢复为库中的值
            DynamicObject entity = HRBaseServiceHelper.create("sitbs_welfarepayer").queryOne("placeofwelfare.id", pkId);
            long placeOfWelfareIdInDb = entity.getLong("placeofwelfare.id");
            // The model is written only when the stored place differs from the one on the form.
            if(placeOfWelfareIdInDb != dataEntity.getLong("placeofwelfare.id")){
                this.getModel().setValue("placeofwelfare", placeOfWelfareIdInDb);
            }
            // 从变更字段集合中移除参保地
            BizChangedHelper.operateBizChangedSet(dataEntity, Collections.singletonList("placeofwelfare"), BizChangedHelper.OperateEnum.DELETE);
        } else {
            // 未被引用，可编辑
            this.getView().setEnable(Boolean.TRUE, "placeofwelfare");
        }
    }
}
