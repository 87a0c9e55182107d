/*
 * After a save, reads upCachePerMins from the entity's main row and replaces the scheduled
 * accessible-product cache job with one that repeats every that many minutes. setAccessProCacheJob
 * first deletes the job named cusrnpAccessibleProCache in CusrnpAccessibleProCacheJob's group. It
 * then schedules a new CawJobDto for that job class. delAccessProCacheJob builds the matching
 * Quartz JobKey from the same name and group.
 */
package com.zaldator.erp.cusrnp.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.cusrnp.ejb.eao.job.CusrnpAccessibleProCacheJob;

import org.quartz.JobKey;

public class CusrnpProCacheScheChecker {
    
    @EntityCheck(range = CheckRange.AFTER, type = {CheckType.SAVE}, checkOrder = 1)
    public CheckMsg addAccessProCacheScheduleJob(SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable main = entity.getMainData();
        // Row 1 of the main data holds the interval in minutes.
        int minutes = main.getInteger(1, "upCachePerMins");
        setAccessProCacheJob(minutes);
        return null;
    }
    
    public static void setAccessProCacheJob(int minutes) {
      
        // Deleting first keeps a single job under this name and group, because the delete key and
        // the new job use both of them.
        delAccessProCacheJob();
        
        TimeScheduleDto timeDto = new TimeScheduleDto();
        timeDto.setOccurs("daily");
        timeDto.setDayFrequency(1);
        timeDto.setDayOccurOnce(false);
        timeDto.setDayFrequencyType("minute");
        // The schedule is daily, every 1 day, repeating within the day every given number of
        // minutes, so 15 gives a run every 15 minutes.
        timeDto.setDayOccurFrequency(minutes);
        
        CawJobDto dto = new CawJobDto(CusrnpAccessibleProCacheJob.JobGroup, 0L, CusrnpAccessibleProCacheJob.class);
        // This name must match the one in delAccessProCacheJob, or the old job would not be found
        // and removed when the job is rescheduled.
        dto.setJobName("cusrnpAccessibleProCache");
        dto.setTimeSchedule(timeDto);
        dto.setJobMess("ce01_cusrnp.accessProCache");
        
        CawJobLib.scheduleJob(dto);
    }
    
    public static void delAccessProCacheJob() {
        JobKey key = new JobKey("cusrnpAccessibleProCache", CusrnpAccessibleProCacheJob.JobGroup);
        CawJobLib.deleteJob(key);
    }
}
