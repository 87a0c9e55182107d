/*
 * Quartz job that refreshes the accessible-product cache for scheduled users who are currently
 * online. It makes sure a user is set in CawContext and reads every scheduled user from
 * cusrnpproscheusert. It then collects the ids of WEB sessions in onlineuser that are not kicked.
 * The scheduled users found among them are passed to CusrnpUtil.runAccessProCacheSchedule as a
 * one-column table keyed by "userId".
 */
package com.zaldator.erp.cusrnp.ejb.eao.job;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.job.CawQuartzJob;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.cusrnp.share.util.CusrnpUtil;

import java.util.List;

import org.quartz.JobExecutionContext;

public class CusrnpAccessibleProCacheJob extends CawQuartzJob {

    public static String JobGroup = "ce01_cusrnp.accessProCache";

    @Override
    protected CheckMsg doExecute(JobExecutionContext context, CawJobDto dto) {

        // Runs as the system user when the scheduler thread has no user bound.
        if (CawContext.getUser() == null) {
            CawContext.setUser(CawGlobal.getSysUser());
        }

        StringBuilder sBuilder = null;
        sBuilder = new StringBuilder();
        sBuilder.append(" select * from cusrnpproscheusert");

        SqlTable accprousert = CawDs.getSqlResult(sBuilder.toString());
        // With no scheduled users there is nothing to do; the job returns null, just as a
        // completed run does.
        if (accprousert == null || accprousert.size() == 0) {
            return null;
        }

        List<Long> onlineUserList = ListLib.newList();
        sBuilder = new StringBuilder();
        sBuilder.append(" select * from onlineuser as a");
        // Only uid is read from the joined rows, and several sessions of one user collapse to a
        // single id below.
        sBuilder.append(" left outer join user as b on ( b.id != 0 and a.uid = b.id )");
        sBuilder.append(" where a.sysType ='WEB'");
        sBuilder.append(" and a.kicked = 0");

        SqlTable onlineUser = CawDs.getSqlResult( sBuilder.toString() );
        if( onlineUser != null && onlineUser.size() > 0 ){
            for(Integer recObj : onlineUser){
                int row = recObj;
                long uid = onlineUser.getLong( row,"uid" );
                if( !onlineUserList.contains( uid )){
                    onlineUserList.add( uid );
                }
            }
        }
        // only scheduled users that are currently online get their cache refreshed
        SqlTable userList = new SqlTable();
        // This column name must match the field name passed to runAccessProCacheSchedule at the
        // end.
        userList.addField( new SqlTableField( "userId", Long.class ) );

        if( accprousert != null && accprousert.size() > 0 ){
            for(Integer recObj : accprousert){
                int row = recObj;
                long userId = accprousert.getLong( row,"userId" );
                if( onlineUserList.contains( userId )){
                    int rowIndex = userList.addRow();
                    userList.setLong( rowIndex,"userId", userId );
                }
            }
        }

        // Called even when no scheduled user is online, in which case the table is empty.
        CusrnpUtil.runAccessProCacheSchedule( userList, "userId" );

        return null;
    }
}
