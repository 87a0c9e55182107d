/*
 * Drives a journal voucher screen made of one header record and a footer grid named extt, where
 * each line carries an account, an amount in its own currency, a rate, a debit or credit side (c_d
 * 1 for credit, -1 for debit) and the domestic debit and credit columns drAmt and crAmt. Lifecycle
 * hooks prepare display columns and lookup defaults, and grid events keep amount, rate and side
 * consistent. chkPeriod stores the posting-period ids for a date in view variables, and
 * processTDateChanged, updatePeriod and the date dialog later copy those ids into the header or
 * rows, so the check must run first. Several edits open confirmation or browse dialogs whose
 * answers are applied in dialogCallback, using row indexes stored as view variables beforehand.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered under the bean name acExtJournalVoucher and view scoped, so the cached lookup
 * objects, pending account list and period flags held in fields persist across requests on the
 * same view.
 */
@ManagedBean(name = "acExtJournalVoucher")
@ViewScoped
public class ExtJournalVoucherBean extends FinanceModuleBean {

    private static final long serialVersionUID = 4237762637028456231L;

    /**
     * Header texts for the domestic debit and credit columns, built by updateLable from the
     * localized debit or credit text plus the domestic currency symbol in brackets; for example a
     * symbol of $ gives the debit text followed by ($).
     */
    private String drAmtLabel = "";
    private String crAmtLabel = "";

    /**
     * Cached lookup display objects for staff, department and domestic currency; each getter below
     * reloads its object only when the requested id differs from the cached id.
     */
    private StLookupDto defaultStaffDto = new StLookupDto();
    private StLookupDto defaultCNDeptDto = new StLookupDto();
    private StLookupDto defaultDCurDto = new StLookupDto();

    /**
     * Whether the entity uses monthly and weekly posting periods. Both start true and prepareData
     * overwrites them from the erp_accPrdSetting cache when it holds an entry for the entity. A
     * false flag means chkPeriod does not require that period id and the matching id is not copied
     * into the header or rows.
     */
    private Boolean monthlyPeriodEnable = true;
    private Boolean weeklyPeriodEnable = true;

    /**
     * Account ids returned by MacBeanUtil.getAccountList after an account lookup; when the
     * description lookup dialog closes they are handed to MacBeanUtil.assignAccount starting at
     * the following row, and the list it returns replaces this one.
     */
    List<Long> accList = new ArrayList<Long>();

    @Override
    protected void initialized() {
        // The labels depend on getDomCurId, so they are built only after the base initialization
        // has run.
        super.initialized();
        updateLable();
    }

    @Override
    public void afterCreated(final ModuleAction action) {
        super.afterCreated(action);
        // Called before the date check so the period enable flags are loaded from the cache first,
        // since chkPeriod and processTDateChanged read them.
        prepareData(action);

        // Verify the master date
        Date lastDate = MacUtil.getAccprdLastDate(this.getMainData().getLong(1, "beId"));

        // Clamps the voucher date to the last date MacUtil.getAccprdLastDate returns for the
        // entity; for example a default date after that date is replaced by it, while an earlier
        // date or a null lastDate leaves it alone.
        if (lastDate != null && ((Date) this.getMainData().getObject(1, "tDate")).after(lastDate)) {
            this.getMainData().setValue(1, "tDate", lastDate);
        }

        // Check Posting Period
        this.chkPeriod((Date) this.getMainData().getValue(1, "tDate"));
        // Copies the period ids that chkPeriod has just stored into the header without refreshing
        // components; if chkPeriod found no valid period the stored ids are 0, so enabled period
        // fields become 0.
        this.processTDateChanged(false);
    }

