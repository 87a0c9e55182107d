/*
 * Runs stored procedures for report-building requests and returns each result as a 200 response
 * whose body is the JSON form of a list of SqlTable objects. Most methods build a CALL statement
 * by hand, add ids as bare numbers and wrap each text argument in single quotes after passing it
 * through escapeSql, then run it through CawDs. Some results are reshaped after the query:
 * direction and tranType codes become messages in the caller's language, particulars are flattened
 * to one line, and lookup tables are built from search metadata. wsRetrieveReportParam resolves
 * the beId parameter first so that getParamTable can filter the other lookups by those ids and
 * their coaSet ids. The bean holds no fields, so no state carries over between calls.
 */
package com.zaldator.erp.mfc.ejb.eao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.mfc.share.interfaces.local.MfcLocal;
import com.zaldator.erp.mfc.share.interfaces.restful.MfcRestful;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless(name = "ce01_mfc/mfc")
@Local({MfcLocal.class, MfcRestful.class})
public class MfcEJB implements MfcLocal, MfcRestful {

    public MfcEJB() {
    }

    // Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien and a\b becomes a\\b. A null value stays null, and
        // StringBuilder.append then writes it as the four letters null between the quotes, which
        // is text and not SQL NULL.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    public String getVersion() {
        return MfcEJBUtil.getVersion();
    }

    public Response wsGetInfo(long beId, long uId) {
        String sql = new StringBuilder("CALL mfc_info (")
                .append(beId).append(", ").append(uId).append(")").toString();
        List<SqlTable> results = CawDs.getSqlResults(sql);
        // The inserts at indexes 0 to 3 put the four locally built tables (info, params, AI types,
        // modules) in front of the procedure's tables, so clients find them at fixed positions and
        // the procedure output starts at index 4. This needs getSqlResults to return a list that
        // can be changed.
        results.add(0, MfcEJBUtil.getMfcInfo());
        results.add(1, MfcFormulaParam.getParamTable());
        results.add(2, MfcFormulaParam.getAITypeTable());
        results.add(3, MfcFormulaParam.getTModuleTable());
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsGetInfoSearch(long beId, long uId, String lookup, String cond, String fields) {
        List<SqlTable> results = MfcSearchUtil.getInfoSearch(beId, uId, lookup, cond, fields);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsFormat(String type, String frmType, String code, String desc,
                             String criteriaInfo, int defat, long uId) {
        // Only when saving a new report is criteriaInfo trimmed and passed through fastjson, which
        // stores it as compact JSON text. If parsing yields null, the trimmed text is kept.
        // criteriaInfo must not be null on this path, because trim is called on it.
        if ("save".equals(type) && "frmNewReport".equals(frmType)) {
            criteriaInfo = criteriaInfo.trim();
            JSONObject obj = JSON.parseObject(criteriaInfo);
            if (obj != null) {
                criteriaInfo = obj.toJSONString();
            }
        }
        // The argument order is five quoted strings followed by defat and uId as bare numbers,
        // e.g. CALL mfc_format ('save', 'frmNewReport', 'R1', 'Desc', '{...}', 1, 7). The order
        // must match the procedure's signature.
        String sql = new StringBuilder("CALL mfc_format ('").append(escapeSql(type))
                .append("', '").append(escapeSql(frmType))
                .append("', '").append(escapeSql(code))
                .append("', '").append(escapeSql(desc))
                .append("', '").append(escapeSql(criteriaInfo))
                .append("', ").append(defat)
                .append(", ").append(uId)
                .append(")").toString();
        List<SqlTable> results = CawDs.getSqlResults(sql);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsFormatChacc(long beId, long uId, String accrange, String accNature,
                                  String msaccgp1, String meaccgp1,
                                  String msaccgp2, String meaccgp2,
                                  String msaccgp3, String meaccgp3,
                                  String msaccgp4, String meaccgp4,
                                  String msaccgp5, String meaccgp5,
                                  String msaccgp6, String meaccgp6,
                                  String msaccgp7, String meaccgp7,
                                  String msaccgp8, String meaccgp8,
                                  String msaccgp9, String meaccgp9,
                                  String msaccgp10, String meaccgp10) {
        // The arguments are beId and uId as numbers, then accrange and accNature, then ten ms/me
        // accgp pairs in order 1 to 10, each quoted. Reordering a pair would swap the procedure's
        // arguments.
        String sql = new StringBuilder("CALL mfc_format_chacc (").append(beId)
                .append(", ").append(uId)
                .append(", '").append(escapeSql(accrange))
                .append("', '").append(escapeSql(accNature))
                .append("', '").append(escapeSql(msaccgp1))
                .append("', '").append(escapeSql(meaccgp1))
                .append("', '").append(escapeSql(msaccgp2))
                .append("', '").append(escapeSql(meaccgp2))
                .append("', '").append(escapeSql(msaccgp3))
                .append("', '").append(escapeSql(meaccgp3))
                .append("', '").append(escapeSql(msaccgp4))
                .append("', '").append(escapeSql(meaccgp4))
                .append("', '").append(escapeSql(msaccgp5))
                .append("', '").append(escapeSql(meaccgp5))
                .append("', '").append(escapeSql(msaccgp6))
                .append("', '").append(escapeSql(meaccgp6))
                .append("', '").append(escapeSql(msaccgp7))
                .append("', '").append(escapeSql(meaccgp7))
                .append("', '").append(escapeSql(msaccgp8))
                .append("', '").append(escapeSql(meaccgp8))
                .append("', '").append(escapeSql(msaccgp9))
                .append("', '").append(escapeSql(meaccgp9))
                .append("', '").append(escapeSql(msaccgp10))
                .append("', '").append(escapeSql(meaccgp10))
                .append("')").toString();
        List<SqlTable> results = CawDs.getSqlResults(sql);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsRetrieveChacc(long beId, long uId, String lang,
                                    String msaccno, String meaccno,
                                    String msuplvlacc, String meuplvlacc,
                                    String msslm, String meslm,
                                    String msaccgp1, String meaccgp1,
                                    String msaccgp2, String meaccgp2,
                                    String msaccgp3, String meaccgp3,
                                    String msaccgp4, String meaccgp4,
                                    String msaccgp5, String meaccgp5,
                                    String msaccgp6, String meaccgp6,
                                    String msaccgp7, String meaccgp7,
                                    String msaccgp8, String meaccgp8,
                                    String msaccgp9, String meaccgp9,
                                    String msaccgp10, String meaccgp10,
                                    String msnature, String menature,
                                    String msacccur, String meacccur) {
        String sql = new StringBuilder("CALL mfc_retrieve_chacc (")
                .append(beId).append(", ").append(uId)
                .append(", '").append(escapeSql(msaccno))
                .append("', '").append(escapeSql(meaccno))
                .append("', '").append(escapeSql(msuplvlacc))
                .append("', '").append(escapeSql(meuplvlacc))
                .append("', '").append(escapeSql(msslm))
                .append("', '").append(escapeSql(meslm))
                .append("', '").append(escapeSql(msaccgp1))
                .append("', '").append(escapeSql(meaccgp1))
                .append("', '").append(escapeSql(msaccgp2))
                .append("', '").append(escapeSql(meaccgp2))
                .append("', '").append(escapeSql(msaccgp3))
                .append("', '").append(escapeSql(meaccgp3))
                .append("', '").append(escapeSql(msaccgp4))
                .append("', '").append(escapeSql(meaccgp4))
                .append("', '").append(escapeSql(msaccgp5))
                .append("', '").append(escapeSql(meaccgp5))
                .append("', '").append(escapeSql(msaccgp6))
                .append("', '").append(escapeSql(meaccgp6))
                .append("', '").append(escapeSql(msaccgp7))
                .append("', '").append(escapeSql(meaccgp7))
                .append("', '").append(escapeSql(msaccgp8))
                .append("', '").append(escapeSql(meaccgp8))
                .append("', '").append(escapeSql(msaccgp9))
                .append("', '").append(escapeSql(meaccgp9))
                .append("', '").append(escapeSql(msaccgp10))
                .append("', '").append(escapeSql(meaccgp10))
                .append("', '").append(escapeSql(msnature))
                .append("', '").append(escapeSql(menature))
                .append("', '").append(escapeSql(msacccur))
                .append("', '").append(escapeSql(meacccur))
                .append("')").toString();
        // "C" maps to sys_tw, "S" to sys_cn, and any other value to sys_en. lang must not be null,
        // because equals is called on it. lang is used only here and is not sent to the procedure.
        String langCode = lang.equals("C") ? MessLib.sys_tw : lang.equals("S") ? MessLib.sys_cn : MessLib.sys_en;
        List<SqlTable> retList = ListLib.newList();
        List<SqlTable> results = CawDs.getSqlResults(sql);
        // Only the first result table is kept. Each row's direction value is replaced by the
        // message under key "ce01_core." plus that value. If the procedure returns no tables, the
        // response is an empty JSON array.
        if (results != null && results.size() > 0) {
            SqlTable chacc = results.get(0);
            // Iterating a SqlTable yields row numbers, and elsewhere in this class rows are read
            // from 1 up to size().
            for (int rec : chacc) {
                chacc.setValue(rec, "direction", CawGlobal.getMess(langCode, "ce01_core."
                        + chacc.getValueStr(rec, "direction")));
            }
            retList.add(chacc);
        }
        return Response.ok(MacJSONUtil.objectToJson(retList)).build();
    }

    public Response wsRetrieveT(long beId, long uId, String criteriaInfo) {
        // uId is not passed on; only beId and the criteria text reach the retrieval.
        List<SqlTable> results = MfcRetrieveUtil.retrieveTData(beId, criteriaInfo);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsRetrieveRate(long beId, long uId, String domcur, String cur,
                                   String msdate, String medate) {
        String sql = new StringBuilder("CALL mfc_retrieve_rate (")
                .append(beId).append(", ").append(uId)
                .append(", '").append(escapeSql(domcur))
                .append("', '").append(escapeSql(cur))
                .append("', '").append(escapeSql(msdate))
                .append("', '").append(escapeSql(medate))
                .append("')").toString();
        List<SqlTable> results = CawDs.getSqlResults(sql);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsRetrieveMaster(long uId, String moduleName, String com1) {
        // beId stays 0 unless the module is separated by beId and a dept row has code com1. In
        // that case row 1, the first match, supplies the id.
        long beId = 0;
        if (MacUtil.isBESeparate(moduleName)) {
            StringBuilder sb = new StringBuilder();
            sb.append(" select id ");
            sb.append(" from dept ");
            sb.append(" where code = '").append(escapeSql(com1)).append("'");
            SqlTable beTable = CawDs.getResult(sb.toString());
            if (beTable != null && beTable.size() > 0) {
                beId = beTable.getLong(1, "id");
            }
        }

        // "com" is renamed to "beId" only after the dept lookup, so isBESeparate sees the name the
        // caller sent, while the search metadata and searchData see "beId".
        if ("com".equals(moduleName)) {
            moduleName = "beId";
        }
        // The first returned table lists code/desc pairs: each column of the module's system
        // search format with its translated message. It stays empty when there is no search info
        // or no system format.
        SqlTable tableStru = new SqlTable();
        tableStru.addField(new SqlTableField("code", String.class));
        tableStru.addField(new SqlTableField("desc", String.class));
        StSearchInfo myInfo = CawGlobal.getSearchInfo(moduleName);
        if (myInfo != null) {
            Format sysFormat = myInfo.getUdfSysFormat();
            if (sysFormat != null) {
                List<FormatCol> cols = sysFormat.getCols();
                for (FormatCol col : cols) {
                    int i = tableStru.addRow();
                    tableStru.setValue(i, "code", col.getColName());
                    tableStru.setValue(i, "desc", CawGlobal.getMess(col.getColMess()));
                }
            }
        }
        List<SqlTable> results = ListLib.newList();
        results.add(0, tableStru);
        // The data table is added at index 1 only when the search bean is found. Otherwise the
        // response holds just the column table.
        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        if (search != null) {
            SqlTable myTable = search.searchData(beId, moduleName, true);
            results.add(1, myTable);
        }

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsRetrieveReportParam(long uId, String paramJArray) {
        List<SqlTable> results = ListLib.newList();

        // Each element is expected to carry ParaLookup, ParaValue and ParaIncDesc. If parsing
        // yields null or an empty array, the response is an empty list.
        JSONArray paramArray = JSON.parseArray(paramJArray);
        if (paramArray != null && paramArray.size() > 0) {
            String beList = "";
            String coaSetList = "";
            Map<Long, Long> coaSetMap = new HashMap<>();
            SqlTable beTable = null;
            // First pass: find the first entry whose lookup is beId, build its table, and collect
            // comma lists of its ids and coaSet ids plus a beId-to-coaSetId map. The break stops
            // after that first beId entry. Example: ids 3 and 5, both in coaSet 1, give beList
            // "3,5", coaSetList "1,1" and map {3=1, 5=1}.
            for (int i = 0; i < paramArray.size(); i++) {
                JSONObject obj = paramArray.getJSONObject(i);

                boolean incDesc = ConvertLib.toBoolean(obj.getString("ParaIncDesc"));
                String paraValue = obj.getString("ParaValue");
                String para = obj.getString("ParaLookup");
                if ("beId".equals(para)) {
                    beTable = getParamTable(incDesc, "beId", paraValue);
                    if (beTable != null && beTable.size() > 0) {
                        long coaSetId = 0;
                        for (int rec : beTable) {
                            long beId = beTable.getLong(rec, "id");
                            // Copying id into the beId column gives the beId table the same shape
                            // as the other lookup tables.
                            beTable.setValue(rec, "beId", beId);
                            coaSetId = MacUtil.getCoaSetId(beId);
                            if (!StringLib.isEmpty(beList)) {
                                beList += ",";
                            }
                            beList += beId;

                            if (!StringLib.isEmpty(coaSetList)) {
                                coaSetList += ",";
                            }
                            coaSetList += coaSetId;

                            coaSetMap.put(beId, coaSetId);
                        }
                    }
                    break;
                }
            }

            // Second pass: one table per entry, in input order. Any beId entry reuses the
            // first-pass table, so other lookups can rely on beList, coaSetList and coaSetMap
            // being filled before they run.
            for (int j = 0; j < paramArray.size(); j++) {
                JSONObject obj = paramArray.getJSONObject(j);
                String para = obj.getString("ParaLookup");
                String paraValue = obj.getString("ParaValue");
                boolean incDesc = ConvertLib.toBoolean(obj.getString("ParaIncDesc"));
                SqlTable tempTable = null;
                if ("beId".equals(para)) {
                    tempTable = beTable;
                } else {
                    tempTable = getParamTable(incDesc, para, paraValue, beList, coaSetList, coaSetMap);
                }
                // An empty table gets one blank row, so every parameter contributes at least one
                // row to the response.
                if (tempTable.size() == 0) {
                    tempTable.addRow();
                }
                results.add(tempTable);
            }
        }

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    private SqlTable getParamTable(boolean incDesc, String para, String paraValue) {
        // Called for the beId lookup itself: empty lists and an empty map mean no beId or coaSet
        // filter is applied.
        return getParamTable(incDesc, para, paraValue, "", "", new HashMap<>());
    }

    private SqlTable getParamTable(boolean incDesc, String para, String paraValue,
                                   String beList, String coaSetList, Map<Long, Long> coaSetMap) {
        // The table always has id, beId, code and desc columns, and it is returned empty when no
        // search info exists for para.
        SqlTable tempTable = new SqlTable();
        tempTable.addField(new SqlTableField("id", Long.class));
        tempTable.addField(new SqlTableField("beId", Long.class));
        tempTable.addField(new SqlTableField("code", String.class));
        tempTable.addField(new SqlTableField("desc", String.class));
        StSearchInfo searchInfo = CawGlobal.getSearchInfo(para);
        if (searchInfo != null) {
            List<FormatCond> appendConds = ListLib.newList();
            List<String> extraFieldList = ListLib.newList();
            if (incDesc) {
                extraFieldList.add("desc");
            }

            boolean useBe = false;
            String accessModule = searchInfo.getAccessModule();
            // Lookups whose access module is "account" are filtered by coaSetId. Other lookups are
            // filtered by beId only when their module is separated by beId. In both cases the
            // filter applies only if the matching list is non-empty.
            if ("account".equals(accessModule)) {
                extraFieldList.add("coaSetId");
                if (!StringLib.isEmpty(coaSetList)) {
                    appendConds.add(MacUtil.simpleCond(searchInfo.getSrcSt() + ".coaSetId", "in", coaSetList));
                }
            } else {
                useBe = MacUtil.isBESeparate(searchInfo.getAccessModule());
                if (useBe) {
                    extraFieldList.add("beId");
                    if (!StringLib.isEmpty(beList)) {
                        appendConds.add(MacUtil.simpleCond(searchInfo.getSrcSt() + ".beId", "in", beList));
                    }
                }
            }

            // The comma list of codes becomes a quoted IN list, e.g. "A01,B'2" gives 'A01','B''2'.
            // An empty paraValue adds no code filter, so every row the search returns is kept.
            if (!StringLib.isEmpty(paraValue)) {
                String[] values = paraValue.split(",");
                String codes = "";
                for (String code : values) {
                    if (!StringLib.isEmpty(codes)) {
                        codes += ",";
                    }
                    codes += "'" + escapeSql(code) + "'";
                }
                appendConds.add(MacUtil.simpleCond(searchInfo.getSrcSt() + ".code", "in", codes));
            }
            MacSearchLocal search = MacEJBLib.getMacSearchEJB();
            if (search != null) {
                // beId 0 is passed here; any narrowing to specific ids comes from appendConds.
                SqlTable myTable = search.searchData(0l, para, extraFieldList, appendConds, true);
                if (myTable != null && myTable.size() > 0) {
                    for (int rec : myTable) {
                        // Each account row is copied once for every beId whose coaSet matches the
                        // row's coaSetId. With map {3=1, 5=1}, a row in coaSet 1 yields two rows
                        // with beId 3 and 5, and a row whose coaSet matches no beId is dropped.
                        if ("account".equals(accessModule) && !StringLib.isEmpty(beList)) {
                            long coaSetId = myTable.getLong(rec, "coaSetId");
                            for (long beId : coaSetMap.keySet()) {
                                if (coaSetId == coaSetMap.get(beId)) {
                                    int i = SqlTableLib.copyRow(rec, myTable, tempTable);
                                    tempTable.setValue(i, "beId", beId);
                                }
                            }
                        } else {
                            int i = SqlTableLib.copyRow(rec, myTable, tempTable);
                            // Rows from modules not separated by beId get beId 0. Rows from
                            // separated modules keep whatever beId copyRow brought across.
                            if (!useBe) {
                                tempTable.setValue(i, "beId", 0);
                            }
                        }
                    }
                    return tempTable;
                }
            }
        }
        return tempTable;
    }

    @TransactionTimeout(value = 30, unit = TimeUnit.MINUTES)
    public Response wsCalcFormula(long uId, String cacheKey, String formulas) {
        // calcFormula2 returns the SQL text run here. The annotation gives this call a 30-minute
        // transaction timeout.
        List<SqlTable> results = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(uId, cacheKey, formulas));

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsDrillBalance(long uId, String formulas) {
        // The procedure name passed in selects which statement calcFormula builds around the
        // formulas.
        String sql = MfcFormulaUtil.calcFormula(uId, formulas, "mfc_drill_balance");
        List<SqlTable> results = CawDs.getSqlResults(sql);

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsDrillLedger(long uId, String lang, String formulas) {
        String sql = MfcFormulaUtil.calcFormula(uId, formulas, "mfc_drill_ledger");
        List<SqlTable> results = CawDs.getSqlResults(sql);
        // one table of lines a formula
        for (int i = 0; results != null && i < results.size() && results.get(i).isFieldExist("tranType"); i++) {
            SqlTable table = results.get(i);
            // Uses the same language mapping as wsRetrieveChacc. The result is recomputed for each
            // table but never changes within a call.
            String langCode = lang.equals("C") ? MessLib.sys_tw : lang.equals("S") ? MessLib.sys_cn : MessLib.sys_en;
            for (int rec = 1; rec <= table.size(); rec++) {
                // A tranType code that names a registered module is replaced by that module's
                // message in the chosen language. Unknown codes stay as they are.
                if (CawGlobal.getModule(table.getValueStr(rec, "tranType")) != null) {
                    table.setValue(rec, "tranType", CawGlobal.getMess(langCode,
                            CawGlobal.getModule(table.getValueStr(rec, "tranType")).getMess()));
                }
                // After br2nl, each run of one or more newlines becomes a single space, so a
                // particular spread over several lines comes back as one line.
                table.setValue(rec, "particular",
                        MacReportUtil.br2nl(table.getString(rec, "particular")).replaceAll("[\\n]+", " "));
            }
        }

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public Response wsDrillJournal(long uId, int crp, String formulas) {
        // crp is written as a bare number, and the whole formulas text becomes a single quoted
        // argument.
        String sql = new StringBuilder("CALL mfc_drill_journal(")
                .append(uId).append(", ").append(crp).append(", '")
                .append(escapeSql(formulas)).append("')").toString();
        List<SqlTable> results = CawDs.getSqlResults(sql);
        // Only the first result table has its particulars flattened; any further tables are
        // returned unchanged.
        if (results != null && results.size() > 0) {
            SqlTable table = results.get(0);
            for (int rec = 1; rec <= table.size(); rec++) {
                table.setValue(rec, "particular",
                        MacReportUtil.br2nl(table.getString(rec, "particular")).replaceAll("[\\n]+", " "));
            }
        }

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }
}
