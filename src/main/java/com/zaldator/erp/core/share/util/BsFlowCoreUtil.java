/*
 * Static helpers that read business-flow definitions and flow-type settings from caches and turn
 * them into lookups, defaults or SQL condition text. getBsFlow is the shared lookup: it fetches
 * the BsFlow cached under a module name, and most other methods call it and return a fallback ("",
 * false, an empty list or null) when nothing is cached. getBsFlowSetting refreshes its cache
 * through the query EJB on a miss. The copy hooks clear per-master restrictions before a flow type
 * is copied, then hand the new ids to the EJB.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BsFlowCoreUtil {

    /**
     * Returns null when the ErpXmlCache holds no "erp_bsFlow" entry for moduleName; callers in
     * this class treat that as "no flow defined".
     */
    public static BsFlow getBsFlow(String moduleName) {
        return (BsFlow) ErpXmlCache.getInstance().getCacheObject("erp_bsFlow",
                moduleName);
    }

    public static SqlTable getBsFlowSetting(Long flowTypeId) {
        SqlTable flowSetting = (SqlTable) CawCache.getObject("erp_bsFlowSetting",
                flowTypeId);

        // On a cache miss the query EJB is asked to reload this flow type, and the cache is read
        // again. Null is still returned if the EJB is unavailable or the reload stores nothing.
        if (flowSetting == null) {
            ErpQueryLocal queryEJB = MacEJBLib.getQueryEJB();
            if (queryEJB != null) {
                queryEJB.reInitBsFlowSetting(flowTypeId);
                flowSetting = (SqlTable) CawCache.getObject("erp_bsFlowSetting", flowTypeId);
            }
        }

        return flowSetting;
    }

    /**
     * Joins the matching source types as quoted, comma-separated text, e.g. types A and B give
     * "'A','B'"; no match or no flow gives "".
     */
    public static String getBsFlowSourceType(String module, String srcModule) {
        String sourceTypeStr = "";
        List<String> sourceTypeList = BsFlowCoreUtil.getBsFlowSourceTypeList(module, srcModule);
        for (String sourceType : sourceTypeList) {
            if (!sourceTypeStr.isEmpty()) {
                sourceTypeStr += ",";
            }
            sourceTypeStr += "'" + sourceType + "'";
        }
        return sourceTypeStr;
    }

    public static List<String> getBsFlowSourceTypeList(String module, String srcModule) {
        List<String> sourceTypeList = new ArrayList<>();

        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null) {
            // Source types are the keys of the flow's map, and each item names the module it comes
            // from; only types whose item's module equals srcModule are kept.
            for (String sourceType : flow.getSourceTypeList().keySet()) {
                if (flow.getSourceTypeList().get(sourceType).getModule().equals(srcModule)) {
                    sourceTypeList.add(sourceType);
                }
            }
        }
        return sourceTypeList;
    }

    /**
     * An empty module name short-circuits to false without touching the cache.
     */
    public static boolean getBsFlowTargetDisablePro(final String module) {
        boolean isDisablePro = false;
        if (StringLib.isEmpty(module)) {
            return isDisablePro;
        }
        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null) {
            isDisablePro = flow.isDisablePro();
        }
        return isDisablePro;
    }

    public static String getBsFlowSkipModule(final String module) {
        String moduleName = "";
        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null) {
            moduleName = flow.getSkipModule();
        }
        return moduleName;
    }

    /**
     * Maps one source type of the module's flow to its module name; an unknown type or missing
     * flow yields "".
     */
    public static String getBsFlowModule(final String module, final String sourceType) {
        String moduleName = "";
        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null && flow.getSourceTypeList().containsKey(sourceType)) {
            moduleName = flow.getSourceTypeList().get(sourceType).getModule();
        }
        return moduleName;
    }

    public static BsFlowItem getBsFlowItem(final String module, final String srcModule) {
        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null) {
            // The srcModule argument is used directly as the key into the source-type map, so this
            // returns null when no entry has that key.
            return flow.getSourceTypeList().get(srcModule);
        }
        return null;
    }

    /**
     * False when getBsFlowItem finds no item, otherwise the item's loadOutstanding flag.
     */
    public static boolean loadOutstanding(final String module, final String srcModule) {
        boolean status = false;
        BsFlowItem item = BsFlowCoreUtil.getBsFlowItem(module, srcModule);
        if (item != null) {
            status = item.isLoadOutstanding();
        }
        return status;
    }

    /**
     * flow must not be null. Returns true as soon as any module in flow's reference list has a
     * cached flow with an entry for flow's own module whose flagPass is set; an empty reference
     * list gives false.
     */
    public static boolean checkRefSize(final long beId, final BsFlow flow) {
        boolean status = false;
        for (String refModule : flow.getRefModuleList().keySet()) {
            BsFlow refFlow = BsFlowCoreUtil.getBsFlow(refModule);
            if (refFlow != null && refFlow.getSourceTypeList().containsKey(flow.getModule())) {
                BsFlowItem item = refFlow.getSourceTypeList().get(flow.getModule());
                if (item != null && item.isFlagPass()) {
                    status = true;
                    break;

                }
            }
        }
        return status;
    }


    public static boolean beforeCopyAction(SqlEntity entity) {
        // The three arrays are parallel by index: for "cus" the flag is chkCus, the id list is
        // cusList and the detail table is "flowtypecus".
        String[] list = {"cus", "ven", "doctype", "staff", "dept", "virdept"};
        String[] list1 = {"chkCus", "chkVen", "chkDocType", "chkStaff", "chkDept", "chkVirDept"};
        String[] list2 = {"cusList", "venList", "docTypeList", "staffList", "deptList", "virDeptList"};
        for (int i = 0; i < list.length; i++) {
            // settings bound to business-entity-separated masters are not carried over to the copy
            if (MacUtil.isBESeparate(list[i])) {
                SqlTable flowtype = entity.getData("flowtype");
                // Row 1 of the "flowtype" table is switched off and its id list emptied, then the
                // matching "flowtype"+master table is cleared.
                flowtype.setValue(1, list1[i], false);
                flowtype.setValue(1, list2[i], "");
                SqlTable flowtypet = entity.getData("flowtype" + list[i]);
                flowtypet.clear();
            }
        }
        // Always true, whether or not anything was cleared.
        return true;
    }

    public static void afterCopyAction(long beId, List<Long> successIds) {
        ErpQueryLocal queryEJB = MacEJBLib.getQueryEJB();
        if (queryEJB != null) {
            String idStr = "";
            // Builds a comma-separated id string, e.g. [5, 7] gives "5,7"; an empty list still
            // calls the EJB with "". Nothing happens if the EJB is unavailable.
            for (int i = 0; i < successIds.size(); i++) {
                idStr += (idStr.isEmpty() ? successIds.get(i) : ("," + successIds.get(i)));
            }
            queryEJB.bsFlowCopySetting(beId, idStr);
        }
    }

    /**
     * #bsFLowType# marks where the flow-type table reference goes. A flow type passes when it has
     * a bsflow row with module as source or target (or, with hasProSource, has no bsflow rows at
     * all), and it is not BE-restricted or lists beId. Each of tDate, cusId, venId, doctypeId,
     * staffId, cnDeptId and virDeptId adds a clause only if main has that field, reading the value
     * from row 1. find_in_set tests membership in a comma-separated list, e.g. beId 3 gives
     * "find_in_set(3, #bsFLowType#.beList)".
     */
    public static String applyBsFlowCond(final SqlTable main, final String module, final long beId, boolean hasProSource) {
        String condStr = " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (bsflow.tarModuleName = '" + module + "' or bsflow.srcModuleName = '" + module + "'))"
                + (hasProSource ? " or not exists(select 1 from bsflow where bsflow.hId = #bsFLowType#.id)" : "") + ") "
                + "and (#bsFLowType#.chkBe = 0 or find_in_set(" + beId + ", #bsFLowType#.beList))"
                + (main.isFieldExist("tDate") ? (" and #bsFLowType#.effDate <= '" + DateLib.dateToString(((Date) main.getValue(1, "tDate"))) + "'") : "")
                + (main.isFieldExist("cusId") ? (" and (#bsFLowType#.chkCus = 0 or find_in_set(" + main.getLong(1, "cusId") + ", #bsFLowType#.cusList))") : "")
                + (main.isFieldExist("venId") ? (" and (#bsFLowType#.chkVen = 0 or find_in_set(" + main.getLong(1, "venId") + ", #bsFLowType#.venList))") : "")
                + (main.isFieldExist("doctypeId") ? (" and (#bsFLowType#.chkDocType = 0 or find_in_set(" + main.getLong(1, "doctypeId") + ", #bsFLowType#.docTypeList))") : "")
                + (main.isFieldExist("staffId") ? (" and (#bsFLowType#.chkStaff = 0 or find_in_set(" + main.getLong(1, "staffId") + ", #bsFLowType#.staffList))") : "")
                + (main.isFieldExist("cnDeptId") ? (" and (#bsFLowType#.chkDept = 0 or find_in_set(" + main.getLong(1, "cnDeptId") + ", #bsFLowType#.deptList))") : "")
                + (main.isFieldExist("virDeptId") ? (" and (#bsFLowType#.chkVirDept = 0 or find_in_set(" + main.getLong(1, "virDeptId") + ", #bsFLowType#.virDeptList))") : "");
        return condStr;
    }


    /**
     * Matches bsflow rows with the given source and target modules whose flow type is not expired.
     * With flowTypeId 0 the row's hId must equal the lookup row's flowTypeId. Otherwise a row of
     * the lookup's flow type with loadOtherFlowType = 1 also qualifies, but hId must equal
     * flowTypeId. For example, lookupType "po" and id 12 add "or (bf.flowTypeId = #po#.flowTypeId
     * and bf.loadOtherFlowType = 1)" and "and bf.hId = 12".
     */
    public static FormatCond applyBsFlowCond(final String lookupType, final String srcModule, final String tarModule, final long flowTypeId) {
        final String condStr = "exists (select 1 from flowtype ft, bsflow bf where ((bf.hId = #" + lookupType + "#.flowTypeId) "
                + (flowTypeId == 0 ? " " : " or (bf.flowTypeId = #" + lookupType + "#.flowTypeId and bf.loadOtherFlowType = 1)") + ")"
                + " and bf.srcModuleName = '" + srcModule + "'  and bf.tarModuleName = '" + tarModule + "'"
                + (flowTypeId == 0 ? " " : " and bf.hId = " + flowTypeId)
                + " and ft.id = bf.hId and ft.expired = 0) ";
        // The assembled SQL text is wrapped into a FormatCond by MacUtil.simpleCond.
        return MacUtil.simpleCond(condStr);
    }

}
