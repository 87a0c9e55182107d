/*
 * A Quartz job that refreshes the accessible-product cache only for scheduled users who are
 * currently signed in. It reads every row of venrnpproscheusert and gathers the distinct ids of
 * online web sessions that have not been kicked. It keeps the scheduled user ids found among them
 * and passes that single-column table to the schedule runner under the column name "userId". Every
 * path returns null.
 */
package com.zaldator.erp.venrnp.ejb.eao.job;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.job.CawQuartzJob;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.venrnp.share.util.VenrnpUtil;

import java.util.List;

import org.quartz.JobExecutionContext;

public class VenrnpAccessibleProCacheJob extends CawQuartzJob {

    public static String JobGroup = "ce01_venrnp.accessProCache";

    @Override
    protected CheckMsg doExecute(JobExecutionContext context, CawJobDto dto) {
        // The job thread may have no user context, so the system user is set and the queries and
        // the access-checked product search run under a known user.
        if (CawContext.getUser() == null) {
            CawContext.setUser(CawGlobal.getSysUser());
        }
        StringBuilder sb = null;

        sb = new StringBuilder();
        sb.append(" select * from venrnpproscheusert");
        SqlTable accprousert = CawDs.getSqlResult(sb.toString());
        if (accprousert != null && accprousert.size() > 0) {
            List<Long> onlineUserList = ListLib.newList();
            sb = new StringBuilder();
            sb.append(" select * from onlineuser as a");
            // The left join keeps online sessions that have no matching user row; only uid from
            // the session side is read.
            sb.append(" left outer join user as b on ( b.id != 0 and a.uid = b.id )");
            sb.append(" where a.sysType ='WEB'");
            sb.append(" and a.kicked = 0");
            SqlTable onlineUser = CawDs.getSqlResult(sb.toString());
            if (onlineUser != null && onlineUser.size() > 0) {
                for (int row : onlineUser) {
                    long uid = onlineUser.getLong(row, "uid");
                    if (!onlineUserList.contains(uid)) {
                        onlineUserList.add(uid);
                    }
                }
            }

            // Only scheduled users who are currently online get their cache refreshed.
            SqlTable userList = new SqlTable();
            userList.addField(new SqlTableField("userId", Long.class));
            if (accprousert != null && accprousert.size() > 0) {
                for (int row : accprousert) {
                    long userId = accprousert.getLong(row, "userId");
                    // If no scheduled user is online, the table stays empty and is still passed to
                    // the runner.
                    if (onlineUserList.contains(userId)) {
                        int rowIndex = userList.addRow();
                        userList.setLong(rowIndex, "userId", userId);
                    }
                }
            }
            VenrnpUtil.runAccessProCacheSchedule(userList, "userId");
        } else {
            return null;
        }
        return null;
    }
    
}
