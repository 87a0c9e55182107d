/*
 * Entity hooks run by annotation around saving, creating and reading module records. The save
 * hooks, most limited to the ce01_core module, test rates and account currencies against the
 * business entity's domestic currency and require virtual departments. They put each offending
 * table, field and row into a locator on one CheckMsg. Others fill values in place, such as item
 * numbers, ce01Module and beId on sub rows, AI codes and a cleared completed state. checkOrder
 * sets the sequence of the ordered hooks, from -100 to 112. The three virtual-data hooks pair up:
 * create and read add empty tables for the module's cached UDF reference tables, and save empties
 * them.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfUpdateVirUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleChecker {

    // the rate must be 1 when the main currency is the domestic currency, and never negative
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDomCurAndRate(SeSaveParam param) {
        CheckMsg msg = null;

        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return msg;
        }

        SqlTable mainTable = param.getSqlEntity().getMainData();
        String mainField;
        String mainTab;
        long beId;
        long curId;

        mainTab = param.getSqlEntity().getMainTableName();
        if (mainTable.isFieldExist("beId") && mainTable.isFieldExist("curId") && mainTable.isFieldExist("rate")) {
            mainField = "beId";
            beId = mainTable.getLong(1, mainField);
            mainField = "curId";
            curId = mainTable.getLong(1, mainField);

            long domCurId = MacUtil.getDomCurId(beId);

            // case when master currency is the domestic currency
            if (curId == domCurId) {
                // Example: the domestic currency is 5, curId is 5 and rate is 1.05, so a message
                // with the domestic-rate text and a locator on the main rate field is built.
                if (mainTable.getDouble(1, "rate") != 1) {
                    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.domRateEqualToOne"));
                    msg.getLocators().add(new MsgLocator(mainTab, "rate"));
                }
            }

            // Tested after the domestic case, so a negative rate replaces any message built above
            // with one that carries only the rate locator.
            if (mainTable.getDouble(1, "rate") < 0.0) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.getLocators().add(new MsgLocator(mainTab, "rate"));
            }
        }

        return msg;
    }

    // footer rows in the domestic currency must have a rate of 1
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkFooterDomCurAndRate(SeSaveParam param) {
        CheckMsg msg = null;

        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return msg;
        }
        // run only when the EXTDATE_RUN_CHECK flag is passed
        if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
            return null;
        }

        SqlTable mainTable = param.getSqlEntity().getMainData();

        String rateField;
        long beId;

        // Sub tables are keyed by table name, and that key is what each locator names.
        Map<String, SqlTable> ftList = param.getSqlEntity().getSubDatas();

        if (mainTable.isFieldExist("beId")) {
            rateField = "beId";
            beId = mainTable.getLong(1, rateField);
            // The domestic currency is looked up once from the main row's business entity and
            // shared by every row checked below.
            long domCurId = MacUtil.getDomCurId(beId);

            // The lambda cannot assign the local msg, so failing rows are gathered here and the
            // message is built after the loop.
            ArrayList<JSONObject> errorList = new ArrayList<>();
            ftList.forEach((key, ft) -> {
                if (ft != null && ft.size() > 0 && ft.isFieldExist("curId") && ft.isFieldExist("rate")) {
                    for (int i = 1; i <= ft.size(); i++) {
                        // case when row currency is the domestic currency
                        if (ft.getLong(i, "curId") == domCurId) {
                            if (ft.getDouble(i, "rate") != 1) {
                                JSONObject errorJson = new JSONObject();
                                errorJson.put(key, i);
                                errorList.add(errorJson);
                            }
                        }
                    }
                }
            });

            if (errorList.size() > 0) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.domRateEqualToOne"));
                for (int i = 0; i < errorList.size(); i++) {
                    Set<Map.Entry<String, Object>> errorEntry = errorList.get(i).entrySet();
                    for (Map.Entry<String, Object> e : errorEntry) {
                        MsgLocator locator = new MsgLocator(e.getKey(), "rate");
                        // The row number was put into the JSON map as an Object, so it is read
                        // back through its string form.
                        locator.setRow(Integer.valueOf(e.getValue().toString()));
                        msg.getLocators().add(locator);
                    }
                }
                // Example: domestic currency 5 and a sub table with rows (curId 5, rate 1.2) and
                // (curId 5, rate 1) give one locator on that table's rate at row 1.
                if (msg.getLocators().size() > 0) {
                    return msg;
                }
            }
        }
        return msg;
    }


    /**
     * Applies only to modules that do not use a business entity and name a mainFooter table in
     * their params. The module named bsFLowType is skipped. The footer table found under that name
     * goes to MacCheckerUtil.checkEmptyTable, whose result is returned.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg checkEmptyTable(SeSaveParam param) {
        CheckMsg msg = null;
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return msg;
        }

        Module module = param.getModuleInfo();
        if (module != null) {
            if (!module.isUseBe() &&
                    module.getParam().containsKey("mainFooter")) {
                if (module.getName().equals("bsFLowType")) {
                    return msg;
                }
                String mainFooterTableName = module.getParam().get("mainFooter");
                SqlTable mainFooterTable = param.getSqlEntity().getData(mainFooterTableName);

                msg = MacCheckerUtil.checkEmptyTable(mainFooterTable, mainFooterTableName);
            }
        }

        return msg;
    }

    /**
     * Overwrites itemNo on every row of each sub table that has the field with the row's own
     * position. The stored numbers therefore follow the current row order whatever was entered.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 109)
    public CheckMsg resolveItemNo(SeSaveParam param) {
        // Runs for ce01_core and every application built on it (all are named ce01_...), and for
        // the UDF editor menu.
        if (!MacUtil.matchAppDependence(param.getModule(), "ce01_") && !MacUtil.isUdfEditor(param.getMenuCode())) {
            return null;
        }
        SqlEntity e = param.getSqlEntity();
        for (SqlTable t : e.getSubDatas().values()) {
            if (t.isFieldExist("itemNo")) {
                for (int i = 1; i <= t.size(); i++) {
                    if (t.isFieldExist("itemNo")) {
                        // The row index as text is passed to StringLib.padl with width 6 and a
                        // space fill.
                        t.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Order 110 runs it after resolveItemNo (109) and before the virtual-department and AI hooks
     * (111).
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 110)
    public CheckMsg checkModuleType(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }
        SqlEntity e = param.getSqlEntity();

        String moduleField = "ce01Module";
        String beIdFeild = "beId";
        SqlTable m = e.getMainData();
        String module = param.getModule();
        Long beId = 0l;

        // An empty main ce01Module is filled from the request module; otherwise the stored value
        // is copied down to sub rows that lack one, as the main beId is.
        if (m.isFieldExist(moduleField) || m.isFieldExist(beIdFeild)) {
            if (m.isFieldExist(moduleField)) {
                if (StringLib.isEmpty(m.getValueStr(1, moduleField))) {
                    m.setString(1, moduleField, module);
                } else {
                    // A stored main value wins over the request module for the sub rows below.
                    module = m.getValueStr(1, moduleField);
                }
            }
            if (m.isFieldExist(beIdFeild)) {
                beId = m.getLong(1, beIdFeild);
            }
            for (SqlTable t : e.getSubDatas().values()) {
                for (int i = 1; i <= t.size(); i++) {
                    // Only empty values are filled, so a sub row that already has its own
                    // ce01Module keeps it.
                    if (t.isFieldExist(moduleField) && StringLib.isEmpty(t.getValueStr(i, moduleField))) {
                        t.setValue(i, moduleField, module);
                    }
                    if (t.isFieldExist(beIdFeild) && t.getLong(i, beIdFeild) == 0) {
                        // a sub row without a business entity of its own takes the main row's (a
                        // user's role rows keep the entities chosen); it stays 0 when the main
                        // table has no beId field.
                        t.setValue(i, beIdFeild, beId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Order 99 puts it ahead of every other ordered save hook here except saveVirData (-100). It
     * acts only when the module has an erp_closedSetting cache entry and the record is new. It
     * never returns a message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99,actionBreaker = true)
    public CheckMsg chkCompletedSave(SeSaveParam param) {
        CheckMsg msg = null;
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }
        ClosedSetting closedSetting = (ClosedSetting) CawCache.getObject("erp_closedSetting", param.getModule());
        if (closedSetting == null) {
            return msg;
        }
        SqlTable mainTable = param.getSqlEntity().getMainData();
        // A main id of 0 marks a record not yet stored. An existing record, or one without a
        // completed field, is left as it is.
        if (mainTable != null && mainTable.isFieldExist("completed") && mainTable.getLong(1, "id") == 0L) {
            //clear the completed and completed date on first save
            mainTable.setValue(1, "completed", 0);
            if (mainTable.isFieldExist("completedDate")) {
                mainTable.setValue(1, "completedDate", DateLib.getEmptyTime());
            }
        } else {
            return msg;
        }

        Module module = param.getModuleInfo();
        // Every mainFooter row is reset too, so no footer row of a new record starts out
        // completed.
        if (module != null && module.getParam().containsKey("mainFooter")) {
            String mainFooterTableName = module.getParam().get("mainFooter");
            SqlTable mainFooter = param.getSqlEntity().getData(mainFooterTableName);
            if (mainFooter != null && mainFooter.isFieldExist("completed")) {
                for (int i = 1; i <= mainFooter.size(); i++) {
                    mainFooter.setValue(i, "completed", 0);
                }
            }
        }
        return msg;
    }

    /**
     * Runs only when VirDeptUtil.getFlag() is set and VirDeptUtil.enableVirDept allows the main
     * row's business entity. Then the main row and every sub row with virDeptId 0 get
     * REQUIRED_FIELD locators on one shared message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 111)
    public CheckMsg checkVirDept(SeSaveParam param) {
        CheckMsg msg = null;
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return msg;
        }
        // Filled from the module's skipCheckVirDept param, a semicolon-separated list of exempt
        // tables. For example, "a;b" skips tables a and b.
        Set<String> skipTableSet = new HashSet<>();
        Module module = CawGlobal.getModule(param.getModule());
        if (module != null) {
            if (module.getParam().containsKey("skipCheckVirDept")) {
                String tables = module.getParam().get("skipCheckVirDept");
                String[] skipTables = tables.split(";");
                for (String table : skipTables) {
                    skipTableSet.add(table);
                }
            }
        }

        SqlTable mainTable = param.getSqlEntity().getMainData();
        String mainField;
        String mainTab;
        long beId;

        mainTab = param.getSqlEntity().getMainTableName();
        if (!VirDeptUtil.getFlag()) {
            return msg;
        }
        if (mainTable.isFieldExist("beId") && mainTable.isFieldExist("virDeptId")) {
            mainField = "beId";
            beId = mainTable.getLong(1, mainField);

            boolean checkFlag = VirDeptUtil.enableVirDept(beId);
            if (checkFlag) {
                // The main row is exempt when the module's main table name appears in the skip
                // set.
                if (mainTable.getLong(1, "virDeptId") == 0l && !skipTableSet.contains(module.getMainTable())) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                    MsgLocator locator = new MsgLocator(mainTab, "virDeptId");
                    locator.setId(mainTable.getLong(1, "id"));
                    msg.getLocators().add(locator);
                }

                for (String tableName : param.getSqlEntity().getSubDatas().keySet()) {
                    SqlTable subTable = param.getSqlEntity().getData(tableName);
                    if (subTable.isFieldExist("virDeptId") && !skipTableSet.contains(tableName)) {
                        for (int i = 1; i <= subTable.size(); i++) {
                            if (subTable.getLong(i, "virDeptId") == 0l) {
                                // Created on the first failure, so failures on the main row and
                                // the sub rows end up in one message.
                                if (msg == null) {
                                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                                }
                                MsgLocator locator = new MsgLocator(tableName, "virDeptId");
                                // Every locator carries the main record's id. Sub-row locators
                                // also carry the 1-based row.
                                locator.setId(mainTable.getLong(1, "id"));
                                locator.setRow(i);
                                msg.getLocators().add(locator);

                            }
                        }
                    }
                }
            }
        }

        return msg;
    }

    /**
     * Copies analysis codes down from the main row into the sub tables named in the module's
     * aiTable param, a semicolon-separated list. Both the main table and each target need AI1 and
     * AI30. For each index from 1 to ErpStaticVar.AICode.numAICode with a non-zero main value, sub
     * rows still at 0 take that value. It never returns a message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 111)
    public CheckMsg updateAI1_30(SeSaveParam param) {
        CheckMsg msg = null;
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return msg;
        }

        SqlTable mainTable = param.getSqlEntity().getMainData();

        Module module = CawGlobal.getModule(param.getModule());
        if (module != null) {
            if (module.getParam().containsKey("aiTable") &&
                    mainTable.isFieldExist("AI1") && mainTable.isFieldExist("AI30")) {
                String tables = module.getParam().get("aiTable");
                String[] aiTables = tables.split(";");
                for (String table : aiTables) {
                    SqlTable footTab = param.getSqlEntity().getData(table);
                    if (footTab != null && footTab.size() > 0 && footTab.isFieldExist("AI1") && footTab.isFieldExist("AI30")) {
                        // Example: main AI3 is 12 and a sub table's AI3 values are 0 and 8. Row 1
                        // becomes 12 and row 2 keeps 8.
                        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
                            if (mainTable.getLong(1, "AI" + i) != 0) {
                                for (int rec = 1; rec <= footTab.size(); rec++) {
                                    if (footTab.getLong(rec, "AI" + i) == 0) {
                                        footTab.setValue(rec, "AI" + i, mainTable.getValue(1, "AI" + i));
                                    }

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
     * Only for modules that use a business entity. For each sub table with accId, the accounts are
     * read from chacc in one query per table. A row fails when its account has a non-zero curId
     * and the row's currency is neither the domestic one nor that account currency. Failing rows
     * become accId locators.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 112)
    public CheckMsg checkCurMatchWithFixedCurAcc(SeSaveParam param) {
        CheckMsg msg = null;
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return msg;
        }
        // The message is prepared up front but returned only when at least one locator was added.
        // Otherwise the method returns null.
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.curNotMatchWithFixedCurAccDesc"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.curNotMatchWithFixedCurAccDesc"));

        Module module = param.getModuleInfo();
        if (module == null || !module.isUseBe()) {
            return null;
        } else {
            SqlEntity sqlEntity = param.getSqlEntity();
            ArrayList<JSONObject> errorList = new ArrayList<>();

            SqlTable mainTable = param.getSqlEntity().getMainData();
            Map<String, SqlTable> footerMap = sqlEntity.getSubDatas();
            footerMap.forEach((key, footer) -> {
                if (footer.isFieldExist("accId")) {
                    StringBuilder sb = new StringBuilder();
                    // Comma-joined non-zero account ids. For example, rows with accId 7, 0 and 9
                    // give "7, 9", and the query ends in "in (7, 9 );".
                    String accIdList = "";

                    sb.append(" select id, curId from chacc where id in (");
                    for (int j = 1; j <= footer.size(); j++) {
                        if (footer.getLong(j, "accId") != 0)
                            accIdList += ("".equals(accIdList) ? "" : ", ") + footer.getLong(j, "accId");
                    }
                    sb.append(accIdList);
                    sb.append(" );");

                    // With no non-zero ids the query is not run, since its in list would be empty.
                    if (!accIdList.equals("")) {
                        SqlTable accList = CawDs.getSqlResult(sb.toString());

                        for (int m = 1; m <= footer.size(); m++) {

                            // Each row is matched to its account by id through a nested scan over
                            // the query result.
                            for (int n = 1; n <= accList.size(); n++) {
                                if (footer.getLong(m, "accId") != 0 && footer.getLong(m, "accId") == accList.getLong(n, "id")) {
                                    long accCurId = accList.getLong(n, "curId");
                                    long curId = 0;
                                    // The row currency comes from the sub table when it has curId,
                                    // otherwise from the main row, otherwise it stays 0.
                                    if (footer.isFieldExist("curId")) {
                                        curId = footer.getLong(m, "curId");
                                    } else if (mainTable.isFieldExist("curId")) {
                                        curId = mainTable.getLong(1, "curId");
                                    }
                                    long beId = mainTable.getLong(1, "beId");
                                    long domCurId = MacUtil.getDomCurId(beId);

                                    // when curId is not domCurId and curId not equals to accCurId and accCurId is also not equals to zero
                                    if (accCurId != 0 && curId != domCurId && curId != accCurId) {
                                        JSONObject errorJson = new JSONObject();
                                        errorJson.put(key, m);
                                        errorList.add(errorJson);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            if (errorList.size() > 0) {
                for (int i = 0; i < errorList.size(); i++) {
                    Set<Map.Entry<String, Object>> errorEntry = errorList.get(i).entrySet();
                    for (Map.Entry<String, Object> e : errorEntry) {
                        MsgLocator locator = new MsgLocator(e.getKey(), "accId");
                        locator.setRow(Integer.valueOf(e.getValue().toString()));
                        msg.getLocators().add(locator);
                    }
                }

                if (msg.getLocators().size() > 0) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * After a record is created, one empty table is added for each reference table listed in this
     * module's erp_udfUpdateVirRefTables cache entry. Each is generated from that reference table
     * and stored under the name given by UdfUpdateVirUtil.getUdfUdpateVirTableName. Order -100
     * runs it before create hooks with higher orders.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.CREATE, checkOrder = -100)
    public CheckMsg createVirData(SeCreateParam param) {
        SqlEntity e = param.getSqlEntity();
        String moduleName = param.getModule();
        List<String> udfUpdateVirRefTables = (List) CawCache.getObject("erp_udfUpdateVirRefTables", moduleName);
        if (udfUpdateVirRefTables != null && udfUpdateVirRefTables.size() > 0) {
            for (String refTableName : udfUpdateVirRefTables) {
                // genEmptyTable is called directly on the getData result, so each listed reference
                // table is expected to be present in the entity.
                SqlTable vir = e.getData(refTableName).genEmptyTable();
                e.getSubDatas().put(UdfUpdateVirUtil.getUdfUdpateVirTableName(refTableName), vir);
            }
        }
        return null;
    }

    /**
     * Does the same as createVirData after a read, so a loaded record carries the same empty
     * derived tables.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.READ, checkOrder = -100)
    public CheckMsg readVirData(SeReadParam param) {
        SqlEntity e = param.getSqlEntity();
        String moduleName = param.getModule();
        List<String> udfUpdateVirRefTables = (List) CawCache.getObject("erp_udfUpdateVirRefTables", moduleName);
        if (udfUpdateVirRefTables != null && udfUpdateVirRefTables.size() > 0) {
            for (String refTableName : udfUpdateVirRefTables) {
                SqlTable vir = e.getData(refTableName).genEmptyTable();
                e.getSubDatas().put(UdfUpdateVirUtil.getUdfUdpateVirTableName(refTableName), vir);
            }
        }
        return null;
    }

    /**
     * Before a save, clears each derived table that the create and read hooks added. Tables that
     * are absent or already empty are skipped. Order -100 runs it before every other ordered save
     * hook here.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -100)
    public CheckMsg saveVirData(SeSaveParam param) {
        SqlEntity e = param.getSqlEntity();
        String moduleName = param.getModule();
        List<String> udfUpdateVirRefTables = (List) CawCache.getObject("erp_udfUpdateVirRefTables", moduleName);
        if (udfUpdateVirRefTables != null && udfUpdateVirRefTables.size() > 0) {
            for (String refTableName : udfUpdateVirRefTables) {
                SqlTable vir = e.getData(UdfUpdateVirUtil.getUdfUdpateVirTableName(refTableName));
                if (vir != null && vir.size() > 0) {
                    vir.clear();
                }
            }
        }
        return null;
    }

}
