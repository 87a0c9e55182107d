/*
 * Validates quantities that pass through quality control when a document is saved, and checks
 * whether a QC-required flag may change. For a document that feeds QC, each of its rows is matched
 * by product and lot against stored QC figures returned by a stored procedure. For a document that
 * draws from QC, each row's quantity plus what other documents already drew is compared with the
 * QC pass quantity. Both checks build keys of the form proId^v^lot, convert quantities to basic
 * units with ratioN/ratioD, and return a message holding the failing summary rows and detail rows
 * as JSON. The static checkQcRequired overloads run separately and report detail rows already
 * referenced by downstream tables.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both save checks return null when there is nothing to report, and otherwise a CheckMsg whose
 * JSON is a two-element list: the failing summary rows, then the matching detail rows.
 */
public class QCChecker {

    /**
     * 檢查 QC 來源單據的基本單位數量與 QC 數量
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 201, actionBreaker = true)
    public CheckMsg checkQCSourceModuleData(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();

        // An id of 0 skips the check, and so does a beId for which TradeUtil.isQCEnabled is false.
        long id = entity.getMainData().getLong(1, "id");
        long beId = entity.getMainData().getLong(1, "beId");

        if (id == 0 || !TradeUtil.isQCEnabled(beId))
            return null;

        String module = param.getModule();
        BsFlow flow = BsFlowUtil.getBsFlow("qc");

        if (flow == null)
            return null;

        // Only modules listed as source types of the qc flow are checked; target modules are
        // handled by checkQCTargetModuleData.
        if (!flow.getSourceTypeList().containsKey(module))
            return null;

        Module moduleInfo = param.getModuleInfo();

        String chkTableName = "";

        if (moduleInfo != null) {

            // The module parameter qcSourceTable takes precedence over mainFooter; with neither,
            // or with no module info, the check is skipped.
            if (moduleInfo.getParam().containsKey("qcSourceTable")) {
                chkTableName = ConvertLib.toString(moduleInfo.getParam().get("qcSourceTable"));
            } else if (moduleInfo.getParam().containsKey("mainFooter")) {
                chkTableName = ConvertLib.toString(moduleInfo.getParam().get("mainFooter"));
            }

        }

        if (StringLib.isEmpty(chkTableName))
            return null;

        SqlTable chkTable = entity.getData(chkTableName);

        if (chkTable == null || chkTable.size() <= 0)
            return null;

        Map<String, Integer> recList = new HashMap<>();

        // Maps each product and lot key to its 1-based row, for example proId 15 and lot A1 give
        // 15^v^A1. When two rows share a key, the later row number overwrites the earlier one.
        for (int rec = 1; rec <= chkTable.size(); rec++) {

            long proId = chkTable.getLong(rec, "proId");
            String lot = chkTable.getValueStr(rec, "lot");

            recList.put(proId + "^v^" + lot, rec);
        }

        // Only the proId and lot columns are sent to the procedure; single quotes in the XML are
        // doubled so it stays inside the SQL string literal.
        String xmlStr = MacXMLUtil.buildXmlString(chkTable, new String[]{"proId", "lot"});

        StringBuilder sb = new StringBuilder();

        sb.append("call qcsource_savechk(" + beId + ", " + id + ",'" + module + "','" + escapeSqlStr(xmlStr) + "')");

        List<SqlTable> results = CawDs.getResults(sb.toString());

        // The procedure must return two result sets, the QC summary first and the QC detail
        // second; with fewer, nothing is reported.
        if (results == null || results.size() < 2)
            return null;

        SqlTable qcTable = results.get(0);
        SqlTable qcDetail = results.get(1);

        if (qcTable == null || qcTable.size() <= 0)
            return null;

        // These columns are added so the returned summary also carries the entity's unsaved
        // quantity, unit and basic quantity for each failing row.
        qcTable.addField(new SqlTableField("beId", Long.class));
        qcTable.addField(new SqlTableField("qty", Double.class));
        qcTable.addField(new SqlTableField("unitId", Long.class));
        qcTable.addField(new SqlTableField("basicQty", Double.class));

        boolean oneToOne = MacUtil.isIn(module, new String[]{"asi", "aso"});
        List<String> errorList = new ArrayList<>();
        // Walks from the last row down because rows are deleted inside the loop, and deleting row
        // rec leaves rows below it at their numbers.
        for (int rec = qcTable.size(); rec >= 1; rec--) {

            qcTable.setValue(rec, "beId", beId);

            long proId = qcTable.getLong(rec, "proId");
            String lot = qcTable.getValueStr(rec, "lot");

            String key = proId + "^v^" + lot;

            if (recList.containsKey(key)) {

                int ratioN = qcTable.getInteger(rec, "ratioN");
                int ratioD = qcTable.getInteger(rec, "ratioD");
                int qcCount = ConvertLib.toInteger(qcTable.getValue(rec, "qcCount"));
                double qcQty = qcTable.getDouble(rec, "qcQty");
                double qcPassQty = qcTable.getDouble(rec, "qcPassQty");
                int curIndex = recList.get(key);
                double curQty = chkTable.getDouble(curIndex, "qty");
                Long curUnitId = chkTable.getLong(curIndex, "unitId");
                // Because curQty is a double, the integer ratios do not truncate: 5 units at
                // ratioN 1 and ratioD 2 give 2.5 before rounding to the module's quantity
                // decimals.
                double basicQty = MathLib.round(curQty * ratioN / ratioD, TradeUtil.getQtyDecimal(beId, moduleInfo.getName()));

                qcTable.setValue(rec, "qty", curQty);
                qcTable.setValue(rec, "unitId", curUnitId);
                qcTable.setValue(rec, "basicQty", basicQty);

                // For asi and aso the basic quantity must equal qcQty exactly. Otherwise a row
                // fails when qcCount is below 2 and basicQty is under qcQty, or when basicQty is
                // under qcPassQty. Example: qcQty 10, qcPassQty 8, basicQty 9 fails with qcCount 1
                // but passes with qcCount 2.
                if (oneToOne && basicQty != qcQty) {
                    errorList.add(key);
                } else if (((qcCount < 2 && !(basicQty >= qcQty)) || !(basicQty >= qcPassQty))) {
                    errorList.add(key);
                } else {
                    qcTable.deleteRow(rec);
                }
            } else {
                // Summary rows whose key does not appear in the entity are dropped, so only
                // failing rows remain.
                qcTable.deleteRow(rec);
            }
        }

        if (qcTable.size() > 0) {

            ITableDelete delete = new TableDeleteAdapter(qcDetail) {

                public boolean condition() {
                    // Detail rows are keyed on sourceLot rather than lot, and that key is compared
                    // with the summary key; condition() is true only for detail rows whose key did
                    // not fail.
                    String key = qcDetail.getLong(srcRow, "proId") + "^v^" + qcDetail.getValueStr(srcRow, "sourceLot");
                    return !(errorList.contains(key));
                }
            };

            delete.action();

            MacSqlTableLib.changeOrder(qcTable, new String[]{"proId", "lot"});
            MacSqlTableLib.changeOrder(qcDetail, new String[]{"proId", "sourceLot"});

            List<SqlTable> retResults = new ArrayList<>();
            retResults.add(qcTable);
            retResults.add(qcDetail);

            // The summary and detail tables are serialized together in this order, so a reader of
            // the JSON can take index 0 as failing summary rows and index 1 as their details.
            CheckMsg msg = CheckMsgLib.createMsg(TrdgError.QCSAVE_SOURCE);
            msg.setJsonStr(MacJSONUtil.objectToJson(retResults));

            return msg;


        }

        return null;
    }

    /**
     * 檢查 QC 目標單據的基本單位數量是否超出 QC 合格數量
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 201, actionBreaker = true)
    public CheckMsg checkQCTargetModuleData(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();

        long beId = entity.getMainData().getLong(1, "beId");

        // Unlike the source check, this runs for a new document too, because id is only used to
        // exclude the document's own stored rows from the target query.
        if (!TradeUtil.isQCEnabled(beId))
            return null;

        String module = param.getModule();

        long id = entity.getMainData().getLong(1, "id");

        getQcSourceQtyField(module);

        BsFlow flow = BsFlowUtil.getBsFlow("qc");

        if (flow == null)
            return null;

        // A module is a QC target when it appears in the flow's reference module list.
        if (!flow.getRefModuleList().containsKey(module))
            return null;

        Module moduleInfo = param.getModuleInfo();
        // Every basic quantity in this method is rounded to this module's decimals, so sums and
        // comparisons use one precision.
        int qtyDeci = TradeUtil.getQtyDecimal(beId, module);

        String chkTableName = "";

        if (moduleInfo != null) {

            if (moduleInfo.getParam().containsKey("qcTargetTable")) {
                chkTableName = ConvertLib.toString(moduleInfo.getParam().get("qcTargetTable"));
            } else if (moduleInfo.getParam().containsKey("mainFooter")) {
                chkTableName = ConvertLib.toString(moduleInfo.getParam().get("mainFooter"));
            }
        }

        if (StringLib.isEmpty(chkTableName))
            return null;

        SqlTable footerTable = entity.getData(chkTableName);

        if (footerTable == null || footerTable.size() <= 0)
            return null;

        Map<String, Integer> recList = new HashMap<>();

        String qcSQL = "";
        String targetSQL = "";
        Set<String> targetSqlSet = new HashSet<>();

        for (int rec = 1; rec <= footerTable.size(); rec++) {

            // Only rows copied from a QC document take part; with none, both SQL strings stay
            // empty and the check returns null.
            if (!footerTable.getValueStr(rec, "sourceType").equals("qc"))
                continue;

            if (!StringLib.isEmpty(qcSQL))
                qcSQL += " union all ";

            long sourceId = footerTable.getLong(rec, "sourceId");
            String sourceLot = footerTable.getValueStr(rec, "sourceLot");

            long proId = footerTable.getLong(rec, "proId");
            String lot = footerTable.getValueStr(rec, "lot");
            long unitId = footerTable.getLong(rec, "unitId");

            // The footer's own lot is used here, and genQCSql returns that same lot as a literal
            // column, so QC result rows can be matched back to the footer row.
            recList.put(proId + "^v^" + lot, rec);

            qcSQL += genQCSql(module, sourceId, proId, lot, sourceLot, unitId, beId);
            // Each qualifying row adds one select to the QC union list and, when not already
            // present, one to the target union list; the two queries come back as two result sets.
            String tarSql = genTargetSql(module, id, sourceId, proId, lot, sourceLot, flow.getRefModuleList());

            // The target query text depends on module, id, sourceId, proId and sourceLot, so
            // footer rows drawing from the same QC lot add it only once and other documents are
            // not counted twice.
            if (targetSqlSet.add(tarSql)) {
                if (!StringLib.isEmpty(targetSQL))
                    targetSQL += " union all ";

                targetSQL += tarSql;
            }

        }

        if (StringLib.isEmpty(qcSQL) || StringLib.isEmpty(targetSQL))
            return null;

        // The two union queries are sent as one batch separated by a semicolon; results index 0
        // holds QC pass quantities and index 1 holds other documents' rows.
        String searchSql = qcSQL + ";" + targetSQL;

        List<SqlTable> results = CawDs.getResults(searchSql);

        if (results == null || results.size() < 2)
            return null;

        SqlTable qcTable = results.get(0);
        SqlTable qcDetail = results.get(1);

        if (qcTable == null || qcTable.size() <= 0)
            return null;

        qcDetail.addField(new SqlTableField("basicQty", Double.class));

        Map<String, Double> tarMap = new HashMap<>();

        // Sums, per QC id and QC lot, the basic quantity already taken by other documents.
        // Example: rows of 2 and 3 units at ratio 6/1 add 12 and 18, giving 30 for that key.
        for (int rec = 1; rec <= qcDetail.size(); rec++) {

            long qcId = qcDetail.getLong(rec, "qcId");
            String qcLot = qcDetail.getValueStr(rec, "qcLot");
            String key = qcId + "^v^" + qcLot;

            double tarQty = 0;

            if (tarMap.containsKey(key))
                tarQty = tarMap.get(key);

            int ratioN = qcDetail.getInteger(rec, "ratioN");
            int ratioD = qcDetail.getInteger(rec, "ratioD");

            double curQty = qcDetail.getDouble(rec, "qty");
            double basicQty = MathLib.round(curQty * ratioN / ratioD, qtyDeci);

            // Rounding the running total at each step keeps floating residue from building up
            // across many rows.
            tarQty = MathLib.round(tarQty + basicQty, qtyDeci);

            tarMap.put(key, tarQty);
            qcDetail.setValue(rec, "basicQty", basicQty);

        }

        qcTable.addField(new SqlTableField("beId", Long.class));
        qcTable.addField(new SqlTableField("qty", Double.class));
        qcTable.addField(new SqlTableField("unitId", Long.class));
        qcTable.addField(new SqlTableField("basicQty", Double.class));
        qcTable.addField(new SqlTableField("targetQty", Double.class));

        // Several footer rows can draw from the same QC lot, so each qcId^v^qcLot key collects
        // every summary row that shares it.
        Map<String, List<Integer>> curMap = new HashMap<>();

        for (int rec = 1; rec <= qcTable.size(); rec++) {

            qcTable.setValue(rec, "beId", beId);

            long proId = qcTable.getLong(rec, "proId");
            String lot = qcTable.getValueStr(rec, "lot");

            String key = proId + "^v^" + lot;

            // Summary rows whose product and lot key matches a footer row get that row's unsaved
            // quantity, unit and basic quantity filled in.
            if (recList.containsKey(key)) {

                int ratioN = qcTable.getInteger(rec, "ratioN");
                int ratioD = qcTable.getInteger(rec, "ratioD");
                int curIndex = recList.get(key);
                double curQty = footerTable.getDouble(curIndex, "qty");
                Long curUnitId = footerTable.getLong(curIndex, "unitId");
                double basicQty = MathLib.round(curQty * ratioN / ratioD, qtyDeci);

                qcTable.setValue(rec, "qty", curQty);
                qcTable.setValue(rec, "unitId", curUnitId);
                qcTable.setValue(rec, "basicQty", basicQty);
            }

            long qcId = qcTable.getLong(rec, "qcId");
            String qcLot = qcTable.getValueStr(rec, "qcLot");

            String qcKey = qcId + "^v^" + qcLot;

            List<Integer> qcList = new ArrayList<>();

            if (curMap.containsKey(qcKey))
                qcList = curMap.get(qcKey);

            qcList.add(rec);

            curMap.put(qcKey, qcList);
        }

        List<String> errorList = new ArrayList<>();
        List<Integer> passRows = new ArrayList<>();

        // Walks backward and deletes the rows that pass only after the loop, so the row numbers
        // kept in curMap stay valid.
        for (int rec = qcTable.size(); rec >= 1; rec--) {

            long qcId = qcTable.getLong(rec, "qcId");
            String qcLot = qcTable.getValueStr(rec, "qcLot");

            double curQty = 0;
            double tarQty = 0;
            double passQty = qcTable.getDouble(rec, "passQty");

            String qcKey = qcId + "^v^" + qcLot;

            if (tarMap.containsKey(qcKey))
                tarQty = tarMap.get(qcKey);

            qcTable.setValue(rec, "targetQty", tarQty);

            if (curMap.containsKey(qcKey)) {
                List<Integer> qcList = curMap.get(qcKey);

                // Every row in a group sums the same list, so all rows of one QC lot pass or fail
                // together.
                for (Integer index : qcList)
                    curQty = MathLib.round(curQty + qcTable.getDouble(index, "basicQty"), qtyDeci);

            }

            // A row passes when this document's quantity plus other documents' quantity does not
            // exceed passQty. Example: passQty 50 and tarQty 30 pass with curQty 15 (result -5)
            // and fail with curQty 25 (result 5); rounding keeps tiny residues from flipping the
            // sign.
            if (MathLib.round(curQty + tarQty - passQty, qtyDeci) <= 0) {
                passRows.add(rec);
            } else {
                errorList.add(qcKey);
            }


        }

        // passRows was filled from the highest row down, so deleting in list order never shifts a
        // row still waiting to be deleted.
        for (Integer passRow : passRows)
            qcTable.deleteRow(passRow);

        if (qcTable.size() > 0) {

            ITableDelete delete = new TableDeleteAdapter(qcDetail) {

                public boolean condition() {
                    // Detail rows are matched by QC id and QC lot, the same key errorList holds,
                    // so the details kept correspond to the failing QC lots.
                    String key = qcDetail.getLong(srcRow, "qcId") + "^v^" + qcDetail.getValueStr(srcRow, "qcLot");
                    return !(errorList.contains(key));
                }
            };

            delete.action();

            MacSqlTableLib.changeOrder(qcTable, new String[]{"qcId", "qcLot"});
            MacSqlTableLib.changeOrder(qcDetail, new String[]{"qcId", "qcLot"});


            List<SqlTable> retResults = new ArrayList<>();
            retResults.add(qcTable);
            retResults.add(qcDetail);

            CheckMsg msg = CheckMsgLib.createMsg(TrdgError.QCSAVE_TARGET);
            msg.setJsonStr(MacJSONUtil.objectToJson(retResults));

            return msg;

        }


        return null;
    }

    // 將字串中的單引號加倍,以便放入 SQL 字串常量
    private static String escapeSqlStr(String value) {
        // Null passes through unchanged; for example A'1 becomes A''1.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one select per footer row over qct. Alias b is the price row of the footer's unit and
     * supplies ratioN and ratioD, while alias c is the price row of the QC line's own unit and is
     * used when the pass quantity is converted.
     */
    private String genQCSql(String curModule, long sourceId, long proId, String lot, String sourceLot, long unitId, long beId) {

        StringBuilder sb = new StringBuilder();

        int qtyDeci = TradeUtil.getQtyDecimal(beId, curModule);
        String qtySql = getQcQtyFieldSql("a", "c", curModule, qtyDeci);

        // The footer lot is returned as a literal column, so the result row carries the target lot
        // while qcLot carries the QC lot it was filled from.
        sb.append(" select a.hId as qcId, a.proId, '" + escapeSqlStr(lot) + "' as lot");
        sb.append(" , a.lot as qcLot, " + qtySql + " as passQty, b.ratioN, b.ratioD, p.unitId as basicUnitId");
        sb.append(" from qct a, price b, pro p, price c");
        sb.append(" where a.hId = " + sourceId);
        sb.append(" and a.proId =" + proId);
        sb.append(" and a.lot = '" + escapeSqlStr(sourceLot) + "'");
        sb.append(" and a.proId = p.id");
        sb.append(" and a.proId = b.hId");
        sb.append(" and a.unitId = c.id");
        sb.append(" and b.id =" + unitId);


        return sb.toString();
    }

