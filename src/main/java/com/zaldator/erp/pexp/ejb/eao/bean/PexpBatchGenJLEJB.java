/*
 * Builds and runs the queries that list pexp temporary vouchers awaiting batch journal generation,
 * and the summary journals tied to them, for one business entity, module and date range. Each load
 * method has two forms. The first runs the module's search with the given conditions, joins the
 * found ids into a comma list and passes that list to the second. The second escapes its string
 * inputs, splices them into SQL and reads the result through CawDs. The module's main table comes
 * from the module registry and is joined as b.
 */
package com.zaldator.erp.pexp.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.pexp.share.interfaces.local.PexpBatchGenJLLocal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_pexp/PexpBatchGenJLEJB")
@Local(PexpBatchGenJLLocal.class)
public class PexpBatchGenJLEJB implements PexpBatchGenJLLocal {

    public PexpBatchGenJLEJB() {
        super();
    }

    @Override
    public SqlTable loadTran(long beId, String tranType, List<FormatCond> conds, String sDate, String eDate) {
        // An unknown module yields null rather than an empty table.
        Module module = CawGlobal.getModule(tranType);

        if (module == null) {
            return null;
        }

        // Seeding with -1 keeps the list non-empty when the search finds nothing; ids 5 and 9 give
        // '-1,5,9'.
        StringBuffer buf = new StringBuffer("-1");
        SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(beId, tranType, null, conds);

        if (idTable != null && idTable.size() > 0) {

            for (int i = 1; i <= idTable.size(); i++) {
                buf.append("," + idTable.getLong(i, "id"));
            }
        }

        return loadTran(beId, tranType, buf.toString(), sDate, eDate);
    }

    @Override
    public SqlTable loadTran(long beId, String tranType, String tranIds, String sDate, String eDate) {

        Module module = CawGlobal.getModule(tranType);
        if (module == null) {
            return null;
        }

        // May be null, in which case attachmentCount falls back to 0.
        DdTable mainDdt = CawGlobal.getDDTable(module.getMainTable());

        // Escaping happens before the values are spliced into the quoted literals below.
        tranType = quoteLiteral(tranType);
        tranIds = quoteLiteral(tranIds);
        sDate = quoteLiteral(sDate);
        eDate = quoteLiteral(eDate);

        StringBuffer buf = new StringBuffer();
        buf.append(" select a.id as tranJlId, '" + tranType + "' as module");
        buf.append(" , a.id as jlId, a.code as jlCode, a.tDate as jlDate");
        buf.append(" , a.sTranId as tranId, b.code as tranCode, a.tDate as tranDate, b.tDate as mainDate, a.accdfId");
        buf.append(" , b.jlTypeId as doctypeId, b.staffId, b.cnDeptId, b.virDeptId, b.batchNo, c.periodNo, d.indVoucherFormat ");
        if (mainDdt != null && mainDdt.getColumn().containsKey("attachmentCount")) {
            buf.append(" , b.attachmentCount ");
        } else {
            buf.append(" , 0 as attachmentCount ");
        }
        // The left join on the mapping key keeps vouchers that have no pexppat row; for those,
        // periodNo comes back null.
        buf.append(" from actempvoucher a left join pexppat c on a.sTranId = c.hId and a.sourceMappingKey = concat('pexppat-', c.footerKey), " + module.getMainTable() + " b, mainaccdf d ");
        buf.append(" where a.beId = " + beId);
        buf.append(" and a.ce01Module = '" + tranType + "'");
        // find_in_set matches sTranId against the comma list, so '-1,5,9' selects transactions 5
        // and 9.
        buf.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
        buf.append(" and a.tDate between '" + sDate + "' and '" + eDate + "'");
        // Keeps only vouchers flagged for batch generation, with status 'Y', that are not yet
        // linked to a summary journal (sumJLId 0).
        buf.append(" and a.sumJLId = 0");
        buf.append(" and a.batchGen = 1");
        buf.append(" and a.status = 'Y'");
        buf.append(" and a.sTranId = b.id");
        buf.append(" and a.accdfId = d.id");

        return CawDs.getSqlResult(buf.toString());
    }

    @Override
    public List<SqlTable> loadVoucher(long beId, String tranType, List<FormatCond> conds, String sDate, String eDate) {
        Module module = CawGlobal.getModule(tranType);

        if (module == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer("-1");
        SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(beId, tranType, null, conds);

        if (idTable != null && idTable.size() > 0) {

            for (int i = 1; i <= idTable.size(); i++) {
                buf.append("," + idTable.getLong(i, "id"));
            }
        }

        return loadVoucher(beId, tranType, buf.toString(), sDate, eDate);
    }

    @Override
    public List<SqlTable> loadVoucher(long beId, String tranType, String tranIds, String sDate, String eDate) {
        Module module = CawGlobal.getModule(tranType);
        if (module == null) {
            return null;
        }

        tranType = quoteLiteral(tranType);
        tranIds = quoteLiteral(tranIds);
        sDate = quoteLiteral(sDate);
        eDate = quoteLiteral(eDate);

        StringBuffer buf = new StringBuffer();
        buf.append(" select a.id as tranJlId, '" + tranType + "' as module");
        buf.append(" , a.id as jlId, a.code as jlCode, a.tDate as jlDate");
        // Main-table fields get defaults because the left join can leave b empty.
        buf.append(" , a.sTranId as tranId, ifnull(b.code,'') as tranCode, a.tDate as tranDate, ifnull(b.tDate, cast('1900-01-01' as datetime)) as mainDate, a.accdfId");
        buf.append(" , a.doctypeId, a.staffId, a.cnDeptId, a.virDeptId, ifnull(b.expired, 0) as expired ");
        buf.append(" from maint a left join " + module.getMainTable() + " b on a.sTranId = b.id");
        buf.append(" where a.beId = " + beId);
        buf.append(" and a.ce01Module = '" + tranType + "'");
        buf.append(" and a.tDate between '" + sDate + "' and '" + eDate + "'");
        buf.append(" and a.status = 'Y'");
        buf.append(" and a.postStatus = 'U'");
        // A journal qualifies in either of two cases. It is batch-generated, has a row in t keyed
        // by its id and belongs to a listed transaction. Or it is a summary journal that some
        // listed transaction's temporary voucher points to.
        buf.append(" and ((a.batchGen = 1 and exists(select 1 from t where a.id = t.hId) and find_in_set(a.sTranId, '" + tranIds + "'))");
        buf.append(" \tor (a.id in (select distinct t.sumJLId from actempvoucher t where t.beId =" + beId + " and t.sumJLId != 0 and find_in_set(t.sTranId, '" + tranIds + "'))));");

        // The second result set maps each temporary voucher already summed to its summary journal
        // id.
        buf.append(" select a.id as tranJlId, a.sumJLId as jlId, '" + tranType + "' as module");
        buf.append(" , a.sTranId as tranId, b.code as tranCode, a.tDate as tranDate");
        buf.append(" from actempvoucher a, " + module.getMainTable() + " b ");
        buf.append(" where a.beId = " + beId);
        buf.append(" and a.sumJLId != 0");
        buf.append(" and a.ce01Module = '" + tranType + "'");
        buf.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
        buf.append(" and a.tDate between '" + sDate + "' and '" + eDate + "'");
        buf.append(" and a.sTranId = b.id;");

        // Returns both selects' results in one list, journals first.
        return CawDs.getSqlResults(buf.toString());
    }

    /**
     * Doubles backslashes and single quotes so a value stays inside a quoted MySQL literal, e.g.
     * O'Neil becomes O''Neil; null passes through unchanged.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


}
