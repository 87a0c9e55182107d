/*
 * Runs save-time reference checks for business documents, driven by configured rules, and turns
 * each violation into a CheckMsg. A BEFORE-stage check records in the save's JSON parameters
 * whether the main row had id 0, and the later SAVING-stage triggerAfter reads that flag back. A
 * separate BEFORE-stage path, changNoteTriggerAfter, runs only when the parameters carry
 * changenote_saved. Each entry point first runs a foreign-key style check and returns at once on
 * its message, then builds UNION ALL queries from the module's cached ASaveChk rules and formats
 * one error per group from the first returned row.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.ASaveChkHandler;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChk;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChkItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MySaveChecker {

    /**
     * Key under which jsonToI18nField_create stores the new-record flag in the save's JSON
     * parameters; triggerAfter and triggerCheckFK read it back from the same map, so all three
     * must use this exact text.
     */
    static String ISNEW = "saveChecker_new";

    /**
     * Runs late among BEFORE-stage save checks (order 9999) and only records state, always
     * returning null, so it never blocks the save. The flag it writes lets the SAVING-stage
     * checks, which proceed only when the main id is non-zero, tell whether this save began as a
     * new record.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 9999)
    public CheckMsg jsonToI18nField_create(SeSaveParam saveParam) {

        // Only saves in modules matching ce01_root and not marked changenote_saved record the
        // flag; the same two tests guard triggerAfter, so the flag is written for exactly the
        // saves that will read it.
        if (!MacUtil.matchAppModule(saveParam.getModule(), "ce01_root")) {
            return null;
        }
        if (ConvertLib.toBoolean(saveParam.getJsonParam().get("changenote_saved"))) {
            return null;
        }
        JSONObject obj = saveParam.getJsonParam();
        SqlTable mainData = saveParam.getSqlEntity().getMainData();
        // Row 1 of the main table is the record being saved; an id of 0 means none has been
        // assigned yet. Example: id 0 gives saveNew true, id 42 gives false.
        long id = mainData.getLong(1, "id");
        boolean saveNew = id == 0;
        obj.put(ISNEW, saveNew);
        return null;
    }

    /**
     * SAVING-stage check (order 300, actionBreaker set) for ce01_root modules when
     * changenote_saved is false. It first runs triggerCheckFK and returns just that message if
     * there is one. Otherwise it evaluates the cached ASaveChk rules for the module and returns
     * one ASAVECHKERROR message per rule group whose query found rows, plus one for each rule
     * whose distinct selection failed. An empty list means the save passed.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 300, actionBreaker = true)
    public List<CheckMsg> triggerAfter(SeSaveParam saveParam) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!MacUtil.matchAppModule(saveParam.getModule(), "ce01_root")) {
            return msgs;
        }

        if (ConvertLib.toBoolean(saveParam.getJsonParam().get("changenote_saved"))) {
            return msgs;
        }
        // Read back from the flag set at BEFORE stage; the id is tested separately below, so the
        // flag, not the id, tells whether the save started as new.
        boolean saveNew = ConvertLib.toBoolean(saveParam.getJsonParam().get(ISNEW));
        SqlTable mainData = saveParam.getSqlEntity().getMainData();
        Long id = mainData.getLong(1, "id");
        // A main row whose id is still 0 passes without any check; all work below needs a non-zero
        // id.
        if (id != 0L) {
            // The FK check runs first and short-circuits: when it reports a problem, the rule
            // checks below are not run and the list holds just that message.
            CheckMsg msg = triggerCheckFK(saveParam);
            if (msg != null) {
                msgs.add(msg);
                return msgs;
            }
            String tranType = saveParam.getModule();
            // Rules are cached per module under erp_aSaveChk; a null result means the module has
            // no rule set and the empty list is returned.
            ASaveChk checker = (ASaveChk) CawCache.getObject("erp_aSaveChk", tranType);
            if (checker != null) {
                // Scratch table with one row per non-expired rule: its key, the field it checks
                // and its order. It exists only so the rules can be sorted and grouped; each rule
                // object is fetched back by key inside the loop.
                SqlTable itemTable = new SqlTable();
                itemTable.addField(new SqlTableField("key", String.class));
                itemTable.addField(new SqlTableField("chkField", String.class));
                itemTable.addField(new SqlTableField("chkOrder", Integer.class));
                for (String key : checker.getChkList().keySet()) {
                    ASaveChkItem item = checker.getChkList().get(key);
                    if (!item.isExpired()) {
                        int rec = itemTable.addRow();
                        itemTable.setValue(rec, "key", item.getKey());
                        itemTable.setValue(rec, "chkField", item.getChkField());
                        itemTable.setValue(rec, "chkOrder", item.getChkOrder());
                    }
                }
                // Sorted on chkField and then chkOrder. The loop below treats a run of adjacent
                // rows with the same chkField as one group and joins their queries into one
                // statement, so this ordering keeps groups contiguous. Example: rules A(qty,2),
                // B(price,1) and C(qty,1) leave C and A together as one qty group and B as its own
                // group.
                MacSqlTableLib.changeOrder(itemTable, new String[] {"chkField", "chkOrder"});
                // mySql gathers the SQL of the current group and is replaced after each execution;
                // joinkeycol is rebuilt for every distinct detail row.
                StringBuffer mySql = new StringBuffer();
                String joinkeycol = "";
                for (int rec = 1; rec <= itemTable.size(); rec++) {
                    ASaveChkItem item = checker.getChkList().get(itemTable.getString(rec, "key"));
                    // The rule names the entity table to read (chkTable); a table absent from the
                    // entity or with no rows adds nothing to the group.
                    SqlTable tempTable = saveParam.getSqlEntity().getData(item.getChkTable());
                    if (tempTable != null && tempTable.size() >= 1
                            && !(saveNew && item.getChkAlias().equals("F"))) { // add document add master data
                        // Columns that make a detail row distinct for this rule: the key column,
                        // the checked field when the value comes from the detail (alias F), and
                        // every column named by a b. token in addCond. Each distinct combination
                        // then gets its own subquery.
                        List<String> chkField = new ArrayList<>();
                        chkField.add(item.getChkKeyCol());
                        if (item.getChkAlias().equals("F")) {
                            chkField.add(item.getChkField());
                        }
                        // addCond is split on single spaces, so a b. reference is seen only when
                        // it stands as its own token. Example: 'c.unit = b.unitId' yields the
                        // column unitId.
                        if (!StringLib.isEmpty(item.getAddCond())) {
                            String[] condList = item.getAddCond().split(" ");
                            for (String cond : condList) {
                                if (cond.toLowerCase().startsWith("b.")) {
                                    chkField.add(cond.substring(2));
                                }
                            }
                        }
                        // Distinct rows over those columns. A null result is reported as an
                        // addCond error message and the rule adds no SQL, but the loop goes on
                        // with the remaining rules.
                        SqlTable myTable = MacSqlTableLib.selectDistinctTable(tempTable, chkField.toArray(new String[chkField.size()]));
                        if (myTable == null) {
                            msg = CheckMsgLib.createMsg(CoreError.ASAVECHKERROR, "");
                            msg.setInfo_desc("addCond Error(AP Debug)");
                            msgs.add(msg);
                        } else {
                            for (int j = 1; j <= myTable.size(); j++) {
                                // Binds the detail key value as a quoted literal to the reference
                                // table's key column, then links c to its main table d: on id when
                                // both are the same table, else on c.hId. Example: key P01,
                                // refKeyCol proId and separate tables give 'P01' = c.proId AND
                                // c.hId = d.id.
                                joinkeycol = "'" + escapeSqlLiteral(myTable.getValueStr(j, item.getChkKeyCol())) + "' = c." + item.getRefKeyCol();
                                if (item.getRefTable().equals(item.getRefMain())) {
                                    joinkeycol += " AND c.id = d.id";
                                } else {
                                    joinkeycol += " AND c.hId = d.id";
                                }
                                // Each a. token is replaced by the main row's value and each b.
                                // token by the current distinct detail row's value, both as
                                // escaped N'' literals; c. and d. references are left for the
                                // query. Example: 'c.beId = a.beId' with beId 5 becomes 'c.beId =
                                // N'5' '.
                                if (!StringLib.isEmpty(item.getAddCond())) {
                                    String addCond = item.getAddCond();
                                    String[] condList = addCond.split(" ");
                                    for (String cond : condList) {
                                        if (cond.toLowerCase().startsWith("a.")) {
                                            addCond = addCond.replace(cond, " N'" + escapeSqlLiteral(mainData.getValueStr(1, cond.substring(2))) + "' ");
                                        } else if (cond.toLowerCase().startsWith("b.")) {
                                            addCond = addCond.replace(cond, " N'" + escapeSqlLiteral(myTable.getValueStr(j, cond.substring(2))) + "' ");
                                        }
                                    }
                                    joinkeycol += " AND " + addCond;
                                }
                                // The value compared against the reference: taken from the
                                // distinct detail row when the rule's alias is F, otherwise from
                                // row 1 of the main table.
                                String chkValue = item.getChkAlias().equals("F") ? myTable.getValueStr(j, item.getChkField()) : mainData.getValueStr(1, item.getChkField());
                                boolean chkMenuCode = false;
                                // When the data dictionary of the reference main table has a
                                // ce01Module column, the query returns each row's module so the
                                // message can name it; otherwise an empty string is selected in
                                // its place.
                                if (CawGlobal.getDDTable(item.getRefMain()) != null
                                        && CawGlobal.getDDTable(item.getRefMain()).getColumn().containsKey("ce01Module")) {
                                    chkMenuCode = true;
                                }

                                String implSql = "";
                                // Every registered ASaveChkHandler is offered the rule; the first
                                // that returns non-empty SQL supplies the subquery and the rest
                                // are not asked. When none does, implSql ends empty and the
                                // generic query below is built.
                                List<ASaveChkHandler> instanceList =
                                        MacUtil.getAllImplClassInstance("com.zaldator.erp.core.share.interfaces.ASaveChkHandler", ASaveChkHandler.class);
                                for (ASaveChkHandler impl : instanceList) {
                                    implSql = impl.getASaveChkSql(item, tranType, mainData, chkValue, joinkeycol);
                                    if (!StringLib.isEmpty(implSql)) {
                                        break;
                                    }
                                }
                                // Subqueries of one group are joined with UNION ALL, the separator
                                // going in only when something is already buffered. Because of the
                                // union, handler SQL that shares a group must return the same ten
                                // columns, in the same order, as the generic query.
                                if (mySql.length() != 0) {
                                    mySql.append(" UNION ALL ");
                                }

                                if (!StringLib.isEmpty(implSql)) {
                                    mySql.append(implSql);
                                } else {
                                    // refAlias M reads the compared field from the main table d,
                                    // anything else from the reference table c. Example: refField
                                    // qty with alias M gives d.qty.
                                    String refField = (item.getRefAlias().equals("M") ? "d." : "c.") + item.getRefField();
                                    mySql.append("SELECT DISTINCT ");
                                    // The constant columns carry the saved document's code and the
                                    // rule's message keys into each result row, so the message can
                                    // be built from the result alone.
                                    mySql.append("N'" + escapeSqlLiteral(mainData.getValueStr(1, item.getChkCodeCol())) + "' as KEYNO, ");
                                    mySql.append("N'" + escapeSqlLiteral(chkValue) + "' as CHKFIELD, ");
                                    mySql.append("d." + item.getRefCodeCol() + " as REFNO, ");
                                    mySql.append((chkMenuCode ? "d.ce01Module" : "''") + " as ce01Module, ");
                                    mySql.append(refField + " as REFFIELD, ");
                                    mySql.append("N'" + tranType + "' as TRANTYPE, ");
                                    mySql.append("N'" + item.getErrorMess() + "' as ERRORMESS, ");
                                    mySql.append("N'" + item.getChkMess() + "' as CHKMESS, ");
                                    mySql.append("N'" + item.getRefMess() + "' as REFMESS, ");
                                    mySql.append("N'" + item.getRefType() + "' as REFTYPE ");
                                    // Implicit join of reference table c and its main table d; the
                                    // WHERE clause is joinkeycol, and the last line compares
                                    // chkValue with the reference field using the rule's chkCond
                                    // operator. Example: chkValue 10, chkCond > and refField c.qty
                                    // give '10' > c.qty, so a row comes back for each reference
                                    // where that holds.
                                    mySql.append("FROM " + item.getRefTable() + " c, " + item.getRefMain() + " d ");
                                    mySql.append("WHERE " + joinkeycol);
                                    mySql.append(" AND '" + escapeSqlLiteral(chkValue) + "' " + item.getChkCond() + " " + refField);
                                }
                            }
                        }
                    }
                    // While the next sorted rule checks the same field, keep buffering; the
                    // group's SQL runs only at its last row or at the end of the table. Example:
                    // rows qty, qty, price execute twice, after rows 2 and 3.
                    if (rec != itemTable.size() && itemTable.getString(rec, "chkField").equals(itemTable.getString(rec + 1, "chkField"))) {
                        continue;
                    }
                    // A group that produced no SQL, because each of its rules was skipped or found
                    // no detail rows, is logged with its last rule key and skipped.
                    if (mySql.length() == 0) {
                        CawLog.info("MySaveChecker eror(" + tranType + ") : " + itemTable.getString(rec,"key"));
                        continue;
                    }

                    // One query per group; the buffer is replaced afterwards so the next group
                    // starts empty even when this one found nothing.
                    SqlTable data = CawDs.getSqlResult(mySql.toString());
                    mySql = new StringBuffer();
                    // Any row means a violation. Only the first row is used, so a group yields at
                    // most one message however many references offend.
                    if (data != null && data.size() > 0) {
                        String errorMess = CawGlobal.getMess(data.getValueStr(1, "ERRORMESS"));
                        String tranTypeMess = CawGlobal.getMess(tranType);
                        // The document type label prefers the registered module's message text and
                        // falls back to the message for the raw module name.
                        if (CawGlobal.getModule(tranType) != null) {
                            tranTypeMess = CawGlobal.getMess(CawGlobal.getModule(tranType).getMess());
                        }
                        // The reference type label comes from the row's ce01Module when that names
                        // a known module; otherwise REFTYPE is used, as a module name when one
                        // exists and as a message key if not.
                        String moduleName = data.getValueStr(1, "ce01Module");
                        String refTypeMess = "";
                        if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
                            refTypeMess = CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess());
                        } else {
                            refTypeMess = CawGlobal.getMess(data.getValueStr(1, "REFTYPE"));
                            if (CawGlobal.getModule(data.getValueStr(1, "REFTYPE")) != null) {
                                refTypeMess = CawGlobal.getMess(CawGlobal.getModule(data.getValueStr(1, "REFTYPE")).getMess());
                            }
                        }
                        String chkMess = CawGlobal.getMess(data.getValueStr(1, "CHKMESS"));
                        String refMess = CawGlobal.getMess(data.getValueStr(1, "REFMESS"));
                        // A rule with no reference message reuses the check message for %refmess.
                        if (refMess.isEmpty()) {
                            refMess = chkMess;
                        }
                        String key = CawGlobal.getMess(data.getValueStr(1, "KEYNO"));
                        // Blanks the document code used for %key when the entity id is not
                        // positive.
                        if (saveParam.getEntityId() <= 0) { // add new document
                            key = "";
                        }
                        String refkey = CawGlobal.getMess(data.getValueStr(1, "REFNO"));
                        // Fills the placeholders in the looked-up error text with the labels and
                        // codes gathered above; any other placeholder stays as written.
                        errorMess = errorMess.replace("%type", tranTypeMess);
                        errorMess = errorMess.replace("%reftype", refTypeMess);
                        errorMess = errorMess.replace("%refmess", refMess);
                        errorMess = errorMess.replace("%chktype", chkMess);
                        errorMess = errorMess.replace("%key", key);
                        errorMess = errorMess.replace("%refkey", refkey);

                        // Each group with rows yields its own ASAVECHKERROR message, so one save
                        // can return several.
                        msg = CheckMsgLib.createMsg(CoreError.ASAVECHKERROR, "");
                        msg.setInfo_desc(errorMess);
                        msgs.add(msg);

                    }
                }
            }
        }
        return msgs;
    }

    /**
     * Two-phase foreign-key check used by triggerAfter. The first phase, for check rows of type
     * source on an existing record that did not start as new, finds referencing rows whose source
     * lines are not in the current data and returns a FOOTERTARGETFKERROR message carrying a JSON
     * list of them. The second phase, for all other rows, finds references of this entity whose
     * source key has no stored row and returns a FOOTERSOURCEFKERROR message located at the
     * offending cells. Returns null when neither finds anything.
     */
    public static CheckMsg triggerCheckFK(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        long entityId = entity.getMainData().getLong(1, "id");
        long beId = entity.getMainData().getLong(1, "beId");
        // Check definitions for the module, one row per rule; chkType decides which phase a row
        // belongs to, and columns such as srcTable, refTable and the key lists are read by name.
        SqlTable myCheck = MacCheckerUtil.getFkCheck(param.getModuleInfo());
        // The flag written by jsonToI18nField_create; when set, source-type rows are skipped in
        // the first phase.
        boolean saveNew = ConvertLib.toBoolean(param.getJsonParam().get(ISNEW));
        // ref to source
        if (entityId > 0L) {
            // The EAO is only null-checked here; when it cannot be obtained the method logs and
            // returns null, so neither phase runs.
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            if (curdEao == null) {
                CawLog.error("SqlEntityEAOLocal is null");
                return null;
            }
            if (myCheck != null && myCheck.size() > 0) {
                // create message
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.FOOTERTARGETFKERROR);
                // errors gathers offending references, and unionKey keeps the same reference, by
                // key values, module and refNo, from being listed twice.
                JSONArray errors = new JSONArray();
                List<String> unionKey = new ArrayList<>();

                StringBuffer sql = new StringBuffer();
                for (int i = 1; i <= myCheck.size(); i++) {
                    sql = new StringBuffer();
                    String chkType = myCheck.getString(i, "chkType").trim();
                    // ref
                    if (chkType.equals("source")) {
                        if (saveNew) { // save new
                            continue;
                        }
                        // 1. build sql to check database
                        String srcTable = myCheck.getString(i, "srcTable");
                        // Source rows are taken from the entity's in-memory data when present, so
                        // the comparison uses the rows as they are being saved; only when the
                        // entity lacks the table are the stored rows read by hId.
                        String refTable = myCheck.getString(i, "refTable");
                        // try to get data from memory
                        SqlTable table = entity.getData(srcTable);
                        if (table == null) {
                            String mySql = "select * from " + srcTable + " a where a.hId = " + entityId;
                            table = CawDs.getSqlResult(mySql);
                        }

                        // define keyfields
                        String[] chkKeyField = myCheck.getString(i, "chkKeyCol").split("\\s*;\\s*");
                        // Key lists are semicolon separated, with spaces around each semicolon
                        // ignored. Example: 'proId ; unitId' gives [proId, unitId]. The i-th
                        // source column is matched with the i-th reference column when keys are
                        // compared.
                        String[] refKeyField = myCheck.getString(i, "refKeyCol").split("\\s*;\\s*");
                        boolean chkMenuCode = false;
                        // Module name of the reference table, selected as a constant when the
                        // table itself has no ce01Module column.
                        String refModuleName = EntityLib.getTableModule(refTable);
                        if (CawGlobal.getDDTable(refTable) != null
                                && CawGlobal.getDDTable(refTable).getColumn().containsKey("ce01Module")) {
                            chkMenuCode = true;
                        }
                        // build sql
                        List<String> refFieldList = ListLib.newList();
                        refFieldList.add(myCheck.getString(i, "refField"));
                        // Selects each referencing row's refField as refNo, its key columns, any
                        // extra browse columns, its module and the main record code, limited to
                        // rows whose keyField points at this entity. refFieldList tracks the
                        // columns already selected so browse items cannot add them twice.
                        sql.append("select b.").append(myCheck.getString(i, "refField")).append(" as refNo, '").append(refTable)
                                .append("' as refTable,");
                        for (String field : refKeyField) {
                            sql.append(" b.").append(field).append(",");
                            refFieldList.add(field);
                        }
                        // add custom browse column
                        List<BrowseItem> items = MacJSONUtil.jsonToList(myCheck.getString(i, "refKeyColShowConfig"), BrowseItem.class);
                        // Browse columns come from the JSON config and are added only if they
                        // exist in the reference table's data dictionary; the same filter applies
                        // when their values are copied into the error JSON below, so the two lists
                        // match.
                        DdTable ddt = CawGlobal.getDDTable(refTable);
                        if (items != null && items.size() > 0) {
                            for (BrowseItem item : items) {
                                String itemFieldName = item.getFieldName();
                                if (!refFieldList.contains(itemFieldName) && ddt != null && ddt.getColumn().containsKey(itemFieldName)) {
                                    sql.append(" b.").append(itemFieldName).append(",");
                                }
                            }
                        }

                        sql.append(chkMenuCode ? " b.ce01Module" : " '" + refModuleName + "' ").append(" as ce01Module, c.")
                                .append(myCheck.getString(i, "refMainKeyCol")).append(" as mainCode from ")
                                .append(refTable).append(" b,  ").append(myCheck.getString(i, "refMainTable"))
                                .append(" c where b.").append(myCheck.getString(i, "keyField")).append(" = ")
                                .append(entityId);
                        // Optional filters are appended as written; refMainCond is joined the same
                        // way, then the main table is linked by refMainField equal to refField.
                        if (myCheck.getString(i, "refCond") != null && !StringLib.isEmpty(myCheck.getString(i, "refCond"))) {
                            sql.append(" and ").append(myCheck.getString(i, "refCond"));
                        }
                        if (!StringLib.isEmpty(myCheck.getString(i, "refMainCond"))) {
                            sql.append(" and ").append(myCheck.getString(i, "refMainCond"));
                        }
                        sql.append(" and c.").append(myCheck.getString(i, "refMainField")).append(" = b.")
                                .append(myCheck.getString(i, "refField"));
                        sql.append(";");

                        // 2. execute sql
                        SqlTable result = CawDs.getSqlResult(sql.toString());

                        // 3. compare result with data
                        if (result == null || result.size() == 0) {
                            // No references at all means nothing can be orphaned for this row.
                            continue;
                        }
                        // Indexes the current source rows by their chkKeyCol values joined with
                        // ^v^. Example: proId 7 and unitId 3 give '7^v^3^v^'.
                        TableStaticIndexAdapter resultStatic = new TableStaticIndexAdapter(table) {
                            @Override
                            public String getIndexKey() {
                                StringBuffer sb = new StringBuffer();
                                for (String field : chkKeyField) {
                                    sb.append(src.getValueStr(srcRow, field));
                                    sb.append("^v^");
                                }
                                return sb.toString();
                            }
                        };
                        TreeMap<String, Serializable> resultIndex = resultStatic.action();
                        // Builds the same style of key from each reference row's refKeyCol values;
                        // a key absent from the index, or no index at all, means the reference
                        // points at a source line that is not in the current data.
                        for (int k = 1; k <= result.size(); k++) {
                            StringBuffer sb = new StringBuffer();
                            for (String field : refKeyField) {
                                sb.append(result.getValueStr(k, field));
                                sb.append("^v^");
                            }

                            if (resultIndex == null || !resultIndex.containsKey(sb.toString())) {
                                // Module and refNo extend the key for de-duplication, so one
                                // reference row counts once even when several check rows return
                                // it.
                                sb.append(result.getString(k, "ce01Module"));
                                sb.append("^v^");
                                sb.append(result.getLong(k, "refNo"));

                                if (!unionKey.contains(sb.toString())) {
                                    unionKey.add(sb.toString());
                                    JSONObject errorObj = new JSONObject();
                                    for (String field : refKeyField) {
                                        errorObj.put(field, result.getValueStr(k, field));
                                    }
                                    errorObj.put("tranType", result.getString(k, "ce01Module"));
                                    errorObj.put("tranId", result.getLong(k, "refNo"));
                                    errorObj.put("tranCode", result.getString(k, "mainCode"));
                                    // add custom column data
                                    if (items != null && items.size() > 0) {
                                        for (BrowseItem item : items) {
                                            String itemFieldName = item.getFieldName();
                                            if (!refFieldList.contains(itemFieldName) && ddt != null
                                                    && ddt.getColumn().containsKey(itemFieldName)) {
                                                errorObj.put(itemFieldName, result.getValue(k, itemFieldName));
                                            }
                                        }
                                    }

                                    errors.add(errorObj);

                                    // chkMess, when set, becomes the description; the last
                                    // non-empty one found is kept.
                                    String chkMess = myCheck.getString(i, "chkMess");
                                    if (!StringLib.isEmpty(chkMess)) {
                                        msg.setInfo_desc(CawGlobal.getMess(chkMess));
                                    }
                                }
                            }
                        }
                    }
                    // msg
                    if (errors.size() > 0) {
                        // Tested after each check row, so the method returns as soon as one row
                        // has produced errors; later rows are not checked and browseItems comes
                        // from that row's config.
                        JSONObject error = new JSONObject();
                        error.put("beId", beId);
                        error.put("module", param.getModuleInfo());
                        error.put("entityId", entityId);
                        error.put("data", errors);
                        error.put("browseItems", myCheck.getString(i, "refKeyColShowConfig"));
                        msg.setJsonStr(error.toJSONString());
                        return msg;
                    }
                }// end loop of sql
            }
        }
        /* -------------------------------------------------------------------------- */
        // source to ref
        if (myCheck != null && myCheck.size() > 0) {
            // create message
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.FOOTERSOURCEFKERROR);
            // Second phase: runs for rows whose chkType is not source and is not limited to
            // positive ids; it uses its own message and key list.
            List<String> unionKey = new ArrayList<>();
            StringBuffer sql = new StringBuffer();

            for (int i = 1; i <= myCheck.size(); i++) {
                sql = new StringBuffer();
                String chkType = myCheck.getString(i, "chkType").trim();
                // source
                if (!chkType.equals("source")) {
                    // 1. build sql to check database
                    StringBuffer joinKeyField = new StringBuffer();
                    String[] chkKeyField = myCheck.getString(i, "chkKeyCol").split("\\s*;\\s*");
                    String[] refKeyField = myCheck.getString(i, "refKeyCol").split("\\s*;\\s*");

                    // Builds the join a.chk = b.ref pairwise over the key lists and selects the
                    // reference key columns; refKeyCol needs at least as many entries as
                    // chkKeyCol. Example: chkKeyCol proId;unitId and refKeyCol itemId;uomId give
                    // a.proId = b.itemId and a.unitId = b.uomId.
                    sql.append("select b.id, ");
                    for (int j = 0; j < chkKeyField.length; j++) {
                        if (j != 0) {
                            joinKeyField.append(" and ");
                        }
                        joinKeyField.append("a.").append(chkKeyField[j]).append(" = ").append("b.")
                                .append(refKeyField[j]);
                        sql.append("b.").append(refKeyField[j]).append(", ");
                    }

                    // Selects references in refTable that belong to this entity through chkField,
                    // joined to refMainTable, for which no srcTable row with a non-zero id has
                    // matching key values (and meets chkCond when given).
                    sql.append("'").append(myCheck.getString(i, "refTable")).append("' as refTable, '")
                            .append(myCheck.getString(i, "refKeyCol")).append("' as refKeyCol from ")
                            .append(myCheck.getString(i, "refTable")).append(" b, ")
                            .append(myCheck.getString(i, "refMainTable")).append(" c where b.")
                            .append(myCheck.getString(i, "chkField")).append(" = ").append(entityId);
                    if (StringLib.isNotEmpty(myCheck.getString(i, "refCond"))) {
                        sql.append(" and ").append(myCheck.getString(i, "refCond"));
                    }

                    if (StringLib.isNotEmpty(myCheck.getString(i, "refMainCond"))) {
                        sql.append(" and ").append(myCheck.getString(i, "refMainCond"));
                    }

                    sql.append(" and c.").append(myCheck.getString(i, "refMainField")).append(" = b.")
                            .append(myCheck.getString(i, "refField")).append(" and not exists ( select 1 from ")
                            .append(myCheck.getString(i, "srcTable")).append(" a where a.id != 0 and ")
                            .append(joinKeyField);

                    if (StringLib.isNotEmpty(myCheck.getString(i, "chkCond"))) {
                        sql.append(" and ").append(myCheck.getString(i, "chkCond"));
                    }
                    sql.append(")");

                    // 2. execute sql
                    SqlTable result = CawDs.getSqlResult(sql.toString());

                    // 3. get from result
                    if (result == null || result.size() <= 0) {
                        continue;
                    }
                    // The entity's in-memory reference table is needed to locate the error; if the
                    // entity does not hold it, the check row is skipped.
                    String refTable = result.getString(1, "refTable");
                    // do not execute only srcTable need to re-check
                    SqlTable chkTable = entity.getData(refTable);
                    if (chkTable == null || chkTable.size() <= 0)
                        continue;

                    // Only the first result row is sought in the entity data by its refKeyCol
                    // values; a returned index of 0 or less means no matching in-memory row, so
                    // nothing is reported.
                    int index = MacSqlTableLib.seek(chkTable, refKeyField, result, 1);
                    if (index <= 0) {
                        continue;
                    }
                    // Adds one locator per key column at the found row, so each key cell is
                    // marked; the table, column and row key keeps locators from repeating across
                    // check rows.
                    for (int j = 0; j < refKeyField.length; j++) {
                        String key = refTable + "^v^" + refKeyField[j] + "^v^" + index;
                        if (!unionKey.contains(key)) {
                            unionKey.add(key);
                            MsgLocator locator = new MsgLocator(refTable, refKeyField[j]);
                            locator.setRow(index);
                            msg.getLocators().add(locator);
                            String chkMess = myCheck.getString(i, "chkMess");
                            if (!StringLib.isEmpty(chkMess)) {
                                msg.setInfo_desc(CawGlobal.getMess(chkMess));
                            }
                        }
                    }

                }
            }
            // The message is returned only when some locator was added; otherwise the method
            // returns null.
            if (msg.getLocators().size() > 0) {
                return msg;
            }
        }
        return null;
    }

    /**
     * BEFORE-stage counterpart of triggerAfter (order 3000) for ce01_core modules, run only when
     * changenote_saved is true. It uses changeNoteTriggerCheckFK, applies alias-F rules even to
     * new records and keeps the document code in %key for every id; the rule evaluation is
     * otherwise the same as in triggerAfter.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 3000, actionBreaker = true)
    public List<CheckMsg> changNoteTriggerAfter(SeSaveParam saveParam) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!MacUtil.matchAppModule(saveParam.getModule(), "ce01_core")) {
            return msgs;
        }

        // Runs only when changenote_saved is true, the case in which triggerAfter and
        // jsonToI18nField_create return early.
        if (!ConvertLib.toBoolean(saveParam.getJsonParam().get("changenote_saved"))) {
            return msgs;
        }
        SqlTable mainData = saveParam.getSqlEntity().getMainData();
        Long id = mainData.getLong(1, "id");
        // No ISNEW flag is read on this path, so once the id is non-zero every record is treated
        // alike.
        if (id != 0L) {
            CheckMsg msg = changeNoteTriggerCheckFK(saveParam);
            if (msg != null) {
                msgs.add(msg);
                return msgs;
            }
            String tranType = saveParam.getModule();
            ASaveChk checker = (ASaveChk) CawCache.getObject("erp_aSaveChk", tranType);
            if (checker != null) {
                SqlTable itemTable = new SqlTable();
                itemTable.addField(new SqlTableField("key", String.class));
                itemTable.addField(new SqlTableField("chkField", String.class));
                itemTable.addField(new SqlTableField("chkOrder", Integer.class));
                for (String key : checker.getChkList().keySet()) {
                    ASaveChkItem item = checker.getChkList().get(key);
                    if (!item.isExpired()) {
                        int rec = itemTable.addRow();
                        itemTable.setValue(rec, "key", item.getKey());
                        itemTable.setValue(rec, "chkField", item.getChkField());
                        itemTable.setValue(rec, "chkOrder", item.getChkOrder());
                    }
                }
                MacSqlTableLib.changeOrder(itemTable, new String[] {"chkField", "chkOrder"});
                StringBuffer mySql = new StringBuffer();
                String joinkeycol = "";
                for (int rec = 1; rec <= itemTable.size(); rec++) {
                    ASaveChkItem item = checker.getChkList().get(itemTable.getString(rec, "key"));
                    SqlTable tempTable = saveParam.getSqlEntity().getData(item.getChkTable());
                    // Unlike triggerAfter, rules with alias F are not skipped for new records.
                    if (tempTable != null && tempTable.size() >= 1) {
                        List<String> chkField = new ArrayList<>();
                        chkField.add(item.getChkKeyCol());
                        if (item.getChkAlias().equals("F")) {
                            chkField.add(item.getChkField());
                        }
                        if (!StringLib.isEmpty(item.getAddCond())) {
                            String[] condList = item.getAddCond().split(" ");
                            for (String cond : condList) {
                                if (cond.toLowerCase().startsWith("b.")) {
                                    chkField.add(cond.substring(2));
                                }
                            }
                        }
                        SqlTable myTable =
                                MacSqlTableLib.selectDistinctTable(tempTable, chkField.toArray(new String[chkField.size()]));
                        if (myTable == null) {
                            msg = CheckMsgLib.createMsg(CoreError.ASAVECHKERROR, "");
                            msg.setInfo_desc("addCond Error(AP Debug)");
                            msgs.add(msg);
                        } else {
                            for (int j = 1; j <= myTable.size(); j++) {
                                joinkeycol = "'" + escapeSqlLiteral(myTable.getValueStr(j, item.getChkKeyCol())) + "' = c." + item.getRefKeyCol();
                                if (item.getRefTable().equals(item.getRefMain())) {
                                    joinkeycol += " AND c.id = d.id";
                                } else {
                                    joinkeycol += " AND c.hId = d.id";
                                }
                                if (!StringLib.isEmpty(item.getAddCond())) {
                                    String addCond = item.getAddCond();
                                    String[] condList = addCond.split(" ");
                                    for (String cond : condList) {
                                        if (cond.toLowerCase().startsWith("a.")) {
                                            addCond = addCond.replace(cond, " N'" + escapeSqlLiteral(mainData.getValueStr(1, cond.substring(2))) + "' ");
                                        } else if (cond.toLowerCase().startsWith("b.")) {
                                            addCond = addCond.replace(cond, " N'" + escapeSqlLiteral(myTable.getValueStr(j, cond.substring(2))) + "' ");
                                        }
                                    }
                                    joinkeycol += " AND " + addCond;
                                }
                                String chkValue =
                                        item.getChkAlias().equals("F") ? myTable.getValueStr(j, item.getChkField()) : mainData.getValueStr(1, item.getChkField());
                                boolean chkMenuCode = false;
                                if (CawGlobal.getDDTable(item.getRefMain()) != null
                                        && CawGlobal.getDDTable(item.getRefMain()).getColumn().containsKey("ce01Module")) {
                                    chkMenuCode = true;
                                }

                                String implSql = "";
                                List<ASaveChkHandler> instanceList = MacUtil.getAllImplClassInstance(
                                        "com.zaldator.erp.core.share.interfaces.ASaveChkHandler", ASaveChkHandler.class);
                                for (ASaveChkHandler impl : instanceList) {
                                    implSql = impl.getASaveChkSql(item, tranType, mainData, chkValue, joinkeycol);
                                    if (!StringLib.isEmpty(implSql)) {
                                        break;
                                    }
                                }

                                if (mySql.length() != 0) {
                                    mySql.append(" UNION ALL ");
                                }

                                if (!StringLib.isEmpty(implSql)) {
                                    mySql.append(implSql);
                                } else {
                                    String refField = (item.getRefAlias().equals("M") ? "d." : "c.") + item.getRefField();
                                    mySql.append("SELECT DISTINCT ");
                                    mySql.append("N'" + escapeSqlLiteral(mainData.getValueStr(1, item.getChkCodeCol())) + "' as KEYNO, ");
                                    mySql.append("N'" + escapeSqlLiteral(chkValue) + "' as CHKFIELD, ");
                                    mySql.append("d." + item.getRefCodeCol() + " as REFNO, ");
                                    mySql.append((chkMenuCode ? "d.ce01Module" : "''") + " as ce01Module, ");
                                    mySql.append(refField + " as REFFIELD, ");
                                    mySql.append("N'" + tranType + "' as TRANTYPE, ");
                                    mySql.append("N'" + item.getErrorMess() + "' as ERRORMESS, ");
                                    mySql.append("N'" + item.getChkMess() + "' as CHKMESS, ");
                                    mySql.append("N'" + item.getRefMess() + "' as REFMESS, ");
                                    mySql.append("N'" + item.getRefType() + "' as REFTYPE ");
                                    mySql.append("FROM " + item.getRefTable() + " c, " + item.getRefMain() + " d ");
                                    mySql.append("WHERE " + joinkeycol);
                                    mySql.append(" AND '" + escapeSqlLiteral(chkValue) + "' " + item.getChkCond() + " " + refField);
                                }
                            }
                        }
                    }
                    // Same grouping as in triggerAfter: adjacent rules on the same chkField share
                    // one UNION ALL statement.
                    if (rec != itemTable.size() && itemTable.getString(rec, "chkField").equals(itemTable.getString(rec + 1, "chkField"))) {
                        continue;
                    }
                    if (mySql.length() == 0) {
                        CawLog.info("MySaveChecker eror(" + tranType + ") : " + itemTable.getString(rec,"key"));
                        continue;
                    }
                    SqlTable data = CawDs.getSqlResult(mySql.toString());
                    mySql = new StringBuffer();
                    if (data != null && data.size() > 0) {
                        String errorMess = CawGlobal.getMess(data.getValueStr(1, "ERRORMESS"));
                        String tranTypeMess = CawGlobal.getMess(tranType);
                        if (CawGlobal.getModule(tranType) != null) {
                            tranTypeMess = CawGlobal.getMess(CawGlobal.getModule(tranType).getMess());
                        }
                        String moduleName = data.getValueStr(1, "ce01Module");
                        String refTypeMess = "";
                        if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
                            refTypeMess = CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess());
                        } else {
                            refTypeMess = CawGlobal.getMess(data.getValueStr(1, "REFTYPE"));
                            if (CawGlobal.getModule(data.getValueStr(1, "REFTYPE")) != null) {
                                refTypeMess = CawGlobal.getMess(CawGlobal.getModule(data.getValueStr(1, "REFTYPE")).getMess());
                            }
                        }
                        String chkMess = CawGlobal.getMess(data.getValueStr(1, "CHKMESS"));
                        String refMess = CawGlobal.getMess(data.getValueStr(1, "REFMESS"));
                        if (refMess.isEmpty()) {
                            refMess = chkMess;
                        }
                        // The document code is used as is; this path does not blank it for ids
                        // that are not positive.
                        String key = CawGlobal.getMess(data.getValueStr(1, "KEYNO"));
                        String refkey = CawGlobal.getMess(data.getValueStr(1, "REFNO"));
                        errorMess = errorMess.replace("%type", tranTypeMess);
                        errorMess = errorMess.replace("%reftype", refTypeMess);
                        errorMess = errorMess.replace("%refmess", refMess);
                        errorMess = errorMess.replace("%chktype", chkMess);
                        errorMess = errorMess.replace("%key", key);
                        errorMess = errorMess.replace("%refkey", refkey);

                        msg = CheckMsgLib.createMsg(CoreError.ASAVECHKERROR, "");
                        msg.setInfo_desc(errorMess);
                        msgs.add(msg);
                    }
                }
            }
        }
        return msgs;
    }

    /**
     * Change-note version of triggerCheckFK. The first phase runs for source-type rows whether or
     * not the save began as new, gathers errors from every check row before returning, and adds
     * neither browse columns nor chkMess. The second phase copies the entity's in-memory reference
     * rows into temporary tables and runs the not-exists query against them rather than against
     * the stored reference rows.
     */
    public CheckMsg changeNoteTriggerCheckFK(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        long entityId = entity.getMainData().getLong(1, "id");
        long beId = entity.getMainData().getLong(1, "beId");

        SqlTable myCheck = MacCheckerUtil.getFkCheck(param.getModuleInfo());
        // ref to source
        if (entityId > 0L) {
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            if (curdEao == null) {
                CawLog.error("SqlEntityEAOLocal is null");
                return null;
            }
            if (myCheck != null && myCheck.size() > 0) {
                // create message
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.FOOTERTARGETFKERROR);
                JSONArray errors = new JSONArray();
                List<String> unionKey = new ArrayList<>();

                StringBuffer sql = new StringBuffer();
                for (int i = 1; i <= myCheck.size(); i++) {
                    sql = new StringBuffer();
                    String chkType = myCheck.getString(i, "chkType").trim();
                    // ref
                    if (chkType.equals("source")) {

                        // 1. build sql to check database
                        String srcTable = myCheck.getString(i, "srcTable");
                        String refTable = myCheck.getString(i, "refTable");
                        // try to get data from memory
                        SqlTable table = entity.getData(srcTable);
                        // Same source-row lookup as in triggerCheckFK: in-memory rows first, then
                        // stored rows by hId.
                        if (table == null) {
                            String mySql = "select * from " + srcTable + " a where a.hId = " + entityId;
                            table = CawDs.getSqlResult(mySql);
                        }

                        // define keyfields
                        String[] chkKeyField = myCheck.getString(i, "chkKeyCol").split("\\s*;\\s*");
                        String[] refKeyField = myCheck.getString(i, "refKeyCol").split("\\s*;\\s*");
                        boolean chkMenuCode = false;

                        if (CawGlobal.getDDTable(refTable) != null
                                && CawGlobal.getDDTable(refTable).getColumn().containsKey("ce01Module")) {
                            chkMenuCode = true;
                        }
                        // build sql
                        sql.append("select b.").append(myCheck.getString(i, "refField")).append(" as refNo, '").append(refTable)
                                .append("' as refTable,");
                        for (String field : refKeyField) {
                            sql.append(" b.").append(field).append(",");
                        }

                        // Without a ce01Module column the module is selected as an empty string,
                        // not the table's module name as in triggerCheckFK.
                        sql.append(chkMenuCode ? " b.ce01Module" : " '' ").append(" as ce01Module, c.")
                                .append(myCheck.getString(i, "refMainKeyCol")).append(" as mainCode from ")
                                .append(refTable).append(" b,  ").append(myCheck.getString(i, "refMainTable"))
                                .append(" c where b.").append(myCheck.getString(i, "keyField")).append(" = ")
                                .append(entityId);
                        if (myCheck.getString(i, "refCond") != null && !StringLib.isEmpty(myCheck.getString(i, "refCond"))) {
                            sql.append(" and ").append(myCheck.getString(i, "refCond"));
                        }
                        if (!StringLib.isEmpty(myCheck.getString(i, "refMainCond"))) {
                            sql.append(" and ").append(myCheck.getString(i, "refMainCond"));
                        }
                        sql.append(" and c.").append(myCheck.getString(i, "refMainField")).append(" = b.")
                                .append(myCheck.getString(i, "refField"));
                        sql.append(";");
                        // 2. execute sql
                        SqlTable result = CawDs.getSqlResult(sql.toString());

                        // 3. compare result with data
                        if (result == null || result.size() == 0) {
                            continue;
                        }
                        TableStaticIndexAdapter resultStatic = new TableStaticIndexAdapter(table) {
                            @Override
                            public String getIndexKey() {
                                StringBuffer sb = new StringBuffer();
                                for (String field : chkKeyField) {
                                    sb.append(src.getValueStr(srcRow, field));
                                    sb.append("^v^");
                                }
                                return sb.toString();
                            }
                        };
                        TreeMap<String, Serializable> resultIndex = resultStatic.action();
                        for (int k = 1; k <= result.size(); k++) {
                            StringBuffer sb = new StringBuffer();
                            for (String field : refKeyField) {
                                sb.append(result.getValueStr(k, field));
                                sb.append("^v^");
                            }
                            // Same orphan test as in triggerCheckFK: a reference key missing from
                            // the in-memory index is reported once per key, module and refNo.
                            if (!resultIndex.containsKey(sb.toString())) {
                                sb.append(result.getString(k, "ce01Module"));
                                sb.append("^v^");
                                sb.append(result.getLong(k, "refNo"));
                                if (!unionKey.contains(sb.toString())) {
                                    unionKey.add(sb.toString());
                                    JSONObject errorObj = new JSONObject();
                                    for (String field : refKeyField) {
                                        errorObj.put(field, result.getValueStr(k, field));
                                    }
                                    errorObj.put("tranType", result.getString(k, "ce01Module"));
                                    errorObj.put("tranId", result.getLong(k, "refNo"));
                                    errorObj.put("tranCode", result.getString(k, "mainCode"));
                                    errors.add(errorObj);
                                }
                            }
                        }
                    }
                }// end loop of sql
                // Tested once after all source-type rows, so errors from several check rows merge
                // into one message; its JSON carries no browseItems.
                if (errors.size() > 0) {
                    JSONObject error = new JSONObject();
                    error.put("beId", beId);
                    error.put("module", param.getModuleInfo());
                    error.put("entityId", entityId);
                    error.put("data", errors);
                    msg.setJsonStr(error.toJSONString());
                    return msg;
                }
            }
        }
        // source to ref
        if (myCheck != null && myCheck.size() > 0) {
            // create message
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.FOOTERSOURCEFKERROR);
            List<String> unionKey = new ArrayList<>();
            StringBuffer sql = new StringBuffer();

            for (int i = 1; i <= myCheck.size(); i++) {
                sql = new StringBuffer();
                String chkType = myCheck.getString(i, "chkType").trim();
                // source
                if (!chkType.equals("source")) {
                    // 1. build sql to check database
                    StringBuffer joinKeyField = new StringBuffer();
                    String[] chkKeyField = myCheck.getString(i, "chkKeyCol").split("\\s*;\\s*");
                    String[] refKeyField = myCheck.getString(i, "refKeyCol").split("\\s*;\\s*");
                    // Whether refTable equals refMainTable decides if one or two temporary copies
                    // are needed.
                    String refTable = myCheck.getString(i, "refTable");
                    String refMainTable = myCheck.getString(i, "refMainTable");
                    String refMainCond = myCheck.getString(i, "refMainCond");

                    // 1.1 get temp table sql
                    String tempRefTableSql = getGenTempTableSql(entity, refTable);
                    // getGenTempTableSql returns an empty string when the entity lacks the table,
                    // the table has no data dictionary entry or no insert data is built; the check
                    // row is then skipped.
                    if (tempRefTableSql.isEmpty()) {
                        continue;
                    }
                    sql.append(tempRefTableSql);
                    // A distinct main table gets its own temporary copy; when both names are equal
                    // the single copy serves as b and no c alias is created.
                    if (!refTable.equals(refMainTable)) {
                        String tempRefMainTableSql = getGenTempTableSql(entity, refMainTable);
                        if (tempRefMainTableSql.isEmpty()) {
                            continue;
                        }
                        sql.append(tempRefMainTableSql);
                    }

                    sql.append("select b.id, ");
                    for (int j = 0; j < chkKeyField.length; j++) {
                        if (j != 0) {
                            joinKeyField.append(" and ");
                        }
                        joinKeyField.append("a.").append(chkKeyField[j]).append(" = ").append("b.").append(refKeyField[j]);
                        sql.append("b.").append(refKeyField[j]).append(", ");
                    }

                    sql.append("'").append(myCheck.getString(i, "refTable")).append("' as refTable, '")
                            .append(myCheck.getString(i, "refKeyCol")).append("' as refKeyCol from ")
                            .append(getTempTableName(refTable)).append(" b ");
                    if (!refTable.equals(refMainTable)) {
                        sql.append(", ").append(getTempTableName(refMainTable)).append(" c ");
                    }
                    sql.append(" where b.").append(myCheck.getString(i, "chkField")).append(" = ").append(entityId);
                    if (StringLib.isNotEmpty(myCheck.getString(i, "refCond"))) {
                        sql.append(" and ").append(myCheck.getString(i, "refCond"));
                    }

                    // With one table, c. references in refMainCond are rewritten to b. since no c
                    // alias exists. Example: 'c.status = 1' becomes 'b.status = 1'.
                    if (StringLib.isNotEmpty(refMainCond)) {
                        if (!refTable.equals(refMainTable)) {
                            sql.append(" and ").append(refMainCond);
                        } else {
                            sql.append(" and ").append(refMainCond.replace("c.", "b."));
                        }
                    }

                    // The c-to-b link is only needed when two tables are joined.
                    if (!refTable.equals(refMainTable)) {
                        sql.append(" and c.").append(myCheck.getString(i, "refMainField")).append(" = b.")
                                .append(myCheck.getString(i, "refField"));
                    }
                    // The source table a is still the stored table, so a reference is reported
                    // when no stored source row with a non-zero id has its key values.
                    sql.append(" and not exists ( select 1 from ")
                            .append(myCheck.getString(i, "srcTable")).append(" a where a.id != 0 and ")
                            .append(joinKeyField);

                    if (StringLib.isNotEmpty(myCheck.getString(i, "chkCond"))) {
                        sql.append(" and ").append(myCheck.getString(i, "chkCond"));
                    }
                    sql.append(");");

                    // The whole script of drop, create, insert, select and drop goes out as one
                    // string in a single getSqlResult call, ending with the removal of the
                    // temporary tables. With one table both drops name the same table, and if
                    // exists keeps the second from failing.
                    sql.append(" drop temporary table if exists " + getTempTableName(refTable) + ";");
                    sql.append(" drop temporary table if exists " + getTempTableName(refMainTable) + ";");

                    // 2. execute sql
                    SqlTable result = CawDs.getSqlResult(sql.toString());
                    // 3. get from result
                    if (result == null || result.size() <= 0) {
                        continue;
                    }
                    // do not execute only srcTable need to re-check
                    SqlTable chkTable = entity.getData(refTable);
                    if (chkTable == null || chkTable.size() <= 0)
                        continue;

                    // Same lookup as in triggerCheckFK, but no chkMess description is set on this
                    // path.
                    int index = MacSqlTableLib.seek(chkTable, refKeyField, result, 1);
                    if (index <= 0) {
                        continue;
                    }
                    for (int j = 0; j < refKeyField.length; j++) {
                        String key = refTable + "^v^" + refKeyField[j] + "^v^" + index;
                        if (!unionKey.contains(key)) {
                            unionKey.add(key);
                            MsgLocator locator = new MsgLocator(refTable, refKeyField[j]);
                            locator.setRow(index);
                            msg.getLocators().add(locator);
                        }
                    }

                }
            }
            if (msg.getLocators().size() > 0) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Builds a script that copies one entity table into a temporary table named by
     * getTempTableName: drop any old copy, create an empty one with the stored table's columns,
     * then insert the entity's rows. Returns an empty string when the table is not in the entity,
     * has no data dictionary entry, or no insert data is produced.
     */
    public String getGenTempTableSql(SqlEntity entity, String tableName) {
        SqlTable table = null;
        // The main table is read through getMainData, any other table through getData.
        if (tableName.equals(entity.getMainTableName())) {
            table = entity.getMainData();
        } else {
            table = entity.getData(tableName);
        }

        StringBuffer sql = new StringBuffer();
        if (table != null) {
            DdTable ddt = CawGlobal.getDDTable(tableName);
            if (ddt != null) {
                // The dictionary's column map is passed through ClassLib.copyObject before
                // i18nField is removed; that column is then left out of the inserted data.
                Map<String, DdColumn> colMap = ClassLib.copyObject(ddt.getColumn());
                if (colMap.containsKey("i18nField")) {
                    colMap.remove("i18nField");
                }
                // Column order follows the map's iteration order, and the same array is passed as
                // both source and target columns, so names and values stay aligned.
                String[] columns = new String[colMap.size()];
                int index = 0;
                for (String col : colMap.keySet()) {
                    columns[index] = col;
                    index++;
                }

                // Rows 1 to table.size() are converted; the returned text is placed right after
                // the table name in the insert statement.
                String data =
                        MacXMLUtil.buildXmlString(table, columns, columns, 1, table.size(), false);

                if (data != null) {
                    sql.append(" drop temporary table if exists " + getTempTableName(tableName) + ";");
                    // where 1 = 2 never matches, so create ... select copies only the stored
                    // table's columns and no rows.
                    sql.append(" create temporary table " +getTempTableName(tableName) + " select * from " + tableName + " where 1 = 2; ");
                    sql.append(" insert into " + getTempTableName(tableName) + " " + data + "; ");
                }
            }
        }
        return sql.toString();
    }

    /**
     * Each temporary copy uses this fixed prefix. Example: table orderline gives
     * check_fk_temp_table_orderline.
     */
    public String getTempTableName(String tableName) {
        return "check_fk_temp_table_" + tableName;
    }

    /**
     * Escapes text for a single-quoted SQL literal by doubling each backslash and then each single
     * quote. Example: it's becomes it''s. Doubling backslashes keeps a trailing backslash from
     * escaping the closing quote; a value ending in \ becomes \\.
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
