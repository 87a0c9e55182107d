package com.zaldator.erp.component.resourceCalendar.util;

import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.component.resourceCalendar.ResourceCalendar;
import com.zaldator.ui.util.FacesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CalendarUtil {

  /**
   * Reads the wall-clock fields of zonedDate as if they were in timeZone and returns those fields
   * as a UTC instant, shown in JVM time. For example, 10:00 read in UTC+08 gives 02:00. On any
   * parse failure the input is returned unchanged.
   */
  public static Date zonedDate2DbDate(Date zonedDate, String timeZone) {

    try {
      // zonedDate here is actually the java date object that need to convert zone to database
      // let's say database also in UTC+00 zone
      // so we need to turn this back to the actual datetime string FIRST (using current zone by default)
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // the date in JVM timezone
      String myZonedDateStr = sdf.format(zonedDate);

      // change to target
      sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
      // Parsing the same text under the target zone moves the instant by the offset between the
      // JVM zone and the target zone.
      Date jvmDateTime = sdf.parse(myZonedDateStr);

      // change to UTC
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      String utcDateStr = sdf.format(jvmDateTime);

      //change back to the timezone JVM is set to
      sdf.setTimeZone(TimeZone.getDefault());
      // Parsing the UTC text under the default zone keeps its digits, so the returned Date prints
      // as the UTC wall time.
      return sdf.parse(utcDateStr);
    }catch (Exception e) {
      return zonedDate;
    }

  }

  /**
   * Turns a calendar request date into a Date. A date-only value gets a start or end-of-day time,
   * and a missing value gets a fixed default of 2000-01-01 or 2020-12-31.
   */
  public static Date parseFCRequestDate(String fcDateString, String timeZone, boolean isStart){

    // for All day event, FC send start as yyyy-mm-dd and the end as next day, not the end of that day
    // that means end datetime is yyyy-mm-dd 00:00:00 which is invalid in our calendar rendering
    // (another day till end of 00:00:00 is point to next day 00:00:00)
    // so, the value actually is END day which will not be care
    // however we need it to be yyyy-mm-dd 23:59:59, that will set the last day also in end day when reloading
    // so set valid datetimestr end to necessary day for ensure searching logic
    String datetime = fcDateString;

    if(isStart) {
      if(datetime == null) datetime = "2000-01-01";
      if(datetime.length() <= 10) datetime = datetime + " 00:00:00";
    }else{
      if(datetime == null) datetime = "2020-12-31";
      if(datetime.length() <= 10) datetime = datetime + " 23:59:59";
    }


    // now it is again comes in different format
    // the <T> seperate and plus sign at behind..
    // right, just fixing it a bit
    if(datetime.contains("T")) {
      // Handles the ISO form, e.g. "2024-03-05T10:00:00+08:00" becomes date "2024-03-05" and time
      // "10:00:00", and the offset is dropped rather than applied.
      String[] sdtArray = datetime.split("T");

      if (sdtArray.length > 1) {
        String datePart = sdtArray[0];
        String timePart = sdtArray[1];

        // Only a '+' offset is stripped; a 'Z' or '-' suffix stays in the time part.
        if (timePart.contains("+")) {
          timePart = timePart.substring(0, timePart.indexOf("+"));
        }
        return DateLib.createDate(datePart, timePart);
      }
    }
    // here, we want parse the datetime string to exactly the same as it is
    Date date = DateFormatLib.str2Date(datetime, "yyyy-MM-dd HH:mm:ss");

    return date;
  }

  /**
   * Formats in the JVM zone but always appends "+00:00", so the digits are sent as if they were
   * UTC.
   */
  public static String parseDateToZonedDate(Date date){
    SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    String dateStr = sdfLocal.format(date);
    dateStr = dateStr + "+00:00";
    return dateStr;
  }

  /**
   * Refresh Calendar
   *
   * @param redraw (draw option is updated)
   */
  public static void refreshCalendarEvents(ResourceCalendar fc, boolean redraw) {
    refreshCalendarEvents(fc, redraw, true);
  }

  /**
   * Pushes a script to the client that calls onRefreshEvent on the widget; the "if(fc)" guard
   * makes this do nothing when the widget has not been set up yet.
   */
  public static void refreshCalendarEvents(ResourceCalendar fc, boolean redraw, boolean reload) {
    String clientId = escapeClientId(fc.getClientId());
    String script = "(function($){ var fcEle = $('#" + clientId + "');";
    script += "var fc = fcEle.data('cawResourceCalendar');";
    script += "if(fc) fc.onRefreshEvent(" + reload + ",true," + String.valueOf(redraw) + ");";
    script += "})(jQuery);";
    FacesUtil.getAssistant().execute(script);
  }

  public static void refreshCalendarCombo(ResourceCalendar fc, String filterType) {
    String clientId = escapeClientId(fc.getClientId());
    String script = "(function($){ var fcEle = $('#" + clientId + "');";
    script += "var fc = fcEle.data('cawResourceCalendar');";
    // String.valueOf turns a null type into the text 'null'; the value is put into the script
    // unescaped.
    script += "if(fc) fc.reloadFilterCombo('" + String.valueOf(filterType) + "');";
    script += "})(jQuery);";
    FacesUtil.getAssistant().execute(script);
  }

  public static void naviToDay(ResourceCalendar fc, Date date) {
    String clientId = escapeClientId(fc.getClientId());
    String dateStr = DateLib.formatDate(date, "yyyy-MM-dd HH:mm:ss");
    String script = "(function($){ var fcEle = $('#" + clientId + "');";
    script += "var fc = fcEle.data('cawResourceCalendar');";
    script += "if(fc) fc.naviToDay('" + dateStr + "');";
    script += "})(jQuery);";
    FacesUtil.getAssistant().execute(script);
  }

  // escapes ':' in the client id for use in a jQuery selector
  private static String escapeClientId(String clientId) {
    // The Java literal yields two backslashes, which become one escaped backslash inside the
    // single-quoted JavaScript string, so jQuery sees "\:" in the selector.
    return clientId.replace(":", "\\\\:");
  }

}
