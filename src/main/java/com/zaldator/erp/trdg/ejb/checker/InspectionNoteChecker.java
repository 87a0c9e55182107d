/*
 * Runs as save and delete checks for a quality inspection note, each method picked up through its
 * @EntityCheck annotation with a range, type and order. Before save, the checks validate the MRB
 * fields, recompute the footer's failed, scrap, basic and dual quantities, copy the ASN reference
 * down to the rows, and compare inspected quantities against the source document and against
 * downstream documents that name this note as their source. The source and target checks return
 * the offending rows as JSON inside the message. After save and delete, source-order record tables
 * are updated or cleared through SourceOrderLocal. The save checks read the main record from row 1
 * and find the footer through the module's mainFooter parameter, except upAsnPoId, which reads
 * "qct" directly.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields; each check works only on the SeSaveParam or SeDeleteParam it receives and on
 * the services and tables it looks up.
 */
public class InspectionNoteChecker {
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
    public CheckMsg checkMRB(SeSaveParam param) {
        // Stays null when the record passes; only the missing-MRB case builds a message.
        CheckMsg msg = null;

        SqlTable mainqc = param.getSqlEntity().getMainData();
        // A missing or empty main table skips the check and returns null.
        if (mainqc != null && mainqc.size() > 0) {
            String qcResult = mainqc.getValueStr(1, "qcResult");
            // Anything other than exactly "pass" counts as a failed inspection, including the same
            // word in another letter case.
            if (!qcResult.equals("pass")) {
                String mrbConclusion = mainqc.getValueStr(1, "mrbConclusion");
                String qcJudgement = mainqc.getValueStr(1, "qcJudgement");

                // Either field being empty is enough to reject; the locator points at the
                // isConclusion field on row 1 of the qcmrb table so the client can highlight it.
                if (StringLib.isEmpty(qcJudgement) || StringLib.isEmpty(mrbConclusion)) {
                    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.emptyMrb");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.emptyMrb"));
                    MsgLocator locator = new MsgLocator("qcmrb", "isConclusion");
                    locator.setRow(1);
                    msg.getLocators().add(locator);
                }
            } else {
                // A passing lot clears both MRB fields, so judgement text left from an earlier
                // failed result is not saved; an empty conclusion never equals "reject" in
                // resetBasicUnit.
                mainqc.setValue(1, "qcJudgement", "");
                mainqc.setValue(1, "mrbConclusion", "");
            }
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg resetBasicUnit(SeSaveParam param) {
        // Each early return leaves the footer untouched: no main row, no product ratio data, or no
        // footer rows.
        SqlTable mainqc = param.getSqlEntity().getMainData();
        if (mainqc == null || mainqc.size() <= 0) {
            return null;
        }

        long beId = mainqc.getLong(1, "beId");
        // The ratio data is looked up from the main record's proId; its first row supplies the
        // basic unit that is written to every footer row.
        SqlTable proInfo = TradeUtil.getProRatioList(mainqc, beId, "proId");
        if (proInfo == null || proInfo.size() <= 0) {
            return null;
        }

        long basicUnitId = proInfo.getLong(1, "basicPriceId");
        // The footer is located by whatever table name the module configures as mainFooter, not by
        // a fixed name.
        String ftName = param.getModuleInfo().getParam().get("mainFooter");

        SqlTable qct = param.getSqlEntity().getData(ftName);
        if (qct == null || qct.size() <= 0) {
            return null;
        }

        // Dual-unit ratio data for the footer's products, passed together with proInfo into each
        // dual-quantity refresh below.
        SqlTable myDualTable = TradeUtil.getProDualRatioList(qct, beId, "proId");

        String mrbConclusion = mainqc.getValueStr(1, "mrbConclusion");
        // Quantities are rounded to the business entity's quantity decimals after each sum.
        int deci = TradeUtil.getQtyDecimal(mainqc.getLong(1, "beId"));
        for (int rec=1;rec<=qct.size();rec++) {
            // A rejected lot moves the whole passed quantity into the failed quantity
            if (mrbConclusion.equals("reject")) {
                // Example for reject: passQty 8, showFailQty 2 and showScrapQty 1 give showFailQty
                // 10, then failQty 10 + 1 = 11, then passQty and scrapQty 0, so basicQty below
                // becomes 0. showFailQty must be updated before failQty because failQty reads the
                // new value.
                qct.setValue(rec, "showFailQty", MathLib.round(qct.getDouble(rec, "passQty")+qct.getDouble(rec, "showFailQty"), deci));
                qct.setValue(rec, "failQty", MathLib.round(qct.getDouble(rec, "showFailQty") + qct.getDouble(rec, "showScrapQty"), deci));
                qct.setValue(rec, "passQty", 0);
                qct.setValue(rec, "scrapQty", 0);
            } else {
                // Outside a rejection, the stored failed and scrap quantities copy the displayed
                // ones unchanged, without rounding.
                qct.setValue(rec, "failQty", qct.getDouble(rec, "showFailQty"));
                qct.setValue(rec, "scrapQty", qct.getDouble(rec, "showScrapQty"));
            }
            qct.setValue(rec, "basicUnitId", basicUnitId);
            // basicQty is passed plus scrap; for example, passQty 8 and scrapQty 1 give 9. It
            // reads the values just written, so it must follow the branch above.
            qct.setValue(rec, "basicQty", MathLib.round(qct.getDouble(rec, "passQty") + qct.getDouble(rec, "scrapQty"), deci));

            // Each call derives a dual-unit quantity from a basic-unit one: basicQty into
            // basicDualQty, failQty into failDualQty and passQty into passDualQty. The calls come
            // after the basic quantities are final.
            TradeUtil.refresh_price_dual_qty_field(beId, qct, rec, "basicUnitId", "basicQty", "dualUnitId", "basicDualQty", proInfo, myDualTable, true);

            TradeUtil.refresh_price_dual_qty_field(beId, qct, rec, "basicUnitId", "failQty", "dualUnitId", "failDualQty", proInfo, myDualTable, true);
            TradeUtil.refresh_price_dual_qty_field(beId, qct, rec, "basicUnitId", "passQty", "dualUnitId", "passDualQty", proInfo, myDualTable, true);
        }

        // Always returns null; this check only rewrites footer values.
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 102, actionBreaker = true)
    public CheckMsg checkFooterQty(SeSaveParam param) {
        // Runs only for imports, flagged by import_check or import_save in the JSON parameters; a
        // normal save returns null here.
        if (!param.getJsonParam().getBooleanValue("import_check") && !param.getJsonParam().getBooleanValue("import_save")) {
            return null;
        }
        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainqc = entity.getMainData();

        String ftName = param.getModuleInfo().getParam().get("mainFooter");
        // ids becomes a comma list of every footer row's unitId for the price lookup below; a unit
        // shared by several rows is listed once per row.
        String ids = "";
        SqlTable qct = entity.getData(ftName);
        for (int rec = 1; rec <= qct.size(); rec++) {
            if (!StringLib.isEmpty(ids)) {
                ids += ",";
            }
            ids += qct.getLong(rec, "unitId");
        }
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        // If the search service is unavailable or no matching price rows come back, the comparison
        // is skipped and null is returned.
        if (searchEJB != null) {
            SqlTable priceTable = searchEJB.searchDataByCond("price", "id in (" + ids + ")");
            if (priceTable != null && priceTable.size() > 0) {
                // Indexes the price rows by id so each footer unitId can be found with seek; a
                // result of 0 or less means no match.
                ITableStaticIndex unitStaticIndex = new TableStaticIndexAdapter(priceTable) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                unitStaticIndex.action();

                // Decimals here also depend on the main record's ce01Module, unlike
                // resetBasicUnit, which passes only beId.
                int qtyDeci = TradeUtil.getQtyDecimal(mainqc.getLong(1, "beId"), mainqc.getValueStr(1, "ce01Module"));
                List<Integer> recList = new ArrayList<>();
                for (int rec = 1; rec <= qct.size(); rec++) {
                    String unitId = qct.getValueStr(rec, "unitId");
                    int i = unitStaticIndex.seek(unitId);
                    if (i > 0) {
                        int ratioN = priceTable.getInteger(i, "ratioN");
                        int ratioD = priceTable.getInteger(i, "ratioD");
                        double qty = qct.getDouble(rec, "qty");
                        double passQty = qct.getDouble(rec, "passQty");
                        double failQty = qct.getDouble(rec, "failQty");
                        double scrapQty = qct.getDouble(rec, "scrapQty");

                        // Converts the entered qty into basic units. qty is a double, so ratioN /
                        // ratioD is not integer division. For example, qty 2 with ratioN 12 and
                        // ratioD 1 gives 24.
                        qty = MathLib.round(qty * ratioN / ratioD, qtyDeci);

                        // The row must balance: with qty 24, passQty 20, failQty 3 and scrapQty 1
                        // the rounded difference is 0 and the row is accepted; any remainder flags
                        // it.
                        if (MathLib.round(qty - passQty - failQty - scrapQty, qtyDeci) != 0) {
                            recList.add(rec);
                        }
                    } else {
                        // A footer unit with no price row cannot be converted, so that row is
                        // flagged as well.
                        recList.add(rec);
                    }
                }

                // One message covers all flagged rows, with four locators per row on qty, passQty,
                // failQty and scrapQty in the qct table.
                if (recList.size() > 0) {
                    msg = CheckMsgLib.createMsg(CoreError.REQUIRED_FIELD, "module.required");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qcCheckSource"));
                    for (Integer rec: recList) {
                        MsgLocator locator = new MsgLocator("qct", "qty");
                        locator.setRow(rec);
                        msg.getLocators().add(locator);

                        locator = new MsgLocator("qct", "passQty");
                        locator.setRow(rec);
                        msg.getLocators().add(locator);
                        locator = new MsgLocator("qct", "failQty");
                        locator.setRow(rec);
                        msg.getLocators().add(locator);
                        locator = new MsgLocator("qct", "scrapQty");
                        locator.setRow(rec);
                        msg.getLocators().add(locator);
                    }
                }
            }
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 102)
    public CheckMsg resetANSFields(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainqc = entity.getMainData();

        String ftName = param.getModuleInfo().getParam().get("mainFooter");
        SqlTable qct = entity.getData(ftName);

        // Copies the header's ASN reference onto every footer row and then derives cusId or venId
        // from it.
        String asnRefType = mainqc.getValueStr(1, "asnRefType");
        long asnRefId = mainqc.getLong(1, "asnRefId");
        for (int rec = 1; rec <= qct.size(); rec++) {
            qct.setValue(rec, "asnRefType", asnRefType);
            qct.setValue(rec, "asnRefId", asnRefId);
        }

        // Both ids are cleared first, so a change between customer and vendor leaves only one set;
        // a type other than cus or ven leaves both at 0.
        mainqc.setValue(1, "cusId", 0);
        mainqc.setValue(1, "venId", 0);

        if ("cus".equals(asnRefType)) {
            mainqc.setValue(1, "cusId", asnRefId);
        } else if ("ven".equals(asnRefType)) {
            mainqc.setValue(1, "venId", asnRefId);
        }

        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 201, actionBreaker = true)
    public CheckMsg checkQCSourceModuleData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainqc = entity.getMainData();

        String ftName = param.getModuleInfo().getParam().get("mainFooter");
        SqlTable qct = entity.getData(ftName);

        long id = mainqc.getLong(1,"id");
        long beId = mainqc.getLong(1, "beId");
        String sourceType = mainqc.getValueStr(1, "sourceType");

        // The source module is found from the sourceType stored on the header; an unknown module
        // skips the check and returns null.
        Module module = CawGlobal.getModule(sourceType);
        if (module != null) {
            String chkTableName = "";
            // qcSourceTable takes precedence over mainFooter as the table the procedure compares
            // against; with neither set, nothing is checked.
            if (module.getParam().containsKey("qcSourceTable")) {
                chkTableName = ConvertLib.toString(module.getParam().get("qcSourceTable"));
            } else if (module.getParam().containsKey("mainFooter")) {
                chkTableName = ConvertLib.toString(module.getParam().get("mainFooter"));
            }

            if (!StringLib.isEmpty(chkTableName)) {
                // Only the four key columns of the footer are written into the XML sent to the
                // procedure.
                String xmlStr = MacXMLUtil.buildXmlString(qct, new String[]{"sourceType", "sourceId", "proId", "sourceLot"});

                StringBuilder sb = new StringBuilder();
                // Single quotes in the XML are doubled so it stays one SQL string literal inside
                // the call to qcsavechksource.
                sb.append("call qcsavechksource(" + beId + ", " + id + ",'" + chkTableName + "','" + String.valueOf(xmlStr).replace("'", "''") + "')");
                List<SqlTable> results = CawDs.getResults(sb.toString());

                // The first result set is read as the source rows and the second as the rows
                // summed into otherQty and otherPassQty; fewer than two results skips the check.
                if (results != null && results.size() >= 2) {
                    SqlTable qcSource = results.get(0);
                    SqlTable qcDetail = results.get(1);

                    int qtyDeci = TradeUtil.getQtyDecimal(beId, entity.getModuleType());
                    String curType;
                    long sourceId, proId;
                    String sourceLot;
                    String sourceKey;
                    // footerMap groups this note's footer rows by key, and tarMap below groups the
                    // procedure's detail rows the same way, so several rows with the same source,
                    // product and lot add up together.
                    Map<String, List<Integer>> footerMap = new HashMap<>();
                    for (int rec = 1; rec <= qct.size(); rec++) {
                        curType = qct.getValueStr(rec, "sourceType");
                        sourceId = qct.getLong(rec, "sourceId");
                        proId = qct.getLong(rec, "proId");
                        sourceLot = qct.getValueStr(rec, "sourceLot");

                        // The key joins sourceType, sourceId, proId and sourceLot with ^v^; the
                        // delete condition further down rebuilds the same format and must match it
                        // exactly.
                        sourceKey = curType + "^v^" + sourceId + "^v^" + proId + "^v^" + sourceLot;
                        List<Integer> recList = new ArrayList<>();
                        if (footerMap.containsKey(sourceKey)) {
                            recList = footerMap.get(sourceKey);
                        }
                        recList.add(rec);

                        footerMap.put(sourceKey, recList);
                    }
                    Map<String, List<Integer>> tarMap = new HashMap<>();
                    for (int rec = 1; rec <= qcDetail.size(); rec++) {
                        curType = qcDetail.getValueStr(rec, "sourceType");
                        sourceId = qcDetail.getLong(rec, "sourceId");
                        proId = qcDetail.getLong(rec, "proId");
                        sourceLot = qcDetail.getValueStr(rec, "sourceLot");

                        sourceKey = curType + "^v^" + sourceId + "^v^" + proId + "^v^" + sourceLot;
                        List<Integer> recList = new ArrayList<>();
                        if (tarMap.containsKey(sourceKey)) {
                            recList = tarMap.get(sourceKey);
                        }
                        recList.add(rec);

                        tarMap.put(sourceKey, recList);
                    }

                    List<String> errorList = new ArrayList<>();
                    // These extra columns carry the computed totals back to the client in the
                    // returned JSON.
                    qcSource.addField(new SqlTableField("beId", Long.class));
                    qcSource.addField(new SqlTableField("basicQty", Double.class));
                    qcSource.addField(new SqlTableField("qcQty", Double.class));
                    qcSource.addField(new SqlTableField("qcPassQty", Double.class));
                    qcSource.addField(new SqlTableField("otherQty", Double.class));
                    qcSource.addField(new SqlTableField("otherPassQty", Double.class));
                    // Walks from the last row down, so deleting the current row leaves the numbers
                    // of the rows still to visit unchanged.
                    for (int rec = qcSource.size(); rec >= 1; rec--) {
                        qcSource.setValue(rec, "beId", beId);

                        curType = qcSource.getValueStr(rec, "sourceType");
                        sourceId = qcSource.getLong(rec, "sourceId");
                        proId = qcSource.getLong(rec, "proId");
                        sourceLot = qcSource.getValueStr(rec, "sourceLot");

                        sourceKey = curType + "^v^" + sourceId + "^v^" + proId + "^v^" + sourceLot;
                        double qcQty = 0;
                        double qcPassQty = 0;
                        if (footerMap.containsKey(sourceKey)) {
                            List<Integer> recList = footerMap.get(sourceKey);
                            for (Integer index: recList) {
                                double curPassQty = qct.getDouble(index, "passQty");
                                double curFailQty = qct.getDouble(index, "failQty");
                                double curScrapQty = qct.getDouble(index, "scrapQty");
                                // qcQty totals the passed, failed and scrap quantities of this
                                // note's rows for the key, and qcPassQty totals only their passed
                                // part, rounding after each addition.
                                qcQty = MathLib.round(qcQty + curPassQty + curFailQty + curScrapQty, qtyDeci);
                                qcPassQty = MathLib.round(qcPassQty + curPassQty, qtyDeci);
                            }
                        }
                        double otherQty = 0;
                        double otherPassQty = 0;
                        if (tarMap.containsKey(sourceKey)) {
                            List<Integer> recList = tarMap.get(sourceKey);
                            for (Integer index: recList) {
                                double curPassQty = qcDetail.getDouble(index, "passQty");
                                double curFailQty = qcDetail.getDouble(index, "failQty");
                                double curScrapQty = qcDetail.getDouble(index, "scrapQty");
                                otherQty = MathLib.round(otherQty + curPassQty + curFailQty + curScrapQty, qtyDeci);
                                otherPassQty = MathLib.round(otherPassQty + curPassQty, qtyDeci);
                            }
                        }
                        double qty = qcSource.getDouble(rec, "qty");
                        int ratioN = qcSource.getInteger(rec, "ratioN");
                        int ratioD = qcSource.getInteger(rec, "ratioD");
                        // Source quantity in basic units; for example, qty 10 with ratioN 10 and
                        // ratioD 1 gives basicQty 100.
                        double basicQty = MathLib.round(qty * ratioN / ratioD, qtyDeci);
                        qcSource.setValue(rec, "basicQty", basicQty);
                        qcSource.setValue(rec, "qcQty", qcQty);
                        qcSource.setValue(rec, "qcPassQty", qcPassQty);
                        qcSource.setValue(rec, "otherQty", otherQty);
                        qcSource.setValue(rec, "otherPassQty", otherPassQty);

                        // Only source rows that are over-inspected remain in the result
                        if ((otherQty != 0 || MathLib.round(basicQty - qcQty - otherQty, qtyDeci) >= 0) && MathLib.round(basicQty - qcPassQty - otherPassQty, qtyDeci) >= 0) {
                            qcSource.deleteRow(rec);
                        } else {
                            errorList.add(sourceKey);
                        }
                    }

                    // Any row that remains means at least one key failed; the detail rows are then
                    // cut down to those keys before both tables are returned.
                    if (qcSource.size() > 0) {
                        ITableDelete delete = new TableDeleteAdapter(qcDetail) {
                            @Override
                            public boolean condition() {
                                // Rebuilds the key in the same format as above; the condition
                                // holds for detail rows whose key is not in errorList.
                                String key = qcDetail.getValueStr(srcRow, "sourceType") + "^v^" + qcDetail.getLong(srcRow, "sourceId") + "^v^" + qcDetail.getLong(srcRow, "proId") + "^v^" + qcDetail.getValueStr(srcRow, "sourceLot");
                                return !errorList.contains(key);
                            }
                        };
                        delete.action();

                        MacSqlTableLib.changeOrder(qcSource, new String[]{"sourceType", "sourceId", "proId", "sourceLot"});
                        MacSqlTableLib.changeOrder(qcDetail, new String[]{"sourceType", "sourceId", "proId", "sourceLot"});

                        List<SqlTable> retResults = new ArrayList<>();
                        retResults.add(qcSource);
                        retResults.add(qcDetail);

                        // The QCCHK_SOURCE message carries both tables, source first, serialized
                        // together as JSON.
                        msg = CheckMsgLib.createMsg(TrdgError.QCCHK_SOURCE);
                        msg.setJsonStr(MacJSONUtil.objectToJson(retResults));
                        return msg;
                    }
                }
            }
        }
        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 202, actionBreaker = true)
    public CheckMsg checkQCTargetModuleData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainqc = entity.getMainData();

