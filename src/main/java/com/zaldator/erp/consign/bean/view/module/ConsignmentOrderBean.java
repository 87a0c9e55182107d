/*
 * Drives the edit page of a consignment order. The order has a header row from getMainData(),
 * product lines in consigncot, photo rows in consigncophoto linked to lines by footerKey, charge
 * and discount rows in consigncodisc, and one remarks and ship-to row in consignremco. The create,
 * read and refresh hooks rebuild page state through prepareData. validateValue, valueChange,
 * lookupParameter and dialogCallback react to edits, lookups and dialog answers. Line edits feed a
 * chain of totals: calc_invamt sums the lines into ttlAmt, calc_adisc adds charges and subtracts
 * discounts to get amt, and calc_deposit derives the deposit from amt. Header changes that could
 * conflict with loaded lines are first confirmed by a dialog, and the old value is parked in a
 * view variable so dialogCallback can restore it.
 */
package com.zaldator.erp.consign.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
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
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered under the EL name consignConsignmentOrder and view scoped, so accList, qcRequired and
 * the view variables set here persist across requests from the same view.
 */
@ManagedBean(name = "consignConsignmentOrder")
@ViewScoped
public class ConsignmentOrderBean extends MacCalcModuleBean {
    private static final long serialVersionUID = 1L;
    /**
     * Account ids waiting to be written into discount rows. An accId lookup fills it through
     * MacBeanUtil.getAccountList when the ce01_ac app is present. The tablelookup dialog callback
     * then uses it for the rows after the edited one and stores the returned list back here.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * Customer-level QC flag. setQcRequired() refreshes it from the salesCus record. footerDefault
     * uses it as the value for new consigncot rows, and assignedFooterLookupData uses it as a
     * floor that a lookup row can only raise to true.
     */
    boolean qcRequired;

    public boolean isQcRequired() {
        return qcRequired;
    }

    public void setQcRequired(boolean qcRequired) {
        this.qcRequired = qcRequired;
    }

    /**
     * For a new record, the base setup runs first, then prepareData builds page state, and finally
     * the header delivery date dDate is overwritten with DateLib's empty time value, so a new
     * order does not carry a delivery date forward.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        if (getMainData() != null) {
            getMainData().setValue(1, "dDate", DateLib.getEmptyTime());
        }
    }

    /**
     * A read rebuilds page state only when the action carries a status parameter of true. The
     * default of false means a read without that flag leaves lookups, locks and QC columns as they
     * were.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    /**
     * Unlike afterRead, a refresh rebuilds page state unconditionally.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Runs in a fixed order. The discount account table is rebuilt first. footerTableName then
     * tells the controller which footer is the main one. QC columns are added to the footer before
     * they are filled. The deposit controls are enabled or disabled by the sign of amt. Last, the
     * header fields that decide which lines may be loaded are locked or unlocked.
     */
    private void prepareData(ModuleAction action) {
        prepareUIData(action);
        controller.setVariable("footerTableName", "consigncot");

        // A nonzero locId fills the display text of the approvedLoc lookup from the default
        // location DTO. With locId 0 the lookup display is left untouched.
        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }

        setCurSym();
        setQCFields();
        refresh_deposit();

