/*
 * Normalises and validates the pjpayt rows of a project payment before save, then writes row
 * totals onto the main record. Each row gets the header pjId, a derived finalAmt and domestic
 * amounts at the header rate. Three messages are built up front and collect row locators during
 * one pass. They are returned in a fixed priority: missing voId, then voId not belonging to the
 * project, then more than one pjmf row. Only when all three pass are the totals written and null
 * returned.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SqlTableFormula;
import com.zaldator.erp.sho.share.SqlTableUtil;

import java.util.Arrays;
import java.util.List;

public class ProjectPaymentChecker {
    @EntityCheck(type = CheckType.SAVE,range = CheckRange.BEFORE,checkOrder = 1)
    public CheckMsg normalcheck(SeSaveParam param){
        CheckMsg emptyMsg = CheckMsgLib.createMsg(CoreError.REQUIRED_FIELD, "");
        boolean hasEmpty = false;
        CheckMsg notMatchPjMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        notMatchPjMsg.setInfo_desc(CawGlobal.getMess("ce01_pjm.voNotMatchPj"));
        boolean notMatchPj = false;
        CheckMsg dupTypeMsg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "");
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        SqlTable pjpayt = entity.getData("pjpayt");
        // Rows with a blank type are removed first, so they take no part in validation or the
        // totals.
        SqlTableUtil.deleteFromTable(pjpayt, "type", "");
        Long pjId = entity.getMainData().getLong(1, "pjId");
        // Ids of the mainvo records of this project; a vo row is valid only if its voId is among
        // them.
        String sql = "select id from mainvo where pjId = " + pjId;
        SqlTable mainvo = CawDs.getSqlResult(sql);
        List<Long> voIds = ListUtil.longArraysToList(mainvo.getLongArray("id"));
        int pjNum = 0;
        if(pjpayt != null && pjpayt.size() > 0) {
            SqlTableFormula pjpaty_f = SqlTableFormula.build(pjpayt);
            for (int j : pjpayt) {
                pjpayt.setLong(j, "pjId", pjId);

                // Example: accCerAmt 1000, accRetAmt 50, accConCharge 20 and adjAmt 10 give
                // finalAmt 940. It must be computed before assignDomAmt, which also converts
                // finalAmt.
                pjpaty_f.cal_formulaForOneRow("finalAmt", "${accCerAmt} - ${accRetAmt} - ${accConCharge} + ${adjAmt}", j);

                // Fills the domestic counterparts of these six amounts on this row, using the
                // header rate.
                SqlTableUtil.assignDomAmt(
                        pjpayt,
                        j,
                        main.getDouble(1, "rate"),
                        Arrays.asList(
                                "appAmt",
                                "accCerAmt",
                                "accRetAmt",
                                "accConCharge",
                                "adjAmt",
                                "finalAmt"
                        )
                );
                String type = pjpayt.getString(j, "type");
                Long voId = pjpayt.getLong(j, "voId");
                // The first pjmf row is allowed. The second and any later one each get a locator
                // on type, and continue skips the vo checks for them.
                if(type.equals("pjmf")) {
                    pjNum = pjNum + 1;
                    if(pjNum > 1) {
                        MsgLocator locator = new MsgLocator("pjpayt", "type");
                        locator.setRow(j);
                        dupTypeMsg.addLocators(locator);
                    }
                    continue;
                }
                if (type.equals("vo")) {
                    // A voId of 0 or below counts as missing; such a row is not also checked
                    // against the project's vo list.
                    if(voId <= 0) {
                        hasEmpty = true;
                        MsgLocator locator = new MsgLocator("pjpayt", "voId");
                        locator.setRow(j);
                        emptyMsg.addLocators(locator);
                        continue;
                    }
                    if(!voIds.contains(voId)) {
                        notMatchPj = true;
                        MsgLocator locator = new MsgLocator("pjpayt", "voId");
                        locator.setRow(j);
                        notMatchPjMsg.addLocators(locator);
                    }
                }
            }
        }
        // Only one message is returned even when several kinds of error were found; the rest
        // surface on a later save.
        if (hasEmpty) {
            return emptyMsg;
        }

        if(notMatchPj) {
            return notMatchPjMsg;
        }

        if(pjNum > 1) {
            return dupTypeMsg;
        }

        // Totals sum every remaining row whatever its type.
        main.setDouble(1, "ttlAccCerAmt", Arrays.stream(pjpayt.getDoubleArray("accCerAmt")).sum());
        main.setDouble(1, "ttlAppAmt", Arrays.stream(pjpayt.getDoubleArray("appAmt")).sum());
        main.setDouble(1, "ttlAccRetAmt", Arrays.stream(pjpayt.getDoubleArray("accRetAmt")).sum());
        main.setDouble(1, "ttlAccConCharge", Arrays.stream(pjpayt.getDoubleArray("accConCharge")).sum());
        main.setDouble(1, "ttlAdjAmt", Arrays.stream(pjpayt.getDoubleArray("adjAmt")).sum());
        main.setDouble(1, "ttlFinalAmt", Arrays.stream(pjpayt.getDoubleArray("finalAmt")).sum());

        // calculate dom amt
        main.setDouble(1, "ttlDomAccCerAmt", MathLib.round(main.getDouble(1, "ttlAccCerAmt") * main.getDouble(1, "rate"), 2));
        // Domestic totals are the rounded product of each total and the rate, not sums of the row
        // domestic amounts, so they can differ slightly. Example: 333.33 at rate 7.8 is 2599.974,
        // rounded to 2599.97.
        main.setDouble(1, "ttlDomAppAmt", MathLib.round(main.getDouble(1, "ttlAppAmt") * main.getDouble(1, "rate"), 2));
        main.setDouble(1, "ttlDomAccRetAmt", MathLib.round(main.getDouble(1, "ttlAccRetAmt") * main.getDouble(1, "rate"),  2));
        main.setDouble(1, "ttlDomAccConCharge", MathLib.round(main.getDouble(1, "ttlAccConCharge") * main.getDouble(1, "rate"),  2));
        main.setDouble(1, "ttlDomAdjAmt", MathLib.round(main.getDouble(1, "ttlAdjAmt") * main.getDouble(1, "rate"), 2));
        main.setDouble(1, "ttlDomFinalAmt", MathLib.round(main.getDouble(1, "ttlFinalAmt") * main.getDouble(1, "rate"), 2));

        return null;
    }
}
