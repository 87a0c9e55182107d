/*
 * Keeps a scheduled UpdateStockCostJob in step with each cost-schedule record after it is saved or
 * deleted. Saving an expired record, or deleting one, removes the job named JOBGROUP plus "." plus
 * the id. Saving an active record with a parsable schedule JSON schedules the job with the record
 * id in its data. Both methods always return null.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.trdg.ejb.job.UpdateStockCostJob;

import org.quartz.JobKey;

public class TradingCostScheduleChecker {
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg publishJob(SeSaveParam param) {
    // Nothing happens when the save itself failed.
    if (!param.isPass())  return null;

    SqlEntity entity = param.getSqlEntity();
    SqlTable table = entity.getMainData();
    long id = table.getLong(1, "id");

    if (table.getBoolean(1, "expired")) {
      // Example: record 15 maps to job name JOBGROUP + ".15" in group JOBGROUP.
      JobKey key = new JobKey(UpdateStockCostJob.JOBGROUP + "." + id, UpdateStockCostJob.JOBGROUP);
      CawJobLib.deleteJob(key);
      return null;
    }

    String schedule = table.getString(1, "schedule");
    // An empty schedule, or JSON that parses to null, leaves any existing job as it was.
    if (StringLib.isEmpty(schedule))  return null;
    TimeScheduleDto timeDto = JSON.parseObject(schedule, TimeScheduleDto.class);
    if (timeDto == null)  return null;

    CawJobDto dto = new CawJobDto(UpdateStockCostJob.JOBGROUP, id, UpdateStockCostJob.class);
    // The record id is also put into the job's JSON data under "id".
    dto.getJsonData().put("id", id);
    dto.setTimeSchedule(timeDto);
    dto.setJobMess("ce01_trdg.updateStkCostSchedule");
    CawJobLib.scheduleJob(dto);
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg deleteJob(SeDeleteParam param) {
    if (!param.isPass())  return null;
    long id = param.getEntityId();
    // An id of 0 or below deletes nothing.
    if (id > 0) {
      JobKey key = new JobKey(UpdateStockCostJob.JOBGROUP + "." + id, UpdateStockCostJob.JOBGROUP);
      CawJobLib.deleteJob(key);
    }
    return null;
  }
}
