/*
 * Drives the purchase invoice record view. On create, read and refresh it resets the void button
 * and publishes page variables: whether the record is referenced, its voucher, reverse voucher and
 * posting state. It then locks header fields on referenced records. Lookups for AI code fields and
 * for the pidepo table get extra conditions, and code and deposit amount edits are validated.
 * Editing a pidepo amount or rate keeps the row's three amounts in step, then calDepositAmt
 * rebuilds the header deposit and net amount. All methods share the entity's main data, always
 * read at row 1, and its pidepo and apt tables; SqlTable rows here are 1-based.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

public class PurchaseInvoiceListener extends MacModuleRecordViewListener {

    /**
     * Builds a new record's view: void button state first, then viewStatus through initErpModule,
     * then the page variables from prepareData.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        resetVoidButtonStatus();
        initErpModule();
        prepareData(action);
    }

    /**
     * Reruns the create-time setup only when the action carries a true status parameter; it
     * defaults to false, so without it the earlier variables and readonly states stay as they
     * were.
     */
    @Override
    public void afterRead(ModuleAction action) {
        final boolean status = ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, false));
        if (status) {
            resetVoidButtonStatus();
            initErpModule();
            prepareData(action);
        }
    }

    /**
     * Unlike create and read, a refresh skips initErpModule, so viewStatus keeps whatever value it
     * was last given.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        resetVoidButtonStatus();
        prepareData(action);
    }

    /**
     * Computes the referenced flag and voucher id once and publishes them, with the posting
     * details, as controller variables for the page.
     */
    private void prepareData(ModuleAction action) {

        final boolean isReferenced = isRecordReferenced();
        final long voucherId = getVoucher();

        setVariable("isReferenced", isReferenced);
        // a record settled by a payment keeps its vendor, currency, rate and date, as an AP transaction does
        WebUtil.setReadonly(isReferenced, getMTName() + "_venId", getMTName() + "_curId", getMTName() + "_rate", getMTName() + "_tDate");
        setVariable("reverseId", getReverseVoucher());
        setVariable("voucherId", voucherId);
        setVariable("isPosting", FinanceUtil.checkPostingModule(getBeId(), getModule()));
        // headerId is the id of the header row, row 1 of the main data.
        setVariable("headerId",getMainData().getLong(1,"id"));

        // Stays 0 unless the posting module is enabled, in which case it takes the voucher rule id
        // found below.
        long accdfId = 0;
        // The batch number field is shown only when batch numbers and the "pi" accounting module
        // are both enabled for the business entity; the existence check skips layouts whose main
        // table has no batchNo column.
        if (getMainData().isFieldExist("batchNo")) {
            WebUtil.setRendered(FinanceUtil.isEnabledBatchNo(getBeId()) && FinanceUtil.checkAccountingModule(getBeId(), "pi"), getMTName() + "_batchNo");
            WebUtil.update(getMTName() + "_batchNo");
        }
        if (FinanceUtil.checkPostingModule(getBeId(), getModule())) {
            // Matches the posting row of this record id, module and business entity, and limit 1
            // keeps a single row.
            final String code = "sTranId = " + getMainData().getLong(1, "id") + " and a.ce01Module = '" + getModule() + "'" + " and beId = " + getBeId() + " limit 1";
            SqlTable resultPost = ErpQueryUtil.searchDataByCond("maint", code);
            String postingStatus = "";
            Date postingcreateDate = DateLib.getEmptyTime();
            long postingcreateUid = 0;
            long voucherRuleId = 0;
            // An unsaved record (id 0) keeps the defaults of empty status, empty time, user 0 and
            // rule 0, even when the search returns rows.
            if (resultPost != null && resultPost.size() > 0 && getMainData().getLong(1, "id") != 0L) {
                postingStatus = resultPost.getString(1, "postStatus");
                postingcreateDate = (Date) resultPost.getObject(1, "postDate");
                postingcreateUid = resultPost.getLong(1, "postUid");
                voucherRuleId = resultPost.getLong(1, "accdfId");
            }
            setVariable("voucherRuleId", voucherRuleId);
            setVariable("postingStatus", postingStatus);
            setVariable("postingcreateDate", postingcreateDate);
            setVariable("postingcreateUid", postingcreateUid);
            accdfId = voucherRuleId;
        }
        // hasT is true only for a positive voucher id; tId carries the same id.
        setVariable("hasT", voucherId > 0);
        setVariable("tId", voucherId);
        setVariable("accdfId", accdfId);
    }


    /**
     * Runs the inherited save logic before clearing the expired flag on row 1.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // a save as is a new record, not voided as its source may be (as an AP transaction's save as)
        if ("saveAs".equals(action.getActionType().name())) {
            getMainData().setValue(1, "expired", 0);
        }
    }


    /**
     * Lets every action proceed; no action is vetoed here.
     */
    @Override
    public boolean beforeAction(ModuleAction action) {
        return true;
    }


    /**
     * Adds search conditions to a lookup in two independent parts: AI code dependencies, then
     * pidepo source filters.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        String lookupType = event.getLookupAction().getLookupType();
        if (AiCodeSettingUtil.isAiCodeName(lookupType, "aiCode")) {
            SqlTable table = getAiCodeTable(compId);
            // Header AI fields always use row 1 of the main data, and table fields use the
            // lookup's row. For a component with no mapped table, rowIndex stays 0 and no
            // condition is added.
            int rowIndex = 0;
            if (AiCodeSettingUtil.isAiCodeName(compId, getMTName() + "_AI")) {
                rowIndex = 1;
            } else if (table != null) rowIndex = event.getLookupAction().getRowIndex();
            if (table != null && rowIndex > 0) {
                final String cond = AiCodeSettingUtil.getAiCodeDependCond(table, rowIndex, event.getLookupAction().getLookupType());
                // Only a non-empty dependency condition is appended, so an AI code with no parent
                // value leaves the lookup unfiltered.
                if (!StringLib.isEmptyStr(cond)) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond(cond));
                }
            }
        }

        // For the pidepo source columns, a chosen virtual department (0 means none) limits sources
        // to that department when the deposit feature is on. sTranType is always limited to the
        // list BsFlowAccUtil gives for this module.
        if (event.getComponentId().equals("pidepo")) {
            String columnName = event.getLookupAction().getFrom();
            if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (FinanceUtil.useVirDeptDepo(getBeId()) && virDeptId != 0L) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
                }
                appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in",
                        BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), getModule())));
            }
        }
    }

    /**
     * Picks the lookup for a pidepo cell from its row. sTranId follows the row's sTranType, and
     * sorId uses the row's refType, or "multipo" when refType is empty. Any other table or column
     * falls back to the parent class.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("pidepo")) {
            SqlTable pidepo = getEntity().getData("pidepo");
            if ("sTranId".equals(columnName)) {
                String sourceType = pidepo.getString(rowIndex, "sTranType");
                return BsFlowAccUtil.getDepUtilisedLookupType(getModule(), sourceType);
            } else if ("sorId".equals(columnName)) {
                String refType = pidepo.getString(rowIndex, "refType");
                return "".equals(refType) ? "multipo" : refType;
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    /**
     * Returning false rejects the new value. Only the header code field and pidepo cells are
     * checked, and every other component passes.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {

        final UIComponent component = ve.getComponent();
        final Object value = ve.getNewValue();
        final String id = component.getId();

        if ((getMTName() + "_code").equals(id)) {
            // A non-null message means the code is a duplicate. It is shown as a closable message
            // that closes by itself after 1000 * 10 ms, that is 10 seconds.
            final com.zaldator.core.share.message.CheckMsg warnMess = checkAccountDuplicateCodeMsg(value.toString());
            if (warnMess != null) {
                ActionMessage message = MessageUtil.createMessage(warnMess);
                message.setAutoClose(true);
                message.setClosable(true);
                message.setDelayClose(1000 * 10);
                MessageUtil.postMessage(message);
                return false;
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if ("pidepo".equals(tableName)) {
                SqlTable pidepo = getEntity().getData("pidepo");
                // Amount columns are checked against the deposit balance, while the two source
                // columns are checked through their lookup result.
                if (!"sTranId".equals(columnName) && !"sorId".equals(columnName)) {
                    if ("domDepoAmt".equals(columnName)) {
                        // Passes the row's depoBal, its current depoAmt, the rate that goes with
                        // the edited column (depositRate here, rate below) and the new value to
                        // the tolerance check. clearMessage first leaves this error as the only
                        // one shown.
                        if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), pidepo.getDouble(rowIndex, "depoBal"), pidepo.getDouble(rowIndex, "depoAmt"),
                                pidepo.getDouble(rowIndex, "depositRate"), ConvertLib.toDouble(ve.getNewValue()))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                            return false;
                        }
                    } else if ("curDomDepoAmt".equals(columnName)) {
                        if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), pidepo.getDouble(rowIndex, "depoBal"), pidepo.getDouble(rowIndex, "depoAmt"),
                                pidepo.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                            return false;
                        }
                    }
                } else {
                    SqlTable resultSet = eTable.getLookupResult();
                    if (resultSet != null && resultSet.size() > 0) {
                        // Counts the distinct virtual departments across the picked lookup rows.
                        // With the department deposit feature on, a null result or more than one
                        // department rejects the pick, so all sources on the row share one
                        // department; an empty lookup result skips the check.
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
                        if (FinanceUtil.useVirDeptDepo(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reacts to edits. The header virtual department may prompt, a change of the header
     * transaction date is ignored, and AI code fields and pidepo cells update the values that
     * depend on them.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {

        UIComponent component = vce.getComponent();
        final String id = component.getId();

        if ((getMTName() + "_virDeptId").equals(id)) {
            // The previous department is kept as the variable oldVirDeptId before the prompt is
            // raised. The prompt itself appears only when showVirDeptDialog finds filled rows.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            if (showVirDeptDialog()) {
                WebUtil.askif("changeVirDept", null,
                        CawGlobal.getMess("ce01_core.clearTableData") + " " +
                                CawGlobal.getMess("ce01_core.wannerContinue"), "");
            }
        } else if (!(getMTName() + "_tDate").equals(component.getId())) {

            if (AiCodeSettingUtil.isAiCodeName(component.getId(), getMTName() + "_AI")) {

                // The header field name is the component id without its MTName prefix, so "X_AI3"
                // gives "AI3". Each returned index i then refreshes the component MTName + "_AI" +
                // i.
                List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(getMainData(), 1, component.getId().replace(getMTName() + "_", ""));
                if (updateAiCodes != null && updateAiCodes.size() > 0) {
                    for (int i : updateAiCodes) {
                        WebUtil.update(getMTName() + "_AI" + i);
                    }
                }

            } else if (component instanceof EditTable) {
                EditTable eTable = (EditTable) vce.getComponent();
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                EditTableModel tableModel = getTableModel(tableName);
                // The cell's row id is turned into a row position through the table model before
                // any row data is read.
                int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

                // Clearing dependent AI codes in a table reloads the whole edit table, but only
                // when some column was actually cleared.
                if (AiCodeSettingUtil.isAiCodeName(columnName)) {
                    SqlTable table = getAiCodeTable(component.getId());
                    if (table != null) {
                        List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(table, rowIndex, columnName);
                        if (updateAiCodes != null && updateAiCodes.size() > 0) {
                            MacWebUtil.reloadEditTable(component.getId());
                        }
                    }
                }

                if ("pidepo".equals(id)) {
                    SqlTable pidepo = getEntity().getData("pidepo");
                    // When depoAmt changes, domDepoAmt = depoAmt × depositRate and curDomDepoAmt =
                    // depoAmt × rate. Each is recomputed when the allow-edit setting is off, or
                    // when it is on but the row is beyond tolerance. Example with 2 decimals:
                    // depoAmt 100, depositRate 7.8, rate 7.75 gives 780.00 and 775.00.
                    if ("depoAmt".equals(columnName)) {
                        if (!MacUtil.isAllowEditDomAmt(getBeId()) || (MacUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
                            pidepo.setValue(rowIndex, "domDepoAmt", MathLib.round(pidepo.getDouble(rowIndex, "depoAmt") * pidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                        }
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                            pidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(pidepo.getDouble(rowIndex, "depoAmt") * pidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    } else if ("domDepoAmt".equals(columnName)) {
                        if (!MacUtil.isAllowEditDomAmt(getBeId()) || (MacUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
                            // The foreign amount is derived back from the edited domestic one,
                            // e.g. 780 / 7.8 = 100.00. The next step then uses that new depoAmt,
                            // 100 × 7.75 = 775.00, so the order of the two steps matters.
                            pidepo.setValue(rowIndex, "depoAmt", MathLib.round(pidepo.getDouble(rowIndex, "domDepoAmt") / pidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                        }
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                            pidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(pidepo.getDouble(rowIndex, "depoAmt") * pidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    } else if ("curDomDepoAmt".equals(columnName)) {
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                            // Mirrors the branch above: depoAmt = curDomDepoAmt / rate first, then
                            // domDepoAmt = depoAmt × depositRate from the value just written.
                            pidepo.setValue(rowIndex, "depoAmt", MathLib.round(pidepo.getDouble(rowIndex, "curDomDepoAmt") / pidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
                            pidepo.setValue(rowIndex, "domDepoAmt", MathLib.round(pidepo.getDouble(rowIndex, "depoAmt") * pidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                        }
                    } else if ("rate".equals(columnName)) {
                        // A rate change touches only curDomDepoAmt; depoAmt and domDepoAmt keep
                        // their values.
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), pidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                            pidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(pidepo.getDouble(rowIndex, "depoAmt") * pidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }
                    // Runs after any pidepo change, including columns not handled above, so the
                    // header deposit and amount always reflect the table.
                    calDepositAmt();
                }
            }
        }

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

        final String command = vae.getActionCommand();

        // Only the "void" command is handled; any other command does nothing here.
        if ("void".equals(command)) {
            FinanceWebUtil.voidButtonBehavior(getBeId(), getMenuCode(), getModule(), getEntity());
        }
    }

    /**
     * Applies the generic void rules using the view data held in a controller variable, then the
     * finance rules. For an inventory module voidStatusVisible is finally forced to false,
     * whatever the earlier steps set.
     */
    public void resetVoidButtonStatus() {
        MacWebUtil.resetVoidButtonStatus((ModuleData) controller.getVariable("com.zaldator.web.viewData"), getMainData());
        FinanceWebUtil.financeVoidButtonStatus(getMainData(), getModule());
        if (TradeUtil.checkInventoryModule(getBeId(), getModule()))
            getController().setVariable("voidStatusVisible", false);
    }

    /**
     * Sets viewStatus only when a controller exists, the module is known and uses a business
     * entity, and posting is enabled. Because isViewStatus returns true, viewStatus is then false.
     */
    private void initErpModule() {
        if (getController() != null) {
            String moduleName = getModule();
            if (!StringLib.isEmpty(moduleName)) {
                Module module = CawGlobal.getModule(moduleName);
                if (module != null && module.isUseBe()) {
                    Long beId = getBeId();
                    if (FinanceUtil.checkPostingModule(beId, moduleName)) {
                        setVariable("viewStatus", !isViewStatus(beId, moduleName));
                    }
                }
            }
        }
    }

    /**
     * Returns true for every business entity and module.
     */
    public boolean isViewStatus(Long beId, String moduleName) {
        return true;
    }

    /**
     * Asks FinanceBeanUtil whether this record id, in this module and business entity, is
     * referenced; prepareData uses the answer to lock header fields.
     */
    public boolean isRecordReferenced() {
        SqlTable mainData = getEntity().getMainData();
        final String module = getModule();
        final long beId = getBeId();
        final long sTranId = mainData.getLong(1, "id");
        return FinanceBeanUtil.checkReferenced(module, sTranId, beId);
    }

    /**
     * Returns the id of the first posting row flagged reverse = 1 for this record, module and
     * business entity. It returns 0 when there is no main data or no such row.
     */
    public long getReverseVoucher() {
        long reverseId = 0;
        final SqlTable mainData = getMainData();
        if (mainData != null && mainData.size() > 0) {
            final long sTranId = mainData.getLong(1, "id");
            final long beId = getBeId();
            final String ce01Module = getModule();
            final SqlTable result = ErpQueryUtil.searchDataByCond("maint", "sTranId = " + sTranId + " and beId = " + beId + " and " +
                    "ce01Module = '" + ce01Module + "' and reverse = 1 "
            );
            if (result != null && result.size() > 0) {
                reverseId = result.getLong(1, "id");
            }
        }
        return reverseId;
    }

    public long getVoucher() {
        return FinanceWebUtil.getVoucher(getBeId(), getModule(), getMainData());
    }

    /**
     * Builds the duplicate-code text from the first table of the query result, with %moduleName%
     * replaced by the localized name of the module that holds the duplicate. It returns an empty
     * string when there is no duplicate.
     */
    @Deprecated
    public String checkAccountDuplicateCode(String code) {

        final long beId = getBeId();
        final long uId = 0;
        final long sTranId = getMainData().getLong(1, "id");
        final String module = getModule();
        final List<SqlTable> myTables = ArQueryUtil.getDuplicateCode(beId, uId, sTranId, module, code);

        if (myTables != null) {
            SqlTable duplicateCode = myTables.get(0);
            if (duplicateCode != null && duplicateCode.size() > 0) {
                String retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
                String duplicateModule = duplicateCode.getString(1, "moduleMess");
                retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(duplicateModule));
                return retMessage;
            }
        }
        return "";
    }

    /**
     * validateValue treats a non-null result as a duplicate. Unlike the older method, the module
     * here comes from the controller.
     */
    public com.zaldator.core.share.message.CheckMsg checkAccountDuplicateCodeMsg(String code) {
        final long beId = getBeId();
        final long uId = 0;
        final long sTranId = getMainData().getLong(1, "id");
        final String module = getController().getModule();
        return FinanceUtil.checkAccountDuplicateCode(beId, uId, sTranId, module, code);
    }

    /**
     * The apt check comes first: with source-id departments on, any apt row with a product returns
     * false at once. Otherwise, with department deposits on, the first pidepo row that has a
     * source type or source id returns true. In all other cases it returns false.
     */
    public boolean showVirDeptDialog() {
        if (TradeUtil.useVirDeptSourceId(getBeId())) {
            SqlTable apt = getEntity().getData("apt");
            for (int i = 1; i <= apt.size(); i++) {
                if (apt.getLong(i, "proId") != 0L) return false;
            }
        }
        if (FinanceUtil.useVirDeptDepo(getBeId())) {
            SqlTable pidepo = getEntity().getData("pidepo");
            for (int i = 1; i <= pidepo.size(); i++) {
                if (!pidepo.getString(i, "sTranType").isEmpty() || pidepo.getLong(i, "sTranId") != 0L) return true;

            }
        }
        return false;
    }

    /**
     * Sums the deposits applied in the header currency and writes the header depoAmt and net
     * amount.
     */
    public void calDepositAmt() {
        SqlTable pidepo = getEntity().getData("pidepo");
        double rate = getMainData().getDouble(1, "rate");
        long curId = getMainData().getLong(1, "curId");
        double ttlDepoAppliedAmt = 0;

        if (pidepo != null && pidepo.size() > 0 && rate != 0) {
            for (int i = 1; i <= pidepo.size(); i++) {
                // Rows without a source id or currency are skipped. A row in the header currency
                // adds its depoAmt, and any other row adds domDepoAmt / header rate. Example:
                // header rate 7.8, row A in the header currency with 50, row B with domDepoAmt 390
                // gives 50 + 50 = 100. An empty table or a zero header rate gives 0.
                if (pidepo.getLong(i, "sTranId") != 0L && pidepo.getLong(i, "curId") != 0) {
                    if (pidepo.getLong(i, "curId") == curId) {
                        ttlDepoAppliedAmt = ttlDepoAppliedAmt + pidepo.getDouble(i, "depoAmt");
                    } else {
                        ttlDepoAppliedAmt = ttlDepoAppliedAmt + MathLib.round(pidepo.getDouble(i, "domDepoAmt") / rate, getAmtDecimal());
                    }
                }
            }
        }

        getMainData().setValue(1, "depoAmt", ttlDepoAppliedAmt);
        // amt = ttlAmt + ttlCharge − ttlDisc − depoAmt, rounded; depoAmt is read back after being
        // set, so the new total is used. Example: 1000 + 20 − 30 − 100 = 890.
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1, "ttlAmt") +
                getMainData().getDouble(1, "ttlCharge") -
                getMainData().getDouble(1, "ttlDisc") -
                getMainData().getDouble(1, "depoAmt"), getAmtDecimal()));
        // Refreshes the two header fields on the page so the new totals appear.
        WebUtil.update("maintap_amt", "maintap_depoAmt");
    }

    /**
     * Maps a component to its data: header AI fields to the main data, mainFooter to the main
     * footer, pidepo to pidepo and discFooter to pidisc. Any other component gets null, which
     * lookupParameter and valueChange take as nothing to filter or clear.
     */
    public SqlTable getAiCodeTable(String compId) {
        if (AiCodeSettingUtil.isAiCodeName(compId, getMTName() + "_AI")) {
            return getMainData();
        } else if (compId.equals("mainFooter")) {
            return getMainFooter();
        } else if (compId.equals("pidepo")) {
            return getEntity().getData("pidepo");
        } else if (compId.equals("discFooter")) {
            return getEntity().getData("pidisc");
        }
        return null;
    }

}
