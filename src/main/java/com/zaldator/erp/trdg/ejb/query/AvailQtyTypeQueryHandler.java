/*
 * Adds available-quantity columns for each type to a stock query and fills them batch by batch.
 * handleOutputCols declares three columns for the first sysUse availability type and three for
 * each non-expired quantity type: the base quantity, the quantity in stock unit and the dual-unit
 * quantity. pass gets rows in batches of up to 200 and builds comma-separated product and
 * business-entity id lists. It makes one jviewAvailLvl call for base quantities and, if flag F is
 * enabled, a second call for dual-unit quantities. Result rows are matched back to query rows by
 * proId and beId. Nothing is filled unless init found loadAvailQtyType equal to 1.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.query.H2DataType;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.query.entities.QueryOutputColumn;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailQtyTypeQueryHandler extends QueryRowHandler {

    /**
     * The eDate argument converted to a date replaces this default in init.
     */
    String asAt = DateLib.dateToString(DateLib.getMaxDate());
    /**
     * Id of the first sysUse availability type, which stays 0 if there is none. pass uses it both
     * in column names and as the value for each product in availTypeMap.
     */
    long availTypeId = 0;
    boolean loadAvailQtyType = false;

    @Override
    protected void init() {
        this.asAt = FormulaLib.convert(this.getArgMap().get("eDate"), FormulaReturnType.DATE);
        // Only the string 1 turns loading on. Any other value makes pass return every batch
        // untouched.
        this.loadAvailQtyType = "1".equals(this.getArgMap().get("loadAvailQtyType").toString());
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        // The selection rule matches handleOutputCols (the first sysUse row), so the id chosen
        // here names the availType_ columns declared there.
        for(int rec = 1; rec <= cacheAvailType.size(); rec++ ) {
            if (cacheAvailType.getBoolean(rec, "sysUse")) {
                this.availTypeId = cacheAvailType.getLong(rec, "id");
                break;
            }
        }
    }

    @Override
    public int getBatchHandleSize() {
        return 200;
    }

    @Override
    public void handleOutputCols(List<QueryOutputColumn> outputColumns) {
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        for(int rec = 1; rec <= cacheAvailType.size(); rec++ ) {
            if (!cacheAvailType.getBoolean(rec, "sysUse")) {
                continue;
            }
            // Column codes use the type id (for example availType_5, availType_5_stkUnit,
            // availType_5_dualUnit), while message codes use the type code. pass must therefore
            // write to the id-based names.
            String fieldName = "availType_" + cacheAvailType.getLong(rec, "id");
            String messName = "availType_" + cacheAvailType.getString(rec, "code");
            QueryOutputColumn addField = new QueryOutputColumn();
            addField.setCode(fieldName);
            addField.setMessCode("ce01_trdg." + messName);
            addField.setDataType(H2DataType.Auto);
            addField.setTableName("ce01_trdg_deci");
            addField.setColName("stockQty");
            addField.setRemoveTableMess(true);
            outputColumns.add(addField);

            addField = new QueryOutputColumn();
            addField.setCode(fieldName + "_stkUnit");
            // The hash-delimited message code joins the type label with the stock-unit label.
            addField.setMessCode("#ce01_trdg." + messName + "# (#ce01_core.stockUnit#)");
            addField.setDataType(H2DataType.Auto);
            addField.setTableName("ce01_trdg_deci");
            addField.setColName("stockQty");
            addField.setRemoveTableMess(true);
            outputColumns.add(addField);

            addField = new QueryOutputColumn();
            addField.setCode(fieldName + "_dualUnit");
            addField.setMessCode("#ce01_trdg." + messName + "# (#ce01_core.dualUnit#)");
            addField.setDataType(H2DataType.Auto);
            addField.setTableName("ce01_trdg_deci");
            addField.setColName("dualQty");
            addField.setRemoveTableMess(true);
            outputColumns.add(addField);
            // Only the first sysUse type gets columns, matching the single availTypeId that init
            // chose.
            break;
        }
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        for(int rec = 1; rec <= cacheQtyType.size(); rec++ ) {
            // Expired quantity types get no columns. The qtyType_ names built below must equal the
            // field names returned by jviewAvailLvl, because pass copies those names directly.
            if (cacheQtyType.getBoolean(rec, "expired")) {
                continue;
            }
            String fieldName = "qtyType_" + cacheQtyType.getLong(rec, "id");
            String messName = "qtyType_" + cacheQtyType.getString(rec, "code");
            QueryOutputColumn addField = new QueryOutputColumn();
            addField.setCode(fieldName);
            addField.setMessCode("ce01_trdg." + messName);
            addField.setDataType(H2DataType.Auto);
            addField.setTableName("ce01_trdg_deci");
            addField.setColName("stockQty");
            addField.setRemoveTableMess(true);
            outputColumns.add(addField);

            addField = new QueryOutputColumn();
            addField.setCode(fieldName + "_stkUnit");
            addField.setMessCode("#ce01_trdg." + messName + "# (#ce01_core.stockUnit#)");
            addField.setDataType(H2DataType.Auto);
            addField.setTableName("ce01_trdg_deci");
            addField.setColName("stockQty");
            addField.setRemoveTableMess(true);
            outputColumns.add(addField);

            addField = new QueryOutputColumn();
            addField.setCode(fieldName + "_dualUnit");
            addField.setMessCode("#ce01_trdg." + messName + "# (#ce01_core.dualUnit#)");
            addField.setDataType(H2DataType.Auto);
            addField.setTableName("ce01_trdg_deci");
            addField.setColName("dualQty");
            addField.setRemoveTableMess(true);
            outputColumns.add(addField);
        }
    }

    @Override
    protected boolean pass(SqlTable rowData) {
        // With loading off, rows pass through and the added columns are left unfilled.
        if (!this.loadAvailQtyType) {
            return true;
        }
        StockLocal stockEJB = TrdgEJBLib.getStockEJB();
        if (stockEJB != null) {
            // A user id of 0 is sent when the context has no user.
            long uId = 0;
            UserDto user = CawContext.getUser();
            if (user != null) {
                uId = user.getUid();
            }
            Map<String, Long> availTypeMap = new HashMap<>();
            String proStr = "";
            // Three rows give a proStr such as 101,102,103. A proId that appears twice is repeated
            // in the string, while availTypeMap keeps one key per product.
            for (int rec = 1; rec <= rowData.size(); rec++) {
                long proId = rowData.getLong(rec, "proId");
                if (!StringLib.isEmpty(proStr)) {
                    proStr += ",";
                }
                proStr += proId;
                availTypeMap.put(proId + "", availTypeId);
            }
            // Business entities are deduplicated first, so beStr lists each beId once.
            SqlTable beTable = MacSqlTableLib.selectDistinctTable(rowData, "beId");
            String beStr = "";
            for (int rec = 1; rec <= beTable.size(); rec++) {
                long beId = beTable.getLong(rec, "beId");
                if (!StringLib.isEmpty(beStr)) {
                    beStr += ",";
                }
                beStr += beId;
            }
            List<FormatCond> proConds = new ArrayList<>();
            proConds.add(MacUtil.simpleCond("id", "in", proStr));
            List<SqlTable> results = stockEJB.jviewAvailLvl(uId, asAt, beStr, proConds,
                    false, availTypeMap, 1);
            // Only index 1 of the result list is read, so a list of size 1 or less counts as no
            // data.
            if (results != null && results.size() > 1) {
                SqlTable availTable = results.get(1);
                if (availTable != null && availTable.size() > 0) {
                    // The proId and beId index lets each query row find its result row. seek gives
                    // a positive row number on a match, and rows without one are skipped.
                    TableStaticIndexAdapter probeIndex = MacUtil.getStaticIndex(availTable, new String[]{"proId", "beId"});
                    for (int rec = 1; rec <= rowData.size(); rec++) {
                        int probeRec = probeIndex.seek(MacUtil.getIndexStr(rowData, rec, new String[]{"proId", "beId"}));
                        if (probeRec > 0) {
                            for (String fieldName : availTable.getFieldsName()) {
                                if(fieldName.equals("avail")){
                                    rowData.setValue(rec, "availType_" + this.availTypeId, availTable.getValueNum(probeRec, fieldName));
                                    // Converts to stock unit by dividing by ratioN and multiplying
                                    // by ratioD, rounded to 8 places. For example, avail 24 with
                                    // ratioN 12 and ratioD 1 gives 2.
                                    rowData.setValue(rec, "availType_" + this.availTypeId + "_stkUnit", MathLib.round(availTable.getValueNum(probeRec, fieldName) / rowData.getValueNum(rec, "ratioN") * rowData.getValueNum(rec, "ratioD"), 8));
                                } else if(fieldName.startsWith("qtyType_")){
                                    rowData.setValue(rec, fieldName, availTable.getValueNum(probeRec, fieldName));
                                    rowData.setValue(rec, fieldName + "_stkUnit", MathLib.round(availTable.getValueNum(probeRec, fieldName) / rowData.getValueNum(rec, "ratioN") * rowData.getValueNum(rec, "ratioD"), 8));
                                }
                            }
                        }
                    }
                }
            }

            // Without flag F, the dual-unit columns stay unfilled and the batch returns here.
            if (!SFUtil.isFlagEnable("F")) {
                return true;
            }
            // dual unit quantities
            results = stockEJB.jviewAvailLvl(uId, asAt, beStr, proConds,
                    false, availTypeMap, 1, 1);
            // Results of the second call go to the _dualUnit columns exactly as returned, with no
            // ratio conversion.
            if (results != null && results.size() > 1) {
                SqlTable availTable = results.get(1);
                if (availTable != null && availTable.size() > 0) {
                    TableStaticIndexAdapter probeIndex = MacUtil.getStaticIndex(availTable, new String[]{"proId", "beId"});
                    for (int rec = 1; rec <= rowData.size(); rec++) {
                        int probeRec = probeIndex.seek(MacUtil.getIndexStr(rowData, rec, new String[]{"proId", "beId"}));
                        if (probeRec > 0) {
                            for (String fieldName : availTable.getFieldsName()) {
                                if(fieldName.equals("avail")){
                                    rowData.setValue(rec, "availType_" + this.availTypeId + "_dualUnit", availTable.getValueNum(probeRec, fieldName));
                                } else if(fieldName.startsWith("qtyType_")){
                                    rowData.setValue(rec, fieldName + "_dualUnit", availTable.getValueNum(probeRec, fieldName));
                                }
                            }
                        }
                    }
                }
            }

        }
        return true;
    }
}
