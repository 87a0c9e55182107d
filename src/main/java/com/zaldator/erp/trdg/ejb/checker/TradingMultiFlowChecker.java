/*
 * Checks the multi-flow setup before saving. One check tests each transaction row against the
 * business-flow setting of its flow BE, and the other tests lot-number table use on transactions
 * within the same BE. Each check collects every offending row as locators on a single message and
 * returns null when nothing fails.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradingMultiFlowChecker {

  /**
   * For each coremultiflowbe row, loads the business-flow setting of its flow type and gathers
   * every module named as a source or target in it. A transaction side whose BE equals that row's
   * flowBeId fails when its module is not in the setting but belongs to the ce01_trdg app. A null
   * setting skips the row.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 104,actionBreaker=true)
  public CheckMsg checkBsFLowData(final SeSaveParam param) {
    SqlTable be;
    SqlTable trans;
    CheckMsg msg = null;

    be = param.getSqlEntity().getData("coremultiflowbe");
    trans = param.getSqlEntity().getData("coremultiflowtrans");

    for (int rec = 1; rec <= be.size(); rec++) {
      Long beId = be.getLong(rec, "flowBeId");
      Long flowId = be.getLong(rec, "flowTypeId");

      SqlTable flowSetting = BsFlowCoreUtil.getBsFlowSetting(flowId); 
      if(flowSetting!=null){
        // Only the keys are read later, and each list holds just a single 0.
        Map<String,List<Integer>> moduleMap = new HashMap<String,List<Integer>>();
        for(int index = 1;index<=flowSetting.size();index++){
          String srcModuleName = flowSetting.getValueStr(index, "srcModuleName");
          List<Integer> srcflowList = moduleMap.get(srcModuleName);
          if(srcflowList == null){
            srcflowList = new ArrayList<Integer>();
          }
          if(!srcflowList.contains(0)) {
            srcflowList.add(0);
            moduleMap.put(srcModuleName, srcflowList);
          }
          
          String tarModuleName = flowSetting.getValueStr(index, "tarModuleName");
          List<Integer> tarflowList = moduleMap.get(tarModuleName);
          if(tarflowList == null){
            tarflowList = new ArrayList<Integer>();
          }
          if(!tarflowList.contains(0)) {
            tarflowList.add(0);
            moduleMap.put(tarModuleName, tarflowList);
          }
        }
       
        for (int index = 1; index <= trans.size(); index++) {
          long srcBeId = trans.getLong(index, "srcBeId");
          String srcModule = trans.getValueStr(index, "srcModule");
          // beId is a Long unboxed for this comparison, so a null flowBeId would throw here.
          if(srcBeId == beId){
            if(!moduleMap.containsKey(srcModule)){
              if (MacUtil.matchAppModule(srcModule, "ce01_trdg")) {
                // The message is created once and reused, so every offending row across all BE
                // rows adds its locators. For example, a setting of A to B with a trading-module
                // srcModule C at this BE adds locators for srcBeId, srcModule, flowBeId and
                // flowTypeId.
                if (msg == null) {
                  msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_BSFLOW, "");
                } 
                MsgLocator locator = new MsgLocator("coremultiflowtrans", "srcBeId");
                locator.setRow(index);
                msg.getLocators().add(locator);
                locator = new MsgLocator("coremultiflowtrans", "srcModule");
                locator.setRow(index);
                msg.getLocators().add(locator);
                locator = new MsgLocator("coremultiflowbe", "flowBeId");
                locator.setRow(rec);
                msg.getLocators().add(locator);
                locator = new MsgLocator("coremultiflowbe", "flowTypeId");
                locator.setRow(rec);
                msg.getLocators().add(locator);
              }
            }
          }
          
          long tarBeId = trans.getLong(index, "tarBeId");
          String tarModule = trans.getValueStr(index, "tarModule");
          if(tarBeId == beId){
            if(!moduleMap.containsKey(tarModule)){
              if (MacUtil.matchAppModule(tarModule, "ce01_trdg")) {
                if (msg == null) {
                  msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_BSFLOW, "");
                } 
                MsgLocator locator = new MsgLocator("coremultiflowtrans", "tarBeId");
                locator.setRow(index);
                msg.getLocators().add(locator);
                locator = new MsgLocator("coremultiflowtrans", "tarModule");
                locator.setRow(index);
                msg.getLocators().add(locator);
                locator = new MsgLocator("coremultiflowbe", "flowBeId");
                locator.setRow(rec);
                msg.getLocators().add(locator);
                locator = new MsgLocator("coremultiflowbe", "flowTypeId");
                locator.setRow(rec);
                msg.getLocators().add(locator);
              }
            }
          }
        }
      }
    } 

    return msg;
  }
  
  //添加multi flow同源多转是否应该用同一套lotno表的判断。
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 201, actionBreaker=true)
  public CheckMsg checkTranSettingData(final SeSaveParam param) {
    SqlTable trans;
    CheckMsg msg = null;
    trans = param.getSqlEntity().getData("coremultiflowtrans");
    for (int rec = 1; rec <= trans.size(); rec++) {
      long srcBeId = trans.getLong(rec, "srcBeId");
      String srcModule = trans.getValueStr(rec, "srcModule");
      long tarBeId = trans.getLong(rec, "tarBeId");
      String tarModule = trans.getValueStr(rec, "tarModule");
      if(srcBeId==tarBeId){
        if (TradeUtil.checkUseLotnoTable(srcBeId, srcModule) && !TradeUtil.checkUseLotnoTable(tarBeId, tarModule)) {
          if (msg == null) {
            msg = CheckMsgLib.createMsg(TrdgError.MULTIFLOW_MAPPINGERROR, "");
          }
          MsgLocator locator = new MsgLocator("coremultiflowtrans", "srcBeId");
          locator.setRow(rec);
          msg.getLocators().add(locator);
          locator = new MsgLocator("coremultiflowtrans", "srcModule");
          locator.setRow(rec);
          msg.getLocators().add(locator);
          locator = new MsgLocator("coremultiflowtrans", "tarBeId");
          locator.setRow(rec);
          msg.getLocators().add(locator);
          locator = new MsgLocator("coremultiflowtrans", "tarModule");
          locator.setRow(rec);
          msg.getLocators().add(locator);
        }
      }
    }
    return msg;
  }
}