    /**
     * Returns an empty string when the module is unknown or has no qcSourceQtyField parameter, so
     * callers can compare and test the result without a null check.
     */
    private String getQcSourceQtyField(String module) {

        String qcSourceQtyField = "";

        Module curModule = CawGlobal.getModule(module);

        if (curModule != null) {
            if (curModule.getParam().containsKey("qcSourceQtyField"))
                qcSourceQtyField = ConvertLib.toString(curModule.getParam().get("qcSourceQtyField"));
        }

        return qcSourceQtyField;
    }

    /**
     * Without the qcSourceQtyField parameter, the QC row's stored basicQty is used as the pass
     * quantity. With a value such as passQty;extraQty, alias a, price alias c and 2 decimals, the
     * result is round((a.passQty + a.extraQty) * c.ratioN / c.ratioD, 2).
     */
    private String getQcQtyFieldSql(String alis, String priceAlis, String moduleName, int qtyDeci) {
        String sql = "a.basicQty";
        String qcSourceQtyField = getQcSourceQtyField(moduleName);

        if (!qcSourceQtyField.isEmpty()) {
            String[] qtyFields = qcSourceQtyField.split(";");

            if (qtyFields != null && qtyFields.length > 0) {
                sql = "";

                for (int i = 0; i < qtyFields.length; i++) {
                    if (!sql.isEmpty())
                        sql += " + ";

                    sql += alis + "." + qtyFields[i];
                }

                sql = "round((" + sql + ") * " + priceAlis + ".ratioN / " + priceAlis + ".ratioD, " + qtyDeci + ")";
            }
        }

        return sql;
    }

