/*
 * Keeps analysis-code settings in sync when they are saved. Before saving, addNecFields (order 50)
 * adds the code column to each module-sourced selectCols list. chkDeadloop (order 100) then
 * rejects rows whose dependAiCode chain loops back on itself. After saving, checkCache refreshes
 * the ac_aiCodeSetting cache, notifies the cluster, runs the SQL built for each code's view, and
 * registers a per-code copy of the source lookup. updateMess applies any messConfig sent with the
 * save. changeAnalyDependtPattern runs last at order 1000 and passes the settings to FinanceUtil
 * to update the data dictionary.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.util.AcEJBUtil;
import com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AICodeConfigChecker {

   @EntityCheck(range = CheckRange.AFTER ,type =CheckType.SAVE)
   public CheckMsg checkCache(final SeSaveParam param){
      SqlEntity entity = param.getSqlEntity();
      SqlTable aicodesetting = entity.getData("aicodesetting");
      if(aicodesetting!= null && aicodesetting.size()>0){
         for(int i = 1;i<=aicodesetting.size();i++){
            // Each row is cached on its own under its aiCode, which referenceCheck later reads as
            // a one-row table. The cluster event carries that code so other nodes can refresh.
            CawCache.putObject("ac_aiCodeSetting",aicodesetting.getLong(i,"aiCode"), SqlTableLib.copyRow(i,aicodesetting));
            CawClusterLib.callClusterEvent("acAiCodeSetting", aicodesetting.getValueStr(i, "aiCode"));
            String curSource = aicodesetting.getString(i ,"source");
            // A source of beId is handled as the dept module when looking up the backing table.
            if (curSource.equals("beId")) {
               curSource = "dept";
            }
            Module module = CawGlobal.getModule(curSource);
            String curTableName = "";
            if (module != null) {
               curTableName = module.getMainTable();
            }else {

               // Sources that are not modules are resolved through the analysis-code field
               // definitions. If neither matches, the table name stays empty.
               AIField field = FinanceUtil.getAIField(curSource);
               if(field != null) {
                  curTableName = field.getTable();
               }
            }

            List<String> extraFieldList = new ArrayList<String>();
            String strSelectCols = aicodesetting.getString(i, "selectCols");
            StringLib.split(extraFieldList, strSelectCols, ",");
            // "code" is always added to the view columns, even for sources that addNecFields
            // skipped.
            if (!extraFieldList.contains("code")) {
               extraFieldList.add("code");
            }
            String sql = FinanceUtil.createAICodeViewSql(ConvertLib.toInteger(aicodesetting.getLong(i,"aiCode")), curTableName, extraFieldList);
            CawDs.getSqlResult(sql);
            if(!StringLib.isEmpty(aicodesetting.getString(i,"source"))){
               StSearchInfo search = (StSearchInfo)CawCache.getObject(StSearchInfo.CACHE_KEY,aicodesetting.getString(i,"source"));
               if(search != null){
                  // The cached lookup is copied before it is renamed to "aiCode<n>" and given its
                  // format-dependent fields, so the source's own cached entry is left unchanged.
                  StSearchInfo copy = ClassLib.copyObject(search);
                  copy.setName("aiCode"+aicodesetting.getLong(i,"aiCode"));
                  AiCodeSettingUtil.addLookupFormatDependField(aicodesetting,i,copy);
                  CawCache.putObject(StSearchInfo.CACHE_KEY , "aiCode"+aicodesetting.getLong(i,"aiCode") , copy);
               }
            }

         }
      }

      return null;
   }

   @EntityCheck(range = CheckRange.AFTER ,type =CheckType.SAVE)
   public CheckMsg updateMess(final SeSaveParam param){

      // messConfig arrives as a JSON string in the request parameters rather than as part of the
      // saved entity, and it is applied only when it has rows.
      if(param.getJsonParam().containsKey("messConfig") ){
         SqlTable messConfig = JSON.parseObject(param.getJsonParam().getString("messConfig"),SqlTable.class);
         if(messConfig != null && messConfig.size()> 0){
            AcEJBUtil.updateAnalysisCodeMess(messConfig);
         }

      }
      return null;
   }

   @EntityCheck(range = CheckRange.BEFORE ,type = CheckType.SAVE, checkOrder = 50 , actionBreaker = true)
   public CheckMsg addNecFields(final SeSaveParam param){
      SqlEntity entity = param.getSqlEntity();
      SqlTable aicodesetting = entity.getData("aicodesetting");
      if(aicodesetting!= null && aicodesetting.size()>0){
         for(int i = 1;i<=aicodesetting.size();i++){
            String curModuleCode = aicodesetting.getString(i ,"source");
            Module module = CawGlobal.getModule(curModuleCode);
            if (module != null) {
               List<String> extraFieldList = new ArrayList<String>();
               String strSelectCols = aicodesetting.getString(i, "selectCols");
               StringLib.split(extraFieldList, strSelectCols, ",");
               // The saved selectCols column is kept the same as the view columns. For example,
               // "name" becomes "name,code", and a blank value becomes "code".
               if (!extraFieldList.contains("code")) {
                  extraFieldList.add("code");
                  if(StringLib.isEmpty(strSelectCols.trim())){
                     aicodesetting.setValue(i, "selectCols", "code");
                  } else {
                     aicodesetting.setValue(i, "selectCols", strSelectCols + ",code");
                  }
               }
            }
         }
      }
      return null;
   }

   @EntityCheck(range = CheckRange.BEFORE ,type = CheckType.SAVE, checkOrder = 100 , actionBreaker = true)
   public CheckMsg chkDeadloop(final SeSaveParam param) {
      SqlEntity entity = param.getSqlEntity();
      SqlTable aicodesetting = entity.getData("aicodesetting");
      Map<Integer,Integer> dependMap = new HashMap<Integer, Integer>();
      if(aicodesetting!= null && aicodesetting.size()>0) {
         int dependAiCode;
         // Iterating the table yields row numbers. The first pass records only the rows that
         // depend on another code, keyed by their own aiCode.
         for(int i : aicodesetting){
            dependAiCode = aicodesetting.getInteger(i,"dependAiCode");
            if(dependAiCode > 0 ){
               dependMap.put(aicodesetting.getInteger(i,"aiCode") , dependAiCode );
            }
         }
         // One message is built up front and collects a locator for each looping row. It is
         // returned only if at least one was added.
         CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE , CawGlobal.getMess("ce01_ac.aiCodeDeadLoop"));
         msg.setInfo_desc(CawGlobal.getMess("ce01_ac.aiCodeDeadLoop"));
         for(int i : aicodesetting){
            boolean deadLoop = false;
            int aiCode = aicodesetting.getInteger(i,"aiCode");
            dependAiCode = aicodesetting.getInteger(i,"dependAiCode");
            int row = 0;
            if(dependAiCode > 0){

               // For rows aiCode 1 → 2 and 2 → 1, the list starts as [1]. The body then steps to 2
               // and adds it, the loop update steps back to 1, and the body steps to 2 again,
               // which is already listed, so deadLoop is set.
               List<Integer> loopAiCodeList =  ListLib.newList();
               loopAiCodeList.add(aiCode);
               // follows the dependency chain; the loop update advances one more step
               for(int loopAiCode = aiCode; dependMap.containsKey(loopAiCode); loopAiCode = ConvertLib.toInteger(dependMap.get(loopAiCode))){
                  // row records the last code seen before the repeat.
                  row = loopAiCode;
                  loopAiCode = ConvertLib.toInteger(dependMap.get(loopAiCode));
                  if(loopAiCodeList.contains(loopAiCode)){
                     deadLoop = true;
                     break;
                  }else{
                     loopAiCodeList.add(loopAiCode);
                  }
               }
            }
            // The locator points at the dependAiCode cell of each looping row, so every row in a
            // cycle is marked.
            if(deadLoop){
               MsgLocator locator = new MsgLocator("aicodesetting", "dependAiCode");
               locator.setRow(i);
               msg.getLocators().add(locator);
            }
         }
         if(msg.getLocators().size()>0){
            return msg;
         }
      }
      return null;
   }

   @EntityCheck(range = CheckRange.AFTER ,type = CheckType.SAVE , checkOrder = 1000)
   public CheckMsg changeAnalyDependtPattern(final SeSaveParam param){
      SqlEntity entity = param.getSqlEntity();
      SqlTable aicodesetting = entity.getData("aicodesetting");
      FinanceUtil.changeAnalyDependtDatadict( aicodesetting);
      return null;

   }

}
