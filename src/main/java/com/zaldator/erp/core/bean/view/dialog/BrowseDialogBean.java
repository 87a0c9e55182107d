/*
 * A generic browse-and-edit dialog. initialized() decodes four JSON parameters: the browse data, a
 * variable map, the module name, and lookup definitions keyed by component id. It applies the
 * lookups to their fields, copies the variables into controller variables, and builds the columns
 * of "browseTable" from the browse items. Editing the configured priority column opens a nested
 * priority-insert dialog. The callback from that dialog either reorders rows or restores the old
 * value. Confirm closes with the module, the edited browse data and the current variable values.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.config.Option;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreBrowseDialog")
@ViewScoped
public class BrowseDialogBean extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;

    private TableData tableData;
    /**
     * Holds both the rows being edited (getBrowseData) and the column definitions. The same row
     * table is edited in place and returned on confirm.
     */
    private BrowserData data;
    private Map<String, Object> var;
    private String module;
    /**
     * Maps a column name to the field, in the same row, that holds that cell's lookup type. It is
     * filled only for "cawLookup" columns.
     */
    private Map<String, String> lookupFieldMap;

    @Override
    protected void initialized() {
        // The parameters "data", "var", "module" and "list" must all be supplied. Each one is
        // turned into a string before decoding, so a null value throws here.
        data = MacJSONUtil.jsonToObject(getController().getParam("data").toString(),
                BrowserData.class);
        var = (Map<String, Object>) MacJSONUtil.jsonToObject(getController().getParam("var").toString(), Map.class);
        module = getController().getParam("module").toString();
        // Keys are component ids and each value is cast to a fastjson JSONObject. A key whose
        // component is not a LookupField is skipped.
        Map<String, Object> tempList = (Map<String, Object>) MacJSONUtil.jsonToObject(
                getController().getParam("list").toString(), HashMap.class);
        lookupFieldMap = new HashMap<>();

        for (String key : tempList.keySet()) {
            JSONObject obj = (JSONObject) tempList.get(key);
            UIComponent comp = WebUtil.findComponent(key);
            if (comp instanceof LookupField) {
                LookupField field = (LookupField) comp;
                field.setLookupDto(MacJSONUtil.jsonToObject(obj.toJSONString(), StLookupDto.class));
            }
        }

        // Each variable is stored with a type chosen from its runtime class, and the first
        // matching check wins. For example, a value that ClassLib reports as an Integer, such as
        // 3, is stored as Integer.parseInt("3"). A value matching none of the checks is not set. A
        // null value throws on getClass().
        for (String key : var.keySet()) {
            Object value = var.get(key);
            if (ClassLib.isStringType(value.getClass())) {
                getController().setVariable(key, value.toString());
            } else if (ClassLib.isDoubleClass(value.getClass())) {
                getController().setVariable(key, Double.parseDouble(value.toString()));
            } else if (ClassLib.isIntegerClass(value.getClass())) {
                getController().setVariable(key, Integer.parseInt(value.toString()));
            } else if (ClassLib.isLongClass(value.getClass())) {
                getController().setVariable(key, Long.parseLong(value.toString()));
            } else if (ClassLib.isBooleanClass(value.getClass())) {
                getController().setVariable(key, Boolean.parseBoolean(value.toString()));
            } else if (ClassLib.isDataType(value.getClass())) {
                getController().setVariable(key, DateLib.parseDate(value.toString()));
            }
        }

        // The table data is built before the columns are added, so the refreshed table has rows to
        // show.
        setTableData(new TableData(data.getBrowseData()));

        EditTable eTable = (EditTable) WebUtil.findComponent("browseTable");
        // If "browseTable" is not in the view, no columns or lookup listener are set up.
        if (eTable != null) {
            eTable.getModel().addListener(new DefaultActionListener());
            for (BrowseItem item : data.getBrowseItems()) {
                Option column = new Option("tableColumn");
                column.setCacheMode(true);
                column.addAttribute("columnName", item.getFieldName());
                column.addAttribute("label", item.getFieldMess());
                column.addAttribute("width", item.getWidth());
                column.addAttribute("editable", item.isEditable());
                column.addAttribute("pattern", item.getPattern());
                column.addAttribute("edittype", item.getEditType());
                column.addAttribute("allowSelectAll", item.isAllowSelectAll());
                // An empty lookup field name means the column's lookup type is not taken from row
                // data.
                if (!StringLib.isEmpty(item.getLookupField())
                        && item.getEditType().equals("cawLookup")) {
                    lookupFieldMap.put(item.getFieldName(), item.getLookupField());
                }
                eTable.addOption(column);
            }
            WebUtil.update("browseTable");
        }
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = eTable.getCellRow();
            if ("browseTable".equals(tableName)) {
                // These priority settings come from the "var" parameter copied in initialized().
                // With no priorityField, edits never open the priority dialog.
                String priorityField = ConvertLib.toString(getController().getVariable("priorityField"));
                String keys = ConvertLib.toString(getController().getVariable("priorityKeys"));
                String messField = ConvertLib.toString(getController().getVariable("priorityMessField"));
                if (!StringLib.isEmpty(priorityField) && priorityField.equals(columnName)) {
                    // The row and its previous value are kept in controller variables because the
                    // nested dialog returns later, through dialogCallback.
                    getController().setVariable("rowIndex", rowIndex);
                    getController().setVariable("oldPriority", ConvertLib.toInteger(vce.getOldValue()));
                    // priorityKeys is a comma-separated list; for example "a,b" becomes {"a","b"}.
                    MacBeanUtil.showPriorityInsertDialog(data.getBrowseData(), rowIndex, keys.split(","), messField);
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("priorityInsert".equals(dialogName)) {
            String priorityField = ConvertLib.toString(getController().getVariable("priorityField"));
            String keys = ConvertLib.toString(getController().getVariable("priorityKeys"));
            int rowIndex = ConvertLib.toInteger(getController().getVariable("rowIndex"));
            int oldPriority = ConvertLib.toInteger(getController().getVariable("oldPriority"));
            // On OK, the rows are reordered using the "action" the priority dialog returned. Any
            // other close status writes the old priority back, which undoes the edit.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                String action = ConvertLib.toString(retMap.get("action"));
                MacBeanUtil.orderPriorityInsert(data.getBrowseData(), rowIndex, keys.split(","), action);
            } else {
                data.getBrowseData().setValue(rowIndex, priorityField, oldPriority);
            }
            // The table is reloaded in both cases so the view shows the reordered or restored
            // values.
            MacWebUtil.reloadEditTable("browseTable");
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();
            // Only keys present in the original "var" map are refreshed from controller variables.
            // Helper variables such as rowIndex are returned only if they were among those keys.
            for (String key : var.keySet()) {
                var.put(key, getController().getVariable(key));
            }
            obj.put("module", module);
            obj.put("data", data.getBrowseData());
            obj.put("var", var);
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
            return;
        }
        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    /**
     * Closing is never vetoed.
     */
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    public BrowserData getData() {
        return data;
    }

    public void setData(BrowserData data) {
        this.data = data;
    }

    public TableData getTableData() {
        return tableData;
    }

    public void setTableData(TableData tableData) {
        this.tableData = tableData;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    class DefaultActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = -3000357394470798912L;

        /**
         * For example, if the map holds itemCode→itemType, a cell in column itemCode at row 2 gets
         * the row-2 value of itemType. Other tables and other columns get an empty string.
         */
        public String getLookupType(String tableName, int rowIndex, String columnName) {
            if (tableName.equals(data.getTableName()) && lookupFieldMap.containsKey(columnName)) {
                return data.getBrowseData().getValueStr(rowIndex, lookupFieldMap.get(columnName));
            }
            return "";
        }

    }
}
