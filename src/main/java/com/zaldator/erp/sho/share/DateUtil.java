/*
 * Converts, compares and bounds java.util.Date values, using java.time for calendar arithmetic.
 * The Object-taking comparisons first run their arguments through isDateArray, so a null or
 * non-Date argument makes dateIn, sameDate, sameDateTime, onAndAfter and onAndBefore return false.
 * sameDate supplies the day-level equality that onAndAfter and onAndBefore build on, and after and
 * before are their negations. Month, week and period helpers turn each Date into a LocalDate in
 * the system default zone through UDateToLocalDate, and turn results back through localDateToUdate
 * at start of day. A per-thread map caches SimpleDateFormat instances so each thread reuses its
 * own.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.logging.CawLog;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class DateUtil {

    /**
     * One map per thread, keyed by format plus "-_-" plus locale, so an instance created on one
     * thread is only handed back to that same thread.
     */
    private static ThreadLocal<Map<String,SimpleDateFormat>> threadLocal = new ThreadLocal<>();

    /**
     * Returns the calling thread's cached formatter for this pattern and locale, creating and
     * storing it on first request; one pattern with two locales gives two separate entries.
     */
    public static SimpleDateFormat getSimpleDateFormat(String dateFormat, Locale locale){
        Map<String,SimpleDateFormat> dfs = threadLocal.get();
        if(dfs == null){
            dfs = new HashMap<>();
            threadLocal.set(dfs);
        }
        if(dfs.containsKey(dateFormat + "-_-" + locale.toString())){
            return dfs.get(dateFormat + "-_-" + locale.toString());
        }else {
            SimpleDateFormat df = new SimpleDateFormat(dateFormat,locale);
            dfs.put(dateFormat + "-_-" + locale.toString(),df);
            return df;
        }
    }

    /**
     * Reads the JVM default locale on each call, so after the default changes a new entry is
     * created instead of reusing the old one.
     */
    public static SimpleDateFormat getSimpleDateFormat(String dateFormat){
        return getSimpleDateFormat(dateFormat,Locale.getDefault());
    }

    public static Date str2Date(final String dateStr) {
        return  DateFormatLib.createDate(dateStr);
    }

    public static Date yyyyMMdd2Date(final String dateStr) {
        return  DateFormatLib.createDate(dateStr,"yyyyMMdd");
    }

    /**
     * True only when every argument is a non-null Date; an argument list that SHOUtil.noData
     * treats as having no data gives false.
     */
    public static boolean isDateArray (Object... dates){
        if(SHOUtil.noData(dates)) return false;
        for (Object date : dates) {
            if(date == null || !(date instanceof Date)) return false;
        }
        return true;
    }

    public static boolean notDateArray(Object... dates){
        return !isDateArray(dates);
    }


    /**
     * param src 被比较的日期
     * param from 比较起始日期
     * param to 比较结束日期
     * @return boolean, if src belong to [from, to] return true,else return false;
     */
    public static boolean dateIn(Object src,Object from,Object to){
        // The range is closed at both ends: src counts when it equals from or to to the
        // millisecond, and otherwise it must lie strictly between them. If from is later than to,
        // only an exact match with an endpoint returns true.
        if(notDateArray(src, from, to)) return false;
            if(((Date) src).equals((Date) from) || ((Date) src).equals((Date) to)){
                return true;
            }else if(((Date) src).after((Date) from) && ((Date) src).before((Date) to)){
                return true;
            }else {
                return false;
            }
    }

    /**
     * Negates onAndBefore, so for two dates it is true when src falls on a later calendar day than
     * tar.
     */
    public static boolean after(Object src,Object tar){
        return !onAndBefore(src,tar);
    }
    /**
     * Negates onAndAfter, so for two dates it is true when src falls on an earlier calendar day
     * than tar.
     */
    public static boolean before(Object src,Object tar){
        return !onAndAfter(src,tar);
    }
    
    /**
     * The same-day test runs first, so src earlier than tar on the same day still returns true;
     * only on different days does the strict instant comparison decide.
     */
    public static boolean onAndAfter(Object src,Object tar){
        if(notDateArray(src, tar)) return false;
            if(sameDate(src, tar)){
                return true;
            }else if(((Date) src).after((Date) tar)){
                return true;
            }else return false;
    }
    
    /**
     * Mirrors onAndAfter: a same-day match wins before the strict before test is tried.
     */
    public static boolean onAndBefore(Object src,Object tar){
        if(notDateArray(src, tar)) return false;
            if(sameDate(src, tar)){
                return true;
            }else if(((Date) src).before((Date) tar)){
                return true;
            }else return false;
    }

    /**
     * Null or non-Date input gives an empty string instead of an exception.
     */
    public static String date2Str(Object date){
        if(date == null || !(date instanceof Date)) return "";
        return DateFormatLib.getDateFormat((Date) date);
    }

    /**
     * Prints today's date in ISO form and the years, months and days of the Period from today to a
     * fixed date.
     */
    public static void main(String[] args){
        //不需要具体时间
        LocalDate localDate = LocalDate.of(2019, 10, 4);
        LocalDate now = LocalDate.now();
        LocalDate now1 = LocalDate.now().plusYears(12).minusMonths(10).plusWeeks(3);
        //获取这周六
        LocalDate with = LocalDate.now().with(DayOfWeek.SATURDAY);
        Month month = LocalDate.now().getMonth();
        System.out.println(DateTimeFormatter.ISO_DATE.format(LocalDate.now()));

        //根据两个时间计算间隔
        Period between = Period.between(LocalDate.now(), LocalDate.of(2022,3,3));
        long l = between.toTotalMonths();
        System.out.println("该期间一共包含"+between.getYears()+"年"+between.getMonths()+"月"+between.getDays()+"天");

        //判断两个时间是否相等
        boolean equal = LocalDate.now().isEqual(LocalDate.now());
        int i = LocalDate.now().get(WeekFields.SUNDAY_START.weekBasedYear());
        int i1 = LocalDate.now().get(WeekFields.ISO.weekBasedYear());
    }

    //转换为Date
    public static Date localDateToUdate(LocalDate localDate){
        // The start of the day in the system default zone becomes the instant of the returned
        // Date.
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
        return Date.from(instant);
    }


    /**
     * Intervals are closed, so ranges that only touch overlap: day 1–5 and day 5–9 give true
     * because neither start is after the other's end. A reversed pair is swapped in place first,
     * which reorders the caller's array.
     */
    public static boolean isOverLap(Date[] first , Date[]second){
        if(first == null || second == null || first.length !=2 || second.length != 2) return false;
        if(first[0].after(first[1])){
            Date tmp = first[0];
            first[0] = first[1];
            first[1] = tmp;
        }
        if(second[0].after(second[1])){
            Date tmp = second[0];
            second[0] = second[1];
            second[1] = tmp;
        }
        if(!first[0].after(second[1]) && !second[0].after(first[1])){
            return true;
        }else
            return false;
    }

    /**
     * On overlap it takes the later start and the earlier end, so day 1–5 with day 3–9 gives day
     * 3–5. The result holds the caller's own Date objects, and reversed input arrays are swapped
     * in place.
     */
    public static Optional<Date[]> intersection(Date[] first , Date[]second){
        if(first == null || second == null || first.length !=2 || second.length != 2) return Optional.empty();
        if(first[0].after(first[1])){
            Date tmp = first[0];
            first[0] = first[1];
            first[1] = tmp;
        }
        if(second[0].after(second[1])){
            Date tmp = second[0];
            second[0] = second[1];
            second[1] = tmp;
        }
        if(!first[0].after(second[1]) && !second[0].after(first[1])){
            Date[] result = new Date[2];
            result[0] = first[0].after(second[0]) ? first[0] : second[0];
            result[1] = first[1].before(second[1]) ? first[1] : second[1];
            return Optional.of(result);
        }else return Optional.empty();
    }

    /**
     * Uses the same closed-interval rule as the Date version, so ranges that only touch give a
     * single-day result such as day 5–5.
     */
    public static Optional<LocalDate[]> intersection(LocalDate[] first ,LocalDate[]second){
        if(first == null || second == null || first.length !=2 || second.length != 2) return Optional.empty();
        if(first[0].isAfter(first[1])){
            LocalDate tmp = first[0];
            first[0] = first[1];
            first[1] = tmp;
        }
        if(second[0].isAfter(second[1])){
            LocalDate tmp = second[0];
            second[0] = second[1];
            second[1] = tmp;
        }
        if(!first[0].isAfter(second[1]) && !second[0].isAfter(first[1])){
            LocalDate[] result = new LocalDate[2];
            result[0] = first[0].isAfter(second[0]) ? first[0] : second[0];
            result[1] = first[1].isBefore(second[1]) ? first[1] : second[1];
            return Optional.of(result);
        }else return Optional.empty();
    }

    /**
     * with(DayOfWeek.SATURDAY) stays inside the Monday-to-Sunday week of the date, so a Sunday
     * input gives the Saturday before it.
     */
    public static LocalDate getLastDateOfWeek(final Date date){
        return UDateToLocalDate(date).with(DayOfWeek.SATURDAY);
    }

    public static String dateToString(Object date){
        if(date == null || !(date instanceof Date)) return "";
        return DateFormatLib.getDateFormat((Date) date);
    }



    /**
     * Two dates count as the same day when DateLib.dateDiff with DatePart.Day returns zero.
     */
    public static boolean sameDate(Object sDate,Object eDate){
        if(notDateArray(sDate, eDate)) return false;
        if(DateLib.dateDiff((Date) sDate,(Date) eDate,DatePart.Day)==0){
            return true;
        }else return false;
    }
    
    /**
     * Compares to the millisecond, unlike sameDate.
     */
    public static boolean sameDateTime(Object sDate, Object eDate){
        if(notDateArray(sDate, eDate)) return false;
            if(((Date)sDate).equals((Date)eDate)){
                return true;
            }else return false;
    }

    /**
     * Unlike sameDate, it runs no null or type check before calling DateLib.dateDiff.
     */
    @Deprecated
    public static boolean isTheSameDate(final Date sDate, final Date eDate) {
        if(DateLib.dateDiff(sDate,eDate,DatePart.Day)==0){
            return true;
        }else return false;
    }

    /**
     * Returns an independent copy; null or any non-Date logs an error and returns null.
     */
    public static Date getCloneDate(final Object obj) {
        if(obj instanceof Date){
            return (Date)((Date)obj).clone();
        }
        CawLog.error("it is not a Date Type");
        return null;
    }

    /**
     * Shifts the instant into the system default zone and then drops the time of day, so the
     * result depends on the JVM's zone.
     */
    public static LocalDate uDateToLocalDate(Date date){
        Instant instant = date.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        return localDateTime.toLocalDate();
    }

    /**
     * Converts the same way as uDateToLocalDate; the other helpers here call this one.
     */
    @Deprecated
    public static LocalDate UDateToLocalDate(Date date){
        Instant instant = date.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        return localDateTime.toLocalDate();
    }

    /**
     * 根据两个日期生成一个间隔
     * only for TimeZone is default
     * @param sDate
     * @param eDate
     */
    public static Period getPeriod(Date sDate,Date eDate) {
        // Both dates lose their time of day first; an eDate earlier than sDate yields negative
        // components.
        return Period.between(UDateToLocalDate(sDate), UDateToLocalDate(eDate));
    }

    /**
     * The end moves one day forward so the last day counts, and any leftover days round up to a
     * whole month. From the 1st of one month to the last day of the next gives 2 months 0 days, so
     * 2. From the 1st to the 15th of the next month gives 1 month 15 days, so 2.
     */
    public static int getTtlMonth(Date sDate,Date eDate){
        //先+1天
        Period period = getPeriod(sDate, DateLib.dateAdd(eDate, 1, DatePart.Day));
        return period.getMonths() + period.getYears()*12 + (period.getDays() > 0 ? 1:0);
    }


    public static int getTtlDayNumBetween(Date sDate, Date eDate){
        // Counts both endpoints: the 1st to the 10th gives 9 + 1 = 10, and the same day gives 1.
        return (int)ChronoUnit.DAYS.between(UDateToLocalDate(sDate), UDateToLocalDate(eDate))+1;
    }

    /**
     * @param date
     * @return Month number ,January 1
     */
    public static int getMonth(final Date date) {
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        return getCalendar(date).get(Calendar.MONTH)+1;
    }

    public static int getYear(final Date date) {
        return getCalendar(date).get(Calendar.YEAR);
    }

    public static Date getLastDateOfMonth(Date date) {
        //或者使用Calendar本月最后的日期
        LocalDate localDate = UDateToLocalDate(date);
        // Going to the first of the next month before stepping back one day avoids end-of-month
        // clamping. From the 31st, plusMonths may clamp the day, but withDayOfMonth(1) resets it,
        // and stepping back lands on the 31st again.
        return localDateToUdate(localDate.plusMonths(1).withDayOfMonth(1).plusDays(-1));
    }

    public static Date getFristDateOfMonth(Date date) {
        LocalDate localDate = UDateToLocalDate(date);
        return localDateToUdate(localDate.withDayOfMonth(1));
    }

    /**
     * The month is 1-based here; a value outside 1–12 makes LocalDate.of throw DateTimeException.
     */
    public static Date getFristDateOfMonth(int year, int month) {
        return localDateToUdate(LocalDate.of(year, month,1));
    }

    public static Date getLastDateOfMonth(int year, int month) {
        //或者使用Calendar本月最后的日期
        LocalDate localDate = LocalDate.of(year, month,1);
        // Uses the same first-of-next-month-minus-one-day rule, so month 2 gives the 28th or 29th
        // depending on the year.
        return localDateToUdate(localDate.plusMonths(1).withDayOfMonth(1).plusDays(-1));
    }

    /**
     * Each call builds a new Calendar in the default zone and locale, so the caller may change it
     * freely.
     */
    public static Calendar getCalendar(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns {max, min} in that order. A null or non-Date element makes both results
     * DateLib.getEmptyTime(); otherwise max starts there, min starts at DateLib.getMaxDate(), and
     * each element that beats them is cloned in.
     */
    public static Date[] getMaxAndMin(Object ... dates){
        //需考虑空Array
        Date maxDate = DateLib.getEmptyTime(), minDate = DateLib.getMaxDate();
        if(notDateArray(dates)){
            return new Date[]{DateLib.getEmptyTime(), DateLib.getEmptyTime()};
        }
        // notDateArray has already checked every element, so this cast cannot fail.
        for (Date date : Arrays.asList(dates).stream().map(s -> (Date)s).collect(Collectors.toList())) {
            if(date == null) continue;
                if (date.before(minDate)) {
                    minDate = (Date)date.clone();
                }
                if (date.after(maxDate)) {
                    maxDate = (Date)date.clone();
                }
        }
        return new Date[]{maxDate, minDate};
    }

    public static Date getMax(Object... dates){
        return getMaxAndMin(dates)[0];
    }

    public static Date getMin(Object... dates){
        return getMaxAndMin(dates)[1];
    }

    /**
     * Skips null entries instead of rejecting the whole list, and does no type check; an empty
     * list returns the two starting values unchanged.
     */
    @Deprecated
    public static Date[] getMaxAndMinDate(final Date... dates) {
        Date maxDate = DateLib.getEmptyTime(), minDate = DateLib.getMaxDate();
        for (final Date date : dates) {
            if(date == null) continue;
            if (date.before(minDate)) {
                minDate = (Date)date.clone();
            }
            if (date.after(maxDate)) {
                maxDate = (Date)date.clone();
            }
        }
        return new Date[]{maxDate, minDate};
    }

    @Deprecated
    public static Date getMaxDate(final Date... dates) {
        return getMaxAndMinDate(dates)[0];
    }

    @Deprecated
    public static Date getMinDate(final Date... dates) {
        return getMaxAndMinDate(dates)[1];
    }
}
