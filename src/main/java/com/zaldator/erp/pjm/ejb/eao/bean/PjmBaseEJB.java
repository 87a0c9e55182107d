/*
 * Serves as a stateless data-access layer for project management: each method builds SQL over the
 * project, vo, project change, vo change, payment, work-done and cost/price tree tables, runs it
 * through CawDs or the injected search bean, and hands back a SqlTable, a summed amount, a flag or
 * a map keyed by id. The bean keeps no per-call state; its fields are the injected beans and a
 * fixed list of work-done column names. Many public methods are thin overloads that forward to a
 * fuller one with zero or default arguments. Currency alignment recurs throughout: an amount is
 * converted through its domestic value and the caller's rate, rounded to two places, and left as
 * is when currencies match or a rate is zero. Tree methods take their table and column names from
 * the TreeType passed in, so one code path serves both cost and price trees.
 */
package com.zaldator.erp.pjm.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmStaticVar.AnalyLevel;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmStaticVar.WorkDone;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlGroupResult;
import com.zaldator.erp.sho.share.SqlTableFormula;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.TreeUtil;
import com.zaldator.erp.sho.share.builder.BrowseItemsBuilder;
import com.zaldator.erp.sho.share.builder.SqlTableGroupOptBuilder;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Registered under a fixed EJB name and reached through the PjmBaseLocal local interface, so
 * callers get it by injection; as a stateless bean it must not keep caller data in fields between
 * calls.
 */
@Stateless(name = "ce01_pjm/ProjectBaseEJB")
@Local(PjmBaseLocal.class)
public class PjmBaseEJB implements PjmBaseLocal {
    /**
     * Search bean used for single-table lookups given a table name and a raw condition string, as
     * in hasVO, isAncesAccount and getTreeWithAmtCalc.
     */
    @EJB
    protected MacSearchLocal search;
    @EJB
    protected SqlTableCurdEAO stEAO;
    @EJB
    CawEntityCurdAction curdEJB;

    /**
     * Work-done header columns fetched for statistics; getStatisticsTable reads only wd and vowd
     * from the rows selected with this list.
     */
    private final List<String> wdRelatedFields = Arrays.asList("wd", "vowd", "ttlwd", "wdDate", "vowdEst", "wdEst", "ttlwdEst", "wdDateEst");

