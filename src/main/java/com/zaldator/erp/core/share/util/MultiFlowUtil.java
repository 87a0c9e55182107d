package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.core.share.interfaces.MultiFlowHandler;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlow;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

public class MultiFlowUtil {

  static public String multiFlowKey = "MULTIFLOW_RUN_CHECKER";
  static public String multiFlowUpateKey = "MULTIFLOW_UPDATE_CHECKER";
  static public String multiFlowCreateUid = "MULTIFLOW_CREATE_UID";
  static public Map<String, MultiFlowHandler> handlers = null;

  /**
   * find the multiflow handler instance
   * 
   * @param srcModule the source module name
   * @param tarModule the target module name
   * @return the handle instance
   */
  static public synchronized MultiFlowHandler getHandler(String srcModule, String tarModule) {
    String key = srcModule + "^v^" + tarModule;
    if (handlers == null) {
      handlers = new HashMap<String, MultiFlowHandler>();
    }
    if (!handlers.containsKey(key)) {
      MultiFlow flow = getFlow(key);
      if (flow != null) {
        MultiFlowHandler handler =
            ClassLib.getNewInstan(flow.getEjbClass(), MultiFlowHandler.class);
        if (handler != null) {
          handlers.put(key, handler);
        } else {
          CawLog.error("MultiFlowHandler is null for : " + flow.getEjbClass());
        }
      }
    }
    MultiFlowHandler handler = handlers.get(key);
    if (handler == null) {
      CawLog.info("can't found MultiFlowHandler for : " + key);
    }
    return handler;
  }

  /**
   * FIND THE MULTIFLOW
   * 
   * @param Key the key value of the multiflow
   * @return the multiflow, or null if not cached
   */
  static public MultiFlow getFlow(String Key) {
    return (MultiFlow) CawCache.getObject("erp_multiFlow", Key);
  }

  /**
   * find all the target module list for the specific source module
   * 
   * @param srcModule the source module
   * @return the target module list
   */
  static public List<String> getTarModuleList(String srcModule) {
    List<String> tarList = ListLib.newList();
    List<String> keySet = CawCache.getCache("erp_multiFlow").getKeys();
    if (keySet != null) {
      for (String multiKey : keySet) {
        if (multiKey.startsWith(srcModule + "^v^")) {
          String tarModule = multiKey.substring((srcModule + "^v^").length());
          tarList.add(tarModule);
        }
      }
    }
    return tarList;
  }

  /**
   * FIND THE FLOW FROM CROSS MODULE
   * 
   * @param id the key of the multi flow
   * @return the cached flow setting tables
   */
  @SuppressWarnings("unchecked")
  static public List<SqlTable> getFlowSetting(final long id) {
    return (List<SqlTable>) CawCache.getObject("erp_multiFlowSetting", id);
  }

  /**
   * FIND TARGET MODULE MULTIFLOW ACTION PLAN
   * 
   * @param flowId
   * @param srcBeId
   * @param srcModuleName
   * @param tarBeId
   * @param tarModuleName
   * @return a copy of the matching transfer row, or null if none
   */

  static public SqlTable getFLowModuleOption(long flowId, long srcBeId, String srcModuleName, long tarBeId,
      String tarModuleName) {
    List<SqlTable> setting = getFlowSetting(flowId);
    if ((setting != null) && (setting.size() == 4)) {
      SqlTable multiflowtrans = setting.get(2);
      for (int rec = 1; rec <= multiflowtrans.size(); rec++) {
        if (multiflowtrans.getValueStr(rec, "tarModule").equals(tarModuleName)
            && multiflowtrans.getValueStr(rec, "srcModule").equals(srcModuleName)
            && multiflowtrans.getLong(rec, "tarBeId") == tarBeId
            && multiflowtrans.getLong(rec, "srcBeId") == srcBeId) {
          return SqlTableLib.copyRow(rec, multiflowtrans);
        }
      }
    }
    return null;
  }

  /**
   * FIND SOURCE MODULE DOC HOW TO HANDLING LINE ITEMS TO TARGET
   * 
   * @param flowId
   * @param srcBeId
   * @param srcModuleName
   * @param tarBeId
   * @param tarModuleName
   * @return the data option, or an empty string if none
   */

  static public String getFlowHandingOption(long flowId, long srcBeId, String srcModuleName, long tarBeId,
      String tarModuleName) {
    SqlTable trans = getFLowModuleOption(flowId, srcBeId, srcModuleName, tarBeId, tarModuleName);
    if (trans != null && trans.size() > 0)
      return trans.getValueStr(1, "dataOption");
    return "";
  }

  /**
   * FIND THE BE'S ID IS USED IN OTHER TYPE DOC
   * 
   * @param beId
   * @return true if any flow setting uses the BE
   */
  @SuppressWarnings("unchecked")
  static public boolean checkFlowUsed(long beId) {
    Ehcache cache = CawCache.getCache("erp_multiFlowSetting");
    if (cache == null)
      return false;
    for (Object obKey : cache.getKeys()) {
      List<SqlTable> setting = getFlowSetting(ConvertLib.toLong(obKey));
      if ((setting != null) && (setting.size() == 4)) {
        SqlTable beSetting = setting.get(1);
        for (int rec = 1; rec <= beSetting.size(); rec++) {
          if (beSetting.getLong(rec, "flowBeId") == beId)
            return true;
        }
      }
    }
    return false;
  }

}
