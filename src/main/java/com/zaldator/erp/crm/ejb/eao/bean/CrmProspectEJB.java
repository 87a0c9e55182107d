/*
 * Converts CRM records between prospect and customer entities for web-service callers, working on
 * SqlEntity objects parsed from JSON. The two copy methods share one path: look up the CRUD EJB
 * and create a blank target entity. They then copy the header fields, multilingual text, contact
 * and shipping rows, and optionally the access flags and white and black lists. Before-save
 * checkers run next, the target is saved through the SQL entity EAO, and on success the source
 * gets a link row pointing at the new record and is saved as well. wsUpdateCus instead loads each
 * selected linked customer and overwrites only the chosen field groups from the prospect. Results
 * come back as CheckMsg values, where null means either success or a failed service lookup.
 */
package com.zaldator.erp.crm.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.crm.share.interfaces.local.CrmProspectLocal;
import com.zaldator.erp.crm.share.interfaces.restful.CrmProspectRestful;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;

/**
 * Stateless local bean published under both the local and the RESTful interface; apart from
 * sqlEntityEAO it keeps no state between calls.
 */
@Stateless(name = "ce01_crm/CrmProspectEJB")
@Local(value = {CrmProspectLocal.class, CrmProspectRestful.class})
public class CrmProspectEJB implements CrmProspectLocal, CrmProspectRestful {

    // Assigned by a JNDI lookup at the start of every wsUpdateCus call and read only there, to
    // load customers; the copy methods take their EAO from MacCheckerUtil instead.
    protected SqlEntityEAOLocal sqlEntityEAO = null;


