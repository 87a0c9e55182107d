/*
 * Runs as save and delete checks for attribute values, which the framework calls around entity
 * actions according to each method's annotation. Before a save, validateValue admits only
 * attribute types whose column type is "lookup", and assignFooterValue copies the header type id
 * into the footer rows. Also before a save, checkModuleAccess builds or reads the
 * "updateAccessTable" entry of the JSON param and rejects the save when a listed module record
 * would be left with no reachable access, using isModuleAccessCanBeSave for each row. After the
 * save, updateModuleAccess reads that same JSON entry and saves each selected record again. Before
 * a delete, validFKError uses the two chkUsed overloads to find any record in a module that
 * requires the value's type and still points at the value.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttTemplateUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Has no fields: each check takes its state from the param it gets and from services and caches
 * that it looks up on every call.
 */
public class AttValueChecker {

    /**
     *
     * @param param SeSaveParam
     * @return CheckMsg
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg validateValue(SeSaveParam param){
        // validate small form attType must be lookup attType
        // other types does not support attValue
        CheckMsg msg = null;
        // Returns null, meaning no message, when there is no entity or when row 1 of the main data
        // has no positive attTypeId, so value-only saves are not blocked here.
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return msg;
        }
        SqlTable mainData = entity.getMainData();
        if(mainData == null
                || mainData.getLong(1, "attTypeId") <= 0)
            return msg;
        // The value was already read as positive by the guard above, so the following test always
        // passes and the lookup below always runs.
        long attTypeId = mainData.getLong(1,"attTypeId");
        if(attTypeId > 0){
            // Without the search service the check logs the problem and returns null instead of
            // failing the save.
            MacSearchLocal search = MacEJBLib.getMacSearchEJB();
            if (search == null) {
                CawLog.error("mac search ejb cannot be found.");
                return null;
            }
            List<String> extraFieldList = new ArrayList<>();
            extraFieldList.add("colType");
            List<FormatCond> appendConds = new ArrayList<>();
            // The id condition is passed as text, so attTypeId 42 becomes the condition id = "42".
            appendConds.add(MacUtil.simpleCond("id", "=", (attTypeId + "")));
            // Business entity 0 is passed, and "colType" is added as an extra field so the type's
            // column type comes back in row 1.
            SqlTable attTypeInfo = search.searchData(0L, "attType", extraFieldList, appendConds);
            // A type id that matches no row fails the save with the same text as message and info
            // description, and the locator points the client at attvalue.attTypeId.
            if(attTypeInfo == null || attTypeInfo.size() <= 0){
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeNotFound"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeNotFound"));
                msg.getLocators().add(new MsgLocator("attvalue", "attTypeId"));
                return msg;
            }
            String colType = attTypeInfo.getString(1,"colType");
            // The literal is the receiver of equals, so a missing colType is also rejected,
            // because null never equals "lookup".
            if(!"lookup".equals(colType)){
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeNotSupAttValue"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeNotSupAttValue"));
                msg.getLocators().add(new MsgLocator("attvalue", "attTypeId"));
                return msg;
            }
        }
        return msg;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public List<CheckMsg> updateModuleAccess(SeSaveParam param) {
        // Starts with an empty list, so a save with nothing to update returns an empty list rather
        // than null.
        List<CheckMsg> msgs = ListLib.newList();
        boolean needUpdateAccessAfterSave = false;
        // The flag is false unless the caller's JSON carries it, so by default the after-save step
        // does nothing.
        if (param.getJsonParam().containsKey("needUpdateAccessAfterSave")) {
            needUpdateAccessAfterSave = param.getJsonParam().getBooleanValue("needUpdateAccessAfterSave");
        }
        if (needUpdateAccessAfterSave) {
            SqlEntity entity = param.getSqlEntity();
            if (entity != null) {
                SqlTable mainData = entity.getMainData();
                // Row 1's id is the saved attribute value's id, and an id of 0 skips the whole
                // update.
                long curAttValueId = mainData.getLong(1, "id");
                if (curAttValueId != 0L) {
                    // Starts empty so that a missing key or a parse failure leaves a table of size
                    // 0, which skips the loop below.
                    SqlTable updateAccessTable = new SqlTable();
                    if (param.getJsonParam().containsKey("updateAccessTable")) {
                        try {
                            // The entry may be a SqlTable object stored by checkModuleAccess, so
                            // it is turned to JSON text with toString and parsed back into a
                            // SqlTable.
                            updateAccessTable = JSON.parseObject(param.getJsonParam().get("updateAccessTable")
                                    .toString(), SqlTable.class);
                        } catch (Exception e) {
                            CawLog.error(e.getMessage());
                        }
                    }
                    if (updateAccessTable != null && updateAccessTable.size() > 0) {
                        CawEntityCurdAction curdEJB = null;
                        try {
                            // When the CRUD service cannot be looked up, the stack trace is
                            // printed and the method returns null, not the list.
                            curdEJB = JNDILocator.getInstance()
                                    .lookupEJB(CawEntityCurdAction.class);
                        } catch (NamingException e) {
                            e.printStackTrace();
                        }
                        if(curdEJB == null)
                            return null;
                        // Rows are 1-based, and only rows whose "selected" flag is set are
                        // processed.
                        for(int i = 1; i <= updateAccessTable.size(); i++){
                            if(updateAccessTable.getBoolean(i, "selected")){
                                String moduleName = updateAccessTable.getString(i, "module");
                                long curId = updateAccessTable.getLong(i, "id");
                                SeReadParam tempReadParam = new SeReadParam(moduleName);
                                tempReadParam.setEntityId(curId);
                                // Loads the module record and writes the loaded entity back
                                // through updateEntity, so that module's own save path runs again
                                // for that record.
                                EntityResult entityResult = curdEJB.loadEntity(tempReadParam);
                                SeSaveParam tempSaveParam = new SeSaveParam(moduleName);
                                tempSaveParam.setMenuCode(moduleName);
                                tempSaveParam.setSqlEntity(entityResult.getEntity());
                                // An id of 0 leaves the save param without an entity id.
                                if(curId != 0l)
                                    tempSaveParam.setEntityId(curId);
                                CheckResult result = curdEJB.updateEntity(tempSaveParam);
                                // From each failed result only the messages that did not pass are
                                // collected, and later rows are still processed after a failure.
                                if(!result.isPass()){
                                    for(CheckMsg tempMsg : result.getMsgs()){
                                        if(tempMsg.isPass())
                                            continue;
                                        msgs.add(tempMsg);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkModuleAccess(SeSaveParam param){
        // Null is returned unless a module record fails the access test, in which case the first
        // failure's message is returned.
        CheckMsg msg = null;
        boolean needUpdateAccessAfterSave = false;
        // Uses the same JSON flag as updateModuleAccess, so both checks turn on and off together.
        if(param.getJsonParam().containsKey("needUpdateAccessAfterSave"))
            needUpdateAccessAfterSave = param.getJsonParam().getBooleanValue("needUpdateAccessAfterSave");
        if(needUpdateAccessAfterSave){
            SqlEntity entity = param.getSqlEntity();
            if (entity != null) {
                SqlTable mainData = entity.getMainData();
                long curAttValueId = mainData.getLong(1, "id");
                // An id of 0 skips the check, so a value without a stored id is never tested here.
                if(curAttValueId != 0l){
                    SqlTable updateAccessTable = new SqlTable();
                    // The search service is needed both to build the table and to count users and
                    // roles, so it is looked up before either branch.
                    MacSearchLocal search = MacEJBLib.getMacSearchEJB();
                    if (search == null) {
                        CawLog.error("mac search ejb cannot be found.");
                        return null;
                    }
                    // A table given by the caller is used as it is, and otherwise the table is
                    // built from the modules that require this attribute type.
                    if(param.getJsonParam().containsKey("updateAccessTable")){
                        try{
                            updateAccessTable = JSON.parseObject(param.getJsonParam().get("updateAccessTable")
                                    .toString(), SqlTable.class);
                        }catch(Exception e){
                            CawLog.error(e.getMessage());
                        }
                    }else{
                        // The access control service is looked up by name, and a failed lookup is
                        // logged and ends the check with null.
                        AccessControlLocal acEJB = null;
                        try {
                            acEJB = JNDILocator.getInstance()
                                    .lookupEJB("AccessControlEJB", AccessControlLocal.class);
                        }catch(Exception e){
                            CawLog.logException(e);
                        }
                        if(acEJB == null){
                            CawLog.error("AccessControlEJB cannot be found.");
                            return null;
                        }
                        // search all modules that has permission to allow udf attribute
                        long attTypeId = mainData.getLong(1, "attTypeId");
                        // Searches the type's footer rows that are marked required and adds
                        // appModule as an extra field, which gives one row per module that
                        // requires this type.
                        List<FormatCond> appendConds = new ArrayList<>();
                        appendConds.add(MacUtil.simpleCond("id", "=", (attTypeId + "")));
                        appendConds.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
                        List<String> extraFields = new ArrayList<>();
                        extraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
                        SqlTable attTypeModules  = search.searchData(0L, "coreSearchAttType", extraFields, appendConds);
                        if(attTypeModules == null || attTypeModules.size() <= 0){
                            //do nth
                        }else{
                            // These three columns are the ones that updateModuleAccess and the
                            // loop below read: a selected flag, the module name and the record id.
                            updateAccessTable.addField(new SqlTableField("selected", Boolean.class));
                            updateAccessTable.addField(new SqlTableField("module", String.class));
                            updateAccessTable.addField(new SqlTableField("id", Long.class));
                            // The code is read from row 1 only, since every row shares the one
                            // type id filtered on above, and the code is turned into the record
                            // field that holds the chosen value.
                            String attTypeCode = attTypeModules.getString(1, "code");
                            String attTypeFieldName = MacUtil.getUDFAttFieldName(attTypeCode);
                            for(int i = 1; i <= attTypeModules.size(); i++){
                                String curModuleName = attTypeModules.getString(i, "coreSearchAttType.id.attTypeFooter.appModule");
                                // Modules that do not allow user-defined attributes are skipped.
                                if(!MacUtil.isAllowUDFAttribute(curModuleName))
                                    continue;
                                AccessControl ac = acEJB.getAccessControl(curModuleName);
                                // Here a module is considered when either its use or its show
                                // access flag is on, while isModuleAccessCanBeSave later requires
                                // both.
                                if (ac.isUseAccess() || ac.isShowAccess()) {
                                    List<FormatCond> moduleAppendConds = new ArrayList<>();
                                    // Finds the records that hold this value in the attribute
                                    // field and have both useAccess and udfATupdateAccess set,
                                    // passing null for the extra field list.
                                    moduleAppendConds.add(MacUtil.simpleCond(attTypeFieldName, "=", (curAttValueId + "")));
                                    moduleAppendConds.add(MacUtil.simpleCond("useAccess", "=", "1"));
                                    moduleAppendConds.add(MacUtil.simpleCond("udfATupdateAccess", "=", "1"));
                                    SqlTable curModuleTable = search.searchData(0L, curModuleName, (List)null,
                                            moduleAppendConds);
                                    if(curModuleTable != null && curModuleTable.size() > 0){
                                        for(int rec = 1; rec <= curModuleTable.size(); rec++){
                                            // Each matching record adds a selected row, and
                                            // because rows are 1-based, size() is the index of the
                                            // row just added. For example, two matches in one
                                            // module add two rows with that module name and their
                                            // ids.
                                            updateAccessTable.addRow();
                                            updateAccessTable.setValue(updateAccessTable.size(), "selected", true);
                                            updateAccessTable.setValue(updateAccessTable.size(), "module", curModuleName);
                                            updateAccessTable.setValue(updateAccessTable.size(), "id", curModuleTable.getValue(rec, "id"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Stores the table only when the caller did not supply one, so the after-save
                    // updateModuleAccess sees the same list of records.
                    if(!param.getJsonParam().containsKey("updateAccessTable"))
                        param.getJsonParam().put("updateAccessTable", updateAccessTable);
                    if(updateAccessTable != null && updateAccessTable.size() > 0){
                        CawEntityCurdAction curdEJB = null;
                        try {
                            curdEJB = JNDILocator.getInstance()
                                    .lookupEJB(CawEntityCurdAction.class);
                        } catch (NamingException e) {
                            e.printStackTrace();
                        }
                        if(curdEJB == null)
                            return null;
                        // Counts every user and role once, before the loop, so that each record
                        // check can tell whether a black list covers everyone.
                        int dbUserCount = search.searchData(0L, "user").size();
                        int dbRoleCount = search.searchData(0L, "role").size();
                        for(int i = 1; i <= updateAccessTable.size(); i++){
                            if(updateAccessTable.getBoolean(i, "selected")){
                                String moduleName = updateAccessTable.getString(i, "module");
                                // The pending white and black lists and the useAccess flag come
                                // from the entity being saved, not from the database, so the test
                                // sees the state that this save will produce.
                                long curId = updateAccessTable.getLong(i, "id");
                                // newUseAccess is the useAccess flag of the attribute value being saved.
                                if(!isModuleAccessCanBeSave(moduleName, curId, curAttValueId, mainData.getBoolean(1, "useAccess"),
                                        entity.getData("attvalue_white"), entity.getData("attvalue_black"), dbUserCount, dbRoleCount)){
                                    // The first failing record ends the check with FAILED_SAVE,
                                    // and both texts get the module's display name and the
                                    // record's lookup code, which is an empty string when no
                                    // lookup dto exists.
                                    Module module = CawGlobal.getModule(moduleName);
                                    String moduleMess = CawGlobal.getMess(module.getMess());
                                    String code = "";
                                    StLookupDto dto = StLookupLib.getDto(moduleName, curId);
                                    if(dto != null){
                                        code = dto.getCode();
                                    }
                                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.accTabCauseNoAuth")
                                            .replace("%module%", moduleMess).replace("%code%", code));
                                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.accTabCauseNoAuth")
                                            .replace("%module%", moduleMess).replace("%code%", code));
                                    return msg;
                                }
                            }
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Tells whether one module record keeps some granted access once the attribute value
     * attValueId takes the given lists and flag. Any missing module, service, cache entry or
     * setting makes it return true. White lists of the values chosen in the record's attribute set
     * are intersected and black lists are joined. The result is false when the module's enabled
     * list kinds add up to no entries, or when a black list holds at least userCount users or
     * roleCount roles.
     */
    public boolean isModuleAccessCanBeSave(String moduleName, long id, long attValueId,
                                           boolean newUseAccess, SqlTable newWhiteList,
                                           SqlTable newBlackList, int userCount, int roleCount) {
        Module module = CawGlobal.getModule(moduleName);
        // Only modules whose param map has the "allowAttSet" key are tested.
        if (module == null || !module.getParam().containsKey("allowAttSet"))
            return true;

        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        if (search == null) {
            CawLog.error("mac search ejb cannot be found.");
            return true;
        }

        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (curdEJB == null)
            return true;
        SeReadParam tempReadParam = new SeReadParam(moduleName);
        tempReadParam.setEntityId(id);
        // Loads the record so that its attribute set, business entity and access flags can be read
        // from row 1 of its main data.
        EntityResult entityResult = curdEJB.loadEntity(tempReadParam);
        SqlEntity entity = entityResult.getEntity();

        long attSetId = entity.getMainData().getLong(1, "udfATattSetId");
        long beId = entity.getMainData().getLong(1, "beId");
        boolean autoUpdate = entity.getMainData().getBoolean(1, "udfATupdateAccess");
        boolean useAccess = entity.getMainData().getBoolean(1, "useAccess");
        // Only records with automatic access update on, access on and a non-zero attribute set go
        // further, and all others pass.
        if (!autoUpdate || !useAccess || attSetId == 0) {
            //do nth
        } else {
            // The module's cached access control must have both use and show set. Its four list
            // flags then decide which combined lists count in the final test.
            AccessControl ac = (AccessControl) CawCache.getObject(AccessControl.CACHE_KEY, moduleName);
            boolean moduleUseAccess = false;
            boolean moduleUseWhiteUserList = false;
            boolean moduleUseWhiteRoleList = false;
            boolean moduleUseBlackUserList = false;
            boolean moduleUseBlackRoleList = false;
            if (ac == null) {
                return true;
            } else {
                moduleUseAccess = ac.isUseAccess() && ac.isShowAccess();
                if (!moduleUseAccess) {
                    return true;
                } else {
                    moduleUseWhiteUserList = ac.isUseWhiteListUser();
                    moduleUseWhiteRoleList = ac.isUseWhiteListRole();
                    moduleUseBlackUserList = ac.isUseBlackListUser();
                    moduleUseBlackRoleList = ac.isUseBlackListRole();
                }
            }
            // The cached settings for "attValue" decide which list kinds are read from each
            // attribute value's white and black tables.
            AccessControl attValueAc = (AccessControl) CawCache.getObject(AccessControl.CACHE_KEY, "attValue");
            boolean attValueUseAccess = false;
            boolean attValueUseWhiteUserList = false;
            boolean attValueUseWhiteRoleList = false;
            boolean attValueUseBlackUserList = false;
            boolean attValueUseBlackRoleList = false;
            if (attValueAc == null) {
                return true;
            } else {
                attValueUseAccess = attValueAc.isUseAccess() && attValueAc.isShowAccess();
                if (!attValueUseAccess) {
                    return true;
                } else {
                    attValueUseWhiteUserList = attValueAc.isUseWhiteListUser();
                    attValueUseWhiteRoleList = attValueAc.isUseWhiteListRole();
                    attValueUseBlackUserList = attValueAc.isUseBlackListUser();
                    attValueUseBlackRoleList = attValueAc.isUseBlackListRole();
                }
            }

            // This loader reads the other attribute values chosen in the record, and if it is
            // missing the record passes.
            SqlEntityEAOLocal entitySearch = MacCheckerUtil.getSqlEntityEAO();
            if (entitySearch == null) {
                return true;
            }

            // Lists the attribute set's footer types together with each type's code, with one row
            // per type, searched under the record's business entity.
            List<FormatCond> appCond = new ArrayList<>();
            appCond.add(MacUtil.simpleCond("id", "=", (attSetId + "")));
            List<String> extraFields = new ArrayList<>();
            extraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId");
            extraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");
            SqlTable attTypes = search.searchData(beId, "coreSearchAttSet", extraFields, appCond);
            if (attTypes != null && attTypes.size() > 0) {
                //try to get all white/black list and to check
                List<Long> allWhiteUser = new ArrayList<>();
                List<Long> allWhiteRole = new ArrayList<>();
                List<Long> allBlackUser = new ArrayList<>();
                List<Long> allBlackRole = new ArrayList<>();
                // These flags record that an intersection has already happened, so a white list
                // that has been narrowed to empty is not filled again by a later value.
                boolean whiteUserInit = false;
                boolean whiteRoleInit = false;
                for (int i = 1; i <= attTypes.size(); i++) {
                    //try to search all AttValue has the permission, get its white/black access
                    String curAttTypeCode = attTypes.getString(i, "coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");
                    String fieldName = MacUtil.getUDFAttFieldName(curAttTypeCode);
                    // Reads the value chosen for this type in the record's own field, and a type
                    // with no value chosen (id 0) adds nothing.
                    long curAttValueId = entity.getMainData().getLong(1, fieldName);
                    if (curAttValueId == 0l) {
                        //do nth
                    } else {
                        Set<Long> curWhiteUser = new HashSet<>();
                        Set<Long> curWhiteRole = new HashSet<>();
                        SqlTable attvalue_white = new SqlTable();
                        SqlTable attvalue_black = new SqlTable();
                        boolean curUseAccess = false;
                        // The value being saved uses the lists passed in, because its stored lists
                        // are not yet updated, while any other value is loaded from storage. A
                        // failed load keeps empty tables and useAccess false.
                        if (curAttValueId == attValueId) {
                            attvalue_white = newWhiteList;
                            attvalue_black = newBlackList;
                            curUseAccess = newUseAccess;
                        } else {
                            SeReadParam readParam = new SeReadParam("attValue");
                            readParam.setEntityId(curAttValueId);
                            SqlEntity attValueEntity = entitySearch.loadEntity(readParam);
                            if (attValueEntity != null) {
                                attvalue_white = attValueEntity.getData("attvalue_white");
                                attvalue_black = attValueEntity.getData("attvalue_black");
                                curUseAccess = attValueEntity.getMainData().getBoolean(1, "useAccess");
                            }
                        }
                        // A value with its access switched off adds nothing: it neither narrows
                        // the white lists nor adds to the black lists.
                        if (curUseAccess) {
                            long tempUserId;
                            long tempRoleId;
                            if (attvalue_white == null || attvalue_white.size() <= 0) {
                                //do nth
                            } else {
                                // Each white row gives a user id and a role id only when the
                                // matching attValue list kind is on, and zero ids are ignored.
                                for (int whiteCounter = 1; whiteCounter <= attvalue_white.size(); whiteCounter++) {
                                    if (!attValueUseWhiteUserList) {
                                        //do nth
                                    } else {
                                        tempUserId = attvalue_white.getLong(whiteCounter, "userId");
                                        if (tempUserId != 0l) {
                                            curWhiteUser.add(tempUserId);
                                        }
                                    }
                                    if (!attValueUseWhiteRoleList) {
                                        //do nth
                                    } else {
                                        tempRoleId = attvalue_white.getLong(whiteCounter, "roleId");
                                        if (tempRoleId != 0l) {
                                            curWhiteRole.add(tempRoleId);
                                        }
                                    }
                                }
                            }
                            //try to search all black list and to save
                            if (attvalue_black == null || attvalue_black.size() <= 0) {
                                //do nth
                            } else {
                                long blackUserId;
                                long blackRoleId;
                                // Black ids from every value are joined into one list, and the
                                // contains test keeps each id only once.
                                for (int blackCounter = 1; blackCounter <= attvalue_black.size(); blackCounter++) {
                                    blackUserId = attvalue_black.getLong(blackCounter, "userId");
                                    blackRoleId = attvalue_black.getLong(blackCounter, "roleId");
                                    if (!attValueUseBlackUserList || blackUserId == 0l) {
                                        //do nth
                                    } else {
                                        if (!allBlackUser.contains(blackUserId)) {
                                            allBlackUser.add(blackUserId);
                                        }
                                    }
                                    if (!attValueUseBlackRoleList || blackRoleId == 0l) {
                                        //do nth
                                    } else {
                                        if (!allBlackRole.contains(blackRoleId)) {
                                            allBlackRole.add(blackRoleId);
                                        }
                                    }
                                }
                            }
                            //do and operation as whiteSet
                            if (allWhiteUser.size() > 0) {
                                // The first value that has whites fills the list, and each later
                                // value intersects it. For example, {1,2} and then {2,3} leaves
                                // {2}. A value with no whites that comes before any filling leaves
                                // the list empty, so the next value fills it.
                                allWhiteUser.retainAll(curWhiteUser);
                                whiteUserInit = true;
                            } else if (!whiteUserInit) {
                                allWhiteUser.addAll(curWhiteUser);
                            }
                            if (allWhiteRole.size() > 0) {
                                // Role ids are combined the same way as user ids, using their own
                                // init flag.
                                allWhiteRole.retainAll(curWhiteRole);
                                whiteRoleInit = true;
                            } else if (!whiteRoleInit) {
                                allWhiteRole.addAll(curWhiteRole);
                            }
                        }
                    }
                }
                // Sums only the list kinds the module enables, and a sum of 0 returns false. With
                // userCount 5, five distinct black-listed users and the module's black-user list
                // on, the first test below also returns false.
                if (((moduleUseWhiteUserList ? allWhiteUser.size() : 0) + (moduleUseWhiteRoleList ? allWhiteRole.size() : 0)
                        + (moduleUseBlackUserList ? allBlackUser.size() : 0) + (moduleUseBlackRoleList ? allBlackRole.size() : 0)) > 0) {
                    if (userCount > 0 && (moduleUseBlackUserList && allBlackUser.size() >= userCount))
                        return false;
                    if (roleCount > 0 && (moduleUseBlackRoleList && allBlackRole.size() >= roleCount))
                        return false;
                } else {
                    return false;
                }
            }
        }
        // if cannot get any info
        return true;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg assignFooterValue(SeSaveParam param){
        // copy the header attTypeId into every footer row
        CheckMsg msg = null;
        // Returns null on every path, so this check never blocks a save, and it only changes the
        // entity in place.
        SqlEntity entity = param.getSqlEntity();
        if (entity != null) {
            SqlTable mainData = entity.getMainData();
            if (mainData != null) {
                long attTypeId = mainData.getLong(1, "attTypeId");
                SqlTable attvaluet = entity.getData("attvaluet");
                // A missing or empty "attvaluet" table is left untouched, and each row is
                // overwritten even when it already held a type id.
                if (attvaluet != null && attvaluet.size() > 0) {
                    for (int i = 1; i <= attvaluet.size(); i++) {
                        attvaluet.setValue(i, "attTypeId", attTypeId);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * validation for foreign key error when delete.
     *
     * @param param SeDeleteParam
     * @return CheckMsg
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 100, actionBreaker = true)
    public CheckMsg validFKError(SeDeleteParam param) {
        CheckMsg msg = null;
        // Ids of 0 or below skip the check and return null.
        long id = param.getEntityId();

        if (id > 0) {
            StringBuilder sb = new StringBuilder();
            // Joins the value to its type and to the type's footer rows marked required, which
            // gives one row per module that requires the type, together with the value's own code
            // and type id.
            sb.append(" select a.`code`, b.appModule, c.`code` atCode, c.attTypeId ");
            sb.append("  from atttype a, atttypet b , attvalue c");
            sb.append(" where a.id = b.hid and b.required = 1 ");
            sb.append(" and a.id = c.attTypeId and c.id = " + id);
            SqlTable chkTable = CawDs.getResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                // The code that is shown comes from row 1 and gets the type's description, or the
                // type's code when the description is empty. For example, value "V1" with
                // description "Size" shows as "V1(Size)".
                String showCode = chkTable.getValueStr(1, "atCode");
                long attTypeId = chkTable.getLong(1, "attTypeId");
                StLookupDto dto = StLookupLib.getDto("attType", attTypeId);
                if (dto != null) {
                    String showDesc = dto.getDesc();
                    if (StringLib.isEmpty(showDesc)) {
                        showDesc = dto.getCode();
                    }
                    showCode = showCode + "(" + showDesc + ")";
                }
                // Walks the result rows by index, and modules that cannot be resolved are skipped.
                for (int rec: chkTable) {
                    String fieldName = MacUtil.getUDFAttFieldName(chkTable.getValueStr(rec, "code"));
                    String appModule = chkTable.getValueStr(rec, "appModule");
                    Module module = CawGlobal.getModule(appModule);
                    if (module == null) {
                        continue;
                    }

                    // The first module whose main table still holds the value ends the check with
                    // that delete message.
                    msg = chkUsed(showCode, module, fieldName, id);
                    if (msg != null) {
                        return msg;
                    }

                    // Also checks each related module that UdfAttTemplateUtil lists for the
                    // module, where the field name carries a letter suffix.
                    List<String> udfList = UdfAttTemplateUtil.getUdfList(appModule);
                    for(String udfModule : udfList) {
                        module = CawGlobal.getModule(udfModule);
                        if (module == null) {
                            continue;
                        }

                        // dupCount 3 yields the fields fieldName+"C", fieldName+"B" and
                        // fieldName+"A", in that order. A count of 0 leaves the list empty, and
                        // the list overload then returns null.
                        int dupCount = ConvertLib.toInteger(module.getParam().get("dupCount"));
                        List<String> fields = ListLib.newList();
                        while (dupCount > 0) {
                            String suffix = "A";
                            if(dupCount == 2) {
                                suffix = "B";
                            }else if (dupCount == 3) {
                                suffix = "C";
                            }
                            fields.add(fieldName + suffix);
                            dupCount --;
                        }
                        msg = chkUsed(showCode, module, fields, id);
                        if (msg != null) {
                            // Stops at the first related module that uses the value, and the test
                            // just after returns that message.
                            break;
                        }
                    }
                    if (msg != null) {
                        return msg;
                    }
                }
            }
        }
        return msg;
    }

    private CheckMsg chkUsed(String showCode, Module module, String fieldName, long id) {
        CheckMsg msg = null;
        // Returns null when the module's main table has no data-dictionary entry or no such
        // column, so no query is built for a field the table lacks.
        DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
        if (ddTable == null || !ddTable.getColumn().containsKey(fieldName)) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        // Fetches at most one referring row, because one is enough to refuse the delete, and its
        // code is put into the message.
        sb.append(" select id, `code`");
        sb.append(" from " + module.getMainTable());
        sb.append(" where " + fieldName + " = " + id);
        sb.append(" limit 1");
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            String usedStr = CawGlobal.getMess(module.getMess()) + "(" + chkTable.getValueStr(1, "code") + ")";
            // The main message text is empty, and the detail goes into the info description with
            // the value and the using record filled in.
            msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.sourceTypeUsed")
                    .replace("%sourceType%", showCode).replace("%moduleName%", usedStr));
        }
        return msg;
    }

    private CheckMsg chkUsed(String showCode, Module module, List<String> fields, long id) {
        CheckMsg msg = null;
        String fildsCond = "";
        // Joins with "or" an equality test for each listed field that the table really has. For
        // fields X and Y and id 7 this gives "X = 7 or Y = 7", and with no such field the method
        // returns null.
        DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
        if (ddTable != null) {
            for (String field : fields) {
                if (ddTable.getColumn().containsKey(field)) {
                    if (!StringLib.isEmpty(fildsCond)) {
                        fildsCond = fildsCond + " or ";
                    }
                    fildsCond = fildsCond + field + " = " + id;
                }
            }
            if (StringLib.isEmpty(fildsCond)) {
                return msg;
            }
            // Runs the same single-row query and builds the same message as the single-field
            // overload, only with the combined condition.
            StringBuilder sb = new StringBuilder();
            sb.append(" select id, `code`");
            sb.append(" from " + module.getMainTable());
            sb.append(" where " + fildsCond);
            sb.append(" limit 1");
            SqlTable chkTable = CawDs.getResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                String usedStr = CawGlobal.getMess(module.getMess()) + "(" + chkTable.getValueStr(1, "code") + ")";
                msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.sourceTypeUsed")
                        .replace("%sourceType%", showCode).replace("%moduleName%", usedStr));
            }
        }
        return msg;
    }
}
