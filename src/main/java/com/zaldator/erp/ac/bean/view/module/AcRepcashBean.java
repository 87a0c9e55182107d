/*
 * Backs the page that edits a cash report definition: a header with a chart-of-accounts set, a
 * footer of cash natures (acrepcasht), title rows (acrepcashtitle) and user-defined rows
 * (acrepcashudf) that carry formulas. The create, read and refresh hooks fill each nature's code
 * and description, rebuild the position lists and the formula parameter list, and close the
 * formula editor. Formula editing revolves around editIndex: a row's formula button loads its
 * stored formula into the "formula" variable with tokens shown as readable codes, the parameter
 * and operator buttons insert text in the browser editor, and the validate and OK buttons test the
 * text with a JavaScript engine. Before saving, priorities are renumbered, blank positions are
 * filled, and checkLoopFormula expands every formula to catch bad or circular references. Changing
 * or deleting a nature or title moves the positions of the rows that point to it.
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
 * View scope keeps editIndex and paraList alive across postbacks of the same view.
 */
@ManagedBean(name = "acRepcash")
@ViewScoped
public class AcRepcashBean extends FinanceModuleBean {

    private static final long serialVersionUID = 9160460120247028273L;

    /**
     * Row of acrepcashudf whose formula is open in the editor, or 0 when none (table rows are
     * counted from 1). Set in actionPerformed and reset by updateShowVar; updateParaList leaves
     * this row out so a formula cannot offer itself as a parameter.
     */
    private int editIndex;

