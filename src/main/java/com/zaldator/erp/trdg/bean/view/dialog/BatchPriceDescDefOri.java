/*
 * Lets a user mark which price and description origin is the default and set their priorities,
 * separately for sales, purchase and stock module types, then returns the result to the dialog's
 * caller. On start the passed-in origin rows go into a master table (originSetting_v) and a
 * working table (originSetting); the working table then keeps only the rows of the current type,
 * chosen through the per-type row-position sets. Choosing another type reloads the working table
 * from the master. Apply swaps the current type's master rows for the edited ones and closes the
 * dialog with the result. A priority edit stores its context in controller variables, and the
 * priority insert dialog's callback reads it back.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgBatchPriceDescDefOri")
@ViewScoped
public class BatchPriceDescDefOri extends ViewBean {

    private static final long serialVersionUID = 6838518432302205754L;
    /**
     * Modules picked in the lookup, one row each with the module code, the module type it was
     * picked under and its lookup dto; a copy is returned on apply.
     */
    private SqlTable moduleList;
    /**
     * Working table behind the edit tables; after start-up it holds only the rows of the current
     * module type.
     */
    private SqlTable originSetting;
    /**
     * Master copy holding every origin row passed in, with the same fields as originSetting so
     * rows can be copied between them.
     */
    private SqlTable originSetting_v;
    /**
     * 1-based row positions in originSetting_v of origins linked to any sales module; the purchase
     * and stock sets below work the same way. They are filled once, in initOriginSet.
     */
    private Set<Integer> salesOriginSet = new HashSet<>();
    private Set<Integer> purchOriginSet = new HashSet<>();
    private Set<Integer> stockOriginSet = new HashSet<>();

    /**
     * Business entity id from the dialog parameters, passed to TradeUtil to load each type's
     * module settings.
     */
    private long beId = 0L;

    public SqlTable getModuleList() {
        return this.moduleList;
    }

    public void setModuleList(SqlTable moduleList) {
        this.moduleList = moduleList;
    }

    public SqlTable getOriginSetting() {
        return originSetting;
    }

    public void setOriginSetting(SqlTable originSetting) {
        this.originSetting = originSetting;
    }

    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        // Order matters here: initTableStru must create both tables before rows are copied, and
        // initOriginSet needs originSetting_v filled before it indexes it. Each incoming row goes
        // into both tables, but initOriginSet then clears originSetting and reloads only the sales
        // rows, which matches the "sales" module type set just after.
        super.initialized();
        this.beId = ConvertLib.toLong(getController().getParam("beId"));
        SqlTable originSettingData = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("originSetting")), SqlTable.class);
        initTableStru();
        if (null != originSettingData && originSettingData.size() > 0) {
            for (int rec = 1; rec <= originSettingData.size(); rec++) {
                SqlTableLib.copyRow(rec, originSettingData, originSetting);
                SqlTableLib.copyRow(rec, originSettingData, originSetting_v);
            }
        }
        initOriginSet();
        getController().setVariable("moduleType", "sales");
        ArrayList<StLookupDto> dtoList = new ArrayList<>();
        // Starts as an empty ArrayList because valueChange casts this variable to ArrayList when
        // the module lookup changes.
        getController().setVariable("lookupList", dtoList);
        this.moduleList = new SqlTable();
        this.moduleList.addField(new SqlTableField("id", Long.class));
        this.moduleList.addField(new SqlTableField("module", String.class));
        this.moduleList.addField(new SqlTableField("moduleType", String.class));
        this.moduleList.addField(new SqlTableField("lookupDto", StLookupDto.class));
    }


    public void initTableStru() {
        this.originSetting = new SqlTable();
        this.originSetting.addField(new SqlTableField("origin", String.class));
        this.originSetting.addField(new SqlTableField("originMess", String.class));
        this.originSetting.addField(new SqlTableField("originMessCode", String.class));
        this.originSetting.addField(new SqlTableField("priceDefault", Boolean.class));
        this.originSetting.addField(new SqlTableField("pricePriority", Integer.class));
        this.originSetting.addField(new SqlTableField("descDefault", Boolean.class));
        this.originSetting.addField(new SqlTableField("descPriority", Integer.class));

        // genEmptyTable gives the master the same fields as the working table, so copyRow between
        // them keeps the columns aligned.
        this.originSetting_v = this.originSetting.genEmptyTable();
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Only the "apply" command is handled; other commands do nothing here.
        String actionCommand = vae.getActionCommand();
        if ("apply".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();
            Set<Integer> originSet = getOriginSet(ConvertLib.toString(getController().getVariable("moduleType")));
            // Removes from the master the rows whose position is in the current type's set, which
            // are the old copies of the rows being edited, and then appends the edited working
            // rows. For example, with 5 master rows and a purchase set of {2,4}, the master drops
            // to 3 rows and grows back to 5, with the purchase rows now at the end.
            TableDeleteAdapter delete = new TableDeleteAdapter(this.originSetting_v) {
                @Override
                public boolean condition() {
                    return originSet.contains(srcRow);
                }
            };
            delete.action();
            SqlTableLib.append(this.originSetting_v, this.originSetting);
            obj.put("originSetting", this.originSetting_v);
            // The module list is copied into a new table so the returned data is a separate table
            // from the bean's field.
            SqlTable moduleListData = moduleList.genEmptyTable();
            SqlTableLib.append(moduleListData, moduleList);
            obj.put("moduleList", moduleListData);
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            // Checking priceDefault on one row clears it on every other row of originSetting and
            // redraws those rows, so at most one row stays the price default; unchecking only
            // changes the edited cell. The descDefault branch below does the same for
            // descriptions.
            if (columnName.equals("priceDefault") &&
                    ConvertLib.toBoolean(vce.getNewValue())) {
                for (int i = 1; i <= this.originSetting.size(); i++) {
                    if (i != rowIndex) {
                        this.originSetting.setBoolean(i, "priceDefault", false);
                        eTable.fireTableRowUpdate(tableModel.getRowId(i));
                    }
                }
            } else if (columnName.equals("descDefault") &&
                    ConvertLib.toBoolean(vce.getNewValue())) {
                for (int i = 1; i <= this.originSetting.size(); i++) {
                    if (i != rowIndex) {
                        this.originSetting.setBoolean(i, "descDefault", false);
                        eTable.fireTableRowUpdate(tableModel.getRowId(i));
                    }
                }
            } else if ("pricePriority".equals(columnName) || "descPriority".equals(columnName)) {
                // The priority insert dialog answers later in dialogCallback, so the row, the
                // field and the value before the edit are kept in controller variables for it.
                getController().setVariable("rowIndex", rowIndex);
                getController().setVariable("priorityField", columnName);
                getController().setVariable("oldPriority", ConvertLib.toInteger(vce.getOldValue()));
                MacBeanUtil.showPriorityInsertDialog(this.originSetting, rowIndex, new String[]{columnName}, "originMessCode");
            }
        } else if ("mLookupModule".equals(component.getId())) {
            this.moduleList.clear();
            String moduleType = ConvertLib.toString(getController().getVariable("moduleType"));
            ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) getController().getVariable("lookupList");
            for (StLookupDto dto : dtoList) {
                int rec = this.moduleList.addRow();
                this.moduleList.setValue(rec, "module", dto.getCode());
                this.moduleList.setValue(rec, "moduleType", moduleType);
                this.moduleList.setValue(rec, "lookupDto", dto);
            }
        } else if ("selectModule".equals(component.getId())) {
            // On a change of module type, the lookup selection, the module list and both edit
            // table models are reset. The working table is then refilled from the master with the
            // rows of the newly selected type.
            this.moduleList.clear();
            getController().setVariable("lookupList", new ArrayList<>());
            WebUtil.update("mLookupModule");
            getTableModel("prioritySetting").clear();
            getTableModel("defaultSetting").clear();
            Set<Integer> originSet = getOriginSet(ConvertLib.toString(getController().getVariable("moduleType")));
            for (Integer index : originSet) {
                SqlTableLib.copyRow(index, this.originSetting_v, this.originSetting);
            }
            MacWebUtil.reloadEditTable("prioritySetting");
            MacWebUtil.reloadEditTable("defaultSetting");
        }
    }


    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // On OK, orderPriorityInsert reorders priorities using the action the dialog returned; on
        // any other close status the edited cell gets its old priority back. Either way the
        // priority table is redrawn.
        if ("priorityInsert".equals(dialogName)) {
            String priorityField = ConvertLib.toString(getController().getVariable("priorityField"));
            int rowIndex = ConvertLib.toInteger(getController().getVariable("rowIndex"));
            int oldPriority = ConvertLib.toInteger(getController().getVariable("oldPriority"));
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                String action = ConvertLib.toString(retMap.get("action"));
                MacBeanUtil.orderPriorityInsert(this.originSetting, rowIndex, new String[]{priorityField}, action);
            } else {
                this.originSetting.setValue(rowIndex, priorityField, oldPriority);
            }
            MacWebUtil.reloadEditTable("prioritySetting");
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        // For the moduleList lookup, the module rows are sent as JSON in the "preparedData"
        // parameter. getLookupModuleList is called twice, so the settings are loaded twice.
        if (event.getLookupAction().getLookupType().equals("moduleList") && getLookupModuleList() != null) {
            param.getParams().put("preparedData", MacJSONUtil.objectToJson(getLookupModuleList()));
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        if ("moduleList".equals(event.getLookupAction().getLookupType())) {
        }
    }

    public SqlTable getLookupModuleList() {
        // Returns null only when no module type is set. A non-empty type other than the three
        // known ones leaves data null and falls through to the preset modules.
        String moduleType = (String) getController().getVariable("moduleType");
        if (!StringLib.isEmpty(moduleType)) {
            SqlTable data = null;
            if ("sales".equals(moduleType)) {
                data = TradeUtil.getSalesTranSetting(beId);
            } else if ("purchase".equals(moduleType)) {
                data = TradeUtil.getPurchaseTranSetting(beId);
            } else if ("stock".equals(moduleType)) {
                data = TradeUtil.getStockTranSetting(beId);
            }
            if (null == data) {
                // Fallback when no settings come back: one row per preset trade-type module, with
                // ids numbered from 1 in key order, so preset keys A and B give rows (1, A) and
                // (2, B).
                data = new SqlTable();
                data.addField(new SqlTableField("id", Long.class));
                data.addField(new SqlTableField("module", String.class));
                for (String module : MacUtil.getPreSettingModule("tradeType", moduleType).keySet()) {
                    data.addRow();
                    data.setValue(data.size(), "id", data.size());
                    data.setValue(data.size(), "module", module);
                }
            }
            if (data != null) {
                // Adds the columns the lookup reads: code copies module, and desc is the message
                // of the module when CawGlobal knows it and stays empty otherwise. The st_ columns
                // are copies of id, code and desc.
                data.addDupCol("module", "code");
                data.addField(new SqlTableField("desc", String.class));
                for (int rec = 1; rec <= data.size(); rec++) {
                    if (CawGlobal.getModule(data.getValueStr(rec, "module")) != null) {
                        data.setValue(rec, "desc", CawGlobal.getMess(CawGlobal.getModule(data.getValueStr(rec, "module")).getMess()));
                    }
                }
                data.addDupCol("id", "st_id");
                data.addDupCol("code", "st_code");
                data.addDupCol("desc", "st_desc");
                return data;
            }
        }
        return null;
    }

    private void initOriginSet() {
        // Index over the master rows keyed by origin; seek returns the 1-based row position, and
        // only a result above 0 is counted as found.
        TableStaticIndexAdapter allOriginIndex = new TableStaticIndexAdapter(this.originSetting_v) {
            @Override
            public String getIndexKey() {
                return src.getString(srcRow, "origin");
            }
        };
        allOriginIndex.action();
        // Parameter mapping each module code to a comma-separated list of origins. For example,
        // "SO" mapped to "A,C", with A at row 1 and C at row 3, adds 1 and 3 to salesOriginSet.
        // Unknown origins are skipped, and repeats collapse in the set.
        HashMap<String, String> moduleOriginSet = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("moduleOriginSet")), HashMap.class);
        SqlTable salesData = TradeUtil.getSalesTranSetting(beId);
        SqlTable purchData = TradeUtil.getPurchaseTranSetting(beId);
        SqlTable stockData = TradeUtil.getStockTranSetting(beId);

        // The sales, purchase and stock blocks each use the type's settings, falling back to the
        // preset modules when there are none. An origin listed for modules of more than one type
        // ends up in more than one set.
        if (salesData == null) {
            salesData = new SqlTable();
            salesData.addField(new SqlTableField("id", Long.class));
            salesData.addField(new SqlTableField("module", String.class));
            for (String module : MacUtil.getPreSettingModule("tradeType", "sales").keySet()) {
                salesData.addRow();
                salesData.setValue(salesData.size(), "id", salesData.size());
                salesData.setValue(salesData.size(), "module", module);
            }
        }
        for (int i = 1; i <= salesData.size(); i++) {
            String originSet = moduleOriginSet.get(salesData.getValueStr(i, "module"));
            if (!StringLib.isEmpty(originSet)) {
                String[] origins = originSet.split(",");
                for (String origin : origins) {
                    if (allOriginIndex.seek(origin) > 0) {
                        this.salesOriginSet.add(allOriginIndex.seek(origin));
                    }
                }
            }

        }


        if (purchData == null) {
            purchData = new SqlTable();
            purchData.addField(new SqlTableField("id", Long.class));
            purchData.addField(new SqlTableField("module", String.class));
            for (String module : MacUtil.getPreSettingModule("tradeType", "purchase").keySet()) {
                purchData.addRow();
                purchData.setValue(purchData.size(), "id", purchData.size());
                purchData.setValue(purchData.size(), "module", module);
            }
        }
        for (int i = 1; i <= purchData.size(); i++) {
            String originSet = moduleOriginSet.get(purchData.getValueStr(i, "module"));
            if (!StringLib.isEmpty(originSet)) {
                String[] origins = originSet.split(",");
                for (String origin : origins) {
                    if (allOriginIndex.seek(origin) > 0) {
                        this.purchOriginSet.add(allOriginIndex.seek(origin));
                    }
                }
            }

        }


        if (stockData == null) {
            stockData = new SqlTable();
            stockData.addField(new SqlTableField("id", Long.class));
            stockData.addField(new SqlTableField("module", String.class));
            for (String module : MacUtil.getPreSettingModule("tradeType", "stock").keySet()) {
                stockData.addRow();
                stockData.setValue(stockData.size(), "id", stockData.size());
                stockData.setValue(stockData.size(), "module", module);
            }
        }
        for (int i = 1; i <= stockData.size(); i++) {
            String originSet = moduleOriginSet.get(stockData.getValueStr(i, "module"));
            if (!StringLib.isEmpty(originSet)) {
                String[] origins = originSet.split(",");
                for (String origin : origins) {
                    if (allOriginIndex.seek(origin) > 0) {
                        this.stockOriginSet.add(allOriginIndex.seek(origin));
                    }
                }
            }

        }
        // Leaves only the sales rows in the working table. They are copied in HashSet iteration
        // order, which need not match their order in the master.
        this.originSetting.clear();
        for (Integer index : salesOriginSet) {
            SqlTableLib.copyRow(index, this.originSetting_v, this.originSetting);
        }
    }

    /**
     * Returns the live field set, so changes to the result change the bean's state. An unknown
     * type gets a new empty set, so apply then deletes nothing and choosing that type loads no
     * rows.
     */
    private Set<Integer> getOriginSet(String moduleType) {
        if ("sales".equals(moduleType)) {
            return this.salesOriginSet;
        } else if ("purchase".equals(moduleType)) {
            return this.purchOriginSet;
        } else if ("stock".equals(moduleType)) {
            return this.stockOriginSet;
        } else {
            return new HashSet<>();
        }

    }
}
