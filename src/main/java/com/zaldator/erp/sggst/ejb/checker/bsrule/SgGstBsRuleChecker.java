/*
 * Runs business rule checks on the tax codes of a document, one method for each code list from
 * getRcTaxCodeIds, getCaTaxCodeIds and getOvrrTaxCodeIds. Each method first gates on the rule's
 * condition formula. It then finds the footer and discount tables through the module's mainFooter
 * and mainDisc parameters and decides whether the document uses any code from its list. When it
 * does, every row of those tables must conform, and each failing row becomes a MsgLocator. The
 * status and acceptDiff are then written into the rule params, the return formula is evaluated,
 * and both are returned in a BsRuleChkResult.
 */
package com.zaldator.erp.sggst.ejb.checker.bsrule;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.sggst.share.util.SgGstUtil;

import java.util.List;

public class SgGstBsRuleChecker {


    /**
     * Returns null when the condition formula fails or the module names neither table. Otherwise
     * it always returns a result, with status true when no row uses a listed code at all. Example:
     * with rcTaxes [5, 7] and footer codes 5, 0, 9, row 1 sets isRc and rows 2 and 3 fail, so
     * status is false with two locators.
     */
    public BsRuleChkResult checkRc(BsRuleItem item, List<BsRuleParam> params,
                                     List<BsRuleCond> bsRuleConds, SqlEntity sqlEntity,
                                     double acceptDiff) {

        SqlTable mainData = sqlEntity.getMainData();
        long beId = mainData.getLong(1, "beId");

        // condition check
        if (!BsRuleCheckerUtil.chkCondFormula(item, sqlEntity, 0, null)) {
            return null;
        }

        List<Long> rcTaxes = SgGstUtil.getRcTaxCodeIds();
        Long gstOutputAccId = SgGstUtil.getGstOutputTaxAccId(beId);

        Module module = CawGlobal.getModule(sqlEntity.getModuleType());
        String mainFooterName = module.getParam().get("mainFooter");
        String mainDiscName = module.getParam().get("mainDisc");

        // The rule is skipped only when both names are empty. If just one is set, each table is
        // null-checked below, so a table that comes back null is passed over.
        if (StringLib.isEmpty(mainFooterName) && StringLib.isEmpty(mainDiscName)) {
            return null;
        }
        SqlTable mainFooter = sqlEntity.getData(mainFooterName);
        SqlTable mainDisc = sqlEntity.getData(mainDiscName);

        boolean isRc = false;

        // This first pass only decides whether the rule applies. It stops at the first footer row,
        // or failing that the first discount row, whose taxCodeId is in rcTaxes.
        if (mainFooter != null) {
            for (int i : mainFooter) {
                if (rcTaxes.contains(mainFooter.getLong(i, "taxCodeId"))) {
                    isRc = true;
                    break;
                }
            }
        }
        if (!isRc && mainDisc != null) {
            for (int i : mainDisc) {
                if (rcTaxes.contains(mainDisc.getLong(i, "taxCodeId"))) {
                    isRc = true;
                    break;
                }
            }
        }

        boolean status = true;
        List<MsgLocator> locators = ListLib.newList();

        // Once one listed code is present, every footer row must carry one too: a footer row with
        // code 0 or with a code outside the list fails.
        if (isRc) {
            if (mainFooter != null) {
                for (int i : mainFooter) {
                    if (mainFooter.getLong(i, "taxCodeId") == 0 || !rcTaxes.contains(mainFooter.getLong(i, "taxCodeId"))) {
                        status = false;

                        // Each locator points at the taxCodeId column of the failing row in the
                        // named table and is tagged with the document id from row 1 of the main
                        // table.
                        MsgLocator msgLocator = new MsgLocator(mainFooterName, "taxCodeId");
                        msgLocator.setId(mainData.getLong(1, "id"));
                        msgLocator.setRow(i);
                        locators.add(msgLocator);
                    }
                }
            }
            if (mainDisc != null) {
                for (int i : mainDisc) {
                    // A discount row passes if it posts to the GST output tax account, provided
                    // that account id is non-zero, even when its taxCodeId is 0. It also passes if
                    // it carries a non-zero listed code. Every other row fails.
                    if ((gstOutputAccId != 0 && mainDisc.getLong(i, "accId") == gstOutputAccId)
                            || (mainDisc.getLong(i, "taxCodeId") != 0 && rcTaxes.contains(mainDisc.getLong(i, "taxCodeId")))) {
                        // valid row
                    } else {
                        status = false;

                        MsgLocator msgLocator = new MsgLocator(mainDiscName, "taxCodeId");
                        msgLocator.setId(mainData.getLong(1, "id"));
                        msgLocator.setRow(i);
                        locators.add(msgLocator);
                    }
                }
            }
        }

        // Only params named tolerance and status are overwritten. The return formula is then
        // evaluated on the full list, so it sees this run's status and acceptDiff.
        for (BsRuleParam p : params) {
            if (p.getName().equals("tolerance")) {
                p.setValue(acceptDiff);
            } else if (p.getName().equals("status")) {
                p.setValue(status);
            }
        }
        Object retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), params);

        BsRuleChkResult result = new BsRuleChkResult();
        result.setBeId(beId);
        result.setStatus(status);
        result.setShowTable(null);
        result.setBrowseItems(null);
        // Locators are attached only on failure; a passing result carries none.
        if (!status) {
            result.setLocators(locators);
        }
        result.setRetValue(retValue);

        return result;
    }

    /**
     * Follows the same steps and return rules as checkRc but tests codes from getCaTaxCodeIds. A
     * document that uses any of them must use them on every footer row.
     */
    public BsRuleChkResult checkCa(BsRuleItem item, List<BsRuleParam> params,
                                     List<BsRuleCond> bsRuleConds, SqlEntity sqlEntity,
                                     double acceptDiff) {

        SqlTable mainData = sqlEntity.getMainData();
        long beId = mainData.getLong(1, "beId");

        // condition check
        if (!BsRuleCheckerUtil.chkCondFormula(item, sqlEntity, 0, null)) {
            return null;
        }

        List<Long> caTaxes = SgGstUtil.getCaTaxCodeIds();
        Long gstOutputAccId = SgGstUtil.getGstOutputTaxAccId(beId);

        Module module = CawGlobal.getModule(sqlEntity.getModuleType());
        String mainFooterName = module.getParam().get("mainFooter");
        String mainDiscName = module.getParam().get("mainDisc");

        if (StringLib.isEmpty(mainFooterName) && StringLib.isEmpty(mainDiscName)) {
            return null;
        }
        SqlTable mainFooter = sqlEntity.getData(mainFooterName);
        SqlTable mainDisc = sqlEntity.getData(mainDiscName);

        // Here isRc means that some footer or discount row carries a code from caTaxes. If none
        // does, status stays true and no locators are collected.
        boolean isRc = false;

        if (mainFooter != null) {
            for (int i : mainFooter) {
                if (caTaxes.contains(mainFooter.getLong(i, "taxCodeId"))) {
                    isRc = true;
                    break;
                }
            }
        }
        if (!isRc && mainDisc != null) {
            for (int i : mainDisc) {
                if (caTaxes.contains(mainDisc.getLong(i, "taxCodeId"))) {
                    isRc = true;
                    break;
                }
            }
        }

        boolean status = true;
        List<MsgLocator> locators = ListLib.newList();

        if (isRc) {
            if (mainFooter != null) {
                for (int i : mainFooter) {
                    if (mainFooter.getLong(i, "taxCodeId") == 0 || !caTaxes.contains(mainFooter.getLong(i, "taxCodeId"))) {
                        status = false;

                        MsgLocator msgLocator = new MsgLocator(mainFooterName, "taxCodeId");
                        msgLocator.setId(mainData.getLong(1, "id"));
                        msgLocator.setRow(i);
                        locators.add(msgLocator);
                    }
                }
            }
            if (mainDisc != null) {
                for (int i : mainDisc) {
                    // Discount rows get the same exemption as in checkRc: posting to a non-zero
                    // GST output tax account is enough, whatever the row's taxCodeId.
                    if ((gstOutputAccId != 0 && mainDisc.getLong(i, "accId") == gstOutputAccId)
                            || (mainDisc.getLong(i, "taxCodeId") != 0 && caTaxes.contains(mainDisc.getLong(i, "taxCodeId")))) {
                        // valid row
                    } else {
                        status = false;

                        MsgLocator msgLocator = new MsgLocator(mainDiscName, "taxCodeId");
                        msgLocator.setId(mainData.getLong(1, "id"));
                        msgLocator.setRow(i);
                        locators.add(msgLocator);
                    }
                }
            }
        }

        for (BsRuleParam p : params) {
            if (p.getName().equals("tolerance")) {
                p.setValue(acceptDiff);
            } else if (p.getName().equals("status")) {
                p.setValue(status);
            }
        }
        // retValue comes from the rule's own return formula with status and tolerance filled in,
        // so what it yields depends entirely on that formula.
        Object retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), params);

        BsRuleChkResult result = new BsRuleChkResult();
        result.setBeId(beId);
        result.setStatus(status);
        result.setShowTable(null);
        result.setBrowseItems(null);
        if (!status) {
            result.setLocators(locators);
        }
        result.setRetValue(retValue);

        return result;
    }

    /**
     * Works like checkRc with the list from getOvrrTaxCodeIds, but it never looks up the GST
     * output tax account.
     */
    public BsRuleChkResult checkOvrr(BsRuleItem item, List<BsRuleParam> params,
                                   List<BsRuleCond> bsRuleConds, SqlEntity sqlEntity,
                                   double acceptDiff) {

        SqlTable mainData = sqlEntity.getMainData();
        long beId = mainData.getLong(1, "beId");

        // condition check
        if (!BsRuleCheckerUtil.chkCondFormula(item, sqlEntity, 0, null)) {
            return null;
        }

        List<Long> ovrrTaxes = SgGstUtil.getOvrrTaxCodeIds();

        Module module = CawGlobal.getModule(sqlEntity.getModuleType());
        String mainFooterName = module.getParam().get("mainFooter");
        String mainDiscName = module.getParam().get("mainDisc");

        if (StringLib.isEmpty(mainFooterName) && StringLib.isEmpty(mainDiscName)) {
            return null;
        }
        SqlTable mainFooter = sqlEntity.getData(mainFooterName);
        SqlTable mainDisc = sqlEntity.getData(mainDiscName);

        // isRc is set when any footer or discount row carries a code from ovrrTaxes. Without one,
        // the checks below are skipped and the result passes.
        boolean isRc = false;

        if (mainFooter != null) {
            for (int i : mainFooter) {
                if (ovrrTaxes.contains(mainFooter.getLong(i, "taxCodeId"))) {
                    isRc = true;
                    break;
                }
            }
        }
        if (!isRc && mainDisc != null) {
            for (int i : mainDisc) {
                if (ovrrTaxes.contains(mainDisc.getLong(i, "taxCodeId"))) {
                    isRc = true;
                    break;
                }
            }
        }

        boolean status = true;
        List<MsgLocator> locators = ListLib.newList();

        if (isRc) {
            if (mainFooter != null) {
                for (int i : mainFooter) {
                    if (mainFooter.getLong(i, "taxCodeId") == 0 || !ovrrTaxes.contains(mainFooter.getLong(i, "taxCodeId"))) {
                        status = false;

                        MsgLocator msgLocator = new MsgLocator(mainFooterName, "taxCodeId");
                        msgLocator.setId(mainData.getLong(1, "id"));
                        msgLocator.setRow(i);
                        locators.add(msgLocator);
                    }
                }
            }
            if (mainDisc != null) {
                for (int i : mainDisc) {
                    // Unlike the other two checks, a discount row has no account exemption. It
                    // fails on code 0 or on any code outside ovrrTaxes, exactly as footer rows do.
                    // Example: with ovrrTaxes [4] and discount rows coded 4 and 0, the second row
                    // fails.
                    if (mainDisc.getLong(i, "taxCodeId") == 0 || !ovrrTaxes.contains(mainDisc.getLong(i, "taxCodeId"))) {
                        status = false;

                        MsgLocator msgLocator = new MsgLocator(mainDiscName, "taxCodeId");
                        msgLocator.setId(mainData.getLong(1, "id"));
                        msgLocator.setRow(i);
                        locators.add(msgLocator);
                    }
                }
            }
        }

        for (BsRuleParam p : params) {
            if (p.getName().equals("tolerance")) {
                p.setValue(acceptDiff);
            } else if (p.getName().equals("status")) {
                p.setValue(status);
            }
        }
        Object retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), params);

        BsRuleChkResult result = new BsRuleChkResult();
        result.setBeId(beId);
        result.setStatus(status);
        result.setShowTable(null);
        result.setBrowseItems(null);
        // As in the other checks, locators reach the result only when some row failed.
        if (!status) {
            result.setLocators(locators);
        }
        result.setRetValue(retValue);

        return result;
    }

}
