/*
 * Static helpers that resolve default values and check setup for business entities. Each helper
 * falls back to a neutral result when data is missing. The id helpers return 0 when the search
 * service or the record is unavailable.
 */
package com.zaldator.erp.core.ejb.util.erpphone;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;

import java.util.Date;

public class CoreMerpBeanUtil {

  public static Date getTranDate(long beId, String tranType){
    Module module = CawGlobal.getModule(tranType);
    SqlTable tradingFile = CoreTradeUtil.getTradingSettingData(beId);
    // The stored date is used only when the trading setting has dateSetting equal to lastInput. In
    // that case the tDate of the module's most recently modified record for this beId is taken.
    // Otherwise, or when no record exists, the current date is returned.
    if(module != null && !MacSqlTableLib.isEmptyTable(tradingFile) && tradingFile.getString(1, "dateSetting").equals("lastInput")){
      String sql = "select tDate from " + module.getMainTable() + " where beId = " + beId + " order by lastModifyDate desc limit 1";
      SqlTable result = CawDs.getSqlResult(sql);

      if (result != null && result.size() > 0)
        return (Date)result.getValue(1, "tDate");
    }
    return DateLib.getCurDate();
  }

  public static long getFlowTypeId(long beId, String tranType){
    MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
    if (searchEJB != null) {
      // The default flow type is returned only if the approvedBsFLowType search finds it. This
      // means an unapproved default yields 0.
      long flowTypeId = CoreTradeUtil.getDefFlowType(beId, tranType);
      SqlTable queryset = searchEJB.searchData(beId, "approvedBsFLowType", flowTypeId, true);
      if (queryset != null && queryset.size() > 0) {
        return flowTypeId;
      }
    }
    return 0;
  }

  public static long getCnDeptId(long staffId){
    MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
    if (searchEJB != null) {
      // The staff search runs with beId 0, and the department id is read from a nested path of the
      // result.
      SqlTable queryset = searchEJB.searchData(0L, "staffInfo", staffId);
      if (queryset != null && queryset.size() > 0) {
        return queryset.getLong(1,"staffInfo.dept.dept.id");
      }
    }
    return 0;
  }

  public static long getVirDeptId(long staffId){
    MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
    if (searchEJB != null) {
      SqlTable queryset = searchEJB.searchData(0L, "staffInfo", staffId);
      if (queryset != null && queryset.size() > 0) {
        return queryset.getLong(1,"staffInfo.virDeptId.virdept.id");
      }
    }
    return 0;
  }

  /**
   * When the JSON object holds fieldKey, its id is resolved and two sibling keys, fieldKey.code
   * and fieldKey.desc, are added. Both are empty strings when the lookup finds nothing.
   */
  public static void addFieldLookupDto(JSONObject retObj, String lookupType, String fieldKey) {
    if (retObj.containsKey(fieldKey)) {
      StLookupDto dto = StLookupLib.getDto(lookupType, retObj.getLong(fieldKey));

      if (dto != null) {
        retObj.put(fieldKey + ".code", dto.getCode());
        retObj.put(fieldKey + ".desc", dto.getDesc());
      } else {
        retObj.put(fieldKey + ".code", "");
        retObj.put(fieldKey + ".desc", "");
      }
    }
  }

  /**
   * A beId of 0 skips every check and returns true. Otherwise the method returns false as soon as
   * required setup is missing. That setup covers inventory or lot-number configuration for
   * inventory modules, the trading settings, and, for flows that have source types, the module's
   * trade setting.
   */
  public static boolean checkViewStatus(long beId, String moduleName){
    if (beId != 0) {
      if(CoreTradeUtil.checkInventoryModule(beId, moduleName)) {
        if (CoreTradeUtil.getUseLotno(beId) && CoreTradeUtil.getMainLotnoConfTable(beId) == null) {
          return false;
        }
        if (CoreTradeUtil.getInventoryConfTable(beId, moduleName) == null) {
          return false;
        }
      }
      SqlTable tradeFile = CoreTradeUtil.getTradingSettingData(beId);
      if (tradeFile == null && beId != 0) {
        return false;
      }
      BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
      if (flow != null && flow.getSourceTypeList().size() > 0){
        SqlTable viewSetting = CoreTradeUtil.getTradeModuleSetting(beId,moduleName);
        if(viewSetting == null || viewSetting.size() == 0) {
          return false;
        }
      }
    }
    return true;
  }
}
