// Stand-in for the platform: the fields of a Quartz cron expression being built, with its description.
package kd.bos.schedule.formplugin;

public class CronStruct {
    private String seconds;
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String year;
    private final StringBuilder descBuf = new StringBuilder();

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getYear() {
        return year;
    }

    /** A null year leaves the year field out of the expression. */
    public void setYear(String year) {
        this.year = year;
    }

    /** The description being built; the same buffer every time. */
    public StringBuilder getDescBuf() {
        return descBuf;
    }

    /** The expression "sec min hour dom month dow[ year]". */
    @Override
    public String toString() {
        return seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek
                + (year == null || year.isEmpty() ? "" : " " + year);
    }
}
