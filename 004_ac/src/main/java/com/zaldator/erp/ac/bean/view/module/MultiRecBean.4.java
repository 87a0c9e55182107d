package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View bean for receiving against several invoices and deposits at once. It validates edits to the
 * invoice/deposit settlement, debtor and deposit-used tables.
 */
@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

    /**
     * Holds the transaction type of the bean, starting empty.
     */
    private String sTranType = "";
    /**
     * Backing table for the invoice and deposit settlement grid. It is read by row index during
     * validation.
     */
    private SqlTable subFTInvSetDepoRec = new SqlTable();
    /**
     * Backing table for deposits applied, validated by depoBal and depoAmt.
     */
    private SqlTable subFTDepoUsed = new SqlTable();

    /**
     * Builds one list of settleable items. Outstanding invoices come first, then deposit balances,
     * each tagged with settleType "invoice" or "deposit". Rows the user has no access right to are
     * dropped before merging. If there is nothing to list, the table comes back with its columns
     * and no rows.
     */
    private SqlTable load_OSInvoiceAndDeposit(boolean loadGroupCo) {
        SqlTable result = new SqlTable();
        result.addField(new SqlTableField("id", Long.class));
        result.addField(new SqlTableField("settleType", String.class));
        result.addField(new SqlTableField("settleTypeMess", String.class));
        result.addField(new SqlTableField("code", String.class));
        result.addField(new SqlTableField("st_desc", String.class));
        result.addField(new SqlTableField("sTranId", Long.class));
        result.addField(new SqlTableField("sTranType", String.class));
        result.addField(new SqlTableField("sTranTypeMess", String.class));
        result.addField(new SqlTableField("sTranCode", String.class));
        result.addField(new SqlTableField("AIType", String.class));
        result.addField(new SqlTableField("AICode", String.class));
        result.addField(new SqlTableField("AIDesc", String.class));
        result.addField(new SqlTableField("tDate", Date.class));
        result.addField(new SqlTableField("cpDate", Date.class));
        result.addField(new SqlTableField("dDate", Date.class));
        result.addField(new SqlTableField("curCode", String.class));
        result.addField(new SqlTableField("amt", Double.class));
        result.addField(new SqlTableField("deposit", Double.class));
        result.addField(new SqlTableField("bal", Double.class));
        result.addField(new SqlTableField("balAmt", Double.class));
        result.addField(new SqlTableField("AIId", Long.class));
        result.addField(new SqlTableField("curId", Long.class));
        result.addField(new SqlTableField("rate", Double.class));
        result.addField(new SqlTableField("eDiscRate", Double.class));
        result.addField(new SqlTableField("eDiscAmt", Double.class));
        result.addField(new SqlTableField("virDeptId", Long.class));

        // One AI column is added per analysis code, numbered from 1 up to numAICode, matching the
        // columns copied from invoices.
        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
            result.addField(new SqlTableField("AI" + k, Long.class));
        }

        // Row indexes are 1-based. Each row's id is its own index, so ids stay unique across the
        // invoice and deposit blocks.
        int rowIndex = 0;

        SqlTable OSInvoice = removeRecordWithoutAccessRight(load_outstandingInvoice("", loadGroupCo)); // remove record which don't have access right
        if (OSInvoice != null && OSInvoice.size() > 0) {
            for (int i = 1; i <= OSInvoice.size(); i++) {
                rowIndex = result.addRow();
                result.setValue(rowIndex, "id", rowIndex);
                result.setValue(rowIndex, "settleType", "invoice");
                result.setValue(rowIndex, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
                result.setValue(rowIndex, "code", OSInvoice.getValue(i, "code"));
                result.setValue(rowIndex, "st_desc", OSInvoice.getValue(i, "st_desc"));
                result.setValue(rowIndex, "sTranId", OSInvoice.getValue(i, "sTranId"));
                result.setValue(rowIndex, "sTranType", OSInvoice.getValue(i, "sTranType"));
                result.setValue(rowIndex, "sTranTypeMess", OSInvoice.getValue(i, "sTranTypeMess"));
                result.setValue(rowIndex, "sTranCode", OSInvoice.getValue(i, "sTranCode"));
                result.setValue(rowIndex, "AIType", OSInvoice.getValue(i, "AIType"));
                result.setValue(rowIndex, "AICode", OSInvoice.getValue(i, "AICode"));
                result.setValue(rowIndex, "AIDesc", OSInvoice.getValue(i, "AIDesc"));
                result.setValue(rowIndex, "tDate", OSInvoice.getValue(i, "tDate"));
                result.setValue(rowIndex, "cpDate", OSInvoice.getValue(i, "cpDate"));
                result.setValue(rowIndex, "dDate", OSInvoice.getValue(i, "cpDate"));
                result.setValue(rowIndex, "curCode", OSInvoice.getValue(i, "curCode"));
                result.setValue(rowIndex, "amt", OSInvoice.getValue(i, "amt"));
                // Invoice rows carry no deposit amount.
                result.setValue(rowIndex, "deposit", 0);
                result.setValue(rowIndex, "bal", OSInvoice.getValue(i, "bal"));
                result.setValue(rowIndex, "balAmt", OSInvoice.getValue(i, "balAmt"));
                result.setValue(rowIndex, "AIId", OSInvoice.getValue(i, "AIId"));
                result.setValue(rowIndex, "curId", OSInvoice.getValue(i, "curId"));
                result.setValue(rowIndex, "rate", OSInvoice.getValue(i, "rate"));
                result.setValue(rowIndex, "eDiscRate", OSInvoice.getValue(i, "eDiscRate"));
                result.setValue(rowIndex, "eDiscAmt", OSInvoice.getValue(i, "eDiscAmt"));
                result.setValue(rowIndex, "virDeptId", OSInvoice.getValue(i, "virDeptId"));

                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    result.setValue(rowIndex, "AI" + k, OSInvoice.getValue(i, "AI" + k));
                }
            }
        }

        // Deposits are appended after invoices, so their ids continue from the last invoice row.
        SqlTable OSDeposit = removeRecordWithoutAccessRight(load_depositBalance());
        if (OSDeposit != null && OSDeposit.size() > 0) {
            for (int i = 1; i <= OSDeposit.size(); i++) {
                rowIndex = result.addRow();
                result.setValue(rowIndex, "id", rowIndex);
                result.setValue(rowIndex, "settleType", "deposit");
                result.setValue(rowIndex, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
                result.setValue(rowIndex, "code", OSDeposit.getValue(i, "code"));
                result.setValue(rowIndex, "st_desc", OSDeposit.getValue(i, "st_desc"));
                result.setValue(rowIndex, "sTranId", OSDeposit.getValue(i, "sTranId"));
                result.setValue(rowIndex, "sTranType", OSDeposit.getValue(i, "sTranType"));
                result.setValue(rowIndex, "sTranTypeMess", OSDeposit.getValue(i, "sTranTypeMess"));
                // Deposits have no separate transaction code, so their own code fills sTranCode.
                result.setValue(rowIndex, "sTranCode", OSDeposit.getValue(i, "code"));
                // Deposit rows are always treated as customer items, and their AIId comes from
                // cusId.
                result.setValue(rowIndex, "AIType", "cus");
                result.setValue(rowIndex, "AICode", OSDeposit.getValue(i, "AICode"));
                result.setValue(rowIndex, "AIDesc", OSDeposit.getValue(i, "AIDesc"));
                result.setValue(rowIndex, "tDate", OSDeposit.getValue(i, "tDate"));
                result.setValue(rowIndex, "cpDate", OSDeposit.getValue(i, "dDate"));
                result.setValue(rowIndex, "dDate", OSDeposit.getValue(i, "dDate"));
                result.setValue(rowIndex, "curCode", OSDeposit.getValue(i, "curCode"));
                result.setValue(rowIndex, "amt", OSDeposit.getValue(i, "amt"));
                result.setValue(rowIndex, "deposit", OSDeposit.getValue(i, "deposit"));
                result.setValue(rowIndex, "bal", OSDeposit.getValue(i, "bal"));
                result.setValue(rowIndex, "balAmt", OSDeposit.getValue(i, "balAmt"));
                result.setValue(rowIndex, "AIId", OSDeposit.getValue(i, "cusId"));
                result.setValue(rowIndex, "curId", OSDeposit.getValue(i, "curId"));
                result.setValue(rowIndex, "rate", OSDeposit.getValue(i, "rate"));
                result.setValue(rowIndex, "virDeptId", OSDeposit.getValue(i, "virDeptId"));
                // Deposits have no early-payment discount, so both discount fields are zero.
                result.setValue(rowIndex, "eDiscRate", 0);
                result.setValue(rowIndex, "eDiscAmt", 0);
            }
        }

        return result;
    }

    /**
     * Triggers on any components action performed.
     *
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // On a language change, labels are rebuilt and the deposit-used table is redrawn so its
        // captions follow the new language.
        if ("langChanged".equals(command)) {
            updateLabel();
            WebUtil.update("subFTDepoUsed");
        } else if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String tableName = eTable.getTableName();

            if ("btn_debitDetails".equals(command)) {
                SqlTable multirecdebtor = getDebtorDetails();
                String aiType = multirecdebtor.getString(rowIndex, "AIType");
                long aiId = multirecdebtor.getLong(rowIndex, "AIId");
                long recId = multirecdebtor.getLong(rowIndex, "recId");
                String aiName = multirecdebtor.getString(rowIndex, "AIName");
                long virDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");
                // Debt lines stay editable only while this record is not reconciled. The dialog
                // receives this as isDbtEditable.
                boolean isDbtEditable = !checkReconciled("recReg", getBeId(), multirecdebtor.getLong(rowIndex, "recId"));
                double diffAmt = multirecdebtor.getDouble(rowIndex, "diffAmt");

                // The dialog gets its own copy of the matching debt lines in an empty table shaped
                // like the debt table.
                SqlTable dbtTable = getDbt().genEmptyTable();
                ITableAppend dbtAppend = new TableAppendAuto(dbtTable, getDbt()) {
                    @Override
                    public boolean condition() {
                        // Picks only the debt lines of the clicked debtor row. A row matches when
                        // its AIId, AIType and virDeptId all match, so the same debtor under two
                        // virtual departments gets separate dialogs.
                        return (MultiRecBean.this.getDbt().getLong(incRow, "AIId") == aiId && MultiRecBean.this.getDbt().getString(incRow, "AIType").equals(aiType) && MultiRecBean.this.getDbt().getLong(incRow, "virDeptId") == virDeptId);
                    }
                };
                dbtAppend.action();

                CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editDbt.faces", "dbtTable");
                dialog.addParam("beId", getBeId());
                dialog.addParam("AIType", aiType);
                dialog.addParam("AIId", aiId);
                dialog.addParam("AIName", aiName);
                dialog.addParam("virDeptId", virDeptId);
                dialog.addParam("recId", recId);
                dialog.addParam("rowIndex", rowIndex);
                dialog.addParam("tDate", getMainData().getValue(1, "tDate"));
                dialog.addParam("source", "recReg");
                dialog.addParam("isDbtEditable", isDbtEditable);
                dialog.addParam("imBal", diffAmt);

                // The settlement method description is looked up only when the header has one.
                // With slmId 0 an empty description is sent. If the lookup finds nothing, no
                // description is sent at all.
                long defaultSlmId = getMainData().getLong(1, "slmId");
                dialog.addParam("slmId", defaultSlmId);
                if (defaultSlmId != 0) {
                    SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", defaultSlmId);
                    if (slmInfo != null && slmInfo.size() > 0) {
                        dialog.addParam("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    }
                } else {
                    dialog.addParam("slmDesc", "");
                }
                dialog.addParam("enableVirDept", ConvertLib.toBoolean(getVariable("enableVirDept")));

                // The header's analysis codes, from 1 to numAICode, are passed so the dialog can
                // default new debt lines.
                for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
                    dialog.addParam("AI" + i, getMainData().getLong(1, "AI" + i));
                }

                dialog.addParam("data", MacJSONUtil.objectToJson(dbtTable));

                WebUtil.showDialog(dialog);

            } else if ("FooterKeySpaceEvent".equals(command) && tableName.equals("multirecdebtor")) {

                String columnName = eTable.getCellColumnName();
                SqlTable multirecdebtor = getDebtorDetails();

                // The footer space key swaps the debit and credit amounts, but only when the
                // cursor is in drAmt or crAmt.
                if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
                    double tempAmt = multirecdebtor.getDouble(rowIndex, "drAmt");
                    multirecdebtor.setValue(rowIndex, "drAmt", multirecdebtor.getDouble(rowIndex, "crAmt"));
                    multirecdebtor.setValue(rowIndex, "crAmt", tempAmt);

                    // c_d flips between its signs each time the debit and credit amounts are
                    // swapped. For example, 1 with drAmt 100 and crAmt 0 becomes -1 with drAmt 0
                    // and crAmt 100. updateDbt then re-derives the debt lines from the swapped
                    // row.
                    multirecdebtor.setValue(rowIndex, "c_d", multirecdebtor.getInteger(rowIndex, "c_d") * -1);
                    updateDbt(rowIndex);
                    // The row is refreshed by its model row id rather than its data index, so the
                    // client redraws the row that was changed.
                    eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
                }
            }
        }
        // The deposit application helper sees every action, including the ones handled above, so
        // its state stays in step with the debtor and deposit tables.
        getDepositApplicationHelper().actionPerformed(vae);
    }


    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String id = component.getId();

        // The deposit application helper gets the first veto. Only if it accepts the value do the
        // table-specific rules below run.
        if (!getDepositApplicationHelper().validateValue(ve)) {
            return false;
        } else if ((getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(ve.getNewValue()) > 0;
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            if ("subFTInvSetDepoRec".equals(tableName)) {
                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                } else if ("amt".equals(columnName)) {
                    // Deposit rows with no source transaction (sTranId 0) accept any non-negative
                    // amount. Deposit rows tied to a transaction are capped at their outstanding
                    // balance.
                    if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0)) {
                                // Earlier messages are cleared so only this rejection is shown.
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                            return true;
                        } else {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                            return true;
                        }
                    } else {
                        // The sign of invNetAmt decides the allowed direction of the amount. A
                        // positive invoice with bal 500 accepts 0 to 500. A negative one with bal
                        // -200 accepts -200 to 0.
                        if (subFTInvSetDepoRec.getDouble(rowIndex, "invNetAmt") >= 0) {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                        } else {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) <= 0 && ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                        }
                        return true;
                    }
                } else if ("eDiscAmt".equals(columnName)) {
                    // eDiscAmt follows the same rule against eDiscAmtAvail. With 30 available, 0
                    // to 30 is accepted. With -30 available, -30 to 0 is accepted.
                    if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {
                        if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                            return false;
                        }
                    } else {
                        if (!(ConvertLib.toDouble(ve.getNewValue()) <= 0 && ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                            return false;
                        }
                    }
                    return true;
                } else if ("domAmt".equals(columnName)) {
                    // Domestic amounts are checked against the balance only for rows that carry a
                    // transaction type. domAmt uses invRate and curDomAmt uses rate. Both fall
                    // through to the superclass check when they pass.
                    String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                    if (!StringLib.isEmpty(sTranType)) {
                        if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"), subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), ConvertLib.toDouble(ve.getNewValue()))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                            return false;
                        }
                    }
                } else if ("curDomAmt".equals(columnName)) {
                    String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                    if (!StringLib.isEmpty(sTranType)) {
                        if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"), subFTInvSetDepoRec.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                            return false;
                        }
                    }
                }
            } else if ("multirecdebtor".equals(tableName)) {
                // Returned amounts may be zero but never negative.
                if ("retAmt".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) >= 0;
                } else if ("AIId".equals(columnName)) {
                    String aiType = getDebtorDetails().getString(rowIndex, "AIType");
                    long virDeptId = getDebtorDetails().getLong(rowIndex, "virDeptId");

                    // A debtor may appear only once per AIType and virtual department. The message
                    // names the virtual department only when virtual departments are enabled for
                    // this business entity.
                    if (isAIExists(aiType, ConvertLib.toLong(ve.getNewValue()), virDeptId)) {
                        MessageUtil.clearMessage();
                        if (VirDeptUtil.enableVirDept(getBeId()))
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.sameDebtorVirDeptNotAllowed"), false, true);
                        else
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.sameDebtorNotAllowed"), false, true);
                        return false;
                    } else {
                        return true;
                    }
                } else if ("virDeptId".equals(columnName)) {
                    String aiType = getDebtorDetails().getString(rowIndex, "AIType");
                    long aiId = getDebtorDetails().getLong(rowIndex, "AIId");

                    // Changing the virtual department applies the same no-duplicate rule, keeping
                    // the row's current debtor.
                    if (isAIExists(aiType, aiId, ConvertLib.toLong(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.sameDebtorVirDeptNotAllowed"), false, true);
                        return false;
                    } else {
                        return true;
                    }
                } else if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                }
            } else if ("subFTDepoUsed".equals(tableName)) {
                if ("domDepoAmt".equals(columnName)) {
                    // Deposit amounts used are checked against the deposit balance within the
                    // entity's tolerance level. domDepoAmt uses depositRate and curDomDepoAmt uses
                    // rate.
                    if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"), subFTDepoUsed.getDouble(rowIndex, "depositRate"), ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                        return false;
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"), subFTDepoUsed.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                        return false;
                    }
                }
            }
        }

        // Anything not rejected or accepted above, including columns with no rule here, is decided
        // by the superclass.
        return super.validateValue(ve);
    }
}