    @Override
    public void afterRead(final ModuleAction action) {
        super.afterRead(action);
        // The status parameter defaults to false, so display data and the preparedBy variable are
        // prepared only when the read reports success.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            updateSign();
        }
    }

    @Override
    public void afterRefresh(final ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(final ModuleAction action) {
        // Adds the display columns accName, drAmt and crAmt to the footer table before the loop
        // below and updateAccName fill them.
        this.getMainFooter().addField(new SqlTableField("accName", String.class));
        this.getMainFooter().addField(new SqlTableField("drAmt", Double.class));
        this.getMainFooter().addField(new SqlTableField("crAmt", Double.class));

        // Lookup displays are preloaded only for ids that are set. Without an entity id, the
        // domestic currency is taken from the first entity the beId search returns, and nothing is
        // shown if that search is empty.
        if (getMainData().getLong(1, "staffId") != 0) {
            setLookupShow("staff", getDefaultStaffDto());
        }
        if (getMainData().getLong(1, "cnDeptId") != 0) {
            setLookupShow("cnDept", getDefaultCNDeptDto());
        }
        if (getMainData().getLong(1, "beId") != 0) {
            setLookupShow("dcur", getDefaultDCurDto(this.getDomCurId()));
        } else {
            SqlTable beTable = ErpQueryUtil.searchData("beId");
            if (beTable != null && beTable.size() > 0) {
                setLookupShow("dcur", getDefaultDCurDto(MacUtil.getDomCurId(beTable.getLong(1, "id"))));
            }
        }
        // A zero header rate would make later divisions by the rate meaningless, so a missing rate
        // is defaulted to 1.
        if (getMainData().getDouble(1, "rate") == 0) {
            getMainData().setValue(1, "rate", 1);
        }

        updateAccName();
        // Splits each row's stored domestic amount domAmt into one display column by side: c_d 1
        // puts it in crAmt, any other value in drAmt. For example c_d -1 with domAmt 50 sets drAmt
        // 50 and leaves crAmt as it was.
        for (int i = 1; i <= getMainFooter().size(); i++) {
            if (getMainFooter().getInteger(i, "c_d") == 1) {
                getMainFooter().setValue(i, "crAmt", getMainFooter().getDouble(i, "domAmt"));
            } else {
                getMainFooter().setValue(i, "drAmt", getMainFooter().getDouble(i, "domAmt"));
            }
        }

        // Settings are keyed by entity id; when the cache or its entry is missing, both flags keep
        // their current values.
        final Long beId = this.getEntity().getMainData().getLong(1, "beId");

        if (CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
            final SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
            this.monthlyPeriodEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
            this.weeklyPeriodEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
        }
    }

    /**
     * Fills accName and isFixedCur for every footer row with one batched query. The distinct
     * non-zero accIds are searched once with curId as an extra field, the result is indexed by id,
     * and each row looks up its accId in that index. Rows whose account is not found keep their
     * current values, and an empty footer or one with only zero accIds makes no query.
     */
    private void updateAccName() {
        List<Long> idList = new ArrayList<Long>();
        SqlTable account = MacSqlTableLib.selectDistinctTable(this.getMainFooter(), "accId");

        if (account != null && account.size() > 0) {
            for (int i = 1; i <= account.size(); i++) {
                if (account.getLong(i, "accId") != 0) {
                    idList.add(account.getLong(i, "accId"));
                }
            }
            if (idList.size() > 0) {
                List<String> extraFields = ListLib.newList();
                extraFields.add("curId");
                SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);

                // Keys the index on the id as a string, so seek must be given the string form of
                // accId as below.
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };

                accStaticIndex.action();
                int accIndex = 0;

                for (int i = 1; i <= this.getMainFooter().size(); i++) {
                    accIndex = accStaticIndex.seek(this.getMainFooter().getValueStr(i, "accId"));
                    // seek gives a positive row number into the account result on a hit; an
                    // account with a non-zero currency marks the row isFixedCur, and a zero
                    // currency leaves the flag as it was.
                    if (accIndex > 0) {
                        this.getMainFooter().setValue(i, "accName", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                        if (accList.getLong(accIndex, "curId") != 0) {
                            this.getMainFooter().setValue(i, "isFixedCur", true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        SqlTable footer = this.getEntity().getData(tableName);

        // For the extt grid, rate is editable only when the row currency differs from the domestic
        // currency. The debtor and creditor type columns are editable only when FinanceUtil allows
        // other AR/AP for the entity. All other cells follow the base rule.
        if ("extt".equals(tableName)) {
            if ("rate".equals(columnName)) {
                return !footer.getValue(rowIndex, "curId").equals(this.getDomCurId());
            } else if (MacUtil.isIn(columnName, new String[]{"debtorType", "creditorType"})) {
                return FinanceUtil.isEnabledOtherARAP(this.getBeId());
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("extt")) {
            SqlTable t = this.getMainFooter();
            // The customer and vendor columns use the lookup type of the row's debtorType or
            // creditorType when AITypeUtil knows that type, and otherwise fall back to the
            // approved customer or vendor lookup.
            if ("cusId".equals(columnName)) {
                String curAIType = t.getString(rowIndex, "debtorType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    return AITypeUtil.getAIType(curAIType).getFooterLookupType();
                } else {
                    return "approvedSalesCus";
                }
            } else if ("venId".equals(columnName)) {
                String curAIType = t.getString(rowIndex, "creditorType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    return AITypeUtil.getAIType(curAIType).getFooterLookupType();
                } else {
                    return "approvedSalesVen";
                }
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = this.getEntity().getData(tableName);

        // New extt rows inherit the header date, staff, department, periods, bank slip and slmId,
        // and default to customer and vendor partner types.
        if ("extt".equals(tableName)) {
            footer.setValue(rowIndex, "tDate", this.getMainData().getValue(1, "tDate"));
            footer.setValue(rowIndex, "staffId", this.getMainData().getValue(1, "staffId"));
            footer.setValue(rowIndex, "cnDeptId", this.getMainData().getValue(1, "cnDeptId"));
            footer.setValue(rowIndex, "virDeptId", this.getMainData().getValue(1, "virDeptId"));
            footer.setValue(rowIndex, "monthlyPeriodId", this.getMainData().getValue(1, "monthlyPeriodId"));
            footer.setValue(rowIndex, "weeklyPeriodId", this.getMainData().getValue(1, "weeklyPeriodId"));
            footer.setValue(rowIndex, "bankSlipNo", this.getMainData().getValue(1, "bankSlipNo"));
            footer.setValue(rowIndex, "slmId", this.getMainData().getValue(1, "slmId"));
            footer.setValue(rowIndex, "debtorType", "cus");
            footer.setValue(rowIndex, "creditorType", "ven");

            // Only the first row gets the domestic currency with rate 1; later rows keep an empty
            // currency so copyAbove and copyAboveNecFields can carry currency and rate down from
            // the row above.
            if (rowIndex == 1) {
                footer.setValue(rowIndex, "curId", this.getDomCurId());
                footer.setValue(rowIndex, "rate", 1);
                footer.setValue(rowIndex, "isFixedCur", false);
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        if (compId.equals("extt")) {
            int rowIndex = event.getLookupAction().getRowIndex();
            String colName = event.getLookupAction().getFrom();
            // Currency lookups are given the row date along with the dcur type, and period lookups
            // are limited to the current entity. Customer and vendor lookups add the search
            // conditions of the row's partner type handler when that type exists.
            if (colName.equals("curId")) {
                setlookupParameter(param, new String[]{"dcur", this.getMainFooter().getValueStr(rowIndex, "tDate")});
            } else if (isIn(colName, new String[]{"monthlyPeriodId", "weeklyPeriodId"})) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", this.getBeId() + ""));
            } else if ("cusId".equals(colName)) {
                String curAIType = this.getMainFooter().getString(rowIndex, "debtorType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    param.getAppendConds().addAll(tempFormatCond);
                }
            } else if ("venId".equals(colName)) {
                String curAIType = this.getMainFooter().getString(rowIndex, "creditorType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    param.getAppendConds().addAll(tempFormatCond);
                }
            }

            // Runs after the column branches above and is chosen by lookup type instead of column.
            // Account lookups opened from the account column take conditions from the row's
            // accDesc, and bjm lookups are narrowed by the row's accId.
            if (event.getLookupAction().getLookupType().equals("nGroupAcc")) {
                setlookupParameter(param, "nGroupAcc");
                if (event.getLookupAction().getFrom().equals("extt_accId")) {
                    loadAcctCondFromBjm(param, this.getMainFooter().getValueStr(rowIndex, "accDesc"), this.getCoaSetId(), this.getBeId());
                }
            } else if (event.getLookupAction().getLookupType().equals("bjm")) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, this.getMainFooter().getLong(rowIndex, "accId"));
            }
        } else if (isIn(compId, new String[]{"extmaint_monthlyPeriodId", "extmaint_weeklyPeriodId"})) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", this.getBeId() + ""));
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        if (vae.getActionCommand().equals("btn_dupTran")) {
            duplicate_transaction();
        } else if (vae.getActionCommand().equals("langChanged")) {
            this.updateLable();
            WebUtil.update(new String[]{"extt"});
        } else if (vae.getActionCommand().startsWith("add_")) {
            String[] splits = vae.getActionCommand().split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remextt"), "remextt", splits[2], this.getBeId());
        } else if ("extt".equals(vae.getComponent().getId())) {
            EditTable eTable = (EditTable) vae.getComponent();
            SqlTable extt = this.getEntity().getData("extt");
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            // Pressing Enter in an amount cell that is still zero fills the row with the balancing
            // amount through autoBalance. Leaving the credit column then moves focus to the next
            // row through client script, which is built from the grid's client id.
            if (vae.getActionCommand().equals("FooterKeyEnterEvent")) {
                String columnName = eTable.getCellColumnName();
                if (columnName.equals("amt") || columnName.equals("crAmt") || columnName.equals("drAmt")) {
                    if (this.getMainFooter().getDouble(rowIndex, columnName) == 0) {
                        autoBalance(rowIndex);
                    }
                    if (columnName.equals("crAmt")) {
                        FacesAssistant.getCurrentInstance().execute("EditTable.editNextRow.call($($.CawFaces.escapeClientId(\""
                                + WebUtil.findComponent("extt").getClientId() + ":jqGrid\"))[0],"
                                + eTable.getCellRow() + ", 2);");
                    }
                }
            } else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
                String columnName = eTable.getCellColumnName();
                if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
                    double tempAmt = extt.getDouble(rowIndex, "drAmt");
                    extt.setValue(rowIndex, "drAmt", extt.getDouble(rowIndex, "crAmt"));
                    extt.setValue(rowIndex, "crAmt", tempAmt);
                    extt.setValue(rowIndex, "c_d", extt.getInteger(rowIndex, "c_d") * -1);
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // An empty header date is rejected. A date for which chkPeriod finds no valid period is
        // rejected with an HTML message. When the check passes, chkPeriod has already stored the
        // period ids that valueChange then copies.
        if (ve.getComponent().getId().equals("extmaint_tDate")) {
            if (DateLib.isEmptyDate((Date) ve.getNewValue())) {
                return false;
            } else if (!chkPeriod((Date) ve.getNewValue())) {
                SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) ve.getNewValue());
                String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));

                Map<String, Object> params = new HashMap<>();
                params.put("beId", getBeId());
                params.put("postingModuleName", getModule());
                // Replaces the %module% placeholder with a link that opens the account period
                // setting. Double quotes in the JSON become single quotes so they do not end the
                // double-quoted onclick attribute; for example {"beId":5} becomes {'beId':5}.
                String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod',"
                        + JSONObject.toJSONString(params).replace("\"", "'")
                        + ")\">[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]</a>");
                MessageUtil.postHtmlMessage(message, false, true);
                return false;
            }
        } else if (ve.getComponent().getId().equals("extt")) {
            EditTable eTable = (EditTable) ve.getComponent();

            // A row date gets the same check as the header date; a passing check leaves the period
            // ids for that date in view variables for updatePeriod.
            if (eTable.getCellColumnName().equals("tDate")) {
                if (DateLib.isEmptyDate((Date) ve.getNewValue())) {
                    return false;
                } else if (!chkPeriod((Date) ve.getNewValue())) {
                    SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) ve.getNewValue());
                    String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));

                    Map<String, Object> params = new HashMap<>();
                    params.put("beId", getBeId());
                    params.put("postingModuleName", getModule());
                    String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod',"
                            + JSONObject.toJSONString(params).replace("\"", "'")
                            + ")\">[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]</a>");
                    MessageUtil.postHtmlMessage(message, false, true);
                    return false;
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("extt")) {
            if (columnName.equals("amt") || columnName.equals("drAmt") || columnName.equals("crAmt")) {
                SqlTable t = this.getEntity().getData("extt");
                // Negative amount, debit or credit values get a separate style class; zero and
                // positive values use the base style.
                if (t.getDouble(rowIndex, columnName) < 0) {
                    return "negativeAmtColor";
                }
            }
        }
        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String compId = vce.getComponent().getId();
        // A new entity can mean a different domestic currency, so the column labels are rebuilt
        // and the grid refreshed.
        if (compId.equals("beSelect")) {
            this.updateLable();
            WebUtil.update(new String[]{"extt"});
        } else if (compId.equals("extmaint_bankSlipNo")) {
            // The header bank slip number and slmId are pushed into every existing row,
            // overwriting what the rows held.
            SqlTable extt = this.getMainFooter();
            for (int i = 1; i <= extt.size(); i++) {
                extt.setValue(i, "bankSlipNo", this.getMainData().getValue(1, "bankSlipNo"));
            }
            MacWebUtil.reloadEditTable("extt");
        } else if (compId.equals("extmaint_slmId")) {
            SqlTable extt = this.getMainFooter();
            for (int i = 1; i <= extt.size(); i++) {
                extt.setValue(i, "slmId", this.getMainData().getValue(1, "slmId"));
            }
            MacWebUtil.reloadEditTable("extt");
        } else if (isIn(compId, new String[]{"extmaint_tDate", "extmaint_monthlyPeriodId", "extmaint_weeklyPeriodId"})) {
            if (compId.equals("extmaint_tDate")) {
                this.processTDateChanged(true);
            }
            this.setVariable("DateField", compId);
            WebUtil.askif("DateField", null, CawGlobal.getMess("ce01_core.replaceDateInTable"), "");
        } else if (compId.equals("extt")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable extt = this.getMainFooter();
            String columnName = eTable.getCellColumnName();

            // Entering amt makes the row a debit: crAmt 0, c_d -1 and drAmt = round(amt * rate).
            // For example amt 100 at rate 7.8 with two decimals gives drAmt 780.00.
            if (eTable.getCellColumnName().equals("amt")) {
                extt.setValue(rowIndex, "crAmt", 0);
                extt.setValue(rowIndex, "c_d", -1);
                extt.setValue(rowIndex, "drAmt", MathLib.round(extt.getDouble(rowIndex, "amt") * extt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
            } else if (eTable.getCellColumnName().equals("drAmt")) {
                extt.setValue(rowIndex, "crAmt", 0);
                extt.setValue(rowIndex, "c_d", -1);
                extt.setValue(rowIndex, "amt", MathLib.round(extt.getDouble(rowIndex, "drAmt") / extt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
            } else if (eTable.getCellColumnName().equals("crAmt")) {
                extt.setValue(rowIndex, "drAmt", 0);
                extt.setValue(rowIndex, "c_d", 1);
                extt.setValue(rowIndex, "amt", MathLib.round(extt.getDouble(rowIndex, "crAmt") / extt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
            } else if (eTable.getCellColumnName().equals("curId")) {
                // Acts only when the currency lookup returned rows. The rate is 0 for no currency,
                // 1 for the domestic currency, or the openRate for the row date, and 0 when no
                // rate is found. The domestic side is then recomputed from the absolute amt.
                SqlTable dcurList = eTable.getLookupResult();
                if (dcurList != null && dcurList.size() > 0) {
                    Long curId = extt.getLong(rowIndex, "curId");
                    boolean isDomCur = curId.longValue() == this.getDomCurId().longValue();
                    if (curId == 0) {
                        extt.setValue(rowIndex, "rate", 0);
                    } else if (isDomCur) {
                        extt.setValue(rowIndex, "rate", 1);
                    } else {
                        SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, this.getDomCurId(), extt.getValueStr(rowIndex, "tDate"));
                        if (rateInfo != null && rateInfo.size() > 0) {
                            extt.setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
                        } else {
                            extt.setValue(rowIndex, "rate", 0);
                        }
                    }
                    if (this.getMainFooter().getInteger(rowIndex, "c_d") == 1) {
                        this.getMainFooter().setValue(rowIndex, "crAmt",
                                MathLib.round(MathLib.abs(this.getMainFooter().getDouble(rowIndex, "amt")) * this.getMainFooter().getDouble(rowIndex, "rate"),
                                        getAmtDecimal()));
                    } else if (this.getMainFooter().getInteger(rowIndex, "c_d") == -1) {
                        this.getMainFooter().setValue(rowIndex, "drAmt",
                                MathLib.round(MathLib.abs(this.getMainFooter().getDouble(rowIndex, "amt")) * this.getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }

                    // Kept for the RateField dialog answer, which copies this row's rate to later
                    // rows with the same currency.
                    this.setVariable("rowIndex", rowIndex);
                } else {
                    extt.setValue(rowIndex, "rate", 0);
                }
            } else if (eTable.getCellColumnName().equals("rate")) {
                // Unlike the currency branch, the domestic amount here is recomputed from the
                // signed amt, so a negative amt gives a negative domestic amount.
                if (this.getMainFooter().getInteger(rowIndex, "c_d") == 1) {
                    this.getMainFooter().setValue(rowIndex, "crAmt",
                            MathLib.round(this.getMainFooter().getDouble(rowIndex, "amt") * this.getMainFooter().getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if (this.getMainFooter().getInteger(rowIndex, "c_d") == -1) {
                    this.getMainFooter().setValue(rowIndex, "drAmt",
                            MathLib.round(this.getMainFooter().getDouble(rowIndex, "amt") * this.getMainFooter().getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                }
                this.setVariable("rowIndex", rowIndex);
            } else if (eTable.getCellColumnName().equals("accId")) {
                // getAccountList places the looked-up accounts starting at rowIndex. copyAbove
                // then runs for accInfo.size() consecutive rows from there, filling only their
                // empty fields from the row above. An empty lookup result clears the account name
                // and the fixed-currency flag.
                SqlTable accInfo = eTable.getLookupResult();
                if (accInfo != null && accInfo.size() > 0) {
                    accList = MacBeanUtil.getAccountList(this.getTableModel("extt"), extt, "extt", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));

                    for (int i = 0; i < accInfo.size(); i++) {
                        copyAbove(rowIndex + i, false);
                    }
                } else {
                    extt.setValue(rowIndex, "accName", "");
                    extt.setValue(rowIndex, "isFixedCur", false);
                }
            } else if (eTable.getCellColumnName().equals("accDesc")) {
                // Typing .. copies the previous row's description, and is ignored on row 1. Typing
                // // copies the first row's description. In every case the account id is then
                // resolved from the resulting description.
                if (vce.getNewValue().equals("..")) {
                    if (rowIndex > 1) {
                        extt.setValue(rowIndex, "accDesc", extt.getValue(rowIndex - 1, "accDesc"));
                    }
                } else if (vce.getNewValue().equals("//")) {
                    extt.setValue(rowIndex, "accDesc", extt.getValue(1, "accDesc"));
                }
                loadAccIdFromBjm(extt, "extt", rowIndex, "accId", "accDesc", getCoaSetId(), null, getBeId());
            } else if (eTable.getCellColumnName().equals("tDate")) {
                // Uses the period ids stored by chkPeriod when the row date was validated.
                this.updatePeriod(rowIndex);
            } else if (eTable.getCellColumnName().equals("debtorType")) {
                extt.setValue(rowIndex, "cusId", 0);
            } else if (eTable.getCellColumnName().equals("creditorType")) {
                extt.setValue(rowIndex, "venId", 0);
            }

            // After any grid edit, a blank description, currency (with its rate) or date (with its
            // derived dates) is taken from the row above, except the column just edited, which
            // keeps the user's value.
            copyAboveNecFields(rowIndex, columnName);
        }
    }

    /**
     * Reloads the staff lookup object only when the header staffId differs from the cached one;
     * the department and currency getters below follow the same rule.
     */
    public StLookupDto getDefaultStaffDto() {
        long staffId = this.getMainData().getLong(1, "staffId");
        if (defaultStaffDto.getId() != staffId) {
            defaultStaffDto = StLookupLib.getDto("staff", staffId);
        }
        return defaultStaffDto;
    }

    public StLookupDto getDefaultCNDeptDto() {
        long cnDeptId = this.getMainData().getLong(1, "cnDeptId");
        if (defaultCNDeptDto.getId() != cnDeptId) {
            defaultCNDeptDto = StLookupLib.getDto("cnDept", cnDeptId);
        }
        return defaultCNDeptDto;
    }

    public StLookupDto getDefaultDCurDto(long curId) {
        if (defaultDCurDto.getId() != curId) {
            defaultDCurDto = StLookupLib.getDto("dcur", curId);
        }
        return defaultDCurDto;
    }

    @Override
    public String getFTName() {
        return "extt";
    }

    private void duplicate_transaction() {
        // Builds a browse table from the current lines for the duplicate dialog. It uses the
        // footer layout plus a selection flag, an order column, the domestic amount and a
        // localized debit or credit label. Only lines with a non-zero accId are copied.
        SqlTable tempT = this.getMainFooter().genEmptyTable();
        tempT.addField(new SqlTableField("selected", Boolean.class));
        tempT.addField(new SqlTableField("order", Integer.class));
        tempT.addField(new SqlTableField("domAmt", Double.class));
        tempT.addField(new SqlTableField("mc_d", String.class));

        ITableAppend append = new TableAppendAuto(tempT, this.getMainFooter()) {
            @Override
            public boolean condition() {
                return ExtJournalVoucherBean.this.getMainFooter().getLong(incRow, "accId") != 0;
            }

            @Override
            public void manualAppend() {
                // The label is credit for c_d 1 and debit otherwise, and domAmt = round(amt *
                // rate); for example amt 100 at rate 7.8 gives 780.00.
                getSrcData().setValue(srcRow, "mc_d", CawGlobal.getMess(getIncData().getInteger(incRow, "c_d") == 1 ? "ce01_core.credit" : "ce01_core.debit"));
                getSrcData().setValue(srcRow, "domAmt", MathLib.round(getIncData().getDouble(incRow, "amt") * getIncData().getDouble(incRow, "rate"), ExtJournalVoucherBean.this.getAmtDecimal()));
            }
        };

        append.action();
        BrowserData bData = new BrowserData();
        bData.setBrowseData(tempT);
        bData.setTableHeight(200);
        bData.setDialogWidth(980);

        List<BrowseItem> browseItems = new ArrayList<>();
        browseItems.add(new BrowseItem("selected", "cawCheckbox", "", "", 30, true));
        browseItems.add(new BrowseItem("order", "cawNum", "ce01_core.order", "number4_0", 60, true));
        browseItems.add(new BrowseItem("accId", "cawLookup", "ce01_ac.accCode", "nGroupAcc"));
        browseItems.add(new BrowseItem("accName", "cawText", "ce01_core.accountDesc", "char80"));
        browseItems.add(new BrowseItem("accDesc", "cawText", "ce01_ac.accBDesc", "char80"));
        browseItems.add(new BrowseItem("tDate", "cawDate", "core.date", "date"));
        browseItems.add(new BrowseItem("mc_d", "cawText", "ce01_core.dr_cr", "char80"));
        browseItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
        browseItems.add(new BrowseItem("rate", "cawNum", "ce01_core.rate", "number15_8"));
        browseItems.add(new BrowseItem("amt", "cawNum", "ce01_core.amt", "number16_2"));
        // The domestic amount header shows the code of the cached domestic currency object, which
        // prepareData loaded.
        browseItems.add(new BrowseItem("domAmt", "cawNum", CawGlobal.getMess("ce01_core.amt") + "(" + defaultDCurDto.getCode() + ")", "number16_2"));

        bData.setBrowseItems(browseItems);
        Map params = new HashMap<>();
        // nooftime is the default number of copies; the dialog's answer is read back under
        // BrowseDialog in dialogCallback.
        params.put("nooftime", 1);
        MacWebUtil.showBrowseDialog("extjl", params, bData);
    }

    /**
     * Fills the fields of rowIndex from the row above, either only where they are empty or zero,
     * or all of them when overwrite is true. Row 1 has no row above and is left untouched.
     */
    private void copyAbove(int rowIndex, boolean overwrite) {
        SqlTable extt = this.getMainFooter();
        if (rowIndex <= 1) {
            return;
        }
        if (overwrite || StringLib.isEmpty(extt.getString(rowIndex, "accDesc"))) {
            extt.setValue(rowIndex, "accDesc", extt.getValue(rowIndex - 1, "accDesc"));
        }
        // Some fields are copied in pairs so they stay consistent: currency with rate, salesman
        // with its description, customer with debtor type, and vendor with creditor type.
        if (overwrite || extt.getLong(rowIndex, "curId") == 0) {
            extt.setValue(rowIndex, "curId", extt.getValue(rowIndex - 1, "curId"));
            extt.setValue(rowIndex, "rate", extt.getValue(rowIndex - 1, "rate"));
        }
        if (overwrite || StringLib.isEmpty(extt.getString(rowIndex, "payee"))) {
            extt.setValue(rowIndex, "payee", extt.getValue(rowIndex - 1, "payee"));
        }
        if (overwrite || StringLib.isEmpty(extt.getValueStr(rowIndex, "chequeDate"))) {
            extt.setValue(rowIndex, "chequeDate", extt.getValue(rowIndex - 1, "chequeDate"));
        }
        if (overwrite || StringLib.isEmpty(extt.getString(rowIndex, "chequeNo"))) {
            extt.setValue(rowIndex, "chequeNo", extt.getValue(rowIndex - 1, "chequeNo"));
        }
        if (overwrite || StringLib.isEmpty(extt.getString(rowIndex, "refNo"))) {
            extt.setValue(rowIndex, "refNo", extt.getValue(rowIndex - 1, "refNo"));
        }
        if (overwrite || extt.getLong(rowIndex, "cnDeptId") == 0) {
            extt.setValue(rowIndex, "cnDeptId", extt.getValue(rowIndex - 1, "cnDeptId"));
        }
        if (overwrite || extt.getLong(rowIndex, "slmId") == 0) {
            extt.setValue(rowIndex, "slmId", extt.getValue(rowIndex - 1, "slmId"));
            extt.setValue(rowIndex, "slmDesc", extt.getValue(rowIndex - 1, "slmDesc"));
        }
        // If slmId is still zero after copying from above, it falls back to the header's slmId,
        // even when overwrite is false.
        if (extt.getLong(rowIndex, "slmId") == 0) {
            extt.setValue(rowIndex, "slmId", this.getMainData().getValue(1, "slmId"));
        }
        if (overwrite || StringLib.isEmpty(extt.getString(rowIndex, "bankSlipNo"))) {
            extt.setValue(rowIndex, "bankSlipNo", extt.getValue(rowIndex - 1, "bankSlipNo"));
        }
        if (overwrite || StringLib.isEmpty(extt.getValueStr(rowIndex, "tDate"))) {
            extt.setValue(rowIndex, "tDate", extt.getValue(rowIndex - 1, "tDate"));
        }
        if (overwrite || extt.getLong(rowIndex, "monthlyPeriodId") == 0) {
            extt.setValue(rowIndex, "monthlyPeriodId", extt.getValue(rowIndex - 1, "monthlyPeriodId"));
        }
        if (overwrite || extt.getLong(rowIndex, "weeklyPeriodId") == 0) {
            extt.setValue(rowIndex, "weeklyPeriodId", extt.getValue(rowIndex - 1, "weeklyPeriodId"));
        }
        if (overwrite || extt.getLong(rowIndex, "cusId") == 0) {
            extt.setValue(rowIndex, "cusId", extt.getValue(rowIndex - 1, "cusId"));
            extt.setValue(rowIndex, "debtorType", extt.getValue(rowIndex - 1, "debtorType"));
        }
        if (overwrite || extt.getLong(rowIndex, "venId") == 0) {
            extt.setValue(rowIndex, "venId", extt.getValue(rowIndex - 1, "venId"));
            extt.setValue(rowIndex, "creditorType", extt.getValue(rowIndex - 1, "creditorType"));
        }
        if (overwrite || extt.getLong(rowIndex, "proId") == 0) {
            extt.setValue(rowIndex, "proId", extt.getValue(rowIndex - 1, "proId"));
        }
        if (overwrite || extt.getLong(rowIndex, "staffId") == 0) {
            extt.setValue(rowIndex, "staffId", extt.getValue(rowIndex - 1, "staffId"));
        }
        if (overwrite || extt.getLong(rowIndex, "virDeptId") == 0) {
            extt.setValue(rowIndex, "virDeptId", extt.getValue(rowIndex - 1, "virDeptId"));
        }
        if (overwrite || StringLib.isEmpty(extt.getString(rowIndex, "particular"))) {
            extt.setValue(rowIndex, "particular", extt.getValue(rowIndex - 1, "particular"));
        }
        // Copies the analysis fields AI1 up to the configured count in the same way.
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
            if (overwrite || extt.getLong(rowIndex, "AI" + i) == 0) {
                extt.setValue(rowIndex, "AI" + i, extt.getValue(rowIndex - 1, "AI" + i));
            }
        }
    }

    /**
     * Makes rowIndex balance the other lines with the same date and a non-zero account. Each other
     * line adds (crAmt + drAmt) * c_d, so credits count positive and debits negative. A positive
     * total makes this row a debit of that size, and any other total a credit. For example credits
     * of 300 and debits of 100 give 200, so the row gets drAmt 200, crAmt 0 and amt = 200 / rate.
     */
    private void autoBalance(int rowIndex) {
        SqlTable extt = this.getMainFooter();
        // Copied into a local variable so the anonymous adapter can refer to the edited row.
        int row = rowIndex;
        TableSumAdapter sum = new TableSumAdapter(extt) {
            @Override
            public boolean condition() {
                return srcRow != row && src.getValue(row, "tDate").equals(src.getValue(srcRow, "tDate")) && src.getLong(srcRow, "accId") != 0;
            }

            @Override
            public double sumExpr() {
                return MathLib.round((src.getDouble(srcRow, "crAmt") + src.getDouble(srcRow, "drAmt")) * src.getInteger(srcRow, "c_d"), ExtJournalVoucherBean.this.getAmtDecimal());
            }
        };

        double mamt = sum.action();
        // A total of exactly zero lands on the credit side with all amounts zero.
        double c_d = mamt > 0 ? -1 : 1;
        double domamt = MathLib.abs(mamt);
        double amt = MathLib.round(domamt / extt.getDouble(rowIndex, "rate"), this.getAmtDecimal());

        extt.setValue(rowIndex, "amt", amt);
        extt.setValue(rowIndex, "c_d", c_d);
        extt.setValue(rowIndex, "drAmt", c_d > 0 ? 0.0 : domamt);
        extt.setValue(rowIndex, "crAmt", c_d > 0 ? domamt : 0.0);

        // The grid row is refreshed only when the extt component can be found in the current view.
        UIComponent eTable = WebUtil.findComponent("extt");
        if (eTable != null) {

            ((EditTable) eTable).fireTableRowUpdate(this.getTableModel("extt").getRowId(rowIndex));
            MacWebUtil.partialUpdateEditTable(((EditTable) eTable));
        }
    }

    /**
     * Narrower form of copyAbove used after every grid edit. It fills only a blank description, a
     * missing currency with its rate, and a missing date along with its monthly, weekly and
     * user-defined dates. It skips the column the user just edited and does nothing on row 1.
     */
    private void copyAboveNecFields(final int rowIndex, final String columnName) {
        SqlTable extt = this.getMainFooter();
        if (rowIndex <= 1) {
            return;
        }
        if (StringLib.isEmpty(extt.getString(rowIndex, "accDesc")) && !columnName.equals("accDesc")) {
            extt.setValue(rowIndex, "accDesc", extt.getValue(rowIndex - 1, "accDesc"));
        }
        if (extt.getLong(rowIndex, "curId") == 0 && !columnName.equals("curId")) {
            extt.setValue(rowIndex, "curId", extt.getValue(rowIndex - 1, "curId"));
            extt.setValue(rowIndex, "rate", extt.getValue(rowIndex - 1, "rate"));
        }
        if ((extt.getValue(rowIndex, "tDate") == null || StringLib.isEmpty(extt.getValueStr(rowIndex, "tDate"))) && !columnName.equals("tDate")) {
            extt.setValue(rowIndex, "tDate", extt.getValue(rowIndex - 1, "tDate"));
            extt.setValue(rowIndex, "monthlyDate", extt.getValue(rowIndex - 1, "monthlyDate"));
            extt.setValue(rowIndex, "weeklyDate", extt.getValue(rowIndex - 1, "weeklyDate"));
            extt.setValue(rowIndex, "udfDate", extt.getValue(rowIndex - 1, "udfDate"));
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // Applies the duplicate dialog. Unselected lines are dropped, the rest are reordered by
        // the order column, and copies are inserted nooftime times after the selected row, or
        // after the last row when none was selected.
        if ("BrowseDialog".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("OK".equals(status.name())) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                Map returnParams = (Map) retMap.get("var");
                SqlTable tempT = (SqlTable) retMap.get("data");

                ITableDelete delete = new TableDeleteAdapter(tempT) {
                    @Override
                    public boolean condition() {
                        return !tempT.getBoolean(srcRow, "selected");
                    }
                };
                delete.action();
                MacSqlTableLib.changeOrder(tempT, "order");

                int nooftime = Integer.parseInt(returnParams.get("nooftime").toString());

                int rowSelected = ConvertLib.toInteger(getVariable("rowSelected"));
                if (rowSelected == 0) {
                    rowSelected = this.getMainFooter().size();
                }
                int newRowIndex = rowSelected;
                // If the starting row has no account, insertion begins at that row's own position,
                // so the copies go in above the empty row.
                if (this.getMainFooter().getLong(newRowIndex, "accId") == 0) {
                    newRowIndex--;
                }

                while (tempT.size() > 0 && nooftime > 0) {
                    for (int i = 1; i <= tempT.size(); i++) {
                        // Each copy goes into a new row added one past the previous insert, and
                        // its id is set to 0 so it counts as a new line and not the source line.
                        newRowIndex = this.getMainFooter().addRow(newRowIndex + 1);
                        SqlTableLib.copyRow(i, tempT, newRowIndex, this.getMainFooter());
                        this.getMainFooter().setValue(newRowIndex, "id", 0);
                    }
                    nooftime--;
                }
                MacWebUtil.reloadEditTable("extt");
            }

        } else if ("DateField".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                // Removes the "extmaint_" prefix (nine characters) to get the
                // column name, for example extmaint_tDate becomes tDate.
                String fieldName = getVariable("DateField").toString().substring(9);
                // Replaces the named column in every row with the header value. For tDate the
                // period ids are also replaced, using 0 for a disabled period type.
                for (int i = 1; i <= this.getMainFooter().size(); i++) {
                    this.getMainFooter().setValue(i, fieldName, this.getMainData().getValue(1, fieldName));
                    if (fieldName.equals("tDate")) {
                        this.getMainFooter().setValue(i, "monthlyPeriodId", monthlyPeriodEnable ? this.getMainData().getValue(1, "monthlyPeriodId") : Long.valueOf(0L));
                        this.getMainFooter().setValue(i, "weeklyPeriodId", weeklyPeriodEnable ? this.getMainData().getValue(1, "weeklyPeriodId") : Long.valueOf(0L));
                    }
                }
                MacWebUtil.reloadEditTable("extt");
            }
        } else if ("RateField".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                int rowIndex = Integer.parseInt(getVariable("rowIndex").toString());
                // Rows after the remembered row that have the same currency take its rate and
                // recompute their domestic side from the absolute amt; rows with other currencies
                // and earlier rows are left alone.
                for (int i = rowIndex + 1; i <= this.getMainFooter().size(); i++) {
                    if (this.getMainFooter().getLong(i, "curId") == this.getMainFooter().getLong(rowIndex, "curId")) {
                        this.getMainFooter().setValue(i, "rate", this.getMainFooter().getValue(rowIndex, "rate"));

                        if (this.getMainFooter().getInteger(i, "c_d") == 1) {
                            this.getMainFooter().setValue(i, "crAmt",
                                    MathLib.round(MathLib.abs(this.getMainFooter().getDouble(i, "amt")) * this.getMainFooter().getDouble(i, "rate"),
                                            getAmtDecimal()));
                        } else if (this.getMainFooter().getInteger(i, "c_d") == -1) {
                            this.getMainFooter().setValue(i, "drAmt",
                                    MathLib.round(MathLib.abs(this.getMainFooter().getDouble(i, "amt")) * this.getMainFooter().getDouble(i, "rate"),
                                            getAmtDecimal()));
                        }
                    }
                }
                MacWebUtil.reloadEditTable("extt");
            }
        } else if ((dialog.getDialogName()).equals("tablelookup")) {
            // Table lookups are routed by the from value and row index that the module controller
            // stored under browseDataParam.
            Map<String, Object> params = (Map<String, Object>) this.getModuleController().getVariable("browseDataParam");

            if (params != null && params.containsKey("from")) {
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                if (params.get("from").equals("extt_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, this.getMainFooter(), "extt", rowIndex, "accDesc");
                    }

                    // Pending accounts from an earlier multi-account lookup are assigned from the
                    // row after the description row. This happens even when the dialog was not
                    // closed with OK.
                    if (accList != null && !accList.isEmpty()) {
                        SqlTable extt = this.getEntity().getData("extt");

                        accList = MacBeanUtil.assignAccount(extt, "extt", rowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                    }

                    MacWebUtil.reloadEditTable("extt");
                } else if (params.get("from").equals("extt_accId") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    // Each row the account dialog filled gets its empty fields from the row above
                    // and is redrawn before one partial grid update.
                    List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, this.getMainFooter(), "extt", rowIndex, "accId", "accName");
                    EditTable eTable = (EditTable) WebUtil.findComponent("extt");
                    for (int i : updatedRowIndexes) {
                        copyAbove(i, false);
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                    }
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
        } else if (dialog.getDialogName().startsWith("remextt_")) {
            // Remark dialogs, named with the remextt_ prefix, write their result back into the
            // remextt table only on OK.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(this.getEntity().getData("remextt"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        }
    }

    /**
     * Sets the preparedBy variable to the description of the user who created the record, if the
     * user search returns a row.
     */
    private void updateSign() {
        SqlTable user = ErpQueryUtil.getWsData("erp/search/id/user/" + this.getMainData().getLong(1, "createUid"));
        if (user != null && user.size() > 0) {
            this.setVariable("preparedBy", user.getValueStr(1, "desc"));
        }
    }

    /**
     * Copies the period ids stored by chkPeriod into the header, only for enabled period types.
     * With updateComp true the two header period fields are re-rendered.
     */
    private void processTDateChanged(boolean updateComp) {
        if (monthlyPeriodEnable) {
            this.getMainData().setValue(1, "monthlyPeriodId", this.getVariable("monthlyPeriodId"));
        }
        if (weeklyPeriodEnable) {
            this.getMainData().setValue(1, "weeklyPeriodId", this.getVariable("weeklyPeriodId"));
        }
        if (updateComp) {
            WebUtil.update(new String[]{"extmaint_monthlyPeriodId", "extmaint_weeklyPeriodId"});
        }
    }

    /**
     * An empty domestic symbol still gives labels ending in empty brackets.
     */
    public void updateLable() {
        String sym = getDomSym();

        this.setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
        this.setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
    }

    /**
     * Returns the domestic currency symbol, or an empty string when there is no domestic currency
     * or the currency search returns nothing.
     */
    public String getDomSym() {
        String curSym = "";
        if (this.getDomCurId() != 0) {
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + this.getDomCurId());
            if (cur != null && cur.size() > 0) {
                curSym = cur.getValueStr(1, "sym");
            }
        }

        return curSym;
    }

    public String getDrAmtLabel() {
        return drAmtLabel;
    }

    public void setDrAmtLabel(String drAmtLabel) {
        this.drAmtLabel = drAmtLabel;
    }

    public String getCrAmtLabel() {
        return crAmtLabel;
    }

    public void setCrAmtLabel(String crAmtLabel) {
        this.crAmtLabel = crAmtLabel;
    }

    /**
     * Copies the period ids stored by chkPeriod into one row, only for enabled period types.
     */
    private void updatePeriod(int rowIndex) {
        SqlTable extt = this.getMainFooter();
        if (monthlyPeriodEnable) {
            extt.setValue(rowIndex, "monthlyPeriodId", this.getVariable("monthlyPeriodId"));
        }
        if (weeklyPeriodEnable) {
            extt.setValue(rowIndex, "weeklyPeriodId", this.getVariable("weeklyPeriodId"));
        }
    }

    private boolean chkPeriod(Date myDate) {
        // Both ids are reset to 0 first, so a missing or failed lookup never leaves the ids of an
        // earlier date behind.
        this.setVariable("monthlyPeriodId", 0L);
        this.setVariable("weeklyPeriodId", 0L);

        SqlTable myTable = MacUtil.getAccprdTable(this.getBeId(), myDate);
        // Returns false only when a period row exists and an enabled period type has id 0. When no
        // period row exists the result is true with both ids 0. For example, with monthly enabled,
        // weekly disabled and a row holding monthly 12 and weekly 0, the result is true and the
        // stored ids are 12 and 0.
        if (myTable != null && myTable.size() > 0) {
            if ((monthlyPeriodEnable && myTable.getLong(1, "monthlyPeriodId") == 0)
                    || (weeklyPeriodEnable && myTable.getLong(1, "weeklyPeriodId") == 0)) {
                return false;
            }

            this.setVariable("monthlyPeriodId", monthlyPeriodEnable ? myTable.getLong(1, "monthlyPeriodId") : 0L);
            this.setVariable("weeklyPeriodId", weeklyPeriodEnable ? myTable.getLong(1, "weeklyPeriodId") : 0L);
        }
        return true;
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // A record whose id is 0 cannot be saved from this screen; an error message is posted and
        // the save stops before the base checks.
        if (this.getMainData().getLong(1, "id") == 0) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.cannotSaveNewRecord"), false, true);
            return false;
        }
        return super.beforeSaveAction(action);
    }

    public Boolean getMonthlyPeriodEnable() {
        return monthlyPeriodEnable;
    }

    public void setMonthlyPeriodEnable(Boolean monthlyPeriodEnable) {
        this.monthlyPeriodEnable = monthlyPeriodEnable;
    }

    public Boolean getWeeklyPeriodEnable() {
        return weeklyPeriodEnable;
    }

    public void setWeeklyPeriodEnable(Boolean weeklyPeriodEnable) {
        this.weeklyPeriodEnable = weeklyPeriodEnable;
    }

    @Override
    public void processModuleAction(final ModuleAction action) {
        super.processModuleAction(action);
        // Hides the create, save-as-template and template buttons whenever the controller holds a
        // toolbar status.
        ToolbarStatus ts = (ToolbarStatus) this.controller.getVariable("ToolbarStatus");
        if (ts != null) {
            ts.getCreate().setVisible(false);
            ts.getSaveAsTemplate().setVisible(false);
            ts.getTemplate().setVisible(false);
        }
    }
}
