/*
 * Read and save checks for one availability configuration record. On read, the availtype, qtytype
 * and availsourceconf child tables are refilled from the global cache at key 0. On save, the
 * BEFORE checks validate those tables, then checkCacheRecord copies them into param.getJsonParam()
 * and empties them in the entity. updateFMData writes the copies with hand-built SQL on the save
 * connection, and the AFTER checks refresh message texts, the audit trail, the caches, the
 * maxAvail option pattern and cluster events. The jsonParam flags comStockLocked and resetComStock
 * tell the after-save and rollback steps whether to reset or only unlock the combined stock.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.checker.UpdateMessUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields, so checks share data only through param.getJsonParam() and CawCache entries.
 */
public class AvailConfChecker {
	    
    /**
     * The three tables hold global rows kept in CawCache under key 0L, not rows owned by this
     * record, so whatever the read loaded into them is replaced by the cached copies.
     */
    @EntityCheck(range = CheckRange.AFTER, type  = CheckType.READ)	    
    public CheckMsg addCacheData(SeReadParam param) {
    	
    	SqlTable cacheAvailType = (SqlTable)CawCache.getObject("erp_availType", 0L);
    	SqlTable cacheQtyType = (SqlTable)CawCache.getObject("erp_qtyType", 0L);
    	SqlTable cacheAvailSource = (SqlTable)CawCache.getObject("erp_availSource", 0L);
    	    	
        SqlEntity chkEntity = param.getSqlEntity();
        
        SqlTable availType = chkEntity.getData("availtype");
        SqlTable qtyType = chkEntity.getData("qtytype");
        SqlTable availSourceConf = chkEntity.getData("availsourceconf");
        
        // Clearing before appending keeps rows from the database read from showing up next to the
        // cached rows as duplicates.
        availType.clear();
        qtyType.clear();
        availSourceConf.clear();
        
        // The cached tables are appended into the entity's own table objects, so the entity keeps
        // its table instances and field layout.
        SqlTableLib.append(availType, cacheAvailType);
        SqlTableLib.append(qtyType, cacheQtyType);
        SqlTableLib.append(availSourceConf, cacheAvailSource);
                            
        return null;
    } 
    
	    
    /**
     * Checks stop at the first failure: availtype codes first, then qtytype codes, then
     * availformulaconf. Any message returned by an earlier check skips the later ones.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, actionBreaker = true)	    
    public CheckMsg checkTable(SeSaveParam param) {
    	CheckMsg msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), 
                param.getSqlEntity().getData("availtype"), "availtype", "code"); 
    	if (msg == null) {
    		msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(),
                    param.getSqlEntity().getData("qtytype"), "qtytype", "code"); 
    	}
    	
    	// In availformulaconf the unique key is the pair availTypeId and qtyTypeId. The same type
    	// may appear in many rows, but each pair may appear only once.
    	if (msg == null) {
    		msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(),
    				param.getSqlEntity().getData("availformulaconf"), "availformulaconf", "availTypeId,qtyTypeId"); 
    	}
    	
    	return msg;
    }

    /**
     * Refuses the save when an availability type that some proco row uses as maxAvailDef is
     * removed or expired in this save.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, actionBreaker = true)	    
    public CheckMsg checkAvailTypeTable(SeSaveParam param) {
    	CheckMsg msg = null;
    	StringBuffer sqlStr = null;
    	SqlTable chkTable = null;
    	StringBuffer chkStr = null;
    	// Starting with "-1" means the NOT IN list always has at least one value, even when every
    	// row is expired. New rows add an id of 0.
    	StringBuffer ids = new StringBuffer("-1");
    	SqlTable availType = param.getSqlEntity().getData("availtype");
    	// Only rows that are not expired go into the list. For example, rows with id 5 (active)
    	// and 7 (expired) give "-1,5", so a proco row still pointing at type 7 is reported.
    	for (int i = 1; i <= availType.size(); i++) {
    		if (! availType.getBoolean(i, "expired")) {
    			ids.append("," + availType.getLong(i, "id"));
    		}
    	}
    	sqlStr = new StringBuffer();
    	sqlStr.append("select distinct a.code from availtype a, proco b ");
    	// proco.maxAvailDef stores types as "avail_" plus the id, the same form
    	// updateStkConfCacheAfterSave writes into the maxAvail option values. That is why the join
    	// uses concat.
    	sqlStr.append("where a.id not in (" + ids + ")");
    	sqlStr.append(" and concat('avail_', a.id) = b.maxAvailDef");
    	chkTable = CawDs.getSqlResult(sqlStr.toString());
    	if (chkTable != null && chkTable.size() > 0) {
    		chkStr = new StringBuffer();
    		for (int i=1; i<=chkTable.size(); i++) {
    			chkStr.append(chkTable.getValueStr(i, "code") + ",");
    		}
    		if (chkStr.length() > 0) {
    			chkStr.deleteCharAt(chkStr.length() - 1);
    			// The text comes from ce01_trdg.availTypeUsed: %xxxx% becomes the comma-joined
    			// type codes and %yyyy% becomes the product label. An example is "A1,B2".
    			msg = CheckMsgLib.createMsg(CoreError.DELETEFKERROR, "");
    			msg.setInfo(CawGlobal.getMess("ce01_trdg.availTypeUsed").replace("%xxxx%", chkStr.toString()).
    					replace("%yyyy%", CawGlobal.getMess("ce01_core.pro")));
    		}
    	}
    	
    	return msg;
    } 

    /**
     * Works in two passes over qtytype. The first pass normalises each row, collects footer keys
     * and builds a scratch table of rows that depend on a location. The second pass compares every
     * pair of those rows for overlapping scope. Every message from locErrorMsg is an Info with
     * pass set to true, and this check is not an action breaker.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, actionBreaker = false)	    
    public CheckMsg checkQtyTypeTable(SeSaveParam param) {
    	
    	// The scratch table keeps, for each location-dependent row, its qtytype row number (rec)
    	// and its three id lists. Error locators therefore point back at the real qtytype rows.
    	SqlTable myQtyType = new SqlTable();
    	myQtyType.addField(new SqlTableField("rec", Integer.class));
    	myQtyType.addField(new SqlTableField("locTypeList", String.class));
    	myQtyType.addField(new SqlTableField("locList", String.class));
    	myQtyType.addField(new SqlTableField("beList", String.class));
    	    	
    	List<String> keyList = ListLib.newList();
    	    	
    	SqlTable qtyType = param.getSqlEntity().getData("qtytype");
    	
    	for (int rec = 1; rec <= qtyType.size(); rec++) {
    		
    		String deplocType = ConvertLib.toString(qtyType.getValueStr(rec, "depLocType"));
    		String locTypeList = ConvertLib.toString(qtyType.getValueStr(rec, "locTypeList"));
    		String deploc = ConvertLib.toString(qtyType.getValueStr(rec, "depLoc"));
    		String locList = ConvertLib.toString(qtyType.getValueStr(rec, "locList"));
    		String beList = ConvertLib.toString(qtyType.getValueStr(rec, "beList"));
    		String footerKey = ConvertLib.toString(qtyType.getValueStr(rec, "footerKey"));
    		
    		// A row with no business-entity list is marked standard. This runs before the expired
    		// and depLocType branches, so it applies to every row.
    		if (StringLib.isEmpty(beList)) {
    			qtyType.setValue(rec, "isStandard", true);
    		}
    		
    		// Expired rows still add their footer key, so their availsourceconf rows are removed
    		// below, but they take no part in the overlap checks.
    		if (qtyType.getBoolean(rec, "expired")) {
    			keyList.add(footerKey);
    			continue;
    		}
    		
    		// With no location dependency, the location fields are blanked. The row is left out of
    		// both keyList and the scratch table, so its availsourceconf rows are kept.
    		if (StringLib.isEmpty(deplocType)) {
    			qtyType.setValue(rec, "depLoc", "");
        		qtyType.setValue(rec, "locList", "");
        		continue;
    		}
    		
    		// A location-dependent row also adds its footer key, so availsourceconf rows sharing
    		// that footerKey are deleted below.
    		keyList.add(footerKey);    		
    		
    		// The value "specific" requires a non-empty list. The first row that breaks this ends
    		// the check with a message located on that row.
    		if (deplocType.equals("specific") && locTypeList.isEmpty()) {
    			return locErrorMsg("ce01_trdg.emptyLocTypeList", rec, "depLocType", "locTypeListMess");
        	}
    		
    		if (deploc.equals("specific") && locList.isEmpty()) {
    			return locErrorMsg("ce01_trdg.emptyLocList", rec, "depLoc", "locListMess");
        	}
    		
    		// Only rows that passed both "specific" checks reach the pairwise comparison.
    		int row = myQtyType.addRow();
    		myQtyType.setValue(row, "rec", rec);
    		myQtyType.setValue(row, "locTypeList", locTypeList);
    		myQtyType.setValue(row, "locList", locList);
    		myQtyType.setValue(row, "beList", beList);
    	}
    	
    	// TableDeleteAdapter walks chkTable and removes each row whose condition() is true. Here
    	// that means any availsourceconf row whose footerKey is in keyList.
    	if (keyList.size() > 0) {
	    	SqlTable chkTable = param.getSqlEntity().getData("availsourceconf");
	    	ITableDelete delete = new TableDeleteAdapter(chkTable) {			
				@Override
				public boolean condition() {
					// keyList may hold the same footer key more than once; contains() is
					// unaffected by that.
					return keyList.contains(src.getValueStr(srcRow, "footerKey"));
				}
			};
			delete.action();
    	}
    	
    	CheckMsg msg = null;    	
    	
		// Each row i is compared with every earlier row j (j < i), so each pair is checked once.
		// The first overlap found is returned, with locators on both qtytype rows.
		for (int i = 1; i <= myQtyType.size(); i++) {
			int rec_i = myQtyType.getInteger(i, "rec");
			String locTypeList_i = myQtyType.getValueStr(i, "locTypeList");
			String locList_i = myQtyType.getValueStr(i, "locList");
			String beList_i = myQtyType.getValueStr(i, "beList");
			// recs holds the two qtytype row numbers in the order i, then j, and becomes four
			// locators in locErrorMsg.
			for (int j = 1; j < i; j++) {
				int[] recs = {rec_i, myQtyType.getInteger(j, "rec")}; 
				String locTypeList_j = myQtyType.getValueStr(j, "locTypeList");
				String locList_j = myQtyType.getValueStr(j, "locList");
				String beList_j = myQtyType.getValueStr(j, "beList");
				// A row with neither loc types nor locs covers every location. It then clashes
				// with any other row whose business-entity lists overlap, and an empty beList
				// counts as overlapping.
				if (locTypeList_i.isEmpty() && locList_i.isEmpty() || locTypeList_j.isEmpty() && locList_j.isEmpty()) {
					if (hasDupData(beList_i, beList_j)) {
						return locErrorMsg("ce01_trdg.allLocError", recs, "depLocType", "depLoc");
					}					
				} else if (locList_i.isEmpty() && locList_j.isEmpty()) {
					if (hasDupData(locTypeList_i, locTypeList_j) && hasDupData(beList_i, beList_j)) {
						return locErrorMsg("ce01_trdg.dupLocType", recs, "depLocType", "locTypeListMess");
					}
				} else if (! locList_i.isEmpty() && ! locList_j.isEmpty()) {
					if (hasDupData(locList_i, locList_j) && hasDupData(beList_i, beList_j)) {
						return locErrorMsg("ce01_trdg.dupLoc", recs, "depLoc", "locListMess");
					}
				} else if (locList_i.isEmpty()) {
					if (hasDupData2(locTypeList_i, locList_j) && hasDupData(beList_i, beList_j)) {
						return locErrorMsg("ce01_trdg.dupLoc", recs, "depLoc", "locListMess");
					}
				} else {
					if (hasDupData2(locTypeList_j, locList_i) && hasDupData(beList_i, beList_j)) {
						return locErrorMsg("ce01_trdg.dupLoc", recs, "depLoc", "locListMess");
					}					
				}
			}
		}
    	
    	return msg;
    }
    
    /**
     * Empties the availloctype and availloc child tables so the entity save carries none of their
     * rows. updateFMData deletes and re-inserts availloc and availloctype rows from the qtytype
     * lists with its own SQL.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE)	    
    public CheckMsg resetLocTypeList(SeSaveParam param) {
    	
    	CheckMsg msg = null;    
    	
    	SqlTable availloctype = param.getSqlEntity().getData("availloctype");
    	SqlTable availloc = param.getSqlEntity().getData("availloc");
    	
    	availloctype.clear();
    	availloc.clear();
    	
    	return msg;
    }
    
    /**
     * Single-row form, wrapped into a one-element array.
     */
    private CheckMsg locErrorMsg(String mess, int row, String locatorCol1, String locatorCol2) {
   	 
   	 return locErrorMsg(mess, new int[] {row}, locatorCol1, locatorCol2);
   }
    
