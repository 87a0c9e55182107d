package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {
    // The current row index at the sub footer.
    private int currentRowIndex = 0;
    // The applier (AI) row index at Applier DataTable.
    private int selectedDebtorRow = 0;
    // The applier (AI) id at Applier DataTable.
    private long selectedDebtorId = 0;
    // The applier virDeptId at Applier DataTable.
    private long selectedDebtorVirDeptId = 0;
    // The applier (AI) type at Applier DataTable.
    private String selectedAIType = "";
    private String sTranType = "";
    // The sub footer of deposit use.
    private SqlTable subFTDepoUsed = new SqlTable();
    // The sub footer of invoice / deposit settlement of the selected applier.
    private SqlTable subFTInvSetDepoRec = new SqlTable();

    /**
     * Chooses the target table for the new invoice rows. If the settling applier is the one
     * selected in the applier table, rows go to the on-screen sub footer; any other applier writes
     * straight into the main footer.
     */
    private void assign_footer_invoice(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                && selectedDebtorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = this.getMainFooter();
        }

        // Filling starts at the last blank row when there is one. A new row is appended only when
        // none is blank.
        int multirectFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (multirectFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // The UI refused the add-row event, so nothing is assigned.
                if (!flag) return;
                else multirectFromRowIndex = eTable.getNewIndex();
            } else {
                multirectFromRowIndex = footer.addRow();
            }
        }

        assign_footer_invoice(lookupResult, multirectFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    /**
     * Writes each lookup row into the footer. The first row goes to rowIndex, and every later row
     * gets a newly added row. An empty or null lookupResult changes no rows, but the debtor
     * details are still regenerated.
     */
    private void assign_footer_invoice(SqlTable lookupResult, int rowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                    && selectedDebtorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = this.getMainFooter();
            }
            // Called before any rows are written, with both the main footer and the sub footer, so
            // that a duplicate check covers both tables.
            checkDuplicated(this.getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        // When the source virtual department is used, only documents of the
                        // settling virtual department are taken.
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            continue;
                        }
                    } else if (selectedDebtorRow > 0 && selectedDebtorRow <= getDebtorDetails().size()) {
                        // set the multirecdebtor virdept
                        if (settleVirDeptId == 0) {
                            settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                            getDebtorDetails().setValue(selectedDebtorRow, "virDeptId", settleVirDeptId);
                            EditTable fTable = (EditTable) WebUtil.findComponent("multirecdebtor");
                            if (fTable != null) {
                                fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedDebtorRow));
                                MacWebUtil.partialUpdateEditTable(fTable);
                            }
                        }
                    }
                }
                // Row 1 reuses the given rowIndex, and later rows need a fresh row. If the UI
                // rejects the add, that lookup row is skipped.
                if (i != 1) {
                    if (useUI) {
                        boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) continue;
                        else rowIndex = eTable.getNewIndex();
                    } else {
                        // The non-UI path adds to the main footer directly, matching the footer
                        // chosen above.
                        rowIndex = this.getMainFooter().addRow();
                    }
                }

                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
                footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    // Here the result of getAIType and getLookupDto is used without a null check,
                    // unlike the deposit path.
                    aiName = this.getLookupDto(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(), lookupResult.getLong(i, "AIId")).getDesc();
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                footer.setValue(rowIndex, "settleAIName", this.getDebtorName(settleAIType, settleAIId));
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);
                footer.setValue(rowIndex, "settle", false);
                footer.setValue(rowIndex, "settleType", "invoice");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                // The settlement rate comes from the current rate of the invoice currency, while
                // invRate keeps the invoice's own rate.
                footer.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
                // The settlement amounts start at zero; the user enters them afterwards.
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
                // This is the maximum early discount, a percentage of the invoice amount. For
                // example, 500 × 4 / 100 gives 20, rounded to the amount decimals.
                footer.setValue(rowIndex, "eDiscAmtMax", MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100.0, this.getAmtDecimal()));
                footer.setValue(rowIndex, "eDiscAmtUsed", lookupResult.getValue(i, "eDiscAmt"));
                // This reads back the two values just written on this row. Moving it above either
                // of those setValue calls would give a stale result.
                footer.setValue(rowIndex, "eDiscAmtAvail", footer.getDouble(rowIndex, "eDiscAmtMax") - footer.getDouble(rowIndex, "eDiscAmtUsed"));
                footer.setValue(rowIndex, "eDiscRate", lookupResult.getValue(i, "eDiscRate"));
                footer.setValue(rowIndex, "eDiscAmt", 0);
                footer.setValue(rowIndex, "domEDiscAmt", 0);
                footer.setValue(rowIndex, "curDomEDiscAmt", 0);
                // Copies the analysis codes AI1 to AInumAICode from the source document.
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    footer.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
                }
                String sTranLookup = BsFlowAccUtil.getInvoiceLookupType(getModule(), lookupResult.getString(i, "sTranType"));
                setLookupShow(true, sTranLookup, lookupResult, i, "");
                String aiLookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                setLookupShow(true, aiLookup, lookupResult, i, "AI");

                if (useUI) {
                    this.getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }

        // The debtor summary is regenerated even when nothing was assigned.
        genDebtorDetails();

        // When the last row filled in the sub footer has a transaction, a blank row is added for
        // the next entry, and the table is told not to add yet another row itself.
        if (useUI && footer.getLong(rowIndex, "sTranId") != 0) {
            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    //执行每次进行refresh invoice信息
    public void reloadOsBalance() {
        SqlTable multirect = this.getMainFooter();
        // Collect only invoice-type rows that carry a source transaction, so one query can refresh
        // all of their balances. Rows without an sTranId, deposits, and other transaction types
        // keep the values they already hold.
        SqlTable invSetList = multirect.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getLong(i, "sTranId") != 0 && "invoice".equals(multirect.getString(i, "settleType")) && MacUtil.isIn(multirect.getString(i, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                row = invSetList.addRow();
                invSetList.setLong(row, "sTranId", multirect.getLong(i, "sTranId"));
                invSetList.setString(row, "sTranType", multirect.getString(i, "sTranType"));
            }
        }
        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId", "sTranType"});
            // sTranType is cleared before the load, so a type chosen earlier does not narrow this
            // outstanding-invoice query.
            sTranType = "";
            SqlTable invInfo = load_outstandingInvoice(invList, false);
            if (invInfo != null && invInfo.size() > 0) {
                for (int i = 1; i <= multirect.size(); i++) {
                    if (multirect.getLong(i, "sTranId") != 0 && "invoice".equals(multirect.getString(i, "settleType")) && MacUtil.isIn(multirect.getString(i, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                        // match by transaction id and type so that duplicated invoices show correctly
                        int rec = MacSqlTableLib.seek(invInfo, new String[]{"sTranId", "sTranType"}, multirect, new String[]{"sTranId", "sTranType"}, i);
                        if (rec != -1) {
                            multirect.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
                            multirect.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
                            multirect.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
                            multirect.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
                            multirect.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));
                            // The early-discount cap is recomputed from the current invoice amount
                            // and rate, then rounded to the amount decimals. For example, amt 1000
                            // at eDiscRate 2.5 gives a cap of 25.00.
                            multirect.setValue(i, "eDiscAmtMax", MathLib.round(invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100.0, this.getAmtDecimal()));
                            multirect.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
                            multirect.setValue(i, "eDiscRate", invInfo.getDouble(rec, "eDiscRate"));
                            // The available discount depends on eDiscAmtMax and eDiscAmtUsed. It
                            // must be computed after both have been written in this row.
                            multirect.setValue(i, "eDiscAmtAvail", multirect.getDouble(i, "eDiscAmtMax") - multirect.getDouble(i, "eDiscAmtUsed"));
                        }
                    }
                }
            }
        }
    }

    /**
     * This is the deposit version of assign_footer_invoice and follows the same rule for choosing
     * the target table.
     */
    private void assign_footer_deposit(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                && selectedDebtorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = this.getMainFooter();
        }

        int multirectFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (multirectFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) return;
                else multirectFromRowIndex = eTable.getNewIndex();
            } else {
                multirectFromRowIndex = footer.addRow();
            }
        }

        assign_footer_deposit(lookupResult, multirectFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    /**
     * Fills the footer with deposit rows. It works like the invoice version, but deposits have no
     * early discount and carry a lot value.
     */
    private void assign_footer_deposit(SqlTable lookupResult, int fromRowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {

        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        int rowIndex = fromRowIndex;
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                    && selectedDebtorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = this.getMainFooter();
            }
            checkDuplicated(this.getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            // skip rows of another virtual department
                            continue;
                        }
                    } else if (selectedDebtorRow > 0 && selectedDebtorRow <= getDebtorDetails().size()) {
                        // set the multirecdebtor virdept
                        if (settleVirDeptId == 0) {
                            settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                            getDebtorDetails().setValue(selectedDebtorRow, "virDeptId", settleVirDeptId);
                            EditTable fTable = (EditTable) WebUtil.findComponent("multirecdebtor");
                            if (fTable != null) {
                                fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedDebtorRow));
                                MacWebUtil.partialUpdateEditTable(fTable);
                            }
                        }

                    }
                }
                if (i != 1) {
                    if (useUI) {
                        boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        } else {
                            rowIndex = eTable.getNewIndex();
                        }
                    } else {
                        rowIndex = this.getMainFooter().addRow();
                    }
                }
                String aiLookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
                footer.setValue(rowIndex, "AIType", lookupResult.getString(i, "AIType"));
                //set AI name as AI desc
                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    AIType aiType = AITypeUtil.getAIType(lookupResult.getString(i, "AIType"));
                    if (aiType != null) {
                        StLookupDto aiDto = getLookupDto(aiType.getModule(), lookupResult.getLong(i, "AIId"));
                        if (aiDto != null) {
                            aiName = aiDto.getDesc();
                        }
                    }
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                // The settlement name here is the name of the deposit's own applier, not the
                // result of getDebtorName as on the invoice path.
                footer.setValue(rowIndex, "settleAIName", aiName);
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);
                //refresh the AI lookup display
                setLookupShow(true, aiLookup, lookupResult, i, "AI");
                footer.setValue(rowIndex, "settle", false);
                footer.setValue(rowIndex, "settleType", "deposit");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                String sTranLookup = BsFlowAccUtil.getDepositLookupType(getModule(), lookupResult.getString(i, "sTranType"));
                setLookupShow(true, sTranLookup, lookupResult, i, "");
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                // rate defaults to the deposit's own rate
                footer.setValue(rowIndex, "rate", footer.getValue(rowIndex, "invRate"));
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                // For deposits, the net amount is the deposit field of the source document.
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));

                // The lot is produced from the rows that share this transaction, AI type and
                // settling applier. This is why those three fields are written before this call.
                String[] chkFields = {"sTranId", "AIType", "settleAIId"};
                footer.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, footer, null, "lot", chkFields));

                // no early discount
                footer.setValue(rowIndex, "eDiscAmtMax", 0);
                footer.setValue(rowIndex, "eDiscAmtUsed", 0);
                footer.setValue(rowIndex, "eDiscAmtAvail", 0);
                footer.setValue(rowIndex, "eDiscRate", 0);

                if (useUI) {
                    this.getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }

        genDebtorDetails();

        if (useUI && footer.getLong(rowIndex, "sTranId") != 0) {
            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    /**
     * Refreshes the balances of deposit rows that come from oldso documents, matching them by
     * transaction id alone.
     */
    public void reloadOsDepoSettleBalance() {
        SqlTable multirect = this.getMainFooter();
        SqlTable depoSetList = multirect.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getLong(i, "sTranId") != 0 && "deposit".equals(multirect.getString(i, "settleType")) && "oldso".equals(multirect.getString(i, "sTranType"))) {
                row = depoSetList.addRow();
                depoSetList.setLong(row, "sTranId", multirect.getLong(i, "sTranId"));
            }
        }
        if (depoSetList != null && depoSetList.size() > 0) {
            String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[]{"sTranId"}, new String[]{"sTranId"});
            SqlTable orderInfo = load_depositBalance(orderList);
            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= multirect.size(); i++) {
                    if (multirect.getLong(i, "sTranId") != 0 && "deposit".equals(multirect.getString(i, "settleType")) && "oldso".equals(multirect.getString(i, "sTranType"))) {
                        // This is the same filter as the collecting loop, so only rows that were
                        // sent to the query are looked up.
                        int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranId"}, multirect, i);
                        if (rec != -1) {
                            multirect.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                            multirect.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
                            multirect.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
                            multirect.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deposit-use rows for the selected applier go to the on-screen sub footer. For any other
     * applier they go to the deposit table.
     */
    private void assign_depoUsedFooter(SqlTable lookupResult, String applyAIType, long applyAIId, long applyVirDeptId) {
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (applyAIType.equals(selectedAIType) && selectedDebtorId == applyAIId
                && selectedDebtorVirDeptId == applyVirDeptId) {
            useUI = true;
            footer = subFTDepoUsed;
        } else {
            footer = this.getDepo();
        }

        // Filling starts at the last blank row with no AIId. A row is added only when no blank row
        // exists.
        int depoFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (depoFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                boolean flag = this.getTableModel("subFTDepoUsed").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // Nothing is assigned if the UI refuses to add a row.
                if (!flag) return;
                else depoFromRowIndex = eTable.getNewIndex();
            } else {
                depoFromRowIndex = footer.addRow();
            }
        }

        assign_depoUsedFooter(lookupResult, depoFromRowIndex, applyAIType, applyAIId, applyVirDeptId);
    }
}