    /**
     * Builds a union of selects, one for each reference module whose qcSourceQtyField matches the
     * current module's, so only quantities measured the same way are summed. Modules without
     * qcTargetTable or mainFooter add nothing, and with no qualifying module an empty string is
     * returned.
     */
    private String genTargetSql(String curModule, long curId, long sourceId, long proId, String lot, String sourceLot, Map<String, String> refModuleList) {

        StringBuilder sb = new StringBuilder();
        String curQcSourceQtyField = getQcSourceQtyField(curModule);

        int count = 0;

        // keySet order of the module map is not fixed, but the union feeds only sums keyed by QC
        // id and lot, so order does not change the result.
        for (String moduleName : refModuleList.keySet()) {

            if (curQcSourceQtyField.equals(getQcSourceQtyField(moduleName))) {

                Module module = CawGlobal.getModule(moduleName);

                if (module != null) {

                    String chkTableName = "";
                    String mainName = module.getMainTable();

                    if (module.getParam().containsKey("qcTargetTable")) {
                        chkTableName = ConvertLib.toString(module.getParam().get("qcTargetTable"));
                    } else if (module.getParam().containsKey("mainFooter")) {
                        chkTableName = ConvertLib.toString(module.getParam().get("mainFooter"));
                    }

                    if (!StringLib.isEmpty(chkTableName)) {

                        if (count > 0) {
                            sb.append(" union all ");
                        }

                        sb.append(" select m.ce01Module as sourceType, m.id as sourceId, f.proId, f.sourceId as qcId, f.sourceLot as qcLot, f.lot");
                        sb.append(" , f.qty, f.unitId, p.ratioN, p.ratioD, pro.unitId as basicUnitId");
                        sb.append(" from " + chkTableName + " f, " + mainName + " m, price p, pro");
                        sb.append(" where f.hId = m.id");
                        // Excludes the document being saved, whose stored rows would otherwise be
                        // counted alongside its unsaved rows in curQty.
                        sb.append(" and (m.ce01Module != '" + curModule + "' or m.id != " + curId + ")");
                        sb.append(" and f.sourceType = 'qc'");
                        sb.append(" and f.sourceId = " + sourceId);
                        sb.append(" and f.proId = " + proId);
                        sb.append(" and f.sourceLot = '" + escapeSqlStr(sourceLot) + "'");
                        sb.append(" and f.proId = p.hId");
                        sb.append(" and f.unitId = p.id");
                        sb.append(" and f.proId = pro.id");

                        count++;
                    }
                }
            }
        }


        return sb.toString();
    }

