/*
 * Builds a JSON listing of outstanding invoices for one customer or one vendor, with per-invoice
 * product lines and totals in that party's account currency. Each getter runs a saved search
 * filtered by party, date range, settlement values and business entities. It then renames the
 * result columns and adds deposit amounts read from two tables with a direct SQL query. Next it
 * sums balances, converting rows in other currencies with a rate table, applies paging and
 * sorting, and attaches detail lines from a second SQL query. The ws methods only wrap the
 * matching getter's JSON text in an HTTP 200 response.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.AcMerpPhoneLocal;
import com.zaldator.erp.ac.share.interfaces.restful.AcMerpPhoneRestful;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpPhoneUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpSearchUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean exposed under both the local and the RESTful interface. In-process callers get
 * the JSONObject from the get methods, and REST callers go through the ws wrappers. It declares no
 * fields, so calls share no state.
 */
@Stateless(name = "ce01_ac/MerpPhoneEJB")
@Local({AcMerpPhoneLocal.class, AcMerpPhoneRestful.class})
public class AcMerpPhoneEJB implements AcMerpPhoneLocal, AcMerpPhoneRestful {
    // Delegates to getAROutInv and returns its JSON text as the body of an HTTP 200 response.
    // Failures that getAROutInv detects show up only as the status value inside the JSON, not as
    // the HTTP status.
    @Override
    public Response wsGetAROutInv(String beListStr, long cusId, String paging, String sorting, String tDateFrom, String tDateTo, boolean fullSettled) {
        JSONObject retObj = getAROutInv(beListStr, cusId, paging, sorting, tDateFrom, tDateTo, fullSettled);
        return Response.ok(retObj.toJSONString()).build();
    }

