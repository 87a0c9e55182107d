/*
 * Reads business-rule settings per business entity from CawCache, filters them, and delegates rule
 * checks to the business-rule EJB. A cached entry for a beId is a list whose element 0 holds rule
 * lines and element 1 holds condition lines. When a beId has no entry, the beId 0 entry supplies
 * an empty table built from its shape. The filtering overloads copy matching rows into such an
 * empty table through TableAppendAuto, whose condition() decides row by row. triggerBsRuleCheckMsg
 * evaluates prohibiting rules before the others.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.interfaces.local.BsRuleLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BsRuleUtil {

    /**
     * Falls back to defProbitted when the EJB cannot be obtained.
     */
    public static boolean checkProbitted(boolean defProbitted, long beId, String roleList, String userList) {
        BsRuleLocal ejb = MacEJBLib.getBsRuleEJB();
        if (ejb != null) {
            return ejb.checkProbitted(defProbitted, beId, roleList, userList);
        }
        return defProbitted;
    }

    public static List<SqlTable> getBsRuleSetting(long beId) {
        return (List<SqlTable>) CawCache.getObject("erp_bsRuleSetting", beId);
    }

    /**
     * An entity without its own setting gets an empty table shaped like the beId 0 rules, so
     * callers see no rules rather than another entity's. Null only when neither entry exists.
     */
    public static SqlTable getBsRulet(long beId) {
        List<SqlTable> bsruleSetting = getBsRuleSetting(beId);
        if (bsruleSetting != null) {
            return bsruleSetting.get(0);
        }
        bsruleSetting = getBsRuleSetting(0);
        if (bsruleSetting != null) {
            return bsruleSetting.get(0).genEmptyTable();
        }
        return null;
    }

    /**
     * Same fallback as getBsRulet(long), but for element 1, the condition lines.
     */
    public static SqlTable getBsRulecond(long beId) {
        List<SqlTable> bsruleSetting = getBsRuleSetting(beId);
        if (bsruleSetting != null) {
            return bsruleSetting.get(1);
        }
        bsruleSetting = getBsRuleSetting(0);
        if (bsruleSetting != null) {
            return bsruleSetting.get(1).genEmptyTable();
        }
        return null;
    }

    public static SqlTable getBsRulet(long beId, final String module) {
        return getBsRulet(beId, module, "");
    }

    public static SqlTable getBsRulet(long beId, final String module, final String rule) {
        return getBsRulet(beId, module, rule, "");
    }

    /**
     * Keeps rows flagged required or probitted whose module is the given one or "core". An empty
     * rule or confNo means "any". For example, module "so" with rule "" returns every required or
     * prohibited rule of "so" and "core".
     */
    public static SqlTable getBsRulet(long beId, final String module, final String rule, final String confNo) {
        final SqlTable bsrulet = getBsRulet(beId);
        if (bsrulet == null) {
            return null;
        }

        final SqlTable v_bsrulet = bsrulet.genEmptyTable();
        ITableAppend bsruletAppend = new TableAppendAuto(v_bsrulet, bsrulet) {
            @Override
            public boolean condition() {
                return (bsrulet.getBoolean(incRow, "required") || bsrulet.getBoolean(incRow, "probitted"))
                        && MacUtil.isIn(bsrulet.getString(incRow, "module"), module, "core")
                        && (StringLib.isEmpty(rule) || bsrulet.getString(incRow, "bsRule").equals(rule))
                        && (StringLib.isEmpty(confNo) || bsrulet.getValueStr(incRow, "confNo").equals(confNo));
            }
        };

        bsruletAppend.action();

        return v_bsrulet;
    }

    /**
     * Keeps only condition rows whose footerKey matches exactly; null when no setting exists for
     * the entity or for beId 0.
     */
    public static SqlTable getBsRulecond(long beId, final String footerKey) {
        final SqlTable bsrulecond = getBsRulecond(beId);
        if (bsrulecond == null) {
            return null;
        }

        final SqlTable v_bsrulecond = bsrulecond.genEmptyTable();
        ITableAppend bsrulecondAppend = new TableAppendAuto(v_bsrulecond, bsrulecond) {
            @Override
            public boolean condition() {
                return bsrulecond.getString(srcRow, "footerKey").equals(footerKey);
            }
        };

        bsrulecondAppend.action();

        return v_bsrulecond;
    }

    public static List<CheckMsg> triggerBsRuleCheckMsg(long beId, String moduleName, SqlEntity myEntity) {
        BsRuleLocal bsRule = MacEJBLib.getBsRuleEJB();
        List<BsRuleItem> rules = bsRule.getBsRules(beId, moduleName);
        HashMap<String, BsRuleItem> rulesMap = new HashMap<>();
        HashMap<String, CheckMsg> msgsMap = new HashMap<>();
        List<CheckMsg> msgList = new ArrayList<>();
        // prohibiting rules are checked first; any failure is returned on its own
        for (BsRuleItem item : rules) {
            // Results of the prohibiting checks are remembered by rule key so the second pass does
            // not run them again.
            if (item.isProbitted()) {
                CheckMsg msg = bsRule.chkBsRules(moduleName, item.getKey(), myEntity);
                rulesMap.put(item.getKey(), item);
                msgsMap.put(item.getKey(), msg);
                if (msg != null && !msg.isPass()) {
                    msgList.add(msg);
                }
            }
        }
        // Only failing prohibiting messages are returned here; non-prohibiting rules are not
        // checked at all in that case.
        if (!msgList.isEmpty()) {
            return msgList;
        }

        // Second pass walks all rules in their original order, reusing stored results for
        // prohibiting ones and checking the rest now; null messages are dropped.
        for (BsRuleItem item : rules) {
            CheckMsg msg = null;
            if (rulesMap.containsKey(item.getKey())) {
                msg = msgsMap.get(item.getKey());
            } else {
                msg = bsRule.chkBsRules(moduleName, item.getKey(), myEntity);
            }
            if (msg != null) {
                msgList.add(msg);
            }
        }
        return msgList;    }

}
