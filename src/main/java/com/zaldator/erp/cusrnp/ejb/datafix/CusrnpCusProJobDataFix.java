/*
 * Data fix run after the structure fix that enforces a five-minute minimum for the accessible-pro
 * cache interval. If any cusrnpproschedule row has upCachePerMins below 5, every row is set to 5
 * and the Quartz job is rebuilt at that interval. The two static helpers share the job name
 * cusrnpAccessibleProCache and the job group, so scheduling always removes the old job first. It
 * returns the updated row count, 0 when no row is below 5, or -1 after logging an error.
 */
package com.zaldator.erp.cusrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.cusrnp.ejb.eao.job.CusrnpAccessibleProCacheJob;
import com.zaldator.logging.CawLog;

import org.quartz.JobKey;

public class CusrnpCusProJobDataFix extends DataFixAdapter{

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.After_Db_StruFix;
	}

	@Override
	public int run() {
		int count = 0;
		try {
			String tableName = "cusrnpproschedule";
			StringBuilder sb = new StringBuilder();
			sb.append(new StringBuilder()
					.append(" select * from ").append(tableName)
					.append(" where upCachePerMins < 5").toString());
			SqlTable myTable = CawDs.getSqlResult(sb.toString());
			if(myTable != null && myTable.size() > 0) {
				sb = new StringBuilder();
				sb.append(new StringBuilder()
						.append(" update ").append(tableName)
						.append(" set upCachePerMins = 5").toString());
				count = CawDs.runUpdate(sb.toString());
				//build schedule job
				setAccessProCacheJob(5);
			}
		}catch(Exception ex) {
			CawLog.error(ex);
			count = -1;
		}
		return count;
	}
	
	public static void setAccessProCacheJob(int minutes) {
	delAccessProCacheJob();
		
		//initial time schedule dto
		TimeScheduleDto timeDto = new TimeScheduleDto();
		timeDto.setOccurs("daily");
		timeDto.setDayFrequency(1);
		timeDto.setDayOccurOnce(false);
		timeDto.setDayFrequencyType("minute");
		timeDto.setDayOccurFrequency(minutes);
		
		//initial job dto
		CawJobDto dto = new CawJobDto(CusrnpAccessibleProCacheJob.JobGroup, 0L, CusrnpAccessibleProCacheJob.class);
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
