/*
 * Schedules and removes the single pending automatic-close job for each business entity.
 * setAccountBalJob first deletes any existing job under the entity's key. It then schedules a
 * one-time run of AccountBalJob at autoCloseTime on a day worked out by getScheDate from the
 * accounting periods.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.erp.core.share.util.AccPeriodUtil;

import java.util.Date;

import org.quartz.JobKey;

public class AccountBalJobUtil {
    /**
     * Replaces any pending close job for beId with one dated autoCloseDays after the end of the
     * accounting period that holds date.
     */
    public static void setAccountBalJob(long beId, Date date, int autoCloseDays, String autoCloseTime) {
        // Deleting first keeps at most one pending close per entity, because the job key depends
        // only on beId.
        AccountBalJobUtil.delAccountBalJob(beId);

        TimeScheduleDto timeSchedule = new TimeScheduleDto();
        timeSchedule.setOnceDate(getScheDate(beId, date, autoCloseDays));
        timeSchedule.setOnceTime(autoCloseTime);

        // delAccountBalJob finds this job by the name "<group>.<beId>" in the AccountBalJob group.
        CawJobDto dto = new CawJobDto(AccountBalJob.JOBGROUP, beId, AccountBalJob.class);
        dto.getJsonData().put("id", beId);
        dto.setTimeSchedule(timeSchedule);
        dto.setJobMess("ce01_ac.autoCloseAcc");
        CawJobLib.scheduleJob(dto);
    }

    public static void delAccountBalJob(long beId) {
        JobKey key = new JobKey(AccountBalJob.JOBGROUP + "." + beId, AccountBalJob.JOBGROUP);
        CawJobLib.deleteJob(key);
    }

    /**
     * Scans the entity's periods of its main period type, rows 1 to size, and takes the first
     * whose inclusive start-to-end range holds date. It returns that period's end plus
     * autoCloseDays: a period ending on the 31st with autoCloseDays 3 gives the 3rd of the next
     * month. If no period matches, it returns DateLib.getMaxDate().
     */
    private static Date getScheDate(long beId, Date date, int autoCloseDays) {
        String accPrdType = AccPeriodUtil.getMainAccountPeriodType(beId);
        SqlTable accountPeriod = AccPeriodUtil.getAccPrd(beId, accPrdType);
        if (accountPeriod != null && accountPeriod.size() > 0) {
            for (int i = 1; i <= accountPeriod.size(); i++) {
                if (date.compareTo((Date) accountPeriod.getValue(i, "startDate")) >= 0
                        && date.compareTo((Date) accountPeriod.getValue(i, "endDate")) <= 0) {
                    return DateLib.dateAdd((Date) accountPeriod.getValue(i, "endDate"), autoCloseDays, DatePart.Day);
                }
            }
        }
        return DateLib.getMaxDate();
    }
}
