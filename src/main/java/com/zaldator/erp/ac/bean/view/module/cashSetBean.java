/*
 * A view-scoped JSF bean edits one cash set record, which has a main row (coaSetId, code, desc)
 * and a child edit table named "cashnatureconfigt". The lifecycle hooks for create, read and
 * refresh all lead to prepareData, which sets the "sf" view variable. Picking a chart-of-accounts
 * set copies its description, including i18n text, into the main row, and the lookup hides sets
 * already used by other cash sets. Within each nature row, the three item checkboxes (operating,
 * investing, financing) stay mutually exclusive through handlerItemType, on single-cell edits and
 * on select-all.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acCashSet")
@ViewScoped
public class cashSetBean extends MacModuleBean implements Serializable {

    private static final long serialVersionUID = 4995328679880562670L;

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // The code column is overwritten on every save with the code of the selected coaSet in row
        // 1, so whatever the user typed there is replaced.
        getMainData().setValue(1, "code", StLookupLib.getDto("coaSet", getMainData().getLong(1, "coaSetId")).getCode());

        return super.beforeSaveAction(action);
    }

    @Override
    public void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        final Map<String, String> requestParam = FacesUtil.getRequestParamMap();
        // A positive cashSetId request parameter opens that record, so "?cashSetId=12" reads
        // record 12. If the parameter is missing, or parses to 0 or less, the new record only gets
        // prepareData.
        if (requestParam != null && requestParam.containsKey("cashSetId") && ConvertLib.toLong(requestParam.get("cashSetId")) > 0L) {
            getModuleController().readRecord(ConvertLib.toLong(requestParam.get("cashSetId")));
        } else {
            prepareData(action);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // The status parameter defaults to false when it is absent, so prepareData runs only when
        // the read reports true.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        prepareData(action);
    }

    private void prepareData(final ModuleAction moduleAction) {
        // "sf" becomes true for a super user, or when the "E" flag is enabled.
        setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("E"));
    }

    @Override
    public void footerDefault(final String tableName, final int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        final SqlTable footer = getEntity().getData(tableName);

        // New rows in the nature table start as "debit". Rows in other tables keep only the
        // superclass defaults.
        if ("cashnatureconfigt".equals(tableName)) {
            footer.setValue(rowIndex, "direction", "debit");
        }
    }

    @Override
    public void afterFooterAction(final String tableName, final TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        if (tableName.equals("cashnatureconfigt") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            final UIComponent comp = WebUtil.findComponent("cashnatureconfigt");
            if (comp != null && comp instanceof EditTable) {
                final EditTable eTable = (EditTable) comp;
                final String columnName = eTable.getCellColumnName();
                final SqlTable footer = getEntity().getData("cashnatureconfigt");
                // After a select-all on one of the item columns, each row now checked in that
                // column has the other two item flags cleared. Rows are 1-based, from 1 to size
                // inclusive.
                if (isIn(columnName, "operatingItem", "inverstingItem", "financingItem")) {
                    for (int rowIndex = 1; rowIndex <= footer.size(); rowIndex++) {
                        if (Boolean.parseBoolean(ConvertLib.toString(footer.getValue(rowIndex, columnName)))) {
                            handlerItemType(footer, rowIndex, columnName);
                        }
                    }
                }
                // The table is redrawn after any select-all on this table, even when the column is
                // not an item column.
                eTable.fireTableDataChanged();
            }
        }
    }

    @Override
    public boolean validateValue(final ValidateEvent ve) {
        final String compId = ve.getComponent().getId();

        if ("cashnatureconfigt".equals(compId)) {
            final EditTable eTable = (EditTable) ve.getComponent();
            final String columnName = eTable.getCellColumnName();

            // Only the code column is checked for duplicates, and a blank value skips the check.
            if ("code".equals(columnName)) {
                final Object newValue = ve.getNewValue();

                if (!StringLib.isEmpty(ConvertLib.toString(newValue))) {
                    final int index = MacWebUtil.getEditTableRowIndex(eTable);
                    final SqlTable cashnatureconfigt = getEntity().getData("cashnatureconfigt");
                    if (cashnatureconfigt != null &&
                            MacWebUtil.validateDuplicate(cashnatureconfigt, columnName, index, newValue)) {
                        // On a duplicate, the message is attached and false is returned without
                        // reaching super.validateValue.
                        MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.cashNatureCode");
                        return false;
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(final ValueChangeEvent vce) {
        super.valueChange(vce);
        final String compId = vce.getComponent().getId();

        if (compId.equals(this.getMTName() + "_coaSetId")) {
            // Only a positive coaSetId triggers the lookup. Clearing the field leaves desc
            // unchanged.
            if (getMainData().getLong(1, "coaSetId") > 0) {

                final List<Long> idList = ListLib.newList();
                idList.add(getMainData().getLong(1, "coaSetId"));

                List<String> extraFieldList = ListLib.newList();
                extraFieldList.add("desc");
                extraFieldList.add("i18nField");

                // The search asks for the desc and i18nField columns, so that plain and translated
                // descriptions can both be copied.
                SqlTable coaSet = ErpQueryUtil.searchData("coaSet", idList, extraFieldList);

                if (coaSet != null && coaSet.size() > 0) {
                    getMainData().setValue(1, "desc", coaSet.getValue(1, "desc"));

                    MacBeanUtil.setI18nTextFieldValue(getMainData(),
                            coaSet, "coaset", "desc",
                            "cashset", "desc",
                            1, 1, true);

                    // The desc input is re-rendered so that the copied text shows without a full
                    // page update.
                    WebUtil.update(getMTName() + "_desc");
                }
            }
        } else if (compId.equals("cashnatureconfigt")) {
            final EditTable eTable = (EditTable) vce.getComponent();
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            final String columnName = eTable.getCellColumnName();
            final SqlTable footer = getEntity().getData("cashnatureconfigt");

            // The exclusivity is enforced only when a checkbox becomes true. Unchecking one leaves
            // the other two as they are.
            if (isIn(columnName, "operatingItem", "inverstingItem", "financingItem")
                    && Boolean.parseBoolean(ConvertLib.toString(footer.getValue(rowIndex, columnName)))) {
                handlerItemType(footer, rowIndex, columnName);
            }
        }
    }

    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    public void lookupParameter(final LookupDecorateEvent event) {
        super.lookupParameter(event);
        final StParameter param = (StParameter) event.getSource();
        final String compId = event.getComponentId();
        final List<FormatCond> appendConds = param.getAppendConds();

        if ((this.getMTName() + "_coaSetId").equals(compId)) {
            long id = getMainData().getLong(1, "id");
            // The lookup leaves out every coaSet already linked to a cash set other than this one.
            // For example, with id 7 the subquery collects the coaSetId of every cashset row
            // except 7, so the current record's own set stays selectable.
            appendConds.add(ErpQueryUtil.simpleCond(" a.id not in (select x.coaSetId from cashset x where x.id != " + id + ")"));
        }
    }

    /**
     * The three item flags are set to false, and then itemType is set to true. For one of the
     * three item names, exactly one flag ends up true. For any other name, all three end up false
     * and that named column is set.
     */
    public void handlerItemType(final SqlTable footer, int rowIndex, String itemType) {
        footer.setValue(rowIndex, "operatingItem", false);
        footer.setValue(rowIndex, "inverstingItem", false);
        footer.setValue(rowIndex, "financingItem", false);

        footer.setValue(rowIndex, itemType, true);
    }
}
