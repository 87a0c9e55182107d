/*
 * Finds the tax code tied to a chart account for one business entity on a given date. It joins the
 * account's tax settings with the account itself and keeps only accounts marked taxNeed, effective
 * on that date.
 */
package com.zaldator.erp.sggst.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.sggst.share.interfaces.local.SgGstTaxCodeLocal;

import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_sggst/SgGstTaxCodeEJB")
@Local(SgGstTaxCodeLocal.class)
public class SgGstTaxCodeEJB implements SgGstTaxCodeLocal {

    public Long getTaxCodeId(long beId, long accId, Date tDate) {
        // Returns 0 at once when either id is 0 or the date is empty, so no query runs.
        if (beId == 0L || accId == 0L ||
                DateLib.isEmptyDate(tDate)) {
            // invalid parameters.
            return 0L;
        }
        Long taxCodeId = 0L;
        StringBuilder sb = new StringBuilder();
        sb.append("select a.taxCodeId");
        sb.append(" from actaxsetting a inner join chacc b");
        sb.append(" on a.hId = b.id");
        sb.append(" where a.hId = " + accId);
        sb.append(" and b.taxNeed = 1");
        sb.append(" and a.vatBeId = " + beId);
        // Both bounds are inclusive: a setting with effDate and expDate equal to tDate still
        // matches.
        sb.append(" and a.effDate <= '" + DateLib.dateToString(tDate) + "'");
        sb.append(" and a.expDate >= '" + DateLib.dateToString(tDate) + "'");
        sb.append(";");
        SqlTable ts = CawDs.getResult(sb.toString());
        if (ts != null && ts.size() > 0) {
            // When more than one setting matches, only the first row's taxCodeId is used; with no
            // match the result stays 0.
            taxCodeId = ts.getLong(1, "taxCodeId");
        }
        return taxCodeId;
    }
}
