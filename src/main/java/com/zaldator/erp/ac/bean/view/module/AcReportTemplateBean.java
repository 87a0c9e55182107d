/*
 * Backs the screen for editing a financial report template: a main record with a chart-of-accounts
 * set, an amount type and an absolute-value flag, plus two footer tables. The first, acreptemt,
 * lists account natures; the second, acreptemudf, holds user-defined rows, each with a code, a
 * position and either an arithmetic formula or the showPl flag. Formulas are edited one row at a
 * time in a panel that shows nature references as "[natureCode]", while the stored form uses
 * "[accNature<id>]"; user rows are written "[code]" in both forms. The fields editIndex and
 * paraList carry the editor's state between requests. Before saving, every formula is expanded and
 * test-evaluated with a JavaScript ScriptEngine, and any failure blocks the save.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * View-scoped, so editIndex and paraList persist across the requests of one page and are lost when
 * the view ends.
 */
@ViewScoped
@ManagedBean(name = "acReportTemplate")
public class AcReportTemplateBean extends FinanceModuleBean {

    private static final long serialVersionUID = 9160460120247028273L;

    /**
     * After a new record is created, fills the derived nature columns, rebuilds the parameter list
     * and closes the formula editor.
     */
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    /**
     * Refreshes derived data only when the action carries a true status parameter; if the
     * parameter is missing it defaults to false and nothing is refreshed.
     */
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Adds the display-only columns accNatureCode and accNatureDesc to the nature table and fills
     * them from the accNature lookup data. It then refreshes the position list, rebuilds paraList
     * and closes the editor, so every caller starts from a consistent editor state.
     */
    private void prepareData(ModuleAction action) {
        SqlTable acreptemt = getMainFooter();

        acreptemt.addField(new SqlTableField("accNatureCode", String.class));
        acreptemt.addField(new SqlTableField("accNatureDesc", String.class));

        if (acreptemt.size() > 0) {
            SqlTable accInfo = ErpQueryUtil.searchData("accNature");
            // Indexes the lookup rows by their id string, so each footer row is found with one
            // seek instead of a scan of the lookup table.
            TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accInfo) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            accStaticIndex.action();
            for (int i = 1; i <= acreptemt.size(); i++) {
                // A positive result is the matching lookup row number; a footer row whose id is
                // not found is left unchanged.
                int rec = accStaticIndex.seek(acreptemt.getValueStr(i, "accNatureId"));
                if (rec > 0) {
                    acreptemt.setValue(i, "accNatureCode", accInfo.getValueStr(rec, "code"));
                    acreptemt.setValue(i, "accNatureDesc",
                            MacUtil.getI18nValueStr(accInfo, "accnatureconfigt", rec, "desc"));
                }
            }
        }

        updatePositionList();
        updateParaList();
        updateShowVar();

