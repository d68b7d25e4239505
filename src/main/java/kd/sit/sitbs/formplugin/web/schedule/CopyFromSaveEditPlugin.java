/*
 * Keeps a schedule plan's Quartz cron expression in the "plan" field in step with the form's
 * repeat-mode controls (minute, hour, day, week, month, year, no repeat, or a hand-written
 * expression), and writes a readable description into "txtdesc". When an existing or copied record
 * loads, afterBindData reads the stored expression back into checkboxes and dropdowns through
 * adjustByCron and parseCron. On each field change, propertyChanged rebuilds the expression
 * through genDesc, whose repeatBy* helpers add cron fields and description text to one shared
 * CronStruct. Before save, checkData validates required fields, time order and the expression.
 * Most writes go through setModelValue, which wraps setValue in beginInit/endInit so that writing
 * a field does not re-enter propertyChanged.
 */
package kd.sit.sitbs.formplugin.web.schedule;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronField;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.On;
import com.cronutils.model.field.value.SpecialChar;
import com.cronutils.model.field.value.SpecialCharFieldValue;
import com.cronutils.model.time.generator.FieldValueGeneratorFactory;
import com.cronutils.parser.CronParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbs.business.schedule.bean.SchConfigCkBean;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * 调度计划编辑插件，对用户输入的计划时间进行校验并生成描述
 */
public final class CopyFromSaveEditPlugin extends AbstractBasePlugIn {

    /**
     * Holds "d" or "w": whether the month mode picks days of the month by checkbox or an nth
     * weekday by dropdown. The tab listener in initialize writes it.
     */
    private static final String COMBDORW = "combdorw";
    private static final String SIT_SITBS_FORMPLUGIN = "sit-sitbs-formplugin";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String LOAD_DATA = "loadData";
    /**
     * Shared occurrence value ("1"-"5" or "L") that repeatByNoWeek reads. The per-tab dropdowns
     * comnobyweek and comnobymonth are copied into it.
     */
    private static final String COMNO = "comno";
    private static final String REPEAT_MODE = "repeatmode";
    /**
     * Shared weekday code read by repeatByNoWeek: "1"-"7" for Sunday to Saturday, "8" for natural
     * day, "9" for workday.
     */
    private static final String COM_WEEK = "comweek";
    private static final String COMNOBY_MONTH = "comnobymonth";
    private static final String COM_WEEKBY_MONTH = "comweekbymonth";
    private static final String TXTDESC = "txtdesc";
    private static final String SKDP = "_SKDP";
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String CYCLE_NUM = "cyclenum";
    private static final String SAVE_PLUGIN_13 = "CopyFromSavePlugin_13";
    private static final String SAVE_PLUGIN_19 = "CopyFromSavePlugin_19";
    /**
     * Hour checkbox keys are this prefix plus the hour, with hours below 10 zero-padded: hour 7
     * gives ckhour_07 and hour 15 gives ckhour_15.
     */
    private static final String CKHOUR = "ckhour_";
    private static final String CKHOUR_0 = "ckhour_0";
    private static final String SAVE_PLUGIN_22 = "CopyFromSavePlugin_22";
    private static final String CKBY_WEEK = "ckbyweek";
    private static final String FLEXPBY_WEEK = "flexpbyweek";
    private static final String FLEXP_HOUR = "flexphour";
    private static final String JOBNUMBER = "jobnumber";
    private static final String JOB_STATUS = "jobstatus";
    private static final String RE_SCHEDULE = "reschedule";
    private static final String RUN_ORDER = "runorder";
    private static final String RUN_LANG = "runlang";
    private static final String RUN_ORG = "runorg";
    private static final String RUN_USER = "runuser";
    private static final String APPID = "appId";
    private static final String FLEXPDAYS = "flexpdays";
    private static final Log log = LogFactory.getLog(CopyFromSaveEditPlugin.class);
    /**
     * Shared Quartz-flavoured cron-utils parser: it validates expressions, and parseCron reads
     * stored ones back with it.
     */
    private static final CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    /**
     * Index 0 is January, so Calendar.MONTH indexes it directly and a cron month m maps to index
     * m-1.
     */
    private static final String[] CKMONTH = new String[]{"ckjan", "ckfeb", "ckmar", "ckapr", "ckmay", "ckjun", "ckjul", "ckaug", "cksep", "ckoct", "cknov", "ckdec"};
    /**
     * Index is day of month minus one: day 12 maps to "cktwelve".
     */
    private static final String[] CKDATE = new String[]{"ckone", "cktwo", "ckthree", "ckfour", "ckfive", "cksix", "ckseven", "ckeight", "cknine", "ckten", "ckeleven", "cktwelve", "ckthirteen",
            "ckfourteen", "ckfifteen", "cksixteen", "ckseventeen", "ckeighteen", "cknineteen", "cktwenty", "cktwentyone", "cktwentytwo", "cktwentythree", "cktwentyfour", "cktwentyfive",
            "cktwentysix", "cktwentyseven", "cktwentyeight", "cktwentynine", "ckthirty", "ckthirtyone"};

    /**
     * Index 0 is Sunday, matching Quartz day-of-week 1 and Calendar.DAY_OF_WEEK minus one.
     */
    private static final String[] CKWEEK = new String[]{"cksun", "ckmon", "cktues", "ckwed", "ckthur", "ckfri", "cksat"};
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Repeat-mode codes stored in the repeatmode field; genDesc and adjustByRepeatMode switch on
     * them.
     */
    private static final String DEFINE = "def";
    private static final String NOREPEAT = "n";
    private static final String YEAR = "y";
    private static final String MONTH = "m";
    private static final String WEEK = "w";
    private static final String DAY = "d";
    private static final String HOUR = "h";
    private static final String MINUTE = "mi";
    /**
     * Count passed as the last argument of every ScheduleServiceHelper.genPlanDesc call.
     */
    private static final int GEN_DESC_TIME_NUM = 10;

