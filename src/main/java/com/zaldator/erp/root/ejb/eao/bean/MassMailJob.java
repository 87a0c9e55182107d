/*
 * Quartz job that sends one mass mail. It loads the rootmassmail row and its rootmassmaildynct
 * rows by the id in the job data and optionally stamps the fire time. It then passes both tables
 * to MassMailEJB.sendMail, whose CheckMsg becomes the job result. When the context has no user, or
 * one with uid 0, a system user is set for the send.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.job.CawQuartzJob;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;

import java.util.Date;
import java.util.List;

import org.quartz.JobExecutionContext;

public class MassMailJob extends CawQuartzJob {

	public static String JOBGROUP = "ce01_root.massmail";

	@Override
	protected CheckMsg doExecute(JobExecutionContext context, CawJobDto dto) throws Exception {

		MassMailLocal massMailEJB = JNDILocator.getInstance().lookupEJB("ce01_root/MassMailEJB",
				MassMailLocal.class);
		// The mail id comes from the merged job data map under "id".
		long id = ConvertLib.toLong(context.getMergedJobDataMap().get("id"));

		// Two statements run in one call and their results arrive in order: the mail first, the
		// dynamic content second. lastModifyUid is also exposed as sendUserId.
		List<SqlTable> result = CawDs
				.getSqlResults("select *, lastModifyUid as sendUserId from rootmassmail where id =" + id
						+ "; select * from rootmassmaildynct where hId =" + id + ";");

		SqlTable massmail = result.get(0);
		SqlTable massmaildynct = result.get(1);
		// A jobFireTime column, holding this run's fire time, is added only when sendDataPreFire
		// is set.
		if (massmail != null && massmail.size() > 0 && massmail.getBoolean(1, "sendDataPreFire")) {
			massmail.addField(new SqlTableField("jobFireTime", Date.class));
			massmail.setValue(1, "jobFireTime", context.getFireTime());
		}

		if (CawContext.getUser() == null || CawContext.getUser().getUid() == 0) {
			CawContext.setUser(CawGlobal.getSysUser());
		}

		CheckMsg msg = massMailEJB.sendMail(massmail, null, massmaildynct);

		// The same test runs again after sending; the context user is cleared only if it still
		// holds at that point.
		if (CawContext.getUser() == null || CawContext.getUser().getUid() == 0) {
			CawContext.clearUser();
		}

		return msg;
	}

}
