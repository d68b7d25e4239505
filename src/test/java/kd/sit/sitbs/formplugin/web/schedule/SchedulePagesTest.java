/*
 * Exercises the schedule configuration page, its list and the use-object page on the example
 * schedule data. It checks the cron expression and Chinese description built from repeat settings,
 * the checks that stop a save, and the scheduler plan and job records saved with a configuration.
 * start gives each test a fresh host with the data loaded and then runs the given lines; value
 * reads a field from the current page's model and plans finds sch_schedule rows by number in
 * Store. NEW_CONFIG is the shared command set for a new configuration starting 2030-03-05
 * 09:30:00.
 */
package kd.sit.sitbs.formplugin.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The schedule configuration pages, run from the host on the example's schedule data. */
class SchedulePagesTest {

    private static FormHost start(String... lines) {
        FormHost host = Scripts.start();
        Scripts.run(host, "data examples/schedule.json");
        Scripts.run(host, lines);
        return host;
    }

    private static Object value(FormHost host, String key) {
        return host.current().getModel().getValue(key);
    }

    private static List<DynamicObject> plans(String number) {
        return Store.get().query("sch_schedule", new QFilter("number", "=", number));
    }

    /**
     * The start time is quoted because it contains a space.
     */
    private static final String[] NEW_CONFIG = {"open sitbs_schplancfg", "set number CFG03", "set name 每日",
        "set useobj 9101", "set starttime \"2030-03-05 09:30:00\""};

