/*
 * Drives the editing page of a trading module's document: a header row, an item footer table, an
 * optional lot table and an optional discount table, all reached through the controller's entity.
 * controllerInitialized must run first, because it stores the controller and publishes the table
 * names that every later accessor reads (mainFooterName, mainLotnoName, mainDiscName). Later
 * lifecycle callbacks fill defaults and page settings as controller variables. Field events
 * validate input, recalculate prices through the calc delegate and keep lot rows tied to their
 * footer row by footerKey. Dialog callbacks finish what the change handlers started, such as a
 * customer change, an account list or a lot table edit.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.MacCalcDelegateImpl;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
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
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Serves both as the module's view listener and as the helper handed to MacBeanDelegate and
 * MacCalcDelegateImpl. Those delegates can therefore call back into getMainData, getFTName,
 * getMainFooter and the other accessors below, so they read the same live tables as this listener.
 */
public class InventoryListener implements ModuleViewListener, IMacCalculateHelper, IMacBeanHelper {

    private static final long serialVersionUID = -7821120067114087679L;

    /**
     * Set once in controllerInitialized. Nearly every method dereferences it, directly or through
     * the accessors, so none of them may run before that callback.
     */
    ModuleController controller;
    MacBeanDelegate beanDelegate;

    /**
     * Runs before any other callback. It builds the delegates and copies table names from the
     * module's parameters into controller variables. When a parameter key is absent, its variable
     * stays unset: getFTName then yields "", while getLTName and getADiscName yield null, and the
     * handlers treat that as "no such table".
     */
    @Override
    public void controllerInitialized(ViewController rootController) {
        // The cast assumes the root controller is a ModuleController; any other controller type
        // throws ClassCastException here.
        this.controller = (ModuleController) rootController;
        beanDelegate = new MacBeanDelegate(this);
        beanDelegate.init();

        // The calc delegate is kept as a controller variable rather than a field; getCalcDelegate
        // reads it back for every recalculation. It is built with this listener as its helper.
        setVariable("calcDelegate", new MacCalcDelegateImpl(this.controller, this));

        Module module = CawGlobal.getModule(this.controller.getModule());
        if (module != null) {
            if (module.getParam().containsKey("mainFooter"))
                this.controller.setVariable("mainFooterName", (Serializable) module.getParam().get("mainFooter"));
            if (module.getParam().containsKey("mainLotno"))
                this.controller.setVariable("mainLotnoName", (Serializable) module.getParam().get("mainLotno"));
            if (module.getParam().containsKey("mainDisc"))
                this.controller.setVariable("mainDiscName", (Serializable) module.getParam().get("mainDisc"));
            // incADisc is converted with ConvertLib.toBoolean whether or not the module defines
            // that parameter.
            setVariable("incADisc", ConvertLib.toBoolean(module.getParam().get("incADisc")));
        }
        MacBeanUtil.initAssignVariable();
    }

    /**
     * Publishes viewStatus, where true means read-only and false means editable.
     */
    private void initErpModule() {
        boolean coreStatus = MacWebUtil.checkViewStatus(this.getBeId(), this.getModule());
        boolean trdgStatus = TradeWebUtil.checkViewStatus(this.getBeId(), this.getModule());
        // The page becomes read-only if either check fails. For example, core true and trade false
        // gives !true || !false = true, so the view is read-only.
        setVariable("viewStatus", !coreStatus || !trdgStatus); //true: view / false: edit
    }

    /**
     * Called for a new document. prepareData runs first so the decimal and flag variables exist
     * before any defaults are applied. Everything after it is skipped when the entity has no main
     * data.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        prepareData(action);
        if (this.getMainData() != null) {
            initErpModule();
            SqlTable tradingFile = TradeUtil.getTradingSettingData(this.getBeId());
            // The date defaults below apply only when trading settings exist for this business
            // entity.
            if (!MacSqlTableLib.isEmptyTable(tradingFile)) {
                this.getMainData().setValue(1, "dDate", DateLib.getEmptyTime());
                Date tranDate = null;
                // With the "lastInput" setting, the newest document of the same module and
                // business entity, ordered by lastModifyDate descending and limited to one row,
                // supplies the transaction date.
                if (tradingFile.getString(1, "dateSetting").equals("lastInput")) {
                    SqlTable result = ErpQueryUtil.searchDataByCond(this.getMTName(), "ce01Module = '" + this.getModule() + "'" + " and beId = " + this.getBeId() + " order by lastModifyDate desc", 1);
                    if (result != null && result.size() > 0) {
                        tranDate = (Date) result.getValue(1, "tDate");
                    }
                }
                // Falls back to today when the setting is different or when no earlier document
                // was found.
                if (tranDate == null) tranDate = DateLib.getCurDate();
                this.getMainData().setValue(1, "tDate", tranDate);
                // For inventory modules a missing inventory configuration for that date only posts
                // a warning; creating the document is not blocked.
                if (TradeUtil.checkInventoryModule(this.getBeId(), this.getModule())) {
                    if (!TradeBeanUtil.chk_inventory_conf(this.getBeId(), this.getModule(), tranDate))
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_trdg.effectiveInventoryConfNotExists"));
                }
            }

            MacBeanUtil.assginDefStaff(this.getMainData(), this.getMTName());
            // The default flow type is used only when the header has a flowTypeId field and the id
            // resolves in the approvedBsFLowType lookup. Otherwise the field keeps whatever value
            // it had.
            if (this.getMainData().isFieldExist("flowTypeId")) {
                long flowTypeId = TradeUtil.getDefFlowType(this.getBeId(), this.getModule());
                SqlTable flowTable = ErpQueryUtil.searchData("approvedBsFLowType", flowTypeId);
                if (flowTable != null && flowTable.size() > 0) {
                    this.getMainData().setValue(1, "flowTypeId", flowTypeId);
                    setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, this.getModule()));
                    // Re-reads flowTypeId from the header row just written, so the application
                    // condition matches the stored value.
                    TradeBeanUtil.resetBsFlowApplicationCond(this.controller, this.getMainData().getLong(1, "flowTypeId"));
                }
            }
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        // The page is prepared again only when the read action carries a true status; a missing
        // status counts as false.
        boolean flag = (boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if (flag) {
            prepareData(action);
            initErpModule();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    /**
     * Publishes the per-business-entity and per-module settings the page needs as controller
     * variables: decimals, dual-unit and lot flags, sales or purchase mode and revision rules. It
     * runs on create, on refresh and on a read that carries a status.
     */
    private void prepareData(ModuleAction action) {
        this.controller.setVariable("dualQtyDecimal", getDualQtyDecimal());
        this.controller.setVariable("isDualUnitEnabled", TradeUtil.isDualUnitEnabled(this.getBeId()));
        this.controller.setVariable("isCatchWeightModule", TradeUtil.checkCatchWeightModule(this.getBeId(), this.getModule()));

        this.controller.setVariable("amtDecimal", getAmtDecimal());

        this.controller.setVariable("qtyDecimal", getQtyDecimal());
        this.controller.setVariable("upDecimal", getUpDecimal());

        this.controller.setVariable("ucDecimal", TradeUtil.getUcDecimal(this.getBeId()));
        this.controller.setVariable("isInventoryModule", TradeUtil.checkInventoryModule(this.getBeId(), this.getModule()));

        this.controller.setVariable("showCus", TradeUtil.isSalesEditor(this.getModule(), this.getBeId()));
        this.controller.setVariable("showVen", TradeUtil.isPurchaseEditor(this.getModule(), this.getBeId()));
        this.controller.setVariable("useLotno", isUseLotno());
        this.controller.setVariable("useLotnoTable", TradeUtil.checkUseLotnoTable(this.getBeId(), this.getModule()));
        this.controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(this.getBeId()));


