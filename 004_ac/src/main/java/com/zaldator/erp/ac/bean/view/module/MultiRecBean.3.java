package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.web.LookupDecorateEvent;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Multi-receipt view bean. Handles the lookup data requests for invoices,
 * deposits and settlements, and loads the related outstanding and deposit
 * tables.
 */
@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

    private long debtorId = 0L;
    private String debtorType = "all";
    private String sTranType = "";

    /**
     * Fills lookup data per lookup type; the base lookup runs first, so every branch works on the
     * table it produced in the event source.
     */
    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();

        if("invArTran".equals(lookupType)
                || "invArIni".equals(lookupType)
                || "invSiso".equals(lookupType)) {

            String tranType = "";
            String dataTableName = "";

            switch (lookupType) {
                case "invArTran": tranType = "arTran"; dataTableName = "lastOsTable";break;
                case "invArIni": tranType = "arIni"; dataTableName = "lastOsTable";break;
                case "invSiso": tranType = "siso"; dataTableName = "lastOsTable";break;
            }

            // Returns with the event source left as produced by the base lookup when no
            // outstanding table has been loaded yet, so the invoice rows get none of the extra
            // fields.
            if(getVariable(dataTableName)==null)return;

            SqlTable lastOsTable = (SqlTable)getVariable(dataTableName);

            // build index on last returned outstanding invoice
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow,"sTranType") + "~^~" + src.getValueStr(srcRow,"sTranId");
                }
            };
            footerIndex.action();

            SqlTable myTable = (SqlTable) event.getSource();
            if (myTable != null && myTable.size() > 0) {

                // Fields are added before the copy loop because setValue below writes to these
                // names; each SqlTableField here is given the type its value is read with.
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("AIDesc", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));
                myTable.addField(new SqlTableField("eDiscAmt", Double.class));
                myTable.addField(new SqlTableField("eDiscRate", Double.class));

                // One AI column per analysis code, from AI1 up to numAICode inclusive, matching
                // the column names read from the outstanding table.
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.addField(new SqlTableField("AI" + k, Long.class));
                }

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    // Each lookup row's "id" is paired with the fixed tranType of this lookup
                    // type, so a row is matched only to outstanding entries of that transaction
                    // type.
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);

                    // A seek result of 0 or less means no match; that row keeps the added fields
                    // empty, and rows are 1-based, so row indexes start at 1.
                    if (rowIndex > 0) {
                        myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
                        myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "virDeptId", lastOsTable.getLong(rowIndex, "virDeptId"));
                        myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AICode", getLookupDto(
                                AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(),
                                lastOsTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "AIDesc", getDebtorName(lastOsTable.getString(rowIndex, "AIType"), lastOsTable.getLong(rowIndex, "AIId")));
                        myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
                        myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));


                        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                            myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
                        }
                    }
                }
                // Default ordering is applied first, then the user's sort from the event, so any
                // column sort the user picked takes precedence over the default order.
                FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        }else if ("loadArInvoice".equals(lookupType)){
            // Rows the user has no access right to are filtered out before the table becomes the
            // event source.
            event.setSource(removeRecordWithoutAccessRight(load_outstandingInvoice()));
        }else if ("loadSO".equals(lookupType)){
            event.setSource(removeRecordWithoutAccessRight(load_depositBalance()));
        }else if ("loadArDepo".equals(lookupType)){
            SqlTable myTable = MacBeanUtil.defSortUnusedDepo(getBeId(), load_depositReceipt());
            MacBeanUtil.sortlookupData(event, myTable);
            event.setSource(myTable);
        }else if("loadArInvoiceDeposit".equals(lookupType)){
            SqlTable myTable = FinanceUtil.defSortOutInvoDepo(getBeId(), load_OSInvoiceAndDeposit());
            MacBeanUtil.sortlookupData(event, myTable);
            event.setSource(myTable);
        }else if("depoSo".equals(lookupType)){
            // Deposit balance rows are keyed with the fixed type "oldso", so only sales-order
            // deposit entries can match here.
            String tranType = "oldso";
            // Unlike the invoice branch there is no null check on the deposit balance table; the
            // index is built on whatever getVariable returns.
            SqlTable lastDepoBalTable = (SqlTable)getVariable("lastDepoBalTable");

            // build index on last returned deposit balance
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            footerIndex.action();

            SqlTable myTable = (SqlTable)event.getSource();
            if (myTable != null && myTable.size() > 0) {

                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);

                    if (rowIndex>0){
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "virDeptId", lastDepoBalTable.getLong(rowIndex, "virDeptId"));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        // The AIType is always "cus" for deposit balances, and the code is looked
                        // up in the customer lookup with the row's AIId.
                        myTable.setValue(i, "AIType", "cus");
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                    }
                }
            }
            // This sort runs even when the source table is empty or null, unlike the other
            // enrichment branches, which sort only inside the size check.
            MacBeanUtil.sortlookupData(event, myTable);
        }else if("arSettlement".equals(lookupType)){
            // Returns early only when the outstanding table is missing; the deposit balance table
            // is used without that check.
            if(getVariable("lastOsTable")==null)return;

            SqlTable lastOsTable = (SqlTable)getVariable("lastOsTable");
            SqlTable lastDepoBalTable = (SqlTable)getVariable("lastDepoBalTable");

            // build index on last returned outstanding invoice
            TableStaticIndexAdapter osFooterIndex = new TableStaticIndexAdapter(lastOsTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            osFooterIndex.action();

            // build index on last returned deposit balance
            TableStaticIndexAdapter depoBalFooterIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow,"sTranId");
                }
            };
            depoBalFooterIndex.action();

            SqlTable myTable = (SqlTable)event.getSource();
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("settleTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sorCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("curId", Long.class));

                for (int i = 1; i <= myTable.size(); i++) {

                    String settleType = myTable.getString(i, "settleType");
                    // Only "invoice" and "deposit" get a message; any other settleType leaves
                    // settleTypeMess empty. A null settleType would fail the string switch.
                    switch (settleType) {
                        case "invoice":
                            myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
                            break;
                        case "deposit":
                            myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
                            break;
                    }
                    String sTranType = myTable.getString(i, "sTranType");
                    long sTranId = myTable.getLong(i, "sTranId");

                    // "oldso" rows are resolved against deposit balances and every other type
                    // against outstanding invoices, using the row's own sTranType and sTranId as
                    // the key.
                    if (sTranType.equals("oldso")) {
                        int rowIndex = depoBalFooterIndex.seek(sTranType + "~^~" + sTranId);
                        if (rowIndex > 0) {
                            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                            myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                            myTable.setValue(i, "AIType", "cus");
                            myTable.setValue(i, "AICode",
                                    getLookupDto(AITypeUtil.getAIType("cus").getModule(),
                                            lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                            myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                            myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                            myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                            myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                            myTable.setValue(i, "curId", lastDepoBalTable.getValue(rowIndex, "curId"));
                        }
                    } else {
                        int rowIndex = osFooterIndex.seek(sTranType + "~^~" + sTranId);
                        if (rowIndex > 0) {
                            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
                            myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
                            myTable.setValue(i, "AICode",
                                    getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(),
                                            lastOsTable.getLong(rowIndex, "AIId")).getCode());
                            myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
                            myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
                            myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
                            myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
                            myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
                        }
                    }
                }
                // Deposit ordering is applied in place before the user's sort from the event.
                MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        }
    }

    private SqlTable load_outstandingInvoice() {
        return load_outstandingInvoice("", false);
    }

    /**
     * Loads outstanding invoices for the current debtor up to the document's tDate, with staff and
     * due-date ranges left open from the empty time to the max date.
     */
    private SqlTable load_outstandingInvoice(String invList, Boolean loadGroupCo){
        long beId = getBeId();
        long uId = 0;
        long recregId = 0;
        long multiRecId = getMainData().getLong(1,"id");
        boolean isValidCond = true;
        Long AIId = debtorId;
        String AIType = debtorType;
        // The start date defaults to the empty time unless an "extend_param_sDate" variable is
        // set, in which case its string form is used as it stands.
        String sDate = DateLib.dateToString(DateLib.getEmptyTime());
        if (getVariable("extend_param_sDate")!=null){
            sDate = ConvertLib.toString(getVariable("extend_param_sDate"));
        }
        String eDate = DateLib.dateToString((Date)getMainData().getValue(1, "tDate"));
        String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
        String eDDate = DateLib.dateToString(DateLib.getMaxDate());
        String sStaff = "";
        String eStaff = "";
        String sTranTypeXML = getModulesTranTypeXMLString(sTranType);
        // The credit note flag goes to the query as 1 or 0.
        int loadCrNote = ConvertLib.toBoolean(getVariable("loadCrNote"))? 1 : 0;

        List<SqlTable> myTables = ArQueryUtil.getOsInvoice(beId, uId,
                AITypeUtil.getAITypeXMLString(AIType), AIId, recregId, multiRecId,
                sDate, eDate, sDDate, eDDate, sStaff, eStaff,
                loadCrNote, invList, "", sTranTypeXML, getModule(),
                loadGroupCo);

        if (myTables != null) {
            // Only the first table returned by the query is used.
            SqlTable myResult = myTables.get(0);
            if (myResult != null&& myResult.size()>0){

                myResult.addField(new SqlTableField("AICode", String.class));
                myResult.addField(new SqlTableField("AIDesc", String.class));
                myResult.addField(new SqlTableField("AIType", String.class));
                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
                    String curAIType = myResult.getString(i, "AIType");

                    // Rows with an empty AIType get no code, description or type filled in.
                    if (!StringLib.isEmpty(curAIType)){
                        AIType aiTypeObject = AITypeUtil.getAIType(curAIType);
                        StLookupDto dto = getLookupDto(aiTypeObject.getFooterLookupType(), myResult.getLong(i, "AIId"));
                        myResult.setString(i, "AICode", dto.getCode());
                        myResult.setString(i, "AIDesc", getDebtorName(curAIType, myResult.getLong(i, "AIId")));
                        myResult.setString(i, "AIType", curAIType);
                    }
                }

                FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
            }
            // isValidCond is always true here, so the loaded table is returned as is; a null list
            // from the query gives null, and callers pass that on to the event.
            if (!isValidCond){return myResult.genEmptyTable();}else{return myResult;}
        }else{
            return null;
        }
    }

    private SqlTable load_depositBalance(){
        return load_depositBalance("");
    }

    /**
     * Deposit balances for the current debtor as of the document's tDate; the receipt register id
     * is left at 0.
     */
    private SqlTable load_depositBalance(String orderList) {
        long beId = getBeId();
        long uId = 0;
        long recregId = 0;
        long multiRecId = getMainData().getLong(1, "id");

        Long AIId = debtorId;
        String tDate = DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));

        List<SqlTable> myTables = ArQueryUtil.getDepositBalance(beId, uId,
                AIId, recregId, multiRecId, tDate, orderList);

        if (myTables != null) {
            SqlTable myResult = myTables.get(0);

            // Unlike the invoice loader this loop has no null or size check on the first table, so
            // a null first table would fail here.
            for (int i=1;i<=myResult.size();i++) {
                myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);

            return myResult;
        }else{
            return null;
        }
    }

    private SqlTable load_depositReceipt(){
        return load_depositReceipt("", false);
    }

    /**
     * Deposit receipts for the current debtor and type as of tDate; the main record's id is passed
     * as recregId, and "multiRec" names the calling module to the query.
     */
    private SqlTable load_depositReceipt(String orderList, boolean loadGroupCo) {
        long beId = getBeId();
        long uId = 0;
        long recregId = getMainData().getLong(1, "id");

        long AIId = debtorId;
        String AIType = debtorType;
        String tDate = DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));

        boolean isValidCond = true;
        List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId,
                AITypeUtil.getAITypeXMLString(AIType), AIId, recregId, tDate, orderList, "multiRec", loadGroupCo);


        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            if (myResult != null&& myResult.size()>0){
                String curAIType;

                myResult.addField(new SqlTableField("AICode", String.class));
                myResult.addField(new SqlTableField("AIDesc", String.class));
                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
                    curAIType = myResult.getString(i, "AIType");
                    long curAiId = myResult.getLong(i,"AIId");

                    // The code and description are filled only for rows with a non-empty AIType;
                    // the lookup uses the AI type's footer lookup type.
                    if (!StringLib.isEmpty(curAIType)){
                        AIType aitype = AITypeUtil.getAIType(curAIType);
                        StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAiId);
                        myResult.setString(i, "AICode", dto.getCode());
                        myResult.setString(i, "AIDesc", getDebtorName(curAIType, curAiId));
                    }

                }
            }
            // Because isValidCond stays true, the table from the query is always returned
            // unchanged, or null when the query gives no list.
            if (!isValidCond && myResult != null){return myResult.genEmptyTable();}else{return myResult;}
        }else{
            return null;
        }
    }

    private SqlTable load_OSInvoiceAndDeposit(){
        return load_OSInvoiceAndDeposit(false);
    } 
}
