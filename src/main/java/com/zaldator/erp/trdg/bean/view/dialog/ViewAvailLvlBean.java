/*
 * Backs a dialog that shows stock quantities for one product and date, with one row per
 * availability type, one column per quantity type, and optional dual-unit figures. On
 * initialization it reads the dialog parameters, builds the result table's fields and the edit
 * table's columns from the cached quantity types, and fills the availability-type combo options
 * and message keys; it loads data at once when a product and date are already set. Changing the
 * product reloads in the request thread. The refresh button instead runs refreshAvailLvl on a
 * background thread registered as a wait action and returns its key to the client, whose later
 * afterRefresh action shows any stored error and redraws the table. Both paths share the table,
 * duList and the controller variables proId, avail, includeNonApv and showDualQty.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped, so the table, the thread reference and the error message persist between the
 * requests of one dialog view, which the two-step refresh and afterRefresh exchange relies on.
 */
@ManagedBean(name = "trdgViewAvailLvl")
@ViewScoped
public class ViewAvailLvlBean extends ViewBean {
    private static final long serialVersionUID = 1L;
    /**
     * Result rows, one per configured availability type. initTable fixes its fields and
     * refreshAvailLvl fills them; row numbers start at 1, as in every SqlTable loop here.
     */
    private SqlTable table;
    private Long beId;
    private Long tranId;
    private Date asAt;
    private String tranType;
    /**
     * Options for the availability-type selector. The first entry, value 0, stands for all types.
     */
    private List<ComboOption> availTypeList;
    /**
     * Maps an availability type id to its message key, with 0 mapped to the all key.
     * refreshAvailLvl resolves these keys into the availTypeMess column.
     */
    private Map<Long, String> availMess;
    /**
     * Result of ClassLib.copyObject on the cached quantity types. Both the data fields and the
     * visible columns are derived from it.
     */
    private SqlTable qtyTypeTable;
    private boolean isDualUnitEnabled;
    /**
     * Names of the dual-unit columns added to the edit table, each ending in _du. refreshAvailLvl
     * strips that three-character suffix to find the source column, so qtyType_5_du is read from
     * qtyType_5.
     */
    private List<String> duList = ListLib.newList();

    /**
     * Transient, so neither the worker thread nor its error is serialized with the view-scoped
     * bean.
     */
    private transient Thread waitThread = null;
    /**
     * Volatile because the worker thread writes it and a later request thread reads it in
     * afterRefresh.
     */
    private transient volatile String refreshError = null;

    /**
     * This interrupts a refresh thread that is still running. refreshAvailLvl is synchronized, so
     * two background loads do not clear and fill the same table at once.
     */
    private void checkWaitAction() {
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
    }

