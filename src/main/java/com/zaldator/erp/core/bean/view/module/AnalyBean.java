/*
 * Backs an analysis-code module view whose module code ends in a number, the ai code, and manages
 * a child table of dependent analysis entries shown in the "dependtFooter" edit table. After
 * create, refresh or a successful read, prepareData adds a description column to the child table.
 * It then looks up in the cached ai code settings whether this code depends on another and stores
 * that in the view variable "dependAiCode". Finally it relabels the footer's lookup columns and
 * fills descriptions from the dependent code's table. Lookups on analyId exclude ids already
 * listed, and load_analy writes a picked lookup result into the child rows.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.config.Option;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreAnaly")
@ViewScoped
public class AnalyBean extends MacModuleBean {
        private static final long serialVersionUID = 1L;

        @Override
        protected void initialized() {
                super.initialized();
        }

        @Override
        public void afterCreated(ModuleAction action) {
                super.afterCreated(action);
                prepareData(action);
        }

        @Override
        public void afterRead(ModuleAction action) {
                super.afterRead(action);
                // Derived data is rebuilt only when the read reports success through the status
                // parameter, which defaults to false.
                boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
                if (status) {
                        prepareData(action);
                }
        }

        @Override
        public void afterRefresh(ModuleAction action) {
                super.afterRefresh(action);
                prepareData(action);
        }

        private void prepareData(ModuleAction action) {
                // The description column has to exist on the child table before refreshFooterDesc
                // writes descriptions into it.
                prepareUIData(action);
                SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", (long) getAiCode());
                int dependAiCode = 0;
                // Settings rows are 1-based. A dependency counts only when the setting's source is
                // this module itself; otherwise dependAiCode stays 0, and resetDependtTableInfo
                // then leaves the footer columns unchanged.
                if (aiCodeSettingTable != null && aiCodeSettingTable.size() > 0
                                && aiCodeSettingTable.getValueStr(1, "source").equals(getModule())) {
                        dependAiCode = aiCodeSettingTable.getInteger(1, "dependAiCode");
                }
                setVariable("dependAiCode", dependAiCode);
                // Must run after setVariable, since it reads dependAiCode back from the view
                // variables.
                resetDependtTableInfo();
                // The default name follows the module naming, e.g. dependAiCode 3 gives "analy3".
                // It is replaced by the main table of the setting's source module when that module
                // is known.
                String dependTableName = "analy" + dependAiCode;
                SqlTable dependAiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", (long) dependAiCode);
                if (dependAiCodeSettingTable != null && dependAiCodeSettingTable.size() > 0) {
                        Module module = CawGlobal.getModule(dependAiCodeSettingTable.getValueStr(1, "source"));
                        if (module != null) {
                                dependTableName = module.getMainTable();
                        }
                }
                MacBeanUtil.refreshFooterDesc(getAnalyDependt(), "analyId", "analyDesc", dependTableName);
        }

        private void prepareUIData(ModuleAction action) {
                SqlTable dependt = getAnalyDependt();
                // Adds a String "analyDesc" field to the child table named by getAnalyDependtName.
                dependt.addField(new SqlTableField("analyDesc", String.class));
        }

        public String getAnalyDependtName() {
                // The child table name comes from the module parameter "analyDependt" and is
                // cached in a view variable on first use. If the variable is empty and the module
                // is unknown, the empty string is returned and nothing is cached, so the lookup
                // repeats on the next call.
                String analyDependtName = ConvertLib.toString(getVariable("analyDependtName"));
                if (analyDependtName.isEmpty()) {
                        Module module = CawGlobal.getModule(getModule());
                        if (module != null) {
                                analyDependtName = module.getParam().get("analyDependt");
                                setVariable("analyDependtName", analyDependtName);
                        }
                }
                return analyDependtName;
        }

        public SqlTable getAnalyDependt() {
                return getEntity().getData(getAnalyDependtName());
        }

        public int getAiCode() {
                // Strips "analy" from the module code, e.g. "analy12" gives 12. Any code that
                // doesn't parse as an integer yields 0.
                String aiCodeStr = getModule().replace("analy", "");
                int aiCode = 0;
                try {
                        aiCode = Integer.parseInt(aiCodeStr);
                } catch (Exception e) {
                }
                return aiCode;
        }

        @Override
        public void beforeSave(ModuleAction action) {
                super.beforeSave(action);
        }

        @Override
        public void lookupParameter(LookupDecorateEvent event) {
                super.lookupParameter(event);
                String compId = event.getComponentId();
                StParameter param = (StParameter) event.getSource();
                List<FormatCond> appendConds = param.getAppendConds();
                // A lookup from the footer's analyId column excludes ids already present in the
                // child table through a "not in" condition on a comma-joined id list. It also
                // requests the extra field i18nField.
                if ("dependtFooter".equals(compId)) {
                        String columnName = event.getLookupAction().getFrom();
                        if ("analyId".equals(columnName)) {
                                SqlTable dependt = getAnalyDependt();
                                String idList = MacUtil.getIdByComma(dependt, "analyId");
                                appendConds.add(ErpQueryUtil.simpleCond("id", "not in", idList));
                                param.addExtraField("i18nField");
                        }
                }
        }

        @Override
        public void valueChange(ValueChangeEvent vce) {
                super.valueChange(vce);
                UIComponent component = vce.getComponent();
                // When an analyId cell in the footer changes, a non-empty lookup result is loaded
                // into the rows, while an empty one only clears that row's description.
                if (component.getId().equals("dependtFooter")) {
                        EditTable eTable = (EditTable) vce.getComponent();
                        String columnName = eTable.getCellColumnName();
                        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                        SqlTable myTable = eTable.getLookupResult();
                        SqlTable dependt = getAnalyDependt();
                        if (MacUtil.isIn(columnName, new String[] { "analyId" })) {
                                if (myTable != null && myTable.size() > 0) {
                                        load_analy(eTable, myTable, rowIndex);
                                } else {
                                        dependt.setString(rowIndex, "analyDesc", "");
                                }
                        }
                }

        }

        public void resetDependtTableInfo() {
                int dependAiCode = ConvertLib.toInteger(getVariable("dependAiCode"));
                // Only codes from 1 to numAICode relabel the columns. The label uses the dependent
                // code's message code, and the pattern and lookup type become e.g. "aiCode3" for
                // code 3.
                if (dependAiCode > 0 && dependAiCode <= ErpStaticVar.AICode.numAICode) {
                        EditTable eTable = (EditTable) WebUtil.findComponent("dependtFooter");
                        if (eTable != null) {
                                Option column = eTable.getColumn("analyId");
                                if (column != null) {
                                        column.addAttribute("label", MacBeanUtil.getAiCodeDependMessCode(dependAiCode));
                                        column.addAttribute("pattern", "aiCode" + dependAiCode);
                                        column.addAttribute("lookupType", "aiCode" + dependAiCode);
                                }
                                column = eTable.getColumn("analyDesc");
                                if (column != null) {
                                        // The description label joins two #-wrapped message codes,
                                        // the dependent code's and the core description.
                                        column.addAttribute("label",
                                                        "#" + MacBeanUtil.getAiCodeDependMessCode(dependAiCode) + "# #ce01_core.desc#");
                                }
                        }
                }
        }

        /**
         * Writes each record of a lookup result into consecutive child rows, starting at the row
         * being edited.
         */
        public void load_analy(EditTable eTable, SqlTable myTable, int rowIndex) {
                String tableName = eTable.getTableName();
                SqlTable dependt = getAnalyDependt();
                // Points the edit table at the edited row and fires an update for it before any
                // values are written.
                eTable.setCellRowid(getTableModel(tableName).getRowId(rowIndex));
                eTable.fireTableRowUpdate(eTable.getCellRowid());
                int dependAiCode = ConvertLib.toInteger(getVariable("dependAiCode"));
                // The source table is resolved the same way as in prepareData, so descriptions
                // come from the dependent code's table as i18n values.
                String dependTableName = "analy" + dependAiCode;
                SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", (long) dependAiCode);
                if (aiCodeSettingTable != null && aiCodeSettingTable.size() > 0) {
                        Module module = CawGlobal.getModule(aiCodeSettingTable.getValueStr(1, "source"));
                        if (module != null) {
                                dependTableName = module.getMainTable();
                        }
                }

                if (myTable != null && myTable.size() > 0) {
                        for (int i = 1; i <= myTable.size(); i++) {
                                // The first record fills the current row, and each later record
                                // first triggers addRow. If the add is refused, that record is
                                // skipped and rowIndex does not advance. E.g. three records
                                // starting at row 2 fill rows 2, 3 and 4 when every add succeeds.
                                if (i != 1) {
                                        boolean flag = getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                        if (!flag) {
                                                continue;
                                        }
                                        rowIndex++;
                                }
                                dependt.setLong(rowIndex, "analyId", myTable.getLong(i, "id"));
                                dependt.setString(rowIndex, "analyDesc",
                                                MacBeanUtil.getI18nValueStr(dependTableName, myTable, i, "desc"));
                                // Also hands the lookup record to the table model, which assigns
                                // its lookup data to the same row.
                                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, myTable, i);
                        }
                }
                // Reloads the footer so the added rows and descriptions are shown.
                MacWebUtil.reloadEditTable("dependtFooter");
        }

}