    // Builds and saves a new customer from a prospect, then records the customer in the prospect's
    // link table and saves the prospect. paramJson must hold isGenCode and attSetValue, because
    // toString on a missing key throws. The method returns null after a successful copy and also
    // when the CRUD EJB or the EAO can't be found. Otherwise it returns the first checker message
    // or a generic save-failure message.
    public CheckMsg wsCopyToCus(String prospectJson, String paramJson) {
        JSONObject param = (JSONObject)JSONObject.parse(paramJson);
        SqlEntity prospect = JSON.parseObject(prospectJson, SqlEntity.class);
        // Boolean.parseBoolean ignores case and gives false for any text other than "true".
        boolean isGenCode = Boolean.parseBoolean(param.get("isGenCode").toString());
        String genCode = "";
        CawEntityCurdAction curdEJB = null;
        JSONArray attTypeFieldsList = new JSONArray();
        // attTypeFieldsList is optional; without it the array stays empty and the attribute loop
        // below copies nothing.
        if (param.get("attTypeFieldsList") != null) {
            attTypeFieldsList = JSON.parseArray(param.get("attTypeFieldsList").toString());
        }
        // Long.parseLong throws NumberFormatException when attSetValue is not a whole number.
        long udfATattSetId = Long.parseLong(param.get("attSetValue").toString());
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        // A failed lookup is only printed, so the caller gets null, the same result as a
        // successful copy.
        if (curdEJB == null) {
            return null;
        }
        EntityResult cusEntityResult = null;
        SeCreateParam cusCreateParam = new SeCreateParam("cus");
        cusCreateParam.setMenuCode("cus");
        // createEntity supplies the blank customer; the code below writes row 1 of remcus and
        // cusacc without adding a row, so it relies on that row already existing.
        cusEntityResult = curdEJB.createEntity(cusCreateParam);

        SqlEntity cusEntity = cusEntityResult.getEntity();
        SqlTable prospectMainData = prospect.getMainData();
        SqlTable cus = cusEntity.getMainData();
        SqlTable cusRemark = cusEntity.getData("remcus");
        SqlTable cusacc = cusEntity.getData("cusacc");

        SqlTable prospect_white = prospect.getData("prospect_white");
        SqlTable prospect_black = prospect.getData("prospect_black");
        SqlTable cus_white = cusEntity.getData("cus_white");
        SqlTable cus_black = cusEntity.getData("cus_black");

        SqlTable prospectManInfo = prospect.getData("cust");
        SqlTable cusLinkProspectInfo = cusEntity.getData("crmcuslinkprospect");
        SqlTable cusManInfo = cusEntity.getData("cust");
        SqlTable prospectship = prospect.getData("prospectship");
        SqlTable cusship = cusEntity.getData("cusship");
        // Code generation runs on the still-blank entity, before any field is copied.
        // createCusCode can return null or "", and either value is stored as the code.
        if (isGenCode) {
            genCode = createCusCode(cusEntity);
        }
        // Every header value is read from row 1 of the prospect's main table.
        long beId = prospectMainData.getLong(1, "beId");
        long deptId = prospectMainData.getLong(1, "dept");
        long regionId = prospectMainData.getLong(1, "regionId");
        long staffId = prospectMainData.getLong(1, "staffId");
        String name = prospectMainData.getString(1, "desc");
        String email = prospectMainData.getString(1, "email");
        String i18nJSON = prospectMainData.getString(1, "i18nField");
        String telCountry = prospectMainData.getString(1, "telCountry");
        String telArea = prospectMainData.getString(1, "telArea");
        String tel = prospectMainData.getString(1, "tel");
        String faxCountry = prospectMainData.getString(1, "faxCountry");
        String faxArea = prospectMainData.getString(1, "faxArea");
        String fax = prospectMainData.getString(1, "fax");
        String ad1 = prospectMainData.getString(1, "ad1");
        String ad2 = prospectMainData.getString(1, "ad2");
        String ad3 = prospectMainData.getString(1, "ad3");
        String ad4 = prospectMainData.getString(1, "ad4");
        String webSite = prospectMainData.getString(1, "webSite");
        String bNature = prospectMainData.getString(1, "bNature");
        // Only keys of the form field_lang are carried over, each written both to its own column
        // and into a new i18nField object. For example "desc_en" sets column desc_en, while "desc"
        // or "ad1_x_y" split into one or three parts and are dropped. Values are cast to String,
        // so a non-string value throws ClassCastException.
        JSONObject empI18nObject = JSONObject.parseObject(i18nJSON);
        Set <Map.Entry<String, Object>> empEntrySet = empI18nObject.entrySet();
        JSONObject cusI18nObject = new JSONObject();
        for (Map.Entry<String, Object> i18nSingleItem : empEntrySet) {
            String key = i18nSingleItem.getKey();
            String value = (String) i18nSingleItem.getValue();
            String[] keySet = key.split("_");

            if (keySet.length == 2) {
                String fieldName = keySet[0];
                String lang = keySet[1];
                cus.setValue(1, fieldName + "_" + lang, value);
                cusI18nObject.put(key, value);
            }
        }
        cus.setValue(1, "i18nField", JSON.toJSONString(cusI18nObject));
        // With isGenCode the generated value is used even when it is "" or null; otherwise cusCode
        // from param is stored as given.
        cus.setValue(1, "code", isGenCode ? genCode : param.get("cusCode"));
        cus.setValue(1, "desc", name);
        cus.setValue(1, "email", email);
        cus.setValue(1, "dept", deptId);
        cus.setValue(1, "tel", tel);
        cus.setValue(1, "telCountry", telCountry);
        cus.setValue(1, "telArea", telArea);
        cus.setValue(1, "fax", fax);
        cus.setValue(1, "faxCountry", faxCountry);
        cus.setValue(1, "faxArea", faxArea);
        cus.setValue(1, "regionId", regionId);
        cus.setValue(1, "staffId", staffId);
        cus.setValue(1, "ad1", ad1);
        cus.setValue(1, "ad2", ad2);
        cus.setValue(1, "ad3", ad3);
        cus.setValue(1, "ad4", ad4);
        cus.setValue(1, "webSite", webSite);
        // After the attribute set id, each attTypeFieldsList entry writes its fieldValue into the
        // column named by its fieldName, so the caller decides which user-defined columns are
        // filled.
        cus.setValue(1, "udfATattSetId", udfATattSetId);
        for(int i = 0; i<attTypeFieldsList.size();i++){
            JSONObject attTypeField = attTypeFieldsList.getJSONObject(i);
            cus.setValue(1,attTypeField.getString("fieldName"),attTypeField.get("fieldValue"));
        }
        // A nonzero beId in param overrides the prospect's own value and is stored as text, while
        // the fallback stores the long. For example, an absent beId or "0" both keep the
        // prospect's value.
        if (param.get("beId") != null && Long.parseLong(param.get("beId").toString()) != 0L) {
            cus.setValue(1, "beId", param.get("beId").toString());
        } else {
            cus.setValue(1, "beId", beId);
        }
        // bNature goes to remcus and curId to cusacc, not to the main row; curId is copied from
        // param as is, even when it is absent.
        cusRemark.setValue(1,"bNature",bNature);
        cusacc.setValue(1,"curId",param.get("curId"));
        // Contact rows whose code is null or empty are skipped. Every other column except id, hId
        // and iRev is copied by name from the source field list, so the customer table must share
        // those column names. hId and iRev are then set to 0, so the new rows carry no header id
        // or revision from the prospect.
        for(int i = 1;i <= prospectManInfo.size();i++){
            List<SqlTableField> fieldList = prospectManInfo.getFields();
            if((prospectManInfo.getString(i,"code") == null || prospectManInfo.getString(i,"code").isEmpty())){
                continue;
            }
            int cusManRow = cusManInfo.addRow();
            for(int j = 0; j<fieldList.size();j++){
                SqlTableField item = fieldList.get(j);
                String itemName = item.getName().toString();
                if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                    continue;
                }
                cusManInfo.setValue(cusManRow, item.getName(),prospectManInfo.getValue(i,item.getName()));
            }
            cusManInfo.setValue(cusManRow,"hId",0);
            cusManInfo.setValue(cusManRow,"iRev",0);

        }