    /**
     * Scans every cached project module for transaction headers whose detail lines, once tied to
     * this project, disagree on the analysis key, and returns the first conflict found as an error
     * CheckMsg with the offending header ids attached as a browse table; null means no conflict.
     */
    @Override
    public CheckMsg checkArApAnalysisCorrect(long beId, long pjId, AnalyLevel level) {
        // Nothing to check when analysis is off, the level is absent or no project id is given;
        // the same null as a passing check is returned.
        if (level == AnalyLevel.NoAnaly || level == null || pjId <= 0) return null;
        List<String> list = CawCache.getCache("pjm_pjmModule").getKeys();
        // Every module name held in the pjm_pjmModule cache is visited except the project, vo and
        // change modules themselves, which are the sources of the analysis rather than its users.
        for (String moduleName : list.stream().filter(val -> !MacUtil.isIn(val, "pjmf", "vo", "pjchg", "vochg")).distinct().collect(Collectors.toList())) {
            PjmModuleDto pjmModuledto = PjmUtil.getPjModuleDto(moduleName);
            // Keeps only the module's tables flagged by isNeedanalyarap and groups them by tree
            // type, so each group shares one node id field for building the line-level key.
            Map<TreeType, List<PjmTableDto>> map = pjmModuledto.getTableNames().stream().filter(val -> val.isNeedanalyarap()).collect(Collectors.groupingBy(val -> val.getType()));
            if (SHOUtil.hasData(map)) {
                for (TreeType type : map.keySet()) {
                    List<String> tables = map.get(type).stream().map(val -> val.getTableName()).collect(Collectors.toList());
                    if (SHOUtil.hasData(tables)) {
                        String fieldList = "";
                        // Line level keys each row by header, separator and tree-node id, e.g. hId
                        // 5 and node 12 give '5-_-12'; project level keys by header and pjId
                        // instead, so only a header spread over projects conflicts.
                        if (level == AnalyLevel.LineNo) {
                            fieldList = Arrays.asList("a.hId", "'-_-'", "a." + type.getIdField()).stream().collect(Collectors.joining(","));
                        }
                        if (level == AnalyLevel.Project) {
                            fieldList = "a.hId, '-_-' , a.pjId";
                        }
                        StringBuffer sql = new StringBuffer();
                        // Detail tables of the module are unioned into one derived table; the
                        // module's main table is left out because it holds the header row, not the
                        // analysed lines.
                        for (String table : tables) {
                            if (CawGlobal.getModule(moduleName).getMainTable().equals(table)) {
                                continue;
                            }
                            if (sql.toString().equals("")) {
                                // The inner subselect picks headers having at least one line on
                                // this project, and the outer select then takes every line of
                                // those headers, so lines pointing at other nodes or projects are
                                // included in the comparison.
                                sql.append("select a.hId, CONCAT(" + fieldList + ") as skey from " + table + " a where a.hId in ( select b.hId from " + table + " b where b.pjId = " + pjId + ")");
                            } else {
                                sql.append(" union all ");
                                sql.append("select  a.hId, CONCAT(" + fieldList + ") as skey from " + table + " a where a.hId in ( select b.hId from " + table + " b where b.pjId = " + pjId + ")");
                            }
                        }
                        // Self-joins the union with itself and keeps headers having two rows with
                        // different keys; e.g. header 5 with keys '5-_-12' and '5-_-13' is
                        // returned once thanks to the distinct.
                        String query = "select distinct c1.hId from ( " + sql + ") c1, ( " + sql + ") c2 where c1.hId = c2.hId and c1.skey != c2.skey;";
                        // The query runs only when at least one non-main table added a branch;
                        // with no branch the text would hold empty subselects.
                        if (!sql.toString().equals("")) {
                            SqlTable result = CawDs.getSqlResult(query);
                            if (SHOUtil.hasData(result)) {
                                // The first module and tree type that yields conflicting headers
                                // ends the whole scan; later modules and types are not examined.
                                CheckMsg chkMsg = new CheckMsg();
                                chkMsg.setType(MsgType.Error);
                                // The message text depends on the level: project level and line
                                // level each have their own resource key, used for both info and
                                // info_desc.
                                if (level == AnalyLevel.Project) {
                                    chkMsg.setInfo(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_project"));
                                    chkMsg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_project"));
                                }
                                if (level == AnalyLevel.LineNo) {
                                    chkMsg.setInfo(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_line"));
                                    chkMsg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_line"));
                                }
                                chkMsg.setKey("ce01_core_103000");
                                chkMsg.setPass(false);
                                BsRuleChkResult chkResult = new BsRuleChkResult();
                                chkResult.setBeId(beId);
                                chkResult.setStatus(false);
                                // Builds a browse column that shows each offending hId as a lookup
                                // into the module, so the user can open the transaction from the
                                // result table.
                                BrowseItemsBuilder builder = SHOUtil.getBrowseItemsBuilder(beId, moduleName);
                                builder.addLookupColumn("hId", CawGlobal.getModule(moduleName).getMess(), moduleName, 200);
                                chkResult.setShowTable(result);
                                chkResult.setBrowseItems(builder.build());
                                chkMsg.setJsonStr(JSON.toJSONString(chkResult));
                                // Locators are copied from the jsonParam of the first result row,
                                // and only when that text parses into a BsRuleChkResult.
                                BsRuleChkResult bsRuleResult = JSON.parseObject(result.getString(1, "jsonParam"), BsRuleChkResult.class);
                                if (bsRuleResult != null) {
                                    chkMsg.setLocators(bsRuleResult.getLocators());
                                }

                                return chkMsg;
                            }
                        }
                    }
                }
            }
        }
        // Reached when no module and tree type produced a conflicting header.
        return null;
    }

    /**
     * Lists earlier payment lines of a project, or of one vo, dated on or before asAtDate and
     * excluding one payment, and works out per line the amount already paid before it and the net
     * amount of the line, both in the caller's currency and in domestic currency.
     */
    @Override
    public SqlTable getPrePayment(boolean wholePj, long pjId, long voId, Date asAtDate, long exculdeId, long curId, Double rate, boolean onlyKeepTheLast) {
        SqlTable temp;
        if (wholePj) {
            // Whole-project mode takes lines of every vo; the ordering by voId, date and code
            // keeps each vo's lines adjacent and in time order, which the grouped reduce below
            // depends on.
            temp = CawDs.getSqlResult(StrUtil.genSqlStrObjects(
                    "select a.finalAmt,  a.domFinalAmt,  b.tDate, a.voId, b.curId, b.rate from pjpayt as a, mainpjpay as b where a.hId = b.id and b.pjId = ? and b.tDATE <= ? and b.id != ? order by a.voId,b.tDate,b.code;"
                    , pjId, asAtDate, exculdeId));
        } else {
            // Single-vo mode adds a voId filter but keeps the same ordering so the reduce sees one
            // group in date order.
            temp = CawDs.getSqlResult(StrUtil.genSqlStrObjects(
                    "select a.voId, a.finalAmt,  a.domFinalAmt,  b.tDate, a.voId, b.curId, b.rate  from pjpayt as a, mainpjpay as b where a.hId = b.id and b.pjId = ? and a.voId = ? and b.tDATE <= ? and b.id != ? "
                            + " order by a.voId,b.tDate,b.code;"
                    , pjId, voId, asAtDate, exculdeId));
        }
        // Working columns filled by the reduce below; last marks the final line of each voId
        // group.
        SqlTableUtil.createDoubleFields(temp, "preAmt", "netAmt", "domPreAmt", "domNetAmt");
        SqlTableUtil.createIntegerFields(temp, "last");
        SqlTable result = temp;
        if (SHOUtil.hasData(result)) {
            // The first callback sets a line's own net amounts, the second flags a line with
            // last=1, and the pair callback, grouped on voId, carries the previous line's figures
            // into the current one.
            SqlTableUtil.reduce(result, null, null, (cur) -> {
                        // set net amount
                        if (result.getLong(cur, "curId") == curId || rate == 0) {
                            // no multi currency
                            result.setDouble(cur, "netAmt", result.getDouble(cur, "finalAmt"));
                        } else {
                            result.setDouble(cur, "netAmt",
                                    MathLib.round(result.getDouble(cur, "domFinalAmt") / rate, 2));
                        }
                        result.setDouble(cur, "domNetAmt", result.getDouble(cur, "domFinalAmt"));

                    }, (rec) -> result.setInteger(rec, "last", 1), new String[]{"voId"}, (pre, cur) -> {
                        // set pre payment
                        if (result.getLong(cur, "curId") == curId || rate == 0) {
                            // no multi currency
                            result.setDouble(cur, "preAmt", result.getDouble(pre, "finalAmt"));
                        } else {
                            // In another currency the paid-before amount is the previous line's
                            // domestic pre-amount plus its domestic net, each converted by rate;
                            // e.g. 390 and 390 at rate 7.8 give 50 + 50 = 100.
                            result.setDouble(cur, "preAmt", MathLib.round(result.getDouble(pre, "domPreAmt") / rate, 2)
                                    + MathLib.round(result.getDouble(pre, "domNetAmt") / rate, 2));
                        }
                        result.setDouble(cur, "domPreAmt", result.getDouble(pre, "domFinalAmt"));

                        // recalc
                        if (result.getLong(cur, "curId") == curId || rate == 0) {
                            // no multi currency
                            result.setDouble(cur, "netAmt", result.getDouble(cur, "finalAmt") - result.getDouble(cur, "preAmt"));
                        } else {
                            // Net is this line's converted final amount less preAmt, e.g.
                            // converted 150 less preAmt 100 leaves 50.
                            result.setDouble(cur, "netAmt",
                                    MathLib.round(result.getDouble(cur, "domFinalAmt") / rate, 2) - MathLib.round(result.getDouble(cur, "preAmt"), 2));
                        }
                        // The domestic net is worked out the same way from domFinalAmt and
                        // domPreAmt, without any rate.
                        result.setDouble(cur, "domNetAmt", result.getDouble(cur, "domFinalAmt") - result.getDouble(cur, "domPreAmt"));

                    }
                    , false);
        }

        // Keeping only rows with last=1 leaves one line per vo, the one holding the latest running
        // figures of that vo.
        if (onlyKeepTheLast) {
            SqlTableUtil.filterByCond(result, cur -> result.getInteger(cur, "last") == 1);
        }

        return result;
    }

    /**
     * Get the Statistics table, for budget, VO, approved changes, variation change, all project amount
     *
     * @param pjId
     * @return
     */
    public SqlTable getStatisticsTable(long pjId) {
        // Single-row scratch table: it collects the summed vo, project change and vo change
        // figures and their margins before they are copied into the four-row statistics table.
        SqlTable temTable = new SqlTable();
        //add fields
        SqlTableUtil.createDoubleFields(temTable, "conSumVO", "cAmtVO", "gpVO", "gppVO", "wdAmtVO", "wdVO", "retVO", "retAmtVO", "ceilRetAmtVO",
                "conSumTtl", "cAmtTtl", "gpTtl", "gppTtl", "wdAmtTtl", "wdTtl", "retTtl", "ceilRetAmtTtl",
                "conSumBcpj", "cAmtBcpj", "gpBcpj", "gppBcpj", "wdAmtBcpj", "wdBcpj", "retBcpj", "retAmtBcpj", "ceilRetAmtBcpj",
                "conSumBcvo", "cAmtBcvo", "gpBcvo", "gppBcvo", "wdAmtBcvo", "wdBcvo", "retBcvo", "retAmtBcvo", "ceilRetAmtBcvo");
        //add data
        temTable.addRow();
        //get main project
        SqlTable mainpj = getMainProject(Arrays.asList(pjId), null);
        //get main Work Done for ar,ap
        long wdarId = mainpj.getLong(1, "wdarId");
        // Work-done headers stay null when the project links none; the later hasData checks then
        // leave the work-done amounts at zero.
        SqlTable mainwdar = null;
        SqlTable mainwdap = null;
        if (wdarId > 0) {
            mainwdar = getTable(Arrays.asList(wdarId), PjmStaticVar.WorkDone.WorkDoneAR.getMtableName(), wdRelatedFields);
        }
        long wdapId = mainpj.getLong(1, "wdapId");
        if (wdapId > 0) {
            mainwdap = getTable(Arrays.asList(wdapId), PjmStaticVar.WorkDone.WorkDoneAP.getMtableName(), wdRelatedFields);
        }

        //Sum conSumVO, cAmtVO
        SqlTable vo = getTable(Arrays.asList(pjId), "pjId", "mainvo",
                Arrays.asList(TreeType.Cost.getTtlAmtField(), TreeType.Price.getTtlAmtField()));
        // Sums the contract and cost totals over all vo of the project; the sums read the columns
        // by the names priceTtl and costTtl.
        temTable.setDouble(1, "conSumVO", Arrays.stream(vo.getDoubleArray("priceTtl")).sum());
        temTable.setDouble(1, "cAmtVO", Arrays.stream(vo.getDoubleArray("costTtl")).sum());
        // Sum conSumBcpj, cAmtBcpj
        SqlTable bcpj = getTable(Arrays.asList(pjId), "pjId", "mainpjchg",
                Arrays.asList(TreeType.Cost.getTtlAmtField(), TreeType.Price.getTtlAmtField()));
        // Same sums over the project changes (mainpjchg) of this project.
        temTable.setDouble(1, "conSumBcpj", Arrays.stream(bcpj.getDoubleArray("priceTtl")).sum());
        temTable.setDouble(1, "cAmtBcpj", Arrays.stream(bcpj.getDoubleArray("costTtl")).sum());
        // Sum conSumBcvo, cAmtBcvo
        SqlTable bcvo = getTable(Arrays.asList(pjId), "pjId", "mainvochg",
                Arrays.asList(TreeType.Cost.getTtlAmtField(), TreeType.Price.getTtlAmtField()));
        // Same sums over the vo changes (mainvochg) recorded against this project.
        temTable.setDouble(1, "conSumBcvo", Arrays.stream(bcvo.getDoubleArray("priceTtl")).sum());
        temTable.setDouble(1, "cAmtBcvo", Arrays.stream(bcvo.getDoubleArray("costTtl")).sum());
        // gpVO is contract less cost and gppVO the margin as a percentage rounded to two decimals,
        // e.g. 1000 and 800 give gp 200 and gpp round(0.2 * 10000) / 100 = 20.0.
        SqlTableFormula hisTableCalcBuilder = SqlTableFormula.build(temTable);
        hisTableCalcBuilder
                .addformula("gpVO", "${conSumVO} - ${cAmtVO}")//  Sum gpVO
                .addformula("gppVO", "Math.round(${gpVO}/${conSumVO} * 10000) / 100")// Sum gppVO
                .action();


        // gpBcpj
        temTable.setDouble(1, "gpBcpj", temTable.getDouble(1, "conSumBcpj") - temTable.getDouble(1, "cAmtBcpj"));
        // gppBcpj
        if (temTable.getDouble(1, "conSumBcpj") != 0) {
            // The change-level margin percentage is guarded against a zero contract sum, falling
            // back to 0, and is not rounded; e.g. gp 50 on a contract sum of 200 gives 25.0.
            temTable.setDouble(1, "gppBcpj", temTable.getDouble(1, "gpBcpj") / temTable.getDouble(1, "conSumBcpj") * 100);
        } else {
            temTable.setDouble(1, "gppBcpj", 0);
        }
        // gpBcvo
        temTable.setDouble(1, "gpBcvo", temTable.getDouble(1, "conSumBcvo") - temTable.getDouble(1, "cAmtBcvo"));
        // gppBcvo
        if (temTable.getDouble(1, "conSumBcvo") != 0) {
            // Same guarded percentage for vo changes.
            temTable.setDouble(1, "gppBcvo", temTable.getDouble(1, "gpBcvo") / temTable.getDouble(1, "conSumBcvo") * 100);
        } else {
            temTable.setDouble(1, "gppBcvo", 0);
        }

        //init
        SqlTable sumTable = PjmUtil.initStatisticsTable();

        // conAmt
        sumTable.setDouble(1, "conAmt", mainpj.getDouble(1, "priceTtl"));
        // Rows 1 to 4 of the statistics table hold, in this order, the main project, the vo
        // totals, the project changes and the vo changes; every column below is filled in that row
        // order.
        sumTable.setDouble(2, "conAmt", temTable.getDouble(1, "conSumVO"));
        sumTable.setDouble(3, "conAmt", temTable.getDouble(1, "conSumBcpj"));
        sumTable.setDouble(4, "conAmt", temTable.getDouble(1, "conSumBcvo"));
        // costAmt
        sumTable.setDouble(1, "costAmt", mainpj.getDouble(1, "costTtl"));
        sumTable.setDouble(2, "costAmt", temTable.getDouble(1, "cAmtVO"));
        sumTable.setDouble(3, "costAmt", temTable.getDouble(1, "cAmtBcpj"));
        sumTable.setDouble(4, "costAmt", temTable.getDouble(1, "cAmtBcvo"));
        // gpAmt
        sumTable.setDouble(1, "gpAmt", mainpj.getDouble(1, "gpMc"));
        sumTable.setDouble(2, "gpAmt", temTable.getDouble(1, "gpVO"));
        sumTable.setDouble(3, "gpAmt", temTable.getDouble(1, "gpBcpj"));
        sumTable.setDouble(4, "gpAmt", temTable.getDouble(1, "gpBcvo"));
        // gpPercent
        sumTable.setDouble(1, "gpPercent", mainpj.getDouble(1, "gppMc"));
        sumTable.setDouble(2, "gpPercent", temTable.getDouble(1, "gppVO"));
        sumTable.setDouble(3, "gpPercent", temTable.getDouble(1, "gppBcpj"));
        sumTable.setDouble(4, "gpPercent", temTable.getDouble(1, "gppBcvo"));
        // wdAmtar
        double wdar = 0;
        double vowdar = 0;
        // Work-done wd feeds the project row and vowd the vo row, for AR and AP alike; both
        // default to zero when no work-done header is linked.
        if (SHOUtil.hasData(mainwdar)) {
            wdar = mainwdar.getDouble(1, "wd");
            vowdar = mainwdar.getDouble(1, "vowd");
        }
        double wdap = 0;
        double vowdap = 0;
        if (SHOUtil.hasData(mainwdap)) {
            wdap = mainwdap.getDouble(1, "wd");
            vowdap = mainwdap.getDouble(1, "vowd");
        }
        sumTable.setDouble(1, "wdAmtar", wdar);
        sumTable.setDouble(2, "wdAmtar", vowdar);
        // Change rows carry no work-done amount.
        sumTable.setDouble(3, "wdAmtar", 0d);
        sumTable.setDouble(4, "wdAmtar", 0d);
        // wdAmtap
        sumTable.setDouble(1, "wdAmtap", wdap);
        sumTable.setDouble(2, "wdAmtap", vowdap);
        sumTable.setDouble(3, "wdAmtap", 0d);
        sumTable.setDouble(4, "wdAmtap", 0d);
        // retentionPercent
        sumTable.setDouble(1, "retentionPercent", mainpj.getDouble(1, "retention"));
        // Retention belongs to the project as a whole, so only row 1 takes it and the other rows
        // are zeroed.
        sumTable.setDouble(2, "retentionPercent", 0d);
        sumTable.setDouble(3, "retentionPercent", 0d);
        sumTable.setDouble(4, "retentionPercent", 0d);
        
        // retentionAmt
        sumTable.setDouble(1, "retentionAmt", mainpj.getDouble(1, "retentionAmt"));
        sumTable.setDouble(2, "retentionAmt", 0d);
        sumTable.setDouble(3, "retentionAmt", 0d);
        sumTable.setDouble(4, "retentionAmt", 0d);
        // ceilRetentionAmt
        sumTable.setDouble(1, "ceilRetentionAmt", mainpj.getDouble(1, "ceilRetentionAmt"));
        sumTable.setDouble(2, "ceilRetentionAmt", 0d);
        sumTable.setDouble(3, "ceilRetentionAmt", 0d);
        sumTable.setDouble(4, "ceilRetentionAmt", 0d);

        // if last row is summary
        int lastRow = sumTable.size();
        // A trailing Total row is dropped before a new one is appended, so the column sums below
        // never count an older total.
        if (sumTable.getString(lastRow, "dataSource").equals("Total")) {
            sumTable.deleteRow(lastRow);
        }
        // add summary
        lastRow = sumTable.addRow();
        // Every numeric column of the new row becomes the sum of that column down the table.
        List<SqlTableField> fileds = sumTable.getFields();
        for (SqlTableField sqlTableField : fileds) {
            String fieldName = sqlTableField.getName();
            if (SqlTableUtil.isNumberFields(sumTable, fieldName)) {
                sumTable.setValue(lastRow, fieldName, Arrays.stream(sumTable.getDoubleArray(fieldName)).sum());
            }
        }
        // The Total label lets a later call find and drop this row; retentionPercent is then reset
        // to the project's own rate, since adding percentages across rows does not give a rate.
        sumTable.setString(lastRow, "dataSource", "Total");
        // special for retentionPercent
        sumTable.setDouble(lastRow, "retentionPercent", mainpj.getDouble(1, "retention"));
        // calc gpPercent
        SqlTableFormula.build(sumTable)
                .addformula("gpPercent", "Math.round(${gpAmt}/Math.abs(${conAmt}) * 10000) / 100")
                .action();
        // calc wdPercentar
        SqlTableFormula.build(sumTable)
                .addformula("wdPercentar", "Math.round(${wdAmtar}/${conAmt} * 10000) / 100")
                .action();
        // calc wdPercentap
        SqlTableFormula.build(sumTable)
                .addformula("wdPercentap", "Math.round(${wdAmtap}/${costAmt} * 10000) / 100")
                .action();
        // Percentages were recomputed on every row, Total included: gpPercent divides by the
        // absolute contract amount so a negative contract keeps the margin's sign, wdPercentar
        // uses conAmt and wdPercentap uses costAmt; e.g. wdAmtar 300 on conAmt 1200 gives 25.0.
        return sumTable;
    }


    /**
     * Finds the work-done header of the project in the main table of the given kind and wraps the
     * first id found in a lookup dto for wdar or wdap; null when the project has none.
     */
    public StLookupDto getRelatedWorkDone(PjmStaticVar.WorkDone wd, long pjId) {
        SqlTable temp = CawDs.getSqlResult("select id from " + wd.getMtableName() + " where pjId = " + pjId);
        StLookupDto dto = null;
        if (SHOUtil.hasData(temp)) {
            dto = StLookupLib.getDto(wd == WorkDone.WorkDoneAR ? "wdar" : "wdap", ConvertLib.toLong(temp.getLong(1, "id")));
        }

        return dto;
    }

    /**
     * Get control account for cost Node or price Node
     *
     * @param id    node id
     * @param type  tree type
     * @return a long, if no matched, return 0;
     */
    public long getControlAccount(long id, TreeType type) {

        // Reads the control account stored on the node row of the type's tree table; 0 when the
        // node is not found.
        SqlTable accTree = CawDs.getSqlResult("select accId from " + type.getTable() + " where id = " + id);

        if (SHOUtil.hasData(accTree)) {
            return accTree.getLong(1, "accId");
        } else {
            return 0;
        }

    }

    /**
     * Loads the whole chart of accounts of the entity's account set, ordered by code, and lets
     * TreeUtil walk down from accId through the upLvlAccId links; the code order decides which
     * child the walk reaches first.
     */
    @Override
    public long getFristLeafAccount(long beId, long accId) {
        SqlTable accTree = CawDs.getSqlResult("select a.id, a.upLvlAccId from chacc a, befile b where a.coaSetId = b.coaSetId and b.beId = " + beId + " order by code");
        return TreeUtil.getFristLeafNode(accTree, "upLvlAccId", "id", accId);
    }

    /**
     * True when any work-done AR or AP header refers to the project; the union lets one round trip
     * answer for both kinds.
     */
    public boolean occupiedByWorkDone(long pjId) {
        StringBuffer sql = new StringBuffer();
        sql.append(StrUtil.genSqlStrObjects("select 1 from mainwdar where pjId = ?", pjId));
        sql.append(" union all ");
        sql.append(StrUtil.genSqlStrObjects("select 1 from mainwdap where pjId = ?", pjId));
        SqlTable tempTable = CawDs.getSqlResult(sql.toString());
        if (SHOUtil.hasData(tempTable)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the nodes is occupied by other project modules, and return a list contains all occupied nodes
     *
     * @param type    the tree type
     * @param tree    the target tree
     * @return a all id of nodes in the tree which occupied by other Tran
     */
    public List<Long> occupiedByOthersProjectModules(TreeType type, SqlTable tree) {
        // Distinct non-zero node ids of the tree; zero ids stand for rows not yet saved and cannot
        // be occupied.
        List<Long> ids = Arrays.stream(tree.getLongArray("id")).distinct().filter(val -> val != 0).boxed().collect(Collectors.toList());
        String ids_str = StrUtil.forIn(ids);
        // With no saved nodes nothing can be occupied, and the method falls through to return an
        // empty list.
        if (SHOUtil.hasData(ids)) {


            StringBuffer sql = new StringBuffer();
            // A node counts as occupied when a save-table row from any transaction type other than
            // pjmf uses it, or when a work-done row uses it.
            sql.append(StrUtil.genSqlStrObjects("select " + type.getIdField() + " from " + type.getSaveTable() + " where tranType != 'pjmf' and " + type.getIdField() + " in (?)", ids_str));
            sql.append(" union all ");
            sql.append(StrUtil.genSqlStrObjects("select " + type.getIdField() + " from " + type.getWdTable() + " where " + type.getIdField() + " in (?);", ids_str));


            SqlTable tempTable = CawDs.getSqlResult(sql.toString());
            // get result
            List<Long> result = ListLib.newList();
            if (SHOUtil.hasData(tempTable)) {

                // Occupied ids are gathered once each, although the union can return the same id
                // several times.
                for (long id : tempTable.getLongArray(type.getIdField())) {
                    if (!result.contains(id)) {
                        result.add(id);
                    }
                }
            }

            // add parent node in the result
            List<Long> disableOptNodes = ListLib.newList();
            // For each tree row the node itself is recorded when occupied; otherwise the walk
            // climbs parent links and records the first occupied ancestor, so one used node can be
            // recorded many times, once per descendant row.
            for (int rec : tree) {
                long id = tree.getLong(rec, "id");
                if (result.contains(id)) {
                    // if the same node occupied by other project modules, no need to extract parent node
                    disableOptNodes.add(id);
                    // skip this nodes
                } else {
                    long parentId = tree.getLong(rec, "parentId");
                    while (parentId > 0) {
                        // parentId points at a parent's treeId, not its id, so the lookup seeks on
                        // treeId and then reads the parent's id for the occupied test.
                        int parent_row = SqlTableUtil.seekSingleRow(tree, "treeId", parentId);
                        if (parent_row < 0) {
                            // A parentId with no matching treeId is reported through SHOUtil.error
                            // as a broken tree.
                            SHOUtil.error("the tree structure maybe not correct");
                        }
                        long tempId = tree.getLong(parent_row, "id");
                        if (result.contains(tempId)) {
                            disableOptNodes.add(tempId);
                            break;
                        }
                        parentId = tree.getLong(parent_row, "parentId");
                    }
                }
            }
            // When anything is blocked the root row, the one with parentId 0, is added too; e.g.
            // root R, child A and grandchild B used by a project change give [B, R].
            if (SHOUtil.hasData(disableOptNodes)) {
                int row = SqlTableUtil.seekSingleRow(tree, "parentId", 0L);
                disableOptNodes.add(tree.getLong(row, "id"));
            }
            // The list can hold duplicates and is empty when no node or ancestor is occupied.
            return disableOptNodes;

        }

        return ListLib.newList();
    }

    /**
     * Get the pj information (project, vo, costpj or pricepj) of the previous transaction
     *
     * @param sourceType transaction type
     * @param sourceId   transaciton hId
     * @param lot        transaction lot
     * @param proId      transaction product Id
     * @return
     */
    @Override
    public SqlTable getPreTranPjInfo(String sourceType, long sourceId, String lot, long proId) {
        // The footer table of the source module is named by its mainFooter parameter; a missing
        // module or parameter means there is nothing to read.
        Module module = CawGlobal.getModule(sourceType);
        String mainFooterName = "";
        if (module != null && module.getParam().containsKey("mainFooter")) {
            mainFooterName = module.getParam().get("mainFooter");
        }

        // no footer table for this module
        if (mainFooterName == null || StringLib.isEmpty(mainFooterName)) {
            return null;
        }
        Set<String> columns = CawGlobal.getDDTable(mainFooterName).getColumn().keySet();
        // Cost fields take precedence; the price field set is checked only when at least one cost
        // field is missing from the footer.
        boolean existedCost = columns.containsAll(Arrays.asList(PjmStaticVar.pjmTranFields));
        boolean existedPrice = false;

        // fall back to the price fields when the cost fields are missing
        if (!existedCost) {
            existedPrice = columns.containsAll(Arrays.asList(PjmStaticVar.pjmTranPriceFields));
        }

        // Reads the node, project, vo and level-number columns of the footer line matching header
        // id, lot and product; the result can hold several rows or none.
        if (existedCost && module != null) {
            String sqlQuery = StrUtil.genSqlStrObjects("select a.costpjId, a.pjId, a.voId, a.costpjIdLevelNo from " + mainFooterName + " as a"
                    + " where a.hId = ? and a.lot = ? and a.proId = ?", sourceId, lot, proId);
            return CawDs.getSqlResult(sqlQuery);
        } else if (existedPrice && module != null) {
            String sqlQuery = StrUtil.genSqlStrObjects("select a.pricepjId, a.pjId, a.voId, a.pricepjIdLevelNo from " + mainFooterName + " as a"
                    + " where a.hId = ? and a.lot = ? and a.proId = ?", sourceId, lot, proId);
            return CawDs.getSqlResult(sqlQuery);
        }


        return null;
    }


    /**
     * Get all allpjcost/allpjprice, without the currency conversion
     *
     * @param ids
     * @param dto
     * @return
     */
    public SqlTable getAllPjStock(long[] ids, PjmModuleDto dto, TreeType type) {
        // Shorthand with entity 0, currency 0 and rate 0: the currency then resolves to the
        // domestic currency of entity 0 and every amount stays at its rounded domestic value.
        return getAllPjStock(0, ids, dto, type, 0l, 0.0);
    }

    /**
     * Get all allpjcost/allpjprice
     *
     * @param ids
     * @param dto
     * @param curId curId which wanted to aligne with
     * @param rate  rate which wanted to aligne with
     * @return
     */
    public SqlTable getAllPjStock(long beId, long[] ids, PjmModuleDto dto, TreeType type, long curId, double rate) {
        MacQuery query = new MacQuery();
        // A non-positive currency defaults to the entity's domestic currency.
        if (curId <= 0) {
            curId = MacUtil.getDomCurId(beId);
        }
        // Only rows whose tranType equals the module name in dto, and whose node id is in ids, are
        // read from the type's save table.
        query.setQuery(StrUtil.genSqlStrObjects("select " + type.getIdField() + ", amt, domAmt , pjId, voId, curId, rate from "
                + type.getSaveTable() + " where "
                + "tranType = ? and " + type.getIdField() + " in (?)", dto.getModuleName(), StrUtil.forIn(ids)));
        SqlTable tempTable = CawDs.getSqlResult(query);
        // if exist data, alignment with curId, rate
        if (SHOUtil.hasData(tempTable)) {
            SqlTableUtil.createDoubleFields(tempTable, "amtByCurId");
            // amtByCurId aligns every row to the caller's currency through its domestic amount:
            // domestic currency or a zero rate keeps domAmt rounded, otherwise e.g. domAmt 780 at
            // rate 7.8 gives 100.00.
            for (int rec : tempTable) {
                // convert according to domamt
                if (rate == 0 || curId == MacUtil.getDomCurId(beId)) {
                    tempTable.setDouble(rec, "amtByCurId",
                            MathLib.round(tempTable.getDouble(rec, "domAmt"), 2));
                } else {
                    tempTable.setDouble(rec, "amtByCurId",
                            MathLib.round(tempTable.getDouble(rec, "domAmt") / rate, 2));
                }
            }
            return tempTable;
        } else {
            // An empty table rather than null is returned when the query finds no rows.
            return new SqlTable();
        }

    }

    /**
     * Runs the select statement EntityLib builds from the data-dictionary definition of the type's
     * save table, giving a table with that table's columns.
     */
    @Override
    public SqlTable getEmptyAllPjStockTable(TreeType type) {
        // get empty table
        DdTable table = CawGlobal.getDDTable(type.getSaveTable());
        StringBuilder sb = new StringBuilder();
        sb.append(EntityLib.getSelectTableSql(type.getSaveTable(), table));
        return CawDs.getSqlResult(sb.toString());
    }

    // currency changed, find out transactions with different currency
    public List<Long> transactionswithDiffCur(String moduleName, long curId, long[] ids) {
        // The module is taken from moduleCache; an unknown module, or a main table without a curId
        // column, yields an empty list.
        Module module = (Module) CawCache.getObject("moduleCache", moduleName);
        if (module != null) {
            String tableName = module.getMainTable();
            DdTable table = CawGlobal.getDDTable(tableName);
            if (!table.getColKeys().contains("curId")) {
                return new ArrayList<Long>();
            }
            MacQuery query = new MacQuery();
            query.setQuery(StrUtil.genSqlStrObjects("select id from ? where id in (?) and curId != ?", tableName, StrUtil.forIn(ids), curId));

            SqlTable tempTable = CawDs.getSqlResult(query);
            if (SHOUtil.hasData(tempTable)) {
                // Distinct positive ids of headers whose currency differs from curId.
                return Arrays.stream(tempTable.getLongArray("id")).distinct().filter(val -> val > 0).boxed().collect(Collectors.toList());
            } else {
                return new ArrayList<Long>();
            }
        } else {
            return new ArrayList<Long>();
        }
    }

    // find related transactions dated earlier than the given date
    @Override
    public List<CheckMsg> earlierThanForProject(long id, Date date, String module) {
        // Lists one error message for each related transaction dated before the given date: a vo
        // checks its own vo changes, a project checks its vo and project changes, and any other
        // module returns an empty list.
        List<CheckMsg> msglist = ListLib.newList();
        StringBuffer buffer = new StringBuffer();
        if (module.equals("vo")) {
            buffer.append("select a.code as tranCode, 'vochg' as tranType from mainvochg a where a.id != 0 and  a.voId = " +
                    id + " and a.tDate < '" + DateLib.dateToString(date) + "'");
        } else if (module.equals("pjmf")) {
            buffer.append("select a.code as tranCode, 'vo' as tranType from mainvo a where a.id != 0 and a.pjId = " +
                    id + " and a.tDate < '" + DateLib.dateToString(date) + "'");
            buffer.append(" union all ");
            buffer.append("select a.code as tranCode, 'pjchg' as tranType from mainpjchg a where a.id != 0 and a.pjId = " +
                    id + " and a.tDate < '" + DateLib.dateToString(date) + "'");
        } else {
            return msglist;
        }
        SqlTable chkTable = CawDs.getSqlResult(buffer.toString());
        // An empty or null result means no earlier transaction and the empty list is returned.
        if (chkTable == null || chkTable.size() <= 0) {
            return msglist;
        } else {
            // Each offending row yields a FAILED_SAVE message whose text fills %currentModule%,
            // %module% and %tranCode%; e.g. a project checking an earlier vo gets the project's
            // and vo's module names and that vo's code.
            for (int rec : chkTable) {
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                String info = CawGlobal.getMess("ce01_pjm.dateEarlierThan");
                info = info.replace("%currentModule%", CawGlobal.getMess(CawGlobal.getModule(module).getMess()));
                info = info.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(chkTable.getValueStr(rec, "tranType")).getMess()));
                info = info.replace("%tranCode%", chkTable.getValueStr(rec, "tranCode"));
                msg.setInfo_desc(info);
                msglist.add(msg);
            }
            return msglist;
        }
    }

    /**
     * Get net Amount for payment
     *
     * @param isVo             true to filter by vo, false to filter by project
     * @param tranId           vo id or project id
     * @param excludePaymentId payment to exclude
     * @param asAtDate         latest payment date to include
     * @return
     */
    public double getNetAmountForPayment(boolean isVo, long tranId, long excludePaymentId, Date asAtDate) {
        // Sums the stored netAmt of payment lines on or before asAtDate, excluding one payment; vo
        // mode filters on the line's voId, project mode on the header's pjId. Returns 0.0 when no
        // line matches.
        SqlTable tempTable = null;
        MacQuery query = new MacQuery();
        if (isVo) {
            query.setQuery(StrUtil.genSqlStrObjects("select b.netAmt from pjpayt b, mainpjpay as a where b.hId = a.id and a.tDate <= ? and b.hId != ? and b.voId = ?", asAtDate, excludePaymentId, tranId));
        } else {
            query.setQuery(StrUtil.genSqlStrObjects("select b.netAmt from pjpayt b, mainpjpay as a where b.hId = a.id and a.tDate <= ? and b.hId != ? and a.pjId = ?", asAtDate, excludePaymentId, tranId));
        }

        tempTable = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(tempTable)) {
            return Arrays.stream(tempTable.getDoubleArray("netAmt")).sum();
        }
        return 0.0;
    }


    /**
     * Fetches rows whose key field is in ids; null or empty fields select every column, and rows
     * with id 0 are always left out. A null query result becomes an empty table, so callers never
     * receive null.
     */
    public SqlTable getTable(List<Long> ids, String KeyFieldName, String tableName, List<String> fields) {
        SqlTable tempTable = null;
        MacQuery query = new MacQuery();
        String fieldsStr = "";
        if (SHOUtil.hasData(fields)) {
            fieldsStr = fields.stream().collect(Collectors.joining(","));
        } else {
            // if empty get all fields
            fieldsStr = "*";
        }
        query.setQuery(StrUtil.genSqlStrObjects("select " + fieldsStr + " from " + tableName + " where id != 0 and "
                + KeyFieldName + " in (?)", StrUtil.forIn(ids)));
        tempTable = CawDs.getSqlResult(query);
        if (tempTable != null) {
            return tempTable;
        } else {
            return new SqlTable();
        }
    }

    /**
     * Array variant of the key-field lookup with the same field and id-0 rules.
     */
    @Override
    public SqlTable getTable(long[] ids, String KeyFieldName, String tableName, List<String> fields) {
        SqlTable tempTable = null;
        MacQuery query = new MacQuery();
        String fieldsStr = "";
        if (SHOUtil.hasData(fields)) {
            fieldsStr = fields.stream().collect(Collectors.joining(","));
        } else {
            // if empty get all fields
            fieldsStr = "*";
        }
        query.setQuery(StrUtil.genSqlStrObjects("select " + fieldsStr + " from " + tableName + " where id != 0 and "
                + KeyFieldName + " in (?)", StrUtil.forIn(ids)));
        tempTable = CawDs.getSqlResult(query);
        if (tempTable != null) {
            return tempTable;
        } else {
            return new SqlTable();
        }
    }

    /**
     * Get table according to key field with in condition
     *
     * @param ids
     * @param tableName
     * @param fields    fields to be displayed
     * @return
     */
    public SqlTable getTable(List<Long> ids, String tableName, List<String> fields) {
        SqlTable tempTable = null;
        MacQuery query = new MacQuery();
        String fieldsStr = "";
        if (SHOUtil.hasData(fields)) {
            fieldsStr = fields.stream().collect(Collectors.joining(","));
        } else {
            // if empty get all fields
            fieldsStr = "*";
        }
        query.setQuery(StrUtil.genSqlStrObjects("select " + fieldsStr + " from " + tableName + " where id != 0 and id in (?)", StrUtil.forIn(ids)));
        tempTable = CawDs.getSqlResult(query);
        if (tempTable != null) {
            return tempTable;
        } else {
            return new SqlTable();
        }
    }

    @Override
    public SqlTable getMainProject(List<Long> pjIds, List<String> fields) {
        // Selects from mainpj by id; null or empty fields select all columns.
        return this.getTable(pjIds, "mainpj", fields);
    }

    @Override
    public SqlTable getMainVO(List<Long> ids, List<String> fields) {
        // Selects from mainvo by id with the same field rules.
        return this.getTable(ids, "mainvo", fields);
    }


    public SqlTable getNewestPayment(long pjId) {
        // Newest payment with no payment excluded; id 0 never matches a real header.
        return getNewestPayment(pjId, 0l);
    }

    /**
     * Get the newest previous payment of the project
     *
     * @param pjId
     * @param excludePaymentId payment to exclude, 0 if none
     * @return the newest payment
     */
    public SqlTable getNewestPayment(long pjId, long excludePaymentId) {
        // The newest payment is the latest tDate, ties broken by the lowest id, excluding one
        // payment; null when the project has no other payment.
        MacQuery query = new MacQuery();
        query.setQuery(StrUtil.genSqlStrObjects("select a.* from mainpjpay as a where a.pjId = ? and a.id != ? order by a.tDate desc, a.id limit 1", pjId, excludePaymentId));
        SqlTable tempTable = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(tempTable)) {
            return tempTable;
        }
        return null;
    }

