/*
 * Maps the AI fields, deposit rows and invoice rows of a generated finance entity from the source
 * entity's references. assignAIField picks the single AIType/AIId pair on row 1 of a main table.
 * The assignDepositField and assignInvoiceField entry points group source rows by sTranType. For
 * each group, assignSourceField copies the group's rows into a temporary table with getTempTable.
 * It passes that table to getSourceTable, which sends the key columns as XML to the
 * get_multiflow_ac_source procedure. It then writes the matched result back into the target rows
 * with the same row numbers. getTarType gives the counterpart module of each source type.
 */
package com.zaldator.erp.ac.ejb.multiflow;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryUtil;
import com.zaldator.erp.core.ejb.multiflow.MultiFlowFactory;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceMultiFactory extends MultiFlowFactory {


    public FinanceMultiFactory() {

    }


    /**
     * Assign AI fields for main table
     * @param tarTable - target main table
     * @param tarModule - target module
     */
    public static void assignAIField(SqlTable tarTable, String tarModule){
        String aiType = "";
        long aiId = 0;
        // Payable-side modules try the vendor before the customer; receivable-side modules below
        // try the customer first. Any other module skips both blocks and goes straight to the
        // fallback.
        if(MacUtil.isIn(tarModule, new String[]{"apTran", "apIni",
                "dpIni", "payReg"})){
            if(tarTable.getLong(1, "aiVenId") != 0){
                aiType = "ven";
                aiId = tarTable.getLong(1, "aiVenId");
            }
            else if(tarTable.getLong(1, "aiCusId") != 0){
                aiType = "cus";
                aiId = tarTable.getLong(1, "aiCusId");
            }
        }
        else if(MacUtil.isIn(tarModule, new String[]{"arTran", "arIni",
                "drIni", "recReg"})){
            if(tarTable.getLong(1, "aiCusId") != 0){
                aiType = "cus";
                aiId = tarTable.getLong(1, "aiCusId");
            }
            else if(tarTable.getLong(1, "aiVenId") != 0){
                aiType = "ven";
                aiId = tarTable.getLong(1, "aiVenId");
            }
        }
        // Fallback when the side-specific lookup found nothing, or the module was on neither side.
        // The order is staff, dept, virDept, cus, ven. For example, "payReg" with aiVenId 0,
        // aiCusId 0 and aiStaffId 9 gives "staff"/9; if every id is 0, AIType is "" and AIId is 0.
        if(StringLib.isEmpty(aiType)){
            if(tarTable.getLong(1, "aiStaffId") != 0){
                aiType = "staff";
                aiId = tarTable.getLong(1, "aiStaffId");
            }
            else if(tarTable.getLong(1, "aiCnDeptId") != 0){
                aiType = "dept";
                aiId = tarTable.getLong(1, "aiCnDeptId");
            }
            else if(tarTable.getLong(1, "aiVirDeptId") != 0){
                aiType = "virDept";
                aiId = tarTable.getLong(1, "aiVirDeptId");
            }
            else if(tarTable.getLong(1, "aiCusId") != 0){
                aiType = "cus";
                aiId = tarTable.getLong(1, "aiCusId");
            }
            else if(tarTable.getLong(1, "aiVenId") != 0){
                aiType = "ven";
                aiId = tarTable.getLong(1, "aiVenId");
            }
        }
        tarTable.setValue(1, "AIType", aiType);
        tarTable.setValue(1, "AIId", aiId);
    }

    /**
     *  Assign srcAIId,curId,depositRate depend on each refs(sTranType, sTranId)
     * @param srcBeId - be id of main entity
     * @param tarBeId - be id of target record
     * @param srcTable - the source table where we use as source to initialize
     *  the field
     * @param tarTable - target table which we want to set value from src table
     * @param tarMainTable - target main table
     */
    public static void assignDepositField(long srcBeId, long tarBeId,
            SqlTable srcTable, SqlTable tarTable, SqlTable tarMainTable){
        assignDepositField(srcBeId, tarBeId, srcTable, tarTable, tarMainTable, "AIId");
    }

    /**
     *  Assign srcAIId,curId,depositRate depend on each refs(sTranType, sTranId)
     * @param srcBeId - be id of main entity
     * @param tarBeId - be id of target record
     * @param srcTable - the source table where we use as source to initialize
     *  the field
     * @param tarTable - target table which we want to set value from src table
     * @param tarMainTable - target main table
     * @param aiField - ai filed (cus id. or ven id.) of interco revenue
     */
    public static void assignDepositField(long srcBeId, long tarBeId,
            SqlTable srcTable, SqlTable tarTable, SqlTable tarMainTable,
            String aiField){
        // With no source rows, nothing is queried and the target is left unchanged.
        if(srcTable.size() == 0){
            return;
        }
        Map<String, List<Integer>> sourceMap = new HashMap<>();
        // order the records by sTranType
        for(int rec =1; rec <= srcTable.size(); rec++){
            String sTranType = srcTable.getValueStr(rec, "sTranType");
            List<Integer> recList = new ArrayList<>();
            if(sourceMap.containsKey(sTranType)){
                recList = sourceMap.get(sTranType);
            }
            recList.add(rec);
            sourceMap.put(sTranType, recList);
        }
        for(String sTranType : sourceMap.keySet()){
            String tTranType = getTarType(sTranType);
            List<Integer> recList = sourceMap.get(sTranType);
            // Only payReg and recReg deposit rows are resolved. Rows of any other type keep
            // whatever the target already holds.
            if(MacUtil.isIn(sTranType, new String[]{"payReg", "recReg"})){
                assignSourceField(srcBeId,tarBeId,
                           sTranType,tTranType,srcTable, tarTable,
                        tarMainTable, aiField, recList);
            }
        }
    }

    public static void assignSourceField(long srcBeId, long tarBeId,
            String chkType, String refType, SqlTable srcTable, SqlTable tarTable,
            SqlTable tarMainTable, String aiField, List<Integer> recList){
        // The temp table holds only this group's rows, so the procedure sees the keys of one
        // sTranType at a time.
        SqlTable tempTable = getTempTable(srcTable, recList);
        SqlTable chkTable = getSourceTable(srcBeId, tarBeId,
                chkType, refType, tempTable, true);
        // A null result means the source lacks one of the five key columns. In that case, as with
        // an empty result, no target row is changed.
        if(chkTable == null || chkTable.size() <= 0){
            return;
        }
        Map<String,Integer> chkMap = new HashMap<>();
        for(int rec = 1; rec <= chkTable.size(); rec++){
            // The five key fields are joined with "^v^". For example, payReg, 42, x, 7, 1 becomes
            // "payReg^v^42^v^x^v^7^v^1". If the result has two rows with the same key, the later
            // row replaces the earlier one in the map.
            String key = chkTable.getValueStr(rec, "sTranType") + "^v^"+
                    chkTable.getValueStr(rec, "sTranId") + "^v^"+
                    chkTable.getValueStr(rec, "refType") + "^v^"+
                    chkTable.getValueStr(rec, "sorId") + "^v^"+
                    chkTable.getValueStr(rec, "lot");
            chkMap.put(key, rec);
        }
        // rec is a row number in the full source table, and the same number is used on tarTable.
        // Target rows must therefore line up one-to-one with source rows.
        for(Integer rec : recList){
            String key = srcTable.getValueStr(rec, "sTranType") + "^v^"+
                    srcTable.getValueStr(rec, "sTranId")+ "^v^"+
                    srcTable.getValueStr(rec, "refType")+ "^v^"+
                    srcTable.getValueStr(rec, "sorId")+ "^v^"+
                    srcTable.getValueStr(rec, "lot");
            if(chkMap.containsKey(key)){
                int i = chkMap.get(key);
                // The source-side references are replaced by the counterpart document's module,
                // id, refType, sorId and lot from the procedure result. The procedure's "rate"
                // column is stored as depositRate.
                tarTable.setValue(rec, "sTranType", chkTable.getValue(i,"multiFlowSrcModule"));
                tarTable.setValue(rec, "sTranId", chkTable.getValue(i, "multiFlowSrcId"));
                tarTable.setValue(rec, "srcAIId", chkTable.getValue(i, "srcAIId"));
                tarTable.setValue(rec, "curId", chkTable.getValue(i, "curId"));
                tarTable.setValue(rec, "depositRate", chkTable.getValue(i, "rate"));
                tarTable.setValue(rec, "refType", chkTable.getValue(i, "multiFlowSrcRefType"));
                tarTable.setValue(rec, "sorId", chkTable.getValue(i, "multiFlowSrcSorId"));
                tarTable.setValue(rec, "lot", chkTable.getValue(i, "multiFlowSrcLot"));
                // A non-zero srcAIId that differs from the main table's AI field overwrites it.
                // When several rows match, the last one processed decides the value.
                if(tarMainTable.getLong(1, aiField) != chkTable.getLong(i, "srcAIId")
                        && chkTable.getLong(i, "srcAIId") != 0){
                    tarMainTable.setValue(1, aiField,
                            chkTable.getLong(i, "srcAIId"));
                }
            }
        }
    }

    /**
     *  Assign srcAIId,curId,invRate depend on each refs(sTranType, sTranId)
     * @param srcBeId - be id of main entity
     * @param tarBeId - be id of target record
     * @param srcTable - the source table where we use as source to initialize
     *  the field
     * @param tarTable - target table which we want to set value from src table
     * @param tarMainTable - target main table
     */
    public static void assignInvoiceField(long srcBeId, long tarBeId,
            SqlTable srcTable, SqlTable tarTable, SqlTable tarMainTable){
        assignInvoiceField(srcBeId, tarBeId, srcTable, tarTable, tarMainTable, "AIId");
    }

    /**
     *  assign data from source table to target table depend (sTranType, sTranId)
     * @param srcBeId - be id of main entity
     * @param tarBeId - be id of target record
     * @param srcTable - the source table where we use as source to initialize
     *  the field
     * @param tarTable - target table which we want to set value from src table
     * @param tarMainTable - target main table
     * @param aiField - ai filed (cus id. or ven id.) of interco revenue
     */
    public static void assignInvoiceField(long srcBeId, long tarBeId,
            SqlTable srcTable, SqlTable tarTable, SqlTable tarMainTable,
            String aiField){
        if(srcTable.size() == 0){
            return;
        }
        Map<String, List<Integer>> sourceMap = new HashMap<>();
        // order the records by sTranType
        for(int rec =1; rec <= srcTable.size(); rec++){
            String sTranType = srcTable.getValueStr(rec, "sTranType");
            List<Integer> recList = new ArrayList<>();
            if(sourceMap.containsKey(sTranType)){
                recList = sourceMap.get(sTranType);
            }
            recList.add(rec);
            sourceMap.put(sTranType, recList);
        }
        for(String sTranType : sourceMap.keySet()){
            String tTranType = getTarType(sTranType);
            List<Integer> recList = sourceMap.get(sTranType);
            // getTarType returns "" for an empty type, so this branch catches rows with no source
            // document at all. For these rows only curId is translated to the target business
            // entity's currency.
            if((StringLib.isEmpty(sTranType) && StringLib.isEmpty(tTranType))){
                // no source document: only map the currency
                for(Integer rec : recList){
                    long curId = srcTable.getLong(rec, "curId");
                    long tarId = ConvertLib.toLong(MultiFactoryUtil.getMultiFlowRefValue(srcBeId,
                            tarBeId, curId, "cur"));
                    tarTable.setValue(rec,"curId", tarId);
                }
            }
            else if(MacUtil.isIn(sTranType, new String[]{"oldso", "po"})){
                assignSourceField(srcBeId,tarBeId,
                        sTranType,tTranType,srcTable, tarTable, tarMainTable,
                        aiField, recList, true);
            }
            else if(MacUtil.isIn(sTranType, new String[]{"arTran",
                    "apTran", "siso", "pi"})){
                assignSourceField(srcBeId,tarBeId,
                        sTranType,tTranType,srcTable, tarTable, tarMainTable,
                        aiField, recList,false);
            }
        }
    }

    public static void assignSourceField(long srcBeId, long tarBeId,
            String chkType, String refType, SqlTable srcTable, SqlTable tarTable,
            SqlTable tarMainTable, String aiField, List<Integer> recList, boolean isDepo){

        SqlTable tempTable = getTempTable(srcTable, recList);
        List<Integer> empList = new ArrayList<>();
        // Invoice rows are matched on sTranType and sTranId only; refType, sorId and lot are not
        // part of the key.
        SqlTable chkTable = getSourceTable(srcBeId, tarBeId, chkType, refType, tempTable, false);
        if(chkTable != null){
            Map<String,Integer> chkMap = new HashMap<>();
            for(int rec = 1; rec <= chkTable.size(); rec++){
                // The key is two fields joined with "^v^", for example "po^v^15".
                String key = chkTable.getValueStr(rec, "sTranType") + "^v^"+
                        chkTable.getValueStr(rec, "sTranId");
                chkMap.put(key, rec);
            }

            for(Integer rec : recList){
                String key = srcTable.getValueStr(rec, "sTranType") + "^v^"+
                        srcTable.getValueStr(rec, "sTranId");
                if(chkMap.containsKey(key)){
                    int i = chkMap.get(key);
                    tarTable.setValue(rec, "sTranType", chkTable.getValue(i,"multiFlowSrcModule"));
                    tarTable.setValue(rec, "sTranId", chkTable.getValue(i, "multiFlowSrcId"));
                    tarTable.setValue(rec, "srcAIId", chkTable.getValue(i, "srcAIId"));
                    tarTable.setValue(rec, "curId", chkTable.getValue(i, "curId"));
                    // For invoices the procedure's "rate" goes into invRate. Unlike the deposit
                    // mapping, lot is copied from the source row rather than taken from the
                    // result.
                    tarTable.setValue(rec, "invRate", chkTable.getValue(i, "rate"));
                    if(tarMainTable.getLong(1, aiField) != chkTable.getLong(i, "srcAIId")
                            && chkTable.getLong(i, "srcAIId") != 0){
                        tarMainTable.setValue(1, aiField,
                                chkTable.getLong(i, "srcAIId"));
                    }
                    tarTable.setValue(rec, "lot", srcTable.getValue(rec,"lot"));
                }
                else{
                    // Rows without a match are collected so that the isDepo pass below can at
                    // least map their currency.
                    empList.add(rec);
                }
            }
        }
        else{
            // When the key columns are missing, no row can match, so every row in the group counts
            // as unmatched.
            empList = recList;
        }
        if(isDepo){
            for(Integer rec : empList){
                long curId = srcTable.getLong(rec, "curId");
                long tarId = ConvertLib.toLong(MultiFactoryUtil.getMultiFlowRefValue(srcBeId,
                        tarBeId, curId, "cur"));
                tarTable.setValue(rec,"curId", tarId);
            }
        }
    }

    public static SqlTable getSourceTable(long srcBeId, long tarBeId,
            String chkType, String refType, SqlTable sourceTable, boolean withLot){

        // Returns null unless sTranType and sTranId exist, plus refType, sorId and lot when
        // withLot is set. Callers treat null as meaning nothing matched.
        if(!sourceTable.isFieldExist("sTranType") || !sourceTable.isFieldExist("sTranId") ||
                (withLot && !(sourceTable.isFieldExist("refType") && sourceTable.isFieldExist("sorId")
                        && sourceTable.isFieldExist("lot")) ) ){
            return null;
        }
        String[] keys = new String[]{"sTranType","sTranId"};
        if(withLot){
            keys = new String[]{"sTranType","sTranId","refType","sorId","lot"};
        }
        // The procedure receives both business-entity ids, the source type, its counterpart type
        // and an XML list of the key columns of every row. Each string argument is enclosed in
        // single quotes after escaping.
        SqlTable aiTable = CawDs.getSqlResult(" call get_multiflow_ac_source ("
                + srcBeId + "," + tarBeId + ",'" + quoteLiteral(chkType) + "',"
                + "'"+quoteLiteral(refType)+"', '" +
                quoteLiteral(MacXMLUtil.buildXmlString(sourceTable, keys))
                + "')");
        return aiTable;
    }

    private static String quoteLiteral(String value){
        // Null becomes an empty literal.
        if(value == null){
            return "";
        }
        // Backslashes are doubled first and then single quotes, so "a'b\c" becomes "a''b\\c"
        // inside the quoted argument.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public static SqlTable getTempTable(SqlTable myTable, List<Integer> recList){
        // The result has the same columns as myTable but no rows. The append copies only the rows
        // whose incRow is in recList, and renumbers them from 1.
        SqlTable retTable = myTable.genEmptyTable();
        ITableAppend fieldAppend = new TableAppendAuto(retTable, myTable) {
            public boolean condition() {
                return recList.contains(incRow);
            }
        };
        fieldAppend.action();
        return retTable;
    }

    /**
     * Pairs each module with its counterpart in both directions: oldso/po, payReg/recReg, siso/pi,
     * arTran/apTran. Any other value gives "".
     */
    public static String getTarType(String sourceType){
        String tarType = "";
        if(sourceType.equals("oldso")){
            tarType = "po";
        }
        else if(sourceType.equals("po")){
            tarType = "oldso";
        }
        else if(sourceType.equals("payReg")){
            tarType = "recReg";
        }
        else if(sourceType.equals("recReg")){
            tarType = "payReg";
        }
        else if(sourceType.equals("siso")){
            tarType = "pi";
        }
        else if(sourceType.equals("pi")){
            tarType = "siso";
        }
        else if(sourceType.equals("arTran")){
            tarType = "apTran";
        }
        else if(sourceType.equals("apTran")){
            tarType = "arTran";
        }
        return tarType;
    }
}
