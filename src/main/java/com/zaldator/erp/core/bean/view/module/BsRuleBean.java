/*
 * Maintains a business entity's business-rule settings. The entity has one main record, and its
 * footer table bsrulet holds one base row per rule (confNo 0) followed by numbered configuration
 * rows. loadData fetches rule rows and formula parameters from the service path
 * erp/bsrule/getRuleSetting and keeps every row in dataTable. The footer shows only the rows of
 * the module chosen in moduleType, and changeOption merges edits back before each switch and
 * before saving. Clicking a row's specialRight, configureRule or ruleConfigure cell sets editIndex
 * and opens one side panel, whose buttons write roles and users, condition and mapping JSON, or a
 * formula with its tolerance back into that row. The v_ columns keep each row's loaded values so
 * that updateShowVar can flag a row as modified only when a panel really changed it.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.entity.SumTypeField;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import lombok.Getter;
import lombok.Setter;

/**
 * View-scoped managed bean named coreBsRule, so editIndex, the panel lists and dataTable last as
 * long as the page view; being view scoped it is serializable, which is why the nested listener
 * also implements Serializable.
 */
@ManagedBean(name = "coreBsRule")
@ViewScoped
public class BsRuleBean extends MacModuleBean {
    private static final long serialVersionUID = 1999734616719346208L;
    /**
     * One-based row of the main footer whose side panel is open; 0 means no panel is open, and
     * updateShowVar resets it to 0 whenever a panel closes. getFooterCellStyle highlights this
     * row, and btn_create, btn_update, btn_ok, btn_confirm and the deleteRule dialog all read or
     * write it.
     */
    private int editIndex;

    /**
     * Rebuilt by initParaItem for the edited rule; each item's fieldName carries the para_ prefix
     * that actionPerformed strips to insert the parameter, and validateFormula substitutes each
     * fieldValue written in brackets.
     */
    @Getter @Setter private List<UICompItem> paraList;   //参数列表
    /**
     * Roles of the special-right panel; initSpr resolves them from the row's comma-separated
     * roleList ids, and updateSpr joins them back on btn_confirm.
     */
    @Getter @Setter private List<StLookupDto> roleList = new ArrayList<>();
    /**
     * Users of the special-right panel, filled and written back the same way as roleList, through
     * the userList column.
     */
    @Getter @Setter private List<StLookupDto> userList = new ArrayList<>();

    /**
     * Condition tree edited in the configureRule panel; initFilter parses it from the row's
     * condFormula JSON, and btn_create or btn_update stores it back as JSON.
     */
    @Getter @Setter
    FilterGroupDto filterData = new FilterGroupDto();
    /**
     * Fields offered to the condition editor, built by initFilter from the rule module's main
     * table, from the row's chkTable and from the tables that their lookup columns refer to.
     */
    @Getter @Setter
    FilterFieldData filterFields = new FilterFieldData();
    /**
     * Choices for the mapping panel: only int and decimal columns of the row's chkTable are added
     * by initFilter.
     */
    @Getter @Setter private List<ComboOption> mappingFields = new ArrayList<>();
    /**
     * Mapping rows edited in the panel and stored as JSON in the mappingInfo column;
     * addMappingField gives each new row a random UUID key.
     */
    @Getter @Setter private List<SumTypeField> mappingTable = new ArrayList<>();

    /**
     * Formula parameters keyed by module and bsRule; initialized gives it an empty column layout,
     * and loadData then replaces it with the third table of the service result.
     */
    private SqlTable paraTable;
    /**
     * Holds every loaded rule row while the main footer shows only the rows of the selected
     * moduleType; changeOption swaps rows between the two.
     */
    private SqlTable dataTable;

    // Written out so that callers also compile without Lombok's annotation processing.
    public List<SumTypeField> getMappingTable() {
        return mappingTable;
    }

    public void setMappingTable(List<SumTypeField> mappingTable) {
        this.mappingTable = mappingTable;
    }

    @Override
    public void initialized() {
        super.initialized();
        // The empty parameter layout keeps paraTable usable, for example by initParaItem, until
        // loadData replaces it with service data.
        paraTable = new SqlTable();
        paraTable.addField(new SqlTableField("module", String.class));
        paraTable.addField(new SqlTableField("bsRule", String.class));
        paraTable.addField(new SqlTableField("paraId", String.class));
        paraTable.addField(new SqlTableField("paraName", String.class));
        paraTable.addField(new SqlTableField("paraMess", String.class));
        paraTable.addField(new SqlTableField("paraType", String.class));

        // The listener handles the select-all checkbox of bsrulet columns, which bypasses the
        // per-cell valueChange path.
        getTableModel("bsrulet").addListener(new ActionListener());
    }

    @Override
    public void afterCreated(ModuleAction action) {
        //规则设置的主记录只能有一条，不能新建
        SqlTable beRule = ErpQueryUtil.searchDataByCond("mainbsrule", "beId = " + this.getBeId() + " and id != 0");
        // The search skips id 0. If a record already exists, the view reads the first match
        // instead of keeping the new one, so the entity keeps a single rule record.
        if (beRule != null && beRule.size() > 0) {
            this.getModuleController().readRecord(beRule.getLong(1, "id"));
            WebUtil.update("mainView");
        } else {
            super.afterCreated(action);
            prepareData(action);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Rows are reloaded only when the action carries a true status; a missing status counts as
        // false.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // The order matters: loadData fills the moduleList variable that creatOption reads, and
        // updateShowVar then closes any open panel and reloads the table.
        setVariable("enableOtherArAp", MacUtil.isBePluginSettingEnabled(getBeId(), "enableOtherArAp"));
        // An iRev above 0 marks a revision read: loadData then keeps the footer rows already
        // loaded and only refreshes their display columns, instead of clearing and copying fresh
        // rows.
        boolean readRevRecord = ConvertLib.toInteger(action.getDataOrDefault(ModuleAction.ActionParam.iRev, 0)) > 0;
        // The filter starts at all modules, matching loadData, which leaves every permitted rule
        // row in the footer.
        setVariable("moduleType", "all");
        loadData(readRevRecord);
        creatOption();
        updateShowVar();
        MacBeanUtil.customizedBeSelect(getModule(), getBeId());
        setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("k"));
    }

