/*
 * Serves stock queries to local and REST callers by building SQL text or stored-procedure calls
 * and running them through CawDs. The ws* methods normalize their arguments, delegate to the
 * matching SqlTable method, and wrap the result in a JAX-RS Response. Several methods ask the
 * search bean for product and location select SQL, double its quotes, and pass it as string
 * arguments to AvailStockUtil or a procedure. jviewAvailLvl also filters the procedure's stock
 * rows to locations found by the location search and builds available levels per business entity.
 * No instance state is kept; each call reads the current user from CawContext and configuration
 * from CawGlobal, CawCache and TradeUtil.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.ComStockUtil;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.ejb.util.avail.AvailStockUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.StockRestful;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean exposed through both the StockLocal and StockRestful local views, so the ws* REST
 * methods and the SqlTable methods are served by the same class.
 */
@Stateless(name = "ce01_trdg/StockEJB")
@Local({StockLocal.class, StockRestful.class})
public class StockEJB implements StockLocal, StockRestful {

    @Override
    public SqlTable getStkInfo(Long beId) {
        // Gives one row per tranType found in allstock for the entity, with the latest tDate of
        // that type as lastDate.
        String Sql = "select tranType as module, max(tDate) as lastDate from allstock where beId="+beId+" group by tranType";
        return CawDs.getSqlResult(new MacQuery(Sql));
    }

    @Override
    public SqlTable getStkInfo(Long beId, List<String> moduleList) {
        StringBuilder SqlBuilder = new StringBuilder();
        // count holds the number of select branches appended so far. It decides whether a union
        // all separator is needed and whether any query runs at all.
        int count = 0;

        for (String moduleName : moduleList) {
            Module module = CawGlobal.getModule(moduleName);

            if (module != null && module.isUseBe()) {
                DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());

                if (mainTable != null && (mainTable.getColumn().containsKey("tDate") || mainTable.getColumn().containsKey("createDate"))) {
                    if (count > 0)
                        SqlBuilder.append(" union all ");

                    // The module name is written in as a literal so that each union branch labels
                    // its own row.
                    SqlBuilder.append(" (select '" + moduleName + "' as module,");

                    // tDate is used in preference to createDate when the table has both columns.
                    if(mainTable.getColumn().containsKey("tDate"))
                        SqlBuilder.append(" max(tDate) as lastDate ");
                    else
                        SqlBuilder.append(" max(createDate) as lastDate ");

                    // neQtyCount is a correlated subquery that counts footer rows with negative
                    // qty under header row m. It is built only when the module's mainFooter param
                    // names a table that has a qty column. Otherwise it is the constant 0, so
                    // every branch keeps the same three columns that union all needs.
                    if(module.getParam().containsKey("mainFooter")
                            && CawGlobal.getDDTable(module.getParam().get("mainFooter")) != null
                            && CawGlobal.getDDTable(module.getParam().get("mainFooter")).getColumn().containsKey("qty"))
                        SqlBuilder.append(" , (select count(1) from " + module.getParam().get("mainFooter") + " f where f.hId = m.id and f.qty <0) as neQtyCount");
                    else
                        SqlBuilder.append(" , 0 as neQtyCount");

                    SqlBuilder.append(" from " + module.getMainTable() + " m ");
                    SqlBuilder.append(" where id != 0 ");


                    // A beId of 0 adds no entity filter, so rows of all entities fold into the one
                    // aggregate row.
                    if (beId != 0)
                        SqlBuilder.append(" and beId = " + beId);

                    // When a main table is shared by several modules, the ce01Module column
                    // narrows it to this module's rows.
                    if (mainTable.getColumn().containsKey("ce01Module"))
                        SqlBuilder.append(" and ce01Module = '" + moduleName + "'");

                    // Because the select has no group by, it always yields one row. The having
                    // clause drops that row when no header matched, so a module without data is
                    // absent from the result instead of showing a null lastDate.
                    SqlBuilder.append( " having count(1) > 0)" );

                    count++;
                }
            }
        }

        // Returns null rather than running an empty query string.
        if (count > 0)
            return CawDs.getSqlResult(new MacQuery(SqlBuilder.toString()));

