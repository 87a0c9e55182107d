/*
 * Hooks VAT handling into trade business-flow generation for modules of the trade app, only when
 * the module passes VatTrdgUtil.isFilterModule and VAT is enabled for the entity. afterCopyData
 * writes a default header rate and fills rows whose source module passes the same filter from
 * their source documents, one call per source type. applySpecialFunction fills the remaining
 * sourced rows from product or vendor settings and recalculates the header totals. Both find the
 * footer table through the module's mainFooter parameter, and both skip rows without a source
 * type.
 */
package com.zaldator.erp.ztrdgvat.ejb.bsflow;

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
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:  Link the trade generate bsform with vat information.
 */

public class TrdgVatGenerateBsFlowRecord implements GenerateBsFlowRecord {

    @SuppressWarnings("unchecked")
    @Override
    public void afterCopyData(SqlEntity myEntity, JSONObject jsonParam) {
        String moduleName = myEntity.getModuleType();
        // Modules outside the trade app are left untouched.
        if (!MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {
            return;
        }
        SqlTable mainTable = myEntity.getMainData();
        long beId = mainTable.getLong(1, "beId");

        if (VatTrdgUtil.isFilterModule(moduleName) && VatUtil.isVatEnabled(beId)) { // trade related form
            // The vendor's default rate wins over the entity default when one is found, and it is
            // written into header row 1.
            double defVatPer = TrdgVatGenBsFlowRecoredUtil.getDefVatPer(beId, moduleName, mainTable);
            TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "vatPer", defVatPer);

            Module module = CawGlobal.getModule(moduleName);
            // A module without a mainFooter parameter keeps the empty name, so its footer is not
            // processed.
            String mainFooterName = "";
            if (module.getParam().containsKey("mainFooter")) {
                mainFooterName = module.getParam().get("mainFooter");
            }

            if (!StringLib.isEmpty(mainFooterName)) {
                SqlTable mainFooter = myEntity.getData(mainFooterName);

                if (mainFooter != null && mainFooter.size() > 0) {
                    Map<String, List<Integer>> sourceMap = new HashMap<>();
                    for (Object row : mainFooter) {
                        // Iterating the footer yields row numbers, which are then used as indexes.
                        int rec = (Integer) row;
                        String sourceType = mainFooter.getValueStr(rec, "sourceType");
                        if (StringLib.isEmpty(sourceType)) { // manual entry
                            continue;
                        }
                        String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);
                        if (VatTrdgUtil.isFilterModule(sourceModule)) {
                            List<Integer> recList = ListLib.newList();
                            // Groups rows by source type so that each type costs one EJB call.
                            // Example: rows 1 and 3 from one source type and row 2 from another
                            // give two calls.
                            if (sourceMap.containsKey(sourceType)) {
                                recList = sourceMap.get(sourceType);
                            }
                            recList.add(rec);
                            sourceMap.put(sourceType, recList);
                        }
                    }

                    if (sourceMap.size() > 0) {
                        for (String sourceType : sourceMap.keySet()) {
                            TrdgVatGenBsFlowRecoredUtil.fillinSourceVatInfo(beId, myEntity, mainFooterName, mainFooter,
                                    sourceType, sourceMap.get(sourceType), jsonParam);
                        }

                    }
                }
            }
        }

    }


    @SuppressWarnings("unchecked")
    @Override
    public void applySpecialFunction(SqlEntity myEntity, JSONObject jsonParam) {
        String moduleName = myEntity.getModuleType();
        if (!MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {
            return;
        }
        SqlTable mainTable = myEntity.getMainData();
        long beId = mainTable.getLong(1, "beId");
        if (VatTrdgUtil.isFilterModule(moduleName) && VatUtil.isVatEnabled(beId))  {
            // Reads the header rate that afterCopyData set.
            double defVatPer = mainTable.getValueNum(1, "vatPer");
            Module module = CawGlobal.getModule(moduleName);

            if (module.getParam().containsKey("mainFooter")) {
                String mainFooterName = module.getParam().get("mainFooter");
                SqlTable mainFooter = myEntity.getData(mainFooterName);

                if (mainFooter != null && mainFooter.size() > 0) {

                    List<Integer> proList = ListLib.newList();

                    for (Object row : mainFooter) {
                        int rec = (Integer) row;
                        String sourceType = mainFooter.getValueStr(rec, "sourceType");
                        if (StringLib.isEmpty(sourceType)) {
                            continue;
                        }
                        String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);
                        // Selects the opposite rows from afterCopyData: sourced rows whose source
                        // module fails the filter.
                        if (!VatTrdgUtil.isFilterModule(sourceModule)) { // filter not done
                            proList.add(rec);
                        }
                    }

                    if (proList.size() > 0) {
                        // use the product or vendor vat information
                        TrdgVatGenBsFlowRecoredUtil.fillProVatInfo(beId, VatUtil.getVatModuleType(moduleName), myEntity,
                                mainFooterName, mainFooter, proList, jsonParam);
                    }
                    // Runs even when no row needed filling, so the header totals also reflect the
                    // amounts set in afterCopyData.
                    TrdgVatGenBsFlowRecoredUtil.updateVatCalFields(beId, mainFooter, mainTable);
                }
            }
        }



    }
}
