/*
 * Adjusts flow source rows before they are copied to another BE. When bsFLowType is BE-separate,
 * each positive flowTypeId is remapped from the source BE's flow type to an approved target-BE
 * flow type with the same code that fits the row's module, or is set to 0 when none fits. Then the
 * vehDelivery and autoAsb flags are switched off on each row that the target BE or the row itself
 * cannot support. The method always returns null.
 */
package com.zaldator.erp.trdg.bean.copySettingHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

import java.util.List;

/**
 * BsFlowSource 相关字段处理
 */
public class BsFlowSourceCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
        SqlTable bsFlowSource = entity.getData("bsflowsource");
        if (MacUtil.isBESeparate("bsFLowType")) {
            // Collects only positive ids, so one source lookup covers all rows; rows holding 0 are
            // never remapped.
            List<Long> flowTypeIds = ListLib.newList();
            for (int i = 1; i <= bsFlowSource.size(); i++) {
                long flowTypeId = bsFlowSource.getLong(i, "flowTypeId");
                if (flowTypeId > 0) {
                    flowTypeIds.add(flowTypeId);
                }
            }
            if (flowTypeIds.size() > 0) {
                // The ids are looked up in the source BE, because they still point at that BE's
                // flow types.
                SqlTable flowType = ErpQueryUtil.searchData(fromBeId, "bsFLowType", flowTypeIds,false);
                if (flowType != null && flowType.size() > 0) {
                    // Indexes by id so each row can find its flow type with seek, which returns a
                    // row number above 0 on a hit.
                    TableStaticIndexAdapter flowTypeIndex = MacUtil.getStaticIndex(flowType, new String[] {"id"});
                    for (int i = 1; i <= bsFlowSource.size(); i++) {
                        String bsFlowModule = bsFlowSource.getValueStr(i, "module");
                        long flowTypeId = bsFlowSource.getLong(i, "flowTypeId");
                        if (flowTypeId > 0) {
                            int rec = flowTypeIndex.seek(flowTypeId + "");
                            if (rec > 0) {
                                String code = flowType.getValueStr(rec,"code");
                                List<FormatCond> appendConds = ListLib.newList();
                                appendConds.add(MacUtil.simpleCond("code", "=", code));
                                // escape quotes before embedding the module name in the SQL condition
                                String escapedModule = String.valueOf(bsFlowModule).replace("'", "''");
                                // A target flow type fits if some bsflow row under it has this
                                // module as its target or source module, or if it has no bsflow
                                // rows at all.
                                String condStr = " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (bsflow.tarModuleName = '" + escapedModule
                                        + "'  or bsflow.srcModuleName = '" + escapedModule + "')) "
                                        + "or not exists(select 1 from bsflow where bsflow.hId = #bsFLowType#.id))  ";
                                appendConds.add(MacUtil.simpleCond(condStr));
                                SqlTable result = ErpQueryUtil.searchWsData(toBeId, "approvedBsFLowType", null, appendConds, false);
                                if (result != null && result.size() > 0) {
                                    // When several target types fit, the first result row is used.
                                    bsFlowSource.setValue(i, "flowTypeId", result.getValue(1, "id"));
                                } else {
                                    bsFlowSource.setValue(i, "flowTypeId", 0);
                                }
                            } else {
                                // A source id missing from the lookup result cannot be mapped, so
                                // the link is set to 0 rather than left pointing into the source
                                // BE.
                                bsFlowSource.setValue(i, "flowTypeId", 0);
                            }
                        }
                    }
                }
            }
        }
        // Each flag is guarded by isFieldExist, so tables without that column are left unchanged.
        for (int i = 1; i <= bsFlowSource.size(); i++) {
            String bsFlowModule = bsFlowSource.getValueStr(i, "module");
            if (bsFlowSource.isFieldExist("vehDelivery") && bsFlowSource.getBoolean(i, "vehDelivery")) {
                // vehDelivery stays on only if the target BE enables the vehDelivery plugin
                // setting, the row is inventory, and its module is a vds trade.
                if (!MacUtil.isBePluginSettingEnabled(toBeId, "vehDelivery") || !bsFlowSource.getBoolean(i, "isInventory") || !isVdsTrade(bsFlowModule)) {
                    bsFlowSource.setValue(i, "vehDelivery", false);
                }
            }
            if (bsFlowSource.isFieldExist("autoAsb") && bsFlowSource.getBoolean(i, "autoAsb")) {
                if (!MacUtil.isBePluginSettingEnabled(toBeId, "usePapd") || !bsFlowSource.getBoolean(i, "isInventory")) {
                    bsFlowSource.setValue(i, "autoAsb", false);
                }
            }
        }
        return null;
    }

    /**
     * Returns true when BsFlowUtil returns a flow item for the "vds" key and this source type.
     */
    public boolean isVdsTrade(String sourceType) {
        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem("vds", sourceType);
        if (bsflow != null) {
            return true;
        }
        return false;
    }
}