        // The "sf" view variable is true for a super user or when SFUtil reports flag "i" as
        // enabled.
        setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("i"));
    }

    /**
     * Renumbers priority as 1..n in display order, so moving rows in the table changes their
     * priority. A user row whose position is "", "0" or "--" is pointed at the first nature row's
     * accNatureId. Returning false cancels the save when checkLoopFormula reports an error;
     * otherwise the base class decides.
     */
    public boolean beforeSaveAction(ModuleAction action) {
        SqlTable acreptemt = getMainFooter();
        for (int i = 1; i <= acreptemt.size(); i++) {
            acreptemt.setValue(i, "priority", i);
        }
        SqlTable acreptemudf = getEntity().getData("acreptemudf");
        for (int i = 1; i <= acreptemudf.size(); i++) {
            if (isIn(acreptemudf.getValueStr(i, "position"), new String[]{"", "0", "--"})) {
                acreptemudf.setValue(i, "position", getMainFooter().getValueStr(1, "accNatureId"));
            }
        }
        if (checkLoopFormula())
            return false;

        return super.beforeSaveAction(action);
    }

    /**
     * Limits the accNature lookup on the nature table to natures of the selected chart-of-accounts
     * set by adding the condition hId = coaSetId. It also asks for i18nField, which the later i18n
     * description lookups read. An empty condition list is created and attached first when the
     * parameter has none.
     */
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        if ("acreptemt".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            if ("accNatureId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
                        getMainData().getLong(1, "coaSetId") + ""));
                param.getExtraFields().add("i18nField");
            }
        }
    }

    /**
     * Rejects a duplicate accNatureId in the nature table or a duplicate code in the user table by
     * comparing the new value with every other row; the edited row itself is skipped through
     * index. Only a positive id or a non-empty code is checked, so clearing a cell is never
     * reported as a duplicate.
     */
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (("acreptemt".equals(eTable.getTableName()) && "accNatureId".equals(columnName)) ||
                    ("acreptemudf".equals(eTable.getTableName()) && "code".equals(columnName))) {
                if (("accNatureId".equals(columnName) && ConvertLib.toLong(ve.getNewValue()) > 0) ||
                        ("code".equals(columnName) && !StringLib.isEmpty(ConvertLib.toString(ve.getNewValue())))) {
                    SqlTable chkTable = getEntity().getData(eTable.getTableName());
                    for (int i = 1; i <= chkTable.size(); i++) {
                        if (i != index && chkTable.getValue(i, columnName).equals(ve.getNewValue())) {
                            // Chooses the field label for the duplicate message by the column that
                            // was checked.
                            String fieldMess = "code".equals(columnName) ? "core.code" : "ce01_core.accNature";
                            MacWebUtil.addDuplicatedMessage(ve.getComponent(), fieldMess);
                            return false;
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_coaSetId").equals(component.getId())) {
            // Keeps the previous set id so dialogCallback can put it back if the user declines to
            // clear the tables.
            setVariable("oldCoaSetId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                // Asks through the "changeCoaSet" dialog whether to clear the footers; the answer
                // arrives in dialogCallback.
                askClearTableData("changeCoaSet");
            }
        } else if ((getMTName() + "_amtType").equals(component.getId())) {
            // Amount type "drcr" forces isAbs on and any other type turns it off; the tables are
            // refreshed because footerCellVisible ties the crp column to isAbs.
            if (ConvertLib.toString(vce.getNewValue()).equals("drcr")) {
                getMainData().setValue(1, "isAbs", true);
            } else {
                getMainData().setValue(1, "isAbs", false);
            }
            WebUtil.update(new String[]{"fpMainHeader", "acreptemt", "acreptemudf"});
        } else if ((getMTName() + "_isAbs").equals(component.getId())) {
            WebUtil.update(new String[]{"acreptemt", "acreptemudf"});
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ("acreptemt".equals(component.getId())) {
                if ("accNatureId".equals(columnName)) {
                    // The lookup may return several natures. The first one fills the edited row,
                    // and each further one first triggers addRow and is written into the new row.
                    // If addRow returns false, that selection is skipped. Example: picking three
                    // natures on row 2 fills row 2 and two appended rows.
                    SqlTable myTable = eTable.getLookupResult();
                    if (myTable != null && myTable.size() > 0) {
                        for (int i = 1; i <= myTable.size(); i++) {
                            if (i != 1) {
                                boolean flag = getTableModel("acreptemt")
                                        .triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag)
                                    continue;
                                index = eTable.getNewIndex();
                            }

                            getMainFooter().setValue(index, "accNatureId", myTable.getValueStr(i, "id"));
                            getMainFooter().setValue(index, "accNatureCode", myTable.getValueStr(i, "code"));
                            getMainFooter().setValue(index, "accNatureDesc",
                                    MacUtil.getI18nValueStr(myTable, "accnatureconfigt", i, "desc"));
                            getMainFooter().setValue(index, "accNatureTitle",
                                    MacUtil.getI18nValueStr(myTable, "accnatureconfigt", i, "desc"));
                            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), myTable, "accnatureconfigt", "desc",
                                    getFTName(), "accNatureTitle", index, i, true);
                        }
                    } else if (myTable != null && myTable.size() == 0) {
                        // An empty lookup result clears only the description and leaves the other
                        // columns unchanged.
                        getMainFooter().setValue(index, "accNatureDesc", "");
                    }
                    // Positions in the user table are built from the nature rows, so they are
                    // rebuilt after every change.
                    updatePositionList();
                }
            } else if ("acreptemudf".equals(component.getId())) {
                SqlTable acreptemudf = getEntity().getData("acreptemudf");
                // Only one row may carry showPl, so ticking it on one row clears it on all others.
                // A newly ticked row gets the ce01_ac.acrepPl message as its title, in three
                // languages when the title column is multilingual. The row's formula is cleared
                // whether the flag was turned on or off.
                if ("showPl".equals(columnName)) {
                    for (int i = 1; i <= acreptemudf.size(); i++) {
                        if (i != index && acreptemudf.getBoolean(i, "showPl")) {
                            acreptemudf.setBoolean(i, "showPl", false);
                        }
                    }
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        if (MessLib.isUseI18n("acreptemudf", "title")) {
                            acreptemudf.setValue(index, "title_en", CawGlobal.getMess("ce01_ac.acrepPl", MessLib.sys_en));
                            acreptemudf.setValue(index, "title_zh-CN", CawGlobal.getMess("ce01_ac.acrepPl", MessLib.sys_cn));
                            acreptemudf.setValue(index, "title_zh-TW", CawGlobal.getMess("ce01_ac.acrepPl", MessLib.sys_tw));
                        } else {
                            acreptemudf.setValue(index, "title", CawGlobal.getMess("ce01_ac.acrepPl"));
                        }
                    }
                    acreptemudf.setValue(index, "formula", "");
                    MacWebUtil.reloadEditTable("acreptemudf");
                }
            }
        }
    }

    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("changeCoaSet".equals(dialogName)) {
            // YES clears both footers for the new set; any other close status restores the saved
            // set id and refreshes only that field.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter();
            } else {
                getMainData().setLong(1, "coaSetId", (Long) getVariable("oldCoaSetId"));
                WebUtil.update(new String[]{getMTName() + "_coaSetId"});
            }
        }
    }

    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();

        // Clicking the formula button on the row already being edited closes the editor; clicking
        // it on any other row opens the editor for that row.
        if (command.startsWith("btn_formula")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (editIndex == rowIndex) {
                updateShowVar();
            } else {
                editIndex = rowIndex;
                initFormula();
            }
        } else if (command.startsWith("para_")) {
            // N in "para_N" indexes paraList, matching the fieldName "para_"+position built in
            // updateParaList. The parameter's display token "[code]" is inserted at the cursor of
            // the browser-side formula editor.
            int paraIndex = ConvertLib.toInteger(command.substring("para_".length()));
            UICompItem paraItem = paraList.get(paraIndex);
            String insertValue = "[" + paraItem.getFieldMess() + "]";
            // escape for the single-quoted JavaScript string literal
            insertValue = insertValue.replace("\\", "\\\\").replace("'", "\\'");
            FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + insertValue + "', '')");
        } else if (command.startsWith("btn_para_")) {
            int paraIndex = ConvertLib.toInteger(command.substring("btn_para_".length()));
            // Indices 0 to 3 insert +, -, * and / with surrounding spaces; any other index does
            // nothing.
            if (0 <= paraIndex && paraIndex < 4) {
                String[] operators = {" + ", " - ", " * ", " / "};
                FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + operators[paraIndex] + "', '')");
            }
        } else if (vae.getComponent().getId().equals("btn_validate")) {
            // btn_validate only reports the result, btn_ok also writes the stored form back and
            // closes the editor, and btn_quit closes it without saving.
            validateFormula(false);
        } else if (vae.getComponent().getId().equals("btn_ok")) {
            validateFormula(true);
        } else if (vae.getComponent().getId().equals("btn_quit")) {
            updateShowVar();
        } else if ("langChanged".equals(command)) {
            // Re-reads nature codes and descriptions the same way prepareData does, so the
            // descriptions follow the newly chosen language.
            SqlTable acreptemt = getMainFooter();
            if (acreptemt.size() > 0) {
                SqlTable accInfo = ErpQueryUtil.searchData("accNature");
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accInfo) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                accStaticIndex.action();
                for (int i = 1; i <= acreptemt.size(); i++) {
                    int rec = accStaticIndex.seek(acreptemt.getValueStr(i, "accNatureId"));
                    if (rec > 0) {
                        acreptemt.setValue(i, "accNatureCode", accInfo.getValueStr(rec, "code"));
                        acreptemt.setValue(i, "accNatureDesc",
                                MacUtil.getI18nValueStr(accInfo, "accnatureconfigt", rec, "desc"));
                    }
                }
            }
            MacWebUtil.reloadEditTable("acreptemt");
        }
    }

    private void updatePositionList() {
        SqlTable acreptemt = getMainFooter();
        // Rebuilds position data from the nature rows and redraws the user table, whose position
        // column depends on them.
        FinanceUtil.updatePositionList(acreptemt);
        WebUtil.update(new String[]{"acreptemudf"});
    }

    /**
     * Lists the parameters a formula may use: first each nature row with a non-zero id (label =
     * its code, value = "accNature"+id), then each user row with a non-empty code except the row
     * being edited, so a formula cannot offer its own row. Example: natures 5 "A" and 7 "B" and
     * user codes X and Y while row 2 (Y) is edited give para_0 [A]/accNature5, para_1
     * [B]/accNature7 and para_2 X.
     */
    private void updateParaList() {
        paraList = new ArrayList<UICompItem>();
        SqlTable acreptemt = getMainFooter();
        for (int i = 1; i <= acreptemt.size(); i++) {
            if (acreptemt.getLong(i, "accNatureId") != 0) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_" + paraList.size());
                item.setFieldMess(acreptemt.getValueStr(i, "accNatureCode"));
                item.setFieldValue("accNature" + acreptemt.getValueStr(i, "accNatureId"));
                paraList.add(item);
            }
        }
        SqlTable acreptemudf = getEntity().getData("acreptemudf");
        for (int i = 1; i <= acreptemudf.size(); i++) {
            // When editIndex is 0 no user row is excluded.
            if (i != editIndex && !acreptemudf.getString(i, "code").isEmpty()) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_" + paraList.size());
                item.setFieldMess(acreptemudf.getString(i, "code"));
                item.setFieldValue(acreptemudf.getString(i, "code"));
                paraList.add(item);
            }
        }
    }

    /**
     * Opens the editor for row editIndex and converts the stored formula into its display form.
     * Example: "[accNature5] + [X]" becomes "[A] + [X]"; user codes map to themselves.
     */
    private void initFormula() {
        updateParaList();
        String tempFormula = ConvertLib.toString(getEntity().getData("acreptemudf")
                .getValue(editIndex, "formula"));
        for (UICompItem item : paraList) {
            String itemName = MacUtil.getRegex("[" + item.getFieldValue() + "]");
            tempFormula = tempFormula.replaceAll(itemName, MacUtil.getRegex("[" + item.getFieldMess() + "]"));
        }
        setVariable("formula", tempFormula);
        // "showformula" true makes the fpFormula panel visible; updateShowVar sets it back to
        // false.
        setVariable("showformula", true);

        MacWebUtil.reloadEditTable("acreptemudf");
        WebUtil.update(new String[]{"acreptemudf", "fpFormula"});
    }

    /**
     * Checks the formula in the editor by replacing each display token with a random integer from
     * 1 to 100 and evaluating the result. The same loop builds the stored form. An empty formula
     * passes with no message. Returns false and posts an error when the check fails.
     */
    private boolean validateFormula(boolean updateFormula) {
        String formula = ConvertLib.toString(getVariable("formula"));
        if (StringLib.isEmpty(formula))
            return true;

        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Random randomGenerator = new Random();
        String tempFormula = new String(formula);
        String newFormula = new String(formula);

        for (UICompItem item : paraList) {
            // The bracketed label becomes a regex pattern through MacUtil.getRegex; the token is
            // replaced once in the test copy and once in the stored copy.
            String itemName = MacUtil.getRegex("[" + item.getFieldMess() + "]");
            tempFormula = tempFormula.replaceAll(itemName,
                    (randomGenerator.nextInt(100) + 1) + "");
            newFormula = newFormula.replaceAll(itemName,
                    MacUtil.getRegex("[" + item.getFieldValue() + "]"));
        }

        try {
            // Only digits, operators, parentheses, dots and whitespace reach the engine. A token
            // left unreplaced, such as "[Z] + 1" with no parameter Z, keeps its brackets and fails
            // here.
            if (!isArithmeticFormula(tempFormula))
                throw new ScriptException(CawGlobal.getMess("ce01_ac.validJsFormula"));
            Boolean.parseBoolean(engine.eval(tempFormula).toString());
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
        } catch (ScriptException e) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.validJsFormula"), false, true);
            return false;
        }

        // The stored form is written to row editIndex, and the editor is closed, only for btn_ok
        // and only after a successful check; on failure the editor stays open.
        if (updateFormula) {
            getEntity().getData("acreptemudf").setValue(editIndex, "formula", newFormula);
            updateShowVar();
        }

        return true;
    }

    /**
     * Returns true when saving must stop. It works on a scratch copy holding only the user rows
     * with a non-empty code, so the table's real formulas are never changed. Nature tokens become
     * random numbers, references between rows are expanded, and then each formula must be pure
     * arithmetic and evaluate. The first error is posted with the offending code.
     */
    private boolean checkLoopFormula() {
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Random randomGenerator = new Random();
        SqlTable table = getEntity().getData("acreptemudf");
        SqlTable acreptemudf = table.genEmptyTable();
        ITableAppend footerAppend = new TableAppendAuto(acreptemudf,
                table) {
            public boolean condition() {
                return !table.getValueStr(incRow, "code").isEmpty();
            }
        };
        footerAppend.action();

        for (int k = 1; k <= acreptemudf.size(); k++) {
            if (!acreptemudf.getBoolean(k, "showPl")) {
                String formula = acreptemudf.getValueStr(k, "formula");

                // Every non-showPl row must have a formula; an empty one blocks the save and names
                // the row's code.
                if (formula.isEmpty()) {
                    String errorMess = CawGlobal.getMess("ce01_core.emptyInput")
                            + " " + CawGlobal.getMess("ce01_core.formula") +
                            "<br/>" + CawGlobal.getMess("core.code") + " " + WebUtil.encodeHtmlText(acreptemudf.getValueStr(k, "code"));
                    MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR,
                            errorMess, false, true);
                    return true;
                }
                for (UICompItem item : paraList) {
                    String itemName = MacUtil.getRegex("[" + item.getFieldValue() + "]");
                    // Relies on MacUtil.getRegex returning a pattern that starts with an escaped
                    // bracket, so only nature parameters are replaced here; user codes are
                    // expanded in the passes below.
                    if (itemName.startsWith("\\[accNature")) {
                        formula = formula.replaceAll(itemName,
                                (randomGenerator.nextInt(100) + 1) + "");
                    }
                }
                acreptemudf.setValue(k, "formula", formula);
            }
        }
        // Ten passes replace every "[code]" in another row with that row's current formula, and a
        // showPl row counts as 0. A reference cycle such as X = 5 + [Y] and Y = [X] * 2 still
        // holds a bracketed token after the passes, and it fails the arithmetic check below.
        for (int loop = 0; loop < 10; loop++) {
            for (int k = 1; k <= acreptemudf.size(); k++) {
                for (int m = 1; m <= acreptemudf.size(); m++) {
                    if (k != m && !acreptemudf.getBoolean(m, "showPl")) {
                        String formula = acreptemudf.getValueStr(m, "formula");
                        String formulaK = acreptemudf.getBoolean(k, "showPl") ?
                                "0" : acreptemudf.getValueStr(k, "formula");
                        formula = formula.replaceAll(
                                MacUtil.getRegex("[" + acreptemudf.getValueStr(k, "code") + "]"), formulaK);
                        acreptemudf.setValue(m, "formula", formula);
                    }
                }
            }
        }
        // Rows with showPl are skipped because they have no formula. Any other row fails if it is
        // not plain arithmetic or if the engine throws, and the HTML-encoded message is shown
        // together with its code.
        for (int k = 1; k <= acreptemudf.size(); k++) {
            if (!acreptemudf.getBoolean(k, "showPl")) {
                try {
                    String formula = acreptemudf.getValueStr(k, "formula");
                    if (!isArithmeticFormula(formula))
                        throw new ScriptException(CawGlobal.getMess("ce01_ac.validJsFormula"));
                    Boolean.parseBoolean(engine.eval(formula).toString());
                } catch (ScriptException e) {
                    String errorMess = WebUtil.encodeHtmlText(ConvertLib.toString(e.getMessage()))
                            + "<br/>" + CawGlobal.getMess("core.code") + " " + WebUtil.encodeHtmlText(acreptemudf.getValueStr(k, "code"));
                    MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, errorMess, false, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts only digits, + - * /, parentheses, dots and whitespace; an empty string also
     * matches.
     */
    private static boolean isArithmeticFormula(String formula) {
        return formula.matches("[0-9+\\-*/().\\s]*");
    }

    private void updateShowVar() {
        // 0 means that no user row is being edited, because table rows are counted from 1.
        editIndex = 0;
        setVariable("formula", "");
        setVariable("showformula", false);

        MacWebUtil.reloadEditTable("acreptemudf");
        WebUtil.update(new String[]{"acreptemudf", "fpFormula"});
    }

    /**
     * After the base class clears the footers, rebuilds positions, closes the editor and empties
     * the user table model, with appending turned back on.
     */
    public void clearFooter() {
        super.clearFooter();
        updatePositionList();
        updateShowVar();

        getTableModel("acreptemudf").clear();
        getTableModel("acreptemudf").setAppendData(true);
    }

    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if ("acreptemudf".equals(tableName)) {
            // A new user row defaults its position to the first nature row's accNatureId, the same
            // default beforeSaveAction applies.
            String position = ConvertLib.toString(getEntity().getData("acreptemt").getValueStr(1, "accNatureId"));
            SqlTable acreptemudf = getEntity().getData("acreptemudf");
            acreptemudf.setValue(rowIndex, "position", position);
        }
    }

    /**
     * Hides the crp column in both footer tables while isAbs is on.
     */
    public boolean footerCellVisible(String tableName, String columnName) {
        if ("acreptemt".equals(tableName)) {
            if (columnName.equals("crp")) {
                return !getMainData().getBoolean(1, "isAbs");
            }
        } else if ("acreptemudf".equals(tableName)) {
            if (columnName.equals("crp")) {
                return !getMainData().getBoolean(1, "isAbs");
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if ("acreptemudf".equals(tableName)) {
            SqlTable acreptemudf = getEntity().getData("acreptemudf");
            if (columnName.equals("btn_formula")) {
                // A showPl row has no formula, so its formula button is locked.
                return !acreptemudf.getBoolean(rowIndex, "showPl");
            }
        } else if ("acreptemt".equals(tableName)) {
            SqlTable acreptemt = getEntity().getData("acreptemt");
            // pAccPosition and accAlignment can be edited only when the row's accLvl is "all" or
            // "topAndLow".
            if (MacUtil.isIn(columnName, new String[]{"pAccPosition", "accAlignment"})) {
                return MacUtil.isIn(acreptemt.getValueStr(rowIndex, "accLvl"), new String[]{"all", "topAndLow"});
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if ("acreptemt".equals(tableName)) {
            // Saves the id before the row disappears, since afterFooterDelete can no longer read
            // it.
            setVariable("delAccNatureId", getMainFooter().getValueStr(rowIndex, "accNatureId"));
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // After a nature row is deleted, rebuilds positions and parameters and closes the editor.
        // User rows positioned at the deleted nature are moved to the new first nature row.
        if ("acreptemt".equals(tableName)) {
            updatePositionList();
            updateParaList();
            updateShowVar();
            String delAccNature = ConvertLib.toString(getVariable("delAccNatureId"));
            SqlTable acreptemudf = getEntity().getData("acreptemudf");
            for (int i = 1; i <= acreptemudf.size(); i++) {
                if (acreptemudf.getValueStr(i, "position").equals(delAccNature)) {
                    acreptemudf.setValue(i, "position", getMainFooter().getValueStr(1, "accNatureId"));
                }
            }
        } else if ("acreptemudf".equals(tableName)) {
            // Deleting a user row shifts row numbers, so the parameter list is rebuilt and the
            // editor is closed to keep editIndex valid.
            updateParaList();
            updateShowVar();
        }
    }

    public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("acreptemudf")) {
            // Marks the action cell of the row whose formula is open in the editor.
            if (columnName.equals("tableAction") && editIndex == rowIndex) {
                return MacWebUtil.getTableStyle("edit");
            }
        }
        return super.getFooterCellStyle(tableName, rowIndex, columnName);
    }

    /**
     * Row number of the user row open in the formula editor, or 0 when none; it must match the row
     * shown to the para_N and btn_ok handlers.
     */
    private int editIndex;

    /**
     * Parameters offered in the editor; its order gives the N in each "para_N" command, so it must
     * be rebuilt whenever either footer changes.
     */
    private List<UICompItem> paraList;

    public List<UICompItem> getParaList() {
        return paraList;
    }

    public void setParaList(List<UICompItem> paraList) {
        this.paraList = paraList;
    }

}
