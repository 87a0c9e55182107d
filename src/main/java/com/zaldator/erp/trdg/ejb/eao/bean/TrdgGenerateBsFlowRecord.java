/*
 * Hooks that shape a document being copied along a business flow, acting only for modules that
 * belong to ce01_trdg itself. beforeCopyData adds the lot number field. afterCopyData resets the
 * date, groups footer rows by source type, and fills source details for every group before product
 * details for the pro group. applySpecialFunction fills header defaults (staff, customer or
 * vendor, currency, flow type, rate), then resets buy-X-get-Y data, reloads prices and assigns
 * locations and lot numbers on the footer.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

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
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrdgGenerateBsFlowRecord implements GenerateBsFlowRecord {

    public void beforeCopyData(SqlEntity myEntity, JSONObject data) {
        String moduleName = myEntity.getModuleType();
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {
            TrdgGenBsFlowRecoredUtil.appendLotnoField(myEntity);
        }
    }

    public void afterCopyData(SqlEntity myEntity, JSONObject jsonParam) {
        String moduleName = myEntity.getModuleType();
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {
            SqlTable mainTable = myEntity.getMainData();
            // The transaction date is reset before any footer processing.
            TrdgGenBsFlowRecoredUtil.resetTDate(mainTable, moduleName);

            Module module = CawGlobal.getModule(moduleName);

            String mainFooterName = "";
            String remTableName = "";

            // A module without a mainFooter parameter leaves the name empty, and nothing after the
            // date reset happens.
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
                    // remTable stays null unless the entity actually carries sub-data of that
                    // name.
                    if (myEntity.getSubDatas().containsKey(remTableName)) {
                        remTable = myEntity.getData(remTableName);
                    }

                    // footer rows grouped by their source type
                    Map<String, List<Integer>> sourceMap = new HashMap<String, List<Integer>>();

                    // Iterating a SqlTable yields row indexes.
                    for (Integer rowIndexObj : mainFooter) {
                        int rec = rowIndexObj.intValue();

                        String sourceType = mainFooter.getValueStr(rec, "sourceType");
                        // Rows without a source type are skipped and get no sub-footer key. Rows
                        // with one get their key before the module check, so rows from non-trading
                        // sources get a key too.
                        if (StringLib.isEmpty(sourceType)) {
                            continue;
                        }
                        MacUtil.genSubFooterkey(rec, mainFooter);
                        String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);

                        // Only rows whose source module depends on ce01_trdg are grouped.
                        if (!MacUtil.matchAppDependence(sourceModule, "ce01_trdg")) {
                            continue;
                        }

                        // Builds a row list per source type. Rows 1 and 3 from so and row 2 from
                        // pro give so → [1, 3] and pro → [2].
                        List<Integer> recList = ListLib.newList();
                        if (sourceMap.containsKey(sourceType)) {
                            recList = sourceMap.get(sourceType);
                        }
                        recList.add(rec);
                        sourceMap.put(sourceType, recList);
                    }

                    if (sourceMap.size() > 0) {
                        // Two passes make every source group run before the pro rows, whatever
                        // order the HashMap returns keys in.
                        for (String sourceType : sourceMap.keySet()) {
                            if ("pro".equals(sourceType)) {
                                continue;
                            }
                            TrdgGenBsFlowRecoredUtil.fillinSourceInfo(myEntity, remTableName, remTable, mainFooterName,
                                    mainFooter, sourceType, sourceMap.get(sourceType), jsonParam);
                        }

                        for (String sourceType : sourceMap.keySet()) {
                            if ("pro".equals(sourceType)) {
                                TrdgGenBsFlowRecoredUtil.fillProInfo(myEntity, mainFooter, sourceMap.get(sourceType),
                                        jsonParam);
                            }
                        }
                    }
                }
            }
        }
    }

    public void applySpecialFunction(SqlEntity myEntity, JSONObject data) {
        String moduleName = myEntity.getModuleType();
        if (MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {
            SqlTable mainTable = myEntity.getMainData();

            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "staffId", MacUtil.getDefStaffId());

            long beId = mainTable.getLong(1, "beId");
            // Sales editors assign the customer from the whole entity, and purchase editors assign
            // the vendor from the header alone. Other modules get neither.
            if (TradeUtil.isSalesEditor(moduleName, beId)) {
                TrdgGenBsFlowRecoredUtil.assignCus(myEntity);
            } else if (TradeUtil.isPurchaseEditor(moduleName, beId)) {
                TrdgGenBsFlowRecoredUtil.assignVen(mainTable);
            }

            // Currency defaults to the entity's domestic currency; the rate is assigned only after
            // this step.
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "curId", MacUtil.getDomCurId(beId));
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "flowTypeId",
                    TradeUtil.getDefFlowType(beId, moduleName));

            TrdgGenBsFlowRecoredUtil.assignRate(myEntity.getMainData());

            Module module = CawGlobal.getModule(moduleName);
            if (module.getParam().containsKey("mainFooter")) {

                String mainFooterName = module.getParam().get("mainFooter");
                SqlTable mainFooter = myEntity.getData(mainFooterName);

                if (mainFooter != null && mainFooter.size() > 0) {

                    // Buy-X-get-Y data is reset only for modules listed by BuyXGetYUtil, and
                    // before prices are reloaded.
                    if (MacUtil.isIn(moduleName, BuyXGetYUtil.getBgxyTran())) {
                        TrdgGenBsFlowRecoredUtil.resetBuyXGetY(moduleName, mainTable, mainFooter);
                    }

                    if (MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {
                        TrdgGenBsFlowRecoredUtil.reloadProPrice(myEntity, mainTable, mainFooterName, mainFooter, data);
                    }

                    // Note: inventory modules only
                    if (TradeUtil.checkInventoryModule(beId, moduleName)) {
                        // Locations and lot numbers are assigned only when this module counts as
                        // an inventory module for the entity.
                        TrdgGenBsFlowRecoredUtil.assignLoc(mainTable, mainFooter);
                        TrdgGenBsFlowRecoredUtil.assignLotno(myEntity, mainFooter);
                    }
                }
            }
        }
    }
}
