/*
 * Reschedules the job that refreshes the accessible pro cache, after each save of the record
 * holding its interval. The minutes come from upCachePerMins in the first main row. The old job is
 * deleted first and a new one is scheduled under the same name and group, so a save replaces the
 * job instead of adding another. setAccessProCacheJob and delAccessProCacheJob are public statics
 * that other code can call directly.
 */
package com.zaldator.erp.venrnp.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.venrnp.ejb.eao.job.VenrnpAccessibleProCacheJob;

import org.quartz.JobKey;

public class VenrnpProCacheScheChecker {

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 1)
  public CheckMsg addAccessProCacheScheduleJob(SeSaveParam param) {

    final SqlEntity entity = param.getSqlEntity();
    final SqlTable main = entity.getMainData();
    // The stored value is a double and is converted to an int minute count before scheduling.
    int minutes = ConvertLib.toInteger(main.getDouble(1, "upCachePerMins"));
    setAccessProCacheJob(minutes);
    return null;
  }

  public static void setAccessProCacheJob(int minutes) {
    // Deleting first lets this method be called again with a new interval without leaving the
    // previous schedule running.
    delAccessProCacheJob();

    TimeScheduleDto timeDto = new TimeScheduleDto();
    timeDto.setOccurs("daily");
    timeDto.setDayFrequency(1);
    // With a once-a-day run turned off and minutes as the frequency type, an interval of 15
    // repeats the job every 15 minutes through each day.
    timeDto.setDayOccurOnce(false);
    timeDto.setDayFrequencyType("minute");
    timeDto.setDayOccurFrequency(minutes);

    CawJobDto dto = new CawJobDto(VenrnpAccessibleProCacheJob.JobGroup, 0L,
        VenrnpAccessibleProCacheJob.class);
    dto.setJobName("venrnpAccessibleProCache");
    dto.setTimeSchedule(timeDto);
    dto.setJobMess("ce01_venrnp.accessProCache");

    CawJobLib.scheduleJob(dto);
  }

  public static void delAccessProCacheJob() {
    // The name and group must equal those given at scheduling, or the delete misses the running
    // job.
    JobKey key = new JobKey("venrnpAccessibleProCache",
        VenrnpAccessibleProCacheJob.JobGroup);
    CawJobLib.deleteJob(key);
  }

}
