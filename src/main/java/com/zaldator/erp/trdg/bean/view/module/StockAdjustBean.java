/*
 * Backs the stock adjustment screen as a view-scoped JSF bean on top of MacCalcModuleBean. After a
 * record is created, read successfully or refreshed, prepareData adds helper footer columns, fills
 * the header location and loads unit conversion ratios. Lookups on the footer table are narrowed
 * by business entity, date, location and product. Edits to footer cells (product, unit, quantity,
 * unit price, amount, lot number) fill the row and then hand it to the calculation delegate.
 * Pasted rows, remark dialogs and remark commands are also completed here.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as "trdgStockAdjust"; view scope keeps the header and footer tables alive across
 * postbacks of the same page.
 */
@ManagedBean(name = "trdgStockAdjust")
@ViewScoped
public class StockAdjustBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // Runs after the superclass so that the header and footer tables of the new record already
        // exist.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false, so a read that does not report success leaves the
        // footer without the helper columns and ratios.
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
     * Called after create, a successful read and refresh. The stkMth, ratioD and ratioN columns
     * must be added before any row writes to them below, in lookups or in value-change handling.
     */
    private void prepareData(ModuleAction action) {
        getMainFooter().addField(new SqlTableField("stkMth", String.class));
        getMainFooter().addField(new SqlTableField("ratioD", Integer.class));
        getMainFooter().addField(new SqlTableField("ratioN", Integer.class));
        enableRateField();

        // A new record has id 0; its header location comes from the request, e.g. locId=5 sets
        // locId 5 and re-renders the header component "<MTName>_locId".
        if (getMainData().getLong(1, "id") == 0) {
            Map<String, String> requestParam = FacesUtil.getRequestParamMap();
            if (requestParam != null && requestParam.containsKey("locId")) {
                getMainData().setValue(1, "locId", ConvertLib.toLong(requestParam.get("locId")));
                WebUtil.update(new String[]{getMTName() + "_locId"});
            }
        }

        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }
        if (getMainData().getLong(1, "id") != 0) {
            // Both move ids go into one OR condition, so the move lookup shows whichever rows
            // exist; an id of 0 simply matches nothing.
            SqlTable move = ErpQueryUtil.searchDataByCond("mainmove", " id = " + getMainData().getLong(1, "moveFoId") + " or id = " + getMainData().getLong(1, "moveToId"));
            if (move != null && move.size() > 0) {
                setLookupShow(false, "move", move, 1);
            }
            SqlTable kt = getMainFooter();
            List<Long> idList = new ArrayList<>();
            // Footer rows are 1-based; each row's unitId is collected, duplicates included, so a
            // single proUnit query covers all rows.
            for (int i = 1; i <= kt.size(); i++) {
                idList.add(kt.getLong(i, "unitId"));
            }
            SqlTable priceTable = ErpQueryUtil.searchData(getBeId(), "proUnit", idList, false);
            if (priceTable != null && priceTable.size() > 0) {
                for (int i = 1; i <= kt.size(); i++) {
                    // Matches proUnit.id against the row's unitId; rows with no match (-1) keep
                    // their current ratios.
                    int rec = MacSqlTableLib.seek(priceTable, new String[]{"id"}, kt, new String[]{"unitId"}, i);
                    if (rec != -1) {
                        kt.setValue(i, "ratioD", priceTable.getValue(rec, "ratioD"));
                        kt.setValue(i, "ratioN", priceTable.getValue(rec, "ratioN"));
                    }
                }
            }
        }

    }

    /**
     * When the entity allows negative stock and the lookup is "lotcost", the lookup is switched to
     * a negative-stock search and the method returns without calling the superclass. Otherwise the
     * superclass builds the parameters first and only dcur and footer lotno lookups get extra
     * handling.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        boolean allowNs = TradeUtil.isAllowNs(getBeId());
        if (allowNs && event.getLookupAction().getLookupType().equals("lotcost")) {
            if (compId.equals("mainFooter")) {
                int index = event.getLookupAction().getRowIndex();
                // lotcostNsDup is chosen only when neither the entity-level soleLotno attribute
                // nor the row's soleLotno flag is set; in every other case lotcostNs is used. Both
                // clear the format.
                if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !getMainFooter().getBoolean(index, "soleLotno")) {
                    event.getLookupAction().setLookupType("lotcostNsDup");
                    param.setStSearch("lotcostNsDup");
                    param.setFormat(null);
                } else {
                    event.getLookupAction().setLookupType("lotcostNs");
                    param.setStSearch("lotcostNs");
                    param.setFormat(null);
                }
                // Limits lots to lotnoType below 2, this business entity, non-system transactions
                // and dates up to the header tDate.
                appendConds.add(ErpQueryUtil.simpleCond("#lotcost#.lotnoType < 2"));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                // Without a product on the row no product filter is added; with one, lots of that
                // product or any lot of lotnoType 1 pass.
                if (getMainFooter().getLong(index, "proId")!=0) {
                    appendConds.add(ErpQueryUtil.simpleCond("#lotcost#.proId = " + getMainFooter().getValueStr(index, "proId") + " or #lotcost#.lotnoType=1"));
                }
                // Named parameters for the search: tranType is the module name, tranId the current
                // record id, asAt the header date, and location and product come from the edited
                // row.
                param.addParam("beId", getBeId() + "");
                param.addParam("tranType", getModule());
                param.addParam("tranId", getMainData().getValueStr(1, "id"));
                param.addParam("asAt", getMainData().getValueStr(1, "tDate"));
                param.addParam("locId", getMainFooter().getValueStr(index, "locId"));
                param.addParam("proId", getMainFooter().getValueStr(index, "proId"));
                if (TradeUtil.useVirDeptLotno(getBeId()) && getMainData().isFieldExist("virDeptId")) {
                    // Only lots whose source stock movement carries the header's virtual
                    // department pass, plus any lot of lotnoType 1.
                    appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = " + getMainData().getLong(1, "virDeptId") + ")"
                            + " or #lotcost#.lotnoType=1"));
                }
                // Controller variables decide whether the search returns only positive and only
                // non-zero lots.
                boolean positive = ConvertLib.toBoolean(getController().getVariable("showLotnowpos"));
                boolean nonzero = ConvertLib.toBoolean(getController().getVariable("showLotnownz"));
                param.addParam("positive", positive);
                param.addParam("nonzero", nonzero);
            }
            // Returns even when the lookup does not come from the footer, so the superclass never
            // sees a negative-stock lotcost lookup.
            return;
        }

        super.lookupParameter(event);
        if (event.getLookupAction().getLookupType().equals("dcur")) {
            this.setlookupParameter(param, "dcur");
        } else {
            if (compId.equals("mainFooter")) {
                int index = event.getLookupAction().getRowIndex();
                String fieldName = event.getLookupAction().getFrom();
                // Footer lot number lookups are restricted to this business entity and the row's
                // product.
                if (fieldName.equals("lotno")) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("proId", "=", getMainFooter().getLong(index, "proId") + ""));
                }
            }
        }
    }

    /**
     * The header rate must be strictly positive, e.g. 0 or -1 is rejected; every other component
     * falls through to the superclass.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        if ((getMTName() + "_rate").equals(component.getId())) {
            return ConvertLib.toDouble(value) > 0;
        }
        return super.validateValue(ve);
    }

    /**
     * Runs the superclass first. A header currency change resets the rate field, and footer edits
     * are dispatched on the edited column name.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();
        if ((getMTName() + "_curId").equals(id)) {
            setRateField();
        } else if ("mainFooter".equals(id)) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable kt = getMainFooter();
            if (eTable.getCellColumnName().equals("proId")) {
                // The row is cleared before the lookup result is examined, so an empty result
                // leaves a cleared row with a blank stkMth.
                clearMainFooterInfo(rowIndex);
                SqlTable proList = eTable.getLookupResult();
                if (proList == null || proList.size() == 0) {
                    kt.setValue(rowIndex, "stkMth", "");
                } else if (getVarProIdLookupType().equals("stPro")) {
                    String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
                    String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
                    // Prices for all picked products are fetched in one call, keyed by each
                    // product's stock price unit, with needNetUc requested.
                    SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(proList, new String[]{"id", "stkPro.id.price.id"}), ucOrigin, descOrigin, getPriceJSONPraram());
                    SqlTable proInfo = ErpQueryUtil.getProInfo(proList, getBeId(), "id");
                    String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
                    List<Integer> rowIndexs = ListLib.newList();
                    for (int i = 1; i <= proList.size(); i++) {
                        // The first product fills the edited row and each further product adds a
                        // new row. E.g. three products picked on row 4 fill row 4 and two newly
                        // added rows; a product whose addRow event is refused is skipped.
                        if (i != 1) {
                            boolean flag = getTableModel("kt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (!flag) {
                                continue;
                            }
                            rowIndex = eTable.getNewIndex();
                        }
                        // Collected so dual-unit values can be assigned to every filled row in one
                        // call after the loop.
                        rowIndexs.add(rowIndex);
                        clearMainFooterInfo(rowIndex);
                        kt.setValue(rowIndex, "proId", proList.getValue(i, "id"));
                        kt.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
                        kt.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
                        kt.setValue(rowIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
                        kt.setValue(rowIndex, "ratioD", proList.getValue(i, "stkPro.id.price.ratioD"));
                        kt.setValue(rowIndex, "ratioN", proList.getValue(i, "stkPro.id.price.ratioN"));
                        MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", "kt", "bDesc", rowIndex, i, true);
                        MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "kt", "dDesc", rowIndex, i, true);
                        setLookupShow(true, "stPro", proList, i);
                        setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");

                        if (priceList != null) {
                            // With a non-zero header rate the unit price is loaded and the amount
                            // recalculated; with rate 0 only descriptions are taken from the price
                            // list.
                            if (getMainData().getDouble(1, "rate") != 0) {
                                getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, true);
                                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                            } else {
                                getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                            }
                        }
                        if (proInfo != null) {
                            // The product's row in proInfo is found by proId; without a match the
                            // row keeps only the values already set from the lookup.
                            int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, kt, rowIndex);
                            if (rec != -1) {
                                // When the entity uses lot numbers, lot flags and stkMth come from
                                // the product; otherwise useLotno is forced false and stkMth is
                                // taken from stkMth2.
                                if (TradeUtil.getUseLotno(getBeId())) {
                                    kt.setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                                    kt.setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                                    kt.setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth"));
                                } else {
                                    kt.setValue(rowIndex, "useLotno", false);
                                    kt.setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth2"));
                                }
                                kt.setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                                kt.setValue(rowIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                                kt.setValue(rowIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                                kt.setValue(rowIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));
                                // The product's own location is used only when its location type
                                // is allowed for this module; otherwise the header location
                                // applies.
                                if (proInfo.getLong(rec, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proInfo.getLong(rec, "locTypeId") + ",")) {
                                    // The type list is wrapped in commas with spaces removed, e.g.
                                    // "1, 3" becomes ",1,3,", so type 3 matches ",3," while type
                                    // 13 does not.
                                    kt.setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
                                    setLookupShow(true, "approvedLoc", proInfo, rec, "loc");
                                } else {
                                    kt.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
                                }

                                // set lot number expiry date from expDay
                                if (TradeUtil.checkUseLotnoExpDate(getBeId()) && kt.isFieldExist("lotnoExpDate")) {
                                    // An expDay of 0 gives the maximum date; otherwise expDay
                                    // units of expDayUnit are added to the header tDate, e.g. 30
                                    // added in that unit.
                                    int expDay = (int) proInfo.getValueNum(rec, "expDay");
                                    String expDayUnit = proInfo.getValueStr(rec, "expDayUnit");
                                    if (expDay == 0) {
                                        kt.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
                                    } else {
                                        kt.setValue(rowIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                                    }
                                }
                            }
                        }
                        // Lot generation and the sub-footer key run for every filled row, whether
                        // or not product info was found.
                        TradeBeanUtil.generateLOT(rowIndex, kt);
                        MacUtil.genSubFooterkey(rowIndex, kt);
                        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
                    }
                    // Runs once for all rows collected in the loop.
                    MacBeanUtil.assignDualUnit(getBeId(), kt, rowIndexs);
                }
            } else if (eTable.getCellColumnName().equals("unitId")) {
                // Runs only when the unit lookup returned a row. The price is reloaded only with a
                // non-zero header rate, but the amount is always recalculated from the unit price.
                if (eTable.getLookupResult() != null && eTable.getLookupResult().size() > 0) {
                    String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
                    String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
                    SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(kt, rowIndex), ucOrigin, descOrigin);
                    if (getMainData().getDouble(1, "rate") != 0 && priceList != null) {
                        getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, true);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
            } else if (eTable.getCellColumnName().equals("qty")) {
                // A negative quantity zeroes the unit price unless stkMth is "exact", e.g. qty -5
                // on a non-exact row leaves up at 0 before recalculation.
                if (ConvertLib.toDouble(vce.getNewValue()) < 0 && !"exact".equals(kt.getValueStr(rowIndex, "stkMth"))) {
                    getMainFooter().setValue(rowIndex, "up", 0);
                }
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("up")) {
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("amt")) {
                // An amount edit uses the amount-driven calculation instead of the unit-price one.
                getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
            } else if (eTable.getCellColumnName().equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    // A lot picked from the lookup supplies the unit price through
                    // assign_lotno_up.
                    assign_lotno_up(rowIndex);
                } else {
                    // A typed lot on a new record drops any earlier lot id. An empty value clears
                    // the lot data and sets newLotno to 0, while any other text sets newLotno to
                    // 1; either way the unit price becomes 0.
                    if (getMainData().getLong(1, "id") == 0) {
                        kt.setValue(rowIndex, "lotNoId", 0);
                    }
                    if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        kt.setValue(rowIndex, "newLotno", 0);
                        TradeBeanUtil.clearLotnoInfo(kt, rowIndex);
                    } else {
                        kt.setValue(rowIndex, "newLotno", 1);
                    }
                    getMainFooter().setValue(rowIndex, "up", 0);
                }
                // Recalculates the amount for every lot number edit, whether the lot was picked or
                // typed.
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Commands shaped "add_<a>_<b>" pass a and b to addRemark against the "remk" entity data,
        // e.g. "add_x_y" passes "x" and "y".
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remk"), "remk", splits[2], getBeId());
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // Only remark dialogs ("remk_" prefix) that close with OK load their result into the
        // "remk" data.
        if (dialog.getDialogName().startsWith("remk_") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            MacBeanUtil.loadRemark(getEntity().getData("remk"), dialog.getDialogName(), dialog.getReturn().getResult());
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        // New kt rows inherit the header location and start with a 1/1 unit ratio.
        if ("kt".equals(tableName)) {
            getMainFooter().setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
            getMainFooter().setValue(rowIndex, "ratioN", 1);
            getMainFooter().setValue(rowIndex, "ratioD", 1);
        }
    }

    @Override
    public void clearMainFooterInfo(int rowIndex) {
        super.clearMainFooterInfo(rowIndex);
        // Keeps a cleared row at the identity ratio 1/1, which assign_lotno_up divides by when it
        // converts units.
        getMainFooter().setValue(rowIndex, "ratioD", 1);
        getMainFooter().setValue(rowIndex, "ratioN", 1);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Unit price and amount can be edited only when the quantity is positive, e.g. qty 0 or -2
        // locks both.
        if ("kt".equals(tableName) && isIn(columnName, new String[]{"up", "amt"})) {
            return getMainFooter().getDouble(rowIndex, "qty") > 0;
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * Produces {"needNetUc":true} as the options string for multi_get_price.
     */
    public String getPriceJSONPraram() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("needNetUc", true);
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
        return obj.toString();
    }

    /**
     * This decimal count is used when the lot unit price is rounded in assign_lotno_up.
     */
    @Override
    public int getUpDecimal() {
        return TradeUtil.getUcDecimal(getBeId());
    }

    /**
     * Acts only for rows with stkMth "exact" and converts the lot's unit price into the header
     * currency and the row's unit. E.g. lot up 10, lot rate 2, header rate 4 gives rateX 0.5; lot
     * ratio 6/1 over row ratio 2/1 gives unitX 3; up becomes 10*0.5*3 = 15, rounded to
     * getUpDecimal.
     */
    public void assign_lotno_up(int rowIndex) {
        if (getMainFooter().getValueStr(rowIndex, "stkMth").equals("exact")) {
            SqlTable proList = SqlTableLib.copyRow(rowIndex, getMainFooter());
            SqlTable proInfo = TradeBeanUtil.getLotnoInfo(proList, getBeId());
            if (proInfo != null && proInfo.size() > 0) {
                double rateX = proInfo.getDouble(1, "rate") / getMainData().getDouble(1, "rate");
                double unitX = (double) proInfo.getInteger(1, "ratioN") / proInfo.getInteger(1, "ratioD") / ((double) getMainFooter().getInteger(rowIndex, "ratioN") / getMainFooter().getInteger(rowIndex, "ratioD"));
                // The same currency or the same unit skips its conversion factor entirely.
                if (proInfo.getLong(1, "curId") == getMainData().getLong(1, "curId")) {
                    rateX = 1;
                }
                if (proInfo.getLong(1, "unitId") == getMainFooter().getLong(rowIndex, "unitId")) {
                    unitX = 1;
                }
                getMainFooter().setValue(rowIndex, "up", MathLib.round(proInfo.getDouble(1, "up") * rateX * unitX, getUpDecimal()));
            }
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
        String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
        // Does nothing unless at least one flag is set; the price list is then fetched once for
        // the row.
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, getPriceJSONPraram());
            if (priceList != null) {
                // The unit price is loaded and the amount recalculated only with a non-zero header
                // rate and reload or loadUp; descriptions follow reload or loadDesc.
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }
            }
        }
    }

    @Override
    public void afterCopyExcel(String tableName, int rowIndex, JSONObject extParams) {
        super.afterCopyExcel(tableName, rowIndex, extParams);
        // Only footer pastes that include a proId column are completed here.
        if (tableName.equals(getFTName()) && extParams.containsKey("fieldList") && extParams.containsKey("dataList")) {
            List<String> fieldList = JSON.parseArray(extParams.getString("fieldList"), String.class);
            List<String> dataList = JSON.parseArray(extParams.getString("dataList"), String.class);
            if (fieldList.contains("proId") && dataList.size() > 0) {
                SqlTable kt = getMainFooter();
                List<Long> idList = new ArrayList<>();
                // Pasted rows run from rowIndex to rowIndex + dataList.size() - 1, e.g. three rows
                // pasted at row 5 cover rows 5 to 7.
                int end = rowIndex + dataList.size() - 1;
                for (int i = rowIndex; i <= end; i++) {
                    idList.add(kt.getLong(i, "unitId"));
                }
                SqlTable priceTable = ErpQueryUtil.searchData(getBeId(), "proUnit", idList, false);
                if (priceTable != null && priceTable.size() > 0) {
                    for (int i = rowIndex; i <= end; i++) {
                        int rec = MacSqlTableLib.seek(priceTable, new String[]{"id"}, kt, new String[]{"unitId"}, i);
                        if (rec != -1) {
                            kt.setValue(i, "ratioD", priceTable.getValue(rec, "ratioD"));
                            kt.setValue(i, "ratioN", priceTable.getValue(rec, "ratioN"));
                        }
                    }
                }
                // Product info is queried for the whole footer, but only the pasted rows get their
                // stkMth, using the same lot-number rule as product selection.
                SqlTable proInfo = ErpQueryUtil.getProInfo(kt, getBeId());
                if (proInfo != null && proInfo.size() > 0) {
                    for (int i = rowIndex; i <= end; i++) {
                        int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, kt, i);
                        if (rec != -1) {
                            if (TradeUtil.getUseLotno(getBeId())) {
                                kt.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth"));
                            } else {
                                kt.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth2"));
                            }
                        }
                    }
                }
            }
        }
    }
}
