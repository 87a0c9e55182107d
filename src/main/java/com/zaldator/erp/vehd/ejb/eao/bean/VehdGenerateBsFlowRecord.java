/*
 * Hooks modules of the ce01_vehd app into business-flow copying, and does nothing for other
 * modules. After data is copied, afterCopyData groups the main footer rows by source type and
 * fills each group. Product rows go through fillProInfo, and other sources go through
 * VehdGenBsFlowRecoredUtil.fillinSourceInfo. applySpecialFunction sets a default staff and flow
 * type on the main row.
 */
package com.zaldator.erp.vehd.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.GenerateBsFlowRecord;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehdGenerateBsFlowRecord implements GenerateBsFlowRecord {

    @Override
    public void afterCopyData(SqlEntity myEntity, JSONObject jsonParam) {
        String moduleName = myEntity.getModuleType();
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_vehd")) {
            SqlTable mainTable = myEntity.getMainData();

            // The transaction date is reset before any footer is handled.
            TrdgGenBsFlowRecoredUtil.resetTDate(mainTable, moduleName);
            Module module = CawGlobal.getModule(moduleName);
            String mainFooterName = "";
            String remTableName = "";

            // The footer and remark table names come from module parameters. Without a mainFooter
            // parameter, nothing more is done.
            if (module.getParam().containsKey("mainFooter")) {
                mainFooterName = module.getParam().get("mainFooter");
            }
            if (module.getParam().containsKey("remTable")) {
                remTableName = module.getParam().get("remTable");
            }

            if (!StringLib.isEmpty(mainFooterName)) {
                SqlTable mainFooter = myEntity.getData(mainFooterName);
                // An empty footer leaves nothing to fill.
                if (mainFooter == null || mainFooter.size() <= 0) {
                    return;
                }

                SqlTable remTable = null;
                if (myEntity.getSubDatas().containsKey(remTableName)) {
                    remTable = myEntity.getData(remTableName);
                }

                Map<String, List<Integer>> sourceMap = new HashMap<String, List<Integer>>();
                // Iterating a SqlTable yields row numbers. Rows without a sourceType are skipped,
                // and each remaining row gets a sub-footer key before grouping.
                for (int rec : mainFooter) {
                    String sourceType = mainFooter.getValueStr(rec, "sourceType");
                    if (StringLib.isEmpty(sourceType)) {
                        continue;
                    }
                    MacUtil.genSubFooterkey(rec, mainFooter);

                    String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);
                    // Only rows whose source module passes matchAppDependence for ce01_vehd are
                    // grouped. For example, rows 1 and 3 of type dn and row 2 of type pro give dn
                    // → [1, 3] and pro → [2].
                    if (MacUtil.matchAppDependence(sourceModule, "ce01_vehd")) {
                        List<Integer> recList = ListLib.newList();
                        if (sourceMap.containsKey(sourceType)) {
                            recList = sourceMap.get(sourceType);
                        }

                        recList.add(rec);
                        sourceMap.put(sourceType, recList);
                    }
                }

                if (sourceMap.size() > 0) {
                    // The groups live in a HashMap, so the order in which source types are handled
                    // is not fixed.
                    for (String sourceType : sourceMap.keySet()) {
                        List<Integer> recList = sourceMap.get(sourceType);
                        if ("pro".equals(sourceType)) {
                            // Product rows are handled by the shared trade helper, with saleUnit
                            // passed as its field argument, instead of the vds footer lookup.
                            TrdgGenBsFlowRecoredUtil.fillProInfo(myEntity, mainFooter, recList, "saleUnit", jsonParam);
                        } else {
                            VehdGenBsFlowRecoredUtil.fillinSourceInfo(myEntity, remTableName, remTable, mainFooterName, mainFooter, sourceType, recList, jsonParam);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void applySpecialFunction(SqlEntity myEntity, JSONObject data) {
        String moduleName = myEntity.getModuleType();
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_vehd")) {
            SqlTable mainTable = myEntity.getMainData();
            // Default staff and flow type are written into row 1 of the main table. The flow type
            // is looked up for this business entity and module.
            long beId = mainTable.getLong(1, "beId");
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "staffId", MacUtil.getDefStaffId());
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "flowTypeId", TradeUtil.getDefFlowType(beId, moduleName));
        }
    }
}