    /**
     * Every parameter read goes through getParam on this cast, so the bean must be driven by a
     * DialogController.
     */
    public DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void initialized() {
        // Each parameter is read with toString, so tranType, beId, tranId and myDate must all be
        // present. beId and tranId must be numeric text, or parseLong throws
        // NumberFormatException.
        this.tranType = getController().getParam("tranType").toString();
        this.beId = Long.parseLong(getController().getParam("beId").toString());
        this.tranId = Long.parseLong(getController().getParam("tranId").toString());
        this.asAt = DateLib.parseDate(getController().getParam("myDate").toString());

        //Dual Unit
        isDualUnitEnabled = TradeUtil.isDualUnitEnabled(beId);
        // Must be set before initTable, which adds _du fields and columns only when this flag is
        // true.
        controller.setVariable("isDualUnitEnabled", isDualUnitEnabled);

        // The cached quantity types, stored under key 0L, drive both the table fields and the
        // visible columns.
        initTable((SqlTable) CawCache.getObject("erp_qtyType", 0L));

        this.availTypeList = new ArrayList();
        this.availMess = new HashMap();
        // The all option with value 0 comes first. Whatever value is selected is later passed as
        // availTypeId to the stock service.
        ComboOption option = new ComboOption();
        option.setValueExpression("label", new MessAttributeDecorator("ce01_core.all"));
        option.setValue(0);
        option.setType("option");
        availTypeList.add(option);
        this.availMess.put(Long.valueOf(0L), "ce01_core.all");
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        // Adds one option per cached availability type, labelled by a key built from its code;
        // code ABC gives ce01_trdg.availType_ABC. The same key is stored in availMess under the
        // type id.
        for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
            option = new ComboOption();
            option.setValueExpression("label", new MessAttributeDecorator("ce01_trdg.availType_" + cacheAvailType.getString(rec, "code")));
            option.setValue(Long.valueOf(cacheAvailType.getLong(rec, "id")));
            option.setType("option");
            this.availTypeList.add(option);
            this.availMess.put(Long.valueOf(cacheAvailType.getLong(rec, "id")), "ce01_trdg.availType_" + cacheAvailType.getString(rec, "code"));
        }
        // Defaults from the dialog parameters: proId from myProId, and avail 0 meaning all.
        // includeNonApv goes through parseBoolean, so any text other than true, ignoring case,
        // gives false.
        controller.setVariable("proId", Long.parseLong(getController().getParam("myProId").toString()));
        controller.setVariable("avail", 0L);
        controller.setVariable("includeNonApv", Boolean.valueOf(Boolean.parseBoolean(getController().getParam("includeNonApv").toString())));

        // When the entity's trading settings have a row, its first row overrides avail and
        // includeNonApv.
        SqlTable data = TradeUtil.getTradingSettingData(beId);
        if ((data != null) && (data.size() > 0)) {
            controller.setVariable("avail", Long.valueOf(data.getLong(1, "vLvlAvail")));
            controller.setVariable("includeNonApv", Boolean.valueOf(data.getBoolean(1, "vLvlIncludeNonApv")));
        }
        // Registers the listener that hides _du columns unless showDualQty is on.
        EditTableModel tableModel = getTableModel("viewAvailLvl");
        if (tableModel != null) tableModel.addListener(new ActionListener());

