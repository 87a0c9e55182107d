package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.util.MessageUtil;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

    // #region variables
    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode; // (opt)
    private String eStaffCode; // (opt)
    private String sTranType = ""; // (opt)

    private SqlTable load_outstandingInvoice() {
        return load_outstandingInvoice(""); // default is no order, as not yet
        // allocate
    }

    private SqlTable load_outstandingInvoice(String invList) {
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        final long beId = this.getBeId();
        final long payRegId = this.getMainData().getLong(1, "id");
        // Payment registers have no multi-payment, so 0 is always passed as its id.
        final long multiPayId = 0; // as payReg, no multiPay
        final String AIType = this.getMainData().getString(1, "AIType");
        final long AIId = this.getMainData().getLong(1, "AIId");
        final String sDate = DateLib.dateToString(startDate);
        final String eDate = DateLib.dateToString(endDate);
        final String sDDate = DateLib.dateToString(sDueDate);
        final String eDDate = DateLib.dateToString(eDueDate);
        final String sStaff = sStaffCode;
        final String eStaff = eStaffCode;
        final String sTranTypeXML = this.getModulesTranTypeXMLString(sTranType);
        final int loadDbNote = ConvertLib
                .toBoolean(this.getVariable("loadDbNote")) ? 1 : 0;
        boolean loadGpCo = ConvertLib
                .toBoolean(controller.getVariable("loadGpCoData"));
        // A non-empty invoice list forces group-company loading, whatever the loadGpCoData setting
        // is.
        if (!invList.equals("")) {
            loadGpCo = true;
        }
        String AITypeStr = AIType;
        // if not specify creditor, it will show all outstanding invoice of all
        // creditor.
        if (AIId == 0l && FinanceUtil.isEnabledOtherARAP(this.getBeId())) {
            AITypeStr = "all";
        }
        final List<SqlTable> myTables = ApQueryUtil.getOsInvoice(beId, uId,
                AITypeUtil.getAITypeXMLString(AITypeStr), AIId, payRegId,
                multiPayId, sDate, eDate, sDDate, eDDate, sStaff, eStaff,
                loadDbNote, invList, "", sTranTypeXML, this.getModule(),
                loadGpCo);
        // Only the first returned table is used; a null list gives null, and callers must handle
        // that.
        if (myTables != null) {
            final SqlTable myResult = myTables.get(0);
            // Rows are 1-based; each row gets its transaction type message before the default sort
            // is applied.
            for (int i = 1; i <= myResult.size(); i++) {
                myResult.setString(i, "sTranTypeMess",
                        this.getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            FinanceUtil.defSortOutInvoDepo(this.getBeId(), myResult);
            return myResult;
        }
        return null;
    }

    private SqlTable load_depositBalance() {
        return load_depositBalance(""); // default is no order, as not yet
        // allocate
    }

    private SqlTable load_depositBalance(String orderList) {
        return load_depositBalance(orderList, false);
    }

    /**
     * loadAll is passed on unchanged to the query; the one- and no-argument overloads always pass
     * false.
     */
    private SqlTable load_depositBalance(String orderList, boolean loadAll) {
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        final long beId = this.getBeId();
        final long payRegId = this.getMainData().getLong(1, "id");
        final Long AIId = this.getMainData().getLong(1, "AIId");
        final String AIType = this.getMainData().getString(1, "AIType");
        final String tDate = DateLib
                .dateToString((Date) this.getMainData().getObject(1, "tDate"));
        boolean loadGpCo = ConvertLib
                .toBoolean(controller.getVariable("loadGpCoData"));
        // Deposit balances load only for the "ven" creditor type; for any other type the method
        // returns null, before orderList is read.
        if (!"ven".equals(AIType)) {
            return null;
        }
        if (!orderList.equals("")) {
            loadGpCo = true;
        }
        final List<SqlTable> myTables = ApQueryUtil.getDepositBalance(beId, uId,
                AIId, this.getModule(), payRegId, tDate, orderList, loadGpCo,
                loadAll);
        if (myTables != null) {
            final SqlTable myResult = myTables.get(0);
            for (int i = 1; i <= myResult.size(); i++) {
                myResult.setString(i, "sTranTypeMess",
                        this.getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            MacBeanUtil.defSortUnusedDepo(this.getBeId(), myResult);
            return myResult;
        }
        return null;
    }

    private SqlTable load_depositReceipt() {
        return load_depositReceipt(""); // default is no order, as not yet
        // allocate
    }

    private SqlTable load_depositReceipt(String orderList) {
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        final long beId = this.getBeId();
        final long payRegId = this.getMainData().getLong(1, "id");
        final long AIId = this.getMainData().getLong(1, "AIId");
        String AIType = this.getMainData().getString(1, "AIType");
        String tDate = DateLib
                .dateToString((Date) this.getMainData().getObject(1, "tDate"));
        boolean loadGpCo = ConvertLib
                .toBoolean(this.controller.getVariable("loadGpCoData"));
        if (!orderList.equals("")) {
            loadGpCo = true;
        }
        // As with invoices, a missing creditor with other AR/AP enabled widens the deposit receipt
        // lookup to all creditor types.
        if (AIId == 0l && FinanceUtil.isEnabledOtherARAP(this.getBeId())) {
            AIType = "all";
        }
        final List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId,
                AITypeUtil.getAITypeXMLString(AIType), AIId, payRegId, tDate,
                orderList, "payReg", loadGpCo);
        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            // The AICode and AIDesc columns are added only when there are rows; an empty result is
            // returned without them.
            if (myResult != null && myResult.size() > 0) {
                myResult.addField(new SqlTableField("AICode", String.class));
                myResult.addField(new SqlTableField("AIDesc", String.class));
                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess",
                            this.getSTranTypeMess(myResult.getString(i, "sTranType")));

                    String curAIType = myResult.getString(i, "AIType");
                    long curAiId = myResult.getLong(i, "AIId");

                    // update AICode, as obtain id only and it used for lookup
                    if (!StringLib.isEmpty(curAIType)) {
                        AIType aitype = AITypeUtil.getAIType(curAIType);
                        StLookupDto dto = this.getLookupDto(aitype.getFooterLookupType(),
                                curAiId);
                        myResult.setString(i, "AICode", dto.getCode());
                        myResult.setString(i, "AIDesc",
                                this.getCreditorName(curAIType, curAiId));
                    }
                }
            }
            return myResult;
        }
        return null;
    }

    // #endregion

    // #region Action event - Override

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // The parent class handles the event first, so any state it changes is already set when
        // the branches below run.
        super.actionPerformed(vae);
        final String command = vae.getActionCommand();

        // Commands shaped "add_<x>_<y>" pass the second part to addRemark as the first argument
        // and the third part as the fourth; a command with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1],
                    this.getEntity().getData("rempayreg"), "rempayreg", splits[2],
                    this.getBeId());

        } else if ("langChanged".equals(command)) {
            this.updateLabel();
            WebUtil.update(new String[] { "payregdbt", "payregdepo" });
        }

        else if (vae.getActionCommand().equals("FooterKeySpaceEvent")
                && vae.getComponent().getId().equals("payregdbt")) {
            EditTable eTable = (EditTable) vae.getComponent();
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            final String columnName = eTable.getCellColumnName();

            SqlTable payregdbt = this.getDbt();
            // Swapping sides moves the amount between drAmt and crAmt and negates c_d, so a row
            // with drAmt 100, crAmt 0 and c_d 1 becomes drAmt 0, crAmt 100 and c_d -1; the credit
            // and suspense totals are then recalculated from the changed row.
            if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
                double tempAmt = payregdbt.getDouble(rowIndex, "drAmt");
                payregdbt.setValue(rowIndex, "drAmt",
                        payregdbt.getDouble(rowIndex, "crAmt"));
                payregdbt.setValue(rowIndex, "crAmt", tempAmt);
                payregdbt.setValue(rowIndex, "c_d",
                        payregdbt.getInteger(rowIndex, "c_d") * -1);

                // The row is redrawn by its model row id, not by rowIndex, so the grid shows the
                // swapped values.
                eTable.fireTableRowUpdate(
                        ((EditTableModel) eTable.getModel()).getRowId(rowIndex));

                this.calCreditAmt();
                this.calSuspenseAmt();
            }
        }

        // The deposit application helper sees every command after this bean's own handling,
        // including the ones handled above.
        this.getDepositApplicationHelper().actionPerformed(vae);
    }
    // #endregion

    // #region Validate event

    @Override
    public boolean validateValue(ValidateEvent ve) {
        final UIComponent component = ve.getComponent();
        final String id = component.getId();

        // The deposit application helper validates first; if it rejects, this bean's checks and
        // the parent's are skipped.
        if (!this.getDepositApplicationHelper().validateValue(ve)) {
            return false;
        }

        // The header rate field is named after the main table, e.g. "<mtName>_rate", and must be
        // strictly positive; a zero rate is rejected.
        if ((this.getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(ve.getNewValue()) > 0;
        }

        else if (component instanceof EditTable) {
            final EditTable eTable = (EditTable) component;
            final String tableName = eTable.getTableName();
            final String columnName = eTable.getCellColumnName();
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            if ("payregt".equals(tableName)) {
                final SqlTable payregt = this.getMainFooter();

                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                }

                else if ("amt".equals(columnName)) {
                    // Deposit rows skip the balance check and only need a non-negative amount.
                    if ("deposit"
                            .equals(payregt.getString(rowIndex, "settleType"))) {
                        // Written as a negated >= so that a NaN result from the conversion is also
                        // rejected.
                        if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }
                        return true;
                    }
                    // The sign of invNetAmt fixes the allowed range: with invNetAmt 0 or more, amt
                    // must lie in [0, bal], e.g. bal 500 allows 0 to 500; with a negative
                    // invNetAmt it must lie in [bal, 0], e.g. bal -500 allows -500 to 0.
                    if (payregt.getDouble(rowIndex, "invNetAmt") >= 0) {
                        if (!((ConvertLib.toDouble(ve.getNewValue()) >= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) <= payregt.getDouble(
                                        rowIndex, "bal")))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }
                    } else {
                        if (!((ConvertLib.toDouble(ve.getNewValue()) <= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) >= payregt.getDouble(
                                        rowIndex, "bal")))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }
                    }
                    return true;
                }

                else if ("eDiscAmt".equals(columnName)) {
                    // The eDiscAmt range follows the sign of eDiscAmtAvail: avail 30 allows 0 to
                    // 30, avail -30 allows -30 to 0; anything else falls through to the error
                    // below.
                    if (payregt.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {
                        if ((ConvertLib.toDouble(ve.getNewValue()) >= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) <= payregt.getDouble(
                                        rowIndex, "eDiscAmtAvail"))) {
                            return true;
                        }
                    } else {
                        if ((ConvertLib.toDouble(ve.getNewValue()) <= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) >= payregt.getDouble(
                                        rowIndex, "eDiscAmtAvail"))) {
                            return true;
                        }
                    }
                    MessageUtil.clearMessage();
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                            CawGlobal.getMess("ce01_core.invalid_input"), false,
                            true);
                    return false;
                }

                else if ("sTranId".equals(columnName)) {
                    SqlTable resultSet = eTable.getLookupResult();

                    // Validate the Source documents belong to one supliier
                    if (resultSet != null && resultSet.size() > 0) {
                        SqlTable aiTypeDistinctTable = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIId");

                        // No addr selected, all source trans must belong to one
                        // supplier
                        if (this.getMainData().getLong(1, "AIId") == 0l
                                && (aiTypeDistinctTable == null
                                        || aiTypeDistinctTable.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorCodeWarning" });
                            return false;
                        }

                        SqlTable curList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIType");

                        // all source trans must share one creditor type
                        if (curList == null || curList.size() > 1) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorTypeWarning" });
                            return false;
                        }
                        SqlTable virDeptList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "virDeptId");
                        // The virtual department check applies only when the business entity
                        // enables virDept source ids; otherwise mixed departments are accepted.
                        if (FinanceUtil.useVirDeptSourceId(this.getBeId())
                                && (virDeptList == null
                                        || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_core.differentVirDept" });
                            return false;
                        }
                    }
                }

                else if ("settle".equals(columnName)) {
                    // Ticking settle on an invoice row with no source transaction (sTranId 0) is
                    // rejected without a message; unticking is always allowed here.
                    if (ConvertLib.toBoolean(ve.getNewValue())
                            && "invoice"
                                    .equals(payregt.getString(rowIndex, "settleType"))
                            && payregt.getLong(rowIndex, "sTranId") == 0) {
                        return false;
                    }
                }

                else if ("domAmt".equals(columnName)) {
                    double newDomAmt = ConvertLib.toDouble(ve.getNewValue());
                    String sTranType = payregt.getString(rowIndex, "sTranType");

                    // Rows without a source transaction type skip both domestic-amount checks.
                    if (!StringLib.isEmpty(sTranType)) {
                        // The new domestic amount may not have the opposite sign of the balance; a
                        // zero on either side passes, e.g. bal 200 rejects -10 but allows 0.
                        if ((payregt.getDouble(rowIndex, "bal") > 0
                                && newDomAmt < 0)
                                || (payregt.getDouble(rowIndex, "bal") < 0
                                        && newDomAmt > 0)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }

                        // This check uses invRate, while the curDomAmt check below uses rate with
                        // otherwise the same inputs.
                        if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                                payregt.getDouble(rowIndex, "bal"),
                                payregt.getDouble(rowIndex, "amt"),
                                payregt.getDouble(rowIndex, "invRate"),
                                newDomAmt)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                    false, true);
                            return false;
                        }
                    }
                }

                else if ("curDomAmt".equals(columnName)) {
                    double newCurDomAmt = ConvertLib.toDouble(ve.getNewValue());
                    String sTranType = payregt.getString(rowIndex, "sTranType");

                    if (!StringLib.isEmpty(sTranType)) {
                        if ((payregt.getDouble(rowIndex, "bal") > 0
                                && newCurDomAmt < 0)
                                || (payregt.getDouble(rowIndex, "bal") < 0
                                        && newCurDomAmt > 0)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }

                        if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                                payregt.getDouble(rowIndex, "bal"),
                                payregt.getDouble(rowIndex, "amt"),
                                payregt.getDouble(rowIndex, "rate"),
                                newCurDomAmt)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                    false, true);
                            return false;
                        }
                    }
                }
            }

            else if ("payregdbt".equals(tableName)) {
                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                }
            }

            else if ("payregdepo".equals(tableName)) {
                SqlTable payregdepo = this.getEntity().getData("payregdepo");

                // Picking either a source transaction or a sales order id runs the same creditor,
                // type and virDept checks as the payregt lookup, but the virDept rule here is
                // enabled by useVirDeptDepo.
                if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
                    SqlTable resultSet = eTable.getLookupResult();

                    if (resultSet != null && resultSet.size() > 0) {
                        SqlTable aiDistinctTable = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIId");

                        // No addr selected, all source trans must belong to one
                        // supplier
                        if (this.getMainData().getLong(1, "AIId") == 0l
                                && (aiDistinctTable == null
                                        || aiDistinctTable.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorCodeWarning" });
                            return false;
                        }

                        SqlTable curList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIType");

                        // all source trans must share one creditor type
                        if (curList == null || curList.size() > 1) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorTypeWarning" });
                            return false;
                        }

                        SqlTable virDeptList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "virDeptId");
                        if (FinanceUtil.useVirDeptDepo(this.getBeId())
                                && (virDeptList == null
                                        || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_core.differentVirDept" });
                            return false;
                        }
                    }
                }

                else if ("domDepoAmt".equals(columnName)) {
                    // The deposit domestic amount is limited by depoBal and depoAmt at
                    // depositRate, within the entity's tolerance; curDomDepoAmt below uses rate
                    // instead.
                    if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                            payregdepo.getDouble(rowIndex, "depoBal"),
                            payregdepo.getDouble(rowIndex, "depoAmt"),
                            payregdepo.getDouble(rowIndex, "depositRate"),
                            ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                false, true);
                        return false;
                    }
                }

                else if ("curDomDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                            payregdepo.getDouble(rowIndex, "depoBal"),
                            payregdepo.getDouble(rowIndex, "depoAmt"),
                            payregdepo.getDouble(rowIndex, "rate"),
                            ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                false, true);
                        return false;
                    }
                }
            }
        }

        // Cells that pass or match no rule here fall through to the parent validation.
        return super.validateValue(ve);
    }

    // #endregion

}
