package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusRef;

import java.util.List;
import java.util.Map;

public class ModuleStatusUtil {

  /**
   * Get ERP Module Status
   * 
   * @param moduleName Module Name
   * @return ERP Module Status
   */
  public static ModuleStatus getModuleStatus(String moduleName) {
    return (ModuleStatus) ErpXmlCache.getInstance().getCacheObject("erp_moduleStatus", moduleName);
  }

  /**
   * Get ERP Module Status Field
   * 
   * @param moduleName Module Name
   * @param fieldName Field Name
   * @return ERP Module Status Field
   */
  public static ModuleStatusOptionField getStatusField(String moduleName, String fieldName) {
    ModuleStatusOptionField of = null;
    ModuleStatus ms = getModuleStatus(moduleName);
    if (ms != null && ms.isFieldExists(fieldName)) {
      of = ms.getField(fieldName);
    }
    return of;
  }

  /**
   * Get ERP Module Status Field Status
   * 
   * @param moduleName Module Name
   * @param fieldName Field Name
   * @param statusName Field Status Name
   * @return ERP Module Status Field Status
   */
  public static ModuleStatusOptionStatus getStatus(String moduleName, String fieldName, String statusName) {
    ModuleStatusOptionStatus os = null;
    ModuleStatusOptionField of = getStatusField(moduleName, fieldName);
    if (of != null && of.isStatusExists(statusName)) {
      os = of.getStatus(statusName);
    }
    return os;
  }

  /**
   * Get ERP Module Status Ref
   * 
   * @param key Ref Key
   * @return ERP Module Status Ref
   */
  public static ModuleStatusRef getModuleStatusRef(String key) {
    return (ModuleStatusRef) CawCache.getObject("erp_moduleStatusRef", key);
  }

  /**
   * Get ERP Module Status Ref
   * 
   * @param moduleName Module Name
   * @param beId BE ID
   * @return ERP Module Status Ref
   */
  public static ModuleStatusRef getModuleStatusRef(String moduleName, long beId) {
    String key = moduleName + "^v^" + beId;
    return getModuleStatusRef(key);
  }

  /**
   * Get ERP Module Status Conf ID
   * 
   * @param moduleName Module Name
   * @param fieldName Field Name
   * @param beId BE ID
   * @return ERP Module Status Conf ID
   */
  public static long getConfId(String moduleName, String fieldName, String beId) {
    String moduleKey = moduleName + "^v^" + fieldName;
    @SuppressWarnings("unchecked")
    Map<String, Long> keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", moduleKey);
    if (keyMap != null && keyMap.containsKey(beId)) {
      return keyMap.get(beId);
    }
    return 0;
  }

  /**
   * Update ERP Module Status Ref, with specific Config Id
   * 
   * @param confId Config Id
   */
  public static void updateModuleRef(long confId) {
    List<SqlTable> confTable = getConfTable(confId);
    if (confTable == null || confTable.size() != 2) {
      return;
    }
    SqlTable mainTable = confTable.get(0);
    if (mainTable == null || !mainTable.getValueStr(1, "updateMethod").equals("autoUpdate")) {
      return;
    }
    String moduleName = mainTable.getValueStr(1, "moduleName");
    String fieldName = mainTable.getValueStr(1, "fieldName");
    String bes = mainTable.getString(1, "beList");
    SqlTable detailTable = confTable.get(1);
    if (StringLib.isEmpty(bes)) {
      updateModuleRef(0, moduleName, fieldName, confId, detailTable);
    } else {
      String[] beIds = bes.split(",");
      for (String beId : beIds) {
        updateModuleRef(ConvertLib.toLong(beId), moduleName, fieldName, confId, detailTable);
      }
    }
  }

