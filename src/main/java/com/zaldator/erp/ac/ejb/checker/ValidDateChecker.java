/*
 * Stops a save when a record's dates fall outside an enabled accounting period for its business
 * entity. Modules that are not registered, do not use business entities, or are not accounting
 * modules for that entity pass at once. The main tDate is checked first, then each cheque date in
 * the recregdbt or payregdbt detail rows for recReg and payReg. The first failure returns one
 * FAILED_SAVE message and later dates are not checked.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validate : period, trading case
 */
public class ValidDateChecker {

    @EntityCheck( type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 200 )
    public List<CheckMsg> checkDate(SeSaveParam param){
        List<CheckMsg> msgs = ListLib.newList();

        param.getMenuCode();
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);

        // A module that is not registered or not using business entities has no period to check,
        // so the empty list passes the save.
        if (module == null || !module.isUseBe()) return msgs;

        SqlEntity entity = param.getSqlEntity();
        Long beId = entity.getMainData().getLong(1, "beId");
        if(!FinanceUtil.checkAccountingModule(beId, moduleName)){
            return msgs;
        }

        SqlTable mainData;
        SqlTable mainAccPrd;

        CheckMsg invalidAccPrd;

        mainData = entity.getMainData();
        // The main-date check is skipped when the main table has no tDate field; otherwise its
        // value is cast directly to Date.
        if(mainData.isFieldExist("tDate")) {
            Date tDate = (Date) mainData.getObject(1, "tDate");
            mainAccPrd = MacUtil.getAccprdTable(beId, tDate);

            // The main period check is left out only when the module parameter
            // notGenVoucherNoNeedChkPrd converts to true.
            boolean needChkPrd = !ConvertLib.toBoolean(module.getParam().get("notGenVoucherNoNeedChkPrd"));

            //Check main voucher's period
            if(needChkPrd && !FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)){
                String errorMsg = FinanceUtil.getAccPrdMissingError(
                        FinanceUtil.notExistsPeriod(beId, mainAccPrd));

                Map<String, Object> params = new HashMap<>();
                params.put("beId", mainData.getLong(1, "beId"));
                params.put("postingModuleName", moduleName);
                // The %module% placeholder becomes a link that opens the account period screen
                // with beId and module name. Double quotes in the JSON become single quotes, so
                // "beId":5 becomes 'beId':5 and does not end the double-quoted onclick attribute.
                errorMsg = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod',"
                    + JSONObject.toJSONString(params).replace("\"", "'") + ")\">" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "</a>");

                invalidAccPrd = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                invalidAccPrd.setInfo_desc(errorMsg);
                // The HTML flag is set because this message carries an anchor tag; the detail-row
                // messages below use plain bracketed text and do not set it.
                invalidAccPrd.setHtmlMessage(true);
                msgs.add(invalidAccPrd);
                return msgs;
            }
        }

        if("recReg".equals(moduleName)) {
            //Check trading case period
            SqlTable recregdbt = entity.getData("recregdbt");
            // Detail rows are indexed from 1 through size, and the first cheque date without an
            // enabled period ends the check.
            for (int i = 1; i <= recregdbt.size(); i ++ ){
                Date tDate = (Date) recregdbt.getValue(i, "chequeDate");
                mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
                if(!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)){
                    String errorMsg = FinanceUtil.getAccPrdMissingError(
                            FinanceUtil.notExistsPeriod(beId, mainAccPrd));
                    errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
                    invalidAccPrd = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                    invalidAccPrd.setInfo_desc(errorMsg);
                    msgs.add(invalidAccPrd);
                    return msgs;
                }
            }
        }

        if("payReg".equals(moduleName)) {
            //Check trading case period
            SqlTable payregdbt = entity.getData("payregdbt");
            // Same per-row cheque date rule as for recReg, applied to the payregdbt table.
            for (int i = 1; i <= payregdbt.size(); i ++ ){
                Date tDate = (Date) payregdbt.getValue(i, "chequeDate");
                mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
                if(!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)){
                    String errorMsg = FinanceUtil.getAccPrdMissingError(
                            FinanceUtil.notExistsPeriod(beId, mainAccPrd));
                    errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
                    invalidAccPrd = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                    invalidAccPrd.setInfo_desc(errorMsg);
                    msgs.add(invalidAccPrd);
                    return msgs;
                }
            }
        }

        // Reaching the end with an empty list means every checked date lies in an enabled period.
        return msgs;
    }

}
