/*
 * Answers the vds module's data lookups. It loads footer and main data through the vds_get_footer
 * and vds_get_main stored procedures, and it gives footer rows a sub-route by checking route
 * conditions against each row's source record. It also reports whether delivery records exist in
 * vdsprot or vdst, and whether a business entity has any vds records. Caller text placed inside
 * quoted SQL goes through escapeSqlLiteral, and a caller table name goes through quoteIdentifier.
 * createI18InfoField adds per-language columns to the tables used for route conditions. SqlTable
 * rows are numbered from 1 throughout.
 */
package com.zaldator.erp.vehd.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.vehd.share.interfaces.local.VdsLocal;
import com.zaldator.erp.vehd.share.interfaces.restful.VdsRestful;
import com.zaldator.erp.vehd.share.util.VehdOutstandingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean registered as ce01_vehd/VdsEJB and exposed through both the local and the REST
 * interface. It holds no fields of its own.
 */
@Stateless(name = "ce01_vehd/VdsEJB")
@Local({VdsLocal.class, VdsRestful.class})
public class VdsEJB implements VdsLocal, VdsRestful {
    // Runs vds_get_footer for the given product rows and returns every result set, or null when
    // proTable lacks hId, proId or lot. The rows are sent as an XML string with hId renamed to
    // orderId. lookupType picks the procedure's mode: sofooter gives oldso, dnfooter gives dn,
    // vdsSifooter gives siso and vdsMovefooter gives move. loadAll and vdsId are passed through
    // unchanged.
    @Override
    public List<SqlTable> getVdsFooter(long beId, long uId, String lookupType, SqlTable proTable, String tranType, long vdsId, int loadAll) {
        if(proTable.isFieldExist("hId") && proTable.isFieldExist("proId") && proTable.isFieldExist("lot")) {
            // The XML is escaped after it is built because it sits between single quotes in the
            // CALL statement.
            String proInfo = escapeSqlLiteral(MacXMLUtil.buildXmlString(proTable, new String[]{"hId", "proId", "lot"}, new String[]{"orderId", "proId", "lot"}));
            String sql = "";
            if (lookupType.equals("sofooter")) {
                sql = "CALL vds_get_footer (" + beId + ", " + uId + ", '" + proInfo + "', 'oldso', " + vdsId + ", " + loadAll + ")";
            } else if (lookupType.equals("dnfooter")) {
                sql = "CALL vds_get_footer (" + beId + ", " + uId + ", '" + proInfo + "', 'dn', " + vdsId + ", " + loadAll + ")";
            } else if (lookupType.equals("vdsSifooter")) {
                sql = "CALL vds_get_footer (" + beId + ", " + uId + ", '" + proInfo + "', 'siso', " + vdsId + ", " + loadAll + ")";
            } else if (lookupType.equals("vdsMovefooter")) {
                sql = "CALL vds_get_footer (" + beId + ", " + uId + ", '" + proInfo + "', 'move', " + vdsId + ", " + loadAll + ")";
            }

            return CawDs.getSqlResults(sql);
        }else{
            return null;
        }
    }

