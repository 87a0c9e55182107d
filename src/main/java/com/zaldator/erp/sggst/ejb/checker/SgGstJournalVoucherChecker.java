/*
 * Two before-save checks for a voucher whose detail lines sit in the table named by the module's
 * mainFooter parameter. One fills an empty header iafTrxDesc from the lines' accDesc values, and
 * the other recomputes each line's tax and domestic amounts in place. Both share check order 150
 * and both return null. Neither reads a column that the other writes.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

public class SgGstJournalVoucherChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg fillIafTrxDesc(SeSaveParam param) {
        final SqlTable mainData = param.getSqlEntity().getMainData();
        final Module cawModule = CawGlobal.getModule(param.getModule());
        // The detail table is fetched by the name stored under the module parameter mainFooter,
        // not by a fixed name.
        final SqlTable mainFooter = param.getSqlEntity().getData(cawModule.getParam().get("mainFooter"));
        if (StringLib.isEmpty(mainData.getString(1, "iafTrxDesc"))) {
            StringBuilder proDesc = new StringBuilder();
            // Joins every line's accDesc with commas in row order, so lines Cash and Bank give
            // "Cash,Bank". With no lines, the header is set to an empty string.
            for (int i : mainFooter) {
                if (proDesc.length() > 0) {
                    proDesc.append(",");
                }
                proDesc.append(mainFooter.getString(i, "accDesc"));
            }
            mainData.setString(1, "iafTrxDesc", proDesc.toString());
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg calcTaxFields(SeSaveParam param) {
        final SqlTable mainData = param.getSqlEntity().getMainData();
        final Module cawModule = CawGlobal.getModule(param.getModule());
        final SqlTable mainFooter = param.getSqlEntity().getData(cawModule.getParam().get("mainFooter"));

        // Every amount below is rounded to the decimal places configured for the header's beId.
        final int deciPlace = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));

        for (int i : mainFooter) {
            final double preTaxAmt = mainFooter.getDouble(i, "preTaxAmt");
            final double vatPer = mainFooter.getDouble(i, "vatPer");
            // taxAmt stays unrounded so that the domestic tax is computed from the exact value.
            // For example, preTaxAmt 10.05 and vatPer 7 give 0.7035, which is stored as 0.70 at
            // two places. With rate 3, taxDomAmt is 2.1105, rounded to 2.11, not 0.70 × 3 = 2.10.
            final double taxAmt = (preTaxAmt * vatPer) / 100;

            mainFooter.setDouble(i, "taxAmt", MathLib.round(taxAmt, deciPlace));
            mainFooter.setDouble(i, "preTaxDomAmt", MathLib.round(preTaxAmt * mainFooter.getDouble(i, "rate"), deciPlace));
            mainFooter.setDouble(i, "taxDomAmt", MathLib.round(taxAmt * mainFooter.getDouble(i, "rate"), deciPlace));
        }
        return null;
    }
}
