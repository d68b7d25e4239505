/*
 * Edits a schedule configuration record that is kept in step with a system schedule plan
 * (sch_schedule) and its job (sch_job), whose plan id the page stores in its schedule field. On
 * save or submit it validates the input and then creates or updates the plan, copying matching
 * page fields into it and building plan and job names and numbers from the applicable object's
 * entity. On bind and after copy it reads the stored plan back into the page. Unaudit and disable
 * first run a referenced-data check, and the confirm callbacks rerun the operation with an
 * isAfterConfirm option that skips that check.
 */
package kd.sit.sitbs.formplugin.web.schedule;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.sitbs.business.schedule.SchConfigCheckQuoteData;

/**
 * 调度配置管理编辑插件
 */
public final class SchConfigEdit extends AbstractBasePlugIn {
    /**
     * 调度计划字段
     */
    private static final String KEY_SCHEDULE = "schedule";

    /**
     * 适用对象字段
     */
    private static final String KEY_USEOBJ = "useobj";

    /**
     * Entity key of the system schedule plan, used to look up, check, create and update the plan
     * that the page's schedule field points to.
     */
    private static final String SCH_SCHEDULE = "sch_schedule";

    /**
     * Entity key of the system job; its number is checked for duplicates before a new plan and job
     * are created.
     */
    private static final String SCH_JOB = "sch_job";

    private static final String IS_COPY_PAGE_SAVED = "is_copy_page_saved";

    /**
     * Written to runbyuser on every job created by saveJobInfo.
     */
    private static final long KEY_SCH_JOB_USER_ID = 100L;

    /**
     * Fallback start of generated names and numbers when the entity is missing or the result would
     * be too long, giving for example "SIT_ERROR_BIZ_PLAN" or "SIT_ERROR_BIZ_JOB".
     */
    private static final String ERROR_NUM_PREFIX = "SIT_ERROR_BIZ_";

    /**
     * 业务字段，从系统库调度计划回填页面时跳过
     */
    private static final Set<String> SIT_BIZ_FIELDS = ImmutableSetUtil.of(
        "id", "number", "name", "status", "creator", "modifier", "enable", "createtime", "modifytime", "masterid",
        "simplename", "description", "index", "issyspreset", "disable", "disabledate", "initdatasource", "initstatus",
        "initbatch", "orinumber", "oriname", "oristatus", "useobj", "schedule", "multilanguagetext");

    /**
     * Page fields never copied into the plan by setPageValueToSysDb, so the name, number, status
     * and id set by the save methods are not overwritten by the page's own values.
     */
    private static final Set<String> MUL_LANGUAGE_FIELDS = ImmutableSetUtil.of(
        "name", "number", "description", "simplename", "status", "id", "multilanguagetext");