    /**
     * Get the level at which the ancestor account is found, 0 if it is not an ancestor
     *
     * @param ancesId
     * @param currentId
     * @param maxLevel
     * @return
     */
    @Override
    public int isAncesAccount(long ancesId, long currentId, int maxLevel) {
        // Climbs one parent link per recursive call and returns the maxLevel value at which
        // ancesId appears as the parent; e.g. started at 1 with C under B under A and ancesId A,
        // C's parent B does not match, the call on B at level 2 finds A and returns 2.
        int defaultLevel = 0;
        // Depth is capped at 20 levels to stop runaway recursion on a looping account tree.
        if (maxLevel >= 20) {
            CawLog.warn("account level is more than 20");
            return defaultLevel;
        }
        SqlTable account = search.searchDataByCond("chacc", "id=" + currentId);
        // Reaching a top-level account, or an id with no row, ends the climb with 0.
        if (SHOUtil.hasData(account) && account.getLong(1, "upLvlAccId") != 0) {
            if (account.getLong(1, "upLvlAccId") == ancesId) {
                return maxLevel;
            }
            return isAncesAccount(ancesId, account.getLong(1, "upLvlAccId"), maxLevel + 1);
        }
        return defaultLevel;
    }

    /**
     * Get all of descendant account
     *
     * @param ancesId
     * @param currentLevel
     * @param ids:      the descendant ids collected so far
     * @return
     */
    public List<Long> getDesceAccounts(long ancesId, int currentLevel, List<Long> ids) {
        // Collects every descendant of ancesId depth-first, appending each child before recursing
        // into it when it is a group account; the same list is threaded through and returned.
        if (ids == null) {
            ids = new ArrayList<Long>();
        }
        // Stops at 20 levels and returns what has been gathered, guarding against a looping
        // account tree.
        if (currentLevel >= 20) {
            CawLog.warn("account level is more than 20");
            return ids;
        }
        SqlTable account = search.searchDataByCond("chacc", "upLvlAccId=" + ancesId);
        if (SHOUtil.hasData(account)) {
            for (int rec : account) {
                ids.add(account.getLong(rec, "id"));
                if (account.getBoolean(rec, "groupAcc")) {
                    ids = getDesceAccounts(account.getLong(rec, "id"), currentLevel + 1, ids);
                }
            }

        } else {
            return ids;
        }
        return ids;
    }

