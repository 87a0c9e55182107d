/*
 * Checks and applies a new frozen date for a business entity, keyed by the code of the frozentype
 * row whose id is given. beforeUpdateFrozen compares the date with closing dates in the entity's
 * global-setting table and returns a message key on conflict or an empty string otherwise.
 * afterUpdateFrozen writes the date into the befile column picked by the same code, patches the
 * cached global-setting table and raises cluster events so other nodes reload. The two methods
 * share no fields; only the database, the cache and the frozentype lookup connect them.
 */
package com.zaldator.erp.core.ejb.eao.impl;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.interfaces.UpdateFrozenDate;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;

public class UpdateFrozenDateImpl implements UpdateFrozenDate{

    private static final long serialVersionUID = -1629270253599665837L;

    @Override
    public String beforeUpdateFrozen(Long beId, Long frozenTypeId, Date frozenDate) {
        // Reads the frozentype row for this id; when nothing is found no check runs and the method
        // falls through to the empty result.
        SqlTable data = MacCheckerUtil.excuteQuery("frozentype",  " id = " + frozenTypeId);
        
        if (data != null && data.size() > 0) {
            //check if frozenDate < stkClosed
            if (data.getValueStr(1, "code").equals("02")) {
                SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
                // Code 02 is checked against stkClosed only; a date on or after stkClosed passes.
                if (beFile != null && beFile.size() > 0 && frozenDate.before((Date) beFile.getValue(1, "stkClosed"))) {
                    return "ce01_core.frozenPeriodSTKError";
                }
            //frozenDate < accClosed / postPlDate 
            } else if (data.getValueStr(1, "code").equals("03")) {
                SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
                if (beFile != null && beFile.size() > 0) {
                    // accClosed is tested before postPlDate, so a date earlier than both returns
                    // the frozenPeriodACError key, never the second one.
                    if (frozenDate.before((Date) beFile.getValue(1, "accClosed"))) {
                        return "ce01_core.frozenPeriodACError";
                    } else if (frozenDate.before((Date) beFile.getValue(1, "postPlDate"))) {
                        return "ce01_core.frozenPeriodACError2";
                    }
                }
            } 
        }    
        
        // Empty string means no conflict, which is also the result for code 01 and for any code
        // not listed above.
        return "";
    }

    @Override
    public void afterUpdateFrozen(Long beId, Long frozenTypeId, Date frozenDate) {
        String Sql;
        MacQuery query;
        SqlTable beFile;
        
        SqlTable data = MacCheckerUtil.excuteQuery("frozentype",  " id = " + frozenTypeId);
        if (data != null && data.size() > 0) {
            // Stays empty for codes other than 01, 02 and 03, which skips the befile update but
            // still reaches the frozen-date reload below.
            String lockDateField = "";
            if (data.getValueStr(1, "code").equals("01")) {
                lockDateField = "lockDate";
            } else if (data.getValueStr(1, "code").equals("02")) {
                lockDateField = "lockDateSc";
            } else if (data.getValueStr(1, "code").equals("03")) {
                lockDateField = "lockDateAc";
            }    
            if (!StringLib.isEmpty(lockDateField)) {
                // The date goes through DateLib.dateToString and is cast back to Date in SQL, so
                // only the part kept by that formatting is stored.
                Sql = "update befile set " + lockDateField + " = cast('" + DateLib.dateToString(frozenDate) + "' as Date) "
                        + "where beId = " + beId;
                query = new MacQuery(Sql);    
                CawDs.getSqlResult(query);
                
                // The table from getBeGlobalSetting is set to the value just written and put back
                // under erp_beGlobalSetting, so readers on this node see the new lock date.
                beFile = MacUtil.getBeGlobalSetting(beId);
                if (beFile != null && beFile.size() > 0) {
                    beFile.setValue(1, lockDateField, frozenDate);
                    CawCache.putObject("erp_beGlobalSetting", beId, beFile);
                    // The beId is read back from the table as a string for the COREGLOBALSETTING
                    // event, so other nodes can refresh their own copy.
                    CawClusterLib.callClusterEvent(ErpClusterEvent.COREGLOBALSETTING, beFile.getValueStr(1, "beId"));
                }    
            }    
            // Runs for every frozentype row found, including codes with no lock column, so the
            // frozen-date cache and the COREFROZENDATE event always follow a successful lookup.
            ErpCacheLib.reInitForzenDate(beId);
            CawClusterLib.callClusterEvent(ErpClusterEvent.COREFROZENDATE, ConvertLib.toString(beId));
        }    
    }
}
