/*
 * Checks and fills in an AR transaction entity before it is saved. It reads header row 1 together
 * with the artrant and artrandepo child tables. One group of methods rewrites data in place: it
 * deletes zero deposit rows, writes totals and net amounts to the header, and clears hpSetting.
 * The rest return CheckMsg errors, null, or a possibly empty list. Each method is an EntityCheck
 * for the SAVE/BEFORE stage; checkOrder runs from 10 to 50, and removeEmptyAmount sets none.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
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

public class ArTranChecker {

    /**
     * Iterates from the last row down to 1 so a deletion never shifts rows not yet visited, and
     * removes every deposit whose depoAmt is exactly zero. The returned list is always empty.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();
        SqlTable artrandepo = entity.getData("artrandepo");
        for (int i = artrandepo.size(); i >= 1; i--) {
            if (artrandepo.getDouble(i, "depoAmt") == 0D) {
                artrandepo.deleteRow(i);
            }
        }
        return msgs;

    }

    /* Calculate Net AR Amount */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public CheckMsg calNetArAmt(SeSaveParam param) {
        // Writes the charge, discount and deposit totals and the net amounts onto the header, and
        // always returns null.
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable artrant = entity.getData("artrant");
        SqlTable artrandepo = entity.getData("artrandepo");

        // Every sum below is re-rounded to the beId's amount decimals after each addition.
        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
        double rate = mainData.getDouble(1, "rate");


        double ttlCharge = 0;
        double ttlDiscount = 0;
        double ttlDomCharge = 0;
        double ttlDomDiscount = 0;
        for (int i = 1; i <= artrant.size(); i++) {
            // Rows with accId 0 are ignored. Only c_d equal to "discount" goes to the discount
            // totals; everything else counts as a charge.
            if (artrant.getLong(i, "accId") != 0) {
                if ("discount".equals(artrant.getString(i, "c_d"))) {
                    ttlDiscount = MathLib.round(ttlDiscount + artrant.getDouble(i, "amt"), amtDecimal);
                    ttlDomDiscount = MathLib.round(ttlDomDiscount + artrant.getDouble(i, "domAmt"), amtDecimal);
                } else {
                    ttlCharge = MathLib.round(ttlCharge + artrant.getDouble(i, "amt"), amtDecimal);
                    ttlDomCharge = MathLib.round(ttlDomCharge + artrant.getDouble(i, "domAmt"), amtDecimal);
                }
            }
        }

        double ttlDepoAmt = 0;
        double ttlDomDepoAmt = 0;
        for (int i = 1; i <= artrandepo.size(); i++) {
            // Deposits count only with a nonzero sTranId. In the header currency, depoAmt is
            // added; otherwise curDomDepoAmt is divided by the rate, e.g. 156 at 7.8 adds 20.
            if (artrandepo.getLong(i, "sTranId") != 0) {
                if (artrandepo.getLong(i, "curId") == mainData.getLong(1, "curId")) {
                    ttlDepoAmt = MathLib.round(ttlDepoAmt + artrandepo.getDouble(i, "depoAmt"), amtDecimal);
                } else {
                    ttlDepoAmt = MathLib.round(ttlDepoAmt + artrandepo.getDouble(i, "curDomDepoAmt") / rate, amtDecimal);
                }
                ttlDomDepoAmt = MathLib.round(ttlDomDepoAmt + artrandepo.getDouble(i, "curDomDepoAmt"), amtDecimal);
            }
        }

        mainData.setValue(1, "ttlDisc", ttlDiscount);
        mainData.setValue(1, "ttlCharge", ttlCharge);
        mainData.setValue(1, "depoAmt", ttlDepoAmt);
        mainData.setValue(1, "domDepoAmt", ttlDomDepoAmt);

        // Example with rate 7.8: charge 100 (dom 780) minus discount 10 (dom 78) and deposit 20
        // (dom 156) gives amt 70, and both domestic figures are 546, so domAmtDiff is 0.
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

        // The header domAmt holds the converted net amount, and domAmtDiff holds how far it is
        // from the summed line domestic amounts.
        mainData.setValue(1, "amt", amt);
        mainData.setValue(1, "domAmt", ttlAmtInDom);
        mainData.setValue(1, "domAmtDiff", domAmtDiff);

        return null;
    }

    /* Due Date Error in Header */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
    public CheckMsg checkDueDate(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        CheckMsg errorMsg;
        Date tDate = (Date) mainData.getObject(1, "tDate");
        Date cpDate = (Date) mainData.getObject(1, "cpDate");
        // An error is raised only when cpDate is strictly before tDate.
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
        // Delegates to the shared MacCheckerUtil check on artranhp with true as its flag.
        return MacCheckerUtil.checkHpInfo(param, "artranhp", true);
    }

    /* Account Setting Error */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 40)
    public List<CheckMsg> checkAccInfo(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable artrant = entity.getData("artrant");

        long beId = mainData.getLong(1, "beId");

        if (artrant != null && artrant.size() > 0) {
            String idList = "";
            long accId = 0;
            // Collects nonzero accIds into a comma list, e.g. 5, 0, 9 gives "5,9". If no ids are
            // found, the method returns null.
            for (int i = 1; i <= artrant.size(); i++) {
                accId = artrant.getLong(i, "accId");
                if (accId != 0) {
                    idList = idList + ("".equals(idList) ? "" : ",") + accId;
                }
            }
            if ("".equals(idList)) return null;
            long coaSetId = MacUtil.getCoaSetId(beId);
            StringBuffer sb = new StringBuffer();
            sb.append("select a.code, a.groupAcc, a.isCorrAccAR, a.coaSetId from chacc as a ");
            sb.append(" where a.id in (").append(idList).append(")");
            // The query returns only accounts that are group accounts, are not flagged
            // isCorrAccAR, or have a coaSetId other than this beId's.
            sb.append(" and (groupAcc != 0 or isCorrAccAR != 1 or coaSetId != ").append(coaSetId).append(")");

            String sql = sb.toString();
            SqlTable result = CawDs.getSqlResult(sql);
            if (result != null && result.size() > 0) {
                boolean notControlAcc = false;
                boolean parentAcc = false;
                // The loop stops once both flags are set, so at most one message of each kind is
                // added.
                for (int i = 1; i <= result.size(); i++) {
                    // An account from a different coaSetId is not a control account for this
                    // entity.
                    if (!result.getBoolean(i, "isCorrAccAR") || result.getLong(i, "coaSetId") != coaSetId) {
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
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 50)
    public CheckMsg checkDueMethod(SeSaveParam param) {
        // Clears hpSetting whenever method is not "hp"; no error is ever returned.
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        String method = mainData.getString(1, "method");

        if (!method.equals("hp")) {
            mainData.setValue(1, "hpSetting", null);
        }

        return null;
    }

}