    public boolean hasVO(long pjId) {
        // True when at least one vo row refers to the project.
        SqlTable pj = search.searchDataByCond("mainvo", "pjId=" + pjId);
        if (SHOUtil.hasData(pj)) {
            return true;
        }
        return false;
    }

    public boolean hasProjects(long beId) {
        // True when the entity owns at least one project.
        SqlTable pj = search.searchDataByCond("mainpj", "beId=" + beId);
        if (SHOUtil.hasData(pj)) {
            return true;
        }
        return false;
    }

    public double getNetAmountForPayment(long pjId, long excludePaymentId, Date date) {
        // Project-level net amount of payments, excluding one payment.
        return this.getNetAmountForPayment(false, pjId, excludePaymentId, date);
    }

    public double getVOTtlAmtForProject(long pjId, boolean hasChange, TreeType type) {
        // Total with no vo excluded.
        return this.getVOTtlAmtForProject(pjId, 0, hasChange, type);
    }

    /**
     * Get total vo amount and chg amount for the project
     *
     * @param pjId
     * @param excludeVoId vo id to exclude, 0 if none
     * @param hasChange
     * @param type
     * @return
     */
    public double getVOTtlAmtForProject(long pjId, long excludeVoId, boolean hasChange, TreeType type) {
        // Sums the type's total field over the project's vo headers except excludeVoId and, when
        // hasChange is set, over vo changes of the project not belonging to that vo; e.g. two vo
        // of 500 and 300 plus changes of 40 give 840.
        MacQuery query = new MacQuery();
        double voAmt = 0;
        double chgAmt = 0;
        // get vo amt
        query.setQuery(StrUtil.genSqlStrObjects("select a." + type.getTtlAmtField() + " from mainvo as a where a.pjId = ? and a.id != ?", pjId, excludeVoId));
        SqlTable vo = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(vo)) {
            voAmt = Arrays.stream(vo.getDoubleArray(type.getTtlAmtField())).sum();
        }

