/*
 * Checks and caches status configurations. Each configuration ties a moduleName/fieldName pair to
 * rows in "statusconft" and applies to the comma-separated ids in beList; an empty beList is
 * stored under the key "0". Before a save, the rows are checked, clashes with other configurations
 * on the same scope are rejected, and the "statusconfbe" child rows are synced to beList. After a
 * save or delete, two caches are kept in step. "erp_moduleStatusConf" maps a configuration id to a
 * list holding its main table and its statusconft table. "erp_moduleStatusKey" maps
 * "moduleName^v^fieldName" to a map from scope id string to configuration id. A cluster event then
 * announces the id.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.ModuleStatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusConfChecker {

  /**
   * Requires a non-empty statusconft with unique fieldStatus and unique priority, and flags every
   * enabled row whose statusId is 0. If rows 2 and 4 are such rows, a single REQUIRED_FIELD
   * message carries two row locators.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkFooterTable(SeSaveParam param) {
    CheckMsg msg = null;
    SqlTable statusconft = param.getSqlEntity().getData("statusconft");

    msg = MacCheckerUtil.checkEmptyTable(statusconft, "statusconft");
    if (msg == null) {
      msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), statusconft, "statusconft", "fieldStatus");
    }
    if (msg == null) {
      msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), statusconft, "statusconft", "priority");
    }
    if (msg == null) {
    	// The per-row scan runs only when the earlier checks pass; the message is created on the
    	// first bad row and shared by the rest.
    	for (int rec : statusconft) {
    		if(statusconft.getBoolean(rec, "enabled") && statusconft.getLong(rec, "statusId") == 0) {
        		if (msg == null) {
        	        msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
        	      }
            MsgLocator locator = new MsgLocator("statusconft", "statusId");
            locator.setRow(rec);
            msg.getLocators().add(locator);
        	}
		}
	}
    return msg;
  }
	
  /**
   * For each scope (each beList id, or "0" when empty), this looks up the configuration already
   * registered for moduleName/fieldName. Any id other than 0 or the current one is a clash. For
   * example, with current id 5, beList "1,2" and scope 2 owned by config 9, the message carries
   * the JSON {"2":9}.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
  public CheckMsg checkDuplicatedData(SeSaveParam param) {
	  CheckMsg msg = null;
	  SqlTable mainTable = param.getSqlEntity().getMainData();
	  String moduleName = mainTable.getValueStr(1, "moduleName");
	  String fieldName = mainTable.getValueStr(1, "fieldName");
	  String bes = mainTable.getString(1, "beList");
	  long curId = mainTable.getLong(1, "id");
	  List<Long> beList = new ArrayList<>();
	  Map<String, Long> errorMap = new HashMap<>();
	  if(StringLib.isEmpty(bes)) {
		  long confId = getConfId(moduleName, fieldName, "0");
		  if(confId != 0 && confId != curId) errorMap.put("0", confId);
		  beList.add(0L);
	  } else {
		  String[] beIds = bes.split(",");
		  for(String beId : beIds) {
			  long confId = getConfId(moduleName, fieldName, beId);
			  if(confId != 0 && curId != confId) errorMap.put(beId, confId);
			  beList.add(ConvertLib.toLong(beId));
		  }
	  }
	  if(errorMap.keySet().size() > 0) {
		  msg = CheckMsgLib.createMsg(CoreError.STATUS_CONF_DUP);
		  msg.setJsonStr(MacJSONUtil.objectToJson(errorMap));
	  }
	  return msg;
  }
  
  /**
   * Makes the statusconfbe rows match beList. Rows whose beId is not listed are deleted, and rows
   * are added for listed ids that have none. Existing beIds 1 and 3 against beList "1,2" leave 1,
   * delete 3 and add 2.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200)
  public CheckMsg updateBeList(SeSaveParam param) {
	  SqlTable mainTable = param.getSqlEntity().getMainData();
	  String moduleName = mainTable.getValueStr(1, "moduleName");
	  String fieldName = mainTable.getValueStr(1, "fieldName");
	  String bes = mainTable.getString(1, "beList");
	  List<Long> beList = new ArrayList<>();
	  List<Long> oldList = new ArrayList<>();
	  if(StringLib.isEmpty(bes)) {
		  beList.add(0L);
	  } else {
		  String[] beIds = bes.split(",");
		  for(String beId : beIds) {
			  beList.add(ConvertLib.toLong(beId));
		  }
	  }
	  SqlTable statusconfbe = param.getSqlEntity().getData("statusconfbe");
	  ITableDelete delete = new TableDeleteAdapter(statusconfbe) {
		@Override
		public boolean condition() {
			// Returning true asks for the row to be deleted. Kept ids are recorded in oldList so
			// the loop below adds only the missing ones.
			long beId = statusconfbe.getLong(srcRow, "beId");
			boolean status = !beList.contains(beId);
			if(!status) oldList.add(beId);
			return status;
		}
	 	};
	 	delete.action();
	 	for (long beId : beList) {
	 		if(!oldList.contains(beId)) {
	 			int rec = statusconfbe.addRow();
	 			statusconfbe.setValue(rec, "moduleName", moduleName);
	 			statusconfbe.setValue(rec, "fieldName", fieldName);
	 			statusconfbe.setValue(rec, "beId", beId);
	 		}
		}
	 	return null;
  }
 
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updatCacheAfterSave(SeSaveParam param) {
	  	SqlTable mainTable = param.getSqlEntity().getMainData();
	  	long id = mainTable.getLong(1, "id");
	  	String moduleName = mainTable.getValueStr(1, "moduleName");
	  	String fieldName = mainTable.getValueStr(1, "fieldName");
	  	String bes = mainTable.getString(1, "beList");
	  	// The cached list for this id still describes the configuration as it was before this
	  	// save.
	  	List<SqlTable> old_confList = (List<SqlTable>) CawCache.getObject("erp_moduleStatusConf", id);
	  	if(old_confList != null && old_confList.size() > 0) {
	  		SqlTable old_mainTable = old_confList.get(0);
	  		String old_moduleName = old_mainTable.getValueStr(1, "moduleName");
	  		String old_fieldName = old_mainTable.getValueStr(1, "fieldName");
	  		// If the module or field changed, this id's scope entries are taken out of the old
	  		// key's map. The keys are collected first and removed afterwards, because removing
	  		// while iterating keySet would break the iteration.
	  		if(!old_moduleName.equals(moduleName) || !old_fieldName.equals(fieldName)) {
	  			String old_moduleKey = old_moduleName + "^v^" + old_fieldName;
	  			Map<String, Long> old_keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", old_moduleKey);
	  			if(old_keyMap != null) {
	  				List<String> oldKeys = new ArrayList<>();
	  				for (String key : old_keyMap.keySet()) {
						if(old_keyMap.get(key) == id) {
							oldKeys.add(key);
						}
					}
	  				for (String key : oldKeys) {
						old_keyMap.remove(key);
					}
	  				CawCache.putObject("erp_moduleStatusKey", old_moduleKey, old_keyMap);
	  			}
	  		}
	  	}
	  	// Entries that point at this id are cleared before the current scopes are put back, so
	  	// scopes dropped from beList vanish. With id 5, {"1":5,"2":5,"3":8} and beList "2,4", the
	  	// result is {"2":5,"3":8,"4":5}.
	  	String moduleKey = moduleName + "^v^" + fieldName;
	  	Map<String, Long> keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", moduleKey);
	  	if(keyMap == null) keyMap = new HashMap<>();
	  	List<String> oldKeys = new ArrayList<>();
	  	for (String key : keyMap.keySet()) {
			// The comparison unboxes the stored Long, so it compares numbers, not object identity.
			if(keyMap.get(key) == id) {
				oldKeys.add(key);
			}
		}
	  	for (String key : oldKeys) {
			keyMap.remove(key);
		}
	  	if(StringLib.isEmpty(bes)) {
	  		keyMap.put("0", id);
	  	} else {
	  		String[] beIds = bes.split(",");
	  		for(String beId : beIds) {
	  			keyMap.put(beId, id);
	  		}
	  	}
	  	CawCache.putObject("erp_moduleStatusKey", moduleKey, keyMap);
	  	
	  	// Module references for this id are removed before the cached configuration is replaced
	  	// and updated after it.
	  	ModuleStatusUtil.removeModuleRef(id);
	  	List<SqlTable> confList = new ArrayList<>();
	  	confList.add(param.getSqlEntity().getMainData());
	  	confList.add(param.getSqlEntity().getData("statusconft"));
	  	CawCache.putObject("erp_moduleStatusConf", id, confList);
	  	ModuleStatusUtil.updateModuleRef(id);
	  	
	  	CawClusterLib.callClusterEvent(ErpClusterEvent.CORESTATUSCONF, ConvertLib.toString(id));
	  	
	  	return null;
  }
  
  /**
   * The record is already deleted, so its module, field and scopes are read from the cached copy.
   * Its scope keys are removed from the key map whatever id they hold. If no cached copy exists,
   * the key map is left alone, but the references, the cache entry and the cluster event are still
   * handled.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg updateCacheAfterDelete(SeDeleteParam param) {
	  String key = ConvertLib.toString(param.getEntityId());
	  List<SqlTable> confList = (List<SqlTable>) CawCache.getObject("erp_moduleStatusConf", param.getEntityId());
	  if(confList != null && confList.size() > 0) {
		  SqlTable mainTable = confList.get(0);
		  String moduleName = mainTable.getValueStr(1, "moduleName");
		  String fieldName = mainTable.getValueStr(1, "fieldName");
		  String bes = mainTable.getString(1, "beList");
		  String moduleKey = moduleName + "^v^" + fieldName;
		  Map<String, Long> keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", moduleKey);
		  if(keyMap == null) keyMap = new HashMap<>();
		  if(StringLib.isEmpty(bes)) {
			  keyMap.remove("0");
		  } else {
			  String[] beIds = bes.split(",");
			  for(String beId : beIds) {
				  keyMap.remove(beId);
			  }
		  }
		  CawCache.putObject("erp_moduleStatusKey", moduleKey, keyMap);
	  }
	  
	  ModuleStatusUtil.removeModuleRef(param.getEntityId());
	  CawCache.getCache("erp_moduleStatusConf").remove(param.getEntityId());
	  
	  CawClusterLib.callClusterEvent(ErpClusterEvent.CORESTATUSCONFDELETE, key);
	  return null;
  }
  
  /**
   * A result of 0 means no configuration is registered for that module, field and scope;
   * checkDuplicatedData relies on this.
   */
  public static long getConfId(String moduleName, String fieldName, String beId) {
	  return ModuleStatusUtil.getConfId(moduleName, fieldName, beId);
  }
}
