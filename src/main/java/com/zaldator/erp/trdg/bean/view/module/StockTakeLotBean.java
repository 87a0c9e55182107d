/*
 * Drives a view-scoped JSF bean for a lot-based stock take, extending StockTake so that each
 * footer line names a lot as well as a product and a location. All state lives in the header (row
 * 1 of getMainData()) and the 1-based footer table from getMainFooter(). The overrides narrow the
 * footer's lot-cost lookup and reject lines that repeat a product, location and lot. When the lot
 * changes they reset the counted and physical quantities. They also decide which lot cells are
 * required, editable and visible. prepareLotnoInfo fills each line's product and lot attributes,
 * and lines whose stkMth is "exact" are priced from the lot's cost rather than by the inherited
 * price logic.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgStockTakeLot")
@ViewScoped
public class StockTakeLotBean extends StockTake {
    private static final long serialVersionUID = 1L;

    /**
     * Filters and parameters are added only for lookups fired from mainFooter with type
     * "lotcostNs", on top of whatever super.lookupParameter already set. The lookup's row index is
     * the footer line being edited.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        if ("mainFooter".equals(event.getComponentId())) {
            String lookupType = event.getLookupAction().getLookupType();
            int index = event.getLookupAction().getRowIndex();   //trigger from mainFooter's lotno row
            if (!"stPro".equals(lookupType)) {
                if ("lotcostNs".equals(lookupType)) {
                    boolean allowNs = TradeUtil.isAllowNs(getBeId());
                    // When the company allows lotnoType 1, types 0 and 1 pass (< 2); otherwise
                    // only type 0 passes. The last three conditions skip "system" and "stlot"
                    // transactions and cost records dated after this document's tDate.
                    appendConds.add(ErpQueryUtil.simpleCond(allowNs ? "#lotcost#.lotnoType < 2" : "#lotcost#.lotnoType = 0"));
                    appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                    appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
                    appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "stlot"));
                    appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

                    // A line with proId 0 has no product yet, so no product condition is added.
                    // Otherwise, with allowNs, lotnoType 1 rows are offered whatever their
                    // product.
                    if (getMainFooter().getLong(index, "proId") != 0) { //null record for newly added row
                        appendConds.add(ErpQueryUtil.simpleCond("#lotcost#.proId = " + getMainFooter().getValueStr(index, "proId")
                                + (allowNs ? " or #lotcost#.lotnoType=1" : "")));
                    }

                    param.addParam("beId", getBeId() + "");
                    param.addParam("tranType", getModule());
                    param.addParam("tranId", getMainData().getValueStr(1, "id"));
                    param.addParam("asAt", getMainData().getValueStr(1, "tDate"));
                    param.addParam("locId", getMainFooter().getValueStr(index, "locId"));
                    param.addParam("proId", getMainFooter().getValueStr(index, "proId"));
                    // If neither the company-wide "soleLotno" attribute nor this line's soleLotno
                    // flag is set, the lookup switches to the "lotcostNsDup" search with no
                    // format. The conditions and parameters already added stay in place.
                    if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !getMainFooter().getBoolean(index, "soleLotno")) {
                        event.getLookupAction().setLookupType("lotcostNsDup");  //change search only
                        param.setStSearch("lotcostNsDup");
                        param.setFormat(null);
                    }
                    // Runs only when virtual-department lots are on and the header has a virDeptId
                    // field. It keeps lot costs whose source transaction has a stock movement in
                    // the header's virtual department.
                    if (TradeUtil.useVirDeptLotno(getBeId()) && getMainData().isFieldExist("virDeptId")) {
                        appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = " + getMainData().getLong(1, "virDeptId") + ")"
                                + (allowNs ? " or #lotcost#.lotnoType=1" : "")));
                    }
                    // Two controller variables become boolean lookup parameters, "positive" and
                    // "nonzero".
                    boolean positive = ConvertLib.toBoolean(getController().getVariable("showLotnowpos"));
                    boolean nonzero = ConvertLib.toBoolean(getController().getVariable("showLotnownz"));
                    param.addParam("positive", positive);
                    param.addParam("nonzero", nonzero);
                }
            }
        }
    }

    /**
     * Only edits in the footer EditTable are checked here. Each accepted path ends in
     * super.validateValue, except the early return for a line with no lotno.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (getFTName().equals(eTable.getTableName())) {
                // A positive proId or locId is written into the row for a trial, so that
                // check_dup_st sees the line as it would become. On a duplicate the old value is
                // put back and the edit is rejected. When there is no duplicate, the new value
                // stays in the row.
                if (isIn(columnName, new String[]{"proId", "locId"}) && ConvertLib.toDouble(value) > 0) {
                    // A line without a lotno can never be a duplicate, so the edit is accepted at
                    // once, and super.validateValue is not reached.
                    if (getMainFooter().getString(rowIndex, "lotno").isEmpty()) return true;
                    Long oldValue = getMainFooter().getLong(rowIndex, columnName);
                    getMainFooter().setValue(rowIndex, columnName, value);
                    if (check_dup_st(rowIndex)) {
                        getMainFooter().setValue(rowIndex, columnName, oldValue);
                        MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.dupStLot");
                        return false;
                    }
                } else if (isIn(columnName, new String[]{"lotno"}) && !ConvertLib.toString(value).isEmpty()) {
                    String oldLotno = getMainFooter().getString(rowIndex, columnName);
                    long oldLotnoId = getMainFooter().getLong(rowIndex, "lotNoId");
                    long newLotnoId = 0L;
                    // The lot id comes from the first row's st_id of the lookup that produced the
                    // value. A lot number typed without a lookup match gets lotNoId 0, which marks
                    // it as a lot not yet on file.
                    SqlTable result = ((EditTable) ve.getComponent()).getLookupResult();
                    if (result != null && result.size() > 0) {
                        newLotnoId = result.getLong(1, "st_id");
                    }

                    // lotno and lotNoId are set together and restored together on a duplicate, so
                    // the row never holds a lot number paired with another lot's id.
                    getMainFooter().setValue(rowIndex, columnName, value);
                    getMainFooter().setValue(rowIndex, "lotNoId", newLotnoId);
                    if (check_dup_st(rowIndex)) {
                        getMainFooter().setValue(rowIndex, columnName, oldLotno);
                        getMainFooter().setValue(rowIndex, "lotNoId", oldLotnoId);
                        MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.dupStLot");
                        return false;
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    /**
     * Runs after the inherited handling, and only for the mainFooter table. Every branch ends by
     * setting genType from newLotno and qty.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();
        if ("mainFooter".equals(id)) {
            EditTable eTable = (EditTable) vce.getComponent();
            SqlTable footer = getMainFooter();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();

            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                // A lot picked from the lookup reloads the product data for the line, then sets
                // the lot's unit price, which applies only to "exact" lines.
                if (proList != null && proList.size() > 0) {
                    reload_all_product(rowIndex);
                    assign_lotno_up(rowIndex);
                } else {
                    // A typed lot that has no lookup match drops the lot id, but only while the
                    // document is unsaved (header id 0).
                    if (getMainData().getLong(1, "id") == 0) {
                        footer.setValue(rowIndex, "lotNoId", 0);
                    }
                    // Clearing the lot number makes the line an existing-lot line with its lot
                    // details cleared. Any other text marks it as a new lot (newLotno 1).
                    if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        footer.setValue(rowIndex, "newLotno", 0);
                        TradeBeanUtil.clearLotnoInfo(footer, rowIndex);
                    } else {
                        footer.setValue(rowIndex, "newLotno", 1);
                    }
                    // Physical quantity resets to 0, so qty becomes the whole counted basic
                    // quantity; for example, qtyCountBasic 12 gives qty 12. The dual-unit figures
                    // reset the same way.
                    footer.setValue(rowIndex, "qtyPhy", 0);
                    footer.setValue(rowIndex, "qty", footer.getDouble(rowIndex, "qtyCountBasic") - footer.getDouble(rowIndex, "qtyPhy"));
                    footer.setValue(rowIndex, "dualPhy", 0);
                    footer.setValue(rowIndex, "dualQty", footer.getDouble(rowIndex, "dualQtyCount"));
                }
            } else if (columnName.equals("newLotno")) {
                // Toggling the new-lot flag resets the quantities in the same way as a typed lot
                // number does.
                footer.setValue(rowIndex, "qtyPhy", 0);
                footer.setValue(rowIndex, "qty", footer.getDouble(rowIndex, "qtyCountBasic") - footer.getDouble(rowIndex, "qtyPhy"));
                footer.setValue(rowIndex, "dualPhy", 0);
                footer.setValue(rowIndex, "dualQty", footer.getDouble(rowIndex, "dualQtyCount"));
            }

            // new lot with non-negative quantity gets generation type OS, otherwise K
            if (footer.getInteger(rowIndex, "newLotno") == 0 || footer.getDouble(rowIndex, "qty") < 0)
                footer.setValue(rowIndex, "genType", "K");
            else
                footer.setValue(rowIndex, "genType", "OS");
        }
    }

    /**
     * A new footer line takes the header's location and starts as an existing-lot line with
     * genType "K", which matches the genType rule in valueChange for newLotno 0.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if (getFTName().equals(tableName)) {
            footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
            footer.setValue(rowIndex, "newLotno", 0);
            footer.setValue(rowIndex, "genType", "K");
        }
    }

    /**
     * On the footer table, lotno, lotnoLot and lotnoExpDate are always required, while lotNoId and
     * the lot attribute fields never are. Every other column is decided by the superclass.
     */
    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        if (!StringLib.isEmpty(getFTName())) {
            if (tableName.equals(getFTName())) {
                if (isIn(columnName, new String[]{"lotno", "lotnoLot", "lotnoExpDate"})) {
                    return true;
                } else if (columnName.equals("lotNoId") || TradeBeanUtil.isLotnoAttrField(columnName)) {
                    return false;
                }
            }
        }
        return super.footerCellRequired(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals(getFTName())) {
            SqlTable stt = getMainFooter();
            // A unit price is locked on a line with negative qty or an existing lot. Otherwise the
            // superclass decides, so this branch never forces the cell editable.
            if (isIn(columnName, new String[]{"up"})) {
                if (stt.getDouble(rowIndex, "qty") < 0 || stt.getInteger(rowIndex, "newLotno") == 0) return false;
            } else if (isIn(columnName, new String[]{"genType"})) {
                return false;
            } else if (isLotnoControlField(columnName)) {
                // Lot cells are locked company-wide when lots are off. They are also locked on a
                // line that has a product which is not lot-tracked or not an inventory item. A
                // line without a product stays open, so a lot can be entered before the product.
                if (!TradeUtil.getUseLotno(getBeId())) return false;
                if ((!getMainFooter().getBoolean(rowIndex, "useLotno")
                        || !getMainFooter().getBoolean(rowIndex, "inventoryItem")) && getMainFooter().getLong(rowIndex, "proId") != 0) {
                    return false;
                }
                if (isIn(columnName, new String[]{"lotno", "newLotno"})) {
                    return true;
                } else if (isIn(columnName, new String[]{"lotnoLot", "lotnoExpDate"}) || TradeBeanUtil.isLotnoAttrField(columnName)) {
                    return stt.getInteger(rowIndex, "newLotno") == 1;
                }
            } else if (MacUtil.isIn(columnName, new String[]{"dualQtyCount"})) {
                // The dual count is editable exactly when the line's product needs a dual unit.
                return stt.getBoolean(rowIndex, "dualUnitNeed");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (!StringLib.isEmpty(getFTName())) {
            if (tableName.equals(getFTName())) {
                if (isIn(columnName, new String[]{"newLotno", "lotno"})) {
                    return true;
                } else if (isIn(columnName, new String[]{"lotNoId"})) {
                    return false;
                } else if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(getBeId());
                } else if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(getBeId());
                } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    // An attribute column's visibility is read from the company setting named by
                    // replacing "lotno" with "use" in the column name. For example, "lotnoX" is
                    // checked as "useX".
                    return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
                }
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    /**
     * The copy gets a blank lot number, batch and id. Otherwise it would match its source line on
     * product, location and lot, and check_dup_st would flag it at once.
     */
    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        if (tableName.equals(getFTName())) {
            getMainFooter().setValue(tarIndex, "lotno", "");
            getMainFooter().setValue(tarIndex, "lotnoLot", "");
            getMainFooter().setValue(tarIndex, "lotNoId", 0);
        }
    }

    /**
     * On top of the inherited clearing, the line goes back to an existing-lot line and its lot
     * details are removed.
     */
    @Override
    public void clearMainFooterInfo(int rowIndex) {
        super.clearMainFooterInfo(rowIndex);
        getMainFooter().setValue(rowIndex, "newLotno", 0);
        TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
    }

    /**
     * Scans every other footer line, counting from 1, and reports a duplicate when product,
     * location, lot id and lot number all match. The line must also actually carry a lot, with an
     * id above 0 or a non-empty number. For example, two lines with proId 5, locId 2, lotNoId 0
     * and lotno "A1" clash, but two lines with no lot never do. The cost grows with the number of
     * lines on each call.
     */
    @Override
    public boolean check_dup_st(int rowIndex) {
        SqlTable footer = getMainFooter();
        long proId = footer.getLong(rowIndex, "proId");
        long locId = footer.getLong(rowIndex, "locId");
        long lotNoId = footer.getLong(rowIndex, "lotNoId");
        String lotno = footer.getString(rowIndex, "lotno");

        for (int i = 1; i <= footer.size(); i++) {
            if (i != rowIndex && proId == footer.getLong(i, "proId")
                    && locId == footer.getLong(i, "locId")
                    && lotNoId == footer.getLong(i, "lotNoId")
                    && lotno.equals(footer.getString(i, "lotno"))
                    && (lotNoId > 0 || !lotno.isEmpty()))
                return true;
        }
        return false;
    }

    /**
     * This screen always works with lots, whatever the company setting says.
     */
    @Override
    public boolean getUseLotno() {
        return true;
    }

    @Override
    public String getType() {
        // This type string is also the tranType that the lot-cost lookup leaves out.
        return "stlot";
    }

    @Override
    public String getRTName() {
        return "remstlot";
    }

    /**
     * Adds the useLotno, inventoryItem and soleLotno flag columns to the footer. It then publishes
     * the company's lot setting as a view variable, along with useLotnoTable set to false.
     */
    @Override
    public void prepareLotnoInfo() {
        Long beId = getBeId();
        boolean useLotno = TradeUtil.getUseLotno(beId);
        SqlTable footer = getEntity().getData(getFTName());
        if (footer != null) {
            footer.addField(new SqlTableField("useLotno", Boolean.class));
            footer.addField(new SqlTableField("inventoryItem", Boolean.class));
            footer.addField(new SqlTableField("soleLotno", Boolean.class));

            setVariable("useLotno", useLotno);
            setVariable("useLotnoTable", false);
            if (footer.size() > 0) {
                SqlTable proInfo = null;

                // Lot and product information for all footer lines is fetched in one call and
                // matched back to the lines below.
                proInfo = TradeBeanUtil.getLotnoInfo(footer, beId);

                if (proInfo != null) {
                    // Each proInfo row is keyed as proId + "^v^" + lotNoId. For example, product 5
                    // with lot 9 gives "5^v^9", and footer lines are sought by the same key.
                    // action() is called once, before the lookups in the loop.
                    TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(proInfo) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "lotNoId");
                        }
                    };
                    accStaticIndex.action();
                    for (int i = 1; i <= footer.size(); i++) {
                        int rec = accStaticIndex.seek(footer.getValueStr(i, "proId") + "^v^" + footer.getValueStr(i, "lotNoId"));
                        // A positive seek result is the matching proInfo row. Lines without a
                        // match keep their current values.
                        if (rec > 0) {
                            // The lot flags are copied only when the company uses lots, while
                            // stkMth and inventoryItem are copied whenever the field exists.
                            if (footer.isFieldExist("useLotno") && useLotno)
                                footer.setValue(i, "useLotno", proInfo.getValue(rec, "useLotno"));
                            if (footer.isFieldExist("soleLotno") && useLotno)
                                footer.setValue(i, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                            if (footer.isFieldExist("stkMth"))
                                footer.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth"));
                            if (footer.isFieldExist("inventoryItem"))
                                footer.setValue(i, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                            // Lot field values are copied only for existing-lot lines, so the
                            // details typed for a new lot are left as they are.
                            if (footer.getValueNum(i, "newLotno") == 0) {
                                TradeBeanUtil.assignedLotnoFieldValue(footer, i, proInfo, rec);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * "exact" lines skip the inherited price reload, because their price comes from the lot cost
     * in assign_lotno_up.
     */
    @Override
    public void reload_price_one_pro(SqlTable stt, int rowIndex) {
        if (!stt.getValueStr(rowIndex, "stkMth").equals("exact")) {
            super.reload_price_one_pro(stt, rowIndex);
        }
    }

    /**
     * Setting a unit price is also skipped for "exact" lines, for the same reason.
     */
    @Override
    public void assign_up(SqlTable stt, int rowIndex, double value) {
        if (!stt.getValueStr(rowIndex, "stkMth").equals("exact")) {
            super.assign_up(stt, rowIndex, value);
        }
    }

    /**
     * Only "exact" lines are priced. The line is copied into a one-row table to fetch its lot
     * information, and only the first result row is used.
     */
    public void assign_lotno_up(int rowIndex) {
        if (getMainFooter().getValueStr(rowIndex, "stkMth").equals("exact")) {
            SqlTable proList = SqlTableLib.copyRow(rowIndex, getMainFooter());
            SqlTable proInfo = TradeBeanUtil.getLotnoInfo(proList, getBeId());
            if (proInfo != null && proInfo.size() > 0) {
                // The lot's up is converted by the ratio of the lot's exchange rate to the
                // document's rate, and by the count unit's ratio. Each factor becomes 1 when the
                // currency or the unit is the same. For example, up 10, rates 7.8 and 1, and ratio
                // 12/1 give 10 × 7.8 × 12 = 936, rounded to getUpDecimal() places.
                double rateX = proInfo.getDouble(1, "rate") / getMainData().getDouble(1, "rate");
                // the line's unit is the basic one (1/1), its quantities being basic; its ratioN / ratioD are the count unit's
                double unitX = (double) proInfo.getInteger(1, "ratioN") / proInfo.getInteger(1, "ratioD");
                if (proInfo.getLong(1, "curId") == getMainData().getLong(1, "curId"))
                    rateX = 1.0;
                if (proInfo.getLong(1, "unitId") == getMainFooter().getLong(rowIndex, "unitId"))
                    unitX = 1.0;
                getMainFooter().setValue(rowIndex, "up", MathLib.round(proInfo.getDouble(1, "up") * rateX * unitX, getUpDecimal()));
            }
        }
    }

}
