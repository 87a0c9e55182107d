/*
 * Builds the bank reconciliation report for one business entity, account and currency up to a
 * closing date. genIdsData turns the report DTO into search conditions and asks genSearchSql for
 * four ID queries: two balance queries without a reconciliation filter, and two transaction
 * queries with the status filter. It passes all four as quoted text into the prtbankrec procedure.
 * fillAndAdjustData then hands the result to adjustData, which links the account table "chacc" to
 * its four detail tables by account ID.
 */
package com.zaldator.erp.ac.ireport.provider.bankrec;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.share.data.ireport.bankrec.BankRecJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Report provider for bank reconciliation; genIdsData builds the procedure call and adjustData
 * shapes the returned tables.
 */
public class BankRecProvider extends MacModuleProvider {

    @Override
    public void adjustData(CawReportDataSet reData) {
        reData.setQuery(0);
        int i = -1;
        // Each setAlias call returns the index that the next call takes, so the five aliases stay
        // in this order.
        i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
        i = MacReportUtil.setAlias(reData, i, "t", "t");
        i = MacReportUtil.setAlias(reData, i, "adjustment", "adjustment");
        i = MacReportUtil.setAlias(reData, i, "reconciled", "reconciled");
        i = MacReportUtil.setAlias(reData, i, "nonreconciled", "nonreconciled");
        // The adjustment table is keyed by mainAccId, while the other three detail tables are
        // keyed by accId.
        reData.setRelationTo("chacc", new String[]{"id"}, new String[]{"accId"}, "t");
        reData.setRelationTo("chacc", new String[]{"id"}, new String[]{"mainAccId"}, "adjustment");
        reData.setRelationTo("chacc", new String[]{"id"}, new String[]{"accId"}, "reconciled");
        reData.setRelationTo("chacc", new String[]{"id"}, new String[]{"accId"}, "nonreconciled");
        // Each detail table becomes a sub-report of "chacc", matched on the same key pair as its
        // relation above.
        reData.assignSubReport("chacc", "t", new String[]{}, new String[]{"id"}, new String[]{"accId"});
        reData.assignSubReport("chacc", "adjustment", new String[]{}, new String[]{"id"}, new String[]{"mainAccId"});
        reData.assignSubReport("chacc", "reconciled", new String[]{}, new String[]{"id"}, new String[]{"accId"});
        reData.assignSubReport("chacc", "nonreconciled", new String[]{}, new String[]{"id"}, new String[]{"accId"});
        reData.setColumnDesc("chacc",
                new String[]{"code", "accDesc", "domCurCode", "domCurSym"},
                new String[]{"ce01_ac.accCode", "ce01_ac.accDesc", "ce01_core.domCurCode", "ce01_core.domCurSym"});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        BankRecJrDto jrDto = (BankRecJrDto) getReportDto();
        // Both dates are turned into strings because they are written straight into SQL conditions
        // and the procedure call.
        String tDate = DateLib.dateToString(jrDto.gettDate());
        String sDate = DateLib.dateToString(jrDto.getsDate());
        String reconStatus = jrDto.getReconStatus();
        List<FormatCond> conds = new ArrayList<>();
        conds.add(MacUtil.simpleCond("beId", "=", jrDto.getBeId()+""));
        conds.add(MacUtil.simpleCond("accId", "=", jrDto.getAccId()+""));
        conds.add(MacUtil.simpleCond("curId", "=", jrDto.getCurId()+""));
        conds.add(MacUtil.simpleCond("tDate", "<=", tDate));
        // The balance queries are built here, before any reconciliation filter is added to the
        // shared conds list, so they cover every transaction up to tDate. genSearchSql returns a
        // finished string, so the later additions do not change them.
        String balTIds = genSearchSql(jrDto.getBeId(), "allt", conds);
        String balExttIds = genSearchSql(jrDto.getBeId(), "allextt", conds);
        // Only "all", "N" and "Y" add a filter; any other status leaves the transaction queries
        // the same as the balance queries apart from the module exclusion.
        if ("all".equals(reconStatus)) {
            conds.add(MacUtil.simpleCond("a.reconciled = 0 or a.reconDate >= '" + sDate + "'"));
        }
        if ("N".equals(reconStatus)) {
            conds.add(MacUtil.simpleCond("a.reconciled = 0 or a.reconDate > '" + tDate + "'"));
        }
        // "Y" keeps only items reconciled within the sDate to tDate period, both dates included.
        if ("Y".equals(reconStatus)) {
            conds.add(MacUtil.simpleCond("a.reconciled = 1 and a.reconDate between '" + sDate + "' and '" + tDate + "'"));
        }
        conds.add(MacUtil.simpleCond("ce01Module", "not in", "'reRate','reRateNon'"));
        String tIds = genSearchSql(jrDto.getBeId(), "allt", conds);
        String exttIds = genSearchSql(jrDto.getBeId(), "allextt", conds);
        // The four ID queries go in as single-quoted arguments, which is why genSearchSql doubles
        // their quotes.
        String sql = "{CALL prtbankrec(" + jrDto.getBeId() + ", " + jrDto.getCurId() + ", " + jrDto.getAccId() + ", '"
                + tDate + "', '" + tIds + "', '" + exttIds + "', '" + balTIds + "', '" + balExttIds + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    }

    /**
     * Returns an empty string when there are no conditions, no search name, or no search EJB.
     * Otherwise it returns the search's SELECT text with access, lock and approval checks turned
     * on and the extra conditions appended.
     */
    public String genSearchSql(long beId, String filterSearch, List<FormatCond> filterCond) {
        if (filterCond == null || filterCond.size() <= 0 || StringLib.isEmpty(filterSearch)) { return ""; }
        SearchLocal searchEJB = MacEJBLib.getSearchEJB();
        if (searchEJB == null) { return ""; }
        StParameter stParam = new StParameter();
        stParam.setStSearch(filterSearch);
        stParam.setCheckAccess(true);
        stParam.setModuleSearch(true);
        stParam.setCheckLocked(true);
        stParam.setCheckApv(true);
        stParam.setBeId(beId);
        stParam.setAppendConds(filterCond);
        // quotes are doubled so the SQL can be passed as a string literal to the procedure
        return searchEJB.getSelectSql(stParam).replaceAll("'", "''");
    }
}
