/*
 * Blocks saving a purchase invoice whose permitNo is already used by another maintap row, and
 * returns a duplicate-field message located on maintap.permitNo.
 */
package com.zaldator.erp.ztrdgvat.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;

public class TrdgVatPurchaseInvoiceChecker {

    // reject a permit number already used by another purchase invoice
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity se = param.getSqlEntity();
        // An empty permit number skips the lookup, so any number of invoices may leave it blank.
        if (StringLib.isNotEmpty(se.getMainData().getString(1, "permitNo"))) {
            StringBuilder sb = new StringBuilder();
            // escape the value so it stays a string literal
            sb.append("select 1 from maintap where permitNo = '" + se.getMainData().getString(1, "permitNo").replace("\\", "\\\\").replace("'", "''") + "'");
            // Excluding the entity's own id lets an invoice be saved again with its unchanged
            // number.
            sb.append(" and id != " + param.getEntityId() + ";");
            SqlTable result = CawDs.getResult(sb.toString());
            // A null result counts as no match.
            if (result != null && result.size() > 0) {
                msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "maintap.permitNo is dup with existing records");
                MsgLocator locator = new MsgLocator("maintap", "permitNo");
                msg.getLocators().add(locator);
            }
        }
        // Null when no duplicate is found.
        return msg;
    }
}
