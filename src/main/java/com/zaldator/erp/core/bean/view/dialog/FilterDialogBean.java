/*
 * Backs a filter dialog in which the user builds conditions over the columns of a module's main
 * table, a named table, or both. Initialization takes the caller's filter group and derives
 * editable conditions from it through the shared dialog helper that has the same class name. It
 * then fills the field list from data-dictionary metadata. On confirm, the edited conditions are
 * turned back into criteria and written into the filter group, which is returned as JSON under the
 * key "FilterGroupDto".
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.dialog.FilterDialogBean.Condition;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreFilterDialog")
@ViewScoped
public class FilterDialogBean extends ViewBean {
    private static final long serialVersionUID = 1L;
    /**
     * Selectable fields: it starts from the caller's "fieldInfo" parameter or an empty set, and
     * addFilterField appends table fields to it.
     */
    FilterFieldData fields;
    FilterGroupDto filterData;
    String module;
    String tableName;
    /**
     * Conditions edited by the page; add and remove change this list, and confirm converts it into
     * criteria.
     */
    List<Condition> conditions;

    @Override
    protected void initialized() {
        // A missing filter group is replaced with an empty one, so the condition derivation and
        // the confirm step always have an object to work on.
        filterData = (FilterGroupDto) getController().getParam("filterData");
        if (filterData == null) {
            filterData = new FilterGroupDto();
        }
        // the criteria as the page edits them, one empty to start with
        conditions = com.zaldator.bean.view.dialog.FilterDialogBean.conditions(filterData);
        if (conditions.isEmpty()) {
            add();
        }
        // Fields passed by the caller come first, and the table fields are appended after them.
        fields = (FilterFieldData) getController().getParam("fieldInfo");
        if (fields == null) {
            fields = new FilterFieldData();
        }

        // Either value may be empty; addFilterField skips each empty one independently.
        module = ConvertLib.toString(getController().getParam("module"));
        tableName = ConvertLib.toString(getController().getParam("tableName"));
        addFilterField();
    }

    private void addFilterField() {

        if (!StringLib.isEmpty(module)) {
            // The local variable shadows the module field, so the lookup has to use this.module
            // explicitly.
            Module module = CawGlobal.getModule(this.module);
            if (module != null) {
                // Column metadata comes from the "ddCache" cache, keyed by table name; an unknown
                // table adds nothing.
                DdTable table = (DdTable) CawCache.getObject("ddCache", module.getMainTable());
                if (table != null) {
                    String tableName = module.getMainTable();
                    // A group entry for the table is added before its columns, and each column is
                    // created with the same table name as that group.
                    fields.addField(FilterField.createGroup(tableName, tableName, table.getMess()));
                    for (String fieldName : table.getColumn().keySet()) {
                        // Key and system columns named in this fixed list are never offered for
                        // filtering.
                        if (!MacUtil.isIn(fieldName, new String[]{"id", "beId", "itemNo", "footerKey", "ce01MenuCode",
                                "ce01Module", "sysJson", "useAccess"})) {
                            DdColumn field = table.getColumn().get(fieldName);
                            fields.addField(FilterField.createField(fieldName, tableName, field.getMess(), field.getDefPattern()));

                        }
                    }
                }
            }
        }

        // The same listing is done for the explicitly named table, after the module's table when
        // both are given.
        if (!StringLib.isEmpty(tableName)) {
            DdTable table = (DdTable) CawCache.getObject("ddCache", tableName);
            if (table != null) {
                fields.addField(FilterField.createGroup(tableName, tableName, table.getMess()));
                for (String fieldName : table.getColumn().keySet()) {
                    if (!MacUtil.isIn(fieldName, new String[]{"id", "beId", "itemNo", "footerKey", "ce01MenuCode",
                            "ce01Module", "sysJson", "useAccess"})) {
                        DdColumn field = table.getColumn().get(fieldName);
                        fields.addField(FilterField.createField(fieldName, tableName, field.getMess(), field.getDefPattern()));

                    }
                }
            }
        }
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            // Only the criteria are replaced; other properties of the incoming filter group are
            // left as they were.
            filterData.setCriterias(com.zaldator.bean.view.dialog.FilterDialogBean.filter(conditions).getCriterias());
            Map<String, Object> obj = new HashMap<>();
            // The group is returned serialized as JSON inside a map, not as the object itself.
            obj.put("FilterGroupDto", MacJSONUtil.objectToJson(filterData));
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
            return;
        }

        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }

    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public Operators[] getOperators() {
        return Operators.values();
    }

    public void add() {
        // Appends a blank condition at the end of the list.
        conditions.add(new Condition());
    }

    public void remove(Condition condition) {
        // Uses the list's equals-based remove, which drops the first matching condition and does
        // nothing if none matches.
        conditions.remove(condition);
    }

    public String getTitle() {
        return CawGlobal.getMess("core.condition");
    }

    public FilterFieldData getFields() {
        return fields;
    }

    public void setFields(FilterFieldData fields) {
        this.fields = fields;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }


}
