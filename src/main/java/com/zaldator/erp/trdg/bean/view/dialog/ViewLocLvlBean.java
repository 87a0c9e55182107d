/*
 * Shows a product's stock level per location as at a given date inside a dialog. initialized reads
 * the caller's parameters and seeds controller variables that the page binds to, taking the show
 * and include flags from the trading settings when they exist. refresh reads those variables, asks
 * the stock EJB for levels and copies the result into the table field. Toggling a flag or pressing
 * refresh reruns the query. A table listener hides lot-related columns that the business entity
 * does not use.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgViewLocLvl")
@ViewScoped
public class ViewLocLvlBean extends ViewBean {

    private static final long serialVersionUID = 1L;
    public SqlTable table;
    public Long beId;
    public Long tranId;
    public Long unitId;
    public Date asAt;
    public String tranType;
    public boolean maxDeci = false;
    public ArrayList<ComboOption> typeList = new ArrayList<>();
    public StLookupDto proDto = new StLookupDto();

    public DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void initialized() {
        // Every parameter is dereferenced with toString and parsed, so each one must be supplied
        // by the opener or initialization throws.
        tranType = getController().getParam("tranType").toString();
        beId = Long.parseLong(getController().getParam("beId").toString());
        tranId = Long.parseLong(getController().getParam("tranId").toString());
        unitId = Long.parseLong(getController().getParam("myUnitId").toString());
        asAt = DateLib.parseDate(getController().getParam("myDate").toString());
        maxDeci = Boolean.parseBoolean(getController().getParam("maxDeci").toString());
        // The type list and the table must exist before refresh runs below, because refresh clears
        // and refills table and the page binds typeList.
        initTypeList();
        initTable();
        controller.setVariable("proId", Long.parseLong(getController().getParam("myProId").toString()));
        controller.setVariable("showLoc", true);
        controller.setVariable("showLotno", false);
        // These are defaults, which row 1 of the trading settings overrides when that row exists.
        controller.setVariable("includeNonApv", true);
        controller.setVariable("includeExpiredLoc", false);
        SqlTable data = TradeUtil.getTradingSettingData(beId);
        if (data != null && data.size() > 0) {
            controller.setVariable("showLoc", data.getBoolean(1, "vLvlShowLoc"));
            controller.setVariable("showLotno", data.getBoolean(1, "vLvlShowLotno"));
            controller.setVariable("includeNonApv", data.getBoolean(1, "vLvlIncludeNonApv"));
            controller.setVariable("includeExpiredLoc", data.getBoolean(1, "vLvlIncludeExpiredLoc"));
        }
        // "0" selects the leading "all" option built in initTypeList.
        controller.setVariable("typeValue", "0");
        controller.setVariable("typeList", typeList);
        // The first query runs without a page update, and only when both a product and a non-empty
        // date were passed in.
        if (Long.parseLong(controller.getVariable("proId").toString()) != 0 && !DateLib.isEqualsDate(getAsAt(), DateLib.getEmptyTime())) {
            refresh(false);
        }
        // Attribute slots are numbered from 1 up to numLotnoAttr, giving variables such as
        // lotnoAttr1Lookup and numAttr1Deci for slot 1.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            controller.setVariable("lotnoAttr" + i + "Lookup", TradeUtil.getAttrLookup(i, beId));
            controller.setVariable("numAttr" + i + "Deci", TradeUtil.getLotnoNumAttrDeci(beId, i));
        }
    }

    private void initTypeList() {
        SqlTable locType = ErpQueryUtil.searchData(beId, "loctype");
        ComboOption option = new ComboOption();
        option = new ComboOption();
        // The "all" option, with value 0, is always first, and the langChanged action relies on it
        // sitting at index 0.
        option.setLabel(CawGlobal.getMess("ce01_core.all"));
        option.setValue(0);
        option.setType("option");
        typeList.add(option);
        for (int rec = 1; rec <= locType.size(); rec++) {
            String desc = locType.getValueStr(rec, "desc");
            String code = locType.getValueStr(rec, "code");
            // The label is "desc (code)", or the code alone when desc is empty; for example, desc
            // "Main" and code "M1" give "Main (M1)".
            String label = StringLib.isEmpty(desc) ? code : desc + " (" + code + ")";
            option = new ComboOption();
            option.setLabel(label);
            option.setValue(locType.getLong(rec, "id"));
            option.setType("option");
            typeList.add(option);
        }
    }

    private void initTable() {
        table = new SqlTable();
        table.addField(new SqlTableField("proId", Long.class));
        table.addField(new SqlTableField("locId", Long.class));
        table.addField(new SqlTableField("locCode", String.class));
        table.addField(new SqlTableField("locType", String.class));
        table.addField(new SqlTableField("lotNoId", Long.class));
        table.addField(new SqlTableField("lotno", String.class));
        table.addField(new SqlTableField("lotnoLot", String.class));
        table.addField(new SqlTableField("qty", Double.class));
        table.addField(new SqlTableField("unitId", Long.class));
        table.addField(new SqlTableField("unitCode", String.class));
        table.addField(new SqlTableField("basicQty", Double.class));
        table.addField(new SqlTableField("basicUnitId", Long.class));
        table.addField(new SqlTableField("basicCode", String.class));
        table.addField(new SqlTableField("lotnoExpDate", Date.class));
        // Each attribute slot adds four columns, one each for text, date, number and lookup
        // values.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            table.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            table.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            table.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            table.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }
        EditTableModel tableModel = this.getTableModel("viewloclvl");
        if (tableModel != null) {
            // The listener is attached only when the page defines the viewloclvl table model, and
            // it supplies column visibility.
            tableModel.addListener(new ActionListener());
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("pro")) {
            // The product lookup's submitted dto is kept for viewAviLvl; validation itself never
            // rejects the value.
            proDto = (StLookupDto) ((LookupField) (Object) ve.getComponent()).getSubmittedDto();
        }
        return true;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        if (vae.getComponent().getId().equals("btn_refresh")) {
            refresh(true);
        } else if (vae.getComponent().getId().equals("btn_viewAviLvl")) {
            viewAviLvl();
        } else if (vae.getComponent().getId().equals("btn_quit")) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if ("langChanged".equals(vae.getActionCommand())) {
            // Only the "all" label is re-translated, since the other labels come from stored
            // location type data.
            typeList.get(0).setLabel(CawGlobal.getMess("ce01_core.all"));
            controller.setVariable("typeList", typeList);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (MacUtil.isIn(component.getId(), new String[]{"showLoc", "showLotno", "includeNonApv", "includeExpiredLoc"})) {
            refresh(true);
        } else if ("pro".equals(component.getId())) {
            // Choosing another product resets the unit to 0, so the unit passed by the opener is
            // no longer used in later queries.
            unitId = 0L;
        }
    }

    private void refresh(boolean update) {
        // A product id of 0 or an empty date stops the query and shows an "empty input" message
        // naming the missing field.
        Long proId = Long.parseLong(controller.getVariable("proId").toString());
        if (proId == 0) {
            WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("ce01_core.pro"));
            return;
        } else if (DateLib.isEqualsDate(getAsAt(), DateLib.getEmptyTime())) {
            WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("core.date"));
            return;
        }
        StockLocal search = TrdgEJBLib.getStockEJB();
        if (search == null) {
            return;
        }
        // The local table shadows the field; the last argument is the negation of
        // includeExpiredLoc, so it asks for expired locations to be left out.
        SqlTable table = search.viewLocLvl(beId, proId, unitId, tranId, tranType, ConvertLib.toLong(controller.getVariable("typeValue")), DateLib.dateToString(getAsAt()), ConvertLib.toBoolean(controller.getVariable("showLoc")), ConvertLib.toBoolean(controller.getVariable("showLotno")), ConvertLib.toBoolean(controller.getVariable("includeNonApv")), maxDeci,
                !ConvertLib.toBoolean(controller.getVariable("includeExpiredLoc")));
        // Old rows are cleared before the copy, so an empty or null result leaves an empty table.
        getTable().clear();
        if (table != null && table.size() > 0) {
            for (int rec = 1; rec <= table.size(); rec++) {
                SqlTableLib.copyRow(rec, table, getTable());
            }
        }
        if (update) {
            // The component refresh is skipped when called from initialized, where the page is not
            // yet rendered.
            WebUtil.update(new String[]{"viewloclvl"});
        }
    }

    private void viewAviLvl() {
        // The as-at date comes from TradeUtil.getViewLvlAsAt, not from the asAt field, and proDto
        // is sent as JSON. proDto is still the empty default if the product field was never
        // validated.
        TradeWebUtil.view_avail_qty(TradeUtil.getViewLvlAsAt(beId), Long.valueOf(Long.parseLong(controller.getVariable("proId").toString())), MacJSONUtil.objectToJson(proDto), Boolean.parseBoolean(controller.getVariable("includeNonApv").toString()), tranType, tranId, beId, TradeWebUtil.viewAvailPath);
    }

    public Date getAsAt() {
        return asAt;
    }

    public void setAsAt(Date asAt) {
        this.asAt = asAt;
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public boolean getShowLoc() {
        return ConvertLib.toBoolean(controller.getVariable("showLoc"));
    }

    public boolean getShowLotno() {
        return ConvertLib.toBoolean(controller.getVariable("showLotno"));
    }

    public boolean getShowLotnoLot() {
        // Lot-in-lot columns need lot numbers to be shown and the lot-in-lot setting on.
        return getShowLotno() && TradeUtil.checkUseLotnoLot(beId);
    }

    public boolean getUseLotno() {
        return TradeUtil.getUseLotno(beId);
    }

    public boolean getShowAvailQty() {
        // Available quantity is offered only when no main availability configuration exists.
        return TradeUtil.getMainAvailConfTable(beId) == null;
    }

    public int getQtyDecimal() {
        return TradeUtil.getCalcQtyDecimal(beId);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        // Only lookup types that MacUtil flags as checking the business entity get this dialog's
        // beId.
        if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
            param.setBeId(beId);
        }
    }

    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        public boolean isCellVisible(String tableName, String columnName) {
            if (tableName.equals("viewloclvl")) {
                // Lot number columns are always visible in viewloclvl; the other lot columns
                // depend on the business entity's settings.
                if (MacUtil.isIn(columnName, new String[]{"newLotno", "lotno"})) {
                    return true;
                } else if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(beId);
                } else if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(beId);
                } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    // The setting name comes from the column name with "lotno" replaced by "use",
                    // so "lotnoTextAttr2" is checked as "useTextAttr2".
                    return TradeUtil.checkUseLotnoAttr(beId, columnName.replace("lotno", "use"));
                }
            }
            // Columns of other tables, and columns not named above, are always visible.
            return true;
        }
    }
}