    /**
     * initSchPlan runs first, while schedule still holds the source record's plan id; clearing
     * schedule afterwards makes the copy's first save create a new plan instead of updating the
     * source's plan.
     */
    @Override
    public void afterCopyData(EventObject evt) {
        // 复制操作后，需要刷新页面中的计划计划中的属性为当前记录值
        initSchPlan();
        // 复制后调度计划缓存对应的字段值应置空
        getModel().setValue(KEY_SCHEDULE, null);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Loads the stored plan's values before binding, so the page shows what the system tables
        // hold rather than what was last saved on the record.
        initSchPlan();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            if (!validateInputData()) {
                args.setCancel(true);
                return;
            }

            // Read before the branch so an empty id or a plan that no longer exists both take the
            // create path.
            String schId = getModel().getDataEntity().getString(KEY_SCHEDULE);
            try {
                if (isSchIdEmpty(schId)) {
                    // 1.新数据，从未保存过，则保存调度计划信息
                    saveSchInfoToSysDb();
                } else {
                    // 2.旧数据，则更新调度计划信息
                    updateSchInfoToSysDb();
                }
            } catch (Exception exc) {
                // Any failure cancels the save, including the KDBizException from
                // genJobOrPlanName, which has already shown its own message, so the user can then
                // see two notifications.
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("调度计划信息保存失败。",
                    "SchConfigEdit_0", "sit-sitbs-formplugin"));
            }
        }

        if ("unaudit".equals(operateKey) || "disable".equals(operateKey)) {
            // The first run of unaudit or disable has no isAfterConfirm option and goes through
            // the referenced-data check; the rerun from invokeOpAfterConfirm carries it and
            // returns here, so the check runs only once.
            if (formOperate.getOption() != null
                && formOperate.getOption().tryGetVariableValue("isAfterConfirm", new RefObject<>())) {
                return;
            }
            // 反审核或停用时校验引用数据。
            if (!SchConfigCheckQuoteData.checkQuoteDataById(getView(), operateKey,
                getModel().getDataEntity().getLong("id"), getPluginName())) {
                // A false result from the check cancels this run; the operation only goes ahead
                // through the confirm callbacks below.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "unaudit":
            case "unsubmit":
                // After unaudit or unsubmit, locks number and useobj for any enable value other
                // than "10", then refreshes the page.
                setFieldEnable();
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Maps each confirm callback id to the operation it reruns; other callback ids do nothing.
        if ("disable_schConfig".equals(event.getCallBackId())) {
            // 停用
            invokeOpAfterConfirm("disable", event.getResult());
        } else if ("unaudit_schConfig".equals(event.getCallBackId())) {
            // 反审核
            invokeOpAfterConfirm("unaudit", event.getResult());
        }
    }

    private void invokeOpAfterConfirm(String op, MessageBoxResult result) {
        // Only a Yes answer reruns the operation; any other answer leaves the cancelled operation
        // cancelled.
        if (MessageBoxResult.Yes.equals(result)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isAfterConfirm", "true");
            getView().invokeOperation(op, operateOption);
        }
    }

    private void setFieldEnable() {
        String enable = (String)getModel().getValue("enable");
        if (!"10".equals(enable)) {
            getView().setEnable(false, new String[] {"number", "useobj"});
        }
    }

    /**
     * 调度计划信息输入校验
     * 
     * @return 是否校验成功
     */
    private boolean validateInputData() {
        // Checks required fields first, so the date comparison below only runs when both dates
        // have been entered.
        if (isBlank()) {
            getView().showMessage(
                ResManager.loadKDString("请按要求填写必填项。", "SchConfigEdit_1", "sit-sitbs-formplugin"));
            return false;
        }
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        Date startTime = dataEntity.getDate("starttime");
        Date endTime = dataEntity.getDate("endtime");
        // Equal start and end times are accepted; only a start strictly after the end is rejected.
        if (startTime.after(endTime)) {
            getView().showTipNotification(
                ResManager.loadKDString("生效时间不能晚于失效时间。", "SchConfigEdit_2", "sit-sitbs-formplugin"));
            return false;
        }

        String schId = dataEntity.getString(KEY_SCHEDULE);

        // 调度计划不存在时，校验待新建的调度计划和调度作业编码是否重复。
        if (isSchIdEmpty(schId)) {
            // The numbers are built by the same method the save path uses, so a duplicate found
            // here is exactly the number that would be saved; when a plan already exists this
            // check is skipped.
            String planNumber = genJobOrPlanNumber(false);
            if (QueryServiceHelper.exists(SCH_SCHEDULE, new QFilter[] {new QFilter("number", "=", planNumber)})) {
                getView().showErrorNotification(
                    ResManager.loadKDString("调度计划“编码”：{0} 已经存在。", "SchConfigEdit_3",
                        "sit-sitbs-formplugin", planNumber));
                return false;
            }

            String jobNumber = genJobOrPlanNumber(true);
            if (QueryServiceHelper.exists(SCH_JOB, new QFilter[] {new QFilter("number", "=", jobNumber)})) {
                getView().showErrorNotification(
                    ResManager.loadKDString("调度作业“编码”：{0} 已经存在。", "SchConfigEdit_4",
                        "sit-sitbs-formplugin", jobNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * True when no id is stored or the stored id no longer matches a plan, so a deleted plan is
     * recreated on save rather than left unsaved by updateSchInfoToSysDb's null return.
     */
    private boolean isSchIdEmpty(String schId) {
        return StringUtils.isEmpty(schId)
            || !new HRBaseServiceHelper(SCH_SCHEDULE).isExists(schId);
    }

    private boolean isBlank() {
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        if (StringUtils.isBlank(dataEntity.getString("number"))) {
            return true;
        }
        if (StringUtils.isBlank(dataEntity.getString("name"))) {
            return true;
        }
        if (StringUtils.isBlank(dataEntity.getString("starttime"))) {
            return true;
        }
        if (StringUtils.isBlank(dataEntity.getString("endtime"))) {
            return true;
        }
        // A cycle count that is blank or zero counts as missing.
        return StringUtils.isBlank(dataEntity.getString("cyclenum")) || 0 == dataEntity.getInt("cyclenum");
    }

    /**
     * 系统表中已经有缓存的调度计划，刷新到页面中
     */
    private void initSchPlan() {
        String schId = getModel().getDataEntity().getString(KEY_SCHEDULE);
        // An empty schedule, as on a new record, leaves the page unchanged.
        if (!StringUtils.isEmpty(schId)) {
            DynamicObject schPlan = new HRBaseServiceHelper(SCH_SCHEDULE).queryOne(schId);
            if (schPlan != null) {
                // 系统库中的计划有缓存值，则以系统库中的值为准，重新设置页面的值
                setSysDbValueToPage(schPlan);
            } else {
                // 系统库中的计划已经被删除
                getView().showErrorNotification(
                    ResManager.loadKDString("调度计划：“{0}”被删除，请重新录入。", "SchConfigEdit_5",
                        "sit-sitbs-formplugin", genJobOrPlanNumber(false)));
            }
        }
    }

    /**
     * Gathers the page's property names, then copies every plan property that also exists on the
     * page and is not in SIT_BIZ_FIELDS, so the record's own identity, status, useobj and schedule
     * keep their values. The copy runs between beginInit and endInit.
     */
    private void setSysDbValueToPage(DynamicObject schPlan) {
        DataEntityPropertyCollection properties = getModel().getDataEntity().getDynamicObjectType().getProperties();
        Set<String> curPropertyNames = new HashSet<>(16);
        for (IDataEntityProperty property : properties) {
            curPropertyNames.add(property.getName());
        }

        getModel().beginInit();
        for (IDataEntityProperty property : schPlan.getDataEntityType().getProperties()) {
            String propertyName = property.getName();
            if (curPropertyNames.contains(propertyName) && !SIT_BIZ_FIELDS.contains(propertyName)) {
                getView().getModel().setValue(propertyName, schPlan.get(propertyName));
            }
        }
        getModel().endInit();
    }

    /**
     * Opposite direction to setSysDbValueToPage: copies page properties that the plan also has,
     * skipping MUL_LANGUAGE_FIELDS and any property starting with "job", so the job reference set
     * by the save methods is never replaced by a page value.
     */
    private void setPageValueToSysDb(DynamicObject schPlan) {
        DynamicObject curPageSchInfo = getModel().getDataEntity();
        DataEntityPropertyCollection properties = schPlan.getDynamicObjectType().getProperties();
        Set<String> sysPropertyNames = new HashSet<>(120);
        for (IDataEntityProperty property : properties) {
            sysPropertyNames.add(property.getName());
        }

        for (IDataEntityProperty property : curPageSchInfo.getDataEntityType().getProperties()) {
            String propertyName = property.getName();
            if (sysPropertyNames.contains(propertyName) && !MUL_LANGUAGE_FIELDS.contains(propertyName) && !propertyName.startsWith("job")) {
                schPlan.set(propertyName, curPageSchInfo.get(propertyName));
            }
        }
    }


    /**
     * 按源动态对象重新更新系统库中的目标动态对象
     */
    private void updateSchInfoToSysDb() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SCH_SCHEDULE);
        DynamicObject curPageSchInfo = getModel().getDataEntity();
        String scheduleId = curPageSchInfo.getString(KEY_SCHEDULE);
        DynamicObject sysSchInfo = helper.queryOne(scheduleId);
        // Only reached when the plan disappears after isSchIdEmpty found it; the save then goes
        // ahead without touching the system tables.
        if (sysSchInfo == null) {
            return;
        }
        // 先设置调度计划的编码、名称
        sysSchInfo.set("name", genJobOrPlanName(false));
        sysSchInfo.set("number", genJobOrPlanNumber(false));

        DynamicObject schJob = sysSchInfo.getDynamicObject("job");
        // An existing job is kept as is, its name and number included; a job is only created when
        // the plan has none.
        if (schJob == null) {
            DynamicObject jobDy = saveJobInfo(curPageSchInfo.getString("useobj.taskdefine.classname"),
                curPageSchInfo.getString("useobj.taskdefine.id"));
            sysSchInfo.set("job", jobDy);
        }
        sysSchInfo.set("status", "0");
        // Runs after the explicit sets; the MUL_LANGUAGE_FIELDS skip keeps name, number and status
        // from being overwritten.
        setPageValueToSysDb(sysSchInfo);

        helper.saveOne(sysSchInfo);
    }

    private String genJobOrPlanName(boolean isJob) {
        DynamicObject curPageSchInfo = getModel().getDataEntity();
        String entityName = curPageSchInfo.getString("useobj.entity");
        // Each of the three checks shows a notification and then throws, which beforeDoOperation
        // catches and uses to cancel the save.
        if (StringUtils.isEmpty(entityName)) {
            String msg = ResManager.loadKDString("适用对象的实体标识不能为空。", "SchConfigEdit_6",
                "sit-sitbs-formplugin");
            getView().showErrorNotification(msg);
            throw new KDBizException(msg);
        }

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        if (mainEntityType == null) {
            String msg = ResManager.loadKDString("适用对象的对应页面不存在。", "SchConfigEdit_9",
                "sit-sitbs-formplugin");
            getView().showErrorNotification(msg);
            throw new KDBizException(msg);
        }
        LocaleString entityCaption = mainEntityType.getDisplayName();
        if (entityCaption == null) {
            String msg = ResManager.loadKDString("适用对象的对应页面没有显示名称。", "SchConfigEdit_10",
                "sit-sitbs-formplugin");
            getView().showErrorNotification(msg);
            throw new KDBizException(msg);
        }
        String suffix = ResManager.loadKDString("调度计划", "SchConfigEdit_8",
            "sit-sitbs-formplugin");
        if (isJob) {
            suffix = ResManager.loadKDString("调度作业", "SchConfigEdit_7",
                "sit-sitbs-formplugin");
        }
        // 名称超过100字符时使用错误前缀加后缀作为名称
        String name = entityCaption.getLocaleValue() + suffix;
        if (name.length() > 100) {
            return ERROR_NUM_PREFIX + suffix;
        }
        return name;
    }

    private String genJobOrPlanNumber(boolean isJob) {
        DynamicObject dataEntity = getModel().getDataEntity();
        String entity = dataEntity.getString("useobj.entity");
        String suffix = isJob ? "JOB" : "PLAN";

        if (StringUtils.isEmpty(entity)) {
            return ERROR_NUM_PREFIX + suffix;
        }
        String prefix = StringUtils.upperCase(entity, Locale.ROOT);
        // For entity "ab_x" and number "A01" this gives "AB_X_A01PLAN" or "AB_X_A01JOB"; no
        // separator goes before the suffix.
        String number = prefix + "_" + dataEntity.getString("number") + suffix;
        // Keeps the result at exactly 80 characters by cutting the record number: with a
        // 70-character prefix and suffix PLAN, prefix, separator and suffix take 75 characters and
        // only the first 5 characters of the number are kept. This branch is only entered when the
        // number is longer than bizNumberLen, so substring stays in range.
        if (number.length() > 80) {
            int bizNumberLen = 80 - (prefix + "_" + suffix).length();
            if (bizNumberLen <= 0) {
                return ERROR_NUM_PREFIX + suffix;
            }
            return prefix + "_" + dataEntity.getString("number").substring(0, bizNumberLen) + suffix;
        }
        return number;
    }

    /**
     * 系统库中没有改配置信息，则新增
     */
    private void saveSchInfoToSysDb() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SCH_SCHEDULE);
        DynamicObject dataEntity = getModel().getDataEntity();
        // A freshly generated plan has no job yet, so the branch below creates and saves a new job
        // on this path.
        DynamicObject schInfoCp = helper.generateEmptyDynamicObject();
        schInfoCp.set("name", genJobOrPlanName(false));
        schInfoCp.set("number", genJobOrPlanNumber(false));
        DynamicObject schJob = schInfoCp.getDynamicObject("job");
        if (schJob == null) {
            DynamicObject jobInfo = saveJobInfo(dataEntity.getString("useobj.taskdefine.classname"),
                dataEntity.getString("useobj.taskdefine.id"));
            schInfoCp.set("job", jobInfo);
        }
        schInfoCp.set("status", "0");

        setPageValueToSysDb(schInfoCp);
        helper.saveOne(schInfoCp);
        // Writes the new plan id back into the page's schedule field after saveOne, so later saves
        // of this record take the update path.
        dataEntity.set(KEY_SCHEDULE, String.valueOf(schInfoCp.get("id")));
    }

    /**
     * Saves the job immediately and returns it, so the caller's plan references a job that is
     * already stored; params holds JSON with the key useEntityCode mapped to the useobj entity.
     */
    private DynamicObject saveJobInfo(String taskClassName, String taskDefineId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SCH_JOB);
        DynamicObject jobInfo = helper.generateEmptyDynamicObject();
        jobInfo.set("name", genJobOrPlanName(true));
        jobInfo.set("number", genJobOrPlanNumber(true));
        jobInfo.set("jobtype", "BIZ");
        jobInfo.set("classname", taskClassName);
        jobInfo.set("taskclassname", taskDefineId);
        Map<String, Object> scheduleParams = new HashMap<>(16);
        scheduleParams.put("useEntityCode", getModel().getDataEntity().getString("useobj.entity"));
        jobInfo.set("params", SerializationUtils.toJsonString(scheduleParams));
        jobInfo.set("status", "1");
        jobInfo.set("runbyuser", KEY_SCH_JOB_USER_ID);
        jobInfo.set("runmode", "0");
        jobInfo.set("runconcurrent", false);
        jobInfo.set("strategy", "1");
        jobInfo.set("creator", RequestContext.get().getCurrUserId());
        jobInfo.set("createtime", new Date());
        helper.saveOne(jobInfo);
        return jobInfo;
    }

}
