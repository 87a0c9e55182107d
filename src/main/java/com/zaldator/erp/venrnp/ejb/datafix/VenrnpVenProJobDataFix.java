/*
 * Data fix run after the structure fix that raises the accessible-pro cache refresh interval to at
 * least 5 minutes. When any venrnpproschedule row has upCachePerMins below 5, the column is
 * updated and the Quartz job is rescheduled to run every 5 minutes. The two static helpers delete
 * the job by a fixed name and group, then schedule it again.
 */
package com.zaldator.erp.venrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.venrnp.ejb.eao.job.VenrnpAccessibleProCacheJob;
import com.zaldator.logging.CawLog;

import org.quartz.JobKey;

public class VenrnpVenProJobDataFix extends DataFixAdapter {

  @Override
  public DataFix.RangeType getRange() {
    return DataFix.RangeType.After_Db_StruFix;
  }

  @Override
  public int run() {
    int count = 0;
    try {
      String tableName = "venrnpproschedule";
      StringBuilder sb = new StringBuilder();
      // This select only tests whether any row is below 5; its values are not used.
      sb.append(" select * from " + tableName + " where upCachePerMins < 5");
      SqlTable myTable = CawDs.getSqlResult(sb.toString());
      if (myTable != null && myTable.size() > 0) {
        sb = new StringBuilder();
        // The update has no where clause, so it applies to every row in the table.
        sb.append(" update " + tableName + " set upCachePerMins = 5");
        count = CawDs.runUpdate(sb.toString());
        // The job is rescheduled only when the table was updated, so its timing matches the new
        // interval.
        setAccessProCacheJob(5);
      }
    } catch (Exception e) {
      CawLog.error(e);
      count = -1;
    }
    return count;
  }

  /**
   * Reschedule the access pro cache job to run every given number of minutes
   * @param minutes - time minutes
   */
  public static void setAccessProCacheJob(int minutes) {
    // The existing job is deleted first, so scheduling under the same name and group starts from a
    // clean entry.
    delAccessProCacheJob();
    TimeScheduleDto timeDto = new TimeScheduleDto();
    timeDto.setOccurs("daily");
    timeDto.setDayFrequency(1);
    timeDto.setDayOccurOnce(false);
    timeDto.setDayFrequencyType("minute");
    // With a daily schedule, one-day frequency and a minute frequency type, the job repeats every
    // given number of minutes through each day.
    timeDto.setDayOccurFrequency(minutes);

    CawJobDto dto = new CawJobDto(VenrnpAccessibleProCacheJob.JobGroup, 0L, VenrnpAccessibleProCacheJob.class);
    dto.setJobName("venrnpAccessibleProCache");
    dto.setTimeSchedule(timeDto);
    dto.setJobMess("ce01_venrnp.accessProCache");

    CawJobLib.scheduleJob(dto);
  }

  /**
   * Delete the access proj cache job by jobKey
   */
  public static void delAccessProCacheJob() {
    // The name and group must match those used in setAccessProCacheJob, or the delete misses the
    // scheduled job.
    JobKey key = new JobKey("venrnpAccessibleProCache", VenrnpAccessibleProCacheJob.JobGroup);
    CawJobLib.deleteJob(key);
  }

}
