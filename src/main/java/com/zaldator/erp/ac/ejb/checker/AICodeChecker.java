/*
 * Blocks deletion of a record that analysis codes still reference. Before a delete, referenceCheck
 * reads each cached analysis-code setting and collects the codes whose source is the module being
 * deleted. checkAICodeUsed then searches every analysis-code module table for rows whose AI<n>
 * column holds the deleted id. It returns a foreign-key message for the first hit, or null when
 * nothing refers to the id.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

public class AICodeChecker {

    @EntityCheck(range = CheckRange.BEFORE ,type = CheckType.DELETE , checkOrder = 140 , actionBreaker = true )
    public CheckMsg referenceCheck(final SeDeleteParam param){
        CheckMsg msg = null;
        final SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if(curdEao == null){
            CawLog.error("SqlEntityEAOLocal is null");
            return msg;
        }
        String curModule = param.getModule();
        Ehcache aiCodeSetting = CawCache.getCache("ac_aiCodeSetting");
        List<Long> matchedAICode = new ArrayList<Long>();
        // Each cache key is an analysis-code number, and each cached value is a one-row SqlTable
        // copied at save time, which is why row 1 is read.
        List<Long> aiCodes = aiCodeSetting.getKeys();
        SqlTable aiCodeSettingTable;
        Map<Long , String > sourceModules = new HashMap<Long,String>();

        for(Long aiCode:aiCodes){
            aiCodeSettingTable = (SqlTable)CawCache.getObject("ac_aiCodeSetting",aiCode);
            sourceModules.put(aiCode,aiCodeSettingTable.getString(1,"source"));
        }
        for(Map.Entry<Long , String> entry:sourceModules.entrySet()){
            // Only settings whose source equals the module being deleted are checked, because only
            // those store ids from that module.
            if(entry.getValue().equals(curModule)){
                matchedAICode.add(entry.getKey());
            }
        }
        if(matchedAICode.size()>0 ){
           return checkAICodeUsed(param,matchedAICode,param.getEntityId());
        }
        return null;
    }

  private CheckMsg checkAICodeUsed(final SeDeleteParam param, List<Long> aiCodes, long refId) {
    List<Module> moduleList = FinanceUtil.getAICodeModuleList();
    String myTempCond;
    String curModuleName = param.getModule();

    if (moduleList != null) {
      //get the sql condition for searching
      String tempCond = "id != 0 ";
      String tempCondSameModule = "id != 0 ";
      if(aiCodes.size()<=0){
        return null;
      }
      String aiCodeSql = "";
      for(int i=0 ;i<aiCodes.size() ;i++){
        aiCodeSql += StringLib.isEmpty(aiCodeSql)? " AI" +  aiCodes.get(i) + " = " + refId : " OR AI" +  aiCodes.get(i) + " = " + refId ;
      }
      if(aiCodeSql.length() != 0){

        tempCond += " AND (" + aiCodeSql + ")";
        tempCondSameModule += " AND (" + aiCodeSql + ") AND (%id% != " + refId + ") ";
      }

      for (Module module : moduleList) {
        if (module != null && module.getTable() != null) {
          String moduleName = module.getName();
          for (String tableCode : module.getTable().keySet()) {
            myTempCond = tempCond;
            // Inside the module being deleted, the record itself is excluded. The main table
            // filters on id, and the other tables filter on hId, so rows that belong to the record
            // do not count as references.
            if (curModuleName.equals(moduleName)) {
              if(tableCode.equals(module.getMainTable())) {
                myTempCond = tempCondSameModule.replaceAll("%id%" ,"id");
              } else {

                myTempCond = tempCondSameModule.replaceAll("%id%" ,"hId");
              }
            } else if (MacUtil.isIn(tableCode, new String[]{"maint" , "t", "extmaint", "extt" ,"detailt" , "stkt" })) {
              // For transaction-style tables of other modules, the placeholder becomes
              // "(ce01Module != 'cur' OR sTranId != 42)". A row counts unless it is a transaction
              // of the deleting module with that same id.
              myTempCond = tempCondSameModule.replaceAll("%id%" , "ce01Module != '" + curModuleName +"' OR sTranId");
            }
            DdTable table = (DdTable) CawCache.getObject("ddCache", tableCode);
              for (long i:aiCodes) {
                // Only codes that have an AI<n> column in this table are searched, and the OR
                // group is narrowed to that one column so the message can name it.
                if (table.getColumn().get("AI" + i) != null) {

            SqlTable temp = MacCheckerUtil.getMacSearchEJB().searchDataByCond(tableCode, myTempCond.replace(aiCodeSql, " AI" + i + " = " + refId), 1);
            if (temp != null && temp.size() > 0) {
              // Stops at the first referencing table and column. Later tables are not searched.
              return MacCheckerUtil.getFkMsg(param, tableCode, "AI" +i);
                     }
                }
            }
          }
        }
      }
    }
    return null;
  }

}