    // The status is set through getJSONObjert: 2 on each early exit, otherwise 1 when no rows were
    // found and 0 when rows were found. Early exits return before curCode, curSym, totalBal,
    // totalAmt, totalPages and data are added.
    @Override
    public JSONObject getAROutInv(String beListStr, long cusId, String paging, String sorting, String tDateFrom, String tDateTo, boolean fullSettled) {
        JSONObject retObj = new JSONObject();
        //Date
        tDateFrom = CoreMerpPhoneUtil.getDate(tDateFrom, DateLib.getEmptyTime(), retObj);
        tDateTo = CoreMerpPhoneUtil.getDate(tDateTo, DateLib.getMaxDate(), retObj);
        //Be list
        List<Long> beIdSet = CoreMerpPhoneUtil.getBeList(beListStr);

        //Filter Params
        FilterGroupDto filterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
        // All criteria are combined with AND: the customer id as a string, the type fixed to cus,
        // and the two date bounds, each passed with the equal operator.
        filterData.addCriteria(new FilterCriteriaDto("cusDebtor", Operators.getOperator("equal"), String.valueOf(cusId)));
        filterData.addCriteria(new FilterCriteriaDto("dAITypeFilter", Operators.getOperator("equal"), "cus"));
        filterData.addCriteria(new FilterCriteriaDto("tDateFrom", Operators.getOperator("equal"), tDateFrom));
        filterData.addCriteria(new FilterCriteriaDto("tDateTo", Operators.getOperator("equal"), tDateTo));
        // Values for the in operator on settle: fullSettled adds "1" to the default "0" and "-1",
        // so the flag only ever widens the filter.
        String[] settleTypes = {"0","-1"};
        if(fullSettled) {
            settleTypes = new String[]{"0", "-1", "1"};
        }
        filterData.addCriteria(new FilterCriteriaDto("settle", Operators.getOperator("in"), settleTypes));
        Map<String, FilterGroupDto> filtermap = new HashMap<>();
        // The description column switches to its __lang variant when dept descriptions use i18n.
        // The chosen name is placed in EBIcols, so the rename loop still maps it to beDesc.
        String beDesc = "BEDEPT_A_desc";
        if(MessLib.isUseI18n("dept", "desc")) {
            beDesc = "BEDEPT_A_desc__lang";
        }
        // EBIcols and OUTcols are parallel: the name at index i of one is renamed to the name at
        // index i of the other. Both must therefore keep the same length, 13 here, and the same
        // order; for example MAIN_bal becomes recAmt.
        String[] EBIcols = {"MAIN_beId","BEDEPT_A_code",beDesc,"MAIN_invId","MAIN_invCode","MAIN_statement","MAIN_tDate",
                "MAIN_cpDate","CUR_A_id","CUR_A_sym","MAIN_invAmt","MAIN_bal","MAIN_outAmt"};
        String[] OUTcols = {"beId","beCode","beDesc","invId","invCode","statement","tDate","cpDate","curId",
                "curSym","invAmt","recAmt","outAmt"};
        // The filtermap passed in is empty, and beIdSet comes from the parsed beListStr. A null
        // table ends the call with status 2 and no data key.
        SqlTable queryTable = CoreMerpSearchUtil.getEBIquery("M18XML_QS_OUT_INV_AR",filterData,filtermap,beIdSet,EBIcols);
        if(queryTable == null) {
            retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
            return retObj;
        }

        //replace dataSet field name
        for(int i = 0; i < EBIcols.length; i++) {
            // Columns read later, such as MAIN_tranType, MAIN_tranTypeMess, MAIN_domOutAmt,
            // MAIN_domInvAmt and totalPages, are not in EBIcols and keep their original names.
            queryTable.replaceDataSetFieldName(EBIcols[i], OUTcols[i]);
        }
        // curCode and depoAmt start empty and are filled per row in the loop below. A row with no
        // deposit match or no currency entry keeps them unset.
        queryTable.addField(new SqlTableField("curCode", String.class));
        queryTable.addField(new SqlTableField("depoAmt",Double.class));
        //get footer invAmt
        StringBuffer footerIds = new StringBuffer("-1");
        // SqlTable rows are 1-based. The leading -1 keeps the id list from being empty: with
        // invoices 5 and 9 the list is "-1,5,9", and with no rows it is just "-1".
        for(int i = 1; i <= queryTable.size(); i++) {
            footerIds.append("," + queryTable.getLong(i, "invId"));
        }
        StringBuffer mysql = new StringBuffer();
        // find_in_set matches each id against the comma list. Union all reads both tables, so one
        // invId can return a row from each, and ce01Module tells them apart.
        mysql.append("select id, ce01Module, depoAmt from maintar where find_in_set(id, '" + footerIds + "')");
        mysql.append(" union all ");
        mysql.append("select id, ce01Module, depoAmt from mainartran where find_in_set(id, '" + footerIds + "');");
        SqlTable mainTable = CawDs.getResult(mysql.toString());
        // A null result from the deposit query ends the call with status 2.
        if(mainTable == null) {
            retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
            return retObj;
        }
        // Maps each module key to its module message text, or to the key itself when the module is
        // not found. The values can then be compared with each row's MAIN_tranTypeMess.
        Map<String,String> moduleMessMap = new HashMap<>();
        String[] ce01Modules = {"siso", "arTran"};
        for(int i = 0; i < ce01Modules.length; i++) {
            Module module = CawGlobal.getModule(ce01Modules[i]);
            if(module != null) {
                moduleMessMap.put(ce01Modules[i], CawGlobal.getMess(module.getMess()));
            }else {
                moduleMessMap.put(ce01Modules[i], ce01Modules[i]);
            }
        }

        for(int i = 1; i <= queryTable.size(); i++) {
            long id = queryTable.getLong(i, "invId");
            String type = queryTable.getString(i, "MAIN_tranTypeMess");
            for(int j = 1; j <= mainTable.size(); j++) {
                // A deposit row applies only when both the id and the module message match the
                // row's transaction type, which keeps records with the same id from different
                // tables apart. A match stores depoAmt and adds it to invAmt, rounded to 2 places:
                // 100.00 plus 20.50 gives 120.50.
                if(id == mainTable.getLong(j, "id") && type.equals(moduleMessMap.get(mainTable.getValueStr(j, "ce01Module")))) {
                    queryTable.setValue(i, "depoAmt", mainTable.getValueNum(j, "depoAmt"));
                    queryTable.setValue(i, "invAmt", MathLib.round(queryTable.getValueNum(i, "invAmt") + mainTable.getValueNum(j, "depoAmt"), 2));
                }
            }
            // Looks up the currency by the row's curId; when no entry is found, curCode stays
            // unset.
            StLookupDto dto = StLookupLib.getDto("cur", queryTable.getLong(i, "curId"));
            if(dto != null) {
                queryTable.setValue(i, "curCode", dto.getCode());
            }
        }

        //set success flag
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0 ? 1 : 0);
        //get BeId & Cur, totalBal, totalAmt
        long curId = 0;
        double totalBal = 0, totalAmt = 0;
        SqlTable rateTable = null;
        // Totals are computed only when rows exist, and before handlePageAndSort runs, over every
        // row held at that point.
        if(queryTable.size() > 0) {
            MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
            // Without the search bean the call ends with status 2, overwriting the status already
            // set above.
            if(search == null) {
                retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
                return retObj;
            }
            List<String> extraFieldList = new ArrayList<>();
            extraFieldList.add("cus.id.cusacc.curId");
            extraFieldList.add("cus.id.cusacc.curId.cur.code");
            extraFieldList.add("cus.id.cusacc.curId.cur.sym");
            // Reads the customer's account currency. Its code and symbol go into retObj, and its
            // rate table is loaded only when a row comes back; otherwise curId stays 0 and
            // rateTable stays null.
            SqlTable cusTable = search.searchData(0L, "approvedCus", cusId, extraFieldList);
            if(cusTable != null && cusTable.size() > 0) {
                curId = cusTable.getLong(1, "cus.id.cusacc.curId");
                retObj.put("curCode",cusTable.getValueStr(1, "cus.id.cusacc.curId.cur.code"));
                retObj.put("curSym",cusTable.getValueStr(1, "cus.id.cusacc.curId.cur.sym"));
                rateTable = CoreMerpSearchUtil.getRateTable(curId);
            }

            for(int i = 1; i <= queryTable.size(); i++) {
                // Rows already in the account currency add outAmt and invAmt directly. Other rows
                // divide the domestic amounts by the rate for the row's entity and date: a
                // MAIN_domOutAmt of 780 at rate 7.8 adds 100.00. Each addition is rounded to 2
                // places, so rounding is applied per row.
                if(curId == queryTable.getLong(i, "curId")) {
                    totalBal = MathLib.round(totalBal + queryTable.getValueNum(i, "outAmt"), 2);
                    totalAmt = MathLib.round(totalAmt + queryTable.getValueNum(i, "invAmt"), 2);
                }else {
                    long beId = queryTable.getLong(i, "beId");
                    Date tDate = (Date)queryTable.getValue(i, "tDate");
                    double rate = CoreMerpSearchUtil.getRate(beId, curId, tDate, rateTable);
                    totalBal = MathLib.round(totalBal + queryTable.getValueNum(i, "MAIN_domOutAmt") / rate, 2);
                    totalAmt = MathLib.round(totalAmt + queryTable.getValueNum(i, "MAIN_domInvAmt") / rate, 2);
                }
            }
        }
        //handle paging and sorting
        CoreMerpPhoneUtil.handlePageAndSort(queryTable,paging,sorting,retObj);
        //get footer detail
        StringBuffer proSql = new StringBuffer();
        // Built from queryTable as it stands after handlePageAndSort. Only rows whose
        // MAIN_tranType is siso contribute, and -1 keeps the list from being empty.
        String siIds = "-1";
        for(int i = 1; i <= queryTable.size(); i++) {
            if(queryTable.getValueStr(i, "MAIN_tranType").equals("siso")) {
                siIds = siIds + "," + ConvertLib.toLong(queryTable.getValue(i, "invId"));
            }
        }
        // Joins each detail line to its header, product and unit. The unit code is reached through
        // price: a.unitId is matched to d.id, then d.unitId to e.id.
        proSql.append(" select a.hId, a.proId, c.code as proCode, a.bDesc, a.dDesc, a.i18nField, a.qty, a.unitId, e.code as unitCode, a.up, a.amt ");
        proSql.append(" from art a, maintar b, pro c, price d, unit e ");
        proSql.append(" where a.hId = b.id and find_in_set(b.id, '" + siIds + "') ");
        proSql.append(" and a.proId = c.id and a.unitId = d.id and d.unitId = e.id; ");
        SqlTable proTable = CawDs.getResult(proSql.toString());
        // getImgCodeLink returns a table that replaces proTable. bDesc and dDesc are then each
        // passed through handleI18InfoField for the siso module and art.
        if(proTable != null && proTable.size() > 0) {
            proTable = CoreMerpPhoneUtil.getImgCodeLink(proTable, "proId");
            CoreMerpPhoneUtil.handleI18InfoField("siso", proTable, "art", "bDesc", "bDesc");
            CoreMerpPhoneUtil.handleI18InfoField("siso", proTable, "art", "dDesc", "dDesc");
        }
        //turn to JSONArray
        JSONArray queryArray = new JSONArray();
        // Only the listed fields are copied to each JSON row, so helper columns such as
        // MAIN_tranType are left out. tDate and cpDate are converted to strings through
        // getDateStr.
        List<String> fieldsName = queryTable.getFieldsName();
        for(int i = 1; i <= queryTable.size(); i++) {
            JSONObject query = new JSONObject();
            for(String fieldName:fieldsName) {
                if (MacUtil.isIn(fieldName, new String[]{"beId", "beCode" , "beDesc", "invId", "invCode", "statement", "curId", "curCode" , "curSym", "recAmt", "depoAmt", "invAmt", "outAmt"})) {
                    query.put(fieldName, queryTable.getValue(i, fieldName));
                }
                if (MacUtil.isIn(fieldName, new String[]{"tDate", "cpDate"})) {
                    query.put(fieldName, CoreMerpPhoneUtil.getDateStr(queryTable.getValue(i, fieldName)));
                }
            }
            // Only siso rows get a proData key, and only when proTable has rows; a siso row with
            // no matching lines gets an empty array. Each such row scans the whole proTable,
            // matching hId to invId.
            if(queryTable.getValueStr(i, "MAIN_tranType").equals("siso")) {
                long invId = ConvertLib.toLong(queryTable.getValue(i, "invId"));
                if(proTable != null && proTable.size() > 0) {
                    JSONArray proArray = new JSONArray();
                    List<String> proFieldsName = proTable.getFieldsName();
                    for(int proRec:proTable) {
                        if(proTable.getLong(proRec, "hId") == invId) {
                            JSONObject pro = new JSONObject();
                            for(String fieldName:proFieldsName) {
                                pro.put(fieldName, proTable.getValue(proRec, fieldName));
                            }
                            proArray.add(pro);
                        }
                    }
                    query.put("proData", proArray);
                }
            }
            queryArray.add(query);
        }
        retObj.put("totalBal", totalBal);
        retObj.put("totalAmt", totalAmt);
        // totalPages is read from the first row of queryTable. totalBal and totalAmt cover the
        // rows summed before paging and sorting.
        retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
        retObj.put("data", queryArray);
        return retObj;
    }

    // Delegates to getAPOutInv and returns its JSON text as the body of an HTTP 200 response, in
    // the same way as wsGetAROutInv.
    @Override
    public Response wsGetAPOutInv(String beListStr, long venId, String paging, String sorting, String tDateFrom, String tDateTo, boolean fullSettled) {
        JSONObject retObj = getAPOutInv(beListStr, venId, paging, sorting, tDateFrom, tDateTo, fullSettled);
        return Response.ok(retObj.toJSONString()).build();
    }

    // Follows the same steps as getAROutInv for a vendor. It uses the M18XML_QS_OUT_INV_AP search,
    // deposits from maintap and mainaptran, the pi and apTran modules, and apt detail lines. It
    // has no statement column, so each column array holds 12 names.
    @Override
    public JSONObject getAPOutInv(String beListStr, long venId, String paging, String sorting, String tDateFrom, String tDateTo, boolean fullSettled) {
        JSONObject retObj = new JSONObject();
        //Be list
        List<Long> beIdSet = CoreMerpPhoneUtil.getBeList(beListStr);
        //Date
        tDateFrom = CoreMerpPhoneUtil.getDate(tDateFrom, DateLib.getEmptyTime(), retObj);
        tDateTo = CoreMerpPhoneUtil.getDate(tDateTo, DateLib.getMaxDate(), retObj);
        //Filter Params
        FilterGroupDto filterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
        // The same AND filter as on the customer side, with the vendor id under venCreditor and
        // the type fixed to ven.
        filterData.addCriteria(new FilterCriteriaDto("venCreditor", Operators.getOperator("equal"), String.valueOf(venId)));
        filterData.addCriteria(new FilterCriteriaDto("cAITypeFilter", Operators.getOperator("equal"), "ven"));
        filterData.addCriteria(new FilterCriteriaDto("tDateFrom", Operators.getOperator("equal"), tDateFrom));
        filterData.addCriteria(new FilterCriteriaDto("tDateTo", Operators.getOperator("equal"), tDateTo));
        // As on the customer side, fullSettled adds "1" to "0" and "-1" for the in operator on
        // settle.
        String[] settleTypes = {"0","-1"};
        if(fullSettled) {
            settleTypes = new String[]{"0", "-1", "1"};
        }
        filterData.addCriteria(new FilterCriteriaDto("settle", Operators.getOperator("in"), settleTypes));
        Map<String, FilterGroupDto> filtermap = new HashMap<>();
        String beDesc = "BEDEPT_A_desc";
        if(MessLib.isUseI18n("dept", "desc")) {
            beDesc = "BEDEPT_A_desc__lang";
        }
        // Parallel arrays as in getAROutInv, 12 entries each. Adding a column means adding it at
        // the same index in both arrays.
        String[] EBIcols = {"MAIN_beId","BEDEPT_A_code",beDesc,"MAIN_invId","MAIN_invCode","MAIN_tDate",
                "MAIN_cpDate","CUR_A_id","CUR_A_sym","MAIN_invAmt","MAIN_bal","MAIN_outAmt"};
        String[] OUTcols = {"beId","beCode","beDesc","invId","invCode","tDate","cpDate","curId",
                "curSym","invAmt","recAmt","outAmt"};
        // A null table ends the call with status 2 before any totals or data are added.
        SqlTable queryTable = CoreMerpSearchUtil.getEBIquery("M18XML_QS_OUT_INV_AP",filterData,filtermap,beIdSet,EBIcols);
        if(queryTable == null) {
            retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
            return retObj;
        }

        //replace dataSet field name
        for(int i = 0; i < EBIcols.length; i++) {
            queryTable.replaceDataSetFieldName(EBIcols[i], OUTcols[i]);
        }
        queryTable.addField(new SqlTableField("curCode", String.class));
        queryTable.addField(new SqlTableField("depoAmt",Double.class));
        //get footer invAmt
        StringBuffer footerIds = new StringBuffer("-1");
        // The same 1-based loop as before; the leading -1 keeps the id list from being empty even
        // when the search returned no rows.
        for(int i = 1; i <= queryTable.size(); i++) {
            footerIds.append("," + queryTable.getLong(i, "invId"));
        }
        StringBuffer mysql = new StringBuffer();
        // Reads deposits for the listed ids from both vendor tables. A row from each table can
        // share an id and is told apart by ce01Module.
        mysql.append("select id, ce01Module, depoAmt from maintap where find_in_set(id, '" + footerIds + "')");
        mysql.append(" union all ");
        mysql.append("select id, ce01Module, depoAmt from mainaptran where find_in_set(id, '" + footerIds + "');");
        SqlTable mainTable = CawDs.getResult(mysql.toString());
        if(mainTable == null) {
            retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
            return retObj;
        }
        Map<String,String> moduleMessMap = new HashMap<>();
        // pi and apTran are the module keys whose messages are compared with MAIN_tranTypeMess. A
        // module that is not found maps to its own key.
        String[] ce01Modules = {"pi", "apTran"};
        for(int i = 0; i < ce01Modules.length; i++) {
            Module module = CawGlobal.getModule(ce01Modules[i]);
            if(module != null) {
                moduleMessMap.put(ce01Modules[i], CawGlobal.getMess(module.getMess()));
            }else {
                moduleMessMap.put(ce01Modules[i], ce01Modules[i]);
            }
        }

        for(int i = 1; i <= queryTable.size(); i++) {
            long id = queryTable.getLong(i, "invId");
            String type = queryTable.getString(i, "MAIN_tranTypeMess");
            for(int j = 1; j <= mainTable.size(); j++) {
                // A deposit applies only when both the id and the module message match. Each match
                // adds depoAmt to invAmt, rounded to 2 places.
                if(id == mainTable.getLong(j, "id") && type.equals(moduleMessMap.get(mainTable.getValueStr(j, "ce01Module")))) {
                    queryTable.setValue(i, "depoAmt", mainTable.getValueNum(j, "depoAmt"));
                    queryTable.setValue(i, "invAmt", MathLib.round(queryTable.getValueNum(i, "invAmt") + mainTable.getValueNum(j, "depoAmt"), 2));
                }
            }
            StLookupDto dto = StLookupLib.getDto("cur", queryTable.getLong(i, "curId"));
            if(dto != null) {
                queryTable.setValue(i, "curCode", dto.getCode());
            }
        }

        //set success flag
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0 ? 1 : 0);
        //get BeId & Cur
        long curId = 0;
        double totalBal = 0, totalAmt = 0;
        SqlTable rateTable = null;
        if(queryTable.size() > 0) {
            MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
            if(search == null) {
                retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
                return retObj;
            }
            List<String> extraFieldList = new ArrayList<>();
            extraFieldList.add("ven.id.venacc.curId");
            extraFieldList.add("ven.id.venacc.curId.cur.code");
            extraFieldList.add("ven.id.venacc.curId.cur.sym");
            // The vendor lookup is used, and the extra fields are read through the vendor
            // paths. If no row comes back, curId stays 0 and every row is converted.
            SqlTable venTable = search.searchData(0L, "approvedVen", venId, extraFieldList);
            // curCode, curSym and the rate table are set only from the first vendor row returned.
            if(venTable != null && venTable.size() > 0) {
                curId = venTable.getLong(1, "ven.id.venacc.curId");
                retObj.put("curCode",venTable.getValueStr(1, "ven.id.venacc.curId.cur.code"));
                retObj.put("curSym",venTable.getValueStr(1, "ven.id.venacc.curId.cur.sym"));
                rateTable = CoreMerpSearchUtil.getRateTable(curId);
            }

            for(int i = 1; i <= queryTable.size(); i++) {
                // Account-currency rows add outAmt and invAmt directly. Other rows add the
                // domestic amounts divided by the rate for the row's entity and date, rounding
                // after each step.
                if(curId == queryTable.getLong(i, "curId")) {
                    totalBal = MathLib.round(totalBal + queryTable.getValueNum(i, "outAmt"), 2);
                    totalAmt = MathLib.round(totalAmt + queryTable.getValueNum(i, "invAmt"), 2);
                }else {
                    long beId = queryTable.getLong(i, "beId");
                    Date tDate = (Date)queryTable.getValue(i, "tDate");
                    double rate = CoreMerpSearchUtil.getRate(beId, curId, tDate, rateTable);
                    totalBal = MathLib.round(totalBal + queryTable.getValueNum(i, "MAIN_domOutAmt") / rate, 2);
                    totalAmt = MathLib.round(totalAmt + queryTable.getValueNum(i, "MAIN_domInvAmt") / rate, 2);
                }
            }
        }
        //handle paging and sorting
        CoreMerpPhoneUtil.handlePageAndSort(queryTable,paging,sorting,retObj);
        //get footer detail
        StringBuffer proSql = new StringBuffer();
        // Built after paging and sorting from the rows then in queryTable. Only pi rows
        // contribute, with -1 as the first entry.
        String piIds = "-1";
        for(int i = 1; i <= queryTable.size(); i++) {
            if(queryTable.getValueStr(i, "MAIN_tranType").equals("pi")) {
                piIds = piIds + "," + ConvertLib.toLong(queryTable.getValue(i, "invId"));
            }
        }
        // Joins apt lines to maintap headers, product and unit. The unit code is reached through
        // price, as on the customer side.
        proSql.append(" select a.hId, a.proId, c.code as proCode, a.bDesc, a.dDesc, a.i18nField, a.qty, a.unitId, e.code as unitCode, a.up, a.amt ");
        proSql.append(" from apt a, maintap b, pro c, price d, unit e ");
        proSql.append(" where a.hId = b.id and find_in_set(b.id, '" + piIds + "') ");
        proSql.append(" and a.proId = c.id and a.unitId = d.id and d.unitId = e.id; ");
        SqlTable proTable = CawDs.getResult(proSql.toString());
        if(proTable != null && proTable.size() > 0) {
            proTable = CoreMerpPhoneUtil.getImgCodeLink(proTable, "proId");
            CoreMerpPhoneUtil.handleI18InfoField("pi", proTable, "apt", "bDesc", "bDesc");
            CoreMerpPhoneUtil.handleI18InfoField("pi", proTable, "apt", "dDesc", "dDesc");
        }
        //turn to JSONArray
        JSONArray queryArray = new JSONArray();
        List<String> fieldsName = queryTable.getFieldsName();
        for(int i = 1; i <= queryTable.size(); i++) {
            JSONObject query = new JSONObject();
            for(String fieldName:fieldsName) {
                // The same list as the customer side without statement, so AP rows carry no
                // statement field.
                if (MacUtil.isIn(fieldName, new String[]{"beId", "beCode" , "beDesc", "invId", "invCode", "curId", "curCode" , "curSym", "recAmt", "depoAmt", "invAmt", "outAmt"})) {
                    query.put(fieldName, queryTable.getValue(i, fieldName));
                }
                if (MacUtil.isIn(fieldName, new String[]{"tDate", "cpDate"})) {
                    query.put(fieldName, CoreMerpPhoneUtil.getDateStr(queryTable.getValue(i, fieldName)));
                }
            }
            // Only pi rows get proData, and only when proTable has rows. The array holds every apt
            // line whose hId equals the invoice id.
            if(queryTable.getValueStr(i, "MAIN_tranType").equals("pi")) {
                long invId = ConvertLib.toLong(queryTable.getValue(i, "invId"));
                if(proTable != null && proTable.size() > 0) {
                    JSONArray proArray = new JSONArray();
                    List<String> proFieldsName = proTable.getFieldsName();
                    for(int proRec:proTable) {
                        if(proTable.getLong(proRec, "hId") == invId) {
                            JSONObject pro = new JSONObject();
                            for(String fieldName:proFieldsName) {
                                pro.put(fieldName, proTable.getValue(proRec, fieldName));
                            }
                            proArray.add(pro);
                        }
                    }
                    query.put("proData", proArray);
                }
            }
            queryArray.add(query);
        }
        retObj.put("totalBal", totalBal);
        retObj.put("totalAmt", totalAmt);
        // totalPages comes from the first row of queryTable, and data holds the rows left after
        // handlePageAndSort.
        retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
        retObj.put("data", queryArray);
        return retObj;
    }
}
