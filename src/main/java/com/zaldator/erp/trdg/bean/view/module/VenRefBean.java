/*
 * Backs the edit view of a vendor reference record: a header tied to one vendor plus a footer
 * table "venreft" of products with packing, weight and dimension columns. Business-entity settings
 * decide which header unit sections and footer columns appear. The header weight and measure units
 * pick the footer column labels, and a unit change is applied to the footer in two steps: the
 * value change stores the old unit, then a "refresh_" command converts the rows. Picking a vendor
 * that already has a record for this business entity loads that record instead of starting a new
 * one. The calculation-helper members mostly return empty values or do nothing.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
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

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View scope keeps the stored previous units ("weightUnit", "measUnit") across the requests of one
 * view, which the refresh commands depend on.
 */
@ManagedBean(name = "trdgVenref")
@ViewScoped
public class VenRefBean extends MacModuleBean implements IMacCalculateHelper {

    private static final long serialVersionUID = 1L;

    /**
     * Copies the selected vendor's code into the header "code" field before saving, so the stored
     * code follows whatever vendor is chosen at save time.
     */
    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        getMainData().setValue(1, "code", StLookupLib.getDto("ven", getMainData().getLong(1, "venId")).getCode());
        return super.beforeSaveAction(action);
    }

    /**
     * A measure unit of "cbm" selects centimetre labels and any other value, null included,
     * selects inch labels; likewise "kg" selects kilogram labels, otherwise pound. valueChange
     * repeats these rules, so the two places must be changed together.
     */
    @Override
    protected void prepareForData() {
        super.prepareForData();

        setVariable("qtyDecimal", TradeUtil.getQtyDecimal(getBeId(), getModule()));

        if ("cbm".equals(getMainData().getString(1, "measUnit"))) {
            setVariable("lengthLabel", "ce01_core.lengthCm");
            setVariable("widthLabel", "ce01_core.widthCm");
            setVariable("heightLabel", "ce01_core.heightCm");
        } else {
            setVariable("lengthLabel", "ce01_core.lengthIn");
            setVariable("widthLabel", "ce01_core.widthIn");
            setVariable("heightLabel", "ce01_core.heightIn");
        }

        if ("kg".equals(getMainData().getString(1, "weightUnit"))) {
            setVariable("gwLabel", "ce01_trdg.gwKg");
            setVariable("nwLabel", "ce01_trdg.nwKg");
        } else {
            setVariable("gwLabel", "ce01_trdg.gwLb");
            setVariable("nwLabel", "ce01_trdg.nwLb");
        }

    }

    /**
     * The header unit selectors are shown only when the business entity requires weights or
     * dimensions.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        WebUtil.setRendered(TradeUtil.isRequiredWeight(getBeId()), "WeightUnitDiv");
        WebUtil.setRendered(TradeUtil.isRequiredDimension(getBeId()), "measUnitDiv");
    }

    @Override
    public void footerDefault(String tableName, int newRowIndex) {
        super.footerDefault(tableName, newRowIndex);
        if ("venreft".equals(tableName)) {
        }
    }

    /**
     * Applies only to the main footer table. For example, "gw" is visible only if weights are
     * required, and "volume" only if dimensions are required. Columns outside the three groups,
     * and other tables, fall back to the superclass.
     */
    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (!StringLib.isEmpty(this.getFTName()) && this.getMainFooter() != null && tableName.equals(this.getFTName())) {
            if (isIn(columnName, "gw", "nw")) {
                return TradeUtil.isRequiredWeight(getBeId());
            } else if (isIn(columnName, "length", "width", "height", "volume")) {
                return TradeUtil.isRequiredDimension(getBeId());
            } else if (isIn(columnName, "packingUnitId", "innerQty", "innerUnitId", "perCtn", "ctn", "packingDesc", "shipMark")) {
                return TradeUtil.isRequiredPacking(getBeId());
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        if ("mainFooter".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();
            // Row of the footer being edited, used to narrow unit lookups to that row's product.
            int index = event.getLookupAction().getRowIndex();
            if ("venreft_proId".equals(columnName)) {
                // Product lookups search by business entity, and the default format is cleared.
                param.setStSearch("beId");
                param.setFormat(null);
            } else if (MacUtil.isIn(columnName, "packingUnitId", "innerUnitId")) {
                if (columnName.equals("packingUnitId")) {
                    // Packing and inner units each get their own lookup type and search, so the
                    // two columns can be filtered differently.
                    event.getLookupAction().setLookupType("packingUnit");
                    param.setStSearch("packingUnit");
                    param.setFormat(null);
                } else if (columnName.equals("innerUnitId")) {
                    event.getLookupAction().setLookupType("innerUnit");
                    param.setStSearch("innerUnit");
                    param.setFormat(null);
                }
                // Unit lookups are limited to the units of the packs of the product on this footer row.
                ProPackUtil.setlookupParameter(param, columnName, getMainFooter(), index);
            }
        } else {
            String lookUpType = event.getLookupAction().getLookupType();
            if ("ven".equals(lookUpType)) {
                appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));
                param.setCheckApv(false);
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // 確保tDate不大於expDate
        UIComponent component = ve.getComponent();
        if ((this.getMTName() + "_tDate").equals(component.getId())) {
            // Rejects a transaction date later than the expiry date: a day difference of 0 or more
            // counts as valid, so equal dates pass; an empty expiry date means no expiry.
            return DateLib.isEmptyDate((Date) this.getMainData().getValue(1, "expDate"))
                    || DateLib.dateDiff((Date) ve.getNewValue(), (Date) this.getMainData().getValue(1, "expDate"), "day") >= 0;
        } else if ((this.getMTName() + "_expDate").equals(component.getId())) {
            // Mirrors the transaction-date rule from the other side: an empty new expiry date
            // passes, otherwise the existing transaction date and the new expiry date are compared
            // by day in the same argument order as the tDate check.
            return DateLib.isEmptyDate((Date) ve.getNewValue())
                    || DateLib.dateDiff((Date) this.getMainData().getValue(1, "tDate"), (Date) ve.getNewValue(), "day") >= 0;
        }
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();

        // Commands look like "add_a_b": splits[1] is "a" and splits[2] is "b", so an "add_"
        // command needs at least three underscore-separated parts.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remvenref"), "remvenref", splits[2], getBeId());
        } else if (command.equals("refresh_weightUnit") || command.equals("refresh_measUnit")) {
            String[] splits = command.split("_");
            String headUnit = getMainData().getString(1, splits[1]);
            if (!headUnit.equals(getVariable(splits[1]))) {
                setVariable(splits[1], headUnit);
                ProPackUtil.changeHeadUnit(getMainFooter(), headUnit, splits[1]);
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();

        // Looks for an existing record with the new vendor and the current business entity.
        // Exactly one match is loaded, with the footer model set to append mode. No match or
        // several matches both go to the else branch.
        if ((this.getMTName() + "_venId").equals(component.getId())) {
            List<FormatCond> appendConds = ListLib.newList();
            appendConds.add(ErpQueryUtil.simpleCond("venId", "=", vce.getNewValue().toString()));
            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", ConvertLib.toString(getBeId())));
            SqlTable myInfo = ErpQueryUtil.searchWsData("venref", null, appendConds, true);
            if (myInfo != null && myInfo.size() == 1) {
                getModuleController().readRecord(myInfo.getLong(1, "id"));
                this.getTableModel("venreft").setAppendData(true);
                WebUtil.update("mainView");
            } else  {
                // Keeps the previous vendor id in "oldcudId" before the blacklist question is
                // asked.
                setVariable("oldcudId", ((Long) vce.getOldValue()).longValue());
                if (ErpQueryUtil.efe_check_cli_status(((LookupField)component).getLookupType(), (Long) vce.getNewValue())) {
                    // When the status check returns true, the user is asked to confirm under the
                    // dialog name "blackStatus"; %1 becomes the vendor label and %2 the vendor
                    // code.
                    StLookupDto dto = getLookupDto(component, vce.getNewValue());

                    WebUtil.askif("blackStatus", null,
                        CawGlobal.getMess("ce01_core.useBlackList")
                            .replace("%1", CawGlobal.getMess("ce01_core.ven"))
                            .replace("%2", dto.getCode()), "");
                }
            }
        } else if (isIn(component.getId(), getMTName() + "_weightUnit", getMTName() + "_measUnit")) {
            // Stores the old unit under "weightUnit" or "measUnit", the suffix of the component
            // id. The footer rows are not converted here; the later refresh command compares this
            // stored unit with the new header value.
            String[] splits = component.getId().split("_");
            setVariable(splits[1], ConvertLib.toString(vce.getOldValue()));

            if ("cbm".equals(getMainData().getString(1, "measUnit"))) {
                setVariable("lengthLabel", "ce01_core.lengthCm");
                setVariable("widthLabel", "ce01_core.widthCm");
                setVariable("heightLabel", "ce01_core.heightCm");
            } else {
                setVariable("lengthLabel", "ce01_core.lengthIn");
                setVariable("widthLabel", "ce01_core.widthIn");
                setVariable("heightLabel", "ce01_core.heightIn");
            }

            if ("kg".equals(getMainData().getString(1, "weightUnit"))) {
                setVariable("gwLabel", "ce01_trdg.gwKg");
                setVariable("nwLabel", "ce01_trdg.nwKg");
            } else {
                setVariable("gwLabel", "ce01_trdg.gwLb");
                setVariable("nwLabel", "ce01_trdg.nwLb");
            }

            WebUtil.update("mainFooter");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The edited cell is identified by row id, which is translated into the model's row
            // index.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("venreft".equals(tableName)) {
                SqlTable venreft = getEntity().getData(tableName);

                if ("proId".equals(columnName)) {
                    // A product lookup may return several products. With three selected, the
                    // edited row takes the first, and two new rows are added for the others. If
                    // adding a row fails, that product is skipped.
                    SqlTable proList = eTable.getLookupResult();
                    if (proList == null || proList.size() == 0) {
                        // An empty result clears the row's product and descriptions.
                        clearMainFooterInfo(rowIndex, venreft);
                    } else {
                        for (int i = 1; i <= proList.size(); i++) {
                            if (i != 1) {
                                boolean flag = getTableModel("venreft").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag)
                                    continue;
                                rowIndex = eTable.getNewIndex();
                            }
                            venreft.setValue(rowIndex, "proId", proList.getLong(i, "id"));
                            venreft.setValue(rowIndex, "bDesc", proList.getString(i, "desc"));
                            venreft.setValue(rowIndex, "dDesc", proList.getString(i, "dDesc"));
                            // Copies the translated description texts from the product lookup into
                            // this row alongside the plain descriptions.
                            MacBeanUtil.setI18nTextFieldValue(venreft, proList, "pro", "desc", "venreft", "bDesc", rowIndex, i);
                            MacBeanUtil.setI18nTextFieldValue(venreft, proList, "pro", "dDesc", "venreft", "dDesc", rowIndex, i);
                            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);

                        }
                    }
                } else if ("length".equals(columnName) || "width".equals(columnName) || "height".equals(columnName)) {
                    // Any change to length, width or height recomputes the row's volume in the
                    // header's current measure unit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, venreft);
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(venreft, rowIndex, this);
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();

        // Only remark dialogs whose names start with "remvenref_" and that close with OK load
        // their result into the remark data; cancelled dialogs change nothing.
        if (dialog.getDialogName().startsWith("remvenref_") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            MacBeanUtil.loadRemark(getEntity().getData("remvenref"), dialog.getDialogName(), dialog.getReturn().getResult());
        }
    }

    /**
     * Resets only the product id, to 0, and the two descriptions. Packing, weight and dimension
     * values already on the row stay as they are.
     */
    public void clearMainFooterInfo(int rowIndex, SqlTable venreft) {
        venreft.setValue(rowIndex, "proId", 0);
        venreft.setValue(rowIndex, "bDesc", "");
        venreft.setValue(rowIndex, "dDesc", "");
    }

    /**
     * This module keeps no lot numbers, invoice amounts or discounts, so these calculation-helper
     * members return null, do nothing, or report zero unit-price decimals.
     */
    @Override
    public SqlTable getMainLotno() {
        return null;
    }

    @Override
    public void calc_invamt() {

    }

    @Override
    public void calc_adisc() {

    }

    @Override
    public SqlTable getADisc() {
        return null;
    }

    @Override
    public int getUpDecimal() {
        return 0;
    }

    /**
     * Computes the quantity precision from the business entity and module, the same value
     * prepareForData publishes as the "qtyDecimal" variable.
     */
    @Override
    public int getQtyDecimal() {
        return TradeUtil.getQtyDecimal(getBeId(), getModule());
    }
}