        // When chkload returns true, flow type, customer, currency and rate become read-only. The
        // virtual department is locked only if, in addition, the business entity uses virtual
        // departments as source ids according to TradeUtil.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId", getMTName() + "_cusId", getMTName() + "_curId", getMTName() + "_rate");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
        // enableRateField is consulted only when nothing was locked above. The rate field can
        // therefore still end up disabled depending on what that method decides.
        if (!isDisable) enableRateField();
        // The ISO country list is exposed as the view variable countryList for the page to bind
        // to.
        setVariable("countryList", MacBeanUtil.getISOCountryList());
    }

    /**
     * Declares the qcId, qcLot and qcRequiredDisable columns on the main footer. It fills them
     * through TradeBeanUtil, keyed by the header id and module, only when QC is enabled for the
     * business entity.
     */
    private void setQCFields() {
        SqlTable mainFooter = getMainFooter();
        mainFooter.addField(new SqlTableField("qcId", Long.class));
        mainFooter.addField(new SqlTableField("qcLot", String.class));
        mainFooter.addField(new SqlTableField("qcRequiredDisable", Boolean.class));
        if (TradeUtil.isQCEnabled(getBeId())) {
            TradeBeanUtil.refreshQcFields(getBeId(), getMainData().getLong(1, "id"), getModule(), mainFooter);
        }
    }

    /**
     * Rebuilds the account table used by the charge and discount footer from the current
     * consigncodisc rows.
     */
    private void prepareUIData(ModuleAction action) {
        refreshAccTable(getADisc());
    }


    /**
     * Gives the charge and discount footer table, or null when no entity is loaded.
     */
    public SqlTable getADisc() {
        if (getEntity() == null) return null;
        return getEntity().getData("consigncodisc");
    }

    /**
     * calc_invamt(false, false) lets the charge and discount rows be updated if ttlAmt moved, but
     * it does not touch the deposit. calc_adisc(false) then re-sums charges and discounts, again
     * without recomputing the deposit, so the deposit as currently shown is saved. After that,
     * delivery dates are clamped to the transaction date.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        calc_invamt(false, false);
        calc_adisc(false);
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        // Clamps the header delivery date up to tDate. Example: tDate on day 10 and dDate on day 5
        // gives dDate on day 10; a dDate on or after day 10 is kept.
        if (((Date) getMainData().getValue(1, "dDate")).before(tDate))
            getMainData().setValue(1, "dDate", tDate);

        SqlTable consigncot = getMainFooter();
        // Applies the same clamp to each product line's dDate. Rows are 1-based, so the loop runs
        // from 1 to size inclusive.
        for (int i = 1; i <= consigncot.size(); i++) {
            if (((Date) consigncot.getValue(i, "dDate")).before(tDate))
                consigncot.setValue(i, "dDate", tDate);
        }
    }

    /**
     * Deleting a product line also deletes the photo rows whose footerKey equals the deleted row's
     * key, which is read from the view variable consigncot_footerKey, and then recomputes totals.
     * Deleting a charge or discount row only recomputes the charge and discount totals.
     */
    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("consigncot".equals(tableName)) {
            String myfooterkey = ConvertLib.toString(getVariable(tableName + "_footerKey"));
            // delete.action() removes from consigncophoto the rows for which condition() holds.
            // Here src and srcRow are the photo table and the row being tested.
            TableDeleteAdapter delete = new TableDeleteAdapter(getEntity().getData("consigncophoto")) {
                @Override
                public boolean condition() {
                    return myfooterkey.equals(src.getString(srcRow, "footerKey"));
                }
            };
            delete.action();

            calc_invamt();
        } else if ("consigncodisc".equals(tableName)) {
            calc_adisc();
        }
    }

    /**
     * Narrows lookups by appending conditions to the StParameter. The component id and the lookup
     * type together pick the branch, and a lookup that matches none of the branches gets only the
     * base class parameters.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        if ("dcur".equals(event.getLookupAction().getLookupType())) {
            setlookupParameter(param, "dcur");
        } else if ((getMTName() + "_manId").equals(compId) && "salesMan".equals(event.getLookupAction().getLookupType())) {
            // The salesman lookup is limited to the header customer through hId. With no customer,
            // cusId is 0, so the condition becomes hId = 0 rather than being left out.
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        } else if ("consignremco_shipCodeId".equals(compId) && "salesShipCode".equals(event.getLookupAction().getLookupType())) {
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        } else if ("mainFooter".equals(compId)) {
            int index = event.getLookupAction().getRowIndex();
            if ("multiqu".equals(event.getLookupAction().getLookupType())) {
                // A whole-quotation lookup offers only quotations valid on the order's transaction
                // date, that is tDate <= order tDate <= expDate, and only for a customer whose
                // status is Y and whose expired flag is 0.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                appendConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                appendConds.add(ErpQueryUtil.simpleCond("#multiqu.cusId.cus#.status = 'Y' and #multiqu.cusId.cus#.expired = 0"));

                long cusId = getMainData().getLong(1, "cusId");
                // Customer, currency and virtual department conditions are added only when the
                // header value is nonzero, so an empty header field does not restrict the search.
                // The customer test is an in condition over the id list that getGpCoData returns
                // for the header customer.
                if (cusId != 0) appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0) appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
            } else if ("qufooter".equals(event.getLookupAction().getLookupType())) {
                // Quotation-line lookups reach header fields through the qufooter.hId.multiqu.
                // path. If the row already has a sourceId, the lines are limited to that quotation
                // alone. Otherwise the same validity, status, customer, currency and virtual
                // department rules as for multiqu apply through the path.
                String prefix = "qufooter.hId.multiqu.";
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    appendConds.add(ErpQueryUtil.simpleCond("#qufooter.hId.multiqu.cusId.cus#.status = 'Y' and #qufooter.hId.multiqu.cusId.cus#.expired = 0"));

                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                    long virDeptId = getMainData().getLong(1, "virDeptId");
                    if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0)
                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                }
            }
        } else if ("discFooter".equals(compId)) {
            // getFrom names the column the lookup was opened from. The account lookup is limited
            // to AR correspondence accounts of the current chart set, plus conditions taken from
            // the row's accDesc when opened on accId. The bjm lookup gets conditions from the
            // row's accId when opened on accDesc.
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
                setlookupParameter(param, "nGroupAcc");
                if (columnName.equals("consigncodisc_accId"))
                    loadAcctCondFromBjm(param, getEntity().getData("consigncodisc").getValueStr(index, "accDesc"), getCoaSetId(), getBeId());

            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                if (columnName.equals("consigncodisc_accDesc"))
                    loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        }
    }

    /**
     * Returning false rejects the new value. Header rate, depoRate and deposit return their own
     * result directly without reaching the base check. Rate must be above 0, depoRate must lie
     * within 0 to 100, and deposit must lie within 0 to amt, so with amt 500 a deposit of 600 is
     * refused.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();
        if ((getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(value) > 0;
        } else if ((getMTName() + "_depoRate").equals(id)) {
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        } else if ((getMTName() + "_deposit").equals(id)) {
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= getMainData().getDouble(1, "amt");
        } else if ("consignremco_country".equals(id)) {
            // An empty country skips the code check and falls through to the base validation at
            // the end.
            if (!ve.getNewValue().toString().isEmpty()) {
                return MacUtil.isCountryCode(ve.getNewValue().toString());
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            if ("consigncot".equals(eTable.getTableName())) {
                if ("disc".equals(columnName)) {
                    return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
                } else if ("refCode".equals(columnName)) {
                    // A non-empty reference code that matched no lookup row is accepted only when
                    // customer reference control is off. If it matched, or was empty, the check
                    // falls through to the base validation.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                        return !isCusRefCtrl();
                    }
                } else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{"multiqu"})
                        || columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{"qufooter"})) {
                    // Reached for sourceId through the multiqu lookup or proId through the
                    // qufooter lookup, since && binds before ||. The selection is refused when its
                    // rows mix flow types, customer groups, currencies or, where virtual
                    // departments are used as sources, virtual departments. Each refusal attaches
                    // its own message to the component.
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                            return false;
                        } else if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleCusWarning");
                            return false;
                        } else {
                            // selectDistinctTable leaves one row per distinct curId. Two selected
                            // lines in different currencies give a size of 2 and are refused, and
                            // a null result is refused as well.
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                                return false;
                            }

                            SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                            if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    /**
     * The command string selects the action. photo edits the photos of the clicked product line. A
     * command of the form add_<a>_<b> passes a and b to addRemark for consignremco. getGPS opens
     * the GPS search dialog prefilled with the ship-to address.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("photo".equals(command)) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            MacWebUtil.editProPhoto(rowIndex, getEntity(), getEntity().getData("consigncot"), "consigncophoto");
        } else if (command.startsWith("add_")) {
            // Example: the command add_heading_x splits into add, heading and x, so splits[1] is
            // heading and splits[2] is x.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("consignremco"), "consignremco", splits[2], getBeId());
        } else if (command.equals("getGPS")) {
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
            SqlTable consignremco = getEntity().getData("consignremco");
            // Province, city and the four localized address lines of the single consignremco row
            // are joined with spaces to form the search text.
            String location = consignremco.getString(1, "province") + " " +
                    consignremco.getString(1, "city") + " " +
                    MacUtil.getI18nValueStr(consignremco, "consignremco", 1, "shipAd1") + " " +
                    MacUtil.getI18nValueStr(consignremco, "consignremco", 1, "shipAd2") + " " +
                    MacUtil.getI18nValueStr(consignremco, "consignremco", 1, "shipAd3") + " " +
                    MacUtil.getI18nValueStr(consignremco, "consignremco", 1, "shipAd4");
            // If only separators remain, for example five spaces when all six parts are empty, the
            // dialog receives an empty location instead.
            if (location.replace(" ", "").equals("")) {
                location = "";
            }
            dialog.addParam("location", location);
            // rowIndex 1 matches the single remarks row. The gpsSearch branch of dialogCallback
            // writes the result back into row 1.
            dialog.addParam("rowIndex", 1);
            WebUtil.showDialog(dialog);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // A new header delivery date is copied into dDate and cusDDate of each line that lacks
        // either date or has no product. Lines that already have both dates and a product keep
        // their own dates.
        if ((getMTName() + "_dDate").equals(component.getId())) {
            SqlTable consigncot = getMainFooter();
            for (int i = 1; i <= consigncot.size(); i++) {
                if (DateLib.isEmptyDate((Date) consigncot.getValue(i, "dDate"))
                        || DateLib.isEmptyDate((Date) consigncot.getValue(i, "cusDDate"))
                        || consigncot.getLong(i, "proId") == 0) {
                    consigncot.setValue(i, "dDate", vce.getNewValue());
                    consigncot.setValue(i, "cusDDate", vce.getNewValue());
                }
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_manId").equals(component.getId())) {
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), true);
        } else if ("consignremco_shipCodeId".equals(component.getId())) {
            MacBeanUtil.assignShipCode(getEntity().getData("consignremco"), "consignremco", "cusship", (Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_cusId").equals(component.getId())) {
            // The previous customer is stored first so that a refused dialog can restore it. A
            // customer flagged by efe_check_cli_status triggers the blackStatus question first.
            // Otherwise, existing lines trigger the changeCus question, and with no lines the new
            // customer is applied at once.
            setVariable("oldCusId", ((Long) vce.getOldValue()).longValue());
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = getLookupDto(((LookupField) component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                // In the warning text, %1 becomes the localized customer label and %2 becomes the
                // customer's code from its lookup DTO.
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()), "");
            } else if (hasTableData()) {
                askClearUnmatchCusData("changeCus");
            } else
                assign_cus();
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            // A currency change with existing lines asks changeCur before clearing them. With no
            // lines, the new currency is applied at once.
            setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableData("changeCur");
            } else
                assign_cur();
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // Confirmation is needed only when virtual departments act as source ids and lines
            // exist. Otherwise the flow is rechecked and prices are reloaded immediately.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }
        } else if ((getMTName() + "_depoRate").equals(component.getId())) {
            // A new deposit rate recomputes the deposit, and only the deposit field is redrawn.
            calc_deposit();
            WebUtil.update(getMTName() + "_deposit");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The cell's row id is turned into a 1-based row index through the table model before
            // any SqlTable access in the branches below.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("mainFooter".equals(component.getId())) {
                SqlTable consigncot = getEntity().getData(tableName);
                // For the approvedSalesPro lookup, products are loaded straight into the lines.
                // For the qufooter lookup, the row and the chosen lines are parked in view
                // variables and a price-choice dialog opens, and the answer arrives in
                // dialogCallback as askQuPriceOrigin. An empty lookup clears the line and
                // recomputes totals.
                if ("proId".equals(columnName)) {
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        if (getVarProIdLookupType().equals("approvedSalesPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        } else if (getVarProIdLookupType().equals("qufooter")) {
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            setVariable(getFTName() + "_qufooter", proList);
                            TradeWebUtil.showAskQuPriceDialog();
                        }
                    } else {
                        clearMainFooterInfo(rowIndex);
                        calc_invamt();
                    }
                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        // For a whole quotation, header fields are first taken from it through
                        // assign_header. The ship code is loaded only if the header had no
                        // customer before. The flag passed to askLoadingOption is true when
                        // assign_header left the header flow type unchanged.
                        if (isIn(lookupType, new String[]{"multiqu"})) {
                            boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType, false);
                            if (cusEmpty) load_shipCode();
                            clearMainFooterInfo(rowIndex);
                            setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        // Clearing the source also blanks the source lot and source customer
                        // before totals are recomputed.
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }

                } else if ("refCode".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (MacSqlTableLib.isEmptyTable(lookupList)) return;
                    // Each of these guards returns silently: no lookup match, a product already on
                    // the line, no header customer, or a match that carries no product. Only a
                    // line still without a product gets one from its reference code.
                    if (getMainFooter().getLong(rowIndex, "proId") != 0) return;
                    if (getMainData().getLong(1, "cusId") == 0) return;
                    if (lookupList.getLong(1, "proId") == 0) return;
                    String lookupType = getSourceKeyLookupType(consigncot.getString(rowIndex, "sourceType"));
                    if (lookupType.equals("approvedSalesPro")) {
                        // The product is looked up by the id from the reference match and the
                        // header tDate. clearref is false so the reference code just entered is
                        // not reset.
                        SqlTable proList = ErpQueryUtil.searchWsData(lookupType, null, TradeUtil.getProductSearchCond(lookupList.getLong(1, "proId"), lookupType, getMainData().getValueStr(1, "tDate")));
                        if (!MacSqlTableLib.isEmptyTable(proList)) load_pro_code(rowIndex, proList, eTable, false);
                    } else if (lookupType.equals("qufooter")) {
                        SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            setVariable(getFTName() + "_qufooter", proList);
                            TradeWebUtil.showAskQuPriceDialog();
                        }
                    }
                } else if ("unitId".equals(eTable.getCellColumnName())) {
                    // The price is reloaded with reload true only when both product and unit are
                    // set. The unit price is then converted from the old unit to the new one and
                    // the line amount and totals are recomputed.
                    if (consigncot.getLong(rowIndex, "proId") != 0 && consigncot.getLong(rowIndex, "unitId") != 0)
                        reload_price_one_pro(true, consigncot, rowIndex);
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
                    // reload false means reload_price_one_pro refetches the price only when
                    // upOrigin is not PRO, and the description only when descOrigin is neither PRO
                    // nor CUSREF. The carton count is recomputed last, after the new quantity is
                    // in place.
                    if (consigncot.getLong(rowIndex, "proId") != 0)
                        reload_price_one_pro(false, consigncot, rowIndex);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    ProPackUtil.calc_ctn(rowIndex, consigncot);
                } else if ("length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName()) || "height".equals(eTable.getCellColumnName())) {
                    // Volume is recomputed for any change of length, width or height, using the
                    // header measurement unit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, consigncot);
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    ProPackUtil.calc_ctn(rowIndex, consigncot);
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(consigncot, rowIndex, this);
                }
            } else if ("discFooter".equals(component.getId())) {
                SqlTable consigncodisc = getEntity().getData(tableName);

                // Without the ce01_ac app, the chosen account is written straight into the row.
                // With it, getAccountList fills the rows and returns the account ids still to
                // place, which are kept in accList for the tablelookup callback.
                if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        if (AppManager.getApp("ce01_ac") == null) {
                            assignAccount(accInfo, eTable, rowIndex, "consigncodisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("consigncodisc"), consigncodisc, "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        consigncodisc.setValue(rowIndex, "aDesc", "");
                    }
                } else if ("discRate".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("accDesc".equals(eTable.getCellColumnName())) {
                    if (vce.getNewValue().equals("..")) {
                        // Two shortcuts in accDesc: .. copies the previous row's value, and
                        // nothing happens on row 1; // copies row 1's value. The account is then
                        // resolved from accDesc, restricted to AR correspondence accounts.
                        if (rowIndex > 1) consigncodisc.setValue(rowIndex, "accDesc", consigncodisc.getValue(rowIndex - 1, "accDesc"));
                    } else if (vce.getNewValue().equals("//")) {
                        consigncodisc.setValue(rowIndex, "accDesc", consigncodisc.getValue(1, "accDesc"));
                    }
                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
                    loadAccIdFromBjm(consigncodisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                }
                // Runs after any discFooter edit, including columns not handled above, so charge
                // and discount totals and amt stay in step with the rows.
                calc_adisc();
            }
        }
    }

    /**
     * Dispatches on the dialog name. For the three confirmations, YES continues the change begun
     * in valueChange, and any other answer writes the stored old value back into the header and
     * redraws the field.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialogName)) {
            // YES repeats the same choice valueChange makes for an unflagged customer: ask about
            // existing lines, or apply the customer directly.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (hasTableData()) {
                    askClearUnmatchCusData("changeCus");
                } else {
                    assign_cus();
                }
            } else {
                getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
                WebUtil.update(getMTName() + "_cusId");
            }
        } else if ("changeCus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // clearUnmatchCliFooter runs before assign_cus. Its override here also deletes
                // photo rows left without a line.
                clearUnmatchCliFooter();
                assign_cus();
            } else {
                getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
                WebUtil.update(getMTName() + "_cusId");
            }
        } else if ("changeCur".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                assign_cur();
            } else {
                getMainData().setLong(1, "curId", (Long) getVariable("oldCurId"));
                WebUtil.update(getMTName() + "_curId");
            }
        } else if ("changeVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Unlike the path without confirmation, no price reload follows the flow recheck
                // here.
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        } else if (dialogName.startsWith("consignremco_")) {
            // Remarks dialogs named consignremco_* are applied only on OK, with the dialog name
            // telling loadRemark which remark to fill.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("consignremco"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("tablelookup".equals(dialogName)) {
            // The lookup parameters come from the controller variable browseDataParam. rowIndex
            // defaults to 1 when absent, and lookupResult stays null when the dialog returned no
            // map.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            if (params != null && params.containsKey("rowIndex"))
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));

            Map<String, Object> retMap = (Map<String, Object>) (dialog.getReturn().getResult());
            SqlTable lookupResult = null;
            if (retMap != null)
                lookupResult = (SqlTable) retMap.get("data");
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("consigncodisc_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    // Remaining account ids are assigned starting from the row after the edited
                    // one, and the returned list replaces accList.
                    if (accList != null && !accList.isEmpty()) {
                        SqlTable consigncodisc = getEntity().getData("consigncodisc");
                        accList = MacBeanUtil.assignAccount(consigncodisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");

                } else if (params.get("from").equals("consigncodisc_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId");
                        // aDesc takes desc from the first returned row, or is blanked when nothing
                        // came back, and then the row is redrawn.
                        if (lookupResult != null && lookupResult.size() > 0) {
                            getADisc().setValue(rowIndex, "aDesc", lookupResult.getValue(1, "desc"));
                        } else {
                            getADisc().setValue(rowIndex, "aDesc", "");
                        }
                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        } else if (dialogName.equals("askQuPriceOrigin")) {
            // OK means the line prices come from cifUp; any other close status uses up. Example: a
            // source line with up 10 and cifUp 12 gets 12 on OK and 10 otherwise, unless
            // assign_footer decides to fetch prices by price origin.
            boolean isCifUp = dialog.getCloseStatus() == DialogObject.DialogStatus.OK;
            SqlTable lookupResult = (SqlTable) getVariable(getFTName() + "_qufooter");
            if (lookupResult != null && lookupResult.size() > 0) {
                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult, isCifUp);
                MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                MacWebUtil.partialUpdateEditTable(eTable);
            }
        } else if (dialogName.equals(getFTName() + "_proId_qufooter")) {
            // The lines are loaded only on OK. The discount and remarks blocks below run whatever
            // the close status, driven only by their view flags and whether the tables are
            // present.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) (dialog.getReturn().getResult());
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult, ConvertLib.toBoolean(getVariable(getFTName() + "_cifupOption")));
                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
                assign_disc((SqlTable) getVariable("discTable"));
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null) {
                assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            }
        } else if ("gpsSearch".equals(dialog.getDialogName()) && DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
            // On YES, the GPS result map fills the ship address fields of remarks row 1, and the
            // delivery address panel is redrawn.
            HashMap hm = (HashMap) dialog.getCloseObject();
            MacBeanUtil.assignGpsSearch(getEntity().getData("consignremco"), "consignremco", 1, "shipAd", hm);
            WebUtil.update("fpDeliveryAddress");
        }
    }

    /**
     * Refreshes qcRequired from the header customer's salesCus record. With QC disabled or no
     * customer, the previous flag is kept.
     */
    public void setQcRequired() {
        if (TradeUtil.isQCEnabled(getBeId())) {
            long cusId = getMainData().getLong(1, "cusId");
            if (cusId != 0) {
                this.setQcRequired(ErpQueryUtil.searchData("salesCus", cusId));
            }
        }
    }

    /**
     * Reads qcRequired from row 1 of the customer record. A null or empty record, or QC disabled,
     * leaves the flag unchanged.
     */
    public void setQcRequired(SqlTable cusInfo) {
        if (TradeUtil.isQCEnabled(getBeId()) && cusInfo != null && cusInfo.size() > 0) {
            this.setQcRequired(cusInfo.getBoolean(1, "qcRequired"));
        }
    }

    /**
     * A true customer-level flag wins. Otherwise the lookup row's qcRequired decides, if that
     * column exists. Example: customer false and lookup row true gives true; customer false and no
     * column gives false.
     */
    public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
        if ("consigncot".equals(tableName) && TradeUtil.isQCEnabled(getBeId())) {
            boolean qcRequired = isQcRequired();
            if (!qcRequired && lookupResult.isFieldExist("qcRequired")) {
                qcRequired = ConvertLib.toBoolean(lookupResult.getValue(rowIndex, "qcRequired"));
            }
            getMainFooter().setValue(tarIndex, "qcRequired", qcRequired);
        }
    }

    /**
     * New product lines take the header delivery date for both dDate and cusDDate, plus the QC
     * flag when QC is on. New charge and discount rows start as charge.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("consigncot".equals(tableName)) {
            footer.setValue(rowIndex, "dDate", getMainData().getValue(1, "dDate"));
            footer.setValue(rowIndex, "cusDDate", getMainData().getValue(1, "dDate"));
            if (TradeUtil.isQCEnabled(getBeId())) {
                footer.setValue(rowIndex, "qcRequired", this.isQcRequired());
            }
        } else if ("consigncodisc".equals(tableName)) {
            footer.setString(rowIndex, "c_d", "charge");
        }
    }

    /**
     * Copies customer data into the header and the remarks row, then rechecks the flow. When a
     * previous customer existed, it blanks every line's reference code. Last, it refreshes the QC
     * flag from the new customer.
     */
    public void assign_cus() {
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("consignremco"), "consignremco", getMainData().getLong(1, "cusId"));
        checkBsFlow("cusId");
        SqlTable consigncot = getMainFooter();
        // oldCusId is set only by the customer change handler. A first customer on an order, where
        // the old id is 0 or absent, keeps the lines' reference codes.
        if (getVariable("oldCusId") != null && (Long) getVariable("oldCusId") > 0) {
            for (int i = 1; i <= consigncot.size();i++) consigncot.setString(i, "refCode", "");
            MacWebUtil.reloadEditTable("mainFooter");
        }
        setQcRequired();
    }

    /**
     * Same contact assignment as the salesman change handler, but for the header customer and with
     * the final flag false.
     */
    public void load_contact() {
        MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1, "cusId"), false);
    }

    /**
     * Same ship code assignment as the ship code change handler, but for the header customer and
     * with the final flag false.
     */
    public void load_shipCode() {
        MacBeanUtil.assignShipCode(getEntity().getData("consignremco"), "consignremco", "cusship", getMainData().getLong(1, "cusId"), false);
    }

    /**
     * After the base class clears lines, clearSubFooter removes the photos that no longer belong
     * to a line.
     */
    @Override
    public void clearFooter(boolean delProSource) {
        super.clearFooter(delProSource);
        clearSubFooter();
    }

    @Override
    public void clearUnmatchCliFooter() {
        super.clearUnmatchCliFooter();
        clearSubFooter();
    }

    /**
     * Indexes the remaining lines by footerKey, then deletes each photo row whose footerKey is not
     * found in that index, where seek returns a negative value.
     */
    public void clearSubFooter() {
        SqlTable cot = getMainFooter();
        SqlTable cophoto = getEntity().getData("consigncophoto");
        TableStaticIndexAdapter photoStaticIndex = new TableStaticIndexAdapter(cot) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        photoStaticIndex.action();
        TableDeleteAdapter delete = new TableDeleteAdapter(cophoto) {
            @Override
            public boolean condition() {
                return photoStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
    }

    /**
     * Default totals run: update charge and discount rows if ttlAmt changed, and recompute the
     * deposit.
     */
    public void calc_invamt() {
        calc_invamt(false, true);
    }

    public void calc_invamt(boolean notRecalcADISC) {
        calc_invamt(notRecalcADISC, true);
    }

    /**
     * Each line amount is rounded to the amount decimals before summing into ttlAmt. The header
     * amt is then ttlAmt + ttlCharge - ttlDisc, rounded. Example: lines of 100.004 and 49.996 at 2
     * decimals give 100.00 + 50.00 = 150; with charge 10 and discount 5, amt becomes 155.
     */
    public void calc_invamt(boolean notRecalcADISC, boolean RecalcDeposit) {
        double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
        double totalamt = 0;
        SqlTable consigncot = getMainFooter();
        for (int i = 1; i <= consigncot.size(); i++) {
            totalamt += MathLib.round(consigncot.getDouble(i, "amt"), getAmtDecimal());
        }
        getMainData().setValue(1, "ttlAmt", totalamt);
        // Charge and discount rows are touched only when ttlAmt moved by more than 1e-7. By
        // default calc_update_adisc runs and discFooter is redrawn. With notRecalcADISC, only the
        // charge and discount sums are redone through calc_adisc, which also sets amt before it is
        // set again below.
        if (MathLib.abs(myOriginalTTLAMT - totalamt) > 1.0E-7) {
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc(RecalcDeposit);
            }
        }
        getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
        if (RecalcDeposit) calc_deposit();
        updateSummaryUI();
    }

    public void calc_deposit() {
        refresh_deposit();
        double depoRate = getMainData().getDouble(1, "depoRate");
        if (depoRate < 0 || depoRate > 100) return;
        // A rate outside 0 to 100 returns above, leaving the stored deposit as it was.
        double curDeposit = getMainData().getValueNum(1, "deposit");
        // keep a manually entered deposit when no rate is given
        if (depoRate <= 0 && curDeposit > 0 && curDeposit <= getMainData().getDouble(1, "amt")) return;
        // Deposit is amt × depoRate / 100, rounded and never negative. For example 950 at 20%
        // gives 190.
        double deposit = MathLib.round(getMainData().getDouble(1, "amt") * depoRate / 100, getAmtDecimal());
        // With a negative amt, refresh_deposit has already zeroed the rate, so the product is 0 or
        // -0.0, and Double.max stores 0.
        getMainData().setValue(1, "deposit", Double.max(deposit, 0));
    }

    /**
     * A negative amt zeroes both rate and deposit and disables their fields. Otherwise they are
     * enabled. Either way both fields are redrawn.
     */
    public void refresh_deposit() {
        boolean editable = true;
        if (getMainData().getDouble(1, "amt") < 0) {
            getMainData().setValue(1, "depoRate", 0);
            getMainData().setValue(1, "deposit", 0);
            editable = false;
        }
        WebUtil.setDisabled(!editable, "consignmainco_depoRate", "consignmainco_deposit");
        WebUtil.update("consignmainco_depoRate", "consignmainco_deposit");
    }

    /**
     * Default form recomputes the deposit after the sums.
     */
    public void calc_adisc() {
        calc_adisc(true);
    }

    public void calc_adisc(boolean RecalcDeposit) {
        double ttlCharge = 0;
        double ttlDiscount = 0;
        SqlTable consigncodisc = getEntity().getData("consigncodisc");
        for (int i = 1; i <= consigncodisc.size(); i++) {
            // Rows without an account, where accId is 0, are ignored. The else binds to the inner
            // if, so an accounted row adds to ttlCharge when c_d is charge and to ttlDisc for any
            // other value. Example: charge 20 and discount 5 with ttlAmt 200 give amt 215, and an
            // unaccounted row of 99 adds nothing.
            if (consigncodisc.getLong(i, "accId") != 0)
                if ("charge".equals(consigncodisc.getString(i, "c_d")))
                    ttlCharge += consigncodisc.getDouble(i, "amt");
                else
                    ttlDiscount += consigncodisc.getDouble(i, "amt");
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));
        if (RecalcDeposit) calc_deposit();
        updateSummaryUI();
    }

    public void reload_price_one_pro(boolean reload, SqlTable consigncot, int rowIndex) {
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();

        // Only lines whose sourceType is pro are repriced. The unit price is refetched when reload
        // is true or upOrigin is not PRO. The description is refetched when reload is true or
        // descOrigin is neither PRO nor CUSREF.
        boolean loadUp = consigncot.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = consigncot.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !descOrigin.equals("PRO") && !descOrigin.equals("CUSREF"));
        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(consigncot, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // The fetched unit price is applied only with a nonzero header rate. If the
                // description is not refetched, packing data is taken from the first price row
                // instead.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (loadDesc) getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                else if (priceList.size() > 0) {
                    ProPackUtil.assignPropack(consigncot, rowIndex, priceList, 1, this);
                }
            }
            // A null or empty price list clears the line's packing data.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(consigncot, rowIndex);
            }
        }
    }

    /**
     * Loads one or more products into the lines from rowIndex onwards, attaches their printable
     * photos, applies prices when the flow asks for origin prices, and recomputes totals. Callers
     * pass a non-empty proList.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        //Add photo to consigncophoto
        long cusId = getMainData().getLong(1, "cusId");
        // Builds a raw condition such as #prophoto#.print = 1 and #prophoto#.hId in (7,9) for
        // product ids 7 and 9.
        StringBuffer cond = new StringBuffer();
        cond.append("#prophoto").append("#.print = 1 and ").append("#prophoto").append("#.hId in (");
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) cond.append(",");
            cond.append(proList.getLong(i, "id"));
        }
        cond.append(")");
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond(cond.toString()));
        SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
        proPhoto.addDupCol("photoCode", "code");
        // Photos are indexed by hId, the product id, so seekMultiple can return every photo of one
        // product.
        TableStaticIndexAdapter photoStaticIndex = new TableStaticIndexAdapter(proPhoto) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "hId");
            }
        };
        photoStaticIndex.action();
        SqlTable consigncot = getMainFooter();
        SqlTable consigncophoto = getEntity().getData("consigncophoto");
        // Photos already linked to the target row's footerKey are deleted first, so a row that
        // changes product does not keep the old product's photos.
        String proFooterKey = consigncot.getString(rowIndex, "footerKey");
        TableDeleteAdapter delete = new TableDeleteAdapter(consigncophoto) {
            @Override
            public boolean condition() {
                return src.getString(srcRow, "footerKey").equals(proFooterKey);
            }
        };
        delete.action();

        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

        // useOrigin, taken from BsFlowUtil for this module and source type, decides whether prices
        // are fetched below.
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {//add a footer row for each product
            if (i != 1) {
                // The first product reuses rowIndex, and each further product adds a row. If the
                // table refuses a new row, that product is skipped. Example: three products on row
                // 4 fill row 4 and two newly added rows.
                boolean flag = getTableModel("consigncot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) continue;
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);

            //Assign footer info
            consigncot.setValue(currentIndex, "sourceType", sourceType);
            consigncot.setValue(currentIndex, "loadOutQty", loadOutQty);
            consigncot.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            consigncot.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
            consigncot.setValue(currentIndex, "bDesc", proList.getString(i, "desc"));
            consigncot.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            consigncot.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
            consigncot.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
            consigncot.setValue(currentIndex, "inventoryItem", proList.getValue(i, "salesPro.id.proco.inventoryItem"));
            consigncot.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
            consigncot.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
            consigncot.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));
            setLookupShow(true, "approvedSalesPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "salesPro.id.price.unitId.unit.");
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);

            TradeBeanUtil.generateLOT(currentIndex, consigncot);
            //Assign photo
            MacUtil.genSubFooterkey(currentIndex, consigncot);
            // The photo rows for this product come from the index, and each one is linked to the
            // line's new footerKey from genSubFooterkey.
            Integer[] photoIndex = photoStaticIndex.seekMultiple(consigncot.getValueStr(currentIndex, "proId"));
            if (photoIndex != null && photoIndex.length > 0) {
                String footerKey = consigncot.getString(currentIndex, "footerKey");
                for (int photo : photoIndex) {
                    int index = consigncophoto.addRow();
                    consigncophoto.setString(index, "footerKey", footerKey);
                    consigncophoto.setLong(index, "photoId", proPhoto.getLong(photo, "id"));
                    consigncophoto.setString(index, "desc", proPhoto.getString(photo, "desc"));
                    setLookupShow(true, "proPhoto", proPhoto, photo);
                }
            }
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }

        // Dual units are assigned once for all rows filled above.
        MacBeanUtil.assignDualUnit(getBeId(), consigncot, rowIndexs);


        SqlTable priceList = null;
        // Prices for all new rows come from one multi_get_price call. With a nonzero rate the unit
        // price is applied with the description flag true; with rate 0 only descriptions are
        // applied.
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(consigncot, rowIndexs), upOrigin, descOrigin);
        }

        for (int i : rowIndexs) {
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0)
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                else
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }
        calc_invamt();
        // When clearref is true, reference codes for the new rows are resolved for the header
        // customer and date.
        if (clearref) handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), consigncot, rowIndexs);
    }

    public void updateSummaryUI() {
        WebUtil.update("consignmainco_ttlAmt", "consignmainco_ttlCharge", "consignmainco_ttlDisc", "consignmainco_amt", "consignmainco_depoRate", "consignmainco_deposit");
    }

    /**
     * Loads the quotation lines chosen in the dialog into consigncot from rowIndex onwards. The
     * header row is found in the mainTable view variable by the first line's orderId and passed to
     * assign_header. The ship code is loaded if the header had no customer.
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean isCifUp) {
        if (lookupResult != null && lookupResult.size() > 0) {
            boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
            SqlTable mainTable = ((SqlTable) getVariable("mainTable"));
            SqlTable lotnoTable = ((SqlTable) getVariable("lotnoTable"));
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "", false);
            if (cusEmpty) load_shipCode();
            SqlTable consigncot = getMainFooter();
            EditTableModel tableModel = getTableModel("consigncot");
            // Pointing the table's current cell at rowIndex makes the row update and the later
            // addRow calls work relative to that row.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            // Assign footer info
            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
            // Whether prices and descriptions are refetched by origin depends on the source type
            // and on the header and source flow types.
            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);

            int currentIndex = rowIndex;
            boolean nedRefCode = false;
            List<Integer> rowIndexs = ListLib.newList();
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            for (int i = 1; i <= lookupResult.size(); i++) {//add a footer row for each looked-up line
                if (i != 1) {
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) continue;
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);
                consigncot.setValue(currentIndex, "sourceType", sourceType);
                consigncot.setValue(currentIndex, "loadOutQty", loadOutQty);
                consigncot.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                consigncot.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                consigncot.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));
                consigncot.setLong(currentIndex, "proId", lookupResult.getLong(i, "st_id"));
                consigncot.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
                consigncot.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                if (lookupResult.isFieldExist("dualUnitNeed"))
                    consigncot.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                if (lookupResult.isFieldExist("catchWeightNeed"))
                    consigncot.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                if (lookupResult.isFieldExist("catchWeightUnit"))
                    consigncot.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                // For oldqu the source quantities are copied as they are. Other types use the
                // outstanding outQty and outDualQty, rounded; for example 3.14159 at 2 decimals
                // becomes 3.14.
                if (sourceType.equals("oldqu")) {
                    consigncot.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
                    consigncot.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
                } else {
                    consigncot.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                    consigncot.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
                }
                // Without price origin, the source price and discount are copied, using cifUp or
                // up according to isCifUp.
                if (!usePriceOrigin) {
                    consigncot.setValue(currentIndex, "up", isCifUp ? lookupResult.getValue(i, "cifUp") : lookupResult.getValue(i, "up"));
                    consigncot.setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                }
                if (!useDescOrigin) {
                    getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                }
                consigncot.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
                // If any loaded line arrives without a reference code, handleSalesRefcode runs for
                // the new rows at the end.
                if (!nedRefCode && StringLib.isEmpty(consigncot.getValueStr(currentIndex, "refCode"))) nedRefCode = true;
                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                TradeBeanUtil.generateLOT(currentIndex, consigncot);
                MacUtil.genSubFooterkey(currentIndex, consigncot);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
                TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
            }
            SqlTable priceList = null;
            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
                // One multi_get_price call serves both needs. When only one origin is in use, the
                // other origin is set to the same value, so usePriceOrigin true and useDescOrigin
                // false makes descOrigin equal upOrigin.
                if (!usePriceOrigin) upOrigin = descOrigin;
                else if (!useDescOrigin) descOrigin = upOrigin;
                priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(consigncot, rowIndexs), upOrigin, descOrigin);
            }
            for (int i : rowIndexs) {
                if (priceList != null) {
                    // Origin prices are applied only with a nonzero rate. If the rate is 0 but
                    // descriptions are by origin, only descriptions are applied.
                    if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0)
                        getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
                    else if (useDescOrigin)
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
                getCalcDelegate().calc_a_mainfooter_up(i);
            }
            calc_invamt();
            // When checkFlowTypeId returns true, the whole table is redrawn rather than single
            // rows.
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), consigncot)) {
                eTable.fireTableDataChanged();
            }
            //handle Sales Ref code
            if (nedRefCode) handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"), (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), consigncot, rowIndexs);
        }
    }

    /**
     * Copies rows of discTable into consigncodisc between the decorator's before and after calls.
     * Rate-based rows recompute their amount from the order total, other rows keep the source
     * amount, and then one extra row is added and totals are recomputed.
     */
    private void assign_disc(SqlTable discTable) {
        SqlTable adisc = getADisc();
        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");

        if (eTable != null && discTable != null && discTable.size() > 0) {
            String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
            controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), new Object[]{discTable});
            int rowIndex = adisc.size();
            for (int i = 1; i <= discTable.size(); i++) {
                // The first incoming row overwrites the last existing row if that row has no
                // account. Example: two rows with row 2 empty, so the first copy goes into row 2
                // and later copies get new rows. With no rows, rowIndex is 0 and a row is added.
                if (i == 1 && rowIndex != 0 && adisc.getLong(rowIndex, "accId") == 0) {//edit the exist row
                    //do nothing
                } else {
                    boolean flag = getTableModel("consigncodisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) continue;
                    rowIndex = eTable.getNewIndex();
                }
                //copy information
                if (discTable.getLong(i, "id") != 0) {
                    adisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
                    setLookupShow(true, accIdLookup, discTable, i, "");
                }
                adisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
                adisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
                adisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
                adisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));

                double discRate = discTable.getDouble(i, "discRate");
                // Example: ttlAmt of -200 with discRate 5 gives an amount of 10.
                if (discRate > 0) {
                    //use the absolute total so a negative amount does not give a negative discount
                    adisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100.0, getAmtDecimal()));
                } else {
                    adisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
                }

                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);

            }
            // After copying, one more row is added to the charge and discount table.
            getTableModel("consigncodisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            MacWebUtil.reloadEditTable("discFooter");
            calc_adisc();
            controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.afterAssignDisc(), null);
        }
    }

    /**
     * Header-type fields come from row 1 of remTable, and the terms below come from its last row.
     * With three remark rows, for example, the address comes from row 1 and the heading from row
     * 3.
     */
    private void assign_remarks(SqlTable remTable, String remName) {
        SqlTable consignremco = getEntity().getData("consignremco");
        if (remTable != null && remTable.size() > 0) {
            //Handle header
            consignremco.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
            // The ship code's lookup display is filled only when remTable carries a shipCodeCode
            // column.
            if(remTable.isFieldExist("shipCodeCode")) setLookupShow(false,"salesShipCode", remTable, 1, "shipCode");
            consignremco.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
            consignremco.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
            consignremco.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
            consignremco.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
            consignremco.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
            consignremco.setValue(1, "telArea", remTable.getValue(1, "telArea"));
            consignremco.setValue(1, "tel", remTable.getValue(1, "tel"));
            consignremco.setValue(1, "fax", remTable.getValue(1, "fax"));
            consignremco.setValue(1, "city", remTable.getValue(1, "city"));
            consignremco.setValue(1, "country", remTable.getValue(1, "country"));
            consignremco.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
            consignremco.setValue(1, "province", remTable.getValue(1, "province"));
            consignremco.setValue(1, "email", remTable.getValue(1, "email"));
            consignremco.setValue(1, "gpsLong", remTable.getValue(1, "gpsLong"));
            consignremco.setValue(1, "gpsLat", remTable.getValue(1, "gpsLat"));
            consignremco.setValue(1, "recipient", remTable.getValue(1, "recipient"));
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "consignremco", "shipAd1", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "consignremco", "shipAd2", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "consignremco", "shipAd3", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "consignremco", "shipAd4", 1, 1);

            //Handle footer (Get last value only)
            consignremco.setValue(1, "heading", remTable.getValue(remTable.size(), "heading"));
            consignremco.setValue(1, "tradeTerm", remTable.getValue(remTable.size(), "tradeTerm"));
            consignremco.setValue(1, "payTerm", remTable.getValue(remTable.size(), "payTerm"));
            consignremco.setValue(1, "packing", remTable.getValue(remTable.size(), "packing"));
            consignremco.setValue(1, "shipMark", remTable.getValue(remTable.size(), "shipMark"));
            consignremco.setValue(1, "remarks", remTable.getValue(remTable.size(), "remarks"));
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "heading", "consignremco", "heading", 1, remTable.size());
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "tradeTerm", "consignremco", "tradeTerm", 1, remTable.size());
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "payTerm", "consignremco", "payTerm", 1, remTable.size());
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "packing", "consignremco", "packing", 1, remTable.size());
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "shipMark", "consignremco", "shipMark", 1, remTable.size());
            MacBeanUtil.setI18nTextFieldValue(consignremco, remTable, remName, "remarks", "consignremco", "remarks", 1, remTable.size());

            WebUtil.update("consignremco_shipCodeId", "consignremco_shipAd1", "consignremco_shipAd2", "consignremco_shipAd3",
                    "consignremco_shipAd4", "consignremco_telCountry", "consignremco_telArea", "consignremco_tel", "consignremco_fax",
                    "consignremco_city", "consignremco_country", "consignremco_zipcode", "consignremco_province",
                    "consignremco_email", "consignremco_gpsLong", "consignremco_gpsLat", "consignremco_recipient",
                    "consignremco_heading", "consignremco_tradeTerm", "consignremco_payTerm", "consignremco_packing",
                    "consignremco_shipMark", "consignremco_remarks");
        }
    }

    /**
     * Only oldqu sources load discounts. The ids are joined with a trailing comma, which is then
     * cut off, so ids 5 and 8 query qudisc with id in (5,8).
     */
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"oldqu"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable consigncodisc = ErpQueryUtil.searchDataByCond("qudisc", " id in (" + idList.substring(0, idList.length() - 1) + ")");
                assign_disc(consigncodisc);
            }
        }
    }

    /**
     * Same id handling as handleLoadingDisc, but the remqu rows are passed to assign_remarks under
     * the name remqu.
     */
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"oldqu"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable remqu = ErpQueryUtil.searchDataByCond("remqu", " id in (" + idList.substring(0, idList.length() - 1) + ")");
                assign_remarks(remqu, "remqu");
            }
        }
    }
}
