/*
 * Answers questions about the business flow set up for a module: which source types feed it, which
 * module each comes from, and per-flow-type switches such as price or description origin, loading
 * outstanding quantities only, and whether loaded lines must be cleared. Lookups go through
 * BsFlowCoreUtil, both for a module's BsFlow, keyed by source type, and for a flow type's setting
 * table, whose rows are matched on tarModuleName and srcModuleName. It also builds SQL condition
 * text using #...# placeholders to narrow lookup lists to the flow types that fit the current
 * header, and keeps a shared, lazily filled cache of LoadDataHelper instances.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BsFlowUtil {
	
	/**
	 * Null until the first getLoadDataHelper call creates it; that method fills it under the class
	 * lock, one entry per helper class name.
	 */
	public static Map<String,LoadDataHelper> outHelper;

	public static BsFlow getBsFlow(String moduleName) {
		return BsFlowCoreUtil.getBsFlow(moduleName);
	}

	public static SqlTable getBsFlowSetting(Long flowTypeId) {
		return BsFlowCoreUtil.getBsFlowSetting(flowTypeId);
	}
	
	/**
	 * Returns an empty string, not null, when the module has no flow; the getters below follow the
	 * same pattern.
	 */
	public static String getBsFlowCompId(String module) {
		String compId = "";
		BsFlow flow = getBsFlow(module);
		if(flow!=null)
			compId =flow.getCompId();
		return compId;
	}
	
	public static String getBsFlowSkipModule(String module) {
		String moduleName = "";
		BsFlow flow = getBsFlow(module);
		if (flow != null)
			moduleName =flow.getSkipModule();
		return moduleName;
	}

	/**
	 * Empty string when the module has no flow or the source type is not a key of its source type
	 * map.
	 */
	public static String getBsFlowModule(String module, String sourceType) {
		String moduleName = ""; 
		BsFlow flow = getBsFlow(module);
		if (flow != null) {
			if (flow.getSourceTypeList().containsKey(sourceType)) {
				moduleName = flow.getSourceTypeList().get(sourceType).getModule();
			}
		}	
		return moduleName;
	}
	
	/**
	 * Builds a quoted, comma-separated list for use inside SQL text; for example, source types A
	 * and B from srcModule give "'A','B'". No match gives an empty string, and the order follows
	 * the map's key order.
	 */
	public static String getBsFlowSourceType(String module, String srcModule) {
		String sourceTypeStr = "";
		List<String> sourceTypeList = getBsFlowSourceTypeList(module, srcModule);
		for (String sourceType :sourceTypeList) {
			if (!sourceTypeStr.isEmpty())
				sourceTypeStr += ",";
			sourceTypeStr += "'" + sourceType + "'";
		}
		return sourceTypeStr;
	}

	/**
	 * Reverse lookup that collects every source type key whose item module equals srcModule, so
	 * several source types can map to one source module.
	 */
	public static List<String> getBsFlowSourceTypeList(String module, String srcModule) {
		List<String> sourceTypeList = new ArrayList<>();
		BsFlow flow = getBsFlow(module);
		if (flow != null) {
			for (String sourceType : flow.getSourceTypeList().keySet()) {
				if (flow.getSourceTypeList().get(sourceType).getModule().equals(srcModule)) {
					sourceTypeList.add(sourceType);
				}
			}
		}
		return sourceTypeList;
	}

	/**
	 * Null when the module has no flow or the source type is unknown; the callers below check for
	 * that null.
	 */
	public static BsFlowItem getBsFlowItem(String module, String sourceType) {
		BsFlow flow = getBsFlow(module);
		if (flow != null) {
			return flow.getSourceTypeList().get(sourceType);
		}
		return null;
	}

	/**
	 * An empty source type returns "" at once, without any flow lookup.
	 */
	public static String getSourceTranLookupType(String module, String sourceType) {
		String LookupType = "";
		if (!StringLib.isEmpty(sourceType)) {
			
			BsFlowItem flowItem = getBsFlowItem(module, sourceType);
			if (flowItem != null) {
				LookupType = flowItem.getModuleLookupType();
			}
		}
		return LookupType;
	}
	
	public static String getSourceKeyLookupType(String module, String sourceType) {
		String LookupType = "";
		if (!StringLib.isEmpty(sourceType)) {
			
			BsFlowItem flowItem = getBsFlowItem(module, sourceType);
			if (flowItem != null) {
				LookupType = flowItem.getKeyLookupType();
			}
		}
		return LookupType;
	}
	
	/**
	 * The loop does not break, so when several source types point to chkModule, the last one
	 * visited decides. No flow or no match gives false.
	 */
	public static boolean isSkipCheckLoad(String module,String chkModule) {
		boolean skip =false;
		BsFlow flow = getBsFlow(module);
		if (flow != null) {
			for (String sourceType : flow.getSourceTypeList().keySet()) {
				if (flow.getSourceTypeList().get(sourceType).getModule().equals(chkModule)) {
					skip = flow.getSourceTypeList().get(sourceType).isSkipCheckLoad();
				}
			}
		}
		return skip;
	}
	
	public static boolean needUseOrigin(String module, String sourceType) {
		boolean flag = false;
		BsFlowItem flow = getBsFlowItem(module, sourceType);
		if (flow != null) {
			if(flow.isUseOrigin()) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Scans every setting row of the header's flow type; a row counts when its target is module,
	 * its srcModuleName equals sourceType, and the source flow type is either the header's own or
	 * the row's flowTypeId. The last counting row wins. For example, with header 5 and source 5,
	 * every row for the module pair counts, whatever its flowTypeId.
	 */
	public static boolean usePriceOrigin(String module,String sourceType,long headerFlowTypeId,long sourceFlowTypeId) {
		boolean flag = false;
		SqlTable flowSetting = BsFlowCoreUtil.getBsFlowSetting(headerFlowTypeId);
		if(flowSetting!=null&&flowSetting.size()>0) {
			for(int rec=1;rec<=flowSetting.size();rec++) {
				if(module.equals(flowSetting.getValueStr(rec, "tarModuleName"))) {
					if(sourceType.equals(flowSetting.getValueStr(rec, "srcModuleName"))) {
						if(sourceFlowTypeId==headerFlowTypeId||sourceFlowTypeId==flowSetting.getLong(rec, "flowTypeId")) {
							flag = flowSetting.getBoolean(rec, "usePriceOrigin");
						}
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * Same row matching as usePriceOrigin, but reads the useDescOrigin column.
	 */
	public static boolean useDescOrigin(String module,String sourceType,long headerFlowTypeId,long sourceFlowTypeId) {
		boolean flag = false;
		SqlTable flowSetting = BsFlowCoreUtil.getBsFlowSetting(headerFlowTypeId);
		if(flowSetting!=null&&flowSetting.size()>0) {
			for(int rec=1;rec<=flowSetting.size();rec++) {
				if(module.equals(flowSetting.getValueStr(rec, "tarModuleName"))) {
					if(sourceType.equals(flowSetting.getValueStr(rec, "srcModuleName"))) {
						if(sourceFlowTypeId==headerFlowTypeId||sourceFlowTypeId==flowSetting.getLong(rec, "flowTypeId")) {
							flag = flowSetting.getBoolean(rec, "useDescOrigin");
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Matches only on the module pair, with no flow type check, over the settings of docTypeId;
	 * the last matching row's loadOSOnly wins. Rows are 1-based, as in the other SqlTable loops.
	 */
	public static boolean isLoadOutQty(String module,String sourceType,long docTypeId) {
		boolean flag = false;
		SqlTable flowSetting = BsFlowCoreUtil.getBsFlowSetting(docTypeId);
		if (flowSetting != null && flowSetting.size() > 0) {
			for (int rec = 1; rec <= flowSetting.size(); rec++) {
				if (module.equals(flowSetting.getValueStr(rec, "tarModuleName"))) {
					if (sourceType.equals(flowSetting.getValueStr(rec, "srcModuleName"))) {
						flag = flowSetting.getBoolean(rec,"loadOSOnly");
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * True only for the -1 result, meaning several distinct flow types with none covering the
	 * rest; no flow types or a single one gives false.
	 */
	public static boolean checkDuplicateFlowType(String module, String sourceType, SqlTable lookupList,
			String flowTypeField) {

		return getFlowTypeId(module, sourceType, lookupList, flowTypeField) == -1;

	}

	// Returns 0 when there are no flow types, -1 when several exist and none of them covers all the others
	public static Long getFlowTypeId(String module, String sourceType, SqlTable lookupList, String flowTypeField) {
		// Stays -1 when several distinct ids exist and the loop finds none that covers the others.
		Long flowTypeId = -1L;
		
		// Distinct flow type values across the lookup rows; for example, rows with 3, 3 and 7 give
		// two rows, 3 and 7.
		SqlTable flowTypeList  = MacSqlTableLib.selectDistinctTable(lookupList, new String[] {flowTypeField});
		if (flowTypeList != null&&flowTypeList.size()>0) {
			// A single distinct id is returned as it is, with no setting check.
			if (flowTypeList.size()==1) {
				flowTypeId = flowTypeList.getLong(flowTypeList.size(), flowTypeField); 
			} else {
				// Source module resolved from the flow, used by checkMatchFlowType to pick setting
				// rows.
				String sourceModule = BsFlowUtil.getBsFlowModule(module, sourceType);
				
				for (int rec=1;rec<=flowTypeList.size();rec++) {
					
					// The first id in table order that covers all the others is returned.
					if (checkMatchFlowType(rec, flowTypeList, flowTypeField, sourceModule, module)) {
						flowTypeId = flowTypeList.getLong(rec, flowTypeField); 
						break;
					}
					
				}					
				
			}
		} else {
			// A null or empty distinct table gives 0.
			flowTypeId = 0L;
		}
		return flowTypeId;
	}

	/**
	 * Decides whether the flow type at main_rec covers every other distinct id: for each one, its
	 * setting table needs a row with this source and target module whose flowTypeId or hId equals
	 * that id. For example, with ids 3 and 7, id 3 covers 7 if one of its rows for the pair has
	 * flowTypeId 7 or hId 7. With only one row, nothing is compared and the result is true.
	 */
	public static boolean checkMatchFlowType(int main_rec, SqlTable flowTypeList, String flowTypeField,
			String sourceModule, String targetModule) {
		

		Long flowTypeId = flowTypeList.getLong(main_rec, flowTypeField);
		
		SqlTable bsFlowSetting = getBsFlowSetting(flowTypeId);
		
		for	(int main_index=1;main_index<=flowTypeList.size();main_index++) {
			if (main_index==main_rec) continue;
			boolean match=false;
			Long v_flowTypeId = flowTypeList.getLong(main_index, flowTypeField);
			
			// A null setting table leaves match false, so any other id makes the result false.
			for (int sub_index=1;bsFlowSetting!=null&&sub_index<=bsFlowSetting.size();sub_index++) {
				if (bsFlowSetting.getValueStr(sub_index, "srcModuleName").equals(sourceModule)&&
						bsFlowSetting.getValueStr(sub_index, "tarModuleName").equals(targetModule)) {
					if (bsFlowSetting.getLong(sub_index,"flowTypeId")==v_flowTypeId||
						bsFlowSetting.getLong(sub_index,"hId")==v_flowTypeId) {
						match=true;
						break;
					}
				}
			}
			
			// One id that is not covered is enough to reject main_rec.
			if (!match) return false;
		}
		
		return true;
	}
	
	/**
	 * Synchronized so the shared map is created and filled by one thread at a time. The class
	 * needs a no-argument constructor. If creation or the cast fails, the message is logged and
	 * nothing is stored, so null is returned and the next call tries again.
	 */
	public static synchronized LoadDataHelper getLoadDataHelper(Class<?> helper) {
		if (helper == null)
			return null;
		// Lazily created cache, guarded by the class lock, one instance per class name.
		if (outHelper == null)
			outHelper = new HashMap<>();
		if (!outHelper.containsKey(helper.getName())) {
			try {
				outHelper.put(helper.getName(), (LoadDataHelper) helper.newInstance()); 
			} catch (Exception e) {
				CawLog.error(e.getMessage());
			}
		}
		return outHelper.get(helper.getName()); 
	}
	
	
	/**
	 * Builds a where-fragment for flow type lookups from the first row of main, with every flow
	 * type column reached through the #bsFLowType# placeholder. Columns that main lacks add no
	 * condition, and values are joined straight into the SQL text.
	 */
	public static String applyBsFlowCond(SqlTable main,String module,long beId,boolean hasProSource) {
		
		boolean chkCus = main.isFieldExist("cusId");
		boolean chkVen = main.isFieldExist("venId");
		long cusId = 0;
		long venId = 0;
		if (chkCus) {
			cusId = main.getLong(1, "cusId");					
		}
		if (chkVen) {
			venId = main.getLong(1, "venId");
		}
				
		String refType = "";
		long refId = 0;
		// A "cus" or "ven" reference type supplies the customer or vendor id when main has no
		// cusId or venId column of its own. For example, with no cusId, asnRefType "cus" and
		// asnRefId 42, the customer check uses 42.
		if (main.isFieldExist("asnRefType") && main.isFieldExist("asnRefId")) {
			refType = main.getValueStr(1, "asnRefType");
			refId = main.getLong(1, "asnRefId");
		}
		if ("cus".equals(refType)&&!chkCus) {
			chkCus = true;
			cusId = refId;					
		}
		if ("ven".equals(refType)&&!chkVen) {
			chkVen = true;
			venId = refId;
		}
		
		String condStr = "";
		String andStr = " and ";
		
		// The flow type must have a bsflow row naming this module as target or source; with
		// hasProSource, flow types with no bsflow rows also pass. The parenthesis closed below
		// keeps this "or" grouped, so the "and" checks apply to both branches.
		condStr += " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and "
				+ "(bsflow.tarModuleName = '" + module + "' or bsflow.srcModuleName = '" + module + "'))";
		if(hasProSource)
			condStr += " or not exists(select 1 from bsflow where bsflow.hId = #bsFLowType#.id)";
		condStr += ")";
		// Each chk flag set to 0 turns off that restriction; otherwise the id must appear in the
		// matching comma-separated list column, tested through find_in_set.
		condStr += andStr + "(#bsFLowType#.chkBe = 0 or find_in_set(" + beId + ", #bsFLowType#.beList))";
		// Only flow types effective on or before the document date qualify; tDate is cast to Date,
		// so a value of another type throws ClassCastException.
		condStr += main.isFieldExist("tDate") ? andStr
				+ "#bsFLowType#.effDate <= '" + DateLib.dateToString((Date) main.getValue(1, "tDate")) + "'"
				: "";
		condStr += chkCus ? andStr + "(#bsFLowType#.chkCus = 0 or "
				+ "find_in_set(" + cusId + ", #bsFLowType#.cusList))" : "";
		condStr += chkVen ? andStr + "(#bsFLowType#.chkVen = 0 or "
				+ "find_in_set(" + venId + ", #bsFLowType#.venList))" : "";
		condStr += main.isFieldExist("doctypeId") ? andStr + "(#bsFLowType#.chkDocType = 0 or "
				+ "find_in_set(" + main.getLong(1, "doctypeId") + ", #bsFLowType#.docTypeList))" : "";
		condStr += main.isFieldExist("staffId") ? andStr + "(#bsFLowType#.chkStaff = 0 or "
				+ "find_in_set(" + main.getLong(1, "staffId") + ", #bsFLowType#.staffList))" : "";
		condStr += main.isFieldExist("cnDeptId") ? andStr + "(#bsFLowType#.chkDept = 0 or "
				+ "find_in_set(" + main.getLong(1, "cnDeptId") + ", #bsFLowType#.deptList))" : "";
		condStr += main.isFieldExist("virDeptId") ? andStr + "(#bsFLowType#.chkVirDept = 0 or "
				+ "find_in_set(" + main.getLong(1, "virDeptId") + ", #bsFLowType#.virDeptList))" : "";
		
		return condStr;
		
	}
	
	/**
	 * Builds an exists condition for lookup rows that carry flowTypeId: a bsflow row from
	 * srcModule to tarModule must be headed by that row's flow type. When flowTypeId is nonzero, a
	 * row that lists the lookup's type with loadOtherFlowType = 1 also counts, but its header must
	 * be flowTypeId. The heading flow type must not be expired.
	 */
	public static FormatCond applyBsFlowCond(String lookupType,String srcModule,String tarModule,long flowTypeId) {
		String condStr = "";
		condStr += "exists (select 1 from flowtype ft, bsflow bf "
				+ "where ((bf.hId = #" + lookupType + "#.flowTypeId) "
				+ (flowTypeId==0?" ":(" or (bf.flowTypeId = #"  + lookupType + "#.flowTypeId and "
						+ "bf.loadOtherFlowType = 1)")) + ") "
				+ "and bf.srcModuleName = '" + srcModule + "' "
				+ " and bf.tarModuleName = '" + tarModule + "'" + (flowTypeId==0?" ":" and bf.hId = " + flowTypeId) + " "
				+ "and ft.id = bf.hId and ft.expired = 0) ";
		
		return MacUtil.simpleCond(condStr);
	}
	
	/**
	 * Appends the header-based condition to the parameter's extra conditions, keeping any already
	 * there.
	 */
	public static void setlookupParameter(StParameter param,SqlTable main,String module,long beId,boolean hasProSource) {
		param.getAppendConds().add(MacUtil.simpleCond(applyBsFlowCond(main, module, beId, hasProSource)));
	}
	
	/**
	 * False when the module has no flow or the footer is null or empty.
	 */
	public static boolean needClearData(String moduleName,SqlTable mainFooter,Long flowTypeId) {
		boolean flag =false;

		if (BsFlowUtil.getBsFlow(moduleName) == null || mainFooter == null || mainFooter.size() <= 0) return flag;
		
		// With no flow type, any line loaded from a source, meaning a nonzero sourceId, forces
		// clearing.
		if (flowTypeId == 0) {
			for (int rec = 1; rec <= mainFooter.size(); rec++) {
				if (mainFooter.getLong(rec, "sourceId") != 0) {
					flag = true;
					break;
				}
				
			}
			return flag;
		}
		
		// A line whose source type maps to the skip module and carries a nonzero <skipModule>Id is
		// checked against the setting rows that target this module, and any such row with allowPro
		// false forces clearing. Other lines, or every line when the settings are null, force it
		// through a nonzero sourceId. For example, with skip module "so" and soId 9, allowPro
		// decides.
		SqlTable bsFlowSetting = BsFlowUtil.getBsFlowSetting(flowTypeId);
		String skipModule = BsFlowUtil.getBsFlowSkipModule(moduleName);
		for (int rec = 1; rec <= mainFooter.size(); rec++) {
			if (BsFlowUtil.getBsFlowModule(moduleName, mainFooter.getValueStr(rec, "sourceType")).equals(skipModule)  
					&& mainFooter.getLong(rec,skipModule + "Id") != 0&&bsFlowSetting!=null) {
				for (int bsSet = 1; bsSet <= bsFlowSetting.size(); bsSet++) {
					if (bsFlowSetting.getValueStr(bsSet, "tarModuleName").equals(moduleName)) {
						if (!bsFlowSetting.getBoolean(bsSet, "allowPro")) {
							flag = true;
							break;
						}
					}
				}
			} else {
				if (mainFooter.getLong(rec, "sourceId") != 0) {
					flag = true;
					break;
					
				}
			}
				
		}

		return flag;
	}
	
}