    @Override
    public void initialize() {
        super.initialize();
        Tab tab = this.getControl("tabap");
        // Switching to the week tab stores "w" and any other tab stores "d". This setValue is not
        // wrapped in beginInit, so propertyChanged runs adjustByDayOrWeek and clears the inputs of
        // the side that was left.
        tab.addTabSelectListener((TabSelectEvent tabselectevent) -> {
            String key = tabselectevent.getTabKey();
            if ("tabweekpage".equals(key)) {
                this.getModel().setValue(COMBDORW, "w");
            } else {
                this.getModel().setValue(COMBDORW, "d");
            }
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        event.setSkipNoField(true);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Read-back from the stored expression happens only for records that are not new, or for
        // copies opened as new.
        if (this.dealCopyPage()) {
            this.adjustByRepeatMode();
            // While this flag is set, propertyChanged skips syncing the occurrence/weekday
            // dropdowns, and repeatByHour ticks hour boxes from the plan. It is removed again
            // before adjustByCron and genDesc run below.
            this.getPageCache().put(LOAD_DATA, "true");
            Tab tab = this.getControl("tabap");
            Object combdorw = this.getModel().getValue(COMBDORW);
            if (combdorw != null && WEEK.equals(combdorw.toString())) {
                tab.activeTab("tabweekpage");
            }
            Object repeatmode = this.getModel().getValue(REPEAT_MODE);
            if (repeatmode == null) {
                repeatmode = DEFINE;
            }
            // 小时字段带步长而循环方式不是按小时时，改为自定义
            String cron = (String) this.getModel().getValue("plan");
            // Quartz fields are seconds, minutes, hours and so on, so index 2 is the hour field.
            String[] cronFields = cron.split(" ");
            if (cronFields.length > 2) {
                String hourField = cronFields[2];
                // The hour checkboxes cannot express a step such as "0/2" in "0 0 0/2 * * ?", so
                // any mode other than hourly is switched to the hand-written mode, which keeps the
                // expression as stored.
                if (hourField.contains("/") && !HOUR.equals(repeatmode)) {
                    this.getModel().beginInit();
                    this.getModel().setValue(REPEAT_MODE, DEFINE);
                    this.getModel().endInit();
                    this.getView().updateView(REPEAT_MODE);
                }
            }

            // In hand-written mode the form has nothing to rebuild: only the description is
            // produced from the expression, and the form is marked unchanged so that loading does
            // not count as an edit.
            if (DEFINE.equals(repeatmode.toString())) {
                this.getPageCache().remove(LOAD_DATA);
                // 初始化描述
                this.getModel().setValue(TXTDESC, this.genDefDesc(repeatmode.toString(), GEN_DESC_TIME_NUM));
                this.getModel().setDataChanged(false);
                return;
            }
            this.getPageCache().remove(LOAD_DATA);
            // 由表达式初始化页面选项
            this.adjustByCron();

            // 记录原表达式，用于与重新生成的表达式比较
            String cronFromDB = (String) this.getModel().getValue("plan");
            // Passing false makes genDesc describe the stored plan without overwriting it.
            String txtDesc = this.genDesc(false, GEN_DESC_TIME_NUM);
            // 不触发属性变化事件
            this.getModel().beginInit();
            this.getModel().setValue(TXTDESC, txtDesc);
            this.getModel().endInit();
            this.getView().updateView(TXTDESC);
            String cronFromConfiguration = (String) this.getModel().getValue("plan");
            // Warns when the stored expression and the "plan" value read after the checkboxes were
            // filled and the description generated differ, so the user saves to bring them back in
            // line.
            if (!StringUtils.equals(cronFromDB, cronFromConfiguration)) {
                this.getView().showTipNotification(ResManager.loadKDString("cron表达式与计划时间不一致，请保存更新数据。", "CopyFromSavePlugin_123", SIT_SITBS_FORMPLUGIN));
            }
        }

        // Also runs for new records: the raw expression field is editable and visible only in
        // hand-written mode.
        String repeatMode = (String) getModel().getValue(REPEAT_MODE);
        if (DEFINE.equals(repeatMode)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"plan"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"plan"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"plan"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"plan"});
        }

        // Resets the dirty flag that the value writes above would otherwise leave set.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            if (oper.getOperateKey().equals("save")) {
                // checkData reports any problem through a notification, and a failure stops the
                // save. The description is then cut to its first 300 characters, so a
                // 350-character text keeps characters 0 to 299.
                if (!this.checkData()) {
                    args.setCancel(true);
                }
                // 描述最多保留300个字符
                Object descObj = this.getModel().getValue(TXTDESC);
                if (descObj != null) {
                    String desc = (String) descObj;
                    if (desc.length() > 300) {
                        desc = desc.substring(0, 300);
                        this.getModel().setValue(TXTDESC, desc);
                    }
                }

            }

        }
    }

    /**
     * 监听属性值变化事件
     *
     * @param args 属性值参数类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // Two dropdown pairs feed the shared comno/comweek: comnobyweek/comweekbyweek on the week
        // tab and comnobymonth/comweekbymonth in year mode. During loading the stored values are
        // left as they are.
        if ((name.startsWith("comnoby") || name.startsWith("comweekby")) && this.getPageCache().get(LOAD_DATA) == null) {
            if (name.startsWith("comweekby")) {
                // The new weekday comes from the field just changed and the occurrence from the
                // shared comno, so either order of selection is checked against the other half.
                String week = this.getComnoOrWeekValue(name);
                String no = this.getComnoOrWeekValue(COMNO);
                // Occurrence "L" with weekday "8" (natural day) is refused, and the dropdown just
                // changed is cleared.
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持设置最后一个自然日。", "CopyFromSavePlugin_131", SIT_SITBS_FORMPLUGIN));
                    this.setModelValue(name, "");
                    return;
                }
            }
            if (name.startsWith("comnoby")) {
                String week = this.getComnoOrWeekValue(COM_WEEK);
                String no = this.getComnoOrWeekValue(name);
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持设置最后一个自然日。", "CopyFromSavePlugin_131", SIT_SITBS_FORMPLUGIN));
                    this.setModelValue(name, "");
                    return;
                }
            }
            this.getModel().beginInit();
            // The replace derives the partner field: a change to comweekbymonth reads
            // comnobymonth, while a change to comnobymonth leaves the name as it is. Both results
            // land in the shared comno/comweek.
            this.getModel().setValue(COMNO, this.getModel().getValue(name.replace(COM_WEEK, COMNO)));
            this.getModel().setValue(COM_WEEK, this.getModel().getValue(name.replace(COMNO, COM_WEEK)));
            this.getModel().endInit();
            Object commo = this.getModel().getValue(COMNO);
            Object comweek = this.getModel().getValue(COM_WEEK);
            // For the year-mode pair, ckbyweek is ticked only when both occurrence and weekday are
            // filled; repeatByMonthly then builds an nth-weekday rule instead of a day rule.
            if (name.endsWith("bymonth")) {
                if (commo == null || comweek == null || StringUtils.isBlank(commo.toString()) || StringUtils.isBlank(comweek.toString())) {
                    this.setModelValue(CKBY_WEEK, Boolean.FALSE);
                } else {
                    this.setModelValue(CKBY_WEEK, Boolean.TRUE);
                }
            }
        }
        // An edit of the raw expression in hand-written mode passes "plan" as the mode, so
        // genDefDesc validates it with checkCron first and returns an empty description if it is
        // rejected.
        if (name.equals("plan")) {
            String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                this.setModelValue(TXTDESC, this.genDefDesc(name, GEN_DESC_TIME_NUM));
            } else {
                this.setModelValue(TXTDESC, this.genDefDesc(DEFINE, GEN_DESC_TIME_NUM));
            }
            return;
        }

        // Start and end times are passed through formatDateToDate with the seconds-precision
        // pattern and written back inside beginInit so that the write does not re-enter. The
        // expression and description are then rebuilt below from the new times.
        if (name.startsWith(STARTTIME) || name.startsWith(ENDTIME)) {
            Date value = this.getModel().getDataEntity().getDate(name);
            if (null == value) {
                return;
            }
            Date formattedTime;
            try {
                formattedTime = SITDateTimeUtils.formatDateToDate(value, DATE_TIME_FORMAT);
                this.getModel().beginInit();
                this.getModel().setValue(name, formattedTime);
                this.getModel().endInit();
            } catch (ParseException e) {
                log.error("Error occurs when propertyChanged", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

        }
        // Changes to the description never regenerate it.
        if (name.equals(TXTDESC)) {
            return;
        }
        // Stays empty unless the repeat mode itself was changed, so only a switch to hand-written
        // mode takes the genDefDesc branch below. Any other edit goes through genDesc(true), which
        // in hand-written mode uses the plan as it stands.
        String repeatMode = "";
        if (name.equals(REPEAT_MODE)) {
            this.adjustByRepeatMode();
            repeatMode = (String) this.getModel().getValue(name);
        } else if (name.equals(COMBDORW)) {
            this.adjustByDayOrWeek();
        }
        // 勾选了任一月份时显示按月的第几个、周期下拉
        boolean isMonth = false;
        // Only a month checkbox change re-evaluates the visibility of the year-mode dropdowns.
        for (String propMonth : CKMONTH) {
            if (name.equals(propMonth)) {
                isMonth = true;
                break;
            }
        }
        if (isMonth) {
            boolean changeMonth = false;
            for (String month : CKMONTH) {
                boolean isChangeMonth = Boolean.parseBoolean(this.getModel().getValue(month).toString());
                if (isChangeMonth) {
                    changeMonth = isChangeMonth;
                    break;
                }
            }
            // The occurrence and weekday dropdowns show only while at least one month is ticked.
            this.getView().setVisible(changeMonth, new String[]{COMNOBY_MONTH});
            this.getView().setVisible(changeMonth, new String[]{COM_WEEKBY_MONTH});

        }
        // 设置描述、校验cron表达式
        if (repeatMode.equals(DEFINE)) {
            this.setModelValue(TXTDESC, this.genDefDesc(repeatMode, GEN_DESC_TIME_NUM));
        } else {
            // Passing true lets genDesc overwrite "plan" with the expression rebuilt from the
            // controls.
            this.setModelValue(TXTDESC, this.genDesc(true, GEN_DESC_TIME_NUM));
        }
    }

    /**
     * 新增时初始化创建时间、生效时间、失效时间及描述
     *
     * @param eventObject 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Defaults apply only to a new record; copies and edits keep their loaded values.
        if (status == OperationStatus.ADDNEW) {
            Calendar instance = Calendar.getInstance();
            this.getView().getModel().setValue("createtime", instance.getTime());
            // Milliseconds are zeroed before the start time is stored, and they stay zero when the
            // same Calendar is moved to the fixed far-future end moment below.
            instance.set(Calendar.MILLISECOND, 0);
            this.getView().getModel().setValue(STARTTIME, instance.getTime());
            instance.set(2099, Calendar.DECEMBER, 31, 23, 59, 59);
            this.getView().getModel().setValue(ENDTIME, instance.getTime());
            // Writes the first generated expression into "plan" as well as the description.
            this.getModel().setValue(TXTDESC, this.genDesc(true, GEN_DESC_TIME_NUM));
        }
    }

    /**
     * 保存成功后刷新描述
     *
     * @param afterDoOperationEventArgs 保存事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A null result means no operation outcome, so nothing is refreshed.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            // After a successful save the description is regenerated from the saved plan;
            // genDesc(false) leaves the expression untouched.
            if (afterDoOperationEventArgs.getObjectId().equals("save")) {
                String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
                if (DEFINE.equals(repeatMode)) {
                    this.setModelValue(TXTDESC, this.genDefDesc(repeatMode, GEN_DESC_TIME_NUM));
                } else {
                    this.setModelValue(TXTDESC, this.genDesc(false, GEN_DESC_TIME_NUM));
                }
            }
        }
    }

    /**
     * 数据保存前的校验，包含时间校验
     *
     * @return boolean 校验是否通过
     */
    private boolean checkData() {
        // Checks run in order and stop at the first failure: required fields, start not after end,
        // then the expression.
        String blankField = this.checkBlank();
        if (StringUtils.isNotEmpty(blankField)) {
            this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("请按要求填写“%s”。", "CopyFromSavePlugin_4", SIT_SITBS_FORMPLUGIN), blankField));
            return false;
        }
        // 时间校验
        Date startTime = (Date) this.getView().getModel().getValue(STARTTIME);
        Date endTime = (Date) this.getView().getModel().getValue(ENDTIME);
        String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);
        if (startTime != null && endTime != null && startTime.after(endTime)) {
            this.getView().showTipNotification(ResManager.loadKDString("生效时间不能晚于失效时间。", "CopyFromSavePlugin_5", SIT_SITBS_FORMPLUGIN));
            return false;
        }
        String plan = this.getModel().getValue("plan").toString();
        try {
            // Hand-written expressions also need at least a one-minute gap between runs
            // (checkCron). No-repeat and blank expressions pass. Generated expressions only need
            // to parse.
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                // 自定义执行表达式 判断CRON计划是否有误
                return this.checkCron(plan);
            } else {
                if (StringUtils.equals(NOREPEAT, repeatmode)) {
                    return true;
                }
                // 表达式为空并且循环方式不为自定义时，不校验表达式
                if (StringUtils.isBlank(plan)) {
                    return true;
                }
                // 校验复选框组成的表达式
                parser.parse(plan);
                return true;
            }
        } catch (Throwable throwable) {
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "CopyFromSavePlugin_6", SIT_SITBS_FORMPLUGIN));
            log.error("Schedule***save schedule error", throwable);
            return false;
        }
    }

    /**
     * 判断是否填写数据
     *
     * @return 未填写的字段
     */
    private String checkBlank() {
        // Returns the display name of the first blank required field in the order number, name,
        // start time, end time, cycle count, or "" when all are filled. A cycle count of 0 counts
        // as blank.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        BasedataEntityType dataEntityType = (BasedataEntityType) this.getModel().getDataEntityType();
        if (StringUtils.isBlank(dataEntity.getString(NUMBER))) {
            return appendBlankField(dataEntityType, NUMBER);
        }

        if (StringUtils.isBlank(dataEntity.getString(NAME))) {
            return appendBlankField(dataEntityType, NAME);
        }

        if (StringUtils.isBlank(dataEntity.getString(STARTTIME))) {
            return appendBlankField(dataEntityType, STARTTIME);
        }

        if (StringUtils.isBlank(dataEntity.getString(ENDTIME))) {
            return appendBlankField(dataEntityType, ENDTIME);
        }
        if (StringUtils.isBlank(dataEntity.getString(CYCLE_NUM)) || 0 == dataEntity.getInt(CYCLE_NUM)) {
            return appendBlankField(dataEntityType, CYCLE_NUM);
        }

        return "";
    }

    /**
     * 将字段名称添加到结果中
     *
     * @param entityType 实体
     * @param fieldKey   字段标识
     * @return 字段名称
     */
    private String appendBlankField(BasedataEntityType entityType, String fieldKey) {
        String blankField;
        // Uses the localized display name when the property and its name exist; otherwise the raw
        // field key is shown.
        IDataEntityProperty property = entityType.findProperty(fieldKey);
        if (property != null) {
            blankField = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : fieldKey;
        } else {
            blankField = fieldKey;
        }
        return blankField;
    }

    /**
     * 获取开始时间
     *
     * @return Calendar 类型的时间
     */
    private Calendar getStartTime() {
        // Returns a Calendar set to the stored start time. When the start time is empty, the
        // current time is written into the model. That write is not wrapped in beginInit, so it
        // passes through propertyChanged's start-time branch.
        Date startTime = (Date) this.getView().getModel().getValue(STARTTIME);
        // 创建calendar对象
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null) {
            // 设置开始时间
            crStartTime.setTimeInMillis(startTime.getTime());
        } else {
            this.getView().getModel().setValue(STARTTIME, crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * 生成自定义Cron表达式描述
     *
     * @param repeatMode      周期模式
     * @param genDescTimeNum： 生成周期时间数量
     * @return String 表达式描述
     */
    private String genDefDesc(String repeatMode, int genDescTimeNum) {
        // Prefixes "starts at <start time>," and then appends the platform's plan description for
        // the raw expression, bounded by the start and end times.
        String plan = (String) this.getModel().getValue("plan");
        // 创建calendar对象
        Calendar crStartTime = this.getStartTime();
        StringBuilder descBuilder = new StringBuilder();
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        // String.format ignores the trailing extra argument because the pattern has one %s.
        String beginStr = String.format(Locale.ROOT, ResManager.loadKDString("事件将于%s起开始", "CopyFromSavePlugin_82", SIT_SITBS_FORMPLUGIN), startTime, "");
        descBuilder.append(beginStr).append('，');
        // A blank expression in hand-written mode yields only the start-time prefix.
        if (StringUtils.isBlank(plan) && DEFINE.equals(repeatMode)) {
            return descBuilder.toString();
        }
        // Only the "plan" caller validates first; an invalid expression returns "" after checkCron
        // has shown its error.
        if ("plan".equals(repeatMode) && !this.checkCron(plan)) {
            return "";
        }
        Date endTime = this.getModel().getDataEntity().getDate(ENDTIME);
        try {
            descBuilder.append(ScheduleServiceHelper.genPlanDesc(plan, crStartTime.getTime(), endTime, genDescTimeNum));
        } catch (KDException exception) {
            this.getView().showErrorNotification(exception.getErrorCode().getMessage());
        }
        return descBuilder.toString();
    }


    /**
     * 检测Cron表达式是否符合规范
     *
     * @param cron Cron表达式
     * @return boolean 是否正确
     */
    private boolean checkCron(String cron) {
        // Validation has two stages: cron-utils parsing, then Quartz computing the next two fire
        // times to measure the gap. For example, "0/30 * * * * ?" fires 30000 ms apart and is
        // rejected, while "0 0/5 * * * ?" gives 300000 ms and passes.
        try {
            parser.parse(cron);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            // With fewer than two future fire times there is no interval to measure, so the
            // expression is accepted.
            if (dates.size() > 1) {
                // 相邻两次触发之间的间隔，单位为毫秒
                long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
                // 调度至少周期为1分钟
                if (leadTime >= 60000L) {
                    return true;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"的周期设置有误，只支持分钟级别的周期。", "CopyFromSavePlugin_94", SIT_SITBS_FORMPLUGIN));
                return false;
            }
            return true;
        } catch (Exception exception) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "\"cron表达式\"设置错误，请修改。", "CopyFromSavePlugin_93", SIT_SITBS_FORMPLUGIN));
            return false;
        }
    }

    /**
     * 根据Corn表达式生成周期描述
     *
     * @param isCallByPropertyChanged： 是否由属性值变化触发
     * @param genDescTimeNum：生成周期数量
     * @return String 周期描述
     */
    private String genDesc(boolean isCallByPropertyChanged, int genDescTimeNum) {
        Object cyclenumObj = this.getView().getModel().getValue(CYCLE_NUM);
        // A blank or zero cycle count returns "" at once, without touching "plan".
        if (StringUtils.isBlank(cyclenumObj) || Long.parseLong(cyclenumObj.toString()) == 0) {
            return "";
        }

        // The struct starts as a one-shot expression for the start moment: seconds 0, then the
        // start's minute, hour, day, month (+1 because Calendar.MONTH is zero-based), "?" for day
        // of week, and year. For a start at 14:30 on the 5th of March the fields are 0, 30, 14, 5,
        // 3. Each case below overrides some of these fields.
        CronStruct cron = new CronStruct();
        // 创建calendar对象
        Calendar crStartTime = this.getStartTime();
        // 设置秒、分、时
        cron.setSeconds("0");
        cron.setMinutes(String.valueOf(crStartTime.get(Calendar.MINUTE)));
        cron.setHours(String.valueOf(crStartTime.get(Calendar.HOUR_OF_DAY)));
        cron.setDayOfMonth(String.valueOf(crStartTime.get(Calendar.DATE)));
        cron.setMonth(String.valueOf(crStartTime.get(Calendar.MONTH) + 1));
        cron.setDayOfWeek("?");
        cron.setYear(String.valueOf(crStartTime.get(Calendar.YEAR)));
        // 获取当前重复模式
        String repeatMode = (String) this.getView().getModel().getValue(REPEAT_MODE);
        //当前计划时间重复周期
        int cyclenum = (int) this.getView().getModel().getValue(CYCLE_NUM);
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        String beginStr = String.format(Locale.ROOT, ResManager.loadKDString("事件将于%s起开始", "CopyFromSavePlugin_82", SIT_SITBS_FORMPLUGIN), startTime);
        cron.getDescBuf().append(beginStr).append('，');
        switch (repeatMode) {
            // 不重复：只执行一次
            case NOREPEAT:
                // No-repeat drops the start-time prefix and says the event runs once at the start
                // time with seconds zeroed. The expression keeps the one-shot fields.
                cron.getDescBuf().setLength(0);
                crStartTime.set(Calendar.SECOND, 0);
                cron.getDescBuf().append(ResManager.loadKDString("事件于", "CopyFromSavePlugin_125", SIT_SITBS_FORMPLUGIN)).
                        append(new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime())).
                        append(ResManager.loadKDString("执行一次。", "CopyFromSavePlugin_126", SIT_SITBS_FORMPLUGIN));
                break;
            case MINUTE:
                // Hours come from the ticked hour boxes, or "*" for every hour when none are
                // ticked.
                cron = this.repeatByHour(cron, repeatMode);
                // A cycle count n above 1 becomes "0/n" minutes, capped at 59: 15 fires at :00,
                // :15, :30 and :45. A count of 1 becomes "*", and a negative count is reset to 1.
                if (cyclenum > 1) {
                    // 超过最大限制
                    if (cyclenum > 59) {
                        cyclenum = 59;
                        this.setModelValue(CYCLE_NUM, 59);
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "周期为分钟，最多每59分钟重复一次。", "CopyFromSavePlugin_134", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setMinutes("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "重复周期必须大于0。", "CopyFromSavePlugin_135", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setMinutes("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SIT_SITBS_FORMPLUGIN)).
                        append(cyclenum).append(ResManager.loadKDString("分钟重复。", "CopyFromSavePlugin_14", SIT_SITBS_FORMPLUGIN));
                // Runs every day of every month; the year is dropped so the schedule is not tied
                // to the start year.
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case HOUR:
                // An hourly count n above 1 becomes "0/n" hours, capped at 23: 6 runs at 0, 6, 12
                // and 18, at the start's minute. Hour checkboxes are not consulted in this mode.
                if (cyclenum > 1) {
                    // 超过最大限制
                    if (cyclenum > 23) {
                        cyclenum = 23;
                        this.getModel().setValue(CYCLE_NUM, 23);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为小时，最多每24小时重复。", "CopyFromSavePlugin_16", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setHours("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "CopyFromSavePlugin_135", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setHours("*");
                }

                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SIT_SITBS_FORMPLUGIN)).
                        append(cyclenum).append(ResManager.loadKDString("小时重复。", "CopyFromSavePlugin_15", SIT_SITBS_FORMPLUGIN));

                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case DAY:
                if (cyclenum > 1) {
                    int repeatDay = 31;
                    // 超过最大限制
                    if (cyclenum > repeatDay) {
                        cyclenum = repeatDay;
                        this.getModel().setValue(CYCLE_NUM, repeatDay);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为天，每31天重复一次。", "CopyFromSavePlugin_99", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setDayOfMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("每月1日开始", "CopyFromSavePlugin_88", SIT_SITBS_FORMPLUGIN));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "CopyFromSavePlugin_135", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setDayOfMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SIT_SITBS_FORMPLUGIN)).
                        append(cyclenum).append(ResManager.loadKDString("天", "CopyFromSavePlugin_115", SIT_SITBS_FORMPLUGIN));

                // Hours come from the ticked boxes, or else the start hour seeded above; minutes
                // remain the start minute.
                cron = this.repeatByHour(cron, repeatMode);

                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SIT_SITBS_FORMPLUGIN));
                break;
            case WEEK:
                // The cycle count appears only in the text; the expression does not use it, and
                // adjustByRepeatMode fixes it to 1 for this mode.
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SIT_SITBS_FORMPLUGIN)).
                        append(cyclenum).append(ResManager.loadKDString("周", "CopyFromSavePlugin_18", SIT_SITBS_FORMPLUGIN));

                // The seeded "?" day of week is still in place here, so when no weekday is ticked
                // repeatByWeek keeps it and "*" days make the schedule daily.
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                cron = this.repeatByWeek(cron);
                cron = this.repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SIT_SITBS_FORMPLUGIN));
                break;
            case MONTH:
                if (cyclenum > 1) {
                    // 超过最大限制
                    if (cyclenum > 12) {
                        cyclenum = 12;
                        this.getModel().setValue(CYCLE_NUM, 12);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为月，最多每12月重复一次。", "CopyFromSavePlugin_100", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("从每年1月开始", "CopyFromSavePlugin_91", SIT_SITBS_FORMPLUGIN));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "CopyFromSavePlugin_135", SIT_SITBS_FORMPLUGIN));
                    }
                    cron.setMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SIT_SITBS_FORMPLUGIN)).
                        append(cyclenum).append(ResManager.loadKDString("月", "CopyFromSavePlugin_20", SIT_SITBS_FORMPLUGIN));
                cron.setYear(null);
                // Day of month (or nth weekday) is filled before the hours, in the same order as
                // the description text.
                cron = repeatByMonthDay(cron, repeatMode);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SIT_SITBS_FORMPLUGIN));
                break;
            case YEAR:
                // Only an every-year cycle is supported, so any other count is forced to 1.
                if (cyclenum > 1 || cyclenum < 0) {
                    cyclenum = 1;
                    this.setModelValue(CYCLE_NUM, 1);
                    this.getView().showTipNotification(ResManager.loadKDString("暂只支持周期为每年", "CopyFromSavePlugin_87", SIT_SITBS_FORMPLUGIN));
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SIT_SITBS_FORMPLUGIN)).
                        append(cyclenum).append(ResManager.loadKDString("年", "CopyFromSavePlugin_21", SIT_SITBS_FORMPLUGIN));
                cron.setYear(null);
                // Months, then the day (the start day, or an nth weekday with ckbyweek) come from
                // repeatByMonthly; the month mode's day page is not used in year mode.
                cron = repeatByMonthly(cron, isCallByPropertyChanged);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SIT_SITBS_FORMPLUGIN));
                break;
            default:
                break;
        }
        String cronStr;
        // 自定义时直接使用计划表达式
        if (DEFINE.equals(repeatMode)) {
            cronStr = (String) this.getModel().getValue("plan");
            this.checkCron(cronStr);
        } else {
            cronStr = cron.toString();
            // 判断是否生成错误的Cron
            try {
                // A generated expression that fails to parse shows an error but is still written
                // and described below.
                parser.parse(cronStr);
            } catch (Throwable throwable) {
                this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "CopyFromSavePlugin_6", SIT_SITBS_FORMPLUGIN));
                log.error("Schedule***save schedule error", throwable);
            }
        }
        // 更新Cron表达式
        if (isCallByPropertyChanged) {
            this.setModelValue("plan", cronStr);
        }
        // No-repeat adds no fire-time list. Calls that are not from a property change describe the
        // stored plan, not the expression just rebuilt.
        if (!NOREPEAT.equals(repeatMode)) {
            if (!isCallByPropertyChanged) {
                cronStr = String.valueOf(this.getModel().getValue("plan"));
            }
            Date endTime = this.getModel().getDataEntity().getDate(ENDTIME);
            try {
                cron.getDescBuf().append(ScheduleServiceHelper.genPlanDesc(cronStr, crStartTime.getTime(), endTime, genDescTimeNum));
            } catch (KDException exception) {
                this.getView().showErrorNotification(exception.getErrorCode().getMessage());
            }
        }
        return cron.getDescBuf().toString();
    }

    /**
     * 构造循环方式为小时的Cron表达式
     *
     * @param cron       构造中的Cron表达式
     * @param repeatMode 当前循环方式
     * @return CronStruct 新的Cron表达式
     */
    private CronStruct repeatByHour(CronStruct cron, String repeatMode) {
        // Hour field and text are built from the 24 hour checkboxes in ascending order: ticking 8
        // and 18 gives "8,18" and "8时,18时".
        IDataModel dataModel = this.getView().getModel();
        StringBuilder cronExp = new StringBuilder();
        StringBuilder cronDesc = new StringBuilder();
        Stream.iterate(0, n -> n + 1).limit(24).forEachOrdered(hourValue -> {
            String hour = hourValue < 10 ? CKHOUR_0 + hourValue : CKHOUR + hourValue;
            boolean checked = (boolean) dataModel.getValue(hour);
            if (checked) {
                cronExp.append(hourValue).append(',');
                cronDesc.append(hourValue).append(ResManager.loadKDString("时", "CopyFromSavePlugin_92", SIT_SITBS_FORMPLUGIN)).append(',');
            }
        });

        // 加载数据时，由计划表达式勾选对应的小时
        if (this.getPageCache().get(LOAD_DATA) != null) {
            String plan = (String) this.getModel().getValue("plan");
            if (StringUtils.isNotBlank(plan)) {
                // Splits on runs of spaces. A "*" hour field is skipped here, as is the hourly
                // mode, whose hours are not stored as boxes.
                String[] crons = plan.trim().split(" +");
                if (crons.length >= 6) {
                    String hourCron = crons[2];
                    if (!StringUtils.isEmpty(hourCron) && !HOUR.equalsIgnoreCase(repeatMode) && !"*".equals(hourCron)) {
                        String[] hours = hourCron.split(",");
                        Arrays.stream(hours).forEach(hourItem -> {
                            this.getModel().beginInit();
                            String hour = Integer.parseInt(hourItem) < 10 ? CKHOUR_0 + hourItem : CKHOUR + hourItem;
                            this.getModel().setValue(hour, "1");
                            this.getModel().endInit();
                            this.getView().updateView(hour);
                        });
                    }
                }
            }
        }

        String cronExpStr = cronExp.toString();
        String cronDescStr = cronDesc.toString();
        // Drops the trailing comma. With no box ticked, the minute mode uses "*"; every other mode
        // keeps the hour already in the struct, normally the start hour seeded by genDesc.
        if (cronExpStr.length() > 0) {
            cronExpStr = cronExpStr.substring(0, cronExpStr.length() - 1);
        } else {
            // 未选小时：按分钟重复时为每小时，否则沿用开始时间的小时
            cronExpStr = MINUTE.equals(repeatMode) ? "*" : cron.getHours();
        }
        if (cronDescStr.length() > 0) {
            cron.getDescBuf().append(cronDescStr.substring(0, cronDescStr.length() - 1));
        } else {
            // With a concrete hour and no ticked box the text names that hour, for example "9时"
            // for a start at 9 o'clock; "*" adds no hour text.
            if (!StringUtils.equals("*", cronExpStr)) {
                // 未选小时时，描述中显示开始时间的小时
                cron = this.repeatByStartTimeHours(cron, cronExpStr);
            }
        }
        cron.setHours(cronExpStr);
        return cron;
    }

    // 描述中追加开始时间的小时
    private CronStruct repeatByStartTimeHours(CronStruct cron, String hoursStr) {
        // Only the first comma-separated hour is named.
        String[] hours = hoursStr.split(",");
        cron.getDescBuf().append(hours[0]).append(ResManager.loadKDString("时", "CopyFromSavePlugin_92", SIT_SITBS_FORMPLUGIN));
        return cron;
    }

    /**
     * 构造循环方式为周的Cron表达式
     *
     * @param cron 构造中的Cron表达式
     * @return CronStruct 新的Cron表达式
     */
    private CronStruct repeatByWeek(CronStruct cron) {
        // Weekdays are Quartz numbers, 1 for Sunday to 7 for Saturday. The joiner starts as "的"
        // and becomes "," after the first match, so Monday plus Friday gives "2,6" and "的星期一,星期五".
        IDataModel dataModel = this.getView().getModel();

        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, SIT_SITBS_FORMPLUGIN);
        String weekDays = "";
        if ((boolean) dataModel.getValue("cksun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期日", "CopyFromSavePlugin_23", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "1,";
        }
        if ((boolean) dataModel.getValue("ckmon")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期一", "CopyFromSavePlugin_24", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "2,";
        }
        if ((boolean) dataModel.getValue("cktues")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期二", "CopyFromSavePlugin_25", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "3,";
        }
        if ((boolean) dataModel.getValue("ckwed")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期三", "CopyFromSavePlugin_26", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "4,";
        }
        if ((boolean) dataModel.getValue("ckthur")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期四", "CopyFromSavePlugin_27", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "5,";
        }
        if ((boolean) dataModel.getValue("ckfri")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期五", "CopyFromSavePlugin_28", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "6,";
        }
        if ((boolean) dataModel.getValue("cksat")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期六", "CopyFromSavePlugin_29", SIT_SITBS_FORMPLUGIN));
            weekDays += "7,";
        }
        // With no weekday ticked, the struct's existing day of week is kept and the text says
        // every day. genDesc seeds "?" there, so this path normally keeps "?" and leaves the
        // day-of-month field alone; the start weekday is used only when the field is empty.
        if (weekDays.length() == 0) {
            // 未选星期时，取表达式中的星期，为空时取开始时间的星期
            if (StringUtils.isEmpty(cron.getDayOfWeek())) {
                weekDays = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_WEEK));
            } else {
                weekDays = cron.getDayOfWeek();
            }
            //每一天
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("每一天", "CopyFromSavePlugin_124", SIT_SITBS_FORMPLUGIN));
        } else {
            weekDays = weekDays.substring(0, weekDays.length() - 1);
        }
        // 按星期执行时日期字段设为?
        if (!"?".equals(weekDays)) {
            cron.setDayOfMonth("?");
        }
        cron.setDayOfWeek(weekDays);
        return cron;
    }

    /**
     * 构造按月的日期信息
     *
     * @param cron       构造中的Cron表达式
     * @param repeatMode 当前循环方式
     * @return CronStruct 新的Cron表达式
     */
    private CronStruct repeatByMonthDay(CronStruct cron, String repeatMode) {
        IDataModel dataModel = this.getView().getModel();
        String byDayOrWeek = (String) dataModel.getValue(COMBDORW);
        // On the week tab the month mode uses an nth-weekday rule instead of day checkboxes.
        if (WEEK.equals(byDayOrWeek)) {
            cron = this.repeatByNoWeek(cron);
        } else {
            String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22,
                    SIT_SITBS_FORMPLUGIN);
            // 日期复选框与描述的对应关系
            Map<String, SchConfigCkBean> keyTips = initCkTipMap();
            String days = "";
            // In year mode the day checkboxes are never read, so days stay empty and the existing
            // day-of-month field is kept.
            if (!StringUtils.equals(repeatMode, YEAR)) {
                StringBuilder sbDays = new StringBuilder();
                // "Last day" wins over any ticked dates and produces only "L".
                if ((boolean) dataModel.getValue("cklastday")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("最后一日", "CopyFromSavePlugin_81", SIT_SITBS_FORMPLUGIN));
                    //最后一天的日期
                    sbDays.append("L").append(',');
                } else {
                    // The map keeps insertion order 1 to 31, so ticking 15 and 1 still yields
                    // "1,15".
                    for (Map.Entry<String, SchConfigCkBean> entry : keyTips.entrySet()) {
                        //cksix,ckfive
                        String key = entry.getKey();
                        // 6日，5日
                        SchConfigCkBean bean = entry.getValue();
                        if ((boolean) dataModel.getValue(key)) {
                            cron.getDescBuf().append(conStr).append(bean.getTip());
                            conStr = ",";
                            //多填加日期
                            sbDays.append(bean.getDays());
                        }
                    }
                }
                days = sbDays.toString();
            }
            // With no date chosen, the struct's day of month is kept, normally the start day
            // seeded by genDesc or "?" left by repeatByNoWeek. The text names only its first item.
            if (days.length() == 0) {
                // 未选日期时，取表达式中的日期，为空时取开始时间的日期
                if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                    days = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_MONTH));
                } else {
                    days = cron.getDayOfMonth();
                }
                //每月的开始日期显示
                cron = this.repeatByStartTimeDayOfMonth(cron, days);
            } else {
                days = days.substring(0, days.length() - 1);
            }
            cron.setDayOfMonth(days);
            //有按日选择 周要设置为?
            if (!"?".equals(days)) {
                cron.setDayOfWeek("?");
            }
        }
        return cron;
    }

    /**
     * 左侧复选框Key与对应显示内容关系
     *
     * @return 对应关系表
     */
    private Map<String, SchConfigCkBean> initCkTipMap() {
        // cksix : 6日
        Map<String, SchConfigCkBean> keyTips = new LinkedHashMap<>(48);
        keyTips.put("ckone", new SchConfigCkBean(ResManager.loadKDString("1日", "CopyFromSavePlugin_30", SIT_SITBS_FORMPLUGIN), "1,"));
        keyTips.put("cktwo", new SchConfigCkBean(ResManager.loadKDString("2日", "CopyFromSavePlugin_31", SIT_SITBS_FORMPLUGIN), "2,"));
        keyTips.put("ckthree", new SchConfigCkBean(ResManager.loadKDString("3日", "CopyFromSavePlugin_32", SIT_SITBS_FORMPLUGIN), "3,"));
        keyTips.put("ckfour", new SchConfigCkBean(ResManager.loadKDString("4日", "CopyFromSavePlugin_33", SIT_SITBS_FORMPLUGIN), "4,"));
        keyTips.put("ckfive", new SchConfigCkBean(ResManager.loadKDString("5日", "CopyFromSavePlugin_34", SIT_SITBS_FORMPLUGIN), "5,"));
        keyTips.put("cksix", new SchConfigCkBean(ResManager.loadKDString("6日", "CopyFromSavePlugin_35", SIT_SITBS_FORMPLUGIN), "6,"));
        keyTips.put("ckseven", new SchConfigCkBean(ResManager.loadKDString("7日", "CopyFromSavePlugin_36", SIT_SITBS_FORMPLUGIN), "7,"));
        keyTips.put("ckeight", new SchConfigCkBean(ResManager.loadKDString("8日", "CopyFromSavePlugin_37", SIT_SITBS_FORMPLUGIN), "8,"));
        keyTips.put("cknine", new SchConfigCkBean(ResManager.loadKDString("9日", "CopyFromSavePlugin_38", SIT_SITBS_FORMPLUGIN), "9,"));
        keyTips.put("ckten", new SchConfigCkBean(ResManager.loadKDString("10日", "CopyFromSavePlugin_39", SIT_SITBS_FORMPLUGIN), "10,"));
        keyTips.put("ckeleven", new SchConfigCkBean(ResManager.loadKDString("11日", "CopyFromSavePlugin_40", SIT_SITBS_FORMPLUGIN), "11,"));
        keyTips.put("cktwelve", new SchConfigCkBean(ResManager.loadKDString("12日", "CopyFromSavePlugin_41", SIT_SITBS_FORMPLUGIN), "12,"));
        keyTips.put("ckthirteen", new SchConfigCkBean(ResManager.loadKDString("13日", "CopyFromSavePlugin_42", SIT_SITBS_FORMPLUGIN), "13,"));
        keyTips.put("ckfourteen", new SchConfigCkBean(ResManager.loadKDString("14日", "CopyFromSavePlugin_43", SIT_SITBS_FORMPLUGIN), "14,"));
        keyTips.put("ckfifteen", new SchConfigCkBean(ResManager.loadKDString("15日", "CopyFromSavePlugin_44", SIT_SITBS_FORMPLUGIN), "15,"));
        keyTips.put("cksixteen", new SchConfigCkBean(ResManager.loadKDString("16日", "CopyFromSavePlugin_45", SIT_SITBS_FORMPLUGIN), "16,"));
        keyTips.put("ckseventeen", new SchConfigCkBean(ResManager.loadKDString("17日", "CopyFromSavePlugin_46", SIT_SITBS_FORMPLUGIN), "17,"));
        keyTips.put("ckeighteen", new SchConfigCkBean(ResManager.loadKDString("18日", "CopyFromSavePlugin_47", SIT_SITBS_FORMPLUGIN), "18,"));
        keyTips.put("cknineteen", new SchConfigCkBean(ResManager.loadKDString("19日", "CopyFromSavePlugin_48", SIT_SITBS_FORMPLUGIN), "19,"));
        keyTips.put("cktwenty", new SchConfigCkBean(ResManager.loadKDString("20日", "CopyFromSavePlugin_49", SIT_SITBS_FORMPLUGIN), "20,"));
        keyTips.put("cktwentyone", new SchConfigCkBean(ResManager.loadKDString("21日", "CopyFromSavePlugin_50", SIT_SITBS_FORMPLUGIN), "21,"));
        keyTips.put("cktwentytwo", new SchConfigCkBean(ResManager.loadKDString("22日", "CopyFromSavePlugin_51", SIT_SITBS_FORMPLUGIN), "22,"));
        keyTips.put("cktwentythree", new SchConfigCkBean(ResManager.loadKDString("23日", "CopyFromSavePlugin_52", SIT_SITBS_FORMPLUGIN), "23,"));
        keyTips.put("cktwentyfour", new SchConfigCkBean(ResManager.loadKDString("24日", "CopyFromSavePlugin_53", SIT_SITBS_FORMPLUGIN), "24,"));
        keyTips.put("cktwentyfive", new SchConfigCkBean(ResManager.loadKDString("25日", "CopyFromSavePlugin_54", SIT_SITBS_FORMPLUGIN), "25,"));
        keyTips.put("cktwentysix", new SchConfigCkBean(ResManager.loadKDString("26日", "CopyFromSavePlugin_55", SIT_SITBS_FORMPLUGIN), "26,"));
        keyTips.put("cktwentyseven", new SchConfigCkBean(ResManager.loadKDString("27日", "CopyFromSavePlugin_56", SIT_SITBS_FORMPLUGIN), "27,"));
        keyTips.put("cktwentyeight", new SchConfigCkBean(ResManager.loadKDString("28日", "CopyFromSavePlugin_57", SIT_SITBS_FORMPLUGIN), "28,"));
        keyTips.put("cktwentynine", new SchConfigCkBean(ResManager.loadKDString("29日", "CopyFromSavePlugin_58", SIT_SITBS_FORMPLUGIN), "29,"));
        keyTips.put("ckthirty", new SchConfigCkBean(ResManager.loadKDString("30日", "CopyFromSavePlugin_59", SIT_SITBS_FORMPLUGIN), "30,"));
        keyTips.put("ckthirtyone", new SchConfigCkBean(ResManager.loadKDString("31日", "CopyFromSavePlugin_60", SIT_SITBS_FORMPLUGIN), "31,"));
        return keyTips;
    }

    /**
     * 根据选择的周信息更新Cron表达式
     */
    private CronStruct repeatByNoWeek(CronStruct cron) {
        // Combines occurrence ("1"-"5" or "L") with weekday code into Quartz fields and appends
        // the matching text, for example "第二个星期二".
        IDataModel dataModel = this.getView().getModel();
        String no = (String) dataModel.getValue(COMNO);
        String noWeek = (String) dataModel.getValue(COM_WEEK);
        if (StringUtils.isNotBlank(no) && StringUtils.isNotBlank(noWeek)) {
            switch (no) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("第一个", "CopyFromSavePlugin_61", SIT_SITBS_FORMPLUGIN));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("第二个", "CopyFromSavePlugin_62", SIT_SITBS_FORMPLUGIN));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("第三个", "CopyFromSavePlugin_63", SIT_SITBS_FORMPLUGIN));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("第四个", "CopyFromSavePlugin_64", SIT_SITBS_FORMPLUGIN));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("第五个", "CopyFromSavePlugin_65", SIT_SITBS_FORMPLUGIN));
                    break;
                case "L":
                    cron.getDescBuf().append(ResManager.loadKDString("最后一个", "CopyFromSavePlugin_66", SIT_SITBS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            switch (noWeek) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("星期日", "CopyFromSavePlugin_23", SIT_SITBS_FORMPLUGIN));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("星期一", "CopyFromSavePlugin_24", SIT_SITBS_FORMPLUGIN));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("星期二", "CopyFromSavePlugin_25", SIT_SITBS_FORMPLUGIN));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("星期三", "CopyFromSavePlugin_26", SIT_SITBS_FORMPLUGIN));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("星期四", "CopyFromSavePlugin_27", SIT_SITBS_FORMPLUGIN));
                    break;
                case "6":
                    cron.getDescBuf().append(ResManager.loadKDString("星期五", "CopyFromSavePlugin_28", SIT_SITBS_FORMPLUGIN));
                    break;
                case "7":
                    cron.getDescBuf().append(ResManager.loadKDString("星期六", "CopyFromSavePlugin_29", SIT_SITBS_FORMPLUGIN));
                    break;
                case "8":
                    cron.getDescBuf().append(ResManager.loadKDString("自然日", "CopyFromSavePlugin_67", SIT_SITBS_FORMPLUGIN));
                    break;
                case "9":
                    cron.getDescBuf().append(ResManager.loadKDString("工作日", "CopyFromSavePlugin_68", SIT_SITBS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            // All codes are one character, so string comparison orders them like numbers; "L"
            // sorts after "5", which keeps it out of the "1"-"5" tests. Weekdays 1-7 use Quartz
            // nth or last syntax: occurrence "2" with weekday "3" gives "3#2", and "L" with "6"
            // gives "6L".
            if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
                // dayOfWeek使用#1到#5的方式 表示第一/二/三/四/五个星期几
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfWeek(noWeek + "#" + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek(noWeek + "L");
                }
                // 按星期时日期字段设为?
                cron.setDayOfMonth("?");
                //周为8时 表示自然日
            } else if (noWeek.equals("8")) {
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfMonth(no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfMonth("1L");
                }
                cron.setDayOfWeek("?");
                //周为9时 表示按工作日
            } else if (noWeek.equals("9")) {
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    String workday = String.valueOf(Integer.parseInt(no) + 1);
                    cron.setDayOfWeek(workday + "#" + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek("6L");
                }
                cron.setDayOfMonth("?");
            }


        } else {
            // 未选第几个或周期时，取表达式中的日期，为空时取开始时间的日期
            String days;
            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }
            cron = this.repeatByStartTimeDayOfMonth(cron, days);
        }

        return cron;
    }

    /**
     * 构造按月的月及周信息
     *
     * @param cron 构造中的Cron表达式
     * @return CronStruct 新的Cron表达式
     */
    private CronStruct repeatByMonthly(CronStruct cron, boolean isCallByProperyChanged) {
        // Months are Quartz numbers 1 to 12 with the same "的"-then-comma joiner: March plus
        // September gives "3,9".
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, SIT_SITBS_FORMPLUGIN);
        String months = "";

        if ((boolean) dataModel.getValue("ckjan")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("一月", "CopyFromSavePlugin_69", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "1,";
        }
        if ((boolean) dataModel.getValue("ckfeb")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("二月", "CopyFromSavePlugin_70", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "2,";
        }
        if ((boolean) dataModel.getValue("ckmar")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("三月", "CopyFromSavePlugin_71", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "3,";
        }
        if ((boolean) dataModel.getValue("ckapr")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("四月", "CopyFromSavePlugin_72", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "4,";
        }
        if ((boolean) dataModel.getValue("ckmay")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("五月", "CopyFromSavePlugin_73", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "5,";
        }
        if ((boolean) dataModel.getValue("ckjun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("六月", "CopyFromSavePlugin_74", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "6,";
        }
        if ((boolean) dataModel.getValue("ckjul")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("七月", "CopyFromSavePlugin_75", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "7,";
        }
        if ((boolean) dataModel.getValue("ckaug")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("八月", "CopyFromSavePlugin_76", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "8,";
        }
        if ((boolean) dataModel.getValue("cksep")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("九月", "CopyFromSavePlugin_77", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "9,";
        }
        if ((boolean) dataModel.getValue("ckoct")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十月", "CopyFromSavePlugin_78", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "10,";
        }
        if ((boolean) dataModel.getValue("cknov")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十一月", "CopyFromSavePlugin_79", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "11,";
        }
        if ((boolean) dataModel.getValue("ckdec")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十二月", "CopyFromSavePlugin_80", SIT_SITBS_FORMPLUGIN));
            conStr = ",";
            months += "12,";
        }
        // With no month ticked, the struct's month is kept (the start month seeded by genDesc),
        // and the text names only its first item.
        if (months.length() == 0) {
            // 未选月份时，取表达式中的月份，为空时取开始时间的月份
            if (StringUtils.isEmpty(cron.getMonth())) {
                months = String.valueOf(this.getStartTime().get(Calendar.MONTH) + 1);
            } else {
                months = cron.getMonth();
            }
            cron = this.repeatByStartTimeMonth(cron, months);
        } else {
            months = months.substring(0, months.length() - 1);
        }
        cron.setMonth(months);
        // ckbyweek switches the year rule to an nth weekday. Otherwise the day of month is kept
        // and described.
        if ((boolean) dataModel.getValue(CKBY_WEEK)) {
            cron = this.repeatByNoWeek(cron);
        } else {
            // 追加日期描述
            String days;
            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }
            cron = this.repeatByStartTimeDayOfMonth(cron, days);
        }

        return cron;
    }

    // 描述中追加第一个月份
    private CronStruct repeatByStartTimeMonth(CronStruct cron, String monthsStr) {
        // Names only the first item, so "3,9" reads as "的3月".
        String[] months = monthsStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, SIT_SITBS_FORMPLUGIN)).append(months[0]).append(ResManager.loadKDString("月", "CopyFromSavePlugin_20", SIT_SITBS_FORMPLUGIN));
        return cron;
    }

    // 描述中追加第一个日期
    private CronStruct repeatByStartTimeDayOfMonth(CronStruct cron, String daysStr) {
        // Names only the first item, so "5,20" reads as "的5日".
        String[] days = daysStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, SIT_SITBS_FORMPLUGIN)).append(days[0]).append(ResManager.loadKDString("日", "CopyFromSavePlugin_90", SIT_SITBS_FORMPLUGIN));
        return cron;
    }

    /**
     * 获取周期、第几个下拉的值
     *
     * @param key 字段标识
     * @return 字段值，为空时返回空字符串
     */
    private String getComnoOrWeekValue(String key) {
        // A null field value becomes "", so the callers' string comparisons never see null.
        String value = "";
        Object valueObj = this.getModel().getValue(key);
        if (valueObj != null) {
            value = String.valueOf(valueObj);
        }
        return value;
    }

    /**
     * 按周时清空日期复选框，按日时清空第几个、周期下拉
     */
    private void adjustByDayOrWeek() {
        // The week choice unticks all 31 day boxes. The day choice clears the week-tab dropdowns
        // through setModelValue and clears comno/comweek directly on the entity, which fires no
        // change event.
        String byDayOrWeek = (String) this.getModel().getValue(COMBDORW);
        DynamicObject planObj = this.getModel().getDataEntity();
        if (WEEK.equals(byDayOrWeek)) {
            for (String ckDay : CKDATE) {
                this.setModelValue(ckDay, "0");
            }
        } else {
            // 第几个、周期清空 复选框不清空
            this.setModelValue("comnobyweek", "");
            this.setModelValue("comweekbyweek", "");
            planObj.set(COMNO, "");
            planObj.set(COM_WEEK, "");
        }
    }

    private void adjustByWeek() {
        boolean byWeek = (boolean) this.getModel().getValue(CKBY_WEEK);
        this.getView().setVisible(byWeek, new String[]{FLEXPBY_WEEK});
    }

    /**
     * 编辑页面上根据循环模式设置页面元素显示和填充字段
     */
    private void adjustByRepeatMode() {
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        if (repeatMode == null) {
            // A null mode becomes the literal "repeatmode", which matches no case below, so only
            // the common hiding and the plan-field rules apply.
            repeatMode = "repeatmode";
        }
        IFormView formView = this.getView();
        // Every mode-specific panel and the cycle count are hidden first; each case then shows
        // only its own.
        formView.setVisible(Boolean.FALSE, new String[]{
                "flexpweek", "flexpworday", "flexpmonths",
                FLEXPDAYS, "flexpbyweek", FLEXP_HOUR, CYCLE_NUM
        });
        boolean enableEditPlan = false;
        FieldEdit txtCycleNum = (FieldEdit) formView.getControl(CYCLE_NUM);
        // Re-enables the cycle count before a mode may disable it again.
        txtCycleNum.setEnable("", true, -1);

        // The model is set to hand-written mode, but the local variable stays empty, so this call
        // takes the switch's default branch.
        if ("".equals(repeatMode)) {
            this.getModel().beginInit();
            this.getModel().setValue(REPEAT_MODE, DEFINE);
            this.getModel().endInit();
            this.getView().updateView(REPEAT_MODE);
        }
        // 获取开始时间
        Calendar startTime = this.getStartTime();
        DynamicObject planObj = this.getModel().getDataEntity();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The init*Value calls tick the box matching the start time, and only for new records.
        // Each case also sets the allowed cycle-count range.
        switch (repeatMode) {
            case MINUTE:
                formView.setVisible(Boolean.TRUE, new String[]{FLEXP_HOUR, CYCLE_NUM});
                this.initHourValue(planObj, startTime, status);
                this.updateCycleNumRangeByRepeatMode(0, 59);
                break;
            case HOUR:
                formView.setVisible(Boolean.FALSE, new String[]{FLEXP_HOUR});
                formView.setVisible(Boolean.TRUE, new String[]{CYCLE_NUM});
                this.updateCycleNumRangeByRepeatMode(0, 23);
                break;
            case DAY:
                formView.setVisible(Boolean.TRUE, new String[]{FLEXP_HOUR, CYCLE_NUM});
                this.initHourValue(planObj, startTime, status);
                this.updateCycleNumRangeByRepeatMode(0, 31);
                break;
            case WEEK:
                formView.setVisible(Boolean.TRUE, new String[]{"flexpweek", FLEXP_HOUR, CYCLE_NUM});
                // Weekly repeats are fixed to every week, so the count is set to 1 and locked.
                this.getModel().setValue(CYCLE_NUM, 1);
                txtCycleNum.setEnable("", false, -1);
                this.initHourValue(planObj, startTime, status);
                this.initWeekValue(planObj, startTime, status);
                this.updateCycleNumRangeByRepeatMode(0, 3);
                break;
            case MONTH:
                formView.setVisible(Boolean.TRUE, new String[]{"flexpworday", FLEXPDAYS, FLEXP_HOUR, CYCLE_NUM});
                this.adjustByDayOrWeek();
                this.initHourValue(planObj, startTime, status);
                this.initDayValue(planObj, startTime, status);
                this.updateCycleNumRangeByRepeatMode(0, 12);
                break;
            case YEAR:
                // Yearly repeats are fixed to 1 but the field stays editable; genDesc forces any
                // other value back to 1.
                this.getModel().setValue(CYCLE_NUM, 1);
                txtCycleNum.setEnable("", true, -1);
                formView.setVisible(Boolean.TRUE, new String[]{"flexpmonths", FLEXP_HOUR, CYCLE_NUM, COMNOBY_MONTH, COM_WEEKBY_MONTH});
                this.initMonthValue(planObj, startTime, status);
                this.updateCycleNumRangeByRepeatMode(0, 59);
                break;
            case NOREPEAT:
                txtCycleNum.setEnable("", false, -1);
                break;
            case DEFINE:
                // 表达式
                enableEditPlan = true;
                txtCycleNum.setEnable("", false, -1);
                break;
            default:
                break;
        }
        // 判断 plan 可用性
        if (DEFINE.equals(repeatMode)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"plan"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"plan"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"plan"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"plan"});
        }
        formView.setEnable(enableEditPlan, new String[]{"plan"});
    }

    /**
     * 更新重复周期范围
     *
     * @param min 最小值
     * @param max 最大值
     */
    private void updateCycleNumRangeByRepeatMode(int min, int max) {
        // Sends {"item":{"max":..,"min":..}} as control metadata: the month mode, for example,
        // allows 0 to 12.
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("max", max);
        itemStyle.put("min", min);

        Map<String, Object> cycleNumStyle = new HashMap<>();
        cycleNumStyle.put("item", itemStyle);

        this.getView().updateControlMetadata(CYCLE_NUM, cycleNumStyle);
    }

    /**
     * 由Cron表达式初始化为页面上的各个选择框
     */
    private void adjustByCron() {
        // 获取当前重复模式
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        // 获取当前计划表达式
        String cron = (String) this.getModel().getValue("plan");
        // Read-back applies only to edited or copied records.
        if (dealCopyPage()) {
            if (StringUtils.isNotEmpty(cron)) {
                // 拆分cron表达式
                String[] crons = cron.split(" ");
                // Hour boxes are set exactly to the hour field except in the hourly mode. "*"
                // unticks all 24 boxes, and "8,18" ticks only ckhour_08 and ckhour_18.
                if (crons.length >= 6) {
                    String hourCron = crons[2];
                    // 由cron表达式设置页面小时信息
                    if (!StringUtils.isEmpty(hourCron) && !HOUR.equalsIgnoreCase(repeatMode)) {
                        List<String> hoursList = null;
                        // 小时为*时全部不勾选
                        if (!StringUtils.equals("*", hourCron)) {
                            hoursList = Arrays.asList(hourCron.split(","));
                        }
                        for (int h = 0; h < 24; h++) {
                            String hour = h < 10 ? CKHOUR_0 + h : CKHOUR + h;
                            this.getModel().beginInit();
                            if (hoursList != null && hoursList.contains(String.valueOf(h))) {
                                this.getModel().setValue(hour, "1");
                            } else {
                                this.getModel().setValue(hour, "0");
                            }
                            this.getModel().endInit();
                            this.getView().updateView(hour);
                        }
                    }
                    // 设置日期信息
                    this.adjustByCron(repeatMode, cron);
                }
            }
        }
    }

    /**
     * 反向解析表达式，填入周期模式对应的选项
     *
     * @param repeatMode 周期模式
     * @param cron       表达式
     */
    private void adjustByCron(String repeatMode, String cron) {
        // A stored expression that cannot be parsed aborts loading with a business exception. Only
        // the month, week and year modes have controls to fill back.
        boolean parseResult = true;
        Map<CronFieldName, Object> cronFieldValues;
        try {
            cronFieldValues = this.parseCron(cron);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

        if (parseResult) {
            switch (repeatMode) {
                case MONTH:
                    this.adjustByMonthMode(cronFieldValues);
                    break;
                case WEEK:
                    this.adjustByWeekMode(cronFieldValues);
                    break;
                case YEAR:
                    this.adjustByYearMode(cronFieldValues);
                    break;
                default:
                    break;
            }
        } else {
            log.info("cron解析失败");
        }
    }

    /**
     * 通过CRON表达式设置按周重复模式的视图
     *
     * @param cronFieldValues CRON表达式解析结果
     */
    private void adjustByWeekMode(Map<CronFieldName, Object> cronFieldValues) {
        // The day-of-week value is the pair [weekday list, nth] from parseCron: "2,6" ticks ckmon
        // and ckfri and unticks the rest.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();
                //周几
                @SuppressWarnings("unchecked") List<Integer> weeks = (List<Integer>) filedValue[0];
                for (int week = 1; week <= 7; week++) {
                    if (weeks.contains(week)) {
                        this.setModelValue(CKWEEK[week - 1], 1);
                    } else {
                        this.setModelValue(CKWEEK[week - 1], 0);
                    }
                }
            }
        }
    }


    /**
     * 通过CRON表达式设置按年重复模式的视图
     *
     * @param cronFieldValues CRON表达式解析结果
     */
    private void adjustByYearMode(Map<CronFieldName, Object> cronFieldValues) {
        // The map is an EnumMap, so entries come in CronFieldName declaration order; that order
        // decides which of the month and day-of-week branches writes ckbyweek last.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();
                @SuppressWarnings("unchecked") List<Integer> weeks = (List<Integer>) filedValue[0];
                //多选初始化周期
                for (Integer week : weeks) {
                    this.setModelValue(COM_WEEKBY_MONTH, week);
                    this.setModelValue(COM_WEEK, week);
                }
                if (!CollectionUtils.isEmpty(weeks) && filedValue[1] != null) {
                    this.setModelValue(CKBY_WEEK, Boolean.TRUE);
                }
                if (filedValue[1] == null) {
                    continue;
                }
                // nth -1 marks "L" (last); any other value is the "#" occurrence number.
                int nth = (int) filedValue[1];
                if (nth == -1) {
                    this.setModelValue(COMNOBY_MONTH, "L");
                    this.setModelValue(COMNO, "L");
                } else {
                    this.setModelValue(COMNOBY_MONTH, nth);
                    this.setModelValue(COMNO, nth);
                }

            } else if (it.getKey() == CronFieldName.MONTH) {
                @SuppressWarnings("unchecked") List<Integer> months = (List<Integer>) it.getValue();
                // Ticks exactly the listed months; a non-empty list also unticks ckbyweek.
                if (!CollectionUtils.isEmpty(months)) {
                    this.setModelValue(CKBY_WEEK, Boolean.FALSE);
                }

                for (int month = 1; month <= 12; month++) {
                    if (months.contains(month)) {
                        this.setModelValue(CKMONTH[month - 1], 1);
                    } else {
                        this.setModelValue(CKMONTH[month - 1], 0);
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                @SuppressWarnings("unchecked") List<Integer> days = (List<Integer>) it.getValue();
                if (!CollectionUtils.isEmpty(days)) {
                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            this.setModelValue(CKDATE[day - 1], 1);
                        } else {
                            this.setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过CRON表达式设置按月重复模式的视图
     *
     * @param cronFieldValues CRON表达式解析结果
     */
    private void adjustByMonthMode(Map<CronFieldName, Object> cronFieldValues) {
        //只有日期和星期需要重新设置视图
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                @SuppressWarnings("unchecked") List<Integer> days = (List<Integer>) it.getValue();
                // L
                if (!CollectionUtils.isEmpty(days)
                        && days.size() == 1 && days.get(0) == -1) {
                    this.setModelValue("cklastday", 1);
                    this.setModelValue(COMBDORW, DAY);
                    //自定义按日
                    for (int day = 1; day <= 31; day++) {
                        this.setModelValue(CKDATE[day - 1], 0);
                    }
                } else if (!CollectionUtils.isEmpty(days)) {
                    // Otherwise the listed days are ticked exactly, on the day side.
                    this.setModelValue("cklastday", 0);
                    this.setModelValue(COMBDORW, DAY);
                    //自定义按日
                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            this.setModelValue(CKDATE[day - 1], 1);
                        } else {
                            this.setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                //自定义按周
                Object[] filedValue = (Object[]) it.getValue();
                @SuppressWarnings("unchecked") List<Integer> weeks = (List<Integer>) filedValue[0];
                //多选初始化周期
                for (Integer week : weeks) {
                    this.setModelValue("comweekbyweek", week);
                    this.setModelValue(COM_WEEK, week);
                }
                // An nth-weekday rule moves the form to the week tab so the dropdowns set here are
                // visible.
                if (!CollectionUtils.isEmpty(weeks) && filedValue[1] != null) {
                    Tab tab = this.getControl("tabap");
                    tab.activeTab("tabweekpage");
                }
                if (filedValue[1] == null) {
                    continue;
                }
                int nth = (int) filedValue[1];
                if (nth == -1) {
                    this.setModelValue("comnobyweek", "L");
                    this.setModelValue(COMNO, "L");
                } else {
                    this.setModelValue("comnobyweek", nth);
                    this.setModelValue(COMNO, nth);
                }
            }
        }
    }

    /**
     * 解析Quartz Cron表达式
     *
     * @param cronexpress 输入的表达式
     * @return 标准Cron各字段
     */
    private Map<CronFieldName, Object> parseCron(String cronexpress) {
        // Turns each cron field into the list of values it matches within the field's range: month
        // 1-12, minute and second 0-59, hour 0-23.
        Cron cron = parser.parse(cronexpress);
        log.info("cron反解析 cronexpress={}", cronexpress);
        Map<CronFieldName, CronField> items = cron.retrieveFieldsAsMap();
        Map<CronFieldName, Object> cronFieldValues = new EnumMap<>(CronFieldName.class);
        for (Map.Entry<CronFieldName, CronField> it : items.entrySet()) {
            CronFieldName fieldName = it.getKey();
            CronField cronField = it.getValue();
            if (fieldName == CronFieldName.MONTH) {                                                                         //月
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 12));
            } else if (fieldName == CronFieldName.MINUTE) {                                                                 //分
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.HOUR) {                                                                    //小时
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 23));
            } else if (fieldName == CronFieldName.SECOND) {
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.DAY_OF_MONTH) {
                //最后一日识别
                try {
                    // When the generator rejects the day-of-month expression and it is a bare "L",
                    // the list [-1] stands for last day; other rejections become business
                    // exceptions.
                    cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 31));
                } catch (IllegalArgumentException exception) {
                    if (cronField.getExpression() instanceof On && ((On) cronField.getExpression()).getSpecialChar().getValue() == SpecialChar.L) {
                        List<Integer> lastday = new ArrayList<>();
                        lastday.add(-1);
                        cronFieldValues.put(fieldName, lastday);
                    } else {
                        throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
                    }
                }
            } else if (fieldName == CronFieldName.DAY_OF_WEEK) {
                // Day of week becomes [weekday list, nth]. A plain list gives nth null.
                Object[] value = new Object[2];
                try {
                    value[0] = FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 7);
                    value[1] = null;
                    cronFieldValues.put(fieldName, value);
                } catch (Exception exception) {
                    if (!(cronField.getExpression() instanceof On)) {
                        throw exception;
                    }
                    On dayofweekExpression = (On) cronField.getExpression();
                    SpecialChar weekSpecialChar = dayofweekExpression.getSpecialChar().getValue();
                    //检查特殊字符
                    value = new Object[2];
                    //最后一个
                    if (weekSpecialChar == SpecialChar.L) {
                        // "6L" is regenerated without the L, giving [[6], -1].
                        On withoutL = new On(dayofweekExpression.getTime(), new SpecialCharFieldValue(SpecialChar.NONE), dayofweekExpression.getNth());
                        value[1] = -1;
                        value[0] = FieldValueGeneratorFactory.forCronField(new CronField(cronField.getField(), withoutL, cronField.getConstraints())).generateCandidates(1, 7);
                        cronFieldValues.put(fieldName, value);
                    } else if (weekSpecialChar == SpecialChar.HASH) {
                        //第某个
                        On withoutSeq = new On(dayofweekExpression.getTime(),
                                new SpecialCharFieldValue(SpecialChar.NONE),
                                dayofweekExpression.getNth());
                        value[1] = dayofweekExpression.getNth().getValue();
                        value[0] = FieldValueGeneratorFactory.forCronField(new CronField(cronField.getField(), withoutSeq, cronField.getConstraints())).generateCandidates(1, 7);
                        cronFieldValues.put(fieldName, value);
                    } else {
                        throw exception;
                    }
                }
            } else if (fieldName == CronFieldName.DAY_OF_YEAR || fieldName == CronFieldName.YEAR) {
                //不支持类型
            }
        }
        return cronFieldValues;
    }

    /**
     * 小时checkbox默认显示
     *
     * @param planObj   数据对象
     * @param startTime 开始时间
     * @param status    页面状态
     */
    private void initHourValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        // New records only. The box for the start hour is written on the entity directly, which
        // fires no change event, then refreshed: a 9 o'clock start ticks ckhour_09.
        if (status == OperationStatus.ADDNEW) {
            int hour = startTime.get(Calendar.HOUR_OF_DAY);
            String currentHour = hour < 10 ? CKHOUR_0 + hour : CKHOUR + hour;
            //默认选中当前小时
            planObj.set(currentHour, "1");
            this.getView().updateView(currentHour);
        }
    }

    /**
     * 默认选中开始时间所属的day，例如选中12表示12日
     */
    private void initDayValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // Calendar.DATE starts at 1, so a start on the 12th ticks CKDATE[11], "cktwelve".
            int currentDay = startTime.get(Calendar.DATE);
            //day of month 从1开始
            planObj.set(CKDATE[currentDay - 1], "1");
            this.getView().updateView(CKDATE[currentDay - 1]);
        }
    }

    /**
     * 默认选中开始时间所属的month，例如选中12表示12月
     */
    private void initMonthValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // Calendar.MONTH starts at 0, so a March start (2) ticks "ckmar".
            int currentMonth = startTime.get(Calendar.MONTH);
            //Month从0开始
            planObj.set(CKMONTH[currentMonth],
                    "1");
            this.getView().updateView(CKMONTH[currentMonth]);
        }
    }

    /**
     * 默认选中开始时间的星期几
     */
    private void initWeekValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // Calendar.DAY_OF_WEEK gives 1 for Sunday, so a Sunday start ticks "cksun".
            int currentWeek = startTime.get(Calendar.DAY_OF_WEEK);
            //week从1开始
            planObj.set(CKWEEK[currentWeek - 1],
                    "1");
            this.getView().updateView(CKWEEK[currentWeek - 1]);
        }
    }

    /**
     * 统一设置字段值
     *
     * @param key   字段标识
     * @param value 字段值
     */
    private void setModelValue(String key, Object value) {
        // Every internal write uses this wrapper so that it never re-enters propertyChanged, then
        // refreshes the control.
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    private boolean isCopyPage() {
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // True only when the "iscopy" parameter is the Boolean true; any other value or absence
        // counts as not a copy.
        return isCopy instanceof Boolean && (boolean) isCopy;
    }

    private boolean dealCopyPage() {
        // True for every status other than new, and for a new form that is a copy; only a
        // genuinely new record is excluded.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 非新增或者复制时处理
        return status != OperationStatus.ADDNEW || isCopyPage();
    }
}