        // Builds both origin option sets, once with true and once with false. The same pair is
        // rebuilt on a language change in actionPerformed.
        TradeBeanUtil.creatOriginOption(this.getBeId(), this.getModule(), true, this.controller, this.getMainData());
        TradeBeanUtil.creatOriginOption(this.getBeId(), this.getModule(), false, this.controller, this.getMainData());

        if (TradeUtil.checkInventoryModule(this.getBeId(), this.getModule())) {
            TradeBeanUtil.prepareLotnoInfo(this.getBeId(), this.getModule(), this.controller);
        }

        // Single quotes in the module name are doubled before it is placed in a SQL string
        // literal. For example, a module named a'b becomes 'a''b'.
        String cond = "beId = " + this.getBeId() + " and moduleType =" + " '" + this.getModule().replace("'", "''") + "'";
        SqlTable versionsetting = ErpQueryUtil.searchDataByCond("versionsetting", cond);
        // revDisabled and revType are read by validateValue and valueChange for the revision
        // field. When there is no versionsetting row, the field is disabled and treated as a
        // numeric sequence.
        if (versionsetting != null && versionsetting.size() > 0) {
            setVariable("revDisabled", !versionsetting.getBoolean(1, "manualUpdate"));
            setVariable("revType", versionsetting.getString(1, "sequenceType"));
        } else {
            setVariable("revDisabled", true);
            setVariable("revType", "NumSequence");
        }