        // get vo change amt
        if (hasChange) {
            query.setQuery(StrUtil.genSqlStrObjects("select a." + type.getTtlAmtField() + " from mainvochg as a where a.pjId = ? and a.voId != ?", pjId, excludeVoId));
            SqlTable vochg = CawDs.getSqlResult(query);
            if (SHOUtil.hasData(vochg)) {
                chgAmt = Arrays.stream(vochg.getDoubleArray(type.getTtlAmtField())).sum();
            }
        }

        return voAmt + chgAmt;
    }


    // get all vo of the project
    public SqlTable getAllProjectVOInfo(long pjid) {
        // All vo headers of the project, every column.
        return search.searchDataByCond("mainvo", "pjId = " + pjid);
    }


    /**
     * Get detail information For tree Type
     *
     * @param beId      business entity id
     * @param pjId      project Id
     * @param voId      vo id
     * @param type      tree Type
     * @param exculdeId id of the transaction to exclude
     * @param module    module name which as base calculate the information
     * @param curId     project currency id
     * @param rate      project rate
     * @return the tree with the calculated amounts
     */
    public SqlTable getTreeWithAmtCalc(long beId, long pjId, long voId, TreeType type, long exculdeId, String module, long curId, double rate) {
        // Start time for the slow-call log at the end.
        long start = System.currentTimeMillis();
        MacQuery query = new MacQuery();
        long exculdeVoId = 0;
        long exculdePjChgId = 0;
        long exculdeVoChgId = 0;
        boolean isDom = false;
        // A non-positive currency defaults to the entity's domestic currency.
        if (curId <= 0) {
            curId = MacUtil.getDomCurId(beId);
        }
        if (curId == MacUtil.getDomCurId(beId)) {
            isDom = true;
        }
        // The exclude id applies only to the module's own transaction type, so the record being
        // edited is not counted among the previous amounts.
        if (module.equals("vo")) {
            exculdeVoId = exculdeId;
        }
        if (module.equals("pjchg")) {
            exculdePjChgId = exculdeId;
        }
        if (module.equals("vochg")) {
            exculdeVoChgId = exculdeId;
        }

        // get tree
        SqlTable tree = search.searchDataByCond(type.getTable(), "hId = " + pjId);

        // get project currency information
        SqlTable pj = this.getMainProject(Arrays.asList(pjId), Arrays.asList("curId", "rate"));
        // Without a project header there is no currency to convert from and an empty table is
        // returned.
        if (!SHOUtil.hasData(pj)) {
            return new SqlTable();
        }
        long pjCurId = pj.getLong(1, "curId");
        double pjRate = pj.getDouble(1, "rate");
        SqlTableUtil.createDoubleFields(tree, "pjAmt", "preVoAmt", "prePjchgAmt", "preVochgAmt", "preTtlamt");
        // pjAmt = amt convert with the rate and curId
        for (int rec : tree) {
            // pjAmt is the node's project amount in the caller's currency via domestic: e.g. amt
            // 100 at project rate 7.8 and caller rate 1 gives round(780.00 / 1) = 780.00; same
            // currency or any zero rate copies amt.
            if (pjCurId == curId || rate == 0 || pjRate == 0) {
                // no multi currency
                tree.setDouble(rec, "pjAmt", tree.getDouble(rec, "amt"));
            } else {
                // has multi currency
                tree.setDouble(rec, "pjAmt",
                        MathLib.round(MathLib.round(tree.getDouble(rec, "amt") * pjRate, 2) / rate, 2));
            }
            // amt is cleared once copied into pjAmt; later steps read pjAmt.
            tree.setDouble(rec, "amt", 0);
        }
        // Approved vo amounts are summed per node for the vo and vo change modules; a vo change
        // restricts them to its own vo.
        if (MacUtil.isIn(module, "vo", "vochg")) {
            // get all approved vo Amt
            String mysql = StrUtil.genSqlStrObjects("select sum(a.amt) as amt, a." + type.getIdField()
                            + ", b.curId, b.rate from " + type.getVoTableName() + " as a, mainvo as b " +
                            " where a.hId = b.id and b.pjId = ? and b.id != ?"
                    , pjId, exculdeVoId);
            if (module.equals("vochg")) {
                mysql += " and b.id = " + voId;
            }
            mysql += " group by a." + type.getIdField() + ", b.curId, b.rate;";
            query.setQuery(mysql);
            SqlTable vo = CawDs.getSqlResult(query);
            if (SHOUtil.hasData(vo)) {
                for (int vo_row : vo) {
                    long nodeId = vo.getLong(vo_row, type.getIdField());
                    long voCurId = vo.getLong(vo_row, "curId");
                    double voRate = vo.getDouble(vo_row, "rate");
                    double amt = 0;
                    if (voCurId == curId || voRate == 0 || rate == 0) {
                        // no multiple curId
                        amt = vo.getDouble(vo_row, "amt");
                    } else {
                        // has multiple curId
                        amt = MathLib.round(MathLib.round(vo.getDouble(vo_row, "amt") * voRate, 2) / rate, 2);
                    }
                    // Rows are numbered from 1, so a result of 0 or less means the node is not in
                    // this project's tree and the amount is skipped.
                    int tree_row = SqlTableUtil.seekSingleRow(tree, "id", nodeId);
                    if (tree_row > 0) {
                        tree.setDouble(tree_row, "preVoAmt", tree.getDouble(tree_row, "preVoAmt") + amt);
                    }
                }
            }
        }
        // Approved project changes are summed per node for the vo and project change modules,
        // restricted to nodes of this project's tree and excluding the change being edited.
        if (MacUtil.isIn(module, "vo", "pjchg")) {
            // get all approved pjchg Amt
            query.setQuery(StrUtil.genSqlStrObjects("select sum(a.amt) as amt, a. " + type.getIdField()
                            + ", b.curId, b.rate from " + type.getPjchgTableName() + " as a, mainpjchg as b "
                            + "where a.hId = b.id and a." + type.getIdField() + " in (select c.id from "
                            + type.getTable() + " as c where c.hId = ?)"
                            + "and a.hId != ? group by a." + type.getIdField() + ", b.curId, b.rate;"
                    , pjId, exculdePjChgId));
            SqlTable pjchg = CawDs.getSqlResult(query);
            if (SHOUtil.hasData(pjchg)) {
                for (int rec : pjchg) {
                    long nodeId = pjchg.getLong(rec, type.getIdField());
                    long pjchgCurId = pjchg.getLong(rec, "curId");
                    double pjchgRate = pjchg.getDouble(rec, "rate");
                    double amt = 0;
                    if (pjchgCurId == curId || pjchgRate == 0 || rate == 0) {
                        // no multiple curId
                        amt = pjchg.getDouble(rec, "amt");
                    } else {
                        // has multiple curId
                        amt = MathLib.round(MathLib.round(pjchg.getDouble(rec, "amt") * pjchgRate, 2) / rate, 2);
                    }
                    int tree_row = SqlTableUtil.seekSingleRow(tree, "id", nodeId);
                    if (tree_row > 0) {
                        tree.setDouble(tree_row, "prePjchgAmt", tree.getDouble(tree_row, "prePjchgAmt") + amt);
                    }

                }
            }
        }

        // Vo changes are summed per node for the vo and vo change modules; only changes tied to a
        // vo (voId not 0) count, excluding the change being edited and, for a vo change,
        // restricted to its own vo.
        if (MacUtil.isIn(module, "vo", "vochg")) {
            // get vochg Amt
            String mysql = StrUtil.genSqlStrObjects("select sum(a.amt) as amt, a." + type.getIdField() + ", b.curId, b.rate "
                            + "from " + type.getVochgTableName() + " as a, mainvochg as b "
                            + "where a. " + type.getIdField() + " in (select c.id from " + type.getTable()
                            + " as c where c.hId = ?)"
                            + "and a.hId = b.id and b.voId != ? and b.id != ?"
                    , pjId, 0, exculdeVoChgId);
            if (module.equals("vochg")) {
                mysql += " and b.voId = " + voId;
            }
            mysql += " group by a." + type.getIdField() + " , b.curId, b.rate;";
            query.setQuery(mysql);
            SqlTable vochg = CawDs.getSqlResult(query);

            if (SHOUtil.hasData(vochg)) {
                for (int rec : vochg) {
                    long nodeId = vochg.getLong(rec, type.getIdField());
                    long vochgCurId = vochg.getLong(rec, "curId");
                    double vochgRate = vochg.getDouble(rec, "rate");
                    double amt = 0;
                    if (vochgCurId == curId || vochgRate == 0 || rate == 0) {
                        // no multiple curId
                        amt = vochg.getDouble(rec, "amt");
                    } else {
                        // has multiple curId
                        amt = MathLib.round(MathLib.round(vochg.getDouble(rec, "amt") * vochgRate, 2) / rate, 2);
                    }
                    int tree_row = SqlTableUtil.seekSingleRow(tree, "id", nodeId);
                    if (tree_row > 0) {
                        tree.setDouble(tree_row, "preVochgAmt", tree.getDouble(tree_row, "preVochgAmt") + amt);
                    }

                }
            }
        }
        // total previous amount per node
        SqlTableUtil.createDoubleFields(tree, "preTtlAmt");
        // preTtlAmt is the node's budget before this transaction: a vo change counts only vo and
        // vo change amounts, other modules add pjAmt and project changes too; e.g. 1000 + 200 + 50
        // + 30 = 1280.
        SqlTableFormula calcBuilder = SqlTableFormula.build(tree);

        for (int rec : tree) {
            if (module.equals("vochg")) {
                calcBuilder.cal_formulaForOneRow("preTtlAmt", "${preVoAmt}+${preVochgAmt}", rec);
            } else {
                calcBuilder.cal_formulaForOneRow("preTtlAmt", "${pjAmt}+${preVoAmt}+${prePjchgAmt}+${preVochgAmt}", rec);
            }
        }

        // current cost and budget usage of the cost tree
        if (type == TreeType.Cost) {

            // Cost trees also report spending against each node and the percentage of budget used.
            SqlTableUtil.createDoubleFields(tree, "curCost", "curbug");

            long[] ids = tree.getLongArray("id");
            // get all allpjcost
            SqlTable allPjStock = this.getAllPjStock(beId, ids, new PjmModuleDto("po"), type, curId, rate);
            // keep only the stock relevant to the module
            if (MacUtil.isIn(module, "pjmf", "pjchg")) {
                // Project and project change views keep only stock not tied to any vo.
                SqlTableUtil.deleteByCond(allPjStock, rec -> allPjStock.getLong(rec, "voId") != 0);
            }
            if (MacUtil.isIn(module, "vochg")) {
                // The vo id is copied to a local variable because the lambda below may only
                // capture effectively final locals and voId is a parameter.
                long temVoId = voId;
                SqlTableUtil.deleteByCond(allPjStock, rec -> allPjStock.getLong(rec, "voId") != temVoId);
            }
            // calc stock cost
            for (int rec : tree) {
                // curCost sums amtByCurId of stock rows whose node id equals this row's id.
                SqlTableUtil.calc_sumAmt_backToSrcTable(rec, tree, "curCost", allPjStock, "amtByCurId", "id", type.getIdField());
                // curbug rounds the cost ratio to four places before scaling, e.g. 250 over 1280
                // gives 0.1953 and 19.53; a zero budget yields 0.
                if (tree.getDouble(rec, "preTtlAmt") != 0) {
                    tree.setDouble(rec, "curbug",
                            MathLib.round(tree.getDouble(rec, "curCost") / tree.getDouble(rec, "preTtlAmt")
                                    , 4) * 100);
                } else {
                    tree.setDouble(rec, "curbug", 0);
                }
            }

        }

        long end = System.currentTimeMillis();
        // Calls taking ten seconds or more are logged with their duration and project.
        if (end - start >= 10000) {
            CawLog.info("Caculate time cost %p ms for pjId %p", end - start, pjId);
        }
        return tree;
    }


    /**
     * Get the tree of the project without amount calculation
     *
     * @param pjId
     * @return
     */
    @Override
    public SqlTable getTreeWithOutAmtCalc(long pjId, TreeType type) {

        // Raw tree rows of the project for the type, with no amount columns added.
        return search.searchDataByCond(type.getTable(), "hId = " + pjId);

    }

    @Override
    public Map<Long, Integer> getProjectCheckLevel(long[] pjId) {
        // Maps each project id to its checkLevel; projects not found are absent and an empty input
        // or result gives an empty map.
        Map<Long, Integer> map = new HashMap<Long, Integer>();
        MacQuery query = new MacQuery();
        query.setQuery(StrUtil.genSqlStrObjects("select checkLevel, id from mainpj where id in (?) ", StrUtil.forIn(pjId)));

        SqlTable setting = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(setting)) {
            for (int rec : setting) {
                map.put(setting.getLong(rec, "id"), setting.getInteger(rec, "checkLevel"));
            }
        } else {
            return map;
        }
        return map;
    }

    public Map<Long, Double> getProjectChangeAmtForNodes(TreeType type, List<Long> ids, long excludePjchgId) {
        Map<Long, Double> map = new HashMap<Long, Double>();
        MacQuery query = new MacQuery();

        // Zero and repeated ids are dropped before building the IN list; an empty list ends the
        // call with an empty map.
        String idsStr = ids.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));

        if (StringLib.isEmpty(idsStr)) {
            return map;
        }

        // Reads every project change line on the nodes except those of the change header being
        // excluded.
        query.setQuery("select amt, " + type.getIdField() + " from " + type.getPjchgTableName()
                + " where " + type.getIdField() + " in (" + idsStr + ") and hId != " + excludePjchgId);
        SqlTable chgs = CawDs.getSqlResult(query);

        // Each input id gets an entry summing the amt of its change lines.
        for (Long nodeId : ids) {
            map.put(nodeId, Arrays.stream(SqlTableUtil.cloneFromTable(chgs, type.getIdField(), nodeId).getDoubleArray("amt")).sum());
        }

        return map;
    }

    /**
     * Returns vo change lines on the given nodes, with the vo of each change, excluding one change
     * header; callers can then split amounts by vo. Empty table when nothing matches.
     */
    public SqlTable getVOChangeAmtForNodes(TreeType type, List<Long> ids, long excludeVoChgId) {
        MacQuery query = new MacQuery();

        String idsStr = ids.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));

        if (StringLib.isEmpty(idsStr)) {
            return new SqlTable();
        }
        // with the vo Id of each change
        query.setQuery("select a.amt, a." + type.getIdField() + ", b.voId from " + type.getVochgTableName() + " as a, mainvochg as b "
                + "where b.id = a.hId and a." + type.getIdField() + " in (" + idsStr + ") and a.hId != " + excludeVoChgId);
        SqlTable vos = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(vos)) {
            return vos;
        }

        return new SqlTable();
    }

    /**
     * Maps each node to its own tree amount plus, when hasBugChg is set, all its project change
     * lines; e.g. amount 100 and changes 20 and 5 give 125.
     */
    public Map<Long, Double> getProjectAmtForNodes(TreeType type, List<Long> ids, boolean hasBugChg) {
        Map<Long, Double> map = new HashMap<Long, Double>();
        MacQuery query = new MacQuery();

        String idsStr = ids.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));

        if (StringLib.isEmpty(idsStr)) {
            return map;
        }

        // The node id is aliased to the type's id field so the same cloneFromTable lookup works on
        // both the tree and the change result.
        query.setQuery("select amt, id as " + type.getIdField() + " from " + type.getTable()
                + " where id in (" + idsStr + ")");
        SqlTable pj = CawDs.getSqlResult(query);
        SqlTable pjchg = null;
        if (hasBugChg) {
            query.setQuery("select a.amt, a." + type.getIdField() + " from " + type.getPjchgTableName() + " as a"
                    + ", mainpjchg as b where  a.hId = b.id and a." + type.getIdField() + " in (" + idsStr + ")");
            pjchg = CawDs.getSqlResult(query);
        }
        for (Long id : ids) {
            map.put(id, Arrays.stream(SqlTableUtil.cloneFromTable(pj, type.getIdField(), id).getDoubleArray("amt")).sum()
                    + (pjchg == null ? 0 : Arrays.stream(SqlTableUtil.cloneFromTable(pjchg, type.getIdField(), id).getDoubleArray("amt")).sum()));
        }
        return map;
    }

    /**
     * Per vo and node amounts: vo detail lines (excluding one vo) plus, when hasBugChg is set, vo
     * change lines of other vo, grouped on voId and node id with amt summed.
     */
    public SqlTable getVOAmtForNodes(TreeType type, List<Long> ids, long excludeVoId, boolean hasBugChg) {
        String idsStr = ids.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));
        if (StringLib.isEmpty(idsStr)) {
            return new SqlTable();
        }
        StringBuffer sql = new StringBuffer();
        // hId of a vo detail line is its vo header id, so it is aliased to voId to line up with
        // the change branch of the union.
        sql.append("select amt, " + type.getIdField() + ", hId as voId from " + type.getVoTableName()
                + " where " + type.getIdField() + " in (" + idsStr + ") and hId != " + excludeVoId);
        if (hasBugChg) {
            sql.append(" union all ");
            sql.append("select a.amt, a." + type.getIdField() + ", b.voId from " + type.getVochgTableName() + " as a"
                    + ", mainvochg as b where  a.hId = b.id "
                    + "and a." + type.getIdField() + " in (" + idsStr + ")"
                    + " and b.voId != " + excludeVoId + ";");
        }
        SqlTable temp = CawDs.getSqlResult(sql.toString());
        // The grouping adds each source row's amt into its group; e.g. two lines of 30 and 20 for
        // vo 7 and node 12 give one row of 50. An absent result becomes an empty table.
        SqlTable nodes = SqlTableGroupOptBuilder.createSqlTableGroupOptBuilder(temp)
                .extraDoubleFields("amt")
                .groupBy("voId", type.getIdField())
                .select(new SqlGroupResult() {

                    @Override
                    public void groupResult(SqlTable result, int result_row, int srcRow) {
                        // sum the amt of the group
                        result.setDouble(result_row, "amt", result.getDouble(result_row, "amt")
                                + temp.getDouble(srcRow, "amt"));

                    }
                })
                .action().orElse(new SqlTable());

        return nodes;
    }

    /**
     * Maps each vo id to its header total plus, when hasBudgetChg is set, the totals of its vo
     * changes; e.g. vo 7 at 500 with changes 30 and -10 gives 520.
     */
    public Map<Long, Double> getVOTtlAmt(List<Long> voIds, boolean hasBudgetChg, TreeType type) {
        Map<Long, Double> map = new HashMap<Long, Double>();
        MacQuery query = new MacQuery();

        String ids = voIds.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));

        if (StringLib.isEmpty(ids)) {
            return map;
        }

        StringBuffer sql = new StringBuffer();
        sql.append("select " + type.getTtlAmtField() + " as ttlAmt, id from mainvo where id in (" + ids + ")");
        if (hasBudgetChg) {
            sql.append(" union all ");
            sql.append("select " + type.getTtlAmtField() + " as ttlAmt, voId as id from mainvochg where voId in (" + ids + ");");
        }
        query.setQuery(sql.toString());
        SqlTable vos = CawDs.getSqlResult(query);

        // Rows for the same vo are accumulated into one map entry.
        for (int rec : vos) {
            long voId = vos.getLong(rec, "id");
            if (map.containsKey(voId)) {
                double amt = map.get(voId);
                map.put(vos.getLong(rec, "id"), amt + vos.getDouble(rec, "ttlAmt"));
            } else {
                map.put(vos.getLong(rec, "id"), vos.getDouble(rec, "ttlAmt"));
            }
        }

        return map;
    }


    /**
     * All vo tree lines of the given vo headers; null, not an empty table, when no non-zero id is
     * given.
     */
    public SqlTable getVOTree(List<Long> voIds, TreeType type) {
        MacQuery query = new MacQuery();

        String ids = voIds.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));

        if (StringLib.isEmpty(ids)) {
            return null;
        }

        query.setQuery("select * from " + type.getVoTableName() + " where hId in (" + ids + ")");
        return CawDs.getSqlResult(query);
    }

    /**
     * All rows of the type's tree table whose hId is among the given ids; null when no non-zero id
     * is given.
     */
    public SqlTable getPjTree(List<Long> voIds, TreeType type) {
        MacQuery query = new MacQuery();

        String ids = voIds.stream()
                .filter(val -> val != 0)
                .distinct()
                .map(val -> val.toString())
                .collect(Collectors.joining(","));

        if (StringLib.isEmpty(ids)) {
            return null;
        }

        query.setQuery("select * from " + type.getTable() + " where hId in (" + ids + ")");

        return CawDs.getSqlResult(query);
    }

    @Override
    public boolean hasTranscation(long pjId) {
        // True when the project has any non-master cost or price row tied to a transaction, or any
        // work-done AR or AP header.
        MacQuery query = new MacQuery();
        StringBuffer sql = new StringBuffer();
        sql.append(StrUtil.genSqlStrObjects("select 1 from allpjcost a  where a.tranId != 0 and a.pjId = ? and a.isMaster = 0 "
                + "union all  select 1 from allpjprice a  where a.tranId != 0 and a.pjId = ? and a.isMaster = 0", pjId, pjId));
        sql.append(" union all ");
        sql.append(StrUtil.genSqlStrObjects("select 1 from mainwdar where pjId = ?", pjId));
        sql.append(" union all ");
        sql.append(StrUtil.genSqlStrObjects("select 1 from mainwdap where pjId = ? limit 1", pjId));
        sql.append(";");

        query.setQuery(sql.toString());
        SqlTable result = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(result)) {
            return true;
        }
        return false;
    }

    @Override
    public Map<Long, ItemDto> getNodesInfo(long[] costpjIds, TreeType type) {
        MacQuery query = new MacQuery();
        Map<Long, ItemDto> list = new HashMap<Long, ItemDto>();
        List<Long> idList = ListUtil
                .longArraysToList(costpjIds)
                .stream()
                .distinct()
                .filter(val -> val != 0)
                .collect(Collectors.toList());

        query.setQuery(StrUtil.genSqlStrObjects("select b.hId as pjId, b.levelNo, b.id , b.sourceType, b.codeId, b.bDesc, b.level, b.lot, b.accId, b.itemNo, b.remarks from "
                + type.getTable() + " as b where b.id in (?);", StrUtil.forIn(costpjIds)));
        SqlTable result = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(result)) {
            for (int row : result) {
                ItemDto dto = new ItemDto();
                dto.setPjId(result.getLong(row, "pjId"));
                dto.setLevel(result.getInteger(row, "level"));
                dto.setLevelNo(result.getString(row, "levelNo"));
                dto.setId(result.getLong(row, "id"));
                dto.setSourceType(result.getString(row, "sourceType"));
                dto.setCodeId(result.getLong(row, "codeId"));
                dto.setDescription(result.getString(row, "bDesc"));
                dto.setLot(result.getString(row, "lot"));
                dto.setAccId(result.getLong(row, "accId"));
                dto.setItemNo(result.getString(row, "itemNo"));
                dto.setRemarks(result.getString(row, "remarks"));

                list.put(result.getLong(row, "id"), dto);
            }
        } else {
            return list;
        }


        return list;
    }

    @Override
    public ItemDto getNodeInfo(long id, TreeType type) {
        // Returns an empty ItemDto rather than null when the node is not found.
        Map<Long, ItemDto> map = this.getNodesInfo(new long[]{id}, type);
        if (map.containsKey(id)) {
            return map.get(id);
        }
        return new ItemDto();
    }

    public boolean isReadOnlyStatus(long statusId) {
        MacQuery query = new MacQuery();
        // True when the status row exists and is marked read-only.
        query.setQuery(StrUtil.genSqlStrObjects("select a.readOnly from pjmstatus as a where a.id = ? and a.readOnly = 1", statusId));
        SqlTable result = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(result)) {
            return true;
        }
        return false;
    }

    public boolean isReadOnly(long pjId) {
        MacQuery query = new MacQuery();
        // True when the project's status is marked read-only; a project without a matching status
        // reads as editable.
        query.setQuery(StrUtil.genSqlStrObjects("select a.readOnly from pjmstatus as a, mainpj as b where b.id = ? and a.id = b.pjmstatusId and a.readOnly = 1", pjId));
        SqlTable result = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(result)) {
            return true;
        }
        return false;
    }

    public Boolean getOnlyLeaf(long pjId) {
        // Returns the value of the first entry the map yields, which for a single project is its
        // own onlyLeaf flag; false when the project is not found.
        Map<Long, Boolean> map = getOnlyLeafs(pjId);
        if (map != null) {
            for (Boolean result : map.values()) return result;
        }
        return false;
    }

    /**
     * Maps each project id to its onlyLeaf flag; null, not an empty map, when no project is found.
     */
    public Map<Long, Boolean> getOnlyLeafs(long... pjIds) {
        MacQuery query = new MacQuery();
        Map<Long, Boolean> map = null;
        query.setQuery(StrUtil.genSqlStrObjects("select a.onlyLeaf, a.id from mainpj as a where a.id in (?)", StrUtil.forIn(pjIds)));
        SqlTable result = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(result)) {
            map = SHOUtil.asStream(result).collect(Collectors.toMap(i -> result.getLong(i, "id"), i -> result.getBoolean(i, "onlyLeaf")));
        }
        return map;

    }

    /**
     * Returns the highest analysis code among the projects: 1 none, 2 project, 3 line; e.g.
     * projects at 2 and 3 give LineNo. Unknown codes and no rows give NoAnaly.
     */
    @Override
    public PjmStaticVar.AnalyLevel getAnalyLevel(long... pjIds) {
        MacQuery query = new MacQuery();
        query.setQuery(StrUtil.genSqlStrObjects("select a.analyLevel  from mainpj as a where a.id in (?)", StrUtil.forIn(pjIds)));
        SqlTable mainpj = CawDs.getSqlResult(query);
        if (SHOUtil.hasData(mainpj)) {
            OptionalInt level = Arrays.stream(mainpj.getIntegerArray("analyLevel")).max();
            if (level.isPresent()) {
                switch (level.getAsInt()) {
                    case 1:
                        return PjmStaticVar.AnalyLevel.NoAnaly;
                    case 2:
                        return PjmStaticVar.AnalyLevel.Project;
                    case 3:
                        return PjmStaticVar.AnalyLevel.LineNo;
                    default:
                        return PjmStaticVar.AnalyLevel.NoAnaly;
                }
            }
        }
        return PjmStaticVar.AnalyLevel.NoAnaly;
    }

    /**
     * Project change lines on nodes of the project's tree.
     */
    public SqlTable getProjectChange(long pjId, TreeType type) {
        MacQuery query = new MacQuery();
        String mysql = StrUtil.genSqlStrObjects("select a.amt, a." + type.getIdField()
                        + " from " + type.getPjchgTableName() + " as a "
                        + "where a." + type.getIdField() + "  in (select b.id from "
                        + type.getTable() + " as b where b.hId = ?)",
                pjId);

        query.setQuery(mysql);
        SqlTable result = CawDs.getSqlResult(query);

        return result;
    }

    /**
     * Vo change lines on nodes of the given vo's tree.
     */
    public SqlTable getVariationCharge(long voId, TreeType type) {
        MacQuery query = new MacQuery();
        String mysql = StrUtil.genSqlStrObjects("select a.amt, a." + type.getIdField()
                        + " from " + type.getVochgTableName() + " as a "
                        + "where a." + type.getIdField() + " in (select b.id from "
                        + type.getVoTableName() + " as b where b.hId = ?)",
                voId);

        query.setQuery(mysql);
        SqlTable result = CawDs.getSqlResult(query);

        return result;
    }

    public SqlTable getAllBudgetChangeInfo(long beId, long pjId) {
        // Delegates to the get_budgetchange_info stored procedure and returns its result as is.
        String sql = "call get_budgetchange_info(" + beId + "," + pjId + ")";
        SqlTable budgetChange = CawDs.getResult(sql);

        return budgetChange;
    }

    public double getPjChgAmtForProject(PjmStaticVar.TreeConfig.TreeType type, long pjId, long excludeId) {
        MacQuery query = new MacQuery();

        // Sums the type's total field over the project's change headers except excludeId; 0 when
        // none.
        query.setQuery(StrUtil.genSqlStrObjects("select a." + type.getTtlAmtField() + " from mainpjchg as a where a.pjId = ? and a.id != ?", pjId, excludeId));
        SqlTable pjchg = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(pjchg)) {
            return Arrays.stream(pjchg.getDoubleArray(type.getTtlAmtField())).sum();
        }

        return 0;
    }

    public double getVoChgAmtForProject(PjmStaticVar.TreeConfig.TreeType type, long pjId, long excludeId) {
        MacQuery query = new MacQuery();

        // Sums amt over vo change lines of the project except excludeId; 0 when none.
        query.setQuery(StrUtil.genSqlStrObjects("select a.amt from " + type.getVochgTableName() + " as a where a.pjId = ? and a.id != ?", pjId, excludeId));
        SqlTable pjchg = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(pjchg)) {
            return Arrays.stream(pjchg.getDoubleArray("amt")).sum();
        }

        return 0;
    }

    /**
     * Get the last budget change of the project within the date range
     *
     * @return
     */
    public SqlTable getLastBudgetChange(long beId, long pjId, WorkDone wd, Date from, Date to) {
        // The stored procedure is chosen by the work-done kind and given the dates as strings
        // formatted by DateUtil.
        String sql = "";
        if (wd == WorkDone.WorkDoneAP) {
            sql = "call get_lastbudgetchange_ap(" + beId + "," + pjId + ",'" + DateUtil.dateToString(from) + "','" + DateUtil.dateToString(to) + "')";
        }
        if (wd == WorkDone.WorkDoneAR) {
            sql = "call get_lastbudgetchange_ar(" + beId + "," + pjId + ",'" + DateUtil.dateToString(from) + "','" + DateUtil.dateToString(to) + "')";
        }
        SqlTable latestbudget = CawDs.getResult(sql);

        return latestbudget;
    }

	public Map<Long, Double> getPjModuleCostItems(long beId, String costModuleName, long pjId, long voId,
			long[] costpjIds, long curId, double rate, long tranId, PjmStaticVar.OverBudgetCheck checkType, String currentModuleName) {
		// Shorthand with no level limit: Integer.MAX_VALUE turns the level filter off.
		return this.getPjModuleCostItems(beId, costModuleName, pjId, voId, costpjIds, curId, rate, tranId, checkType, currentModuleName, Integer.MAX_VALUE);
	}
	
    /**
     * Sums allpjcost amounts per cost node for one transaction type and project, excluding one
     * transaction, in the caller's currency: rows in curId count at face value, others are scaled
     * by row rate over caller rate.
     */
    @Override
    public Map<Long, Double> getPjModuleCostItems(long beId, String costModuleName, long pjId, long voId,
                                                  long[] costpjIds, long curId, double rate, long exculdeId, PjmStaticVar.OverBudgetCheck checkType, String currentModuleName, int level) {
        SqlTable tempTable = null;
        Map<Long, Double> map = new HashMap<Long, Double>();
        MacQuery query = new MacQuery();
		// A zero caller rate is replaced by 1.0 in the SQL; e.g. amt 100 at row rate 7.8 with
		// caller rate 1 counts as 780, with caller rate 7.8 as 100.
		String mysql = "select sum(case when a.curId = " + curId + " then 1" + " else " + "(a.rate/"
				+ (rate == 0 ? 1.0 : rate) + ")" + " end * a.amt) as amt, a.costpjId " + " from allpjcost a, costpj b"
				+ " where a.beId = " + beId + " and a.costpjId = b.id and b.id != 0 and a.tranType = \'" + costModuleName
				+ "\' " + " and a.pjId = " + pjId + " and a.costpjId in " + StrUtil.forInWithParenthses(costpjIds) + " and  a.tranId != " + exculdeId;
        
        // check NA/Job level
        if (checkType == PjmStaticVar.OverBudgetCheck.OverBudgetSeperate) {
            // With separate over-budget checking the sum is limited to the given vo, and for the
            // vo module further to rows tied to some vo.
            mysql += " and a.voId = " + voId;
            // for vo, only amounts linked to a vo
            if (currentModuleName.equals("vo")) {
                mysql += " and a.voId != 0";
            }
        }
        
		// Both -1 and Integer.MAX_VALUE mean no level limit; any other value keeps nodes at that
		// level or higher up.
		if (level != -1 && level != Integer.MAX_VALUE) {
			mysql += " and b.level <= " + level;
		}

        mysql += " group by a.costpjId";
        query.setQuery(mysql);

        tempTable = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(tempTable)) {
            for (int rec : tempTable) {
                // Each node's sum is rounded to two places; nodes without rows are absent from the
                // map.
                map.put(tempTable.getLong(rec, "costpjId"), MathLib.round(tempTable.getDouble(rec, "amt"), 2));
            }

            return map;
        }
        return map;
    }
    
    /**
     * Single-node version of the cost sum, with the same currency scaling and vo filter but no
     * level limit and no join to the node table.
     */
    @Override
    public double getPjModuleCost(long beId, String costModuleName, long pjId, long voId, 
			long costpjId, long curId, double rate, long exculdeId, PjmStaticVar.OverBudgetCheck checkType, String currentModuleName) {
        SqlTable tempTable = null;
        MacQuery query = new MacQuery();
        String mysql =
				 "select sum(case when a.curId = " + curId + " then 1" + " else " + "(a.rate/"
							+ (rate == 0 ? 1.0 : rate) + ")" + " end * a.amt) as amt " + " from allpjcost a" + " where a.beId = " + beId + 
						" and a.tranType = \'" + costModuleName
						+ "\' " + " and a.pjId = " + pjId + 
						" and a.costpjId = " + costpjId + " and  a.tranId != " + exculdeId;
        
        // check NA/Job level
        if (checkType == PjmStaticVar.OverBudgetCheck.OverBudgetSeperate) {
            mysql += " and a.voId = " + voId;
            // for vo, only amounts linked to a vo
            if (currentModuleName.equals("vo")) {
                mysql += " and a.voId != 0";
            }
        }

        query.setQuery(mysql);

        tempTable = CawDs.getSqlResult(query);

        if (SHOUtil.hasData(tempTable)) {
                // Only the first row is read, as the query has no GROUP BY and SQL returns one
                // aggregate row; the sum is rounded to two places.
                return MathLib.round(tempTable.getDouble(1, "amt"), 2);
        }
        return 0.0;
    }
}
