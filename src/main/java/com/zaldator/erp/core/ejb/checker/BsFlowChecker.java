/*
 * Validates the bsflow detail rows of a flow-type record before it is saved, and publishes the
 * saved rows afterwards. One pre-save check rejects rows that repeat the same srcModuleName,
 * tarModuleName, loadOtherFlowType and flowTypeId. The other pre-save check tests each row against
 * the target module's BsFlow definition. It then compares the rows with those already stored for
 * the same header and refuses to drop a link that is still in use, and it limits empty settings
 * per beId. After save, the submitted table is cached under the record id and a cluster event
 * carries that id.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;

import java.util.ArrayList;
import java.util.List;

public class BsFlowChecker {
    /**
     * Column names of the source and target module in bsflow, reused as the column part of every
     * MsgLocator.
     */
    private static final String FLOW_SRC_MODULE = "srcModuleName";
    private static final String FLOW_TAR_MODULE = "tarModuleName";

    /**
     * Returns the shared duplicate-field result over the four key columns. An absent or empty
     * bsflow table passes with null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg checkDuplicatedUnitId(SeSaveParam param) {
        final SqlTable bsflow = param.getSqlEntity().getData("bsflow");

        if (bsflow != null && bsflow.size() > 0)
            return ModuleCheckerUtil
                    .checkDupTableField(param.getModuleInfo(), bsflow, "bsflow",
                            FLOW_SRC_MODULE + ",tarModuleName,loadOtherFlowType,flowTypeId");

        return null;
    }

    /**
     * Runs three stages and returns at the first failure: per-row validation against BsFlow
     * definitions, comparison with stored rows, and the empty-table rule. Table rows are 1-based.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg checkDataSave(SeSaveParam param) {
        CheckMsg msg = null;
        SqlTable bsflow = param.getSqlEntity().getData("bsflow");
        // Distinct module names found on either side of any submitted row. chkFlowUsed uses it to
        // tell whether a module has vanished from the setting entirely.
        List<String> moduleList = new ArrayList<String>();

        if (bsflow != null && bsflow.size() > 0) {
            for (int rec = 1; rec <= bsflow.size(); rec++) {
                String srcModuleName = bsflow.getValueStr(rec, FLOW_SRC_MODULE);
                String tarModuleName = bsflow.getValueStr(rec, FLOW_TAR_MODULE);

                if (!moduleList.contains(srcModuleName))
                    moduleList.add(srcModuleName);
                if (!moduleList.contains(tarModuleName))
                    moduleList.add(tarModuleName);

                // A row whose source or target has no BsFlow definition is not validated, but its
                // names were already added to moduleList.
                BsFlow srcFlow = BsFlowCoreUtil.getBsFlow(srcModuleName);
                if (srcFlow == null)
                    continue;

                BsFlow flow = BsFlowCoreUtil.getBsFlow(tarModuleName);
                if (flow == null)
                    continue;

                // The target's definition must list this source as an allowed source type.
                // Otherwise both cells of this row are flagged with BSFLOW_ERROR.
                if (!flow.getSourceTypeList().containsKey(srcModuleName)) {
                    msg = new CheckMsg();
                    msg.setPass(false);
                    msg.setId(CoreError.BSFLOW_ERROR.getErrorId());
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.bsFlowNotice"));

                    MsgLocator locator = new MsgLocator("bsflow", FLOW_SRC_MODULE);
                    locator.setRow(rec);
                    msg.getLocators().add(locator);

                    locator = new MsgLocator("bsflow", FLOW_TAR_MODULE);
                    locator.setRow(rec);
                    msg.getLocators().add(locator);

                    return msg;
                } else {
                    // A single-flow-type source may feed only one target. Suppose row 1 is A→B and
                    // row 3 is A→C, and both targets treat A as single. Then checking row 1 finds
                    // row 3, and BSFLOW_DUP locates row 3's cells first, then row 1's.
                    if (flow.getSourceTypeList().get(srcModuleName).isSingleFlowType()) {
                        for (int index = 1; index <= bsflow.size(); index++) {
                            if (index != rec) {
                                String v_srcModuleName = bsflow.getValueStr(index, FLOW_SRC_MODULE);
                                String v_tarModuleName = bsflow.getValueStr(index, FLOW_TAR_MODULE);

                                BsFlow v_flow = BsFlowCoreUtil.getBsFlow(v_tarModuleName);
                                if (v_srcModuleName.equals(srcModuleName)
                                    && !v_tarModuleName.equals(tarModuleName)
                                    && v_flow != null && v_flow.getSourceTypeList().get(v_srcModuleName) != null
                                    && v_flow.getSourceTypeList().get(v_srcModuleName).isSingleFlowType()) {

                                    msg = new CheckMsg();
                                    msg.setPass(false);
                                    msg.setId(CoreError.BSFLOW_DUP.getErrorId());
                                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.bsFlowNotice"));

                                    MsgLocator locator = new MsgLocator("bsflow", FLOW_SRC_MODULE);
                                    locator.setRow(index);
                                    msg.getLocators().add(locator);

                                    locator = new MsgLocator("bsflow", FLOW_TAR_MODULE);
                                    locator.setRow(index);
                                    msg.getLocators().add(locator);

                                    locator = new MsgLocator("bsflow", FLOW_SRC_MODULE);
                                    locator.setRow(rec);
                                    msg.getLocators().add(locator);

                                    locator = new MsgLocator("bsflow", FLOW_TAR_MODULE);
                                    locator.setRow(rec);
                                    msg.getLocators().add(locator);

                                    return msg;
                                }
                            }
                        }
                    }
                }
            }
        }

        // This stage needs a nonzero header id. With id 0, only the empty-table rule below can
        // apply.
        Long id = param.getSqlEntity().getMainData().getLong(1, "id");
        if (id != 0 && bsflow != null && bsflow.size() >= 0) {
            SqlTable v_bsflow = MacCheckerUtil.excuteQuery("bsflow", "hId = " + id);
            if (v_bsflow != null && v_bsflow.size() > 0) {
                // Collects the stored rows whose four-column key matches no submitted row, which
                // covers both deleted rows and rows whose key columns were edited.
                SqlTable chkTable = bsflow.genEmptyTable();

                // index the submitted rows to collect saved rows that were removed
                TableStaticIndexAdapter sourceStaticIndex = new TableStaticIndexAdapter(bsflow) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "srcModuleName") + "^v^"
                               + src.getValueStr(srcRow, "tarModuleName") + "^v^"
                               + src.getValueStr(srcRow, "loadOtherFlowType") + "^v^"
                               + src.getValueStr(srcRow, "flowTypeId");
                    }
                };
                sourceStaticIndex.action();
                for (int rec = 1; rec <= v_bsflow.size(); rec++) {
                    // This key must be built exactly like getIndexKey, with the same column order
                    // and ^v^ separator, or every stored row would look removed. A result of 0 or
                    // less means no match.
                    int index = sourceStaticIndex
                            .seek(v_bsflow.getValueStr(rec, "srcModuleName") + "^v^"
                                  + v_bsflow.getValueStr(rec, "tarModuleName") + "^v^"
                                  + v_bsflow.getValueStr(rec, "loadOtherFlowType") + "^v^"
                                  + v_bsflow.getValueStr(rec, "flowTypeId"));

                    if (index <= 0) {
                        SqlTableLib.copyRow(rec, v_bsflow, chkTable);
                    }
                }

                if (chkTable.size() > 0) {
                    for (int rec = 1; rec <= chkTable.size(); rec++) {
                        // If a removed link is still in use, the save fails with BSFLOW_DELETE.
                        // XXXX and YYYY in the text become the display names of the source and
                        // target modules.
                        if (chkFlowUsed(id, chkTable.getBoolean(rec, "loadOtherFlowType"),
                                chkTable.getLong(rec, "flowTypeId"), chkTable.getValueStr(rec, FLOW_SRC_MODULE),
                                chkTable.getValueStr(rec, FLOW_TAR_MODULE), moduleList)) {
                            String message = CawGlobal.getMess("ce01_core.bsFlowDeleteError");
                            message = message.replace("XXXX", CawGlobal.getMess(CawGlobal
                                    .getModule(chkTable.getValueStr(rec, FLOW_SRC_MODULE)).getMess()))
                                    .replace("YYYY", CawGlobal.getMess(CawGlobal.getModule(chkTable.getValueStr(rec, FLOW_TAR_MODULE)).getMess()));
                            msg = CheckMsgLib.createMsg(CoreError.BSFLOW_DELETE, message);
                            msg.setInfo_desc(message);
                            return msg;
                        }
                    }
                }
            } else if (v_bsflow != null && v_bsflow.size() == 0 && bsflow.size() != 0) {
                SqlTable chkResult = MacCheckerUtil.getQueryEJB().check_fk_data(id, "flowtype", "flowTypeId");
                if (chkResult != null && chkResult.size() > 0 && chkResult.getValueNum(1, "ctn") > 0) {
                    msg = new CheckMsg();
                    msg.setPass(false);
                    msg.setId(CoreError.BSFLOW_USED.getErrorId());
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.bsFlowModifyError"));

                    return msg;
                }
            }
        }

        // An empty, non-null bsflow table is refused with BSFLOW_DUP_EMPTY when another flow type
        // of the same beId with a positive id also has no bsflow rows.
        if (bsflow != null && bsflow.size() == 0) {
            SqlTable flowType = CawDs.getSqlResult(
                    "select count(1) as cnt from flowtype a where a.id != " + id
                    + " and a.id > 0 and a.beId = " + param.getSqlEntity().getMainData().getLong(1, "beId")
                    + " and not exists(select 1 from bsflow b where a.id = b.hId);"
                    );

            if (flowType != null && flowType.size() > 0 && flowType.getValueNum(1, "cnt") > 0) {
                msg = new CheckMsg();
                msg.setPass(false);
                msg.setId(CoreError.BSFLOW_DUP_EMPTY.getErrorId());
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.bsFlowDupEmptyError"));

                return msg;
            }
        }

        // Every failing path returned earlier, so msg is still null here and the save passes.
        return msg;
    }

    /**
     * Stores the cache entry before raising the cluster event, and never blocks the save.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg updatCacheAfterSave(SeSaveParam param) {
        Long id = param.getSqlEntity().getMainData().getLong(1, "id");
        CawCache.putObject("erp_bsFlowSetting", id, param.getSqlEntity().getData("bsflow"));
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREBSFLOWSETTING, ConvertLib.toString(id));

        return null;
    }

    /**
     * Returns true when target footer lines reference source headers through this link's source
     * types. The target header must be on flow type id. The source header must be on flowTypeId
     * when chkOtherFlowType is set, otherwise on id. If a module is missing, has no main table, or
     * the target lacks mainFooter, the method returns false without querying.
     */
    private boolean chkFlowUsed(Long id, boolean chkOtherFlowType, Long flowTypeId, String srcModuleName,
                                String tarModuleName, List<String> moduleList) {
        boolean flag = false;

        Module tarModule = CawGlobal.getModule(tarModuleName);
        Module srcModule = CawGlobal.getModule(srcModuleName);

        if (tarModule != null && srcModule != null
            && !StringLib.isEmpty(srcModule.getMainTable())
            && !StringLib.isEmpty(tarModule.getMainTable())
            && tarModule.getParam().containsKey("mainFooter")
            && !StringLib.isEmpty(tarModule.getParam().get("mainFooter"))) {
            String srcMainTable = srcModule.getMainTable();
            String tarMainTable = tarModule.getMainTable();
            String footerTable = tarModule.getParam().get("mainFooter");

            StringBuilder sb = new StringBuilder();
            // check using
            sb.append("select sum(cnt) as cnt ");
            sb.append(" from (");
            sb.append("select count(1) as cnt ");
            sb.append(" from ");
            sb.append(tarMainTable + " a, ");
            sb.append(footerTable + " b, ");
            sb.append(srcMainTable + " c ");
            sb.append(" where a.id = b.hId");
            // target hId(target header flowTypeId = id)
            sb.append(" and a.flowTypeId =" + id);
            // source header flowTypeId: the other flow type when loadOtherFlowType is set, otherwise id
            sb.append(" and c.flowTypeId = " + ((chkOtherFlowType) ? flowTypeId : id));
            sb.append(" and b.sourceId = c.id and b.sourceType in (");
            sb.append(BsFlowCoreUtil.getBsFlowSourceType(tarModuleName, srcModuleName));
            sb.append(" )");

            // Example: for a removed row A→B, A still appears in other rows but B does not. The
            // sum is then linked footer lines plus B headers on this flow type, so 0 and 3 give
            // cnt 3 and the removal is refused.
            if (!moduleList.contains(srcModuleName)) {
                sb.append(" union all ");
                sb.append(" select count(1) as cnt from " + srcMainTable + " where flowTypeId = " + id);
            }
            if (!moduleList.contains(tarModuleName)) {
                sb.append(" union all ");
                sb.append(" select count(1) as cnt from " + tarMainTable + " where flowTypeId = " + id);
            }

            sb.append(" ) a");

            SqlTable myTable = CawDs.getSqlResult(sb.toString());
            if (myTable != null && myTable.size() > 0 && myTable.getValueNum(1, "cnt") > 0) {
                flag = true;
            }
        }

        return flag;
    }
}