        // Loads at once only when a product is chosen and asAt is not the empty time.
        // refresh(false) fills the table without asking for a redraw of viewAvailLvl.
        if ((Long.parseLong(controller.getVariable("proId").toString()) != 0) && (!DateLib.isEqualsDate(getAsAt(), DateLib.getEmptyTime())))
            refresh(false);
    }

    public List<ComboOption> getAvailTypeList() {
        return availTypeList;
    }

    private void initTable(SqlTable cacheQtyType) {
        // Kept in a field so later code works from this instance rather than re-reading the cache.
        this.qtyTypeTable = (ClassLib.copyObject(cacheQtyType));

        // The fixed fields come first: product, availability type id and its resolved message.
        this.table = new SqlTable();
        this.table.addField(new SqlTableField("proId", Long.class));
        this.table.addField(new SqlTableField("availTypeId", Long.class));
        this.table.addField(new SqlTableField("availTypeMess", String.class));

        // Adds one Double field per non-expired quantity type, named qtyType_<id>, plus a
        // qtyType_<id>_du twin when dual unit is on. For id 7 that gives qtyType_7 and
        // qtyType_7_du.
        for (int rec = 1; rec <= this.qtyTypeTable.size(); rec++) {
            if (!this.qtyTypeTable.getBoolean(rec, "expired")) {
                long qtyTypeId = this.qtyTypeTable.getLong(rec, "id");
                table.addField(new SqlTableField("qtyType_" + qtyTypeId, Double.class));
                if (isDualUnitEnabled)
                    table.addField(new SqlTableField("qtyType_" + qtyTypeId + "_du", Double.class));
            }
        }
        // Total and basic-unit fields follow the quantity fields, with _du counterparts when dual
        // unit is on.
        table.addField(new SqlTableField("avail", Double.class));
        table.addField(new SqlTableField("basicUnitId", Long.class));
        table.addField(new SqlTableField("basicCode", String.class));
        if (isDualUnitEnabled) {
            table.addField(new SqlTableField("avail_du", Double.class));
            table.addField(new SqlTableField("basicUnitId_du", Long.class));
            table.addField(new SqlTableField("basicCode_du", String.class));
        }

        // Without the edit table in the view, the data fields still exist but no columns are added
        // and no redraw is requested.
        UIComponent eTable = WebUtil.findComponent("viewAvailLvl");
        if (eTable == null) {
            return;
        }

        Option column = new Option("tableColumn");
        for (int rec = 1; rec <= this.qtyTypeTable.size(); rec++) {
            if (!this.qtyTypeTable.getBoolean(rec, "expired")) {
                // beList is a comma-separated list of entity ids. The base column shows when the
                // list is empty or contains beId as exact text; with beList 3,12 it shows for beId
                // 12, but not for beId 1. An entry with a space, as in 3, 12, does not match 12.
                String beList = ConvertLib.toString(this.qtyTypeTable.getValueStr(rec, "beList"));
                boolean isInFlag = false;
                String[] beLists = beList.split(",");
                for (String be : beLists) {
                    if (ConvertLib.toString(this.beId).equals(be)) {
                        isInFlag = true;
                        break;
                    }
                }
                long qtyTypeId = this.qtyTypeTable.getLong(rec, "id");
                String qtyTypeCode = this.qtyTypeTable.getString(rec, "code");
                if ((StringLib.isEmpty(beList)) || (isInFlag)) {
                    column = new Option("tableColumn");
                    column.setCacheMode(true);
                    column.addAttribute("columnName", "qtyType_" + qtyTypeId);
                    column.addAttribute("label", "ce01_trdg.qtyType_" + qtyTypeCode);
                    column.addAttribute("pattern", "n_number16_4");
                    column.addAttribute("edittype", "cawNum");
                    // Decimal places come from getQtyDecimal, which asks TradeUtil again for each
                    // column.
                    column.addAttribute("Decimal", getQtyDecimal());
                    ((EditTable) eTable).addOption(column);
                }
                // The dual-unit column is added for every non-expired type, whether or not the
                // beList check showed the base column, and its name is recorded in duList.
                if (isDualUnitEnabled) {
                    String columnName = "qtyType_" + qtyTypeId + "_du";
                    duList.add(columnName);
                    column = new Option("tableColumn");
                    column.setCacheMode(true);
                    column.addAttribute("columnName", columnName);
                    column.addAttribute("label", "#ce01_trdg.qtyType_" + qtyTypeCode + "#(#ce01_core.dualUnit#)");
                    column.addAttribute("pattern", "n_number16_4");
                    column.addAttribute("edittype", "cawNum");
                    column.addAttribute("Decimal", getQtyDecimal());
                    ((EditTable) eTable).addOption(column);
                }
            }
        }

        // The total and basic-unit columns are always added after the quantity-type columns.
        column = new Option("tableColumn");
        column.setCacheMode(true);
        column.addAttribute("columnName", "avail");
        column.addAttribute("label", "ce01_core.total");
        column.addAttribute("pattern", "n_number16_4");
        column.addAttribute("edittype", "cawNum");
        column.addAttribute("Decimal", this.getQtyDecimal());
        ((EditTable) eTable).addOption(column);

        column = new Option("tableColumn");
        column.setCacheMode(true);
        column.addAttribute("columnName", "basicCode");
        column.addAttribute("label", "ce01_core.basicUnit");
        column.addAttribute("pattern", "char80");
        column.addAttribute("edittype", "cawText");
        ((EditTable) eTable).addOption(column);

        // The dual-unit total is also recorded in duList, so it is copied from avail during
        // refresh. basicCode_du is not recorded, because refreshAvailLvl sets it directly.
        if (isDualUnitEnabled) {
            duList.add("avail_du");
            column = new Option("tableColumn");
            column.setCacheMode(true);
            column.addAttribute("columnName", "avail_du");
            column.addAttribute("label", "#ce01_core.total#(#ce01_core.dualUnit#)");
            column.addAttribute("pattern", "n_number16_4");
            column.addAttribute("edittype", "cawNum");
            column.addAttribute("Decimal", this.getQtyDecimal());
            ((EditTable) eTable).addOption(column);

            column = new Option("tableColumn");
            column.setCacheMode(true);
            column.addAttribute("columnName", "basicCode_du");
            column.addAttribute("label", "#ce01_core.basicUnit#(#ce01_core.dualUnit#)");
            column.addAttribute("pattern", "char80");
            column.addAttribute("edittype", "cawText");
            ((EditTable) eTable).addOption(column);
        }

        // Redraws the table so the newly added columns appear.
        WebUtil.update(new String[]{"viewAvailLvl"});
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // A change of the avail selector only redraws the table; figures for the new type are
        // fetched on the next refresh.
        if (vce.getComponent().getId().equals("avail")) {
            WebUtil.update(new String[]{"viewAvailLvl"});
        } else if ("showDualQty".equals(vce.getComponent().getId())) {
            WebUtil.update(new String[]{"viewAvailLvl"});
        } else if ("pro".equals(vce.getComponent().getId())) {
            // A product change reloads in the request thread, unlike the button, and only when the
            // product and date are both set.
            Long proId = Long.parseLong(controller.getVariable("proId").toString());
            if ((proId != 0L) && (!DateLib.isEqualsDate(getAsAt(), DateLib.getEmptyTime()))) {
                refreshAvailLvl();
                WebUtil.update(new String[]{"viewAvailLvl"});
            }
        }

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Validates the input like refresh, then loads in the background instead of in this
        // request.
        if (vae.getComponent().getId().equals("btn_refresh")) {
            Long proId = Long.parseLong(controller.getVariable("proId").toString());
            if (proId == 0L) {
                WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput")
                        + " "
                        + CawGlobal.getMess("ce01_core.pro"));

                // A null longReqKey is returned whenever validation fails, so no wait action key
                // reaches the client.
                FacesUtil.getAssistant().addCallbackParam("longReqKey", null);
                return;
            }
            if (DateLib.isEqualsDate(getAsAt(), DateLib.getEmptyTime())) {
                WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput")
                        + " "
                        + CawGlobal.getMess("core.date"));

                FacesUtil.getAssistant().addCallbackParam("longReqKey", null);
            } else {
                // Interrupts a previous worker before starting a new one.
                checkWaitAction();

                // The wait action's id is the key used both for the posted result and for the
                // client's afterRefresh request.
                WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("loadavaillvl");
                // Cleared here so an error from an earlier run is not shown for this one.
                refreshError = null;
                waitThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            refreshAvailLvl();
                        } catch (Exception e) {
                            CawLog.error(e.getMessage());
                            // Stores the message, or the exception's toString when the message is
                            // null, for afterRefresh to display.
                            refreshError = e.getMessage() != null ? e.getMessage() : e.toString();
                        }

                        // Runs after both the success and the error path, so the wait action is
                        // always marked finished under its id.
                        LongRequestLib.putResult(waitAction.getId(), true);

                    }
                });
                waitThread.start();

                // Hands the key to the client, which sends it back as the longReqKey request
                // parameter with afterRefresh.
                FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
            }
        } else if ("afterRefresh".equals(vae.getActionCommand())) {
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            // An unknown key returns without showing an error or redrawing.
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache == null) {
                return;
            }
            // The error is shown once and then cleared.
            if (refreshError != null) {
                WebUtil.showMessage(refreshError);
                refreshError = null;
            }

            WebUtil.update(new String[]{"viewAvailLvl"});
        } else if (vae.getComponent().getId().equals("btn_quit")) {
            // Closes the dialog with CANCEL status and no result value.
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    /**
     * Synchronized on the bean, so the worker thread and a synchronous reload never rebuild the
     * table together. It clears the table, adds one row per configured availability type with
     * normal quantities, then optionally overlays dual-unit quantities.
     */
    public synchronized void refreshAvailLvl() {
        Long proId = ConvertLib.toLong(controller.getVariable("proId"));
        long availTypeId = ConvertLib.toLong(controller.getVariable("avail"));
        StockLocal search = TrdgEJBLib.getStockEJB();
        // Without the stock service it returns before clearing, so the previous rows remain.
        if (search == null) {
            return;
        }

        getTable().clear();

        //Normal Qty
        SqlTable availLvl = search.viewAvailLvl(this.beId, proId, this.tranId, this.tranType, DateLib.dateToString(getAsAt()), availTypeId,
                ConvertLib.toBoolean(controller.getVariable("includeNonApv")), false);
        // Indexes the service rows by availTypeId text, so each configured type finds its row with
        // seek.
        if ((availLvl != null) && (availLvl.size() > 0)) {
            ITableStaticIndex availLvlIndex = new TableStaticIndexAdapter(availLvl) {

                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "availTypeId");
                }
            };
            availLvlIndex.action();
            // Rows come from the entity's configured availability types, not from the service
            // result. A type with no data still gets a row holding only its message, ids and unit.
            SqlTable availTypeTable = TradeUtil.getAvailTypeConfTable(beId);
            if ((availTypeTable != null) && (availTypeTable.size() > 0)) {

                // The basic unit is the first price row with hId equal to proId and basicUnit 1.
                // Without such a row, unitId stays 0 and the code stays empty.
                long unitId = 0;
                String unitCode = "";
                StringBuilder sb = new StringBuilder();
                sb.append(" hId = " + proId);
                sb.append(" and basicUnit = 1");
                SqlTable unitTable = ErpQueryUtil.searchDataByCond("price", sb.toString());
                if (unitTable != null && unitTable.size() > 0) {
                    unitId = unitTable.getLong(1, "unitId");
                    unitCode = StLookupLib.getDto("unit", unitId).getCode();
                }

                for (int rec = 1; rec <= availTypeTable.size(); rec++) {
                    long curAvailTypeId = availTypeTable.getLong(rec, "availTypeId");
                    String availTypeMess = "";
                    // Types missing from availMess get an empty message.
                    if (availMess.containsKey(curAvailTypeId)) {
                        availTypeMess = CawGlobal.getMess(availMess.get(Long.valueOf(curAvailTypeId)));
                    }
                    // addRow appends, so getTable().size() is the number of the row just added.
                    getTable().addRow();
                    getTable().setValue(getTable().size(), "availTypeMess", availTypeMess);
                    getTable().setValue(getTable().size(), "availTypeId", curAvailTypeId);
                    getTable().setValue(getTable().size(), "proId", proId);
                    getTable().setValue(getTable().size(), "basicUnitId", unitId);
                    getTable().setValue(getTable().size(), "basicCode", unitCode);
                    int index = availLvlIndex.seek(String.valueOf(curAvailTypeId));
                    // seek returns a positive row number on a match; the service row is then
                    // copied into the new row.
                    if (index > 0)
                        SqlTableLib.copyRow(index, availLvl, getTable().size(), getTable());
                }
            }
        }

        //Dual Unit Qty
        boolean showDualQty = ConvertLib.toBoolean(controller.getVariable("showDualQty"));
        // The dual pass asks the same service with the last argument true, and only when
        // showDualQty is on.
        if (showDualQty) {
            ITableStaticIndex availLvlIndex = null;
            availLvl = search.viewAvailLvl(this.beId, proId, this.tranId, this.tranType, DateLib.dateToString(getAsAt()), availTypeId,
                    ConvertLib.toBoolean(controller.getVariable("includeNonApv")), true);
            if ((availLvl != null) && (availLvl.size() > 0)) {
                availLvlIndex = new TableStaticIndexAdapter(availLvl) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "availTypeId");
                    }
                };
                availLvlIndex.action();
            }

            // The dual basic unit comes from produalunit rows with the same condition, defaulting
            // to 0 and an empty code.
            long unitId = 0;
            String unitCode = "";
            StringBuilder sb = new StringBuilder();
            sb.append(" hId = " + proId);
            sb.append(" and basicUnit = 1");
            SqlTable unitTable = ErpQueryUtil.searchDataByCond("produalunit", sb.toString());
            if (unitTable != null && unitTable.size() > 0) {
                unitId = unitTable.getLong(1, "unitId");
                unitCode = StLookupLib.getDto("unit", unitId).getCode();
            }

            SqlTable showTable = getTable();
            // The iterator yields row numbers as Integer objects.
            for (Iterator iterator = showTable.iterator(); iterator.hasNext();) {
                int rec = (Integer) iterator.next();
                showTable.setValue(rec, "basicUnitId_du", unitId);
                showTable.setValue(rec, "basicCode_du", unitCode);
                long curAvailTypeId = showTable.getLong(rec, "availTypeId");
                // Index 0 is used when the dual call returned no rows, leaving the _du quantity
                // columns unset while the unit fields are still written.
                int index = availLvlIndex != null ? availLvlIndex.seek(String.valueOf(curAvailTypeId)) : 0;
                // dual unit columns take the value of the same column without the "_du" suffix
                if (index > 0)
                    for (String columnName : duList)
                        showTable.setValue(rec, columnName, availLvl.getValue(index, columnName.substring(0, columnName.length() - 3)));

            }
        }

    }

    /**
     * Hides columns ending in _du unless showDualQty is true and shows every other column. It is
     * Serializable because the table model of this view-scoped bean holds it.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellVisible(String tableName, String columnName) {
            if (columnName.endsWith("_du")) {
                return ConvertLib.toBoolean(controller.getVariable("showDualQty"));
            }
            return true;
        }
    }

    /**
     * Performs the same checks as the refresh button but loads in the current thread, showing a
     * message and returning when the product or date is missing.
     */
    private void refresh(boolean update) {
        Long proId = ConvertLib.toLong(controller.getVariable("proId"));

        if (proId == (0L)) {
            WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput")
                    + " "
                    + CawGlobal.getMess("ce01_core.pro")
            );
            return;
        }
        if (DateLib.isEqualsDate(getAsAt(), DateLib.getEmptyTime())) {
            WebUtil.showMessage(
                    CawGlobal.getMess("ce01_core.emptyInput")
                            + " "
                            + CawGlobal.getMess("core.date")
            );
            return;
        }

        refreshAvailLvl();

        if (update) {
            WebUtil.update(new String[]{"viewAvailLvl"});
        }
    }

    /**
     * Matches locType against the comma-separated list by exact text, so (B, A,B) is true and (B,
     * A, B) is false because of the space.
     */
    public boolean isIn(String locType, String locTypeList) {
        String[] array = locTypeList.split(",");
        for (String locTypeStr : array) {
            if (locType.equals(locTypeStr)) {
                return true;
            }
        }
        return false;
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

    /**
     * Decimal places for quantity columns for this entity, fetched from TradeUtil on every call.
     */
    public int getQtyDecimal() {
        return TradeUtil.getCalcQtyDecimal(this.beId);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // After the default handling, restricts lookups whose type MacUtil flags to this dialog's
        // entity by setting beId on the parameter.
        super.lookupParameter(event);
        StParameter param = ((StParameter) event.getSource());
        if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
            param.setBeId(this.beId);
        }
    }

    /**
     * Message keys by availability type id, with 0 meaning all.
     */
    public Map<Long, String> getAvailMess() {
        return availMess;
    }

    public void setAvailMess(Map<Long, String> availMess) {
        this.availMess = availMess;
    }
}
