/*
 * Ties each mass-mail record to a scheduled background job and checks its grouping fields before
 * save. After a successful save, the record's job is removed if the record is expired and
 * otherwise scheduled from the JSON "schedule" text. After a successful delete, the job is
 * removed. Jobs are keyed by the record id inside the MassMailJob group, so the save and delete
 * paths address the same job.
 */
package com.zaldator.erp.root.ejb.checker;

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
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.root.ejb.eao.bean.MassMailJob;

import org.quartz.JobKey;

public class MassMailChecker {

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg publishJob(SeSaveParam param) {
    // Runs after the save; a save that failed validation schedules nothing.
    if (!param.isPass()) {
      return null;
    }

    SqlEntity entity = param.getSqlEntity();
    SqlTable table = entity.getMainData();
    long id = table.getLong(1, "id");
    
	if (table.getBoolean(1, "expired")) {
		// Job name is the group name, a dot and the record id, matching the key used in deleteJob.
		JobKey key = new JobKey(MassMailJob.JOBGROUP + "." + id, MassMailJob.JOBGROUP);
		CawJobLib.deleteJob(key);
		return null;
	}
    
    String schedule = table.getString(1, "schedule");
    // A blank schedule leaves any existing job untouched, since nothing is deleted on this path.
    if (StringLib.isEmpty(schedule)) {
      return null;
    }

    TimeScheduleDto timeDto = JSON.parseObject(schedule,
        TimeScheduleDto.class);
    if (timeDto == null) {
      return null;
    }

    CawJobDto dto = new CawJobDto(MassMailJob.JOBGROUP, id,
        MassMailJob.class);
    // The record id travels in the job data so the job can reload the record it belongs to.
    dto.getJsonData().put("id", id);
    dto.setTimeSchedule(timeDto);
	  dto.setJobMess("ce01_root.massmail");
    CawJobLib.scheduleJob(dto);

    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg deleteJob(SeDeleteParam param) {
    if (!param.isPass()) {
      return null;
    }

    long id = param.getEntityId();
    if (id > 0) {
      JobKey key = new JobKey(MassMailJob.JOBGROUP + "." + id, MassMailJob.JOBGROUP);
      CawJobLib.deleteJob(key);
    }
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
  public CheckMsg checkData(SeSaveParam param) {
	  SqlEntity entity = param.getSqlEntity();
	  CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
	  SqlTable rootmassmail = entity.getMainData();

	  String mainTableName = param.getSqlEntity().getMainTableName();

	  // An unknown provider leaves the module name empty, and then neither requirement applies
	  // unless a module is registered under that empty name.
	  CawReport defaultReport = CawGlobal.getReportByProviderCode(rootmassmail.getString(1, "provider"));
	  String providerModuleName = "";
	  if(defaultReport != null) {
		  providerModuleName = defaultReport.getModule();
	  }

	  Module providerModule = CawGlobal.getModule(providerModuleName);

	  if(providerModule != null) {
		  if(rootmassmail.getBoolean(1, "pdfGroup") && rootmassmail.getValueStr(1, "groupList").isEmpty()) {
			  MsgLocator locator = new MsgLocator("groupList");
			  locator.setTableName(mainTableName);
			  locator.setColName("groupList");
			  locator.setId(rootmassmail.getLong(1, "id"));

			  msg.getLocators().add(locator);
		  }
	  }

	  if(providerModule != null) {
		  if(rootmassmail.getBoolean(1, "pdfGroup") && rootmassmail.getValueStr(1, "fileName").isEmpty()) {
			  MsgLocator locator = new MsgLocator(mainTableName, "fileName");
			  locator.setId(rootmassmail.getLong(1, "id"));

			  msg.getLocators().add(locator);
		  }
	  }

	  if(msg.getLocators().size() > 0) {
		  return msg;
	  }
    return null;
  }
}
