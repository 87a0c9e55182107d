/*
 * Reconciles the dual-unit quantities on an entity's batch (lotno) rows against their footer rows,
 * and records which units and dual units a transaction used into two history tables.
 * updateDualUnitLotnoTable reads the effective stock configuration and loads conversion ratios
 * from price and produalunit for the products involved in one round trip. It then rewrites each
 * batch row's dual quantity so that the batch rows under one footer row add up to that footer's
 * dual quantity. saveUnitHistory deletes the transaction's existing history, gathers unit and
 * dual-unit rows from configured and module-listed tables through appendUnitRow, removes
 * duplicates and batch-inserts them through saveTable and getInsertSql. Every method is static and
 * no state is kept between calls.
 */
package com.zaldator.erp.trdg.ejb.checker.dualunit;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds static helpers only; the class has no fields.
 */
public class DualUnitLib {

    /**
     * Returns null when every footer and batch unit could be matched. Otherwise it returns a check
     * message for the first product whose unit id is missing from price (STKCHK_PRICE) or whose
     * dual unit id is missing from produalunit (STKCHK_DUALUNIT). Writes already made to batch
     * rows before such an error stay in the entity's tables.
     */
    public static CheckMsg updateDualUnitLotnoTable(SqlEntity myEntity) {
        CheckMsg msg = null;
        SqlTable mainData  = myEntity.getMainData();
        long beId = mainData.getLong(1, "beId");
        // Only the effective part of the inventory configuration is used; when it is null or
        // empty, nothing is changed and null is returned.
        SqlTable stockconf = StockCheckerUtil.getEffectiveConf(myEntity, TradeUtil.getInventoryConfTable(Long.valueOf(beId),myEntity.getModuleType()));
        if (stockconf != null && stockconf.size() > 0) {
            int moduleDeci = TradeUtil.getQtyDecimal(Long.valueOf(beId),myEntity.getModuleType());
            int dualDeci = TradeUtil.getDualQtyDecimal(beId,myEntity.getModuleType());
            // Takes distinct rows over the eleven field-name columns, so config rows that describe
            // the same footer and batch layout are processed once.
            SqlTable confTable = MacSqlTableLib.selectDistinctTable(stockconf, new String[]{"footerTableName", "proFieldName", "qtyFieldName", "unitFieldName",
                    "lotnoTableName", "lotnoQtyName", "lotnoUnitName", "dualQtyFieldName", "dualUnitFieldName",
                    "lotnoDualQtyFieldName", "lotnoDualUnitFieldName"});
            if (confTable != null && confTable.size() > 0) {
                // Each distinct configuration row names one footer table and one batch table, plus
                // the quantity and unit fields used in each.
                for (int rec : confTable) {
                    String footerTableName = confTable.getValueStr(rec, "footerTableName");
                    String proFieldName = confTable.getValueStr(rec, "proFieldName");
                    String qtyFieldName = confTable.getValueStr(rec, "qtyFieldName");
                    String unitFieldName = confTable.getValueStr(rec, "unitFieldName");
                    String lotnoTableName = confTable.getValueStr(rec, "lotnoTableName");
                    String lotnoQtyName = confTable.getValueStr(rec, "lotnoQtyName");
                    String lotnoUnitName = confTable.getValueStr(rec, "lotnoUnitName");
                    String dualQtyFieldName = confTable.getValueStr(rec, "dualQtyFieldName");
                    String dualUnitFieldName = confTable.getValueStr(rec, "dualUnitFieldName");
                    String lotnoDualQtyFieldName = confTable.getValueStr(rec, "lotnoDualQtyFieldName");
                    String lotnoDualUnitFieldName = confTable.getValueStr(rec, "lotnoDualUnitFieldName");
                    // Groups batch row numbers by footerKey in table order; that order decides
                    // which batch row counts as last and absorbs the remainder below.
                    Map<String, List<Integer>> keyMap = new HashMap<>();
                    SqlTable lotnoTable = myEntity.getData(lotnoTableName);
                    for (int index : lotnoTable) {
                        String footerKey = lotnoTable.getValueStr(index, "footerKey");
                        List<Integer> recList = ListLib.newList();
                        if (keyMap.containsKey(footerKey)) {
                            recList = keyMap.get(footerKey);
                        }
                        recList.add(index);
                        keyMap.put(footerKey, recList);
                    }
                    // proIds collects, comma separated, the product ids of footer rows that have
                    // batch rows and a nonzero dual quantity, for the IN lists of the query;
                    // footerList keeps the numbers of those footer rows.
                    String proIds = "";
                    List<Integer> footerList = ListLib.newList();
                    SqlTable footerTable = myEntity.getData(footerTableName);
                    for (int index : footerTable) {
                        String footerKey = footerTable.getValueStr(index, "footerKey");
                        if (keyMap.containsKey(footerKey)) {
                            List<Integer> recList = keyMap.get(footerKey);
                            double dualQty = footerTable.getDouble(index, dualQtyFieldName);
                            // A footer row with zero dual quantity sets the dual quantity of every
                            // batch row under it to zero and takes no part in the query or the
                            // distribution, so its product never raises a lookup error here.
                            if (dualQty == 0) {
                                for (int lotnoRec : recList) {
                                    lotnoTable.setValue(lotnoRec, lotnoDualQtyFieldName, 0);
                                }
                                continue;
                            }
                            footerList.add(index);
                            if (!StringLib.isEmpty(proIds)) {
                                proIds += ",";
                            }
                            proIds += footerTable.getLong(index, proFieldName);
                        }
                    }
                    if (!StringLib.isEmpty(proIds)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("select id as priceId, hId as proId, ratioD, ratioN");
                        sb.append(" from price ");
                        sb.append(" where hId in (" + proIds + ")");
                        sb.append(" ;");
                        sb.append("select id as dualId, hId as proId, ratioD, ratioN");
                        sb.append(" from produalunit ");
                        sb.append(" where hId in (" + proIds + ")");
                        sb.append(" ;");
                        // Two statements are sent in one call, and their results are read by
                        // position, price first and produalunit second, so the statement order
                        // must match the get(0) and get(1) reads.
                        List<SqlTable> results = CawDs.getResults(sb.toString());
                        if (results != null && results.size() > 0) {
                            SqlTable priceTable = results.get(0);
                            SqlTable dualTable = results.get(1);
                            // Indexes price rows by product id and price row id joined with "^v^".
                            // The footer and batch unit fields hold price row ids, so seeking
                            // "product^v^unit" finds that unit's ratio row for that product; the
                            // produalunit index below works the same way for dual units.
                            TableStaticIndexAdapter priceStaticIndex = new TableStaticIndexAdapter(priceTable) {
                                public String getIndexKey() {
                                    return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "priceId");
                                }
                            };
                            priceStaticIndex.action();
                            TableStaticIndexAdapter dualStaticIndex = new TableStaticIndexAdapter(dualTable) {
                                public String getIndexKey() {
                                    return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "dualId");
                                }
                            };
                            dualStaticIndex.action();
                            // Only footer rows that passed the zero check are revisited; the
                            // keyMap check repeated below always holds for them.
                            for (int index : footerList) {
                                String footerKey = footerTable.getValueStr(index, "footerKey");
                                if (keyMap.containsKey(footerKey)) {
                                    List<Integer> recList = keyMap.get(footerKey);
                                    String proValStr = footerTable.getValueStr(index, proFieldName);
                                    String unitValStr = footerTable.getValueStr(index, unitFieldName);
                                    String dualValStr = footerTable.getValueStr(index, dualUnitFieldName);
                                    // A seek result of zero or less means there is no such row,
                                    // and the method stops at the first unmatched unit.
                                    int row1 = priceStaticIndex.seek(proValStr+"^v^"+unitValStr);
                                    if(row1<=0){
                                        msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                                        return msg;
                                    }
                                    int row2 = dualStaticIndex.seek(proValStr+"^v^"+dualValStr);
                                    if(row2<=0){
                                        msg = CheckMsgLib.createMsg(TrdgError.STKCHK_DUALUNIT, "ce01_trdg.stockCheckDual");
                                        return msg;
                                    }
                                    int footerRatioN = priceTable.getInteger(row1, "ratioN");
                                    int footerRatioD = priceTable.getInteger(row1, "ratioD");
                                    // Converts the footer quantity into the base unit as quantity
                                    // times ratioN divided by ratioD, rounded to the module's
                                    // quantity decimals; for example, 10 with ratioN 12 and ratioD
                                    // 1 gives a basic quantity of 120.
                                    double basicQty = MathLib.round((footerTable.getDouble(index, qtyFieldName) * footerRatioN) / footerRatioD, moduleDeci);
                                    int footerDualRatioN = dualTable.getInteger(row2, "ratioN");
                                    int footerDualRatioD = dualTable.getInteger(row2, "ratioD");
                                    double basicDualQty = MathLib.round((footerTable.getDouble(index, dualQtyFieldName) * footerDualRatioN) / footerDualRatioD, dualDeci);
                                    // tempDualQty is the dual quantity, in base dual units, still
                                    // left to hand out to the remaining batch rows of this footer.
                                    double tempDualQty = basicDualQty;
                                    for (int lotnoRec : recList) {
                                        String lotnoUnitValStr = lotnoTable.getValueStr(lotnoRec, lotnoUnitName);
                                        String lotnoDualValStr = lotnoTable.getValueStr(lotnoRec, lotnoDualUnitFieldName);
                                        double lotnoDualQty = lotnoTable.getDouble(lotnoRec, lotnoDualQtyFieldName);
                                        // A batch row with dual unit "0" or with no dual quantity
                                        // takes the footer's dual unit, so its ratio lookup and
                                        // the value written back use that unit.
                                        if ("0".equals(lotnoDualValStr) || lotnoDualQty == 0) {
                                            lotnoTable.setValue(lotnoRec, lotnoDualUnitFieldName, dualValStr);
                                            lotnoDualValStr = dualValStr;
                                        }
                                        // Batch quantities are converted to base units with each
                                        // batch row's own unit and dual-unit ratios, so rows
                                        // entered in different units can be compared with the
                                        // footer.
                                        int row11 = priceStaticIndex.seek(proValStr+"^v^"+lotnoUnitValStr);
                                        if(row11<=0){
                                            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                                            return msg;
                                        }
                                        int row21 = dualStaticIndex.seek(proValStr+"^v^"+lotnoDualValStr);
                                        if(row21<=0){
                                            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_DUALUNIT, "ce01_trdg.stockCheckDual");
                                            return msg;
                                        }
                                        int lotnoRatioN = priceTable.getInteger(row11, "ratioN");
                                        int lotnoRatioD = priceTable.getInteger(row11, "ratioD");
                                        double basicLotnoQty = MathLib.round((lotnoTable.getDouble(lotnoRec, lotnoQtyName) * lotnoRatioN) / lotnoRatioD, moduleDeci);
                                        int lotnoDualRatioN = dualTable.getInteger(row21, "ratioN");
                                        int lotnoDualRatioD = dualTable.getInteger(row21, "ratioD");
                                        double basicLotnoDualQty = MathLib.round((lotnoTable.getDouble(lotnoRec, lotnoDualQtyFieldName) * lotnoDualRatioN) / lotnoDualRatioD, dualDeci);
                                        // The last batch row of the footer always receives
                                        // whatever remains, ignoring its own entered dual
                                        // quantity. The remainder is converted back into the row's
                                        // dual unit by multiplying by ratioD and dividing by
                                        // ratioN, so the batch rows sum to the footer's dual
                                        // quantity up to rounding.
                                        if (lotnoRec == recList.get(recList.size() - 1)) {
                                            basicLotnoDualQty = tempDualQty;
                                            tempDualQty = 0;
                                            lotnoTable.setValue(lotnoRec, lotnoDualQtyFieldName, MathLib.round((basicLotnoDualQty * lotnoDualRatioD) / lotnoDualRatioN, dualDeci));
                                            continue;
                                        }
                                        // A batch row with its own dual quantity keeps it
                                        // unchanged while it fits into what remains, and the
                                        // remainder shrinks by that amount.
                                        if (basicLotnoDualQty != 0) {
                                            if (basicLotnoDualQty <= tempDualQty) {
                                                tempDualQty = MathLib.round(tempDualQty - basicLotnoDualQty, dualDeci);
                                                continue;
                                            }
                                            // A batch row asking for more than remains is cut down
                                            // to the remainder. After that, any later non-last row
                                            // that has its own quantity is written as zero.
                                            basicLotnoDualQty = tempDualQty;
                                            tempDualQty = 0;
                                            lotnoTable.setValue(lotnoRec, lotnoDualQtyFieldName, MathLib.round((basicLotnoDualQty * lotnoDualRatioD) / lotnoDualRatioN, dualDeci));
                                            continue;
                                        } else {
                                            // A batch row without its own dual quantity gets a
                                            // share in proportion to its basic quantity:
                                            // basicLotnoQty times basicDualQty divided by
                                            // basicQty. For example, with footer basic quantity
                                            // 10, basic dual quantity 5, batch rows of 4 and 6 and
                                            // all ratios 1/1, the first row gets 4*5/10 = 2,
                                            // leaving 3, and the second row, being last, gets the
                                            // 3.
                                            basicLotnoDualQty = MathLib.round((basicLotnoQty * basicDualQty) / basicQty, dualDeci);
                                            tempDualQty = MathLib.round(tempDualQty - basicLotnoDualQty, dualDeci);
                                            basicLotnoDualQty = MathLib.round((basicLotnoDualQty * lotnoDualRatioD) / lotnoDualRatioN, dualDeci);
                                            lotnoTable.setValue(lotnoRec, lotnoDualQtyFieldName, basicLotnoDualQty);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Still null here when every lookup succeeded or when no configuration applied.
        return msg;
    }

    /**
     * Sets the column layout of the in-memory buffer for prounithistory rows; the field names must
     * match that table's columns, because saveTable copies values by column name.
     */
    private static SqlTable initUnitTable() {
        SqlTable unitTable = new SqlTable();
        unitTable.addField(new SqlTableField("tranType", String.class));//交易主檔標識
        unitTable.addField(new SqlTableField("tranId", Long.class));//交易主檔Id
        unitTable.addField(new SqlTableField("tranDate", Date.class));// 交易日期
        unitTable.addField(new SqlTableField("proId", Long.class));// 產品id
        unitTable.addField(new SqlTableField("tUnitId", Long.class));// 單位資料Id
        return unitTable;
    }

    /**
     * Sets the buffer for produalunithistory rows; unlike the unit buffer, it carries no
     * transaction date.
     */
    private static SqlTable initDualUnitTable() {
        SqlTable dualUnitTable = new SqlTable();
        dualUnitTable.addField(new SqlTableField("tranType", String.class));//交易主檔標識
        dualUnitTable.addField(new SqlTableField("tranId", Long.class));//交易主檔Id
        dualUnitTable.addField(new SqlTableField("proId", Long.class));// 產品id
        dualUnitTable.addField(new SqlTableField("dualUnitId", Long.class));// 雙單位Id
        return dualUnitTable;
    }

    /*
     * @Description 按單身單位保存歷史記錄
     */
    public static void saveUnitHistory(SqlEntity myEntity) {
        // History rows are keyed by the module type and the id of the main record, so deleting and
        // re-inserting under the same pair replaces a previous save.
        String tranType = myEntity.getModuleType();//交易主檔模組
        SqlTable mainTable = myEntity.getMainData();
        long beId = mainTable.getLong(1, "beId");//商業實體ID
        long tranId = mainTable.getLong(1, "id");//交易主檔id

        // The date defaults to today; when the main table has tDate, that value is passed through
        // DateLib's string form and parsed back.
        Date tranDate = DateLib.getCurDate();
        if (mainTable.isFieldExist("tDate")) {
            tranDate = DateLib.parseDate(DateLib.dateToString((Date) mainTable.getValue(1, "tDate")));
        }

        //首先刪除當前的歷史記錄
        deleteUnitHistory(tranType, tranId);

        //構造臨時表解析數據
        SqlTable unitTable = initUnitTable();
        SqlTable dualUnitTable = initDualUnitTable();

        // tableList records the tables already read from the stock configuration. A footer table
        // named by several config rows is then read only once, and the module-parameter pass below
        // does not read it again.
        List<String> tableList = ListLib.newList();
        //1.優先解析單據單身與批次資料
        //讀取配置表 分別得到每個單身與批次的字段配置 按單身與批次資料 配置來解析
        SqlTable v_stockconf = TradeUtil.getInventoryConfTable(Long.valueOf(beId), tranType);

        if (v_stockconf != null && v_stockconf.size() > 0) {
            for (int rec : v_stockconf) {
                String footerTableName = v_stockconf.getValueStr(rec, "footerTableName");
                String proFieldName = v_stockconf.getValueStr(rec, "proFieldName");
                String unitFieldName = v_stockconf.getValueStr(rec, "unitFieldName");
                String dualUnitFieldName = v_stockconf.getValueStr(rec, "dualUnitFieldName");
                String lotnoTableName = v_stockconf.getValueStr(rec, "lotnoTableName");
                String lotnoUnitName = v_stockconf.getValueStr(rec, "lotnoUnitName");
                String lotnoDualUnitFieldName = v_stockconf.getValueStr(rec, "lotnoDualUnitFieldName");

                if (tableList.contains(footerTableName)) {
                    continue;
                }

                // When the footer and batch tables are the same table, its rows are read once with
                // the footer field names. Otherwise footer rows use the footer fields and batch
                // rows use the batch unit fields, together with the footer's product field name.
                if (footerTableName.equals(lotnoTableName)) {
                    tableList.add(footerTableName);
                    SqlTable footerTable = myEntity.getData(footerTableName);
                    for (int index : footerTable) {
                        appendUnitRow(tranType, tranId, tranDate, unitTable, dualUnitTable,
                                footerTable, index, footerTableName,
                                proFieldName, unitFieldName, dualUnitFieldName);
                    }
                } else {
                    tableList.add(footerTableName);
                    tableList.add(lotnoTableName);

                    SqlTable footerTable = myEntity.getData(footerTableName);
                    for (int index : footerTable) {
                        appendUnitRow(tranType, tranId, tranDate, unitTable, dualUnitTable,
                                footerTable, index, footerTableName,
                                proFieldName, unitFieldName, dualUnitFieldName);
                    }

                    SqlTable lotnoTable = myEntity.getData(lotnoTableName);
                    for (int index : lotnoTable) {
                        appendUnitRow(tranType, tranId, tranDate, unitTable, dualUnitTable,
                                lotnoTable, index, lotnoTableName,
                                proFieldName, lotnoUnitName, lotnoDualUnitFieldName);
                    }
                }
            }
        }

        // In the second pass, tables named in the module parameters are read with the fixed field
        // names proId, unitId and dualUnitId; this pass is skipped when the module is not found.
        Module module = CawGlobal.getModule(tranType);


        if (module != null) {
            List<String> tables = ListLib.newList();
            //目前支援主檔下的單身與批次
            if (module.getParam().containsKey("mainFooter")) {
                tables.add(module.getParam().get("mainFooter"));
            }
            if (module.getParam().containsKey("mainLotno")) {
                tables.add(module.getParam().get("mainLotno"));
            }
            if (module.getParam().containsKey("matFooter")) {
                tables.add(module.getParam().get("matFooter"));
            }
            if (module.getParam().containsKey("matLotno")) {
                tables.add(module.getParam().get("matLotno"));
            }
            //主檔多筆單身
            if (module.getParam().containsKey("unitHisTables")) {
                // A unitHisTables parameter replaces the four single-table parameters entirely; an
                // empty value leaves no tables to read. Its entries are separated by ";".
                tables.clear();
                String unitHisTables = module.getParam().get("unitHisTables");
                if (!StringLib.isEmpty(unitHisTables)) {
                    String[] hisTables = unitHisTables.split(";");
                    for (String tableName : hisTables) {
                        tables.add(tableName);
                    }
                }
            }
            for (String tableName : tables) {
                if (tableList.contains(tableName)) {
                    continue;
                }
                SqlTable footerTable = myEntity.getData(tableName);
                if (footerTable != null && footerTable.size() > 0) {
                    for (int index : footerTable) {
                        appendUnitRow(tranType, tranId, tranDate, unitTable, dualUnitTable,
                                footerTable, index, tableName,
                                "proId", "unitId", "dualUnitId");
                    }
                }
            }
        }

        //保存歷史數據
        if (unitTable.size() > 0) {
            // Rows that repeat across tables or added units are removed over all columns before
            // saving, so each product and unit pair is stored once per transaction and date.
            SqlTable disTable = MacSqlTableLib.selectDistinctTable(unitTable,
                    new String[]{"tranType", "tranId", "tranDate", "proId", "tUnitId"});
            saveTable("prounithistory", disTable);
        }

        if (dualUnitTable.size() > 0) {
            SqlTable disTable = MacSqlTableLib.selectDistinctTable(dualUnitTable,
                    new String[]{"tranType", "tranId", "proId", "dualUnitId"});
            saveTable("produalunithistory", disTable);
        }
    }

    /*
     * @Description 從proTable中獲取單位資料
     */
    private static void appendUnitRow(String tranType,
                                      long tranId,
                                      Date tranDate,
                                      SqlTable unitTable,
                                      SqlTable dualUnitTable,
                                      SqlTable proTable, int index,
                                      String tableName,
                                      String proFieldName,
                                      String unitFieldName,
                                      String dualUnitFieldName) {

        // Appends history rows for one source row: one dual-unit row, the row's unit plus its
        // other unit fields, and any extra pairs named in the module's dualUnitFields and
        // unitFields parameters. A row whose product id is zero adds nothing at all.
        long proId = proTable.getLong(index, proFieldName);
        long unitId = proTable.getLong(index, unitFieldName);
        long dualUnitId = proTable.getLong(index, dualUnitFieldName);

        if (proId == 0) {
            return;
        }
        // The row's own dual unit is recorded even when its id is zero; only the extra pairs below
        // need both ids to be nonzero.
        int j = dualUnitTable.addRow();
        dualUnitTable.setValue(j, "tranType", tranType);
        dualUnitTable.setValue(j, "tranId", tranId);
        dualUnitTable.setValue(j, "proId", proId);
        dualUnitTable.setValue(j, "dualUnitId", dualUnitId);

        //臨時表中添加主單據指定單身或批次的指定雙單位信息
        List<String> dualunitParamList = getDualUnitParamList(tranType, tableName);
        if (dualunitParamList != null && dualunitParamList.size() > 0) {
            for (String unitParam : dualunitParamList) {
                // Each parameter entry has the form table@productField@unitField, and entries
                // without exactly three parts are ignored. An entry naming the same product and
                // dual-unit fields as this call is skipped, because that pair was just added.
                String[] unitFields = unitParam.split("@");
                if (unitFields.length == 3) {
                    if (!(unitFields[1].equals(proFieldName) && unitFields[2].equals(dualUnitFieldName))) {
                        //臨時表中添加主單據指定單身或批次的指定雙單位信息
                        long paramProId = proTable.getLong(index, unitFields[1]);
                        long paramUnitId = proTable.getLong(index, unitFields[2]);
                        if (paramProId != 0 && paramUnitId != 0) {
                            j = dualUnitTable.addRow();
                            dualUnitTable.setValue(j, "tranType", tranType);
                            dualUnitTable.setValue(j, "tranId", tranId);
                            dualUnitTable.setValue(j, "proId", paramProId);
                            dualUnitTable.setValue(j, "dualUnitId", paramUnitId);
                        }
                    }
                }
            }
        }

        int i = unitTable.addRow();
        //注意不要遺漏保存交易日期
        unitTable.setValue(i, "tranType", tranType);
        unitTable.setValue(i, "tranId", tranId);
        unitTable.setValue(i, "tranDate", tranDate);
        unitTable.setValue(i, "proId", proId);
        unitTable.setValue(i, "tUnitId", unitId);

        //添加其他單位
        List<String> addFields = ListLib.newList();
        addFields.add("oriUnitId");
        addFields.add("unit1Id");
        addFields.add("unit2Id");

        for (String addField : addFields) {
            if (!addField.equals(unitFieldName)) {//跳過表字段配置的主單位字段
                if (proTable.isFieldExist(addField)) {
                    //臨時表中添加主單據對應產品的 原始單位資料
                    long oriUnitId = proTable.getLong(index, addField);
                    if (oriUnitId != 0 && oriUnitId != unitId) {
                        i = unitTable.addRow();
                        unitTable.setValue(i, "tranType", tranType);
                        unitTable.setValue(i, "tranId", tranId);
                        unitTable.setValue(i, "tranDate", tranDate);
                        unitTable.setValue(i, "proId", proId);
                        unitTable.setValue(i, "tUnitId", oriUnitId);
                    }
                }
            }
        }

        //臨時表中添加主單據指定單身或批次的指定單位信息
        List<String> unitParamList = getUnitParamList(tranType, tableName);
        if (unitParamList != null && unitParamList.size() > 0) {
            for (String unitParam : unitParamList) {
                String[] unitFields = unitParam.split("@");
                if (unitFields.length == 3) {
                    // An entry whose fields repeat the ones handled above is skipped, since it
                    // would only produce duplicate rows.
                    if (unitFields[1].equals(proFieldName) && MacUtil.isIn(unitFields[2], new String[]{unitFieldName, "oriUnitId", "unit1Id", "unit2Id"})) {
                        continue;
                    }
                    //臨時表中添加主單據指定單身或批次的指定單位信息
                    long paramProId = proTable.getLong(index, unitFields[1]);//"proId"
                    long paramUnitId = proTable.getLong(index, unitFields[2]);//"unitId"
                    if (paramProId != 0 && paramUnitId != 0) {
                        i = unitTable.addRow();
                        unitTable.setValue(i, "tranType", tranType);
                        unitTable.setValue(i, "tranId", tranId);
                        unitTable.setValue(i, "tranDate", tranDate);
                        unitTable.setValue(i, "proId", paramProId);
                        unitTable.setValue(i, "tUnitId", paramUnitId);
                    }
                }
            }
        }
    }

    /*
     * @Description 刪除當前的歷史記錄
     */
    public static void deleteUnitHistory(String tranType, long tranId) {
        // Both deletes go in one update call. Any failure is logged and swallowed, so
        // saveUnitHistory carries on to the inserts regardless.
        StringBuilder sb = new StringBuilder();
        sb.append("delete from prounithistory where tranType = '" + tranType + "' and tranId = " + tranId);
        sb.append(";");
        sb.append("delete from produalunithistory where tranType = '" + tranType + "' and tranId = " + tranId);
        try {
            MacQuery query = new MacQuery();
            query.setQuery(sb.toString());
            query.setPrintSql(false);
            CawDs.runUpdate(query);
        } catch (Exception e) {
            CawLog.error(e);
        }
    }

    /*
     * @Description 獲取Insert sql語句
     */
    private static String getInsertSql(String saveTableName, DdTable dbTable) {
        // Builds a parameterized insert over the data-dictionary columns, skipping identity
        // columns and quoting names with backticks; for columns id (identity), tranType and tranId
        // it gives "insert into t(`tranType`, `tranId`) values(?,?);". saveTable binds values in
        // the same column order with the same identity skip, so the two loops must stay in step.
        StringBuilder iSb = new StringBuilder();
        StringBuffer valueSb = new StringBuffer();
        iSb.append("insert into ").append(saveTableName).append("(");
        boolean first = true;
        for (DdColumn col : dbTable.getColumn().values()) {
            if (col.isIdentity()) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                iSb.append(", ");
                valueSb.append(",");
            }
            iSb.append("`").append(col.getName()).append("`");
            valueSb.append("?");
        }
        iSb.append(") values(");
        iSb.append(valueSb.toString());
        iSb.append(");");
        return iSb.toString();
    }

    /*
     * @Description 保存表數據
     */
    private static void saveTable(String saveTableName, SqlTable saveTable) {
        // Inserts the rows into saveTableName in one JDBC batch on a connection with auto-commit
        // off, committing at the end. Exceptions are logged by message and not rethrown, and the
        // statement and connection are closed in finally.
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = CawDs.getConnection();
            conn.setAutoCommit(false);
            DdTable dbTable = CawGlobal.getDDTable(saveTableName);
            String insertSql = getInsertSql(saveTableName, dbTable);
            statement = conn.prepareStatement(insertSql);
            boolean insert = false;
            for (int i = 1; i <= saveTable.size(); i++) {
                // the distinct rows of the history hold no id: each is a new row
                if (!saveTable.isFieldExist("id") || saveTable.getLong(i, "id") == 0) {
                    int j = 1;
                    for (DdColumn col : dbTable.getColumn().values()) {
                        if (col.isIdentity()) {
                            continue;
                        }
                        Object value = null;
                        if (saveTable.isFieldExist(col.getName())) {
                            value = saveTable.getValue(i, col.getName());
                        }
                        // Missing or null values get defaults by type: DateLib's empty time for
                        // dates, "" for strings, false for booleans and 0 otherwise. Dates that
                        // are present are bound as strings in DateLib's format.
                        if (value == null) {
                            if (col.getJavaType() == Date.class) {
                                value = DateLib.getEmptyTime();
                            } else if (col.getJavaType() == String.class) {
                                value = "";
                            } else if (col.getJavaType() == boolean.class) {
                                value = false;
                            } else {
                                value = 0;
                            }
                        } else {
                            if (col.getJavaType() == Date.class) {
                                value = DateLib.dateToString((Date) value);
                            }
                        }
                        statement.setObject(j++, value);
                    }
                    statement.addBatch();
                    insert = true;
                }
            }
            // executeBatch runs only when at least one row was added to the batch.
            if (insert) {
                statement.executeBatch();
            }
            statement.close();
            conn.commit();
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // ignore.
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // ignore.
                }
            }
        }
    }

    /*
     * @Description 獲取主單據指定單身或批次的指定單位配置
     */
    public static List<String> getUnitParamList(String tranType, String tableName) {
        // Returns the unitFields entries for one table, matched by the prefix tableName followed
        // by "@". For "a@proId@unitId;ab@proId@unit2Id" and table "a", only the first entry is
        // returned, because the "@" keeps "ab" from matching. The list is empty when the parameter
        // is absent.
        Module module = CawGlobal.getModule(tranType);
        List<String> retList = ListLib.newList();

        List<String> unitParamList = ListLib.newList();
        if (module.getParam().containsKey("unitFields")) {
            //unitFields配置格式：footerTablename@proFieldName@unitIdFidldName;xxx;xxx;xxx;
            unitParamList = Arrays.asList(module.getParam().get("unitFields").split(";"));
        }
        if (unitParamList != null && unitParamList.size() > 0) {
            for (String unitParam : unitParamList) {
                if (unitParam.startsWith(tableName + "@")) {
                    retList.add(unitParam);
                }
            }
        }
        return retList;
    }

    /*
     * @Description 獲取主單據指定單身或批次的指定雙單位配置
     */
    public static List<String> getDualUnitParamList(String tranType, String tableName) {
        // Filters the same way as getUnitParamList, but over the dualUnitFields parameter;
        // appendUnitRow reads the third part of each entry as a dual-unit field.
        Module module = CawGlobal.getModule(tranType);
        List<String> retList = ListLib.newList();

        List<String> dualUnitParamList = ListLib.newList();
        if (module.getParam().containsKey("dualUnitFields")) {
            //dualUnitFields配置格式：footerTablename@proFieldName@dualUnitFidldName;xxx;xxx;xxx;
            dualUnitParamList = Arrays.asList(module.getParam().get("dualUnitFields").split(";"));
        }
        if (dualUnitParamList != null && dualUnitParamList.size() > 0) {
            for (String unitParam : dualUnitParamList) {
                if (unitParam.startsWith(tableName + "@")) {
                    retList.add(unitParam);
                }
            }
        }
        return retList;
    }
}