    // Calls vds_get_main with the transaction info as a quoted string and returns all result sets
    // as JSON, or null when there are none.
    public Response wsGetMain(long beId, long uId, String tranInfo, long vdsId)
    {
        String sql = "";
        sql = "CALL vds_get_main (" + beId + ", " + uId + ", '" + escapeSqlLiteral(tranInfo) + "', " + vdsId + ")";

        List<SqlTable> results = CawDs.getSqlResults(sql);
        if (results == null || results.size() == 0)
            return null;

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Parses tranInfo as a footer table and gives each row the route item of routeId that fits its
    // source record. It then orders the rows by routeItemNo and returns the footer as JSON without
    // the rows that got no route. Each row needs sourceType and sourceId, where sourceType names
    // the module whose main table holds the source record.
    public Response wsAssignSubRoute(long beId, long uId, String tranInfo, long routeId) {
        SqlTable footer = JSON.parseObject(tranInfo, SqlTable.class);
        // These three columns receive the chosen route item's itemNo, desc and id. Later,
        // routeDesc also decides which rows are kept.
        footer.addField(new SqlTableField("routeItemNo", String.class));
        footer.addField(new SqlTableField("routeDesc", String.class));
        footer.addField(new SqlTableField("subRouteId", Long.class));
        // desc is wrapped in backticks because DESC is an SQL keyword.
        SqlTable routet = CawDs.getSqlResult("select id, itemNo, `desc`, condFormula from routet where hId = " + routeId);

        if(routet != null && routet.size() > 0) {
            for (int i = 1; i <= footer.size(); i++) {
                String sourceType = footer.getValueStr(i, "sourceType");
                long sourceId = footer.getLong(i, "sourceId");
                String main = CawGlobal.getModule(sourceType).getMainTable();

                // A source record that is not found is skipped, and its row gets no route columns
                // set.
                SqlTable mainTable = CawDs.getSqlResult("select * from " + main + " where id = " + sourceId);
                if (mainTable != null && mainTable.size() > 0) {
                    createI18InfoField(mainTable, main);

                    SqlEntity calcEntity = new SqlEntity();
                    calcEntity.setMainData(mainTable);
                    calcEntity.setMainTableName(main);

                    Map<String, SqlTable> subDatas = new HashMap<String, SqlTable>();

                    // Customer and ship-to tables are added only when the source record points to
                    // a customer, so conditions can use cus and cusship fields.
                    if (mainTable.isFieldExist("cusId") && mainTable.getLong(1, "cusId") > 0) {
                        SqlTable cusTable = CawDs.getSqlResult("select * from cus where id = " + mainTable.getLong(1, "cusId"));
                        createI18InfoField(cusTable, "cus");
                        subDatas.put("cus", cusTable);

                        SqlTable cusshipTable = CawDs.getSqlResult("select * from cusship where hId = " + mainTable.getLong(1, "cusId"));
                        createI18InfoField(cusshipTable, "cusship");
                        subDatas.put("cusship", cusshipTable);
                    }
                    if(mainTable.isFieldExist("locId") && mainTable.getLong(1, "locId") > 0) {
                        SqlTable locTable = CawDs.getSqlResult("select * from loc where id = " + mainTable.getLong(1, "locId"));
                        createI18InfoField(locTable, "loc");
                        subDatas.put("loc", locTable);
                    }

                    // The remark table depends on the source: dn records use remdn and siso
                    // records use remtar, both keyed by the source id as hId.
                    if(sourceType.equals("dn")) {
                        SqlTable remdnTable = CawDs.getSqlResult("select * from remdn where hId = " + sourceId);
                        createI18InfoField(remdnTable, "remdn");
                        subDatas.put("remdn", remdnTable);
                    }
                    if(sourceType.equals("siso")) {
                        SqlTable remtarTable = CawDs.getSqlResult("select * from remtar where hId = " + sourceId);
                        createI18InfoField(remtarTable, "remtar");
                        subDatas.put("remtar", remtarTable);
                    }

                    calcEntity.setSubDatas(subDatas);

                    // Route rows are scanned in order, and the first whose condition passes wins.
                    // The first row with an empty formula, or a formula without criteria, is kept
                    // as the fallback; after that, later criteria-less formulas are checked like
                    // any other. Example: if row 1 fails, row 2 is empty and row 3 passes,
                    // matchIndex is 3; if row 3 also failed, firstIndex 2 would be used.
                    int firstIndex = 0;
                    int matchIndex = 0;
                    for(int j=1; j<= routet.size(); j++) {
                        String filterData = routet.getString(j, "condFormula");

                        boolean matchCond = false;
                        if (filterData.isEmpty()) {
                            if(firstIndex == 0) {
                                firstIndex = j;
                            }
                        } else {
                            FilterGroupDto filterGpDto = JSON.parseObject(filterData, FilterGroupDto.class);
                            if(filterGpDto.getCriterias().size() == 0 && firstIndex == 0) {
                                firstIndex = j;
                            } else if(EntityCalcLib.isConditionPass(calcEntity, filterGpDto)) {
                                matchCond = true;
                            }
                        }

                        if(matchCond) {
                            matchIndex = j;
                            break;
                        }
                    }

                    if(matchIndex > 0) {
                        footer.setValue(i,"routeItemNo", routet.getValue(matchIndex, "itemNo"));
                        footer.setValue(i,"routeDesc", routet.getValue(matchIndex, "desc"));
                        footer.setValue(i,"subRouteId", routet.getValue(matchIndex, "id"));
                    } else {
                        if(firstIndex > 0) {
                            footer.setValue(i,"routeItemNo", routet.getValue(firstIndex, "itemNo"));
                            footer.setValue(i,"routeDesc", routet.getValue(firstIndex, "desc"));
                            footer.setValue(i,"subRouteId", routet.getValue(firstIndex, "id"));
                        }
                    }
                }
            }

            // Sorts the rows by routeItemNo, with the flag true for that single column. This
            // happens only when the route has items.
            MacSqlTableLib.changeOrder(footer, new String[]{"routeItemNo"}, new Boolean[]{true});
        }

        // Removes every row whose routeDesc is still empty, meaning it found neither a matching
        // route nor a fallback.
        ITableDelete delete = new TableDeleteAdapter(footer) {
            @Override
            public boolean condition() {
                return src.getString(srcRow,"routeDesc").isEmpty();
            }
        };

        delete.action();

        return Response.ok(MacJSONUtil.objectToJson(footer)).build();
    }

    @Override
    public Response wsGetDeliveryFooter(long beId, long uId, String tranType, Long tranId, String ftName) {
        String sql = "select ft.id from " + quoteIdentifier(ftName) + " as ft where ft.hId = " + tranId
                + " and exists ( select null from vdsprot as vp where vp.sourceType = '" + escapeSqlLiteral(tranType) + "' and vp.sourceId = ft.hId )";

        List<SqlTable> results = CawDs.getSqlResults(sql);
        if (results == null || results.size() == 0)
            return null;

        return Response.ok(MacJSONUtil.objectToJson(results.get(0))).build();
    }

    @Override
    public Response wsGetDeliveryMain(long beId, long uId, String tranType, Long tranId) {
        // Returns a single status row 'ok' when vdst has any row with this source type and source
        // id. No row means vdst does not refer to the transaction.
        String sql ="select 'ok' as status where exists ( select sourceId from vdst as vt where vt.sourceType = '" + escapeSqlLiteral(tranType)
                + "' and vt.sourceId = " + tranId + " )";

        List<SqlTable> results = CawDs.getSqlResults(sql);
        if (results == null || results.size() == 0)
            return null;

        return Response.ok(MacJSONUtil.objectToJson(results.get(0))).build();
    }

    // Wraps check_be_status in a response and sets the totalRows header to its row count, which is
    // always 1.
    public Response efe_check_be_status(long beId) {
        SqlTable beFile = check_be_status(beId);

        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);

        builder.header("totalRows", beFile.size());
        return builder.build();
    }

