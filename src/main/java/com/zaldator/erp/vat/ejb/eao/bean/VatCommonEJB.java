/*
 * Reports VAT facts about a business entity. check_be_status tests whether any module that uses
 * business entities has a main-table row for the entity with a non-zero pre-tax amount.
 * efe_check_be_status returns that result as a REST response. isVatConfigBeFormulaSet tells
 * whether the entity has a row in vatrecalsetting.
 */
package com.zaldator.erp.vat.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.vat.share.interfaces.local.VatCommonLocal;
import com.zaldator.erp.vat.share.interfaces.restful.VatCommonRestful;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_vat/VatCommonEJB")
@Local({VatCommonLocal.class, VatCommonRestful.class})
public class VatCommonEJB implements VatCommonLocal, VatCommonRestful {

    public Response efe_check_be_status(long beId) {
        SqlTable beFile = this.check_be_status(beId);
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
        // totalRows is 1 on each call, since check_be_status adds exactly one row.
        builder.header("totalRows", beFile.size());
        return builder.build();
    }

    public SqlTable check_be_status(Long beId) {

        SqlTable retTable = new SqlTable();

        retTable.addField(new SqlTableField("vatStatus", Boolean.class));

        StringBuffer vatSql = new StringBuffer();

        List<?> moduleList = CawCache.getCache("moduleCache").getKeys();

        for (Object name : moduleList) {
            Module module = CawGlobal.getModule(ConvertLib.toString(name));

            // A module counts only if it uses business entities and its main table is in the data
            // dictionary. Without a pre-tax amount column it is skipped.
            if (module != null && module.isUseBe() && CawGlobal.getDDTable(module.getMainTable()) != null) {

                DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());

                if (!(mainTable.getColumn().containsKey("preTaxTtlAmt") ||
                        mainTable.getColumn().containsKey("preTaxAmt"))) {
                    continue;
                }

                // When a table has both columns, preTaxTtlAmt is used.
                String field = mainTable.getColumn().containsKey("preTaxTtlAmt") ? "preTaxTtlAmt" : "preTaxAmt";

                if (vatSql.length() > 0) {
                    vatSql.append(" union all ");
                }
                // Each module adds one subquery capped at one row, joined by union all. The result
                // therefore has at most one row per module, and any row at all means the entity
                // has VAT amounts.
                vatSql.append(" (select '" + module.getName() + "' as module");
                vatSql.append(" from " + module.getMainTable());
                vatSql.append(" where " + field + " != 0 ");
                vatSql.append(" and beId = " + beId);
                vatSql.append(" limit 1)");
            }
        }

        // The single result row is always added, but vatStatus is set to true only when a match is
        // found.
        retTable.addRow();
        // When no module qualifies, no query is run and vatStatus stays unset.
        SqlTable vatTable = (vatSql.length() > 0) ? CawDs.getResult(vatSql.toString()) : null;

        if (vatTable != null && vatTable.size() > 0) {
            retTable.setValue(1, "vatStatus", Boolean.valueOf(true));
        }

        return retTable;
    }

    public boolean isVatConfigBeFormulaSet(Long beId) {

        // A beId of 0 gives false without a query.
        if (beId.longValue() == 0L) {
            return false;
        }

        String sql = "select 1 from vatrecalsetting where beId = " + beId;

        SqlTable resultTable = CawDs.getResult(sql);

        if (resultTable != null && resultTable.size() > 0) {
            return true;
        }

        return false;
    }
}
