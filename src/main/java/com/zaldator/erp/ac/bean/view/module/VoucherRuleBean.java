/*
 * Backs the view-scoped editor for voucher generation rules. A header record, mainaccdf, owns a
 * grid of posting rows, accdfrule, and each row owns field-mapping rows in accdfrulefieldmap,
 * linked through a shared footerKey. Lifecycle hooks resolve the chosen module's main table into
 * moduleTableName, build pick lists and add display-only columns to each rule row. valueChange and
 * actionPerformed then keep debit and credit flags, account columns and mappings consistent while
 * the user edits. At most one row's side panel is open at a time; rowIndex and the currentField
 * view variable say which, and resetVarStatus copies panel variables back into that row before any
 * switch.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.util.BpmJSFUtil;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.dto.ge.ShareControl;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.jlConf.JlConf;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfCond;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfItem;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfMapping;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOption;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionField;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionItem;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionLib;
import com.zaldator.erp.ac.share.server.mappingfield.MappingField;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as acVoucherRule in view scope, so the instance fields (rowIndex, mappingTable,
 * moduleTableName, the filter DTOs and fieldsMap) keep their values across postbacks of one page
 * view. The dialog callbacks handed to WebUtil.askif and FormulaUtil.openEditor are
 * intersection-cast to DialogCallback and Serializable, which makes the lambdas serializable by
 * the language rules, so they can be held alongside the bean.
 */
@ManagedBean(name = "acVoucherRule")
@ViewScoped
public class VoucherRuleBean extends MacModuleBean {

    private static final long serialVersionUID = -2108399945391995012L;

