/*
 * A Quartz job that runs the automatic account-balance close for one business entity and then
 * schedules its own next run. It takes the entity id from the job data and reads that entity's
 * close settings from financefile. It reschedules itself through AccountBalJobUtil and then asks
 * AccountBalEJB to close balances up to a date autoCloseDays before today. If alertUserList is
 * set, it sends the listed users an alert carrying the message the close returned. When the
 * settings row is missing, it returns a FAILED message and does none of these steps.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.job.CawQuartzJob;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.MessageAlert;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.SysAlertUtil;
import com.zaldator.erp.ac.share.interfaces.local.AccountBalLocal;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quartz.JobExecutionContext;

public class AccountBalJob extends CawQuartzJob {
	/**
	 * Serves as the Quartz group and as the job-name prefix; AccountBalJobUtil builds the key
	 * "<group>.<beId>" from it.
	 */
	public static String JOBGROUP = "ce01_root.accountBal";

	@Override
	protected CheckMsg doExecute(JobExecutionContext context, CawJobDto dto)
			throws Exception {

		// The "id" entry is the one setAccountBalJob puts into the job's JSON data when
		// scheduling.
		long beId = ConvertLib.toLong(context.getMergedJobDataMap().get("id"));

		// Falls back to the system user when the job thread carries no user, so the lookups and
		// the close below run under some user.
		if (CawContext.getUser() == null) {
			CawContext.setUser(CawGlobal.getSysUser());
		}

		String alertMess = "";

		// beId is a long, so concatenating it needs no quoting. Only row 1 of the result is read
		// below.
		String sql = "select autoCloseDays, autoCloseTime, alertUserList from financefile a where a.beId = " + beId;

		SqlTable table = CawDs.getResult(sql);
		// Returning here happens before setAccountBalJob, so this path schedules no further run.
		if(table == null || table.size()==0){
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED, CawGlobal.getMess("ce01_ac.financeSettingNotSet"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_ac.financeSettingNotSet"));
			return msg;
		}

		// the next run is the close of the period that tomorrow less the days falls in, so that it is never in the past
		// (days before a period's end, a negative autoCloseDays, would run the same past minute again)
		Date date = DateLib.dateAdd(DateLib.getCurDate(), 1 - table.getInteger(1, "autoCloseDays"), DatePart.Day);
		// Rescheduling comes before the close, so the next run is already in place if
		// updateAutoAccBal throws.
		AccountBalJobUtil.setAccountBalJob(beId, date, table.getInteger(1, "autoCloseDays"),
				ConvertLib.toString(table.getValueStr(1, "autoCloseTime")));

		// The close date is today less autoCloseDays. With autoCloseDays 5 and today the 10th,
		// balances close for the 5th, while the schedule above used tomorrow less 5, the 6th.
		date = DateLib.dateAdd(DateLib.getCurDate(), -table.getInteger(1, "autoCloseDays"), DatePart.Day);

		AccountBalLocal accBalEJB = JNDILocator.getInstance()
				.lookupEJB("ce01_ac/AccountBalEJB", AccountBalLocal.class);

		// Only the first returned table is read. Its row-1 "message" value is treated as a message
		// key and resolved through getMess.
		List<SqlTable> myTables = accBalEJB.updateAutoAccBal(beId,date);

		if(myTables != null){
			SqlTable myResult = myTables.get(0);
			if(myResult != null && myResult.size() > 0){
				alertMess =	CawGlobal.getMess(myResult.getString(1, "message"));
			}
		}

		// The list holds comma-separated user ids. Each part goes through Long.parseLong, so a
		// space or a non-numeric part throws after the close has already run. The set drops
		// repeats, so "12,12,40" alerts users 12 and 40 once each.
		String alertUserList = ConvertLib.toString(table.getValueStr(1, "alertUserList"));
		if(!alertUserList.isEmpty()){
			Set<Long> recep = new HashSet<>();
			String[] alertList = alertUserList.split(",");
			for(int i = 0; i < alertList.length; i++){
				recep.add(Long.parseLong(alertList[i]));
			}
			// The entity's description is appended in brackets to the alert title.
			StLookupDto beDto = StLookupLib.getDto("beId", ConvertLib.toLong(beId));
			MessageAlert obj = new MessageAlert();

			obj.setMessage(CawGlobal.getMess("ce01_ac.autoCloseAcc") + " (" + beDto.getDesc() + ")");
			obj.setDetail(alertMess);
			obj.setRenderType("com.zaldator.alert.message");

			SysAlertUtil.sendAlert(obj, recep);
		}

		// Returns null when the close ran, in contrast to the FAILED message returned above.
		return null;
	}

}
