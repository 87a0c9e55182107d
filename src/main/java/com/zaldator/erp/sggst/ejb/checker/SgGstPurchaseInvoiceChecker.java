/*
 * Before a save, fills the invoice header's empty iafTrxDesc with the comma-joined bDesc values of
 * the detail lines, in row order. The text is prefixed by purchase or return according to the
 * header amount. The detail table is the one named by the module's mainFooter parameter, and a
 * header value already present is kept.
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

public class SgGstPurchaseInvoiceChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg fillIafTrxDesc(SeSaveParam param) {
        final SqlTable mainData = param.getSqlEntity().getMainData();
        final Module cawModule = CawGlobal.getModule(param.getModule());
        final SqlTable mainFooter = param.getSqlEntity().getData(cawModule.getParam().get("mainFooter"));
        if (StringLib.isEmpty(mainData.getString(1, "iafTrxDesc"))) {
            StringBuilder proDesc = new StringBuilder();
            for (int i : mainFooter) {
                if (proDesc.length() > 0) {
                    proDesc.append(",");
                }
                proDesc.append(mainFooter.getString(i, "bDesc"));
            }
            // Only a strictly positive amt counts as a purchase, so zero or a negative amt gives
            // "Return of ". Lines Pen and Ink with amt -20 give "Return of Pen,Ink". With no
            // lines, the text is just the prefix.
            if(mainData.getDouble(1, "amt") > 0 ){
                mainData.setString(1, "iafTrxDesc", "Purchase of " + proDesc.toString());
            }else{
                mainData.setString(1, "iafTrxDesc", "Return of " + proDesc.toString());
            }
        }
        return null;
    }
}
