/*
 * Fills an empty iafTrxDesc on the header row before save (checkOrder 150). The source is the
 * footer table named by the module's mainFooter parameter. The accDesc of every footer row is
 * joined with commas. The text starts with "Payables of " when the header amt is above zero, and
 * "Refund of " otherwise. A filled description is kept, and the method always returns null.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

public class SgGstApTranChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE , checkOrder = 150)
    public CheckMsg fillIafTrxDesc(SeSaveParam param) {
        SqlTable mainData = param.getSqlEntity().getMainData();
        Module cawModule = CawGlobal.getModule(param.getModule());
        SqlTable mainFooter = param.getSqlEntity().getData(cawModule.getParam().get("mainFooter"));
        if (StringLib.isEmpty(mainData.getString(1, "iafTrxDesc"))) {
            StringBuilder proDesc = new StringBuilder();
            for (int i : mainFooter) {
                if (proDesc.length() > 0) {
                    proDesc.append(",");
                }
                proDesc.append(mainFooter.getString(i, "accDesc"));
            }
            // An amt of exactly zero also takes the refund wording. Example: footer descriptions A
            // and B with amt 100 give "Payables of A,B". With no footer rows, the text ends right
            // after "of ".
            if (mainData.getDouble(1, "amt") > 0) {
                mainData.setString(1, "iafTrxDesc", "Payables of " + proDesc.toString());
            } else {
                mainData.setString(1, "iafTrxDesc", "Refund of " + proDesc.toString());
            }

        }
        return null;
    }
}