    /**
     * Runs before the framework persists the record. The header filter edited in the condition
     * panel exists only in condData, so it is serialised to JSON and written into the header's
     * condFormula column here; without this step a changed header condition would not reach the
     * database.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        getMainData().setValue(1, "condFormula", MacJSONUtil.objectToJson(getCondData()));
        // a document rule (its flag hidden) books a home-currency difference to the exchange adjustment account
        if (MacUtil.isIn(getModule(), "accDF", "accDFS")) {
            getMainData().setValue(1, "isValidBal", true);
        }
        // Closes any open side panel with needUpdate false, so panel values the user has not
        // applied with btn_apply are discarded instead of being written into the row, and then
        // clears the selected row; the show* and panel variables are reset as part of that call.
        resetVarStatus(0, "");
        rowIndex = 0;
    }

    /**
     * After a save, only for the accDF and accDFE editors, asks the browser to run doGenVoucher
     * with the command reGenVoucher. actionPerformed handles a command with that same name by
     * calling the voucher EJB for this rule's id.
     */
    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        // The status parameter is read as the save outcome; when it converts to false, no
        // regeneration script is sent.
        if (MacUtil.isIn(getModule(), "accDF", "accDFE") && ConvertLib.toBoolean(action.getData(ModuleAction.ActionParam.status))) {
            FacesAssistant.getCurrentInstance().execute("doGenVoucher('reGenVoucher');");
        }
    }

    /**
     * Reacts to the grid's select-all toggle on accdfrule. When a whole column of isCr or isDr
     * check boxes is flipped at once, every row's opposite flag and directionFormula are rewritten
     * from the value the toggle left behind, keeping the pair mutually exclusive exactly as the
     * single-cell handler in valueChange does.
     */
    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        if (tableName.equals("accdfrule") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            UIComponent comp = WebUtil.findComponent(tableName);
            if (comp != null && comp instanceof EditTable) {
                EditTable eTable = (EditTable) comp;
                // getCellColumnName names the header check box whose select-all was clicked; other
                // columns fall through untouched apart from the final redraw.
                String columnName = eTable.getCellColumnName();
                SqlTable data = getEntity().getData(tableName);
                if ("isCr".equals(columnName)) {
                    // SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
                    // Example: select-all on isCr over three rows leaves isCr true on each, so
                    // each row gets isDr false and directionFormula Credit; clearing it instead
                    // gives isDr true and Debit on all three.
                    for (int i = 1; i <= data.size(); i++) {
                        if (data.getBoolean(i, columnName)) {
                            data.setBoolean(i, "isDr", false);
                            data.setValue(i, "directionFormula", ErpStaticVar.AccountDirection.Credit);
                        } else {
                            data.setBoolean(i, "isDr", true);
                            data.setValue(i, "directionFormula", ErpStaticVar.AccountDirection.Debit);
                        }
                        // Each row is marked modified so the save includes it even though the user
                        // touched only the header.
                        MacBeanUtil.setModifyField(data, i);
                    }
                } else if ("isDr".equals(columnName)) {
                    for (int i = 1; i <= data.size(); i++) {
                        if (data.getBoolean(i, columnName)) {
                            data.setBoolean(i, "isCr", false);
                            data.setValue(i, "directionFormula", ErpStaticVar.AccountDirection.Debit);
                        } else {
                            data.setBoolean(i, "isCr", true);
                            data.setValue(i, "directionFormula", ErpStaticVar.AccountDirection.Credit);
                        }
                        MacBeanUtil.setModifyField(data, i);
                    }
                } else if ("forceDirection".equals(columnName)) {
                    for (int i = 1; i <= data.size(); i++) {
                        MacBeanUtil.setModifyField(data, i);
                    }
                }
                // The whole grid is redrawn because any row may have changed.
                eTable.fireTableDataChanged();
            }
        }
    }

    /**
     * Reads the rule tables stored in CawCache under ac_voucherGenerationRule for a rule id; the
     * result is cast without a type check, which the annotation suppresses.
     */
    @SuppressWarnings("unchecked")
    public static List<SqlTable> getVoucherRuleSetting(Long Id) {
        return (List<SqlTable>) CawCache.getObject("ac_voucherGenerationRule", Id);
    }

    /**
     * Returns the first table of the cached list, which callers use as the rule header, or null
     * when the cache gave no list.
     */
    public static SqlTable getVoucherRuleMainTable(Long Id) {
        List<SqlTable> accdf = getVoucherRuleSetting(Id);
        if (accdf != null) {
            return accdf.get(0);
        }
        return null;
    }

    /**
     * Initialises a new record. The transaction date starts as today and is pulled back to the
     * date MacUtil.getAccprdLastDate returns for the record's beId when today lies after it; the
     * rule starts as default with an empty description and empty header and view filters, then
     * module-dependent state is rebuilt.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        getMainData().setValue(1, "tDate", DateLib.getCurDate());
        Date lastDate = MacUtil.getAccprdLastDate(getMainData().getLong(1, "beId"));
        // Example: with a last date earlier than today, tDate becomes that last date; a null last
        // date leaves today in place.
        if (lastDate != null && ((Date) getMainData().getValue(1, "tDate")).after(lastDate)) {
            getMainData().setValue(1, "tDate", lastDate);
        }
        // moduleTableName has to be resolved before resetDateTreeData runs, because that method
        // builds its date choices from the dictionary entry of this table.
        Module module = CawGlobal.getModule(getMainData().getValueStr(1, "module"));
        if (module != null) {
            moduleTableName = module.getMainTable();
        }
        getMainData().setValue(1, "isDefault", true);
        getMainData().setValue(1, "condDesc", "");
        setCondData(new FilterGroupDto());
        setViewTranData(new FilterGroupDto());

        // true discards any dateField already on the record so the chosen module's default date
        // column is written.
        resetDateTreeData(true);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Only a read whose status parameter is true rebuilds module state; a failed read leaves
        // the view as it was.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            Module module = CawGlobal.getModule(getMainData().getValueStr(1, "module"));
            if (module != null) {
                moduleTableName = module.getMainTable();
            }

            // Without the force flag a stored dateField is kept and only an empty one gets a
            // default.
            resetDateTreeData();
            // Fills row descriptions from their defMess keys in the current language.
            setRuleMess();
            prepareData(action);
        }
    }

    /**
     * Performs the same rebuild as afterRead, but without checking any status.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        Module module = CawGlobal.getModule(getMainData().getValueStr(1, "module"));
        if (module != null) {
            moduleTableName = module.getMainTable();
        }
        resetDateTreeData();
        setRuleMess();
        prepareData(action);
    }

    /**
     * Publishes the enableAIId view variable and rebuilds the example table. The flag becomes true
     * when the module's main table has both AIId and AIType columns, or, failing that, when the
     * cached ac_voucherOption of the module has an AIId item whose option value is AIId and whose
     * option field is a column of that main table.
     */
    private void prepareData(ModuleAction action) {
        String moduleName = getMainData().getValueStr(1, "module");
        setVariable("enableAIId", false);
        // The flag starts false, so a missing module name, an unknown module, an absent dictionary
        // table or an absent option all leave it off.
        if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
            DdTable ddTable = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
            if (ddTable != null) {
                if (ddTable.getColumn().containsKey("AIId") && ddTable.getColumn().containsKey("AIType")) {
                    setVariable("enableAIId", true);
                } else {
                    VoucherOption coucherOption = (VoucherOption) CawCache.getObject("ac_voucherOption", moduleName);
                    if (coucherOption != null) {
                        VoucherOptionItem item = coucherOption.getOptionMap().get("AIId");
                        // Example: an item keyed AIId with value AIId and optionField cusId turns
                        // the flag on only when the main table has a cusId column.
                        if (item != null && item.getOptionValue().equals("AIId") && ddTable.getColumn().containsKey(item.getOptionField())) {
                            setVariable("enableAIId", true);
                        }
                    }
                }
            }
        }
        // Called from every lifecycle path, so the example table is rebuilt each time a record is
        // created, read or refreshed.
        initExampleTable();
    }


    /**
     * Prepares the editor before data is shown: caches the save right, publishes plug-in settings
     * as view variables, adds display-only columns to accdfrule, builds the table, filter and
     * module lists, restores the header filter, seeds default rows for a new record opened with a
     * module, and decorates every rule row from its stored formulas.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void prepareForData() {
        // saveRight is cached here; chkRuleUsed may clear it, and resetVarStatus reads it to
        // decide the allowUpdate view variable for each side panel.
        saveRight = getViewData().getRight().isSave();
        setVariable("allowSave", false);

        // Each setting is stored in both polarities as view variables, so page expressions and the
        // chkVarCond lists that processDefaultRule tests through getVariable can name either one
        // directly.
        setVariable("enabledVat", MacUtil.isBePluginSettingEnabled(getBeId(), "useVat"));
        setVariable("disabledVat", !MacUtil.isBePluginSettingEnabled(getBeId(), "useVat"));
        setVariable("enabledBuyXGetY", MacUtil.isBePluginSettingEnabled(getBeId(), "enableBuyXGetY"));
        setVariable("disabledBuyXGetY", !MacUtil.isBePluginSettingEnabled(getBeId(), "enableBuyXGetY"));

        // A postingModuleName request parameter preselects the posted module before anything reads
        // it below.
        if (FacesUtil.getRequestParamMap().containsKey("postingModuleName")) {
            getMainData().setValue(1, "module", ConvertLib.toString(FacesUtil.getRequestParamMap().get("postingModuleName")));
        }

        // These columns do not come from the stored record. They carry UI state (newRow,
        // markSource), the account display columns split out of accFormula, the third-party source
        // table list and the condition button caption, and they must exist before the loop below
        // and valueChange write them.
        SqlTable accdfrule = getEntity().getData("accdfrule");
        accdfrule.addField(new SqlTableField("newRow", Boolean.class));
        accdfrule.addField(new SqlTableField("isDr", Boolean.class));
        accdfrule.addField(new SqlTableField("isCr", Boolean.class));
        accdfrule.addField(new SqlTableField("accId_display", Long.class));
        accdfrule.addField(new SqlTableField("accDesc_display", String.class));
        accdfrule.addField(new SqlTableField("accField_display", String.class));
        accdfrule.addField(new SqlTableField("3pdField_display", String.class));
        accdfrule.addField(new SqlTableField("source3pdTable", String.class));
        accdfrule.addField(new SqlTableField("defaultOrder", Integer.class));
        accdfrule.addField(new SqlTableField("markSource", Boolean.class));
        accdfrule.addField(new SqlTableField("condBtn", String.class));

        String moduleName = getMainData().getValueStr(1, "module");
        // Checked before anything else is built, because chkRuleUsed can switch off saveRight and
        // disable the save and delete toolbar buttons.
        chkRuleUsed(moduleName);
        setTableList(moduleName);
        // The header filter offers every column of the module's main table, because
        // getCondFilterField passes isHeader true.
        setCondFields(getCondFilterField(moduleName));

        setModuleList();
        rowIndex = 0;
        resetVarStatus(0, "");

        // A stored condFormula is parsed back into a FilterGroupDto; an empty one yields a fresh
        // empty group instead of a parse.
        if (!StringLib.isEmpty(getMainData().getValueStr(1, "condFormula"))) {
            setCondData(MacJSONUtil.jsonToObject(getMainData().getValueStr(1, "condFormula"), FilterGroupDto.class));
        } else {
            setCondData(new FilterGroupDto());
        }

        // The view-data filter always starts empty, and the result grid's columns are rebuilt for
        // the module's search format.
        setViewTranData(new FilterGroupDto());
        resetViewTranTable(moduleName);

        // Default rows from JlConf are only seeded for an unsaved record (id 0) that was opened
        // with a preselected module.
        if (FacesUtil.getRequestParamMap().containsKey("postingModuleName")) {
            if (getModuleController().getId() == 0) {
                processDefaultRule(moduleName);
            }
        }
        // The module's JlConf, when cached, supplies each row's source3pdTable by looking up the
        // row's ruleType in its item map.
        JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", moduleName);

        for (int rec = 1; rec <= accdfrule.size(); rec++) {
            // directionFormula is stored as a number; isDr is true only when it equals Debit and
            // isCr for any other value, so exactly one flag is set on every row.
            int direction = ConvertLib.toInteger(accdfrule.getValue(rec, "directionFormula"));
            accdfrule.setValue(rec, "isDr", direction == ErpStaticVar.AccountDirection.Debit);
            accdfrule.setValue(rec, "isCr", direction != ErpStaticVar.AccountDirection.Debit);
            // A stored sourceAccMapping marks the row as a source row, whose account updateAccount
            // copies to rows flagged useMainAccount.
            if (!StringLib.isEmpty(accdfrule.getValueStr(rec, "sourceAccMapping"))) {
                accdfrule.setValue(rec, "markSource", true);
            }

            // accFormula holds either a fixed account id or a table.column reference. Example:
            // tbl.col splits into two parts and goes to 3pdField_display when use3pdAccount is
            // set, else to accField_display; 1234 has no dot and becomes accId_display 1234; a.b.c
            // has three parts, so accFormula is cleared.
            boolean use3pdAccount = ConvertLib.toBoolean(accdfrule.getValue(rec, "use3pdAccount"));
            String accFormula = ConvertLib.toString(accdfrule.getValue(rec, "accFormula"));
            if (!StringLib.isEmpty(accFormula)) {
                if (accFormula.contains(".")) {
                    if (accFormula.split("\\.").length == 2) {
                        if (use3pdAccount) {
                            accdfrule.setValue(rec, "3pdField_display", accFormula);
                        } else {
                            accdfrule.setValue(rec, "accField_display", accFormula);
                        }
                    } else {
                        accdfrule.setValue(rec, "accFormula", "");
                    }
                } else {
                    accdfrule.setValue(rec, "accId_display", ConvertLib.toLong(accFormula));
                }
            }


            // Rows whose ruleType is not in the configuration, or modules without a JlConf, keep
            // source3pdTable empty and so get no third-party field choices.
            String ruleType = accdfrule.getValueStr(rec, "ruleType");
            if (conf != null && conf.getItemMap().containsKey(ruleType)) {
                accdfrule.setValue(rec, "source3pdTable", conf.getItemMap().get(ruleType).getSource3pdTable());
            }

            // The caption is refreshed, then the modified mark is set with false so this
            // display-only decoration does not by itself count as a change to the record.
            updateCondBtn(accdfrule, rec);
            MacBeanUtil.setModifyField(accdfrule, rec, false);
        }

        // For unsaved records genModel defaults by editor: off for accDFS and on for accDFE, while
        // accDF keeps whatever value it already has.
        if (getModule().equals("accDFS") && getMainData().getLong(1, "id") == 0) {
            getMainData().setValue(1, "genModel", false);
        } else if (getModule().equals("accDFE") && getMainData().getLong(1, "id") == 0) {
            getMainData().setValue(1, "genModel", true);
        }

        // Both inputs are made editable and redrawn each time the data is prepared.
        WebUtil.setReadonly(false, getMTName() + "_genModel", getMTName() + "_batchOption");
        WebUtil.update(getMTName() + "_genModel", getMTName() + "_batchOption");

        // false keeps indVoucherFormat as stored; only the genModel change handler forces it on.
        renderedGroupOption(false);

        // The sf view variable is true for a super user, or when the SFUtil flag checked for that
        // editor is enabled; any other editor module needs a super user.
        if (getModule().equals("accDF")) {
            setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("e"));
        } else if (getModule().equals("accDFS")) {
            setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("f"));
        } else if (getModule().equals("accDFE")) {
            setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("D"));
        } else {
            setVariable("sf", MacUtil.isSuperUser());
        }

        // The isValidBal and isAccReq inputs are hidden for accDF and accDFS, where beforeSave
        // sets isValidBal itself.
        WebUtil.setRendered(!MacUtil.isIn(getModule(), "accDF", "accDFS"), "mainaccdf_isValidBal", "mainaccdf_isAccReq");

        // Account descriptions are filled last, once the loop above has set accId_display on every
        // row with a fixed id.
        updateAccDesc();
    }

    /**
     * Rebuilds, after a language switch, the table-column captions of the panel that is open: the
     * date picker when showDate is set, the currency and rate pickers when showCur is set, each
     * from the stored table and column view variables.
     */
    private void updateShowField() {
        if (ConvertLib.toBoolean(getVariable("showDate"))) {
            setVariable("dateField", getColumnMess(ConvertLib.toString(getVariable("dateTable_value")), ConvertLib.toString(getVariable("dateField_value"))));
        }
        if (ConvertLib.toBoolean(getVariable("showCur"))) {
            setVariable("curField", getColumnMess(ConvertLib.toString(getVariable("curTable_value")), ConvertLib.toString(getVariable("curField_value"))));
            setVariable("rateField", getColumnMess(ConvertLib.toString(getVariable("rateTable_value")), ConvertLib.toString(getVariable("rateField_value"))));
        }
    }

    /**
     * Fills accDesc_display for every row with a fixed account using a single nGroupAcc search.
     * Distinct non-zero ids are collected first, the result is indexed by id, and each rule row
     * then seeks its own id in that index.
     */
    private void updateAccDesc() {
        SqlTable accdfrule = getEntity().getData("accdfrule");
        // Distinct values avoid repeating an id in the search list when several rows use the same
        // account.
        SqlTable account = MacSqlTableLib.selectDistinctTable(accdfrule, "accId_display");
        if (account != null && account.size() > 0) {
            List<Long> idList = new ArrayList<Long>();
            for (int i = 1; i <= account.size(); i++) {
                // Zero means the row has no fixed account (it uses a field reference or nothing),
                // so it is left out of the search.
                if (account.getLong(i, "accId_display") != 0) {
                    idList.add(account.getLong(i, "accId_display"));
                }
            }
            if (idList.size() > 0) {
                SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, null);
                // The anonymous adapter indexes accList by its id column read as text; seek
                // answers with a row number, and the code below treats a value above zero as
                // found.
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                accStaticIndex.action();

                int accIndex = 0;
                for (int i = 1; i <= accdfrule.size(); i++) {
                    accIndex = accStaticIndex.seek(accdfrule.getValueStr(i, "accId_display"));
                    if (accIndex > 0) {
                        // The description is read through getI18nValueStr for chacc, so it follows
                        // the user's language; rows whose id was not found keep their previous
                        // description.
                        accdfrule.setValue(i, "accDesc_display", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                    }
                }
            }
        }
    }

    /**
     * Variant used when genModel changes: it also forces indVoucherFormat on whenever genModel is
     * set.
     */
    private void renderedGroupOption() {
        renderedGroupOption(true);
    }

    /**
     * Shows the batch option and the multi-option group only while genModel is off, then lets
     * renderedBatchOption refine which inputs are visible.
     */
    private void renderedGroupOption(boolean updateIndVoucherFormat) {
        resetOptionGroup();
        boolean genModel = getMainData().getBoolean(1, "genModel");
        // Forcing happens only when asked, so prepareForData can call this without changing a
        // stored indVoucherFormat.
        if (updateIndVoucherFormat && genModel) {
            getMainData().setValue(1, "indVoucherFormat", true);
        }
        WebUtil.setRendered(!genModel, "mainaccdf_batchOption", "multiOptionGroup", "multiOptionGroupTitle");
        renderedBatchOption();
    }

    /**
     * Decides visibility from batchOption and genModel. An empty batchOption is defaulted to
     * module and written back to the record. indVoucherFormat shows for transaction or whenever
     * genModel is on; the group picker shows only for module with genModel off. Example: module
     * with genModel off shows the picker and hides indVoucherFormat; transaction with genModel off
     * shows only indVoucherFormat.
     */
    private void renderedBatchOption() {
        boolean genModel = getMainData().getBoolean(1, "genModel");
        String batchOption = getMainData().getValueStr(1, "batchOption");
        if (StringLib.isEmpty(batchOption)) {
            getMainData().setValue(1, "batchOption", "module");
            batchOption = "module";
        }

        WebUtil.setRendered(batchOption.equals("transaction") || genModel, "mainaccdf_indVoucherFormat");
        WebUtil.setRendered(batchOption.equals("module") && !genModel, "multiOptionGroup", "multiOptionGroupTitle");
        // Runs the page's fixedHeader template update, when that helper exists, because inputs
        // above the grid appear or disappear and the option panel is redrawn.
        FacesAssistant.getCurrentInstance().execute("if(fixedHeader) {fixedHeader.prototype.updateTemplate();};");
        WebUtil.update("optionPanel");
    }

    /**
     * Loads the optionArray view variable that backs the multi-select from the JSON list stored in
     * multiOptionGroup. When that column is empty, module and tranDate become the default
     * selection and are written back as JSON, so the record and the picker start in step.
     */
    private void resetOptionGroup() {
        String batchOption = getMainData().getValueStr(1, ("multiOptionGroup"));
        if (StringLib.isEmpty(batchOption)) {
            String[] optionArray = {"module", "tranDate"};
            setVariable("optionArray", optionArray);
            getMainData().setValue(1, "multiOptionGroup", MacJSONUtil.objectToJson(optionArray));
        } else {
            // The stored JSON is parsed into a list of strings and handed to the view as an array.
            List<String> groupOptionList = MacJSONUtil.jsonToList(batchOption, String.class);
            setVariable("optionArray", groupOptionList.toArray(new String[groupOptionList.size()]));
        }
    }

    /**
     * Adds conditions to lookups opened from this page, chosen by where the lookup came from or by
     * its search name.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();

        // Column pickers for date, currency and rate are limited to the configured database schema
        // and to the module's main table plus the selected row's source table, with single quotes
        // doubled inside the IN list. Example: main table mt and source st give the list
        // '','mt','st'; the leading empty literal keeps the list valid when both names are empty.
        if (event.getLookupAction().getFrom().equals("lookupAddon")) {
            if (isIn(actionCommand, "btn_set_date", "btn_set_cur", "btn_set_rate")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
                String tableList = "''";
                if (!StringLib.isEmpty(moduleTableName)) {
                    tableList += ",'" + moduleTableName.replace("'", "''") + "'";
                }
                if (!StringLib.isEmpty(getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName"))) {
                    tableList += ",'" + getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName").replace("'", "''") + "'";
                }
                param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "in", tableList));
            }
            // Date pickers list datetime columns except the listed modification and expiry dates;
            // currency pickers list int and bigint columns, excluding id, hId, beId and AI1 to
            // AI30; rate pickers list decimal columns only.
            if (actionCommand.equals("btn_set_date")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "datetime"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'statusModifyDate','modifyDate','lastModifyDate','expiredDate'"));
            } else if (actionCommand.equals("btn_set_cur")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "in", "'int','bigint'"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'id','hId','beId','AI1','AI2','AI3','AI4','AI5','AI6','AI7','AI8','AI9','AI10','AI11','AI12','AI13','AI14','AI15','AI16','AI17','AI18','AI19','AI20','AI21','AI22','AI23','AI24','AI25','AI26','AI27','AI28','AI29','AI30'"));
            } else if (actionCommand.equals("btn_set_rate")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "decimal"));
            }
        } else if (param.getStSearch().equals("approvedDoctype")) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = '" + getMainData().getValueStr(1, "module").replace("'", "''") + "' and doctypet.required = 1)"));
        } else if (param.getStSearch().equals("nGroupAcc")) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(getBeId()) + ""));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("profitLoss", "=", "0"));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("curId", "=", "0"));
        } else if (param.getStSearch().equals(getModule())) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("#mainaccdf#.id not in ( select MT.hId from accdfrule as MT where MT.hId != 0 and ( MT.accFormula in (select FT.id from chacc AS FT where ( (FT.useAccess = 1 and FT.useAccessWl = 1 and not exists (select null from chacc_white as RL , userrole as UR where FT.id = RL.hId and (RL.userId = @uId or (RL.roleId = UR.roleId and UR.hId = @uId ))) ) ) OR  (FT.useAccess = 1 and FT.useAccessBl = 1 and exists  (select null from chacc_black as RL , userrole as UR where FT.id = RL.hId and (RL.userId = @uId or (RL.roleId = UR.roleId and UR.hId = @uId )))  ) ) ) ) "));
        }
    }

    /**
     * Dispatches on the id of the changed component; the base handler runs first.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();

        // When the code is edited and another record already uses it, a user who cannot see that
        // record is told so and the code is cleared; otherwise the askOpen dialog offers to open
        // it, and the answer arrives in dialogCallback.
        if (component.getId().equals("mainaccdf_code")) {
            String code = getMainData().getString(1, "code");
            // checkSameCode also stores the other record's id in the existsId view variable, which
            // the askOpen callback reads.
            if (checkSameCode()) {
                if (!checkCodeRight()) {
                    WebUtil.showMessage(code + " " + CawGlobal.getMess("existRecordNoRight"), "");
                    getMainData().setString(1, "code", "");
                    WebUtil.update(getMTName() + "_code");
                } else {
                    WebUtil.askif("askOpen", code + " " + CawGlobal.getMess("askOpenExistRecord"), "");
                }
            }
        } else if (component.getId().equals("mainaccdf_sumAcc")) {
            WebUtil.update(getMTName() + "_sumMethod");
            WebUtil.update("voucherForm");
        } else if (component.getId().equals("mainaccdf_module")) {
            String moduleName = ConvertLib.toString(vce.getNewValue());
            setCondData(new FilterGroupDto());
            setViewTranData(new FilterGroupDto());
            setCondFields(getCondFilterField(moduleName));
            setTableList(moduleName);
            // The grid model is cleared and switched to append mode before processDefaultRule adds
            // rows through the grid's addRow event.
            getTableModel("accdfrule").clear();
            getTableModel("accdfrule").setAppendData(true);
            getEntity().getData("accdfrulefieldmap").clear();
            processDefaultRule(moduleName);
            this.rowIndex = 0;
            this.resetVarStatus(0, "");
            resetViewTranTable(moduleName);

            // The header dateField is emptied and moduleTableName recomputed for the new module;
            // enableAIId is then derived with the same test prepareData uses.
            getMainData().setValue(1, "dateField", "");
            moduleTableName = "";
            setVariable("enableAIId", false);
            if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
                moduleTableName = CawGlobal.getModule(moduleName).getMainTable();
                DdTable ddTable = CawGlobal.getDDTable(moduleTableName);
                if (ddTable != null) {
                    if (ddTable.getColumn().containsKey("AIId") && ddTable.getColumn().containsKey("AIType")) {
                        setVariable("enableAIId", true);
                    } else {
                        VoucherOption conf = (VoucherOption) CawCache.getObject("ac_voucherOption", moduleName);
                        if (conf != null) {
                            VoucherOptionItem item = conf.getOptionMap().get("AIId");
                            if (item != null && item.getOptionValue().equals("AIId") && ddTable.getColumn().containsKey(item.getOptionField())) {
                                setVariable("enableAIId", true);
                            }
                        }
                    }
                }
            }

            // Every editor except accDFS switches genModel on after a module change.
            if (!"accDFS".equals(getModule())) {
                getMainData().setValue(1, "genModel", true);
            }

            // Forced so the new module's default date column replaces the emptied one.
            resetDateTreeData(true);
            WebUtil.setReadonly(false, getMTName() + "_genModel", getMTName() + "_batchOption");
            WebUtil.update("footerPanel", "condUpdatePanel", "accdfrule", "mainaccdf_dateField", "multiOptionGroup", "multiOptionGroupTitle", "viewDataTab");
        } else if (component.getId().equals("mainaccdf_isDefault")) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "condDesc", "");
                setCondData(new FilterGroupDto());
            }
            FacesAssistant.getCurrentInstance().execute("if(fixedHeader) {fixedHeader.prototype.updateTemplate();};");
            WebUtil.update("condUpdatePanel");
        } else if (component.getId().equals("mainaccdf_genModel")) {
            renderedGroupOption();
        } else if (component.getId().equals("mainaccdf_batchOption")) {
            resetOptionGroup();
            renderedBatchOption();
        } else if (component.getId().equals("multiOptionGroup")) {
            getMainData().setValue(1, "multiOptionGroup", MacJSONUtil.objectToJson((String[]) getVariable("optionArray")));
        } else if (component.getId().equals("fieldType")) {
            WebUtil.update("fieldAttr", vce.getComponent());
            MappingField myField = (MappingField) FacesUtil.getInteratorVar(vce.getComponent());

            // value owns dfValue, while field and source own the three target values, so only the
            // old type's values are cleared.
            if (ConvertLib.toString(vce.getOldValue()).equals("value")) {
                myField.setDfValue("");
            } else if (ConvertLib.toString(vce.getOldValue()).equals("field")) {
                myField.setTargetTable("");
                myField.setTargetField("");
                myField.setTargetValue("");
            } else if (ConvertLib.toString(vce.getOldValue()).equals("source")) {
                myField.setTargetTable("");
                myField.setTargetField("");
                myField.setTargetValue("");
            }

            String fieldName = myField.getFieldName();
            // The pattern always comes from the t dictionary entry for the field name, whichever
            // table the field is then bound to.
            if (ConvertLib.toString(vce.getNewValue()).equals("field")) {
                if (fieldName != null && !fieldName.isEmpty()) {
                    myField.setFieldPattern(CawGlobal.getDDTable("t").getColumn().get(fieldName).getDefPattern());

                    if (myField.getFieldType().equals("field")) {
                        // The source table is tried first. Example: with fieldName cusId present
                        // in the source table st, the target becomes st and the value st.cusId; if
                        // only the main table has it, the main table is used; if neither has it,
                        // the target stays empty.
                        if (CawGlobal.getDDTable(getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName")).getColumn().containsKey(fieldName)) {
                            myField.setTargetTable(getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName"));
                            myField.setTargetField(fieldName);
                            myField.setTargetValue(myField.getTargetTable() + "." + myField.getTargetField());
                        } else if (CawGlobal.getDDTable(moduleTableName).getColumn().containsKey(fieldName)) {
                            myField.setTargetTable(moduleTableName);
                            myField.setTargetField(fieldName);
                            myField.setTargetValue(myField.getTargetTable() + "." + myField.getTargetField());
                        }
                    }
                }
            } else if (ConvertLib.toString(vce.getNewValue()).equals("source")) {
                if (!StringLib.isEmpty(getEntity().getData("accdfrule").getValueStr(rowIndex, "aiRefModuleFieldName"))) {
                    myField.setTargetTable("");
                    myField.setTargetField(fieldName);
                    myField.setTargetValue(fieldName);
                }
            }
        } else if (component.getId().equals("fieldName")) {
            WebUtil.update("fieldAttr", vce.getComponent());
            MappingField myField = (MappingField) FacesUtil.getInteratorVar(vce.getComponent());
            if (myField != null) {
                String fieldName = ConvertLib.toString(vce.getNewValue());

                // The type is set to field and redrawn, so the row shows the table picker again.
                if (StringLib.isEmpty(fieldName)) {
                    myField.setFieldType("field");
                    myField.setDfValue("");
                    myField.setFieldPattern("");
                    myField.setTargetTable("");
                    myField.setTargetField("");
                    myField.setTargetValue("");
                    WebUtil.update("fieldType", vce.getComponent());
                } else {
                    myField.setDfValue("");
                    myField.setTargetTable("");
                    myField.setTargetField("");
                    myField.setTargetValue("");
                    myField.setFieldPattern(CawGlobal.getDDTable("t").getColumn().get(fieldName).getDefPattern());

                    if (myField.getFieldType().equals("field")) {
                        if (CawGlobal.getDDTable(getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName")).getColumn().containsKey(fieldName)) {
                            myField.setTargetTable(getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName"));
                            myField.setTargetField(fieldName);
                            myField.setTargetValue(myField.getTargetTable() + "." + myField.getTargetField());
                        } else if (CawGlobal.getDDTable(moduleTableName).getColumn().containsKey(fieldName)) {
                            myField.setTargetTable(moduleTableName);
                            myField.setTargetField(fieldName);
                            myField.setTargetValue(myField.getTargetTable() + "." + myField.getTargetField());
                        }
                    }
                }
            }
        } else if (component.getId().equals("accdfrule")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable accdfrule = getEntity().getData("accdfrule");

            // A new source table invalidates everything derived from the old one, so descriptions,
            // every formula, account columns, AI references, source and main account flags and the
            // currency and rate columns are blanked.
            if (eTable.getCellColumnName().equals("sourceTableName")) {
                accdfrule.setValue(rowIndex, "desc", "");
                accdfrule.setValue(rowIndex, "defMess", "");
                accdfrule.setValue(rowIndex, "accFormula", "");
                accdfrule.setValue(rowIndex, "accField_display", "");
                accdfrule.setValue(rowIndex, "3pdField_display", "");
                accdfrule.setValue(rowIndex, "amtFormula", "");
                accdfrule.setValue(rowIndex, "domAmtFormula", "");
                accdfrule.setValue(rowIndex, "particularFormula", "");
                accdfrule.setValue(rowIndex, "accDescFormula", "");
                accdfrule.setValue(rowIndex, "sourceMappingKeyFormula", "");
                accdfrule.setValue(rowIndex, "sourceTableKeyFormula", "");
                accdfrule.setValue(rowIndex, "condFormula", "");
                accdfrule.setValue(rowIndex, "aiRefModuleFieldName", "");
                accdfrule.setValue(rowIndex, "aiRefIdFieldName", "");
                accdfrule.setValue(rowIndex, "aiRefLotFieldName", "");
                accdfrule.setValue(rowIndex, "useMainAccount", false);
                accdfrule.setValue(rowIndex, "markSource", false);
                accdfrule.setValue(rowIndex, "sourceAccMapping", "");
                accdfrule.setValue(rowIndex, "curTableName", "");
                accdfrule.setValue(rowIndex, "curFieldName", "");
                accdfrule.setValue(rowIndex, "rateTableName", "");
                accdfrule.setValue(rowIndex, "rateFieldName", "");

                // The row's date column follows the header dateField when that is a table.column
                // pair; an empty header clears it; a header value not in two parts leaves the
                // row's date columns as they were.
                String dateField = getMainData().getValueStr(1, "dateField");
                if (!StringLib.isEmpty(dateField)) {
                    String[] array = dateField.split("\\.");
                    if (array.length == 2) {
                        accdfrule.setValue(rowIndex, "dateTableName", array[0]);
                        accdfrule.setValue(rowIndex, "dateFieldName", array[1]);
                    }
                } else {
                    accdfrule.setValue(rowIndex, "dateTableName", "");
                    accdfrule.setValue(rowIndex, "dateFieldName", "");
                }

                // Only rows added in this view, flagged newRow by footerDefault, get default date,
                // currency, rate and field-mapping setup; stored rows keep their mappings.
                if (accdfrule.getBoolean(rowIndex, "newRow")) {
                    processDefaultTableSetting(rowIndex, ConvertLib.toString(vce.getNewValue()));
                }
                // Any open side panel is closed without copying its values back, and the condition
                // caption is recomputed for the new source.
                resetVarStatus(0, "");
                updateCondBtn(accdfrule, rowIndex);
            } else if (isIn(eTable.getCellColumnName(), "aiRefModuleFieldName", "aiRefIdFieldName")) {
                processDefaultTableSetting(rowIndex, ConvertLib.toString(vce.getNewValue()));
                // showAi is captured for the lambda and selects whether processMappingField edits
                // the in-memory mappingTable or the stored accdfrulefieldmap rows.
                final boolean showAi = ConvertLib.toString(getVariable("currentField")).equals("mapping") && ConvertLib.toBoolean(getVariable("showAI"));
                if (StringLib.isEmpty(ConvertLib.toString(vce.getNewValue()))) {
                    processMappingField(showAi, eTable.getCellColumnName(), rowIndex);
                    // Clearing the AI id field also clears accIdFromSource on that row.
                    if (eTable.getCellColumnName().equals("aiRefIdFieldName")) {
                        accdfrule.setValue(rowIndex, "accIdFromSource", false);
                    }
                } else {
                    // The dialog is named by the grid's action command; the callback reuses the
                    // captured row index and column name.
                    WebUtil.askif(eTable.getActionCommand(), null, CawGlobal.getMess("ce01_ac.autoUpdateAISetting"), "",
                            (DialogCallback & Serializable) d -> {
                                if (d.getCloseStatus() == DialogObject.DialogStatus.YES) {
                                    processMappingField(showAi, eTable.getCellColumnName(), rowIndex);
                                }
                            });
                }
            } else if (eTable.getCellColumnName().equals("isDr")) {
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    accdfrule.setValue(rowIndex, "isCr", false);
                    accdfrule.setValue(rowIndex, "directionFormula", ErpStaticVar.AccountDirection.Debit);
                } else {
                    accdfrule.setValue(rowIndex, "isCr", true);
                    accdfrule.setValue(rowIndex, "directionFormula", ErpStaticVar.AccountDirection.Credit);
                }
            } else if (eTable.getCellColumnName().equals("isCr")) {
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    accdfrule.setValue(rowIndex, "isDr", false);
                    accdfrule.setValue(rowIndex, "directionFormula", ErpStaticVar.AccountDirection.Credit);
                } else {
                    accdfrule.setValue(rowIndex, "isDr", true);
                    accdfrule.setValue(rowIndex, "directionFormula", ErpStaticVar.AccountDirection.Debit);
                }
            } else if (eTable.getCellColumnName().equals("accId_display")) {
                if (ConvertLib.toLong(vce.getNewValue()) != 0) {
                    accdfrule.setValue(rowIndex, "accField_display", "");
                    accdfrule.setValue(rowIndex, "3pdField_display", "");
                    accdfrule.setValue(rowIndex, "accFormula", vce.getNewValue());
                    accdfrule.setValue(rowIndex, "accId", vce.getNewValue());
                    accdfrule.setValue(rowIndex, "use3pdAccount", false);

                    // The lookup result is only read when it has at least one row; otherwise the
                    // previous description stays.
                    SqlTable lookupTable = eTable.getLookupResult();
                    if (lookupTable != null && lookupTable.size() > 0) {
                        if (lookupTable.isFieldExist("desc__lang")) {
                            accdfrule.setValue(rowIndex, "accDesc_display", lookupTable.getValue(1, "desc__lang"));
                        } else if (lookupTable.isFieldExist("desc")) {
                            accdfrule.setValue(rowIndex, "accDesc_display", lookupTable.getValue(1, "desc"));
                        }
                    }
                } else {
                    accdfrule.setValue(rowIndex, "accDesc_display", "");
                    accdfrule.setValue(rowIndex, "accId", vce.getNewValue());
                    accdfrule.setValue(rowIndex, "accFormula", "");
                }
                updateAccount(eTable, accdfrule, rowIndex);
            } else if (eTable.getCellColumnName().equals("accField_display")) {
                if (!StringLib.isEmpty(ConvertLib.toString(vce.getNewValue()))) {
                    accdfrule.setValue(rowIndex, "accId_display", 0);
                    accdfrule.setValue(rowIndex, "accDesc_display", "");
                    accdfrule.setValue(rowIndex, "3pdField_display", "");
                    accdfrule.setValue(rowIndex, "accFormula", vce.getNewValue());
                    accdfrule.setValue(rowIndex, "accId", 0);
                    accdfrule.setValue(rowIndex, "use3pdAccount", false);
                }
                updateAccount(eTable, accdfrule, rowIndex);
            } else if (eTable.getCellColumnName().equals("3pdField_display")) {
                if (!StringLib.isEmpty(ConvertLib.toString(vce.getNewValue()))) {
                    accdfrule.setValue(rowIndex, "accId_display", 0);
                    accdfrule.setValue(rowIndex, "accDesc_display", "");
                    accdfrule.setValue(rowIndex, "accField_display", "");
                    accdfrule.setValue(rowIndex, "accFormula", vce.getNewValue());
                    accdfrule.setValue(rowIndex, "accId", 0);
                    accdfrule.setValue(rowIndex, "use3pdAccount", true);
                }
                updateAccount(eTable, accdfrule, rowIndex);
            }
            // Marks the edited row modified after any accdfrule cell change, whichever branch ran.
            MacBeanUtil.setModifyField(accdfrule, rowIndex);
        }
    }

    /**
     * Copies the account of a source row into every other row flagged useMainAccount, but only
     * when the edited row is marked as source and its source table is the module's main table.
     * Example: source row 1 with accId 500 and useMainAccount rows 3 and 4 leave rows 3 and 4 with
     * accId 500, its description and its accFormula, each marked modified and redrawn.
     */
    private void updateAccount(EditTable eTable, SqlTable accdfrule, int rowIndex) {
        if (accdfrule.getBoolean(rowIndex, "markSource") && accdfrule.getValueStr(rowIndex, "sourceTableName").equals(moduleTableName)) {
            for (int rec = 1; rec <= accdfrule.size(); rec++) {
                if (rec != rowIndex && accdfrule.getBoolean(rec, "useMainAccount")) {
                    accdfrule.setValue(rec, "accId_display", accdfrule.getValue(rowIndex, "accId_display"));
                    accdfrule.setValue(rec, "accDesc_display", accdfrule.getValue(rowIndex, "accDesc_display"));
                    accdfrule.setValue(rec, "accId", accdfrule.getValue(rowIndex, "accId"));
                    accdfrule.setValue(rec, "accField_display", accdfrule.getValue(rowIndex, "accField_display"));
                    accdfrule.setValue(rec, "3pdField_display", accdfrule.getValue(rowIndex, "3pdField_display"));
                    accdfrule.setValue(rec, "accFormula", accdfrule.getValue(rowIndex, "accFormula"));
                    MacBeanUtil.setModifyField(accdfrule, rec);
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rec));
                }
            }
        }
    }

    /**
     * Handles dialog closes. The column pickers, the askOpen question and the resetConf
     * confirmation are told apart by dialog name.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        // The lookup result JSON gives code for display and tableName and columnName for the
        // stored pair. actionCommand, set when the picker opened, tells which panel variables to
        // fill; any close other than OK changes nothing.
        if (isIn(dialog.getDialogName(), "btn_set_date", "btn_set_cur", "btn_set_rate")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject lookupResult = (JSONObject) dialog.getReturn().getResult();
                if (actionCommand.equals("btn_set_date")) {
                    setVariable("dateField", lookupResult.getString("code"));
                    setVariable("dateTable_value", lookupResult.getString("tableName"));
                    setVariable("dateField_value", lookupResult.getString("columnName"));
                    WebUtil.update("date_text");
                } else if (actionCommand.equals("btn_set_cur")) {
                    setVariable("curField", lookupResult.getString("code"));
                    setVariable("curTable_value", lookupResult.getString("tableName"));
                    setVariable("curField_value", lookupResult.getString("columnName"));
                    WebUtil.update("cur_text");
                } else if (actionCommand.equals("btn_set_rate")) {
                    setVariable("rateField", lookupResult.getString("code"));
                    setVariable("rateTable_value", lookupResult.getString("tableName"));
                    setVariable("rateField_value", lookupResult.getString("columnName"));
                    WebUtil.update("rate_text");
                }
            }
        } else if ("askOpen".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                getModuleController().readRecord((Long) getVariable("existsId"));
                WebUtil.update("voucherForm");
            } else {
                getMainData().setString(1, "code", "");
                WebUtil.update(getMTName() + "_code");
            }
        } else if (dialog.getDialogName().equals("resetConf")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                setCondData(new FilterGroupDto());
                getTableModel("accdfrule").clear();
                getEntity().getData("accdfrulefieldmap").clear();
                processDefaultRule(getMainData().getValueStr(1, "module"));
                rowIndex = 0;
                resetVarStatus(0, "");
                MacWebUtil.reloadEditTable("accdfrule");
                WebUtil.update("footerPanel");
            }
        }
    }

    /**
     * Handles toolbar and grid commands after the base class has run.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        // After a language switch every cached caption is rebuilt: table list, header filter
        // fields, mapping field labels, date choices, module list, rule descriptions, account
        // descriptions, condition captions, panel captions and the example table.
        if ("langChanged".equals(vae.getActionCommand())) {
            setTableList(getMainData().getValueStr(1, "module"));
            setCondFields(getCondFilterField(ConvertLib.toString(getMainData().getValueStr(1, "module"))));
            addFieldList(MappingHandlerLib.getMappingField(getBeId()), CawGlobal.getDDTable("t"));
            resetDateTreeData();
            setModuleList();
            setRuleMess();
            updateAccDesc();
            updateCondBtn(getEntity().getData("accdfrule"));
            updateShowField();
            refreshExampleTableMess();
        } else if ("reGenVoucher".equals(vae.getActionCommand())) {
            ProgressUtil.updateProcessStatus(5);
            VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
            if (voucherEJB != null) {
                ProgressUtil.startWrappedProcess("genVoucher", CawGlobal.getMess("ce01_ac.reGenVoucher"), 10, 90);
                voucherEJB.reGenVoucher(getMainData().getLong(1, "id"), 1);
                ProgressUtil.endProcess();
            }
            ProgressUtil.endProcess();
        } else if ("viewTranData".equals(vae.getActionCommand())) {
            refreshViewTranData();
        } else if ("resetConf".equals(vae.getActionCommand())) {
            WebUtil.askif("resetConf", null, CawGlobal.getMess("ce01_core.resetToDefault"), "");
        } else if (isIn(vae.getActionCommand(), "btn_set_date", "btn_set_cur", "btn_set_rate")) {
            actionCommand = vae.getActionCommand();
            MacWebUtil.browseData("columnList", false, actionCommand);
        } else if (vae.getActionCommand().equals("btn_clear_cur")) {
            setVariable("curField", "");
            setVariable("curTable_value", "");
            setVariable("curField_value", "");
            setVariable("rateField", "");
            setVariable("rateTable_value", "");
            setVariable("rateField_value", "");
            WebUtil.update("cur_text", "rate_text");
        } else if (MacUtil.isIn(vae.getActionCommand(), "btn_set_amt", "btn_set_domAmt", "btn_set_desc", "btn_set_particular")) {
            String formula = "";
            // The editor is asked for a STRING result for all four buttons.
            final String returnType = FormulaReturnType.STRING.getValue();

            if (vae.getActionCommand().equals("btn_set_amt")) {
                formula = ConvertLib.toString(getVariable("amtFormula"));
            } else if (vae.getActionCommand().equals("btn_set_domAmt")) {
                formula = ConvertLib.toString(getVariable("domAmtFormula"));
            } else if (vae.getActionCommand().equals("btn_set_desc")) {
                formula = ConvertLib.toString(getVariable("accDescFormula"));
            } else if (vae.getActionCommand().equals("btn_set_particular")) {
                formula = ConvertLib.toString(getVariable("particularFormula"));
            }

            TreeComboData data = getFormulaComboData(true, getMainData().getValueStr(1, "module"), moduleTableName, getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName"));

            List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(data.getNode());
            Map<String, Object> testData = new HashMap<String, Object>();
            BpmJSFUtil.appendFormulaTestInfo(data.getNode(), userDatas, testData);
            // The lambda captures vae and re-reads its command to decide which variable receives
            // the edited formula.
            FormulaUtil.openEditor(formula, userDatas, true, testData, returnType, false, (DialogCallback & Serializable) d -> {
                if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    JSONObject ob = (JSONObject) d.getReturn().getResult();
                    final String formula1 = ob.getString("formula");

                    if (vae.getActionCommand().equals("btn_set_amt")) {
                        setVariable("amtFormula", formula1);
                        WebUtil.update("amt_text");
                    } else if (vae.getActionCommand().equals("btn_set_domAmt")) {
                        setVariable("domAmtFormula", formula1);
                        WebUtil.update("domAmt_text");
                    } else if (vae.getActionCommand().equals("btn_set_desc")) {
                        setVariable("accDescFormula", formula1);
                        WebUtil.update("accdesc_text");
                    } else if (vae.getActionCommand().equals("btn_set_particular")) {
                        setVariable("particularFormula", formula1);
                        WebUtil.update("particular_text");
                    }
                }
            });
        } else if ("addMappingField".equals(vae.getActionCommand())) {
            MappingField field = new MappingField();
            field.setKey(UUID.randomUUID().toString());
            mappingTable.add(field);
            WebUtil.update("mappingFields");
        } else if ("deleteField".equals(vae.getActionCommand())) {
            MappingField myField = (MappingField) FacesUtil.getInteratorVar(vae.getComponent());
            if (myField != null) {
                mappingTable.remove(myField);
                WebUtil.update("mappingFields");
            }
        } else if ("accdfrule".equals(vae.getComponent().getId())) {
            EditTable eTable = (EditTable) vae.getComponent();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (isIn(eTable.getActionCommand(), "condBtn", "amtFormula", "otherBtn", "aiBtn")) {
                String currentField = ConvertLib.toString(getVariable("currentField"));
                // Example: with amtFormula open on row 2, clicking amtFormula on row 2 closes it
                // and rowIndex becomes 0; clicking condBtn on row 3 instead opens the condition
                // panel for row 3, redraws row 2 to drop its highlight and sets rowIndex to 3.
                if (currentField.equals(eTable.getActionCommand()) && this.rowIndex == index) {
                    resetVarStatus(index, "");
                    this.rowIndex = 0;
                } else {
                    resetVarStatus(index, eTable.getActionCommand());
                    if (this.rowIndex != 0 && this.rowIndex != index) {
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(this.rowIndex));
                    }
                    this.rowIndex = index;
                }
                eTable.fireTableRowUpdate(eTable.getCellRowid());
            }
        } else if ("viewTranTable".equals(vae.getComponent().getId())) {
            EditTable eTable = (EditTable) vae.getComponent();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ("openBtn".equals(eTable.getActionCommand())) {
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("id", viewTranTable.getLong(index, "id"));
                WebUtil.openFrame(getMainData().getValueStr(1, "module"), params);
            }
        } else if (isIn(vae.getActionCommand(), "btn_apply")) {
            resetVarStatus(this.rowIndex, "", true);
            this.rowIndex = 0;
            MacWebUtil.reloadEditTable("accdfrule");
        } else if (isIn(vae.getActionCommand(), "btn_cancel")) {
            resetVarStatus(this.rowIndex, "", false);
            this.rowIndex = 0;
            MacWebUtil.reloadEditTable("accdfrule");
        }
    }

    /**
     * New rule rows start as debit and are flagged newRow, so choosing a source table later seeds
     * their default settings; a footerKey is generated so field-map rows can refer to the row, and
     * the condition caption is set.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (isIn(tableName, "accdfrule")) {
            getEntity().getData(tableName).setValue(rowIndex, "newRow", true);
            getEntity().getData(tableName).setValue(rowIndex, "isDr", true);
            getEntity().getData(tableName).setValue(rowIndex, "directionFormula", ErpStaticVar.AccountDirection.Debit);
            MacBeanUtil.setModifyField(getEntity().getData(tableName), rowIndex);
            MacUtil.genSubFooterkey(rowIndex, getEntity().getData(tableName));
            updateCondBtn(getEntity().getData(tableName), rowIndex);
        }
    }

    /**
     * Editability rules for accdfrule, checked in order. Nothing but sourceTableName can be edited
     * until a source table is chosen. desc is editable only when no defMess key is set, and desc_
     * language columns always are. Adjustment rows allow only the three account columns.
     * sourceTableName is locked on source and useMainAccount rows, account columns on
     * useMainAccount rows, and accIdFromSource is never editable. Other columns fall back to the
     * base class.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("accdfrule")) {
            SqlTable ruleTable = getEntity().getData(tableName);
            if (!columnName.equals("sourceTableName")) {
                if (StringLib.isEmpty(ruleTable.getValueStr(rowIndex, "sourceTableName"))) {
                    return false;
                }
            }
            if (columnName.equals("desc")) {
                return StringLib.isEmpty(ruleTable.getValueStr(rowIndex, "defMess"));
            } else if (columnName.startsWith("desc_")) {
                return true;
            }
            if (ruleTable.getBoolean(rowIndex, "isAdj") && !MacUtil.isIn(columnName, "accId_display", "accField_display", "3pdField_display")) {
                return false;
            }
            if (columnName.equals("sourceTableName")) {
                return !ruleTable.getBoolean(rowIndex, "markSource") && !ruleTable.getBoolean(rowIndex, "useMainAccount");
            }
            if (MacUtil.isIn(columnName, "accId_display", "accField_display", "3pdField_display")) {
                return !ruleTable.getBoolean(rowIndex, "useMainAccount");
            }
            // accIdFromSource is only set by defaults and by clearing aiRefIdFieldName in
            // valueChange.
            if (columnName.equals("accIdFromSource")) {
                return false;
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * Rows flagged useMainAccount cannot be deleted, nor a source row that is the only row of its
     * ruleType; every other row defers to the base class.
     */
    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("accdfrule")) {
            SqlTable ruleTable = getEntity().getData(tableName);
            if (ruleTable.getBoolean(rowIndex, "useMainAccount")) {
                return false;
            }
            if (ruleTable.getBoolean(rowIndex, "markSource")) {
                return !checkRuleUnique(ruleTable, rowIndex);
            }
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    /**
     * Delete is offered only on rows that are not sysUse, not useMainAccount and not a unique
     * source row; duplicate is offered unless the row's source is the module's main table.
     */
    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        if (tableName.equals("accdfrule")) {
            SqlTable ruleTable = getEntity().getData(tableName);
            if (action.equals("delRow")) {
                if (ruleTable.getBoolean(rowIndex, "sysUse")) {
                    return false;
                }
                return !ruleTable.getBoolean(rowIndex, "useMainAccount") && !checkRuleUnique(ruleTable, rowIndex);
            } else if (action.equals("dupRow")) {
                return !moduleTableName.equals(ruleTable.getValueStr(rowIndex, "sourceTableName"));
            }
        }
        return super.footerActionEnable(tableName, rowIndex, columnName, action);
    }

    /**
     * True only when the row is marked as source and no other row has the same ruleType;
     * non-source rows always give false. Example: rows 1 and 4 both of ruleType X with row 1
     * marked as source give false for row 1; with row 4 gone it gives true.
     */
    public boolean checkRuleUnique(SqlTable ruleTable, int rowIndex) {
        boolean isSource = ruleTable.getBoolean(rowIndex, "markSource");

        if (isSource) {
            String ruleType = ruleTable.getValueStr(rowIndex, "ruleType");
            // Iterating a SqlTable yields its row numbers; the loop stops at the first other row
            // of the same ruleType.
            for (Integer rec : ruleTable) {
                if (rec == rowIndex) {
                    continue;
                }
                if (ruleType.equals(ruleTable.getValueStr(rec, "ruleType"))) {
                    isSource = false;
                    break;
                }
            }
        }
        return isSource;
    }

    /**
     * Highlights the row whose side panel is open with the edit style class.
     */
    @Override
    public String getFooterRowStyleClass(String tableName, int rowIndex) {
        if (tableName.equals("accdfrule") && this.rowIndex == rowIndex) {
            return MacWebUtil.getTableStyleClass("edit");
        }
        return super.getFooterRowStyleClass(tableName, rowIndex);
    }

    /**
     * A duplicated rule row gets its own footerKey and loses the system flags useMainAccount,
     * isAdj and sysUse, the default message key and both source key formulas. The original's
     * field-map rows are then copied under the new key, going through a temporary table so the
     * rows read stay apart from the rows being added.
     */
    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);

        if (tableName.equals("accdfrule")) {
            SqlTable accdfrule = getEntity().getData("accdfrule");
            SqlTable fieldmapTable = getEntity().getData("accdfrulefieldmap");

            // footerKey is blanked before genSubFooterkey runs, so the copy does not keep the
            // original's key.
            accdfrule.setValue(tarIndex, "footerKey", "");
            MacUtil.genSubFooterkey(tarIndex, accdfrule);
            accdfrule.setValue(tarIndex, "useMainAccount", false);
            accdfrule.setValue(tarIndex, "isAdj", false);
            accdfrule.setValue(tarIndex, "sysUse", false);
            accdfrule.setValue(tarIndex, "defMess", "");
            accdfrule.setValue(tarIndex, "sourceMappingKeyFormula", "");
            accdfrule.setValue(tarIndex, "sourceTableKeyFormula", "");

            // The original's key is captured before the copy, for the first append's condition.
            final String sourceFooterKey = ConvertLib.toString(accdfrule.getValue(orgIndex, "footerKey"));
            SqlTable v_fieldmapTable = fieldmapTable.genEmptyTable();
            ITableAppend append = new TableAppendAuto(v_fieldmapTable, fieldmapTable) {
                @Override
                public boolean condition() {
                    return fieldmapTable.getValueStr(incRow, "footerKey").equals(sourceFooterKey);
                }
            };
            append.action();
            final String footerKey = ConvertLib.toString(accdfrule.getValue(tarIndex, "footerKey"));
            // The condition stamps the new key on each copied row before accepting it, so every
            // row of the temporary table is taken.
            append = new TableAppendAuto(fieldmapTable, v_fieldmapTable) {
                @Override
                public boolean condition() {
                    v_fieldmapTable.setValue(incRow, "footerKey", footerKey);
                    return true;
                }
            };
            append.action();
        }
    }

    /**
     * Supplies tree-combo choices per column. Account fields list account lookups of the main and
     * source tables; third-party fields scan each table in source3pdTable; AI module and lot
     * fields list text columns of the source table, and the AI id field its lookup columns. Other
     * columns and tables get null.
     */
    public TreeComboData getFooterTreeOption(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("accdfrule")) {
            if (columnName.equals("accField_display")) {
                TreeComboData data = new TreeComboData();
                String sourceTable = getEntity().getData(tableName).getValueStr(rowIndex, "sourceTableName");
                if (!StringLib.isEmpty(sourceTable)) {
                    DdTable ddTable = CawGlobal.getDDTable(moduleTableName);
                    if (ddTable != null) {
                        addTableNode(data, moduleTableName, ddTable, "account");
                    }
                    // The source table is added only when it differs from the main table, so it is
                    // not listed twice.
                    if (!moduleTableName.equals(sourceTable)) {
                        ddTable = CawGlobal.getDDTable(sourceTable);
                        if (ddTable != null) {
                            addTableNode(data, sourceTable, ddTable, "account");
                        }
                    }
                }
                return data;
            } else if (columnName.equals("3pdField_display")) {
                TreeComboData data = new TreeComboData();
                String sourceTable = getEntity().getData(tableName).getValueStr(rowIndex, "source3pdTable");
                if (!StringLib.isEmpty(sourceTable)) {
                    // source3pdTable is a semicolon-separated list. Example: cus;ven yields a
                    // folder for each of cus and ven that has account lookups; unknown names are
                    // skipped.
                    String[] tables = sourceTable.split(";");
                    for (String table : tables) {
                        DdTable ddTable = CawGlobal.getDDTable(table);
                        if (ddTable != null) {
                            addTableNode(data, table, ddTable, "account");
                        }
                    }
                }
                return data;
            } else if (MacUtil.isIn(columnName, "aiRefModuleFieldName", "aiRefLotFieldName")) {
                TreeComboData data = new TreeComboData();
                String sourceTable = getEntity().getData(tableName).getValueStr(rowIndex, "sourceTableName");
                if (!StringLib.isEmpty(sourceTable)) {
                    DdTable ddTable = CawGlobal.getDDTable(sourceTable);
                    if (ddTable != null) {
                        // The AI pickers start with a -- entry keyed ^v^ with an empty value,
                        // letting the user choose none.
                        data.addNode(new TreeComboNode("^v^", "", "--", ""));
                        addTreeNode(data, sourceTable, ddTable, "text");
                    }
                }
                return data;
            } else if (columnName.equals("aiRefIdFieldName")) {
                TreeComboData data = new TreeComboData();
                String sourceTable = getEntity().getData(tableName).getValueStr(rowIndex, "sourceTableName");
                if (!StringLib.isEmpty(sourceTable)) {
                    DdTable ddTable = CawGlobal.getDDTable(sourceTable);
                    if (ddTable != null) {
                        data.addNode(new TreeComboNode("^v^", "", "--", ""));
                        addTreeNode(data, sourceTable, ddTable, "lookup");
                    }
                }
                return data;
            }

        }
        return null;
    }

    /**
     * Adds a folder node for the table, then one child per column whose lookup search has
     * accessModule as its access module, keyed and valued as table.column. A folder that received
     * no children is removed again, and it is the last node at that point.
     */
    private void addTableNode(TreeComboData data, String tableName, DdTable ddTable, String accessModule) {
        data.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
        boolean showTable = false;
        for (DdColumn col : ddTable.getColumn().values()) {
            CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
            if (pattern != null && pattern.getType().equals("lookup")) {
                StSearchInfo colSearchInfo = CawGlobal.getSearchInfo(col.getDefPattern());
                if (colSearchInfo != null && colSearchInfo.getAccessModule().equals(accessModule)) {
                    showTable = true;
                    data.addNode(new TreeComboNode(tableName + "." + col.getName(), tableName, CawGlobal.getMess(col.getMess()), tableName + "." + col.getName()));
                }
            }
        }
        if (!showTable) {
            data.getNode().remove(data.getNode().size() - 1);
        }
    }

    /**
     * Adds flat nodes, keyed and valued by the bare column name, for columns whose pattern type
     * equals patternType, skipping system columns; lookup columns marked skipLookup are left out.
     */
    private void addTreeNode(TreeComboData data, String tableName, DdTable ddTable, String patternType) {
        for (DdColumn col : ddTable.getColumn().values()) {
            if (MacUtil.isIn(col.getName(), "itemNo", "footerKey", "ce01MenuCode", "ce01Module", "sysJson", "useAccess")) {
                continue;
            }
            CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
            if (pattern != null && pattern.getType().equals(patternType)) {
                if (!patternType.equals("lookup") || !col.isSkipLookup()) {
                    data.addNode(new TreeComboNode(col.getName(), "", CawGlobal.getMess(col.getMess()), col.getName()));
                }
            }
        }
    }

    /**
     * Options for the source-table combo, rebuilt by setTableList with a blank first entry.
     */
    private List<OptionItem> tableList = new ArrayList<OptionItem>();
    /**
     * Field names offered in the mapping panel, rebuilt by addFieldList.
     */
    private List<ComboOption> availableFieldList = new ArrayList<ComboOption>();
    /**
     * Editable copy of the selected row's field mappings while its other or AI panel is open;
     * written back by updateMappingData on apply and cleared when the panel closes.
     */
    private List<MappingField> mappingTable = new ArrayList<MappingField>();
    /**
     * Date columns offered for the header dateField, rebuilt by resetDateTreeData.
     */
    private TreeComboData dateTreeData = new TreeComboData();
    /**
     * Cached save right of the view; chkRuleUsed clears it when the rule already has postings.
     */
    private boolean saveRight = false;
    /**
     * 1-based accdfrule row whose side panel is open, or 0 when none is.
     */
    private int rowIndex;

    public List<OptionItem> getTableList() {
        return tableList;
    }

    /**
     * The header condition panel is shown only for rules not marked default.
     */
    public boolean isShowCond() {
        return !getMainData().getBoolean(1, "isDefault");
    }

    public FilterGroupDto getViewTranData() {
        return viewTranData;
    }

    public void setViewTranData(FilterGroupDto viewTranData) {
        this.viewTranData = viewTranData;
    }

    /**
     * Condition edited in the row condition panel; btn_apply writes it as JSON into the row's
     * condFormula.
     */
    FilterGroupDto filterData = new FilterGroupDto();
    /**
     * Fields offered in the row condition panel, built from the main table and the row's source
     * table.
     */
    FilterFieldData filterFields = new FilterFieldData();
    /**
     * Fields offered in the header condition, built from every main-table column.
     */
    FilterFieldData condFields = new FilterFieldData();
    /**
     * Header condition; beforeSave serialises it into the header's condFormula.
     */
    FilterGroupDto condData = new FilterGroupDto();

    /**
     * Filter for the view-data tab; refreshViewTranData turns it into search conditions.
     */
    FilterGroupDto viewTranData = new FilterGroupDto();
    /**
     * Source documents found by refreshViewTranData, shown in the viewTranTable grid.
     */
    SqlTable viewTranTable = new SqlTable();

    /**
     * Last column picker opened, read later by lookupParameter and dialogCallback.
     */
    String actionCommand = "";
    /**
     * Main table of the chosen module; empty until a module is resolved.
     */
    String moduleTableName = "";

    public FilterGroupDto getCondData() {
        return condData;
    }

    public void setCondData(FilterGroupDto condData) {
        this.condData = condData;
    }

    public FilterFieldData getCondFields() {
        return condFields;
    }

    public void setCondFields(FilterFieldData condFields) {
        this.condFields = condFields;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    public List<MappingField> getMappingTable() {
        return mappingTable;
    }

    public void setMappingTable(List<MappingField> mappingTable) {
        this.mappingTable = mappingTable;
    }

    public List<ComboOption> getAvailableFieldList() {
        return availableFieldList;
    }

    public void setAvailableFieldList(List<ComboOption> availableFieldList) {
        this.availableFieldList = availableFieldList;
    }

    /**
     * Opens the formula editor for one mapping's default value. Target fields with a lookup
     * pattern in t get a NUMBER return type and all others STRING; variables come from the module,
     * its main table and the selected row's source table, and OK writes the formula back and
     * redraws the mapping list.
     */
    public void showFormula(MappingField mf) {
        String returnType = FormulaReturnType.STRING.getValue();

        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if (pattern != null && (Object) pattern instanceof LookupPattern) {
            returnType = FormulaReturnType.NUMBER.getValue();
        }

        String footerName = getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName");
        TreeComboData data = getFormulaComboData(false, getMainData().getValueStr(1, "module"), moduleTableName, footerName);
        List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(data.getNode());
        Map<String, Object> testData = new HashMap<String, Object>();
        BpmJSFUtil.appendFormulaTestInfo(data.getNode(), userDatas, testData);
        FormulaUtil.openEditor(mf.getDfValue(), userDatas, true, testData, returnType, false, (DialogCallback & Serializable) d -> {
            if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject ob = (JSONObject) d.getReturn().getResult();
                mf.setDfValue(ob.getString("formula"));
                WebUtil.update("mappingFields");
            }
        });
    }

    /**
     * True for a source-type mapping while a row is selected and that row has an AI module
     * reference.
     */
    public boolean isSourceFieldDisabled(MappingField mf) {
        boolean status = false;
        if (mf.getFieldType().equals("source") && rowIndex != 0 && !StringLib.isEmpty(ConvertLib.toString(getEntity().getData("accdfrule").getValue(rowIndex, "aiRefModuleFieldName")))) {
            status = true;
        }
        return status;
    }

    /**
     * Tells the page which editor to render for a mapping. tree, source and formula follow
     * fieldType; for value type the t pattern decides lookup, combo or text, and a field with no
     * pattern counts as text. Unknown type names give false.
     */
    public boolean isType(MappingField mf, String type) {
        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if (type.equals("tree")) {
            return mf.getFieldType().equals("field");
        } else if (type.equals("source")) {
            return mf.getFieldType().equals("source");
        } else if (type.equals("formula")) {
            return mf.getFieldType().equals("formula");
        } else if (type.equals("lookup")) {
            return mf.getFieldType().equals("value") && pattern != null && (Object) pattern instanceof LookupPattern;
        } else if (type.equals("text")) {
            return mf.getFieldType().equals("value") && (pattern == null || (Object) pattern instanceof TextPattern);
        } else if (type.equals("combo")) {
            return mf.getFieldType().equals("value") && pattern != null && (Object) pattern instanceof OptionsPattern;
        }
        return false;
    }

    /**
     * Builds combo entries from an options pattern: each item's label is a message key shown
     * through MessAttributeDecorator and also kept under mess in the option data. A null mapping
     * or a pattern that is not an options pattern gives an empty list.
     */
    public List<ComboOption> getComboOption(MappingField mf) {
        List<ComboOption> comboOptions = new ArrayList<ComboOption>();
        if (mf == null) {
            return comboOptions;
        }

        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if ((Object) pattern instanceof OptionsPattern) {
            List<com.zaldator.core.share.meta.pattern.OptionItem> items = ((OptionsPattern) (Object) pattern).getItems();
            for (com.zaldator.core.share.meta.pattern.OptionItem item : items) {
                ComboOption option = new ComboOption();
                option.setType("option");
                option.setValueExpression("label", new MessAttributeDecorator(item.getLabel()));
                option.setValue(item.getValue());
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("mess", item.getLabel());
                option.setData(data);
                comboOptions.add(option);
            }
            return comboOptions;
        }
        return comboOptions;
    }

    /**
     * Length of a text pattern for the value editor; 0 for a null mapping or any other pattern.
     */
    public int getTextLength(MappingField mf) {
        if (mf == null) {
            return 0;
        }
        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if ((Object) pattern instanceof TextPattern) {
            return ((TextPattern) (Object) pattern).getLength();
        }
        return 0;
    }

    /**
     * Trim setting of a text pattern; false for a null mapping or any other pattern.
     */
    public boolean getTextTrim(MappingField mf) {
        if (mf == null) {
            return false;
        }
        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if ((Object) pattern instanceof TextPattern) {
            return ((TextPattern) (Object) pattern).isTrim();
        }
        return false;
    }

    /**
     * Upper-case setting of a text pattern; false for a null mapping or any other pattern.
     */
    public boolean getTextUpperCase(MappingField mf) {
        if (mf == null) {
            return false;
        }
        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if ((Object) pattern instanceof TextPattern) {
            return ((TextPattern) (Object) pattern).isUpperCase();
        }
        return false;
    }

    /**
     * Input mask of a text pattern; a null mapping, another pattern or an empty mask all give an
     * empty string.
     */
    public String getTextMask(MappingField mf) {
        if (mf == null) {
            return "";
        }
        String mask = "";
        CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());
        if ((Object) pattern instanceof TextPattern) {
            mask = ((TextPattern) (Object) pattern).getMask();
        }

        if (StringLib.isEmpty(mask)) {
            return "";
        }
        return mask;
    }

    public TreeComboData getDateTreeItems() {
        return dateTreeData;
    }

    /**
     * Keeps a stored dateField and only fills an empty one.
     */
    private void resetDateTreeData() {
        resetDateTreeData(false);
    }

    /**
     * Rebuilds the date choices from the module's main table and, when dateField is empty or
     * forceUpdate is set, picks a default: the module's voucherDate parameter, prefixed with the
     * table when it names a column of it, else tDate when present. Nothing is written when no
     * default is found, so a forced call then keeps the old value.
     */
    private void resetDateTreeData(boolean forceUpdate) {
        dateTreeData = new TreeComboData();
        DdTable ddTable = CawGlobal.getDDTable(moduleTableName);
        if (ddTable != null) {
            addTreeField(dateTreeData, moduleTableName, ddTable);

            String dateField = getMainData().getValueStr(1, "dateField");
            if (forceUpdate) {
                dateField = "";
            }
            if (StringLib.isEmpty(dateField)) {
                Module module = CawGlobal.getModule(getMainData().getValueStr(1, "module"));

                // Example: voucherDate docDate on main table mt gives mt.docDate; a voucherDate
                // that is not a column of mt is kept without a prefix.
                if (module != null && module.getParam().containsKey("voucherDate")) {
                    dateField = module.getParam().get("voucherDate");
                    if (ddTable.getColumn().containsKey(dateField)) {
                        dateField = moduleTableName + "." + dateField;
                    }
                }

                if (StringLib.isEmpty(dateField) && ddTable.getColumn().containsKey("tDate")) {
                    dateField = moduleTableName + "." + "tDate";
                }

                if (!StringLib.isEmpty(dateField)) {
                    getMainData().setValue(1, "dateField", dateField);
                }
            }
        }
    }

    /**
     * Choices for a source-type mapping of the selected row; with no selected row or an unknown
     * source table the tree stays empty.
     */
    public TreeComboData getSourceItems(MappingField mf) {
        TreeComboData sourceData = new TreeComboData();

        if (rowIndex != 0) {
            String footerName = getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName");
            String moduleField = getEntity().getData("accdfrule").getValueStr(rowIndex, "aiRefModuleFieldName");
            String tranIdField = getEntity().getData("accdfrule").getValueStr(rowIndex, "aiRefIdFieldName");
            DdTable ddTable = CawGlobal.getDDTable(footerName);
            if (ddTable != null) {
                // With an AI module reference on the source table the only choice is the mapping's
                // own field: its t column, or for AI fields a ce01_core. message keyed by the
                // field name.
                if (!StringLib.isEmpty(moduleField) && ddTable.getColumn().containsKey(moduleField)) {
                    if (!isAIField(mf.getFieldName())) {
                        DdColumn col = CawGlobal.getDDTable("t").getColumn().get(mf.getFieldName());
                        sourceData.addNode(new TreeComboNode(col.getName(), "", CawGlobal.getMess(col.getMess()), col.getName()));
                    } else {
                        sourceData.addNode(new TreeComboNode("", "", CawGlobal.getMess("ce01_core." + mf.getFieldName()), mf.getFieldName()));
                    }
                } else if (!StringLib.isEmpty(tranIdField) && ddTable.getColumn().containsKey(tranIdField)) {
                    CawPattern pattern = CawGlobal.getPattern(ddTable.getColumn().get(tranIdField).getDefPattern());
                    if (pattern != null && pattern.getType().equals("lookup")) {
                        StSearchInfo stSearch = CawGlobal.getSearchInfo(pattern.getCode());
                        if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                            Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                            if (chkModule != null) {
                                ddTable = CawGlobal.getDDTable(chkModule.getMainTable());
                                if (ddTable != null) {
                                    String defPattern = CawGlobal.getDDTable("t").getColumn().get(mf.getFieldName()).getDefPattern();
                                    for (DdColumn col : ddTable.getColumn().values()) {
                                        StSearchInfo colSearchInfo = CawGlobal.getSearchInfo(col.getDefPattern());
                                        StSearchInfo defSearchInfo = CawGlobal.getSearchInfo(defPattern);
                                        // A column is offered when its pattern equals the mapped
                                        // field's, or when both searches exist with the same
                                        // access module; a column with neither match is skipped.
                                        if (!col.getDefPattern().equals(defPattern)) {
                                            if (colSearchInfo == null || defSearchInfo == null || !colSearchInfo.getAccessModule().equals(defSearchInfo.getAccessModule())) {
                                                continue;
                                            }
                                        }
                                        sourceData.addNode(new TreeComboNode(col.getName(), "", CawGlobal.getMess(col.getMess()), col.getName()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return sourceData;
    }

    /**
     * Choices for a field-type mapping: qualifying columns of the main table first, then of the
     * selected row's source table when it differs. An empty field name, an empty pattern or no
     * selected row gives an empty tree.
     */
    public TreeComboData getTreeItems(MappingField mf) {
        TreeComboData treeData = new TreeComboData();

        if (StringLib.isEmpty(mf.getFieldName())) {
            return treeData;
        }

        String defPattern = CawGlobal.getDDTable("t").getColumn().get(mf.getFieldName()).getDefPattern();
        CawPattern pattern = CawGlobal.getPattern(defPattern);

        if (defPattern != null && !StringLib.isEmpty(defPattern) && rowIndex != 0) {
            String footerName = getEntity().getData("accdfrule").getValueStr(rowIndex, "sourceTableName");

            DdTable ddTable = CawGlobal.getDDTable(moduleTableName);
            if (ddTable != null) {
                // AIId is also accepted for cusId and venId mappings when the main table has an
                // AIId column.
                boolean incAIId = MacUtil.isIn(mf.getFieldName(), "cusId", "venId") && ddTable.getColumn().containsKey("AIId");
                addTreeField(treeData, moduleTableName, ddTable, pattern, incAIId, true);

                if (!footerName.equals(moduleTableName)) {
                    ddTable = CawGlobal.getDDTable(footerName);
                    if (ddTable != null) {
                        addTreeField(treeData, footerName, ddTable, pattern, false, false);
                    }
                }
            }
        }
        return treeData;
    }

    /**
     * Adds the columns of one table that fit the mapped field's pattern. A column qualifies, apart
     * from system names and beId patterns, when it is AIId or memId with incAIId, a memId while
     * the ce01_poscore app is present, a partner column fitting a dAICode or cAICode target, any
     * column when the target is not a lookup, an equal pattern, or a search sharing the target's
     * non-empty access module.
     */
    private void addTreeField(TreeComboData treeData, String tableName, DdTable ddTable, CawPattern defPattern, boolean incAIId, boolean isMain) {
        boolean addTableFolder = false;
        // Read once per call, because it widens which partner columns the AI code patterns accept.
        boolean enableARAP = FinanceUtil.isEnabledOtherARAP(getBeId());
        for (DdColumn field : ddTable.getColumn().values()) {
            // On the main table the id column qualifies only when the target pattern is a lookup
            // whose search opens this same module.
            if (isMain && "id".equals(field.getName())) {
                StSearchInfo defSearchInfo = CawGlobal.getSearchInfo(defPattern.getCode());
                if (defSearchInfo != null && defPattern.getType().equals("lookup") && defSearchInfo.getAccessModule().equals(getMainData().getValueStr(1, "module"))) {
                    if (!addTableFolder) {
                        treeData.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
                        addTableFolder = true;
                    }
                    treeData.addNode(new TreeComboNode(tableName + "." + field.getName(), tableName, CawGlobal.getMess(field.getMess()), tableName + "." + field.getName()));
                }
            } else {
                if (MacUtil.isIn(field.getName(), "itemNo", "footerKey", "ce01MenuCode", "ce01Module", "sysJson", "useAccess")) {
                    continue;
                }
                CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
                if (pattern != null && !pattern.getCode().equals("beId")) {
                    StSearchInfo colSearchInfo = CawGlobal.getSearchInfo(pattern.getCode());
                    StSearchInfo defSearchInfo = CawGlobal.getSearchInfo(defPattern.getCode());
                    String accessModule = "";
                    // An access module reached through an hId access field is ignored, leaving
                    // accessModule empty.
                    if (colSearchInfo != null && !StringLib.isEmpty(colSearchInfo.getAccessModule()) && !"hId".equals(colSearchInfo.getAccessField())) {
                        accessModule = colSearchInfo.getAccessModule();
                    }

                    boolean isPosMemInc = false;
                    if (AppManager.getApp("ce01_poscore")!=null)
                        isPosMemInc = MacUtil.isIn(field.getName(), "memId") && ddTable.getColumn().containsKey("memId");

                    boolean isAIId = false;
                    // dAICode accepts cusId or cus columns and cAICode accepts venId or ven
                    // columns; with the other-AR/AP setting on, both also accept staffId,
                    // cnDeptId, memId and the listed access modules.
                    if ("dAICode".equals(defPattern.getCode()) && ("cusId".equals(field.getName()) || "cus".equals(accessModule) || (enableARAP && (MacUtil.isIn(field.getName(), "venId", "staffId", "cnDeptId", "memId") || MacUtil.isIn(accessModule, "cus", "ven", "staff", "dept", "poscoreMember"))))) {
                        isAIId = true;
                    } else if ("cAICode".equals(defPattern.getCode()) && ("venId".equals(field.getName()) || "ven".equals(accessModule) || (enableARAP && (MacUtil.isIn(field.getName(), "cusId", "staffId", "cnDeptId", "memId") || MacUtil.isIn(accessModule, "cus", "ven", "staff", "dept", "poscoreMember"))))) {
                        isAIId = true;
                    }

                    // The continue skips a column unless at least one of the listed conditions
                    // holds.
                    if (!((incAIId && isIn(field.getName(), "AIId", "memId")) || isPosMemInc || isAIId || !defPattern.getType().equals("lookup") || defPattern.getCode().equals(pattern.getCode()) || (colSearchInfo != null && defSearchInfo != null && !StringLib.isEmpty(colSearchInfo.getAccessModule()) && colSearchInfo.getAccessModule().equals(defSearchInfo.getAccessModule())))) {
                        continue;
                    }

                    // The table folder is added just before its first qualifying column, so tables
                    // without any match add nothing.
                    if (!addTableFolder) {
                        treeData.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
                        addTableFolder = true;
                    }
                    treeData.addNode(new TreeComboNode(tableName + "." + field.getName(), tableName, CawGlobal.getMess(field.getMess()), tableName + "." + field.getName()));
                }
            }
        }
    }

    /**
     * Date choices: the table folder is always added, then datetime columns that are tDate,
     * iniDate, user-defined or flagged inVoucherFilter, keyed and valued as table.column.
     */
    private void addTreeField(TreeComboData treeData, String tableName, DdTable ddTable) {
        treeData.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
        for (DdColumn field : ddTable.getColumn().values()) {
            if (!MacUtil.isIn(field.getName(), "itemNo", "footerKey", "ce01MenuCode", "ce01Module", "sysJson", "useAccess")) {
                if (field.getType().equals("datetime")) {
                    if (MacUtil.isIn(field.getName(), "tDate", "iniDate") || field.isUdf() || ConvertLib.toBoolean(field.getParam("inVoucherFilter"))) {
                        treeData.addNode(new TreeComboNode(tableName + "." + field.getName(), tableName, CawGlobal.getMess(field.getMess()), tableName + "." + field.getName()));
                    }
                }
            }
        }
    }

    /**
     * Builds the module combo: a blank entry, then the menu modules returned by createModuleList
     * that pass the filter, each copied before its label key is replaced by the translated
     * message.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setModuleList() {
        ArrayList<ComboOption> list = new ArrayList<ComboOption>();

        ComboOption option = new ComboOption();
        option.setLabel("--");
        option.setValue("");
        list.add(option);

        List<MessComboOption> moduleList = MacBeanUtil.createModuleList(getBeId(), new MenuFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String code) {
                MenuItemConfig menu = CawGlobal.getNavMenu(code);
                if (menu != null && !StringLib.isEmpty(menu.getModule())) {
                    // jl and extjl menus are never offered; other menus must pass
                    // isModuleIncluded.
                    if (isIn(menu.getModule(), "jl", "extjl")) {
                        return false;
                    }

                    return isModuleIncluded(menu.getModule());
                }
                return false;
            }
        });

        // The raw cast lets the MessComboOption list be walked as ComboOption elements.
        for (ComboOption op : (List<ComboOption>) (List) moduleList) {
            ComboOption nop = ClassLib.copyObject(op);
            nop.setLabel(CawGlobal.getMess(nop.getLabel()));
            list.add(nop);
        }
        setVariable("moduleList", list);
    }

    /**
     * Fills descriptions for every rule row that has a defMess key.
     */
    public void setRuleMess() {
        SqlTable accdfrule = getEntity().getData("accdfrule");
        for (int rec : accdfrule) {
            setRuleMess(accdfrule, rec);
        }
    }

    /**
     * With a single desc column the defMess message replaces desc. With multilingual desc columns
     * each non-expired language's desc_ column is filled only while still empty, so translations
     * already entered are kept.
     */
    public void setRuleMess(SqlTable accdfrule, int rowIndex) {
        if (!StringLib.isEmpty(accdfrule.getValueStr(rowIndex, "defMess"))) {
            if (!MessLib.isUseI18n("accdfrule", "desc")) {
                accdfrule.setValue(rowIndex, "desc", CawGlobal.getMess(accdfrule.getValueStr(rowIndex, "defMess")));
            } else {
                MessInfo info = MessLib.getMessInfo();
                for (MyMessLang lang : info.getI18nLangList()) {
                    if (!lang.isExpired()) {
                        String key = "desc_" + lang.getKey();
                        if (StringLib.isEmpty(accdfrule.getValueStr(rowIndex, key))) {
                            accdfrule.setValue(rowIndex, key, CawGlobal.getMess(lang.getLang(), accdfrule.getValueStr(rowIndex, "defMess")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the accDF editor lists modules, namely those FinanceUtil accepts as posting modules for
     * the entity; other editors get just the blank entry.
     */
    private boolean isModuleIncluded(String moduleName) {
        if (getModule().equals("accDF")) {
            return FinanceUtil.checkPostingModule(getBeId(), moduleName);
        }
        return false;
    }

    /**
     * Lists the module's tables that have a dictionary entry, skipping the _black, _white, _attach
     * and _beshare side tables, after a blank first entry; an unknown module leaves only the blank
     * entry.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setTableList(String moduleName) {
        tableList.clear();

        ComboOption option = new ComboOption();
        option.setLabel("--");
        option.setValue("");
        ((List) tableList).add(option);

        Module module = CawGlobal.getModule(moduleName);
        if (module != null) {
            for (String tableName : module.getTable().keySet()) {
                if (!tableName.endsWith("_black") && !tableName.endsWith("_white") && !tableName.endsWith("_attach") && !tableName.endsWith("_beshare")) {

                    DdTable table = CawGlobal.getDDTable(tableName);
                    if (table != null) {
                        option = new ComboOption();
                        option.setLabel(CawGlobal.getMess(table.getMess()));
                        option.setValue(table.getName());
                        ((List) tableList).add(option);
                    }
                }
            }
        }
    }

    /**
     * True when the voucher service reports that the rule is already in use; set by chkRuleUsed.
     */
    private boolean ruleUsed = false;

    public boolean isRuleUsed() {
        return ruleUsed;
    }

    public void setRuleUsed(boolean ruleUsed) {
        this.ruleUsed = ruleUsed;
    }

    /**
     * Asks the voucher web service for this rule's module data, expecting exactly two tables. A
     * positive postCount in the first disables saving and deleting; a positive one in the second
     * sets ruleUsed. Unsaved records and any other answer leave both untouched after the reset.
     */
    private void chkRuleUsed(String moduleName) {
        setRuleUsed(false);
        if (getMainData().getLong(1, "id") != 0) {
            List<SqlTable> dataInfo = ErpQueryUtil.getWsDataList("erp/ac/voucher/moduleData/" + getMainData().getLong(1, "id"));

            if (dataInfo != null && dataInfo.size() == 2) {
                SqlTable postTable = dataInfo.get(0);
                if (postTable != null && postTable.size() > 0 && postTable.getValueNum(1, "postCount") > 0) {
                    saveRight = false;

                    // The toolbar state object is taken from the controller's ToolbarStatus
                    // variable.
                    ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
                    ts.getDelete().setDisable(true);
                    ts.getSave().setDisable(true);
                }
                SqlTable usedTable = dataInfo.get(1);
                if (usedTable != null && usedTable.size() > 0 && usedTable.getValueNum(1, "postCount") > 0) {
                    setRuleUsed(true);
                }
            }
        }
    }

    /**
     * Seeds accdfrule with default rows from the module's cached JlConf. An item is used when
     * enabled, its app flag is on, every chkVarCond variable is true and its accDFModule matches
     * this editor. Each row is added through the grid's addRow event, filled from the item, given
     * its field maps and caption, and the grid is ordered by defaultOrder.
     */
    private void processDefaultRule(String moduleName) {
        JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", moduleName);
        if (conf == null) {
            return;
        }

        int currentIndex = 0;

        // Requires the rendered accdfrule EditTable and a module name; without them no row is
        // added.
        UIComponent comp = WebUtil.findComponent("accdfrule");
        if (!StringLib.isEmpty(moduleName) && comp != null && comp instanceof EditTable) {
            EditTable eTable = (EditTable) comp;

            SqlTable accdfrule = getEntity().getData("accdfrule");
            for (String key : conf.getItemMap().keySet()) {
                JlConfItem item = conf.getItemMap().get(key);
                if (!item.isEnable() || !MacUtil.getFlag(item.getApp())) {
                    continue;
                }

                if (!StringLib.isEmpty(item.getChkVarCond())) {
                    // chkVarCond is a semicolon list of view variable names. Example: enabledVat;
                    // tests only enabledVat, since empty segments leave condPass unchanged; one
                    // false variable drops the item.
                    String[] conds = item.getChkVarCond().split(";");
                    boolean condPass = true;
                    for (String cond : conds) {
                        if (!StringLib.isEmpty(cond)) {
                            condPass = ConvertLib.toBoolean(getVariable(cond));
                        }
                        if (!condPass) {
                            break;
                        }
                    }

                    if (!condPass) {
                        continue;
                    }
                }

                if (!getModule().equals(item.getAccDFModule())) { /* If the rule does not belong to current module, no need to create default rule */
                    continue;
                }

                // triggerTableEvent returns false when the grid refuses the new row, and that item
                // is then skipped.
                boolean flag = getTableModel("accdfrule").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag) {
                    // getNewIndex gives the row just added, whose footerKey was set while the row
                    // was added.
                    currentIndex = eTable.getNewIndex();

                    String footerKey = accdfrule.getValueStr(currentIndex, "footerKey");
                    accdfrule.setValue(currentIndex, "defaultOrder", item.getOrder());
                    accdfrule.setValue(currentIndex, "sysUse", true);
                    accdfrule.setValue(currentIndex, "ruleType", item.getType());
                    accdfrule.setValue(currentIndex, "sourceTableName", item.getSourceTable());
                    accdfrule.setValue(currentIndex, "defMess", item.getMess());
                    setRuleMess(accdfrule, currentIndex);
                    accdfrule.setValue(currentIndex, "sourceAccMapping", item.getSourceAccMapping());
                    if (!StringLib.isEmpty(item.getSourceAccMapping())) {
                        accdfrule.setValue(currentIndex, "markSource", true);
                    }
                    accdfrule.setValue(currentIndex, "source3pdTable", item.getSource3pdTable());
                    accdfrule.setValue(currentIndex, "useMainAccount", item.isUseMainAcc());
                    accdfrule.setValue(currentIndex, "accIdFromSource", item.isUseSourceAcc());
                    accdfrule.setValue(currentIndex, "accFormula", item.getAccFormula());
                    // Splits accFormula as prepareForData does, except that a third-party
                    // reference also turns off accIdFromSource, a plain id also sets accId, and a
                    // reference not in two parts stays in accFormula.
                    if (!StringLib.isEmpty(item.getAccFormula())) {
                        if (item.getAccFormula().contains(".")) {
                            if (item.getAccFormula().split("\\.").length == 2) {
                                if (item.isUse3pdAcc()) {
                                    accdfrule.setValue(currentIndex, "3pdField_display", item.getAccFormula());
                                    accdfrule.setValue(currentIndex, "use3pdAccount", true);
                                    accdfrule.setValue(currentIndex, "accIdFromSource", false);
                                } else {
                                    accdfrule.setValue(currentIndex, "accField_display", item.getAccFormula());
                                }
                            }
                        } else {
                            accdfrule.setValue(currentIndex, "accId_display", ConvertLib.toLong(item.getAccFormula()));
                            accdfrule.setValue(currentIndex, "accId", ConvertLib.toLong(item.getAccFormula()));
                        }
                    }

                    accdfrule.setValue(currentIndex, "amtFormula", item.getAmtFormula());
                    accdfrule.setValue(currentIndex, "domAmtFormula", item.getDomAmtFormula());
                    accdfrule.setValue(currentIndex, "directionFormula", item.getDirection());
                    accdfrule.setValue(currentIndex, "forceDirection", false);

                    // The item's direction is mirrored into isDr and isCr, with only Debit setting
                    // isDr.
                    int direction = item.getDirection();
                    accdfrule.setValue(currentIndex, "isDr", direction == ErpStaticVar.AccountDirection.Debit);
                    accdfrule.setValue(currentIndex, "isCr", direction != ErpStaticVar.AccountDirection.Debit);
                    accdfrule.setValue(currentIndex, "isAdj", item.isAdj());

                    accdfrule.setValue(currentIndex, "accDescFormula", item.getAccDescFormula());
                    accdfrule.setValue(currentIndex, "particularFormula", item.getParticularFormula());
                    accdfrule.setValue(currentIndex, "sourceMappingKeyFormula", item.getSourceMappingKeyFormula());
                    accdfrule.setValue(currentIndex, "sourceTableKeyFormula", item.getSourceTableKeyFormula());
                    accdfrule.setValue(currentIndex, "aiRefModuleFieldName", item.getAiRefModuleField());
                    accdfrule.setValue(currentIndex, "aiRefIdFieldName", item.getAiRefIdField());
                    accdfrule.setValue(currentIndex, "aiRefLotFieldName", item.getAiRefLotField());
                    // The item's conditions are turned into filter JSON; an item without
                    // conditions leaves condFormula untouched.
                    String condFormula = getDefaultCond(item);
                    if (!StringLib.isEmpty(condFormula)) {
                        accdfrule.setValue(currentIndex, "condFormula", condFormula);
                    }

                    // Currency, rate and date fields come as table.column strings; a value not in
                    // two parts is ignored.
                    if (!StringLib.isEmpty(item.getCurField())) {
                        String[] array = item.getCurField().split("\\.");
                        if (array.length == 2) {
                            accdfrule.setValue(currentIndex, "curTableName", array[0]);
                            accdfrule.setValue(currentIndex, "curFieldName", array[1]);
                        }
                    }

                    if (!StringLib.isEmpty(item.getRateField())) {
                        String[] array = item.getRateField().split("\\.");
                        if (array.length == 2) {
                            accdfrule.setValue(currentIndex, "rateTableName", array[0]);
                            accdfrule.setValue(currentIndex, "rateFieldName", array[1]);
                        }
                    }

                    if (!StringLib.isEmpty(item.getDateField())) {
                        String[] array = item.getDateField().split("\\.");
                        if (array.length == 2) {
                            accdfrule.setValue(currentIndex, "dateTableName", array[0]);
                            accdfrule.setValue(currentIndex, "dateFieldName", array[1]);
                        }
                    }
                    // The item's own field mappings are written under the row's footerKey.
                    processDefaultFieldMapping(footerKey, item);
                    updateCondBtn(accdfrule, currentIndex);
                }
            }
            // Rows are sorted by defaultOrder and partial update is switched off, so the whole
            // grid is redrawn.
            MacSqlTableLib.changeOrder(accdfrule, "defaultOrder");
            eTable.setPartialUpdate(false);
        }
    }

    /**
     * Adds field-map rows for the item's mappings whose field exists among the entity's mapping
     * fields. A mappingField tbl.col splits into sourceTable tbl and sourceField col; a bare name
     * becomes sourceField with an empty sourceTable.
     */
    private void processDefaultFieldMapping(String footerKey, JlConfItem item) {
        SqlTable accdfrulefieldmap = getEntity().getData("accdfrulefieldmap");
        for (JlConfMapping mapping : item.getFields()) {
            if (!MappingHandlerLib.isFieldExists(getBeId(), mapping.getFieldName()))
                continue;
            int rec = accdfrulefieldmap.addRow();
            accdfrulefieldmap.setValue(rec, "footerKey", footerKey);
            accdfrulefieldmap.setValue(rec, "fieldName", mapping.getFieldName());
            accdfrulefieldmap.setValue(rec, "fieldType", mapping.getFieldType());
            accdfrulefieldmap.setValue(rec, "defValue", mapping.getDefValue());
            if (!StringLib.isEmpty(mapping.getMappingField())) {
                String[] array = mapping.getMappingField().split("\\.");
                if (array.length == 2) {
                    accdfrulefieldmap.setValue(rec, "sourceTable", array[0]);
                    accdfrulefieldmap.setValue(rec, "sourceField", array[1]);
                } else {
                    accdfrulefieldmap.setValue(rec, "sourceTable", "");
                    accdfrulefieldmap.setValue(rec, "sourceField", mapping.getMappingField());
                }
            }
        }
    }

    /**
     * Builds a JSON object with mode and and a criterias array of field, operator and value
     * entries, upper-casing operators and turning values into text. Example: one condition on
     * status with operator eq and value 1 gives a single criterion status, EQ, 1. An item without
     * conditions gives an empty string.
     */
    private String getDefaultCond(JlConfItem item) {
        if (item.getConds().size() == 0) {
            return "";
        }
        JSONObject condObj = new JSONObject();
        JSONArray criteriasList = new JSONArray();
        for (JlConfCond cond : item.getConds()) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("field", cond.getField());
            jsonItem.put("operator", cond.getOperator().toUpperCase());
            jsonItem.put("value", ConvertLib.toString(cond.getValue()));
            criteriasList.add(jsonItem);
        }
        condObj.put("mode", "and");
        condObj.put("criterias", criteriasList);
        return condObj.toJSONString();
    }

    /**
     * Replaces a row's field maps with defaults for a table. The row's old maps go first; an empty
     * table name stops there. Date, currency and rate columns come from the main table when it has
     * them, else from the given table, and each mapping field is mapped from the given table or
     * else from the main table.
     */
    private void processDefaultTableSetting(int rowIndex, String tableName) {
        SqlTable accdfrule = getEntity().getData("accdfrule");
        final String footerKey = accdfrule.getValueStr(rowIndex, "footerKey");
        clearMappingTableSetting(footerKey);
        if (StringLib.isEmpty(tableName)) {
            return;
        }
        DdTable dTable = CawGlobal.getDDTable(tableName);
        DdTable mainTable = CawGlobal.getDDTable(moduleTableName);

        // tDate on the main table wins over tDate on the given table; when neither has it, the
        // row's date columns are left as they were.
        if (mainTable.getColumn().containsKey("tDate")) {
            accdfrule.setValue(rowIndex, "dateTableName", moduleTableName);
            accdfrule.setValue(rowIndex, "dateFieldName", "tDate");
        } else if (dTable.getColumn().containsKey("tDate")) {
            accdfrule.setValue(rowIndex, "dateTableName", tableName);
            accdfrule.setValue(rowIndex, "dateFieldName", "tDate");
        }

        // Currency and rate are taken only as a pair, curId with rate, from one table.
        if (mainTable.getColumn().containsKey("curId") && mainTable.getColumn().containsKey("rate")) {
            accdfrule.setValue(rowIndex, "curTableName", moduleTableName);
            accdfrule.setValue(rowIndex, "curFieldName", "curId");
            accdfrule.setValue(rowIndex, "rateTableName", moduleTableName);
            accdfrule.setValue(rowIndex, "rateFieldName", "rate");
        } else if (dTable.getColumn().containsKey("curId") && dTable.getColumn().containsKey("rate")) {
            accdfrule.setValue(rowIndex, "curTableName", tableName);
            accdfrule.setValue(rowIndex, "curFieldName", "curId");
            accdfrule.setValue(rowIndex, "rateTableName", tableName);
            accdfrule.setValue(rowIndex, "rateFieldName", "rate");
        }
        processDefaultFieldMapping(footerKey, tableName, dTable, mainTable);
    }

    /**
     * Deletes every field-map row carrying the given footerKey.
     */
    private void clearMappingTableSetting(final String footerKey) {
        ITableDelete delete = new TableDeleteAdapter(getEntity().getData("accdfrulefieldmap")) {
            @Override
            public boolean condition() {
                return src.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();
    }

    /**
     * For each of the entity's mapping fields, maps the column of the given table when it has one,
     * else the main-table column; fields found in neither get no row. A null given table adds
     * nothing.
     */
    private void processDefaultFieldMapping(String footerKey, String tableName, DdTable dTable, DdTable mainTable) {
        SqlTable fieldmapTable = getEntity().getData("accdfrulefieldmap");
        if (dTable != null) {
            for (String fieldName : MappingHandlerLib.getMappingField(getBeId())) {
                if (dTable.getColumn().containsKey(fieldName)) {
                    addFieldMapping(fieldmapTable, footerKey, tableName, fieldName);
                } else if (mainTable != null && mainTable.getColumn().containsKey(fieldName)) {
                    addFieldMapping(fieldmapTable, footerKey, moduleTableName, fieldName);
                }
            }
        }
    }

    /**
     * Appends a field-type map of one column and writes it to the last row, which is the row
     * addRow just added.
     */
    private void addFieldMapping(SqlTable fieldmapTable, String footerKey, String tableName, String fieldName) {
        fieldmapTable.addRow();
        fieldmapTable.setValue(fieldmapTable.size(), "fieldName", fieldName);
        fieldmapTable.setValue(fieldmapTable.size(), "fieldType", "field");
        fieldmapTable.setValue(fieldmapTable.size(), "sourceTable", tableName);
        fieldmapTable.setValue(fieldmapTable.size(), "sourceField", fieldName);
        fieldmapTable.setValue(fieldmapTable.size(), "footerKey", footerKey);
    }

    /**
     * Rewrites the AI-field mappings of a row after its AI references change, in the open
     * mappingTable when showAi is set, else in the stored rows with the row's footerKey. An AI
     * module reference turns every AI field into source type; a lookup AI id field does so for AI
     * fields present in the looked-up module's main table. Otherwise source-type AI fields are
     * bound back to tables.
     */
    private void processMappingField(boolean showAi, String refField, int rowIndex) {
        SqlTable accdfrule = getEntity().getData("accdfrule");
        SqlTable accdfrulefieldmap = getEntity().getData("accdfrulefieldmap");

        String footerKey = accdfrule.getValueStr(rowIndex, "footerKey");
        String sourceTableName = accdfrule.getValueStr(rowIndex, "sourceTableName");
        String aiRefModuleFieldName = accdfrule.getValueStr(rowIndex, "aiRefModuleFieldName");
        String aiRefIdFieldName = accdfrule.getValueStr(rowIndex, "aiRefIdFieldName");
        if (StringLib.isEmpty(sourceTableName)) {
            return;
        }

        // A module reference without an id field is cleared on the row and treated as empty below.
        if (StringLib.isEmpty(aiRefIdFieldName)) {
            accdfrule.setValue(rowIndex, "aiRefModuleFieldName", "");
            aiRefModuleFieldName = "";
        }
        // Stays true when neither reference could be applied, which sends control to the fallback
        // below.
        boolean fixData = true;

        if (!StringLib.isEmpty(aiRefModuleFieldName)) {
            fixData = false;
            if (showAi) {
                for (MappingField field : mappingTable) {
                    if (isAIField(field.getFieldName())) {
                        field.setFieldType("source");
                        field.setTargetField(field.getFieldName());
                        field.setTargetTable("");
                        field.setTargetValue(field.getTargetField());
                    }
                }
            } else {
                for (int rec = 1; rec <= accdfrulefieldmap.size(); rec++) {
                    if (footerKey.equals(accdfrulefieldmap.getValueStr(rec, "footerKey"))) {
                        if (isAIField(accdfrulefieldmap.getValueStr(rec, "fieldName"))) {
                            accdfrulefieldmap.setValue(rec, "fieldType", "source");
                            accdfrulefieldmap.setValue(rec, "sourceTable", "");
                            accdfrulefieldmap.setValue(rec, "sourceField", accdfrulefieldmap.getValueStr(rec, "fieldName"));
                        }
                    }
                }
            }
        } else if (!StringLib.isEmpty(aiRefIdFieldName)) {
            // The id field's pattern leads, through its search's access module, to that module's
            // main table; any missing link keeps fixData true.
            CawPattern pattern = CawGlobal.getPattern(CawGlobal.getDDTable(sourceTableName).getColumn().get(aiRefIdFieldName).getDefPattern());
            if (pattern != null && pattern.getType().equals("lookup")) {
                StSearchInfo stSearch = CawGlobal.getSearchInfo(pattern.getCode());
                if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                    Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                    if (chkModule != null) {
                        DdTable ddTable = CawGlobal.getDDTable(chkModule.getMainTable());
                        if (ddTable != null) {
                            fixData = false;
                            if (showAi) {
                                for (MappingField field : mappingTable) {
                                    if (isAIField(field.getFieldName()) && ddTable.getColumn().containsKey(field.getFieldName())) {
                                        field.setFieldType("source");
                                        field.setTargetField(field.getFieldName());
                                        field.setTargetTable("");
                                        field.setTargetValue(field.getTargetField());
                                    }
                                }
                            } else {
                                for (int rec = 1; rec <= accdfrulefieldmap.size(); rec++) {
                                    String fieldName = accdfrulefieldmap.getValueStr(rec, "fieldName");
                                    if (footerKey.equals(accdfrulefieldmap.getValueStr(rec, "footerKey"))) {
                                        if (isAIField(fieldName) && ddTable.getColumn().containsKey(fieldName)) {
                                            accdfrulefieldmap.setValue(rec, "fieldType", "source");
                                            accdfrulefieldmap.setValue(rec, "sourceTable", "");
                                            accdfrulefieldmap.setValue(rec, "sourceField", fieldName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fallback: each source-type AI field binds to the same column of the source table, then
        // of the main table, else turns into a value type with no target.
        if (fixData) {
            DdTable mdTable = CawGlobal.getDDTable(moduleTableName);
            DdTable ddTable = CawGlobal.getDDTable(sourceTableName);

            if (showAi) {
                for (MappingField field : mappingTable) {
                    if (isAIField(field.getFieldName()) && field.getFieldType().equals("source")) {
                        if (ddTable != null && ddTable.getColumn().containsKey(field.getFieldName())) {
                            field.setFieldType("field");
                            field.setTargetField(field.getFieldName());
                            field.setTargetTable(sourceTableName);
                            field.setTargetValue(field.getTargetTable() + "." + field.getTargetField());
                        } else if (mdTable != null && mdTable.getColumn().containsKey(field.getFieldName())) {
                            field.setFieldType("field");
                            field.setTargetField(field.getFieldName());
                            field.setTargetTable(moduleTableName);
                            field.setTargetValue(field.getTargetTable() + "." + field.getTargetField());
                        } else {
                            field.setFieldType("value");
                            field.setTargetField("");
                            field.setTargetTable("");
                            field.setTargetValue("");
                        }
                    }
                }
            } else {
                for (int rec = 1; rec <= accdfrulefieldmap.size(); rec++) {
                    String fieldName = accdfrulefieldmap.getValueStr(rec, "fieldName");
                    String fieldType = accdfrulefieldmap.getValueStr(rec, "fieldType");

                    if (footerKey.equals(accdfrulefieldmap.getValueStr(rec, "footerKey"))) {
                        if (isAIField(fieldName) && fieldType.equals("source")) {
                            if (ddTable != null && ddTable.getColumn().containsKey(fieldName)) {
                                accdfrulefieldmap.setValue(rec, "fieldType", "field");
                                accdfrulefieldmap.setValue(rec, "sourceTable", sourceTableName);
                                accdfrulefieldmap.setValue(rec, "sourceField", fieldName);
                            } else if (mdTable != null && mdTable.getColumn().containsKey(fieldName)) {
                                accdfrulefieldmap.setValue(rec, "fieldType", "field");
                                accdfrulefieldmap.setValue(rec, "sourceTable", moduleTableName);
                                accdfrulefieldmap.setValue(rec, "sourceField", fieldName);
                            } else {
                                accdfrulefieldmap.setValue(rec, "fieldType", "value");
                                accdfrulefieldmap.setValue(rec, "sourceTable", "");
                                accdfrulefieldmap.setValue(rec, "sourceField", "");
                            }
                        }
                    }
                }
            }
        }
        // Only the in-memory list is shown in the open panel, so only then is the panel redrawn.
        if (showAi) {
            WebUtil.update("mappingPanel");
        }
    }

    /**
     * Closes the open panel without applying it and opens the named panel for rec.
     */
    private void resetVarStatus(int rec, String field) {
        resetVarStatus(rec, field, false);
    }

    /**
     * Switches the side panel. The show* flags are set for the panel named by field; the
     * previously open panel (currentField) is copied into rowIndex's row when needUpdate is set,
     * and its variables are cleared; then rec's values are loaded into the new panel's variables.
     * amtFormula shows amount and currency, condBtn the row filter, otherBtn date, texts and
     * mapping, aiBtn the AI mapping, and an empty field closes all.
     */
    private void resetVarStatus(int rec, String field, boolean needUpdate) {
        setVariable("showFooterCond", field.equals("condBtn"));
        setVariable("showAmt", field.equals("amtFormula"));
        setVariable("showCur", field.equals("amtFormula"));
        setVariable("showMapping", field.equals("otherBtn") || field.equals("aiBtn"));
        setVariable("showDate", field.equals("otherBtn"));
        setVariable("showParticular", field.equals("otherBtn"));
        setVariable("showAccdesc", field.equals("otherBtn"));

        // When no panel is shown, the grid's button highlighting is reset.
        if (!ConvertLib.toBoolean(getVariable("showFooterCond")) && !ConvertLib.toBoolean(getVariable("showAmt")) && !ConvertLib.toBoolean(getVariable("showCur")) && !ConvertLib.toBoolean(getVariable("showMapping")) && !ConvertLib.toBoolean(getVariable("showDate")) && !ConvertLib.toBoolean(getVariable("showParticular")) && !ConvertLib.toBoolean(getVariable("showAccdesc"))) {
            MacWebUtil.resetEditTableBtnClass("accdfrule", 0, 0);
        }

        //save old content if changed
        String currentField = ConvertLib.toString(getVariable("currentField"));
        setVariable("lastField", currentField);
        if (!StringLib.isEmpty(currentField)) {
            if (rowIndex != 0) {
                SqlTable accdfrule = getEntity().getData("accdfrule");
                boolean dataChange = false;
                // Each copy compares the row column with its panel variable and writes only real
                // differences, setting dataChange. Example: only rateField_value changed, so one
                // column is written and the row is marked modified once.
                switch (ConvertLib.toString(getVariable("lastField"))) {
                    case "amtFormula":
                        if (needUpdate) {
                            String[] src = {"amtFormula", "domAmtFormula", "curTableName", "curFieldName", "rateTableName", "rateFieldName"};
                            String[] tar = {"amtFormula", "domAmtFormula", "curTable_value", "curField_value", "rateTable_value", "rateField_value"};

                            for (int i = 0; i < src.length; i++) {
                                String tarValue = ConvertLib.toString(getVariable(tar[i]));
                                if (!accdfrule.getValueStr(rowIndex, src[i]).equals(tarValue)) {
                                    dataChange = true;
                                    accdfrule.setValue(rowIndex, src[i], tarValue);
                                }
                            }
                        }
                        // The amount panel's variables are cleared whether or not they were
                        // applied.
                        setVariable("amtFormula", "");
                        setVariable("domAmtFormula", "");
                        setVariable("curField", "");
                        setVariable("curTable_value", "");
                        setVariable("curField_value", "");
                        setVariable("rateField", "");
                        setVariable("rateTable_value", "");
                        setVariable("rateField_value", "");
                        break;
                    case "condBtn":
                        // The row filter is stored as JSON of filterData together with the
                        // condDesc caption, and the button caption is refreshed.
                        if (needUpdate) {
                            String[] src = {"condFormula", "condDesc"};
                            String[] tar = new String[]{MacJSONUtil.objectToJson(getFilterData()), ConvertLib.toString(getVariable("condDesc"))};

                            for (int i = 0; i < src.length; i++) {
                                if (!accdfrule.getValueStr(rowIndex, src[i]).equals(tar[i])) {
                                    dataChange = true;
                                    accdfrule.setValue(rowIndex, src[i], tar[i]);
                                }
                            }
                            updateCondBtn(accdfrule, rowIndex);
                        }
                        // The row filter and its fields are reset after the condition panel
                        // closes.
                        setFilterFields(new FilterFieldData());
                        setFilterData(new FilterGroupDto());
                        break;
                    case "otherBtn":
                        if (needUpdate) {
                            String[] src = {"accDescFormula", "particularFormula", "dateTableName", "dateFieldName"};
                            String[] tar = {"accDescFormula", "particularFormula", "dateTable_value", "dateField_value"};

                            for (int i = 0; i < src.length; i++) {
                                String tarValue = ConvertLib.toString(getVariable(tar[i]));
                                if (!accdfrule.getValueStr(rowIndex, src[i]).equals(tarValue)) {
                                    dataChange = true;
                                    accdfrule.setValue(rowIndex, src[i], tarValue);
                                }
                            }
                            // Mapping rows count as a change when updateMappingData finds any
                            // difference for the non-AI maps.
                            dataChange |= updateMappingData(accdfrule.getValueStr(rowIndex, "footerKey"), false);
                        }
                        setVariable("accDescFormula", "");
                        setVariable("particularFormula", "");
                        setVariable("dateField", "");
                        setVariable("dateTable_value", "");
                        setVariable("dateField_value", "");
                        mappingTable.clear();
                        // showAI 0 means no mapping list; the other panel uses -1 and the AI panel
                        // 1, which addFieldList reads to filter fields.
                        setVariable("showAI", 0);
                        availableFieldList.clear();
                        break;
                    case "aiBtn":
                        if (needUpdate) {
                            // Only the AI maps are rewritten by the AI panel.
                            dataChange = updateMappingData(accdfrule.getValueStr(rowIndex, "footerKey"), true);
                        }
                        mappingTable.clear();
                        setVariable("showAI", 0);
                        availableFieldList.clear();
                        break;
                    default:
                        break;
                }
                if (dataChange) {
                    MacBeanUtil.setModifyField(accdfrule, rowIndex);
                }
            }
        }

        // The new panel name is stored before its values are loaded, so the next switch knows what
        // to save.
        setVariable("currentField", field);
        if (!StringLib.isEmpty(ConvertLib.toString(getVariable("currentField")))) {
            if (rec != 0) {
                SqlTable accdfrule = getEntity().getData("accdfrule");
                boolean allowUpdate = true;
                if (field.equals("condBtn")) {
                    // For the condition panel, a row is not updatable when no module table is
                    // known or its source is the main table.
                    allowUpdate = !StringLib.isEmpty(moduleTableName) && !moduleTableName.equals(accdfrule.getValueStr(rec, "sourceTableName"));
                }
                // The allowUpdate view variable receives true when saveRight is off or the panel
                // is not updatable for this row.
                setVariable("allowUpdate", !saveRight || !allowUpdate);
                switch (ConvertLib.toString(getVariable("currentField"))) {
                    case "amtFormula":
                        // Amount panel: formulas plus currency and rate, each as a caption built
                        // by getColumnMess and as stored table and column values.
                        setVariable("domAmtFormula", accdfrule.getValueStr(rec, "domAmtFormula"));
                        setVariable("amtFormula", accdfrule.getValueStr(rec, "amtFormula"));
                        setVariable("curField", getColumnMess(accdfrule.getValueStr(rec, "curTableName"), accdfrule.getValueStr(rec, "curFieldName")));
                        setVariable("curTable_value", accdfrule.getValueStr(rec, "curTableName"));
                        setVariable("curField_value", accdfrule.getValueStr(rec, "curFieldName"));
                        setVariable("rateField", getColumnMess(accdfrule.getValueStr(rec, "rateTableName"), accdfrule.getValueStr(rec, "rateFieldName")));
                        setVariable("rateTable_value", accdfrule.getValueStr(rec, "rateTableName"));
                        setVariable("rateField_value", accdfrule.getValueStr(rec, "rateFieldName"));
                        break;
                    case "condBtn":
                        // The stored row filter is parsed back, and an empty one gives a fresh
                        // group.
                        if (!StringLib.isEmpty(accdfrule.getValueStr(rec, "condFormula"))) {
                            setFilterData(MacJSONUtil.jsonToObject(accdfrule.getValueStr(rec, "condFormula"), FilterGroupDto.class));
                        } else {
                            setFilterData(new FilterGroupDto());
                        }
                        if (needUpdate) {
                            accdfrule.setValue(rowIndex, "condDesc", ConvertLib.toString(getVariable("condDesc")));
                            setVariable("condDesc", "");
                        } else {
                            setVariable("condDesc", accdfrule.getValueStr(rec, "condDesc"));
                        }
                        // Row filter fields come from filterable main-table columns and from the
                        // row's source table.
                        setFilterFields(getFilterField(getMainData().getValueStr(1, "module"), accdfrule.getValueStr(rec, "sourceTableName"), false));
                        break;
                    case "otherBtn":
                        setVariable("accDescFormula", accdfrule.getValueStr(rec, "accDescFormula"));
                        setVariable("particularFormula", accdfrule.getValueStr(rec, "particularFormula"));
                        setVariable("dateField", getColumnMess(accdfrule.getValueStr(rec, "dateTableName"), accdfrule.getValueStr(rec, "dateFieldName")));
                        setVariable("dateTable_value", accdfrule.getValueStr(rec, "dateTableName"));
                        setVariable("dateField_value", accdfrule.getValueStr(rec, "dateFieldName"));
                        // -1 selects the non-AI field list and non-AI stored maps.
                        setVariable("showAI", -1);
                        resetFieldMapping(accdfrule.getValueStr(rec, "footerKey"), false);
                        addFieldList(MappingHandlerLib.getMappingField(getBeId()), CawGlobal.getDDTable("t"));
                        break;
                    case "aiBtn":
                        // 1 selects the AI field list and the AI stored maps.
                        setVariable("showAI", 1);
                        resetFieldMapping(accdfrule.getValueStr(rec, "footerKey"), true);
                        addFieldList(MappingHandlerLib.getMappingField(getBeId()), CawGlobal.getDDTable("t"));
                        // For the AI panel, a row whose account comes from the source sets the
                        // allowUpdate variable true even when saving is allowed.
                        if (saveRight && allowUpdate) {
                            if (accdfrule.getBoolean(rec, "accIdFromSource")) {
                                setVariable("allowUpdate", true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        WebUtil.update("footerSettingPanel");
    }

    /**
     * Replaces the stored maps of one row and one kind, AI or not, with mappingTable, and reports
     * whether anything differs. Each deleted row leaves its key string in keyList; each new row's
     * key is struck off, and a new key not in the list or a key left over means a change.
     */
    private boolean updateMappingData(final String footerKey, final boolean isAI) {
        SqlTable fieldmapTable = getEntity().getData("accdfrulefieldmap");
        boolean dataChange = false;

        // Keys join the five columns below, so any difference in name, type, default value or
        // source marks a change.
        final List<String> keyList = ListLib.newList();
        final String[] keys = {"fieldName", "fieldType", "defValue", "sourceTable", "sourceField"};
        ITableDelete delete = new TableDeleteAdapter(fieldmapTable) {
            @Override
            public boolean condition() {
                // Only rows of this footerKey whose field kind matches isAI are removed; maps of
                // the other kind stay.
                if (src.getValueStr(srcRow, "footerKey").equals(footerKey) && isAI == isAIField(src.getValueStr(srcRow, "fieldName"))) {
                    keyList.add(SqlTableLib.createSeekKey(src, srcRow, keys));
                    return true;
                }
                return false;
            }
        };
        delete.action();

        for (MappingField field : mappingTable) {
            // Field and source mappings without a target are dropped; value and formula mappings
            // are always written.
            if (!isIn(field.getFieldType(), "field", "source") || !StringLib.isEmpty(field.getTargetValue())) {
                fieldmapTable.addRow();
                fieldmapTable.setValue(fieldmapTable.size(), "fieldName", field.getFieldName());
                fieldmapTable.setValue(fieldmapTable.size(), "footerKey", footerKey);
                fieldmapTable.setValue(fieldmapTable.size(), "fieldType", field.getFieldType());
                // Example: a field mapping with target st.cusId stores sourceTable st and
                // sourceField cusId; a source mapping stores only sourceField.
                if (field.getFieldType().equals("value")) {
                    fieldmapTable.setValue(fieldmapTable.size(), "defValue", field.getDfValue());
                } else if (field.getFieldType().equals("field")) {
                    String[] array = field.getTargetValue().split("\\.");
                    if (array.length == 2) {
                        fieldmapTable.setValue(fieldmapTable.size(), "sourceTable", array[0]);
                        fieldmapTable.setValue(fieldmapTable.size(), "sourceField", array[1]);
                    }
                } else if (field.getFieldType().equals("source")) {
                    fieldmapTable.setValue(fieldmapTable.size(), "sourceField", field.getTargetField());
                } else if (field.getFieldType().equals("formula")) {
                    fieldmapTable.setValue(fieldmapTable.size(), "defValue", field.getDfValue());
                }

                // Once a change is known, later rows are still written but their keys are no
                // longer checked.
                if (!dataChange) {
                    String key = SqlTableLib.createSeekKey(fieldmapTable, fieldmapTable.size(), keys);
                    if (keyList.contains(key)) {
                        keyList.remove(key);
                    } else {
                        dataChange = true;
                    }
                }
            }
        }
        // Leftover keys mean a stored map was removed, which also counts as a change. Example: two
        // old maps and one kept unchanged leave one key, so true.
        if (keyList.size() > 0) {
            dataChange = true;
        }
        return dataChange;
    }

    /**
     * Loads mappingTable from the stored maps of one row and one kind. AI fields hidden by the
     * entity's AI code visibility are skipped, and each entry gets a fresh UUID key and its t
     * pattern.
     */
    private void resetFieldMapping(final String footerKey, final boolean isAI) {
        mappingTable.clear();
        Map<Integer, Boolean> aiVisibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());

        SqlTable fieldmapTable = getEntity().getData("accdfrulefieldmap");
        SqlTable v_fieldmapTable = fieldmapTable.genEmptyTable();
        ITableAppend append = new TableAppendAuto(v_fieldmapTable, fieldmapTable) {
            @Override
            public boolean condition() {
                return fieldmapTable.getValueStr(incRow, "footerKey").equals(footerKey) && isAI == isAIField(fieldmapTable.getValueStr(incRow, "fieldName"));
            }
        };
        append.action();

        for (int rec = 1; rec <= v_fieldmapTable.size(); rec++) {
            String fieldName = v_fieldmapTable.getValueStr(rec, "fieldName");
            if (isAI) {
                // The AI number is the field name from its third character on; example: AI12 gives
                // 12, which is looked up in the visibility map.
                int aiNum = ConvertLib.toInteger(fieldName.substring(2));
                if (aiVisibleMap.containsKey(aiNum) && !ConvertLib.toBoolean(aiVisibleMap.get(aiNum))) {
                    continue;
                }
            }

            MappingField field = new MappingField();
            field.setKey(UUID.randomUUID().toString());
            field.setFieldName(fieldName);
            // Every stored field name is expected in the t dictionary, since its column is read
            // without a null check.
            field.setFieldPattern(CawGlobal.getDDTable("t").getColumn().get(field.getFieldName()).getDefPattern());
            field.setFieldType(ConvertLib.toString(v_fieldmapTable.getValueStr(rec, "fieldType")));
            if (field.getFieldType().equals("value")) {
                field.setDfValue(v_fieldmapTable.getValueStr(rec, "defValue"));
            } else if (field.getFieldType().equals("field")) {
                field.setTargetField(v_fieldmapTable.getValueStr(rec, "sourceField"));
                field.setTargetTable(v_fieldmapTable.getValueStr(rec, "sourceTable"));
                // Field maps rebuild the table.column target value that the tree picker shows.
                field.setTargetValue(field.getTargetTable() + "." + field.getTargetField());
            } else if (field.getFieldType().equals("source")) {
                field.setTargetField(v_fieldmapTable.getValueStr(rec, "sourceField"));
                field.setTargetTable("");
                field.setTargetValue(field.getTargetField());
            } else if (field.getFieldType().equals("formula")) {
                field.setDfValue(v_fieldmapTable.getValueStr(rec, "defValue"));
            }
            mappingTable.add(field);
        }
    }

    private boolean isAIField(String fieldName) {
        return MacUtil.isAIField(fieldName);
    }

    /**
     * Rebuilds the field choices from the entity's mapping fields that are columns of the given
     * table. showAI 0 offers none, -1 only non-AI fields, 1 only AI fields whose code is visible.
     */
    private void addFieldList(List<String> array, DdTable table) {
        Map<Integer, Boolean> aiVisibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());
        int showAI = ConvertLib.toInteger(getVariable("showAI"));
        availableFieldList.clear();
        if (showAI != 0) {
            for (String fieldName : array) {
                if (!table.getColumn().containsKey(fieldName)) {
                    continue;
                }
                // Example: with showAI -1, AI3 fails the first test and is skipped; with showAI 1,
                // cusId fails the second test and is skipped.
                if ((showAI != -1 || !isAIField(fieldName)) && (showAI != 1 || isAIField(fieldName))) {
                    if (showAI == 1) {
                        int aiNum = ConvertLib.toInteger(fieldName.substring(2));
                        if (aiVisibleMap.containsKey(aiNum) && !ConvertLib.toBoolean(aiVisibleMap.get(aiNum))) {
                            continue;
                        }
                    }
                    ComboOption option = new ComboOption();
                    option.setValue(fieldName);
                    option.setLabel(CawGlobal.getMess(table.getColumn().get(fieldName).getMess()));
                    availableFieldList.add(option);
                }
            }
        }
    }

    /**
     * Builds the caption table-column from dictionary messages; an unknown table or column gives
     * an empty string.
     */
    private String getColumnMess(String tableName, String columnName) {
        DdTable table = CawGlobal.getDDTable(tableName);
        if (table == null) {
            return "";
        }
        DdColumn column = table.getColumn().get(columnName);
        if (column == null) {
            return "";
        }
        return CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess());
    }

    /**
     * Header filter fields: every column of the module's main table, with no extra table.
     */
    private FilterFieldData getCondFilterField(String moduleName) {
        return getFilterField(moduleName, "", true);
    }

    /**
     * Builds filter fields. The main table contributes every column when isHeader is set, else
     * only user-defined or inVoucherFilter or inInvConfFilter columns; lookup columns also add the
     * referenced module's main table as a related group. tableName then contributes its filterable
     * columns in the same way.
     */
    private FilterFieldData getFilterField(String moduleName, String tableName, boolean isHeader) {
        FilterFieldData fields = new FilterFieldData();
        if (!StringLib.isEmpty(moduleName)) {
            Module module = CawGlobal.getModule(moduleName);
            if (module != null) {
                DdTable table = CawGlobal.getDDTable(module.getMainTable());
                if (table != null) {
                    boolean createGroup = false;
                    for (String fieldName : table.getColumn().keySet()) {
                        DdColumn field = table.getColumn().get(fieldName);
                        // The main table's group is added just before its first included column,
                        // so a table with none adds no group.
                        if (isHeader || field.isUdf() || ConvertLib.toBoolean(field.getParam("inVoucherFilter")) || ConvertLib.toBoolean(field.getParam("inInvConfFilter"))) {
                            if (!createGroup) {
                                fields.addField(FilterField.createGroup(module.getMainTable(), module.getMainTable(), table.getMess()));
                                createGroup = true;
                            }
                            fields.addField(FilterField.createField(module.getMainTable() + "." + fieldName, module.getMainTable(), field.getMess(), field.getDefPattern()));
                            CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
                            if ((Object) pattern instanceof LookupPattern) {
                                StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
                                if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                                    Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                                    if (chkModule != null) {
                                        DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                                        if (reftable != null) {
                                            // The related group name joins table, field and
                                            // referenced table. Example: column cusId of mt
                                            // referring to module table cus gives mt_cusId#cus.
                                            MacBeanUtil.addFilterFKTable(fields, module.getMainTable(), module.getMainTable() + "_" + fieldName + "#" + chkModule.getMainTable(), field.getMess(), reftable);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs independently of the module part, so an unknown module still yields the source
        // table's fields.
        if (!StringLib.isEmpty(tableName)) {
            DdTable table = CawGlobal.getDDTable(tableName);
            if (table != null) {
                boolean createGroup = false;
                for (String fieldName : table.getColumn().keySet()) {
                    DdColumn field = table.getColumn().get(fieldName);
                    if (field.isUdf() || ConvertLib.toBoolean(field.getParam("inVoucherFilter")) || ConvertLib.toBoolean(field.getParam("inInvConfFilter"))) {
                        if (!createGroup) {
                            fields.addField(FilterField.createGroup(tableName, tableName, table.getMess()));
                            createGroup = true;
                        }
                        fields.addField(FilterField.createField(tableName + "." + fieldName, tableName, field.getMess(), field.getDefPattern()));
                        CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
                        if ((Object) pattern instanceof LookupPattern) {
                            StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
                            if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                                Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                                if (chkModule != null) {
                                    DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                                    if (reftable != null) {
                                        MacBeanUtil.addFilterFKTable(fields, tableName, tableName + "_" + fieldName + "#" + chkModule.getMainTable(), field.getMess(), reftable);
                                    }
                                    // add proco relation for pro tables
                                    if ("pro".equals(chkModule.getName())) {
                                        // A proco relation is added only when the dictionary knows
                                        // the proco table.
                                        DdTable procotable = CawGlobal.getDDTable("proco");
                                        if (procotable != null)
                                            MacBeanUtil.addFilterFKTable(fields, tableName, tableName + "_" + fieldName + "#" + "proco", procotable.getMess(), procotable);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return fields;
    }

    private void addTreeData(boolean voucherOnly, TreeComboData data, DdTable ddTable, String tableName) {
        addTreeData(voucherOnly, data, ddTable, tableName, true);
    }

    private void addTreeData(boolean voucherOnly, TreeComboData data, DdTable ddTable, String tableName, boolean addLookup) {
        for (DdColumn col : ddTable.getColumn().values()) {
            if (!ConvertLib.toBoolean(col.getParam("inVoucherFilter")) && (col.isSkipAccess() || col.isBuildin())) {
                continue;
            }

            // Example: column cusId of table mt gives key mt_cusId and value @D_mt_cusId; inside
            // it a lookup column curId gives mt_cusId_curId_c and mt_cusId_curId_d.
            String colName = col.getName().replace("_", "");
            String keyValue = null;
            if (StringLib.isEmpty(tableName)) {
                keyValue = colName;
            } else {
                keyValue = tableName + "_" + colName;
            }

            CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
            if (pattern != null) {
                // Columns without a pattern add no node of their own.
                data.addNode(new TreeComboNode(keyValue, tableName, CawGlobal.getMess(col.getMess()), "@D_" + keyValue));
            }

            // erp_import_id lookups are never expanded.
            if ((Object) pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
                if (addLookup) {
                    StSearchInfo stSearch = CawGlobal.getSearchInfo(pattern.getCode());
                    if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                        Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                        if (chkModule != null) {
                            DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                            if (reftable != null) {
                                addTreeData(voucherOnly, data, reftable, keyValue, false);
                            }
                        }
                    }
                } else {
                    data.addNode(new TreeComboNode(keyValue + "_c", tableName, CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code"), "@D_" + keyValue + "_c"));
                    data.addNode(new TreeComboNode(keyValue + "_d", tableName, CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc"), "@D_" + keyValue + "_d"));
                }
            }
        }
    }

    /**
     * Builds the formula editor's variable tree: folder nodes for the main table, the module's rem
     * table when it exists and the given table when it differs, followed by their columns through
     * addTreeData.
     */
    public TreeComboData getFormulaComboData(boolean voucherOnly, String moduleName, String mainTableName, String tableName) {
        TreeComboData data = new TreeComboData();

        String remTableName = FinanceUtil.getRemTable(moduleName);
        DdTable remdTable = CawGlobal.getDDTable(remTableName);
        DdTable ddTable = CawGlobal.getDDTable(mainTableName);
        DdTable tdTable = null;
        // An equal table name leaves tdTable null, so the main table is not listed twice.
        if (!mainTableName.equals(tableName)) {
            tdTable = CawGlobal.getDDTable(tableName);
        }

        data.addNode(FilterField.createField(mainTableName, mainTableName, CawGlobal.getMess(ddTable.getMess()), ""));
        if (remdTable != null) {
            data.addNode(FilterField.createField(remTableName, remTableName, CawGlobal.getMess(remdTable.getMess()), ""));
        }
        if (tdTable != null) {
            data.addNode(FilterField.createField(tableName, tableName, CawGlobal.getMess(tdTable.getMess()), ""));
        }

        addTreeData(voucherOnly, data, ddTable, mainTableName);
        if (remdTable != null) {
            addTreeData(voucherOnly, data, remdTable, remTableName);
        }
        if (tdTable != null) {
            addTreeData(voucherOnly, data, tdTable, tableName);
        }

        return data;
    }

    /**
     * Field list offered for voucher option settings.
     */
    public List<VoucherOptionField> getSelectItemList() {
        return VoucherOptionLib.getFieldList();
    }

    /**
     * A field without optionCond is shown; var.<name> shows it when that view variable is true;
     * any other condition hides it. Example: var.enabledVat follows the plug-in flag set in
     * prepareForData.
     */
    public boolean renderdOptionField(VoucherOptionField field) {
        if (StringLib.isEmpty(field.getOptionCond())) {
            return true;
        }

        if (field.getOptionCond().startsWith("var.")) {
            return ConvertLib.toBoolean(getVariable(field.getOptionCond().substring(4)));
        }

        return false;
    }

    /**
     * Searches this editor's module for another record (different id) with the same code, limited
     * to the current entity when the duplicate level is BE. The level comes from the module when
     * it uses entities, or when a form-editor module's cached share control is separate; it
     * defaults to ALL. A hit stores its id in existsId.
     */
    private boolean checkSameCode() {
        boolean isSame = false;
        String codeDupLevel = "ALL";
        Module m = CawGlobal.getModule(getModule());
        if (m != null) {
            if (m.isUseBe()) {
                codeDupLevel = m.getCodeDupLevel();
            } else if (m.isFmEditor()) {
                ShareControl sc = (ShareControl) CawCache.getObject(ShareControl.CACHE_KEY, m.getName());
                if (sc != null && sc.isSeparate()) {
                    codeDupLevel = m.getCodeDupLevel();
                }
            }
        }
        String code = getMainData().getString(1, "code");
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("id", "!=", getMainData().getLong(1, "id") + ""));
        conds.add(ErpQueryUtil.simpleCond("code", "=", code));
        if ("BE".equals(codeDupLevel)) {
            long beId = getBeId();
            conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
        }

        SqlTable accountInfo = ErpQueryUtil.searchWsData(getModule(), null, conds);

        // Only the first hit's id is kept.
        if (accountInfo != null && accountInfo.size() > 0) {
            setVariable("existsId", accountInfo.getLong(1, "id"));
            isSame = true;
        }

        return isSame;
    }

    /**
     * Repeats the code search with the account access condition applied; a remaining hit means the
     * user may open the existing record.
     */
    private boolean checkCodeRight() {
        boolean hasRight = false;
        String code = getMainData().getString(1, "code");

        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("code", "=", code));

        // exclude rules that use accounts the user has no access to
        conds.add(ErpQueryUtil.simpleCond("#mainaccdf#.id not in ( " + "select MT.hId from accdfrule as MT " + "where MT.hId != 0 " + " and ( MT.accFormula in (select FT.id from chacc AS FT where ( (FT.useAccess = 1 and FT.useAccessWl = 1 and not exists (select null from chacc_white as RL , userrole as UR where FT.id = RL.hId and (RL.userId = @uId or (RL.roleId = UR.roleId and UR.hId = @uId ))) ) ) OR  (FT.useAccess = 1 and FT.useAccessBl = 1 and exists  (select null from chacc_black as RL , userrole as UR where FT.id = RL.hId and (RL.userId = @uId or (RL.roleId = UR.roleId and UR.hId = @uId )))  ) ) ) )" + " "));

        SqlTable accountInfo = ErpQueryUtil.searchWsData(getModule(), null, conds);
        if (accountInfo != null && accountInfo.size() > 0) {
            hasRight = true;
        }

        return hasRight;
    }

    /**
     * Help text for the module combo, shown only in the accDF editor.
     */
    public String getModuleComboInfo() {
        if (getModule().equals("accDF")) {
            return CawGlobal.getMess("ce01_ac.moduleComboInfo");
        }
        return "";
    }

    /**
     * Recomputes the condition caption of every row.
     */
    private void updateCondBtn(SqlTable showTable) {
        for (int rec = 1; rec <= showTable.size(); rec++) {
            updateCondBtn(showTable, rec);
        }
    }

    /**
     * Caption: notApplicable without a source table, filter when condFormula holds conditions,
     * includedAll otherwise.
     */
    private void updateCondBtn(SqlTable showTable, int rec) {
        boolean withTable = !StringLib.isEmpty(showTable.getValueStr(rec, "sourceTableName"));
        boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec, "condFormula"));
        showTable.setValue(rec, "condBtn", CawGlobal.getMess(
                !withTable ? "ce01_core.notApplicable" :
                        hasCondFormula ? "ce01_core.filter" : "ce01_core.includedAll"));
    }

    /**
     * Empty when the SFUtil flag checked for this editor is on, else the nbacInfo message.
     */
    public String getNbacInfo() {
        boolean enabled = (getModule().equals("accDF") && SFUtil.isFlagEnable("e")) ||
                (getModule().equals("accDFS") && SFUtil.isFlagEnable("f")) ||
                (getModule().equals("accDFE") && SFUtil.isFlagEnable("C"));
        if (enabled) {
            return "";
        }
        return CawGlobal.getMess("ce01_core.nbacInfo");
    }

    /**
     * Title of the condPanel with %module% replaced by the module's translated name; any other
     * type gives an empty string.
     */
    public String getMess(String type) {

        if (type.equals("condPanel")) {
            String moduleName = "";
            Module module = CawGlobal.getModule(getMainData().getValueStr(1, "module"));
            if (module != null) {
                moduleName = CawGlobal.getMess(module.getMess());
            }
            return CawGlobal.getMess("ce01_ac.moduleCondSetting").replace("%module%", moduleName);
        }
        return "";
    }

    /**
     * Fills the fixed four-row example table shown on the page, reusing the stored table when
     * present and clearing it. Codes, flags and criteria message keys are constants;
     * refreshExampleTableMess then renders the date-range captions.
     */
    public void initExampleTable() {
        SqlTable exampleTable = null;
        if (getVariable("exampleTable") == null) {
            exampleTable = new SqlTable();
            exampleTable.addField(new SqlTableField("code", String.class));
            exampleTable.addField(new SqlTableField("effDate", Date.class));
            exampleTable.addField(new SqlTableField("expDate", Date.class));
            exampleTable.addField(new SqlTableField("isDefault", Boolean.class));
            exampleTable.addField(new SqlTableField("arTranCriteria", String.class));
            exampleTable.addField(new SqlTableField("dateRange", String.class));
        } else {
            exampleTable = (SqlTable) getVariable("exampleTable");
            exampleTable.clear();
        }

        int i = 0;
        i = exampleTable.addRow();
        exampleTable.setValue(i, "code", "V04");
        exampleTable.setValue(i, "effDate", DateLib.createDate("2019-2-1", ""));
        exampleTable.setValue(i, "expDate", DateLib.getMaxDate());
        exampleTable.setValue(i, "isDefault", true);
        exampleTable.setValue(i, "arTranCriteria", "ce01_core.notApplicable");

        i = exampleTable.addRow();
        exampleTable.setValue(i, "code", "V02");
        exampleTable.setValue(i, "effDate", DateLib.createDate("2019-1-1", ""));
        exampleTable.setValue(i, "expDate", DateLib.getMaxDate());
        exampleTable.setValue(i, "isDefault", false);
        exampleTable.setValue(i, "arTranCriteria", "ce01_ac.arTranCriteria1");

        i = exampleTable.addRow();
        exampleTable.setValue(i, "code", "V03");
        exampleTable.setValue(i, "effDate", DateLib.createDate("2019-1-1", ""));
        exampleTable.setValue(i, "expDate", DateLib.getMaxDate());
        exampleTable.setValue(i, "isDefault", false);
        exampleTable.setValue(i, "arTranCriteria", "ce01_ac.arTranCriteria2");

        i = exampleTable.addRow();
        exampleTable.setValue(i, "code", "V01");
        exampleTable.setValue(i, "effDate", DateLib.createDate("2019-1-1", ""));
        exampleTable.setValue(i, "expDate", DateLib.getMaxDate());
        exampleTable.setValue(i, "isDefault", true);
        exampleTable.setValue(i, "arTranCriteria", "ce01_core.notApplicable");
        // The table is stored before the captions are rendered, since refreshExampleTableMess
        // reads it from the variable.
        setVariable("exampleTable", exampleTable);
        refreshExampleTableMess();
    }

    /**
     * Renders date-range captions into rows 1 to 4 by position, matching the order
     * initExampleTable adds them; a missing or empty table is left alone.
     */
    public void refreshExampleTableMess() {
        SqlTable exampleTable = (SqlTable) getVariable("exampleTable");
        if (exampleTable != null && exampleTable.size() > 0) {
            exampleTable.setValue(1, "dateRange", CawGlobal.getMess("ce01_ac.arTranCriteriaDateInfo1").
                    replace("%date%", MacUtil.formatDate(DateLib.createDate("2019-2-1", ""))));

            exampleTable.setValue(2, "dateRange", CawGlobal.getMess("ce01_ac.arTranCriteriaDateInfo2").
                    replace("%dateFrom%", MacUtil.formatDate(DateLib.createDate("2019-1-1", ""))).replace("%dateTo%", MacUtil.formatDate(DateLib.createDate("2019-1-31", ""))));

            exampleTable.setValue(3, "dateRange", CawGlobal.getMess("ce01_ac.arTranCriteriaDateInfo2").
                    replace("%dateFrom%", MacUtil.formatDate(DateLib.createDate("2019-1-1", ""))).replace("%dateTo%", MacUtil.formatDate(DateLib.createDate("2019-1-31", ""))));

            exampleTable.setValue(4, "dateRange", CawGlobal.getMess("ce01_ac.arTranCriteriaDateInfo2").
                    replace("%dateFrom%", MacUtil.formatDate(DateLib.createDate("2019-1-1", ""))).replace("%dateTo%", MacUtil.formatDate(DateLib.createDate("2019-1-31", ""))));
        }
    }

    /**
     * Title of the view-data panel with %xxxx% replaced by the module's translated name.
     */
    public String getViewPanelTitle() {
        String moduleMess = "";
        if (getMainData() != null) {
            Module module = CawGlobal.getModule(getMainData().getValueStr(1, "module"));
            if (module != null) {
                moduleMess = CawGlobal.getMess(module.getMess());
            }
        }
        return CawGlobal.getMess("ce01_ac.viewDataFilter").replace("%xxxx%", moduleMess);
    }

    public SqlTable getViewTranTable() {
        return viewTranTable;
    }

    public void setViewTranTable(SqlTable viewTranTable) {
        this.viewTranTable = viewTranTable;
    }

    /**
     * Starts the result table with id and code only; resetViewTranTable adds one column per format
     * column.
     */
    public void resetViewTable() {
        viewTranTable = new SqlTable();
        viewTranTable.addField(new SqlTableField("id", Long.class));
        viewTranTable.addField(new SqlTableField("code", String.class));
    }

    /**
     * Lists the module's documents processed by this rule. The user filter is moved from table
     * names to the module name, then an EXISTS condition ties each document to maint (accDF) or
     * extmaint (accDFE) when genModel is on, else to actempvoucher rows of this editor module.
     * Hits fill viewTranTable through fieldsMap and the grid is reloaded.
     */
    public void refreshViewTranData() {

        final long accdfId = getMainData().getLong(1, "id");
        String moduleName = getMainData().getValueStr(1, "module");
        boolean genModel = getMainData().getBoolean(1, "genModel");

        viewTranTable.clear();

        final String accdfModule = getModule();
        List<FormatCond> conds = StLookupLib.filter2Cond(getViewTranData());
        for (FormatCond cond : conds) {
            // Example: with main table mt and module m, a condition on mt.status becomes m.status;
            // other fields are kept.
            if (cond.getLeftField().startsWith(moduleTableName + ".")) {
                cond.setLeftField(moduleName + cond.getLeftField().substring(moduleTableName.length()));
            }
        }

        // The # placeholder names the search's source when the module has a search, otherwise the
        // module name.
        String stName = moduleName;
        StSearchInfo searchInfo = CawGlobal.getSearchInfo(moduleName);
        if (searchInfo != null) {
            stName = searchInfo.getSrcSt();
        }

        // genModel without accDF or accDFE uses the actempvoucher branch.
        if (genModel && MacUtil.isIn(accdfModule, "accDF", "accDFE")) {
            String tableName = "";
            if ("accDF".equals(accdfModule)) {
                tableName = "maint";
            } else if ("accDFE".equals(accdfModule)) {
                tableName = "extmaint";
            }

            StringBuilder sb = new StringBuilder();

            sb.append(" exists (");
            sb.append(" select 1 from " + tableName);
            sb.append(" where " + tableName + ".ce01Module ='" + moduleName.replace("'", "''") + "'");
            sb.append(" and " + tableName + ".accdfId = " + accdfId);
            sb.append(" and " + tableName + ".sTranId = #" + stName + "#.id");
            sb.append(" )");
            conds.add(MacUtil.simpleCond(sb.toString()));
        } else {
            StringBuilder sb = new StringBuilder();

            sb.append(" exists (");
            sb.append(" select 1 from " + "actempvoucher");
            sb.append(" where " + "actempvoucher.ce01Module ='" + moduleName.replace("'", "''") + "'");
            sb.append(" and " + "actempvoucher.accDFModule ='" + accdfModule + "'");
            sb.append(" and " + "actempvoucher.accdfId = " + accdfId);
            sb.append(" and " + "actempvoucher.sTranId = #" + stName + "#.id");
            sb.append(" )");
            conds.add(MacUtil.simpleCond(sb.toString()));
        }

        SqlTable chkTable = ErpQueryUtil.searchWsData(getBeId(), moduleName, null, conds);

        if (chkTable != null && chkTable.size() > 0) {
            for (int rec : chkTable) {
                int i = viewTranTable.addRow();
                viewTranTable.setValue(i, "id", chkTable.getValue(rec, "id"));
                viewTranTable.setValue(i, "code", chkTable.getValue(rec, "code"));

                // Each search column goes into its generated column; the fieldsMap comment gives
                // the direction.
                for (String fieldName : fieldsMap.keySet()) {
                    viewTranTable.setValue(i, fieldsMap.get(fieldName), chkTable.getValue(rec, fieldName));
                }
            }
        }

        MacWebUtil.reloadEditTable("viewTranTable");
    }

    /**
     * Marks every column other than id, code and openBtn as a system column, before
     * resetViewTranTable re-adds those of the format.
     */
    public void resetViewEditTable(EditTable eTable) {
        if (eTable != null) {
            for (String columnName : eTable.getColumnKey()) {
                if (MacUtil.isIn(columnName, "id", "code", "openBtn")) {
                    continue;
                }

                Option column = eTable.getColumn(columnName);
                if (column != null) {
                    column.addAttribute("sysColumn", true);
                }
            }
        }
    }

    //columnName -> field name
    Map<String, String> fieldsMap = new HashMap<String, String>();

    /**
     * Adds one grid column and one table column per column of the module search's system format,
     * except code, named after the module with a running count and chained by afterColumn after
     * code. Editor type and value class follow the main-table pattern: number, options, lookup,
     * date, else text.
     */
    public void resetViewTranTable(String moduleName) {
        EditTable eTable = (EditTable) WebUtil.findComponent("viewTranTable");
        if (eTable != null) {
            fieldsMap.clear();
            resetViewEditTable(eTable);
            resetViewTable();
            String lastField = "code";

            StSearchInfo myInfo = CawGlobal.getSearchInfo(moduleName);
            if (myInfo != null) {
                Format sysFormat = StLookupLib.getSysFormat(myInfo, 0L);
                if (sysFormat != null) {
                    String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
                    int count = 0;
                    List<FormatCol> cols = sysFormat.getCols();
                    for (FormatCol col : cols) {
                        // a column of the searched table: the format names it "st.col", the search answers "col"
                        String colName = col.getColName().replaceFirst("^" + myInfo.getSrcSt() + "\\.([^.]+)$", "$1");
                        if (MacUtil.isIn(colName, "code")) {
                            continue;
                        }

                        count++;
                        // Example: columns code, date and amt for module m give m_1 for date after
                        // code and m_2 for amt after m_1.
                        String newName = moduleName + "_" + count;
                        fieldsMap.put(colName, newName);

                        boolean addColumn = false;
                        // An existing column is reused and only missing ones are added, so coming
                        // back to a module keeps one column per name.
                        Option column = eTable.getColumn(newName);
                        if (column == null) {
                            column = new Option("tableColumn");
                            addColumn = true;
                        }
                        String editType = "cawText";
                        String pattern = "char100";
                        Class<?> classz = String.class;
                        CawPattern ddPattern = WebUtil.getPattern(mainTableName, colName, "");
                        if (ddPattern != null) {
                            pattern = ddPattern.getCode();

                            if ((Object) ddPattern instanceof NumberPattern) {
                                editType = "cawNum";
                                classz = Double.class;
                            } else if ((Object) ddPattern instanceof OptionsPattern) {
                                editType = "cawCombo";
                            } else if ((Object) ddPattern instanceof LookupPattern) {
                                editType = "cawLookup";
                                classz = Long.class;
                            } else if ((Object) ddPattern instanceof DatePattern) {
                                editType = "cawDate";
                                classz = Date.class;
                            }
                        }
                        viewTranTable.addField(new SqlTableField(newName, classz));
                        column.addAttribute("columnName", newName);
                        column.addAttribute("label", col.getColMess());
                        column.addAttribute("width", col.getWidth());
                        column.addAttribute("edittype", editType);
                        column.addAttribute("pattern", pattern);
                        column.addAttribute("afterColumn", lastField);
                        column.addAttribute("sysColumn", false);

                        if (addColumn) {
                            eTable.addOption(column);
                        }

                        lastField = newName;
                    }

                    // A per-module open button column is placed after openBtn and marked as a
                    // system column.
                    Option column = eTable.getColumn("openBtn_" + moduleName);
                    if (column == null) {
                        column = new Option("tableColumn");
                    }

                    column.addAttribute("columnName", "openBtn_" + moduleName);
                    column.addAttribute("sysColumn", true);
                    column.addAttribute("afterColumn", "openBtn");
                    eTable.addOption(column);
                }
            }
        }
    }
}
