/*
 * Looks up a tax code's rate for a date from taxcodet through a local stateless bean.
 */
package com.zaldator.erp.vat.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.vat.share.interfaces.local.TaxCodeLocal;

import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_vat/TaxCodeEJB")
@Local({TaxCodeLocal.class})
public class TaxCodeEJB implements TaxCodeLocal {

    // Returns the taxRate of the first row (SqlTable rows start at 1) whose effDate and expDate
    // both cover the date, counting both ends. Returns 0 when no row matches.
    public double getTaxRate(Long taxCodeId, Date effDate) {

        double taxRate = 0;

        StringBuffer sql = new StringBuffer();
        sql.append("select a.taxRate");
        sql.append(" from taxcodet a");
        sql.append(" where a.hId = " + taxCodeId);
        sql.append(" and a.effDate <= '" + DateLib.dateToString(effDate) + "'");
        sql.append(" and a.expDate >= '" + DateLib.dateToString(effDate) + "'");
        sql.append(";");
        SqlTable taxcodet = CawDs.getResult(sql.toString());
        if (taxcodet != null && taxcodet.size() > 0) {
            taxRate = taxcodet.getDouble(1, "taxRate");
        }

        return taxRate;
    }
}