  /**
   * Remove ERP Module Status Ref, with specific Config Id.
   * 
   * @param confId Config Id
   */
  public static void removeModuleRef(long confId) {
    List<SqlTable> confTable = getConfTable(confId);
    if (confTable == null || confTable.size() != 2) {
      return;
    }
    SqlTable mainTable = confTable.get(0);
    if (mainTable == null || !mainTable.getValueStr(1, "updateMethod").equals("autoUpdate")) {
      return;
    }
    String moduleName = mainTable.getValueStr(1, "moduleName");
    String fieldName = mainTable.getValueStr(1, "fieldName");
    String bes = mainTable.getString(1, "beList");
    SqlTable detailTable = confTable.get(1);
    if (StringLib.isEmpty(bes)) {
      removeModuleRef(0, moduleName, fieldName, detailTable);
    } else {
      String[] beIds = bes.split(",");
      for (String beId : beIds) {
        removeModuleRef(ConvertLib.toLong(beId), moduleName, fieldName, detailTable);
      }
    }
  }

  /**
   * Update ERP Module Status Ref, with specific Config Id, Module and Field Name
   * 
   * @param beId Be ID
   * @param moduleName Module Name
   * @param fieldName Field Name
   * @param confId Config ID
   * @param detailTable Detail Table
   */
  public static void updateModuleRef(long beId, String moduleName, String fieldName, long confId,
      SqlTable detailTable) {
    for (int rec : detailTable) {
      if (!detailTable.getBoolean(rec, "enabled")) {
        continue;
      }
      String statusName = detailTable.getValueStr(rec, "fieldStatus");
      ModuleStatusOptionStatus os = getStatus(moduleName, fieldName, statusName);
      if (os != null) {
        String refModules = os.getRefModules();
        String[] modules = refModules.split(",");
        for (String refModule : modules) {
          String key = refModule + "^v^" + beId;
          ModuleStatusRef sr = getModuleStatusRef(key);
          if (sr == null) {
            sr = new ModuleStatusRef();
            sr.setBeId(beId);
            sr.setModuleName(refModule);
          }
          sr.addRefStatus(moduleName, fieldName, confId);
          CawCache.putObject("erp_moduleStatusRef", key, sr);
        }
      }
    }
  }

  /**
   * Remove ERP Module Status Ref, with specific Config Id, Module and Field Name
   * 
   * @param beId Be ID
   * @param moduleName Module Name
   * @param fieldName Field Name
   * @param detailTable Detail Table
   */
  public static void removeModuleRef(long beId, String moduleName, String fieldName, SqlTable detailTable) {
    for (int rec : detailTable) {
      if (!detailTable.getBoolean(rec, "enabled")) {
        continue;
      }
      String statusName = detailTable.getValueStr(rec, "fieldStatus");
      ModuleStatusOptionStatus os = getStatus(moduleName, fieldName, statusName);
      if (os != null) {
        String refModules = os.getRefModules();
        String[] modules = refModules.split(",");
        for (String refModule : modules) {
          String key = refModule + "^v^" + beId;
          ModuleStatusRef sr = getModuleStatusRef(key);
          if (sr != null && sr.getRefMap().containsKey(moduleName)) {
            Map<String, Long> fm = sr.getRefMap().get(moduleName);
            if (fm != null && fm.containsKey(fieldName)) {
              fm.remove(fieldName);
            }
          }
        }
      }
    }
  }

  /**
   * Get ERP Module Status Config
   * 
   * @param confId Config ID
   * @return Module Status Config
   */
  @SuppressWarnings("unchecked")
  public static List<SqlTable> getConfTable(long confId) {
    return (List<SqlTable>) CawCache.getObject("erp_moduleStatusConf", confId);
  }

  /**
   * Get ERP Module Status Config Main Table
   * 
   * @param confId Config Id
   * @return Module Status Config Main Table
   */
  public static SqlTable getConfMainTable(long confId) {
    SqlTable mainTable = null;
    List<SqlTable> confList = getConfTable(confId);
    if (confList != null && confList.size() == 2) {
      mainTable = ClassLib.copyObject(confList.get(0));
    }
    return mainTable;
  }

  /**
   * Get ERP Module Status Config Detail Table
   * 
   * @param confId Config Id
   * @return Module Status Config Detail Table
   */
  public static SqlTable getConfDetailTable(long confId) {
    SqlTable detailTable = null;
    List<SqlTable> confList = getConfTable(confId);
    if (confList != null && confList.size() == 2) {
      detailTable = ClassLib.copyObject(confList.get(1));
    }
    return detailTable;
  }
}