        // Shipping rows follow the same copy rule as contacts, keyed on shipCode instead of code.
        for(int i = 1;i <= prospectship.size();i++){
            List<SqlTableField> fieldList = prospectship.getFields();
            if((prospectship.getString(i,"shipCode") == null || prospectship.getString(i,"shipCode").isEmpty())){
                continue;
            }
            int cusShipRow = cusship.addRow();
            for(int j = 0; j<fieldList.size();j++){
                SqlTableField item = fieldList.get(j);
                String itemName = item.getName().toString();
                if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                    continue;
                }
                cusship.setValue(cusShipRow, item.getName(),prospectship.getValue(i,item.getName()));
            }
            cusship.setValue(cusShipRow,"hId",0);
            cusship.setValue(cusShipRow,"iRev",0);
        }

        // When the customer has the link table, one row records the id of the source prospect.
        if(cusLinkProspectInfo != null){
            int rwoIndex = cusLinkProspectInfo.addRow();
            cusLinkProspectInfo.setLong(rwoIndex,"prospectId",prospectMainData.getLong(1,"id"));
        }

        //Data Guard
        if(param.getBooleanValue("isCopyDataGuard")){
            cus.setBoolean(1,"useAccess", prospect.getMainData().getBoolean(1,"useAccess"));
            cus.setBoolean(1,"useAccessWl", prospect.getMainData().getBoolean(1,"useAccessWl"));
            cus.setBoolean(1,"useAccessBl", prospect.getMainData().getBoolean(1,"useAccessBl"));
            //cus_white
            for(int i = 1;i<= prospect_white.size();i++){
                List<SqlTableField> fieldList = prospect_white.getFields();
                cus_white.addRow();
                for(int j = 0; j<fieldList.size();j++){
                    SqlTableField item = fieldList.get(j);
                    String itemName = item.getName().toString();
                    if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                        continue;
                    }
                    cus_white.setValue(i, item.getName(),prospect_white.getValue(i,item.getName()));
                }
                cus_white.setValue(i,"hId",0);
                cus_white.setValue(i,"iRev",0);
            }

            //cus_black
            for(int i = 1;i<= prospect_black.size();i++){
                List<SqlTableField> fieldList = prospect_black.getFields();
                cus_black.addRow();
                for(int j = 0; j<fieldList.size();j++){
                    SqlTableField item = fieldList.get(j);
                    String itemName = item.getName().toString();
                    if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                        continue;
                    }
                    cus_black.setValue(i, item.getName(),prospect_black.getValue(i,item.getName()));
                }
                cus_black.setValue(i,"hId",0);
                cus_black.setValue(i,"iRev",0);
            }

        }


        SeSaveParam cusSaveParam = new SeSaveParam("cus");
        cusSaveParam.setSqlEntity(cusEntity);
        cusSaveParam.getJsonParam().put("source","prospect");
        // Before-save checkers run with source set to "prospect" in the JSON param; their outcome
        // is read back through isPass and getMsgs.
        CheckerLib.runChecker(cusSaveParam, CheckType.SAVE,CheckRange.BEFORE);

        CheckMsg msg = null;
        // On a checker failure only the first message is returned, with the localized
        // copyToCusFailReason text put in front of its description. With no messages at all, a
        // FAILED_SAVE message is built instead.
        if(!cusSaveParam.isPass()){
            if (cusSaveParam.getMsgs().size() > 0){
                cusSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_crm.copyToCusFailReason")+ " " + cusSaveParam.getMsgs().get(0).getInfo_desc());
                msg = cusSaveParam.getMsgs().get(0);
            } else {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_crm.copyToCusFail"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_crm.copyToCusFail"));
            }
        } else {
            // A missing EAO is only logged, and the null return looks the same to the caller as
            // success.
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            if(curdEao == null){
                CawLog.error("SqlEntityEAOLocal is null");
                return null;
            }
            // saveEntity gives the new customer id; a negative value counts as failure and leaves
            // the prospect without a link.
            long afterSaveCusId = curdEao.saveEntity(cusSaveParam);
            if(afterSaveCusId < 0){
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_crm.copyToCusFail"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_crm.copyToCusFail"));
            } else {
                SeSaveParam prospectSaveParam = new SeSaveParam("prospect");
                SqlTable prospectlinkcus = prospect.getData("prospectlinkcus");
                // Only the last row of each table is tested, so at most one trailing contact row
                // and one trailing shipping row with an empty key are removed before the prospect
                // is saved.
                if(StringLib.isEmpty(prospectManInfo.getString(prospectManInfo.size(),"code"))){
                    prospectManInfo.deleteRow(prospectManInfo.size());
                }
                if(StringLib.isEmpty(prospectship.getString(prospectship.size(),"shipCode"))){
                    prospectship.deleteRow(prospectship.size());
                }

                // row ends as the number of link rows with a nonzero cusId, plus one. For example,
                // cusIds [5, 7, 0] give row 3, which reuses the blank third row. [5, 7] also give
                // 3, which is past size 2, so a row is added. The new id goes into that row, with
                // itemNo set by padl from the row number to width 6.
                int row = 1;
                for(int i = 1;i<=prospectlinkcus.size();i++){
                    if(prospectlinkcus.getLong(i,"cusId") != 0L){
                        ++row;
                    }
                }
                if(row > prospectlinkcus.size()) {
                    prospectlinkcus.addRow();
                }
                prospectlinkcus.setLong(row,"cusId",afterSaveCusId);
                prospectlinkcus.setString(row,"itemNo",StringLib.padl(String.valueOf(row) + "", 6,' '));
                // The loop walks backwards so that deleting a row doesn't shift rows still to be
                // checked; every row left with cusId 0 is removed.
                for(int i = prospectlinkcus.size();i>=1;i--){
                    if(prospectlinkcus.getLong(i,"cusId") == 0L){
                        prospectlinkcus.deleteRow(i);
                    }
                }
                prospectSaveParam.setSqlEntity(prospect);
                // The result of this prospect save is not examined, so msg stays null on this
                // path.
                curdEao.saveEntity(prospectSaveParam);
            }
        }
        return msg;
    }

    // Copies chosen prospect fields onto each selected linked customer and saves each one
    // separately. Only entries in linkCusJson with a nonzero cusId and selected equal to "true"
    // are used. selectedFields is matched with contains, so "tel,name" updates the phone group and
    // the name group. Returns null when a lookup fails; otherwise one message per customer that
    // failed, or an empty list when all saved.
    public List<CheckMsg> wsUpdateCus(String prospectJson, String linkCusJson, String selectedFields) {
        SqlEntity prospect = JSON.parseObject(prospectJson, SqlEntity.class);
        List<CheckMsg> checkMsgList = new ArrayList<>();
        JSONArray linkCusList = JSON.parseArray(linkCusJson);
        ArrayList<Long> linkCusIdList = new ArrayList<>();
        for(int i = 0; i < linkCusList.size(); i++) {
            JSONObject item = (JSONObject)linkCusList.get(i);
            if (item.getLong("cusId") != null && item.getLong("cusId") != 0L && item.containsKey("selected") && item.getString("selected").equals("true")) {
                linkCusIdList.add(item.getLong("cusId"));
            }
        }
        try {
            // The EAO is looked up by name on every call and kept in the field for the loop below.
            sqlEntityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (sqlEntityEAO == null) {
            return null;
        }
        SqlTable prospectMainData = prospect.getMainData();
        String tel = prospectMainData.getString(1, "tel");
        String fax = prospectMainData.getString(1, "fax");
        String email = prospectMainData.getString(1, "email");
        String name = prospectMainData.getString(1, "desc");
        String website = prospectMainData.getString(1, "webSite");
        String bnature = prospectMainData.getString(1, "bNature");
        String ad1 = prospectMainData.getString(1, "ad1");
        String ad2 = prospectMainData.getString(1, "ad2");
        String ad3 = prospectMainData.getString(1, "ad3");
        String ad4 = prospectMainData.getString(1, "ad4");
        String telCountry = prospectMainData.getString(1, "telCountry");
        String telArea = prospectMainData.getString(1, "telArea");
        String faxCountry = prospectMainData.getString(1, "faxCountry");
        String faxArea = prospectMainData.getString(1, "faxArea");
        long staffId = prospectMainData.getLong(1,"staffId");
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        // curdEJB only has to be found here; nothing else in this method calls it.
        if (curdEJB == null) {
            return null;
        } else {
            for(int i = 1; i <= linkCusIdList.size(); i++) {
                SeReadParam readParam = new SeReadParam("cus");
                readParam.setEntityId(linkCusIdList.get(i - 1));
                // Each customer is loaded fresh by its id, so values from the prospect overwrite
                // what is currently stored.
                SqlEntity entity = sqlEntityEAO.loadEntity(readParam);
                SqlTable cusMainData = entity.getMainData();
                SqlTable cusRem = entity.getData("remcus");
                
                // The prospect's i18n keys are merged into the customer's existing i18nField
                // object. desc_lang keys are merged only when "name" is selected, keys whose field
                // starts with "ad" only when "address" is selected, and every other key is
                // skipped. Customer keys not overwritten stay, and only this JSON changes, not the
                // per-language columns.
                String i18nJSON = prospectMainData.getString(1, "i18nField");
                JSONObject prospectI18nObject = JSONObject.parseObject(i18nJSON);
                Set<Map.Entry<String, Object>> prospectEntrySet = prospectI18nObject.entrySet();

                String cusI18nString = cusMainData.getString(1,"i18nField");
                JSONObject cusI18nObject = JSONObject.parseObject(cusI18nString);
                for (Map.Entry<String, Object> i18nSingleItem : prospectEntrySet) {
                    String key = i18nSingleItem.getKey();
                    String value = (String) i18nSingleItem.getValue();
                    String[] keySet = key.split("_");
                    if (keySet.length != 2) {
                        continue;
                    }
                    String fieldName = keySet[0];
                    String lang = keySet[1];
                    if (fieldName.equals("desc")) {
                        if (selectedFields.contains("name")) {
                            cusI18nObject.put("desc" + "_" + lang, value);
                            continue;
                        }
                        continue;
                    } else if (!fieldName.startsWith("ad") || !selectedFields.contains("address")) {
                        continue;
                    } else {
                        cusI18nObject.put(key,value);
                        continue;
                    }

                }
                // iRev is raised by one before saving each customer.
                cusMainData.setValue(1, "iRev", cusMainData.getInteger(1, "iRev") + 1);
                // Each selected group copies its related columns together; for example "tel" sets
                // tel, telCountry and telArea, and "fax" sets the three fax columns.
                if (selectedFields.contains("fax")) {
                    cusMainData.setValue(1, "fax", fax);
                    cusMainData.setValue(1,"faxCountry",faxCountry);
                    cusMainData.setValue(1, "faxArea", faxArea);
                }
                if (selectedFields.contains("tel")) {
                    cusMainData.setValue(1, "tel", tel);
                    cusMainData.setValue(1, "telCountry", telCountry);
                    cusMainData.setValue(1, "telArea", telArea);
                }
                if (selectedFields.contains("name")) {
                    cusMainData.setValue(1, "desc", name);
                }
                if (selectedFields.contains("email")) {
                    cusMainData.setValue(1, "email", email);
                }
                if (selectedFields.contains("website")) {
                    cusMainData.setValue(1, "webSite", website);
                }
                // bNature goes to row 1 of remcus, not to the main row.
                if (selectedFields.contains("bnature")) {
                    cusRem.setValue(1, "bNature", bnature);
                }
                if(selectedFields.contains("staff")){
                    cusMainData.setValue(1,"staffId", staffId);
                }
                if (selectedFields.contains("address")) {
                    cusMainData.setValue(1, "ad1", ad1);
                    cusMainData.setValue(1, "ad2", ad2);
                    cusMainData.setValue(1, "ad3", ad3);
                    cusMainData.setValue(1, "ad4", ad4);
                }
                cusMainData.setValue(1,"i18nField", JSON.toJSONString(cusI18nObject));
                SeSaveParam cusSaveParam = new SeSaveParam("cus");
                cusSaveParam.setSqlEntity(entity);
                cusSaveParam.getJsonParam().put("source", "prospect");
                // The checker and error-message handling match wsCopyToCus, but use the updateCus
                // message keys.
                CheckerLib.runChecker(cusSaveParam, CheckType.SAVE, CheckRange.BEFORE);
                CheckMsg msg = null;
                if (!cusSaveParam.isPass()) {
                    if (cusSaveParam.getMsgs().size() > 0) {
                        cusSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_crm.updateCusFailReason") + " " + cusSaveParam.getMsgs().get(0).getInfo_desc());
                        msg = cusSaveParam.getMsgs().get(0);
                    } else {
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_crm.updateCusFail"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_crm.updateCusFail"));
                    }
                } else {
                    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                    if (curdEao == null) {
                        CawLog.error("SqlEntityEAOLocal is null");
                        // Returning null here discards the messages already collected, while
                        // customers saved in earlier iterations stay saved.
                        return null;
                    }
                    long afterSaveCusId = curdEao.saveEntity(cusSaveParam);
                    if (afterSaveCusId < 0L) {
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_crm.updateCusFail"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_crm.updateCusFail"));
                    }
                }
                // A customer that saved successfully adds nothing to the list.
                if (msg != null) {
                    checkMsgList.add(msg);
                }
            }
            return checkMsgList;
        }
    }

    // Mirrors wsCopyToCus in the other direction: it builds a new prospect from a customer, saves
    // it with source "cus", and records it in the customer's crmcuslinkprospect table. bNature is
    // read from the customer's remcus table, and both bNature and curId are written to the
    // prospect's main row. The same param keys are required and the same null and message results
    // apply.
    public CheckMsg wsCopyToProspect(String cusJson, String paramJson) {
        JSONObject param = (JSONObject)JSONObject.parse(paramJson);
        SqlEntity cus = JSON.parseObject(cusJson, SqlEntity.class);
        boolean isGenCode = Boolean.parseBoolean(param.get("isGenCode").toString());
        String genCode = "";
        CawEntityCurdAction curdEJB = null;
        JSONArray attTypeFieldsList = new JSONArray();
        if (param.get("attTypeFieldsList") != null) {
            attTypeFieldsList = JSON.parseArray(param.get("attTypeFieldsList").toString());
        }
        long udfATattSetId = Long.parseLong(param.get("attSetValue").toString());
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (curdEJB == null) {
            return null;
        }
        EntityResult prospectEntityResult = null;
        SeCreateParam prospectCreateParam = new SeCreateParam("prospect");
        prospectCreateParam.setMenuCode("prospect");
        prospectEntityResult = curdEJB.createEntity(prospectCreateParam);

        SqlEntity prospectEntity = prospectEntityResult.getEntity();
        SqlTable cusMainData = cus.getMainData();
        SqlTable prospect = prospectEntity.getMainData();

        SqlTable cus_white = cus.getData("cus_white");
        SqlTable cus_black = cus.getData("cus_black");
        SqlTable prospect_white = prospectEntity.getData("prospect_white");
        SqlTable prospect_black = prospectEntity.getData("prospect_black");

        SqlTable cusManInfo = cus.getData("cust");
        SqlTable prospectManInfo = prospectEntity.getData("cust");
        SqlTable prospectLinkCusInfo = prospectEntity.getData("prospectlinkcus");
        SqlTable cusship = cus.getData("cusship");
        SqlTable prospectship = prospectEntity.getData("prospectship");
        if (isGenCode) {
            // createProspectCode returns null or "" on a failed lookup or a disabled setting, and
            // that value becomes the code.
            genCode = createProspectCode(prospectEntity);
        }
        long beId = cusMainData.getLong(1,"beId");
        long deptId = cusMainData.getLong(1,"dept");
        long regionId = cusMainData.getLong(1,"regionId");
        long staffId = cusMainData.getLong(1,"staffId");
        String name = cusMainData.getString(1 , "desc");
        String email = cusMainData.getString(1, "email");
        String i18nJSON = cusMainData.getString(1, "i18nField");
        String telCountry = cusMainData.getString(1, "telCountry");
        String telArea = cusMainData.getString(1, "telArea");
        String tel = cusMainData.getString(1, "tel");
        String faxCountry = cusMainData.getString(1, "faxCountry");
        String faxArea = cusMainData.getString(1, "faxArea");
        String fax = cusMainData.getString(1, "fax");
        String ad1 = cusMainData.getString(1, "ad1");
        String ad2 = cusMainData.getString(1, "ad2");
        String ad3 = cusMainData.getString(1, "ad3");
        String ad4 = cusMainData.getString(1, "ad4");
        String webSite = cusMainData.getString(1, "webSite");
        // remcus must exist on the customer, with a row 1.
        String bNature = cus.getData("remcus").getString(1, "bNature");
        JSONObject empI18nObject = JSONObject.parseObject(i18nJSON);
        Set <Map.Entry<String, Object>> empEntrySet = empI18nObject.entrySet();
        JSONObject prospectI18nObject = new JSONObject();
        // Key filtering and the double write of each value match the customer copy: only
        // field_lang keys go both into their own column and into the new JSON.
        for (Map.Entry<String, Object> i18nSingleItem : empEntrySet) {
            String key = i18nSingleItem.getKey();
            String value = (String) i18nSingleItem.getValue();
            String[] keySet = key.split("_");
            if (keySet.length == 2) {
                String fieldName = keySet[0];
                String lang = keySet[1];
                prospect.setValue(1, fieldName + "_" + lang, value);
                prospectI18nObject.put(key, value);
            }
        }
        prospect.setValue(1, "i18nField", JSON.toJSONString(prospectI18nObject));
        prospect.setValue(1, "code", isGenCode ? genCode : param.get("prospectCode"));
        prospect.setValue(1, "desc",name);
        prospect.setValue(1, "email", email);
        prospect.setValue(1, "dept", deptId);
        prospect.setValue(1, "tel", tel);
        prospect.setValue(1, "telCountry", telCountry);
        prospect.setValue(1, "telArea", telArea);
        prospect.setValue(1, "fax", fax);
        prospect.setValue(1, "faxCountry", faxCountry);
        prospect.setValue(1, "faxArea", faxArea);
        prospect.setValue(1, "regionId", regionId);
        prospect.setValue(1,"staffId", staffId);
        prospect.setValue(1, "ad1", ad1);
        prospect.setValue(1, "ad2", ad2);
        prospect.setValue(1, "ad3", ad3);
        prospect.setValue(1, "ad4", ad4);
        prospect.setValue(1, "webSite", webSite);
        prospect.setValue(1, "udfATattSetId", udfATattSetId);
        for(int i = 0; i<attTypeFieldsList.size();i++){
            JSONObject attTypeField = attTypeFieldsList.getJSONObject(i);
            prospect.setValue(1,attTypeField.getString("fieldName"),attTypeField.get("fieldValue"));
        }
        // A nonzero beId in param overrides the customer's own value, as in wsCopyToCus.
        if (param.get("beId") != null && Long.parseLong(param.get("beId").toString()) != 0L) {
            prospect.setValue(1, "beId", param.get("beId").toString());
        } else {
            prospect.setValue(1, "beId", beId);
        }
        prospect.setValue(1, "bNature",bNature);
        prospect.setValue(1, "curId", param.get("curId"));
        // Contacts with a null or empty code are skipped; id, hId and iRev are not copied and are
        // then reset to 0.
        for(int i = 1;i <= cusManInfo.size();i++){
            List<SqlTableField> fieldList = cusManInfo.getFields();
            if((cusManInfo.getString(i,"code") == null || cusManInfo.getString(i,"code").isEmpty())){
                continue;
            }
            int prospectManRow = prospectManInfo.addRow();
            for(int j = 0; j<fieldList.size();j++){
                SqlTableField item = fieldList.get(j);
                String itemName = item.getName().toString();
                if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                    continue;
                }
                prospectManInfo.setValue(prospectManRow, item.getName(),cusManInfo.getValue(i,item.getName()));
            }
            prospectManInfo.setValue(prospectManRow,"hId",0);
            prospectManInfo.setValue(prospectManRow,"iRev",0);

        }

        // Shipping rows are copied the same way, keyed on shipCode.
        for(int i = 1;i <= cusship.size();i++){
            List<SqlTableField> fieldList = cusship.getFields();
            if((cusship.getString(i,"shipCode") == null || cusship.getString(i,"shipCode").isEmpty())){
                continue;
            }
            int prospectShipRow = prospectship.addRow();
            for(int j = 0; j<fieldList.size();j++){
                SqlTableField item = fieldList.get(j);
                String itemName = item.getName().toString();
                if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                    continue;
                }
                prospectship.setValue(prospectShipRow, item.getName(),cusship.getValue(i,item.getName()));
            }
            prospectship.setValue(prospectShipRow, "hId",0);
            prospectship.setValue(prospectShipRow, "iRev",0);
        }

        // The new prospect's link table, when present, gets one row holding the source customer's
        // id.
        if(prospectLinkCusInfo != null){
            int rwoIndex = prospectLinkCusInfo.addRow();
            prospectLinkCusInfo.setLong(rwoIndex, "cusId", cusMainData.getLong(1, "id"));
        }

        //Data Guard
        if(param.getBooleanValue("isCopyDataGuard")){
            prospect.setBoolean(1,"useAccess", cus.getMainData().getBoolean(1,"useAccess"));
            prospect.setBoolean(1,"useAccessWl", cus.getMainData().getBoolean(1,"useAccessWl"));
            prospect.setBoolean(1,"useAccessBl", cus.getMainData().getBoolean(1,"useAccessBl"));

            //cus_white
            for(int i = 1;i<= cus_white.size();i++){
                List<SqlTableField> fieldList = cus_white.getFields();
                prospect_white.addRow();
                for(int j = 0; j<fieldList.size();j++){
                    SqlTableField item = fieldList.get(j);
                    String itemName = item.getName().toString();
                    if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                        continue;
                    }
                    prospect_white.setValue(i, item.getName(),cus_white.getValue(i,item.getName()));
                }
                prospect_white.setValue(i,"hId",0);
                prospect_white.setValue(i,"iRev",0);
            }

            //cus_black
            for(int i = 1;i<= cus_black.size();i++){
                List<SqlTableField> fieldList = cus_black.getFields();
                prospect_black.addRow();
                for(int j = 0; j<fieldList.size();j++){
                    SqlTableField item = fieldList.get(j);
                    String itemName = item.getName().toString();
                    if (itemName.equals("iRev") || itemName.equals("hId") || itemName.equals("id")) {
                        continue;
                    }
                    prospect_black.setValue(i, item.getName(),cus_black.getValue(i,item.getName()));
                }
                prospect_black.setValue(i,"hId",0);
                prospect_black.setValue(i,"iRev",0);
            }

        }
        SeSaveParam prospectSaveParam = new SeSaveParam("prospect");
        prospectSaveParam.setSqlEntity(prospectEntity);
        prospectSaveParam.getJsonParam().put("source","cus");
        // Checkers run with source set to "cus" in the JSON param.
        CheckerLib.runChecker(prospectSaveParam, CheckType.SAVE,CheckRange.BEFORE);

        CheckMsg msg = null;
        if(!prospectSaveParam.isPass()){
            if (prospectSaveParam.getMsgs().size() > 0){
                prospectSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_crm.copyToProspectFailReason")+ " " + prospectSaveParam.getMsgs().get(0).getInfo_desc());
                msg = prospectSaveParam.getMsgs().get(0);
            } else {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_crm.copyToProspectFail"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_crm.copyToProspectFail"));
            }
        } else {
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            if(curdEao == null){
                CawLog.error("SqlEntityEAOLocal is null");
                return null;
            }
            // afterSaveCusId holds the id returned by saving the new prospect; a negative value
            // counts as failure.
            long afterSaveCusId = curdEao.saveEntity(prospectSaveParam);
            if(afterSaveCusId < 0){
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_crm.copyToProspectFail"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_crm.copyToProspectFail"));
            } else{
                SeSaveParam cusSaveParam = new SeSaveParam("cus");
                SqlTable crmcuslinkprospect = cus.getData("crmcuslinkprospect");
                // As in wsCopyToCus, at most one trailing contact row and one trailing shipping
                // row with an empty key are dropped from the customer before it is saved.
                if(StringLib.isEmpty(cusManInfo.getString(cusManInfo.size(),"code")) || cusManInfo.getString(cusManInfo.size(),"code") == null){
                    cusManInfo.deleteRow(cusManInfo.size());
                }
                if(StringLib.isEmpty(cusship.getString(cusship.size(),"shipCode")) || cusship.getString(cusship.size(),"shipCode") == null){
                    cusship.deleteRow(cusship.size());
                }

                // The numbering matches wsCopyToCus, counting rows with a nonzero prospectId. For
                // example, prospectIds [4, 0] give row 2, and the new prospect id replaces the
                // blank row.
                int row = 1;
                for(int i = 1;i<=crmcuslinkprospect.size();i++){
                    if(crmcuslinkprospect.getLong(i,"prospectId") != 0L){
                        ++row;
                    }
                }
                if(row > crmcuslinkprospect.size()) {
                    crmcuslinkprospect.addRow();
                }
                crmcuslinkprospect.setLong(row,"prospectId",afterSaveCusId);
                crmcuslinkprospect.setString(row,"itemNo",StringLib.padl(String.valueOf(row) + "", 6,' '));
                for(int i = crmcuslinkprospect.size();i>=1;i--){
                    if(crmcuslinkprospect.getLong(i,"prospectId") == 0L){
                        crmcuslinkprospect.deleteRow(i);
                    }
                }
                cusSaveParam.setSqlEntity(cus);
                // The customer save result is not examined, so msg stays null on this path.
                curdEao.saveEntity(cusSaveParam);
            }
        }
        return msg;
    }

    // Asks the auto code service for the "cus" setting and generates a code for the given entity.
    // It returns null when the lookup fails, and "" when there is no setting, auto generation is
    // off, or generation doesn't pass. Otherwise it returns the message info as the code.
    private String createCusCode(SqlEntity cusEntity) {
        AutoGenCodeLocal autoGenCodeEJB = null;
        try {
            autoGenCodeEJB = JNDILocator.getInstance().lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
        } catch (NamingException e) {
            CawLog.logException(e);
        }
        if (autoGenCodeEJB == null) {
            return null;
        }
        GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting("cus");
        if (gcs == null || !gcs.isUseAutoGen()) {
            return "";
        }
        CheckMsg msg = GenCodeLib.genCode(cusEntity, gcs);
        if (msg == null || !msg.isPass()) {
            return "";
        }
        return msg.getInfo();
    }

    // Works the same as createCusCode, but uses the "prospect" setting with the new prospect
    // entity.
    private String createProspectCode(SqlEntity prospectEntity) {
        AutoGenCodeLocal autoGenCodeEJB = null;
        try {
            autoGenCodeEJB = JNDILocator.getInstance().lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
        } catch (NamingException e) {
            CawLog.logException(e);
        }
        if (autoGenCodeEJB == null) {
            return null;
        }
        GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting("prospect");
        if (gcs == null || !gcs.isUseAutoGen()) {
            return "";
        }
        CheckMsg msg = GenCodeLib.genCode(prospectEntity, gcs);
        if (msg == null || !msg.isPass()) {
            return "";
        }
        return msg.getInfo();
    }
}
