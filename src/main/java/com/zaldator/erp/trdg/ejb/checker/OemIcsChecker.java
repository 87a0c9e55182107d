/*
 * Before save, when OEM ICS is enabled for the document's beId, fills in missing OEM currency and
 * rate on main footer rows and rejects the save if any row still lacks a positive value.
 * checkFieldNecessary is the entry point. It calls defaultOemCur first so that header defaults are
 * in place before the check runs. Main footer rows that have a matching process footer row are
 * never defaulted, so they must carry their own values.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;

public class OemIcsChecker {

    /**
     * Casts to SeSaveParam, so it only works for save parameters. Example: a row with oemCurId 5,
     * oemRate 0 and no process footer match gets both fields replaced by the header's curId and
     * rate, including the nonzero currency.
     */
    private void defaultOemCur(SeCurdParam param){
        Module module = param.getModuleInfo();
        String mainFooterName = module.getParam().get("mainFooter");
        String processFooterName = module.getParam().get("processFooter");

        SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
        SqlTable mainTable = entity.getMainData();
        SqlTable mainFooter = entity.getData(mainFooterName);
        SqlTable processFooter = entity.getData(processFooterName);

        ITableStaticIndex processFooterIndex = new TableStaticIndexAdapter(processFooter ){
            @Override
            public String getIndexKey() {
                return MacUtil.getFooterKey(src, srcRow);
            }
        };
        // Builds the index and must run before seek. Both the index and the lookup use the same
        // footer-key function, so keys compare alike.
        processFooterIndex.action();

        for (int i = 1; i <= mainFooter.size(); ++i) {
            // A seek result of 0 or less means no process footer row shares the key. Only then,
            // and only when either OEM field is zero, is the row defaulted.
            if ( processFooterIndex.seek(MacUtil.getFooterKey(mainFooter, i))<=0  &&
                    (mainFooter.getLong(i, "oemCurId") == 0L || mainFooter.getDouble(i, "oemRate") == 0D)) {
                mainFooter.setValue(i, "oemCurId", mainTable.getValue(1, "curId"));
                mainFooter.setValue(i, "oemRate", mainTable.getValue(1, "rate"));
            }

        }
    }

    /**
     * checkOrder 200 with actionBreaker set. Returns null when the feature is off or every footer
     * row has a positive currency and rate.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
    public CheckMsg checkFieldNecessary(SeCurdParam param) {
        SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
        long beId = entity.getMainData().getLong(1, "beId");
        boolean enableOemIcs = OemIcsUtil.enableOemIcs(beId);
        if (enableOemIcs) {
            defaultOemCur(param);
            if (!(param instanceof SeSaveParam)){
                return null;
            }
            Module module = param.getModuleInfo();
            // Created up front but only returned when a field is missing. Each missing field adds
            // its own locator with the row id and row number, so one row can add two locators.
            CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
            boolean fileMiss = false;

            String mainFooterName = module.getParam().get("mainFooter");
            SqlTable mainFooter = entity.getData(mainFooterName);
            for (int i=1;i<=mainFooter.size();i++){

                // Read as a number, so zero and negative values both count as missing.
                double oemCurId = mainFooter.getValueNum(i,"oemCurId");
                if (oemCurId<=0){
                    fileMiss = true;
                    MsgLocator locator = new MsgLocator(mainFooterName, "oemCurId");
                    locator.setId(mainFooter.getLong(i, "id"));
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
                double oemRate = mainFooter.getValueNum(i,"oemRate");
                if (oemRate<=0){
                    fileMiss = true;
                    MsgLocator locator = new MsgLocator(mainFooterName, "oemRate");
                    locator.setId(mainFooter.getLong(i, "id"));
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }

            }
            if(fileMiss) return msg;
        }
        return null;
    }


}
