/*
 * Checks and fills in an AP transaction entity before it is saved. Each public method carries an
 * EntityCheck annotation for the SAVE/BEFORE stage and gets the same SeSaveParam. The methods read
 * header row 1 of the main table and the aptrant and aptrandepo child tables. Some of them change
 * the data in place: they drop zero deposit rows, write totals and net amounts onto the header,
 * and clear hpSetting. The others return CheckMsg errors, null, or a list that may be empty. The
 * class keeps no state, and the checkOrder values run from 10 to 60 while removeEmptyAmount sets
 * none.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.AcError;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;

public class ApTranChecker {

    /**
     * Walks the deposit rows from the last index down to 1, so deleting row i never shifts the
     * rows still to be visited. Any row whose depoAmt is exactly zero is removed, and nothing is
     * ever reported, so the returned list stays empty.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();
        SqlTable aptrandepo = entity.getData("aptrandepo");
        for (int i = aptrandepo.size(); i >= 1; i--) {
            if (aptrandepo.getDouble(i, "depoAmt") == 0D) {
                aptrandepo.deleteRow(i);
            }
        }
        return msgs;
    }

    /* Calculate Net AP Amount */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public CheckMsg calNetApAmt(SeSaveParam param) {
        // Recomputes the header totals from the child rows and writes them back on row 1. The
        // method only changes data and always returns null, so it never blocks the save.
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable aptrant = entity.getData("aptrant");
        SqlTable aptrandepo = entity.getData("aptrandepo");

        // Each running sum below is rounded to this beId's amount decimals after every addition,
        // not only at the end.
        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
        double rate = mainData.getDouble(1, "rate");

        double ttlCharge = 0;
        double ttlDiscount = 0;
        double ttlDomCharge = 0;
        double ttlDomDiscount = 0;
        for (int i = 1; i <= aptrant.size(); i++) {
            // Lines with accId 0 are left out. A line counts as a discount only when c_d is
            // exactly "discount"; any other value counts as a charge.
            if (aptrant.getLong(i, "accId") != 0) {
                if ("discount".equals(aptrant.getString(i,"c_d"))) {
                    ttlDiscount = MathLib.round(ttlDiscount + aptrant.getDouble(i, "amt"), amtDecimal);
                    ttlDomDiscount = MathLib.round(ttlDomDiscount + aptrant.getDouble(i, "domAmt"), amtDecimal);
                } else {
                    ttlCharge = MathLib.round(ttlCharge + aptrant.getDouble(i, "amt"), amtDecimal);
                    ttlDomCharge = MathLib.round(ttlDomCharge + aptrant.getDouble(i, "domAmt"), amtDecimal);
                }
            }
        }

        double ttlDepoAmt = 0;
        double ttlDomDepoAmt = 0;
        for (int i = 1; i <= aptrandepo.size(); i++) {
            // Only deposits with a nonzero sTranId count. A deposit in the header currency adds
            // its depoAmt; otherwise its curDomDepoAmt is divided by the header rate, e.g. 156 at
            // rate 7.8 adds 20. The domestic total always takes curDomDepoAmt.
            if (aptrandepo.getLong(i, "sTranId") != 0) {
                if (aptrandepo.getLong(i, "curId") == mainData.getLong(1, "curId")) {
                    ttlDepoAmt = MathLib.round(ttlDepoAmt + aptrandepo.getDouble(i, "depoAmt"), amtDecimal);
                } else {
                    ttlDepoAmt = MathLib.round(ttlDepoAmt + aptrandepo.getDouble(i, "curDomDepoAmt") / rate, amtDecimal);
                }
                ttlDomDepoAmt = MathLib.round(ttlDomDepoAmt + aptrandepo.getDouble(i, "curDomDepoAmt"), amtDecimal);
            }
        }

        mainData.setValue(1, "ttlDisc", ttlDiscount);
        mainData.setValue(1, "ttlCharge", ttlCharge);
        mainData.setValue(1, "depoAmt", ttlDepoAmt);
        mainData.setValue(1, "domDepoAmt", ttlDomDepoAmt);

        // Example with 2 decimals and rate 7.8: charge 100 (dom 780), discount 10 (dom 78) and
        // deposit 20 (dom 156) give amt 70, ttlDomAmt 546 and ttlAmtInDom 546, so domAmtDiff is 0.
        // A charge line with domAmt 781 would give ttlDomAmt 547 and domAmtDiff -1.
        double amt = MathLib.round(
                ttlCharge
                        - ttlDiscount
                        - ttlDepoAmt,
                amtDecimal);
        double ttlDomAmt = MathLib.round(
                ttlDomCharge
                        - ttlDomDiscount
                        - ttlDomDepoAmt,
                amtDecimal);
        double ttlAmtInDom = MathLib.round(
                (ttlCharge
                        - ttlDiscount - ttlDepoAmt) * rate,
                amtDecimal);
        double domAmtDiff = MathLib.round(ttlAmtInDom - ttlDomAmt, amtDecimal);

        // The header domAmt is the net foreign amount converted at the rate, not the sum of line
        // domestic amounts; domAmtDiff keeps the gap between the two.
        mainData.setValue(1, "amt", amt);
        mainData.setValue(1, "domAmt", ttlAmtInDom);
        mainData.setValue(1, "domAmtDiff", domAmtDiff);

        return null;
    }

    /* Due Date Error in Header */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
    public CheckMsg checkDueDate(SeSaveParam param) {
        // Rejects a header whose cpDate falls before tDate, while equal dates pass. The same
        // localized text serves as both message and info description.
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        CheckMsg errorMsg;
        Date tDate = (Date) mainData.getObject(1, "tDate");
        Date cpDate = (Date) mainData.getObject(1, "cpDate");
        if (cpDate.compareTo(tDate) < 0) {
            errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.dueDateInvalid"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_core.dueDateInvalid"));
            return errorMsg;
        }

        return null;
    }

    /* HP Setting Info Error */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public List<CheckMsg> checkHpInfo(SeSaveParam param) {
        // Hands the aptranhp child table to the shared MacCheckerUtil check with false as its
        // flag; the AR transaction checker passes true for artranhp.
        return MacCheckerUtil.checkHpInfo(param, "aptranhp", false);
    }

    /* Duplicate Vendor Invoice Code Error in Header */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 40)
    public CheckMsg checkDuplicateVendorInvoiceCode(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        long sTranId = mainData.getLong(1, "id");
        long beId = mainData.getLong(1, "beId");
        long creditorId = mainData.getLong(1, "AIId");
        String venInvNo = mainData.getString(1, "venInvNo");

        // An empty venInvNo is never checked for duplicates.
        if ("".equals(venInvNo)) return null;

        // Looks for another mainaptran row with the same beId, the same AIId and the same
        // venInvNo. Excluding this record's own id keeps a re-save from matching itself. The text
        // value is bound as a parameter, while the numeric ids are appended directly.
        MacQuery query = new MacQuery("");
        StringBuffer sb = new StringBuffer();
        sb.append("select a.code from mainaptran as a ");
        sb.append("where a.beId = " + beId + " ");
        sb.append("and a.AIId = " + creditorId + " ");
        sb.append("and a.id != " + sTranId + " ");
        sb.append("and a.venInvNo = :venInvNo");
        query.addParam("venInvNo", venInvNo);
        query.setQuery(sb.toString());
        SqlTable myTable = CawDs.getSqlResult(query);

        // One matching row is enough to fail the check; the matched codes are not reported.
        if (myTable != null && myTable.size() > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_ac.duplicateVenInvNo"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicateVenInvNo"));
            return msg;
        }

        return null;
    }

    /* Account Setting Error */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 50)
    public List<CheckMsg> checkAccInfo(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable aptrant = entity.getData("aptrant");

        long beId = mainData.getLong(1, "beId");

        if (aptrant != null && aptrant.size() > 0) {
            // Builds a comma-separated list of nonzero account ids, e.g. rows with accId 5, 0, 9
            // give "5,9".
            String idList = "";
            long accId = 0;
            for (int i = 1; i <= aptrant.size(); i++) {
                accId = aptrant.getLong(i, "accId");
                if (accId != 0) {
                    idList = idList + ("".equals(idList) ? "" : ",") + accId;
                }
            }
            // With no accounts to check, this path returns null instead of the empty list.
            if ("".equals(idList)) return null;
            long coaSetId = MacUtil.getCoaSetId(beId);
            StringBuffer sb = new StringBuffer();
            sb.append("select a.code, a.groupAcc, a.isCorrAccAP, a.coaSetId from chacc as a ");
            sb.append(" where a.id in (").append(idList).append(")");
            // Only accounts that break at least one rule come back: groupAcc set, isCorrAccAP not
            // 1, or a coaSetId other than the one MacUtil gives for this beId.
            sb.append(" and (groupAcc != 0 or isCorrAccAP != 1 or coaSetId != ").append(coaSetId).append(")");

            String sql = sb.toString();
            SqlTable result = CawDs.getSqlResult(sql);
            if (result != null && result.size() > 0) {
                boolean notControlAcc = false;
                boolean parentAcc = false;
                // Each flag turns on at most once, and the loop stops as soon as both are set
                // because later rows cannot change the outcome. So at most two messages result,
                // however many accounts fail.
                for (int i = 1; i <= result.size(); i++) {
                    // An account from a different coaSetId is reported as not an AP control
                    // account.
                    if (!result.getBoolean(i, "isCorrAccAP") || result.getLong(i, "coaSetId") != coaSetId) {
                        notControlAcc = true;
                    }
                    if (result.getBoolean(i, "groupAcc")) {
                        parentAcc = true;
                    }
                    if (notControlAcc && parentAcc) {
                        break;
                    }
                }

                if (notControlAcc) {
                    CheckMsg validError = CheckMsgLib.createMsg(AcError.NOTCOREACCARAPINDISC, "");
                    msgs.add(validError);
                }
                if (parentAcc) {
                    CheckMsg validError = CheckMsgLib.createMsg(AcError.NOTGROUPACC, "");
                    msgs.add(validError);
                }
                return msgs;
            }
        }

        return msgs;
    }

    /* Due Method Change Success */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 60)
    public CheckMsg checkDueMethod(SeSaveParam param) {
        // Clears hpSetting whenever method is anything other than "hp", so the header keeps that
        // setting only under the "hp" method. This check never reports an error.
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        String method = mainData.getString(1, "method");

        if (!method.equals("hp")) {
            mainData.setValue(1, "hpSetting", null);
        }

        return null;
    }

}
