/*
 * Static helpers for phone-side search, most of which pass straight through to CoreMerpSearchUtil;
 * the rest build filter groups, format conditions or SQL text and run it through CawDs or search
 * EJBs. A keyword search goes from genFilterDto, which turns a key list into OR-ed CONTAINS
 * criteria, to handleFilterI18nField, which adds per-language column variants; handleFormatCond
 * then converts such a group into FormatCond entries. The getLookupSql overloads all end in one
 * delegating form that fills in defaults. The SQL helpers start id lists with -1 so a list is
 * never empty, and no state is kept between calls.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteria;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpSearchUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.entity.ProInfo;
import com.zaldator.erp.trdg.share.interfaces.local.ProPriceLocal;
import com.zaldator.erp.trdg.share.util.RefCodeUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class MerpSearchUtil {

    /**
     * Each getLookupSql overload fills the arguments it lacks with defaults (empty filter or menu
     * code, null sorts, extra params, conditions or format) and forwards until the eleven-argument
     * form hands everything to CoreMerpSearchUtil.
     */
    public static String getLookupSql(String searchName, String filterStr, List<String> searchKey, Collection<Long> beIdSet) {
        return getLookupSql(searchName, filterStr, searchKey, beIdSet, false, false);
    }

    public static String getLookupSql(String searchName, String filterStr, List<String> searchKey, Collection<Long> beIdSet, boolean loadAll, boolean idOnly) {
        return getLookupSql(searchName, filterStr, searchKey, null, beIdSet, loadAll, idOnly);
    }

    public static String getLookupSql(String searchName, String filterStr, List<String> searchKey, List<String> extraFieldList, Collection<Long> beIdSet, boolean loadAll, boolean idOnly) {
        return getLookupSql(searchName, filterStr, searchKey, extraFieldList, null, beIdSet, loadAll, idOnly);
    }

    public static String getLookupSql(String searchName, String filterStr, List<String> searchKey, List<String> extraFieldList, List<FormatCond> appendConds, Collection<Long> beIdSet, boolean loadAll, boolean idOnly) {
        return getLookupSql(searchName, filterStr, "", extraFieldList, appendConds, null, beIdSet, null, loadAll, idOnly, null);
    }

    public static String getLookupSql(String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Collection<Long> beIdSet, boolean loadAll, boolean idOnly) {
        return getLookupSql(searchName, extraFieldList, appendConds, beIdSet, null, loadAll, idOnly);
    }

    public static String getLookupSql(String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Collection<Long> beIdSet, Map<String, Object> extraParams, boolean loadAll, boolean idOnly) {
        return getLookupSql(searchName, extraFieldList, appendConds, null, beIdSet, extraParams,loadAll, idOnly);
    }

    public static String getLookupSql(String searchName, List<String> extraFieldList, List<FormatCond> appendConds, List<FormatSort> sorts, Collection<Long> beIdSet, Map<String, Object> extraParams, boolean loadAll, boolean idOnly){
        return getLookupSql(searchName, "", extraFieldList, appendConds, sorts, beIdSet, extraParams, loadAll, idOnly);
    }

    public static String getLookupSql(String searchName, String menuCode, List<String> extraFieldList, List<FormatCond> appendConds, List<FormatSort> sorts, Collection<Long> beIdSet, Map<String, Object> extraParams, boolean loadAll, boolean idOnly) {
        return getLookupSql(searchName, menuCode, extraFieldList, appendConds, sorts, beIdSet, extraParams, loadAll, idOnly, null);
    }

    public static String getLookupSql(String searchName, String menuCode, List<String> extraFieldList, List<FormatCond> appendConds, List<FormatSort> sorts, Collection<Long> beIdSet, Map<String, Object> extraParams, boolean loadAll, boolean idOnly, Format myFormat) {
        return getLookupSql(searchName, "", menuCode, extraFieldList, appendConds, sorts, beIdSet, extraParams, loadAll, idOnly, myFormat);
    }

    public static String getLookupSql(String searchName, String filterStr, String menuCode, List<String> extraFieldList, List<FormatCond> appendConds, List<FormatSort> sorts, Collection<Long> beIdSet, Map<String, Object> extraParams, boolean loadAll, boolean idOnly, Format myFormat) {
        return CoreMerpSearchUtil.getLookupSql(searchName, filterStr, menuCode, extraFieldList, appendConds, sorts, beIdSet, extraParams, loadAll,idOnly, myFormat);
    }

    /**
     * Resolves the display format for a search. A positive formatId is fetched from the format web
     * service for the given business entity, while zero or a negative id selects the system format
     * from the cached search info. Never returns null: a non-OK response, an unparsed body or an
     * unknown search yields an empty Format.
     */
    public static Format genFormat(long beId, String searchName, long formatId) {
        Format myFormat = null;
        if (formatId > 0l) {
            // The search name goes into the path and id and beId go as query parameters; for
            // example, formatId 12 with beId 3 for search pro calls format/getFormatById/pro with
            // id=12 and beId=3.
            WsParameter wsParam = WsLib.createWsParam("format/getFormatById/" + searchName, WsType.get);
            wsParam.addQueryParam("id", ConvertLib.toString(formatId));
            wsParam.addQueryParam("beId", ConvertLib.toString(beId));
            HttpResponse resp = WsLib.callWs(wsParam);
            if (WsLib.isResponseOK(resp)) {
                myFormat = JSON.parseObject(WsLib.resolveResponse(resp), Format.class);
            }
        }else{
            StSearchInfo myInfo = CawGlobal.getSearchInfo(searchName);
            if(myInfo != null){
                myFormat = StLookupLib.getSysFormat(myInfo, formatId);
            }
        }
        if (myFormat == null) {
            myFormat = new Format();
        }
        return myFormat;
    }

    public static FilterGroupDto genFilterDto(String searchName, List<String> searchKey, String keyWord) {
        return genFilterDto(searchName,searchKey,keyWord,"");
    }


    /**
     * Builds an OR group with one CONTAINS criterion per key, each matching keyWord, so a row
     * matches when any key field contains it; an empty keyword returns an empty group with no
     * criteria.
     */
    public static FilterGroupDto genFilterDto(String searchName, List<String> searchKey, String keyWord, String prefix) {
        if (StringLib.isEmpty(keyWord)) {
            return new FilterGroupDto();
        }

        String tableName = "";
        String srcSt = "";
        // For a known search, its source structure name is appended to the prefix and its table is
        // kept for i18n handling; for an unknown search the prefix stays as passed and the table
        // stays empty, which makes handleFilterI18nField return the group unchanged.
        StSearchInfo info = CawGlobal.getSearchInfo(searchName);
        if(info != null){
            srcSt = info.getSrcSt();
            StInfo st = CawGlobal.getStInfo(srcSt);
            if(st !=null ){
                tableName = st.getTable();
            }
            prefix = prefix + srcSt + ".";
        }
        FilterGroupDto groupDto = new FilterGroupDto(FilterGroupDto.FilterMode.or);
        for (String key : searchKey) {
            FilterCriteriaDto keyDto = new FilterCriteriaDto();
            // Keys that already carry the full prefix are kept as they are and the others get it
            // prepended; for example, with prefix x. and source structure s the prefix becomes
            // x.s., key code becomes x.s.code, and key x.s.desc stays unchanged.
            if(key.startsWith(prefix)){
                keyDto.setField(key);
            }else{
                keyDto.setField(prefix + key);
            }
            keyDto.setOperator(Operators.CONTAINS);
            keyDto.setValue(keyWord);
            groupDto.addCriteria(keyDto);
        }

        groupDto = handleFilterI18nField(tableName, groupDto);

        return groupDto;


    }

    /**
     * Expands criteria on translated (i18n) columns: for each plain criterion whose table and
     * column use i18n, an OR group is appended to filterData's criteria, holding one copy per
     * configured language with the same operator and value. The same group object is returned, and
     * an empty tableName returns it untouched.
     */
    public static FilterGroupDto handleFilterI18nField(String tableName, FilterGroupDto filterData) {

        if (StringLib.isEmpty(tableName)) {
            return filterData;
        }

        // The loop runs over a copy of the criteria because it appends to the original list, so
        // the groups added below are not visited again in this loop.
        List<FilterCriteria> fcs = ClassLib.copyObject(filterData.getCriterias());
        for (FilterCriteria fc : fcs) {
            if (fc instanceof FilterGroupDto) {
                handleFilterI18nField(tableName, (FilterGroupDto) fc);
            } else {
                FilterCriteriaDto dto = (FilterCriteriaDto) fc;
                String colName = dto.getField();
                // In a dotted path the last segment is the column and the one before it names the
                // structure whose table is used, e.g. a.pro.desc gives column desc in the table of
                // structure pro; the replaced tableName stays in effect for the criteria that
                // follow.
                if(colName.contains(".")){
                    String[] arrays = colName.split("\\.");
                    if(arrays.length >= 2){
                        colName = arrays[arrays.length - 1];
                        String colSt = arrays[arrays.length - 2];
                        StInfo st = CawGlobal.getStInfo(colSt);
                        if(st !=null ){
                            tableName = st.getTable();
                        }
                    }
                }

                if (MessLib.isUseI18n(tableName, colName)) {
                    MessInfo info = MessLib.getMessInfo();
                    FilterGroupDto descDto = new FilterGroupDto(FilterGroupDto.FilterMode.or);
                    for(MyMessLang lang : info.getI18nLangList()){
                        FilterCriteriaDto dto_lang = new FilterCriteriaDto();
                        // The language suffix goes on the full field path, so pro.desc becomes
                        // pro.desc_ followed by the language key.
                        dto_lang.setField(dto.getField() + "_" +lang.getI18nLangKey());
                        dto_lang.setOperator(dto.getOperator());
                        dto_lang.setValue(dto.getValue());
                        descDto.addCriteria(dto_lang);
                    }
                    filterData.getCriterias().add(descDto);
                }
            }
        }
        return filterData;
    }

    public static String getRefIds(boolean isCus, String keyword, List<Long> beList) {
        return CoreMerpSearchUtil.getRefIds(isCus, keyword, beList);
    }

    /**
     * Builds extra conditions for a closed-transaction lookup of the given transaction type: an
     * optional product keyword filter on product code and description, plus an optional in-list on
     * the customer or vendor id.
     */
    public static List<FormatCond> handleFormatCond(String tranType, String proFilter, String cusIds) {

        FilterGroupDto soFilterData = new FilterGroupDto();
        if (!StringLib.isEmpty(proFilter)) {
            // Product keys are qualified under the transaction's closed filter, e.g. tranType so
            // gives prefix soClosedFilter.proId., to which genFilterDto then appends the pro
            // search's source structure.
            String searchName = tranType + "ClosedFilter";
            FilterGroupDto proFilterData = genFilterDto("pro", MerpSearchKey.search.getKeys(), proFilter, searchName+".proId.");
            soFilterData.addCriteria(proFilterData);
        }

        List<FormatCond> conds = StLookupLib.filter2Cond(soFilterData);
        if (!StringLib.isEmpty(cusIds)) {
            // The types so, dn and si filter on the customer and any other type filters on the
            // vendor; e.g. tranType po gives field poClosedFilter.hId.multipo.venId with operator
            // in and cusIds as the value.
            String cli = MacUtil.isIn(tranType, new String[]{"so","dn","si"}) ? "cus" : "ven";
            String cliPrefix = tranType + "ClosedFilter.hId.multi" + tranType + "." + cli + "Id";
            conds.add(MacUtil.simpleCond(cliPrefix, "in", cusIds));
        }

        return conds ;
    }

    public static SqlTable getEBIquery(String querySetCode, FilterGroupDto filterData, Map<String, FilterGroupDto> filtermap, List<Long> beIdSet, String[] columns) {
        return CoreMerpSearchUtil.getEBIquery(querySetCode, filterData, filtermap, beIdSet, columns);
    }

    /**
     * Looks up the ProPriceEJB and returns its price and description table for the given products,
     * with tDate first turned into a date string. On any exception it prints the stack trace,
     * calls MerpPhoneUtil.getJSONObjert with code 9 and returns null.
     */
    public static SqlTable getProPrice(long refId, long virDeptId, Date tDate, String tranType, long beId, String upOrigin, String descOrigin, List<ProInfo> proInfoList, JSONObject retObj) {
        try {
            String date = DateLib.dateToString(tDate);
            ProPriceLocal proPrice = JNDILocator.getInstance().lookupEJB("ce01_trdg/ProPriceEJB", ProPriceLocal.class);
            return proPrice.getMultiProPriceDesc(tranType, beId,refId, virDeptId, date, upOrigin, descOrigin, proInfoList, null);
        }catch (Exception e){
            e.printStackTrace();
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 9);
        }
        return null;
    }


    public static Long getQuerySetId(String code) {
        return CoreMerpSearchUtil.getQuerySetId(code);
    }


    public static Long getRefBeId(String tableName, long refId) {
        return CoreMerpSearchUtil.getRefBeId(tableName, refId);
    }

    public static SqlEntity getTemplate(long templateId, JSONObject retObj) {
        return MerpTemplateUtil.getTemplate(templateId, retObj);
    }

    public static SqlEntity getEntity(String moduleName, long entityId, JSONObject retObj) {
        return CoreMerpSearchUtil.getEntity(moduleName, entityId, retObj);
    }

    /**
     * Maps each staffId in queryTable to a user in two ways: through the staff's employee, and
     * through user options whose default staff matches. A default-staff row is added only for
     * staff ids the employee join did not find. The hId column holds the staff id, and null is
     * returned if either query yields no table.
     */
    public static SqlTable getUserTable(SqlTable queryTable) {
        // The list starts with -1 so it is never empty; two rows with staff 7 and 9 give -1,7,9
        // for find_in_set.
        StringBuffer footerIds = new StringBuffer("-1");
        for(int i=1;i<=queryTable.size();i++){
            footerIds.append("," + queryTable.getLong(i,"staffId"));
        }
        StringBuffer mysql = new StringBuffer();
        mysql.append("select a.id as hId, b.id, b.code, b.`desc`, b.i18nField from staff a, user b, employee c ");
        mysql.append("where find_in_set(a.id, '" + footerIds +  "')");
        mysql.append(" and a.employeeId != 0 and a.employeeId = c.id and b.employeeId = c.id;");
        SqlTable userTable = CawDs.getResult(mysql.toString());

        mysql = new StringBuffer();
        mysql.append("select a.defStaffId as hId, b.id, b.code, b.`desc`, b.i18nField from useroption a, user b ");
        mysql.append("where find_in_set(a.defStaffId, '" + footerIds +  "')");
        mysql.append(" and a.hId = b.id;");
        SqlTable defTable = CawDs.getResult(mysql.toString());

        if(userTable != null && defTable != null){
            for(int i=1;i<=defTable.size(); i++){
                // seek looks for a userTable row with the same hId as defTable row i; -1 means
                // there is none, so only then is the default-staff user copied in and
                // employee-linked users take precedence.
                int k = MacSqlTableLib.seek(userTable, new String[]{"hId"}, defTable, i);
                if(k == -1){
                    SqlTableLib.copyRow(i, defTable, userTable);
                }
            }
            // The desc column is passed through MerpPhoneUtil's i18n handling before the table is
            // returned.
            MerpPhoneUtil.handleI18InfoField("", userTable, "user", "desc", "desc");
            return userTable;
        }
        return null;

    }

    /**
     * Turns a reference code into a SQL fragment that limits product ids a.id to those the
     * customer or vendor ref-code search finds for refId. Returns an empty string when refId is 0,
     * when no search EJB is available, or when the search finds no rows.
     */
    public static String handleRefCode(long refId, long curId, Date tDate, String tranType, long beId, String refCode, JSONObject retObj) {
        if(refId == 0l){
            return "";
        }
        StParameter stParam = new StParameter();
        stParam.setCheckAccess(true);
        stParam.setQuickSearchStr(refCode);
        // A sales editor type searches customer ref codes and a purchase editor type searches
        // vendor ref codes; if both checks pass, the purchase settings are applied last and win.
        if(TradeUtil.isSalesEditor(tranType, beId)){
            stParam.setStSearch("cusRefCode");
            RefCodeUtil.resetSalesRefCode(stParam, beId, refId, curId, tDate, "pro", 0l, "", 0l);
        }
        if(TradeUtil.isPurchaseEditor(tranType, beId)){
            stParam.setStSearch("venRefCode");
            RefCodeUtil.resetPurchaseRefCode(stParam, beId, refId, curId, tDate, "pro", 0l, "", 0l);
        }

        SearchLocal search = MacCheckerUtil.getSearchEJB();
        if(search != null){
            SearchResult stResult = search.searchData(stParam);
            if(stResult != null){
                SqlTable myTable = stResult.getResultTable();
                if(myTable != null && myTable.size() > 0){
                    // The id list starts with -1; rows with proId 5 and 9 give the list -1,5,9,
                    // written inside doubled single quotes in the returned fragment.
                    StringBuffer st = new StringBuffer("-1");
                    for(int i=1;i<=myTable.size();i++){
                        st.append("," + myTable.getLong(i, "proId"));
                    }
                    return " and find_in_set(a.id, ''"+st.toString()+"'') ";
                }
            }
        }
        return "";
    }

    /**
     * The getRate, getRateTable, getProPhotoTable and getBeList overloads below pass straight
     * through to CoreMerpSearchUtil.
     */
    public static double getRate(long beId, long curId) {
        return CoreMerpSearchUtil.getRate(beId, curId);
    }

    public static double getRate(long beId, long curId, Date tDate) {
        return CoreMerpSearchUtil.getRate(beId, curId, tDate);
    }

    public static double getRate(long beId, long curId, Date tDate, SqlTable rateTable) {
        return CoreMerpSearchUtil.getRate(beId, curId, tDate, rateTable);
    }

    public static SqlTable getRateTable(long curId) {
        return CoreMerpSearchUtil.getRateTable(curId);
    }

    public static SqlTable getProPhotoTable(long proId) {
        return CoreMerpSearchUtil.getProPhotoTable(proId);
    }

    public static SqlTable getProPhotoTable(SqlTable proTable) {
        return CoreMerpSearchUtil.getProPhotoTable(proTable);
    }

    public static SqlTable getProPhotoTable(SqlTable proTable, boolean print) {
        return CoreMerpSearchUtil.getProPhotoTable(proTable, print);
    }

    public static SqlTable getProPhotoTable(SqlTable proTable, boolean print, String proIdField) {
        return CoreMerpSearchUtil.getProPhotoTable(proTable, print, proIdField);
    }

    public static List<Long> getBeList() {
        return CoreMerpSearchUtil.getBeList();
    }

    /**
     * Runs the outstanding AR invoice query set for one customer, where both criteria must hold:
     * the debtor equals refId and the type filter equals cus. Only the listed columns are
     * requested, and the filter map is passed empty.
     */
    public static SqlTable getArOutInvTable(List<Long> beIdSet, long refId) {
        String[] EBIcols = new String[]{"MAIN_beId", "MAIN_tDate", "MAIN_cpDate", "CUR_A_id", "MAIN_invAmt", "MAIN_bal"};
        FilterGroupDto filterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
        filterData.addCriteria(new FilterCriteriaDto("cusDebtor", Operators.getOperator("equal"), String.valueOf(refId)));
        filterData.addCriteria(new FilterCriteriaDto("dAITypeFilter", Operators.getOperator("equal"), "cus"));
        Map<String, FilterGroupDto> filtermap = new HashMap<>();

        return getEBIquery("M18XML_QS_OUT_INV_AR", filterData, filtermap, beIdSet, EBIcols);

    }

    /**
     * Vendor counterpart of getArOutInvTable, using the creditor and type filter ven against the
     * AP query set.
     */
    public static SqlTable getApOutInvTable(List<Long> beIdSet, long refId) {
        String[] EBIcols = new String[]{"MAIN_beId", "MAIN_tDate", "MAIN_cpDate", "CUR_A_id", "MAIN_invAmt", "MAIN_bal"};
        FilterGroupDto filterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
        filterData.addCriteria(new FilterCriteriaDto("venCreditor", Operators.getOperator("equal"), String.valueOf(refId)));
        filterData.addCriteria(new FilterCriteriaDto("cAITypeFilter", Operators.getOperator("equal"), "ven"));
        Map<String, FilterGroupDto> filtermap = new HashMap<>();

        return getEBIquery("M18XML_QS_OUT_INV_AP", filterData, filtermap, beIdSet, EBIcols);
    }

    /**
     * A doctypeId of 0 always passes. Otherwise the doctype is valid for the module only if
     * doctypet has a row under it for that module with required = 1; no row, or a null result,
     * returns false.
     */
    public static boolean validDoctype(long doctypeId, String moduleName) {
        if(doctypeId == 0){
            return true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select a.id ");
        sb.append("  from doctypet a");
        sb.append(" where a.hId = " + doctypeId);
        sb.append(" and a.module = '" + escapeSqlString(moduleName) + "'");
        sb.append(" and a.required = 1;");

        SqlTable myTable = CawDs.getResult(sb.toString() );
        if(myTable != null && myTable.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Doubles backslashes and single quotes so the value sits inside a single-quoted SQL literal,
     * e.g. a'b\c becomes a''b\\c; a null value becomes the text null through String.valueOf.
     */
    private static String escapeSqlString(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Turns a comma-separated string into a numeric list that starts with -1, skipping blank and
     * non-numeric tokens; e.g. " 5, x,,7" gives -1,5,7 and null gives -1, so the IN list built
     * from it is never empty.
     */
    private static String toIdList(String idList) {
        StringBuilder ids = new StringBuilder("-1");
        if (idList != null) {
            for (String token : idList.split(",")) {
                String trimmed = token.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                try {
                    ids.append(",").append(Long.parseLong(trimmed));
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return ids.toString();
    }

    public static boolean isSysAssignOnly(String moduleName) {
        return CoreMerpSearchUtil.isSysAssignOnly(moduleName);
    }

    /**
     * Reads the id and code of one record from the module's main table, and returns null when the
     * module is unknown.
     */
    public static SqlTable getMainTableData(String moduleName, long entityId) {
        Module module = CawGlobal.getModule(moduleName);
        if(module != null){
            String mainTable = module.getMainTable();
            StringBuilder sb = new StringBuilder();
            sb.append("select a.id, a.code from " + mainTable + " a where a.id = " + entityId + "; ");
            return CawDs.getSqlResult(sb.toString());
        }
        return null;
    }

    /**
     * Joins the proId values of all rows with commas, e.g. rows 4, 9 and 12 give 4,9,12, then
     * calls the string form; an empty table gives an empty string.
     */
    public static SqlTable getProco(SqlTable proTable) {
        String proStr = "";
        for(int rec = 1;rec <= proTable.size(); rec++ ){
            long proId = proTable.getLong(rec, "proId");
            if(!StringLib.isEmpty(proStr)){
                proStr += ",";
            }
            proStr += proId;
        }
        return getProco(proStr);
    }

    /**
     * Searches proco rows whose hId is among the given product ids, then adds a maxAvailDefId
     * column parsed from maxAvailDef with avail_ removed, e.g. avail_12 gives 12; empty or
     * unparsable values give 0. Returns null when the search yields no table.
     */
    public static SqlTable getProco(String proList) {
        MacSearchLocal searchEJB = MacCheckerUtil.getMacSearchEJB();
        StringBuffer proIds = new StringBuffer("hId in (" + toIdList(proList) + ")");
        SqlTable proco = searchEJB.searchDataByCond("proco", proIds.toString());
        if(proco != null){
            proco.addField(new SqlTableField("maxAvailDefId", Long.class));
            for(int i=1;i<=proco.size(); i++){
                String maxAvailDef = proco.getValueStr(i, "maxAvailDef");
                long maxAvailDefId = 0l;
                if(!maxAvailDef.isEmpty()){
                    try{
                        maxAvailDefId = Long.parseLong(maxAvailDef.replaceAll("avail_",""));
                    }catch (Exception e){
                        maxAvailDefId = 0l;
                    }
                }
                proco.setValue(i, "maxAvailDefId", maxAvailDefId);
            }
        }
        return proco;
    }
}
