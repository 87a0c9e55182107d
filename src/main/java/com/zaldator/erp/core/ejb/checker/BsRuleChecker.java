/*
 * Runs a module's configured business rules before save, but only for modules matching the ce01_
 * app dependence and not when import_check is set. Prohibiting rules are evaluated first, and a
 * failing one ends the check with that single message. Then every rule is visited in list order,
 * reusing results already computed, and all non-null messages are returned together, or null when
 * there are none. Each evaluation is timed and, if it yields a message, written to the audit
 * trail.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.BsRuleLocal;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Business rule checker
 */
public class BsRuleChecker {

    /**
     * Runs the business rules of the module and collects their messages
     * @param param
     * @return message list
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 999)
    public List<CheckMsg> checkBsRule(SeSaveParam param) {
        /* Get business rules */
        if(MacUtil.matchAppDependence(param.getModule(), "ce01_") && !param.getJsonParam().getBooleanValue("import_check")) {
            BsRuleLocal bsRule = MacCheckerUtil.getBsRuleEJB();
            List<BsRuleItem> rules = bsRule.getBsRules(param.getSqlEntity().getMainData().getLong(1, "beId"), param.getModule());
            // Results are keyed by rule key, so rules sharing a key share one result. rulesMap
            // marks which rules already ran, so a prohibiting rule that returned null is not run
            // again.
            HashMap<String, BsRuleItem> rulesMap = new HashMap<>();
            HashMap<String, CheckMsg> msgsMap = new HashMap<>();
            CheckMsg msg = null;
            // prohibiting rules run first; the first failure stops the save
            for (BsRuleItem item: rules) {
                if(item.isProbitted()) {
                    // Wall-clock milliseconds spent on this one rule evaluation, recorded as the
                    // audit entry's execution time.
                    long startTime = System.currentTimeMillis();
                    msg = bsRule.chkBsRules(param.getModule(), item.getKey(), param.getSqlEntity());
                    long exeTime = System.currentTimeMillis() - startTime;
                    addAuditTrail(param, item, msg, exeTime);
                    rulesMap.put(item.getKey(), item);
                    msgsMap.put(item.getKey(), msg);

                    if (msg != null && !msg.isPass()) {
                        List<CheckMsg> msgList = new ArrayList<>();
                        msgList.add(msg);
                        return msgList;
                    }
                }
            }

            List<CheckMsg> msgList = new ArrayList<>();
            for (BsRuleItem item: rules) {
                if (rulesMap.containsKey(item.getKey())) {
                    msg = msgsMap.get(item.getKey());
                } else {
                    // Rules that are not prohibiting run only here, after every prohibiting rule
                    // has passed.
                    long startTime = System.currentTimeMillis();
                    msg = bsRule.chkBsRules(param.getModule(), item.getKey(), param.getSqlEntity());
                    long exeTime = System.currentTimeMillis() - startTime;
                    addAuditTrail(param, item, msg, exeTime);
                }

                if (msg != null) {
                    msgList.add(msg);
                }
            }

            return msgList.size() > 0 ? msgList : null;
        }

        return null;
    }

    private void addAuditTrail(SeSaveParam param, BsRuleItem item,
                               CheckMsg msg, long exeTime) {
        // A rule that produced no message leaves no audit entry. Otherwise one record is written,
        // with code and beId taken from the first main-data row. It is marked saveSuccess or
        // saveFail according to msg.isPass().
        if(msg == null) {
            return;
        }

        SqlTable mainData = param.getSqlEntity().getMainData();
        String code = ConvertLib.toString(mainData.getString(1, "code"));
        long beId = ConvertLib.toLong(mainData.getLong(1, "beId"));

        AuditTrailData data = new AuditTrailData();
        data.setBeId(beId);
        data.setCode(code);
        data.setDesc(CawGlobal.getMess(item.getMess()));
        data.setExeTime(exeTime);
        data.setMenuCode(param.getMenuCode());
        data.setModuleName(param.getModule());
        data.setOperation("ce01_core.auditTrailBsrule");
        data.setOperationDesc(msg.isPass() ? "saveSuccess" : "saveFail");

        List<AuditTrailData> datas = ListLib.newList();
        datas.add(data);
        AuditTrailLib.addAuditTrail(datas);
    }
}
