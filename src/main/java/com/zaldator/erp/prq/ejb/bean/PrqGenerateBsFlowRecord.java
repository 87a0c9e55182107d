/*
 * Runs after a transaction is copied into a requisition module, or into a module that depends on
 * one, and fills each footer row's source data. Footer rows are grouped by source type when the
 * source module lies on the other side of that relationship. Each non-pro group then goes through
 * PrqGenBsFlowRecoredUtil, and the pro group, if any, is handled last by the trading utility.
 * applySpecialFunction sets the default staff and flow type on a requisition's main row.
 */
package com.zaldator.erp.prq.ejb.bean;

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

public class PrqGenerateBsFlowRecord implements GenerateBsFlowRecord {
    public void afterCopyData(SqlEntity myEntity, JSONObject jsonParam) {
        String moduleName = myEntity.getModuleType();

       boolean matchModule = false;
        boolean matchSource = false;
        // A requisition module also has its transaction date reset, while a dependent module only
        // sets matchSource; any other module is left untouched.
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_prq")){
            SqlTable mainTable = myEntity.getMainData();
            TrdgGenBsFlowRecoredUtil.resetTDate(mainTable, moduleName);
            matchModule = true;
        }
        else if (MacUtil.matchAppDependence(moduleName, "ce01_prq")) {
            matchSource = true;
        }
        if (matchModule || matchSource) {
            Module module = CawGlobal.getModule(moduleName);

            // Both names default to empty, so a module without these parameters skips the footer
            // work, and remTable stays null when its table is absent.
            String mainFooterName = "";
            String remTableName = "";
            if (module.getParam().containsKey("mainFooter")) {
                mainFooterName = module.getParam().get("mainFooter");
            }
            if (module.getParam().containsKey("remTable")) {
                remTableName = module.getParam().get("remTable");
            }

            if (!StringLib.isEmpty(mainFooterName)) {
                SqlTable mainFooter = myEntity.getData(mainFooterName);
                if (mainFooter != null && mainFooter.size() > 0) {
                    SqlTable remTable = null;
                    if (myEntity.getSubDatas().containsKey(remTableName)) {
                        remTable = myEntity.getData(remTableName);
                    }
                    Map<String, List<Integer>> sourceMap = new HashMap<String, List<Integer>>();
                    for (int rec : mainFooter) {
                        String sourceType = mainFooter.getValueStr(rec, "sourceType");
                        if (StringLib.isEmpty(sourceType)) {
                            continue;
                        }
                        // The sub-footer key is generated for every row that has a source type,
                        // before the module check, so rows that are not grouped still get one.
                        MacUtil.genSubFooterkey(rec, mainFooter);
                        String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);
                        // Only cross pairs are grouped: a dependent module copying from a
                        // requisition source, or a requisition module copying from a dependent
                        // source.
                        if ((matchSource && MacUtil.matchAppModuleItself(sourceModule, "ce01_prq")) || (matchModule && MacUtil.matchAppDependence(sourceModule, "ce01_prq"))) {
                            List<Integer> recList = ListLib.newList();
                            if (sourceMap.containsKey(sourceType)) {
                                recList = sourceMap.get(sourceType);
                            }
                            recList.add(rec);
                            sourceMap.put(sourceType, recList);
                        }
                    }

                    // Non-pro groups are filled first so the pro pass in the second loop runs
                    // after them; the break stops after the single pro key, since map keys are
                    // unique.
                    if (sourceMap.size() > 0) {
                        for (String sourceType : sourceMap.keySet()) {
                            // Pro will using extra function
                            if (!"pro".equals(sourceType)) {
                                PrqGenBsFlowRecoredUtil.fillinSourceInfo(myEntity, remTableName, remTable, mainFooterName, mainFooter, sourceType, sourceMap.get(sourceType), jsonParam);
                            }
                        }

                        for (String sourceType : sourceMap.keySet()) {
                            if ("pro".equals(sourceType)) {
                                TrdgGenBsFlowRecoredUtil.fillProInfo(myEntity, mainFooter, sourceMap.get(sourceType), jsonParam);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only requisition modules get defaults: staff from MacUtil.getDefStaffId, and a flow type
     * looked up for the row's beId and module.
     */
    public void applySpecialFunction(SqlEntity myEntity, JSONObject data) {
        String moduleName = myEntity.getModuleType();
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_prq")) {
            SqlTable mainTable = myEntity.getMainData();
            long beId = mainTable.getLong(1, "beId");
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "staffId", MacUtil.getDefStaffId());
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "flowTypeId", TradeUtil.getDefFlowType(beId, moduleName));
        }
    }
}
