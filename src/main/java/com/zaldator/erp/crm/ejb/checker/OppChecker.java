/*
 * Validates and adjusts an opportunity record and its sub-tables during save, and keeps scheduled
 * reminder-mail jobs in step with its contact reminders. Every method takes the save parameter,
 * reads the main row (row 1) and named sub-tables such as crmoppt, crmoppcontactreminder and
 * crmoppreminderuser, and returns either null or a CheckMsg whose locators point at the offending
 * table, row or field. Some checks also rewrite data in place, such as header figures copied from
 * the latest crmoppt line, padded times and item numbers. Reminder rows are linked to their
 * recipient rows by a shared footerKey, which both the email check and the job builder rely on.
 */
package com.zaldator.erp.crm.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.LocatorType;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.crm.ejb.bean.OppReminderMailJob;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields; each method is an independent check picked up through its EntityCheck
 * annotation, and the ones that give a checkOrder use the numbers 110, 120, 121 and 122.
 */
public class OppChecker {
	
	@EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE})
	public CheckMsg checkEmail(SeSaveParam param) {
		// The message is built up front but returned only when some address fails; its locators
		// are filled per reminder row below.
		CheckMsg msg = CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, null);
		
		SqlEntity entity = param.getSqlEntity();
		final String crmoppcontactreminderTableName = "crmoppcontactreminder";
		final String crmoppreminderuserTableName = "crmoppreminderuser";
		
		SqlTable crmoppcontactreminder = entity.getData(crmoppcontactreminderTableName);
		SqlTable crmoppreminderuser = entity.getData(crmoppreminderuserTableName);
		
		// Collects the footerKey of every recipient row holding a bad address; a row with several
		// bad addresses adds its key more than once, which does not change the contains test
		// below.
		List<String> footerKeyList = new ArrayList<String>();  
		
		if (crmoppreminderuser != null && crmoppreminderuser.size()>0) {
			// SqlTable rows are numbered from 1, so the loops here and throughout run from 1 to
			// size inclusive.
			for (int i=1; i<=crmoppreminderuser.size(); i++ ) {
				String emails = crmoppreminderuser.getString(i, "email");
				if ( !StringLib.isEmpty(emails)) {
					// The email field may hold several addresses separated by ';'; each part is
					// trimmed, and blank parts, such as the one after a trailing ';', are skipped
					// rather than reported.
					String[] emailAddrArray = emails.split(";");
					for (String item : emailAddrArray) {
						emails = item.trim();
						if ( !StringLib.isEmpty(emails) &&  
							!StringLib.isValidEmailAddress(emails) ) {						
							footerKeyList.add( crmoppreminderuser.getString(i, "footerKey") );						
						}
					}
				}
			}
		}
		
		if (footerKeyList.size() > 0) {
			// The error is shown on the reminder rows rather than the recipient rows: every
			// crmoppcontactreminder row whose footerKey matches a collected key gets a row
			// locator.
			for (int i=1; i<=crmoppcontactreminder.size(); i++) {
				if ( footerKeyList.contains(crmoppcontactreminder.getValueStr(i, "footerKey")) ) {
					MsgLocator locator = new MsgLocator();
					locator.setType(LocatorType.Row);
					locator.setTableName(crmoppcontactreminderTableName);
					locator.setRow(i);
					msg.getLocators().add(locator);
				}
			}
			
			return msg;
		}		
		
		return null;
	}
	
	/**
	 * Runs after the save so the reminders can be re-read from the database with their stored ids;
	 * each unsent reminder becomes a one-off job keyed by OppReminderMailJob.JOBGROUP and the
	 * reminder id, the same key deleteSchReminderMail removes before the save.
	 */
	@EntityCheck(range = CheckRange.AFTER, type = {CheckType.SAVE})
	public CheckMsg addSchReminderMail(SeSaveParam param) throws ParseException {
		SqlTable mainData = param.getSqlEntity().getMainData();
		if(mainData!=null){
			// Reads the reminders by hId equal to the main row's id instead of using the in-memory
			// sub-table, so every row carries its persisted id and sent flag.
			SqlTable crmoppcontactreminder = CawDs.getResult("select * from crmoppcontactreminder where hId = "+mainData.getLong(1,"id"));
			SqlTable crmoppreminderuser = param.getSqlEntity().getData("crmoppreminderuser");
			for(int i = 1 ; i <= crmoppcontactreminder.size() ; i++){
				boolean sent = crmoppcontactreminder.getBoolean(i,"sent");
				// Reminders already marked sent are skipped, so no new job is scheduled for them.
				if(!sent){
					CawJobDto dto = new CawJobDto(OppReminderMailJob.JOBGROUP,crmoppcontactreminder.getLong(i,"id"),OppReminderMailJob.class); 
					TimeScheduleDto timeSchedule = new TimeScheduleDto();
					// rDate supplies the date and rTime the time of the one-off run.
					timeSchedule.setOnceDate((Date)crmoppcontactreminder.getValue(i,"rDate"));
					timeSchedule.setOnceTime(DateLib.timeToString(DateLib.createDate(crmoppcontactreminder.getValueStr(i,"rDate"), crmoppcontactreminder.getString(i,"rTime"))));
					timeSchedule.setOccurs("once");
					List<String> mailReceiverList= new ArrayList<String>();
					List<String> sysAlertReceiverList = new ArrayList<String>();
					String footerKey = crmoppcontactreminder.getString(i,"footerKey");
					// Recipients are the crmoppreminderuser rows sharing this reminder's
					// footerKey; one row can land in both lists.
					for(int j = 1 ; j <= crmoppreminderuser.size();j++){
						if(footerKey.equals(crmoppreminderuser.getString(j, "footerKey"))){
							// Mail goes only to rows with a non-empty email and isEMailReminder
							// set; the whole email string is added as it stands, including any
							// ';'-separated list.
							if(!crmoppreminderuser.getString(j, "email").isEmpty()&&!crmoppreminderuser.getString(j, "email").equals("")&&crmoppreminderuser.getBoolean(j,"isEMailReminder")){
								mailReceiverList.add(crmoppreminderuser.getString(j, "email"));
							}
							// System alerts need isSysReminder set, isExtUser not set and a
							// non-zero userId, which is added to the list as a string.
							if(crmoppreminderuser.getBoolean(j, "isSysReminder")&&!crmoppreminderuser.getBoolean(j, "isExtUser")&&crmoppreminderuser.getLong(j, "userId")!=0L){
								sysAlertReceiverList.add(crmoppreminderuser.getLong(j, "userId")+"");
							}}
					}
					JSONObject jsonData = new JSONObject();
					MessInfo info = MessLib.getMessInfo();
					// Starts from the default language key and switches to the reminder's own
					// language when langId is non-zero.
					String langKey = info.getDefLangKey();
					MyMessLang lang = null;
					String i18nFieldString = crmoppcontactreminder.getString(i,"i18nField");

					JSONObject i18nField = JSONObject.parseObject(i18nFieldString);

					if (crmoppcontactreminder.getLong(i,"langId") != 0) {
						lang = info.getLang(crmoppcontactreminder.getLong(i,"langId"));
						langKey = lang.getKey();
					}
					String dataDesc = crmoppcontactreminder.getString(i,"desc");
					String dataSubject = crmoppcontactreminder.getString(i,"subject");

					// i18nField holds per-language overrides under keys desc_k and subject_k for
					// language key k; when it parses to null or lacks a key, the plain desc or
					// subject column is used.
					if (i18nField != null){
						if (i18nField.containsKey("desc_" + langKey)) {
							dataDesc = i18nField.getString("desc_" + langKey);
						}
						if (i18nField.containsKey("subject_" + langKey)) {
							dataSubject = i18nField.getString("subject_" + langKey);
						}
					}
					// The job receives everything it needs in jsonData: texts, language, dates,
					// both receiver lists and the ids of the opportunity and the reminder.
					jsonData.put("desc",dataDesc);
					jsonData.put("subject",dataSubject);
					jsonData.put("langId",crmoppcontactreminder.getLong(i,"langId"));
					jsonData.put("eDate",crmoppcontactreminder.getValue(i,"eDate"));
					jsonData.put("rDate",crmoppcontactreminder.getValue(i,"rDate"));
					jsonData.put("mailReceiverList",mailReceiverList);
					jsonData.put("sysAlertReceiverList",sysAlertReceiverList);
					jsonData.put("maincrmoppId",param.getSqlEntity().getMainData().getLong(1,"id"));
					jsonData.put("crmoppcontactreminderId",crmoppcontactreminder.getLong(i,"id"));
					dto.setTimeSchedule(timeSchedule);
					dto.setJobMess("oppremindermail");

					dto.setJsonData(jsonData);
					JSONObject dataJSONObject = new JSONObject();
					dataJSONObject.put("action", "action");
					// Scheduling happens inside the loop, so one save can create one job per
					// unsent reminder.
					CawJobLib.scheduleJob(dto);
				}
			}
		}
		return null;
	}
	/**
	 * Runs before the save and removes the scheduled job of every reminder currently stored for
	 * this opportunity, so an edited or removed reminder keeps no stale job; addSchReminderMail
	 * then reschedules the unsent ones after the save.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE})
	public CheckMsg deleteSchReminderMail(SeSaveParam param)throws ParseException{
		SqlTable mainData = param.getSqlEntity().getMainData();
		if(mainData!=null){
			MacSearchLocal searchEJB = MacCheckerUtil.getMacSearchEJB();
			List<FormatCond> appendConds = new ArrayList<FormatCond>();
			FormatCond cond = new FormatCond();
			cond.setLeftField("hId");
			cond.setOperator("=");
			// Filters on hId equal to the main row's id, searched within the main row's beId.
			cond.setRightField(mainData.getLong(1,"id")+"");
			appendConds.add(cond);
			SqlTable crmoppcontactreminder = searchEJB.searchData(mainData.getLong(1,"beId"), "crmOppContactReminder", null, appendConds);
			for(int i = 1 ; i <= crmoppcontactreminder.size();i++){
				// The job key is the job group plus the reminder id, matching the key
				// addSchReminderMail uses.
				CawJobDto jobDto = new CawJobDto(OppReminderMailJob.JOBGROUP,crmoppcontactreminder.getLong(i,"id"),OppReminderMailJob.class);
				CawJobLib.deleteJob(jobDto);
			}
		}
		return null;
	}
	
	/**
	 * inProgress 1 requires a progressId and inProgress 3 requires a reasonId; any other value
	 * needs neither, and a zero id counts as not filled.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE })
	public CheckMsg checkRequiredField(SeSaveParam param) {
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
		msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss"));
		SqlTable mainTable = param.getSqlEntity().getMainData();
		if(mainTable.getInteger(1,"inProgress") == 1){
			if (mainTable.getLong(1, "progressId") == 0) {
				MsgLocator ltor = new MsgLocator("maincrmopp",  "progressId");
				msg.addLocators(ltor);
			}
		}else if(mainTable.getInteger(1,"inProgress") == 3){
			if(mainTable.getLong(1,"reasonId") == 0){
				MsgLocator ltor = new MsgLocator("maincrmopp","reasonId");
				msg.addLocators(ltor);
			}
		}

		if (msg.getLocators().size() > 0) {
			return msg;
		}
		return null;
	}
	/**
	 * 
	 * sync the crmoppt footer top item to header data
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE })
	public CheckMsg syncTopMainFooterToHeader(SeSaveParam param) {
		SqlTable mainFooter = param.getSqlEntity().getData("crmoppt");
		SqlTable mainTable = param.getSqlEntity().getMainData();
		if (mainFooter.size() > 0) {
			List<SortField> sortFields = new ArrayList<SortField>();
			SortField sf = new SortField();
			sf.setFieldName("tDate");
			sf.setAscending(false);
			sortFields.add(sf);
			// Sorting by tDate descending puts the latest line in row 1, which then feeds the
			// header fields below.
			SqlTableLib.sort(sortFields, mainFooter);
			mainTable.setObject(1, "asOfDate", mainFooter.getObject(1, "tDate"));
			mainTable.setObject(1, "estDate", mainFooter.getObject(1, "estDate"));
			mainTable.setDouble(1, "amt", mainFooter.getDouble(1, "amt"));
			// weightedAmt is amt scaled by the opp percentage: amt 1000 with opp 40 gives 1000 *
			// 40 / 100 = 400.
			mainTable.setDouble(1, "weightedAmt", mainFooter.getDouble(1, "amt") * mainFooter.getInteger(1, "opp")/100);
			mainTable.setInteger(1, "opp", mainFooter.getInteger(1, "opp"));
			// the home-currency amounts follow the amounts taken from that line
			int amtDecimal = MacUtil.getAmtDecimal(mainTable.getLong(1, "beId"));
			// Uses the header's own rate, rounded to the amount decimals configured for the beId;
			// amt 400 at rate 7.8 with 2 decimals gives 3120.00.
			mainTable.setDouble(1, "domAmt", MathLib.round(mainTable.getDouble(1, "amt") * mainTable.getDouble(1, "rate"), amtDecimal));
			mainTable.setDouble(1, "domWeightedAmt", MathLib.round(mainTable.getDouble(1, "weightedAmt") * mainTable.getDouble(1, "rate"), amtDecimal));
		}
		
		// Renumbers every line after the sort, so itemNo follows descending tDate; row 3 becomes 3
		// left-padded with spaces to six characters.
		for(int i=1; i<=mainFooter.size(); i++) {
			mainFooter.setValue(i, "itemNo", StringLib.padl(i+"", 6, ' '));
		}
		return null;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE })
	public CheckMsg checkCusIdOrProspectIdEmpty(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
		/**
		 * If both are empty or both are not, then error.
		 */
		SqlTable mainData = entity.getMainData();
		// Zero stands for an unset id, so the check passes only when exactly one of the two is
		// set; both fields are flagged so the user sees the pair.
		if ((mainData.getLong(1, "cusId") == 0 && mainData.getLong(1, "prospectId") == 0) || (mainData.getLong(1, "cusId") != 0 && mainData.getLong(1, "prospectId") != 0)) {
			MsgLocator cusIdLtor = new MsgLocator("maincrmopp", "cusId");
			msg.getLocators().add(cusIdLtor);
			MsgLocator prospectIdLtor = new MsgLocator("maincrmopp", "prospectId");
			msg.getLocators().add(prospectIdLtor);
			msg.setInfo_desc(CawGlobal.getMess("ce01_crm.cusIdorProspectIdRequired"));
			return msg;
		}
		
		return null;
	}
	
	/**
	 * Normalises one-digit hours to two digits in sTime, eTime and rTime of every sub-table that
	 * has them, so 9:05 is left-padded to five characters as 09:05.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder=110)
	public CheckMsg resolveTimeFormat(SeSaveParam param) {
		if (!MacUtil.matchAppModule(param.getModule(), "ce01_core") && !MacUtil.isUdfEditor(param.getMenuCode())) {
			return null; // only for the ce01_core module or the UDF editor
		}
		SqlEntity entity = param.getSqlEntity();
		for (SqlTable subData : entity.getSubDatas().values()) {
			/**
			 * Handle sTime field
			 */
			if (subData.isFieldExist("sTime")) {
				for (int i = 1; i <= subData.size(); i++) {
					if (subData.isFieldExist("sTime")) {
						String time = subData.getString(i, "sTime");
						// Only the part before the first ':' is tested; a value whose hour already
						// has two digits is left unchanged.
						String[] timeSplit = time.split(":");
						/**
						 * If the time format is h:mm, pad the h with 0 to become
						 * hh:mm
						 */
						if (timeSplit[0].length() == 1) {
							subData.setValue(i, "sTime", StringLib.padl(time, 5, '0'));
						}
					}
				}
			}
			/**
			 * Handle eTime field
			 */
			if (subData.isFieldExist("eTime")) {
				for (int i = 1; i <= subData.size(); i++) {
					if (subData.isFieldExist("eTime")) {
						String time = subData.getString(i, "eTime");
						String[] timeSplit = time.split(":");
						/**
						 * If the time format is h:mm, pad the h with 0 to become
						 * hh:mm
						 */
						if (timeSplit[0].length() == 1) {
							subData.setValue(i, "eTime", StringLib.padl(time, 5, '0'));
						}
					}
				}
			}
			/**
			 * Handle rTime field
			 */
			if (subData.isFieldExist("rTime")) {
				for (int i = 1; i <= subData.size(); i++) {
					if (subData.isFieldExist("rTime")) {
						String time = subData.getString(i, "rTime");
						String[] timeSplit = time.split(":");
						/**
						 * If the time format is h:mm, pad the h with 0 to become
						 * hh:mm
						 */
						if (timeSplit[0].length() == 1) {
							subData.setValue(i, "rTime", StringLib.padl(time, 5, '0'));
						}
					}
				}
			}
		}
		return null;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder=120)
	public CheckMsg checkTimeField(SeSaveParam param) {
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
		msg.setInfo_desc(CawGlobal.getMess("ce01_crm.invalidTimeInput"));
		List<String> timeInfos = ListLib.newList();
		// Builds every valid time in both forms, h:mm and hh:mm, for hours 0 to 23 and minutes 00
		// to 59; for hours 10 and up both forms are the same string. So 9:05 and 09:05 pass while
		// 24:00 and 9:5 fail.
		for (int h = 0; h <= 23; h++) {
			for (int m = 0; m <= 59; m++) {
				timeInfos.add(h + ":" + StringLib.padl(m + "", 2, '0'));
				timeInfos.add(StringLib.padl(h + "", 2, '0') + ":" + StringLib.padl(m + "", 2, '0'));
			}
		}
		SqlTable crmoppt = param.getSqlEntity().getData("crmoppt");
		if (crmoppt != null && crmoppt.size() > 0) {
			for (int rowIndex = 1; rowIndex <= crmoppt.size(); rowIndex++) {
				// All-day events get both times forced to 00:00 and skip validation.
				boolean allDayEvent = crmoppt.getBoolean(rowIndex, "allDayEvent");
				if (allDayEvent) {
					crmoppt.setValue(rowIndex, "sTime", "00:00");
					crmoppt.setValue(rowIndex, "eTime", "00:00");
				}
				else {
					String sTime = crmoppt.getString(rowIndex, "sTime");
					if (!timeInfos.contains(sTime)) {
						MsgLocator locator = new MsgLocator("crmoppt", "sTime");
						locator.setRow(rowIndex);
						msg.addLocators(locator);
					}
					String eTime = crmoppt.getString(rowIndex, "eTime");
					if (!timeInfos.contains(eTime)) {
						MsgLocator locator = new MsgLocator("crmoppt", "eTime");
						locator.setRow(rowIndex);
						msg.addLocators(locator);
					}
				}
			}
		}
		
		// Reminder rows have only eTime and rTime checked, with no all-day exception.
		SqlTable crmoppcontactreminder = param.getSqlEntity().getData("crmoppcontactreminder");
		if (crmoppcontactreminder != null && crmoppcontactreminder.size() > 0) {
			for (int rowIndex = 1; rowIndex <= crmoppcontactreminder.size(); rowIndex++) {
				String eTime = crmoppcontactreminder.getString(rowIndex, "eTime");
				if (!timeInfos.contains(eTime)) {
					MsgLocator locator = new MsgLocator("crmoppcontactreminder", "eTime");
					locator.setRow(rowIndex);
					msg.addLocators(locator);
				}
				String rTime = crmoppcontactreminder.getString(rowIndex, "rTime");
				if (!timeInfos.contains(rTime)) {
					MsgLocator locator = new MsgLocator("crmoppcontactreminder", "rTime");
					locator.setRow(rowIndex);
					msg.addLocators(locator);
				}
			}
		}
		
		if (msg.getLocators().size() > 0) {
			return msg;
		}
		return null;
	}
	
	/**
	 * Joins tDate with sTime and estDate with eTime into full timestamps and flags all four cells
	 * of any crmoppt row whose start is after its end; equal start and end pass, while a row
	 * starting at 10:00 and ending at 09:00 on the same day is flagged.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder=121)
	public CheckMsg checkDateRange(SeSaveParam param) {
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
		msg.setInfo_desc(CawGlobal.getMess("ce01_crm.errStartEndDate"));
		SqlTable crmoppt = param.getSqlEntity().getData("crmoppt");
		if (crmoppt != null && crmoppt.size() > 0) {
			for (int rowIndex = 1; rowIndex <= crmoppt.size(); rowIndex++) {
				String startDate = crmoppt.getValueStr(rowIndex, "tDate");
				String sTime  = crmoppt.getValueStr(rowIndex, "sTime");
				String endDate = crmoppt.getValueStr(rowIndex, "estDate");
				String eTime = crmoppt.getValueStr(rowIndex, "eTime");
				Date sDate = DateLib.createDate(startDate, sTime);
				Date eDate = DateLib.createDate(endDate, eTime);
				if (sDate.after(eDate)) {
					MsgLocator locator = new MsgLocator("crmoppt", "tDate");
					locator.setRow(rowIndex);
					msg.addLocators(locator);
					MsgLocator locatort = new MsgLocator("crmoppt", "sTime");
					locatort.setRow(rowIndex);
					msg.addLocators(locatort);
					MsgLocator locator1 = new MsgLocator("crmoppt", "estDate");
					locator1.setRow(rowIndex);
					msg.addLocators(locator1);
					MsgLocator locator1t = new MsgLocator("crmoppt", "eTime");
					locator1t.setRow(rowIndex);
					msg.addLocators(locator1t);
				}
			}
		}
		if (msg.getLocators().size() > 0) {
			return msg;
		}
		return null;
	}
	
	/**
	 * Applies the same rule to crmoppprojpart using only aDate and eDate; iterating the table
	 * yields row numbers, which are used directly as locator rows.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder=122)
	public CheckMsg checkDateRange2(SeSaveParam param) {
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
		msg.setInfo_desc(CawGlobal.getMess("ce01_crm.errFromToDate"));
		SqlTable footerTable = param.getSqlEntity().getData("crmoppprojpart");
		if (footerTable != null && footerTable.size() > 0) {
			for(int rec : footerTable) {
				Date sDate = (Date)footerTable.getValue(rec, "aDate");
				Date eDate = (Date)footerTable.getValue(rec, "eDate");
				if (sDate.after(eDate)) {
					MsgLocator locator1 = new MsgLocator("crmoppprojpart", "aDate");
					locator1.setRow(rec);
					msg.addLocators(locator1);
					MsgLocator locator2 = new MsgLocator("crmoppprojpart", "eDate");
					locator2.setRow(rec);
					msg.addLocators(locator2);
				}
			}
		}
		if (msg.getLocators().size() > 0) {
			return msg;
		}
		return null;
	}
	
}
