/*
 * Backs the opening-stock document view. On create, on refresh, and on a read whose status flag is
 * set, it enables the rate field, copies a locId request parameter into a new header and shows the
 * header location in the approvedLoc lookup. Footer edits drive line filling and pricing: picking
 * products fills one row per product, copies product settings, then fetches prices for all filled
 * rows in one multi_get_price call and passes them to the calc delegate. Unit, qty, up and amt
 * edits recalculate a single row. A header rate of zero skips unit-price loading. Remark commands
 * and remark dialogs update the remos data.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.primefaces.json.JSONObject;

@ManagedBean(name = "trdgOpeningStock")
@ViewScoped
public class OpeningStockBean extends MacCalcModuleBean {
    private static final long serialVersionUID = 1L;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // prepareData runs here only when the action carries a true status flag; a missing flag
        // counts as false, so a plain read leaves the view as the parent set it.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false))
            prepareData(action);
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Called after the parent hooks, so header row 1 is already loaded; an id of 0 marks a
     * document that has not been saved yet.
     */
    private void prepareData(ModuleAction action) {
        // 啟用rate欄位
        enableRateField();
        // 新單時從請求參數帶入locId
        if (getMainData().getLong(1, "id") == 0) {
            Map<String, String> requestParam = FacesUtil.getRequestParamMap();
            // The request map can be null or lack locId, and then the new header keeps whatever
            // locId the parent set.
            if (requestParam != null && requestParam.containsKey("locId")) {
                getMainData().setValue(1, "locId", ConvertLib.toLong(requestParam.get("locId")));
                // The component id is the main table name followed by _locId, so the header locId
                // field is updated after the value is injected.
                WebUtil.update(getMTName() + "_locId");
            }
        }

        // lookup顯示預設的分店公司
        if (getMainData().getLong(1, "locId") != 0) {
            // When locId is 0 the approvedLoc lookup display is left as it was.
            setLookupShow("approvedLoc", getDefaultLocDto());
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        // Only dcur lookups get the extra parameters; other lookup types keep what the parent set
        // up.
        if (event.getLookupAction().getLookupType().equals("dcur"))
            setlookupParameter(param, "dcur");
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // A rate of zero or below fails validation before the parent rules run, for example 0.0
        // returns false while 1.25 goes on to super; the cast expects the new value to be a
        // Double.
        if (ve.getComponent().getId().equals("mainos_rate"))
            if ((Double) ve.getNewValue() <= 0) {
                return false;
            }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();
        if ("mainos_curId".equals(id)) {
            // Changing the currency resets the rate field through setRateField.
            setRateField();
        } else if ("mainFooter".equals(id)) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable ost = getMainFooter();
            if (eTable.getCellColumnName().equals("proId")) {
                // The row is cleared before the lookup result is checked, so an empty selection
                // still leaves the row blank instead of keeping the old product's data.
                clearMainFooterInfo(rowIndex);
                SqlTable proList = eTable.getLookupResult();

                if (proList == null || proList.size() == 0)
                    return;

                // Only the stPro lookup type fills rows; for any other type the row stays cleared.
                if (getVarProIdLookupType().equals("stPro")) {
                    List<Integer> rowIndexs = ListLib.newList();
                    // Product settings and the allowed location-type list are fetched once for the
                    // whole selection, not once per row.
                    SqlTable proInfo = ErpQueryUtil.getProInfo(proList, getBeId(), "id");
                    String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
                    for (int i = 1; i <= proList.size(); i++) {
                        // 第一筆用當前行, 其餘新增行
                        if (i != 1) {
                            boolean flag = getTableModel("ost").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (!flag)
                                continue;
                            rowIndex = eTable.getNewIndex();
                        }
                        rowIndexs.add(rowIndex);
                        ost.setValue(rowIndex, "proId", proList.getValue(i, "id"));
                        ost.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
                        ost.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
                        ost.setValue(rowIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
                        setLookupShow(true, "stPro", proList, i, "");
                        setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");
                        MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", "ost", "bDesc", rowIndex, i, true);
                        MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "ost", "dDesc", rowIndex, i, true);

                        if (proInfo != null) {
                            // Looks up this row's proId in proInfo; -1 means no match, and then
                            // the lot, inventory, dual-unit and catch-weight flags and the locId
                            // stay unset.
                            int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, ost, rowIndex);
                            if (rec != -1) {
                                ost.setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                                ost.setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                                ost.setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                                ost.setValue(rowIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                                ost.setValue(rowIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                                ost.setValue(rowIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));
                                // The list is wrapped in commas with spaces removed so that only
                                // whole ids match: "1, 12" becomes ",1,12,", so type 2 checks
                                // ",2," and does not match, though its digit appears in 12.
                                if (proInfo.getLong(rec, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proInfo.getLong(rec, "locTypeId") + ",")) {
                                    // 存在於可以選的分店公司才給值
                                    ost.setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
                                    setLookupShow(true, "approvedLoc", proInfo, rec, "loc");
                                } else
                                    ost.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));

                                // The expiry date is set only when the company uses lot expiry
                                // dates and the footer table has a lotnoExpDate column.
                                if (TradeUtil.checkUseLotnoExpDate(getBeId()) && ost.isFieldExist("lotnoExpDate")) {
                                    int expDay = (int) proInfo.getValueNum(rec, "expDay");
                                    String expDayUnit = proInfo.getValueStr(rec, "expDayUnit");
                                    // An expDay of 0 means the lot never expires and gets the max
                                    // date; otherwise the date is the header tDate plus expDay in
                                    // expDayUnit, for example 30 days added to tDate.
                                    if (expDay == 0)
                                        ost.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
                                    else // getMainData(), 取決於你是main footer 還是 sub footer, main footer的是 getMainData()
                                        ost.setValue(rowIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                                }
                            }
                        }
                        // The lot and the sub-footer key are made for every filled row, whether or
                        // not proInfo had a match.
                        TradeBeanUtil.generateLOT(rowIndex, ost);
                        MacUtil.genSubFooterkey(rowIndex, ost);
                        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
                    }
                    //計算兩單位的關係
                    MacBeanUtil.assignDualUnit(getBeId(), ost, rowIndexs);

                    //一次取得多筆的價格
                    String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
                    String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
                    // One price request covers all filled rows; the first argument passed is 0.
                    SqlTable priceList = MacPriceUtil.multi_get_price(0l, MacPriceUtil.buildFooterTable(ost, rowIndexs), ucOrigin, descOrigin, getPriceJSONPraram());
                    // With a nonzero rate each row gets its unit price loaded and then its amount
                    // recalculated; with a zero rate only the description data from the price list
                    // is applied, and a null price list changes nothing.
                    for (int i : rowIndexs)
                        if (priceList != null)
                            if (getMainData().getDouble(1, "rate") != 0) {
                                getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
                                getCalcDelegate().calc_a_mainfooter_up(i);
                            } else
                                getCalcDelegate().efe_mainfooter_desc(i, priceList);

                }
            } else if (eTable.getCellColumnName().equals("unitId")) {
                // A unit change with no lookup result does nothing; otherwise the row is
                // recalculated even when the rate is zero or no prices came back, using the unit
                // price it already has.
                if (eTable.getLookupResult() != null && eTable.getLookupResult().size() > 0) {
                    String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
                    String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
                    SqlTable priceList = MacPriceUtil.multi_get_price(0l, MacPriceUtil.buildFooterTable(ost, rowIndex), ucOrigin, descOrigin, getPriceJSONPraram());
                    if (getMainData().getDouble(1, "rate") != 0 && priceList != null)
                        getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
            } else if (eTable.getCellColumnName().equals("qty")) {
                // Qty and up edits both recalculate from the unit price, while an amt edit
                // recalculates from the amount.
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("up")) {
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("amt")) {
                getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();

        // The command must have at least three underscore-separated parts: the second and third
        // parts are passed to addRemark along with the remos data.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remos"), "remos", splits[2], getBeId());
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();

        // Only dialogs named with the remos_ prefix that closed with OK load their result into the
        // remos data.
        if (dialog.getDialogName().startsWith("remos_") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) { // 指定的dialog
            MacBeanUtil.loadRemark(getEntity().getData("remos"), dialog.getDialogName(), dialog.getReturn().getResult());
        }
    }

    public String getPriceJSONPraram() {
        // Builds the option string sent with every multi_get_price call here, {"needNetUc":true};
        // if the put fails, the error is logged and the JSON built so far is still returned.
        JSONObject obj = new JSONObject();
        try {
            obj.put("needNetUc", true);
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
        return obj.toString();
    }

    @Override
    public int getUpDecimal() {
        // Unit-price decimals come from the company's uc decimal setting, not from the parent
        // default.
        return TradeUtil.getUcDecimal(getBeId());
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
        String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));

        // Nothing is fetched unless a flag is set, and reload acts as both loadUp and loadDesc;
        // for example, loadDesc alone refreshes only the description data, and a zero rate skips
        // the unit-price step even on reload.
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(0l, MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, getPriceJSONPraram());
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0
                        && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc)
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
            }
        }
    }
}
