/*
 * Reads SG GST reference data straight from the database. Three methods return the ids of taxcode
 * rows whose flag column (reverseCharge, cusAcc or sggstOvrr) equals 1. A fourth finds the
 * chart-of-accounts row flagged gstOutputTax within the COA set of a business entity. No state is
 * kept between calls.
 */
package com.zaldator.erp.sggst.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.interfaces.local.SgGstCommonLocal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_sggst/SgGstCommonEJB")
@Local(SgGstCommonLocal.class)
public class SgGstCommonEJB implements SgGstCommonLocal {

    /**
     * Returns an empty list, never null, when the query gives null or no rows; the sibling list
     * methods below follow the same pattern.
     */
    public List<Long> getRcTaxCodeIds() {
        List<Long> retList = ListLib.newList();
        StringBuilder sb = new StringBuilder();
        sb.append("select id from taxcode where reverseCharge = 1");
        SqlTable result = CawDs.getResult(sb.toString());
        if (result == null || result.size() <= 0)
            return retList;

        // Iterating the SqlTable yields row indexes, which getLong reads by column name.
        for (int i : result) {
            retList.add(Long.valueOf(result.getLong(i, "id")));
        }

        return retList;
    }

    public List<Long> getCaTaxCodeIds() {
        List<Long> retList = ListLib.newList();
        StringBuilder sb = new StringBuilder();
        sb.append("select id from taxcode where cusAcc = 1");
        SqlTable result = CawDs.getResult(sb.toString());
        if (result == null || result.size() <= 0)
            return retList;

        for (int i : result) {
            retList.add(Long.valueOf(result.getLong(i, "id")));
        }

        return retList;
    }

    public List<Long> getOvrrTaxCodeIds() {
        List<Long> retList = ListLib.newList();
        StringBuilder sb = new StringBuilder();
        sb.append("select id from taxcode where sggstOvrr = 1");
        SqlTable result = CawDs.getResult(sb.toString());
        if (result == null || result.size() <= 0)
            return retList;

        for (int i : result) {
            retList.add(Long.valueOf(result.getLong(i, "id")));
        }

        return retList;
    }

    /**
     * The COA set is looked up from beId, so each entity gets the output-tax account of its own
     * chart.
     */
    public Long getGstOutputTaxAccId(Long beId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select id from chacc where gstOutputTax = 1");
        sb.append(" and coaSetId = " + MacUtil.getCoaSetId(beId));

        SqlTable result = CawDs.getResult(sb.toString());
        if (result != null && result.size() > 0) {
            // When several accounts carry the flag, only the first row's id is returned.
            return result.getLong(1, "id");
        }

        // A 0 result, not null, means no matching account was found.
        return 0l;
    }
}
