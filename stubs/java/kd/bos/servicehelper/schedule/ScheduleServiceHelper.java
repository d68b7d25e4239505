// Stand-in for the platform: schedule services; describes when a Quartz cron expression fires.
package kd.bos.servicehelper.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.CronExpression;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /**
     * The first {@code count} fire times of the expression from the start on, up to the end (none
     * when null). A bad expression throws a KDException with Quartz's reason.
     */
    public static String genPlanDesc(String cron, Date start, Date end, int count) {
        CronExpression expression;
        try {
            expression = new CronExpression(cron);
        } catch (ParseException | RuntimeException e) {
            throw new KDException(e, new ErrorCode("schedule.cron", "计划表达式错误：" + e.getMessage()));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<String> times = new ArrayList<>();
        Date next = expression.getTimeAfter(new Date(start.getTime() - 1000L));
        while (next != null && times.size() < count && (end == null || !next.after(end))) {
            times.add(format.format(next));
            next = expression.getTimeAfter(next);
        }
        return times.isEmpty() ? "计划时间内不执行。" : "执行时间：" + String.join("、", times) + "。";
    }
}
