/*
 * A Quartz job that turns a reminder stored in the job's JSON data into an e-mail and a system
 * alert, then marks that reminder as sent on its opportunity. It sets an admin user on the
 * context, parses the mail and alert receiver lists, and builds the content from localized labels,
 * the event date and the description. After a send that did not fail, it reloads the opportunity,
 * flags the matching reminder row, and saves the opportunity. Failures come back as info text on
 * the returned CheckMsg.
 */
package com.zaldator.erp.crm.ejb.bean;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.job.CawQuartzJob;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.email.MacEmail;
import com.zaldator.core.share.email.MacEmailSenderLocal;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.MessageAlert;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.SysAlertUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.naming.NamingException;

import org.quartz.JobExecutionContext;

public class OppReminderMailJob extends CawQuartzJob {

	public static String JOBGROUP = "ce01.crm.oppremindermail";

	protected SqlEntityEAOLocal sqlEntityEAO = null;

	@EJB
	MacEmailSenderLocal senderEJB;

	/**
	 * Sends the CRM opportunity reminder by e-mail and system alert,
	 * then marks the reminder as sent on the opportunity.
	 */
	@Override
	protected CheckMsg doExecute(JobExecutionContext context, CawJobDto dto) throws Exception {

		// The admin user is set on the context before anything runs, so the later entity load and
		// save happen as that user.
		final UserDto user = new UserDto();
		user.setAdmin(true);
		CawContext.setUser(user);

		List<String> mailAddrs = new ArrayList();
		List<Long> sysAlertUseIds = new ArrayList();

		String receiverString = dto.getJsonData().get("mailReceiverList").toString();
		String sysAlertReceiverString = dto.getJsonData().get("sysAlertReceiverList").toString();

		//update data after execute
		long crmoppcontactreminderId  = 0;
		// The id stays 0 when the key is absent; only reminder rows whose id equals this value are
		// flagged below.
		if(dto.getJsonData().containsKey("crmoppcontactreminderId"))
			crmoppcontactreminderId = Long.parseLong(dto.getJsonData().get("crmoppcontactreminderId").toString());


		final MessInfo info = MessLib.getMessInfo();
		MyMessLang lang = null;
		String langKey = info.getDefLangKey();
		// A langId of 0 keeps the default language key for the message labels.
		if (dto.getJsonData().getLong("langId") != 0L) {
			lang = info.getLang(dto.getJsonData().getLong("langId"));
			langKey = lang.getKey();
		}

		// strip the surrounding brackets of the list, then the quotes of each entry
		String[] receiverList = receiverString.substring(1,receiverString.length()-1).split(",");
		for(int i = 0;i<receiverList.length;i++){
			if(!receiverList[i].isEmpty())
				mailAddrs.add(receiverList[i].substring(1,receiverList[i].length()-1));
		}

		String[] sysAlertReceiverList = sysAlertReceiverString.substring(1,sysAlertReceiverString.length()-1).split(",");
		// The same stripping applies, so ["12","34"] gives 12 and 34; empty pieces leave userId at
		// 0, and ids of 0 are never added.
		for(int i = 0;i<sysAlertReceiverList.length;i++){
			long userId = 0;
			if(!sysAlertReceiverList[i].isEmpty())
				userId = Long.parseLong(sysAlertReceiverList[i].substring(1,sysAlertReceiverList[i].length()-1));

			if(userId!=0)
				sysAlertUseIds.add(userId);
		}


		// eDate is carried as epoch milliseconds in string form.
		final Date eDate = new Date(Long.parseLong(dto.getJsonData().getString("eDate")));
		String dfDate = "yyyy-MM-dd";

		if (!StringLib.isEmpty(CawGlobal.getGlobalOption().getDateFormat()))
			dfDate = CawGlobal.getGlobalOption().getDateFormat();

		// The time part is always appended, so with no global format the pattern is "yyyy-MM-dd
		// HH:mm:ss".
		dfDate += " "+"HH:mm:ss";
		DateFormat df = new SimpleDateFormat(dfDate);


		String subject = dto.getJsonData().getString("subject");
		String content = CawGlobal.getMess(langKey,"ce01_crm.eventDate") + ": " + df.format(eDate) +
				"   " + CawGlobal.getMess(langKey,"ce01_crm.eventDesc") + ": " + dto.getJsonData().getString("desc");


		final MacEmail email = new MacEmail();
		email.setSubject(subject);
		email.setContent(content);
		email.setTo(mailAddrs);


		if(sysAlertUseIds.size()>0){
			// The set drops duplicate user ids, so each recipient gets one alert.
			Set<Long> recep = new HashSet<Long>();
			for (int i =0; i<sysAlertUseIds.size(); i++){
				recep.add(sysAlertUseIds.get(i));
			}

			MessageAlert obj = new MessageAlert();
			obj.setMessage(subject);
			obj.setDetail(content);
			obj.setRenderType("com.zaldator.alert.message");
			SysAlertUtil.sendAlert(obj, recep);
		}


		// A reminder with alerts and no address to mail has gone out with its alerts.
		CheckResult result = null;
		// When both lists are empty, the mail is still sent, with no addresses. A failed lookup is
		// only logged, and the previously injected sender is used.
		if (!mailAddrs.isEmpty() || sysAlertUseIds.isEmpty()) {
			try {
				senderEJB = JNDILocator.getInstance().lookupEJB("MacEmailSenderEJB", MacEmailSenderLocal.class);
			} catch (NamingException e) {
				CawLog.error(e.getMessage());
			}
			result = senderEJB.sendEmail(email);
		}
		final CheckMsg msg = new CheckMsg();
		// A null result means no mail was attempted; this counts as success, so the reminder is
		// still marked as sent.
		if(result != null && !result.isPass()){
			msg.setInfo("Email can't be sent");
		}else{
			SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
			if (curdEao == null) {
				CawLog.error("SqlEntityEAOLocal is null");
				// This returns null rather than a CheckMsg.
				return null;
			}

			//update data after execute
			SeReadParam param = new  SeReadParam("crmOpp");
			param.setEntityId(dto.getJsonData().getLong("maincrmoppId"));
			SqlEntity crmOppEntity = curdEao.loadEntity(param);
			SqlTable crmoppcontactreminder = crmOppEntity.getData("crmoppcontactreminder");

			// SqlTable rows are numbered from 1 to size().
			for(int i = 1; i <= crmoppcontactreminder.size(); i++){
				if(crmoppcontactreminder.getLong(i, "id") == crmoppcontactreminderId){
					crmoppcontactreminder.setBoolean(i,"sent", true);
					// The row's iRev goes up by one along with its sent flag.
					crmoppcontactreminder.setInteger(i, "iRev", crmoppcontactreminder.getInteger(i, "iRev")+1);
				}
			}

			// The main row's iRev is also raised by one before the save.
			crmOppEntity.getMainData().setInteger(1,"iRev", crmOppEntity.getMainData().getInteger(1,"iRev")+1);

			final SeSaveParam crmOppSaveParam = new SeSaveParam("crmOpp");
			crmOppSaveParam.setSqlEntity(crmOppEntity);

			final long afterSaveCrmOppId = curdEao.saveEntity(crmOppSaveParam);
			// A non-positive id means the save failed; it is logged and the message carries the
			// error text.
			if (afterSaveCrmOppId <= 0) {
				CawLog.error("crmOpp can't be updated after sending mail job!");
				msg.setInfo("crmOpp can't be updated after sending mail job!");
			}

		}

		return msg;
	}
}
