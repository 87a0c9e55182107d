/*
 * Answers usage and lookup questions for the ERP modules by building SQL text or stored-procedure
 * calls from the request arguments and running them through CawDs, mostly returning SqlTable
 * results. Each web-facing method (efe_* or ws*) delegates to a matching SqlTable method. It wraps
 * that result in a JAX-RS Response, either through CheckMsgLib's SqlTable builder, sometimes with
 * a totalRows header, or as JSON from MacJSONUtil. String arguments that land inside quoted SQL
 * literals pass through sqlStr first, and sqlInList turns comma-separated ids into a quoted IN
 * list. Several checks read module and data-dictionary metadata from CawGlobal, and the deposit
 * and flow checks only run when the ce01_ac app is loaded.
 */
package com.zaldator.erp.core.ejb.eao.bean.util;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdFk;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.dd.RefFk;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.ejb.eao.bean.ChaccFkUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.interfaces.restful.util.ErpQueryRestful;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

@Stateless(name = "ce01_core/QueryEJB")
@Local({ErpQueryLocal.class, ErpQueryRestful.class})
public class ErpQueryEJB implements ErpQueryLocal, ErpQueryRestful {
    // Injected search bean used by efe_check_cli_status and getRate; get_label_data looks up its
    // own search bean through MacEJBLib instead.
    @EJB
    private MacSearchLocal search;

    // Loads one record by id through the named search, asking for the extra field blackListed, and
    // returns that flag from the first row. SqlTable rows are read 1-based here, as in every row
    // loop of this class. A null or empty result gives an EMPTY_RESULT error response instead.
    public Response efe_check_cli_status(String searchName, long id) {
        List<String> extraFields = ListLib.newList();
        extraFields.add("blackListed");
        SqlTable data = search.searchData(0L, searchName, id, extraFields);
        if (data != null && data.size() > 0) {
            return Response.ok(data.getBoolean(1, "blackListed")).build();
        }

        return CheckMsgLib.createErrorResp(CawError.EMPTY_RESULT, "");
    }

    // Returns the rows of the chk_be_used procedure for the business entity, with a totalRows
    // header equal to their count.
    public Response efe_check_be_status(long beId) {
        SqlTable beFile = check_be_status(beId);

        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
        builder.header("totalRows", beFile.size());
        return builder.build();
    }

    @Override
    public SqlTable check_be_status(Long beId) {
        MacQuery query = new MacQuery();
        query.setQuery("CALL chk_be_used(" + beId +")");

        return CawDs.getSqlResult(query);
    }

    public Response efe_check_loc_status(long id) {
        SqlTable locStatus = check_loc_status(id);

        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(locStatus);
        builder.header("totalRows", locStatus.size());
        return builder.build();
    }

    public SqlTable check_loc_status(Long id) {
        MacQuery query = new MacQuery();
        query.setQuery("CALL chk_loc_used(" + id +")");

        return CawDs.getSqlResult(query);
    }

    // Unlike the be and loc variants, no totalRows header is set; the caller reads the single ctn
    // column.
    public Response efe_check_loctype_status(long id) {

        SqlTable locStatus = check_loctype_status(id);

        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(locStatus);
        return builder.build();
    }

    public SqlTable check_loctype_status(Long id) {
        MacQuery query = new MacQuery();
        // Counts stock rows whose location has the given location type, so a ctn above zero means
        // the type is in use.
        query.setQuery("select count(1) as ctn from allstock a, loc b where a.locId = b.id and b.locTypeId = " + id);

        return CawDs.getSqlResult(query);
    }

    public Response wsGetRate(long uId, long curId, long domCurId, String tDate) {
        // A zero domestic currency is replaced by the user's own domestic currency, but only when
        // a user id is given; with both ids zero, getRate runs with domCurId 0.
        if (domCurId == 0 && uId != 0) {
            domCurId = MacUtil.getDomCurId(uId);
        }

        SqlTable locStatus = getRate(uId, curId, domCurId, tDate);

        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(locStatus);
        return builder.build();
    }