        long id = mainqc.getLong(1,"id");
        // With no id there is nothing for downstream rows to reference in genTargetSql, so the
        // check ends here.
        if (id == 0) {
            return msg;
        }
        long beId = mainqc.getLong(1, "beId");
        String ftName = param.getModuleInfo().getParam().get("mainFooter");
        SqlTable qct = entity.getData(ftName);

        // Decimals here come from beId and the module name.
        int qtyDeci = TradeUtil.getQtyDecimal(beId, param.getModule());

        // The module's business flow supplies the modules whose rows are searched for this note as
        // their source; with no flow, nothing is checked.
        BsFlow flow = BsFlowUtil.getBsFlow(param.getModule());
        if (flow != null) {
            String detailSQL = "";
            // Builds one subquery set per footer row and joins them all with union all into a
            // single statement.
            for (int rec=1;rec<=qct.size();rec++) {
                long proId = qct.getLong(rec,"proId");
                String lot = qct.getValueStr(rec, "lot");

                if (!StringLib.isEmpty(detailSQL)) {
                    detailSQL += " union all ";
                }
                detailSQL += genTargetSql(id, proId, lot, flow.getRefModuleList());
            }

            SqlTable detailTable = CawDs.getResult(detailSQL);
            if (detailTable != null && detailTable.size() > 0) {
                detailTable.addField(new SqlTableField("basicQty", Double.class));
                long proId; String sourceLot; int ratioN; int ratioD; double basicQty; double curQty; String key; List<Integer> recList;
                Map<String, List<Integer>> tarMap = new HashMap<>();
                for (int rec=1;rec<=detailTable.size();rec++) {
                    proId = detailTable.getLong(rec,"proId");
                    sourceLot = detailTable.getValueStr(rec, "sourceLot");
                    ratioN = detailTable.getInteger(rec, "ratioN");
                    ratioD = detailTable.getInteger(rec, "ratioD");
                    curQty = detailTable.getDouble(rec,"qty");
                    // Downstream quantity in basic units; for example, qty 3 with ratioN 10 and
                    // ratioD 1 gives 30.
                    basicQty = MathLib.round(curQty * ratioN / ratioD, qtyDeci);
                    detailTable.setValue(rec,"basicQty", basicQty);

                    // Downstream rows are grouped by proId and sourceLot; genTargetSql already
                    // restricted sourceLot to this note's lot values.
                    key = proId + "^v^" + sourceLot;
                    recList = new ArrayList<>();
                    if (tarMap.containsKey(key)) {
                        recList = tarMap.get(key);
                    }
                    recList.add(rec);

                    tarMap.put(key, recList);
                }

                // One check row per distinct proId, lot and basicQty of the footer. Two rows with
                // the same product and lot but different basicQty stay separate, and each is
                // compared against the full downstream total.
                SqlTable chkTable = MacSqlTableLib.selectDistinctTable(qct, new String[]{"proId", "lot", "basicQty"});
                List<String> errorList = new ArrayList<>();
                chkTable.addField(new SqlTableField("beId", Long.class));
                chkTable.addField(new SqlTableField("targetQty", Double.class));
                chkTable.addField(new SqlTableField("basicUnitId", Long.class));
                chkTable.addDupCol("basicQty", "passQty");
                double passQty;
                for (int rec=chkTable.size();rec>=1;rec--) {
                    chkTable.setValue(rec, "beId", beId);

                    proId = chkTable.getLong(rec,"proId");
                    String lot = chkTable.getValueStr(rec, "lot");
                    // The footer's basicQty, which resetBasicUnit sets to passQty plus scrapQty,
                    // is the limit for what downstream documents may take.
                    passQty = chkTable.getDouble(rec, "basicQty");

                    key = proId + "^v^" + lot;
                    if (tarMap.containsKey(key)) {
                        double tarQty = 0;
                        recList = tarMap.get(key);
                        for (Integer index: recList) {
                            curQty = detailTable.getDouble(index, "basicQty");
                            tarQty = MathLib.round(tarQty + curQty, qtyDeci);
                            // basicUnitId is overwritten for each matching row, so the last one
                            // wins.
                            chkTable.setValue(rec, "basicUnitId", detailTable.getValue(index, "basicUnitId"));
                        }
                        chkTable.setValue(rec, "targetQty", tarQty);

                        // Example: with a limit of 50 and downstream 30 + 25 = 55 the result is
                        // -5, so the row is kept and its key recorded; a limit of 60 gives 5, and
                        // the row is deleted.
                        if (MathLib.round(passQty - tarQty, qtyDeci) >= 0) {
                            chkTable.deleteRow(rec);
                        } else {
                            errorList.add(key);
                        }
                    } else {
                        // A lot with no downstream rows has nothing to exceed, so its row is
                        // dropped.
                        chkTable.deleteRow(rec);
                    }
                }

                if (chkTable.size() > 0) {
                    // Keeps only the downstream rows of failing keys, using the same
                    // proId^v^sourceLot format as tarMap.
                    ITableDelete delete = new TableDeleteAdapter(detailTable) {
                        @Override
                        public boolean condition() {
                            String key = detailTable.getLong(srcRow, "proId") + "^v^" + detailTable.getValueStr(srcRow, "sourceLot");
                            return !errorList.contains(key);
                        }
                    };
                    delete.action();

                    MacSqlTableLib.changeOrder(chkTable, new String[]{"proId", "lot"});
                    MacSqlTableLib.changeOrder(detailTable, new String[]{"proId", "sourceLot"});

                    List<SqlTable> retResults = new ArrayList<>();
                    retResults.add(chkTable);
                    retResults.add(detailTable);

                    // Returns the check rows and their downstream rows as JSON under QCCHK_TARGET.
                    msg = CheckMsgLib.createMsg(TrdgError.QCCHK_TARGET);
                    msg.setJsonStr(MacJSONUtil.objectToJson(retResults));
                    return msg;
                }
            }
        }

