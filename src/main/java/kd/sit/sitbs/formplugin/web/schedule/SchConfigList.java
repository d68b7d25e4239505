/*
 * Shows on each row of the schedule-configuration list whether any business entity references that
 * configuration, and checks references before disable or unaudit. beforePackageData collects the
 * ids of the page's rows. queryBaseDataReference then marks every referenced id with "1" in
 * refStatusMap, and packageData fills the refstatus column from that map, falling back to "0". For
 * disable and unaudit on one selected row, SchConfigCheckQuoteData can cancel the operation. The
 * disable_schConfig and unaudit_schConfig confirm callbacks rerun it with the isAfterConfirm
 * option, and beforeDoOperation lets that second run through unchecked.
 */
package kd.sit.sitbs.formplugin.web.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sit.sitbs.business.schedule.SchConfigCheckQuoteData;

/**
 * 排班配置列表插件
 *
 */
public final class SchConfigList extends AbstractListPlugin {

    /**
     * Holds reference status per configuration id of the page being packed; each page load clears it.
     */
    private Map<Object, String> refStatusMap = new NullableConcurrentHashMap<>(16,true);

    private static final String KEY_REF_STATUS = "refstatus";
    /**
     * Values written to the refstatus column: "0" means no entity references the row, "1" means at
     * least one does.
     */
    private static final String REF_STATUS_NOREF = "0";
    private static final String REF_STATUS_REFD = "1";


    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        DynamicObjectCollection dys = evt.getPageData();
        List<Long> pkIdList = new ArrayList<>(dys.size());
        refStatusMap.clear();
        // If the row type has no id property, the method returns before any query runs, so no row
        // on this page is marked "1".
        for(DynamicObject dy : dys){
            // 增加判空逻辑
            if(!dy.getDynamicObjectType().getProperties().tryGetValue("id", new RefObject<>())){
                return;
            }
            pkIdList.add(dy.getLong("id"));
        }
        // An empty page gives an empty list, which is still passed to the "in" filter.
        queryBaseDataReference(pkIdList);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        String columnKey = ((ColumnDesc) evt.getSource()).getFieldKey();
        if(KEY_REF_STATUS.equals(columnKey)){
            DynamicObject dy = evt.getRowData();
            Long pkId = dy.getLong("id");
            // Keys are Long values from getLong in queryBaseDataReference, so a boxed id from this
            // row matches by value.
            if(refStatusMap.get(pkId) != null){
                evt.setFormatValue(refStatusMap.get(pkId));
            } else{
                evt.setFormatValue(REF_STATUS_NOREF);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()){
            case "disable":
            case "unaudit":{
                // Any isAfterConfirm value marks a run started from invokeOpAfterConfirm; skipping
                // the check stops the confirm prompt from looping.
                if(formOperate.getOption()!=null && formOperate.getOption().tryGetVariableValue("isAfterConfirm",new RefObject<>())) {
                    return;
                }
                // 取消审核/禁用时判断被引用情况
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // The check runs only with exactly one selected row; with none or several the
                // operation goes ahead unchecked.
                if(rows != null && rows.size() == 1){
                    if(!SchConfigCheckQuoteData.checkQuoteDataById(this.getView(), formOperate.getOperateKey(),rows.get(0).getPrimaryKeyValue(),this.getPluginName())){
                        args.setCancel(true);
                    }
                }
                break;
            }
            default:break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Each callback id maps back to the operation key that gets rerun.
        if("disable_schConfig".equals(evt.getCallBackId())){
            invokeOpAfterConfirm("disable",evt.getResult());
        } else if("unaudit_schConfig".equals(evt.getCallBackId())){
            invokeOpAfterConfirm("unaudit",evt.getResult());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        //设置参数标识
        if ("useobj.name".equals(args.getFieldName())) {
            args.addCustomParam("callFromRefBillEdit", Boolean.TRUE);
        }
    }

    /**
     * 在确认框回调后调用对应的OP
     * @param op 操作编码
     * @param result MessageBoxResult
     */
    private void invokeOpAfterConfirm(String op, MessageBoxResult result) {
        // Only Yes reruns the operation; any other answer leaves the cancelled operation
        // cancelled.
        if(MessageBoxResult.Yes.equals(result)){
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isAfterConfirm","true");
            this.getView().invokeOperation(op,operateOption);
        }
    }

    /**
     * 查询排班配置是否批量被实体使用
     * @param pkIdList 排班配置ID列表
     */
    private void queryBaseDataReference(List<Long> pkIdList){
        // The helper starts on sitbs_schplancfg to read each configuration's useobj, and is later
        // pointed at each referencing entity by setEntityName.
        HRBaseServiceHelper schPlanHelper = new HRBaseServiceHelper("sitbs_schplancfg");
        DynamicObjectCollection schPlanDys = schPlanHelper.queryOriginalCollection("id,useobj.entity,useobj.fieldkey", new QFilter[]{new QFilter("id","in",pkIdList)});

        if(schPlanDys == null || schPlanDys.isEmpty()){
            return;
        }
        // entityCode-pkId<EntityCode,List<Long>>
        Map<String, List<Long>> entityIdMap = new HashMap<>(16);
        // entityCode-fieldKey<EntityCode,String>
        Map<String, String> entityFieldKeyMap = new HashMap<>(16);

        // Groups configuration ids by referencing entity. For example, configs 101 and 102 using
        // entity X with field f give {X:[101,102]} and {X:f}. If two configs name one entity with
        // different field keys, the last one read wins.
        for(DynamicObject schPlanDy : schPlanDys){
            String entityCode = schPlanDy.getString("useobj.entity");
            String fieldKey = schPlanDy.getString("useobj.fieldkey");
            List<Long> pkIds = entityIdMap.get(entityCode);
            if(pkIds == null){
                pkIds = new ArrayList<>(10);
            }
            pkIds.add(schPlanDy.getLong("id"));
            entityIdMap.put(entityCode,pkIds);
            entityFieldKeyMap.put(entityCode,fieldKey);
        }

        StringBuilder sbMsg = new StringBuilder();
        for(Map.Entry<String, List<Long>> entity : entityIdMap.entrySet()){
            schPlanHelper.setEntityName(entity.getKey());
            String bizSchConfigFieldKey = entityFieldKeyMap.get(entity.getKey());
            try {
                // Builds the select "id, f.id" with the filter f in [101,102], finding rows in
                // entity X that point at those configurations.
                DynamicObjectCollection refDyColl = schPlanHelper.queryOriginalCollection("id, " + bizSchConfigFieldKey + ".id", new QFilter(bizSchConfigFieldKey, "in", entity.getValue()).toArray());
                if (refDyColl != null && !refDyColl.isEmpty()) {
                    for (DynamicObject refDy : refDyColl) {
                        refStatusMap.put(refDy.getLong(bizSchConfigFieldKey + ".id"), REF_STATUS_REFD);
                    }
                }
            }catch (Exception exc){
                sbMsg.append(String.format(Locale.ROOT,ResManager.loadKDString("检查到实体标识为%s的适用对象配置异常，无法查询引用状态，请联系管理员。", "SchConfigList_0", "sit-sitbs-formplugin", new Object[0]),entity.getKey())).append("\r\n");
            }
        }
        if(sbMsg.length() > 0){
            // One tip lists every entity whose query failed, one per line.
            this.getView().showTipNotification(sbMsg.toString());
        }
    }
}