    /**
     * Parameters for the formula editor, rebuilt by updateParaList. fieldName is "para_" plus the
     * item's list position, fieldMess is the readable code shown in brackets and fieldValue is the
     * stored token. actionPerformed relies on the order, because it reads paraList.get(n) for the
     * command "para_n".
     */
    private List<UICompItem> paraList;


    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Data is prepared again only when the action's status flag is true; a missing flag counts
        // as false.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Adds the display columns for nature code and description and fills them from the cashNature
     * lookup. Then rebuilds the position lists and the parameter list, and closes the formula
     * editor.
     */
    private void prepareData(ModuleAction action) {
        // get desc for acrepcast
        SqlTable acrepcasht = getMainFooter();
        // The columns are added before the size check, so an empty footer still has them for later
        // edits.
        acrepcasht.addField(new SqlTableField("cashNatureCode", String.class));
        acrepcasht.addField(new SqlTableField("cashNatureDesc", String.class));
        if (acrepcasht.size() > 0) {
            SqlTable cashNatureInfo = ErpQueryUtil.searchData("cashNature");
            // Indexes the lookup result by id so each footer row is found with seek instead of a
            // scan; seek returns the matching row number, and a value above 0 means a match.
            TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(cashNatureInfo) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            accStaticIndex.action();
            for (int i = 1; i <= acrepcasht.size(); i++) {
                int rec = accStaticIndex.seek(acrepcasht.getValueStr(i, "cashNatureId"));
                // A row whose cashNatureId is not in the lookup keeps a blank code and
                // description.
                if (rec > 0) {
                    acrepcasht.setValue(i, "cashNatureCode", cashNatureInfo.getValueStr(rec, "code"));
                    acrepcasht.setValue(i, "cashNatureDesc", MacUtil.getI18nValueStr(cashNatureInfo, "cashnatureconfigt", rec, "desc"));
                }
            }
        }

        updatePositionList();
        updateParaList();
        updateShowVar();

        // The view variable sf is true for a super user or when SFUtil reports flag "E" as
        // enabled.
        setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("E"));
    }

    @Override
    public boolean beforeSaveAction(ModuleAction action) {
        SqlTable acrepcasht = getMainFooter();
        // Priority follows the current display order. For example, three rows dragged into a new
        // order are saved with priorities 1, 2, 3 from top to bottom.
        for (int i = 1; i <= acrepcasht.size(); i++) {
            acrepcasht.setValue(i, "priority", i);  // priority
        }

        SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
        for (int i = 1; i <= acrepcashudf.size(); i++) {
            // Empty, "0" and "--" all count as an unset position. Such a row takes the position
            // type of the first cash nature row.
            if (isIn(acrepcashudf.getValueStr(i, "position"), new String[] { "", "0", "--" })) {
                acrepcashudf.setValue(i, "position", getCashNaturePositionType(getMainFooter().getValueStr(1, "cashNatureId")));
            }
        }

        // checkLoopFormula returns true after it has already posted its error, so the save stops
        // here before the base class runs.
        if (checkLoopFormula()) {
            return false;
        }

        return super.beforeSaveAction(action);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // Creates the condition list when the parameter has none, so the additions below always
        // have a list to go to.
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        if ("acrepcasht".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            if ("cashNatureId".equals(columnName)) {
                // Limits the nature lookup to natures whose set belongs to the header's coaSetId.
                // The extra "i18nField" lets valueChange copy a localized description from the
                // result.
                appendConds.add(ErpQueryUtil.simpleCond("cashNature.hId.cashSet.coaSetId", "=", getMainData().getLong(1, "coaSetId") + ""));
                param.getExtraFields().add("i18nField");
            }

        } else if ("acrepcashudf".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("reptemProfitId".equals(columnName)) {
                SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
                long reptemId = acrepcashudf.getLong(index, "reptemId");
                // Filters by template only once a template is chosen (id above 0). hId is always
                // requested because valueChange reads it from the result to fill reptemId.
                if (reptemId > 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", reptemId + ""));
                }
                param.getExtraFields().add("hId");
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        // Rejects a repeated value in acrepcasht.cashNatureId, acrepcashudf.code or
        // acrepcashtitle.code. For example, with codes "A" and "B" in rows 1 and 2, typing "A"
        // into row 2 matches row 1, posts a duplicate message labelled core.code and returns
        // false.
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (("acrepcasht".equals(eTable.getTableName()) && "cashNatureId".equals(columnName))
                    || ("acrepcashudf".equals(eTable.getTableName()) && "code".equals(columnName))
                    || ("acrepcashtitle".equals(eTable.getTableName()) && "code".equals(columnName))) {
                // && binds tighter than ||, so each column is paired with its own blank test. An
                // id of 0 or less, or an empty code, is never checked, so blanks may repeat.
                if ("cashNatureId".equals(columnName) && ConvertLib.toLong(ve.getNewValue()) > 0
                        || "code".equals(columnName) && !StringLib.isEmpty(ConvertLib.toString(ve.getNewValue()))) {
                    SqlTable chkTable = getEntity().getData(eTable.getTableName());
                    for (int i = 1; i <= chkTable.size(); i++) {
                        // The edited row itself is skipped so a value never clashes with its own
                        // row.
                        if (i != index) {
                            if (chkTable.getValue(i, columnName).equals(ve.getNewValue())) {
                                String fieldMess = "code".equals(columnName)?"core.code":"ce01_ac.cashNature";
                                MacWebUtil.addDuplicatedMessage(ve.getComponent(), fieldMess);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        // Keeps the old set id so dialogCallback can restore it if the user declines. The
        // confirmation dialog appears only when the footer already holds data.
        if ((getMTName() + "_coaSetId").equals(component.getId())) {
            setVariable("oldCoaSetId", (long) vce.getOldValue());
            if (hasTableData()) {
                askClearTableData("changeCoaSet");
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);

            // Title rows store the raw nature id as their position, while udf rows store its
            // position-type form. Each table is therefore matched against the form it uses when
            // positions move from the old nature to the new one.
            if ("acrepcasht".equals(component.getId())) {  // cashNature
                if ("cashNatureId".equals(columnName)) {  // Nature
                    String oldPositionCode = ConvertLib.toString(vce.getOldValue());  //Cash Nature Position Type
                    String newPositionCode = getMainFooter().getValueStr(index, "cashNatureId");

                    SqlTable acrepcashtitle = getEntity().getData("acrepcashtitle");
                    for (Integer i : acrepcashtitle) {
                        if (acrepcashtitle.getValueStr(i, "position").equals(oldPositionCode)) {
                            acrepcashtitle.setValue(i, "position", newPositionCode);
                        }
                    }

                    SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
                    for (Integer i : acrepcashudf) {
                        if (acrepcashudf.getValueStr(i, "position").equals(getCashNaturePositionType(oldPositionCode))) {
                            acrepcashudf.setValue(i, "position", getCashNaturePositionType(newPositionCode));
                        }
                    }


                    // Handles a multi-select lookup. The first result fills the edited row, and
                    // each further result adds a row through the table's addRow event and fills
                    // that row; a result whose row is refused is skipped. Picking three natures on
                    // row 2 fills row 2 and two new rows.
                    SqlTable myTable = eTable.getLookupResult();
                    if (myTable != null && myTable.size() > 0) {
                        for (int i = 1; i <= myTable.size(); i++) {
                            if (i != 1) {
                                boolean flag = getTableModel("acrepcasht").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag) {
                                    continue;
                                }
                                index = eTable.getNewIndex();
                            }
                            getMainFooter().setValue(index, "cashNatureId", myTable.getValueStr(i, "id"));
                            getMainFooter().setValue(index, "cashNatureCode", myTable.getValueStr(i, "code"));
                            getMainFooter().setValue(index, "cashNatureDesc", MacUtil.getI18nValueStr(myTable, "cashnatureconfigt", i, "desc"));
                            getMainFooter().setValue(index, "accNatureTitle", MacUtil.getI18nValueStr(myTable, "cashnatureconfigt", i, "desc"));
                            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), myTable, "cashnatureconfigt", "desc", getFTName(), "cashNatureTitle", index, i, true);
                        }
                    } else if (myTable != null && myTable.size() == 0) {
                        getMainFooter().setValue(index, "cashNatureDesc", "");
                    }

                    updatePositionList();
                }
            } else if ("acrepcashtitle".equals(component.getId())) {
                SqlTable acrepcashtitle = getEntity().getData("acrepcashtitle");

                if ("code".equals(columnName)) {  // Code

                    // A title code change moves the udf rows whose position is the old code's
                    // title position type to the new code's type.
                    String oldPositionCode = getCashTitlePositionType(ConvertLib.toString(vce.getOldValue())); //Cash Title Position Type
                    String newPositionCode = getCashTitlePositionType(acrepcashtitle.getValueStr(index, "code"));

                    SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
                    for (Integer i : acrepcashudf) {
                        if (acrepcashudf.getValueStr(i, "position").equals(oldPositionCode)) {
                            acrepcashudf.setValue(i, "position", newPositionCode);
                        }
                    }

                    updatePositionList();
                }
            } else if ("acrepcashudf".equals(component.getId())) {  // UserDefined
                SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
                SqlTable myTable = eTable.getLookupResult();

                // showProfit, showCashAtBegin and showCashAtEnd are exclusive row kinds, so
                // switching one on clears the other two. Unticking profit also drops the template
                // and the profit line. Every change clears the formula, because flagged rows
                // cannot edit it (see footerCellEditable).
                if ("showProfit".equals(columnName)) {  // Profit
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        acrepcashudf.setValue(index, "showCashAtBegin", false);
                        acrepcashudf.setValue(index, "showCashAtEnd", false);
                    }
                    else{
                        acrepcashudf.setValue(index, "reptemId", 0L);
                        acrepcashudf.setValue(index, "reptemProfitId", 0L);
                    }

                    acrepcashudf.setValue(index, "formula", "");
                    MacWebUtil.reloadEditTable("acrepcashudf");
                } else if ("showCashAtBegin".equals(columnName)) {  // cashAtBegin
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        // With i18n titles, each language column gets its own message; otherwise
                        // the single title column gets the message for the current language.
                        if (MessLib.isUseI18n("acrepcashudf", "title")) {
                            acrepcashudf.setValue(index, "title_en", CawGlobal.getMess(MessLib.sys_en, "ce01_ac.acrepCashOpen"));
                            acrepcashudf.setValue(index, "title_zh-CN", CawGlobal.getMess(MessLib.sys_cn, "ce01_ac.acrepCashOpen"));
                            acrepcashudf.setValue(index, "title_zh-TW", CawGlobal.getMess(MessLib.sys_tw, "ce01_ac.acrepCashOpen"));
                        } else {
                            acrepcashudf.setValue(index, "title", CawGlobal.getMess("ce01_ac.acrepCashOpen"));
                        }
                        acrepcashudf.setValue(index, "showProfit", false);
                        acrepcashudf.setValue(index, "showCashAtEnd", false);
                    }

                    acrepcashudf.setValue(index, "formula", "");
                    MacWebUtil.reloadEditTable("acrepcashudf");
                } else if ("showCashAtEnd".equals(columnName)) {  // CashAtEnd
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        if (MessLib.isUseI18n("acrepcashudf", "title")) {
                            acrepcashudf.setValue(index, "title_en", CawGlobal.getMess(MessLib.sys_en, "ce01_ac.acrepCashEnd"));
                            acrepcashudf.setValue(index, "title_zh-CN", CawGlobal.getMess(MessLib.sys_cn, "ce01_ac.acrepCashEnd"));
                            acrepcashudf.setValue(index, "title_zh-TW", CawGlobal.getMess(MessLib.sys_tw, "ce01_ac.acrepCashEnd"));
                        } else {
                            acrepcashudf.setValue(index, "title", CawGlobal.getMess("ce01_ac.acrepCashEnd"));
                        }
                        acrepcashudf.setValue(index, "showProfit", false);
                        acrepcashudf.setValue(index, "showCashAtBegin", false);
                    }

                    acrepcashudf.setValue(index, "formula", "");
                    MacWebUtil.reloadEditTable("acrepcashudf");
                } else if ("reptemId".equals(columnName)) {
                    // A new template makes the chosen profit line invalid, so the line is cleared.
                    acrepcashudf.setValue(index, "reptemProfitId", 0l);
                    MacWebUtil.reloadEditTable("acrepcashudf");
                } else if ("reptemProfitId".equals(columnName)) {
                    // Picking a profit line fills its template from hId of the first lookup row.
                    if (myTable != null && myTable.size() > 0) {
                        acrepcashudf.setValue(index, "reptemId", myTable.getLong(1, "hId"));
                        MacWebUtil.reloadEditTable("acrepcashudf");
                    }
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("changeCoaSet".equals(dialogName)) {
            // YES empties the footer tables. Any other answer puts back the set id saved in
            // valueChange and re-renders that header field.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter();
            } else {
                getMainData().setLong(1, "coaSetId", (long) getVariable("oldCoaSetId"));
                WebUtil.update(getMTName() + "_coaSetId");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.startsWith("btn_formula")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // The formula button acts as a toggle: clicking the row already open closes the
            // editor, and clicking another row opens it for that row.
            if (editIndex == rowIndex) {
                updateShowVar();

            } else {
                editIndex = rowIndex;
                initFormula();

            }
        } else if (command.startsWith("para_")) {
            // The command's suffix is the paraList position given in updateParaList. The readable
            // code is inserted in brackets at the editor's selection.
            int paraIndex = ConvertLib.toInteger(command.substring("para_".length()));
            UICompItem paraItem = paraList.get(paraIndex);
            String insertValue = "[" + paraItem.getFieldMess() + "]";
            // escape for the single-quoted script literal
            insertValue = insertValue.replace("\\", "\\\\").replace("'", "\\'");
            FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + insertValue + "', '')");

        } else if (command.startsWith("btn_para_")) {
            // Suffixes 0 to 3 insert +, -, * or /; any other suffix does nothing. "btn_para_" does
            // not start with "para_", so the branch above never takes these commands.
            int paraIndex = ConvertLib.toInteger(command.substring("btn_para_".length()));
            if (0 <= paraIndex && paraIndex < 4) {
                String[] operators = { " + ", " - ", " * ", " / " };
                FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + operators[paraIndex] + "', '')");
            }

        } else if (vae.getComponent().getId().equals("btn_validate")) {
            // Validate only checks the formula; OK also stores it and closes the editor.
            validateFormula(false);

        } else if (vae.getComponent().getId().equals("btn_ok")) {
            validateFormula(true);

        } else if (vae.getComponent().getId().equals("btn_quit")) {
            updateShowVar();

        } else if ("langChanged".equals(command)) {
            SqlTable acrepcasht = getMainFooter();
            if (acrepcasht.size() > 0) {
                SqlTable accInfo = ErpQueryUtil.searchData("cashNature");
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accInfo) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                accStaticIndex.action();
                for (int i = 1; i <= acrepcasht.size(); i++) {
                    int rec = accStaticIndex.seek(acrepcasht.getValueStr(i, "cashNatureId"));
                    if (rec > 0) {
                        acrepcasht.setValue(i, "cashNatureCode", accInfo.getValueStr(rec, "code"));
                        acrepcasht.setValue(i, "cashNatureDesc", MacUtil.getI18nValueStr(accInfo, "cashnatureconfigt", rec, "desc"));
                    }
                }
            }
            MacWebUtil.reloadEditTable("acrepcasht");
        }
    }

    /**
     * Rebuilds the position choices from the current natures and titles through FinanceUtil, then
     * re-renders both tables. Call it after any change to natures or title codes.
     */
    private void updatePositionList() {
        SqlTable acrepcasht = getMainFooter();
        FinanceUtil.updateCashTitlePositionList(acrepcasht);
        WebUtil.update("acrepcashudf");

        SqlTable acrepcashtitle = getEntity().getData("acrepcashtitle");
        FinanceUtil.updateCashUdfPositionList(acrepcasht, acrepcashtitle);
        WebUtil.update("acrepcashtitle");
    }

    /**
     * Lists natures with a nonzero id first, then udf codes, skipping the row being edited and
     * blank codes. For example, natures 5 "OP" and 7 "IN", plus udf rows "X" and "Y" with
     * editIndex 2, give para_0 [OP]/cashNature5, para_1 [IN]/cashNature7 and para_2 [X]/X.
     */
    private void updateParaList() {
        paraList = new ArrayList<>();

        SqlTable acrepcasht = getMainFooter();
        for (int i = 1; i <= acrepcasht.size(); i++) {
            if (acrepcasht.getLong(i, "cashNatureId") != 0) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_" + paraList.size());
                item.setFieldMess(acrepcasht.getValueStr(i, "cashNatureCode"));
                item.setFieldValue("cashNature" + acrepcasht.getValueStr(i, "cashNatureId"));
                paraList.add(item);
            }
        }

        SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
        for (int i = 1; i <= acrepcashudf.size(); i++) {
            if (i != editIndex && !acrepcashudf.getString(i, "code").isEmpty()) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_" + paraList.size());
                item.setFieldMess(acrepcashudf.getString(i, "code"));
                item.setFieldValue(acrepcashudf.getString(i, "code"));
                paraList.add(item);

            }
        }
    }

    /**
     * Rebuilds paraList first so the edited row is left out. Stored tokens such as [cashNature5]
     * then become readable codes such as [OP]. getRegex makes the brackets literal, and replaceAll
     * drops the escaping backslashes from the replacement, so the plain bracketed code is
     * inserted.
     */
    private void initFormula() {
        updateParaList();
        String tempFormula = ConvertLib.toString(getEntity().getData("acrepcashudf").getValue(editIndex, "formula"));
        for (UICompItem item : paraList) {
            String itemName = MacUtil.getRegex("[" + item.getFieldValue() + "]");
            tempFormula = tempFormula.replaceAll(itemName, MacUtil.getRegex("[" + item.getFieldMess() + "]"));
        }

        setVariable("formula", tempFormula);
        setVariable("showformula", true);

        MacWebUtil.reloadEditTable("acrepcashudf");
        WebUtil.update("acrepcashudf", "fpFormula");
    }

    private boolean validateFormula(boolean updateFormula) {
        String formula = ConvertLib.toString(getVariable("formula"));
        // An empty formula passes without a message and is not stored, even when updateFormula is
        // true.
        if (StringLib.isEmpty(formula)) {
            return true;
        }

        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Random randomGenerator = new Random();
        String tempFormula = new String(formula);  // code
        String newFormula = new String(formula);  //actual value
        // Makes two copies: a test copy where each readable parameter becomes a random 1 to 100,
        // and a stored copy where it becomes its token. "[OP] / [X]" might test as "42 / 7" and be
        // stored as "[cashNature5] / [X]". Since a random value is never 0, dividing by a
        // parameter never divides by zero.
        for (UICompItem item : paraList) {
            String itemName = MacUtil.getRegex("[" + item.getFieldMess() + "]");
            tempFormula = tempFormula.replaceAll(itemName, randomGenerator.nextInt(100) + 1 + "");
            newFormula = newFormula.replaceAll(itemName, MacUtil.getRegex("[" + item.getFieldValue() + "]"));
        }

        try {
            // Anything beyond numbers and arithmetic, such as an unknown bracketed code left
            // behind, is rejected before the engine sees it.
            if (!isArithmetic(tempFormula)) {
                throw new ScriptException(CawGlobal.getMess("ce01_ac.validJsFormula"));
            }
            // The result is not used; the formula passes as long as evaluation does not throw a
            // ScriptException.
            Boolean.parseBoolean(engine.eval(tempFormula).toString());
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
        } catch (ScriptException e) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.validJsFormula"), false, true);
            // On failure the editor stays open so the user can correct the text.
            return false;
        }

        if (updateFormula) {
            getEntity().getData("acrepcashudf").setValue(editIndex, "formula", newFormula);
            updateShowVar();

        }

        return true;
    }

    /**
     * Returns true once it has posted an error. It works on a copy holding only the udf rows with
     * a non-empty code, so the substitutions below never change the entity's data.
     */
    private boolean checkLoopFormula() {
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Random randomGenerator = new Random();

        SqlTable table = getEntity().getData("acrepcashudf");
        SqlTable acrepcashudf = table.genEmptyTable();
        ITableAppend footerAppend = new TableAppendAuto(acrepcashudf, table) {

            @Override
            public boolean condition() {
                return !table.getValueStr(incRow, "code").isEmpty();
            }
        };
        footerAppend.action();

        // Rows flagged as profit, opening cash or closing cash need no formula. Every other row
        // must have one, and its nature tokens are replaced by random values of 1 to 100, while
        // references to other udf codes are kept for the next step.
        for (int k = 1; k <= acrepcashudf.size(); k++) { //var formula
            if (acrepcashudf.getBoolean(k, "showProfit")
                    || acrepcashudf.getBoolean(k, "showCashAtBegin")
                    || acrepcashudf.getBoolean(k, "showCashAtEnd")) {
                continue;
            }
            String formula = acrepcashudf.getValueStr(k, "formula");
            if (formula.isEmpty()) {
                String errorMess = CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("ce01_core.formula")
                        + "<br/>" + CawGlobal.getMess("core.code") + " " + WebUtil.encodeHtmlText(acrepcashudf.getValueStr(k, "code"));
                MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, errorMess, false, true);
                return true;
            }

            for (UICompItem item : paraList) {
                String itemName = MacUtil.getRegex("[" + item.getFieldValue() + "]");
                if (itemName.startsWith("\\[cashNature")) {
                    formula = formula.replaceAll(itemName, randomGenerator.nextInt(100) + 1 + "");
                }
            }
            acrepcashudf.setValue(k, "formula", formula);

        }

        // Ten passes replace each [code] reference in another row with that row's current formula
        // text, using 0 for flagged rows. Chains resolve over the passes: with A = 5 + [B] and B =
        // 3, A becomes 5 + 3. A cycle such as A = [B] and B = [A] keeps brackets, and so does a
        // self-reference, because k == m is skipped.
        for (int i = 0; i < 10; i++) { // main formula
            for (int k = 1; k <= acrepcashudf.size(); k++) { // for replace value ( k to id )
                for (int m = 1; m <= acrepcashudf.size(); m++) { //for particular value
                    if (k == m
                            || acrepcashudf.getBoolean(m, "showProfit")
                            || acrepcashudf.getBoolean(m, "showCashAtBegin")
                            || acrepcashudf.getBoolean(m, "showCashAtEnd")) {
                        continue;
                    }
                    String formula = acrepcashudf.getValueStr(m, "formula");
                    String formulaK = (acrepcashudf.getBoolean(k, "showProfit")
                            || acrepcashudf.getBoolean(k, "showCashAtBegin")
                            || acrepcashudf.getBoolean(k, "showCashAtEnd")) ? "0" : acrepcashudf.getValueStr(k, "formula");
                    formula = formula.replaceAll(MacUtil.getRegex("[" + acrepcashudf.getValueStr(k, "code") + "]"), formulaK);
                    acrepcashudf.setValue(m, "formula", formula);
                }
            }
        }

        // After expansion, each unflagged formula must be plain arithmetic that evaluates.
        // Leftover brackets fail isArithmetic, and the error names the row's code, HTML-escaped.
        for (int k = 1; k <= acrepcashudf.size(); k++) {
            if (!acrepcashudf.getBoolean(k, "showProfit")
                    && !acrepcashudf.getBoolean(k, "showCashAtBegin")
                    && !acrepcashudf.getBoolean(k, "showCashAtEnd")) {
                try {
                    String formula = acrepcashudf.getValueStr(k, "formula");
                    if (!isArithmetic(formula)) {
                        throw new ScriptException(CawGlobal.getMess("ce01_ac.validJsFormula"));
                    }
                    Boolean.parseBoolean(engine.eval(formula).toString());
                } catch (ScriptException e) {
                    String errorMess = WebUtil.encodeHtmlText(String.valueOf(e.getMessage())) + "<br/>" + CawGlobal.getMess("core.code") + " " + WebUtil.encodeHtmlText(acrepcashudf.getValueStr(k, "code"));

                    MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, errorMess, false, true);
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Closes the formula editor: editIndex goes back to 0, the text is cleared, the panel is
     * hidden, and the table is re-rendered so the edit marker leaves the row.
     */
    private void updateShowVar() {
        editIndex = 0;
        setVariable("formula", "");
        setVariable("showformula", false);
        MacWebUtil.reloadEditTable("acrepcashudf");
        WebUtil.update("acrepcashudf", "fpFormula");
    }

    @Override
    public void clearFooter() {
        super.clearFooter();
        updatePositionList();
        updateShowVar();

        // The title and udf tables are emptied as well, because their positions refer to natures
        // that no longer exist.
        getTableModel("acrepcashtitle").clear();
        getTableModel("acrepcashtitle").setAppendData(true);
        getTableModel("acrepcashudf").clear();
        getTableModel("acrepcashudf").setAppendData(true);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        // A new udf row defaults to the position type of the first nature. A new title row
        // defaults to the first nature's raw id, matching the form each table keeps.
        if ("acrepcashudf".equals(tableName)) {
            String position = getCashNaturePositionType(ConvertLib.toString(getEntity().getData("acrepcasht").getValueStr(1, "cashNatureId")));
            SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
            acrepcashudf.setValue(rowIndex, "position", position);
        } else if ("acrepcashtitle".equals(tableName)) {
            String position = ConvertLib.toString(getEntity().getData("acrepcasht").getValueStr(1, "cashNatureId"));
            SqlTable acrepcashtitle = getEntity().getData("acrepcashtitle");
            acrepcashtitle.setValue(rowIndex, "position", position);
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {

        if ("acrepcasht".equals(tableName) || "acrepcashudf".equals(tableName)) {
            ;
        }

        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if ("acrepcashudf".equals(tableName)) {
            SqlTable acrepcashudf = getEntity().getData("acrepcashudf");

            // The formula button is active only on unflagged rows, and the template and
            // profit-line cells only on profit rows.
            if (columnName.equals("btn_formula")) {
                return !acrepcashudf.getBoolean(rowIndex, "showProfit")
                        && !acrepcashudf.getBoolean(rowIndex, "showCashAtBegin")
                        && !acrepcashudf.getBoolean(rowIndex, "showCashAtEnd");
            } else if (isIn(columnName, new String[] { "reptemId", "reptemProfitId" })) {
                return acrepcashudf.getBoolean(rowIndex, "showProfit");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // The key of the deleted row is kept in a view variable because afterFooterDelete runs
        // after the row is gone and needs the key to find the rows that pointed at it.
        if ("acrepcasht".equals(tableName)) {
            setVariable("delAccNatureId", getMainFooter().getValueStr(rowIndex, "cashNatureId"));

        } else if ("acrepcashtitle".equals(tableName)) {
            setVariable("delTitleCode", getEntity().getData("acrepcashtitle").getValueStr(rowIndex, "code"));

        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // The parameter list is rebuilt and the editor closed because the nature codes offered as
        // parameters have changed. Rows that pointed at the deleted nature then move to the first
        // remaining nature.
        if ("acrepcasht".equals(tableName)) {
            updatePositionList();
            updateParaList();
            updateShowVar();

            String delAccNature = ConvertLib.toString(getVariable("delAccNatureId"));

            SqlTable acrepcashtitle = getEntity().getData("acrepcashtitle");
            for (int i = 1; i <= acrepcashtitle.size(); i++) {
                if (acrepcashtitle.getValueStr(i, "position").equals(delAccNature)) {
                    acrepcashtitle.setValue(i, "position", getMainFooter().getValueStr(1, "cashNatureId"));
                }
            }

            SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
            for (int i = 1; i <= acrepcashudf.size(); i++) {
                if (acrepcashudf.getValueStr(i, "position").equals(getCashNaturePositionType(delAccNature))) {
                    acrepcashudf.setValue(i, "position", "acrepcasht." + getMainFooter().getValueStr(1, "cashNatureId"));
                }
            }


        } else if ("acrepcashtitle".equals(tableName)) {
            // Udf rows under the deleted title move to the position type of the first remaining
            // title's code.
            updatePositionList();

            String delTitleCode = ConvertLib.toString(getVariable("delTitleCode"));

            SqlTable acrepcashudf = getEntity().getData("acrepcashudf");
            for (int i = 1; i <= acrepcashudf.size(); i++) {
                if (acrepcashudf.getValueStr(i, "position").equals(getCashTitlePositionType(delTitleCode))) {
                    acrepcashudf.setValue(i, "position", getCashTitlePositionType(getEntity().getData("acrepcashtitle").getValueStr(1, "code")));
                }
            }
        } else if ("acrepcashudf".equals(tableName)) {
            // Deleting a udf row shifts row numbers, so editIndex could point at a different row;
            // the editor is closed and the parameters rebuilt.
            updateParaList();
            updateShowVar();
        }

    }

    @Override
    public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("acrepcashudf") && columnName.equals("tableAction")) {
            // The action cell of the row being edited gets the "edit" style to mark it.
            if (editIndex == rowIndex) {
                return MacWebUtil.getTableStyle("edit");
            }
        }

        return super.getFooterCellStyle(tableName, rowIndex, columnName);
    }

    public List<UICompItem> getParaList() {
        return paraList;
    }

    public void setParaList(List<UICompItem> paraList) {
        this.paraList = paraList;
    }

    /**
     * Delegates to FinanceUtil, which decides how a nature id becomes a udf position.
     */
    public String getCashNaturePositionType(String value) {
        return FinanceUtil.getCashNaturePositionType(value);
    }

    /**
     * Delegates to FinanceUtil, which decides how a title code becomes a udf position.
     */
    public String getCashTitlePositionType(String value) {
        return FinanceUtil.getCashTitlePositionType(value);
    }

    /**
     * Accepts only digits, + - * /, parentheses, dots and whitespace, and an empty string also
     * matches. "42 + (7*3)" passes, while "[X] + 1" fails because of the brackets and the letter.
     */
    private static boolean isArithmetic(String formula) {
        return formula.matches("[0-9+\\-*/().\\s]*");
    }
}