    // Runs get_rate only if a drate row exists for the currency pair. For example, curId 3 and
    // domCurId 1 become the conditions curId = 3 and domCurId = 1. With no matching row it returns
    // null, which wsGetRate hands on to the response builder unchanged.
    @Override
    public SqlTable getRate(long uId, long curId, long domCurId, String tDate) {
        List<FormatCond> conds = new ArrayList<>();
        FormatCond cond = new FormatCond();
        cond.setLeftField("curId");
        cond.setOperator("=");
        cond.setRightField(ConvertLib.toString(curId));
        conds.add(cond);

        cond = new FormatCond();
        cond.setLeftField("domCurId");
        cond.setOperator("=");
        cond.setRightField(ConvertLib.toString(domCurId));
        conds.add(cond);


        // Only whether any row comes back matters; the drate rows themselves are not read.
        SqlTable right = search.searchData(0L, "drate", (List<String>) null, conds);
        if (right != null && right.size() > 0) {
            String sql = "CALL get_rate(" + uId + ", " + curId + ", " + domCurId + ", '" + sqlStr(tDate) + "')";
            return CawDs.getSqlResult(sql);
        }
        return null;
    }

    public Response wsGetRateMulti(long uId, String curIds, long domCurId, String tDate) {
        SqlTable locStatus = getRateMulti(uId, curIds, domCurId, tDate);
        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(locStatus);
        return builder.build();
    }

    // curIds goes to get_rate_multi as one quoted string, whole, and unlike getRate no drate check
    // is made first.
    public SqlTable getRateMulti(long uId, String curIds, long domCurId, String tDate) {
        String sql = "CALL get_rate_multi(" + uId + ", '" + sqlStr(curIds) + "', " + domCurId + ", '" + sqlStr(tDate) + "')";
        return CawDs.getSqlResult(sql);
    }

