/*
 * Loads entities through the CawEntityCurdAction EJB and turns failed check messages into a JSON
 * "message" object. It also adds contacts to a customer or vendor, returning a JSON reply whose
 * status code is set by CoreMerpPhoneUtil.getJSONObjert. wsAddContact loads the entity, merges the
 * contact JSON into its contact table, saves it, and on failure passes the save's messages to
 * handlerErrorMsg.
 */
package com.zaldator.erp.core.ejb.util.erpphone;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

public class CoreMerpTemplateUtil {

    /**
     * Looks up the EJB through JNDI on every call; a failed lookup is logged and null returned.
     */
    public static CawEntityCurdAction getCurdEJB() {
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB("CawEntityCurdAction", CawEntityCurdAction.class);
        } catch (final Exception e) {
            CawLog.error(e);
        }
        return curdEJB;
    }

    /**
     * Loads the module's entity by id. Any exception from the load is swallowed. In that case, or
     * when the EJB is missing, getJSONObjert is called on retObj with code 10 and null is
     * returned; wsAddContact checks retObj to detect this.
     */
    public static SqlEntity getEntity(final String moduleName, final long entityId, JSONObject retObj) {
        try {
            final CawEntityCurdAction curdEJB = getCurdEJB();
            if (curdEJB != null) {
                final SeReadParam readParam = new SeReadParam(moduleName);
                readParam.setEntityId(entityId);
                return curdEJB.loadEntity(readParam).getEntity();
            }
        } catch (final Exception e) {

        }
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 10);
        return null;
    }

    /**
     * Reports only the first check message that did not pass, then stops. A list with no failures
     * leaves retObj untouched.
     */
    public static void handlerErrorMsg(final JSONObject retObj, final List<CheckMsg> msgs, final SqlEntity entity) {
        for (final CheckMsg msg : msgs) {
            if (!msg.isPass()) {
                handlerErrorMsg(retObj, msg, entity);
                break;
            }
        }
    }

    public static void handlerErrorMsg(final JSONObject retObj, final CheckMsg msg, final SqlEntity entity) {

        // Locator fields start as empty strings, so the message keeps the same keys when no
        // locator exists or its lookup fails.
        final JSONObject message = new JSONObject();
        message.put("locatorKey", "");
        message.put("lockatorMess", "");
        message.put("errorDesc", msg.getInfo_desc());
        final List<MsgLocator> locators = msg.getLocators();
        if (locators != null && locators.size() > 0) {
            try {
                // Only the first locator is used: its table and column are resolved in the data
                // dictionary to show the column's message text. Any failure here is swallowed, and
                // the empty defaults stay.
                final MsgLocator locator = locators.get(0);
                final DdTable mdTable = CawGlobal.getDDTable(locator.getTableName());
                final DdColumn mdColumn = mdTable.getColumn().get(locator.getColName());
                message.put("lockatorMess", CawGlobal.getMess(mdColumn.getMess()));
                message.put("locatorKey", locator.getLocatorKey());
            } catch (final Exception e) {
            }
        }

        try {
            // Diagnostics only: logs the message and, when there is an entity, prints its main
            // table and the footer table named by the module's mainFooter parameter. Errors here
            // are ignored, so the message is still attached below.
            CawLog.error(MacJSONUtil.objectToJson(msg));
            String footer;
            if (entity != null) {
                footer = CawGlobal.getModule(entity.getModuleType()).getParam().get("mainFooter");
                SqlTableLib.printSqlTable(entity.getMainData(), entity.getMainData().getFieldsName());
                SqlTableLib.printSqlTable(entity.getData(footer), entity.getData(footer).getFieldsName());
            }
        } catch (final Exception e) {

        }

        retObj.put("message", message);
    }



    public static JSONObject wsAddContact(final long beId, final boolean isCus, final long entityId, final String jsonContact, final CawEntityCurdAction curdEJB) {
        // Customers save contacts into cust and vendors into vent. The tran type also selects the
        // language through setLang.
        String tranType = "cus";
        String contcatTableName = "cust";
        if (!isCus) {
            tranType = "ven";
            contcatTableName = "vent";
        }

        CoreMerpPhoneUtil.setLang(tranType);

        JSONObject retObj = new JSONObject();
        //1.load entity
        final SqlEntity entity = CoreMerpSearchUtil.getEntity(tranType, entityId, retObj);
        // A non-empty retObj means getEntity wrote an error code, so that reply is returned
        // without saving.
        if (!retObj.isEmpty()) {
            return retObj;
        }

        //2.处理参数
        final SqlTable contcat = entity.getData(contcatTableName);
        // The contact JSON is merged into the contact table, then i18n fields are reset across all
        // its rows.
        CoreMerpPhoneUtil.resetData(contcat, jsonContact, "jsonContact", "");
        CoreMerpPhoneUtil.resetI18nField(contcat, contcatTableName, contcat.size());

        //3.save entity
        final SeSaveParam param = new SeSaveParam(entity.getModuleType());
        param.setMenuCode(entity.getModuleType());
        param.setInsertMir(true);
        param.setSqlEntity(entity);
        final CheckResult result = curdEJB.updateEntity(param);
        if (result != null) {
            // Success replies with code 0 and a data object holding the saved entity id and the
            // main row's code. A failed check replies with code 2 plus the first error message,
            // and a null result gives code 2 alone.
            if (result.isPass()) {
                CoreMerpPhoneUtil.getJSONObjert(retObj, 0);
                final JSONObject query = new JSONObject();
                query.put("orderId", result.getEntityId());
                query.put("orderCode", entity.getMainData().getValueStr(1, "code"));
                retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 0);
                retObj.put("data", query);
            } else {
                retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
                handlerErrorMsg(retObj, result.getMsgs(), entity);
            }
        } else { //error
            retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
        }
        return retObj;
    }


}
