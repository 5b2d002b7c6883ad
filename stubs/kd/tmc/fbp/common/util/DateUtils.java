/*
 * Stand-in for the treasury base library (kd.tmc.fbp): date helpers. Each getter gives 00:00 of
 * the day it names; weeks start on Monday; patterns are Java's.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class DateUtils {
    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date getCurrentDate() {
        return date(LocalDate.now());
    }

    public static Date getMinMonthDate(Date date) {
        return date(day(date).withDayOfMonth(1));
    }

    public static Date getMaxMonthDate(Date date) {
        return date(day(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstSeasonDate(Date date) {
        LocalDate day = day(date);
        return date(day.withMonth((day.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1));
    }

    public static Date getLastSeasonDate(Date date) {
        return date(day(getFirstSeasonDate(date)).plusMonths(3).minusDays(1));
    }

    public static Date getFirstDayOfCurYear() {
        return date(LocalDate.now().withDayOfYear(1));
    }

    public static Date getLastDayOfCurYear() {
        return date(LocalDate.now().with(TemporalAdjusters.lastDayOfYear()));
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return date(day(date).plusMonths(1).withDayOfMonth(1));
    }

    public static Date getLastDateOfNextMonth(Date date) {
        return date(day(date).plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getNextWeekMonday(Date date) {
        return date(day(date).with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
    }

    public static Date getFirstDayOfWeek(Date date) {
        return date(day(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    public static Date getNextDay(Date date, int days) {
        return date(day(date).plusDays(days));
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
