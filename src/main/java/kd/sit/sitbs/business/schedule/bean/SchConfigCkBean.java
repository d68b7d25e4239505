package kd.sit.sitbs.business.schedule.bean;

/**
 * A day checkbox of the schedule configuration: its text in the description ("5日") and its part
 * of the day-of-month field ("5,").
 */
public final class SchConfigCkBean {
    private final String tip;
    private final String days;

    public SchConfigCkBean(String tip, String days) {
        this.tip = tip;
        this.days = days;
    }

    public String getTip() {
        return tip;
    }

    public String getDays() {
        return days;
    }
}