        // Publishes one decimal setting per numeric lot attribute, as numAttr1Deci through
        // numAttrNDeci, where N is TradeStaticVar.numLotnoAttr.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            this.controller.setVariable("numAttr" + i + "Deci", TradeUtil.getLotnoNumAttrDeci(this.getBeId(), i));
        }

        MacBeanUtil.refreshAccTable(this.getADisc());
    }

    /**
     * Returning false rejects the new value. Components and columns not matched below fall through
     * to true.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component.getId().equals("mainFooter")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            // The row index comes from the edit table's current cell.
            int rowIndex = MacWebUtil.getEditTableRowIndex((EditTable) component);
            if (columnName.equals("lotno")) {
                // A lot number cannot be entered before the row has a product, that is, while
                // proId is 0.
                if (this.getMainFooter().getLong(rowIndex, "proId") == 0) return false;
                SqlTable proList = eTable.getLookupResult();
                // A typed lot number with no lookup pick is checked by validLotnoInput. When a
                // lookup row was picked, the value is accepted through the final return true.
                if (proList == null || proList.size() == 0) {
                    return TradeBeanUtil.validLotnoInput(component, this.getBeId(), this.getMainData().getValueStr(1, "code"), this.getMainFooter(), rowIndex, ConvertLib.toString(ve.getNewValue()));
                }
            } else if (columnName.equals("qty")) {
                // Zero and positive quantities always pass. A negative quantity passes only when
                // the module allows negatives: -3 is rejected if checkAllowNegativeQty is false
                // and accepted if it is true.
                return ConvertLib.toDouble(ve.getNewValue()) >= 0 || ConvertLib.toDouble(ve.getNewValue()) < 0 && TradeUtil.checkAllowNegativeQty(this.getBeId(), this.getModule());
            } else if (columnName.equals("amt")) {
                // A negative amount is accepted only on a row whose quantity is already negative.
                return ConvertLib.toDouble(ve.getNewValue()) >= 0 || ConvertLib.toDouble(ve.getNewValue()) < 0 && this.getMainFooter().getDouble(rowIndex, "qty") < 0;

            }
        } else if ((this.getMTName() + "_tDate").equals(component.getId())) {
            if (TradeUtil.checkInventoryModule(this.getBeId(), this.getModule())) {
                // A transaction date with no effective inventory configuration is rejected with a
                // message, unlike afterCreated, which only warns.
                if (!TradeBeanUtil.chk_inventory_conf(this.getBeId(), this.getModule(), (Date) ve.getNewValue())) {
                    MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.effectiveInventoryConfNotExists"});
                    return false;
                }
            }
        } else if ((this.getMTName() + "_rate").equals(component.getId())) {
            // The exchange rate must be strictly positive; 0 and negative values are rejected.
            return ConvertLib.toDouble(ve.getNewValue()) > 0;
        } else if ((this.getMTName() + "_rev").equals(component.getId())) {
            // Every character must be a digit for a numeric sequence, or an uppercase A to Z
            // otherwise. For example, "12" passes a numeric sequence, "AB" passes a letter
            // sequence, and "ab" fails.
            boolean numSequence = ConvertLib.toString(this.getVariable("revType")).equals("NumSequence");
            String thisSeq = ConvertLib.toString(ve.getNewValue());
            char[] charArray = thisSeq.toCharArray();
            for (int i = charArray.length - 1; i >= 0; i--) {
                if (numSequence) {
                    if (charArray[i] < '0' || charArray[i] > '9') return false;
                } else {
                    if (charArray[i] < 'A' || charArray[i] > 'Z') return false;
                }
            }
            if (numSequence) {
                // A numeric revision that parses to zero, such as "000", is rejected, while "007"
                // passes. Letter revisions that passed the character check are accepted.
                return ConvertLib.toInteger(thisSeq) != 0;
            } else
                return true;
        }
        return true;
    }

    /**
     * Reacts to committed field changes on the header and on the footer and discount tables.
     * Recalculations go through the calc delegate so amounts stay consistent with the header rate.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        if ((this.getMTName() + "_tDate").equals(component.getId())) {
            TradeBeanUtil.chk_header_date(this, vce, "mainFooter");
        } else if ((this.getMTName() + "_curId").equals(component.getId())) {
            // A currency change refreshes the header rate field for the new currency as of tDate.
            MacBeanUtil.setRateField(this.getMainData(), this.getDomCurId(), "curId", "rate", this.getMTName() + "_rate", "tDate");
        } else if ((this.getMTName() + "_staffId").equals(component.getId())) {
            // Changing the staff member reassigns the department from that staff member and then
            // rechecks the business flow for the staffId change.
            MacBeanUtil.assignCndept(this.getMainData(), (Long) vce.getNewValue(), this.getMTName());
            TradeBeanUtil.checkBsFlow(this.getMTName(), this.getMainData(), this.getFTName(), this.getMainFooter(), this.controller, "staffId");
        } else if ((this.getMTName() + "_doctypeId").equals(component.getId())) {
            TradeBeanUtil.checkBsFlow(this.getMTName(), this.getMainData(), this.getFTName(), this.getMainFooter(), this.controller, "doctypeId");
        } else if ((this.getMTName() + "_cnDeptId").equals(component.getId())) {
            TradeBeanUtil.checkBsFlow(this.getMTName(), this.getMainData(), this.getFTName(), this.getMainFooter(), this.controller, "cnDeptId");
        } else if (component.getId().equals(this.getMTName() + "_locId")) {
            // A header location change is pushed to every footer row that has no product or no
            // location yet; rows that have both keep their own location.
            EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
            if (eTable != null) {
                SqlTable mFooter = this.getMainFooter();
                String locLookup = MacWebUtil.getLookupType(eTable, "locId");
                for (int i = 1; i <= mFooter.size(); i++) {
                    if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0) {
                        mFooter.setValue(i, "locId", this.getMainData().getValue(1, "locId"));
                    }
                }
                // Caches the header location under the footer's locId lookup type, so the reloaded
                // table can show it without another lookup.
                StLookupLib.cacheDto(locLookup, getDefaultLocDto());
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if ((this.getMTName() + "_cusId").equals(component.getId())) {
            // The previous customer is saved first, so dialogCallback can put it back when the
            // "changeCus" question is not answered YES.
            this.setVariable("oldCusId", ((Long) vce.getOldValue()).longValue());
            // A customer flagged by efe_check_cli_status triggers the "blackStatus" question, with
            // %1 replaced by the customer label and %2 by its code. This branch does not assign
            // the customer.
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = StLookupLib.getDto(((LookupField) component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()), "");
            } else {
                // With footer rows present, the user is asked whether to clear rows that do not
                // match the new customer, and the answer arrives in dialogCallback as "changeCus".
                // With no rows, the customer is assigned at once.
                if (hasTableData()) {
                    askClearUnmatchCusData("changeCus");
                } else {
                    assign_cus();
                }
            }
        } else if ((this.getMTName() + "_venId").equals(component.getId())) {
            // Same flow as the customer branch, using oldVenId and the "changeVen" dialog.
            this.setVariable("oldVenId", ((Long) vce.getOldValue()).longValue());
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = StLookupLib.getDto(((LookupField) component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.ven")).replace("%2", dto.getCode()), "");
            } else {
                if (hasTableData()) {
                    askClearUnmatchVenData("changeVen");
                } else {
                    assign_ven();
                }
            }
        } else if (component.getId().equals(this.getMTName() + "_rev")) {
            boolean numSequence = ConvertLib.toString(this.getVariable("revType")).equals("NumSequence");
            String thisSeq = ConvertLib.toString(vce.getNewValue());
            // Numeric revisions are stored as integers and the field is redrawn, so "007" is saved
            // and shown as 7. Letter revisions are left as typed.
            if (numSequence) {
                this.getMainData().setValue(1, "rev", ConvertLib.toInteger(thisSeq));
                WebUtil.update(new String[]{this.getMTName() + "_rev"});
            }
        } else if ("discFooter".equals(component.getId())) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            // Discount rows are addressed by converting the edit table's row id into a row index
            // through the table model.
            int rowIndex = this.getTableModel(this.getADiscName()).getRowIndex((eTable).getCellRowid());
            if ("accId".equals(columnName)) {
                SqlTable accInfo = eTable.getLookupResult();
                if (accInfo != null && accInfo.size() > 0) {
                    // Without the ce01_ac flag the picked account is written straight into the
                    // row. With it, the remaining picked accounts are kept in accList so the
                    // tablelookup callback can fill the following rows.
                    if (!MacUtil.getFlag("ce01_ac")) {
                        TradeBeanUtil.assignAccount(accInfo, eTable, rowIndex, this.getADisc());
                    } else {
                        accList = MacBeanUtil.getAccountList(this.getTableModel(getADiscName()), this.getADisc(), "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc", this.getBeId(), this.getMainData().getValueStr(1, "tDate"));
                    }
                } else {
                    // Clearing the account lookup also clears the row's aDesc.
                    this.getADisc().setValue(rowIndex, "aDesc", "");
                }
            } else if ("discRate".equals(columnName)) {
                (this.getCalcDelegate()).calc_a_adisc_discrate(rowIndex);
                // The row is redrawn because the delegate changed other cells of the same row.
                eTable.fireTableRowUpdate(eTable.getCellRowid());
            } else if ("amt".equals(columnName)) {
                this.getCalcDelegate().calc_a_adisc_amt(rowIndex);
                eTable.fireTableRowUpdate(eTable.getCellRowid());
            } else if ("accDesc".equals(eTable.getCellColumnName())) {
                // Shortcuts for the account description: ".." copies the previous row's value
                // (ignored on row 1) and "//" copies the first row's value.
                if (vce.getNewValue().equals("..")) {
                    if (rowIndex > 1)
                        this.getADisc().setValue(rowIndex, "accDesc", this.getADisc().getValue(rowIndex - 1, "accDesc"));
                } else if (vce.getNewValue().equals("//")) {
                    this.getADisc().setValue(rowIndex, "accDesc", this.getADisc().getValue(1, "accDesc"));
                }
                List<FormatCond> bjmtConds = ListLib.newList();
                // Restricts the text-to-account search to AR corresponding accounts.
                bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
                // The account is derived from the description only while the row has no account
                // yet.
                if (this.getADisc().getLong(rowIndex, "accId") == 0) {
                    MacBeanUtil.loadAccIdFromBjm(this.getADisc(), "discFooter", rowIndex, "accId", "accDesc", MacUtil.getCoaSetId(this.getBeId()), bjmtConds, this.getBeId());
                }
            }
            // Runs after every discount table change, whichever column triggered it.
            calc_adisc();
        } else if (component.getId().equals("mainFooter")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            int rowIndex = this.getTableModel(this.getFTName()).getRowIndex(eTable.getCellRowid());
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    // newLotno is read before assignedLotnoFieldValue writes into the row, so the
                    // row's earlier mode decides how lotNoId is set.
                    int newLotNo = this.getMainFooter().getInteger(rowIndex, "newLotno");
                    TradeBeanUtil.assignedLotnoFieldValue(this.getMainFooter(), rowIndex, proList, 1);
                    // For an existing lot (0) the row links to the picked lot's st_id. For a new
                    // lot (1) the link and lotnoLot are cleared, because a new lot has no stored
                    // record yet.
                    if (newLotNo == 0) {
                        this.getMainFooter().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                        this.getMainFooter().setValue(rowIndex, "lotNoId", 0);
                        this.getMainFooter().setValue(rowIndex, "lotnoLot", "");
                    }
                } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                    TradeBeanUtil.clearLotnoInfo(this.getMainFooter(), rowIndex);
                } else {
                    // A typed lot number with no lookup match turns the row into a new lot.
                    // lotNoId is zeroed only when the row was in existing-lot mode.
                    if (this.getMainFooter().getInteger(rowIndex, "newLotno") == 0) {
                        this.getMainFooter().setValue(rowIndex, "lotNoId", 0);
                    }
                    this.getMainFooter().setValue(rowIndex, "newLotno", 1);
                }
            } else if (columnName.equals("newLotno")) {
                TradeBeanUtil.clearLotnoInfo(this.getMainFooter(), rowIndex);
                // The new mode is written after clearLotnoInfo, so the toggled value is what
                // remains on the row.
                this.getMainFooter().setValue(rowIndex, "newLotno", vce.getNewValue());
            } else if (MacUtil.isIn(columnName, new String[]{"qty"})) {
                // A quantity change recalculates the price-derived values first and then the lot
                // outstanding quantity.
                this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                this.getCalcDelegate().calc_a_mainfooter_lotnoOutQty(rowIndex);
            } else if (MacUtil.isIn(columnName, new String[]{"unit"})) {
                // A new unit from the lookup reprices the row for the current customer or vendor
                // using the stored price and description origins. The price is applied only when
                // the header rate is nonzero, and the last flag is true for every editor except
                // sales.
                if (eTable.getLookupResult() != null && eTable.getLookupResult().size() > 0) {
                    String ucOrigin = ConvertLib.toString((Object) this.controller.getVariable("upOrigin"));
                    String descOrigin = ConvertLib.toString((Object) this.controller.getVariable("descOrigin"));
                    long refId = getCliId();
                    SqlTable priceList = MacPriceUtil.multi_get_price(refId, MacPriceUtil.buildFooterTable(this.getMainFooter(), rowIndex, new String[0]), ucOrigin, descOrigin);
                    if (this.getMainData().getDouble(1, "rate") != 0) {
                        if (priceList != null) {
                            this.getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, !TradeUtil.isSalesEditor(this.getModule(), this.getBeId()));
                        }
                    }
                    this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                // The lot outstanding quantity is recalculated even when the unit lookup returned
                // nothing.
                this.getCalcDelegate().calc_a_mainfooter_lotnoOutQty(rowIndex);
            } else if (eTable.getCellColumnName().equals("up")) {
                this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("disc")) {
                this.getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
            } else if (columnName.equals("amt")) {
                // When the business entity recalculates unit price from amount: up = amt / qty /
                // (1 - disc/100), rounded to the unit price decimals. For example, amt 90, qty 10
                // and disc 10 give 90 / 10 / 0.9 = 10. The guard skips disc 100 and qty 0, which
                // would divide by zero.
                if (TradeUtil.isRecalcUp(this.getBeId())) {
                    double qty = this.getMainFooter().getDouble(rowIndex, getInChargeQtyField());
                    double disc = this.getMainFooter().getDouble(rowIndex, "disc");
                    if (disc != 100 && qty != 0) {
                        this.getMainFooter().setValue(
                                rowIndex,
                                getFooterUpField(),
                                MathLib.round(this.getMainFooter().getDouble(rowIndex, "amt") / qty / (1 - (disc / 100)),
                                        this.getUpDecimal()));
                    }
                }
            } else if (eTable.getCellColumnName().equals("proId")) {
                // A product lookup may return several products. The first fills the current row
                // and each later one is written into a newly added row.
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() != 0) {
                    // Rows are filled only when the lookup result carries the price unit column.
                    // Without it, this branch changes nothing.
                    if (proList.isFieldExist("stkPro.id.price.id")) {
                        String ucOrigin = ConvertLib.toString((Object) this.controller.getVariable("upOrigin"));
                        String descOrigin = ConvertLib.toString((Object) this.controller.getVariable("descOrigin"));
                        long refId = getCliId();
                        // Prices for all picked products are fetched in one call, keyed by product
                        // id and price unit id.
                        SqlTable priceList = MacPriceUtil.multi_get_price(refId, MacPriceUtil.buildFooterTable(proList, new String[]{"id", "stkPro.id.price.id"}), ucOrigin, descOrigin);
                        SqlTable proInfo = ErpQueryUtil.getProInfo(proList, this.getBeId(), "id");
                        String locTypeList = TradeUtil.getLocTypeIdList(this.getBeId(), this.getModule());
                        // Row 1 of the result uses the current row. For later rows an addRow event
                        // is fired; if the table refuses it, that product is skipped, and
                        // otherwise rowIndex moves to the new row.
                        for (int i = 1; i <= proList.size(); ++i) {
                            if (i != 1) {
                                boolean flag = this.getTableModel(this.getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag) continue;
                                rowIndex = eTable.getNewIndex();
                            }
                            this.getMainFooter().setValue(rowIndex, "proId", proList.getValue(i, "id"));
                            this.getMainFooter().setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
                            this.getMainFooter().setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));


                            this.getMainFooter().setValue(rowIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));

                            MacBeanUtil.setLookupShow(true, "stkPro", proList, i, "", null);
                            MacBeanUtil.setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.", null);

                            MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proInfo, "pro", "desc", this.getFTName(), "bDesc", rowIndex, i);
                            MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proInfo, "pro", this.getFTName(), "dDesc", rowIndex, i);
                            // With a nonzero header rate the price is applied and recalculated;
                            // with a zero rate only the description part of the price data is
                            // used.
                            if (priceList != null) {
                                if (this.getMainData().getDouble(1, "rate") != 0) {
                                    this.getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, !TradeUtil.isSalesEditor(this.getModule(), this.getBeId()));
                                    this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                                } else {
                                    this.getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                                }
                            }
                            if (proInfo != null) {
                                // Finds this row's product in proInfo by proId; -1 means no match,
                                // and the row keeps its lookup values only.
                                int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, this.getMainFooter(), rowIndex);
                                if (rec != -1) {
                                    this.getMainFooter().setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                                    this.getMainFooter().setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                                    this.getMainFooter().setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                                    // The product's own location is used only when it is nonzero
                                    // and its location type is in the module's list. The list and
                                    // the type are wrapped in commas so ids match whole: list "1,
                                    // 12" becomes ",1,12,", and type 2 looks for ",2," and is not
                                    // found.
                                    if (proInfo.getLong(rec, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proInfo.getLong(rec, "locTypeId") + ",")) {
                                        this.getMainFooter().setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
                                        MacBeanUtil.setLookupShow(true, "approvedLoc", proInfo, rec, "loc", null);
                                    } else {
                                        this.getMainFooter().setValue(rowIndex, "locId", this.getMainData().getValue(1, "locId"));
                                    }


                                    // Expiry date: expDay 0 gives the maximum date, meaning no
                                    // expiry. Otherwise it is tDate plus expDay in expDayUnit, for
                                    // example 30 of the given unit after tDate.
                                    if (TradeUtil.checkUseLotnoExpDate(this.getBeId()) && this.getMainFooter().isFieldExist("lotnoExpDate")) {
                                        int expDay = (int) proInfo.getValueNum(rec, "expDay");
                                        String expDayUnit = proInfo.getValueStr(rec, "expDayUnit");
                                        if (expDay == 0) {
                                            this.getMainFooter().setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
                                        } else {
                                            this.getMainFooter().setValue(rowIndex, "lotnoExpDate", DateLib.dateAdd((Date) this.getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                                        }
                                    }

                                }
                            }
                            // Gives the row its own LOT and footerKey. footerKey is what links lot
                            // table rows to this footer row in afterFooterDelete, actionPerformed
                            // and dialogCallback.
                            TradeBeanUtil.generateLOT(rowIndex, this.getMainFooter());
                            MacUtil.genSubFooterkey(rowIndex, this.getMainFooter());
                            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
                        }
                    }
                } else {
                    // Clearing the product clears the row's product data; the lot table is passed
                    // in as well.
                    TradeBeanUtil.clearMainFooterInfo(this.getMainFooter(), this.getMainLotno(), rowIndex);
                }
            }
        }
    }

    /**
     * Narrows a lookup by adding conditions to the parameter's append list in place. Only the
     * first matching branch applies.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();

        if (event.getLookupAction().getLookupType().equals("loc") || event.getLookupAction().getLookupType().equals("approvedLoc")) {
            String locTypeList = TradeUtil.getLocTypeIdList(this.getBeId(), this.getModule());
            // A location type list of "0" adds no restriction.
            if (!locTypeList.equals("0")) {
                appendConds.add(ErpQueryUtil.simpleCond("locTypeId", "in", locTypeList));
            }
        } else if (!StringLib.isEmpty(this.getMTName()) && event.getComponentId() != null && (this.getMTName() + "_flowTypeId").equals(event.getComponentId())
                && (event.getLookupAction().getLookupType().equals("bsFLowType") || event.getLookupAction().getLookupType().equals("approvedBsFLowType"))) {
            BsFlowUtil.setlookupParameter(param, this.getMainData(), this.getModule(), this.getBeId(), true);
        } else if (event.getLookupAction().getLookupType().equals("doctype") || event.getLookupAction().getLookupType().equals("approvedDoctype")) {
            // Document types are limited to those with a doctypet line for this module marked
            // required.
            appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id" + " and doctypet.module = '" + this.getModule() + "' and doctypet.required = 1)"));
        } else if (event.getStSearch().equals("lotcost")) {
            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", this.getBeId() + ""));
            appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
            if (event.getComponentId().equals("mainFooter")) {
                int index = event.getLookupAction().getRowIndex();
                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", this.getMainFooter().getValueStr(index, "proId")));
                appendConds.add(ErpQueryUtil.simpleCond("tranDate", "<=", this.getMainData().getValueStr(1, "tDate")));
                // When neither the business entity nor the row enforces sole lot numbers, the
                // search switches to lotcostDup and its format is reset to null.
                if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno") && !this.getMainFooter().getBoolean(index, "soleLotno")) {
                    event.getLookupAction().setLookupType("lotcostDup");
                    param.setStSearch("lotcostDup");
                    param.setFormat(null);
                }
                if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getMainData().isFieldExist("virDeptId")) {
                    // With virtual department lots, only lots from stock movements of the header's
                    // virtual department are offered.
                    appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType" + " and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = " + this.getMainData().getLong(1, "virDeptId") + ")"));
                }

                // With showLotnowpos set, only lots whose calc_locstklvl result for this document,
                // date and product is nonzero are offered.
                if (ConvertLib.toBoolean(getVariable("showLotnowpos"))) {
                    FormatCond cond = new FormatCond();
                    cond.setCondString("calc_locstklvl(" + this.getBeId() + ", '" + this.getModule() + "', " + this.getMainData().getValueStr(1, "id") + ", '" + this.getMainData().getValueStr(1, "tDate") + "', 0, " + this.getMainFooter().getValueStr(index, "proId") + ",  #lotcost#.id) != 0");
                    appendConds.add(cond);
                }
            }
        } else if ("discFooter".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // Account lookups list AR corresponding accounts of the business entity's chart. When
            // opened from the accId column, the row's description text narrows them further.
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(this.getBeId()) + ""));
                MacBeanUtil.setlookupParameter(param, "nGroupAcc", this.getBeId());
                if (columnName.equals(this.getADiscName() + "_accId")) {
                    MacBeanUtil.loadAcctCondFromBjm(param, this.getADisc().getValueStr(index, "accDesc"), MacUtil.getCoaSetId(this.getBeId()), this.getBeId());
                }
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                MacBeanUtil.setlookupParameter(param, "bjm", this.getBeId());
                // The bjm lookup is narrowed by the row's current account id.
                MacBeanUtil.loadBjmCondFromAcct(param, this.getADisc().getLong(index, "accId"));
            }
        } else if (StringLib.isEmpty(this.getFTName()) || this.getMainFooter() == null || StringLib.isEmpty(event.getComponentId()) || !event.getComponentId().equals("mainFooter")) {
        } else {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // The unit lookup lists the row product's unexpired units that are effective on the
            // header date. A blank header date uses today.
            if (columnName.equals("unitId") && event.getLookupAction().getLookupType().equals("proUnit")) {
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", this.getMainFooter().getLong(index, "proId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
                String tDate = this.getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate)) tDate = DateLib.dateToString(DateLib.getCurDate());
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
            } else if (columnName.equals("proId")) {
                String tDate = this.getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate)) tDate = DateLib.dateToString(DateLib.getCurDate());
                String lookupType = event.getLookupAction().getLookupType();
                appendConds.addAll(TradeUtil.getProductSearchCond(lookupType, tDate));
            }
        }
    }

    /**
     * For the footer lotno column, the lookup icon is hidden only when the row has a product, is
     * in new-lot mode and sole lot numbers apply (business entity setting or row flag). Every
     * other cell shows its icon.
     */
    @Override
    public boolean footerCellShowLookupIcon(String tableName, int rowIndex, String columnName) {
        if (StringLib.isEmpty(this.getFTName()))
            return true;
        if (tableName.equals(this.getFTName()) && columnName.equals("lotno")) {
            return this.getMainFooter().getLong(rowIndex, "proId") == 0
                    || this.getMainFooter().getInteger(rowIndex, "newLotno") == 0 || (!TradeUtil.checkSoleLotno(this.getBeId()) && !this.getMainFooter().getBoolean(rowIndex, "soleLotno"));
        }
        return true;
    }

    /**
     * Decides cell editability per footer row. Columns of other tables, and every column when no
     * footer table is configured, stay editable.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (StringLib.isEmpty(this.getFTName()))
            return true;
        if (this.getMainFooter() != null && tableName.equals(this.getFTName())) {
            // Amount editability is one business entity setting for all rows.
            if (columnName.equals("amt")) {
                return TradeUtil.isEditAmt(this.getBeId());
            }

            if (isLotnoControlField(columnName)) {
                // Lot columns are locked on a row whose product does not use lots or is not an
                // inventory item. Rows without a product are not locked by this check.
                if ((!this.getMainFooter().getBoolean(rowIndex, "useLotno") || !this.getMainFooter().getBoolean(rowIndex, "inventoryItem")) && this.getMainFooter().getLong(rowIndex, "proId") != 0)
                    return false;
                // The lot table button needs a product, a location and lot table mode.
                if (columnName.equals("lotNoTable")) {
                    return this.getMainFooter().getLong(rowIndex, "proId") != 0
                            && this.getMainFooter().getLong(rowIndex, "locId") != 0
                            && TradeUtil.checkUseLotnoTable(this.getBeId(), this.getModule());
                } else {
                    // newLotno and lotno are always editable here. Every other lot column is
                    // editable only on a new-lot row (newLotno 1), because an existing lot's
                    // attributes come from its record.
                    if (MacUtil.isIn(columnName, new String[]{"newLotno"}))
                        return true;
                    if (MacUtil.isIn(columnName, new String[]{"lotno"}))
                        return true;

                    if (!MacUtil.isIn(columnName, new String[]{"lotno"})) {
                        return this.getMainFooter().getInteger(rowIndex, "newLotno") == 1;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A new footer row takes the header location.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        if (this.getFTName().equals(tableName))
            this.getMainFooter().setValue(rowIndex, "locId", this.getMainData().getValue(1, "locId"));

        if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName())) {
            // Without lot table mode, a new row gets the maximum expiry date and empty-time date
            // attributes.
            if (!TradeUtil.checkUseLotnoTable(this.getBeId(), this.getModule())) {
                this.getMainFooter().setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
                this.getMainFooter().setValue(rowIndex, "lotnoDateAttr1", DateLib.getEmptyTime());
                this.getMainFooter().setValue(rowIndex, "lotnoDateAttr2", DateLib.getEmptyTime());
                this.getMainFooter().setValue(rowIndex, "lotnoDateAttr3", DateLib.getEmptyTime());
            }
        }

    }

    /**
     * Remembers the deleted row's footerKey under "<table>_footerKey" so afterFooterDelete can
     * remove that row's lot entries. It always returns true, so deletion is never blocked here.
     */
    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals(this.getFTName())) {
            this.setVariable(tableName + "_footerKey", this.getMainFooter().getValueStr(rowIndex, "footerKey")); //record footer key which will be deleted
        }
        return true;
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        // A duplicated row gets fresh LOT and footerKey values, so it does not share lot table
        // rows with the row it was copied from.
        if (tableName.equals(this.getFTName())) {
            if (this.getMainFooter().isFieldExist("proId"))
                TradeBeanUtil.generateLOT(tarIndex, this.getMainFooter());

            if (this.getMainFooter().isFieldExist("footerKey"))
                MacUtil.genSubFooterkey(tarIndex, this.getMainFooter());
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        // Skipped when the footer and lot tables have the same name. Otherwise the lot rows with
        // the remembered footerKey are deleted.
        if (tableName.equals(this.getFTName()) && !this.getFTName().equals(this.getLTName())) {
            calc_invamt();
            if (this.getMainLotno() != null && this.getVariable(tableName + "_footerKey") != null) {
                String myfooterkey = ConvertLib.toString(this.getVariable(tableName + "_footerKey"));
                ITableDelete delete = new TableDeleteAdapter(this.getMainLotno()) {
                    @Override
                    public boolean condition() {
                        return myfooterkey.equals(getMainLotno().getString(srcRow, "footerKey"));
                    }
                };
                delete.action();
            }
        }
    }

    /**
     * Lot columns are a fixed set of names plus every column starting with lotnoTextAttr,
     * lotnoDateAttr, lotnoNumAttr or lotnoLookupAttr.
     */
    private boolean isLotnoControlField(String columnName) {
        boolean flag = false;
        if (MacUtil.isIn(columnName, new String[]{"lotNoTable", "newLotno", "lotNoId", "lotnoOutQty", "lotno", "lotnoLot", "lotnoExpDate"})) {
            flag = true;
        } else if (columnName.startsWith("lotnoTextAttr") || columnName.startsWith("lotnoDateAttr") || columnName.startsWith("lotnoNumAttr") || columnName.startsWith("lotnoLookupAttr")) {
            flag = true;
        }
        return flag;
    }

    //lookup
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (StringLib.isEmpty(this.getFTName()))
            return "";

        if (tableName.equals(this.getFTName()) && columnName.equals("proId")) {
            return "stPro";
        }
        return "";
    }

    /**
     * Among lot columns, only lotno, lotnoLot and lotnoExpDate are required.
     */
    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        if (StringLib.isEmpty(this.getFTName()))
            return false;
        if (tableName.equals(this.getFTName()) && isLotnoControlField(columnName)) {
            if (MacUtil.isIn(columnName, new String[]{"lotno", "lotnoLot", "lotnoExpDate"})) {
                return true;
            }
        }
        return false;
    }


    /**
     * Columns that are not lot columns are always visible. Lot columns show only when a footer
     * exists, the business entity uses lots and the module is an inventory module.
     */
    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (StringLib.isEmpty(this.getFTName()))
            return true;
        if (!(tableName.equals(this.getFTName()) && isLotnoControlField(columnName)))
            return true;

        if (this.getMainFooter() != null
                && TradeUtil.getUseLotno(this.getBeId())
                && TradeUtil.checkInventoryModule(this.getBeId(), this.getModule())) {
            // In lot table mode only the table button and the outstanding quantity are shown; the
            // inline lot fields stay hidden.
            if (TradeUtil.checkUseLotnoTable(this.getBeId(), this.getModule())) {
                if (MacUtil.isIn(columnName, new String[]{"lotNoTable", "lotnoOutQty"})) {
                    return true;
                }
            } else {
                if (MacUtil.isIn(columnName, new String[]{"newLotno", "lotno"})) {
                    return true;
                }

                if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(this.getBeId());
                }

                if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(this.getBeId());
                }

                if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    // The attribute setting name comes from the column name, so lotnoTextAttr1 is
                    // checked as useTextAttr1.
                    return TradeUtil.checkUseLotnoAttr(this.getBeId(), columnName.replace("lotno", "use"));
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Handles toolbar and row actions. Commands other than these three are ignored.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if (command.equals("viewLocLvl") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            TradeWebUtil.view_location_stock_level(rowIndex, new String[]{this.getFTName(), "stkPro"});
        } else if ("lotNoTable".equals(command) && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // The row's lot entries, matched by footerKey, are copied into an empty table with the
            // lot table's structure. The dialog edits this copy, and the lot table changes only in
            // dialogCallback on OK.
            String footerKey = this.getMainFooter().getValueStr(rowIndex, "footerKey");
            final SqlTable lotnoTable = this.getMainLotno().genEmptyTable();
            ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, this.getMainLotno()) {
                @Override
                public boolean condition() {
                    return getMainLotno().getValueStr(incRow, "footerKey").equals(footerKey);
                }
            };
            lotnoAppend.action();

            // A second location id is passed only for moving modules whose footer has alocId;
            // otherwise 0.
            long alocId = TradeUtil.isMovingModule(this.getModule()) && this.getMainFooter().isFieldExist("alocId") ? this.getMainFooter().getLong(rowIndex, "alocId") : 0;
            TradeWebUtil.edit_lotno_table("mainFooter",
                    this.getFTName(),
                    this.getLTName(),
                    this.getBeId(),
                    this.controller.getMenuCode(),
                    this.getMainData().getValueStr(1, "code"),
                    this.getMainData().getValueStr(1, "tDate"),
                    rowIndex,
                    footerKey,
                    this.getMainFooter().getLong(rowIndex, "proId"),
                    this.getMainFooter().getLong(rowIndex, "locId"),
                    alocId,
                    this.getMainFooter().getLong(rowIndex, "unitId"),
                    this.getMainFooter().getDouble(rowIndex, "qty"),
                    lotnoTable,
                    this.getMainFooter().getBoolean(rowIndex, "soleLotno"),
                    this.getMainFooter().getValueStr(rowIndex, "sourceType"),
                    this.getMainFooter().getLong(rowIndex, "sourceId"),
                    this.getMainData().getLong(1, "id")
                    , ConvertLib.toBoolean(getVariable("showLotnowpos")), ConvertLib.toBoolean(getVariable("showLotnownz")));

        } else if ("langChanged".equals(vae.getActionCommand())) {
            // After a language change, both origin option sets are rebuilt through the overload
            // that takes no main data.
            TradeBeanUtil.creatOriginOption(this.getBeId(), this.getModule(), true, this.controller);
            TradeBeanUtil.creatOriginOption(this.getBeId(), this.getModule(), false, this.controller);
        }
    }


    /**
     * Completes work started elsewhere: the lot table dialog, the account table lookup and the
     * customer or vendor change questions.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        if ("lotNoTable".equals(dialogName)) {
            // On OK the row's lot entries are replaced: every entry with the returned footerKey is
            // deleted, then the dialog rows with a lot number, or marked as a new lot, and a
            // nonzero quantity are appended.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                final SqlTable lookupResult = (SqlTable) retMap.get("data");
                int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
                final String footerKey = ConvertLib.toString(retMap.get("footerKey"));
                double ttlQty = ConvertLib.toDouble(retMap.get("ttlQty"));
                ITableDelete delete = new TableDeleteAdapter(this.getMainLotno()) {
                    @Override
                    public boolean condition() {
                        return getMainLotno().getValueStr(srcRow, "footerKey").equals(footerKey);
                    }
                };
                delete.action();

                ITableAppend lotnoAppend = new TableAppendAuto(this.getMainLotno(), lookupResult) {
                    @Override
                    public boolean condition() {
                        return (!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno")) || lookupResult.getInteger(incRow, "newLotno") == 1) && lookupResult.getDouble(incRow, "qty") != 0;
                    }
                };
                lotnoAppend.action();
                // When the row quantity covers the lot total, or the total is 0, the remainder
                // becomes lotnoOutQty: qty 10 and total 7 give 3. When the total is larger, qty 5
                // and total 8 give qty 8, lotnoOutQty 0 and a price recalculation.
                if (this.getMainFooter().getDouble(rowIndex, "qty") >= ttlQty || ttlQty == 0) {
                    this.getMainFooter().setValue(rowIndex, "lotnoOutQty", MathLib.round(this.getMainFooter().getDouble(rowIndex, "qty") - ttlQty, this.getQtyDecimal()));
                } else {
                    this.getMainFooter().setValue(rowIndex, "qty", ttlQty);
                    this.getMainFooter().setValue(rowIndex, "lotnoOutQty", 0);
                    this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                UIComponent comp = WebUtil.findComponent("mainFooter");
                if (comp != null) {
                    ((EditTable) comp).fireTableRowUpdate(this.getTableModel(this.getFTName()).getRowId(rowIndex));
                    MacWebUtil.partialUpdateEditTable((EditTable) comp);
                }
            }
        } else if ("tablelookup".equals(dialogName)) {
            Object obj = (Map) controller.getVariable("browseDataParam");
            Map<String, Object> params = obj != null ? (Map<String, Object>) obj : null;
            // Without a rowIndex in browseDataParam, row 1 is assumed.
            int rowIndex = 1;
            if (params != null && params.containsKey("rowIndex"))
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals(this.getADiscName() + "_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        MacWebUtil.loadBjmFromDialog(dialog, this.getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    // Accounts still pending from the accId change are assigned starting at the
                    // next row, and accList keeps whatever the call returns.
                    if (accList != null && !accList.isEmpty()) {
                        accList = MacBeanUtil.assignAccount(this.getADisc(), "discFooter", rowIndex + 1, accList, "accId", "accDesc", this.getBeId(), this.getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");
                } else if (params.get("from").equals(this.getADiscName() + "_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        List<Integer> updatedRowIndexes = MacWebUtil.loadAcctIdFromDialog(dialog, this.getADisc(), "discFooter", rowIndex, "accId", "aDesc");
                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                        // Each row changed by the dialog is redrawn by converting its index back
                        // to a row id.
                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        } else if ("changeCus".equals(dialog.getDialogName())) {
            // YES clears footer rows that do not match the new customer and assigns it. Any other
            // answer restores the customer saved in valueChange and redraws the field.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearUnmatchCliFooter();
                assign_cus();
            } else {
                this.getMainData().setLong(1, "cusId", (Long) this.getVariable("oldCusId"));
                WebUtil.update(new String[]{this.getMTName() + "_cusId"});
            }
        } else if ("changeVen".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearUnmatchCliFooter();
                assign_ven();
            } else {
                this.getMainData().setLong(1, "venId", (Long) this.getVariable("oldVenId"));
                WebUtil.update(new String[]{this.getMTName() + "_venId"});
            }
        }
    }

    /**
     * Cached location lookup data for the header location, refetched only when the header locId
     * differs from the cached id.
     */
    private StLookupDto defaultLocDto = new StLookupDto();

    public StLookupDto getDefaultLocDto() {
        long locId = this.getMainData().getLong(1, "locId");
        if (defaultLocDto.getId() != locId) {
            defaultLocDto = StLookupLib.getDto("approvedLoc", locId);
        }
        return defaultLocDto;
    }

    //==interface
    @Override
    public String getFTName() {
        // Returns "" when the module defines no footer table; the footer handlers test for this.
        if (!StringLib.isEmpty(ConvertLib.toString((Object) controller.getVariable("mainFooterName")))) {
            return ConvertLib.toString((Object) controller.getVariable("mainFooterName"));
        }
        return "";
    }

    @Override
    public SqlTable getMainFooter() {
        // Returns null when no footer table name is configured.
        if (!StringLib.isEmpty(getFTName()))
            return controller.getEntity().getData(getFTName());
        else
            return null;
    }

    @Override
    public String getMTName() {
        if (controller.getEntity() == null) return "";
        return controller.getEntity().getMainTableName();
    }

    @Override
    public SqlTable getMainData() {
        SqlEntity entity = controller.getEntity();
        if (entity == null)
            return null;
        else
            return entity.getMainData();
    }

    /**
     * Unlike getFTName, returns null rather than "" when no lot table is configured.
     */
    public String getLTName() {
        if (!StringLib.isEmpty(ConvertLib.toString(this.getVariable("mainLotnoName")))) {
            return ConvertLib.toString(this.getVariable("mainLotnoName"));
        }
        return null;
    }

    @Override
    public SqlTable getMainLotno() {
        if (!StringLib.isEmpty(getLTName())) {
            return controller.getEntity().getData(getLTName());
        }
        return null;
    }

    @Override
    public String getModule() {
        return controller.getModule();
    }

    @Override
    public void setVariable(String key, Serializable value) {
        controller.setVariable(key, value);
    }

    @Override
    public Serializable getVariable(String key) {
        return controller.getVariable(key);
    }


    @Override
    public void calc_adisc() {
    }

    @Override
    public void calc_invamt() {
    }

    /**
     * Returns null when no discount table is configured, and getADisc then returns null too.
     */
    public String getADiscName() {
        if (!StringLib.isEmpty(ConvertLib.toString(this.getVariable("mainDiscName")))) {
            return ConvertLib.toString(this.getVariable("mainDiscName"));
        }
        return null;
    }

    @Override
    public SqlTable getADisc() {
        if (!StringLib.isEmpty(getADiscName())) {
            return controller.getEntity().getData(getADiscName());
        }
        return null;
    }

    @Override
    public int getAmtDecimal() {
        return MacUtil.getAmtDecimal(this.getBeId());
    }

    @Override
    public int getUpDecimal() {
        return TradeUtil.getUpDecimal(this.getBeId());
    }

    /**
     * Quantity decimals depend on the module as well as the business entity.
     */
    @Override
    public int getQtyDecimal() {
        return TradeUtil.getQtyDecimal(this.getBeId(), this.getModule());
    }

    @Override
    public Long getDomCurId() {
        return MacUtil.getDomCurId(this.getBeId());
    }

    @Override
    public long getBeId() {
        return this.controller.getBeId();
    }


    /**
     * Lots apply when the business entity uses them and the module is an inventory module or uses
     * lots itself.
     */
    protected boolean isUseLotno() {
        return TradeUtil.getUseLotno(this.getBeId()) && (TradeUtil.checkInventoryModule(this.getBeId(), this.getModule()) || TradeUtil.getUseLotno(this.getModule()));
    }

    /**
     * The table models are kept in the controller variable cawTableModel; null means no model map
     * is set yet.
     */
    public Map<String, EditTableModel> getEditTableModels() {
        Serializable tableModels = controller.getVariable("cawTableModel");
        if (tableModels == null)
            return null;

        return (Map<String, EditTableModel>) tableModels;
    }

    @Override
    public EditTableModel getTableModel(String tableName) {
        Map<String, EditTableModel> map = getEditTableModels();
        if (map == null)
            return null;
        return map.get(tableName);
    }

    /**
     * Returns the delegate stored by controllerInitialized; before that it is null.
     */
    public IMacCalcDelegate getCalcDelegate() {
        return (IMacCalcDelegate) getVariable("calcDelegate");
    }


    @Override
    public boolean hasTableData() {
        return MacWebUtil.hasTableData(this.getMainFooter(), this.getFTName());
    }

    @Override
    public void askClearUnmatchCusData(String changeType) {
        MacWebUtil.askClearUnmatchCusData(changeType);
    }

    /**
     * Fills the header from the selected customer, then rechecks the business flow for the cusId
     * change.
     */
    public void assign_cus() {
        MacBeanUtil.assignCus(this.getMainData(), this.getMTName(), null, "", this.getMainData().getLong(1, "cusId"));
        TradeBeanUtil.checkBsFlow(this.getMTName(), this.getMainData(), this.getFTName(), this.getMainFooter(), this.controller, "cusId");
    }

    @Override
    public void assign_ven() {
        MacBeanUtil.assignVen(this.getMainData(), this.getMTName(), null, "", this.getMainData().getLong(1, "venId"));
        TradeBeanUtil.checkBsFlow(this.getMTName(), this.getMainData(), this.getFTName(), this.getMainFooter(), this.controller, "venId");
    }

    /**
     * The rate is set first, so the currency symbol, the summary and the redrawn field reflect the
     * new currency.
     */
    @Override
    public void assign_cur() {
        setRateField();
        setCurSym();
        updateSummaryUI();
        WebUtil.update(new String[]{this.getMTName() + "_curId"});
    }

    @Override
    public void setCurSym() {
        MacWebUtil.setCurSym(this.getMainData().getLong(1, "curId"));
    }

    @Override
    public void updateSummaryUI() {
    }

    /**
     * The overloads chain down to MacBeanUtil.setRateField, defaulting to the curId and tDate
     * fields, the rate field and the "<main table>_rate" component id.
     */
    @Override
    public void setRateField() {
        setRateField("curId", "tDate");
    }

    @Override
    public void setRateField(String curFieldName, String dateField) {
        setRateField(curFieldName, "rate", this.getMTName() + "_rate", dateField);
    }

    @Override
    public void setRateField(String curFieldName, String rateFieldName, String rateFieldId, String dateField) {
        MacBeanUtil.setRateField(this.getMainData(), this.getDomCurId(), curFieldName, rateFieldName, rateFieldId, dateField);
    }

    @Override
    public void clearUnmatchCliFooter() {
        TradeWebUtil.clearUnmatchCliFooter(this.getModule(), this.getMainData(), this.getFTName(), this.getMainFooter(), ConvertLib.toBoolean(this.getVariable("loadGpCoData")));
    }

    @Override
    public void askClearUnmatchVenData(String changeType) {
        MacWebUtil.askClearUnmatchVenData(changeType);
    }

    /**
     * Sales editors price against the customer and purchase editors against the vendor; any other
     * module yields 0. The sales check is made first.
     */
    @Override
    public long getCliId() {
        long cliId = 0;
        if (TradeUtil.isSalesEditor(this.getModule(), this.getBeId())) {
            cliId = this.getMainData().getLong(1, "cusId");
        } else if (TradeUtil.isPurchaseEditor(this.getModule(), this.getBeId())) {
            cliId = this.getMainData().getLong(1, "venId");
        }
        return cliId;
    }

    /**
     * Copies the page-level price settings into the header fields that exist, so they are saved
     * with the document.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        if (this.getMainData().isFieldExist("loadGpCoData"))
            this.getMainData().setValue(1, "loadGpCoData", ConvertLib.toBoolean(this.getVariable("loadGpCoData")));
        if (this.getMainData().isFieldExist("upOrigin"))
            this.getMainData().setValue(1, "upOrigin", ConvertLib.toString(this.getVariable("upOrigin")));
        if (this.getMainData().isFieldExist("descOrigin"))
            this.getMainData().setValue(1, "descOrigin", ConvertLib.toString(this.getVariable("descOrigin")));
    }

    /**
     * Same copy as beforeSave, done before a template is saved.
     */
    @Override
    public void beforeSaveTemplate(ModuleAction action) {
        if (getMainData().isFieldExist("loadGpCoData"))
            getMainData().setValue(1, "loadGpCoData", ConvertLib.toBoolean(this.getVariable("loadGpCoData")));
        if (getMainData().isFieldExist("upOrigin"))
            getMainData().setValue(1, "upOrigin", ConvertLib.toString(this.getVariable("upOrigin")));
        if (getMainData().isFieldExist("descOrigin"))
            getMainData().setValue(1, "descOrigin", ConvertLib.toString(this.getVariable("descOrigin")));
    }

    /**
     * Accounts picked in the discount table and not yet placed, carried from the accId change to
     * the tablelookup callback.
     */
    List<Long> accList = new ArrayList<>();

}