    /**
     * Maps a transaction type to the detail tables whose rows may reference it. An unrecognised
     * type leaves the array null, and the last overload then returns null without querying.
     */
    public static CheckMsg checkQcRequired(boolean forceCheck, String chkTranType, long chkTranId, String chkTableName, SqlTable chkTable) {

        String[] targetTableNames = null;

        if (chkTranType.equals("oldso")) {
            targetTableNames = new String[]{"dnt", "asot", "qct"};
        } else if (chkTranType.equals("po")) {
            targetTableNames = new String[]{"ant", "asit", "qct"};
        } else if (chkTranType.equals("aso")) {
            targetTableNames = new String[]{"dnt", "qct", "srett"};
        } else if (chkTranType.equals("asi")) {
            targetTableNames = new String[]{"ant", "qct"};
        } else if (chkTranType.equals("consignCo")) {
            targetTableNames = new String[]{"consigncdnt", "asot", "qct"};
        }

        return checkQcRequired(forceCheck, chkTranType, chkTranId, chkTableName, chkTable, targetTableNames);

    }

    /**
     * Supplies the usual field names: the checked table is keyed by proId and lot, and target
     * tables are keyed by sourceType, sourceId, proId and sourceLot.
     */
    public static CheckMsg checkQcRequired(boolean forceCheck, String chkTranType, long chkTranId, String chkTableName, SqlTable chkTable, String[] targetTableNames) {

        String chkProFieldName = "proId";
        String chkLotFieldName = "lot";

        String tarSourceFieldName = "sourceType";
        String tarTranFieldName = "sourceId";
        String tarProFieldName = "proId";
        String tarLotFieldName = "sourceLot";

        return checkQcRequired(forceCheck, chkTranType, chkTranId, chkTableName, chkTable, chkProFieldName, chkLotFieldName,
                tarSourceFieldName, tarTranFieldName, tarProFieldName, tarLotFieldName, targetTableNames);
    }