        return null;
    }

    // Uses the same module qualification as the entity overload but groups by beId, giving one row
    // per entity per module (beId, module, lastDate). It has no neQtyCount column and no having
    // clause. A module with no rows contributes nothing because grouping yields no groups. Returns
    // null when no module qualifies.
    public SqlTable getStkInfo(List<String> moduleList) {
        StringBuilder SqlBuilder = new StringBuilder();
        int count = 0;

        for (String moduleName : moduleList) {
            Module module = CawGlobal.getModule(moduleName);

            if (module != null && module.isUseBe()) {
                DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());

                if (mainTable != null && (mainTable.getColumn().containsKey("tDate") || mainTable.getColumn().containsKey("createDate"))) {
                    if (count > 0)
                        SqlBuilder.append(" union all ");

                    SqlBuilder.append(" select beId, '" + moduleName + "' as module,");

                    if(mainTable.getColumn().containsKey("tDate"))
                        SqlBuilder.append(" max(tDate) as lastDate ");
                    else
                        SqlBuilder.append(" max(createDate) as lastDate ");

                    SqlBuilder.append(" from " + module.getMainTable());
                    SqlBuilder.append(" where id != 0 " );

                    if (mainTable.getColumn().containsKey("ce01Module"))
                        SqlBuilder.append(" and ce01Module = '" + moduleName + "'");

                    // For example, a module with rows in entities 1 and 2 yields two rows, one for
                    // each beId.
                    SqlBuilder.append(" group by beId" );

                    count++;
                }
            }
        }

        if (count > 0)
            return CawDs.getSqlResult(new MacQuery(SqlBuilder.toString()));

        return null;
    }

    public Response wsGetStkInfo(long beId, String module) {
        module = ConvertLib.toString(module);
        SqlTable retTable = null;
        // An empty module string selects the allstock summary. Otherwise module is read as a JSON
        // array of module names, for example ["A","B"], and passed to the module overload. That
        // overload may return null, and the null goes to getSqlTableRespBuilder as is.
        if (module.isEmpty()) {
            retTable = getStkInfo(beId);
        }else {
            List<String> moduleList = MacJSONUtil.jsonToList(module, String.class);
            retTable = getStkInfo(beId, moduleList);
        }
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(retTable);

        return builder.build();
    }

    public Response wsViewLotnoLvl(long beId, long proId, long locId, long lotNoId, String jsonParam) {
        // The empty table with fixed columns is the result when beId or proId is 0. Callers then
        // still receive the full column layout and a totalRows header of 0.
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("proId", Long.class));
        myTable.addField(new SqlTableField("locId", Long.class));
        myTable.addField(new SqlTableField("locCode", String.class));
        myTable.addField(new SqlTableField("locType", String.class));
        myTable.addField(new SqlTableField("lotNoId", Long.class));
        myTable.addField(new SqlTableField("lotno", String.class));
        myTable.addField(new SqlTableField("lotnoLot", String.class));
        myTable.addField(new SqlTableField("lotnoExpDate", Date.class));
        myTable.addField(new SqlTableField("qty", Double.class));
        myTable.addField(new SqlTableField("unitId", Long.class));
        myTable.addField(new SqlTableField("unitCode", String.class));
        myTable.addField(new SqlTableField("basicQty", Double.class));
        myTable.addField(new SqlTableField("basicUnitId", Long.class));
        myTable.addField(new SqlTableField("basicUnitCode", String.class));

        // Adds four attribute columns for each lot-number attribute index from 1 to numLotnoAttr.
        // If that value were 2, the columns would be textAttr1, dateAttr1, numAttr1, lookupAttr1,
        // then textAttr2 and so on.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            myTable.addField(new SqlTableField("textAttr" + i, String.class));
            myTable.addField(new SqlTableField("dateAttr" + i, Date.class));
            myTable.addField(new SqlTableField("numAttr" + i, Double.class));
            myTable.addField(new SqlTableField("lookupAttr" + i, Long.class));
        }

        if (beId != 0 && proId != 0) {
            // Defaults: today as the as-at date, unit 0, approved stock only, and the single given
            // lotNoId as the id list.
            Date asAt = DateLib.getCurDate();
            long unitId = 0;
            int includeNonApv = 0;
            String lotNoIds = lotNoId + "";

            // Any key missing from jsonParam keeps its default. If the text parses to null, every
            // default stays.
            JSONObject obj = JSON.parseObject(jsonParam);

            if (obj != null) {
                if (obj.containsKey("asAt")) {
                    // An asAt value that does not parse falls back to today instead of staying
                    // null.
                    asAt = DateLib.parseDate(obj.getString("asAt"));

                    if (asAt == null)
                        asAt = DateLib.getCurDate();
                }

                if (obj.containsKey("unitId"))
                    unitId = ConvertLib.toLong(obj.get("unitId"));

                // includeNonApv reaches the procedure as the number 1 or 0.
                if (obj.containsKey("includeNonApv"))
                    includeNonApv = ConvertLib.toBoolean(obj.get("includeNonApv")) ? 1 : 0;

                // Attribute filtering runs only when no explicit lotNoId was given and the entity
                // uses lot numbers. In that case the matching lot ids are resolved here from
                // lotcost.
                if (lotNoId == 0 && TradeUtil.getUseLotno(beId)) {
                    String cond = "";
                    String fieldName = "";
                    String chkField = "";
                    for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                        //check text attr
                        fieldName = "textAttr" + i;
                        chkField = "useTextAttr" + i;
                        if (obj.containsKey(fieldName) && TradeUtil.checkUseLotnoAttr(beId, chkField))
                            cond += " and " + fieldName + " = '" + obj.getString(fieldName).replace("'", "''") + "'";

                        //check date attr
                        fieldName = "dateAttr" + i;
                        chkField = "useDateAttr" + i;
                        if (obj.containsKey(fieldName) && TradeUtil.checkUseLotnoAttr(beId, chkField)) {
                            Date curDate = DateLib.parseDate(obj.getString(fieldName));
                            if (curDate == null)
                                curDate = DateLib.getCurDate();
                            // A date that does not parse filters on today's date rather than being
                            // skipped.
                            cond += " and " + fieldName + " = '" + DateLib.dateToString(curDate) + "'";
                        }

                        //check num attr
                        fieldName = "numAttr" + i;
                        chkField = "useNumAttr" + i;
                        if (obj.containsKey(fieldName) && TradeUtil.checkUseLotnoAttr(beId, chkField))
                            cond += " and " + fieldName + " = " + ConvertLib.toDouble(obj.get(fieldName));

                        //check lookup attr
                        fieldName = "lookupAttr" + i;
                        chkField = "useLookupAttr" + i;
                        if (obj.containsKey(fieldName) && TradeUtil.checkUseLotnoAttr(beId, chkField))
                            cond += " and " + fieldName + " = " + ConvertLib.toLong(obj.get(fieldName));
                    }

                    // Once any condition exists, lotNoIds restarts at "0". It is then replaced by
                    // the comma-separated ids that GROUP_CONCAT collects from lotcost, for example
                    // "12,15".
                    if (!StringLib.isEmpty(cond)) {
                        lotNoIds = "0";
                        StringBuilder sb = new StringBuilder();
                        sb.append(" select GROUP_CONCAT(id) as lotNoIds");
                        sb.append(" from lotcost ");
                        sb.append(" where beId =" + beId);
                        sb.append(" and proId =" + proId);
                        sb.append(cond);
                        // SqlTable rows are numbered from 1, so row 1 holds the single aggregate
                        // row.
                        SqlTable chkTable = CawDs.getResult(sb.toString());
                        if (chkTable != null && chkTable.size() > 0)
                            lotNoIds = chkTable.getString(1, "lotNoIds");
                    }
                }
            }

            // Procedure arguments, in order: beId, proId, locId, unitId, the includeNonApv flag,
            // the as-at date, and the lot id list as one quoted string.
            StringBuilder sb = new StringBuilder();
            sb.append(" call trdg_getLotnoStock(");
            sb.append(beId);
            sb.append("," + proId);
            sb.append("," + locId);
            sb.append("," + unitId);
            sb.append("," + includeNonApv);
            sb.append(",'" + DateLib.dateToString(asAt) + "'");
            sb.append(",'" + lotNoIds + "'");
            sb.append(")");
            // Replaces the empty template table, so the column layout now comes from the
            // procedure.
            myTable = CawDs.getResult(sb.toString());
        }

        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
        builder.header("totalRows", myTable.size());

        return builder.build();
    }

    public Response wsViewLocLvl(Long beId, Long proId, Long unitId, Long tranId, String tranType, Long locTypeId, String asAt, boolean showLoc, boolean showLotno, boolean includeNonApv, boolean maxDeci, boolean excludeExpiredLoc) {
        // Thin REST wrapper around viewLocLvl that adds the row count as a totalRows header.
        SqlTable myTable = viewLocLvl(beId, proId, unitId, tranId, tranType, locTypeId, asAt, showLoc, showLotno, includeNonApv, maxDeci, excludeExpiredLoc);
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
        builder.header("totalRows", myTable.size());

        return builder.build();
    }

    public Response wsViewAvailLvl(Long beId, Long proId, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv){
        SqlTable results = viewAvailLvl(beId, proId, tranId, tranType, asAt, availTypeId, includeNonApv);

        // Returns the table serialized straight to JSON with an OK status, not through
        // getSqlTableRespBuilder.
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public SqlTable viewAvailLvl(Long beId, Long proId, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv, boolean showDualQty){
        // Single-product form: the id's string form is passed where the other overload expects
        // proXml.
        String proXml = ConvertLib.toString(proId);

        return viewAvailLvl(beId, proXml, tranId, tranType, asAt, availTypeId, includeNonApv, showDualQty);
    }

    public SqlTable viewAvailLvl(Long beId, String proXml, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv, boolean showDualQty){
        // Normalizes nullable arguments, replaces an empty asAt with DateLib.getMaxDate(), and
        // passes the current user's id to AvailStockUtil.getBeAvailStock.
        tranId = ConvertLib.toLong(tranId);
        tranType = ConvertLib.toString(tranType);
        asAt = ConvertLib.toString(asAt);
        includeNonApv = ConvertLib.toBoolean(includeNonApv);
        availTypeId = ConvertLib.toLong(availTypeId);

        if (asAt.isEmpty())
            asAt = DateLib.dateToString(DateLib.getMaxDate());

        long uId = CawContext.getUser().getUid();

        return AvailStockUtil.getBeAvailStock(beId, uId, proXml, tranId, tranType, asAt, availTypeId, includeNonApv, showDualQty);
    }

    public Response wsGetSt_stock(long beId, long uId, String tDate, String proList, String type) {
        SqlTable results = getSt_stock(beId, uId, tDate, proList, type);

        // Returns null rather than an empty response when the procedure gives no rows.
        if(results != null && results.size() != 0)
            return Response.ok(MacJSONUtil.objectToJson(results)).build();

        return null;
    }

    @Override
    public SqlTable getSt_stock(Long beId, Long uId, String tDate, String proList, String type) {
        // String arguments go through sqlText, which doubles single quotes. The numeric ids are
        // concatenated directly.
        String sql = "CALL load_st_stock(" + beId + "," + uId + ", '" + sqlText(tDate) + "','" + sqlText(proList) + "','" + sqlText(type) + "')";
        return CawDs.getSqlResult(sql);
    }

    @Override
    public SqlTable chkDupSt(Long beId, Long tranId, String tDate, String proList, String type) {
        // Takes the same arguments as getSt_stock, except that tranId sits where the user id was.
        String sql = "CALL check_dup_st(" + beId + "," + tranId + ",'" + sqlText(tDate) + "','" + sqlText(proList) + "','" + sqlText(type) + "')";
        return CawDs.getSqlResult(sql);
    }

    public Response wsUpdateMove(long id, String kDate, String kStatus) {
        SqlTable results = updateMove(id, kDate, kStatus);

        // As in wsGetSt_stock, a missing or empty result yields null instead of a Response.
        if(results != null && results.size() != 0)
            return Response.ok(MacJSONUtil.objectToJson(results)).build();

        return null;
    }

    public SqlTable updateMove(long id, String kDate, String kStatus) {
        // Calls update_move with the id unquoted and the date and status text with their quotes
        // doubled.
        String sql = "CALL update_move (" + id + ", '" + sqlText(kDate) + "', '" + sqlText(kStatus) + "')";
        return CawDs.getSqlResult(sql);
    }

    @Override
    public SqlTable chkLotnoUsed(Long tranId, String moduleName) {
        // skipXml stays empty unless the module defines a non-empty multiFlowTable param. In that
        // case it holds the target module and id pairs that that table links to this transaction
        // through hId.
        String skipXml = "";
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam().containsKey("multiFlowTable")){
            String flowTableName = ConvertLib.toString(module.getParam().get("multiFlowTable"));

            if (!StringLib.isEmpty(flowTableName)) {
                StringBuilder sb = new StringBuilder();
                sb.append(" select tarModule, tarId");
                sb.append(" from " + flowTableName);
                sb.append(" where hId = " + tranId);
                SqlTable flowTable = CawDs.getResult(sb.toString());
                if (flowTable != null && flowTable.size() > 0)
                    skipXml = MacXMLUtil.buildXmlString(flowTable, new String[] {"tarModule", "tarId" });
            }
        }
        String sql = "CALL check_lotno_used2 (" + tranId + ", '" + sqlText(moduleName) + "', '" + sqlText(skipXml) + "')";
        return CawDs.getSqlResult(sql);
    }

    @Override
    public SqlTable getProStkList(String beId,String xml,String tDate,String approved) {
        MacQuery query = new MacQuery();
        // beId is a string concatenated without quotes, so it must already be numeric SQL text.
        // The current user's uid is the second argument.
        query.setQuery("CALL lstkday(" + beId + "," + CawContext.getUser().getUid() + ", '" + sqlText(approved) + "', '" + sqlText(xml) + "', '" + sqlText(tDate) + "')");
        return CawDs.getSqlResult(query);
    }

    public Response wsGetLotno(String asAt, String beId, String proList, String apv, String tranType, String tranId, String virDeptId, int loadAll){
        // loadAll is turned into a string here, and getAssignLotno turns it back into an integer.
        SqlTable lotnoTable = getAssignLotno(beId, proList, asAt, apv, tranType, tranId, virDeptId, ConvertLib.toString(loadAll));
        return Response.ok(MacJSONUtil.objectToJson(lotnoTable)).build();
    }

    public Response wsGetStock(String asAt, String beId, String proList, String tranType, long tranId){
        // Stock rebuilding is left to StockCheckerUtil; this method only serializes its table to
        // JSON.
        SqlTable stockTable = StockCheckerUtil.reGenStockTable(beId, proList, asAt, tranType, tranId);
        return Response.ok(MacJSONUtil.objectToJson(stockTable)).build();
    }

    @Override
    public SqlTable getAssignLotno(String beIds, String proXml,String tDate,String approved,String tranType,String tranId,String virDeptId, String loadAllStr) {
        // loadAllStr becomes an integer before it reaches StockCheckerUtil.reGenLotnoTable.
        int loadAll = ConvertLib.toInteger(loadAllStr);

        return StockCheckerUtil.reGenLotnoTable(beIds, proXml, tDate, approved, tranType, tranId, virDeptId, loadAll);
    }

    public Response wsJViewLvl(long uId, String asAt, String beList, String proList, String seriesList, String udfAttList, int apv, int showDualQty) {
        // Serializes the whole list of result tables as one JSON value.
        List<SqlTable> results = jviewLvl(uId, asAt, beList, proList, seriesList, udfAttList, apv, showDualQty);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    @Deprecated
    public List<SqlTable> jviewLvl(long uId, String asAt, String beList, String proList, String seriesList, String udfAttList, int apv, int showDualQty) {
        // Normalizes every argument except asAt. It falls back to the current user when uId is 0
        // and returns every result set of jviewavail as a list.
        uId = ConvertLib.toLong(uId);
        beList = ConvertLib.toString(beList);
        proList = ConvertLib.toString(proList);
        seriesList = ConvertLib.toString(seriesList);
        udfAttList = ConvertLib.toString(udfAttList);
        apv = ConvertLib.toInteger(apv);
        showDualQty = ConvertLib.toInteger(showDualQty);

        if(uId == 0)
            uId = CawContext.getUser().getUid();

        // An apv of 0 is replaced by 1, so this path never passes 0 to jviewavail.
        if(apv == 0)
            apv = 1;

        String sql = "CALL jviewavail(" + uId + ", '" + sqlText(asAt) + "','" + sqlText(beList) + "', '" + sqlText(proList) + "', '" + sqlText(seriesList) + "', '" + sqlText(udfAttList) + "', " + apv + ", " + showDualQty + ")";

        return CawDs.getSqlResults(sql);
    }

    // Instead of id lists, builds product and location select SQL through the search bean and
    // hands both to AvailStockUtil.viewAvailStock. When the search bean is unavailable, both SQL
    // strings stay empty.
    public List<SqlTable> jviewLvl(long uId, String asAt, String beList, List<FormatCond> appendConds, int apv, int showDualQty) {
        String proSql = "";
        String locSql = "";

        SearchLocal searchEJB = MacEJBLib.getSearchEJB();

        if (searchEJB != null) {
            StParameter stParam = new StParameter();
            stParam.setStSearch("pro");
            stParam.setCheckAccess(true);
            stParam.setModuleSearch(true);
            stParam.setCheckExpired(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);

            // When products are kept separate per business entity and beList is not empty, an
            // in-condition on pro.beId limits products to those entities. The caller's appendConds
            // list gains this condition, and a new list is made when it is null.
            if (MacUtil.isBESeparate("pro") && !StringLib.isEmpty(beList)) {
                if (appendConds == null)
                    appendConds = ListLib.newList();

                appendConds.add(MacUtil.simpleCond("pro.beId", "in", beList));
            }

            if (appendConds != null && appendConds.size() > 0)
                stParam.setAppendConds(appendConds);

            // Single quotes are doubled so the generated SQL can travel inside a quoted string
            // argument.
            proSql = searchEJB.getSelectSql(stParam).replaceAll("'", "''");

            // A fresh StParameter keeps the product conditions out of the location search.
            stParam = new StParameter();
            stParam.setStSearch("loc");
            stParam.setCheckAccess(true);
            stParam.setModuleSearch(true);
            stParam.setCheckExpired(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);

            locSql = searchEJB.getSelectSql(stParam).replaceAll("'", "''");
        }

        return AvailStockUtil.viewAvailStock(uId, apv, showDualQty, beList, asAt, proSql, locSql);
    }

    public List<SqlTable> jviewAvailLvl(long uId, String asAt, String beIdList, List<FormatCond> proConds, boolean checkProAccess, long availTypeId, int apv){
        // Wraps the single availTypeId in a map under the key "all", which the main overload
        // expands to every product it finds.
        Map<String, Long> availTypeMap = new HashMap<String, Long>();
        availTypeMap.put("all", availTypeId);

        return jviewAvailLvl(uId, asAt, beIdList, proConds, checkProAccess, availTypeMap, apv);
    }

    @Override
    public List<SqlTable> jviewAvailLvl(long uId, String asAt, String beIdList, List<FormatCond> proConds, boolean checkProAccess, Map<String, Long> availTypeMap, int apv) {
        // Calls the full overload with showDualQty set to 0.
        return jviewAvailLvl(uId, asAt, beIdList, proConds, checkProAccess, availTypeMap, apv, 0);
    }

    @Override
    public List<SqlTable> jviewAvailLvl(long uId, String asAt, String beIdList, List<FormatCond> proConds, boolean checkProAccess, Map<String, Long> availTypeMap, int apv, int showDualQty) {
        String proSql = "";
        String locSql = "";

        SearchLocal searchEJB = MacEJBLib.getSearchEJB();

        if (searchEJB != null) {

            StParameter stParam = new StParameter();
            stParam.setStSearch("pro");
            // Product access checking follows the caller's flag. Unlike the location search, no
            // expiry, lock or approval checks are set for products.
            stParam.setCheckAccess(checkProAccess);

            if (proConds != null && proConds.size() > 0)
                stParam.setAppendConds(proConds);

            proSql = searchEJB.getSelectSql(stParam).replaceAll("'", "''");

            stParam = new StParameter();
            stParam.setStSearch("loc");
            stParam.setCheckAccess(true);
            stParam.setModuleSearch(true);
            stParam.setCheckExpired(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);

            locSql = searchEJB.getSelectSql(stParam).replaceAll("'", "''");
        }

        // The code expects the stock table at index 0 and the avail table at index 1. With fewer
        // than two tables the method returns null.
        List<SqlTable> results = AvailStockUtil.getAvailStock(uId, apv, showDualQty, beIdList, asAt, proSql, locSql);

        //filter by loc type
        if (results != null && results.size() > 1) {
            SqlTable stock = results.get(0);
            SqlTable avail = results.get(1);

            SqlTable stockLvl = new SqlTable();
            stockLvl.addField(new SqlTableField("beId", Long.class));
            stockLvl.addField(new SqlTableField("proId", Long.class));
            stockLvl.addField(new SqlTableField("locId", Long.class));
            stockLvl.addField(new SqlTableField("qty", Double.class));

            SqlTable availLvl = new SqlTable();
            availLvl.addField(new SqlTableField("beId", Long.class));
            availLvl.addField(new SqlTableField("proId", Long.class));
            availLvl.addField(new SqlTableField("availTypeId", Long.class));
            availLvl.addField(new SqlTableField("avail", Double.class));

            // availLvl gets one extra column, qtyType_<id>, for each non-expired quantity type in
            // the cached erp_qtyType table. For example, ids 3 and 5 give qtyType_3 and qtyType_5.
            SqlTable qtyTypeTable = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
            for (int rec = 1; rec <= qtyTypeTable.size(); rec++)
                if (!qtyTypeTable.getBoolean(rec, "expired"))
                    availLvl.addField(new SqlTableField("qtyType_" + qtyTypeTable.getLong(rec, "id"), Double.class));

            // beIdList is a comma-separated id string such as "1,2". The location search and the
            // available-level pass both run once per entry.
            String[] beIdArray = beIdList.split(",");
            SqlTable locTable = new SqlTable();
            locTable.addField(new SqlTableField("id", Long.class));
            locTable.addField(new SqlTableField("locTypeId", Long.class));
            //add dummy record with id 0
            locTable.addRow();
            locTable.setValue(locTable.size(), "id", 0);
            locTable.setValue(locTable.size(), "locTypeId", 0);

            MacSearchLocal search = MacEJBLib.getMacSearchEJB();
            if (search != null){
                // When locations are kept separate per entity, each entity's locations are
                // searched and appended. Otherwise a single search with entity 0 is made.
                if (MacUtil.isBESeparate("loc")){
                    for (String beIdStr: beIdArray){
                        SqlTable curTable = search.searchData(ConvertLib.toLong(beIdStr), "loc", true);
                        if (curTable != null && curTable.size() > 0)
                            SqlTableLib.append(locTable, curTable);
                    }
                }else{
                    SqlTable curTable = search.searchData(Long.valueOf(0), "loc", true);
                    if (curTable != null && curTable.size() > 0)
                        SqlTableLib.append(locTable, curTable);
                }
            }

            //init loc type map
            Map<Long, List<String>> locTypeMap = new HashMap<Long, List<String>>();
            List<String> allLocList = new ArrayList<String>();
            for (int rec = 1; rec <= locTable.size(); rec++) {
                long locId = locTable.getLong(rec, "id");
                if(locTable.getLong(rec, "id") != 0){
                    long locTypeId = locTable.getLong(rec, "locTypeId");
                    List<String> locList = new ArrayList<String>();
                    if (locTypeMap.containsKey(locTypeId))
                        locList = locTypeMap.get(locTypeId);
                    locList.add(locId + "");
                    allLocList.add(locId + "");
                    locTypeMap.put(locTypeId, locList);
                }
            }

            //create static index for locTable
            ITableStaticIndex locIndex = new TableStaticIndexAdapter(locTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            // action() builds the index from the id strings and must run before any seek.
            locIndex.action();

            //keep only stock rows whose location is in locTable
            for (int rec = 1; rec <= stock.size(); rec++) {
                String locId = stock.getValueStr(rec, "locId");

                // A positive seek result means the location exists in locTable, so the row is
                // copied into stockLvl.
                if (locIndex.seek(locId) > 0)
                    SqlTableLib.copyRow(rec, stock, stockLvl);
            }

            for (String beIdStr: beIdArray){
                long beId = ConvertLib.toLong(beIdStr);

                //map each proId to the availTypeId given for "all"
                if (availTypeMap.containsKey("all")){
                    long availTypeId = availTypeMap.get("all");
                    SqlTable proTable = MacSqlTableLib.selectDistinctTable(stockLvl, "proId");
                    for (int rec : proTable) {
                        availTypeMap.put(proTable.getValueStr(rec, "proId"), availTypeId);
                    }
                }

                // Appends this entity's available rows to availLvl, using the filtered stock, the
                // quantity types and the location groupings.
                AvailStockUtil.appendAvailLvl(beId, availTypeMap, stockLvl, avail, qtyTypeTable, locTypeMap, allLocList, availLvl);
            }

            List<SqlTable> retList = new ArrayList<SqlTable>();
            retList.add(stockLvl);
            retList.add(availLvl);

            return retList;
        }

        return null;
    }

    public SqlTable getBarCodeStock(long beId, long proId, String lotnoFrom, String lotnoTo, String lotnoLotFrom, String lotnoLotTo) {
        // Returns the distinct lotno and lotnoLot pairs in stock for the product within the given
        // ranges, as of today. The four range bounds must not be null, because replace is called
        // on each of them.
        SqlTable retTable = new SqlTable();
        retTable.addField(new SqlTableField("lotno", String.class));
        retTable.addField(new SqlTableField("lotnoLot", String.class));

        String asAt = DateLib.dateToString(DateLib.getCurDate());

        String sql = "CALL get_barcode_stock(" + beId + "," + proId + ", '" + asAt + "','" + lotnoFrom.replace("'", "''") + "', '" + lotnoTo.replace("'", "''") + "', '" + lotnoLotFrom.replace("'", "''") + "', '" + lotnoLotTo.replace("'", "''") + "')";
        SqlTable stockTable = CawDs.getResult(sql);
        if (stockTable != null && stockTable.size() > 0){
            List<String> keyList = new ArrayList<String>();
            for (int rec = 1; rec <= stockTable.size(); rec++) {
                long curBeId = stockTable.getLong(rec, "beId");
                String lotno = stockTable.getValueStr(rec, "lotno");
                String lotnoLot = stockTable.getValueStr(rec, "lotnoLot");
                int lotnoType = stockTable.getInteger(rec, "lotnoType");

                // lotno and lotnoLot are blanked when the row's lotnoType is non-zero or its
                // entity does not use lot numbers. lotnoLot alone is blanked when the entity does
                // not use lotnoLot.
                if (lotnoType != 0 || !TradeUtil.getUseLotno(curBeId)) {
                    lotno = "";
                    lotnoLot = "";
                }

                if (!TradeUtil.checkUseLotnoLot(curBeId))
                    lotnoLot = "";

                // The key joins both values, for example "A^v^1". Rows that become equal after
                // blanking collapse into one output row, so two rows whose values were both
                // blanked give a single empty pair.
                String key = lotno + "^v^" + lotnoLot;

                if (!keyList.contains(key)){
                    keyList.add(key);

                    int i = retTable.addRow();
                    retTable.setValue(i, "lotno", lotno);
                    retTable.setValue(i, "lotnoLot", lotnoLot);
                }
            }
        }

        return retTable;
    }

    public SqlTable viewLocLvl(Long beId, Long proId, Long unitId, Long tranId, String tranType, Long locTypeId, String asAt, boolean showLoc, boolean showLotno, boolean includeNonApv, boolean maxDeci, boolean excludeExpiredLoc) {
        // Passes an empty viewLocLvlUnit so that the entity's trading setting decides the unit
        // mode.
        return viewLocLvl(beId, proId, unitId, tranId, tranType, locTypeId, asAt, showLoc, showLotno, includeNonApv, maxDeci, excludeExpiredLoc, "");
    }

    public SqlTable viewLocLvl(Long beId, Long proId, Long unitId, Long tranId, String tranType, Long locTypeId, String asAt, boolean showLoc, boolean showLotno, boolean includeNonApv, boolean maxDeci, boolean excludeExpiredLoc, String viewLocLvlUnit) {
        // Normalizes the nullable arguments, replaces an empty asAt with the max date, gathers the
        // permitted location ids as XML, resolves the unit mode, and calls viewloclvl.
        unitId = ConvertLib.toLong(unitId);
        tranId = ConvertLib.toLong(tranId);
        tranType = ConvertLib.toString(tranType);
        locTypeId = ConvertLib.toLong(locTypeId);
        asAt = ConvertLib.toString(asAt);
        showLoc = ConvertLib.toBoolean(showLoc);
        showLotno = ConvertLib.toBoolean(showLotno);
        includeNonApv = ConvertLib.toBoolean(includeNonApv);
        excludeExpiredLoc = ConvertLib.toBoolean(excludeExpiredLoc);

        if (asAt.isEmpty())
            asAt = DateLib.dateToString(DateLib.getMaxDate());

        List<FormatCond> conds = new ArrayList<FormatCond>();
        FormatCond cond = new FormatCond();
        // A locTypeId of 0 makes the first term true, so every location passes. A value such as 4
        // keeps only locations of type 4.
        cond.setCondString(" (0 = " + locTypeId + " or #loc#.locTypeId =" + locTypeId + ") ");
        conds.add(cond);

        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        String locXml = "";

        // Without the search bean, locXml stays empty.
        if (search != null){
            SqlTable locList = search.searchData(beId, "loc", null, conds, true);
            locXml = MacXMLUtil.buildXmlString(locList, new String[]{"id"});
        }

        if(StringLib.isEmpty(viewLocLvlUnit)){
            //get trdgSetting
            SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
            // a business entity without trading settings shows the levels in the line's unit
            viewLocLvlUnit = tradingSetting == null ? "" : tradingSetting.getValueStr(1, "viewLocLvlUnit");
        }

        MacQuery query = new MacQuery();
        // A viewLocLvlUnit of "stock" sends 1; any other value, including empty, sends 0. The
        // location XML is inserted without quote doubling.
        query.setQuery("CALL viewloclvl(" + beId + "," + CawContext.getUser().getUid()+ "," + proId + "," + unitId + "," + tranId + ", '" + sqlText(tranType) + "', '" + sqlText(asAt) + "', " + locTypeId + "," + (showLoc ? 1 : 0) + "," + (showLotno ? 1 : 0) + "," + (includeNonApv ? 1 : 0) + "," + (maxDeci ? 1 : 0) + ",'" + locXml + "', " + (viewLocLvlUnit.equals("stock") ? 1 : 0) + "," + (excludeExpiredLoc ? 1 : 0) + ")");

        return CawDs.getSqlResult(query);
    }

    @Override
    public SqlTable getExStock(Long beId, Long uId, String tDate, String proList, String tranType, Long tranId) {
        // tDate, proList and tranType have their quotes doubled. beId, uId and tranId are
        // concatenated without quotes.
        String sql = "CALL load_ex_stock(" + beId + ", " + uId + ", '" + sqlText(tDate) + "', '" + sqlText(proList) + "', '" + sqlText(tranType) + "', " + tranId + ")";
        return CawDs.getSqlResult(sql);
    }

    public void updateComStock(boolean isClosed, String tranType, long tranId){
        // A new map is made on every call, so whatever ComStockUtil records in it is not returned
        // to the caller. The first flag is always false here.
        Map<String, List<Long>> updatedMap = new HashMap<String, List<Long>>();
        ComStockUtil.updateComStock(false, isClosed, tranType, tranId, updatedMap);
    }

    public List<SqlTable> jviewComstk(long uId, String asAt, String beProList, int apv) {
        // Only the location select SQL is built here. beProList passes through to jviewcomstk with
        // its quotes doubled.
        String locSql = "";

        SearchLocal searchEJB = MacEJBLib.getSearchEJB();

        if (searchEJB != null) {
            StParameter stParam = new StParameter();
            stParam = new StParameter();
            stParam.setStSearch("loc");
            stParam.setCheckAccess(true);
            stParam.setModuleSearch(true);
            stParam.setCheckExpired(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);

            locSql = searchEJB.getSelectSql(stParam).replaceAll("'", "''");
        }

        String sql = "CALL jviewcomstk(" + uId + ", '" + sqlText(asAt) + "','" + sqlText(beProList) + "', '" + locSql + "', " + apv +")";

        return CawDs.getSqlResults(sql);
    }

    public List<Long> getAvailProList(long beId, long availTypeId){
        // Scans the configuration rows of the entity for availTypeId. Each matching row with a
        // non-empty condFormulaSql replaces the list from any earlier match. Returns null when
        // nothing matches or the formula is empty, but an empty list when the formula matches no
        // product.
        List<Long> proList = null;
        SqlTable confTable = TradeUtil.getAvailTypeConfTable(beId);

        for (int rec : confTable){
            long curTypeId = confTable.getLong(rec, "availTypeId");
            if (curTypeId == availTypeId){ //find conf
                String condFormulaSql = confTable.getValueStr(rec, "condFormulaSql");
                if (!StringLib.isEmpty(condFormulaSql))
                    proList = getProList(condFormulaSql);
            }
        }

        return proList;
    }

    private static String sqlText(String value) {
        // Doubles single quotes for use inside a quoted SQL literal. A null value stays null, and
        // Java concatenation then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private List<Long> getProList(String condFormulaSql){
        // condFormulaSql is appended right after the join condition, so it must begin with a
        // connective such as " and " and may refer to the aliases mm (pro) and ff (proco).
        List<Long> proList = ListLib.newList();

        StringBuilder sb = new StringBuilder();
        sb.append(" select mm.id");
        sb.append(" from pro mm, proco ff");
        sb.append(" where mm.id = ff.hId");
        sb.append(condFormulaSql);
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0)
            for (int rec: chkTable)
                proList.add(chkTable.getLong(rec, "id"));

        return proList;
    }
}
