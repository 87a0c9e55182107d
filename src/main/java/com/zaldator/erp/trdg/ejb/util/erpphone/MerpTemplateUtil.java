/*
 * Serves the mobile ERP client: it reads trading and stock-take documents as JSON, and it saves,
 * deletes and edits contacts from JSON. The read path loads an entity and drops footer lines with
 * no product. It then fetches reference codes in one batched multi-statement query and flattens
 * the header, footer, charge and remark tables into jsonMain, jsonFooter, jsonCharge and
 * jsonRemark. The write path creates a blank entity through the CURD action and seeds it from an
 * existing record or a template. It overlays the client JSON, recalculates, validates and saves,
 * then may submit the record for approval. The wsGetTemplate and wsSaveTran dispatchers send
 * modules st and stlot to separate stock-take methods, and every ws method answers with
 * Response.ok and a JSON body whose status code is set by MerpPhoneUtil.getJSONObjert.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.RestFulLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.localinterface.general.ApvSettingLocal;
import com.zaldator.core.share.localinterface.general.WfLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.restful.TemplateRestful;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpTemplateUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class MerpTemplateUtil {
    /**
     * Delegates to CoreMerpTemplateUtil; the save, delete and contact methods below take such an
     * action as their curdEJB argument.
     */
    public static CawEntityCurdAction getCurdEJB() {
        return CoreMerpTemplateUtil.getCurdEJB();
    }

    /**
     * Fetches a stored template through the TemplateEJB REST bean and deserializes the "entity"
     * string of its JSON reply into a SqlEntity. A non-OK response, an unparsable body or any
     * thrown exception falls through to code 8 via getJSONObjert and a null result, so callers
     * must check for null.
     */
    public static SqlEntity getTemplate(long templateId, JSONObject retObj) {
        try {
            TemplateRestful  templateEJB = JNDILocator.getInstance().lookupEJB("TemplateEJB", TemplateRestful.class);
            Response res = templateEJB.getTemplate(templateId);
            if(RestFulLib.isResponseOK(res)){
                JSONObject json = JSONObject.parseObject(RestFulLib.resolveResponse(res));
                if(json != null){
                    return MacJSONUtil.jsonToObject(json.getString("entity"), SqlEntity.class);
                }
            }
        }catch (Exception e){
        }
        retObj = MerpPhoneUtil.getJSONObjert(retObj, 8);
        return null;
    }

    /**
     * Thin delegation so this class and CoreMerpTemplateUtil share one entity loader; errors are
     * reported through retObj rather than thrown.
     */
    public static SqlEntity getEntity(String moduleName, long entityId, JSONObject retObj){
        return CoreMerpTemplateUtil.getEntity(moduleName, entityId, retObj);
    }

    /**
     * Uses the entity's own module type as the module name and treats the call as building a new
     * document from a template (fromTemp true).
     */
    public static Response wsGetTemplate(long beId, SqlEntity entity) {
        return wsGetTemplate(beId, entity, entity.getModuleType());
    }

    public static Response wsGetTemplate(long beId, SqlEntity entity, String moduleName) {
        return wsGetTemplate(beId, entity, moduleName, true);
    }

    /**
     * Module names st and stlot get the stock-take layout; every other name gets the trading
     * layout with charges and photos. fromTemp decides whether the identity fields (id, code, rev,
     * iRev) are blanked on the header and left out of the reply.
     */
    public static Response wsGetTemplate(long beId, SqlEntity entity, String moduleName, boolean fromTemp) {
        if(MacUtil.isIn(moduleName, "st", "stlot")){
            return wsGetStockTakeTemplate(beId, entity, fromTemp);
        }
        return wsGetSalesTemplate(beId, entity, moduleName, fromTemp);
    }

    public static Response wsGetSalesTemplate(long beId, SqlEntity entity, String moduleName) {
        return wsGetSalesTemplate(beId, entity, moduleName, true);
    }

    /**
     * Builds the trading-document reply: jsonMain from the header, jsonFooter per product line,
     * jsonCharge per charge line and jsonRemark for the header and remark fields configured for
     * mobile. setLang is called first so every later i18n lookup resolves in the module's
     * language.
     */
    public static Response wsGetSalesTemplate(long beId, SqlEntity entity, String moduleName, boolean fromTemp) {
        MerpPhoneUtil.setLang(moduleName);

        JSONObject retObj = new JSONObject(true);
        Module module = CawGlobal.getModule(entity.getModuleType());
        // The module's param map must name all four child tables, because each entity table below
        // is found through these keys; if any key is missing, the method answers with code 2 and
        // no data.
        if(module == null || !module.getParam().containsKey("mainFooter") || !module.getParam().containsKey("mainDisc") || !module.getParam().containsKey("remTable")
                || !module.getParam().containsKey("photoTable")){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
            return Response.ok(retObj.toJSONString()).build();
        }
        SqlTable mainData = entity.getMainData();
        SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
        SqlTable mainDisc = entity.getData(module.getParam().get("mainDisc"));
        SqlTable remTable = entity.getData(module.getParam().get("remTable"));
        SqlTable photoTable = entity.getData(module.getParam().get("photoTable"));

        // Building from a template turns the header into a fresh draft: id 0, empty code and the
        // transaction date from MerpBeanUtil.getTranDate. The client therefore sees a new
        // document, not the template's identity.
        if(fromTemp){
            mainData.setValue(1, "id", 0L);
            mainData.setValue(1, "code", "");
            mainData.setValue(1, "tDate", MerpBeanUtil.getTranDate(beId, moduleName));
        }

        // Footer lines with proId 0 are removed before any id list or JSON is built, so blank
        // lines never reach the client; condition() is checked with srcRow set to the footer row
        // being tested.
        TableDeleteAdapter delete = new TableDeleteAdapter(mainFooter){
            @Override
            public boolean condition() {
                return mainFooter.getLong(srcRow, "proId") == 0;
            }
        };
        delete.action();

        // Sales editors read the customer tables (cus, cust and header column cusId); otherwise
        // the vendor tables ven, vent and venId are used. For example, the prefix "ven" reads
        // mainData venId and queries ven and vent.
        String cli = TradeUtil.isSalesEditor(entity.getModuleType(), beId)? "cus" : "ven";

        // All lookups are packed into one semicolon-separated script for CawDs.getResults. Result
        // i is the i-th appended statement, so the results.get indexes below depend on this exact
        // append order, and adding or moving a statement shifts them.
        StringBuffer list = new StringBuffer();
        list.append("select id, code,`desc`,i18nField from " + cli + " where id=" + mainData.getLong(1, cli + "Id") + ";");
        list.append("select id, man from " + cli + "t where id = " + mainData.getLong(1, "manId") + ";");
        list.append("select id, code, sym from cur where id = " + mainData.getLong(1, "curId") + ";");
        //split footer
        StringBuffer proIds = new StringBuffer("-1");
        for (int i = 1; i <= mainFooter.size(); i++) {
            proIds.append("," + mainFooter.getLong(i, "proId"));
        }
        // Today's date bounds the price validity check in the next statement, so unit codes
        // reflect prices in force on the day the template is read.
        String tDate = DateLib.dateToString(DateLib.getCurDate());
        list.append("select id, code from pro where find_in_set(id,'" + proIds + "');");
        // unitTable keeps only price rows in force today (expired 0 and today between effDate and
        // endDate), joined to their unit code. allUnit, in the next statement, keeps every price
        // row of those products; footer unit ids are resolved through both tables.
        list.append("select a.id, a.hId, a.unitId, a.ratioN, a.ratioD, b.code from price a, unit b where a.id != 0 and find_in_set(a.hId,'" + proIds + "') and a.expired = 0 and '" + tDate + "' between a.effDate and a.endDate and a.unitId = b.id;");
        list.append("select a.id, a.hId, a.unitId from price a where a.id != 0 and find_in_set(a.hId,'" + proIds + "');");
        //split disc
        StringBuffer accIds = new StringBuffer("-1");
        for (int i = 1; i <= mainDisc.size(); i++) {
            accIds.append("," + mainDisc.getLong(i, "accId"));
        }
        list.append("select id, code from chacc where find_in_set(id,'" + accIds + "');");

        // Starts with an empty quoted string so the IN list stays valid when neither option adds a
        // field. With virtual departments and inventory both enabled it becomes
        // '','<main>.virDeptId','<main>.locId'.
        String addField = "''";
        if(VirDeptUtil.enableVirDept(beId)){
            addField += ",'" + module.getMainTable() + ".virDeptId'";
        }

        if (TradeUtil.checkInventoryModule(beId, entity.getModuleType())) {
            addField += ",'" + module.getMainTable() + ".locId'";
        }
        // Reads the mobile-app field setup for this menu: required fields plus the optional extras
        // above, in priority order. These rows drive which fields appear in jsonRemark.
        list.append("select a.fieldName from coremobileappt a, coremobileapp b where a.hId = b.id and b.menuCode = '" + entity.getModuleType() + "' and (a.required = 1 or a.fieldName in (" + addField + ")) order by a.priority;");

        //split photo
        StringBuffer photoIds = new StringBuffer("-1");
        for (int i = 1; i <= photoTable.size(); i++) {
            photoIds.append("," + photoTable.getLong(i, "photoId"));
        }
        list.append("select id, imgCode from prophoto where find_in_set(id,'" + photoIds + "');");

        // Results by position: client, contact person, currency, products, effective units, all
        // units, charge accounts, field setup and product photos.
        List<SqlTable> results = CawDs.getResults(list.toString());
        SqlTable cliTable = results.get(0);
        SqlTable manTable = results.get(1);
        SqlTable curTable = results.get(2);
        SqlTable proTable = results.get(3);
        SqlTable unitTable = results.get(4);
        SqlTable allUnit = results.get(5);
        SqlTable accTable = results.get(6);
        SqlTable setting = results.get(7);
        SqlTable proPhoto = results.get(8);

        // Localized descriptions and photo links are resolved in the fetched tables before any of
        // their values are copied into JSON.
        MerpPhoneUtil.handleI18InfoField(moduleName, cliTable, "cus", "desc", "desc");

        MerpPhoneUtil.handlePhoto(proPhoto);

        String footerName = module.getParam().get("mainFooter");
        MerpPhoneUtil.handleI18InfoField(moduleName, mainFooter, footerName, "bDesc", "bDesc");
        MerpPhoneUtil.handleI18InfoField(moduleName, mainFooter, footerName, "dDesc", "dDesc");

        retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
        JSONObject queryObject = new JSONObject(true);
        // k holds the last seek result: the matching row number. The code treats any value not
        // above 0 as "not found" and writes empty or zero defaults instead.
        int k = -1;
        //main
        JSONObject main = new JSONObject(true);
        if(!fromTemp){
            main.put("id", mainData.getLong(1, "id"));
            main.put("code", mainData.getValueStr(1, "code"));
            main.put("rev", mainData.getValueStr(1, "rev"));
            main.put("iRev", mainData.getInteger(1, "iRev"));
        }
        // The client party is sent under neutral keys (cliId, cliCode, cliDesc) whether cus or ven
        // was used, so the app needs no sales/purchase branch.
        main.put("cliId", mainData.getLong(1, cli + "Id"));
        main.put("cliCode", cliTable.getString(1, "code"));
        main.put("cliDesc", cliTable.getString(1, "desc"));
        main.put("manId", mainData.getLong(1, "manId"));
        main.put("man", manTable.getString(1,  "man"));
        main.put("position", mainData.getString(1, "position"));
        main.put("curId", mainData.getLong(1, "curId"));
        main.put("curCode", curTable.getString(1, "code"));
        main.put("curSym", curTable.getString(1, "sym"));
        main.put("rate", mainData.getDouble(1, "rate"));
        main.put("vatPer", mainData.getDouble(1, "vatPer"));
        main.put("dDate", MerpPhoneUtil.getDateStr(mainData.getValue(1, "dDate")));
        queryObject.put("jsonMain", main);
        //footer
        JSONArray footerArray = new JSONArray();
        for (int i = 1; i <= mainFooter.size(); i++) {
            JSONObject footer = new JSONObject(true);
            if(!fromTemp){
                footer.put("id", mainFooter.getLong(i, "id"));
            }
            footer.put("proId", mainFooter.getLong(i,"proId"));
            // The product code is matched by proId; an unknown product gives an empty proCode
            // rather than failing the whole reply.
            k = MacSqlTableLib.seek(proTable, new String[]{"id"}, mainFooter, new String[]{"proId"}, i);
            if(k > 0){
                footer.put("proCode", proTable.getString(k,"code"));
            }else{
                footer.put("proCode", "");
            }
            footer.put("lot", mainFooter.getString(i,"lot"));
            footer.put("bDesc", mainFooter.getString(i,"bDesc"));
            footer.put("dDesc", mainFooter.getString(i,"dDesc"));
            footer.put("dDate", MerpPhoneUtil.getDateStr(mainFooter.getValue(i,"dDate")));
            footer.put("qty1", mainFooter.getDouble(i,"qty1"));
            footer.put("qty2", mainFooter.getDouble(i,"qty2"));
            footer.put("qty", mainFooter.getDouble(i,"qty"));
            // A footer unit id points at a price row. It is found first in allUnit, then matched
            // in unitTable on hId and unitId, so the id sent back is the effective price row for
            // the same product and unit. Example: unit1Id 40 finds allUnit row 40 (hId 5, unitId
            // 3); the unitTable row with hId 5 and unitId 3 has id 52, so 52 is sent. Without an
            // effective price today, the pair is 0 and empty.
            k = MacSqlTableLib.seek(allUnit, new String[]{"id"}, mainFooter, new String[]{"unit1Id"}, i);
            if(k > 0){
                int kk = MacSqlTableLib.seek(unitTable, new String[]{"hId", "unitId"}, allUnit, k);
                if(kk > 0){
                    footer.put("unit1Id", unitTable.getLong(kk,"id"));
                    footer.put("unit1Code", unitTable.getString(kk,"code"));
                }else{
                    footer.put("unit1Id", 0L);
                    footer.put("unit1Code", "");
                }
            }else{
                footer.put("unit1Id", 0L);
                footer.put("unit1Code", "");
            }
            k = MacSqlTableLib.seek(allUnit, new String[]{"id"}, mainFooter, new String[]{"unit2Id"}, i);
            if(k > 0){
                int kk = MacSqlTableLib.seek(unitTable, new String[]{"hId", "unitId"}, allUnit, k);
                if(kk > 0){
                    footer.put("unit2Id", unitTable.getLong(kk,"id"));
                    footer.put("unit2Code", unitTable.getString(kk,"code"));
                }else{
                    footer.put("unit2Id", 0L);
                    footer.put("unit2Code", "");
                }
            }else{
                footer.put("unit2Id", 0L);
                footer.put("unit2Code", "");
            }
            k = MacSqlTableLib.seek(allUnit, new String[]{"id"}, mainFooter, new String[]{"unitId"}, i);
            if(k > 0){
                int kk = MacSqlTableLib.seek(unitTable, new String[]{"hId", "unitId"}, allUnit, k);
                if(kk > 0){
                    footer.put("unitId", unitTable.getLong(kk,"id"));
                    footer.put("unitCode", unitTable.getString(kk,"code"));
                }else{
                    footer.put("unitId", 0L);
                    footer.put("unitCode", "");
                }
            }else{
                footer.put("unitId", 0L);
                footer.put("unitCode", "");
            }
            footer.put("up", mainFooter.getDouble(i,"up"));
            footer.put("disc", mainFooter.getDouble(i,"disc"));
            footer.put("amt", mainFooter.getDouble(i,"amt"));
            footer.put("vatPer", mainFooter.getDouble(i,"vatPer"));
            footer.put("preTaxUp", mainFooter.getDouble(i,"preTaxUp"));
            footer.put("preTaxAmt", mainFooter.getDouble(i,"preTaxAmt"));
            footer.put("taxAmt", mainFooter.getDouble(i,"taxAmt"));

            // The source document code is looked up with a lookup type derived from this module
            // and the line's sourceType. A line with no resolvable source gets an empty
            // sourceCode.
            long sourceId = mainFooter.getLong(i,"sourceId");
            String sourceType = mainFooter.getValueStr(i, "sourceType");
            String lookupType = BsFlowUtil.getSourceTranLookupType(entity.getModuleType(), sourceType);
            StLookupDto dto = StLookupLib.getDto(lookupType, sourceId);
            if(dto != null){
                footer.put("sourceCode", dto.getCode());
            }else{
                footer.put("sourceCode", "");
            }

            // proUnit lists every effective unit of this line's product with its ratioN and
            // ratioD, taken from the unitTable rows whose hId equals proId, so the app can switch
            // units on the line.
            long proId = mainFooter.getLong(i,"proId");
            JSONArray unitArray = new JSONArray();
            for(int j = 1; j <= unitTable.size(); j++){
                if(proId == unitTable.getLong(j, "hId")){
                    JSONObject unit = new JSONObject(true);
                    unit.put("unitId", unitTable.getValue(j, "id"));
                    unit.put("unitCode", unitTable.getValue(j, "code"));
                    unit.put("ratioN", unitTable.getValue(j, "ratioN"));
                    unit.put("ratioD", unitTable.getValue(j, "ratioD"));
                    unitArray.add(unit);
                }
            }
            footer.put("proUnit", unitArray);

            // Photos are tied to a footer line through footerKey, not row order. Each match gets
            // its photo id and description, plus the urlLink found in proPhoto by photoId, or
            // empty when no image row matches.
            String footerKey = mainFooter.getValueStr(i, "footerKey");
            JSONArray photoArray = new JSONArray();
            for(int j = 1; j <= photoTable.size(); j++){
                if(footerKey.equals(photoTable.getValueStr(j, "footerKey"))){
                    JSONObject photo = new JSONObject(true);
                    photo.put("photoId", photoTable.getValue(j, "photoId"));
                    photo.put("photoDesc", photoTable.getValue(j, "desc"));

                    k = MacSqlTableLib.seek(proPhoto, new String[]{"id"}, photoTable, new String[]{"photoId"}, j);
                    if(k > 0){
                        photo.put("urlLink", proPhoto.getValue(k, "urlLink"));
                    }else{
                        photo.put("urlLink", "");
                    }
                    photoArray.add(photo);
                }
            }
            footer.put("proPhoto", photoArray);

            // Fields already sent under their own keys are passed as skip fields, so "other"
            // carries only the remaining footer columns. A field added above should also be listed
            // here to keep it out of "other".
            ArrayList<String> skipFieldList = MerpPhoneUtil.getSkipFields(footerName, "proId", "lot", "bDesc", "dDesc", "dDate", "qty1", "qty2", "qty", "unit1Id", "unit2Id","unitId","up", "disc", "amt","vatPer","preTaxUp","preTaxAmt","taxAmt");
            footer.put("other", MerpPhoneUtil.transaleSqlTableToObject(mainFooter, i, skipFieldList));
            footerArray.add(footer);
        }
        queryObject.put("jsonFooter", footerArray);

        //charge
        JSONArray discArray = new JSONArray();
        // Charge lines come from the mainDisc table and are sent as jsonCharge. accDesc is taken
        // from the line's bDesc column, and accCode is looked up in accTable by accId.
        for (int i = 1; i <= mainDisc.size(); i++) {
            JSONObject disc = new JSONObject(true);
            if(!fromTemp){
                disc.put("id", mainDisc.getLong(i, "id"));
            }
            disc.put("accId", mainDisc.getLong(i,"accId"));
            k = MacSqlTableLib.seek(accTable, new String[]{"id"}, mainDisc, new String[]{"accId"}, i);
            if(k > 0){
                disc.put("accCode", accTable.getString(k,"code"));
            }else{
                disc.put("accCode", "");
            }
            disc.put("accDesc", mainDisc.getString(i,"bDesc"));
            disc.put("c_d", mainDisc.getValue(i,"c_d"));
            disc.put("discRate", mainDisc.getDouble(i,"discRate"));
            disc.put("amt", mainDisc.getDouble(i,"amt"));
            disc.put("vatPer", mainDisc.getDouble(i,"vatPer"));
            disc.put("preTaxAmt", mainDisc.getDouble(i,"preTaxAmt"));
            disc.put("taxAmt", mainDisc.getDouble(i,"taxAmt"));
            ArrayList<String> skipFieldList = MerpPhoneUtil.getSkipFields(module.getParam().get("mainDisc"), "accId", "accDesc", "c_d", "discRate", "amt", "vatPer", "preTaxAmt", "taxAmt");
            disc.put("other", MerpPhoneUtil.transaleSqlTableToObject(mainDisc, i, skipFieldList));
            discArray.add(disc);
        }
        queryObject.put("jsonCharge", discArray);

        //remark
        String remTableName = module.getParam().get("remTable");
        // Remark fields are named "<table>.<column>". Setting rows whose name starts with the main
        // table name are read from mainData, and those starting with the remark table name are
        // read from remTable. Their column part joins the matching skip list so the same value
        // does not reappear in "other".
        DdTable mdTable = CawGlobal.getDDTable(module.getMainTable());
        DdTable rmTable = CawGlobal.getDDTable(remTableName);
        ArrayList<String> skipFieldList1 = MerpPhoneUtil.getSkipFields(module.getMainTable(), "cusId", "venId","manId", "man", "position", "cur", "rate", "vatPer", "dDate");
        ArrayList<String> skipFieldList2 = MerpPhoneUtil.getSkipFields(remTableName);
        JSONObject remark = new JSONObject(true);
        for(int i = 1 ; i <= setting.size(); i++){
            String fieldName = setting.getValueStr(i, "fieldName");
            if(fieldName.startsWith(module.getMainTable())){
                MerpPhoneUtil.setJsonRemark(remark, mainData, fieldName, mdTable);
                // The column part is whatever follows the first dot, e.g. "<main>.staffId" adds
                // "staffId" to the header skip list.
                skipFieldList1.add(fieldName.substring(fieldName.indexOf(".") + 1));
            }else if(fieldName.startsWith(module.getParam().get("remTable"))){
                MerpPhoneUtil.setJsonRemark(remark, remTable, fieldName, rmTable);
                skipFieldList2.add(fieldName.substring(fieldName.indexOf(".") + 1));
            }
        }
        // The exchange rate is marked editable only when the document currency differs from the
        // domestic currency; domestic currency id 1 with curId 3 gives rate.isEdit true, and curId
        // 1 gives false.
        if(remark.containsKey(module.getMainTable() + ".rate")){
            long curId = mainData.getLong(1, "curId");
            remark.put(module.getMainTable() + ".rate.isEdit", MacUtil.getDomCurId(beId) != curId);
        }

        // Staff editability follows MacUtil.isEditStaff and is added only when staffId is one of
        // the configured remark fields.
        if(remark.containsKey(module.getMainTable() + ".staffId")){
            remark.put(module.getMainTable() + ".staffId.isEdit", MacUtil.isEditStaff());
        }

        // Header and remark columns not configured as remark fields go under "other" with
        // table-qualified keys, e.g. a remark column memo becomes "<remTable>.memo", the same
        // naming used by the configured entries.
        JSONObject json1 = MerpPhoneUtil.transaleSqlTableToObject(mainData, 1, skipFieldList1);
        JSONObject json2 = MerpPhoneUtil.transaleSqlTableToObject(remTable, 1, skipFieldList2);
        JSONObject obj = new JSONObject(true);
        for(Map.Entry<String, Object> et : json1.entrySet()){
            obj.put(module.getMainTable() + "." + et.getKey(), et.getValue());
        }
        for(Map.Entry<String, Object> et : json2.entrySet()){
            obj.put(remTableName + "." + et.getKey(), et.getValue());
        }
        remark.put("other", obj);

        queryObject.put("jsonRemark", remark);

        retObj.put("data", queryObject);

        return Response.ok(retObj.toJSONString()).build();
    }

    public static Response wsGetStockTakeTemplate(long beId, SqlEntity entity){
        return wsGetStockTakeTemplate(beId, entity, true);
    }

    /**
     * Builds the stock-take reply: the header location, count lines with product, lot, counting
     * unit, base unit and location, and the remark fields. There are no charge or photo tables, so
     * the module only needs the mainFooter and remTable params.
     */
    public static Response wsGetStockTakeTemplate(long beId, SqlEntity entity, boolean fromTemp){
        JSONObject retObj = new JSONObject(true);
        String moduleName = entity.getModuleType();
        MerpPhoneUtil.setLang(moduleName);

        Module module = CawGlobal.getModule(moduleName);
        // Without the footer or remark table names the entity tables cannot be found, so the
        // method answers with code 2 and no data.
        if(module == null || !module.getParam().containsKey("mainFooter") || !module.getParam().containsKey("remTable")){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
            return Response.ok(retObj.toJSONString()).build();
        }

        SqlTable mainData = entity.getMainData();
        SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
        SqlTable remTable = entity.getData(module.getParam().get("remTable"));

        if(fromTemp){
            mainData.setValue(1, "id", 0L);
            mainData.setValue(1, "code", "");
            mainData.setValue(1, "tDate", MerpBeanUtil.getTranDate(beId, moduleName));
        }

        // As in the trading layout, count lines with proId 0 are removed before ids are collected
        // or JSON is built.
        TableDeleteAdapter delete = new TableDeleteAdapter(mainFooter){
            @Override
            public boolean condition() {
                return mainFooter.getLong(srcRow, "proId") == 0;
            }
        };
        delete.action();

        StringBuffer list = new StringBuffer();
        list.append("select id, code,`desc`,i18nField from loc where id=" + mainData.getLong(1, "locId") + ";");
        //proId,lotno,unitcount,unitid,locid
        StringBuffer proIds = new StringBuffer("-1");
        StringBuffer lotNoIds = new StringBuffer("-1");
        StringBuffer unitConIds = new StringBuffer("-1");
        StringBuffer unitBasIds = new StringBuffer("-1");
        StringBuffer locIds = new StringBuffer("-1");
        for (int i = 1; i <= mainFooter.size(); i++) {
            proIds.append("," + mainFooter.getLong(i, "proId"));
            lotNoIds.append("," + mainFooter.getLong(i, "lotNoId"));
            unitConIds.append("," + mainFooter.getLong(i, "unitCount"));
            unitBasIds.append("," + mainFooter.getLong(i, "unitId"));
            locIds.append("," + mainFooter.getLong(i, "locId"));
        }
        list.append("select id, code from pro where find_in_set(id,'" + proIds + "');");
        list.append("select id, lotno from lotcost where find_in_set(id,'" + lotNoIds + "');");
        // unitCount and unitId hold price row ids, so both are matched on price.id, not on a unit
        // id; only the counting-unit query also returns the conversion ratios.
        list.append("select a.id, a.ratioN, a.ratioD, b.code from price a, unit b where a.unitId = b.id and find_in_set(a.id,'" + unitConIds + "');");
        list.append("select a.id, b.code from price a, unit b where a.unitId = b.id and find_in_set(a.id,'" + unitBasIds + "');");
        list.append("select id, code,`desc`,i18nField from loc where find_in_set(id,'" + locIds + "');");

        String addField = "''";
        if(VirDeptUtil.enableVirDept(beId)){
            addField += ",'" + module.getMainTable() + ".virDeptId'";
        }
        if (TradeUtil.checkInventoryModule(beId, moduleName)) {
            addField += ",'" + module.getMainTable() + ".locId'";
        }
        // The field setup is read for the st and stlot menus together, so either stock-take module
        // uses the combined list of configured fields.
        list.append("select a.fieldName from coremobileappt a, coremobileapp b where a.hId = b.id and b.menuCode in('st', 'stlot') "
                + "and (a.required = 1 or a.fieldName in (" + addField + ")) order by a.priority;");

        // Results by position: header location, products, lots, counting units, base units, line
        // locations and field setup.
        List<SqlTable> results = CawDs.getResults(list.toString());
        SqlTable locTable = results.get(0);
        SqlTable proTable = results.get(1);
        SqlTable lotnoTable = results.get(2);
        SqlTable unitConTable = results.get(3);
        SqlTable unitBasTable = results.get(4);
        SqlTable locsTable = results.get(5);
        SqlTable setting = results.get(6);

        // Location descriptions are localized in both the header and the line location tables
        // before they are copied into JSON.
        MerpPhoneUtil.handleI18InfoField(moduleName, locTable, "loc", "desc", "desc");
        MerpPhoneUtil.handleI18InfoField(moduleName, locsTable, "loc", "desc", "desc");

        String footerName = module.getParam().get("mainFooter");
        MerpPhoneUtil.handleI18InfoField(moduleName, mainFooter, footerName, "bDesc", "bDesc");
        MerpPhoneUtil.handleI18InfoField(moduleName, mainFooter, footerName, "dDesc", "dDesc");

        retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
        JSONObject queryObject = new JSONObject(true);
        int k = -1;
        //main
        JSONObject main = new JSONObject(true);
        if(!fromTemp){
            main.put("id", mainData.getLong(1, "id"));
            main.put("code", mainData.getValueStr(1, "code"));
            main.put("rev", mainData.getValueStr(1, "rev"));
            main.put("iRev", mainData.getInteger(1, "iRev"));
        }
        // The header carries only the counted location; the code, rev and iRev identity fields are
        // added above only when not building from a template.
        main.put("locId", mainData.getLong(1, "locId"));
        main.put("locCode", locTable.getString(1, "code"));
        main.put("locDesc", locTable.getString(1, "desc"));
        queryObject.put("jsonMain", main);

        //footer
        JSONArray footerArray = new JSONArray();
        for (int i = 1; i <= mainFooter.size(); i++) {
            JSONObject footer = new JSONObject(true);
            if(!fromTemp){
                footer.put("id", mainFooter.getLong(i, "id"));
            }
            footer.put("proId", mainFooter.getLong(i,"proId"));
            k = MacSqlTableLib.seek(proTable, new String[]{"id"}, mainFooter, new String[]{"proId"}, i);
            if(k > 0){
                footer.put("proCode", proTable.getString(k,"code"));
            }else{
                footer.put("proCode", "");
            }
            footer.put("bDesc", mainFooter.getString(i, "bDesc"));
            footer.put("dDesc", mainFooter.getString(i, "dDesc"));
            footer.put("lotNoId", mainFooter.getLong(i,"lotNoId"));
            // lotno comes from lotcost when lotNoId resolves; otherwise the line's own lotno text
            // is sent.
            k = MacSqlTableLib.seek(lotnoTable, new String[]{"id"}, mainFooter, new String[]{"lotNoId"}, i);
            if(k > 0){
                footer.put("lotno", lotnoTable.getString(k,"lotno"));
            }else{
                footer.put("lotno", mainFooter.getString(i,"lotno"));
            }
            footer.put("lotnoLot", mainFooter.getString(i,"lotnoLot"));
            footer.put("qtyCount", mainFooter.getDouble(i,"qtyCount"));
            footer.put("unitCount", mainFooter.getLong(i,"unitCount"));
            // When the counting unit is not found, the ratio defaults to 1/1, so the app treats
            // counted and base quantities as equal.
            k = MacSqlTableLib.seek(unitConTable, new String[]{"id"}, mainFooter, new String[]{"unitCount"}, i);
            if(k > 0){
                footer.put("unitCountCode", unitConTable.getString(k,"code"));
                footer.put("ratioN", unitConTable.getInteger(k,"ratioN"));
                footer.put("ratioD", unitConTable.getInteger(k,"ratioD"));
            }else{
                footer.put("unitCountCode", "");
                footer.put("ratioN", 1);
                footer.put("ratioD", 1);
            }
            footer.put("qtyCountBasic", mainFooter.getDouble(i,"qtyCountBasic"));
            footer.put("unitId", mainFooter.getLong(i,"unitId"));
            k = MacSqlTableLib.seek(unitBasTable, new String[]{"id"}, mainFooter, new String[]{"unitId"}, i);
            if(k > 0){
                footer.put("unitCode", unitBasTable.getString(k,"code"));
            }else{
                footer.put("unitCode", "");
            }
            footer.put("qtyPhy", mainFooter.getDouble(i,"qtyPhy"));
            footer.put("qty", mainFooter.getDouble(i,"qty"));
            footer.put("qtyScan", mainFooter.getDouble(i,"qtyScan"));
            footer.put("up", mainFooter.getDouble(i,"up"));
            footer.put("locId", mainFooter.getLong(i,"locId"));
            // Each line has its own location code and localized description, found by the line's
            // locId, separate from the header location.
            k = MacSqlTableLib.seek(locsTable, new String[]{"id"}, mainFooter, new String[]{"locId"}, i);
            if(k > 0){
                footer.put("locCode", locsTable.getString(k,"code"));
                footer.put("locDesc", locsTable.getString(k,"desc"));
            }else{
                footer.put("locCode", "");
                footer.put("locDesc", "");
            }
            // Fields sent under their own keys are skipped, so "other" carries only the remaining
            // count-line columns.
            ArrayList<String> skipFieldList = MerpPhoneUtil.getSkipFields(footerName, "proId", "bDesc", "dDesc", "lotNoId","lotno","lotnoLot","qtyCount","unitCount","qtyCountBasic","unitId","qtyPhy","qty");
            footer.put("other", MerpPhoneUtil.transaleSqlTableToObject(mainFooter, i, skipFieldList));
            footerArray.add(footer);
        }
        queryObject.put("jsonFooter", footerArray);

        //remark
        DdTable mdTable = CawGlobal.getDDTable("mainstlot");
        DdTable rmTable = CawGlobal.getDDTable("remstlot");
        ArrayList<String> skipFieldList1 = MerpPhoneUtil.getSkipFields("mainstlot", "locId");
        ArrayList<String> skipFieldList2 = MerpPhoneUtil.getSkipFields("remstlot");
        JSONObject remark = new JSONObject(true);
        for(int i = 1 ; i <= setting.size(); i++){
            String fieldName = setting.getValueStr(i, "fieldName");
            if(fieldName.startsWith("main")){
                MerpPhoneUtil.setJsonRemark(remark, mainData, fieldName, mdTable);
                skipFieldList1.add(fieldName.substring(fieldName.indexOf(".") + 1));
            }else if(fieldName.startsWith(module.getParam().get("remTable"))){
                MerpPhoneUtil.setJsonRemark(remark, remTable, fieldName, rmTable);
                skipFieldList2.add(fieldName.substring(fieldName.indexOf(".") + 1));
            }
        }
        // Rate and staff editability flags are added only when those fields are among the
        // configured remark entries, using the same rules as the trading layout.
        if(remark.containsKey(module.getMainTable() + ".rate")){
            long curId = mainData.getLong(1, "curId");
            remark.put(module.getMainTable() + ".rate.isEdit", MacUtil.getDomCurId(beId) != curId);
        }
        if(remark.containsKey(module.getMainTable() + ".staffId")){
            remark.put(module.getMainTable() + ".staffId.isEdit", MacUtil.isEditStaff());
        }

        JSONObject json1 = MerpPhoneUtil.transaleSqlTableToObject(mainData, 1, skipFieldList1);
        JSONObject json2 = MerpPhoneUtil.transaleSqlTableToObject(remTable, 1, skipFieldList2);
        JSONObject obj = new JSONObject(true);
        for(Map.Entry<String, Object> et : json1.entrySet()){
            obj.put("mainstlot" + "." + et.getKey(), et.getValue());
        }
        for(Map.Entry<String, Object> et : json2.entrySet()){
            obj.put("remstlot" + "." + et.getKey(), et.getValue());
        }
        remark.put("other", obj);

        queryObject.put("jsonRemark", remark);

        retObj.put("data", queryObject);

        return Response.ok(retObj.toJSONString()).build();
    }

    /**
     * Stock-take types st and stlot go to wsSaveStockTake; every other type is saved as a trading
     * order with charges and calculations.
     */
    public static Response wsSaveTran(long beId, long templateId, String tranType,String jsonMain, String jsonFooter,String jsonCharge, String jsonRemark, CawEntityCurdAction curdEJB) {
        if(MacUtil.isIn(tranType, "st","stlot")){
            return wsSaveStockTake(beId, templateId, tranType, jsonMain, jsonFooter, jsonCharge, jsonRemark, curdEJB);
        }
        return wsSaveTranOrder(beId, templateId, tranType, jsonMain, jsonFooter, jsonCharge, jsonRemark, curdEJB);
    }

    /**
     * Saves a trading document from client JSON. It creates a blank entity and seeds the header
     * and remark rows from an existing record or a template. Then it overlays the JSON, drops
     * empty lines, runs the calculation handlers, checks required fields, saves, and finally
     * attempts an approval submission.
     */
    public static Response wsSaveTranOrder(long beId, long templateId, String tranType, String jsonMain, String jsonFooter,String jsonCharge, String jsonRemark, CawEntityCurdAction curdEJB) {
        JSONObject retObj = new JSONObject();
        // A positive id in jsonMain means an existing document is being edited; 0 or a negative id
        // means a new document, optionally seeded from templateId.
        long entityId = ConvertLib.toLong(MerpPhoneUtil.getJsonValue(jsonMain, "id"));

        boolean fromTemp = entityId <= 0;

        // beId 0 or an empty transaction type stops the request with code 7 before any module or
        // entity work.
        if (beId == 0 || StringLib.isEmpty(tranType)) {
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 7);
            return Response.ok(retObj.toJSONString()).build();
        }

        Module module = CawGlobal.getModule(tranType);
        if(module == null || !module.getParam().containsKey("mainFooter") || !module.getParam().containsKey("mainDisc") || !module.getParam().containsKey("remTable")){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
            return Response.ok(retObj.toJSONString()).build();
        }

        // createEntity supplies every table of the module with its columns. Only the header row
        // and the first remark row are then copied from the existing record or the template;
        // footer, charge and photo lines are not copied.
        SeCreateParam createParam = new SeCreateParam(tranType);
        createParam.setMenuCode(tranType);
        EntityResult createResult = curdEJB.createEntity(createParam);
        SqlEntity entity = createResult.getEntity();

        String remTableName = module.getParam().get("remTable");
        if(!fromTemp){
            if(entityId != 0){
                SqlEntity tempEntity = MerpSearchUtil.getEntity(tranType, entityId, retObj);
                // MerpSearchUtil reports lookup failures by filling retObj, so a non-empty retObj
                // right after the call ends the request with that content.
                if(!retObj.isEmpty()){
                    return Response.ok(retObj.toJSONString()).build();
                }

                if(tempEntity != null){
                    SqlTableLib.copyRow(1, tempEntity.getMainData(), 1, entity.getMainData());
                    SqlTableLib.copyRow(1, tempEntity.getData(remTableName), 1, entity.getData(remTableName));
                }
            }
        }else{
            if(templateId != 0){
                SqlEntity tempEntity = MerpSearchUtil.getTemplate(templateId, retObj);
                if(!retObj.isEmpty()){
                    return Response.ok(retObj.toJSONString()).build();
                }

                if(tempEntity != null){
                    SqlTableLib.copyRow(1, tempEntity.getMainData(), 1, entity.getMainData());
                    SqlTableLib.copyRow(1, tempEntity.getData(remTableName), 1, entity.getData(remTableName));
                }
            }
        }
        SqlTable mainData = entity.getMainData();
        SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
        SqlTable mainDisc = entity.getData(module.getParam().get("mainDisc"));
        SqlTable remTable = entity.getData(module.getParam().get("remTable"));
        SqlTable photo = entity.getData(module.getParam().get("photoTable"));

        // The header starts with no id, the caller's beId, and today as both transaction and
        // delivery date; the client JSON is applied after these defaults.
        mainData.setValue(1, "id", 0L);
        mainData.setValue(1, "beId", beId);
        mainData.setValue(1, "tDate", DateLib.getCurDate());
        mainData.setValue(1, "dDate", DateLib.getCurDate());

        //footer
        for (int i = 1; i <= mainFooter.size(); i++) {
            if (mainFooter.getLong(i, "sourceId") == 0) {
                mainFooter.setValue(i, "sourceType", "pro");
                mainFooter.setValue(i, "sourceId", 0L);
                mainFooter.setValue(i, "sourceLot", "");
            }
            if (mainFooter.isFieldExist("dDate")) {
                mainFooter.setValue(i, "dDate", DateLib.getCurDate());
            }
            if (mainFooter.isFieldExist("cusDDate")) {
                mainFooter.setValue(i, "cusDDate", DateLib.getCurDate());
            }
        }

        // Client JSON is applied in this order: header; footer, with the photo table cleared first
        // and passed along; charges; then remark values for the main table and the remark table,
        // each picked by its table-name prefix.
        MerpPhoneUtil.resetData(mainData, jsonMain, "jsonMain", "");
        photo.clear();
        MerpPhoneUtil.resetData(mainFooter, jsonFooter, "jsonFooter", "", photo);
        MerpPhoneUtil.resetData(mainDisc, jsonCharge, "jsonCharge", "");
        MerpPhoneUtil.resetData(mainData, jsonRemark, "jsonRemark", module.getMainTable());
        MerpPhoneUtil.resetData(remTable, jsonRemark, "jsonRemark", module.getParam().get("remTable"));

        // Localized text columns are rebuilt for each table after the JSON values are in place, so
        // these calls must stay after resetData.
        MerpPhoneUtil.resetI18nField(mainData, module.getMainTable());
        MerpPhoneUtil.resetI18nField(mainFooter, module.getParam().get("mainFooter"));
        MerpPhoneUtil.resetI18nField(mainDisc, module.getParam().get("mainDisc"));
        MerpPhoneUtil.resetI18nField(remTable, module.getParam().get("remTable"));

        // The source defaults run again after the JSON because lines sent by the client may have
        // no source. Dates still empty now take the header dDate rather than today, and
        // genSubFooterkey is called for each line.
        for (int i = 1; i <= mainFooter.size(); i++) {
            if (mainFooter.getLong(i, "sourceId") == 0) {
                mainFooter.setValue(i, "sourceType", "pro");
                mainFooter.setValue(i, "sourceId", 0L);
                mainFooter.setValue(i, "sourceLot", "");
            }
            if (mainFooter.isFieldExist("dDate") && mainFooter.getValue(i, "dDate") == null) {
                mainFooter.setValue(i, "dDate", mainData.getValue(1, "dDate"));
            }
            if (mainFooter.isFieldExist("cusDDate") && mainFooter.getValue(i, "cusDDate") == null) {
                mainFooter.setValue(i, "cusDDate", mainData.getValue(1, "dDate"));
            }
            MacUtil.genSubFooterkey(i, mainFooter);
        }

        // Lines with no product and charges with no account are dropped only after the JSON is
        // applied, so blank rows from the app never reach the calculations or the save.
        ITableDelete delete = new TableDeleteAdapter(mainFooter) {
            @Override
            public boolean condition() {
                return mainFooter.getLong(srcRow, "proId") == 0;
            }
        };
        delete.action();
        // delete charge
        delete = new TableDeleteAdapter(mainDisc) {
            @Override
            public boolean condition() {
                return mainDisc.getLong(srcRow, "accId") == 0;
            }
        };
        delete.action();

        // Every IMacCalcHandler implementation found is placed in a two-column table and reordered
        // by its getOrder value through changeOrder. Each handler's calc_invamt then runs in the
        // resulting row order on the same header, footer and charge tables.
        SqlTable handlerTable = new SqlTable();
        handlerTable.addField(new SqlTableField("handler", IMacCalcHandler.class));
        handlerTable.addField(new SqlTableField("order", Integer.class));
        List<IMacCalcHandler> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler", IMacCalcHandler.class);
        for (IMacCalcHandler impl : instanceList) {
            int row = handlerTable.addRow();
            handlerTable.setValue(row, "handler", impl);
            handlerTable.setValue(row, "order", impl.getOrder());
        }
        MacSqlTableLib.changeOrder(handlerTable, "order");

        for (int i = 1; i <= handlerTable.size(); i++) {
            IMacCalcHandler impl = (IMacCalcHandler) handlerTable.getValue(i, "handler");
            impl.calc_invamt(beId, tranType, mainData, mainFooter, mainDisc);
        }

        // Lot ids are resolved after the calculations and before the save-as and required-field
        // checks, which read the finished tables.
        MerpPhoneUtil.resetLotNoId(mainFooter);

        // When checkSaveAs reports that this edit is to be stored as a new record, id and iRev go
        // back to 0, as for a new document.
        boolean saveAs = MerpPhoneUtil.checkSaveAs(tranType, mainData);
        if(saveAs){
            mainData.setValue(1, "id", 0L);
            mainData.setValue(1, "iRev", 0);
        }

        // Required fields are checked before the save; a missing one returns code 2 with the
        // message mapped against the entity, and nothing is stored.
        CheckMsg requiredMsg = MerpPhoneUtil.checkRequired(tranType, entity);
        if(requiredMsg != null){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
            handlerErrorMsg(retObj, requiredMsg, entity);
            return Response.ok(retObj.toJSONString()).build();
        }

        // The save goes through updateEntity with insertMir enabled and import_save set in the
        // JSON parameters.
        SeSaveParam param = new SeSaveParam(entity.getModuleType());
        param.setMenuCode(entity.getModuleType());
        param.setSqlEntity(entity);
        param.setInsertMir(true);
        param.getJsonParam().put("import_save", true);
        CheckResult result = curdEJB.updateEntity(param);
        // On a pass, the reply carries the saved id and code, and an approval submission is
        // attempted. The first result message with a description goes under "message", and
        // handlerMsg returning true ends the loop. A failed check or a null result gives code 2.
        if (result != null) {
            if (result.isPass()) {
                JSONObject query = new JSONObject();
                query.put("orderId", result.getEntityId());
                query.put("orderCode", entity.getMainData().getValueStr(1, "code"));
                submitRecord(query, entity.getModuleType(), result.getEntityId());
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
                retObj.put("data", query);
                List<CheckMsg> msgs = result.getMsgs();
                if (msgs != null && msgs.size() > 0) {
                    for (CheckMsg msg : msgs) {
                        if(handlerMsg(retObj, msg)){
                            break;
                        }
                    }
                }
            }else{
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
                handlerErrorMsg(retObj, result.getMsgs(), entity);
            }
        } else {
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
        }

        return Response.ok(retObj.toJSONString()).build();
    }

    /**
     * Saves a stock-take document along the same path as wsSaveTranOrder, but without charges,
     * photos or calculation handlers; it can also append stock balance lines and only submits new
     * or save-as records for approval.
     */
    public static Response wsSaveStockTake(long beId, long templateId, String tranType, String jsonMain, String jsonFooter,String jsonCharge, String jsonRemark, CawEntityCurdAction curdEJB) {
        JSONObject retObj = new JSONObject();
        long entityId = ConvertLib.toLong(MerpPhoneUtil.getJsonValue(jsonMain, "id"));

        boolean fromTemp = entityId <= 0;

        if (beId == 0 || StringLib.isEmpty(tranType)) {
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 7);
            return Response.ok(retObj.toJSONString()).build();
        }

        // From here on, the module, the created entity, the lookups and the reply's tranType all
        // use stlot, even when st was requested.
        tranType = "stlot";
        Module module = CawGlobal.getModule(tranType);
        if(module == null || !module.getParam().containsKey("mainFooter") || !module.getParam().containsKey("remTable")){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
            return Response.ok(retObj.toJSONString()).build();
        }

        SeCreateParam createParam = new SeCreateParam(tranType);
        createParam.setMenuCode(tranType);
        EntityResult createResult = curdEJB.createEntity(createParam);
        SqlEntity entity = createResult.getEntity();
        String remTableName = module.getParam().get("remTable");
        if(!fromTemp){
            if(entityId != 0){
                SqlEntity tempEntity = MerpSearchUtil.getEntity(tranType, entityId, retObj);
                if(!retObj.isEmpty()){
                    return Response.ok(retObj.toJSONString()).build();
                }

                if(tempEntity != null){
                    SqlTableLib.copyRow(1, tempEntity.getMainData(), 1, entity.getMainData());
                    SqlTableLib.copyRow(1, tempEntity.getData(remTableName), 1, entity.getData(remTableName));
                }
            }
        }else{
            if(templateId != 0){
                SqlEntity tempEntity = MerpSearchUtil.getTemplate(templateId, retObj);
                if(!retObj.isEmpty()){
                    return Response.ok(retObj.toJSONString()).build();
                }

                if(tempEntity != null){
                    SqlTableLib.copyRow(1, tempEntity.getMainData(), 1, entity.getMainData());
                    SqlTableLib.copyRow(1, tempEntity.getData(remTableName), 1, entity.getData(remTableName));
                }
            }
        }
        SqlTable mainData = entity.getMainData();
        SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
        SqlTable remTable = entity.getData(module.getParam().get("remTable"));

        mainData.setValue(1, "id", 0L);
        mainData.setValue(1, "beId", beId);
        mainData.setValue(1, "tDate", DateLib.getCurDate());

        // Remark JSON is applied four times, for the mainstlot/remstlot and mainst/remst prefixes,
        // so remark keys named after either stock-take module's tables reach the header and remark
        // rows.
        MerpPhoneUtil.resetData(mainData, jsonMain, "jsonMain", "");
        MerpPhoneUtil.resetData(mainFooter, jsonFooter, "jsonFooter", "");
        MerpPhoneUtil.resetData(mainData, jsonRemark, "jsonRemark", "mainstlot");
        MerpPhoneUtil.resetData(remTable, jsonRemark, "jsonRemark", "remstlot");
        MerpPhoneUtil.resetData(mainData, jsonRemark, "jsonRemark", "mainst");
        MerpPhoneUtil.resetData(remTable, jsonRemark, "jsonRemark", "remst");

        MerpPhoneUtil.resetI18nField(mainData, module.getMainTable());
        MerpPhoneUtil.resetI18nField(mainFooter, module.getParam().get("mainFooter"));
        MerpPhoneUtil.resetI18nField(remTable, module.getParam().get("remTable"));

        // For each row it checks, condition() also copies the counted quantity and counting unit
        // into the base columns before deciding on removal. For example, a line counted as 3 with
        // unitCount 17 leaves with qtyCountBasic 3 and unitId 17.
        ITableDelete delete = new TableDeleteAdapter(mainFooter) {
            @Override
            public boolean condition() {
                mainFooter.setValue(srcRow, "qtyCountBasic", mainFooter.getValue(srcRow, "qtyCount"));
                mainFooter.setValue(srcRow, "unitId", mainFooter.getValue(srcRow, "unitCount"));
                return mainFooter.getLong(srcRow, "proId") == 0;
            }
        };
        delete.action();

        // When jsonMain carries needAdjustQty as "1" or "true" and count lines remain,
        // phone_stockTake is called with beId, the header locId, today and an XML list of the
        // lines' proId and lotNoId; each returned stock row is appended as a line.
        if(!StringLib.isEmpty(jsonMain) && jsonMain.contains("needAdjustQty") && mainFooter.size() > 0){
            JSONObject jsObj = JSONObject.parseObject(jsonMain);
            String needAdjustQty = ConvertLib.toString(jsObj.get("needAdjustQty"));
            if(needAdjustQty.equals("1") || needAdjustQty.equals("true")){
                //append stock balance rows with negated qty
                long locId = mainData.getLong(1, "locId");
                String tDate = DateLib.dateToString(DateLib.getCurDate());
                String proList = MacXMLUtil.buildXmlString(mainFooter, new String[]{"proId", "lotNoId"});
                SqlTable stockTable = CawDs.getResult("Call phone_stockTake(" + beId + ", " + locId + ", '" + tDate + "', '" + proList + "');");
                if(stockTable != null && stockTable.size() > 0){
                    // Each copied row is then addressed as mainFooter.size(), so this relies on
                    // copyRow adding the row at the end. qtyPhy takes the stock qty and qty takes
                    // its negative, e.g. stock qty 12 gives qtyPhy 12 and qty -12.
                    for(int i = 1; i <= stockTable.size(); i++){
                        SqlTableLib.copyRow(i, stockTable, mainFooter);
                        mainFooter.setValue(mainFooter.size(), "qtyPhy", stockTable.getValue(i, "qty"));
                        mainFooter.setValue(mainFooter.size(), "qty", -1.0 * stockTable.getValueNum(i, "qty"));
                    }
                }
            }
        }

        // beId is written again after the JSON overlay so the header carries the caller's business
        // entity when it is saved.
        mainData.setValue(1, "beId", beId);

        // Source defaults are applied after the stock balance lines are appended, so those lines
        // are covered too.
        for (int i = 1; i <= mainFooter.size(); i++) {
            if (mainFooter.getLong(i, "sourceId") == 0) {
                mainFooter.setValue(i, "sourceType", "pro");
                mainFooter.setValue(i, "sourceId", 0L);
                mainFooter.setValue(i, "sourceLot", "");
            }
        }
        //get lotnoId
        MerpPhoneUtil.resetLotNoId(mainFooter);

        boolean saveAs = MerpPhoneUtil.checkSaveAs(tranType, mainData);
        if(saveAs){
            mainData.setValue(1, "id", 0L);
            mainData.setValue(1, "iRev", 0);
        }

        CheckMsg requiredMsg = MerpPhoneUtil.checkRequired(tranType, entity);
        if(requiredMsg != null){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
            handlerErrorMsg(retObj, requiredMsg, entity);
            return Response.ok(retObj.toJSONString()).build();
        }

        SeSaveParam param = new SeSaveParam(entity.getModuleType());
        param.setMenuCode(entity.getModuleType());
        param.setSqlEntity(entity);
        param.setInsertMir(true);
        param.getJsonParam().put("import_save", true);
        CheckResult result = curdEJB.updateEntity(param);
        if (result != null) {
            if (result.isPass()) {
                JSONObject query = new JSONObject();
                query.put("orderId", result.getEntityId());
                query.put("orderCode", entity.getMainData().getValueStr(1, "code"));
                query.put("tranType", tranType);
                // An approval submission is attempted only for new or save-as records; saving
                // edits to an existing stock take skips it.
                if(fromTemp || saveAs){
                    submitRecord(query, entity.getModuleType(), result.getEntityId());
                }
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
                retObj.put("data", query);
                List<CheckMsg> msgs = result.getMsgs();
                if (msgs != null && msgs.size() > 0) {
                    for (CheckMsg msg : msgs) {
                        if(handlerMsg(retObj, msg)){
                            break;
                        }
                    }
                }
            }else{
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
                handlerErrorMsg(retObj, result.getMsgs(), entity);
            }
        } else {
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
        }

        return Response.ok(retObj.toJSONString()).build();
    }

    /**
     * Deletes a record after loading it and checking the current user's frame rights for its
     * module and business entity.
     */
    public static Response wsDeleteTran(String moduleName, long entityId, CawEntityCurdAction curdEJB) {
        JSONObject retObj = new JSONObject();
        SqlEntity entity = MerpSearchUtil.getEntity(moduleName, entityId, retObj);
        // A missing entity sets code 10; either that or any error the lookup already placed in
        // retObj ends the request before the rights check.
        if(entity == null){
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 10);
        }

        if (!retObj.isEmpty()) {
            return Response.ok(retObj.toJSONString()).build();
        }

        String accessMess = "";

        long uId = CawContext.getUser().getUid();
        long beId = entity.getMainData().getLong(1, "beId");
        long createUid = entity.getMainData().getLong(1, "createUid");
        String apvStatus = entity.getMainData().getValueStr(1, "status");
        UserRightInfo urInfo = UserLib.getRight(uId);
        // Rights are checked in this order, and the first failure wins. No right record or no
        // delete right gives msg.noRight. Deleting another user's record without delete_other
        // gives msg.noRight_other. Deleting an approved record without delete_apv gives
        // msg.cannotDeleteAproveRecord.
        FrameRight frameRight = urInfo.getFrameRight(moduleName, beId);
        if (frameRight == null) {
            accessMess = "msg.noRight";
        } else if (!frameRight.isDelete()) {
            accessMess = "msg.noRight";
        } else if (!frameRight.isDelete_other() && uId != createUid) {
            accessMess = "msg.noRight_other";
        } else if (!frameRight.isDelete_apv()
                && ApvStatus.Approved.getValue().equals(apvStatus)) {
            accessMess = "msg.cannotDeleteAproveRecord";
        }

        // A rights failure returns code 1 with the translated text under data.message, and the
        // delete is not attempted.
        if(!StringLib.isEmpty(accessMess)){
            JSONObject query = new JSONObject();
            query.put("message", CawGlobal.getMess(accessMess));
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 1);
            retObj.put("data", query);
            return Response.ok(retObj.toJSONString()).build();
        }

        SeDeleteParam param = new SeDeleteParam(moduleName);
        param.setMenuCode(moduleName);
        param.setEntityId(entityId);
        CheckResult result = curdEJB.deleteEntity(param);
        if(result != null){
            if(result.isPass()){
                JSONObject query = new JSONObject();
                query.put("message", CawGlobal.getMess("deleteSuccess"));
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
                retObj.put("data", query);
            }else{
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
                // Delete errors are mapped without an entity, since there is no edited data to
                // point the messages at.
                handlerErrorMsg(retObj, result.getMsgs(), null);
            }
        }else{
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
        }
        return Response.ok(retObj.toJSONString()).build();
    }

    /**
     * Copies a CheckMsg into retObj.message when it has an info description, and returns true then
     * so callers can stop at the first such message. Messages without a description leave retObj
     * unchanged and return false.
     */
    public static boolean handlerMsg(JSONObject retObj, CheckMsg msg){
        boolean status = false;
        if (!StringLib.isEmpty(msg.getInfo_desc())) {
            JSONObject message = new JSONObject();
            message.put("locatorKey", "");
            message.put("lockatorMess", "");
            message.put("errorDesc", msg.getInfo_desc());
            List<MsgLocator> locators = msg.getLocators();
            if (locators != null && locators.size() > 0) {
                // The first locator supplies the locator key and the translated caption of its
                // column from the data dictionary; any failure in that lookup is swallowed and
                // leaves the empty defaults set above.
                try{
                    MsgLocator locator = locators.get(0);
                    DdTable mdTable = CawGlobal.getDDTable(locator.getTableName());
                    DdColumn mdColumn = mdTable.getColumn().get(locator.getColName());
                    message.put("lockatorMess", CawGlobal.getMess(mdColumn.getMess()));

                    message.put("locatorKey", locator.getLocatorKey());
                }catch (Exception e){}
            }
            retObj.put("message", message);
            status = true;
        }


        return status;
    }

    private static void handlerErrorMsg(JSONObject retObj, List<CheckMsg> msgs, SqlEntity entity) {
        CoreMerpTemplateUtil.handlerErrorMsg(retObj, msgs, entity);
    }

    private static void handlerErrorMsg(JSONObject retObj, CheckMsg msg, SqlEntity entity) {
        CoreMerpTemplateUtil.handlerErrorMsg(retObj, msg, entity);
    }

    /**
     * Submits a saved record to the workflow when the module's approval setting requires it. It
     * returns without action for id 0, a missing setting, needApv false or apvDocSource
     * "chgNoteOnly". A non-OK workflow reply or any exception does not undo the save; it only puts
     * the translated apv.submitFailed text and the reason under "message" of the given object.
     */
    private static void submitRecord(JSONObject retObj, String moduleType, Long dataId) {
        if(dataId == 0){
            return;
        }
        try{
            ApvSettingLocal apvEJB = JNDILocator.getInstance().lookupEJB("ApvSettingEJB", ApvSettingLocal.class);
            SqlEntity apvSetting = apvEJB.getApvSetting(moduleType);
            if(apvSetting == null){
                return;
            }
            boolean needApv = apvSetting.getMainData().getBoolean(1, "needApv");
            String apvDocSource = apvSetting.getMainData().getString(1, "apvDocSource");
            if(!needApv || apvDocSource.equals("chgNoteOnly")){
                return;
            }

            WfLocal wfEjb = JNDILocator.getInstance().lookupEJB("WfEJB", WfLocal.class);
            Response res = wfEjb.submitRecord(moduleType, dataId, "", "", "");
            if(!RestFulLib.isResponseOK(res)){
                String info = CawGlobal.getMess("apv.submitFailed") + ":" + RestFulLib.getFirstMsgStr(res);
                retObj.put("message", info);
            }
        }catch (Exception e){
            retObj.put("message", CawGlobal.getMess("apv.submitFailed") + ":" + e.getMessage());
        }
    }

    /**
     * Applies jsonContact to the contact table of a customer (cus and cust) or vendor (ven and
     * vent), rebuilds its localized fields with the contact row count, and saves the whole entity.
     * The reply carries the entity's id and code, or code 2 with the mapped errors.
     */
    @Deprecated
    public static Response wsAddContact(long beId, boolean isCus, long entityId, String jsonContact, CawEntityCurdAction curdEJB) {
        String tranType = "cus";
        String contcatTableName = "cust";
        if(!isCus){
            tranType = "ven";
            contcatTableName = "vent";
        }
        MerpPhoneUtil.setLang(tranType);
        JSONObject retObj = new JSONObject();
        SqlEntity entity = MerpSearchUtil.getEntity(tranType, entityId, retObj);

        if (!retObj.isEmpty()) {
            return Response.ok(retObj.toJSONString()).build();
        }

        SqlTable contcat = entity.getData(contcatTableName);
        MerpPhoneUtil.resetData(contcat, jsonContact, "jsonContact", "");
        MerpPhoneUtil.resetI18nField(contcat, contcatTableName, contcat.size());

        SeSaveParam param = new SeSaveParam(entity.getModuleType());
        param.setMenuCode(entity.getModuleType());
        param.setInsertMir(true);
        param.setSqlEntity(entity);
        CheckResult result = curdEJB.updateEntity(param);
        if (result != null) {
            if (result.isPass()) {
                MerpPhoneUtil.getJSONObjert(retObj, 0);
                JSONObject query = new JSONObject();
                query.put("orderId", result.getEntityId());
                query.put("orderCode", entity.getMainData().getValueStr(1, "code"));
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
                retObj.put("data", query);
            }else{
                retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
                handlerErrorMsg(retObj, result.getMsgs(), entity);
            }
        } else {
            retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
        }

        return Response.ok(retObj.toJSONString()).build();
    }
}
