/*
 * Keeps a cached list of the foreign-key columns that point at the chacc table, and uses it to
 * check and prepare replacing one account with another. initChaccFK builds a table of main table,
 * table and column, and caches it under "erp_chaccfk" with key 0. chkChaccReplaceNeed and
 * getChaccReplaceSql read only that cache, so initChaccFK must run before them.
 * chkChaccReplaceDiff compares the two accounts' chacc rows. getChildAccId maps the target account
 * to a leaf account before any of these compare or replace.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdFk;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.dd.RefFk;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.List;

public class ChaccFkUtil {

    /**
     * Self-references from chacc are skipped, as are references whose foreign key is missing from
     * the referencing table's dictionary. columnName holds ddfk.getColumns() exactly as returned.
     */
    public static void initChaccFK(){
        SqlTable chaccfk = new SqlTable();
        chaccfk.addField(new SqlTableField("mainTable", String.class));
        chaccfk.addField(new SqlTableField("tableName", String.class));
        chaccfk.addField(new SqlTableField("columnName", String.class));

        DdTable ddTable = CawGlobal.getDDTable("chacc");
        for(RefFk rfk : ddTable.getRefFk().values()){
            if(rfk.getTable().equals("chacc")){
                continue;
            }
            DdTable rddt = CawGlobal.getDDTable(rfk.getTable());
            DdFk ddfk = rddt.getFk().get(rfk.getFkName());
            if(ddfk != null){
                int rec = chaccfk.addRow();
                chaccfk.setValue(rec, "mainTable",  ChaccFkUtil.getMainTableName(rfk.getTable()));
                chaccfk.setValue(rec, "tableName",  rfk.getTable());
                chaccfk.setValue(rec, "columnName",  ddfk.getColumns());
            }
        }
        CawCache.putObject("erp_chaccfk", 0, chaccfk);
    }

    /**
     * Searches every module in the module cache and returns the main table of the first module
     * that contains the table. A table found in no module is returned as its own main table.
     */
    public static String getMainTableName(String table){
        List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
        for(String moduleName : moduleList){
            Module module = CawGlobal.getModule(moduleName);
            for(String tableName : module.getTable().keySet()){
                if(tableName.equals(table)){
                    return module.getMainTable();
                }
            }
        }
        return table;
    }

    public static String chkChaccReplaceNeed(long curAccId, long oldAccId){
        // An old id of 0 returns an empty string at once.
        if(oldAccId != 0){
            StringBuffer buf = new StringBuffer();

            SqlTable chaccfk = (SqlTable) CawCache.getObject("erp_chaccfk", 0);
            for(int i = 1; i <= chaccfk.size(); i++){
                if(buf.length() > 0){
                    buf.append(" union all ");
                }
                String tableName = chaccfk.getValueStr(i ,"tableName");
                String columnName = chaccfk.getValueStr(i ,"columnName");
                // Each referencing column adds a one-row probe, so with two cached rows the SQL
                // becomes "(select 1 ...) union all (select 1 ...)". A summed ctn above 0 means
                // the old account is used somewhere.
                buf.append("(select 1 as ctn from " + tableName + " where " + columnName + " = " + oldAccId + " limit 1)");
            }
            
            SqlTable chkResult =  CawDs.getSqlResult("select sum(ctn) as ctn from (" +  buf.toString()  + " ) a");

            if(chkResult != null && chkResult.size() > 0 && chkResult.getValueNum(1, "ctn") > 0){
                StLookupDto oldDto = StLookupLib.getDto("account", oldAccId);
                StLookupDto newDto = StLookupLib.getDto("account", ChaccFkUtil.getChildAccId(curAccId));
                if(oldDto != null && newDto != null){
                    // %xxxx% is replaced by the old account code and %yyyy% by the code of the new
                    // leaf account. If either lookup fails, an empty string is returned.
                    return CawGlobal.getMess("ce01_core.accReplaceInfo").replace("%xxxx%", oldDto.getCode()).replace("%yyyy%", newDto.getCode());
                }
            }
        }
        return "";
    }

    /**
     * Builds the call text only and runs nothing. It passes the new leaf id, the old id and the
     * cached key table as XML with three columns.
     */
    public static String getChaccReplaceSql(long curAccId, long oldAccId){
        long newAccId = ChaccFkUtil.getChildAccId(curAccId);

        SqlTable chaccfk = (SqlTable) CawCache.getObject("erp_chaccfk", 0);
        String fkInfo = MacXMLUtil.buildXmlString(chaccfk, new String[]{"mainTable", "tableName", "columnName"});
        fkInfo = ConvertLib.toString(fkInfo);
        return "CALL up_chacc_replace (" + newAccId + "," + oldAccId + ", '" + fkInfo + "')" ;
    }

    public static CheckMsg chkChaccReplaceDiff(long curAccId, long oldAccId){
        long newAccId = ChaccFkUtil.getChildAccId(curAccId);
        SqlTable newChacc = CawDs.getSqlResult("select a.* from chacc a where a.id != 0 and a.id = " + newAccId);
        SqlTable oldChacc = CawDs.getSqlResult("select a.* from chacc a where a.id != 0 and a.id = " + oldAccId);

        // A missing row for either account, or an id of 0, gives a plain FAILED message.
        if(newChacc == null || newChacc.size() == 0 || oldChacc == null || oldChacc.size() == 0){
            return CheckMsgLib.createMsg(CawError.FAILED);
        }

        String errorMess = "";
        long newCoaSetId = newChacc.getLong(1, "coaSetId");
        long oldCoaSetId = oldChacc.getLong(1, "coaSetId");
        // Each failed check overwrites errorMess, so only the last failing reason is reported, in
        // the order coaSet, currency, profitLoss, then the first differing accGp1 to accGp10. Null
        // means the two accounts match.
        if(newCoaSetId != oldCoaSetId){
            errorMess = CawGlobal.getMess("ce01_core.coaSet");
        }

        long newCurId = newChacc.getLong(1, "curId");
        long oldCurId = oldChacc.getLong(1, "curId");
        if(newCurId != oldCurId){
            errorMess = CawGlobal.getMess("ce01_core.fixedCur");
        }

        if(newChacc.getBoolean(1, "profitLoss") != oldChacc.getBoolean(1, "profitLoss")){
            errorMess = CawGlobal.getMess("ce01_core.profitLoss");
        }

        for(int i = 1; i <= 10; i++){
            long newAccGp =  newChacc.getLong(1, "accGp" + i);
            long oldAccGp =  oldChacc.getLong(1, "accGp" + i);
            if(newAccGp != oldAccGp){
                errorMess = CawGlobal.getMess("ce01_core.accGp" + i);
                break;
            }
        }

        if(errorMess.isEmpty()){
           return null;
        }
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED);
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.accReplaceInvalid").replace("%xxxx%", errorMess));
        return msg;
    }

    // first leaf account under the given account in the account tree, or the account itself
    public static Long getChildAccId(long curAccId){
        if(curAccId != 0) {
            // Leaves are the rows under curAccId whose accId is no row's topAccId. Ordering by
            // accId makes the lowest one the result: leaves 12 and 15 give 12. An id of 0, or an
            // account with no leaves, is returned unchanged.
            SqlTable childTable = CawDs.getSqlResult("select a.accId from chacctree a where a.topAccId = " + curAccId + " and not exists(select 1 from chacctree c where a.accId = c.topAccId) order by a.accId");
            if (childTable != null && childTable.size() > 0) {
                return childTable.getLong(1, "accId");
            }
        }
        return curAccId;
    }

}
