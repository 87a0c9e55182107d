/*
 * Backs a dialog where the user splits one line's quantity of a single product across lots.
 * initialized copies the caller's parameters into fields and controller variables, copies the
 * passed rows into a working table and loads unit-ratio and dual-unit-ratio tables for the
 * product, each with a key index. Grid edits reach validateValue and valueChange, which fill rows
 * from lookup results, allot quantity through assignQty and recompute the ttlQty and ttlDualQty
 * variables. lookupParameter narrows each lookup, and the inner ActionListener seeds added rows
 * and decides which cells show, edit or offer lookups. Every quantity method seeks the ratio
 * indexes, so initPriceStru must run before any total or allotment.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View scoped, so the fields, the working table and the ratio indexes persist across every request
 * of one dialog view; this is why the inner listener is Serializable.
 */
@ManagedBean(name = "trdgEditLotno")
@ViewScoped
public class EditLotnoBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    /**
     * Set in initialized only when the module's "matFooter" parameter equals footerName. When
     * true, ActionListener gives added rows the opposite newLotno default.
     */
    boolean isMat = false;

    /**
     * compId, footerName, lotnoName, module, rowIndex and footerKey come from the dialog
     * parameters and are handed back unchanged in the confirm result, so the caller can tell which
     * line the lots belong to.
     */
    private String compId;
    private String footerName;

    private String lotnoName;

    private String keyCode;
    /**
     * Working table of lot rows, with 1-based row numbers as used by the loops below. It is
     * replaced by initTableStru, so rows must be copied in only after that call.
     */
    private SqlTable table;
    /**
     * Business entity id; it selects every setting, ratio and lookup filter used here.
     */
    private Long beId;
    private String module;
    /**
     * sourceType and sourceId name the document this line was drawn from. lookupParameter uses
     * them to pick the date rule for unit lookups and to limit lots on returns.
     */
    private String sourceType;
    private Long sourceId;
    private int rowIndex;
    private String footerKey;
    /**
     * Passed to the lot and location stock lookups as the current transaction id.
     */
    private Long tranId;

    /**
     * Ratio tables for the one product, each with a string index keyed "proId^v^x". A seek result
     * above zero is treated as a found row; any other result leaves the ratio at 1/1.
     */
    private SqlTable myPriceTable;
    private ITableStaticIndex myPriceIndex;
    private SqlTable myDualTable;
    private ITableStaticIndex myDualIndex;

    /**
     * Casts the inherited controller. This is only valid while the bean runs as a dialog.
     */
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        // These values are echoed back in the confirm result, except keyCode, which is passed to
        // lot number validation.
        compId = ConvertLib.toString(getController().getParam("compId"));
        footerName = ConvertLib.toString(getController().getParam("footerName"));
        lotnoName = ConvertLib.toString(getController().getParam("lotnoName"));
        beId = ConvertLib.toLong(getController().getParam("beId"));
        keyCode = ConvertLib.toString(getController().getParam("keyCode"));
        module = ConvertLib.toString(getController().getParam("module"));
        rowIndex = ConvertLib.toInteger(getController().getParam("rowIndex"));
        footerKey = ConvertLib.toString(getController().getParam("footerKey"));

        sourceType = ConvertLib.toString(getController().getParam("sourceType"));
        sourceId = ConvertLib.toLong(getController().getParam("sourceId"));
        tranId = ConvertLib.toLong(getController().getParam("tranId"));

        // Values stored as controller variables rather than fields are read later by the listener,
        // the lookups and the totals. For example, the product id that every ratio key starts with
        // is read back as the "proId" variable.
        getController().setVariable("proId", ConvertLib.toLong(getController().getParam("proId")));
        getController().setVariable("locId", ConvertLib.toLong(getController().getParam("locId")));
        getController().setVariable("alocId", ConvertLib.toLong(getController().getParam("alocId")));
        getController().setVariable("unitId", ConvertLib.toLong(getController().getParam("unitId")));
        getController().setVariable("unitCode", ConvertLib.toString(getController().getParam("unitCode")));
        getController().setVariable("qty", ConvertLib.toDouble(getController().getParam("qty")));

        // soleLotno is copied onto every row, and it also switches the lot lookup and the lookup
        // icon. The two show flags filter lot and location lookups by stock.
        getController().setVariable("soleLotno", ConvertLib.toBoolean(getController().getParam("soleLotno")));
        getController().setVariable("showLotnowpos", ConvertLib.toBoolean(getController().getParam("showLotnowpos")));
        getController().setVariable("showLotnownz", ConvertLib.toBoolean(getController().getParam("showLotnownz")));

        // Kept as a string. It is parsed again where a date is needed, in initPriceStru and in the
        // locId change.
        getController().setVariable("tDate", ConvertLib.toString(getController().getParam("tDate")));

        // Only keys present in jsonParam are copied. An absent key leaves that variable unset,
        // which feeds dualUnitId on added rows and the dualUnitNeed edit rule.
        JSONObject json = JSON.parseObject(ConvertLib.toString(getController().getParam("jsonParam")));
        if (json != null) {
            if (json.containsKey("dualUnitId")) {
                getController().setVariable("dualUnitId", json.getLong("dualUnitId"));
            }
            if (json.containsKey("dualQty")) {
                getController().setVariable("dualQty", json.getDouble("dualQty"));
            }
            if (json.containsKey("dualUnitNeed")) {
                getController().setVariable("dualUnitNeed", json.getBoolean("dualUnitNeed"));
            }
        }

        // With no module found, or no "matFooter" parameter on it, isMat stays false.
        Module curModule = CawGlobal.getModule(module);
        if (curModule != null) {
            if (curModule.getParam().containsKey("matFooter"))
                isMat = footerName.equals(ConvertLib.toString(curModule.getParam().get("matFooter")));
        }

        // The incoming rows are parsed first, but copied only after initTableStru has built the
        // empty table with its columns.
        SqlTable data = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("data")), SqlTable.class);

        initTableStru();

        if (data != null && data.size() > 0) {
            // For rec 1..n, copyRow appends a row and returns its index. Every copied row takes
            // the dialog's soleLotno, and a row whose locId is 0 takes the dialog's locId.
            for (int rec = 1; rec <= data.size(); rec++) {
                int curRow = SqlTableLib.copyRow(rec, data, getTable());
                getTable().setValue(curRow, "soleLotno", getController().getVariable("soleLotno"));
                if (data.getLong(rec, "locId") == 0)
                    getTable().setValue(curRow, "locId", ConvertLib.toLong(getController().getParam("locId")));
            }
        }

        // The listener is added only when a model named lotnoName exists. Without it, added rows
        // get no defaults and the cell rules fall back to the grid's own behaviour.
        EditTableModel tableModel = getTableModel(lotnoName);
        if (tableModel != null) {
            tableModel.addListener(new ActionListener());
        }

        // Builds the ratio indexes that calcTtlQty and calcTtlDualQty seek, so it has to come
        // before them.
        initPriceStru();
        calcTtlQty();
        calcTtlDualQty();
    }

    /**
     * Defines the lot row columns. newLotno is an Integer flag, where 1 marks a lot entered as new
     * and 0 a lot picked from stock. lotNoId links the row to an existing lot.
     */
    public void initTableStru() {
        table = new SqlTable();
        table.addField(new SqlTableField("newLotno", Integer.class));
        table.addField(new SqlTableField("soleLotno", Boolean.class));
        table.addField(new SqlTableField("lotNoId", Long.class));
        table.addField(new SqlTableField("lotno", String.class));
        table.addField(new SqlTableField("lotnoLot", String.class));
        table.addField(new SqlTableField("lotnoExpDate", Date.class));
        // For i from 1 to numLotnoAttr, adds a text, date, number and lookup attribute column. For
        // example, i = 2 adds lotnoTextAttr2, lotnoDateAttr2, lotnoNumAttr2 and lotnoLookupAttr2.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            table.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            table.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            table.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            table.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }
        table.addField(new SqlTableField("proId", Long.class));
        table.addField(new SqlTableField("unitId", Long.class));
        table.addField(new SqlTableField("locId", Long.class));
        table.addField(new SqlTableField("alocId", Long.class));
        table.addField(new SqlTableField("qty", Double.class));
        table.addField(new SqlTableField("up", Double.class));
        table.addField(new SqlTableField("footerKey", String.class));
        table.addField(new SqlTableField("dualQty", Double.class));
        table.addField(new SqlTableField("dualUnitId", Long.class));
    }

    /**
     * Loads the unit and dual-unit ratios for the dialog's product and indexes them. It also sets
     * the lotnoExpDate variable used as the default expiry on added and cleared rows.
     */
    public void initPriceStru() {
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("proId", Long.class));
        // The new row is row 1, so size() addresses it.
        myTable.addRow();
        myTable.setValue(myTable.size(), "proId", ConvertLib.toLong(getController().getVariable("proId")));

        // unit ratios indexed by "proId^v^unitId"
        myPriceTable = ErpQueryUtil.getProRatioList(myTable, beId);
        // The key is built from each ratio row's proId and priceId columns. For example, proId 15
        // and priceId 3 give "15^v^3", and the seeks below build their keys from unit ids in the
        // same "^v^" form.
        myPriceIndex = new TableStaticIndexAdapter(myPriceTable) {
            public String getIndexKey() {
                return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "priceId");
            }
        };
        // Builds the index once over the rows loaded here. The ratio tables are not reloaded for
        // the life of the dialog.
        myPriceIndex.action();

        myDualTable = ErpQueryUtil.getProDualRatioList(myTable, beId);
        // Keyed from the dualUnitId column. For example, proId 15 and dualUnitId 8 give "15^v^8".
        myDualIndex = new TableStaticIndexAdapter(myDualTable) {
            public String getIndexKey() {
                return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "dualUnitId");
            }
        };
        myDualIndex.action();

        // The condition text takes the form "(proId) values(15)" for product 15.
        SqlTable proInfo = ErpQueryUtil.getProInfo(beId, "(proId) values(" + ConvertLib.toLong(getController().getVariable("proId")) + ")");
        if (proInfo != null && proInfo.size() > 0) {
            // An expDay of 0 gives the maximum date. Otherwise expDay units of expDayUnit are
            // added to tDate. If no product info comes back, lotnoExpDate is never set.
            int expDay = (int) proInfo.getValueNum(1, "expDay");
            String expDayUnit = proInfo.getValueStr(1, "expDayUnit");
            if (expDay == 0)
                getController().setVariable("lotnoExpDate", DateLib.getMaxDate());
            else
                getController().setVariable("lotnoExpDate", DateLib.dateAdd(DateLib.parseDate(getController().getVariable("tDate").toString()), expDay, expDayUnit));
        }
    }

    /**
     * Stores the total where confirm reads it, and asks the page to redraw the "ttlQty" component.
     */
    public void calcTtlQty() {
        getController().setVariable("ttlQty", getTtlQty());
        WebUtil.update("ttlQty");
    }

    /**
     * Returns the lot quantity in the dialog's unit. Each counted row's qty is turned into base
     * quantity by its unit's ratioN/ratioD, and the sum is then divided back by the dialog unit's
     * ratio. Example: dialog unit ratio 12/1, one row of 2 at 12/1 gives 24, and one row of 6 at
     * 1/1 gives 6; the sum is 30, and 30·1/12 gives 2.5.
     */
    public double getTtlQty() {
        Long proId = ConvertLib.toLong(getController().getVariable("proId"));
        Long unitId = ConvertLib.toLong(getController().getParam("unitId"));
        // The ratios default to 1/1 when the dialog's unit has no ratio row, so the sum comes back
        // unconverted.
        int ratio_n = 1, ratio_d = 1;
        int row = myPriceIndex.seek(proId + "^v^" + unitId);
        if (row > 0) {
            ratio_n = myPriceTable.getInteger(row, "ratioN");
            ratio_d = myPriceTable.getInteger(row, "ratioD");
        }
        ITableSum sum = new TableSumAdapter(getTable()) {
            public boolean condition() {
                // Only rows that have a lot number, or that are marked as new lots, count toward
                // the total.
                return !StringLib.isEmpty(src.getValueStr(srcRow, "lotno")) || src.getInteger(srcRow, "newLotno") == 1;
            }

            public double sumExpr() {
                int row = myPriceIndex.seek(proId + "^v^" + src.getValueStr(srcRow, "unitId"));
                double mqty = 0;
                // A row whose unit has no ratio row adds 0. Each row is rounded to the quantity
                // decimals before it is summed.
                if (row > 0)
                    mqty = MathLib.round(src.getDouble(srcRow, "qty") * myPriceTable.getInteger(row, "ratioN") / myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
                return mqty;
            }
        };
        double havelotqty = sum.action();
        // ratio_d/ratio_n is the inverse of the per-row conversion, which turns base quantity back
        // into the dialog's unit.
        havelotqty = MathLib.round(havelotqty * ratio_d / ratio_n, getQtyDecimal());
        return havelotqty;
    }

    /**
     * Stores the dual total for confirm and redraws the "ttlDualQty" component.
     */
    public void calcTtlDualQty() {
        getController().setVariable("ttlDualQty", getTtlDualQty());
        WebUtil.update("ttlDualQty");
    }

    /**
     * Follows getTtlQty, but works on dualQty with the dual ratio table, converting back into the
     * dialog's dualUnitId. When that unit is found, it also publishes its code as the dualUnitCode
     * variable.
     */
    public double getTtlDualQty() {
        Long proId = ConvertLib.toLong(getController().getVariable("proId"));
        Long unitId = ConvertLib.toLong(getController().getVariable("dualUnitId"));
        int ratio_n = 1, ratio_d = 1;
        int row = myDualIndex.seek(proId + "^v^" + unitId);
        if (row > 0) {
            ratio_n = myDualTable.getInteger(row, "dualRatioN");
            ratio_d = myDualTable.getInteger(row, "dualRatioD");
            getController().setVariable("dualUnitCode", myDualTable.getValueStr(row, "dualUnitCode"));
        }
        ITableSum sum = new TableSumAdapter(getTable()) {
            public boolean condition() {
                return !StringLib.isEmpty(src.getValueStr(srcRow, "lotno")) || src.getInteger(srcRow, "newLotno") == 1;
            }

            public double sumExpr() {
                int row = myDualIndex.seek(proId + "^v^" + src.getValueStr(srcRow, "dualUnitId"));
                double mqty = 0;
                if (row > 0)
                    mqty = MathLib.round(src.getDouble(srcRow, "dualQty") * myDualTable.getInteger(row, "dualRatioN") / myDualTable.getInteger(row, "dualRatioD"), getQtyDecimal());
                return mqty;
            }
        };
        double havelotqty = sum.action();
        havelotqty = MathLib.round(havelotqty * ratio_d / ratio_n, getQtyDecimal());
        return havelotqty;
    }

    /**
     * Falls back to the request's lotnoName parameter while the field is empty.
     */
    public String getLotnoName() {
        if (StringLib.isEmpty(lotnoName))
            return ConvertLib.toString(FacesUtil.getRequestParamMap().get("lotnoName"));
        else
            return lotnoName;
    }

    public void setLotnoName(String lotnoName) {
        this.lotnoName = lotnoName;
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public int getQtyDecimal() {
        return TradeUtil.getQtyDecimal(beId, module);
    }

    /**
     * With no business entity, the dual quantity uses 2 decimals.
     */
    public int getDualQtyDecimal() {
        if (beId == null) {
            return 2;
        } else {
            return TradeUtil.getDualQtyDecimal(beId, module);
        }
    }

    public boolean showDualUnit() {
        return TradeUtil.isDualUnitEnabled(beId);
    }

    public boolean isMovingModule() {
        return TradeUtil.isMovingModule(module);
    }

    /**
     * Returns a label key. Moving modules label the location column as the source location.
     */
    public String getLocLabel() {
        return isMovingModule() ? "ce01_trdg.locFrom" : "ce01_core.loc";
    }

    /**
     * Adds conditions and parameters to the lookup that is about to run, chosen by the column it
     * starts from and its lookup type. Only unit, dual unit, lot and location lookups are changed
     * here.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType()))
            param.setBeId(beId);
        // Unit lookups offer only this product's units that are not expired and that are in effect
        // on a date.
        if (event.getLookupAction().getFrom().equals("unitId") && event.getLookupAction().getLookupType().equals("proUnit")) {
            appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", ConvertLib.toLong(getController().getVariable("proId")) + ""));
            appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));

            // Uses the dialog's tDate, or today's date when none was passed.
            String tDate = ConvertLib.toString(getController().getParam("tDate"));
            if (StringLib.isEmpty(tDate)) {
                tDate = DateLib.dateToString(DateLib.getCurDate());
            }

            if (sourceType.equals("pro")) {
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
            } else {
                // For other sources, the source document's module is resolved. If its main table
                // has a tDate column, the unit must be in effect on that document's own date, read
                // by id through a subquery. Otherwise the dialog's date is used.
                String moduleName = BsFlowUtil.getBsFlowModule(module, sourceType);
                if (!moduleName.isEmpty()) {
                    String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
                    if (CawGlobal.getDDTable(mainTableName) != null && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate"))
                        appendConds.add(ErpQueryUtil.simpleCond("(select tDate from " + mainTableName + " where id = " + sourceId + ") between #proUnit#.effDate and #proUnit#.endDate"));
                    else {
                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                    }
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                }
            }
        } else if (event.getLookupAction().getFrom().equals("dualUnitId") && event.getLookupAction().getLookupType().equals("proDualUnit")) {
            appendConds.add(ErpQueryUtil.simpleCond("proDualUnit.hId", "=", ConvertLib.toLong(getController().getVariable("proId")) + ""));
            appendConds.add(ErpQueryUtil.simpleCond("proDualUnit.expired", "=", "0"));
        } else if (event.getLookupAction().getFrom().equals("lotno") && event.getLookupAction().getLookupType().equals("lotcost")) {
            int index = event.getLookupAction().getRowIndex();
            // The Ns variants apply only in module "k", and only when the business entity allows
            // them.
            boolean allowLookupNs = TradeUtil.isAllowNs(beId) && module.equals("k");
            int newLotNo = getTable().getInteger(index, "newLotno");

            if (!TradeUtil.checkUseLotnoAttr(beId, "soleLotno") && !ConvertLib.toBoolean(getController().getVariable("soleLotno"))) {
                if (allowLookupNs) {
                    event.getLookupAction().setLookupType("lotcostNsDup");
                    param.setStSearch("lotcostNsDup");
                    param.setFormat(null);
                } else {
                    event.getLookupAction().setLookupType("lotcostDup");
                    param.setStSearch("lotcostDup");
                    param.setFormat(null);
                }
            } else {
                if (allowLookupNs) {
                    event.getLookupAction().setLookupType("lotcostNs");
                    param.setStSearch("lotcostNs");
                    param.setFormat(null);
                }
            }

            if (TradeUtil.isDualUnitEnabled(beId)) {
                String stSearch = param.getStSearch() + "Dual";
                event.getLookupAction().setLookupType(stSearch);
                param.setStSearch(stSearch);
                param.setFormat(null);
            }

            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
            appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
            // Lots must belong to the product. With Ns allowed, rows whose lotnoType is 1 are
            // accepted as well.
            appendConds.add(ErpQueryUtil.simpleCond("#lotcost#.proId = " + ConvertLib.toLong(getController().getVariable("proId")) + (allowLookupNs ? " or #lotcost#.lotnoType=1" : "")));

            // Only lots dated on or before the dialog's tDate are offered.
            appendConds.add(ErpQueryUtil.simpleCond("tranDate", "<=", ConvertLib.toString(getController().getVariable("tDate"))));

            if (allowLookupNs)
                appendConds.add(ErpQueryUtil.simpleCond("#lotcost#.lotnoType < 2"));

            // Returns of type sret from dn or siso, and pret from an or pi, with a source id above
            // zero, are limited to lots found in the source document's stock records for this
            // product. The extra invoice condition is added inside the tranType group.
            if ((module.equals("sret") && MacUtil.isIn(sourceType, "dn", "siso") || module.equals("pret") && MacUtil.isIn(sourceType, "an", "pi")) && sourceId > 0)
                appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from allstock where (allstock.tranType = '" + sourceType + "' and allstock.tranId = " + sourceId + TradeBeanUtil.invoiceNoteStockCond(sourceType, sourceId) + ") and allstock.proId = " + ConvertLib.toLong(getController().getVariable("proId")) + " and allstock.lotNoId = #lotcost#.id" + ")"));

            // Lot lookups are always run as at the dialog's tDate, for the row's own location.
            param.addParam("beId", beId);
            param.addParam("tranType", module);
            param.addParam("tranId", tranId);
            param.addParam("asAt", ConvertLib.toString(getController().getVariable("tDate")));
            param.addParam("locId", getTable().getValueStr(index, "locId"));
            param.addParam("proId", ConvertLib.toLong(getController().getVariable("proId")));
            // assignQty allots from the lot's quantity in its basic unit
            param.addExtraField("lotQty");
            param.addExtraField("basicUnitId");

            // A row marked as a new lot ignores both show flags, so every lot is offered.
            // Otherwise positive filters lotQty > 0 and takes precedence over nonzero, which
            // filters lotQty != 0.
            boolean positive = ConvertLib.toBoolean(getController().getVariable("showLotnowpos"));
            boolean nonzero = ConvertLib.toBoolean(getController().getVariable("showLotnownz"));
            if (newLotNo == 1) {
                positive = false;
                nonzero = false;
            }

            param.addParam("positive", positive);
            param.addParam("nonzero", nonzero);
            if (positive || nonzero)
                appendConds.add(ErpQueryUtil.simpleCond("#lotcost#.lotQty " + (positive ? ">" : "!=") + " 0"));
        } else if (event.getLookupAction().getLookupType().equals("loc")
                || event.getLookupAction().getLookupType().equals("approvedLoc")
                || event.getLookupAction().getLookupType().equals("poscoreApprovedLocWithGITS")) {
            // Location lookups follow the location types set for the entity and module. The value
            // "0" means no type filter.
            int index = event.getLookupAction().getRowIndex();

            String locTypeList = TradeUtil.getLocTypeIdList(beId, module);
            if (!locTypeList.equals("0")) {
                appendConds.add(ErpQueryUtil.simpleCond("locTypeId", "in", locTypeList));
            }
            // In a move, the location on the other side of the row is passed to setLocParameter.
            // For example, a lookup on alocId passes the row's locId.
            if (module.equals("move")) {
                String fieldName = event.getLookupAction().getFrom();
                if (fieldName.equals("alocId")) {
                    param = TradeBeanUtil.setLocParameter(param, getTable().getLong(index, "locId"));
                } else if (fieldName.equals("locId")) {
                    param = TradeBeanUtil.setLocParameter(param, getTable().getLong(index, "alocId"));
                }
            }

            // Only rows linked to an existing lot, and not destination location lookups, are
            // filtered by that lot's available stock at each location. The same rule applies as
            // for lots: new-lot rows skip the filter, and positive takes precedence over nonzero.
            if (getTable().getLong(index, "lotNoId") > 0 && !event.getLookupAction().getFrom().equals("alocId")) {
                int newLotNo = getTable().getInteger(index, "newLotno");
                boolean positive = ConvertLib.toBoolean(getController().getVariable("showLotnowpos"));
                boolean nonzero = ConvertLib.toBoolean(getController().getVariable("showLotnownz"));
                if (newLotNo == 1) {
                    positive = false;
                    nonzero = false;
                }

                if (positive || nonzero) {
                    FormatCond cond = new FormatCond();
                    // Text values placed inside quotes go through sqlText, so a module of a'b is
                    // written as 'a''b'. The numeric ids are placed as they are.
                    cond.setCondString("calc_locstkavail(" + beId + ", '" + sqlText(module) + "', " + tranId + ", '" + sqlText(ConvertLib.toString(getController().getVariable("tDate"))) + "', #loc#.id, " + ConvertLib.toLong(getController().getVariable("proId")) + ", " + getTable().getLong(index, "lotNoId") + ") " + (positive ? ">" : "!=") + " 0");
                    appendConds.add(cond);
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component.getId().equals("lotnoTable")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            // A typed lot number is checked here only when no lookup row came back for it.
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

                if (proList == null || proList.size() == 0) {
                    // a lot typed on a row of a lot in stock is taken as its lookup gives it
                    if (getTable().getInteger(rowIndex, "newLotno") == 0) {
                        // The row found is stored as the lookup result, and valueChange then fills
                        // the row from it just as if it had been picked.
                        eTable.setLookupResult(TradeBeanUtil.findLotno(eTable, rowIndex, ConvertLib.toString(ve.getNewValue())));
                        if (eTable.getLookupResult() != null) return true;
                    }
                    // A value that matches no lot, or any value typed on a new-lot row, is left to
                    // validLotnoInput to accept or reject.
                    return TradeBeanUtil.validLotnoInput(component, beId, keyCode, getTable(), rowIndex, ConvertLib.toString(ve.getNewValue()));
                }
            } else if (columnName.equals("qty")) {
                // Zero and positive quantities are always accepted. A negative one is accepted
                // only when the entity and module allow negative quantity.
                return ConvertLib.toDouble(ve.getNewValue()) >= 0 || ConvertLib.toDouble(ve.getNewValue()) < 0 && TradeUtil.checkAllowNegativeQty(beId, module);
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        if (component.getId().equals("lotnoTable")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            // When a lookup returned rows, the first fills the edited row and each further one is
            // written to a newly added row. Adding through triggerTableEvent runs ActionListener,
            // which seeds the defaults. A record whose row could not be added is skipped.
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    int currentIndex = rowIndex;
                    // Every filled row copies the edited row's newLotno, so picks made from a
                    // new-lot row stay new lots.
                    int newLotNo = getTable().getInteger(rowIndex, "newLotno");
                    for (int rec = 1; rec <= proList.size(); rec++) {
                        if (rec != 1) {
                            boolean flag = getTableModel(lotnoName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (!flag) continue;
                            currentIndex = eTable.getNewIndex();
                        }
                        TradeBeanUtil.assignedLotnoFieldValue(getTable(), currentIndex, proList, rec);
                        getTable().setValue(currentIndex, "newLotno", newLotNo);
                        // A stock lot takes its id from st_id, and assignQty sets how much of the
                        // open quantity it covers. A new lot keeps no id or lotnoLot.
                        if (newLotNo == 0) {
                            getTable().setValue(currentIndex, "lotNoId", proList.getValue(rec, "st_id"));
                            assignQty(getTable(), currentIndex, proList, rec);
                        } else if (newLotNo == 1) {
                            getTable().setValue(currentIndex, "lotNoId", 0);
                            getTable().setValue(currentIndex, "lotnoLot", "");
                        }
                    }
                } else {
                    // Clearing the lot number wipes the row's lot data and restores the default
                    // expiry.
                    if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        TradeBeanUtil.clearLotnoInfo(getTable(), rowIndex);
                        getTable().setValue(rowIndex, "lotnoExpDate", getController().getVariable("lotnoExpDate"));
                    } else {
                        // Any other typed value makes the row a new lot. A row that was linked to
                        // a stock lot loses its id first.
                        if (getTable().getInteger(rowIndex, "newLotno") == 0)
                            getTable().setValue(rowIndex, "lotNoId", 0);

                        getTable().setValue(rowIndex, "newLotno", 1);
                        getTable().setValue(rowIndex, "lotno", vce.getNewValue());
                        getTable().setValue(rowIndex, "lotnoLot", "");
                    }
                }
                // Every lot number change can add a row to or drop a row from the counted set, so
                // the total is recomputed.
                calcTtlQty();
            } else if (MacUtil.isIn(columnName, "qty", "unitId")) {
                calcTtlQty();
                refresh_dual_qty_field(getTable(), rowIndex);
                calcTtlDualQty();
            } else if (MacUtil.isIn(columnName, "dualQty", "dualUnitId")) {
                // Only a dual unit change recomputes dualQty from qty. A typed dualQty is kept as
                // entered.
                if (MacUtil.isIn(columnName, "dualUnitId")) {
                    refresh_dual_qty_field(getTable(), rowIndex);
                }
                calcTtlDualQty();
            } else if (columnName.equals("newLotno")) {
                // Toggling new versus stock wipes the lot data and then writes the new flag value
                // and the default expiry.
                TradeBeanUtil.clearLotnoInfo(getTable(), rowIndex);
                getTable().setValue(rowIndex, "newLotno", vce.getNewValue());
                getTable().setValue(rowIndex, "lotnoExpDate", getController().getVariable("lotnoExpDate"));
                calcTtlQty();
                calcTtlDualQty();
            } else if (columnName.equals("locId") && ConvertLib.toLong(vce.getOldValue()) != 0) {
                if (TradeUtil.checkStkOutByDate(DateLib.parseDate(getController().getVariable("tDate").toString()), beId, module))
                    getTable().setValue(rowIndex, "lotnoExpDate", getController().getVariable("lotnoExpDate"));
            }
        } else if (component.getId().equals("showLotnownz")) {
            // The two show flags exclude each other: turning one on turns the other off and
            // redraws it.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                getController().setVariable("showLotnowpos", false);
                WebUtil.update("showLotnowpos");
            }
        } else if (component.getId().equals("showLotnowpos")) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                getController().setVariable("showLotnownz", false);
                WebUtil.update("showLotnownz");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        // On confirm the dialog closes with the echoed keys, the totals as last computed and the
        // working table itself. Commands other than confirm and cancel are ignored.
        if ("confirm".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();

            obj.put("compId", compId);
            obj.put("footerName", footerName);
            obj.put("lotnoName", lotnoName);
            obj.put("module", module);
            obj.put("rowIndex", rowIndex);
            obj.put("footerKey", footerKey);

            // The totals are taken from the variables as they stand and are not recomputed here.
            obj.put("ttlQty", ConvertLib.toDouble(getController().getVariable("ttlQty")));
            obj.put("ttlDualQty", ConvertLib.toDouble(getController().getVariable("ttlDualQty")));
            obj.put("data", getTable());

            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
            return;
        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    /**
     * Listens to the lot grid. It reads the outer bean's table, fields and controller variables,
     * and is Serializable because the view-scoped bean holding it is kept between requests.
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        public void afterAction(TableAction action) {
            EditTable table = action.getEditTable();
            // Rows added before or after another row get the product, locations, units, footerKey
            // and sole flag from the dialog's variables.
            if (TableAction.ActionType.addRow.equals(action.getActionType()) || TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
                getTable().setValue(table.getNewIndex(), "proId", ConvertLib.toLong(getController().getVariable("proId")));
                getTable().setValue(table.getNewIndex(), "locId", ConvertLib.toLong(getController().getVariable("locId")));
                getTable().setValue(table.getNewIndex(), "alocId", ConvertLib.toLong(getController().getVariable("alocId")));
                getTable().setValue(table.getNewIndex(), "unitId", ConvertLib.toLong(getController().getVariable("unitId")));
                getTable().setValue(table.getNewIndex(), "dualUnitId", ConvertLib.toLong(getController().getVariable("dualUnitId")));
                getTable().setValue(table.getNewIndex(), "footerKey", footerKey);
                getTable().setValue(table.getNewIndex(), "soleLotno", getController().getVariable("soleLotno"));

                getTable().setValue(table.getNewIndex(), "lotnoExpDate", DateLib.getMaxDate());
                // Date attributes 1 to 4 start as the empty time.
                getTable().setValue(table.getNewIndex(), "lotnoDateAttr1", DateLib.getEmptyTime());
                getTable().setValue(table.getNewIndex(), "lotnoDateAttr2", DateLib.getEmptyTime());
                getTable().setValue(table.getNewIndex(), "lotnoDateAttr3", DateLib.getEmptyTime());
                getTable().setValue(table.getNewIndex(), "lotnoDateAttr4", DateLib.getEmptyTime());
                // This replaces the maximum date written above with the default expiry set in
                // initPriceStru.
                getTable().setValue(table.getNewIndex(), "lotnoExpDate", getController().getVariable("lotnoExpDate"));
                int defProNewLotno = TradeUtil.getDefNewLotno(beId, module);
                // material footers use the opposite default
                if (isMat) {
                    // For example, a setting of 0 becomes 1.
                    defProNewLotno = defProNewLotno == 0 ? 1 : 0;
                }
                getTable().setValue(table.getNewIndex(), "newLotno", defProNewLotno);
            } else if (TableAction.ActionType.delRow.equals(action.getActionType())) {
                calcTtlQty();
                calcTtlDualQty();
            } else if (TableAction.ActionType.dupRow.equals(action.getActionType())) {
                // A copy of a new-lot row drops the lot id and lotnoLot. A copy of a stock row
                // keeps its link.
                if (getTable().getInteger(table.getOrgIndex(), "newLotno") == 1) {
                    getTable().setValue(table.getNewIndex(), "lotnoLot", "");
                    getTable().setValue(table.getNewIndex(), "lotNoId", 0);
                }
                calcTtlQty();
                calcTtlDualQty();
            }
        }

        /**
         * The lot number lookup icon always shows on stock-lot rows. On new-lot rows it shows only
         * when neither the setting nor the dialog's flag requires sole lot numbers. Every other
         * column shows the icon.
         */
        public boolean isShowLookupIcon(String tableName, int rowIndex, String columnName) {
            if (tableName.equals(lotnoName) && columnName.equals("lotno")) {
                return getTable().getInteger(rowIndex, "newLotno") == 0 ||
                        !TradeUtil.checkSoleLotno(beId) && !ConvertLib.toBoolean(getController().getVariable("soleLotno"));
            }

            return true;
        }

        /**
         * newLotno is always editable. Lot details and attribute columns are editable only on
         * new-lot rows, since a stock lot brings its own. Dual columns follow dualUnitNeed.
         */
        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            if (tableName.equals(lotnoName)) {
                if (MacUtil.isIn(columnName, "newLotno")) {
                    return true;
                } else if (MacUtil.isIn(columnName, "lotnoLot", "lotnoExpDate") ||
                        TradeBeanUtil.isLotnoAttrField(columnName)) {
                    return getTable().getInteger(rowIndex, "newLotno") == 1;
                } else if (MacUtil.isIn(columnName, "dualQty", "dualUnitId")) {
                    return ConvertLib.toBoolean(getController().getVariable("dualUnitNeed"));
                }
            }

            return true;
        }

        /**
         * The lot detail and dual columns show only when the entity's settings use them. An
         * attribute column maps to its setting by replacing "lotno" with "use", so lotnoNumAttr2
         * is checked as useNumAttr2.
         */
        public boolean isCellVisible(String tableName, String columnName) {
            if (tableName.equals(lotnoName)) {
                if (MacUtil.isIn(columnName, "newLotno", "lotno")) {
                    return true;
                } else if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(beId);
                } else if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(beId);
                } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    return TradeUtil.checkUseLotnoAttr(beId, columnName.replace("lotno", "use"));
                } else if (MacUtil.isIn(columnName, "dualQty", "dualUnitId")) {
                    return TradeUtil.isDualUnitEnabled(beId);
                }
            }

            return true;
        }
    }

    /**
     * Returns the pattern of the first cached entry whose attrCode is "lotnoLookupAttr" plus num,
     * or an empty string when there is no cache or no entry for that number.
     */
    public String getAttrLookup(int num) {
        SqlTable lookupAttr = (SqlTable) CawCache.getObject("trdg_lotnoLookupAttr", beId);
        if (lookupAttr != null && lookupAttr.size() > 0) {
            for (int i = 1; i <= lookupAttr.size(); i++) {
                if (lookupAttr.getString(i, "attrCode").equals("lotnoLookupAttr" + num))
                    return lookupAttr.getString(i, "pattern");
            }
        }
        return "";
    }

    public int getNumAttrDeci(int num) {
        return TradeUtil.getLotnoNumAttrDeci(beId, num);
    }

    /**
     * Sums, in base quantity, what other rows in footer take from the same lotNoId, rounding after
     * each step. Example: for row 2 on lot 7, row 1 holds 2 at ratio 12/1, giving 24, and row 3
     * holds 5 at 1/1, giving 5, so 29 is returned. Rows whose units have no ratio row count at
     * 1/1.
     */
    public double getUsedQty(SqlTable footer, int rowIndex) {
        double usedQty = 0;
        long proId = ConvertLib.toLong(getController().getVariable("proId"));
        long lotNoId = footer.getLong(rowIndex, "lotNoId");
        // Iterating the table yields row numbers. The row being filled is skipped so that it does
        // not count against itself.
        for (int rec : footer) {
            if (rec == rowIndex) continue;
            if (lotNoId == footer.getLong(rec, "lotNoId")) {
                long unitId = footer.getLong(rec, "unitId");
                int ratio_n = 1, ratio_d = 1;
                int row = myPriceIndex.seek(proId + "^v^" + unitId);
                if (row > 0) {
                    ratio_n = myPriceTable.getInteger(row, "ratioN");
                    ratio_d = myPriceTable.getInteger(row, "ratioD");
                }
                usedQty = MathLib.round(usedQty + footer.getDouble(rec, "qty") * ratio_n / ratio_d, getQtyDecimal());
            }
        }
        return usedQty;
    }

    /**
     * Sets a stock-lot row's qty to the smaller of what the line still needs and what the lot has
     * left. Example: the line needs 10 at 12/1 and 4 is already held, so 6 is open, which is 72 in
     * base. The lot has 50 pcs at 1/1, with 20 used elsewhere, leaving 30. 30 < 72, so 30 pcs are
     * taken, which is 2.5 in a row unit of 12/1.
     */
    public void assignQty(SqlTable footer, int rowIndex, SqlTable lotcost, int rec) {
        Long proId = ConvertLib.toLong(getController().getVariable("proId"));
        double allQty = ConvertLib.toDouble(getController().getVariable("qty"));
        double ttlQty = getTtlQty();
        double outQty = MathLib.round(allQty - ttlQty, getQtyDecimal());
        long outUnitId = ConvertLib.toLong(getController().getVariable("unitId"));

        // When the line is already covered, outQty is 0 and the row's qty is left as it was.
        if (outQty < 0)
            outQty = 0;

        double qty = 0;
        long unitId = outUnitId;
        if (outQty > 0) {
            double lotnoQty = lotcost.getValueNum(rec, "lotQty");
            // lotQty and basicUnitId come from the extra fields added to the lot lookup.
            lotnoQty = MathLib.round(lotnoQty - getUsedQty(footer, rowIndex), getQtyDecimal());
            long lotnoUnitId = lotcost.getLong(rec, "basicUnitId");
            // The two units differ, so both quantities are turned into base quantity through their
            // ratios before they are compared.
            if (outUnitId != lotnoUnitId) {
                int ratio_n_outUnitId = 1, ratio_d_outUnitId = 1;
                int row = myPriceIndex.seek(proId + "^v^" + outUnitId);
                if (row > 0) {
                    ratio_n_outUnitId = myPriceTable.getInteger(row, "ratioN");
                    ratio_d_outUnitId = myPriceTable.getInteger(row, "ratioD");
                }
                double basicOutQty = MathLib.round(outQty * ratio_n_outUnitId / ratio_d_outUnitId, getQtyDecimal());
                int ratio_n_lotnoUnitId = 1, ratio_d_lotnoUnitId = 1;
                row = myPriceIndex.seek(proId + "^v^" + lotnoUnitId);
                if (row > 0) {
                    ratio_n_lotnoUnitId = myPriceTable.getInteger(row, "ratioN");
                    ratio_d_lotnoUnitId = myPriceTable.getInteger(row, "ratioD");
                }
                double basicLotnoQty = MathLib.round(lotnoQty * ratio_n_lotnoUnitId / ratio_d_lotnoUnitId, getQtyDecimal());

                if (basicLotnoQty < basicOutQty) {
                    qty = lotnoQty;
                    unitId = lotnoUnitId;
                } else {
                    qty = outQty;
                    unitId = outUnitId;
                }
            } else {
                // With the same unit, the quantities are compared directly.
                if (lotnoQty < outQty) {
                    qty = lotnoQty;
                    unitId = lotnoUnitId;
                } else {
                    qty = outQty;
                    unitId = outUnitId;
                }
            }

            // The chosen quantity is in either the lot's unit or the line's unit. If that differs
            // from the row's unit, it is converted through base: times its ratioN/ratioD, then
            // times the row unit's ratioD/ratioN.
            long footerUnitId = footer.getLong(rowIndex, "unitId");
            if (unitId != footerUnitId) {
                int ratio_n = 1, ratio_d = 1;
                int row = myPriceIndex.seek(proId + "^v^" + unitId);
                if (row > 0) {
                    ratio_n = myPriceTable.getInteger(row, "ratioN");
                    ratio_d = myPriceTable.getInteger(row, "ratioD");
                }

                int ratio_n_footer = 1, ratio_d_footer = 1;
                row = myPriceIndex.seek(proId + "^v^" + footerUnitId);
                if (row > 0) {
                    ratio_n_footer = myPriceTable.getInteger(row, "ratioN");
                    ratio_d_footer = myPriceTable.getInteger(row, "ratioD");
                }
                qty = MathLib.round(qty * ratio_n / ratio_d * ratio_d_footer / ratio_n_footer, getQtyDecimal());
            }

            // Only the dual total is recomputed here. The caller valueChange recomputes ttlQty
            // after all rows are filled.
            footer.setValue(rowIndex, "qty", qty);
            refresh_dual_qty_field(footer, rowIndex);
            calcTtlDualQty();
        }
    }

    /**
     * Doubles each single quote so that the value can sit inside a quoted SQL literal. null is
     * returned as null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Looks up the ratio rows for the row's unit and dual unit, and passes them with both tables
     * to TradeUtil to recompute the row's dualQty from its qty. The seek results are passed as
     * they come back, whether or not a row was found.
     */
    private void refresh_dual_qty_field(SqlTable table, int rec) {
        Long proId = table.getLong(rec, "proId");
        Long unitId = table.getLong(rec, "unitId");
        Long dualUnitId = table.getLong(rec, "dualUnitId");

        int priceRec = myPriceIndex.seek(proId + "^v^" + unitId);
        int dualRec = myDualIndex.seek(proId + "^v^" + dualUnitId);

        TradeUtil.refresh_price_dual_qty_field(beId, table, rec, "qty", "dualQty", myPriceTable, priceRec, myDualTable, dualRec, true);
    }
}
