/*
 * Runs the sales quotation screen as a view-scoped JSF bean. It reacts to module lifecycle
 * callbacks (create, read, refresh, save) and to UI events (lookups, validation, value changes,
 * actions, dialog callbacks). Data lives in the entity's tables: main data row 1, the "qut" item
 * footer, the "qudisc" charge and discount footer, "quphoto" photo rows tied to item rows by
 * footerKey, and the "remqu" remark and shipping table. Item edits flow into price reloads and
 * per-row delegate calculations, then calc_cafcif_up, calc_invamt and calc_adisc, and end in
 * summary field refreshes. The accList field carries leftover accounts from a "qudisc" account
 * lookup into a later table lookup dialog callback.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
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
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputnum.InputNum;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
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
 * Registered as "trdgSalesQuotation" and kept for the life of the view, so instance fields such as
 * accList survive between requests on the same page.
 */
@ManagedBean(name = "trdgSalesQuotation")
@ViewScoped
public class SalesQuotationBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Account ids still to be placed after a multi-account lookup on the "qudisc" accId column;
     * valueChange fills it and dialogCallback hands it to MacBeanUtil.assignAccount, keeping
     * whatever list that call returns.
     */
    List<Long> accList = new ArrayList<Long>();

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new quotation gets the same UI preparation as a refresh, so header locks, labels and
        // the discount account table start out the same way.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status parameter defaults to false when absent, so a plain read leaves the UI as it
        // is and only a read flagged true re-prepares it.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Order matters: the discount account table is refreshed first, then controller variables,
     * then the entity-dependent currency symbol and freight labels, and last the header field
     * locks.
     */
    private void prepareData(ModuleAction action) {
        prepareUIData(action);
        // Stored on the controller for code that reads them by name; "salesMan" is the same lookup
        // type that lookupParameter filters by customer.
        controller.setVariable("footerTableName", "qut");
        controller.setVariable("manPattern", "salesMan");
        SqlEntity entity = getEntity();
        // setCurSym and updateFreightMess both read main data row 1, so they are skipped when no
        // entity is loaded.
        if (entity != null) {
            setCurSym();
            updateFreightMess();
        }
        // When chkload returns true, flow type, customer, currency and rate are disabled together;
        // the virtual department is locked only if TradeUtil.useVirDeptSourceId also holds for the
        // business entity.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, new String[]{getMTName() + "_flowTypeId", getMTName() + "_cusId", getMTName() + "_curId",
                getMTName() + "_rate"});
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()),
                new String[]{getMTName() + "_virDeptId"});
        // The rate field gets its own enabling logic only on an unlocked form; on a locked form it
        // stays disabled from the step above.
        if (!isDisable) {
            enableRateField();
        }
        setVariable("countryList", MacBeanUtil.getISOCountryList());
    }

    private void prepareUIData(ModuleAction action) {
        // getADisc returns null when no entity is loaded, and that null is passed straight to
        // refreshAccTable.
        refreshAccTable(getADisc());
    }

    /**
     * Returns the entity's "qudisc" table, which holds the charge and discount rows, or null with
     * no entity.
     */
    @Override
    public SqlTable getADisc() {
        if (getEntity() == null) {
            return null;
        }
        return getEntity().getData("qudisc");
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // Totals are rebuilt before saving without the cascades: with false, false a changed total
        // goes through the delegate's calc_update_adisc and the calc_ttlcafcif pass is skipped.
        calc_invamt(false, false);
        // Re-sums charge and discount rows into ttlCharge, ttlDisc and amt, again without the
        // calc_ttlcafcif pass.
        calc_adisc(false);
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // A veto from the superclass ends the check at once, before the date is touched.
        boolean ok = super.beforeSaveAction(action);
        if (!ok) {
            return ok;
        }
        // A blank expiry date (null or the empty date) becomes the maximum date, so a quotation with no
        // expiry always passes the date check below.
        if (DateLib.isEmptyDate((Date) getMainData().getValue(1, "expDate"))) {
            getMainData().setValue(1, "expDate", DateLib.getMaxDate());
        }
        // The save is refused only when tDate is strictly later than expDate, so the same day is
        // allowed; tDate on the 10th with expDate on the 9th posts the error and returns false.
        if (((Date) getMainData().getValue(1, "tDate")).compareTo((Date) getMainData().getValue(1, "expDate")) > 0) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.expDateInvalid"), false, true);
            return false;
        }
        return true;
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Deleting an item row also removes its photo rows and recomputes the total.
        if ("qut".equals(tableName)) {
            // The deleted row's footer key is read from the view variable "qut_footerKey"; each
            // "quphoto" row whose footerKey equals it is removed.
            final String myfooterkey = ConvertLib.toString(getVariable(tableName + "_footerKey"));
            TableDeleteAdapter delete = new TableDeleteAdapter(getEntity().getData("quphoto")) {
                @Override
                public boolean condition() {
                    return myfooterkey.equals(src.getString(srcRow, "footerKey"));
                }
            };
            delete.action();
            // Passing true makes a changed total run through calc_adisc, not the delegate's
            // calc_update_adisc.
            calc_invamt(true);
        } else if ("qudisc".equals(tableName)) {
            // Deleting a charge or discount row re-sums ttlCharge, ttlDisc and amt.
            calc_adisc();
        }
    }

    /**
     * Narrows lookup queries by the component and lookup type that raised the event; conditions
     * are added to the parameter's appendConds list.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        // The "dcur" lookup type is tested before the component id, so it wins for any component
        // that uses it.
        if ("dcur".equals(event.getLookupAction().getLookupType())) {
            setlookupParameter(param, "dcur");
        } else if ("discFooter".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // Account lookups in the discount footer list only accounts with isCorrAccAR = 1 in
            // the business entity's chart set; on the accId column they are filtered further by
            // the row's accDesc.
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
                Long coaSetId = MacUtil.getCoaSetId(getBeId());
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
                setlookupParameter(param, "nGroupAcc");
                if (columnName.equals("qudisc_accId"))
                    // to filter accId Lookup
                    loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                // to filter accDesc Lookup
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        } else if ((getMTName() + "_manId").equals(compId)) {
            // Salesperson choices are limited to rows whose hId is the current cusId.
            if ("salesMan".equals(event.getLookupAction().getLookupType())) {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
            }
        } else if ((getMTName() + "_cusId").equals(compId)) {
            // The customer lookup turns off the approval check.
            param.setCheckApv(false);
        } else if ("remqu_shipCodeId".equals(compId)) {
            // Ship codes are limited to rows whose hId is the current cusId, like the salesperson
            // lookup.
            if ("salesShipCode".equals(event.getLookupAction().getLookupType())) {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
            }
        } else if ("mainFooter".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // A product lookup on an item row whose sourceType is "pro" also turns off the
            // approval check.
            if ("proId".equals(columnName)) {
                if ("pro".equals(getMainFooter().getValueStr(index, "sourceType"))) {
                    param.setCheckApv(false);
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        getMainFooter().getValueStr(1, "sourceType");
        // The expiry is compared with the date on save (beforeSaveAction), so the two can be typed in
        // either order.
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if ("qut".equals(eTable.getTableName())) {
                // A non-empty reference code with no lookup match is rejected only when
                // isCusRefCtrl is true; otherwise it is accepted and the superclass check is not
                // run.
                if ("refCode".equals(columnName)) {
                    if (StringLib.isNotEmpty(ve.getNewValue().toString())
                            && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                        return !isCusRefCtrl();
                    }
                } else if (columnName.equals("qty")) {
                    return ConvertLib.toDouble(ve.getNewValue()) >= 0 || ConvertLib.toDouble(ve.getNewValue()) < 0
                            && TradeUtil.checkAllowNegativeQty(getBeId(), getModule());
                }
            }
        }
        // All other components and columns fall through to the superclass validation.
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // The superclass handles the command first; the branches below add quotation-specific
        // behaviour.
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("photo".equals(command)) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The clicked row's index picks the item whose "quphoto" rows are edited.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            MacWebUtil.editProPhoto(rowIndex, getEntity(), getEntity().getData("qut"), "quphoto");
        } else if (command.startsWith("add_")) {
            // The command is expected to have three underscore-separated parts; for "add_a_b", "a"
            // and "b" are passed to MacBeanUtil.addRemark.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remqu"), "remqu", splits[2], getBeId());
        } else if (command.equals("refresh_weightUnit") || command.equals("refresh_measUnit")) {
            // A unit change relabels the freight fields, recomputes freight-inclusive unit prices
            // and redraws the item table.
            updateFreightMess();
            calc_cafcif_up();
            MacWebUtil.reloadEditTable("mainFooter");
        } else if (command.equals("getGPS")) {
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
            SqlTable remqu = getEntity().getData("remqu");
            // The search text is built from the first "remqu" row: province, city and the four
            // shipping address lines, joined by spaces.
            String location = remqu.getString(1, "province") + " " + remqu.getString(1, "city") + " "
                    + MacUtil.getI18nValueStr(remqu, "remqu", 1, "shipAd1") + " " + MacUtil.getI18nValueStr(remqu, "remqu", 1, "shipAd2")
                    + " " + MacUtil.getI18nValueStr(remqu, "remqu", 1, "shipAd3") + " "
                    + MacUtil.getI18nValueStr(remqu, "remqu", 1, "shipAd4");
            // If every part is empty the text is only spaces, and an empty string is sent in its
            // place.
            if (location.replace(" ", "").equals("")) {
                location = "";
            }
            dialog.addParam("location", location);
            dialog.addParam("rowIndex", 1);
            WebUtil.showDialog(dialog);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_cusId").equals(component.getId())) {
            // The old customer is saved so assign_cus can tell a change of customer from a first
            // choice.
            setVariable("oldCusId", ((Long) vce.getOldValue()).longValue());
            // For a customer flagged by efe_check_cli_status, a "blackStatus" confirmation is
            // shown with %1 replaced by the customer label and %2 by the customer code, and
            // assign_cus is not called here.
            if (ErpQueryUtil.efe_check_cli_status((((LookupField) (Object) component).getLookupType()), (Long) vce.getNewValue())) {
                StLookupDto dto = getLookupDto(((LookupField) (Object) component).getLookupType(),
                        ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null,
                        CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2",
                                dto.getCode()), "");
            } else {
                assign_cus();
            }
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            assign_cur();
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // A virtual department change checks the business flow, then reloads prices for the
            // items.
            checkBsFlow("virDeptId");
            reload_price_pro();
        } else if ((getMTName() + "_manId").equals(component.getId())) {
            // A new salesperson fills the contact fields from that contact.
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_freightW").equals(component.getId())) {
            // Freight and insurance rates feed every row's cifUp, so each of these three changes
            // recomputes them and redraws the table.
            calc_cafcif_up();
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_freightM").equals(component.getId())) {
            calc_cafcif_up();
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_insurance").equals(component.getId())) {
            calc_cafcif_up();
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ("remqu_shipCodeId".equals(component.getId())) {
            // A new ship code fills the shipping fields of the "remqu" row.
            MacBeanUtil.assignShipCode(getEntity().getData("remqu"), "remqu", "cusship", (Long) vce.getNewValue(), true);
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The edit table reports a row id; the table model turns it into the SqlTable row
            // index used below.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("mainFooter".equals(component.getId())) {
                SqlTable qut = getEntity().getData(tableName);
                if ("proId".equals(eTable.getCellColumnName())) {

                    SqlTable proList = eTable.getLookupResult();
                    // With matches under the "salesPro" lookup type, load_pro_code fills the row
                    // and may add more; other lookup types do nothing here, and an empty result
                    // clears the row and recomputes the total.
                    if (proList != null && proList.size() > 0) {
                        if (getVarProIdLookupType().equals("salesPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        }
                    } else {
                        clearMainFooterInfo(rowIndex);
                        calc_invamt();
                    }

                } else if ("unitId".equals(eTable.getCellColumnName())) {
                    // The price is force-reloaded only when both product and unit are set; the
                    // unit price is then converted from the old unit to the new one before the row
                    // amount and the total are redone.
                    if (qut.getLong(rowIndex, "proId") != 0 && qut.getLong(rowIndex, "unitId") != 0) {
                        reload_price_one_pro(true, qut, rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("qty".equals(eTable.getCellColumnName())) {
                    if (qut.getLong(rowIndex, "proId") != 0) {
                        // Passing false reloads the price only as the price origins allow; then
                        // the row amount, cartons, total and freight prices follow.
                        reload_price_one_pro(false, qut, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    ProPackUtil.calc_ctn(rowIndex, qut);
                    calc_invamt();
                    calc_cafcif_up();
                } else if ("length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName())
                        || "height".equals(eTable.getCellColumnName())) {
                    // Volume is recomputed in the header's measure unit, and freight prices follow
                    // from it.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, qut);
                    calc_cafcif_up();
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    // A new per-carton count changes the carton count, which feeds freight.
                    ProPackUtil.calc_ctn(rowIndex, qut);
                    calc_cafcif_up();
                } else if ("ctn".equals(eTable.getCellColumnName())) {
                    calc_cafcif_up();
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(qut, rowIndex, this);
                } else if ("up".equals(eTable.getCellColumnName())) {
                    // cifUp is recomputed from the new unit price before the row amount and the
                    // total.
                    calc_cafcif_up();
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("cifUp".equals(eTable.getCellColumnName())) {
                    // A typed cifUp only updates the freight-inclusive total; the next
                    // calc_cafcif_up recomputes it from up and the freight rates.
                    calc_ttlcafcif();
                    updateSummaryUI();
                } else if ("volume".equals(eTable.getCellColumnName())) {
                    calc_cafcif_up();
                } else if ("gw".equals(eTable.getCellColumnName())) {
                    calc_cafcif_up();
                } else if ("disc".equals(eTable.getCellColumnName())) {
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("amt".equals(eTable.getCellColumnName())) {
                    // A typed amount skips the per-row calculation and goes straight into the
                    // freight prices and the total.
                    calc_cafcif_up();
                    calc_invamt();
                } else if ("refCode".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    // The row is filled from a reference code only when the lookup found it, the
                    // row has no product yet, a customer is set and the match carries a product
                    // id.
                    if (MacSqlTableLib.isEmptyTable(lookupList)) {
                        return;
                    }
                    if (getMainFooter().getLong(rowIndex, "proId") != 0 || getMainData().getLong(1, "cusId") == 0) {
                        return;
                    }
                    long loadProId = lookupList.getLong(1, "proId");
                    if (loadProId == 0) {
                        return;
                    }

                    // The product is searched as a "salesPro" on the quotation date; false for
                    // clearref keeps the reference code just typed.
                    SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), "salesPro", null,
                            TradeUtil.getProductSearchCond(loadProId, "salesPro", getMainData().getValueStr(1, "tDate")), null, null, true, false);
                    if (proList == null || proList.size() == 0) {
                        return;
                    }
                    load_pro_code(rowIndex, proList, eTable, false);
                }
            } else if ("discFooter".equals(component.getId())) {
                SqlTable qudisc = getEntity().getData(tableName);
                if ("discRate".equals(eTable.getCellColumnName())) {
                    // Rate and amount on a charge or discount row drive each other through the
                    // delegate.
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                } else if ("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                } else if ("accId".equals(eTable.getCellColumnName())) {
                    final SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {

                        // Without the "ce01_ac" app one account is assigned directly; with it,
                        // accounts not yet placed are kept in accList for the next table lookup
                        // callback.
                        if (AppManager.getApp("ce01_ac") == null) {
                            assignAccount(accInfo, eTable, rowIndex, "qudisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("qudisc"), qudisc, "discFooter", accInfo, eTable, rowIndex,
                                    "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        // An empty account lookup clears the row's aDesc.
                        qudisc.setValue(rowIndex, "aDesc", "");
                    }
                } else if ("accDesc".equals(eTable.getCellColumnName())) {
                    // ".." copies the previous row's accDesc (ignored on row 1), and "//" copies
                    // row 1's, before the account is looked up from the description.
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1) {
                            qudisc.setValue(rowIndex, "accDesc", qudisc.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        qudisc.setValue(rowIndex, "accDesc", qudisc.getValue(1, "accDesc"));
                    }
                    // to load accId frm accDesc
                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
                    loadAccIdFromBjm(qudisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                }
                // Every discount footer change ends by re-summing charges and discounts.
                calc_adisc();
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // Remark dialogs are named with a "remqu_" prefix, and their result is loaded only when
        // closed with OK.
        if (dialog.getDialogName().startsWith("remqu_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remqu"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if (dialog.getDialogName().equals("tablelookup")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            if (params != null && params.containsKey("rowIndex")) {
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("qudisc_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    // Pending accounts are placed from the next row down whether or not the dialog
                    // closed with OK, and the list is replaced by whatever is left.
                    if (!accList.isEmpty()) {
                        SqlTable qudisc = getEntity().getData("qudisc");
                        accList = MacBeanUtil.assignAccount(qudisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc", getBeId(),
                                getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");
                } else if (params.get("from").equals("qudisc_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // Each row the dialog changed is fired as a row update so the partial
                        // table update redraws exactly those rows.
                        List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId",
                                "aDesc");
                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        } else if ("gpsSearch".equals(dialog.getDialogName()) && DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> hm = (HashMap<String, Object>) dialog.getCloseObject();
            MacBeanUtil.assignGpsSearch(getEntity().getData("remqu"), "remqu", 1, "shipAd", hm);
            WebUtil.update(new String[]{"fpDeliveryAddress"});
        }
    }

    @Override
    public void footerDefault(final String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (tableName.equals("qudisc")) {
            SqlTable qudisc = getEntity().getData("qudisc");
            // New charge and discount rows start as "charge"; calc_adisc counts any other c_d
            // value as a discount.
            qudisc.setValue(rowIndex, "c_d", "charge");
        }
    }

    public void assign_cus() {
        // Fills customer header and shipping fields from the chosen customer before the business
        // flow is checked against it.
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remqu"), "remqu", getMainData().getLong(1, "cusId"));
        checkBsFlow("cusId");
        SqlTable qut = getMainFooter();
        // Reference codes are customer specific, so switching from an earlier customer blanks all
        // of them, including the last row.
        if (getVariable("oldCusId") != null && (Long) getVariable("oldCusId") > 0) {
            for (int i = 1; i <= qut.size(); i++) {
                qut.setString(i, "refCode", "");
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    public void load_contact() {
        // Fills contact fields for the current customer, with false where the salesperson change
        // passes true.
        MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1, "cusId"), false);
    }

    /**
     * Computes each item's freight- and insurance-inclusive unit price (cifUp) in two passes and
     * then refreshes the freight-inclusive total.
     */
    public void calc_cafcif_up() {
        SqlTable qut = getMainFooter();
        double freightW = getMainData().getDouble(1, "freightW");
        double freightM = getMainData().getDouble(1, "freightM");
        double sumfw = 0.0;
        double sumfm = 0.0;
        // First pass: weight freight (freightW × gw × ctn) and measure freight (freightM × volume
        // × ctn) are summed over rows with a product and nonzero qty, each row rounded to amount
        // decimals.
        for (int i = 1; i <= qut.size(); i++) {
            if ((qut.getLong(i, "proId") != 0) && (qut.getDouble(i, "qty") != 0)) {
                sumfw += MathLib.round(freightW * qut.getDouble(i, "gw") * qut.getInteger(i, "ctn"), getAmtDecimal());
                sumfm += MathLib.round(freightM * qut.getDouble(i, "volume") * qut.getInteger(i, "ctn"), getAmtDecimal());
            }
        }
        for (int i = 1; i <= qut.size(); i++) {
            if ((qut.getLong(i, "proId") != 0) && (qut.getDouble(i, "qty") != 0)) {
                double freight = 0.0;
                // The larger sum picks the freight basis for every row, and a tie picks measure;
                // freightW 2, gw 5, ctn 10 gives 100 against freightM 30, volume 0.2, ctn 10
                // giving 60, so weight wins.
                if (sumfw > sumfm) {
                    // Freight is spread per unit over the row's qty, which the guard above keeps
                    // nonzero; 100 over qty 50 is 2 per unit.
                    freight = freightW * qut.getDouble(i, "gw") * qut.getInteger(i, "ctn") / qut.getDouble(i, "qty");
                } else {
                    freight = freightM * qut.getDouble(i, "volume") * qut.getInteger(i, "ctn") / qut.getDouble(i, "qty");
                }
                // Insurance is a percentage on unit price plus freight; up 10, freight 2 and
                // insurance 5 give (10 + 2) × 1.05 = 12.6, rounded to unit price decimals. Rows
                // without a product or qty keep their old cifUp.
                qut.setDouble(i, "cifUp", MathLib.round(
                        (qut.getDouble(i, "up") + freight) * (1 + getMainData().getDouble(1, "insurance") / 100), getUpDecimal()));
            }
        }
        calc_ttlcafcif();
    }

    @Override
    public void calc_invamt() {
        // Default path: a changed total goes through the delegate's discount update, and the
        // freight-inclusive total is refreshed.
        calc_invamt(false, true);
    }

    public void calc_invamt(boolean RecalcADISC) {
        calc_invamt(RecalcADISC, true);
    }

    /**
     * Sums item amounts into ttlAmt, updates charges and discounts only if the total moved, then
     * rebuilds the net amount. Each row is rounded before adding: 100.004 and 50 at two decimals
     * give 150.00.
     */
    public void calc_invamt(boolean RecalcADISC, boolean RecalcTtlCafCif) {
        double oldTTLAMT = getMainData().getDouble(1, "ttlAmt");
        double totalamt = 0.0;
        SqlTable qut = getMainFooter();
        for (int i = 1; i <= qut.size(); i++) {
            totalamt += MathLib.round(qut.getDouble(i, "amt"), getAmtDecimal());
        }
        getMainData().setValue(1, "ttlAmt", totalamt);
        // The tolerance keeps floating-point noise from triggering the discount update; with
        // RecalcADISC true, calc_adisc re-sums the charge rows instead of the delegate updating
        // them.
        if ((MathLib.abs(oldTTLAMT - totalamt)) > 0.0000001) {
            if (!RecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc(RecalcTtlCafCif);
            }
        }
        // Runs after the discount step so the updated ttlCharge and ttlDisc are used; ttlAmt 150,
        // charge 10 and discount 5 give 155.
        getMainData().setValue(1, "amt", MathLib.round(
                totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
        if (RecalcTtlCafCif) {
            calc_ttlcafcif();
        }
        updateSummaryUI();
    }

    public void calc_ttlcafcif() {
        // The delegate computes the freight-inclusive total, and only that header field is
        // redrawn.
        getCalcDelegate().calc_ttlcafcif();
        WebUtil.update(new String[]{"mainqu_ttlCfCifAmt"});
    }

    @Override
    public void calc_adisc() {
        calc_adisc(true);
    }

    /**
     * Sums rows that have an account into charges (c_d "charge") or discounts (anything else);
     * rows without an account are ignored. Charge 10 and discounts 3 and 2 with ttlAmt 150 give
     * ttlCharge 10, ttlDisc 5 and amt 155.
     */
    public void calc_adisc(boolean RecalcTtlCafCif) {
        double ttlCharge = 0.0;
        double ttlDiscount = 0.0;
        SqlTable qudisc = getEntity().getData("qudisc");
        for (int i = 1; i <= qudisc.size(); i++) {
            if (qudisc.getLong(i, "accId") != 0) {
                if (qudisc.getString(i, "c_d").equals("charge"))
                    ttlCharge += qudisc.getDouble(i, "amt");
                else
                    ttlDiscount += qudisc.getDouble(i, "amt");
            }

        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        // Only the net amount is rounded; charge and discount amounts are added as stored.
        getMainData().setValue(1, "amt",
                MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));
        if (RecalcTtlCafCif) {
            calc_ttlcafcif();
        }
        updateSummaryUI();
    }

    /**
     * Fills the item row at rowIndex with the first product in proList and adds a new row for each
     * further one, attaching printable photos, fetching prices in one query, recomputing amounts
     * and, when clearref is true, handling reference codes.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        long cusId = getMainData().getLong(1, "cusId");
        final StringBuffer cond = new StringBuffer();
        // One query fetches non-expired, printable photos for all listed products; product ids 5
        // and 7 end the condition with "hId in (5,7)".
        cond.append("#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId in (");
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                cond.append(",");
            }
            cond.append(proList.getLong(i, "id"));
        }
        cond.append(")");
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond(cond.toString()));
        SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
        proPhoto.addDupCol("photoCode", "code");
        // The index is keyed by hId, so seekMultiple with a product id returns the positions of
        // all that product's photos.
        TableStaticIndexAdapter photoStaticIndex = new TableStaticIndexAdapter(proPhoto) {

            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "hId");
            }
        };
        photoStaticIndex.action();
        SqlTable qut = getMainFooter();
        SqlTable quphoto = getEntity().getData("quphoto");
        String proFooterKey = qut.getString(rowIndex, "footerKey");
        // The current row's old photos are removed before the new ones are attached.
        TableDeleteAdapter delete = new TableDeleteAdapter(quphoto) {
            @Override
            public boolean condition() {
                return src.getString(srcRow, "footerKey").equals(proFooterKey);
            }
        };
        delete.action();
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        // Decides whether prices are fetched at all for the loaded rows.
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
        List<Integer> rowIndexs = ListLib.newList();
        int currentIndex = rowIndex;
        for (int i = 1; i <= proList.size(); i++) {
            // the first product fills the current row, the others get new rows
            if (i == 1) {
            } else {
                // If the add-row event is refused, that product is skipped and its row is never
                // filled.
                boolean flag = getTableModel("qut").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            qut.setString(currentIndex, "sourceType", sourceType);
            qut.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            qut.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
            qut.setValue(currentIndex, "bDesc", proList.getString(i, "desc"));
            qut.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            qut.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
            qut.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
            qut.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));

            setLookupShow(true, "salesPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "salesPro.id.price.unitId.unit.");
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
            // Quantities start at zero for every loaded product.
            qut.setValue(currentIndex, "qty", 0);
            qut.setValue(currentIndex, "dualQty", 0);
            TradeBeanUtil.generateLOT(currentIndex, qut);
            // The row's footer key is generated before photos are attached, since each photo row
            // copies it.
            MacUtil.genSubFooterkey(currentIndex, qut);
            Integer[] photoIndex = photoStaticIndex.seekMultiple(qut.getValueStr(currentIndex, "proId"));
            if (photoIndex != null && photoIndex.length > 0) {
                String footerKey = qut.getString(currentIndex, "footerKey");
                for (int photo : photoIndex) {
                    int index = quphoto.addRow();
                    quphoto.setString(index, "footerKey", footerKey);
                    quphoto.setLong(index, "photoId", proPhoto.getLong(photo, "id"));
                    quphoto.setString(index, "desc", proPhoto.getString(photo, "desc"));
                    setLookupShow(true, "proPhoto", proPhoto, photo);
                }
            }

            // Copies the lookup row's data into the table model for the filled row.
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }
        // Dual-unit data is set for all loaded rows at once.
        MacBeanUtil.assignDualUnit(getBeId(), qut, rowIndexs);
        SqlTable priceList = null;
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            // One price query covers every loaded row, using the upOrigin and descOrigin view
            // variables.
            priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(qut, rowIndexs, new String[0]), upOrigin,
                    descOrigin);
        }
        for (int i : rowIndexs) {
            if (priceList != null) {
                // With a nonzero rate the price data sets the unit price too; with a zero rate
                // only the description is applied.
                if (getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            // Each loaded row's amount is recomputed even when no prices were fetched.
            getCalcDelegate().calc_a_mainfooter_up(i);

        }

        calc_cafcif_up();
        calc_invamt();
        if (clearref) {
            // Runs only for product-lookup loads, on the quotation date with the description
            // origin and the loaded rows.
            handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), qut, rowIndexs);
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable qut, int rowIndex) {
        // Both origin variables must be set on the controller, since toString is called on them
        // directly.
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();

        boolean loadUp = qut.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = qut.getValueStr(rowIndex, "sourceType").equals("pro")
                && (reload || (!descOrigin.equals("PRO") && !descOrigin.equals("CUSREF")));
        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(qut, rowIndex, new String[0]), upOrigin, descOrigin);
            if (priceList != null) {
                // The fetched unit price is applied only with a nonzero rate, and then the row
                // amount and freight prices follow.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_cafcif_up();
                }
                // When the description is not loaded, packing data from the first price row is
                // applied instead.
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else if (priceList.size() > 0) {
                    ProPackUtil.assignPropack(qut, rowIndex, priceList, 1, this);
                }
            }
            // A missing or empty price result clears the row's packing data.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(qut, rowIndex);
            }
        }
    }

    public void updateSummaryUI() {
        // Redraws every header and discount summary field the total calculations write.
        WebUtil.update(new String[]{"mainqu_ttlAmt", "mainqu_ttlCharge", "mainqu_ttlDisc", "mainqu_amt", "mainqu_ttlCfCifAmt",
                "disc_ttldisc", "disc_ttlcharge"});
    }

    /**
     * Puts the header's weight and measure units into the freight field labels: any weight unit
     * other than "kg" shows the lb text, and any measure unit other than "cbm" shows the cuft
     * text.
     */
    private void updateFreightMess() {
        String freightW = getMainData().getString(1, "weightUnit");
        String freightM = getMainData().getString(1, "measUnit");
        String weightUnit = freightW.equals("kg") ? CawGlobal.getMess("ce01_core.kg") : CawGlobal.getMess("ce01_core.lb");
        String measUnit = freightM.equals("cbm") ? CawGlobal.getMess("ce01_trdg.cbm") : CawGlobal.getMess("ce01_trdg.cuft");
        String freightWLabel = CawGlobal.getMess("ce01_trdg.freightW");
        String freightMLabel = CawGlobal.getMess("ce01_trdg.freightM");
        freightWLabel = freightWLabel.replaceAll("%weightUnit", weightUnit);
        freightMLabel = freightMLabel.replaceAll("%measureUnit", measUnit);
        // A label is set only when the component is found and is an InputNum.
        if (WebUtil.findComponent("mainqu_freightW") != null
                && (Object) WebUtil.findComponent("mainqu_freightW") instanceof InputNum) {
            ((InputNum) (Object) WebUtil.findComponent("mainqu_freightW")).setLabel(freightWLabel);
        }
        if (WebUtil.findComponent("mainqu_freightM") != null
                && (Object) WebUtil.findComponent("mainqu_freightM") instanceof InputNum) {
            ((InputNum) (Object) WebUtil.findComponent("mainqu_freightM")).setLabel(freightMLabel);
        }
        WebUtil.update(new String[]{"mainqu_freightW", "mainqu_freightM"});
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();

        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(mainFooter, rowIndex, new String[0]), upOrigin, descOrigin);
            if (priceList != null) {
                // The unit price is applied with a nonzero rate when forced or loadUp is set, then
                // the row amount and freight prices follow.
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_cafcif_up();
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else if (priceList.size() > 0) {
                    ProPackUtil.assignPropack(mainFooter, rowIndex, priceList, 1, this);
                }
            }
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(mainFooter, rowIndex);
            }
        }
        // Rebuilds the row's photo rows: non-expired, printable photos of the row's product
        // replace all existing "quphoto" rows with the row's footer key, one new row per photo.
        SqlTable quphoto = getEntity().getData("quphoto");
        final StringBuffer cond = new StringBuffer();
        cond.append("#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId = ");
        cond.append(mainFooter.getLong(rowIndex, "proId"));
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond(cond.toString()));
        SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
        proPhoto.addDupCol("photoCode", "code");
        final String footerKey = mainFooter.getString(rowIndex, "footerKey");
        TableDeleteAdapter delete = new TableDeleteAdapter(quphoto) {
            @Override
            public boolean condition() {
                return src.getString(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();
        if (proPhoto != null && proPhoto.size() > 0) {
            for (int i = 1; i <= proPhoto.size(); i++) {
                int index = quphoto.addRow();
                quphoto.setString(index, "footerKey", footerKey);
                quphoto.setLong(index, "photoId", proPhoto.getLong(i, "id"));
                quphoto.setString(index, "desc", proPhoto.getString(i, "desc"));
                setLookupShow(true, "proPhoto", proPhoto, i);
            }
        }
    }
}