    // Fits a value inside a single-quoted SQL literal by doubling backslashes and single quotes,
    // so O'Neil becomes O''Neil. String.valueOf turns null into the text null, so a null argument
    // reaches the database as the string 'null' and not as SQL NULL.
    private static String sqlStr(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Turns a comma-separated list into quoted, escaped literals for an IN clause, trimming each
    // piece: "12, 15" gives '12', '15'. An empty input yields the single literal '' because split
    // returns one empty string.
    private static String sqlInList(String values) {
        StringBuilder sb = new StringBuilder();
        for (String value : String.valueOf(values).split(",")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'").append(sqlStr(value.trim())).append("'");
        }
        return sb.toString();
    }

    public Response wsGetDepositReceipt(long beId, long uId, String AIType, long AIId, long sourceId, String tDate, String orderList, String moduleFrom, boolean loadGroupCo, String arapAlloType) {
        List<SqlTable> results = getDepositReceipt(beId, uId, AIType, AIId, sourceId, tDate, orderList, moduleFrom, loadGroupCo, arapAlloType);
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Picks between l_recregdeposet for receipts and l_payregdeposet for payments; both take the
    // same arguments. When the module has depoAppFooter, it is compared with arDepoFooter if that
    // key exists, otherwise with apDepoFooter. So a module holding both keys never reaches the
    // payable branch, even when the receivable comparison fails. With neither key, the module
    // names multiRec and multiPay pick the side. If no flag gets set, moduleFrom arapAllo picks
    // the side from arapAlloType arDepo or apDepo.
    public List<SqlTable> getDepositReceipt(long beId, long uId, String AIType, long AIId, long sourceId, String tDate, String orderList, String moduleFrom, boolean loadGroupCo, String arapAlloType) {
        String sql = "";

        boolean chkRec = false;
        boolean chkPay = false;
        Module module = CawGlobal.getModule(moduleFrom);
        if(module != null && module.getParam().containsKey("depoAppFooter")) {
            if(module.getParam().containsKey("arDepoFooter")) {
                chkRec = module.getParam().get("depoAppFooter").equals(module.getParam().get("arDepoFooter"));
            } else if(module.getParam().containsKey("apDepoFooter")) {
                chkPay = module.getParam().get("depoAppFooter").equals(module.getParam().get("apDepoFooter"));
            } else {
                if(moduleFrom.equals("multiRec")) {
                    chkRec = true;
                } else if(moduleFrom.equals("multiPay")) {
                    chkPay = true;
                }
            }
        }

        if(chkRec) {
            sql = "CALL l_recregdeposet (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " + sourceId + ", '" + sqlStr(tDate) + "','" + sqlStr(orderList) + "','" + sqlStr(moduleFrom) + "', " + (loadGroupCo ? 1 : 0) + ")";
        } else if(chkPay) {
            sql = "CALL l_payregdeposet (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " + sourceId + ", '" + sqlStr(tDate) + "','" + sqlStr(orderList) + "','" + sqlStr(moduleFrom) + "', " + (loadGroupCo ? 1 : 0) + ")";
        } else if ("arapAllo".equals(moduleFrom)) {
            if("arDepo".equals(arapAlloType)) {
                sql = "CALL l_recregdeposet (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " + sourceId + ", '" + sqlStr(tDate) + "','" + sqlStr(orderList) + "','" + sqlStr(moduleFrom) + "', " + (loadGroupCo ? 1 : 0) + ")";
            } else if("apDepo".equals(arapAlloType)) {
                sql = "CALL l_payregdeposet (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " + sourceId + ", '" + sqlStr(tDate) + "','" + sqlStr(orderList) + "','" + sqlStr(moduleFrom) + "', " + (loadGroupCo ? 1 : 0) + ")";
            }
        }

        // Nothing is run and null is returned when no branch matched or the ce01_ac app is not
        // loaded.
        if(!StringLib.isEmpty(sql) && AppManager.getApp("ce01_ac") != null) {
            List<SqlTable> myTables = CawDs.getSqlResults(sql);
            // Only the first result set gets sorCode filled in; any later result sets are returned
            // as the procedure gave them.
            SqlTable myResult = myTables.get(0);
            if (myResult != null && myResult.size() > 0){
                // Sets sorCode on every row from the lookup of its refType and sorId. An empty
                // code is written when sorId is not positive or the lookup has no entry, so the
                // column is always present.
                for ( int i = 1; i <= myResult.size(); i++){
                    long sorId = myResult.getLong(i, "sorId");
                    StLookupDto dto = StLookupLib.getDto(myResult.getValueStr(i, "refType"), myResult.getLong(i, "sorId"));
                    if(sorId > 0 && dto != null) {
                        myResult.setValue(i, "sorCode", dto.getCode());
                    } else {
                        myResult.setValue(i, "sorCode", "");
                    }
                }
            }
            return myTables;
        }
        return null;
    }

    public Response wsGetDepositLeft(long beId, long uId, String AIType, long AIId, long sTranId, String moduleFrom, String tDate, boolean loadGroupCo) {
        List<SqlTable> results = getDepositLeft(beId, uId, AIType, AIId, sTranId, moduleFrom, tDate, loadGroupCo);
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public List<SqlTable> getDepositLeft(long beId, long uId, String AIType, long AIId, long sTranId, String moduleFrom, String tDate, boolean loadGroupCo) {
        String sql = "";
        // The ar procedure serves arTran, recReg, siso and multiRec, and the ap procedure serves
        // apTran, payReg, pi and multiPay. Any other module, or a missing ce01_ac app, returns
        // null.
        if(MacUtil.isIn(moduleFrom, "arTran", "recReg", "siso", "multiRec")) {
            sql = "CALL l_arDepoLeft (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " + sTranId + ", '" + sqlStr(moduleFrom) + "','"+sqlStr(tDate)+"', " + (loadGroupCo ? 1 : 0) + ")";
        } else if(MacUtil.isIn(moduleFrom, "apTran", "payReg", "pi", "multiPay")) {
            sql = "CALL l_apDepoLeft (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " + sTranId + ", '" + sqlStr(moduleFrom) + "','"+sqlStr(tDate)+"', " + (loadGroupCo ? 1 : 0) + ")";
        }

        if(!StringLib.isEmpty(sql) && AppManager.getApp("ce01_ac") != null) {
            return CawDs.getSqlResults(sql);
        }
        return null;
    }

    public Response efe_check_doctype_status(long doctypeId) {
        SqlTable doctype = check_doctype_status(doctypeId);

        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(doctype);
        builder.header("totalRows", doctype == null ? 0 : doctype.size());
        return builder.build();
    }

    // Lists the modules whose documents still use the doctype. Each doctypet row with required = 1
    // under this doctype names a module. For each module CawGlobal knows, a select of its code
    // from its main table is added, filtered on the column named by its useDoctype parameter. The
    // selects are joined with union all, and distinct keeps at most one row per module. Returns
    // null when the first query gives null or no named module is known.
    @Override
    public SqlTable check_doctype_status(long doctypeId) {
        String sql = "select module from doctypet where required = 1 and hId = " + doctypeId +";";
        SqlTable doctypet = CawDs.getSqlResult(sql);
        if(doctypet != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i <= doctypet.size(); i++) {
                String code = doctypet.getString(i, "module");
                Module module = CawGlobal.getModule(code);
                if (module != null) {
                    if (sb.length() > 0) {
                        sb.append(" union all ");
                    }

                    sb.append("select distinct '" + code + "' as module from " + module.getMainTable() + " where " + module.getParam().get("useDoctype") + " = " + doctypeId);
                }
            }
            if (sb.length() > 0) {
                sb.append(";");
                return CawDs.getSqlResult(sb.toString());
            }
        }
        return null;
    }

    public Response efe_get_group_cli(String cliType, long cliId, int loadGpCoData) {
        SqlTable cliData = get_group_cli(cliType, cliId, loadGpCoData);
        return Response.ok(MacJSONUtil.objectToJson(cliData)).build();
    }

    public SqlTable get_group_cli(String cliType, long cliId, int loadGpCoData) {
        String sql = "Call get_group_cli('" + sqlStr(cliType) + "', " + cliId + ", " + loadGpCoData + ", 0)";
        return CawDs.getSqlResult(sql);
    }

    // Sums, over the comma-separated table names, the rows whose flowTypeId equals id; for tables
    // a,b the query sums two union-all counts. Each name is trimmed and wrapped in backticks, with
    // any backtick inside it doubled.
    public Response wsCheckBsFlow(long id, String tableList) {
        String[] tableArray = tableList.split(",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tableArray.length; i++) {
            if (i != 0) {
                sb.append(" union all ");
            }
            sb.append("select count(1) ctn from `" + tableArray[i].trim().replace("`", "``") + "` where flowTypeId = " + id);
        }
        if(sb.toString().length() > 0) {
        SqlTable chkTable = CawDs.getSqlResult("select sum(ctn) as ctn from (" + sb.toString() + " ) a");
        return Response.ok(MacJSONUtil.objectToJson(chkTable)).build();
        }
        return null;
    }

    public Response wsCheckFkdata(long id, String refTable, String column) {
        SqlTable chkTable = check_fk_data(id, refTable, column);
        return Response.ok(MacJSONUtil.objectToJson(chkTable)).build();
    }

    // Tells whether id is referenced through any foreign key pointing into refTable. Each RefFk
    // names a referencing table and key; its columns become a select of 1 limited to one row, and
    // when column is given only keys whose columns equal it count. The summed ctn therefore counts
    // referencing tables, not rows, and null is returned when no key qualifies.
    @Override
    public SqlTable check_fk_data(long id, String refTable, String column) {
        StringBuffer buf = new StringBuffer();
        DdTable ddTable = CawGlobal.getDDTable(refTable);
        for (RefFk rfk : ddTable.getRefFk().values()) {
            DdTable rddt = CawGlobal.getDDTable(rfk.getTable());
            DdFk ddfk = rddt.getFk().get(rfk.getFkName());
            if (ddfk != null && (StringLib.isEmpty(column) || ddfk.getColumns().equals(column))) {
                if (buf.length() > 0) {
                    buf.append(" union all ");
                }
                buf.append("(select 1 as ctn from " + rfk.getTable() + " where " + ddfk.getColumns() + " = " + id + " limit 1)");
            }
        }

        if(buf.length() > 0) {
            return CawDs.getSqlResult("select sum(ctn) as ctn from (" +  buf.toString() + " ) a");
        }
        return null;
    }

    public Response wsCheckChildCompanyUse(String cliType, String cliId) {
        SqlTable beFile = checkChildCompanyUse(cliType, cliId);

        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
        builder.header("totalRows", beFile.size());
        return builder.build();
    }

    // Finds which of the given client ids are used by documents that belong to a different client,
    // scanning every module in the module cache. Trade modules of the matching side add footer
    // rows whose sourceCliId is in the list but differs from the header's client column. Modules
    // matched to ce01_ac that have no tradeType add settlement and deposit footer rows, linked by
    // sTranType and sTranId to receivable or payable views, where the view's AIType and AIId
    // differ from the header's. Pieces are joined with union all; when none qualifies, an empty
    // SqlTable is returned, not null.
    public SqlTable checkChildCompanyUse(String cliType, String cliId) {
        StringBuffer sourceCliSql = new StringBuffer();
        List<?> moduleList = CawCache.getCache("moduleCache").getKeys();
        for ( Object name : moduleList) {
            Module module = CawGlobal.getModule(ConvertLib.toString(name));
            if (module != null && module.isUseBe() && module.getParam().containsKey("tradeType")) {
                // a member is used by the documents of its own side only: purchase for a vendor, sales for a customer
                if (CawGlobal.getDDTable(module.getMainTable()) != null
                        && module.getParam().get("tradeType").equals("ven".equals(cliType) ? "purchase" : "sales")) {
                    DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
                    String mainFooter = "";
                    if (module.getParam().containsKey("mainFooter")) {
                        mainFooter = module.getParam().get("mainFooter");
                    }
                    // cliType is the column prefix, so ven gives venId.
                    String cliIdField = cliType + "Id";

                    // The piece is added only when the footer table exists, the header has the
                    // client column and the footer has sourceCliId; otherwise the module is
                    // skipped.
                    if (!StringLib.isEmpty(mainFooter) && CawGlobal.getDDTable(mainFooter) != null
                            && !StringLib.isEmpty(cliIdField) && mainTable.getColumn().containsKey(cliIdField)
                            && CawGlobal.getDDTable(mainFooter).getColumn().containsKey("sourceCliId")) {
                        if (sourceCliSql.length() > 0) {
                            sourceCliSql.append(" union all ");
                        }
                        sourceCliSql.append(" select a.sourceCliId as cliId, '" + ConvertLib.toString(name) + "' as module");
                        sourceCliSql.append(" from " + mainFooter + " a, " + module.getMainTable() + " b ");
                        sourceCliSql.append(" where a.sourceCliId != 0 ");
                        sourceCliSql.append(" and a.sourceCliId in ("+sqlInList(cliId)+")");
                        sourceCliSql.append(" and a.hId = b.id ");
                        sourceCliSql.append(" and a.sourceCliId != b." + cliIdField);
                    }
                }
            } else if(module != null && module.isUseBe() && MacUtil.matchAppModule(module.getName(),"ce01_ac") && CawGlobal.getDDTable(module.getMainTable()) != null) {
                DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());

                String aiType = "";
                if (module.getParam().containsKey("aiType")) {
                    aiType = module.getParam().get("aiType");
                }
                String mainFooter = "";
                if (module.getParam().containsKey("mainFooter")) {
                    mainFooter = module.getParam().get("mainFooter");
                }
                if (!StringLib.isEmpty(mainFooter) && CawGlobal.getDDTable(mainFooter) != null
                    && mainTable.getColumn().containsKey("AIType")
                    && CawGlobal.getDDTable(mainFooter).getColumn().containsKey("sTranType")
                    && CawGlobal.getDDTable(mainFooter).getColumn().containsKey("sTranId")) {

                    // aiType debtor selects the receivable views; any other value, including an
                    // absent parameter (left empty), selects the payable ones.
                    String v_settle = aiType.equals("debtor") ? "v_ar_settle" : "v_ap_settle";

                    if (sourceCliSql.length() > 0) {
                        sourceCliSql.append(" union all ");
                    }

                    sourceCliSql.append(" select c.AIId as cliId, '" + ConvertLib.toString(name) + "' as module");
                    sourceCliSql.append(" from " + mainFooter + " a, " + module.getMainTable() + " b, " + v_settle + " c ");
                    sourceCliSql.append(" where a.hId = b.id ");
                    sourceCliSql.append(" and b.AIType = '" + sqlStr(cliType) + "'");
                    sourceCliSql.append(" and c.AIId in ("+sqlInList(cliId)+")");
                    sourceCliSql.append(" and a.sTranType = c.sTranType ");
                    sourceCliSql.append(" and a.sTranId = c.sTranId ");
                    // Keeps only settlements whose settled client differs from the document's own
                    // client.
                    sourceCliSql.append(" and !(b.AIType = c.AIType and b.AIId = c.AIId) ");
                }

                // Checked independently of the mainFooter piece, so one module can add two union
                // members.
                String depoAppFooter = "";
                if (module.getParam().containsKey("depoAppFooter")) {
                    depoAppFooter = module.getParam().get("depoAppFooter");
                }
                if (!StringLib.isEmpty(depoAppFooter) && CawGlobal.getDDTable(depoAppFooter) != null
                    && mainTable.getColumn().containsKey("AIType")
                    && CawGlobal.getDDTable(depoAppFooter).getColumn().containsKey("sTranType")
                    && CawGlobal.getDDTable(depoAppFooter).getColumn().containsKey("sTranId")) {

                    String v_depo = aiType.equals("debtor") ? "v_ar_depo" : "v_ap_depo";

                    if (sourceCliSql.length() > 0) {
                        sourceCliSql.append(" union all ");
                    }

                    sourceCliSql.append(" select c.AIId as cliId, '" + ConvertLib.toString(name) + "' as module");
                    sourceCliSql.append(" from " + depoAppFooter + " a, " + module.getMainTable() + " b, " + v_depo + " c ");
                    sourceCliSql.append(" where a.hId = b.id ");
                    sourceCliSql.append(" and b.AIType = '" + sqlStr(cliType) + "'");
                    sourceCliSql.append(" and c.AIId in ("+sqlInList(cliId)+")");
                    sourceCliSql.append(" and a.sTranType = c.sTranType ");
                    sourceCliSql.append(" and a.sTranId = c.sTranId ");
                    sourceCliSql.append(" and !(b.AIType = c.AIType and b.AIId = c.AIId) ");
                }
            }
        }

        if (sourceCliSql.toString().length() > 0) {
            // every line so loaded: CusBean / VenBean mark each listed member as used
            SqlTable sourceCliTable = CawDs.getResult(sourceCliSql.toString());

            return sourceCliTable;
        }
        return new SqlTable();
    }

    // For each bsflow row whose hId is in the comma-separated successIds and that has
    // loadOtherFlowType set, points flowTypeId at the flow type with the same code in business
    // entity beId. Rows with flowTypeId 0, or whose code has no match in that entity, stay
    // unchanged.
    public void bsFlowCopySetting(long beId, String successIds) {
        StringBuffer buf = new StringBuffer();
        buf.append("update bsflow a, flowtype b, flowtype c ");
        buf.append("set a.flowTypeId = c.id ");
        buf.append("where find_in_set(a.hId, '" + sqlStr(successIds) + "') ");
        buf.append(" and a.loadOtherFlowType = 1");
        buf.append(" and a.flowTypeId != 0");
        buf.append(" and a.flowTypeId = b.id");
        buf.append(" and c.beId = " + beId);
        buf.append(" and b.code = c.code;");

        CawDs.getSqlResult(buf.toString());
    }

    // Reports whether flowId is referenced from either multiflow field map. Each limited subquery
    // yields at most one 1, so cnt ranges from 0 to 2 and any positive sum means used. A zero id,
    // or no ce01_ac app, gives false without querying.
    public boolean chkFLowRefUsed(Long flowId) {
        if (flowId == 0L) {
            return false;
        }

        if (AppManager.getApp("ce01_ac") != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select sum(cnt) as cnt from (");
            sb.append(" (select 1 as cnt from jlmultiflowfieldmap a ");
            sb.append("  where a.refId = " + flowId);
            sb.append("  limit 1) ");
            sb.append(" union all ");
            sb.append(" (select 1 as cnt from acmultiflowfieldmap a ");
            sb.append("  where a.refId = " + flowId);
            sb.append("  limit 1) ");
            sb.append(") as a");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable != null && chkTable.size() >= 1) {
                if(chkTable.getDouble(1, "cnt") > 0) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Check need replace Chacc
     */
    public String chkChaccReplaceNeed(long newAccId, long oldAccId) {
        return ChaccFkUtil.chkChaccReplaceNeed(newAccId, oldAccId);
    }

    public void reInitBsFlowSetting(long flowTypeId) {
        ErpCacheLib.reInitBsFlowSetting(flowTypeId);
    }

    // Calls get_<type>label with three quoted arguments. The first is the SQL of the
    // <type>LabelFilter search, with access, expiry, lock and approval checks and any extra
    // conditions, its quotes doubled to fit inside the literal. The others are two column lists:
    // fields containing type_ go to the first and the rest to the second. Each field becomes
    // a.`name` as field, name being the text after the first underscore. With type item, item_code
    // gives , a.`code` as item_code. Without a search bean the first argument stays empty.
    public List<SqlTable> get_label_data(String type, List<FormatCond> conds, List<String> fields) {

        String typeIds = "";

        SearchLocal searchEJB = MacEJBLib.getSearchEJB();
        if(searchEJB != null) {
            StParameter stParam = new StParameter();
            stParam.setStSearch(type + "LabelFilter");
            stParam.setCheckAccess(true);
            stParam.setModuleSearch(true);
            stParam.setCheckExpired(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);
            if(conds != null && conds.size() > 0) {
                stParam.setAppendConds(conds);
            }

            typeIds = searchEJB.getSelectSql(stParam).replaceAll("'", "''");
        }

        StringBuffer buf1 = new StringBuffer();
        StringBuffer buf2 = new StringBuffer();
        for (String field : fields) {
            String name = field.substring(field.indexOf("_")+1);
            if (field.contains(type + "_")) {
                buf1.append(", a.`" + name + "` as " + field);
            } else {
                buf2.append(", a.`" + name + "` as " + field);
            }
        }

        return CawDs.getSqlResults("Call get_" + type + "label('" + typeIds + "', '" + buf1.toString() + "', '" + buf2.toString() + "')");
    }
}