        return msg;
    }

    /**
     * Builds a union all of selects, one for each key of refModuleList; the map values are not
     * read. Each select returns downstream footer rows with sourceType 'qc', sourceId qcId, the
     * given proId and sourceLot equal to qcLot, joined to their header, price ratio and the
     * product's basic unit. Returns an empty string if no module resolves to a table.
     */
    private String genTargetSql(long qcId, long proId, String qcLot, Map<String, String> refModuleList) {
        StringBuilder sb = new StringBuilder();
        Module module;
        int count = 0;

        for (String moduleName: refModuleList.keySet()) {
            module = CawGlobal.getModule(moduleName);
            if (module != null) {
                String chkTableName = "";
                String mainName = module.getMainTable();
                // qcTargetTable takes precedence over mainFooter; a module with neither adds no
                // select.
                if (module.getParam().containsKey("qcTargetTable")) {
                    chkTableName = ConvertLib.toString(module.getParam().get("qcTargetTable"));
                } else if (module.getParam().containsKey("mainFooter")) {
                    chkTableName = ConvertLib.toString(module.getParam().get("mainFooter"));
                }

                if (!StringLib.isEmpty(chkTableName)) {
                    // count only records whether a select has already been written, so union all
                    // goes between selects and never before the first.
                    if (count > 0) {
                        sb.append(" union all ");
                    }
                    sb.append(" select m.ce01Module as sourceType, m.id as sourceId, f.proId, f.sourceLot, f.lot");
                    sb.append(" , f.qty, f.unitId, p.ratioN, p.ratioD, pro.unitId as basicUnitId");
                    // The header table comes from getMainTable; the price row is matched by
                    // product and unit to supply the unit ratio.
                    sb.append(" from " + chkTableName + " f, " + mainName + " m, price p, pro");
                    sb.append(" where f.hId = m.id");
                    sb.append(" and f.sourceType = 'qc'");
                    sb.append(" and f.sourceId = " + qcId);
                    sb.append(" and f.proId = " + proId);
                    // The lot is quoted as a literal with single quotes doubled; String.valueOf
                    // turns a null lot into the text null.
                    sb.append(" and f.sourceLot = '" + String.valueOf(qcLot).replace("'", "''") + "'");
                    sb.append(" and f.proId = p.hId");
                    sb.append(" and f.unitId = p.id");
                    sb.append(" and f.proId = pro.id");
                    count++;
                }
            }
        }

        return sb.toString();
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg upAsnPoId(SeSaveParam param) {
        // Runs after save, and only when the save passed.
        if (!param.isPass()) {
            return null;
        }

        SqlTable mainqc = param.getSqlEntity().getMainData();

        // Reads the footer by the fixed name qct and adds asnId and asnLot columns to the table
        // returned by genCopy for the update calls.
        SqlTable footer = param.getSqlEntity().getData("qct").genCopy();

        footer.addField(new SqlTableField("asnId", Long.class));
        footer.addField(new SqlTableField("asnLot", String.class));
        for (int i=1;i<=footer.size();i++) {
            // asnId and asnLot are filled from sourceId and sourceLot only when the note comes
            // from aso or asi; otherwise they keep their default.
            if (MacUtil.isIn(mainqc.getValueStr(1, "sourceType"), new String[]{"aso", "asi"})) {
                footer.setValue(i, "asnId", footer.getLong(i, "sourceId"));
                footer.setValue(i, "asnLot", footer.getString(i, "sourceLot"));
            }
        }

        Long beId = mainqc.getLong(1, "beId");
        Long tranId = mainqc.getLong(1, "id");
        String tranType = param.getModule();
        // Without the service, the method returns a NULL_EXCEPTION message instead of updating.
        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if (sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        // The PO and SO updates run for every source type; each call names the footer's id and lot
        // columns and a name passed through to updateSourceOrderIdLot.
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "poId", "poLot", "upporecord_multi");
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "soId", "soLot", "upsorecord_multi");

        // A po or asi source updates through upasirecord_multi, and an oldso or aso source through
        // upasorecord_multi; other types skip this update. For po, the asn columns were not filled
        // by the loop above.
        if (MacUtil.isIn(mainqc.getValueStr(1, "sourceType"), new String[]{"po", "asi"})) {
            sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "asnId", "asnLot", "upasirecord_multi");
        } else if (MacUtil.isIn(mainqc.getValueStr(1, "sourceType"), new String[]{"oldso", "aso"})) {
            sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "asnId", "asnLot", "upasorecord_multi");
        }

        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {
        // Runs after delete; a null parameter or a failed delete does nothing.
        if (param == null || !param.isPass()) {
            return null;
        }

        String tranType = param.getModule();
        Long tranId = param.getEntityId();
        // An empty module name or a non-positive id stops before any record is touched.
        if (tranType.isEmpty() || tranId <= 0) {
            return null;
        }

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if (sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        // Clears the note's entries, keyed by module and id, from sorecord, asorecord, porecord
        // and asirecord.
        sourceOrderEJB.deleteSourceOrderRecord("sorecord", tranType, tranId);
        sourceOrderEJB.deleteSourceOrderRecord("asorecord", tranType, tranId);
        sourceOrderEJB.deleteSourceOrderRecord("porecord", tranType, tranId);
        sourceOrderEJB.deleteSourceOrderRecord("asirecord", tranType, tranId);

        return null;
    }
}