    /**
     * Returns null when no referenced row is found; otherwise one message carries one locator per
     * matching target row, each pointing at the qcRequired field of the checked row.
     */
    public static CheckMsg checkQcRequired(boolean forceCheck, String chkTranType, long chkTranId, String chkTableName, SqlTable chkTable,
                                           String chkProFieldName, String chkLotFieldName,
                                           String tarSourceFieldName, String tarTranFieldName, String tarProFieldName, String tarLotFieldName,
                                           String[] targetTableNames) {

        CheckMsg msg = null;

        String chkFieldName = "qcRequired";

        // With no checked table, no target list, or missing qcRequired, product or lot columns, no
        // check is made.
        if (chkTable == null || targetTableNames == null)
            return msg;

        if (!chkTable.isFieldExist(chkFieldName) || !chkTable.isFieldExist(chkProFieldName) || !chkTable.isFieldExist(chkLotFieldName))
            return msg;

        // Every target table must define all four target columns in the data dictionary; if any
        // table lacks one, the whole check is skipped.
        for (String targetTableName : targetTableNames) {

            DdTable tarTable = CawGlobal.getDDTable(targetTableName);

            if (tarTable == null || !tarTable.getColumn().containsKey(tarSourceFieldName) || !tarTable.getColumn().containsKey(tarTranFieldName)
                    || !tarTable.getColumn().containsKey(tarProFieldName) || !tarTable.getColumn().containsKey(tarLotFieldName))
                return msg;

        }

        StringBuilder sb = new StringBuilder();
        Map<String, Integer> chkMap = new HashMap<>();

        // When forced, every row is checked. Otherwise only rows whose qcRequired differs from the
        // stored value are checked, and rows for which seek gives no positive index are skipped.
        if (forceCheck) {

            for (int rec = 1; rec <= chkTable.size(); rec++) {

                // Keys join transaction id, product and lot, for example 7^v^15^v^A1. A later row
                // with the same product and lot replaces the earlier row number.
                String key = chkTranId + "^v^" + chkTable.getValueStr(rec, chkProFieldName) + "^v^" + chkTable.getValueStr(rec, chkLotFieldName);

                chkMap.put(key, rec);
            }

        } else {

            sb.append(" select hId as tranId, qcRequired, " + chkProFieldName + ", " + chkLotFieldName);
            sb.append(" from " + chkTableName);
            sb.append(" where hId = " + chkTranId);

            SqlTable oldTable = CawDs.getResult(sb.toString());

            if (oldTable == null || oldTable.size() <= 0)
                return msg;

            ITableStaticIndex oldIndex = new TableStaticIndexAdapter(oldTable) {

                @Override
                public String getIndexKey() {
                    // The stored rows are indexed by the same three-part key built for the checked
                    // rows, so seek can find the stored value for each checked row.
                    return src.getValueStr(srcRow, "tranId") + "^v^" + src.getValueStr(srcRow, chkProFieldName) + "^v^" + src.getValueStr(srcRow, chkLotFieldName);
                }
            };

            oldIndex.action();

            for (int rec = 1; rec <= chkTable.size(); rec++) {

                String key = chkTranId + "^v^" + chkTable.getValueStr(rec, chkProFieldName) + "^v^" + chkTable.getValueStr(rec, chkLotFieldName);

                int index = oldIndex.seek(key);

                if (index > 0 && chkTable.getBoolean(rec, chkFieldName) != oldTable.getBoolean(index, chkFieldName)) {
                    chkMap.put(key, rec);
                }
            }

        }

        if (chkMap.keySet().size() <= 0) {

            return msg;
        }

        sb = new StringBuilder();

        // One select per target table picks rows that name this transaction as their source.
        // Because the lot column selected is the source lot, the key matches the checked table's
        // own lot.
        for (String targetTableName : targetTableNames) {

            if (!StringLib.isEmpty(sb.toString()))
                sb.append(" union all ");

            sb.append(" select " + tarTranFieldName + ", " + tarProFieldName + "," + tarLotFieldName);
            sb.append(" from " + targetTableName);
            sb.append(" where " + tarSourceFieldName + " = '" + chkTranType + "'");
            sb.append(" and " + tarTranFieldName + " = " + chkTranId);
        }

        if (StringLib.isEmpty(sb.toString()))
            return msg;

        SqlTable tarTable = CawDs.getResult(sb.toString());

        if (tarTable == null || tarTable.size() <= 0)
            return msg;

        for (int rec = 1; rec <= tarTable.size(); rec++) {

            String key = tarTable.getValueStr(rec, tarTranFieldName) + "^v^" + tarTable.getValueStr(rec, tarProFieldName) + "^v^" + tarTable.getValueStr(rec, tarLotFieldName);

            if (chkMap.containsKey(key)) {
                // The message is created only on the first match, so a null result means no
                // changed row is referenced; several target rows with one key add several locators
                // to the same row.
                if (msg == null)
                    msg = CheckMsgLib.createMsg(TrdgError.QCCHK_REQUIRED);

                MsgLocator ltor = new MsgLocator(chkTableName, chkFieldName);
                ltor.setRow(chkMap.get(key));
                msg.addLocators(ltor);
            }
        }

        return msg;
    }
}