    @Override
    public boolean beforeSaveAction(ModuleAction action) {
        // Merges the shown rows into dataTable and refills the footer with the rows of every
        // module, without reloading the UI, so the save sees all rules and not only the filtered
        // module.
        changeOption(ConvertLib.toString(getVariable("moduleType")), "all", false);
        return super.beforeSaveAction(action);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("langChanged".equals(command)) {
            langChanged();
        } else if (MacUtil.isIn(command, "specialRight", "configureRule", "ruleConfigure")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // If another row had a panel open, that row is redrawn too, so its rowNo highlight
            // from getFooterCellStyle disappears.
            if (editIndex != rowIndex && !ConvertLib.toString(getVariable("editField")).isEmpty()) {
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(editIndex));
            }
            eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            // Clicking the same button on the same row again closes the panel. Example: with
            // editIndex 3 and editField configureRule, a configureRule click on row 3 resets
            // everything instead of reopening.
            if (editIndex == rowIndex && ConvertLib.toString(getVariable("editField")).equals(command)) {
                updateShowVar();
            } else {
                editIndex = rowIndex;
                if (command.equals("specialRight")) {
                    initSpr();
                } else if (command.equals("configureRule")) {
                    initFilter();
                    // A row that is not configured shows only btn_create; a configured row shows
                    // update, cancel, delete and the condition panel. The later call decides
                    // mappingPanel from isMapping alone.
                    boolean configured = getMainFooter().getBoolean(rowIndex, "configured");
                    boolean isMapping = getMainFooter().getBoolean(rowIndex, "isMapping");
                    WebUtil.setRendered(!configured, "btn_create");
                    WebUtil.setRendered(configured, "btn_update", "btn_cancel_cond",
                            "btn_delete", "condBtnPanel", "mappingPanel");
                    WebUtil.setRendered(isMapping, "mappingPanel");
                } else if (command.equals("ruleConfigure")) {
                    initParaItem();
                }
                // Opens the panel for this command and loads the row's formula and tolerance into
                // the view variables.
                updateShowVar(command, true);
            }
        } else if ("btn_confirm".equals(command)) {
            // Writes the selected roles and users into the edited row as id lists, then closes the
            // panel.
            updateSpr();
            updateShowVar();
        } else if ("btn_cancel".equals(command)) {
            updateShowVar();
        } else if ("btn_create".equals(command)) {
            // Inserts a new configuration row after the last configuration row of the edited rule,
            // copied from the edited row and carrying the current condition and mapping from the
            // panel.
            SqlTable bsrulet = getMainFooter();
            // The scan starts below the edited row and stops at the next base row (confNo 0); the
            // new row goes there, numbered one past the row above it. Example: rows rule 5/0, rule
            // 5/1, rule 6/0 with editIndex 1 give tarIndex 3 and tarConfNo 2. If no base row
            // follows, tarIndex ends at size+1 and the preset number, the last row's confNo plus
            // 1, is kept.
            int tarIndex = editIndex+1;
            int tarConfNo = bsrulet.getInteger(bsrulet.size(),
                    "confNo")+1;
            for (; tarIndex <= bsrulet.size(); tarIndex ++) {
                if (bsrulet.getInteger(tarIndex, "confNo") == 0) {
                    tarConfNo = bsrulet.getInteger(tarIndex-1,
                            "confNo")+1;
                    break;
                }
            }
            bsrulet.addRow(tarIndex);
            SqlTableLib.copyRow(editIndex, bsrulet, tarIndex, bsrulet);
            // id 0 makes the copy a new detail row rather than a second reference to the edited
            // row's record.
            bsrulet.setValue(tarIndex, "id", 0);
            bsrulet.setValue(tarIndex,"confNo", tarConfNo);
            // rowNo and desc take the configuration number: rule 5 with number 2 gets rowNo 5.2
            // and its desc ends in " - 2". When desc is translated, each language column gets the
            // same suffix.
            bsrulet.setValue(tarIndex, "rowNo", bsrulet.getValueStr(tarIndex,
                    "ruleNo") + "." + tarConfNo);
            bsrulet.setValue(tarIndex, "desc",
                    bsrulet.getValueStr(tarIndex,"desc")
                            + " - " + tarConfNo);
            if (MessLib.isUseI18n("bsrulet", "desc")) {
                MessInfo info = MessLib.getMessInfo();
                for (MyMessLang lang : info.getI18nLangList()) {
                    bsrulet.setValue(tarIndex,"desc_"+lang.getKey(),
                            bsrulet.getValueStr(tarIndex,"desc_"+lang.getKey())
                                    + " - " + tarConfNo);
                }
            }
            // The copy starts as configured, with its flags, tolerance and special-right lists
            // cleared, so only the condition and the mapping come from the panel.
            bsrulet.setValue(tarIndex,"configured", 1);
            bsrulet.setValue(tarIndex,"required", 0);
            bsrulet.setValue(tarIndex,"probitted", 0);
            bsrulet.setValue(tarIndex,"expired", 0);
            bsrulet.setValue(tarIndex,"toleranceType", 0);
            bsrulet.setValue(tarIndex,"tolerance", 0);
            bsrulet.setValue(tarIndex,"roleList", "");
            bsrulet.setValue(tarIndex,"userList", "");
            bsrulet.setValue(tarIndex, "condFormula", MacJSONUtil.objectToJson(getFilterData()));
            bsrulet.setValue(tarIndex,"mappingInfo",MacJSONUtil.objectToJson(getMappingTable()));

            // Marking the row modified and refreshing its configureRule label keep the new row
            // consistent with rows edited in place.
            MacBeanUtil.setModifyField(bsrulet, tarIndex);
            updateCondBtn(bsrulet, tarIndex);
            updateShowVar();
            // Tells the enclosing frame, if present, that the page has unsaved changes so that its
            // title updates.
            FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
        } else if ("btn_update".equals(command)) {
            // Stores the panel's condition and mapping on the row being edited and refreshes its
            // label. The row is flagged modified later, when updateShowVar compares it with its v_
            // snapshot.
            getMainFooter().setValue(editIndex, "condFormula", MacJSONUtil.objectToJson(getFilterData()));
            getMainFooter().setValue(editIndex,"mappingInfo",MacJSONUtil.objectToJson(getMappingTable()));
            updateCondBtn(getMainFooter(), editIndex);
            updateShowVar();
        } else if ("btn_cancel_cond".equals(command)) {
            updateShowVar();
        } else if ("btn_delete".equals(command)) {
            // Only asks for confirmation; the row is removed in dialogCallback under the dialog
            // name deleteRule.
            WebUtil.askif("deleteRule", null, CawGlobal.getMess("ce01_core.askDeleteRule"), "");
        } else if ("addMappingField".equals(vae.getActionCommand())) {
            // The random key gives each mapping row its own identity.
            SumTypeField field = new SumTypeField();
            field.setKey(UUID.randomUUID().toString());
            mappingTable.add(field);
            WebUtil.update("mappingFields");

        } else if ("delMappingField".equals(vae.getActionCommand())) {
            // The row's item comes from the iteration variable of the clicked component; nothing
            // happens when none is found.
            SumTypeField myField = (SumTypeField) FacesUtil.getInteratorVar(vae.getComponent());
            if (myField != null) {
                mappingTable.remove(myField);
                WebUtil.update("mappingFields");
            }
        } else if (command.startsWith("para_")) {
            String insertValue = "["+command.substring("para_".length())+"]";
            FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('"+insertValue+"', '')");
        } else if (vae.getComponent().getId().equals("btn_reset")) {
            resetFormula();
        } else if (vae.getComponent().getId().equals("btn_validate")) {
            if (this.validateFormula()) {
                MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
            }
        } else if (vae.getComponent().getId().equals("btn_ok")) {
            // The formula is stored only if it evaluates. perCheck selects toleranceType 0 with
            // perTolerance, otherwise type 1 with absTolerance, the same mapping updateShowVar
            // reads back. Both tolerance variables must hold doubles for the casts to succeed.
            if (this.validateFormula()) {
                if (ConvertLib.toBoolean(getVariable("perCheck"))) {
                    getMainFooter().setValue(editIndex, "toleranceType", 0);
                    getMainFooter().setValue(editIndex, "tolerance", ((double)getVariable("perTolerance")));
                } else {
                    getMainFooter().setValue(editIndex, "toleranceType", 1);
                    getMainFooter().setValue(editIndex, "tolerance", ((double)getVariable("absTolerance")));
                }
                getMainFooter().setValue(editIndex, "formula", ConvertLib.toString(getVariable("formula")));
                updateShowVar();
            }
        } else if (vae.getComponent().getId().equals("btn_quit")) {
            updateShowVar();
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // Changes of beSelect are left to the superclass.
        if (!"beSelect".equals(component.getId())) {
            if ("moduleType".equals(component.getId())) {
                // The old and new filter values let changeOption return the rows of the old module
                // to dataTable and show those of the new one.
                changeOption(ConvertLib.toString(vce.getOldValue()), ConvertLib.toString(vce.getNewValue()), true);
            } else if (MacUtil.isIn(component.getId(), "perCheck", "absCheck")) {
                // perCheck and absCheck act as a pair of exclusive options: checking one unchecks
                // the other, and unchecking one checks the other. The formula is then reset to the
                // rule's default for the chosen tolerance type.
                boolean isPerClick = "perCheck".equals(component.getId());
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    setVariable("perCheck", isPerClick);
                    setVariable("absCheck", !isPerClick);
                } else {
                    setVariable("absCheck", isPerClick);
                    setVariable("perCheck", !isPerClick);
                }
                resetFormula();
                WebUtil.update("tolerancePanel");
            } else if (component instanceof EditTable) {
                EditTable eTable = (EditTable) vce.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                SqlTable bsrulet = getMainFooter();
                if (component.getId().equals("bsrulet")) {
                    // Same dependency as footerCellEditable: clearing required also clears
                    // probitted, and setting expired clears both required and probitted.
                    if (eTable.getCellColumnName().equals("required") &&
                            !ConvertLib.toBoolean(vce.getNewValue())) {
                        bsrulet.setValue(rowIndex, "probitted", false);
                    } else if (eTable.getCellColumnName().equals("expired") &&
                            ConvertLib.toBoolean(vce.getNewValue())) {
                        getMainFooter().setValue(rowIndex, "required", false);
                        getMainFooter().setValue(rowIndex, "probitted", false);
                    }
                    MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("deleteRule".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                SqlTable bsrulet = getMainFooter();
                String module = bsrulet.getString(editIndex, "module");
                String bsRule = bsrulet.getString(editIndex, "bsRule");
                // After the edited row is deleted, the remaining configuration rows of the same
                // module and bsRule are numbered again from 1 in table order and their rowNo is
                // rebuilt; base rows are skipped. Example: numbers 1, 2, 3 with 2 deleted become
                // 1, 2.
                bsrulet.deleteRow(editIndex);
                int tarConfNo = 1;
                for (int i=1; i<=bsrulet.size(); i++) {
                    if (bsrulet.getString(i, "module").equals(module) &&
                            bsrulet.getString(i, "bsRule").equals(bsRule) &&
                            bsrulet.getInteger(i, "confNo") != 0) {
                        bsrulet.setValue(i, "confNo", tarConfNo);
                        bsrulet.setValue(i, "rowNo",
                                bsrulet.getValueStr(i, "ruleNo")+"."+tarConfNo);
                        tarConfNo += 1;
                    }
                }
                // Closing the panel also resets editIndex, which pointed at the row that was just
                // deleted.
                updateShowVar();
            }
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex,
                                      String columnName) {
        // Only bsrulet cells are restricted; cells of other tables stay editable. In bsrulet, any
        // column not listed below is read-only.
        if (tableName.equals("bsrulet")) {
            if (columnName.startsWith("desc")) {
                // desc and its language columns can be edited only on configuration rows; base
                // rows show the translated rule message.
                return getMainFooter().getInteger(rowIndex, "confNo") != 0;
            } else if (MacUtil.isIn(columnName, "required")) {
                return !getMainFooter().getBoolean(rowIndex, "expired");
            } else if (MacUtil.isIn(columnName, "probitted")) {
                // probitted requires required set and expired unset, and specialRight in turn
                // requires probitted, forming a chain of dependencies.
                return getMainFooter().getBoolean(rowIndex, "required") &&
                        !getMainFooter().getBoolean(rowIndex, "expired");
            } else if (columnName.equals("specialRight")) {
                return getMainFooter().getBoolean(rowIndex, "probitted");
            } else if (columnName.equals("configureRule")) {
                // Rules of module core cannot be given conditions; updateCondBtn labels them not
                // applicable.
                return !getMainFooter().getString(rowIndex, "module").equals("core");
            } else if (MacUtil.isIn(columnName, "ruleConfigure", "expired")) {
                return getMainFooter().getBoolean(rowIndex, "configured");
            }
            return false;
        }
        return true;
    }

    @Override
    public String getFooterCellStyle(String tableName, int rowIndex,
                                     String columnName) {
        // Highlights the rowNo cell of the row whose panel is open.
        if (tableName.equals("bsrulet") && columnName.equals("rowNo") && editIndex == rowIndex) {
            return MacWebUtil.getTableStyle("edit");
        }
        return super.getFooterCellStyle(tableName, rowIndex, columnName);
    }

    /**
     * Handles the select-all checkbox of a bsrulet column. beforeAction marks as modified each row
     * whose value will change and whose cell is editable; afterAction applies the same dependent
     * clearing as valueChange to every row, then reloads the table.
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean beforeAction(TableAction action) {
            if (action.getActionType()
                    .equals(TableAction.ActionType.selectAllChange)) {
                String column = action.getEditTable()
                        .getCellColumnName();
                // The request parameter selectAllChange carries the new state as the text true;
                // any other value counts as a deselect.
                boolean select = (action.getRequestMap()
                        .get("selectAllChange")).equals("true");
                for (int rec = 1; rec <= getMainFooter()
                        .size(); rec++) {
                    if (getMainFooter()
                            .getBoolean(rec,
                                    column) != select
                        && footerCellEditable("bsrulet", rec, column)) {
                    MacBeanUtil.setModifyField(getMainFooter(), rec);
                }
            }
        }
        // Returning true lets the select-all action go ahead.
        return true;
    }

        @Override
        public void afterAction(TableAction action) {
            if (action.getActionType()
                    .equals(TableAction.ActionType.selectAllChange)) {
                String column = action.getEditTable()
                        .getCellColumnName();
                boolean select = (action.getRequestMap()
                        .get("selectAllChange")).equals("true");
                for (int rec = 1; rec <= getMainFooter()
                        .size(); rec++) {
                    // Unchecking required for all rows clears probitted everywhere, and every row
                    // that ends up expired loses required and probitted.
                    if (column.equals("required") && !select) {
                    getMainFooter()
                    .setValue(rec,
                        "probitted",
                        false);
                    } else if (column.equals("expired") && getMainFooter().getBoolean(rec, "expired")) {
                        getMainFooter().setValue(rec, "required", false);
                        getMainFooter().setValue(rec, "probitted", false);
                    }
                }
                MacWebUtil.reloadEditTable("bsrulet");
            }
        }
    }

    private void loadData(boolean readRevRecord) {
        // Adds the columns this view fills itself: rowNo, the configureRule label, rule data such
        // as chkTable, isMapping and formula1, and one v_ column per editable setting that keeps
        // the value loaded for the row.
        this.getMainFooter().addField(new SqlTableField("rowNo", String.class));
        this.getMainFooter().addField(new SqlTableField("ruleMess", String.class));
        this.getMainFooter().addField(new SqlTableField("chkTable", String.class));
        this.getMainFooter().addField(new SqlTableField("isMapping", Boolean.class));
        this.getMainFooter().addField(new SqlTableField("formula1", String.class));
        this.getMainFooter().addField(new SqlTableField("configureRule", String.class));
        this.getMainFooter().addField(new SqlTableField("v_roleList", String.class));
        this.getMainFooter().addField(new SqlTableField("v_userList", String.class));
        this.getMainFooter().addField(new SqlTableField("v_condFormula", String.class));
        this.getMainFooter().addField(new SqlTableField("v_mappingInfo", String.class));
        this.getMainFooter().addField(new SqlTableField("v_formula", String.class));
        this.getMainFooter().addField(new SqlTableField("v_toleranceType", String.class));
        this.getMainFooter().addField(new SqlTableField("v_tolerance", String.class));
        // An empty copy with the footer's layout lets changeOption work even when the service
        // returns nothing.
        dataTable = this.getMainFooter().genEmptyTable();
        // For a revision the rows stay and are matched below by ruleNo and confNo; otherwise the
        // footer is emptied and refilled.
        if (!readRevRecord) {
            getTableModel("bsrulet").clear();
        }
        paraTable.clear();

        ArrayList<ComboOption> moduleList = new ArrayList<>();
        List<SqlTable> result = ErpQueryUtil.getWsDataList(
                "erp/bsrule/getRuleSetting/" + this.getBeId());
        // Only the first and third tables of the result are used: rule rows and formula
        // parameters.
        if (result != null) {
            SqlTable myTable = result.get(0);
            paraTable = result.get(2);
            SqlTable bsrulet = getMainFooter();
            Set<String> moduleSet = new HashSet<>();
            MessInfo info = MessLib.getMessInfo();
            if (myTable != null && myTable.size() > 0) {
                MacBeanUtil.createI18InfoField(myTable, "bsrulet");
                for (int i=1; i<=myTable.size(); i++) {
                    String moduleName = myTable.getString(i, "module");
                    // Parsed as two alternatives: exstk, exstkin and qc rows are hidden unless
                    // enableQC is on, and dsb and asb rows are hidden unless flag n and usePapd
                    // are both on.
                    if (!MacUtil.isBePluginSettingEnabled(this.getBeId(), "enableQC") &&
                            MacUtil.isIn(moduleName, "exstk", "exstkin", "qc") ||
                            !(SFUtil.isFlagEnable("n") &&
                                    MacUtil.isBePluginSettingEnabled(this.getBeId(), "usePapd")) &&
                                    MacUtil.isIn(moduleName, "dsb", "asb")) {
                        continue;
                    }
                    boolean enabled = true;
                    // An enableCond of var. followed by a name hides the row when the controller
                    // variable of that name is false; a condition without that prefix leaves the
                    // row enabled.
                    String enableCond = myTable.getValueStr(i, "enableCond");
                    if (!StringLib.isEmpty(enableCond) && enableCond.startsWith("var.")) {
                        enabled = ConvertLib.toBoolean(controller.getVariable(
                                enableCond.substring(4)
                        ));
                    }
                    if (!enabled) {
                        continue;
                    }

                    // Each module is offered once in the module combo, with its menuMess key as
                    // the label; creatOption translates the key later.
                    if (!moduleSet.contains(myTable.getString(i, "module"))) {
                        ComboOption option = new ComboOption();
                        option.setValue(myTable.getString(i, "module"));
                        option.setLabel(myTable.getString(i, "menuMess"));
                        option.setType("option");
                        moduleList.add(option);
                        moduleSet.add(myTable.getString(i, "module"));
                    }
                    int rec = -1;
                    if (readRevRecord) {
                        // In a revision, rows without a match in the loaded footer are skipped.
                        rec = MacSqlTableLib.seek(bsrulet, new String[]{"ruleNo", "confNo"}, myTable, i);
                        if (rec == -1) continue; // not found in old data table
                    } else {
                        rec = SqlTableLib.copyRow(i, myTable, bsrulet);
                        if (null == bsrulet.getObject(rec, "modifyDate")) {
                            bsrulet.setValue(rec, "modifyDate", DateLib.getEmptyTime());
                        }
                    }
                    // Base rows take the translated ruleMess as desc, in every language when desc
                    // is translated, and use the bare ruleNo as rowNo. Configuration rows show
                    // ruleNo.confNo, for example 4.1.
                    if (myTable.getInteger(i, "confNo") == 0) {
                        bsrulet.setValue(rec, "desc",
                                CawGlobal.getMess(myTable.getString(i, "ruleMess")) );
                        if (MessLib.isUseI18n("bsrulet", "desc")) {
                            for (MyMessLang lang : info.getI18nLangList()) {
                                bsrulet.setValue(rec, "desc_" + lang.getKey(),
                                        CawGlobal.getMess(lang.getKey(), myTable.getString(i, "ruleMess")));
                            }
                        }
                        bsrulet.setValue(rec, "rowNo", myTable.getValueStr(i, "ruleNo"));
                    } else {
                        bsrulet.setValue(rec, "rowNo", myTable.getValueStr(i, "ruleNo") + "." +
                                myTable.getValueStr(i, "confNo"));
                    }
                    // These snapshots are the baseline that updateShowVar compares against after a
                    // panel edit.
                    bsrulet.setValue(rec, "v_roleList", bsrulet.getValue(rec, "roleList"));
                    bsrulet.setValue(rec, "v_userList", bsrulet.getValue(rec, "userList"));
                    bsrulet.setValue(rec, "v_condFormula", bsrulet.getValue(rec, "condFormula"));
                    bsrulet.setValue(rec, "v_mappingInfo", bsrulet.getValue(rec, "mappingInfo"));
                    bsrulet.setValue(rec, "v_formula", bsrulet.getValue(rec, "formula"));
                    bsrulet.setValue(rec, "v_toleranceType", bsrulet.getValue(rec, "toleranceType"));
                    bsrulet.setValue(rec, "v_tolerance", bsrulet.getValue(rec, "tolerance"));
                    // Clears the modify flag, so loading and copying rows does not count as an
                    // edit.
                    MacBeanUtil.setModifyField(bsrulet, rec, false);
                }
            }
            MacSqlTableLib.changeOrder(paraTable, new String[]{"module", "bsRule", "paraName"});
            // Full copy of all rows, the starting point for changeOption.
            dataTable = MacSqlTableLib.copyTable(getMainFooter());
            updateCondBtn(bsrulet);
        }
        this.setVariable("moduleList", moduleList);
        MacWebUtil.reloadEditTable("bsrulet");
        // Loading leaves no unsaved changes, so the frame is told it is not modified.
        FacesAssistant.getCurrentInstance().execute(
                "if(myFrame) {myFrame.setModified(false,false);myFrame.updateFrameTitle();}");
    }

    private void creatOption() {
        // Rebuilds the moduleType combo with an all entry first, then one option per module with
        // its label translated. It relies on loadData having set moduleList and does nothing
        // visible if the combo is not on the page.
        ArrayList<ComboOption> moduleList =
                (ArrayList<ComboOption>) getVariable("moduleList");
        ArrayList<ComboOption> moduleList2 = new ArrayList<>();
        ComboOption optionAll = new ComboOption();
        optionAll.setValue("all");
        optionAll.setLabel(CawGlobal.getMess("all"));
        optionAll.setType("option");
        moduleList2.add(optionAll);
        for (ComboOption option : moduleList) {
            ComboOption option2 = new ComboOption();
            option2.setValue(option.getValue());
            option2.setLabel(CawGlobal.getMess(option.getLabel()));
            option2.setType("option");
            moduleList2.add(option2);
        }
        UIComponent component = WebUtil.findComponent("moduleType");
        if (component != null) {
            ((InputCombo) component).setDataOption(moduleList2);
        }
    }

    private void changeOption(String oldValue, String newValue, boolean updateUI) {
        // Iterates backwards so that deleting row i does not shift rows still to be visited.
        // Example: with old value sales, only sales rows leave dataTable and the footer's current
        // sales rows are appended in their place; with all, the whole of dataTable is replaced by
        // the footer.
        for (int i=dataTable.size(); i>0; i--) {
            if (oldValue.equals("all") ||
                    dataTable.getString(i, "module").equals(oldValue)) {
                dataTable.deleteRow(i);
            }
        }
        SqlTableLib.append(dataTable, getMainFooter());
        getTableModel("bsrulet").clear();
        for (int i=1; i<=dataTable.size(); i++) {
            if (newValue.equals("all") ||
                    dataTable.getString(i, "module").equals(newValue)) {
                SqlTableLib.copyRow(i, dataTable, getMainFooter());
            }
        }
        // Sorting by ruleNo and confNo keeps each rule's configuration rows directly below its
        // base row, as btn_create and dialogCallback expect.
        MacSqlTableLib.changeOrder(getMainFooter(), new String[]{"ruleNo", "confNo"});
        if (updateUI) {
            MacWebUtil.reloadEditTable("bsrulet");
        }
        // Closes any panel, because editIndex referred to a row position in the old set of shown
        // rows.
        updateShowVar("", updateUI);
    }

    private void initSpr() {
        roleList.clear();
        userList.clear();
        String myroleList = getMainFooter().getString(editIndex, "roleList");
        String myuserList = getMainFooter().getString(editIndex, "userList");
        // Ids that resolve to no lookup entry are dropped and disappear on the next btn_confirm.
        if (!myroleList.isEmpty()) {
            String[] roleIds = myroleList.split(",");
            for (String roleId : roleIds) {
                StLookupDto thisRoleDto = StLookupLib.getDto("role", ConvertLib.toLong(roleId));
                if (thisRoleDto != null) {
                    roleList.add(thisRoleDto);
                }
            }
        }
        if (!myuserList.isEmpty()) {
            String[] userIds = myuserList.split(",");
            for (String userId : userIds) {
                StLookupDto thisUserDto = StLookupLib.getDto("user", ConvertLib.toLong(userId));
                if (thisUserDto != null) {
                    userList.add(thisUserDto);
                }
            }
        }
    }

    private void updateSpr() {
        String myroleList = "";
        String myuserList = "";
        // Example: roles with ids 3 and 7 become "3,7"; an empty list stores an empty string.
        for (StLookupDto thisRole : roleList) {
            myroleList += myroleList.isEmpty() ? thisRole.getId() :
                    ","+thisRole.getId();
        }
        for (StLookupDto thisUser : userList) {
            myuserList += myuserList.isEmpty() ? thisUser.getId() :
                    ","+thisUser.getId();
        }
        getMainFooter().setValue(editIndex, "roleList", myroleList);
        getMainFooter().setValue(editIndex, "userList", myuserList);
    }

    private void initFilter() {
        String condFormula = getMainFooter().getValueStr(editIndex, "condFormula");
        String moduleName = getMainFooter().getValueStr(editIndex, "module");
        String tableName = getMainFooter().getValueStr(editIndex, "chkTable");
        String mappingInfo = getMainFooter().getValueStr(editIndex,"mappingInfo");
        List<ComboOption> mappingFields = new ArrayList<>();
        // An empty condFormula starts a new, empty condition group.
        if (!condFormula.isEmpty()) {
            this.setFilterData(MacJSONUtil.jsonToObject(condFormula,FilterGroupDto.class));
        } else {
            this.setFilterData(new FilterGroupDto());
        }

        UIComponent component = WebUtil.findComponent("condBtnPanel");
        if (component != null) {
            // The condition panel opens collapsed when the row has no condition yet.
            component.getAttributes().put("status", condFormula.isEmpty() ? "collapsed" : "normal");
        }

        FilterFieldData fields = new FilterFieldData();
        Module module = CawGlobal.getModule(moduleName);
        if (module != null) {
            DdTable table = CawGlobal.getDDTable(module.getMainTable());
            if (table != null) {
                fields.addField(FilterField.createGroup(module.getMainTable(), module.getMainTable(), table.getMess()));
                for (String fieldName : table.getColumn().keySet()) {
                    // System columns are never offered as filter fields.
                    if (!MacUtil.isIn(fieldName,"itemNo", "footerKey", "ce01MenuCode", "ce01Module", "sysJson", "useAccess", "i18nField", "useAccessAutoCalc", "useAccessWl", "useAccessBl")) {
                        DdColumn field = table.getColumn().get(fieldName);
                        fields.addField(FilterField.createField(module.getMainTable()+"."+fieldName, module.getMainTable(), field.getMess(), field.getDefPattern()));
                        CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());

                        // A lookup column whose search names an access module adds the referenced
                        // table as a foreign-key group, named main table, underscore, column, then
                        // # and the referenced main table.
                        if (pattern instanceof LookupPattern) {
                            StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
                            if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                                Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                                if (chkModule != null) {
                                    DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                                    if (reftable != null) {
                                        MacBeanUtil.addFilterFKTable(fields, module.getMainTable(),
                                                module.getMainTable()+"_"+fieldName+"#"+chkModule.getMainTable(),
                                                field.getMess(), reftable);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // chkTable is added only when it is set and differs from the module's main table, or when
        // there is no module, so the same table is never listed twice.
        if (!StringLib.isEmpty(tableName) && (module == null || !tableName.equals(module.getMainTable()))) {
            DdTable table = CawGlobal.getDDTable(tableName);
            if (table != null) {
                fields.addField(FilterField.createGroup(tableName, tableName, table.getMess()));
                for (String fieldName : table.getColumn().keySet()) {
                    if (!MacUtil.isIn(fieldName,"itemNo", "footerKey", "ce01MenuCode", "ce01Module", "sysJson", "useAccess", "i18nField", "useAccessAutoCalc", "useAccessWl", "useAccessBl")) {
                        DdColumn field = table.getColumn().get(fieldName);
                        fields.addField(FilterField.createField(tableName+"."+fieldName, tableName, field.getMess(), field.getDefPattern()));
                        if (MacUtil.isIn(field.getType(), "int", "decimal")) {
                            ComboOption option = new ComboOption();
                            option.setValue(fieldName);
                            option.setLabel(CawGlobal.getMess(field.getMess()));
                            option.setType("option");
                            mappingFields.add(option);
                        }
                        CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());

                        // Lookups with pattern erp_import_id or proUnit add no foreign-key group
                        // for chkTable.
                        if (pattern instanceof LookupPattern && !MacUtil.isIn(field.getDefPattern(),"erp_import_id","proUnit")) {
                            StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
                            if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                                Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                                if (chkModule != null) {
                                    DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                                    if (reftable != null) {
                                        MacBeanUtil.addFilterFKTable(fields, tableName,
                                                tableName+"_"+fieldName+"#"+chkModule.getMainTable(),
                                                field.getMess(), reftable);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        this.setFilterFields(fields);

        // An empty mappingInfo starts an empty mapping list.
        if (!mappingInfo.isEmpty()) {
            this.setMappingTable(MacJSONUtil.jsonToList(mappingInfo, SumTypeField.class));
        } else {
            this.setMappingTable(new ArrayList<>());
        }

        this.setMappingFields(mappingFields);
    }

    private void updateShowVar() {
        updateShowVar("", true);
    }

    private void updateShowVar(String command, boolean updateUI) {
        // An empty command closes any panel and resets the formula and tolerance variables to a
        // percent tolerance of 0; otherwise they are loaded from the edited row, with
        // toleranceType 0 as percent and any other value as absolute.
        if (command.isEmpty()) {
            setVariable("editField", "");
            setVariable("showSpecialRight", false);
            setVariable("showConfigureRule", false);
            setVariable("showRuleConfigure", false);
            setVariable("formula", "");
            setVariable("perCheck", true);
            setVariable("absCheck", false);
            setVariable("perTolerance", 0d);
            setVariable("absTolerance", 0d);
        } else {
            setVariable("editField", command);
            setVariable("showSpecialRight", command.equals("specialRight"));
            setVariable("showConfigureRule", command.equals("configureRule"));
            setVariable("showRuleConfigure", command.equals("ruleConfigure"));
            setVariable("formula",getMainFooter().getString(editIndex, "formula"));
            int toleranceType = getMainFooter().getInteger(editIndex, "toleranceType");
            if (toleranceType == 0) {
                setVariable("perCheck", true);
                setVariable("absCheck", false);
                setVariable("perTolerance",getMainFooter().getDouble(editIndex, "tolerance"));
                setVariable("absTolerance", 0d);
            } else {
                setVariable("perCheck", false);
                setVariable("absCheck", true);
                setVariable("perTolerance", 0d);
                setVariable("absTolerance", getMainFooter().getDouble(editIndex, "tolerance"));
            }
        }
        // A row is flagged modified when any editable setting differs from its v_ snapshot; the
        // range check guards editIndex 0 or a row that is no longer shown.
        if (getMainFooter() != null && getMainFooter().size() > 0
                && editIndex > 0 && editIndex <= getMainFooter().size()) {
            String[] fields = {"roleList", "userList", "condFormula",
                    "mappingInfo", "formula", "toleranceType", "tolerance"};
            for (int i=0; i<fields.length; i++) {
                if (!getMainFooter().getString(editIndex, "v_"+fields[i]).equals(
                        getMainFooter().getString(editIndex, fields[i]))) {
                    MacBeanUtil.setModifyField(getMainFooter(), editIndex);
                    break;
                }
            }
        }
        // editIndex is cleared only after the comparison, so a closing panel still checks the row
        // it edited.
        if (command.isEmpty()) {
            editIndex = 0;
        }
        if (updateUI) {
            MacWebUtil.reloadEditTable("bsrulet");
            WebUtil.update("settingPanel");
            // With no panel open, the table's button styling is reset.
            if (!ConvertLib.toBoolean(getVariable("showSpecialRight")) &&
                    !ConvertLib.toBoolean(getVariable("showConfigureRule")) &&
                    !ConvertLib.toBoolean(getVariable("showRuleConfigure"))) {
                MacWebUtil.resetEditTableBtnClass("bsrulet", 0, 0);
            }
        }
    }

    private void initParaItem() {
        boolean existNum = false;
        UICompItem toleranceItem = null;
        this.paraList = new ArrayList<>();
        String module = getMainFooter().getString(editIndex, "module");
        String bsRule = getMainFooter().getString(editIndex, "bsRule");
        for (int i=1; i<=paraTable.size(); i++) {
            if (paraTable.getString(i, "module").equals(module) &&
                    paraTable.getString(i, "bsRule").equals(bsRule)) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_"+paraTable.getString(i, "paraName"));
                item.setFieldMess(paraTable.getString(i, "paraMess"));
                item.setFieldValue(paraTable.getString(i, "paraName"));
                paraList.add(item);
                // The tolerance parameter is kept only when the rule also has at least one numeric
                // parameter; otherwise it is removed from the list and the tolerance panel is
                // hidden.
                if (paraTable.getString(i, "paraName").equals("tolerance")) {
                    toleranceItem = item;
                } else if (paraTable.getString(i, "paraType").equals("numeric")) {
                    existNum = true;
                }
            }
        }
        if (!existNum && toleranceItem != null) {
            paraList.remove(toleranceItem);
            WebUtil.setRendered(false, "tolerancePanel");
        } else {
            WebUtil.setRendered(true, "tolerancePanel");
        }
    }

    private void resetFormula() {
        // Loads the default formula from the rule's base row, the row with the same ruleNo and
        // confNo 0 other than the edited row: formula for percent tolerance, formula1 for absolute
        // tolerance. If no such row exists, the formula variable stays as it is.
        boolean perCheck = ConvertLib.toBoolean(getVariable("perCheck"));
        SqlTable bsrulet = getMainFooter();
        int ruleNo = bsrulet.getInteger(editIndex, "ruleNo");
        for (int i=1; i<=bsrulet.size(); i ++) {
            if (bsrulet.getInteger(i, "ruleNo") == ruleNo &&
                    bsrulet.getInteger(i, "confNo") == 0 &&
                    i != editIndex) {
                setVariable("formula", bsrulet.getString(i,
                        perCheck ? "formula" : "formula1"));
                WebUtil.update("formula");
                break;
            }
        }
    }

    private boolean validateFormula() {
        // An empty formula counts as valid and is stored as empty.
        String formula = ConvertLib.toString(getVariable("formula"));
        if (StringLib.isEmpty(formula)) {
            return true;
        }
        Random randomGenerator = new Random();
        String tempFormula = formula;
        // Checks the formula by trial: each bracketed parameter becomes a random integer from 1 to
        // 100, and the result must evaluate to the quoted string true or false. Example:
        // [qty]>[tolerance] may become 42>7, giving true.
        for (UICompItem item : paraList) {
            String itemName = "\\["+ item.getFieldValue()+"\\]";
            tempFormula = tempFormula.replaceAll(itemName,
                    (randomGenerator.nextInt(100)+1)+"");
        }
        String result = FormulaUtil.execFormula(tempFormula, new HashMap<>(), "String");
        if (!MacUtil.isIn(result, "\"true\"", "\"false\"")) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalidFormula"));
            return false;
        }
        return true;
    }

    private void langChanged() {
        // Both the module combo labels and the configureRule cell labels are translated text, so
        // both are rebuilt.
        creatOption();
        updateCondBtn(getMainFooter());
    }

    private void updateCondBtn(SqlTable showTable) {
        // Refreshes the configureRule label of every row in the given table.
        for (int rec=1; rec<=showTable.size(); rec++) {
            updateCondBtn(showTable, rec);
        }
    }

    private void updateCondBtn(SqlTable showTable, int rec) {
        // Core rules show not applicable; other rules show filter when condFormula holds a
        // non-empty filter and included all otherwise.
        boolean editable = !showTable.getString(rec, "module").equals("core");
        boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec, "condFormula"));
        showTable.setValue(rec, "configureRule",
                CawGlobal.getMess(editable ? (hasCondFormula ? "ce01_core.filter" :
                        "ce01_core.includedAll") : "ce01_core.notApplicable"));
    }
}
