package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ViewScoped
@ManagedBean(name = "acMultiPay")
public class MultiPayBean extends MacAcCalcModuleBean {

    public int selectedRow = 0;
    public long selectedCreditorId = 0;
    public long selectedCreditorVirDeptId = 0;
    public String selectedAIType = "";

    private SqlTable subFTDepoUsed = new SqlTable();
    public SqlTable subFTInvSetDepoRec = new SqlTable();


    // /////////////////////////////////////////////////////////////////////////
    // Section B : Lookup List Processing (Public Lookup Event)
    // /////////////////////////////////////////////////////////////////////////


    private void assign_depoUsedFooter(SqlTable lookupResult, String applyAIType, long applyAIId, long applyVirDeptId) {
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        // UI mode applies only when the type, creditor and virtual department all match the
        // creditor currently shown in the deposit sub-footer. Any other target is written straight
        // to the deposit table.
        if (applyAIType.equals(this.selectedAIType) && this.selectedCreditorId == applyAIId && this.selectedCreditorVirDeptId == applyVirDeptId) {
            // UI Mode
            useUI = true;
            footer = this.subFTDepoUsed;
        } else {
            // Table Mode
            footer = this.getDepo();
        }
        // check the next available blank row, if not found, add a row
        int depoFromRowIndex = this.getLastBlankRowIndex(footer, "AIId");
        // A negative index means no row with AIId 0 exists, so a new row must be added before
        // filling. An empty or null footer also returns -1 here.
        if (depoFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                // In UI mode the row is added through the edit table event so the on-screen table
                // and its model stay in step. If the event is refused, nothing is filled.
                boolean flag = this.getTableModel("subFTDepoUsed").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    return;
                }
                depoFromRowIndex = eTable.getNewIndex();
            } else {
                depoFromRowIndex = footer.addRow();
            }
        }
        this.assign_depoUsedFooter(lookupResult, depoFromRowIndex, applyAIType, applyAIId, applyVirDeptId);
    }

    public void assign_depoUsedFooter(SqlTable lookupResult, int rowIndex, String applyAIType, long applyAIId, long applyVirDeptId) {
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        if (!(lookupResult == null || lookupResult.size() <= 0)) {
            // Unlike the private overload, this check ignores the virtual department. Rows for the
            // selected creditor go to the sub-footer even when the department differs.
            if (applyAIType.equals(this.selectedAIType) && this.selectedCreditorId == applyAIId) {
                // UI Mode
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                footer = this.subFTDepoUsed;
            } else {
                // Table Mode
                footer = this.getDepo();
            }
            // check the lookup result against the rows already selected
            checkDuplicated(this.getDepo(), this.subFTDepoUsed, lookupResult, footer, rowIndex);

            // SqlTable rows are 1-based. The first lookup row fills the given rowIndex, and each
            // later row gets a freshly added row.
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(this.getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptDepo(this.getBeId())) {
                        // When deposits are split by virtual department, a lookup row from another
                        // department is skipped, so it takes no footer row.
                        if (lookupResult.getLong(i, "virDeptId") != applyVirDeptId) {
                            continue;
                        }
                    } else if (selectedRow > 0 && selectedRow <= this.getCreditorDetails().size() && applyVirDeptId == 0) {
                        // Fill the virDept to the selected creditor
                        applyVirDeptId = lookupResult.getLong(i, "virDeptId");
                        this.getCreditorDetails().setValue(selectedRow, "virDeptId", applyVirDeptId);

                        EditTable fTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                        if (fTable != null) {
                            // Refreshes only the changed creditor row on screen rather than
                            // reloading the whole table.
                            fTable.fireTableRowUpdate(this.getTableModel("multipaycreditor").getRowId(selectedRow));
                            MacWebUtil.partialUpdateEditTable(fTable);
                        }
                    }
                }

                // Row 1 reuses the blank row passed in. A refused add-row event skips this lookup
                // row instead of overwriting the previous one.
                if (i != 1) {
                    if (useUI) {
                        boolean flag = this.getTableModel("subFTDepoUsed").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        }
                        rowIndex = eTable.getNewIndex();
                    } else {
                        rowIndex = footer.addRow();
                    }
                }
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess")); //sTranType Desc.
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
                footer.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
                footer.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
                footer.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess")); //sor desc.
                footer.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
                footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));

                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    // name supplied by the lookup
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    // otherwise resolve the name through the module of the AI type
                    aiName = getCreditorName(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(), lookupResult.getLong(i, "AIId"));
                }
                footer.setValue(rowIndex, "AIName", aiName);

                footer.setValue(rowIndex, "applyAIId", applyAIId);
                footer.setValue(rowIndex, "applyAIName", this.getCreditorName(applyAIType, applyAIId));
                footer.setValue(rowIndex, "applyVirDeptId", applyVirDeptId);
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                // "rate" is the current exchange rate for the currency, while "depositRate" keeps
                // the rate recorded on the deposit itself.
                footer.setValue(rowIndex, "rate", this.getRate(lookupResult.getLong(i, "curId"))); // currency rate
                footer.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate")); // rate of the deposit
                footer.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
                // "bal" maps to the used amount and "balAmt" to the outstanding balance.
                // reloadOsDepoBalance uses the same mapping.
                footer.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
                for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
                    footer.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
                }
                // The amount to apply starts at zero, so selecting a deposit never applies any of
                // it by itself.
                footer.setValue(rowIndex, "depoAmt", 0);
                footer.setValue(rowIndex, "domDepoAmt", 0); // Domestic Deposit Amt

                // set lookup description
                String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(this.getModule(), lookupResult.getString(i, "sTranType"));
                this.setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
                String sorLookup = BsFlowAccUtil.getDepositLookupType(this.getModule(), lookupResult.getString(i, "refType"));
                this.setLookupShow(true, sorLookup, lookupResult, i, "sor");
                String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                this.setLookupShow(true, AILookup, lookupResult, i, "AI");

                if (useUI) {
                    // Pushes the lookup's display data into the edit table model. This is needed
                    // only when the row lives in the on-screen sub-footer.
                    this.getTableModel("subFTDepoUsed").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }
        // Runs even when the lookup result is empty, so the creditor details are always brought in
        // line with the sub-footers.
        this.genCreditorDetails();
    }

    /**
     * Function: reloadOsDepoBalance
     * <p>
     * Section: Lookup List Event
     * <p>
     * Description:
     * Reload the received, used and outstanding amounts of each deposit row
     */
    public void reloadOsDepoBalance() {
        SqlTable multipaydepo = this.getDepo();
        // Nothing to reload for an empty deposit table. The same applies when the receipt query
        // returns no rows.
        if (multipaydepo == null || multipaydepo.size() <= 0) {
            return;
        }

        // Get the outstanding Order Info
        String orderList = MacXMLUtil.buildXmlString(multipaydepo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
        SqlTable orderInfo = this.load_depositReceipt(orderList, false);
        if (orderInfo == null || orderInfo.size() <= 0) {
            return;
        }

        // Assign the current balance
        for (int i = 1; i <= multipaydepo.size(); i++) {
            // Blank rows, where sTranId is 0, are skipped. A row with no matching receipt keeps
            // its old amounts.
            if (multipaydepo.getLong(i, "sTranId") != 0) {
                // The match ignores sTranType, even though sTranType is sent in the query.
                int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranId", "refType", "sorId", "lot"}, multipaydepo, i);
                if (rec != -1) {
                    String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(this.getModule(), multipaydepo.getString(i, "sTranType"));
                    String sorLookup = BsFlowAccUtil.getDepositLookupType(this.getModule(), multipaydepo.getString(i, "refType"));
                    this.setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
                    this.setLookupShow(true, sorLookup, orderInfo, rec, "sor");

                    multipaydepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
                    multipaydepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
                    multipaydepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
                    multipaydepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                }
            }
        }
    }

    private void reload_AIName(String targetTableName, String AIIdFieldName, String AITypeFieldName, String targetField) {
        SqlTable targetTable = this.getEntity().getData(targetTableName);
        this.reload_AIName(targetTable, AIIdFieldName, AITypeFieldName, targetField);
    }

    private void reload_AIName(SqlTable footer, String AIIdFieldName, String AITypeFieldName, String targetField) {
        if (footer == null || footer.size() <= 0) {
            return;
        }

        for (int i = 1; i <= footer.size(); i++) {
            long AIId = footer.getLong(i, AIIdFieldName);
            String AIType = footer.getString(i, AITypeFieldName);
            footer.setValue(i, targetField, getCreditorName(AIType, AIId));
        }
    }

    /**
     * Function: reload_allAIName
     * <p>
     * description:
     * Fetch all the AI Name for all footers
     */
    private void reload_allAIName() {
        // invoice
        this.reload_AIName("multipayt", "AIId", "AIType", "AIName");
        // invoice-settlemet
        this.reload_AIName("multipayt", "settleAIId", "AIType", "settleAIName");
        // dep
        this.reload_AIName("multipaydepo", "AIId", "AIType", "AIName");
        // dep applied
        this.reload_AIName("multipaydepo", "applyAIId", "AIType", "applyAIName");
        // auto genereated details for UI
        this.reload_AIName("multipaycreditor", "AIId", "AIType", "AIName");
    }


    /**
     * Checking whether any invoice / deposit row, other than the given row, still refers to the AI
     *
     * @return boolean
     */
    public boolean checkNeedAI(String AIType, long AIId, long virDeptId, String tableName, int rowIndex) {
        boolean needAI = false;
        SqlTable multipayt = this.getMainFooter();
        if (multipayt != null && multipayt.size() > 0) {
            // The loop stops at the first match. The row being edited, rowIndex in tableName, is
            // excluded, so the caller can tell whether removing it leaves the creditor still in
            // use.
            for (int i = 1; i <= multipayt.size() && !needAI; i++) {
                if ("multipayt".equals(tableName) && i == rowIndex) {
                    continue;
                }
                // Invoice rows are matched on the settling creditor, not the invoice's own AIId.
                if (multipayt.getString(i, "AIType").equals(AIType)
                        && multipayt.getLong(i, "settleAIId") == AIId
                        && multipayt.getLong(i, "settleVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }

        SqlTable multipaydepo = this.getDepo();
        if (multipaydepo != null && multipaydepo.size() > 0) {
            for (int i = 1; i <= multipaydepo.size() && !needAI; i++) {
                if ("multipaydepo".equals(tableName) && i == rowIndex) {
                    continue;
                }
                if (multipaydepo.getString(i, "AIType").equals(AIType)
                        && multipaydepo.getLong(i, "applyAIId") == AIId
                        && multipaydepo.getLong(i, "applyVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }

        return needAI;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Section : multi receive creditor details by AI
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Function: getAIRowIndex
     * <p>
     * description:
     * return the index of a given AIType, AIId, virDeptId in the creditor detail table
     * <p>
     * Return: int
     * - the row index found in the creditor detail table
     * - return -1 if the creditor detail table is missing
     */
    public int getAIRowIndex(String aiType, long aiId, long virDeptId) {
        SqlTable multipaycreditor = this.getCreditorDetails();
        if (multipaycreditor != null) {

            // The separator keeps the parts of a composite key from running together. For example,
            // type "A" with id 12 and department 3 gives "A~^~12~^~3".
            final String sep = "~^~";
            TableStaticIndexAdapter aiTableIndex = (new TableStaticIndexAdapter(multipaycreditor) {
                @Override
                public String getIndexKey() {
                    return this.src.getValueStr(this.srcRow, "AIType") + sep +
                            this.src.getValueStr(this.srcRow, "AIId") + sep +
                            this.src.getValueStr(this.srcRow, "virDeptId");
                }
            });
            // The index is rebuilt on every call, so it always reflects the current table
            // contents.
            aiTableIndex.action();
            // Returns a positive 1-based row when found. Callers treat any value of 0 or below as
            // not found.
            return aiTableIndex.seek(aiType + sep + aiId + sep + virDeptId);

        }
        return -1;
    }

    /**
     * Function: isAIExists
     * <p>
     * description:
     * Whether the AI already has a row in the creditor detail table
     */
    public boolean isAIExists(String aiType, long aiId, long virDeptId) {
        boolean isExists = false;
        // Without virtual departments, a zero id means no creditor. With them, a row with id 0 but
        // a department still counts.
        if (!VirDeptUtil.enableVirDept(this.getBeId()) && aiId == 0) {
            return false; // no creditor selected
        }
        if (VirDeptUtil.enableVirDept(this.getBeId()) && aiId == 0 && virDeptId == 0) {
            return false; // no creditor selected
        }
        if (this.getAIRowIndex(aiType, aiId, virDeptId) > 0) {
            isExists = true;
        }
        return isExists;
    }

    /**
     * Function: addCreditorDetails
     * <p>
     * description:
     * Add A Creditor Detail if it is not there yet
     */
    public void addCreditorDetails(String AIType, long AIId, String AIName, long virDeptId) {
        // A zero AIId is never added, even when virtual departments are enabled.
        if (AIId == 0 || this.isAIExists(AIType, AIId, virDeptId)) {
            return; // do nothing (return) if no AI or AI already exists
        }

        SqlTable multipaycreditor = this.getCreditorDetails();
        // A blank row at the bottom is reused before a new one is added, which avoids piling up
        // empty rows.
        int rec = this.getLastBlankRowIndex(multipaycreditor, "AIId");
        if (rec <= 0) {
            EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
            boolean flag = this.getTableModel("multipaycreditor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            if (!flag) {
                return;
            }
            rec = eTable.getNewIndex();
        }
        multipaycreditor.setValue(rec, "AIType", AIType);
        multipaycreditor.setLong(rec, "AIId", AIId);
        multipaycreditor.setLong(rec, "virDeptId", virDeptId);
        multipaycreditor.setString(rec, "AIName", AIName);
        MacWebUtil.reloadEditTable("multipaycreditor");
    }

    /**
     * Function: getLastBlankRowIndex
     * <p>
     * description:
     * Get the first blank row from the bottom of the table
     */
    private int getLastBlankRowIndex(SqlTable table, String pkLongField) {
        if (table != null && table.size() > 0) {
            // Scans upward from the last row, so the lowest blank row is returned first.
            for (int i = table.size(); i > 0; i--) {
                if (table.getLong(i, pkLongField) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Function: deleteCreditorDetails
     * <p>
     * description:
     * Delete A Creditor Detail
     */
    public void deleteCreditorDetails(String AIType, long AIId, long virDeptId) {
        SqlTable multipaycreditor = this.getCreditorDetails();
        // Remove the matching creditor row
        if (multipaycreditor != null && multipaycreditor.size() > 0) {
            for (int i = 1; i <= multipaycreditor.size(); i++) {
                if (multipaycreditor.getLong(i, "AIId") == AIId && multipaycreditor.getString(i, "AIType").equals(AIType) && multipaycreditor.getLong(i, "virDeptId") == virDeptId) {
                    // Only the first matching row is removed, because the table keeps at most one
                    // row per type, id and department.
                    multipaycreditor.deleteRow(i);
                    break;
                }
            }
        }
        MacWebUtil.reloadEditTable("multipaycreditor");
    }

    /**
     * Function: genCreditorDetails
     * <p>
     * description:
     * Add the creditors used in the settlement and deposit sub-footers to the creditor details
     */
    public void genCreditorDetails() {
        if (this.subFTInvSetDepoRec != null && this.subFTInvSetDepoRec.size() > 0) {
            for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
                this.addCreditorDetails(this.subFTInvSetDepoRec.getString(i, "AIType"), this.subFTInvSetDepoRec.getLong(i, "settleAIId"),
                        this.subFTInvSetDepoRec.getString(i, "settleAIName"), this.subFTInvSetDepoRec.getLong(i, "settleVirDeptId"));
            }
        }

        if (this.subFTDepoUsed != null && this.subFTDepoUsed.size() > 0) {
            for (int i = 1; i <= this.subFTDepoUsed.size(); i++) {
                this.addCreditorDetails(this.subFTDepoUsed.getString(i, "AIType"), this.subFTDepoUsed.getLong(i, "applyAIId"),
                        this.subFTDepoUsed.getString(i, "applyAIName"), this.subFTDepoUsed.getLong(i, "applyVirDeptId"));
            }
        }
        MacWebUtil.reloadEditTable("multipaycreditor");
    }

    /**
     * Function: updateAllCreditorDetails
     * <p>
     * description:
     * update the amounts of all creditor rows
     */
    public void updateAllCreditorDetails() {
        this.updateAllCreditorDetails(true);
    }

    public void updateAllCreditorDetails(boolean reloadTable) {
        this.updateCreditorDetails("", 0, 0, true, false, reloadTable);
    }

    public void updateCreditorDetails(String AIType, long AIId, long virDeptId) {
        this.updateCreditorDetails(AIType, AIId, virDeptId, false);
    }

    public void updateCreditorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll) {
        this.updateCreditorDetails(AIType, AIId, virDeptId, isUpdateAll, true);
    }

    public void updateCreditorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow) {
        this.updateCreditorDetails(AIType, AIId, virDeptId, isUpdateAll, autoAddBlankRow, true);
    }

    private void updateCreditorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow, boolean reloadTable) {
        SqlTable multipaycreditor = this.getCreditorDetails();
        // The rate is fixed at 1, so each amount is only rounded to the amount decimals.
        double rate = 1.00;
        EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
        for (int i = 1; i <= multipaycreditor.size(); i++) {
            long curAIId = multipaycreditor.getLong(i, "AIId");
            String curAIType = multipaycreditor.getString(i, "AIType");
            long curVirDeptId = multipaycreditor.getLong(i, "virDeptId");

            // When isUpdateAll is set, the key arguments are ignored. updateAllCreditorDetails
            // passes an empty type and zeros for this reason.
            if (isUpdateAll || (curAIId == AIId && curAIType.equals(AIType) && curVirDeptId == virDeptId)) {
                multipaycreditor.setDouble(i, "ttlDrAmt", MathLib.round(this.calDbtAmt("debit", curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "ttlCrAmt", MathLib.round(this.calDbtAmt("credit", curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "ttlSetAmt", MathLib.round(this.calCreditorSettledAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "ttlEDiscAmt", MathLib.round(this.calCreditorEDiscAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "petAmt", MathLib.round(this.calCreditorReceivedAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "depoUsed", MathLib.round(this.calCreditorDepoAppliedAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                // diffAmt is stored without rounding, unlike the other totals.
                multipaycreditor.setDouble(i, "diffAmt", this.calCreditorCreditAmt(curAIType, curAIId, curVirDeptId));

                if (reloadTable && eTable != null) {
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                }
            }
        }

        // Keeps one blank entry row at the bottom for the user. It can only be added when the edit
        // table is on screen.
        if (autoAddBlankRow && this.getLastBlankRowIndex(multipaycreditor, "AIId") <= 0) {
            if (eTable != null) {
                this.getTableModel("multipaycreditor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            }
        }

        if (reloadTable) {
            // A partial update is used when the component exists. Otherwise the table is reloaded
            // by name.
            if (eTable != null) {
                MacWebUtil.partialUpdateEditTable(eTable);
            } else {
                MacWebUtil.reloadEditTable("multipaycreditor");
            }
        }
    }

    /**
     * Function: calSummaryFields
     * <p>
     * description: Recalculate the record count
     */
    public void calSummaryFields() {
        this.calRecordCount();
    }

// ///////////////////////////////////////////////////////////////////////////
// Section : Clear Up
// ///////////////////////////////////////////////////////////////////////////


    /**
     * ask the user whether to clear the table if there are any records
     *
     * @return true if the user has been asked
     */
    private boolean hasTableData(String type) {
        boolean hasInvoRecord = false;
        SqlTable multipayt = this.getMainFooter();
        for (int i = 1; i <= multipayt.size(); i++) {
            if (multipayt.getLong(i, "AIId") != 0 || multipayt.getLong(i, "sTranId") != 0 || multipayt.getDouble(i, "amt") != 0) {
                hasInvoRecord = true;
                break;
            }
        }

        boolean hasDepoRecord = false;
        SqlTable multipaydepo = this.getDepo();
        for (int i = 1; i <= multipaydepo.size(); i++) {
            if (multipaydepo.getLong(i, "AIId") != 0 || multipaydepo.getLong(i, "sTranId") != 0 || multipaydepo.getDouble(i, "depoAmt") != 0) {
                hasDepoRecord = true;
                break;
            }
        }

        if ("invoice".equals(type) && hasInvoRecord) {
            // The user is asked to confirm, and the clearing itself happens later in the reply
            // handled under the "cleartable…" key.
            WebUtil.askif("cleartableInvoice", CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
            return true;
        }

        if ("deposit".equals(type) && hasDepoRecord) {
            WebUtil.askif("cleartableDeposit", CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
            return true;
        }

        // A virtual department change only asks when that department drives the invoice or deposit
        // source.
        if ("virDept".equals(type) && ((FinanceUtil.useVirDeptSourceId(this.getBeId()) && hasInvoRecord) || (FinanceUtil.useVirDeptDepo(this.getBeId()) && hasDepoRecord))) {
            WebUtil.askif("cleartableVirDept", CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
            return true;
        }

        return false;
    }

    /**
     * clear table data, and initialize a blank row
     *
     * @param type
     */
    private void clearTableData(String type) {
        // Any type that "invoice" ends with clears the invoice table; every other type clears the
        // deposit table.
        if ("invoice".endsWith(type)) {
            this.getMainFooter().clear();
            MacWebUtil.reloadEditTable("multipayt");
            // The blank row is added after the reload, which leaves one empty row ready for entry.
            this.getMainFooter().addRow();
        } else {
            this.getDepo().clear();
            MacWebUtil.reloadEditTable("multipaydepo");
            this.getDepo().addRow();
        }
        // Creditor totals and counts depend on both footers, so they are recalculated after the
        // clear.
        this.updateAllCreditorDetails();
        this.calSummaryFields();
    }

    public int getSelectedRow() {
        return this.selectedRow;
    }

}
