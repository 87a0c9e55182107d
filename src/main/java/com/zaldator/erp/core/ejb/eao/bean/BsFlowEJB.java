/*
 * Turns a JSON document for a menu into a saved entity record and answers with a JSON body holding
 * status, tranId, tranCode and message. save resolves the module, has the curd bean create a blank
 * entity, and rewrites code fields in the request to ids scoped by beId. Around the copy of JSON
 * values into the main and sub tables, it runs every GenerateBsFlowRecord hook in a fixed order,
 * then runs the pre-save checks and saves. Failures are gathered into one message string instead
 * of being thrown. The request JSON is shared and changed in place by the id lookups and by
 * saveEntity, and the thread's user context may be set to the system user.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.GenerateBsFlowRecord;
import com.zaldator.erp.core.share.interfaces.local.BsFlowLocal;
import com.zaldator.erp.core.share.interfaces.restful.BsFlowRestful;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_core/BsFlowEJB")
@Local({BsFlowLocal.class, BsFlowRestful.class})
public class BsFlowEJB implements BsFlowLocal, BsFlowRestful {

    // Used for both steps of a save: createEntity builds the blank entity and updateEntity stores
    // it.
    @EJB
    CawEntityCurdAction curdEJB;

    @Override
    public Response save(String menuCode, JSONObject jsonParam) {

        // These defaults are what the caller receives whenever the save does not succeed.
        long tranId = 0;
        String tranCode = "";
        boolean saveStatus = false;
        String saveMessage = "";
        String moduleName = MacUtil.getModuleName(menuCode);
        // An unknown menu skips all later work and only sets the message.
        if (StringLib.isEmpty(moduleName)) {
            saveMessage = "module is not exists";
        }else{
            // Hook implementations are found by interface name, and each phase below loops over
            // the whole list in its order.
            List<GenerateBsFlowRecord> interfacesList = MacUtil.getAllImplClassInstance("com.zaldator.erp.core.share.interfaces.GenerateBsFlowRecord"
                    , GenerateBsFlowRecord.class);
            UserDto userDto = CawContext.getUser();
            // With no user in the context, the system user is installed and stays set for the rest
            // of the call, so the later steps that read the user (the language in restoreData, the
            // curd calls) find one.
            if (userDto == null) {
                userDto = CawGlobal.getSysUser();
                CawContext.setUser(userDto);
            }
            SqlEntity myEntity = create(menuCode, moduleName, jsonParam);
            if (myEntity != null) {
                // beCode is resolved against the main table first, so that beId is put into
                // jsonParam. resetIdByCode reads that beId to scope every later code lookup. The
                // lookup itself passes beId 0.
                if (jsonParam.containsKey("beCode")){
                    this.processIdByCode(0, myEntity.getMainTableName(), jsonParam, "beCode", jsonParam.get("beCode"));
                }

                // Codes become ids before copying, so the resolved xxxId fields are copied into
                // the entity like any other field.
                resetIdByCode(myEntity, jsonParam);
                // The skip list holds "table.field" keys that restoreData leaves untouched. Hooks
                // add to it before any data is copied.
                List<String> skipList = ListLib.newList();
                for (GenerateBsFlowRecord implClass : interfacesList) {
                    implClass.initSkipList(menuCode, jsonParam, skipList);
                }
                for (GenerateBsFlowRecord implClass : interfacesList) {
                    implClass.beforeCopyData(myEntity, jsonParam);
                }
                try {
                    this.restoreDataToEntity(skipList, myEntity, jsonParam);
                } catch (IllegalArgumentException e) {
                    saveMessage = e.getMessage();
                }
                for (GenerateBsFlowRecord implClass : interfacesList) {
                    implClass.afterCopyData(myEntity, jsonParam);
                }
                for (GenerateBsFlowRecord implClass : interfacesList) {
                    implClass.applySpecialFunction(myEntity, jsonParam);
                }
                boolean canSave = StringLib.isEmpty(saveMessage);
                for (GenerateBsFlowRecord implClass : interfacesList) {
                    // A null CheckMsg counts as a pass. The first failing hook stops all later
                    // hooks and keeps its description as the message.
                    if (!canSave) break;
                    CheckMsg msg = implClass.beforeSaveRecord(myEntity, jsonParam);
                    if (msg != null && !msg.isPass()) {
                        saveMessage = msg.getInfo_desc();
                        canSave = false;
                        break;
                    }
                }
                if(canSave) {
                    CheckResult result = this.saveEntity(menuCode, moduleName, myEntity, jsonParam);
                    if (result != null) {
                        if (result.isPass()) {
                            saveStatus = true;
                            tranId = result.getEntityId();
                            // Row 1 of the main table is read after the save, so a code filled in
                            // while saving is returned.
                            tranCode = myEntity.getMainData().getValueStr(1, "code");
                        } else {
                            // Check failures are returned as a JSON array string inside the
                            // message field.
                            saveMessage = JSON.toJSONString(result.getMsgs());
                        }
                    } else {
                        saveMessage = "save entity error";
                    }
                }
            } else {
                saveMessage = "create entity error";
            }
        }
        JSONObject retObj = new JSONObject();
        retObj.put("status", saveStatus);
        retObj.put("tranId", tranId);
        retObj.put("tranCode", tranCode);
        retObj.put("message", saveMessage);
        // The HTTP status is always OK; success is reported only through the status flag in the
        // body.
        return Response.ok(retObj.toJSONString()).build();
    }

    // Returns null when the curd result or its entity is missing, which save reports as "create
    // entity error".
    private SqlEntity create(String menuCode, String moduleName, JSONObject jsonParam) {
        SqlEntity retEntity = null;
        SeCreateParam param = new SeCreateParam(moduleName);
        param.setMenuCode(menuCode);
        param.setJsonParam(jsonParam);
        EntityResult result = curdEJB.createEntity(param);
        if (result != null && result.getEntity() != null) {
            retEntity = result.getEntity();
        }
        return retEntity;
    }

    private CheckResult saveEntity(String menuCode, String moduleName, SqlEntity entity, JSONObject jsonParam) {
        // Both flags are written into the caller's jsonParam, so they stay set on it after the
        // save, and the save param carries them to updateEntity.
        jsonParam.put("EXTDATE_RUN_CHECK", true);
        jsonParam.put("runExtDataChecker_checkLookup", true);
        SeSaveParam param = new SeSaveParam(moduleName);
        param.setMenuCode(menuCode);
        param.setSqlEntity(entity);
        param.setJsonParam(jsonParam);
        return curdEJB.updateEntity(param);
    }

    // The main table is filled from the top-level JSON. Each sub table is filled from its own key
    // if present, and otherwise from the top level unless it is a grid-type table.
    private void restoreDataToEntity(List<String> skipList, SqlEntity entity, JSONObject jsonParam) {
        Module curModule = CawGlobal.getModule(entity.getModuleType());
        String mainTableName = entity.getMainTableName();
        SqlTable mainTable = entity.getMainData();
        this.restoreData(mainTable, mainTableName, skipList, jsonParam);
        for (String subTableName : entity.getSubDatas().keySet()) {
            SqlTable subTable = entity.getData(subTableName);
            if (jsonParam.containsKey(subTableName)) {
                // the sub table data may be given as a single object or as an array of rows
                try {
                    // When the value is an array, reading it as an object throws and the array
                    // branch is tried. Only a value that fits neither shape raises
                    // IllegalArgumentException.
                    JSONObject objData = jsonParam.getJSONObject(subTableName);
                    this.restoreData(subTable, subTableName, skipList, objData);
                } catch (Exception e1) {
                    try {
                        JSONArray arrayData = jsonParam.getJSONArray(subTableName);
                        this.restoreData(subTable, subTableName, skipList, arrayData);
                    } catch (Exception e2) {
                        CawLog.error(e2.getMessage());
                        throw new IllegalArgumentException("invalid data for " + subTableName + ": " + e2.getMessage(), e2);
                    }
                }
            } else {
                // A missing non-grid sub table takes its fields from the top-level JSON, so
                // single-row sub data can be sent flat. A missing grid table gets no rows.
                if (!MdTable.cpnType_table.equals(curModule.getTable().get(subTableName).getCpnType())) {
                    this.restoreData(subTable, subTableName, skipList, jsonParam);
                }
            }
        }
    }

    // Each element adds a new row, fills it with data-dictionary defaults first, then overlays the
    // element's values, so JSON values win. An array of 3 objects adds 3 rows.
    private void restoreData(SqlTable myTable, String tableName, List<String> skipList, JSONArray array) {
        for (int size = 0; size < array.size(); size++) {
            int i = myTable.addRow();
            this.appendDefaultValue(myTable, i, tableName);
            JSONObject obj = array.getJSONObject(size);
            this.restoreData(myTable, i, tableName, skipList, obj);
        }
    }

    private void restoreData(SqlTable myTable, String tableName, List<String> skipList, JSONObject json) {
        // Writes into the row whose index equals the current row count, which is the last existing
        // row since rows are 1-based. No row is added and no defaults are applied.
        this.restoreData(myTable, myTable.size(), tableName, skipList, json);
    }

    private void restoreData(SqlTable myTable, int rec, String tableName, List<String> skipList, JSONObject json) {
        for (String fieldName : myTable.getFieldsName()) {
            // Key and revision fields are never copied from JSON.
            if (!MacUtil.isIn(fieldName, new String[]{"id", "hId", "rev", "iRev"})) {
                String skipKey = tableName + "." + fieldName;
                if (skipList.contains(skipKey)) continue;
                // The key is looked up exactly, then in lower case, then in upper case: field
                // "proId" matches "proId", "proid" or "PROID". A field with no key keeps its
                // current value.
                if (json.containsKey(fieldName)) {
                    myTable.setValue(rec, fieldName, json.get(fieldName));
                }else if (json.containsKey(fieldName.toLowerCase())){
                    myTable.setValue(rec, fieldName, json.get(fieldName.toLowerCase()));
                }else if (json.containsKey(fieldName.toUpperCase())){
                    myTable.setValue(rec, fieldName, json.get(fieldName.toUpperCase()));
                }
                // For an i18n field, the field's current value is also copied into fieldName_lang,
                // using the user's language or MessLib.sys_en when there is no user. This happens
                // even when the JSON had no value for the field.
                if (MessLib.isUseI18n(tableName, fieldName)) {
                    String thisLang = MessLib.sys_en;
                    UserDto user = CawContext.getUser();
                    if(user != null){
                        thisLang = user.getLang();
                    }

                    myTable.setValue(rec, fieldName + "_" + thisLang, myTable.getValue(rec, fieldName));
                }
            }
        }
    }

    // Does nothing when the table has no data-dictionary entry. Columns with an empty default are
    // left alone.
    private void appendDefaultValue(SqlTable myTable, int rec, String tableName) {
        DdTable dTable = CawGlobal.getDDTable(tableName);
        if (dTable != null) {
            for (String fieldName : dTable.getColumn().keySet()) {
                DdColumn col = dTable.getColumn().get(fieldName);
                if (col != null && !StringLib.isEmpty(col.getDefValue())) {
                    if(col.getType().equals("date") || col.getType().equals("datetime")){
                        // "now()" is matched case-insensitively and gives the current date. Any
                        // other default is parsed as yyyyMMdd, and an unparsable one becomes
                        // DateLib.getEmptyTime().
                        if(col.getDefValue().toLowerCase().equals("now()")){
                            myTable.setValue(rec, fieldName, DateLib.getCurDate());
                        }else{
                            Date formatDate = DateFormatLib.createDate(col.getDefValue(), "yyyyMMdd");
                            if(formatDate != null){
                                myTable.setValue(rec, fieldName, formatDate);
                            }else{
                                myTable.setValue(rec, fieldName, DateLib.getEmptyTime());
                            }
                        }
                    }else{
                        myTable.setValue(rec, fieldName, col.getDefValue());
                    }
                }
            }
        }
    }

    // The loop runs over a copy from ClassLib.copyObject while results are written into json, so
    // the map being iterated is not the one being changed. Nested objects and arrays are resolved
    // against the table named by their key, and plain "xxxCode" values against the entity's
    // tables.
    private void resetIdByCode(SqlEntity myEntity, JSONObject json) {
        Module curModule = CawGlobal.getModule(myEntity.getModuleType());
        JSONObject cloneObj = ClassLib.copyObject(json);
        long beId = 0;
        if(json.containsKey("beId")){
            beId = json.getLongValue("beId");
        }
        for (Map.Entry<String, Object> entry : cloneObj.entrySet()) {
            String entryKey = entry.getKey();
            Object entryObj = entry.getValue();
            if(entryObj instanceof Map){
                // The three-argument processIdByCode changes and returns the object it was given,
                // which then replaces the entry in json. This branch does not check that the key
                // is a module table.
                JSONObject retObj = processIdByCode(beId, entryKey, cloneObj.getJSONObject(entryKey));
                json.put(entryKey, retObj);
            }else if (entryObj instanceof List){
                // Arrays whose key is not a module table are left as they are.
                if(curModule.getTable().containsKey(entryKey)) {
                    JSONArray retArray = new JSONArray();
                    JSONArray array = cloneObj.getJSONArray(entryKey);
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject retObj = processIdByCode(beId, entryKey, array.getJSONObject(i));
                        retArray.add(retObj);
                    }
                    json.put(entryKey, retArray);
                }
            }else{
                if (entryKey.endsWith("Code")) {
                    // try the main table first, then the non-grid sub tables
                    if(!processIdByCode(beId, myEntity.getMainTableName(), json, entryKey, entryObj)){
                        for (String subTableName : myEntity.getSubDatas().keySet()) {
                            if (MdTable.cpnType_table.equals(curModule.getTable().get(subTableName).getCpnType())) {
                                continue;
                            }
                            if(processIdByCode(beId, subTableName, json, entryKey, entryObj)){
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Only keys ending in "Code" and the key "lotno" are resolved. With no data-dictionary table,
    // nothing changes.
    private JSONObject processIdByCode(long beId, String tableName, JSONObject chkObj){
        DdTable dTable = CawGlobal.getDDTable(tableName);
        JSONObject cloneObj = ClassLib.copyObject(chkObj);
        for (Map.Entry<String, Object> entry : cloneObj.entrySet()) {
            if (entry.getKey().endsWith("Code") || "lotno".equals(entry.getKey())) {
                this.processIdByCode(beId, dTable, chkObj, entry.getKey(), entry.getValue());
            }
        }
        return chkObj;
    }

    private boolean processIdByCode(long beId, String tableName, JSONObject json, String entryKey, Object entryObj){
        DdTable dTable = CawGlobal.getDDTable(tableName);
        return processIdByCode(beId, dTable, json, entryKey, entryObj);
    }

    // Fills lotNoId only when the table has that column and the JSON lacks it or holds 0. Returns
    // true whether or not a lot was found.
    private boolean processLotno(long beId, DdTable dTable, JSONObject json, Object entryObj){
        String fieldName = "lotNoId";
        if (dTable.getColumn().containsKey(fieldName)) {
            if(!json.containsKey(fieldName) || json.getLongValue(fieldName) == 0){
                long proId= 0;
                if (json.containsKey("proId")){
                    proId = json.getLongValue("proId");
                }
                // A missing proId is first resolved from proCode, writing proId into json, because
                // the lot lookup needs the product.
                if (proId == 0 && json.containsKey("proCode")){
                    this.processIdByCode(beId, dTable, json, "proCode", json.get("proCode"));
                    if (json.containsKey("proId")){
                        proId = json.getLongValue("proId");
                    }
                }
                if (proId != 0){
                    String lotnoLotCond = "";
                    if (json.containsKey("lotnoLot")){
                        lotnoLotCond = " and a.lotnoLot = :lotnoLot";
                    }
                    // The first part finds lots with this lotno for the product and beId, narrowed
                    // by lotnoLot when given. The second part adds lots with this lotno and a
                    // positive lotnoType for any product in the beId. The id from row 1 of the
                    // result is kept.
                    MacQuery query = new MacQuery("select a.id from lotcost a where a.lotno = :lotno and a.proId = " + proId + " and a.beId = " + beId + lotnoLotCond
                            + " union all select b.id from lotcost b where b.lotno = :lotno and b.lotnoType > 0 and b.beId = " + beId);
                    query.addParam("lotno", entryObj);
                    if (!lotnoLotCond.isEmpty()){
                        query.addParam("lotnoLot", json.getString("lotnoLot"));
                    }
                    SqlTable myTable = CawDs.getSqlResult(query);
                    if (myTable != null && myTable.size() > 0){
                        json.put(fieldName, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }
            }
        }
        return true;
    }

    // Returns true only when an id was written. The key must be longer than "Code": "proCode" maps
    // to "proId", while "Code" alone is ignored. A nonzero id already in json is never replaced.
    private boolean processIdByCode(long beId, DdTable dTable, JSONObject json, String entryKey, Object entryObj){
        if(dTable != null && entryKey.length() > 4) {
            if ("lotno".equals(entryKey)){
                return this.processLotno(beId, dTable, json, entryObj);
            }
            // "xxxCode" -> "xxxId"
            String fieldName = entryKey.substring(0, entryKey.length() - 4) + "Id";
            if (!json.containsKey(fieldName) || json.getLongValue(fieldName) == 0) {
                // Unit fields are resolved per product. The query keeps rows for the product whose
                // unit has this code and whose effDate to endDate range holds today, and the id
                // from its first row is stored.
                if(MacUtil.isIn(fieldName, new String[]{"unitId", "unit1Id", "unit2Id", "oriUnitId"})){
                    long proId= 0;
                    if (json.containsKey("proId")){
                        proId = json.getLongValue("proId");
                    }
                    if (proId == 0 && json.containsKey("proCode")){
                        // The recursive call puts proId into json from proCode, so the unit lookup
                        // can use it.
                        this.processIdByCode(beId, dTable, json, "proCode", json.get("proCode"));
                        if (json.containsKey("proId")){
                            proId = json.getLongValue("proId");
                        }
                    }
                    if (proId != 0){
                        MacQuery query = new MacQuery("select a.id from price a, unit b where a.unitId = b.id and b.code = :unitCode and a.hId = " + proId + " and cast(:tDate as Date) between a.effDate and a.endDate");
                        query.addParam("unitCode", entryObj);
                        query.addParam("tDate", DateLib.dateToString(DateLib.getCurDate()));
                        SqlTable myTable = CawDs.getSqlResult(query);
                        if(myTable != null && myTable.size() > 0) {
                            json.put(fieldName, ConvertLib.toLong(myTable.getValue(1, "id")));
                            return true;
                        }
                    }
                }else {
                    // Other ids need a column in the data dictionary. The column's defPattern
                    // names the search info whose access module holds the codes.
                    if (dTable.getColumn().containsKey(fieldName)) {
                        DdColumn col = dTable.getColumn().get(fieldName);
                        StSearchInfo stSearch = CawGlobal.getSearchInfo(col.getDefPattern());
                        if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                            String moduleName = stSearch.getAccessModule();
                            // A non-empty value in the column's multiLookup field of the JSON
                            // overrides the module to search.
                            if (!StringLib.isEmpty(col.getMultiLookup()) && json.containsKey(col.getMultiLookup())) {
                                String lookup = json.getString(col.getMultiLookup());
                                if (!StringLib.isEmpty(lookup)) {
                                    moduleName = lookup;
                                }
                            }
                            String code = ConvertLib.toString(entryObj);
                            List<String> codeList = ListLib.newList();
                            codeList.add(code);
                            // A single code is looked up within beId, and the id is stored only
                            // when the returned map holds that exact code.
                            Map<String, Long> codeIdsMap = EntityHandlerLib.getIdByCode(moduleName, moduleName, codeList, null, beId, moduleName, null, null, null, 0);
                            if (codeIdsMap != null && codeIdsMap.containsKey(code)) {
                                json.put(fieldName, codeIdsMap.get(code));
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

}