    @Test
    void eachRepeatModeBuildsItsExpressionAndDescription() {
        FormHost host = start(NEW_CONFIG);
        // A new configuration's end time defaults to 2099-12-31 23:59:59.
        Date end = (Date) value(host, "endtime");
        assertEquals("2099-12-31 23:59:59", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end));
        // The default daily mode takes minute 30 and hour 9 from the start time, with seconds at
        // 0.
        assertEquals("0 30 9 * * ?", value(host, "plan"));
        assertTrue(value(host, "txtdesc").toString().startsWith("事件将于2030-03-05 09:30:00起开始，每1天9时重复。执行时间：2030-03-05 09:30、"));
        // Minute mode puts the cycle into the minute field as 0/15 while hour 9 stays.
        Scripts.run(host, "set repeatmode mi", "set cyclenum 15");
        assertEquals("0 0/15 9 * * ?", value(host, "plan"));
        // Hour mode reuses cyclenum 15 in the hour field and restores minute 30.
        Scripts.run(host, "set repeatmode h");
        assertEquals("0 30 0/15 * * ?", value(host, "plan"));
        // 2030-03-05 is a Tuesday, and ckfri adds Friday; in cron day-of-week Sunday is 1, so
        // Tuesday is 3 and Friday is 6.
        Scripts.run(host, "set repeatmode w", "set ckfri 1");
        assertEquals("0 30 9 ? * 3,6", value(host, "plan"));
        assertTrue(value(host, "txtdesc").toString().contains("每1周的星期二,星期五9时重复。"));
        // Monthly mode takes day 5 from the start date and cktwenty adds day 20.
        Scripts.run(host, "set repeatmode m", "set cktwenty 1");
        assertEquals("0 30 9 5,20 * ?", value(host, "plan"));
        // On the week tab L selects the last occurrence; weekday 8 is answered with a tip, and
        // weekday 3 (Tuesday) gives 3L, the last Tuesday of the month.
        Scripts.run(host, "tab tabap tabweekpage", "set comnobyweek L");
        String out = Scripts.run(host, "set comweekbyweek 8");
        assertTrue(out.contains("tip: 不支持设置最后一个自然日。"), out);
        Scripts.run(host, "set comweekbyweek 3");
        assertEquals("0 30 9 ? * 3L", value(host, "plan"));
        assertTrue(value(host, "txtdesc").toString().contains("每1月最后一个星期二9时重复。"));
        // Yearly mode keeps day 5 and ckmar gives month 3.
        Scripts.run(host, "set repeatmode y", "set ckmar 1");
        assertEquals("0 30 9 5 3 ?", value(host, "plan"));
        assertTrue(value(host, "txtdesc").toString().contains("每1年的三月的5日9时重复。"));
        // Second occurrence of weekday 4 gives 4#2, the second Wednesday of March.
        Scripts.run(host, "set comnobymonth 2", "set comweekbymonth 4");
        assertEquals("0 30 9 ? 3 4#2", value(host, "plan"));
        assertTrue(value(host, "txtdesc").toString().contains("每1年的三月第二个星期三9时重复。"));
        // The one-time mode fixes every field from the start time, including year 2030.
        Scripts.run(host, "set repeatmode n");
        assertEquals("0 30 9 5 3 ? 2030", value(host, "plan"));
        assertEquals("事件于2030-03-05 09:30:00执行一次。", value(host, "txtdesc"));
        // Changing the start time rebuilds the one-time expression from the new values.
        Scripts.run(host, "set starttime \"2030-04-01 07:15:00\"");
        assertEquals("0 15 7 1 4 ? 2030", value(host, "plan"));
    }

    @Test
    void startAndEndTimesAreCutToWholeSeconds() {
        FormHost host = start("open sitbs_schplancfg");
        Calendar c = Calendar.getInstance();
        c.set(2030, Calendar.MARCH, 5, 9, 30, 15);
        c.set(Calendar.MILLISECOND, 250);
        // The value is set on the model directly, bypassing the script, to give it a 250 ms
        // fraction.
        host.current().getModel().setValue("endtime", c.getTime());
        // Only the 250 ms are dropped; seconds stay.
        assertEquals(c.getTimeInMillis() - 250, ((Date) value(host, "endtime")).getTime());
        assertEquals(0L, ((Date) value(host, "starttime")).getTime() % 1000);
    }

    @Test
    void aFailedCheckStopsTheSaveBeforeAnyPlanIsMade() {
        // Three saves fail in turn: missing number, end before start, then a custom expression the
        // page rejects.
        FormHost host = start("open sitbs_schplancfg", "set name 每日", "set useobj 9101");
        String out = Scripts.run(host, "op save");
        assertTrue(out.contains("error: 请按要求填写“编码”。\noperation save cancelled"), out);
        out = Scripts.run(host, "set number CFG03", "set endtime \"2020-01-01 00:00:00\"", "op save");
        assertTrue(out.contains("tip: 生效时间不能晚于失效时间。\noperation save cancelled"), out);
        out = Scripts.run(host, "set endtime \"2099-01-01 00:00:00\"", "set repeatmode def", "set plan \"0 0 8 ? * 2#9\"", "op save");
        assertTrue(out.contains("error: \"cron表达式\"设置错误，请修改。\noperation save cancelled"), out);
        // The store still holds only the one plan and one job from the example data, and the page
        // has no plan id.
        assertEquals(1, Store.get().query("sch_schedule").size());
        assertEquals(1, Store.get().query("sch_job").size());
        assertEquals("", value(host, "schedule"));
    }

    @Test
    void firstSaveCreatesThePlanAndJobAndLaterSavesUpdateIt() {
        FormHost host = start(NEW_CONFIG);
        Scripts.run(host, "op save");
        // The plan number is the prefix, the config number CFG03 and PLAN; the job uses the same
        // prefix with JOB.
        DynamicObject plan = plans("HCSI_SINSURTASK_CFG03PLAN").get(0);
        // The schedule field stores the plan id as text.
        assertEquals(String.valueOf(plan.getPkValue()), value(host, "schedule"));
        assertEquals("社保核算任务调度计划", plan.getString("name"));
        assertEquals("0 30 9 * * ?", plan.getString("plan"));
        assertEquals("0", plan.getString("status"));
        DynamicObject job = plan.getDynamicObject("job");
        assertEquals("HCSI_SINSURTASK_CFG03JOB", job.getString("number"));
        assertEquals("社保核算任务调度作业", job.getString("name"));
        assertEquals("{\"useEntityCode\":\"hcsi_sinsurtask\"}", job.getString("params"));
        assertEquals("8001", job.getString("taskclassname"));
        // After ticking the 18 o'clock box the hour field is 18 alone, and the second save updates
        // the same plan instead of adding one, so the count stays 2.
        Scripts.run(host, "set ckhour_18 1", "op save");
        assertEquals(2, Store.get().query("sch_schedule").size());
        assertEquals("0 30 18 * * ?", plans("HCSI_SINSURTASK_CFG03PLAN").get(0).getString("plan"));
    }

    @Test
    void openingReadsThePlanBackAndACopyMakesItsOwnPlan() {
        // Opening 7001 reads its plan back into the repeat fields (monthly, second Tuesday, 9
        // o'clock) without marking the model changed.
        FormHost host = start("open sitbs_schplancfg 7001");
        assertEquals("m", value(host, "repeatmode"));
        assertEquals("2", value(host, "comnobyweek"));
        assertEquals("3", value(host, "comweekbyweek"));
        assertEquals(Boolean.TRUE, value(host, "ckhour_09"));
        assertTrue(value(host, "txtdesc").toString().contains("每1月第二个星期二9时重复。"));
        assertFalse(host.current().getModel().isDataChanged());
        // Config 7002 points at a deleted plan; the page reports it yet still fills hour 8.
        String out = Scripts.run(host, "open sitbs_schplancfg 7002");
        assertTrue(out.contains("error: 调度计划：“HCSI_SINSURTASK_CFG02PLAN”被删除，请重新录入。"), out);
        assertEquals(Boolean.TRUE, value(host, "ckhour_08"));
        // A copy drops the plan id but keeps the expression, so its first save collides with the
        // plan number CFG01 already made.
        Scripts.run(host, "open sitbs_schplancfg 7001 copy=true");
        assertEquals("", value(host, "schedule"));
        assertEquals("0 30 9 ? * 3#2", value(host, "plan"));
        out = Scripts.run(host, "op save");
        assertTrue(out.contains("error: 调度计划“编码”：HCSI_SINSURTASK_CFG01PLAN 已经存在。"), out);
        Scripts.run(host, "set number CFG04", "op save");
        assertEquals("0 30 9 ? * 3#2", plans("HCSI_SINSURTASK_CFG04PLAN").get(0).getString("plan"));
        // Saving under CFG04 creates its own plan and leaves the original plan 7101 as it was.
        assertEquals("0 30 9 ? * 3#2", Store.get().load("sch_schedule", 7101L).getString("plan"));
    }

    @Test
    void referencedConfigurationAsksBeforeUnauditOrDisable() {
        FormHost host = start("open sitbs_schplancfg 7001");
        // A referenced configuration asks before unaudit; no keeps status C, yes sets A.
        String out = Scripts.run(host, "op unaudit", "answer no");
        assertTrue(out.contains("confirm: 调度配置已被业务数据引用，确定要反审核吗？"), out);
        assertEquals("C", Store.get().load("sitbs_schplancfg", 7001L).getString("status"));
        Scripts.run(host, "op unaudit", "answer yes");
        assertEquals("A", Store.get().load("sitbs_schplancfg", 7001L).getString("status"));
        assertFalse(host.current().isEnabled("useobj"));
        Scripts.run(host, "list sitbs_schplancfg");
        ListView list = (ListView) host.current();
        // The sixth column tracks whether business data references the configuration: 7001 is
        // referenced, 7002 is not.
        assertEquals(List.of(List.of("CFG01", "每月第二个星期二", "社保核算任务", "0 30 9 ? * 3#2", "1", "1"),
                List.of("CFG02", "每天8点", "社保核算任务", "0 0 8 * * ?", "1", "0")), list.shownRows);
        // Unreferenced 7002 is disabled at once; 7001 asks and the operation is cancelled until
        // the yes answer.
        out = Scripts.run(host, "selectrows 7002", "op disable");
        assertTrue(out.contains("operation disable: success [7002]"), out);
        out = Scripts.run(host, "selectrows 7001", "op disable");
        assertTrue(out.contains("confirm: 调度配置已被业务数据引用，确定要禁用吗？ [YesNo]\noperation disable cancelled"), out);
        Scripts.run(host, "answer yes");
        assertEquals("0", Store.get().load("sitbs_schplancfg", 7001L).getString("enable"));
        // Deleting the referencing task 7301 and refreshing turns 7001's reference flag to "0".
        Scripts.run(host, "list hcsi_sinsurtask", "selectrows 7301", "op delete", "close", "op refresh");
        assertEquals("0", list.shownRows.get(0).get(5));
        // The use-object lookup is opened with callFromRefBillEdit set.
        out = Scripts.run(host, "f7 useobj.name");
        assertTrue(out.contains("params: {callFromRefBillEdit=true}"), out);
    }

    @Test
    void useObjectTakesTheEntityWarnsOnWrongTaskAndKeepsPresetRecords() {
        FormHost host = start();
        // Choosing use object 9002 copies its entity, bos_org.
        Scripts.run(host, "open sitbs_schuseobj", "set useobj 9002");
        assertEquals("bos_org", value(host, "entity"));
        // A task definition whose class lacks the required interface gives a message naming the
        // class; 8001 passes with no output at all.
        String out = Scripts.run(host, "set taskdefine 8002");
        assertTrue(out.contains("message: 类名java.lang.Object没有实现接口kd.sit.sitbp.business.schedule.SITBizAbstractTask。"), out);
        assertEquals("", Scripts.run(host, "set taskdefine 8001"));
        // Clearing the use object also clears the entity.
        Scripts.run(host, "set useobj null");
        assertEquals("", value(host, "entity"));
        // Record 9101 is treated as system preset, so save is refused without any confirmation.
        out = Scripts.run(host, "open sitbs_schuseobj 9101", "op save");
        assertTrue(out.contains("error: 系统预置数据不可修改。\noperation save cancelled"), out);
        FormView view = host.current();
        assertNull(view.confirm);
    }
}
