/*
 * Static helpers for mobile ERP requests that turn table data into JSON, hide restricted fields,
 * check required fields, convert footer prices into the main currency and build product stock and
 * availability summaries. Many methods pass their arguments unchanged to CoreMerpPhoneUtil; the
 * rest work directly on SqlTable rows, which are numbered from 1. For stock, getProSumTable and
 * getProDetailTable first build an availability-type map with getProAvailTypeMap, then ask the
 * stock bean for a stock table and an availability table, then total them with genAvailTable and
 * genLocStockTable. The class has no fields, so no state is shared between calls.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.bean.right.RightLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FieldRightDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpPhoneUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MerpPhoneUtil {

    /**
     * Returns the business-entity list to search. beId is always added as the last element. When
     * beId is 0, the list from MerpSearchUtil.getBeList comes first, so the 0 ends up after it.
     */
    public static List<Long> getBeList(long beId){
        List<Long> beList = new ArrayList<>();
        if(beId == 0){
            beList = MerpSearchUtil.getBeList();
        }

        beList.add(beId);


        return beList;
    }

    public static List<Long> getBeList(String beStr){
        return CoreMerpPhoneUtil.getBeList(beStr);
    }

    public static String getLang(){
        return CoreMerpPhoneUtil.getLang();
    }

    public static String getLang(String tranType)
    {
        return CoreMerpPhoneUtil.getLang(tranType);
    }

    public static String setLang(String tranType){
        return CoreMerpPhoneUtil.setLang(tranType);
    }

    /**
     * Looks up the current user's rights for a menu and business entity. If there is no user in
     * the context, or no right info for that user, it returns UserRightInfo.noRight instead of
     * null.
     */
    public static FrameRight getFrameRight(String menuCode, long beId){
        UserDto user = CawContext.getUser();
        if(user != null) {
            UserRightInfo urInfo = UserLib.getRight(user.getUid());
            if(urInfo != null) {
                return urInfo.getFrameRight(menuCode, beId);
            }
        }

        return UserRightInfo.noRight;
    }

    public static String getDateStr(Object value){
        return CoreMerpPhoneUtil.getDateStr(value);
    }

    public static String getDate(String inDate, Date defDate, JSONObject retObj){
        return CoreMerpPhoneUtil.getDate(inDate, defDate, retObj);
    }

    public static Date strToDate(String inDate, Date defDate, JSONObject retObj){
        return CoreMerpPhoneUtil.strToDate(inDate, defDate, retObj);
    }

    public static JSONObject getFieldDesc(String defLang, SqlTable myTable, String stSearch)
    {
        return CoreMerpPhoneUtil.getFieldDesc(defLang, myTable, stSearch);
    }

    /**
     * Maps each format column name to its message text in defLang. The JSONObject is built with
     * the ordered flag, so keys keep the column order of the format. If two columns share a name,
     * the later one overwrites the earlier.
     */
    public static JSONObject getFormatFieldDesc(String defLang, Format format)
    {
        JSONObject obj = new JSONObject(true);
        for(FormatCol formatCol : format.getCols()){
            obj.put(formatCol.getColName(), CawGlobal.getMess(defLang, formatCol.getColMess()));
        }
        return obj;
    }

    public static JSONArray transaleSqlTableToArray(SqlTable myTable)
    {
        return CoreMerpPhoneUtil.transaleSqlTableToArray(myTable);
    }

    public static JSONObject transaleSqlTableToObject(SqlTable myTable)
    {
        return CoreMerpPhoneUtil.transaleSqlTableToObject(myTable);
    }

    public static JSONObject transaleSqlTableToObject(SqlTable myTable, int rec)
    {
        return CoreMerpPhoneUtil.transaleSqlTableToObject(myTable, rec);
    }

    public static JSONObject transaleSqlTableToObject(SqlTable myTable, int rec, ArrayList<String> skipFieldList)
    {
        return CoreMerpPhoneUtil.transaleSqlTableToObject(myTable, rec, skipFieldList);
    }

    /**
     * Builds the list of columns to leave out. A column is kept only when it is not a system
     * column, not built-in, and flagged for data import. Every other column of the dictionary
     * table is skipped, and the extra names are then appended with no duplicate check. getDDTable
     * must find the table, because its columns are read with no null check.
     */
    public static ArrayList<String> getSkipFields(String tableName, String... skipFields)
    {
        ArrayList<String> skipFieldList = new ArrayList<String>();
        DdTable ddTable = CawGlobal.getDDTable(tableName);
        for(DdColumn col : ddTable.getColumn().values()){
            if(!col.isSys() && !col.isBuildin() && col.isDataImport()){
                //field needed for data import
            }else{
                skipFieldList.add(col.getName());
            }
        }
        for(int i=0;i<skipFields.length;i++){
            skipFieldList.add(skipFields[i]);
        }
        return skipFieldList;
    }

    /**
     * These deprecated overloads fill in defaults step by step: the i18n field MessLib.i18nField,
     * then addField false, then an empty module name. They then reach the module-aware overload.
     */
    @Deprecated
    public static void handleI18InfoField(SqlTable entity, String tableName, String colName, String tarName)
    {
        handleI18InfoField(entity, tableName, colName, tarName, MessLib.i18nField);
    }

    @Deprecated
    public static void handleI18InfoField(SqlTable entity, String tableName, String colName, String tarName, String i18nField)
    {
        handleI18InfoField(entity, tableName, colName, tarName, i18nField, false);
    }

    @Deprecated
    public static void handleI18InfoField(SqlTable entity, String tableName, String colName, String tarName, String i18nField, boolean addField)
    {
        handleI18InfoField("",entity, tableName, colName, tarName, i18nField, addField);
    }

    public static void handleI18InfoField(String moduleName, SqlTable entity, String tableName, String colName, String tarName)
    {
        CoreMerpPhoneUtil.handleI18InfoField(moduleName, entity, tableName, colName, tarName);
    }

    public static void handleI18InfoField(String moduleName, SqlTable entity, String tableName, String colName, String tarName, String i18nField)
    {
        CoreMerpPhoneUtil.handleI18InfoField(moduleName, entity, tableName, colName, tarName, i18nField);
    }

    public static void handleI18InfoField(String moduleName, SqlTable entity, String tableName, String colName, String tarName, String i18nField, boolean addField)
    {
        CoreMerpPhoneUtil.handleI18InfoField(moduleName, entity, tableName, colName, tarName, i18nField, addField);
    }

    public static void handleI18InfoField(String moduleName, SqlTable entity, int rowIndex, String tableName, String colName, String tarName, String i18nField, boolean addField)
    {
        CoreMerpPhoneUtil.handleI18InfoField(moduleName, entity, rowIndex, tableName, colName, tarName, i18nField, addField);
    }

    public static void handleI18InfoField(SqlTable entity, String tableName, String colName, String tarName, String i18nField, boolean addField, String tranTypeField)
    {
        CoreMerpPhoneUtil.handleI18InfoField(entity, tableName, colName, tarName, i18nField, addField, tranTypeField);
    }

    public static void handleI18InfoField(SqlTable entity, String[] tableNames, String[] moduleNames, String orderType, String colName, String tarName)
    {
        CoreMerpPhoneUtil.handleI18InfoField(entity, tableNames, moduleNames, orderType, colName, tarName);
    }

    public static void handleFieldRight(SqlTable table, String tableName, long uId){
        CoreMerpPhoneUtil.handleFieldRight(table, tableName, uId);
    }

    /**
     * Masks values the user may not see in a table whose rows come from several modules.
     * tableNames[i] pairs with moduleNames[i], and the orderType column of each row names the
     * row's module. The method returns without change on an empty table, mismatched array lengths,
     * an empty orderType, or no field rights.
     */
    public static void handleFieldRight(SqlTable table, String[] tableNames, String[] moduleNames, String orderType, long uId)
    {
        if(table == null || table.size() == 0){
            return;
        }

        if(tableNames == null || moduleNames == null || tableNames.length != moduleNames.length || StringLib.isEmpty(orderType))
        {
            return;
        }

        Set<String> tableSet = new HashSet<String>();
        for(int i=0;i<tableNames.length;i++){
            tableSet.add(tableNames[i]);
        }

        List<FieldRightDto> frList = RightLib.getFieldRight(0, tableSet, uId);
        if(frList == null || frList.isEmpty())
        {
            return;
        }

        for(FieldRightDto frDto : frList){
            FieldRight fr = frDto.getFieldRight();
            // Only censored and hidden rights mask data; any other right leaves the column as it
            // is.
            if(fr != null && (fr.equals(FieldRight.censored) || fr.equals(FieldRight.hidden))){
                String colName = frDto.getColumnName();
                //found ref code
                String prefix = "";
                // For an id column such as "custId", the prefix becomes "cust", so "custCode" and
                // "custDesc" are masked along with it. A column not ending in "Id" keeps an empty
                // prefix, and then columns literally named "Code" and "Desc" are masked.
                if(colName.endsWith("Id")){
                    prefix = colName.substring(0, colName.length() - 2);
                }

                if(table.isFieldExist(colName)) {
                    String moduleName = "";
                    String tableName = frDto.getTableName();
                    // Finds the module of the right's table. If the table is not in tableNames,
                    // moduleName stays empty, and only rows whose orderType value is empty get
                    // masked.
                    for(int i=0;i<tableNames.length;i++){
                        if(tableNames[i].equals(tableName)){
                            moduleName = moduleNames[i];
                            break;
                        }
                    }
                    //select row for set
                    for(int i=1;i<=table.size();i++){
                        // Only rows from the matching module are masked, so one table can show a
                        // column for one module and hide it for another.
                        if(table.getValueStr(i,orderType).equals(moduleName)){
                            table.setValue(i, colName, "*****");
                            if(table.isFieldExist(prefix + "Code")){
                                table.setValue(i, prefix + "Code", "*****");
                            }
                            if(table.isFieldExist(prefix + "Desc")){
                                table.setValue(i, prefix + "Desc", "*****");
                            }
                        }
                    }

                }
            }
        }

    }

    public static void handlePhoto(SqlTable table)
    {
        CoreMerpPhoneUtil.handlePhoto(table);
    }

    public static List<FormatSort> handleFormatSort(String sorting, JSONObject retObj)
    {
        return CoreMerpPhoneUtil.handleFormatSort(sorting, retObj);
    }

    public static String handleOrderBy(String sorting, JSONObject retObj)
    {
        return CoreMerpPhoneUtil.handleOrderBy(sorting, retObj);
    }

    public static int handleStartRow(String paging, JSONObject retObj)
    {
        return CoreMerpPhoneUtil.handleStartRow(paging, retObj);
    }

    public static int handlePageSize(String paging, JSONObject retObj)
    {
        return CoreMerpPhoneUtil.handlePageSize(paging, retObj);
    }

    public static String handlePageAndSort(String paging, String sorting, JSONObject retObj)
    {
        return CoreMerpPhoneUtil.handlePageAndSort(paging, sorting, retObj);
    }

    public static SqlTable handlePageAndSort(SqlTable table, String paging, String sorting, JSONObject retObj)
    {
        return CoreMerpPhoneUtil.handlePageAndSort(table, paging, sorting, retObj);
    }

    public static SqlTable resetLookupTableField(String searchName, SqlTable srcTable)
    {
        return CoreMerpPhoneUtil.resetLookupTableField(searchName, srcTable);
    }

    public static void resetData(SqlTable tarTable, String jsonStr, String jsonType, String tableName)
    {
        CoreMerpPhoneUtil.resetData(tarTable, jsonStr, jsonType, tableName);
    }

    public static void resetData(SqlTable tarTable, String jsonStr, String jsonType, String tableName, SqlTable photo)
    {
        CoreMerpPhoneUtil.resetData(tarTable, jsonStr, jsonType, tableName, photo);
    }

    public static void resetPhotoData(SqlTable footer, int footerRec, SqlTable photo, JSONArray photoArray)
    {
        CoreMerpPhoneUtil.resetPhotoData(footer, footerRec, photo, photoArray);
    }

    /**
     * Parses the whole string on every call and returns the top-level value under fieldName. A
     * missing key gives null.
     */
    public static Object getJsonValue(String jsonStr, String fieldName)
    {
        JSONObject jsObj = JSONObject.parseObject(jsonStr);
        return jsObj.get(fieldName);
    }

    public static void resetI18nField(SqlTable myTable, String tableName)
    {
        CoreMerpPhoneUtil.resetI18nField(myTable, tableName);
    }

    public static void resetI18nField(SqlTable myTable, String tableName, int rowIndex)
    {
        CoreMerpPhoneUtil.resetI18nField(myTable, tableName, rowIndex);
    }

    public static String concatTel(String telCountry, String telArea, String tel)
    {
        return CoreMerpPhoneUtil.concatTel(telCountry, telArea, tel);
    }

    /**
     * Puts one header value into the remark JSON under fieldName. Only row 1 of the table is read.
     * The column name is the text after the first dot, so "main.custId" reads column custId; a
     * name without a dot is used whole, because indexOf gives -1 and adding 1 gives 0. The column
     * must exist in ddTable.
     */
    public static void setJsonRemark(JSONObject remark, SqlTable table, String fieldName, DdTable ddTable)
    {
        String field = fieldName.substring(fieldName.indexOf(".")+1);
        CawPattern pattern = CawGlobal.getPattern(ddTable.getColumn().get(field).getDefPattern());
        // Lookup columns are written as an object with id, code and desc. If the lookup code is
        // empty or no lookup record is found, control falls through to the raw value at the end.
        if(pattern != null && pattern instanceof LookupPattern)
        {
            String lookupType = pattern.getCode();
            if(!StringLib.isEmpty(lookupType))
            {
                StLookupDto dto = StLookupLib.getDto(lookupType, table.getLong(1, field));
                if(dto != null)
                {
                    JSONObject lookupObj = new JSONObject(true);
                    lookupObj.put("id",table.getLong(1, field));
                    lookupObj.put("code", dto.getCode());
                    lookupObj.put("desc", dto.getDesc());
                    remark.put(fieldName, lookupObj);

                    return;
                }
            }
        }
        else if(pattern != null && pattern instanceof DatePattern)
        {
            // Dates are written as the string from getDateStr rather than as the raw value.
            remark.put(fieldName, getDateStr(table.getValue(1, field)));
            return;
        }

        remark.put(fieldName, table.getValue(1, field));
    }

    /**
     * Converts footer unit prices (up) and unit costs (uc) into the main currency, row by row.
     * Each price is multiplied by 1 when the row's currency is the main currency, and otherwise by
     * rowRate / mainRate, then rounded to the entity's decimals. For example, up 10 at rate 7.8
     * with mainRate 1 and 2 decimals becomes 78.00.
     */
    public static void efe_footer_up(long beId, long mainCurId, double mainRate, SqlTable footer)
    {
        int upDecimal = TradeUtil.getUpDecimal(beId);
        int ucDecimal = TradeUtil.getUcDecimal(beId);

        for(int rowIndex = 1;rowIndex <= footer.size(); rowIndex++)
        {
            if(footer.isFieldExist("up") && mainRate != 0)
            {
                // For up, the presence of upCurId alone decides both fields: either upCurId with
                // upRate, or curId with rate.
                String curField = footer.isFieldExist("upCurId") ? "upCurId" : "curId";
                String rateField = footer.isFieldExist("upCurId") ? "upRate" : "rate";
                footer.setValue(rowIndex, "up", MathLib.round(footer.getDouble(rowIndex, "up") * ((mainCurId == footer.getLong(rowIndex, curField)) ? 1 : footer.getDouble(rowIndex, rateField) / mainRate), upDecimal));
            }
            if(footer.isFieldExist("uc") && mainRate != 0)
            {
                // For uc, the two fields are chosen separately: ucCurId or curId for the currency,
                // and ucRate or rate for the rate.
                String curField = footer.isFieldExist("ucCurId") ? "ucCurId" : "curId";
                String rateField = footer.isFieldExist("ucRate") ? "ucRate" : "rate";
                footer.setValue(rowIndex, "uc", MathLib.round(footer.getDouble(rowIndex, "uc") * ((mainCurId == footer.getLong(rowIndex, curField)) ? 1 : footer.getDouble(rowIndex, rateField) / mainRate), ucDecimal));
            }

            // A zero main rate would make the ratio divide by zero. Instead of converting, the
            // row's up, uc and disc are set to 0.
            if(mainRate == 0){
                footer.setValue(rowIndex, "up", 0);
                footer.setValue(rowIndex, "uc", 0);
                footer.setValue(rowIndex, "disc", 0);
            }
        }

    }

    public static String getIdsStr(SqlTable mainTable, SqlTable footerTable)
    {
        return CoreMerpPhoneUtil.getIdsStr(mainTable, footerTable);
    }

    /**
     * Builds a comma-separated id list that always starts with "-1", so it is never empty. For
     * example, the JSON "[3,5]" gives "-1,3,5", and an empty input gives "-1".
     */
    public static String getIdsStr(String idsStr)
    {
        String ids = "-1";

        if(!StringLib.isEmpty(idsStr))
        {
            List<Long> idList = MacJSONUtil.jsonToList(idsStr, Long.class);
            for(int i=0;i<idList.size();i++)
            {
                ids += "," + idList.get(i);
            }
        }

        return ids;
    }

    /**
     * Describes one dictionary column as a JSON field definition for the mobile form. The
     * definition carries the label, required flag, right, type, width, number limits, display
     * widget and options. The keys are ordered, and the lookup type is simply the column's default
     * pattern code.
     */
    public static JSONObject ConvertDdColumnToJSON(DdColumn col, String fieldName, long formatId, boolean required,int fieldRight) {
        JSONObject query = new JSONObject(true);

        query.put("fieldName", fieldName);
        query.put("fieldLabel", CawGlobal.getMess(col.getMess()));

        query.put("fieldRequired",required);
        query.put("fieldRight",fieldRight);


        query.put("fieldType", col.getType());

        // get lookUpType
        String defPattern = col.getDefPattern();
        query.put("lookupType",defPattern);
        query.put("lookupFormatId",formatId);

        //get FieldWidth
        query.put("fieldWidth",col.getLength());

        // A varchar column whose length is not -1 takes its width from its TextPattern when it has
        // one. Otherwise the column length written just above stays.
        if(col.getType().equals("varchar")){
            if(col.getLength() == -1){

            }
            else{
                CawPattern pattern = CawGlobal.getPattern(defPattern);
                if(pattern instanceof TextPattern){
                    query.put("fieldWidth", ((TextPattern) pattern).getLength());
                }

            }
        }

        //get Number pattern details
        CawPattern pattern = CawGlobal.getPattern(defPattern);
        // Only number patterns supply precision, scale, max and min. Every other pattern, or a
        // missing one, writes zeros so the keys are always present.
        if(pattern != null && pattern instanceof NumberPattern)
        {
            NumberPattern np = (NumberPattern)pattern;
            query.put("precision", np.getLength());
            query.put("scale", np.getDecimal());
            query.put("max", np.getMax());
            query.put("min", np.getMin());
        }
        else
        {
            query.put("precision", 0);
            query.put("scale", 0);
            query.put("max", 0);
            query.put("min", 0);
        }


        String displayAs = "";
        JSONArray optionArray = new JSONArray();

        // The widget is chosen in this order: a text pattern with code "html" gives textarea, then
        // boolean gives checkbox, options gives combobox, and lookup gives lookup. Anything else,
        // including a missing pattern, gives textfield.
        if(pattern != null && pattern.getCode().equals("html") && pattern.getType().equals("text")){
            displayAs = "textarea";
        }else if (pattern != null && pattern.getType().equals("boolean")){
            displayAs = "checkbox";
        }else if (pattern != null && pattern.getType().equals("options")){
            displayAs = "combobox";

           // A pattern of type "options" is cast to OptionsPattern. Each item becomes a {label,
           // value} entry, with the label translated through getMess.
           OptionsPattern opPattern = (OptionsPattern)pattern;
           for(int j = 0 ;j < opPattern.getItems().size(); j++){
               OptionItem item = opPattern.getItems().get(j);
               JSONObject option = new JSONObject(true);
               option.put("label",CawGlobal.getMess(item.getLabel()));
               option.put("value",item.getValue());
               optionArray.add(option);
           }

        }else if(pattern != null && pattern.getType().equals("lookup")){
            displayAs = "lookup";

        }else {
            displayAs = "textfield";
        }

        query.put("displayAs",displayAs);
        query.put("options", optionArray);
       return query;
    }


    public static JSONObject getJSONObjert(JSONObject retObj, int type)
    {
        return CoreMerpPhoneUtil.getJSONObjert(retObj, type);
    }

    public static void addFieldLookupDto(SqlTable table, String fieldKey, String lookupType)
    {
        CoreMerpPhoneUtil.addFieldLookupDto(table, fieldKey, lookupType);
    }


    public static void addAuditTrail(String menuCode, String module, String operation, String operationDesc, long beId, String code, long exeTime){
        CoreMerpPhoneUtil.addAuditTrail(menuCode, module, operation, operationDesc, beId, code, exeTime);
    }


    /**
     * Returns product-level physical and available quantities for the comma-separated ids in
     * proStr. The user id is 0 when no user is in the context. The stock bean must return at least
     * two tables, stock first and availability second. It returns null when the bean is missing or
     * the result is shorter.
     */
    public static SqlTable getProSumTable(String asAt, String beStr, String proStr)
    {
        List<FormatCond> proConds = new ArrayList<FormatCond>();
        proConds.add(MacUtil.simpleCond("id", "in", proStr));
        StockLocal stockEJB = TrdgEJBLib.getStockEJB();
        if(stockEJB != null){

            long uId = 0;
            UserDto user = CawContext.getUser();
            if(user != null){
                uId = user.getUid();
            }
            Map<String, Long> availTypeMap = getProAvailTypeMap(proStr);
            List<SqlTable> results = stockEJB.jviewAvailLvl(uId, asAt, beStr, proConds, false, availTypeMap, 1);
            if(results != null && results.size() > 1)
            {
                return MerpPhoneUtil.genAvailTable(false, results.get(0), results.get(1));
            }
        }
        return null;
    }

    public static SqlTable getImgCodeLink(SqlTable proTable, String proField)
    {
        return CoreMerpPhoneUtil.getImgCodeLink(proTable, proField);
    }

    /**
     * Returns, in this fixed order, the product summary, the product's photo table, stock per
     * location, and availability per business entity. Callers read the list by position. It
     * returns null under the same conditions as getProSumTable.
     */
    public static List<SqlTable> getProDetailTable(String asAt, String beStr, long proId)
    {
        List<FormatCond> proConds = new ArrayList<FormatCond>();
        proConds.add(MacUtil.simpleCond("id", "=", proId + ""));
        StockLocal stockEJB = TrdgEJBLib.getStockEJB();
        if(stockEJB != null){
            long uId = 0;
            UserDto user = CawContext.getUser();
            if(user != null){
                uId = user.getUid();
            }
            Map<String, Long> availTypeMap = getProAvailTypeMap(proId+"");
            List<SqlTable> results = stockEJB.jviewAvailLvl(uId, asAt, beStr, proConds, false, availTypeMap, 1);
            if(results != null && results.size() > 1)
            {
                SqlTable stockTable = results.get(0);
                SqlTable availTable = results.get(1);

                SqlTable proTable = MerpPhoneUtil.genAvailTable(false, stockTable, availTable);

                SqlTable photoTable = MerpSearchUtil.getProPhotoTable(proId);

                SqlTable locStockTable = MerpPhoneUtil.genLocStockTable(stockTable);

                // The same two bean tables are totalled twice, once per product and once per
                // product and business entity.
                SqlTable beAvailTable = MerpPhoneUtil.genAvailTable(true, stockTable, availTable);

                List<SqlTable> retList = new ArrayList<SqlTable>();
                retList.add(proTable);
                retList.add(photoTable);
                retList.add(locStockTable);
                retList.add(beAvailTable);

                return retList;
            }
        }
        return null;
    }

    /**
     * Totals stock qty for each distinct pair of product and location, then drops pairs whose
     * total is 0. For example, rows (pro 1, loc 2, qty 5) and (pro 1, loc 2, qty -5) total 0, so
     * the pair is removed.
     */
    public static SqlTable genLocStockTable(SqlTable stockTable)
    {
        SqlTable locStockTable = MacSqlTableLib.selectDistinctTable(stockTable, new String[]{"proId", "locId"});

        locStockTable.addField(new SqlTableField("qty", Double.class));

        Map<String, Double> stockMap = new HashMap<String, Double>();
        for(int rec : stockTable)
        {
            // The "^v^" separator keeps keys such as 1 and 23 apart from 12 and 3.
            String key = stockTable.getLong(rec, "proId") + "^v^" + stockTable.getLong(rec, "locId");
            double qty = 0;
            if(stockMap.containsKey(key))
            {
                qty = stockMap.get(key);
            }

            // Rounding to 8 decimals after each addition keeps floating-point remainders from
            // leaving a total that should be 0 slightly off 0. Such a total would then pass the
            // zero check below.
            qty = MathLib.round(qty + stockTable.getDouble(rec, "qty"), 8);

            stockMap.put(key, qty);
        }

        for(int rec : locStockTable)
        {
            long proId = locStockTable.getLong(rec, "proId");
            long locId = locStockTable.getLong(rec, "locId");

            String key = proId + "^v^" + locId;
            if(stockMap.containsKey(key))
            {
                locStockTable.setValue(rec, "qty", stockMap.get(key));
            }
        }

        TableDeleteAdapter delete = new TableDeleteAdapter(locStockTable) {
            @Override
            public boolean condition() {
                return src.getDouble(srcRow, "qty") == 0;
            }
        };
        delete.action();

        return locStockTable;
    }

    /**
     * Totals stock qty into phyQty and availability avail into mrpQty. With beLevel false the
     * totals are per product; with beLevel true they are per product and business entity, keyed
     * like "12^v^3". The distinct rows come from the joined tables. A key that is missing from one
     * source leaves that column unset. Rows where both totals are 0 are dropped.
     */
    public static SqlTable genAvailTable(boolean beLevel, SqlTable stockTable, SqlTable availTable)
    {
        SqlTable proTable = null;
        SqlTable TEMP = MacSqlTableLib.joinDbf(new SqlTable[]{stockTable, availTable});
        if(beLevel){
            proTable = MacSqlTableLib.selectDistinctTable(TEMP, new String[]{"proId", "beId"});
        }else{
            proTable = MacSqlTableLib.selectDistinctTable(TEMP, "proId");
        }

        proTable.addField(new SqlTableField("phyQty", Double.class));
        proTable.addField(new SqlTableField("mrpQty", Double.class));

        Map<String, Double> stockMap = new HashMap<String, Double>();
        Map<String, Double> availMap = new HashMap<String, Double>();


        for(int rec : stockTable)
        {
            String key = stockTable.getValueStr(rec, "proId");
            if(beLevel){
                key += "^v^" + stockTable.getValueStr(rec, "beId");
            }
            double qty = 0;
            if(stockMap.containsKey(key))
            {
                qty = stockMap.get(key);
            }

            qty = MathLib.round(qty + stockTable.getDouble(rec, "qty"), 8);

            stockMap.put(key, qty);
        }

        for(int rec : availTable)
        {
            String key = availTable.getValueStr(rec, "proId");
            if(beLevel){
                key += "^v^" + availTable.getValueStr(rec, "beId");
            }
            double qty = 0;
            if(availMap.containsKey(key))
            {
                qty = availMap.get(key);
            }

            qty = MathLib.round(qty + availTable.getDouble(rec, "avail"), 8);

            availMap.put(key, qty);
        }


        for(int rec : proTable)
        {
            String key = proTable.getValueStr(rec, "proId");
            if(beLevel){
                key += "^v^" + proTable.getValueStr(rec, "beId");
            }

            if(stockMap.containsKey(key))
            {
                proTable.setValue(rec, "phyQty", stockMap.get(key));
            }

            if(availMap.containsKey(key))
            {
                proTable.setValue(rec, "mrpQty", availMap.get(key));
            }
        }

        TableDeleteAdapter delete = new TableDeleteAdapter(proTable) {
            @Override
            public boolean condition() {
                return src.getDouble(srcRow, "phyQty") == 0 && src.getDouble(srcRow, "mrpQty") == 0;
            }
        };
        delete.action();

        return proTable;
    }

    /**
     * Adds one photo row for each stored photo of each footer product. The photo is matched where
     * its hId equals the footer's proId, and the new row carries the footer's footerKey. Existing
     * photo rows are left as they are. Nothing happens if either table is null or the products
     * have no photos.
     */
    public static void addProPhoto(SqlTable proFooter, SqlTable photo)
    {
        if(proFooter == null || photo == null)
        {
            return;
        }

        SqlTable proPhoto = MerpSearchUtil.getProPhotoTable(proFooter, true);
        if(proPhoto == null || proPhoto.size() <= 0)
        {
            return;
        }

        TableStaticIndexAdapter proPhotoStaticIndex = MacUtil.getStaticIndex(proPhoto, new String[]{"hId"});


        for(int i=1;i<=proFooter.size();i++)
        {
            Integer[] proPhotoIndex = proPhotoStaticIndex.seekMultiple(proFooter.getValueStr(i, "proId"));
            if(proPhotoIndex == null || proPhotoIndex.length <= 0)
            {
                continue;
            }

            String footerKey = proFooter.getString(i, "footerKey");
            for(int proPhotoRec : proPhotoIndex){
                //add pro photo
                int photoRec = photo.addRow();
                photo.setString(photoRec, "footerKey", footerKey);
                photo.setLong(photoRec, "photoId", proPhoto.getLong(proPhotoRec, "id"));
                photo.setString(photoRec, "desc", proPhoto.getString(proPhotoRec, "desc"));
            }
        }
    }

    /**
     * Returns true when the saved record with the same id has a different code, which means the
     * data is being saved under a new code. It returns false when nothing is stored yet for that
     * id or the codes match. Only row 1 of mainData is read.
     */
    public static boolean checkSaveAs(String moduleName, SqlTable mainData)
    {
        long entityId = mainData.getLong(1, "id");
        SqlTable oldMainData = MerpSearchUtil.getMainTableData(moduleName, entityId);
        if(oldMainData != null && oldMainData.size() > 0 && !oldMainData.getValueStr(1, "code").equals(mainData.getValueStr(1, "code")))
        {
            return true;
        }

        return false;
    }


    /**
     * Checks the fields the mobile app marks as required for this menu code. It returns a CheckMsg
     * for the first empty value, with its table, column and row, or null if every value is filled.
     */
    public static CheckMsg checkRequired(String moduleName, SqlEntity entity)
    {
        // escape quotes so the menu code cannot break out of the literal
        String sql = "select a.fieldName, a.fieldRequired from coremobileappt a, coremobileapp b where a.hId = b.id and b.menuCode = '" + String.valueOf(moduleName).replace("'", "''") + "' and a.fieldRequired = 1";
        SqlTable myTable = CawDs.getSqlResult(sql);
        if(myTable != null && myTable.size() > 0)
        {
            for(int i=1;i<=myTable.size();i++)
            {
                // fieldName is stored as "table.column". An entry without a dot, an unknown table,
                // or an unknown column is skipped.
                String[] splits = myTable.getValueStr(i, "fieldName").split("\\.");
                if(splits != null && splits.length > 1)
                {
                    DdTable ddTable = CawGlobal.getDDTable(splits[0]);
                    if(ddTable != null)
                    {
                        DdColumn col = ddTable.getColumn().get(splits[1]);
                        // Columns the dictionary already marks as required are skipped here. Only
                        // the requirement added by the app is checked, against every row of that
                        // table in the entity.
                        if(col != null && !col.isRequired())
                        {
                            SqlTable table = entity.getData(splits[0]);
                            for(int j=1;j<=table.size();j++)
                            {
                                Object value = table.getValue(j, splits[1]);
                                if(DdLib.isNullValue(value, col))
                                {
                                    //error
                                    CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
                                    msg.getLocators().add(new MsgLocator(splits[0], splits[1], j));

                                    return msg;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps each id in a comma-separated product list to its maxAvailDefId, found through an index
     * on the proco hId. Ids are trimmed, so "5, 7" gives the keys "5" and "7". An id with no proco
     * row is left out, so the map can be empty.
     */
    public static Map<String, Long> getProAvailTypeMap(String proStr)
    {
        Map<String, Long> availTypeMap = new HashMap<String, Long>();
        SqlTable proco = MerpSearchUtil.getProco(proStr);
        if(proco != null && proco.size() > 0)
        {
            TableStaticIndexAdapter procoIndex = MacUtil.getStaticIndex(proco, new String[]{"hId"});
            String[] proList = proStr.split(",");
            if(proList != null && proList.length > 0)
            {
                for(int i=0;i<proList.length;i++)
                {
                    int procoRec = procoIndex.seek(proList[i].trim());
                    if(procoRec > 0) {
                        availTypeMap.put(proList[i].trim(), proco.getLong(procoRec, "maxAvailDefId"));
                    }
                }
            }
        }
        return availTypeMap;
    }

    public static boolean checkFmModuleAccess(UserRightInfo urInfo, long beId, String moduleName)
    {
        return CoreMerpPhoneUtil.checkFmModuleAccess(urInfo, beId, moduleName);
    }

    /**
     * Sets lotNoId to 0 on footer rows whose product has useLotno false. Rows whose product is not
     * found in proco keep their lot number.
     */
    public static void resetLotNoId(SqlTable footer)
    {
        if(footer == null || footer.size() == 0)
        {
            return;
        }

        SqlTable proco = MerpSearchUtil.getProco(footer);
        if(proco != null && proco.size() > 0)
        {
            TableStaticIndexAdapter procoIndex = MacUtil.getStaticIndex(proco, new String[]{"hId"});
            for(int i=1;i<=footer.size();i++)
            {
                int procoRec = procoIndex.seek(MacUtil.getIndexStr(footer, i, new String[]{"proId"}));
                if(procoRec > 0)
                {
                    if(!proco.getBoolean(procoRec, "useLotno")){
                        footer.setValue(i, "lotNoId", 0);
                    }
                }
            }
        }
    }

    /**
     * Copies resetOrgField from refTable into resetToField of each outTable row with the same
     * keyField value, compared as strings. If refTable has duplicate keys, the last row wins.
     * outTable rows with no match keep their value.
     */
    public static void resetOutEBIField(SqlTable outTable, SqlTable refTable, String keyField, String resetOrgField, String resetToField)
    {
        Map<String, Integer> recMap = new HashMap<String, Integer>();
        for(int rec : refTable)
        {
            String keyValue = refTable.getValueStr(rec, keyField);
            recMap.put(keyValue, rec);
        }

        for(int rec : outTable)
        {
            String keyValue = outTable.getValueStr(rec, keyField);
            if(recMap.containsKey(keyValue))
            {
                int index = recMap.get(keyValue);
                outTable.setValue(rec, resetToField, refTable.getValue(index, resetOrgField));
            }
        }
    }
}
