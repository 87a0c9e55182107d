/*
 * Adjusts a document generated from another one before it is saved, and widens its tables before
 * source data is copied into it. beforeSaveRecord picks one of three cases by source and target
 * module type. Stock take lines become stock out or K lines, with lots drawn from stock through
 * getStkPhy. Move lines become paired K lines between a location and the gits location. Returns
 * and delivery notes become invoices, with due date, sources and, for returns, signs set through
 * negate. beforeCopyData adds the lot attribute columns that copyLotnoAttrs later reads from a
 * footer row when the source is stlot.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.core.share.interfaces.GenerateRecord;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeCheckUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;

/**
 * Generation hook: adjusts the target entity before save and before data copy, only for stock
 * physical (st, stlot) to stock out (os) or K, for move to K, and for a return or delivery note to its invoice (due
 * date, lines' sources); other module pairs pass through unchanged.
 */
public class TrdgGenerateRecord implements GenerateRecord {

    /**
     * Returns true when the target entity is ready to save. Returns false when a negative stock
     * take line finds no stock rows, or when the move branch throws; in that case the entity may
     * already be partly changed. Only the target entity's tables are written, and row 1 of each
     * main data table is read as the header.
     */
    @Override
    public boolean beforeSaveRecord(SqlEntity fromEntity, SqlEntity entity, String jsonParam) {
        String fromModule = fromEntity.getModuleType();
        String toModule = entity.getModuleType();
        if (MacUtil.isIn(fromModule, "st", "stlot") && MacUtil.isIn(toModule, "os", "k")) {//Stock Physical Generate Stock Out
            // beId and tDate come from the stock take's header and drive the stock lookup and the
            // decimal places used below.
            Long beId = fromEntity.getMainData().getLong(1, "beId");
            String tDate = fromEntity.getMainData().getValueStr(1, "tDate");
            // the opening stock of a stock take's surplus is taken on the stock take's date
            if (toModule.equals("os")) {
                entity.getMainData().setValue(1, "iniDate", fromEntity.getMainData().getValue(1, "tDate"));
            }
            // Footers are named by module plus t, so st gives stt and os gives ost. The source
            // footer decides which lines survive, and the target footer is what gets saved.
            SqlTable fromFooter = fromEntity.getData(fromModule + "t");
            SqlTable toFooter = entity.getData(toModule + "t");
            // Decimal places for dual quantities of the target module, used when a lot's dual
            // quantity is converted through the ratios below.
            int dualQtyDeci = TradeUtil.getQtyDecimal(beId, toModule);
            // Each target line gets room for its dual unit's ratioD and ratioN, which the lot
            // allocation further down reads.
            toFooter.addField(new SqlTableField("dualRatioD", Integer.class));
            toFooter.addField(new SqlTableField("dualRatioN", Integer.class));
            // The leading 0 keeps the IN list non-empty when the footer has no rows; two lines
            // with dual units 7 and 9 give in (0,7,9).
            String dualUnitIdList = "0";
            for (int i = 1; i <= toFooter.size(); i++) {
                dualUnitIdList += "," + toFooter.getLong(i, "dualUnitId");
            }
            // Fetches ratioN and ratioD for every dual unit used by the target lines in one query.
            SqlTable dualUnitTable = CawDs.getSqlResult("select id, ratioN, ratioD from produalunit where id in (" + dualUnitIdList + ");");
            // Ratios are only filled when the query returns rows. A line whose dual unit is not
            // among them gets 1 and 1, so its dual quantity converts one to one.
            if (dualUnitTable != null && dualUnitTable.size() > 0) {
                for (int i = 1; i <= toFooter.size(); i++) {
                    // seek matches this line's dualUnitId against the id column of the result and
                    // returns the matching row, or -1.
                    int rec = MacSqlTableLib.seek(dualUnitTable, new String[]{"id"}, toFooter, new String[]{"dualUnitId"}, i);
                    if (rec != -1) {
                        toFooter.setValue(i, "dualRatioD", dualUnitTable.getValue(rec, "ratioD"));
                        toFooter.setValue(i, "dualRatioN", dualUnitTable.getValue(rec, "ratioN"));
                    } else {
                        toFooter.setValue(i, "dualRatioD", 1);
                        toFooter.setValue(i, "dualRatioN", 1);
                    }
                }
            }
            // Walks backwards so deleteRow does not shift rows not yet visited; this relies on
            // fromFooter and toFooter being row-aligned, with index i referring to the same line
            // in both. A line counted equal to its book (difference 0) generates nothing.
            for (int i = fromFooter.size(); i >= 1; i--) {
                // A line is kept only where its genType names the target module, ignoring case, so
                // lines meant for os and lines meant for k each go to their own document.
                if (!fromFooter.getString(i, "genType").toLowerCase().equals(toModule.toLowerCase()) || fromFooter.getDouble(i, "qty") == 0) {
                    toFooter.deleteRow(i);
                } else {
                    toFooter.setValue(i, "ce01Module", toModule);
                    toFooter.setValue(i, "newLotno", 0);
                    // the stock take holds its cost in up; the generated document enters stock at its uc
                    toFooter.setValue(i, "uc", toFooter.getValue(i, "up"));
                    // Example: qty -3 at up 2.5 gives amt -7.5, rounded to the business entity's
                    // amount decimals.
                    toFooter.setValue(i, "amt", MathLib.round(toFooter.getDouble(i, "qty") * toFooter.getDouble(i, "up"), MacUtil.getAmtDecimal(beId)));
                }
            }
            if (fromFooter.size() != toFooter.size()) {
                for (int i = 1; i <= toFooter.size(); i++) {
                    toFooter.setValue(i, "itemNo", i);
                }
            }
            //Lotno
            if (TradeUtil.checkUseLotnoTable(beId, toModule)) {
                SqlTable toLotnoTable = entity.getData(toModule + "tlot");
                // stlot sources and os targets take each line's own lot as it stands, one lot row
                // per footer line. Only st to k draws the quantity from stock.
                if (fromModule.equals("stlot") || toModule.equals("os")) {
                    for (int rec = 1; rec <= toFooter.size(); rec++) {
                        toLotnoTable.addRow();
                        // A lot row's itemNo is its position in the lot table, counted across all
                        // footer lines.
                        toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                        toLotnoTable.setValue(toLotnoTable.size(), "footerKey", toFooter.getValue(rec, "footerKey"));
                        toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(rec, "proId"));
                        toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(rec, "unitId"));
                        toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(rec, "locId"));
                        toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", toFooter.getValue(rec, "lotNoId"));
                        toLotnoTable.setValue(toLotnoTable.size(), "qty", toFooter.getValue(rec, "qty"));
                        toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(rec, "dualUnitId"));
                        toLotnoTable.setValue(toLotnoTable.size(), "dualQty", toFooter.getValue(rec, "dualQty"));
                        if (fromModule.equals("stlot")) {
                            // stlot footers carry the lot's attributes in the columns added by
                            // beforeCopyData, and they move to the lot row here.
                            copyLotnoAttrs(toLotnoTable, toFooter, rec);
                        }
                        // A line without a lot id flags its lot row for a new lot.
                        if (toLotnoTable.getLong(toLotnoTable.size(), "lotNoId") == 0) {
                            toLotnoTable.setValue(toLotnoTable.size(), "newLotno", 1);
                        }
                        toFooter.setValue(rec, "lotNoId", 0);
                    }
                } else {
                    for (int rec = 1; rec <= toFooter.size(); rec++) {
                        Long proId = toFooter.getLong(rec, "proId");
                        Long locId = toFooter.getLong(rec, "locId");
                        double qty = toFooter.getDouble(rec, "qty");
                        double tempQty = 0;
                        double dualQty = toFooter.getDouble(rec, "dualQty");
                        double tempDualQty = 0;
                        if (qty < 0) {  //need to retrieve from stock physical
                            // Stock for this product and location on the stock take's date, one
                            // row per lot; the negative qty is drawn lot by lot in the order
                            // returned.
                            SqlTable stock = getStkPhy(beId, tDate, proId, locId);
                            if (stock == null || stock.size() == 0) {
                                return false; //no stock can be retrieved, exit
                            }
                            for (int index = 1; index <= stock.size(); index++) {
                                // Lots holding nothing are skipped. The loop ends when qty reaches
                                // 0 or the lots run out.
                                if (stock.getDouble(index, "qty") <= 0) {
                                    continue;
                                }
                                if (qty == 0) break; //qty enough
                                toLotnoTable.addRow();
                                toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                                toLotnoTable.setValue(toLotnoTable.size(), "footerKey", toFooter.getValue(rec, "footerKey"));
                                toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(rec, "proId"));
                                toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(rec, "unitId"));
                                toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(rec, "dualUnitId"));
                                toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(rec, "locId"));
                                toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", stock.getValue(index, "lotNoId"));
                                tempQty = stock.getDouble(index, "qty");
                                // Greedy draw: a lot that covers the rest takes only -qty and ends
                                // the need, otherwise the whole lot is taken. Example: qty -5 with
                                // lots of 3 then 4 gives lot rows of -3 and -2, while qty goes to
                                // -2 and then 0.
                                if (qty + tempQty >= 0) {
                                    tempQty = -qty;
                                    qty = 0;
                                } else {
                                    qty = qty + tempQty;
                                }
                                // The lot row stores the drawn amount with the line's negative
                                // sign.
                                toLotnoTable.setValue(toLotnoTable.size(), "qty", -1 * tempQty);
                                if (dualQty != 0) {
                                    // The lot's dual quantity is converted to the line's dual unit
                                    // as dualQty * ratioD / ratioN, rounded to dualQtyDeci; 3 with
                                    // ratioD 2 and ratioN 1 gives 6. It is then drawn the same way
                                    // as qty. Lots are chosen by qty alone, so once dualQty
                                    // reaches 0 the later lot rows get no dualQty.
                                    tempDualQty = MathLib.round(stock.getDouble(index, "dualQty") * toFooter.getInteger(rec, "dualRatioD") / toFooter.getInteger(rec, "dualRatioN"), dualQtyDeci);
                                    if (dualQty + tempDualQty >= 0) {
                                        tempDualQty = -dualQty;
                                        dualQty = 0;
                                    } else {
                                        dualQty = dualQty + tempDualQty;
                                    }
                                    toLotnoTable.setValue(toLotnoTable.size(), "dualQty", -1 * tempDualQty);
                                }
                            }

                        } else { //need to add a clean lot to stock out
                            toLotnoTable.addRow();
                            toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                            toLotnoTable.setValue(toLotnoTable.size(), "footerKey", toFooter.getValue(rec, "footerKey"));
                            toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(rec, "proId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(rec, "unitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(rec, "locId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", toFooter.getValue(rec, "lotNoId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "qty", toFooter.getValue(rec, "qty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(rec, "dualUnitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualQty", toFooter.getValue(rec, "dualQty"));
                            if (toLotnoTable.getLong(toLotnoTable.size(), "lotNoId") == 0) {
                                toLotnoTable.setValue(toLotnoTable.size(), "newLotno", 1);
                            }
                            toFooter.setValue(rec, "lotNoId", 0);
                        }
                    }
                }
            } else {
                // Without a lot table, the lot stays on the footer line. A negative st to k line
                // is split into one footer line per lot drawn, and other lines are only flagged
                // for a new lot where they have none.
                if (fromModule.equals("st") && toModule.equals("k")) { //lotno (split or add)
                    // The loop bound comes from a copy of the footer taken before copyRow adds
                    // rows, so added lines are not visited again while rec still reads the
                    // original lines.
                    SqlTable tempToFooter = toFooter.genEmptyTable();
                    ITableAppend append = new TableAppendAuto(tempToFooter, toFooter) {};
                    append.action();
                    for (int rec = 1; rec <= tempToFooter.size(); rec++) {
                        Long proId = tempToFooter.getLong(rec, "proId");
                        Long locId = tempToFooter.getLong(rec, "locId");
                        double qty = tempToFooter.getDouble(rec, "qty");
                        double tempQty = 0;
                        double dualQty = tempToFooter.getDouble(rec, "dualQty");
                        double tempDualQty = 0;
                        if (qty < 0) {//need to retrieve from stock physical
                            SqlTable stock = getStkPhy(beId, tDate, proId, locId);
                            if (stock == null || stock.size() == 0) {
                                return false;//no stock can be retrieved, exit
                            }
                            boolean assigned = false;//only new row when qty is not enough
                            for (int index = 1; index <= stock.size(); index++) {
                                if (stock.getDouble(index, "qty") <= 0) {
                                    continue;
                                }
                                if (qty == 0) break;//qty enough
                                tempQty = stock.getDouble(index, "qty");
                                if (qty + tempQty >= 0) {
                                    tempQty = -qty;
                                    qty = 0;
                                } else {
                                    qty = qty + tempQty;
                                }
                                if (dualQty != 0) {
                                    // Same conversion and greedy draw as in the lot table case,
                                    // with the ratios read from the original line.
                                    tempDualQty = MathLib.round(stock.getDouble(index, "dualQty") * toFooter.getInteger(rec, "dualRatioD") / toFooter.getInteger(rec, "dualRatioN"), dualQtyDeci);
                                    if (dualQty + tempDualQty >= 0) {
                                        tempDualQty = -dualQty;
                                        dualQty = 0;
                                    } else {
                                        dualQty = dualQty + tempDualQty;
                                    }
                                } else {
                                    tempDualQty = 0;
                                }
                                // The first lot rewrites the original line with its share and lot,
                                // and each further lot becomes a copy of that line. Example: qty
                                // -5 over lots of 3 and 4 leaves the line at -3 and adds a line at
                                // -2.
                                if (!assigned) {//first lot
                                    toFooter.setValue(rec, "qty", -1 * tempQty);
                                    toFooter.setValue(rec, "dualQty", -1 * tempDualQty);
                                    toFooter.setValue(rec, "lotNoId", stock.getValue(index, "lotNoId"));
                                    assigned = true;
                                } else {
                                    int rowIndex = SqlTableLib.copyRow(rec, toFooter, toFooter);
                                    toFooter.setValue(rowIndex, "lotNoId", stock.getValue(index, "lotNoId"));
                                    toFooter.setValue(rowIndex, "qty", -1 * tempQty);
                                    toFooter.setValue(rowIndex, "dualQty", -1 * tempDualQty);
                                    toFooter.setValue(rowIndex, "itemNo", rowIndex);
                                    // The copy's footerKey is blanked and then derived by
                                    // genSubFooterkey, so it does not keep the original line's
                                    // key; generateLot gives it a new lot.
                                    toFooter.setValue(rowIndex, "footerKey", "");
                                    TradeUtil.generateLot(toModule, beId, rowIndex, toFooter, null, "lot", "proId");
                                    MacUtil.genSubFooterkey(rowIndex, toFooter);//gen next of footerkey
                                }
                            }
                        } else if (toFooter.getLong(rec, "lotNoId") == 0) {//add a clean lot to stock out
                            toFooter.setValue(rec, "newLotno", 1);
                        }
                    }
                } else {
                    // Other cases without a lot table only flag lines that lack a lot.
                    for (int rec = 1; rec <= toFooter.size(); rec++) {
                        if (toFooter.getLong(rec, "lotNoId") == 0) {
                            toFooter.setValue(rec, "newLotno", 1);
                        }
                    }
                }
            }
        } else if (fromModule.equals("move") && toModule.equals("k")) { //move generate intrastat
            SqlTable fromMainData = fromEntity.getMainData();
            SqlTable toMainData = entity.getMainData();
            SqlTable fromFooter = fromEntity.getData("movet");
            SqlTable toFooter = entity.getData("kt");
            // The K document is kept in the domestic currency of its business entity, at rate 1.
            toMainData.setValue(1, "curId", MacUtil.getDomCurId(toMainData.getLong(1, "beId")));
            toMainData.setValue(1, "rate", 1);
            try {
                // jsonParam must hold toRefField, and for moveFoId also kStatus. A missing key
                // ends in a NullPointerException, which the catch below turns into false.
                JSONObject param = JSON.parseObject(jsonParam);
                String toRefField = param.getString("toRefField");
                long beId = fromMainData.getLong(1, "beId");
                // gitsId is the location used as the other side of each line in the non-merged
                // cases.
                long gitsId = MacUtil.getGitsId(beId);
                boolean kUseLotTable = TradeUtil.checkUseLotnoTable(beId, toModule);
                SqlTable toLotnoTable = entity.getData(toModule + "tlot");
                if (toRefField.equals("moveFoId")) {//move of to K
                    String tDate = DateLib.dateToString((Date) fromMainData.getValue(1, "tDate"));
                    // Merged when K is marked arrived on the move's own date. The second line then
                    // goes to the move line's alocId instead of the gits location, and it also
                    // keeps the move line's itemNo.
                    boolean isMerge = param.getString("kStatus").equals("arrived") && param.getString("kDate").equals(tDate);
                    // The loop is bounded by the move's line count, so rows appended by copyRow
                    // are not visited. Target row i is taken to mirror move line i.
                    for (int i = 1; i <= fromFooter.size(); i++) {
                        //Clean lot
                        toFooter.setValue(i, "ce01Module", toModule);
                        // Row i is negated before copyRow copies it, so the copy is negated back.
                        // Example: a move line of 4 becomes row i at -4 in its own location and a
                        // copy at +4 at alocId or the gits location.
                        toFooter.setValue(i, "qty", -1 * toFooter.getDouble(i, "qty"));
                        toFooter.setValue(i, "dualQty", -1 * toFooter.getDouble(i, "dualQty"));
                        toFooter.setValue(i, "newLotno", 0);
                        int rowIndex = SqlTableLib.copyRow(i, toFooter, toFooter);
                        toFooter.setValue(rowIndex, "qty", -1 * toFooter.getDouble(rowIndex, "qty"));
                        toFooter.setValue(rowIndex, "dualQty", -1 * toFooter.getDouble(rowIndex, "dualQty"));
                        toFooter.setValue(rowIndex, "locId", isMerge ? fromFooter.getValue(i, "alocId") : gitsId);
                        toFooter.setValue(rowIndex, "itemNo", rowIndex);
                        toFooter.setValue(rowIndex, "newLotno", 0);
                        toFooter.setValue(rowIndex, "footerKey", "");
                        TradeUtil.generateLot(toModule, beId, rowIndex, toFooter, null, "lot", "proId");
                        MacUtil.genSubFooterkey(rowIndex, toFooter);//gen next of footerkey
                        toFooter.setValue(i, "sourceItemNo", fromFooter.getValue(i, "itemNo"));
                        if (isMerge) {
                            toFooter.setValue(rowIndex, "sourceItemNo", fromFooter.getValue(i, "itemNo"));
                        }
                        String newFooterKey = toFooter.getValueStr(rowIndex, "footerKey");
                        String oldFooterKey = toFooter.getValueStr(i, "footerKey");
                        //Lotno
                        if (kUseLotTable) {
                            toLotnoTable.addRow();
                            toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                            toLotnoTable.setValue(toLotnoTable.size(), "footerKey", oldFooterKey);
                            toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(i, "proId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(i, "unitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(i, "locId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", toFooter.getValue(i, "lotNoId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "qty", toFooter.getValue(i, "qty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(i, "dualUnitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualQty", toFooter.getValue(i, "dualQty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "newLotno", 0);
                            toFooter.setValue(i, "lotNoId", 0);
                            toLotnoTable.addRow();
                            toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                            toLotnoTable.setValue(toLotnoTable.size(), "footerKey", newFooterKey);
                            toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(rowIndex, "proId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(rowIndex, "unitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(rowIndex, "locId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", toFooter.getValue(rowIndex, "lotNoId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "qty", toFooter.getValue(rowIndex, "qty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(rowIndex, "dualUnitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualQty", toFooter.getValue(rowIndex, "dualQty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "newLotno", 0);
                            toFooter.setValue(rowIndex, "lotNoId", 0);
                        }
                    }
                    if (isMerge) { //need set moveToId for status move is arrived
                        toMainData.setValue(1, "moveToId", toMainData.getValue(1, "moveFoId"));
                    }
                } else {//move to K
                    // Here row i keeps its quantity and moves to the move line's alocId, while the
                    // copy takes the negated quantity at the gits location. A line of 4 gives +4
                    // at alocId and -4 at gits, and sourceItemNo is set on row i only.
                    for (int i = 1; i <= fromFooter.size(); i++) {
                        //Clean lot
                        toFooter.setValue(i, "ce01Module", toModule);
                        toFooter.setValue(i, "locId", fromFooter.getValue(i, "alocId"));
                        toFooter.setValue(i, "newLotno", 0);
                        int rowIndex = SqlTableLib.copyRow(i, toFooter, toFooter);
                        toFooter.setValue(rowIndex, "qty", -1 * toFooter.getDouble(rowIndex, "qty"));
                        toFooter.setValue(rowIndex, "dualQty", -1 * toFooter.getDouble(rowIndex, "dualQty"));
                        toFooter.setValue(rowIndex, "locId", gitsId);
                        toFooter.setValue(rowIndex, "itemNo", rowIndex);
                        toFooter.setValue(rowIndex, "newLotno", 0);
                        toFooter.setValue(rowIndex, "footerKey", "");
                        TradeUtil.generateLot(toModule, beId, rowIndex, toFooter, null, "lot", "proId");
                        MacUtil.genSubFooterkey(rowIndex, toFooter);//gen next of footerkey
                        toFooter.setValue(i, "sourceItemNo", fromFooter.getValue(i, "itemNo"));
                        String newFooterKey = toFooter.getValueStr(rowIndex, "footerKey");
                        String oldFooterKey = toFooter.getValueStr(i, "footerKey");
                        //Lotno
                        if (kUseLotTable) {
                            toLotnoTable.addRow();
                            toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                            toLotnoTable.setValue(toLotnoTable.size(), "footerKey", oldFooterKey);
                            toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(i, "proId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(i, "unitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(i, "locId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", toFooter.getValue(i, "lotNoId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "qty", toFooter.getValue(i, "qty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(i, "dualUnitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualQty", toFooter.getValue(i, "dualQty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "newLotno", 0);
                            toFooter.setValue(i, "lotNoId", 0);
                            toLotnoTable.addRow();
                            toLotnoTable.setValue(toLotnoTable.size(), "itemNo", toLotnoTable.size());
                            toLotnoTable.setValue(toLotnoTable.size(), "footerKey", newFooterKey);
                            toLotnoTable.setValue(toLotnoTable.size(), "proId", toFooter.getValue(rowIndex, "proId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "unitId", toFooter.getValue(rowIndex, "unitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "locId", toFooter.getValue(rowIndex, "locId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "lotNoId", toFooter.getValue(rowIndex, "lotNoId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "qty", toFooter.getValue(rowIndex, "qty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualUnitId", toFooter.getValue(rowIndex, "dualUnitId"));
                            toLotnoTable.setValue(toLotnoTable.size(), "dualQty", toFooter.getValue(rowIndex, "dualQty"));
                            toLotnoTable.setValue(toLotnoTable.size(), "newLotno", 0);
                            toFooter.setValue(rowIndex, "lotNoId", 0);
                        }
                    }
                    toMainData.setValue(1, "tDate", param.getDate("kDate")); //move status must be pending
                    toMainData.setValue(1, "locId", fromMainData.getValue(1, "alocId")); //pending record must have stkinLocId
                }
            } catch (Exception e) {
                return false;
            }
        } else if (fromModule.equals("pret") && toModule.equals("pi") || MacUtil.isIn(fromModule, "sret", "dn") && toModule.equals("siso")) {
            // the invoice takes the return's (delivery note's) due date, and its own date where that is earlier (none
            // given: 1900-01-01), as the invoice's screen does with a due date before the invoice's date
            SqlTable toMainData = entity.getMainData();
            // This branch runs for pret to pi, and for sret or dn to siso, since && binds before
            // ||.
            Date tDate = (Date) toMainData.getValue(1, "tDate");
            Date cpDate = (Date) toMainData.getValue(1, "cpDate");
            // Example: tDate on day 10 with cpDate on day 5 gives cpDate day 10; a cpDate after
            // tDate is kept.
            if (cpDate == null || cpDate.before(tDate)) {
                toMainData.setValue(1, "cpDate", tDate);
            }
            // a line loaded from a source that the invoice's flow does not take is the invoice's own line, as the flow's
            // check takes a line without a source
            BsFlow flow = BsFlowUtil.getBsFlow(toModule);
            // pi lines sit in apt and siso lines in art; a missing table skips the loops below.
            SqlTable toFooter = entity.getData(toModule.equals("pi") ? "apt" : "art");
            // a delivery note's lines are the invoice's lines loaded from the note, as the invoice's flow loads them, so
            // that they count against what the flow finds outstanding of the note's lines
            for (int i = 1; fromModule.equals("dn") && toFooter != null && i <= toFooter.size(); i++) {
                toFooter.setValue(i, "sourceType", "dn");
                // sourceId is the delivery note's header id and sourceLot is the line's own lot.
                toFooter.setValue(i, "sourceId", fromEntity.getMainData().getLong(1, "id"));
                toFooter.setValue(i, "sourceLot", toFooter.getValue(i, "lot"));
            }
            // a return's invoice takes the return off: its lines are its own, not loaded again from the delivery note, GRN
            // or invoice the return came from, and its quantities and amounts, charges and discounts are the return's negated
            boolean isReturn = MacUtil.isIn(fromModule, "sret", "pret");
            if (isReturn) {
                // negate skips absent fields and null tables, so one field list serves footer,
                // discounts and header. A return line of qty 2 and amt 50 becomes -2 and -50.
                negate(toFooter, "qty", "qty1", "qty2", "dualQty", "amt", "domAmt", "preTaxAmt", "preTaxDomAmt", "taxAmt", "taxDomAmt");
                // Discount rows are in pidisc or sidisc, by target module.
                negate(entity.getData(toModule.equals("pi") ? "pidisc" : "sidisc"), "amt", "domAmt", "preTaxAmt", "preTaxDomAmt", "taxAmt", "taxDomAmt");
                negate(toMainData, "amt", "domAmt", "preTaxAmt", "preTaxDomAmt", "taxAmt", "taxDomAmt", "ttlAmt", "ttlQty", "ttlCharge",
                        "ttlDisc", "preTaxTtlAmt", "preTaxTtlCharge", "preTaxTtlDisc");
            }
            for (int i = 1; flow != null && toFooter != null && i <= toFooter.size(); i++) {
                // Return lines always lose their source. Other lines lose it only where the flow's
                // source list lacks their sourceType, so the dn lines set above keep theirs only
                // if dn is listed. A reset line takes the flow's skip module as sourceType, with
                // id 0 and an empty lot.
                if (isReturn || !flow.getSourceTypeList().containsKey(toFooter.getValueStr(i, "sourceType"))) {
                    toFooter.setValue(i, "sourceType", flow.getSkipModule());
                    toFooter.setValue(i, "sourceId", 0);
                    toFooter.setValue(i, "sourceLot", "");
                }
            }
        }
        // Every case that did not return false ends here, including module pairs no branch
        // matched.
        return true;
    }

    /**
     * Flips the sign of each listed field in every row, reading through getDouble, so the value
     * written back is a double. Null tables and absent fields are skipped, and a field listed
     * twice is flipped twice.
     */
    private static void negate(SqlTable table, String... fields) {
        for (int i = 1; table != null && i <= table.size(); i++) {
            for (String field : fields) {
                if (table.isFieldExist(field)) {
                    table.setValue(i, field, -table.getDouble(i, field));
                }
            }
        }
    }

    /**
     * Asks the stock EJB for the stock of one product at one location on tDate, as the current
     * user and with the tag genK. The filter is passed as XML of a one-row table of proId, locId,
     * lotNoId and unitId, the last two 0. Callers read lotNoId, qty and dualQty from each returned
     * row and treat null or empty as no stock.
     */
    private SqlTable getStkPhy(Long beId, String tDate, Long proId, Long locId) {
        SqlTable proList = new SqlTable();
        proList.addField(new SqlTableField("proId", Long.class));
        proList.addField(new SqlTableField("lotNoId", Long.class));
        proList.addField(new SqlTableField("locId", Long.class));
        proList.addField(new SqlTableField("unitId", Long.class));
        proList.addRow();
        proList.setValue(proList.size(), "proId", proId);
        proList.setValue(proList.size(), "locId", locId);
        proList.setValue(proList.size(), "lotNoId", 0L);
        proList.setValue(proList.size(), "unitId", 0L);
        String proStr = MacXMLUtil.buildXmlString(proList, new String[]{"proId", "locId", "lotNoId", "unitId"});
        return TradeCheckUtil.getStockEJB().getSt_stock(beId, CawContext.getUser().getUid(), tDate, proStr, "genK");
    }

    /**
     * Only for stlot sources: adds lotno, lotnoLot, lotnoExpDate and numLotnoAttr sets of text,
     * date, number and lookup attribute columns to the target footer and lot table. A table the
     * entity does not have is skipped. The copied data can then fill these columns, and
     * copyLotnoAttrs can read them from the footer.
     */
    @Override
    public void beforeCopyData(SqlEntity fromEntity, SqlEntity entity, String jsonParam) {
        String fromModule = fromEntity.getModuleType();
        String toModule = entity.getModuleType();
        if (fromModule.equals("stlot")) {
            SqlTable toFooter = entity.getData(toModule + "t");
            SqlTable toLotnoTable = entity.getData(toModule + "tlot");
            if (toFooter != null) {
                toFooter.addField(new SqlTableField("lotno", String.class));
                toFooter.addField(new SqlTableField("lotnoLot", String.class));
                toFooter.addField(new SqlTableField("lotnoExpDate", Date.class));
                // Example: numLotnoAttr 2 adds lotnoTextAttr1, lotnoDateAttr1, lotnoNumAttr1 and
                // lotnoLookupAttr1, then the same four ending in 2.
                for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                    toFooter.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
                    toFooter.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
                    toFooter.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
                    toFooter.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
                }
            }
            if (toLotnoTable != null) {
                toLotnoTable.addField(new SqlTableField("lotno", String.class));
                toLotnoTable.addField(new SqlTableField("lotnoLot", String.class));
                toLotnoTable.addField(new SqlTableField("lotnoExpDate", Date.class));
                for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                    toLotnoTable.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
                    toLotnoTable.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
                    toLotnoTable.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
                    toLotnoTable.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
                }
            }
        }
    }

    /**
     * Copies one footer line's lot attributes into the last row of lotnoTable, so the caller must
     * add that row first. Both tables need the columns that beforeCopyData adds.
     */
    public void copyLotnoAttrs(SqlTable lotnoTable, SqlTable footerTable, int footerRec) {
        lotnoTable.setValue(lotnoTable.size(), "lotno", footerTable.getValue(footerRec, "lotno"));
        lotnoTable.setValue(lotnoTable.size(), "lotnoLot", footerTable.getValue(footerRec, "lotnoLot"));
        lotnoTable.setValue(lotnoTable.size(), "lotnoExpDate", footerTable.getValue(footerRec, "lotnoExpDate"));
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            lotnoTable.setValue(lotnoTable.size(), "lotnoTextAttr" + i, footerTable.getValue(footerRec, "lotnoTextAttr" + i));
            lotnoTable.setValue(lotnoTable.size(), "lotnoDateAttr" + i, footerTable.getValue(footerRec, "lotnoDateAttr" + i));
            lotnoTable.setValue(lotnoTable.size(), "lotnoNumAttr" + i, footerTable.getValue(footerRec, "lotnoNumAttr" + i));
            lotnoTable.setValue(lotnoTable.size(), "lotnoLookupAttr" + i, footerTable.getValue(footerRec, "lotnoLookupAttr" + i));
        }
    }
}