    /**
     * Builds an AVAIL_LOC_ERROR message whose text is looked up from the given message key. Every
     * row gets two locators on qtytype, one for each given column, so a pair of rows gives four
     * locators.
     */
    private CheckMsg locErrorMsg(String mess, int[] rows, String locatorCol1, String locatorCol2) {
    	 
    	 CheckMsg msg = CheckMsgLib.createMsg(TrdgError.AVAIL_LOC_ERROR, "");
    	 msg.setInfo_desc(CawGlobal.getMess(mess));
    	 msg.setType(MsgType.Info);
    	 // The message is an Info with pass set to true.
    	 msg.setPass(true);
    	 for (int i = 0; i < rows.length; i++ ) {
	    	 MsgLocator loc = new MsgLocator("qtytype", locatorCol1);
	    	 loc.setRow(rows[i]);
	    	 msg.getLocators().add(loc);
	    	 loc = new MsgLocator("qtytype", locatorCol2);
	    	 loc.setRow(rows[i]);
	    	 msg.getLocators().add(loc);
    	 }
    	 
    	 return msg;
    }
    
    /**
     * Tells whether two comma-separated id lists share an id. An empty list counts as "all", so it
     * overlaps with anything.
     */
    private boolean hasDupData(String idlist1, String idlist2) {
    	// Example: hasDupData("", "7") is true, because an empty list stands for every id.
    	if (idlist1.isEmpty() || idlist2.isEmpty()) {
    		return true;
    	}
    	// Tokens are compared as raw strings after split(","), with no trimming or number
    	// conversion. "1,2" and "2,5" overlap on "2".
    	String[] ids1 = idlist1.split(",");
    	String[] ids2 = idlist2.split(",");
    	
    	Set<String> idSet1 = new HashSet<String>();
    	for (int i = 0; i < ids1.length; i++) {
    		idSet1.add(ids1[i]);
    	}
    	for (int i = 0; i < ids2.length; i++) {
    		if (idSet1.contains(ids2[i])) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Asks the database whether at least one loc row has its id in locIds and its locTypeId in
     * locTypeIds. It runs one query for each mixed type/location pair in checkQtyTypeTable.
     */
    private boolean hasDupData2(String locTypeIds, String locIds) {
    	StringBuffer buf = new StringBuffer();
    	buf.append("select 1 as count from loc ");
    	// find_in_set matches against a comma-separated string, so the lists are passed as quoted
    	// literals with single quotes doubled.
    	buf.append("where find_in_set(id, '" + locIds.replace("'", "''") + "')");
    	buf.append(" and find_in_set(locTypeId, '" + locTypeIds.replace("'", "''") + "')");
    	buf.append(" limit 1;");
    	    	
    	SqlTable myTable = CawDs.getSqlResult(buf.toString());
    	
    	if (myTable != null && myTable.size() > 0) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Checks each availsourceconf row for missing settings. Within a row, later checks overwrite
     * messcode, so the last failing check names the field. msg is replaced for each failing row,
     * so the message returned is the one from the last failing row.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, actionBreaker = true)	    
    public CheckMsg checkAvailsourceconf(SeSaveParam param) {
    	CheckMsg msg = null;
    	String messcode = "";
        SqlTable chkTable = param.getSqlEntity().getData("availsourceconf");
        DdTable table = CawGlobal.getDDTable("availsourceconf");
        // messcode is reset for each row, but msg is not. A later row that passes leaves the
        // earlier row's failure in place.
        for (int rec = 1; rec <= chkTable.size(); rec++) {
        	messcode ="";
        	boolean isModule = false;
        	// An empty module uses the data dictionary's message for the module column as the
        	// missing field.
        	if (StringLib.isEmpty(chkTable.getValueStr(rec, "module"))) {
        		messcode = table.getColumn().get("module").getMess();
        		isModule = true;
        	}
        	// The date and footer checks run only when the module name resolves to a module; an
        	// unknown module adds no message here.
        	Module module = CawGlobal.getModule(chkTable.getValueStr(rec, "module"));
        	if (module != null) {
        		if (StringLib.isEmpty(chkTable.getValueStr(rec, "dateTableName")) ||
        				StringLib.isEmpty(chkTable.getValueStr(rec, "dateFieldName"))) {
        			messcode = "ce01_trdg.dateField";
        		}
        		// A blank footer table name is reported. The footer lookup below then gives no
        		// table, and the field checks are skipped.
        		if (StringLib.isEmpty(chkTable.getValueStr(rec, "footerTableName"))) {
        			messcode = table.getColumn().get("footerTableName").getMess();
        		}
        		DdTable footer = CawGlobal.getDDTable(chkTable.getValueStr(rec, "footerTableName"));
        		// Each of the product, unit and quantity field names must be set and must also be
        		// a column of the footer table in the data dictionary.
        		if (footer != null) {        		
        			if (StringLib.isEmpty(chkTable.getValueStr(rec, "proFieldName")) ||
        					! footer.getColumn().containsKey(chkTable.getValueStr(rec, "proFieldName"))) {
        				messcode = table.getColumn().get("proFieldName").getMess();
        			}
        			if (StringLib.isEmpty(chkTable.getValueStr(rec, "unitFieldName")) ||
        					! footer.getColumn().containsKey(chkTable.getValueStr(rec, "unitFieldName"))) {
        				messcode = table.getColumn().get("unitFieldName").getMess();
        			}
        			if (StringLib.isEmpty(chkTable.getValueStr(rec, "qtyFieldName")) ||
        					! footer.getColumn().containsKey(chkTable.getValueStr(rec, "qtyFieldName"))) {
        				messcode = table.getColumn().get("qtyFieldName").getMess();
        			}
        		}
        	}
        		
                // The text is built as the requiredFieldMiss message followed by the field label
                // in parentheses.
                if (! messcode.isEmpty()) {
                	msg= new CheckMsg();
                	msg.setPass(false);
                    msg.setId(CawError.REQUIRED_FIELD.getErrorId());   
                    // The module's name is placed before the field label only when isModule is
                    // true and a module was found.
                    msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss") + "(" + 
                    	(!isModule || module == null ? "" : (CawGlobal.getMess(module.getMess()) + ":")) + 
                    	CawGlobal.getMess(messcode) + ")");
                }
        }        
    	
    	return msg;
    }       
    
    /**
     * Runs a version check on the global type tables. It then moves the three tables out of the
     * entity, so the entity save does not write them and updateFMData writes them later from the
     * copies.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, checkOrder = 101, actionBreaker = true)	    
    public CheckMsg checkCacheRecord(SeSaveParam param) {
    	SqlTable availType = param.getSqlEntity().getData("availtype");
    	SqlTable cacheAvailType = (SqlTable)CawCache.getObject("erp_availType", 0L);
    	
    	// The iRev of the first saved row (id not 0) is the version the screen loaded. Example:
    	// the screen loaded iRev 3 and another save has since raised the cached first row to 4, so
    	// 3 < 4 gives VERSION_ERROR.
    	if (cacheAvailType != null && cacheAvailType.size() > 0) {
       		int orgIRev = 0;
    		for (int rec : availType) {
    			if (availType.getLong(rec, "id") != 0) {
    				orgIRev = availType.getInteger(rec, "iRev");
    				break;
    			}
    		}
    		// When every row is new, orgIRev stays 0 and any cached iRev above 0 refuses the save.
    		if (orgIRev < cacheAvailType.getInteger(1, "iRev")) {
    			return CheckMsgLib.createMsg(CawError.VERSION_ERROR, "");
    		}    		
    	}
    	
    	SqlTable qtyType = param.getSqlEntity().getData("qtytype");
    	SqlTable cacheQtyType = (SqlTable)CawCache.getObject("erp_qtyType", 0L);
    	if (cacheQtyType != null && cacheQtyType.size() > 0) {
       		int orgIRev = 0;
    		for (int rec : qtyType) {
    			if (qtyType.getLong(rec, "id") != 0) {
    				orgIRev = qtyType.getInteger(rec, "iRev");
    				break;
    			}
    		}
    		if (orgIRev < cacheQtyType.getInteger(1, "iRev")) {
    			return CheckMsgLib.createMsg(CawError.VERSION_ERROR, "");
    		}
    	}
    	
    	// The copies are what updateFMData, updateMess and restoreCacheRecord read later through
    	// the keys availTypeTable, qtyTypeTable and availSourceTable.
    	SqlTable availSource = param.getSqlEntity().getData("availsourceconf");
    	param.getJsonParam().put("availTypeTable", ClassLib.copyObject(availType));
    	param.getJsonParam().put("qtyTypeTable", ClassLib.copyObject(qtyType));
    	param.getJsonParam().put("availSourceTable", ClassLib.copyObject(availSource));
    	// Clearing happens only after the copies are stored. Clearing first would leave
    	// updateFMData with nothing to write.
    	availType.clear();
    	qtyType.clear();
    	availSource.clear();
    	
    	SqlTable availtypeconf = param.getSqlEntity().getData("availtypeconf");
    	// availtypeconf stays in the entity and is passed to AvailConfCheckerUtil.handleAvailConf
    	// before the save.
    	AvailConfCheckerUtil.handleAvailConf(availtypeconf);
    	
    	return null;
    }
    
    /**
     * If a combined-stock reset is reported as running, the save fails with
     * ce01_trdg.resetComStockRunning.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, checkOrder = 9999, actionBreaker = true)	    
    public CheckMsg lockComStock(SeSaveParam param) {
   	     	 
   	 CheckMsg msg = null;
   	 
   	 // isResetComStockRunning is called with true.
   	 boolean status = ComStockUtil.isResetComStockRunning(true);  
   	 if (status) {
   		 msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
   		 msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.resetComStockRunning"));
   	 } else {
   		 // This flag tells resetComStock (after save) and restoreCacheRecord (on rollback) to call
   		 // unlockComStock.
   		 param.getJsonParam().put("comStockLocked", true);
   	 }   	    	 
   	 
   	 return msg;
    }
    
    /**
     * Runs during the save on the save's own connection and turns the three copied tables into
     * SQL. For each table, rows with id 0 become one multi-row INSERT and saved rows become UPDATE
     * statements, and the saved ids limit a DELETE. Returns whatever runSqlList returns for the
     * list.
     */
    @EntityCheck(range = CheckRange.SAVING, type  = CheckType.SAVE, checkOrder = 999, actionBreaker = true)	    
    public CheckMsg updateFMData(SeSaveParam param, Connection conn) {    	
    	
    	MessLib.getMessInfo();
    	
    	List<String> sqlList = new ArrayList<String>();
    	StringBuffer updateStr = null;
    	StringBuffer insertStr = null;
    	StringBuffer deleteStr = null;
    	long id;
    	
    	// Reads the copy stored by checkCacheRecord, not the entity table, which is empty at this
    	// point.
    	SqlTable availType = (SqlTable)param.getJsonParam().get("availTypeTable");    	
    	
    	MessLib.isUseI18n("availtype", "desc");
          	    	    	
    	insertStr = new StringBuffer();
    	updateStr = new StringBuffer();
    	deleteStr = new StringBuffer();
    	
    	// iRev is raised by one in the copy before it is written, so a row loaded at iRev 3 is
    	// stored as 4. checkCacheRecord later compares against that value.
    	for (int rec = 1; rec <= availType.size(); rec++) {
    		
    		id = availType.getLong(rec, "id");    		
    		
    		availType.setValue(rec, "iRev", availType.getInteger(rec, "iRev") + 1);
    		
    		// New rows collect into one VALUES list, with a comma placed before every tuple except
    		// the first.
    		if (id == 0) {
    			if (insertStr.length() > 0) {
   	     		   insertStr.append(",");
   	     	    }
    			insertStr.append("(");	     	     
   	     		insertStr.append("'" + availType.getValueStr(rec, "code").replace("'", "''") + "',");
   	     		insertStr.append("'" + availType.getValueStr(rec, "desc").replace("'", "''") + "',");
   	     		insertStr.append((availType.getBoolean(rec, "expired")? 1 : 0) + ",");
   	     		insertStr.append(availType.getLong(rec, "expiredUid") + ",");
   	     		insertStr.append("'" + availType.getValueStr(rec, "expiredDate").replace("'", "''") + "',");
   	     		insertStr.append("'" + availType.getValueStr(rec, "i18nField").replace("'", "''") + "',");
   	     		insertStr.append(availType.getInteger(rec, "iRev"));
   	     		insertStr.append(")");
    		} else {    			    		
    			// Update statements are joined into one string, each ending in ';'.
    			updateStr.append(" update availtype");
	    	    updateStr.append(" set");
	    	    updateStr.append(" `code` = '" + availType.getValueStr(rec, "code").replace("'", "''") + "',");
	    	    updateStr.append(" `desc` = '" + availType.getValueStr(rec, "desc").replace("'", "''") + "',");
	    	    updateStr.append(" `expired` = " + (availType.getBoolean(rec, "expired")? 1 : 0) + ",");
	    	    updateStr.append(" `expiredUid` = " + availType.getLong(rec, "expiredUid") + ",");
	    	    updateStr.append(" `expiredDate` = '" + availType.getValueStr(rec, "expiredDate").replace("'", "''") + "',");
	    	    updateStr.append(" `i18nField` = '" + availType.getValueStr(rec, "i18nField").replace("'", "''") + "',");
	    	    updateStr.append(" `iRev` = " + availType.getInteger(rec, "iRev"));
	    	    updateStr.append( " where id = " + id + ";");
	    	    
	    	    // deleteStr collects the ids of the saved rows kept on screen. It becomes the NOT
	    	    // IN list for the DELETE.
	    	    if (deleteStr.length() > 0) {
	     		   deleteStr.append(",");
	     	    }
	     	    deleteStr.append(id);
    		}
    	}
    	
    	// The DELETE is added before the INSERT. Its NOT IN list holds only saved ids, so running
    	// it after the INSERT would also remove the rows just inserted. sysUse rows and id 0 are
    	// never deleted, and with no saved rows no DELETE is added.
    	if (deleteStr.length() > 0) {
    		sqlList.add("delete from availtype where id != 0 and sysUse = 0 and id not in (" + deleteStr.toString() + ");");
    	}
    	
    	if (updateStr.length() > 0) {
    		sqlList.add(updateStr.toString());
    	}
    	    	    		
    	// The column order here must match the order in which each tuple was built above.
    	if (insertStr.length() > 0) {
    		sqlList.add("insert into availtype(`code`,`desc`,`expired`, `expiredUid`," +
        			"`expiredDate`,`i18nField`,`iRev`) values" + insertStr.toString() + ";");
    	}    	
    	
    	SqlTable qtyType = (SqlTable)param.getJsonParam().get("qtyTypeTable");    	
    	
    	MessLib.isUseI18n("qtytype", "desc");
    	
    	insertStr = new StringBuffer();
    	updateStr = new StringBuffer();
    	deleteStr = new StringBuffer();
    	
    	Set<Long> locTypeSet = new HashSet<Long>();
    	Set<Long> locSet = new HashSet<Long>();    	
    	
         	    	    	
    	// Along with the qtytype SQL, this collects every distinct location and location-type id
    	// named by any row, expired rows included.
    	for (int rec = 1; rec <= qtyType.size(); rec++) {
    		
    		// Ids that convert to 0 are skipped, so empty tokens add nothing.
    		String locList = qtyType.getValueStr(rec, "locList");
    		if (! StringLib.isEmpty(locList)) {
    			String[] locArray = locList.split(",");
    			for (String loc : locArray) {
    				long locId = ConvertLib.toLong(loc);
    				if (locId != 0 && !locSet.contains(locId)) {
    					locSet.add(locId);
    				}
    			}
    		}
    		
    		String locTypeList = qtyType.getValueStr(rec, "locTypeList");
    		if (! StringLib.isEmpty(locTypeList)) {
    			String[] locTypeArray = locTypeList.split(",");
    			for (String locType : locTypeArray) {
    				long locTypeId = ConvertLib.toLong(locType);
    				if (locTypeId != 0 && !locTypeSet.contains(locTypeId)) {
    					locTypeSet.add(locTypeId);
    				}
    			}
    		}
    		
    		// Same iRev, insert and update pattern as availtype, with the location, standard,
    		// footer key and modify columns added.
    		id = qtyType.getLong(rec, "id");    		
    		
    		qtyType.setValue(rec, "iRev", qtyType.getInteger(rec, "iRev") + 1);
    		
    		if (id == 0) {    			
    			if (insertStr.length() > 0) {
   	     		   insertStr.append(",");
   	     	    }
   	     		insertStr.append("(");	     	     
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "code").replace("'", "''") + "',");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "desc").replace("'", "''") + "',");
   	     		insertStr.append((qtyType.getBoolean(rec, "expired")? 1 : 0) + ",");
   	     		insertStr.append(qtyType.getLong(rec, "expiredUid") + ",");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "expiredDate").replace("'", "''") + "',");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "depLocType").replace("'", "''") + "',");   	     		
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "locTypeList").replace("'", "''") + "',");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "depLoc").replace("'", "''") + "',");   	     		
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "locList").replace("'", "''") + "',");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "i18nField").replace("'", "''") + "',");
   	     		insertStr.append((qtyType.getBoolean(rec, "isStandard")? 1 : 0) + ",");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "beList").replace("'", "''") + "',");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "footerKey").replace("'", "''") + "',");
   	     		insertStr.append("'" + qtyType.getValueStr(rec, "modifyDate").replace("'", "''") + "',");
   	     		insertStr.append(qtyType.getLong(rec, "modifyUid") + ",");
   	     		insertStr.append(qtyType.getInteger(rec, "iRev"));
   	     		insertStr.append(")");
    		} else {    		
    			// For saved rows the i18nField value is a ready SQL expression (a JSON_OBJECT call
    			// or a quoted literal), which is why it is not quoted again below.
    			String i18nFieldValue = getQtyI18nField( qtyType,  rec);
    			updateStr.append(" update qtytype");
	    	    updateStr.append(" set");
	    	    updateStr.append(" `code` = '" + qtyType.getValueStr(rec, "code").replace("'", "''") + "',");
	    	    updateStr.append(" `desc` = '" + qtyType.getValueStr(rec, "desc").replace("'", "''") + "',");
	    	    updateStr.append(" `expired` = " + (qtyType.getBoolean(rec, "expired")? 1 : 0) + ",");
	    	    updateStr.append(" `expiredUid` = " + qtyType.getLong(rec, "expiredUid") + ",");
	    	    updateStr.append(" `expiredDate` = '" + qtyType.getValueStr(rec, "expiredDate").replace("'", "''") + "',");
	    	    updateStr.append(" `depLocType` = '" + qtyType.getValueStr(rec, "depLocType").replace("'", "''") + "',");
	    	    updateStr.append(" `locTypeList` = '" + qtyType.getValueStr(rec, "locTypeList").replace("'", "''") + "',");
	    	    updateStr.append(" `depLoc` = '" + qtyType.getValueStr(rec, "depLoc").replace("'", "''") + "',");	    	    
	    	    updateStr.append(" `locList` = '" + qtyType.getValueStr(rec, "locList").replace("'", "''") + "',");
	    	    // Inserts still write the row's own i18nField text as a quoted literal.
	    	    updateStr.append(" `i18nField` = " + i18nFieldValue + ",");
	    	    updateStr.append(" `isStandard` = " + (qtyType.getBoolean(rec, "isStandard")? 1 : 0)+ ",");
	    	    updateStr.append(" `beList` = '" + qtyType.getValueStr(rec, "beList").replace("'", "''") + "',");
	    	    updateStr.append(" `footerKey` = '" + qtyType.getValueStr(rec, "footerKey").replace("'", "''") + "',");
	    	    updateStr.append(" `modifyDate` = '" + qtyType.getValueStr(rec, "modifyDate").replace("'", "''") + "',");
	    	    updateStr.append(" `modifyUid` = " + qtyType.getLong(rec, "modifyUid") + ",");
	    	    updateStr.append(" `iRev` = " + qtyType.getInteger(rec, "iRev"));	    	    
	    	    updateStr.append( " where id = " + id + ";");
	    	    
	    	    if (deleteStr.length() > 0) {
	     		   deleteStr.append(",");
	     	    }
	     	    deleteStr.append(id);
            }    			
    		
    	}
    	
    	// availloc is rebuilt as a whole: every row with id not 0 is removed, then one row per
    	// location id is inserted with hId set to the main record's id. When no qtytype row lists
    	// a location, no statement is added and availloc is left as it was.
    	if (locSet.size() > 0) {
    		String locStr = "delete from availloc where id != 0;  insert into availloc(hId, locId) values";
    		for (long locId : locSet) {
    			// Each tuple ends with a comma; the substring below drops the last one. Example:
    			// ids {4, 9} with main id 1 give "(1,4),(1,9)".
    			locStr = locStr + "(" + param.getSqlEntity().getMainData().getLong(1, "id") + "," + locId + "),";
    		}
    		// The entry holds the DELETE and the INSERT as two statements separated by ';'.
    		sqlList.add(locStr.substring(0, locStr.length() - 1));
    	}
    	
    	if (locTypeSet.size() > 0) {
    		String locTypeStr = "delete from availloctype where id != 0;  insert into availloctype(hId, locTypeId) values";
    		for (long locTypeId : locTypeSet) {
    			locTypeStr = locTypeStr + "(" + param.getSqlEntity().getMainData().getLong(1, "id") + "," + locTypeId + "),";
    		}
    		sqlList.add(locTypeStr.substring(0, locTypeStr.length() - 1));
    	}
    	
    	// Unlike availtype, these qtytype statements come after the availloc and availloctype
    	// entries. Their own DELETE, UPDATE, INSERT order is the same.
    	if (deleteStr.length() > 0) {
    		sqlList.add("delete from qtytype where id != 0 and sysUse = 0 and id not in (" + deleteStr.toString() + ");");
    	}
    	
    	if (updateStr.length() > 0) {
    		sqlList.add(updateStr.toString());
    	}
    	    		
    	if (insertStr.length() > 0) {
    		sqlList.add("insert into qtytype(`code`,`desc`,`expired`,`expiredUid`," +
        			"`expiredDate`,`depLocType`,`locTypeList`,`depLoc`,`locList`," +
        			"`i18nField`,`isStandard`,`beList`,`footerKey`, `modifyDate`,`modifyUid`," +
    			    "`iRev`) values" + insertStr.toString() + ";");
    	}   
    	
    	// availsourceconf already had rows removed by checkQtyTypeTable's footer-key delete, and
    	// those rows are gone from this copy as well.
    	SqlTable availSource = (SqlTable)param.getJsonParam().get("availSourceTable");
    	
    	insertStr = new StringBuffer();
    	updateStr = new StringBuffer();
    	deleteStr = new StringBuffer();
    	for (int rec = 1; rec <= availSource.size(); rec++) {
    		
    		id = availSource.getLong(rec, "id");    		
    		
    		availSource.setValue(rec, "iRev", availSource.getInteger(rec, "iRev") + 1);
    		
    		if (id == 0) {
    			if (insertStr.length() > 0) {
  	     		   insertStr.append(",");
  	     	    }
  	     		insertStr.append("(");	     	     
  	     		insertStr.append("'" + availSource.getValueStr(rec, "itemNo").replace("'", "''") + "',");
  	     		insertStr.append(availSource.getLong(rec, "qtyTypeId") + ",");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "module").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "desc").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "availEffType").replace("'", "''") + "',");	     	     		
  	     		insertStr.append("'" + availSource.getValueStr(rec, "condFormula").replace("'", "''") + "',");
  	     		insertStr.append((availSource.getBoolean(rec, "isSourceTran")? 1 : 0) + ",");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "dateTableName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "dateFieldName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "footerTableName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "proFieldName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "unitFieldName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "qtyFieldName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "lotFieldName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "dDateFieldName").replace("'", "''") + "',");
  	     		insertStr.append("'" + availSource.getValueStr(rec, "pproFieldName").replace("'", "''") + "',");
  	     	    insertStr.append("'" + availSource.getValueStr(rec, "sourceTypeFieldName").replace("'", "''") + "',");
			 	insertStr.append("'" + availSource.getValueStr(rec, "sourceTranFieldName").replace("'", "''") + "',");
			 	insertStr.append("'" + availSource.getValueStr(rec, "sourceLotFieldName").replace("'", "''") + "',");
			 	insertStr.append("'" + availSource.getValueStr(rec, "dualQtyFieldName").replace("'", "''") + "',");
			 	insertStr.append("'" + availSource.getValueStr(rec, "dualUnitFieldName").replace("'", "''") + "',");	     	     		
	     	    insertStr.append("'" + availSource.getValueStr(rec, "footerKey").replace("'", "''") + "',");
  	     		insertStr.append(availSource.getInteger(rec, "iRev"));
  	     		insertStr.append(")");
    		} else {
    			updateStr.append(" update availsourceconf");
	    	    updateStr.append(" set");
	    	    updateStr.append(" `itemNo` = '" + availSource.getValueStr(rec, "itemNo").replace("'", "''") + "',");
	    	    updateStr.append(" `qtyTypeId` = " + availSource.getLong(rec, "qtyTypeId") + ",");
	    	    updateStr.append(" `module` = '" + availSource.getValueStr(rec, "module").replace("'", "''") + "',");
	    	    updateStr.append(" `desc` = '" + availSource.getValueStr(rec, "desc").replace("'", "''") + "',");
	    	    updateStr.append(" `availEffType` = '" + availSource.getValueStr(rec, "availEffType").replace("'", "''") + "',");
	    	    updateStr.append(" `condFormula` = '" + availSource.getValueStr(rec, "condFormula").replace("'", "''") + "',");
	    	    updateStr.append(" `dateTableName` = '" + availSource.getValueStr(rec, "dateTableName").replace("'", "''") + "',");
	    	    updateStr.append(" `dateFieldName` = '" + availSource.getValueStr(rec, "dateFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `footerTableName` = '" + availSource.getValueStr(rec, "footerTableName").replace("'", "''") + "',");
	    	    updateStr.append(" `proFieldName` = '" + availSource.getValueStr(rec, "proFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `unitFieldName` = '" + availSource.getValueStr(rec, "unitFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `qtyFieldName` = '" + availSource.getValueStr(rec, "qtyFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `lotFieldName` = '" + availSource.getValueStr(rec, "lotFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `dDateFieldName` = '" + availSource.getValueStr(rec, "dDateFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `pproFieldName` = '" + availSource.getValueStr(rec, "pproFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `sourceTypeFieldName` = '" + availSource.getValueStr(rec, "sourceTypeFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `sourceTranFieldName` = '" + availSource.getValueStr(rec, "sourceTranFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `sourceLotFieldName` = '" + availSource.getValueStr(rec, "sourceLotFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `dualQtyFieldName` = '" + availSource.getValueStr(rec, "dualQtyFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `dualUnitFieldName` = '" + availSource.getValueStr(rec, "dualUnitFieldName").replace("'", "''") + "',");
	    	    updateStr.append(" `isSourceTran` = " + (availSource.getBoolean(rec, "isSourceTran")? 1 : 0)+ ",");
	    	    updateStr.append(" `footerKey` = '" + availSource.getValueStr(rec, "footerKey").replace("'", "''") + "',");	    	    
	    	    updateStr.append(" `iRev` = " + availSource.getInteger(rec, "iRev"));	    	    
	    	    updateStr.append( " where id = " + id + ";");
	    	    
	    	    if (deleteStr.length() > 0) {
	    	     		   deleteStr.append(",");
	    	     	    }
	    	    deleteStr.append(id);
    		}     	    			     	    
    	}
    	
    	// Has no sysUse condition, unlike availtype and qtytype.
    	if (deleteStr.length() > 0) {
    		sqlList.add("delete from availsourceconf where id != 0 and id not in (" + deleteStr.toString() + ");");
    	} else {
    		// With no saved rows left, every availsourceconf row with id not 0 is deleted, and
    		// only the inserts below remain.
    		sqlList.add("delete from availsourceconf where id != 0;");
    	}
    	
    	if (updateStr.length() > 0) {
    		sqlList.add(updateStr.toString());
    	}
    	    		
    	if (insertStr.length() > 0) {
    		sqlList.add("insert into availsourceconf(`itemNo`,`qtyTypeId`,`module`,`desc`," +
        			"`availEffType`,`condFormula`,`isSourceTran`,`dateTableName`," +
    			    "`dateFieldName`,`footerTableName`,`proFieldName`,`unitFieldName`," +
        			"`qtyFieldName`,`lotFieldName`,`dDateFieldName`,`pproFieldName`,`sourceTypeFieldName`," +
        			"`sourceTranFieldName`,`sourceLotFieldName`,`dualQtyFieldName`,`dualUnitFieldName`,`footerKey`,`iRev`) values" +
        			insertStr.toString() + ";");
    	}   	    	    	
         	
    	// All statements run in list order on the save connection.
    	return AvailConfCheckerUtil.runSqlList(conn, sqlList);
    	
    }
    
    /**
     * Writes message texts for type codes. The message code is ce01_trdg.availType_ or
     * ce01_trdg.qtyType_ followed by the row code. Rows are included when the desc column is
     * i18n-enabled, or when the row is new.
     */
    @EntityCheck(range = CheckRange.AFTER, type  = CheckType.SAVE, checkOrder=999, actionBreaker = true)	    
    public CheckMsg updateMess(SeSaveParam param) {
    	
    	MessInfo info = MessLib.getMessInfo();
    	SqlTable mymess = UpdateMessUtil.getEmptyMessTable();
		long uid = CawContext.getUser().getUid();
		Date date = DateLib.getCurTime();
		String messCodes = "";
		String availMessCodes = "";
		String qtyMessCodes = "";
		
		long id;
		
    	SqlTable availType = (SqlTable)param.getJsonParam().get("availTypeTable");
    	boolean availUseI18n = MessLib.isUseI18n("availtype", "desc");
    	for (int rec = 1; rec <= availType.size(); rec++) {
    		id = availType.getLong(rec, "id");
    		// Without i18n, only new rows get a message row, so saved rows keep their existing
    		// texts.
    		if (availUseI18n || id == 0) {
    			int i = mymess.addRow();
    			String messCode = "ce01_trdg.availType_" + availType.getValueStr(rec, "code");
    			mymess.setValue(i, "code", messCode);
    			for (MyMessLang lang : info.getI18nLangList()) {
    				// With i18n, each language reads its own desc_<lang> column; otherwise every
    				// language gets the single desc value.
    				String field = availUseI18n ? "desc_" + lang.getKey() : "desc";
    				// An empty description falls back to the code. Example: a new row with code
    				// "ATP" and an empty desc stores "ATP" for every language.
    				String mess = StringLib.isEmpty(availType.getString(rec, field)) ? 
    						availType.getString(rec, "code") : availType.getString(rec, field);
    				mymess.setValue(i, lang.getKey(), mess);                
    			}
				mymess.setValue(i, "lastModifyUid", uid);
				mymess.setValue(i, "lastModifyDate", date);

				// messCodes is ';'-joined for renewalMess.
				if (!StringLib.isEmpty(messCodes)) {
					messCodes += ";";
				}
				messCodes += messCode;
				
				// availMessCodes is a quoted, comma-joined list for the SQL IN clause in
				// deleteMess.
				if (!StringLib.isEmpty(availMessCodes)) {
					availMessCodes += ",";
				}
				availMessCodes += "'" + messCode.replace("'", "''") + "'";
				
    		}
    	}
    	
    	SqlTable qtyType = (SqlTable)param.getJsonParam().get("qtyTypeTable");
    	boolean qtyUseI18n = MessLib.isUseI18n("qtytype", "desc");
    	for (int rec = 1; rec <= qtyType.size(); rec++) {
    		id = qtyType.getLong(rec, "id");
    		if (qtyUseI18n || id == 0) {
    			int i = mymess.addRow();
    			String messCode = "ce01_trdg.qtyType_" + qtyType.getValueStr(rec, "code");
    			mymess.setValue(i, "code", messCode);
    			for (MyMessLang lang : info.getI18nLangList()) {
    				String field = qtyUseI18n ? "desc_" + lang.getKey() : "desc";
    				String mess = StringLib.isEmpty(qtyType.getString(rec, field)) ? 
    						qtyType.getString(rec, "code") : qtyType.getString(rec, field);
    				mymess.setValue(i, lang.getKey(), mess);                
    			}
				mymess.setValue(i, "lastModifyUid", uid);
				mymess.setValue(i, "lastModifyDate", date);
				if (!StringLib.isEmpty(messCodes)) {
					messCodes += ";";
				}
				messCodes += messCode;
				
				if (!StringLib.isEmpty(qtyMessCodes)) {
					qtyMessCodes += ",";
				}
				qtyMessCodes += "'" + messCode.replace("'", "''") + "'";
    		}
    	}
    	
    	// With no rows collected, nothing is deleted, saved or renewed.
    	if (mymess.size() > 0) {
        	// Old messages are deleted only for i18n tables. In that case every row of the table
        	// was collected, so the delete and save replace the whole set.
        	if (availUseI18n && !StringLib.isEmpty(availMessCodes)) {
        		UpdateMessUtil.deleteMess("code in (" + availMessCodes + ")");
        	} 
        	
        	if (qtyUseI18n && !StringLib.isEmpty(qtyMessCodes)) {
        		UpdateMessUtil.deleteMess("code in (" + qtyMessCodes + ")");
        	}
        	// saveMess writes all collected rows from both tables together.
        	UpdateMessUtil.saveMess(mymess); 
        	// A failure while renewing messages is only logged; the method still returns null and
        	// the save is not refused.
        	try {
                MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
                messEJB.renewalMess(messCodes);
            } catch (Exception e) {
                CawLog.error(e);
            }
    	}
    	
    	return null;
    }
    
    /**
     * Returns SQL text for the i18nField column of a saved qtytype row. For sysUse rows whose id
     * is found in the cached qtytype table, it returns a JSON_OBJECT(...) call. Otherwise it
     * returns the screen value as a quoted literal.
     */
    private String getQtyI18nField(SqlTable qtyTypeTable, int rec) {
    	String i18nFieldValue = qtyTypeTable.getValueStr(rec, "i18nField");
    	StringBuffer sql = new StringBuffer();
    	// Only system-use rows get the merge; other rows keep the screen value unchanged.
    	if (qtyTypeTable.getBoolean(rec, "sysUse") ) {
    		long qtyTypeId = qtyTypeTable.getLong(rec, "id");
    		SqlTable cacheQtyTypeTable = (SqlTable)CawCache.getObject("erp_qtyType", 0L);
    		// Looks up the cached row with the same id. Only the first match is used, because of
    		// the break at the end.
    		for (int i : cacheQtyTypeTable) {
    			long curId = cacheQtyTypeTable.getLong(i, "id");
    			if (curId != qtyTypeId ) continue;
    			String cachei18nFieldValue = cacheQtyTypeTable.getValueStr(i, "i18nField");	    			
    			JSONObject cachei18nObject = JSONObject.parseObject(cachei18nFieldValue);
    			Set<Map.Entry<String, Object> > cacheEntrySet = cachei18nObject.entrySet();
    			for (Map.Entry<String, Object> i18nSingleItem : cacheEntrySet )	{
    				// For desc_ followed by MessLib.sys_en, sys_tw or sys_cn, the cached value is
    				// kept. For every other key the screen value is used. Example: cache
    				// desc_<sys_en>="A" and screen desc_<sys_en>="B", desc_<x>="C" give
    				// JSON_OBJECT('desc_<sys_en>','A','desc_<x>','C').
    				if (MacUtil.isIn(i18nSingleItem.getKey(), new String[] {"desc_"+MessLib.sys_en, "desc_"+MessLib.sys_tw,"desc_"+MessLib.sys_cn} ) ) {
    					if (sql.toString().isEmpty() == false ) {
    						sql.append(",");
    					}
						sql.append("'"+i18nSingleItem.getKey().replace("'", "''")+"'");
						sql.append(",'"+i18nSingleItem.getValue().toString().replace("'", "''")+"'");
    				}
    			}
    			// The screen's JSON supplies only keys outside the three system-language keys. A
    			// system key that exists only on screen is not carried over.
    			JSONObject i18nObject = JSONObject.parseObject(i18nFieldValue);
    			Set<Map.Entry<String, Object> > entrySet = i18nObject.entrySet();
    			for (Map.Entry<String, Object> i18nSingleItem : entrySet )	{
    				if (MacUtil.isIn(i18nSingleItem.getKey(), new String[] {"desc_"+MessLib.sys_en, "desc_"+MessLib.sys_tw,"desc_"+MessLib.sys_cn} ) == false ) {
    					if (sql.toString().isEmpty() == false ) {
    						sql.append(",");
    					}
						sql.append("'"+i18nSingleItem.getKey().replace("'", "''")+"'");
						sql.append(",'"+i18nSingleItem.getValue().toString().replace("'", "''")+"'");
    				}
    			}
    			break;
    		}
    	}
    	// An empty argument list, from no matching cached row or no keys, falls back to the plain
    	// literal.
    	if (!sql.toString().isEmpty()) {
    		return "JSON_OBJECT("+sql.toString()+")";
    	}
    	return "'" + i18nFieldValue.replace("'", "''") + "'";
    }
    
    /**
     * Refuses every delete of this record; the message text combines the module's message with
     * core.notAllowDelete.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.DELETE)	    
    public CheckMsg checkDeleteRecord(SeDeleteParam param) {
    	CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, 
        		CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete")
        		);
        msg.setInfo_desc(CawGlobal.getMess(param.getModuleInfo().getMess()) 
        		+ CawGlobal.getMess("core.notAllowDelete"));
        return msg;
    	
    }
    
    /**
     * Writes an audit entry for each qtytype whose expired flag changed. Rows added or removed by
     * the save produce no entry.
     */
    @EntityCheck(range = CheckRange.AFTER, type  = CheckType.SAVE, checkOrder=100)	    
    public void addAuditTrail(SeSaveParam param) {
    	
    	// Does nothing when the save did not pass.
    	if (! param.isPass()) {
    		return;
    	}	
    	
    	// The cached erp_qtyType table serves as the pre-save state. updateStkConfCacheAfterSave
    	// replaces that cache with fresh rows, so this comparison depends on running before it.
    	SqlTable oldQtyType = (SqlTable)CawCache.getObject("erp_qtyType", 0L);
    	if (oldQtyType != null && oldQtyType.size() > 0) {
    		SqlTable qtyType = CawDs.getSqlResult("select * from qtytype where hId = 0 and id != 0");
    		if (qtyType != null && qtyType.size() > 0) {
    			List<AuditTrailData> datas = ListLib.newList();
    			for (int i = 1; i <= oldQtyType.size(); i++) {
    				for (int j = 1; j <= qtyType.size(); j++) {
    					// Rows are matched by id with a nested scan, which takes one pass over the
    					// new rows for each old row.
    					if (oldQtyType.getLong(i, "id") == qtyType.getLong(j,"id")) {
    						// A row that is now expired is logged as ce01_trdg.setInactive, and a
    						// row that is no longer expired as ce01_trdg.reActive.
    						if (oldQtyType.getBoolean(i, "expired") != qtyType.getBoolean(j, "expired")) {
    							AuditTrailData data = new AuditTrailData();
    							data.setExeTime(10L);
					        	data.setCode(qtyType.getString(j, "code"));
					        	data.setDesc(qtyType.getString(j, "desc"));
					            data.setMenuCode(param.getMenuCode());
					            data.setModuleName(param.getModule());
					            data.setOperation(qtyType.getBoolean(j, "expired") ? 
					            		"ce01_trdg.setInactive" : "ce01_trdg.reActive");
					            datas.add(data);
    						}
    						// Stops the inner scan after the matching id, whether or not the flag
    						// changed.
    						break;
    					}
    				}
    			}
    			if (datas.size() > 0) {
    				AuditTrailLib.addAuditTrail(datas);
    			}
    		}
    	}
    }
    
    /**
     * Refreshes every cache derived from the saved configuration, then publishes cluster events.
     * Only after a passing save.
     */
    @EntityCheck(range = CheckRange.AFTER, type  = CheckType.SAVE, checkOrder=101)	    
    public CheckMsg updateStkConfCacheAfterSave(SeSaveParam param) {
    	
    	if (! param.isPass()) {
    		return null;
    	}    	
    	
    	// beId from the main row is the cache key for erp_availConf and the argument to
    	// up_avail_fkdata.
    	Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
    	
    	// The stored procedure is called before the tables below are re-read.
    	CawDs.getSqlResult("Call up_avail_fkdata(" + beId + ")");
    	
    	// A cached list is cleared and refilled in place. It ends up holding exactly three tables:
    	// main data, availformulaconf, then availtypeconf.
    	List<SqlTable> availConf = (ArrayList<SqlTable>)CawCache.getObject("erp_availConf", beId);
    	if (availConf == null) {
    		availConf = new ArrayList<SqlTable>();
    	}
    	// Clearing first keeps the list at three entries on every save.
    	availConf.clear();
    	availConf.add(param.getSqlEntity().getMainData());
    	availConf.add(param.getSqlEntity().getData("availformulaconf"));
    	availConf.add(param.getSqlEntity().getData("availtypeconf"));
    	CawCache.putObject("erp_availConf", beId, availConf);
    	
    	// The global tables are re-read from the database, not taken from the entity. The entity's
    	// copies of these tables were emptied by checkCacheRecord.
    	SqlTable availType = CawDs.getSqlResult("select * from availtype where hId = 0 and id != 0");        	
    	CawCache.putObject("erp_availType", 0L, availType);
    	SqlTable qtyType = CawDs.getSqlResult("select * from qtytype where hId = 0 and id != 0");
    	CawCache.putObject("erp_qtyType", 0L, qtyType);
    	
    	// The old source table must be read before the put below replaces it, because
    	// isConfChanged compares the two.
    	SqlTable oldSourceConf = (SqlTable)CawCache.getObject("erp_availSource", 0L);
    	
    	SqlTable availsourceconf = CawDs.getSqlResult("select * from availsourceconf where hId = 0 and id != 0");
    	CawCache.putObject("erp_availSource", 0L, availsourceconf);
    	
    	// A change in source configuration sets resetComStock, which resetComStock reads to choose
    	// a full reset over a plain unlock.
    	boolean isConfChanged = isConfChanged(oldSourceConf, availsourceconf);
    	if (isConfChanged) {              		
    		param.getJsonParam().put("resetComStock", true);
    	}
    	
    	// Option values take the form "avail_" plus the id, the same form checkAvailTypeTable
    	// matches against proco.maxAvailDef. Expired types are left out of the options.
    	ArrayList<OptionItem> availTypeItems = new ArrayList<OptionItem>();
    	for (int i = 1; i<= availType.size(); i++) {
    		if (!availType.getBoolean(i, "expired")) {
	        	OptionItem item = new OptionItem();
	        	// Labels are message codes, such as ce01_trdg.availType_ATP for code ATP, and
	        	// updateMess writes the texts for them.
	        	item.setValue("avail_" + availType.getValueStr(i, "id"));
	            item.setLabel("ce01_trdg.availType_" + availType.getString(i, "code"));
	            availTypeItems.add(item);
    		}    		
        }	
		OptionsPattern pattern = new OptionsPattern();
		pattern.setCode("maxAvail");
        pattern.setType("options");
        pattern.setValueClass("String");
        pattern.setItems(availTypeItems);
		// The pattern replaces any earlier maxAvail entry in patternCache.
		CawCache.putObject("patternCache", pattern.getCode(), pattern);
		
		// Events carry the main record's id, then one updateMess event per type message code so
		// other cluster nodes can reload those texts.
		CawClusterLib.callClusterEvent("trdgAvailConf", param.getSqlEntity().getMainData().getValueStr(1, "id"));
			
		// Every qtytype and availtype row re-read above gets an event, expired rows included.
		for (int rec = 1; rec <= qtyType.size(); rec++) {
        	String messcode = "ce01_trdg.qtyType_" + qtyType.getValueStr(rec, "code");
        	CawClusterLib.callClusterEvent("updateMess", messcode);
        }
		
		for (int rec = 1; rec <= availType.size(); rec++) {
        	String messcode = "ce01_trdg.availType_" + availType.getValueStr(rec, "code");
        	CawClusterLib.callClusterEvent("updateMess", messcode);
        }
		
		// The result of upAvailstockView becomes this check's result.
		return AvailConfCheckerUtil.upAvailstockView(qtyType, availsourceconf);    		
    	
    }
    
    /**
     * Releases the combined-stock lock taken by lockComStock after the save.
     */
    @EntityCheck(range = CheckRange.AFTER, type  = CheckType.SAVE, checkOrder = 999)	    
    public CheckMsg resetComStock(SeSaveParam param) {    	    	
    	// Only one branch runs. When both flags are set, resetComStock is called and
    	// unlockComStock is not.
    	if(param.getJsonParam().containsKey("resetComStock")) {
    		ComStockUtil.resetComStock();
    	} else if (param.getJsonParam().containsKey("comStockLocked")) {
    		ComStockUtil.unlockComStock();
    	}
    	
    	return null;
    }
    
    /**
     * A refused save gives the screen back the type, qty type and source rows that checkCacheRecord
     * took out of its record, and frees the lock that lockComStock claimed for it.
     */
    @EntityCheck(range = CheckRange.ROLLBACK, type  = CheckType.SAVE)
    public CheckMsg restoreCacheRecord(SeSaveParam param) {
    	// Each pair is the entity child table name, then the jsonParam key that checkCacheRecord
    	// used for its copy.
    	for (String[] names : new String[][] { { "availtype", "availTypeTable" }, { "qtytype", "qtyTypeTable" }, { "availsourceconf", "availSourceTable" } }) {
    		SqlTable taken = (SqlTable)param.getJsonParam().get(names[1]);
    		SqlTable table = param.getSqlEntity().getData(names[0]);
    		// taken is null when checkCacheRecord did not store a copy. The size check stops rows
    		// from being appended a second time into a table that already holds rows.
    		if (taken != null && table != null && table.size() == 0) {
    			SqlTableLib.append(table, taken);
    		}
    	}
    	// The flag exists only if lockComStock passed, so the unlock runs only for a lock that was
    	// taken.
    	if (param.getJsonParam().containsKey("comStockLocked")) {
    		ComStockUtil.unlockComStock();
    	}
    	return null;
    }
    
    /**
     * Returns true when the two source tables differ in row count or set of ids, or when a same-id
     * row differs in any shared field other than iRev and desc. Example: old ids {4,9} and new ids
     * {4,10} give true because 9 is missing.
     */
    private boolean isConfChanged(SqlTable oldTable, SqlTable newTable) {
    	
    	boolean status = false;
    	    	    	    	
    	// Equal sizes and all old ids present together mean both tables hold the same ids, so rows
    	// added or removed are caught by one of the two tests.
    	if (oldTable.size() == newTable.size()) {		
			Map<Long,Integer> recMap = new HashMap<Long, Integer>();
													
			// Maps each new row's id to its row number so old rows can be found without a nested
			// scan.
			for (int rec : newTable) {
				long newId = newTable.getLong(rec, "id");
				recMap.put(newId, rec);
			}
					
			// Stops at the first difference found.
			for (int rec : oldTable) {
				long oldId =  oldTable.getLong(rec, "id");
				if (!recMap.containsKey(oldId)) {
					status = true;
					break;
				}
				int index = recMap.get(oldId);				
				// Each side is cut down to a one-row table, so isTableChanged compares row 1 of
				// each.
				status = isTableChanged(SqlTableLib.copyRow(index, newTable), SqlTableLib.copyRow(rec, oldTable));				
				if (status) {
					break;
				}			
			}		
		} else {
			status = true;
		}    	
    	
    	return status;    	
    }
    
    /**
     * Compares row 1 of the two tables over the source table's fields that the target also has,
     * skipping iRev and desc. Returns true at the first value that differs by equals().
     */
    private boolean isTableChanged(SqlTable srcTable, SqlTable tarTable) {
    	boolean status = false;
    	for (String fieldName : srcTable.getFieldsName()) {
    		// iRev rises on every save and desc changes only text, so neither counts as a
    		// configuration change.
    		if (tarTable.isFieldExist(fieldName) && !MacUtil.isIn(fieldName, new String[] {"iRev","desc"})
    				&& ! (srcTable.getValue(1, fieldName).equals(tarTable.getValue(1, fieldName))) ) {  					
				status = true;
				break;
			}    		
    	}
    	
    	return status;
    }
    
    /**
     * Delegates the check that this configuration is unique per business entity to MacCheckerUtil.
     */
    @EntityCheck(range = CheckRange.BEFORE, type  = CheckType.SAVE, checkOrder = 1000)
    public CheckMsg chkBeConfigUnique(SeSaveParam param){
        return MacCheckerUtil.chkBeConfigUnique(param);
    }
}
