/*
 * Extends the siso print provider with tax details. After the base data is adjusted, it adds a
 * taxCode text column to the sit table and a cusAccBySupplier flag to the sit and sidisc tables.
 * It fills both from the tax code lookup and from an index of taxcode ids flagged
 * cusAccBySupplier. getJrVar supplies the SG GST report variables.
 */
package com.zaldator.erp.sggst.ireport.provider.sisotax;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.sggst.share.util.SgGstJrVar;
import com.zaldator.erp.trdg.ireport.provider.siso.SisoProvider;

public class SisoTaxProvider extends SisoProvider {

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);

        SqlTable sit = reData.getSqlResult("sit");
        SqlTable sidisc = reData.getSqlResult("sidisc");

        sit.addField(new SqlTableField("taxCode",String.class));
        sit.addField(new SqlTableField("cusAccBySupplier",Boolean.class));

        sidisc.addField(new SqlTableField("cusAccBySupplier",Boolean.class));

        StringBuilder sql = new StringBuilder();
        // Loads every flagged tax code once, so each row below can be checked through the index
        // instead of with its own query.
        sql.append("select id from taxcode where cusAccBySupplier = 1;");
        SqlTable taxcode = CawDs.getResult(sql.toString());

        TableStaticIndexAdapter tcIndex = new TableStaticIndexAdapter(taxcode) {
            public String getIndexKey() {
                // The index key is the id as a string, so lookups must turn taxCodeId into the
                // same string form.
                return src.getValueStr(srcRow, "id");
            }
        };
        tcIndex.action();

        for (int i : sit) {
            // A taxCodeId of 0 means no tax code, so the code lookup is skipped and taxCode stays
            // unset.
            if(sit.getLong(i,"taxCodeId") != 0L)
                sit.setString(i, "taxCode", StLookupLib.getDto("taxCode", sit.getLong(i,"taxCodeId")).getCode());
            // A positive seek result means the row's tax code is flagged; otherwise
            // cusAccBySupplier is left as it was set.
            if (tcIndex.seek(ConvertLib.toString(Long.valueOf(sit.getLong(i ,"taxCodeId")))) > 0) {
                sit.setBoolean(i, "cusAccBySupplier", true);
            }
        }

        for (int i : sidisc) {
            if (tcIndex.seek(ConvertLib.toString(Long.valueOf(sidisc.getLong(i ,"taxCodeId")))) > 0) {
                sidisc.setBoolean(i, "cusAccBySupplier", true);
            }
        }
    }

    public MacJrVar getJrVar(CawJrVar jrVar) {
        return new SgGstJrVar(jrVar);
    }
}
