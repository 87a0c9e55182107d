/*
 * Drives the edit screen of a document with a header, a line table asot, a charge/discount table
 * asodisc and a remarks/shipping table remaso, where lines come either from products or from
 * source documents (lookup types multiso/multidn and sofooter/dnfooter). The lifecycle hooks run
 * prepareData to set field locks, lot-number and QC state. lookupParameter narrows every source
 * lookup to the header's party, currency, date and virtual department, and validateValue rejects
 * selections that mix those. When a header field that lines depend on changes, valueChange stores
 * the old value in a view variable and opens a named dialog. dialogCallback then either clears
 * lines or restores that value. Lines are filled by load_pro_code or assign_footer, which fetch
 * prices and end in calc_invamt, and calc_invamt and calc_adisc keep ttlAmt, ttlCharge, ttlDisc
 * and amt consistent with each other.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered for JSF as trdgAdvancedShipOut and kept for the life of one view, so qcRequired and
 * accList survive between the requests of the same page, such as a value change followed by its
 * dialog callback.
 */
@ManagedBean(name = "trdgAdvancedShipOut")
@ViewScoped
public class AdvancedShipOutBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;
    /**
     * Account ids returned by MacBeanUtil.getAccountList when an accId is picked on the charge
     * table while the ce01_ac app is present. The tablelookup dialog callback later hands this
     * list to MacBeanUtil.assignAccount for the rows after the chosen one and stores what that
     * returns. The set named accList inside assign_disc is a separate local.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * Customer-level QC flag, read from the salesCus record's qcRequired when QC is enabled for
     * the business entity. footerDefault copies it into each new asot row, and
     * assignedFooterLookupData lets a true value here win over a lookup's value.
     */
    boolean qcRequired;

    public boolean isQcRequired() {
        return qcRequired;
    }

    public void setQcRequired(boolean qcRequired) {
        this.qcRequired = qcRequired;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new notice's party is a customer from the start, as the checker sets it at save, so
        // that its sources are listed before it is saved.
        getMainData().setValue(1, "asnRefType", "cus");

        // Runs after the party type is preset, so the QC and currency setup inside prepareData
        // already see the cus type.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // Setup is repeated after a read only when the action carries a true status parameter. A
        // missing parameter counts as false and leaves the read as the parent produced it.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        // A refresh reloads the entity, so the locks, lot columns, QC helper fields and currency
        // symbol are rebuilt for the new data.
        prepareData(action);
    }

    /**
     * Shared setup for create, refresh and flagged reads. Field locking comes first, then the
     * lot-number columns, then the QC flag with setCur false so saved currency and staff stay as
     * they are, then the QC footer columns, the currency symbol and the country list variable.
     */
    private void prepareData(ModuleAction action) {
        // chkload() alone decides whether the flow type is locked. The virtual department is
        // locked only when that holds and the entity also ties sources to a virtual department.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable,
                new String[]{getMTName() + "_flowTypeId"});
        WebUtil.setDisabled(
                isDisable && TradeUtil.useVirDeptSourceId(getBeId()),
                new String[]{getMTName() + "_virDeptId"});

        SqlTable footer = getMainFooter();
        // The footer table is passed as both arguments, so lot-number info is prepared in place on
        // the line table itself.
        TradeBeanUtil.prepareLotnoInfo(Long.valueOf(getBeId()), getModule(),
                getModuleController(), footer, footer);

        setVariable("showLotnowpos", false);

        // With false, a set party only refreshes the bean's qcRequired when QC is enabled. The
        // currency and staff copying of the true path is skipped, so reopening a document never
        // overwrites its saved currency or staff.
        setQcRequiredFlag(false);

        setQCFields();

        setCurSym();

        setVariable("countryList", MacBeanUtil.getISOCountryList());

    }

    // for QC function [begin]
    private void setQCFields() {
        SqlTable mainFooter = getMainFooter();
        // The three QC helper columns are added on every prepareData call whether or not QC is
        // enabled. This lets footerCellEditable read qcRequiredDisable on any row without a QC
        // check.
        mainFooter.addField(new SqlTableField("qcId", Long.class));
        mainFooter.addField(new SqlTableField("qcLot", String.class));
        mainFooter.addField(new SqlTableField("qcRequiredDisable", Boolean.class));

        // The helper columns are filled only with QC enabled, keyed by the header id. With QC off
        // they keep their defaults.
        if (TradeUtil.isQCEnabled(getBeId())) {
            TradeBeanUtil.refreshQcFields(getBeId(),
                    getMainData().getLong(1, "id"), getModule(), mainFooter);
        }
    }

    /**
     * Looks up the header party as a salesCus record and passes it to the overload. Nothing is
     * queried when asnRefId is 0, or when QC is off and setCur is false, because neither branch of
     * the overload would then do anything.
     */
    private void setQcRequiredFlag(boolean setCur) {
        long venId = getMainData().getLong(1, "asnRefId");
        if (venId != 0 && (TradeUtil.isQCEnabled(getBeId()) || setCur)) {
            setQcRequiredFlag(ErpQueryUtil.searchData("salesCus", venId),
                    setCur);
        }
    }

    /**
     * With QC on, copies the customer's qcRequired into the bean flag. With setCur, also takes the
     * customer's account currency (show text, curId, then assign_cur) and the customer's staff. A
     * null or empty cusInfo changes nothing.
     */
    private void setQcRequiredFlag(SqlTable cusInfo, boolean setCur) {
        if (cusInfo != null && cusInfo.size() > 0) {
            if (TradeUtil.isQCEnabled(getBeId())) {
                setQcRequired(cusInfo.getBoolean(1, "qcRequired"));
            }
            if (setCur) {

                String curLookupType = MacWebUtil.getLookupType(getMTName() + "_curId");
                // Path prefix of the currency columns inside the salesCus row. For example, the
                // currency id is read from salesCus.id.cusacc.curId.cur.id, as the next lines do.
                String curName = "salesCus.id.cusacc.curId.cur.";

                // Show text is set from row 1 of the customer record before the id, so the lookup
                // field displays the new currency when it is re-rendered below.
                setLookupShow(false, curLookupType,
                        cusInfo, 1, curName, MacUtil.getCurSuffixs());
                getMainData().setValue(1, "curId",
                        cusInfo.getLong(1, curName + "id"));
                // Called after curId is written, the same order valueChange uses on a plain
                // currency change and dialogCallback uses after changeCur.
                assign_cur();
                WebUtil.update(new String[]{getMTName() + "_curId"});

                // Staff comes from the same customer record, under the salesCus.staffId.staff.
                // prefix.
                MacBeanUtil.assignStaff(getMainData(), getMTName(), cusInfo, "salesCus.staffId.staff.");
            }
        }
    }

    /**
     * Called for each looked-up row, with tarIndex in the footer and rowIndex in the lookup
     * result. For asot with QC on, a true customer flag always makes the row true; otherwise the
     * row takes the lookup's qcRequired when that column exists, else false. Example: customer
     * false and lookup true gives true. Other tables, or QC off, leave the row untouched.
     */
    public void assignedFooterLookupData(final String tableName,
                                         final int tarIndex, final SqlTable lookupResult,
                                         final int rowIndex) {
        if ("asot".equals(tableName) && TradeUtil.isQCEnabled(getBeId())) {
            // if not already required, take the qcRequired value from the
            // lookupResult when it has that field
            boolean qcRequired = isQcRequired();
            if (!qcRequired) {
                if (lookupResult.isFieldExist("qcRequired")) {
                    qcRequired = ConvertLib.toBoolean(
                            lookupResult.getValue(rowIndex, "qcRequired"));
                }
            }
            getMainFooter().setValue(tarIndex, "qcRequired", qcRequired);
        }
    }

    // for QC function [end]

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        // super runs first, so any value the parent sets for these columns on a new row is
        // replaced below.
        super.footerDefault(tableName, rowIndex);

        SqlTable footer = getEntity().getData(tableName);
        if ("asot".equals(tableName)) {
            // for lotno function
            footer.setValue(rowIndex, "newLotno", 0);

            // for QC function
            if (TradeUtil.isQCEnabled(getBeId())) {
                // New lines inherit the customer-level flag. A later lookup can still set it
                // through assignedFooterLookupData.
                footer.setValue(rowIndex, "qcRequired", isQcRequired());
            }
        } else if ("asodisc".equals(tableName)) {
            // New charge/discount rows start as charges. calc_adisc counts any row whose c_d is
            // not "charge" as a discount.
            footer.setString(rowIndex, "c_d", "charge");
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Removing a charge or discount row changes ttlCharge and ttlDisc, so the totals and amt
        // are recomputed at once.
        if ("asodisc".equals(tableName)) {
            calc_adisc();
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        // Only lot-number columns of the main line table are decided here. Every other column, and
        // lot columns not matched below, fall through to super.
        if (!(StringLib.isEmpty(getFTName())) && tableName.equals(getFTName())) {
            if (isLotnoControlField(columnName)) {
                // With lot numbers off for the module, every lot column is hidden before any
                // per-column rule is looked at.
                if (!getUseLotno()) {
                    return false;
                }
                // These four lot columns are always hidden, and lotNoId is always shown. lotnoLot,
                // lotnoExpDate and the attribute columns follow their entity settings.
                if (isIn(columnName, new String[]{"newLotno", "lotno",
                        "lotNoTable", "lotnoOutQty"})) {
                    return false;
                } else if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(getBeId());
                } else if (columnName.equals("lotNoId")) {
                    return true;
                } else if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(getBeId());
                } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    // The column is mapped to its setting name by replacing lotno with use. For
                    // example, a column named lotnoGrade is checked under useGrade.
                    return TradeUtil.checkUseLotnoAttr(getBeId(),
                            columnName.replace("lotno", "use"));
                }
            }
        }

        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex,
                                      String columnName) {
        // Main line table only: lot columns are read-only when lot numbers are off. qcRequired is
        // editable unless the row's qcRequiredDisable is set.
        if (!(StringLib.isEmpty(getFTName())) && tableName.equals(getFTName())) {
            if (isLotnoControlField(columnName)) {
                if (!getUseLotno()) {
                    return false;
                }
                // The unbraced nested ifs mean both tests must hold: the row is not lot-controlled
                // or not an inventory item, and it has a product. Example: inventoryItem false
                // with proId 12 is locked, while an empty row with proId 0 stays editable.
                if (!getMainFooter().getBoolean(rowIndex, "useLotno")
                        || !getMainFooter().getBoolean(rowIndex, "inventoryItem"))
                    if (getMainFooter().getLong(rowIndex, "proId") != 0)
                        return false;
                // On rows that pass, lotNoId is always editable. The other lot columns still go to
                // super.
                if (columnName.equals("lotNoId")) {
                    return true;
                }
            } else if (MacUtil.isIn(columnName, new String[]{"qcRequired"})) {
                return !getMainFooter().getBoolean(rowIndex, "qcRequiredDisable");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        if (!(StringLib.isEmpty(getFTName()))
                && tableName.equals(getFTName())) {
            // Lot columns are never mandatory here, even when they are visible and editable.
            if (isLotnoControlField(columnName)) {
                return false;
            }
        }

        return super.footerCellRequired(tableName, columnName);
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex,
                                      String columnName) {
        // For lotNoId on a row with a product that is not lot-controlled or not stocked, the
        // lookup switches to lotnoAll. This is the same row test footerCellEditable uses. Rows
        // without a product keep the parent's lookup type.
        if (!(StringLib.isEmpty(getFTName())) && getMainFooter() != null
                && tableName.equals(getFTName()) && columnName.equals("lotNoId")) {
            if (!getMainFooter().getBoolean(rowIndex, "useLotno")
                    || !getMainFooter().getBoolean(rowIndex, "inventoryItem"))
                if (getMainFooter().getLong(rowIndex, "proId") != 0)
                    return "lotnoAll";
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        // super adds its own conditions first. The ones added below go into the same list on the
        // event's StParameter, so they only narrow the lookup.
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();

        // The salesperson lookup is limited to entries whose hId is the header party id. With no
        // party this is hId = 0.
        if ((getMTName() + "_manId").equals(compId)) {
            if ("salesMan".equals(event.getLookupAction().getLookupType())) { // 銷售員lookup
                // 根據對應的客戶code搜尋
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
                        getMainData().getLong(1, "asnRefId") + ""));
            }
        } else if ("remaso_shipCodeId".equals(compId)) {
            if ("salesShipCode".equals(event.getLookupAction().getLookupType())) { // 送貨地點lookup
                if (getMainData().getValueStr(1, "asnRefType").equals("cus")) {
                    // 根據對應的公司code搜尋
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
                            getMainData().getLong(1, "asnRefId") + ""));
                } else {
                    // For a non-customer party the always-false condition 1 = 2 makes the
                    // ship-code lookup return nothing.
                    appendConds.add(ErpQueryUtil.simpleCond(" 1 = 2 "));
                }
            }
        } else if ("mainFooter".equals(compId)) {
            // Row of the line being edited. The sofooter/dnfooter branch uses it to read that
            // row's sourceId.
            int index = event.getLookupAction().getRowIndex();
            String lookupType = event.getLookupAction().getLookupType();
            if ("approvedSalesPro".equals(event.getLookupAction().getLookupType())) { // 產品lookup
                // no extra conditions
            } else if ("multiso".equals(lookupType) || "multidn".equals(lookupType)) {
                // Source documents are offered only when dated on or before the header tDate, and
                // only for the header's customer and currency when these are set. The same virtual
                // department is required when the entity ties sources to one. Example: customer 42
                // and currency 3 add cusId = 42 and curId = 3.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
                        DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                String asnRefType = getMainData().getValueStr(1, "asnRefType");
                long asnRefId = getMainData().getLong(1, "asnRefId");
                if ("multiso".equals(lookupType) || "multidn".equals(lookupType)) {
                    if (asnRefType.equals("cus")) {
                        if (asnRefId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond("cusId",
                                    "=", asnRefId + ""));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                        }
                    } else {
                        // A non-customer party gets 1 = 2, so no source documents are listed at
                        // all.
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    }
                }
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId())) {
                    if (virDeptId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId",
                                "=", virDeptId + ""));
                    }
                }
            } else if ("sofooter".equals(lookupType)
                    || "dnfooter".equals(lookupType)) {
                // Line lookups query footer rows, so header fields are reached through a path
                // prefix. For dnfooter the date rule becomes dnfooter.hId.multidn.tDate <= the
                // header date.
                String prefix = "sofooter.hId.multiso.";
                if ("dnfooter".equals(lookupType)) {
                    prefix = "dnfooter.hId.multidn.";
                }
                // When the line already names a source document, only that document's lines are
                // offered.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
                            getMainFooter().getLong(index, "sourceId") + ""));
                }
                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate",
                        "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                String asnRefType = getMainData().getValueStr(1, "asnRefType");
                long asnRefId = getMainData().getLong(1, "asnRefId");
                if ("sofooter".equals(lookupType)
                        || "dnfooter".equals(lookupType)) {
                    if (asnRefType.equals("cus")) {
                        if (asnRefId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond(prefix
                                    + "cusId", "=", asnRefId + ""));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond(prefix
                                    + "curId", "=", curId + ""));
                        }
                    } else {
                        // Same always-false condition as the header lookup for parties that are
                        // not customers.
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    }
                }
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId())) {
                    if (virDeptId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond(prefix
                                + "virDeptId", "=", virDeptId + ""));
                    }
                }
            }
        } else if ("discFooter".equals(compId)) {
            // getFrom identifies the column that opened the lookup and is compared against
            // asodisc_accId below. The row index points into asodisc.
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                // Account lookup is limited to accounts flagged isCorrAccAR in the header's
                // chart-of-accounts set.
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId()
                        + ""));
                setlookupParameter(param, "nGroupAcc");
                // 如果有輸入accDesc, 就把相關的account找出來
                if (columnName.equals("asodisc_accId")) {
                    // When opened from accId, any description already typed in the row's accDesc
                    // is turned into extra account conditions.
                    loadAcctCondFromBjm(param,
                            getEntity().getData("asodisc").getValueStr(index,
                                    "accDesc"), getCoaSetId(), getBeId());
                }
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                // The bjm lookup goes the other way: its conditions come from the account already
                // on the row.
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        }
    }

    @Override
    public boolean validateValue(final ValidateEvent ve) {
        // Returns false to reject the new value. Branches that reach no decision fall through to
        // super.
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        if ((getMTName() + "_rate").equals(component.getId())) {
            // Exchange rate must be strictly positive; 0 or a negative value is rejected.
            return ConvertLib.toDouble(value) > 0;
        } else if ("remaso_country".equals(component.getId())) {
            // An empty country passes this check and is left to super. Any other value must be a
            // recognised country code.
            if (!ve.getNewValue().toString().isEmpty()) {
                return MacUtil.isCountryCode(ve.getNewValue().toString());
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            if ("asot".equals(eTable.getTableName())) {
                // && binds tighter than ||, so this reads as (sourceId with a multiqu, multiso or
                // multidn lookup) or (proId with a qufooter, sofooter or dnfooter lookup).
                if (columnName.equals("sourceId")
                        && isIn(getVarSourceIdLookupType(), new String[]{"multiqu",
                        "multiso", "multidn"})
                        || columnName.equals("proId")
                        && isIn(getVarProIdLookupType(), new String[]{"qufooter",
                        "sofooter", "dnfooter"})) {
                    // Picked rows are checked in order: duplicate flow types, then one virtual
                    // department, then one customer, then one currency. The first failure adds its
                    // message and rejects the whole selection.
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        // The row's sourceType is read through the cell's row id, because the grid
                        // tracks rows by id while the SqlTable is addressed by 1-based index.
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(),
                                getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[]{"ce01_core.multipleDoctypeWarning"});
                            return false;
                        }
                        // when useVirDeptSourceId is ON, the selected sources
                        // must share one virtual department
                        SqlTable virDeptList = MacSqlTableLib
                                .selectDistinctTable(porList, "virDeptId");
                        // Distinct virtual departments among the picks. More than one, or a null
                        // result, rejects only when the entity ties sources to a virtual
                        // department.
                        if (TradeUtil.useVirDeptSourceId(getBeId())) {
                            if (virDeptList == null
                                    || virDeptList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_core.differentVirDept"});
                                return false;
                            }
                        }
                        if (columnName.equals("sourceId")
                                && isIn(getVarSourceIdLookupType(), new String[]{
                                "multiqu", "multiso", "multidn"})
                                || columnName.equals("proId")
                                && isIn(getVarProIdLookupType(), new String[]{
                                "qufooter", "sofooter", "dnfooter"})) {
                            // Example: two orders both for customer 7 give one distinct cusId and
                            // pass. Customers 7 and 9 give two, and the pick is rejected with
                            // multipleCusWarning.
                            SqlTable cusList = MacSqlTableLib.selectDistinctTable(
                                    porList, "cusId");
                            if (cusList == null || cusList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.multipleCusWarning"});
                                return false;
                            }
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(
                                    porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.differentCurSO"});
                                return false;
                            }
                        }
                    }
                } else if ("refCode".equals(columnName)) {
                    // A typed reference code with no lookup match is accepted only when customer
                    // reference control is off. An empty code, or a code that matched, goes to
                    // super.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString())
                            && MacSqlTableLib.isEmptyTable(eTable
                            .getLookupResult())) {
                        return !isCusRefCtrl();
                    }
                } else if ("disc".equals(columnName)) {
                    // Line discount is a percentage from 0 to 100 inclusive. For example, 12.5
                    // passes and 101 fails.
                    return ConvertLib.toDouble(value) >= 0
                            && ConvertLib.toDouble(value) <= 100;
                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void valueChange(final ValueChangeEvent vce) {
        // super runs first. Header fields that lines depend on then follow one pattern: store the
        // old value in a view variable, and if lines exist open a dialog named after the change.
        // dialogCallback uses that variable to restore the value when the user says no.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // Stored before the dialog opens, because the NO branch of changeVirDept reads
            // oldVirDeptId. The cast expects a Long old value.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            // Existing lines conflict with a new department only when sources are tied to a
            // virtual department. Otherwise the flow and product prices are simply rechecked for
            // it.
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            setVariable("oldFlowTypeId",
                    ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableData("changeFlowType");
            } else {
                // With no lines there is nothing to confirm, and the line grid is just reloaded
                // under the new flow type.
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if ((getMTName() + "_asnRefType").equals(component.getId())) {
            setVariable("oldAsnRefType", ConvertLib.toString(vce.getOldValue()));
            if (hasTableData()) {
                askClearTableData("changeAsnRefType");
            } else {
                // A new party type invalidates both the party and its currency, so both are reset
                // to 0 and re-rendered together.
                getMainData().setValue(1, "asnRefId", 0);
                getMainData().setValue(1, "curId", 0);
                WebUtil.update(new String[]{getMTName() + "_asnRefId",
                        getMTName() + "_curId"});
            }
        } else if ((getMTName() + "_asnRefId").equals(component.getId())) {
            setVariable("oldAsnRefId", ConvertLib.toLong(vce.getOldValue()));
            if (hasTableData()) {
                // With lines present, the dialog routine depends on the party type: one for
                // customers, one for vendors, and a full-clear prompt for any other type.
                String asnRefType = getMainData().getValueStr(1, "asnRefType");
                if (asnRefType.equals("cus")) {
                    askClearUnmatchCusData("changeAsnRefId");
                } else if (asnRefType.equals("ven")) {
                    askClearUnmatchVenData("changeAsnRefId");
                } else {
                    askClearTableData("changeAsnRefId");
                }
            } else {
                // With no lines: the flow is rechecked for the customer, then
                // setQcRequiredFlag(true) loads the customer's QC flag, currency and staff, then
                // the contact is assigned.
                checkBsFlow("cusId");
                setQcRequiredFlag(true);
                MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), false);
            }
        } else if ((getMTName() + "_manId").equals(component.getId())) {
            // Picking a salesperson reassigns the contact with the last argument true. A party
            // change passes false.
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                // When lines exist, a currency change offers to clear the table except products,
                // rather than everything.
                askClearTableExceptPro("changeCur");
            } else {
                assign_cur();
            }
        } else if ("remaso_shipCodeId".equals(component.getId())) {
            // The ship-code assignment is made on the remaso table row, not on the header.
            MacBeanUtil.assignShipCode(getEntity().getData("remaso"), "remaso", "cusship", (Long) vce.getNewValue(), true);
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            final String tableName = eTable.getTableName();
            final String columnName = eTable.getCellColumnName();
            final EditTableModel tableModel = getTableModel(tableName);
            // The grid reports the edited row by id, and the model turns it into the 1-based
            // SqlTable index used below.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("mainFooter".equals(component.getId())) {
                SqlTable asot = getEntity().getData(tableName);
                if ("proId".equals(eTable.getCellColumnName())) {
                    // Cleared before loading, so the row holds only data from the new pick. An
                    // empty pick leaves it cleared and recomputes the totals.
                    clearMainFooterInfo(rowIndex);
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        // The product lookup type picks the loader: plain products go to
                        // load_pro_code, sofooter lines to assign_footer with sot as source table
                        // name, and dnfooter lines to assign_footer, which derives the name from
                        // sourceType.
                        if (getVarProIdLookupType().equals("approvedSalesPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        } else if (getVarProIdLookupType().equals("sofooter")) {
                            assign_footer(rowIndex, eTable, proList, "sot");
                        } else if (getVarProIdLookupType().equals("dnfooter")) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    } else {
                        calc_invamt();
                    }
                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        if (isIn(lookupType,
                                new String[]{"multiqu", "multiso", "multidn"})) {
                            // flowTypeId is read before assign_header, which may fill header data
                            // from the source. askLoadingOption then learns whether the flow type
                            // stayed the same.
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"),
                                    lookupList, lookupType);
                            clearMainFooterInfo(rowIndex);
                            // The picked documents and the row index are parked in view variables,
                            // because askLoadingOption may open a dialog and the lines are loaded
                            // later, in dialogCallback.
                            setVariable(getFTName() + "_sourceId_lookupList",
                                    lookupList);
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
                                    bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        // Clearing a source also blanks its lot and client, so the row no longer
                        // points at any document.
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }
                } else if ("refCode".equals(columnName)) {
                    SqlTable result = eTable.getLookupResult();
                    // Loading by reference code goes ahead only when the lookup found something,
                    // the row has no product yet, the header has a party, and the match carries a
                    // product. Each missing piece returns quietly.
                    if (result == null || result.size() == 0) {
                        return;
                    } else if (asot.getLong(rowIndex, "proId") != 0) {
                        return;
                    } else if (getMainData().getLong(1, "asnRefId") == 0) {
                        return;
                    } else if (result.getLong(1, "proId") == 0) {
                        return;
                    }
                    // The row's sourceType picks the lookup. approvedSalesPro searches the product
                    // as of the header tDate, while sofooter and dnfooter fetch matching source
                    // lines through load_footer.
                    String lookupType = getSourceKeyLookupType(asot.getString(
                            rowIndex, "sourceType"));
                    if (lookupType.equals("approvedSalesPro")) {
                        SqlTable proList = ErpQueryUtil.searchWsData(
                                Long.valueOf(getBeId()),
                                lookupType,
                                null,
                                TradeUtil.getProductSearchCond(
                                        result.getLong(1, "proId"),
                                        lookupType,
                                        getMainData().getValueStr(1, "tDate")),
                                null, null, true, false);

                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            // false here: handleSalesRefcode runs only for direct product picks,
                            // not for products found from a reference code.
                            load_pro_code(rowIndex, proList, eTable, false);
                        }
                    } else if (lookupType.equals("dnfooter") || lookupType.equals("sofooter")) {
                        SqlTable proList = load_footer(rowIndex, lookupType, result);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            if (lookupType.equals("dnfooter")) {
                                assign_footer(rowIndex, eTable, proList);
                            }
                            if (lookupType.equals("sofooter")) {
                                assign_footer(rowIndex, eTable, proList, "sot");
                            }
                        }
                    }
                } else if (columnName.equals("lotNoId")) {
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        // Lot fields come from row 1 of the lookup, and the row's lotNoId is taken
                        // from its st_id column.
                        TradeBeanUtil.assignedLotnoFieldValue(getMainFooter(),
                                rowIndex, proList, 1);
                        asot.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else {
                        // An empty lot pick clears every lot field of the row.
                        TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
                    }
                } else if ("unitId".equals(eTable.getCellColumnName())) {
                    // Repricing with reload true, which forces both price and description, happens
                    // only once the row has a product and a unit. calc_up_byUnit then gets the new
                    // and old unit ids before the line amount and total are recomputed.
                    if (asot.getLong(rowIndex, "proId") != 0 && asot.getLong(rowIndex, "unitId") != 0) {
                        reload_price_one_pro(true, asot, rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("up".equals(eTable.getCellColumnName())) {
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("disc".equals(eTable.getCellColumnName())) {
                    getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
                    calc_invamt();
                } else if ("amt".equals(eTable.getCellColumnName())) {
                    getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
                    calc_invamt();
                } else if ("qty".equals(eTable.getCellColumnName())) {
                    // Quantity changes reprice only lines entered directly as products (sourceType
                    // pro), with reload false so PRO or CUSREF origins are not refetched. Cartons
                    // are recomputed last, from the new qty.
                    if (asot.getLong(rowIndex, "proId") != 0
                            && asot.getValueStr(rowIndex, "sourceType").equals("pro")) {
                        reload_price_one_pro(false, asot, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    ProPackUtil.calc_ctn(rowIndex, asot);
                } else if ("length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName()) || "height".equals(eTable.getCellColumnName())) {
                    // Volume is computed from the row's dimensions in the header's measUnit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, asot);
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    ProPackUtil.calc_ctn(rowIndex, asot);
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(asot, rowIndex, this);
                }
            } else if ("asodisc".equals(tableName)) {
                SqlTable asodisc = getEntity().getData(tableName);
                if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        // Without the ce01_ac app the account is assigned to this row only. With
                        // it, the list returned by getAccountList is kept in accList for the
                        // tablelookup callback.
                        if (AppManager.getApp("ce01_ac") == null) {
                            assignAccount(accInfo, eTable, rowIndex, "asodisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("asodisc"), asodisc, "discFooter",
                                    accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        asodisc.setValue(rowIndex, "aDesc", "");
                    }
                } else if ("discRate".equals(columnName)) {
                    // Rate and amount are recomputed from each other by the delegate. The row is
                    // redrawn because the change is made outside the edited cell.
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("accDesc".equals(eTable.getCellColumnName())) {
                    // Shortcuts: .. copies the previous row's description (ignored on row 1) and
                    // // copies row 1's. The description is then resolved to an account among
                    // AR-corresponding accounts.
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1)
                            asodisc.setValue(rowIndex, "accDesc", asodisc.getValue(rowIndex - 1, "accDesc"));
                    } else if (vce.getNewValue().equals("//")) {
                        asodisc.setValue(rowIndex, "accDesc", asodisc.getValue(1, "accDesc"));
                    }
                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
                    loadAccIdFromBjm(asodisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                }
                // Every change in the charge table, whichever column, ends by recomputing
                // ttlCharge, ttlDisc and amt.
                calc_adisc();
            }
        }
    }

    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Commands of the form add_a_b add a remark, passing the second and third
        // underscore-separated parts. So such a command needs at least three parts; for example
        // add_x_y passes x and y.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remaso"), "remaso",
                    splits[2], getBeId());
        }
    }

    @Override
    public void dialogCallback(final ViewActionEvent vae) {
        // Dialogs are matched by name. In the change dialogs, YES clears lines while any other
        // status restores the value stored by valueChange, so the header never disagrees with
        // loaded lines.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        final String dialogName = dialog.getDialogName();
        if ("changeVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Lines are cleared with clearFooter(false) before the flow is rechecked for the
                // new department.
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId",
                        (Long) getVariable("oldVirDeptId"));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        } else if ("changeFlowType".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                // Flow type 0, or a flow whose source module names are empty or contain pro^v^,
                // uses clearFooter(false). Any other flow uses the no-argument clearFooter.
                if (flowTypeId == 0) {
                    clearFooter(false);
                } else {
                    String srcModules = MacBeanUtil
                            .getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if (StringLib.isEmpty(srcModules)
                            || srcModules.contains("pro^v^"))
                        clearFooter(false);
                    else
                        clearFooter();
                }
            } else {
                getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
                WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
            }
        } else if ("changeAsnRefType".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // After clearing, the party and currency are reset to 0, as in the no-lines path
                // of valueChange.
                clearFooter(false);
                getMainData().setValue(1, "asnRefId", 0);
                getMainData().setValue(1, "curId", 0);
                WebUtil.update(new String[]{getMTName() + "_asnRefId",
                        getMTName() + "_curId"});
            } else {
                getMainData().setValue(1, "asnRefType", ConvertLib.toString(getVariable("oldAsnRefType")));
                WebUtil.update(new String[]{getMTName() + "_asnRefType"});
            }
        } else if ("changeAsnRefId".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                // After the lines are cleared, this follows the same order as the no-lines path in
                // valueChange: QC flag, currency and staff, then flow check, then contact.
                setQcRequiredFlag(true);
                checkBsFlow("cusId");
                MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1, "asnRefId"), false);
            } else {
                getMainData().setValue(1, "asnRefId", ConvertLib.toLong(getVariable("oldAsnRefId")));
                WebUtil.update(new String[]{getMTName() + "_asnRefId"});
            }
        } else if ("changeCur".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Lines are cleared before assign_cur applies the new currency. NO puts back the
                // stored oldCurId.
                clearFooter(false);
                assign_cur();
            } else {
                getMainData().setLong(1, "curId", (Long) getVariable("oldCurId"));
                WebUtil.update(new String[]{getMTName() + "_curId"});
            }
        } else if (dialogName.equals(getFTName() + "_proId_sofooter")
                || dialogName.equals(getFTName() + "_proId_dnfooter")) {
            // Both line-level source dialogs load with sot as source table name, at the row the
            // sourceId branch saved in _rowIndex.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil
                            .findComponent("mainFooter");
                    assign_footer(
                            ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")),
                            eTable, lookupResult, "sot");
                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            // Discounts and remarks are loaded whatever the dialog status, as long as their flags
            // are set and the tables parked earlier in view variables exist.
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc"))
                    && getVariable("discTable") != null) {
                assign_disc((SqlTable) getVariable("discTable"));
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks"))
                    && getVariable("remTable") != null
                    && getVariable("remTableName") != null) {
                assign_remarks((SqlTable) getVariable("remTable"),
                        (String) getVariable("remTableName"));
            }
        } else if (dialogName.startsWith("remaso_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // Remark dialogs are named with the remaso_ prefix, and their result is written
                // into the remaso row only on OK.
                MacBeanUtil.loadRemark(getEntity().getData("remaso"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("tablelookup".equals(dialogName)) {
            // Browse-dialog parameters come from the module controller. The row defaults to 1 when
            // absent.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            if (params != null && params.containsKey("rowIndex")) {
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("asodisc_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getADisc(),
                                "discFooter", rowIndex, "accDesc");
                    }
                    // accList holds the accounts from getAccountList. They are assigned starting
                    // at the row after the chosen one, and the returned list replaces the field.
                    if (accList != null && !accList.isEmpty()) {
                        SqlTable asodisc = getEntity().getData("asodisc");
                        accList = MacBeanUtil.assignAccount(asodisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc",
                                getBeId(), getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");
                } else if (params.get("from").equals("asodisc_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog,
                                getADisc(), "discFooter", rowIndex, "accId", "aDesc");
                        EditTable eTable = (EditTable) WebUtil
                                .findComponent("discFooter");
                        // Each updated row is redrawn by its row id, then a single partial update
                        // sends them all.
                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        }
    }

    /**
     * Fills asot from product lookup rows. The first product goes into rowIndex and each further
     * one into a newly added row, copying sourceType and loadOutQty from the starting row; a
     * product whose addRow is refused is skipped. Prices are then fetched once for all filled rows
     * if the flow uses origin pricing, each row's amount is recomputed, then ttlAmt. With
     * clearref, sales reference codes are handled last for the new rows.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        SqlTable asot = getMainFooter();
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        // Origin pricing depends on the module and the starting row's sourceType. It is decided
        // once for the whole batch.
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
        long cusId = getMainData().getLong(1, "asnRefId");
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        // Lookup rows are 1-based. currentIndex stays on rowIndex for the first product and moves
        // to each new row after that.
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("asot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag == false) continue;
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            asot.setValue(currentIndex, "sourceType", sourceType);
            asot.setValue(currentIndex, "loadOutQty", loadOutQty);
            asot.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            asot.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
            asot.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
            asot.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
            asot.setValue(currentIndex, "inventoryItem", proList.getValue(i, "salesPro.id.proco.inventoryItem"));
            asot.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
            asot.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
            asot.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));
            setLookupShow(true, "approvedSalesPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "salesPro.id.price.unitId.unit.");
            // Product picks start with quantity 0, unlike source loads, which take outQty from the
            // source line.
            asot.setValue(currentIndex, "qty", 0);
            asot.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            asot.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
            // The LOT and the sub-footer key are generated per row after its fields are set. Then
            // the model's assignedLookupData runs, which includes this bean's QC override.
            TradeBeanUtil.generateLOT(currentIndex, asot);
            MacUtil.genSubFooterkey(currentIndex, asot);
            getTableModel(eTable.getTableName()).assignedLookupData(
                    eTable.getTableName(), currentIndex, proList, i);
        }
        // Dual units are assigned once for all filled rows, before pricing.
        MacBeanUtil.assignDualUnit(getBeId(), asot, rowIndexs);
        SqlTable priceList = null;
        if (useOrigin){
            // upOrigin and descOrigin must be set on the controller whenever useOrigin is true,
            // since toString on a missing value throws.
            String upOrigin = controller.getVariable("upOrigin").toString();
            String descOrigin = controller.getVariable("descOrigin").toString();
            priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(asot, rowIndexs), upOrigin, descOrigin);
        }
        for (int i : rowIndexs) {
            if (priceList!=null){
                // With a zero exchange rate only descriptions are taken from the price list.
                // Otherwise unit prices are applied too, with the true flag.
                if (getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                }else{
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }
        calc_invamt();
        if(clearref){
            handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), asot, rowIndexs);
        }
    }

    /**
     * Derives the source table name by appending t to the row's sourceType; for example, dn
     * becomes dnt.
     */
    public void assign_footer(final int rowIndex, final EditTable eTable, final SqlTable lookupResult) {
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        assign_footer(rowIndex, eTable, lookupResult, sourceType + "t");
    }

    /**
     * Fills asot from source-document lines picked for rowIndex. The first line goes into that row
     * and each further one into a new row. Prices are copied from the source or refetched by
     * origin, amounts and ttlAmt are recomputed, and reference codes are handled when any line
     * lacks one. An empty or null lookupResult does nothing.
     */
    public void assign_footer(final int rowIndex, final EditTable eTable, final SqlTable lookupResult, String sourceFTName) {
        SqlTable asot;
        EditTableModel tableModel;
        if (lookupResult != null && lookupResult.size() > 0) {
            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            // The header row whose orderId matches the first line is found in the mainTable view
            // variable. It is used to fill header fields and to read the source flow type.
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

            asot = getMainFooter();
            tableModel = getTableModel("asot");
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
            // Whether unit prices and descriptions are refetched instead of copied depends on the
            // source type and on the header and source flow types.
            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean nedRefCode = false;
            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();
            List<Integer> skipCalcAmtList = ListLib.newList();
            // Same row-adding scheme as load_pro_code: a refused addRow skips that source line.
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (flag == false) continue;
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);
                asot.setValue(currentIndex, "sourceType", sourceType);
                asot.setValue(currentIndex, "loadOutQty", loadOutQty);
                asot.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                asot.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                asot.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));
                if (lookupResult.isFieldExist("soId") && lookupResult.isFieldExist("soLot")) {
                    asot.setValue(currentIndex, "soId", lookupResult.getValue(i, "soId"));
                    asot.setValue(currentIndex, "soLot", lookupResult.getValue(i, "soLot"));
                }
                asot.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
                asot.setLong(currentIndex, "pproId", lookupResult.getLong(i, "proId"));
                asot.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                asot.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                asot.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
                // nedRefCode turns true at the first row without a refCode. handleSalesRefcode
                // then runs once for all new rows.
                if (!nedRefCode && StringLib.isEmpty(asot.getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true;
                }
                // Quantities are rounded to the module's quantity decimals from the source outQty
                // and outDualQty.
                asot.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                asot.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
                asot.setValue(currentIndex, "bDesc", lookupResult.getValue(i, "bDesc"));
                asot.setValue(currentIndex, "dDesc", lookupResult.getValue(i, "dDesc"));
                MacBeanUtil.setI18nTextFieldValue(asot, lookupResult, sourceFTName, "asot", "bDesc", currentIndex, i, true);
                MacBeanUtil.setI18nTextFieldValue(asot, lookupResult, sourceFTName, "asot", "dDesc", currentIndex, i, true);
                if (lookupResult.isFieldExist("cuspono")) {
                    asot.setValue(currentIndex, "cuspono", lookupResult.getValue(i, "cuspono"));
                }
                asot.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                asot.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                asot.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
                if (lookupResult.isFieldExist("dualUnitNeed"))
                    asot.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                if (lookupResult.isFieldExist("catchWeightNeed"))
                    asot.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                if (lookupResult.isFieldExist("catchWeightUnit"))
                    asot.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                // Without price origin, the source row's price is applied. If the source line's
                // full quantity is loaded (dnQty, else soQty, equals outQty after rounding), its
                // up, disc and amount are copied unchanged and the row is listed in
                // skipCalcAmtList. Example: with 2 decimals, dnQty 5 and outQty 5.001 both round
                // to 5.00, so dnAmt is kept.
                if (!usePriceOrigin) {
                    getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
                    if (lookupResult.isFieldExist("dnQty") && MathLib.round(lookupResult.getDouble(i, "dnQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "dnAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("soQty") && MathLib.round(lookupResult.getDouble(i, "soQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "soAmt"));
                        skipCalcAmtList.add(currentIndex);
                    }
                } else {
                    // With price origin, descriptions still come from the source row unless
                    // description origin also applies.
                    if (!useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                    }
                }
                // for QC function
                if (TradeUtil.isQCEnabled(getBeId()) && lookupResult.isFieldExist("qcRequired")) {
                    asot.setValue(currentIndex, "qcRequired", lookupResult.getValue(i, "qcRequired"));
                }
                setLookupShow(true,getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i, "sor");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
                TradeBeanUtil.generateLOT(currentIndex, asot);
                MacUtil.genSubFooterkey(currentIndex, asot);
                getTableModel(eTable.getTableName()).assignedLookupData(
                        eTable.getTableName(), currentIndex, lookupResult, i);
            }

            SqlTable priceList = null;
            // One price fetch covers all new rows. When only one origin applies, the other is set
            // equal to it; for example, price origin off and description origin CUSREF sends
            // CUSREF for both.
            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
                if (!usePriceOrigin) {
                    upOrigin = descOrigin;
                } else if (!useDescOrigin) {
                    descOrigin = upOrigin;
                }
                priceList = MacPriceUtil.multi_get_price(Long.valueOf(getMainData().getLong(1, "asnRefId")), MacPriceUtil.buildFooterTable(asot, rowIndexs), upOrigin, descOrigin);
            }
            for (int i : rowIndexs) {
                if (priceList != null) {
                    // Unit prices from the list are applied only with a non-zero exchange rate.
                    // Otherwise only descriptions are applied, and only when description origin is
                    // on.
                    if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
                        getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
                    } else if (useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }
                // Rows whose amount was copied from the source keep it, unless the entity is set
                // to recalculate unit prices.
                if (!skipCalcAmtList.contains(i) || TradeUtil.isRecalcUp(getBeId())) {
                    getCalcDelegate().calc_a_mainfooter_up(i);
                }
            }
            calc_invamt();
            // The whole grid is redrawn only when checkFlowTypeId reports it is needed for the
            // current flow type and source modules.
            if(TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1,"flowTypeId"),getModule(),ConvertLib.toString(getVariable("srcModuleNames")),asot)) {
                eTable.fireTableDataChanged();
            }
            if (nedRefCode) {
                handleSalesRefcode(getBeId(), getMainData().getLong(1, "asnRefId"), (Date) getMainData().getValue(1, "tDate"),
                        ConvertLib.toString(getVariable("descOrigin")), asot, rowIndexs);
            }
        }
    }

    /**
     * Appends charge/discount rows from a source table, with before and after notifications to
     * transaction decorators. Amounts are recomputed from ttlAmt for rate-based rows, and the
     * totals are recomputed. Nothing happens without the discFooter grid or source rows.
     */
    public void assign_disc(final SqlTable sodisc) {
        SqlTable asodisc = getEntity().getData("asodisc");
        EditTable eTable = (EditTable) WebUtil
                .findComponent("discFooter");
        if (eTable != null && sodisc != null && sodisc.size() > 0) {
            final String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
            controller.notifyDecorator(ITransactionDecorator.class,
                    (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), new Object[]{sodisc});
            // rowIndex starts at the last existing row, so the first source row can reuse it when
            // it is blank.
            int rowIndex = asodisc.size();
            Set<Long> accList = new HashSet<>();
            for (int i = 1; i <= sodisc.size(); i++) {
                // With load type 2, the first row seen for each account id is kept. A repeat is
                // kept only when it belongs to the same order as source row 1. Example: account 5
                // from orders 10 and 11, with row 1 in order 10: the order 11 repeat is skipped.
                if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
                    if (!accList.contains(sodisc.getLong(i, "id"))) {
                        accList.add(sodisc.getLong(i, "id"));
                    } else if (sodisc.getLong(i, "orderId") != sodisc.getLong(1, "orderId")) {
                        continue;
                    }
                }
                // Each source row gets a new row, except the first, which reuses the last existing
                // row when one exists and its accId is 0. Example: rows 1 to 3 with row 3 blank:
                // source row 1 fills row 3, source row 2 gets a new row.
                if (i != 1 || rowIndex == 0 || asodisc.getLong(rowIndex, "accId") != 0) {
                    boolean flag = getTableModel("asodisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (flag == false) continue;
                    rowIndex = eTable.getNewIndex();
                }
                // A source row with account id 0 keeps its description and amount but no account.
                // calc_adisc leaves such rows out of the totals.
                if(sodisc.getLong(i, "id")!=0) {
                    asodisc.setValue(rowIndex, "accId", sodisc.getLong(i, "id"));
                    setLookupShow(true,accIdLookup, sodisc, i, "");
                }

                asodisc.setValue(rowIndex, "accDesc", sodisc.getValue(i, "accDesc"));
                asodisc.setValue(rowIndex, "aDesc", sodisc.getValue(i, "desc"));
                asodisc.setValue(rowIndex, "c_d", sodisc.getValue(i, "c_d"));
                asodisc.setValue(rowIndex, "discRate", sodisc.getValue(i, "discRate"));
                double discRate = sodisc.getDouble(i, "discRate");
                // A positive rate recomputes the amount from this document's total. Example:
                // ttlAmt -200 and rate 5 give 10, since the absolute value is used. A rate of 0 or
                // below copies the source amount.
                if (discRate > 0) {
                    asodisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
                } else {
                    asodisc.setValue(rowIndex, "amt", sodisc.getValue(i, "amt"));
                }
                getTableModel(eTable.getTableName()).assignedLookupData(
                        eTable.getTableName(), rowIndex, sodisc, i);
            }
            // One more blank row is added after loading, then the grid is reloaded and the totals
            // recomputed.
            getTableModel("asodisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            MacWebUtil.reloadEditTable("discFooter");
            calc_adisc();
            controller.notifyDecorator(ITransactionDecorator.class,
                    (decorator, params) -> decorator.afterAssignDisc(), null);
        }
    }

    public void assign_remarks(final SqlTable remTable, final String remName) {
        SqlTable remaso = getEntity().getData("remaso");
        // Remarks are copied only when the source table has a remarks column. Tables without one
        // leave remarks as they are.
        boolean fromSource = remTable != null && remTable.isFieldExist("remarks");
        if (remTable != null && remTable.size() > 0) {
            int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
            // A positive load type with a serialNo column sorts the rows by serialNo first, which
            // sets the merge order for load type 2.
            if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
                MacSqlTableLib.changeOrder(remTable, "serialNo");
            }
            // Address and contact fields always come from row 1 of the source table.
            remaso.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
            if(remTable.isFieldExist("shipCodeCode")) {
                setLookupShow(false, "salesShipCode", remTable, 1, "shipCode");
            }
            remaso.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
            remaso.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
            remaso.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
            remaso.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
            remaso.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
            remaso.setValue(1, "telArea", remTable.getValue(1, "telArea"));
            remaso.setValue(1, "tel", remTable.getValue(1, "tel"));
            remaso.setValue(1, "fax", remTable.getValue(1, "fax"));

            remaso.setValue(1, "city", remTable.getValue(1, "city"));
            remaso.setValue(1, "country", remTable.getValue(1, "country"));
            remaso.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
            remaso.setValue(1, "province", remTable.getValue(1, "province"));
            remaso.setValue(1, "email", remTable.getValue(1, "email"));
            remaso.setValue(1, "gpsLong", remTable.getValue(1, "gpsLong"));
            remaso.setValue(1, "gpsLat", remTable.getValue(1, "gpsLat"));
            remaso.setValue(1, "recipient", remTable.getValue(1, "recipient"));

            MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                    "remaso", "shipAd1", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                    "remaso", "shipAd2", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                    "remaso", "shipAd3", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                    "remaso", "shipAd4", 1, 1);
            // Load type 2 merges the text fields of all rows into one, joined with a space. Any
            // other type copies row 1 only.
            if (loadRemType == 2) {
                MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "heading", "remaso", "heading", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "tradeTerm", "remaso", "tradeTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "payTerm", "remaso", "payTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "packing", "remaso", "packing", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "shipMark", "remaso", "shipMark", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "premarks", "remaso", "premarks", 1, " ", true);
                if (fromSource) {
                    MacBeanUtil.setI18nField1vsN(remaso, remTable, remName,
                        "remarks", "remaso", "remarks", 1, " ", true);
                }
            } else {
                remaso.setValue(1, "heading", remTable.getValue(1, "heading"));
                remaso.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
                remaso.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
                remaso.setValue(1, "packing", remTable.getValue(1, "packing"));
                remaso.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));
                if (fromSource) {
                    remaso.setValue(1, "remarks", remTable.getValue(1, "remarks"));
                }

                MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "heading", "remaso", "heading", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "tradeTerm", "remaso", "tradeTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "payTerm", "remaso", "payTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "packing", "remaso", "packing", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "shipMark", "remaso", "shipMark", 1, 1);

                MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "premarks", "remaso", "premarks", 1, 1);

                if (fromSource) {
                    MacBeanUtil.setI18nTextFieldValue(remaso, remTable, remName,
                        "remarks", "remaso", "remarks", 1, 1);
                }

            }

            // Re-renders every remarks field that may have changed, including ship code and
            // address.
            WebUtil.update(new String[]{"remaso_shipCodeId", "remaso_shipAd1",
                    "remaso_shipAd2", "remaso_shipAd3", "remaso_shipAd4",
                    "remaso_telCountry", "remaso_telArea", "remaso_tel", "remaso_fax",
                    "remaso_city", "remaso_country", "remaso_zipcode", "remaso_province",
                    "remaso_email", "remaso_gpsLong","remaso_gpsLat", "remaso_recipient",
                    "remaso_heading",
                    "remaso_tradeTerm", "remaso_payTerm", "remaso_packing",
                    "remaso_shipMark", "remaso_packing", "remaso_remarks",
                    "remaso_premarks"});
        }
    }

    /**
     * After the parent fills the header, an unset party is taken from the first source row: cusId
     * for a customer, venId for any other type. Example: cus with asnRefId 0 and cusId 42 gives
     * 42. An already-set party is kept.
     */
    @Override
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        super.assign_header(sourceType, lookupList, lookupType);

        String asnRefType = getMainData().getValueStr(1, "asnRefType");
        long asnRefId = getMainData().getLong(1, "asnRefId");
        boolean sales = asnRefType.equals("cus");
        if (sales && asnRefId == 0) {
            getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "cusId"));
        } else if (!sales && asnRefId == 0) {
            getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "venId"));
        }

        WebUtil.update(new String[]{getMTName() + "_asnRefId"});
    }

    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        // Only oldso and dn sources load remarks. The picked ids are joined with commas and the
        // trailing one dropped; for example, ids 5 and 7 give "5,7".
        if (isIn(sourceType, new String[]{"oldso", "dn"}) && lookupSourceIdList != null
                && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            // With at least one row the list is never empty. The source type picks the main and
            // remarks table names.
            if (idList.length() > 0) {
                String mainTableName = sourceType.equals("oldso") ? "mainso" : "maindn";
                String remName = sourceType.equals("oldso") ? "remso" : "remdn";
                SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
                assign_remarks(remTable, remName);
            }
        }
    }

    /**
     * Reprices one direct-product line. Price loads on reload or when upOrigin is not PRO;
     * descriptions load on reload or when descOrigin is neither PRO nor CUSREF. Example: a qty
     * change (reload false) with upOrigin PRO and descOrigin CUSREF fetches nothing. Lines of any
     * other sourceType are never repriced here.
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable asot, int rowIndex) {
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        boolean loadUp = asot.getValueStr(rowIndex, "sourceType").equals("pro")
                && (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = asot.getValueStr(rowIndex, "sourceType").equals("pro")
                && (reload || !descOrigin.equals("PRO") && !descOrigin.equals("CUSREF"));
        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(
                    Long.valueOf(getMainData().getLong(1, "asnRefId")),
                    MacPriceUtil.buildFooterTable(asot, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // Unit prices, and the line amount, are updated only with a non-zero exchange
                // rate.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    // When descriptions are not reloaded, packing data is still taken from the
                    // first price row.
                    if (priceList.size() > 0)
                        ProPackUtil.assignPropack(asot, rowIndex, priceList, 1, this);
                }
            }
            // A null or empty price list clears the row's packing data.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(asot, rowIndex);
            }
        }
    }

    /**
     * Same as the three-argument form, but the caller chooses what to load. reload forces both
     * price and description, and the sourceType check is skipped.
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable asot, int rowIndex, boolean loadUp, boolean loadDesc) {
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(
                    Long.valueOf(getMainData().getLong(1, "asnRefId")),
                    MacPriceUtil.buildFooterTable(asot, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    if (priceList.size() > 0)
                        ProPackUtil.assignPropack(asot, rowIndex, priceList, 1, this);
                }
            }
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(asot, rowIndex);
            }
        }
    }

    @Override
    public void calc_invamt() {
        calc_invamt(false);
    }

    /**
     * Sums the line amounts into ttlAmt and, when the total moved, updates the charge table: by
     * default through calc_update_adisc and a grid reload, or with notRecalcADISC only by
     * recomputing the totals. amt is then ttlAmt plus charges minus discounts.
     */
    public void calc_invamt(boolean notRecalcADISC) {
        double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
        double totalamt = 0;

        SqlTable asot = getMainFooter();
        for (int i = 1; i <= asot.size(); i++) {
            // Each line is rounded before summing. Example: two lines of 10.004 with 2 decimals
            // give 20.00, not 20.01.
            totalamt += MathLib.round(asot.getDouble(i, "amt"), getAmtDecimal());
        }

        getMainData().setValue(1, "ttlAmt", totalamt);
        // A change below 1e-07 counts as no change, so float noise does not trigger a discount
        // recalculation.
        if (MathLib.abs(myOriginalTTLAMT - totalamt) > 1e-07) {
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc();
            }
        }
        // Example: ttlAmt 150, ttlCharge 10 and ttlDisc 5 give amt 155.
        getMainData().setValue(1, "amt",
                MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge")
                        - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));

        updateSummaryUI();
    }

    @Override
    public void calc_adisc() {
        // Only rows with an account count. Example: charge 10, discount 4, and a 3 on a row
        // without account give ttlCharge 10, ttlDisc 4, and amt equal to ttlAmt plus 6.
        double ttlCharge = 0;
        double ttlDiscount = 0;
        SqlTable asodisc = getEntity().getData("asodisc");
        for (int i = 1; i <= asodisc.size(); i++) {
            if (asodisc.getLong(i, "accId") != 0) {
                if ("charge".equals(asodisc.getString(i, "c_d"))) {
                    ttlCharge += asodisc.getDouble(i, "amt");
                } else {
                    ttlDiscount += asodisc.getDouble(i, "amt");
                }
            }
        }

        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt",
                MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));

        updateSummaryUI();
    }

    /**
     * Re-renders the four header total fields, whose ids use the mainaso_ prefix.
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[]{"mainaso_ttlAmt", "mainaso_ttlCharge", "mainaso_ttlDisc", "mainaso_amt"});
    }
}