    // Returns a one-row table whose vehdStatus is set to true when mainvds has any record with a
    // non-zero id for beId. Otherwise the field is left unset.
    public SqlTable check_be_status(Long beId) {
        SqlTable retTable = new SqlTable();
        retTable.addField(new SqlTableField("vehdStatus", Boolean.class));

        // vehd vds
        StringBuffer vehdSql = new StringBuffer();
        vehdSql.append(" select 'vds' as module");
        vehdSql.append(" from mainvds ");
        vehdSql.append(" where id != 0 ");
        vehdSql.append(" and beId = " + beId);
        vehdSql.append(" limit 1;");

        // The row is added before the query, so the table has one row even when nothing is found.
        int row =  retTable.addRow();
        SqlTable vehdTable = CawDs.getResult(vehdSql.toString());
        if (vehdTable != null && vehdTable.size() > 0) {
            retTable.setValue(row, "vehdStatus", true);
        }

        return retTable;
    }

    // Adds per-language columns for i18n fields and fills them from the i18n JSON field
    public void createI18InfoField(SqlTable entity, String tableName) {
        // Tables without the i18n JSON column are returned untouched.
        if(!entity.isFieldExist(MessLib.i18nField)) {
            return ;
        }

        List<String> fieldsName = entity.getFieldsName();
        MessInfo info = MessLib.getMessInfo();

        // For each column that MessLib marks as translated, adds one String column per configured
        // language, named column_languageKey. For example, column desc with language key en gives
        // desc_en.
        for (int i = 0; i < fieldsName.size(); ++i) {
            String colName = fieldsName.get(i);
            if (MessLib.isUseI18n(tableName, colName)) {
                for (MyMessLang lang : info.getI18nLangList()) {
                    String i18Colname = colName + "_" + lang.getKey();
                    entity.addField(new SqlTableField(i18Colname, String.class));
                }
            }
        }

        // Each non-empty i18n value is parsed as a JSON object. Every key/value pair is then
        // written as text into the column the key names, on the same row.
        for (int i = 1; i <= entity.size(); i++) {
            if (!entity.getString(i, MessLib.i18nField).isEmpty()) {
                JSONObject i18nObject = JSONObject.parseObject(entity.getString(i, MessLib.i18nField));
                Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
                for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
                    entity.setString(i, i18nSingleItem.getKey(), i18nSingleItem.getValue().toString());
                }
            }
        }
    }

    @Override
    public SqlTable loadOutstandingCondTable(boolean loadGpCoData, String module, String sourceModule, SqlTable mainTable, String sourceIds) {
        String sql = VehdOutstandingUtil.getSlaveOutStandingSql(loadGpCoData, module, sourceModule, mainTable, sourceIds);
        if (!StringLib.isEmptyStr(sql)) {
            return CawDs.getSqlResult(sql);
        }
        return null;
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Null passes through unchanged. Backslashes and single quotes are doubled, so O'Brien
        // becomes O''Brien and one backslash becomes two.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Quotes a table name as a single SQL identifier
    private static String quoteIdentifier(String name) {
        // Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
        // Null passes through unchanged.
        if (name == null) {
            return null;
        }
        return "`" + name.replace("`", "``") + "`";
    }
}
