/*
 * Drives a view-scoped page where the user picks source modules, sets filters on each, loads
 * cheque rows, edits their date, number and payee, saves those edits and prints the cheques as a
 * PDF. The constructor reads the cached cheque settings once, and changeBe builds each module's
 * filter fields from them. loadData asks the cheque-setting EJB for rows and stores the resulting
 * table in the shared reportDto, which the footer grid, updateData and print all read. Each loaded
 * row keeps saved copies of its editable columns; needUpdate compares against them so print can
 * ask, through the needUpdate dialog, whether to save first.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.cheque.ChequeJrDto;
import com.zaldator.erp.ac.share.interfaces.local.ChequeSettingLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.chequeSetting.ChequeFilterField;
import com.zaldator.erp.ac.share.meta.chequeSetting.ChequeSetting;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.bean.view.module.FilterItem;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View scope keeps items, maps and the loaded cheque table alive across the requests of one page,
 * so edits made in the grid survive until saved or printed.
 */
@ManagedBean(name = "acPrintCheque")
@ViewScoped
public class PrintChequeBean extends MacModuleBean {
    private static final long serialVersionUID = 6220905319715021083L;

    /**
     * One filter item per module that both has a cached cheque setting and is registered in
     * CawGlobal, in the order MacUtil.orderModuleSet gives; its sel, show and filter fields are
     * reset by changeBe.
     */
    List<FilterItem> items = new ArrayList<>();
    /**
     * Cheque settings keyed by module name, for every cached key, including modules that got no
     * filter item; changeBe and loadData look settings up by item module.
     */
    HashMap<String, ChequeSetting> maps = new HashMap<>();

    public PrintChequeBean() {
        List<String> settingkeys = CawCache.getCache("ac_chequeSetting").getKeys();
        List<String> keyList = MacUtil.orderModuleSet(settingkeys, MacUtil.getModuleList());

        for (String module : keyList) {
            ChequeSetting setting = (ChequeSetting) CawCache.getObject("ac_chequeSetting", module);
            maps.put(module, setting);
            // A setting whose module CawGlobal does not know stays in maps but gets no filter
            // item, so it can never be selected or loaded.
            if (CawGlobal.getModule(module) != null) {
                items.add(new FilterItem(module, CawGlobal.getModule(module).getMess(), ""));
            }
        }
    }

    @Override
    protected void initialized() {
        super.initialized();
        // reportDto is the single shared holder: getMainFooter reads its cheque list, loadData
        // replaces that list and print hands the whole dto to the report provider.
        ChequeJrDto reportDto = new ChequeJrDto();
        setVariable("reportDto", reportDto);
        // formatId 0 means no chosen print format, and print then keeps the default report code
        // @ac_cheque_sql.
        setVariable("formatId", 0L);
        setVariable("onlyNotPrinted", true);
        setVariable("notApproved", false);

        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        long beId = MacBeanUtil.getDefBeId();

        // Keeps the stored default business entity if it is one of the options, otherwise falls
        // back to the first option; for example, default 5 with options 3 and 7 gives 3. A null or
        // empty list leaves the default unchanged.
        boolean match = false;
        if (beList != null) {
            for(BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                if (beList != null && beList.size() > 0) {
                    beId = ConvertLib.toLong(beList.get(0).getValue());
                }
            }
        }

        reportDto.setBeId(beId);

        setVariable("beList", beList);
        // The frame controller is told the same entity so its view matches the page's choice.
        if (controller instanceof FrameController) {
            ((FrameController)controller).setBeId(beId);
        }
        // Runs after the entity is set because changeBe reads getBeId for user rights and AI code
        // visibility.
        changeBe();
    }

    @Override
    public SqlTable getMainFooter() {
        ChequeJrDto reportDto = (ChequeJrDto)getVariable("reportDto");
        return reportDto.getChequeList();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter)event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        // The print format lookup shows only report layouts whose provider is the same cheque
        // provider that print passes to printPdf.
        if (compId.equals("printFormat")){
            appendConds.add( ErpQueryUtil.simpleCond("#jrxml#.provider = 'com.zaldator.erp.ac.ireport.provider.cheque.ChequeProvider'") );

        } else if (compId.startsWith("filter_")) {
            if (param.getStSearch().equals("nGroupAcc")) {
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(getBeId()) + ""));
                appendConds.add(ErpQueryUtil.simpleCond("bankAcc", "=", "1"));
            }

        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();
        // Changing the entity syncs the controller, returns the new id to the client callback,
        // redraws the form, stores it as the default so the next initialized picks it up, then
        // rebuilds the filters through changeBe.
        if(id.equals("beList")) {
            if (controller instanceof FrameController) {
                ((FrameController)controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
            }

            FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
            WebUtil.update("@form", vce.getComponent());
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));

            changeBe();
        } else if (id.startsWith("sel_")) {
            String module = id.substring("sel_".length());

            for(FilterItem item : items) {
                if (item.getModule().equals(module)) {
                    item.setFilterData(new FilterGroupDto());
                    break;
                }
            }
            WebUtil.update(new String[]{id.replace("sel_", "filter_")});

            return;
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if("refresh".equals(command)) {
            loadData();

        } else if("update".equals(command)) {
            updateData();

        } else if("btnPrint".equals(command)) {
            print(true);

        } else if(command.equals("langChanged")) {
            // On a language change the entity list is rebuilt only when department descriptions
            // are translated, since only then do its labels change.
            if (MessLib.isUseI18n("dept", "desc")) {
                setVariable("beList", MacBeanUtil.createBeSelectList());
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog)vae.getSource();
        String dialogName = dialog.getDialogName();

        // Answers the dialog raised by print(true): YES saves the edits first; either way
        // print(false) follows without rechecking, so NO prints the grid values as they stand.
        if ("needUpdate".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                updateData();
            }
            print(false);
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // In chequeList the selection box is always editable, while date, number, amount in words
        // and payee are editable only on selected rows; every other column and table returns true.
        if ("chequeList".equals(tableName)) {
            if(isIn(columnName, new String[]{"selCheque"})){
                return true;
            }
            if (isIn(columnName, new String[]{"chequeDate", "chequeNo", "amtWord", "payee"})){
                return getMainFooter().getBoolean(rowIndex, "selCheque");
            }
        }
        return true;
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // The lookup type of tranId comes from the row's module column, and that of dAIId and
        // cAIId from the row's dAIType and cAIType; any other cell gets an empty type.
        if (tableName.equals("chequeList")) {
            if (columnName.equals("tranId")) {
                return getMainFooter().getValueStr(rowIndex, "module");

            } else if (columnName.equals("dAIId")) {
                return getMainFooter().getValueStr(rowIndex, "dAIType");

            } else if (columnName.equals("cAIId")) {
                return getMainFooter().getValueStr(rowIndex, "cAIType");

            }
        }
        return "";
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        // Select-all flips many selCheque values at once, and footerCellEditable depends on them,
        // so the whole grid is reloaded to redraw its editable cells.
        if (tableName.equals("chequeList") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            MacWebUtil.reloadEditTable("chequeList");
        }
    }

    /**
     * For every item it clears the selection, shows it only if the user's frame right for that
     * module and entity allows a visit (or always when no rights info exists), builds its filter
     * fields if it has none yet and resets its filter data; then it empties the cheque list and
     * redraws the criteria and footer panels.
     */
    private void changeBe() {
        UserRightInfo urInfo = UserLib.getRight(CawContext.getUser().getUid());

        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            item.setSel(false);
            item.setShow(true);

            if (urInfo != null) {
                FrameRight frameRight = urInfo.getFrameRight(item.getModule(), getBeId());
                item.setShow(frameRight.isVisit());
            }

            // Publishes one page variable per AI code for the current entity; for example, code 3
            // becomes aiCode_3_visible.
            Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());

            for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
                Integer aiCode = entry.getKey();
                Boolean show = entry.getValue();

                setVariable("aiCode_" + aiCode + "_visible", show);
            }

            // Filter fields are built only on the first call for an item; later entity changes
            // reuse them.
            if (item.getFilterFields().getNode().size() == 0) {
                FilterFieldData fieldInfo = new FilterFieldData();
                ChequeSetting setting = maps.get(item.getModule());

                // A configured filter search takes precedence: its condition fields become filter
                // entries, folders as groups under their parent key and leaves as fields with
                // their pattern.
                if(!StringLib.isEmpty(setting.getFilterSearch())) {
                    SearchFormatSrc formatData = StLookupLib.getFormatSrc(setting.getFilterSearch());
                    if (formatData != null) {
                        List<SearchField> fields = formatData.getCondFields();
                        if (fields != null && !fields.isEmpty()) {
                            for (SearchField field : fields) {
                                if (field.isFolder()) {
                                    fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));

                                } else {
                                    fieldInfo.addField(
                                            FilterField.createField(
                                                    field.getKey(),
                                                    field.getParentKey(),
                                                    field.getMess(),
                                                    field.getPattern()
                                            ));
                                }
                            }
                        }
                    }

                } else {
                    for(ChequeFilterField field : setting.getFilterFieldList()) {
                        // The pseudo-name AI1-AI30 expands to one field per AI code from 1 to
                        // numAICode that is visible for this entity, keyed as table.AIn with the
                        // dictionary label and pattern; for example, table T with AI2 visible
                        // yields key T.AI2.
                        if (field.getFieldName().equals("AI1-AI30")) {
                            for (int j = 1; j <= ErpStaticVar.AICode.numAICode.intValue(); j++) {
                                if (visibleMap.get(j)) {
                                    DdTable ddTable = CawGlobal.getDDTable(field.getTableName());
                                    DdColumn ddColumn = ddTable.getColumn().get("AI" + j);

                                    fieldInfo.addField(
                                            FilterField.createField(
                                                    field.getTableName() + ".AI" + j,
                                                    "",
                                                    ddColumn.getMess(),
                                                    ddColumn.getDefPattern()
                                            ));
                                }
                            }

                            // Skips the plain-column handling below, since the pseudo-name is not
                            // a column of the dictionary table.
                            continue;
                        }

                        DdTable ddTable = CawGlobal.getDDTable(field.getTableName());
                        DdColumn ddColumn = ddTable.getColumn().get(field.getFieldName());

                        String key = field.getTableName() + "." + field.getFieldName();
                        // The setting's own label and pattern win, and empty ones fall back to the
                        // dictionary column's label and default pattern.
                        String mess = StringLib.isEmpty(field.getMess()) ? ddColumn.getMess() : field.getMess();
                        String pattern = StringLib.isEmpty(field.getPattern()) ? ddColumn.getDefPattern() : field.getPattern();

                        fieldInfo.addField(
                                FilterField.createField(
                                        key,
                                        "",
                                        mess,
                                        pattern
                                ));
                    }
                }

                item.setFilterFields(fieldInfo);
            }

            // Filter data is replaced on every call, so any conditions entered under the previous
            // entity are dropped.
            FilterGroupDto filterGroupDto = new FilterGroupDto();

            item.setFilterData(filterGroupDto);
        }

        // Loaded rows belong to the previous entity, so the grid is emptied.
        if (getTableModel("chequeList") != null) {
            getTableModel("chequeList").clear();
        }

        WebUtil.update(new String[] {"fpCriteria1", "fpCriteria2", "fpMainFooter"});
    }

    /**
     * Loads cheque rows for the selected modules, adds the columns the grid needs and fills in
     * translated descriptions and the amount in words.
     */
    public void loadData() {
        MessageUtil.clearMessage();

        long uId = CawContext.getUser().getUid();

        List<String> moduleList = ListLib.newList();
        List<String> formatCondList = ListLib.newList();

        boolean onlyNotPrinted = ConvertLib.toBoolean(getVariable("onlyNotPrinted"));
        boolean notApproved = ConvertLib.toBoolean(getVariable("notApproved"));

        HashMap<String, String> moduleMessMap = new HashMap<>();

        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);

                if (item.isSel()) {
                    List<FormatCond> conds = StLookupLib.filter2Cond(item.getFilterData());
                    // The not-yet-printed condition uses a bare printed column when the module
                    // filters through a search, and otherwise qualifies it with the payee table,
                    // matching the table.field keys changeBe builds.
                    if (onlyNotPrinted) {
                        ChequeSetting setting = maps.get(item.getModule());
                        if(!StringLib.isEmpty(setting.getFilterSearch())) {
                            conds.add(MacUtil.simpleCond("printed", "=", "0"));

                        } else {
                            conds.add(MacUtil.simpleCond(setting.getPayeeTable() + ".printed", "=", "0"));
                        }
                    }
                    moduleList.add(item.getModule());
                    // Each module's conditions are sent as JSON at the same index as the module in
                    // moduleList, so both lists must stay aligned.
                    formatCondList.add(MacJSONUtil.objectToJson(conds));
                    moduleMessMap.put(item.getModule(), item.getModuleMess());
                }
        }

        // With no module selected the user is told and the current list is left as it is.
        if (moduleList.size() == 0) {
            WebUtil.showMessage(CawGlobal.getMess("ce01_core.selectModuleInfo"));

            return;
        }

        if (getTableModel("chequeList") != null) {
            getTableModel("chequeList").clear();
        }

        String thisLang = MacBeanUtil.getCacheLang();
        ChequeSettingLocal settingEJB = AcEJBLib.getChequeSettingEJB();

        if (settingEJB != null) {
            SqlTable myTable = settingEJB.loadData(uId, getBeId(), moduleList, formatCondList, notApproved);

            if (myTable != null && myTable.size() > 0) {
                // Added columns: the selection flag, the module label and the amount in words;
                // addDupCol then copies date, number and payee into v_ columns, which hold the
                // saved values that needUpdate compares against and updateData refreshes.
                myTable.addField(new SqlTableField("selCheque", Boolean.class));
                myTable.addField(new SqlTableField("moduleMess", String.class));
                myTable.addField(new SqlTableField("amtWord", String.class));

                myTable.addDupCol("chequeDate", "v_chequeDate");
                myTable.addDupCol("chequeNo", "v_chequeNo");
                myTable.addDupCol("payee", "v_payee");

                // Table rows are numbered from 1 to size.
                for (int i = 1; i <= myTable.size(); i++) {
                    myTable.setValue(i, "moduleMess", moduleMessMap.get(myTable.getValue(i, "module")));

                    if(MessLib.isUseI18n("chacc", "desc")) {
                        myTable.setValue(i, "accName", MacBeanUtil.getI18nValueStr("chacc", myTable, i, "desc", "acci18nField"));
                    }

                    if (MessLib.isUseI18n("settlemth", "desc")) {
                        myTable.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", myTable, i, "desc", "slmi18nField"));
                    }

                    // The debit AI type, lowercased, names the table whose translated description
                    // replaces dAIDesc; the credit side below works the same way.
                    String dAITable = myTable.getString(i, "dAIType").toLowerCase();
                    if(MessLib.isUseI18n(dAITable, "desc")) {
                        myTable.setValue(i, "dAIDesc", MacBeanUtil.getI18nValueStr(dAITable, myTable,i, "desc", "dAIi18nField"));
                    }

                    String cAITable = myTable.getString(i, "cAIType").toLowerCase();
                    if(MessLib.isUseI18n(cAITable, "desc")) {
                        myTable.setValue(i, "cAIDesc", MacBeanUtil.getI18nValueStr(cAITable, myTable,i, "desc", "cAIi18nField"));
                    }

                    // The amount is rounded to the amount decimals and made positive before it is
                    // spelled out; for example, -120.456 with 2 decimals gives 120.46.
                    double total = MathLib.abs(MathLib.round(myTable.getDouble(i, "amt"), getAmtDecimal()));
                    if (thisLang.equals("en")) {
                        myTable.setValue(
                                i,
                                "amtWord",
                                MacUtil.tranfn_e(total).trim() + " " + CawGlobal.getMess("ce01_core.only")
                        );

                    } else {
                        // Outside English the ce01_core.only message is appended only when the
                        // total has at most one decimal place: 12.50 gets it, 12.34 does not.
                        myTable.setValue(
                                i,
                                "amtWord",
                                MacUtil.tranfn_c(thisLang, total).trim() + (total - MathLib.round(total, 1) == 0.0 ? " " + CawGlobal.getMess("ce01_core.only") : "")
                        );
                    }
                }

                // The dto's list is replaced only when rows come back; otherwise it is not
                // replaced.
                ChequeJrDto reportDto = (ChequeJrDto)getVariable("reportDto");
                reportDto.setChequeList(myTable);
            }
        }
        WebUtil.update(new String[] {"fpMainFooter"});
    }

    /**
     * Saves the edited date, number and payee of changed selected rows; at least one row must be
     * selected.
     */
    public void updateData() {
        boolean selCheque = false;

        for(int i = 1; i <= getMainFooter().size(); i++) {
            if (getMainFooter().getBoolean(i, "selCheque")) {
                selCheque = true;

                break;
            }
        }

        if (!selCheque) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_core.selectRecordInfo"), false, true);

            return;
        }

        SqlTable chkTable = getMainFooter().genEmptyTable();
        // Copies into an empty table of the same structure only the rows needUpdate accepts;
        // incRow is the source row index the appender is on.
        ITableAppend footerAppend = new TableAppendAuto(chkTable, getMainFooter()) {
            @Override
            public boolean condition() {
                return needUpdate(incRow);
            }
        };
        footerAppend.action();

        ChequeSettingLocal settingEJB = AcEJBLib.getChequeSettingEJB();
        if (settingEJB != null) {
            boolean status = settingEJB.updateData(CawContext.getUser().getUid(), getBeId(), chkTable);

            if (status) {
                // After a successful save, the saved copies of every selected row are set to the
                // current values, so needUpdate turns false for them; unchanged rows get identical
                // values.
                for (int i = 1; i <= getMainFooter().size(); i++) {
                    if (getMainFooter().getBoolean(i, "selCheque")) {
                        getMainFooter().setValue(i, "v_chequeDate", getMainFooter().getValue(i, "chequeDate"));
                        getMainFooter().setValue(i, "v_chequeNo", getMainFooter().getValue(i, "chequeNo"));
                        getMainFooter().setValue(i, "v_payee", getMainFooter().getValue(i, "payee"));
                    }
                }

                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.updateSuccess"), false, true);

            } else {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.updateFail"), false, true);
            }
        }
    }

    /**
     * With chkUpdate true it first looks for unsaved edits and a selection; dialogCallback calls
     * it with false to skip these checks.
     */
    public void print(boolean chkUpdate) {
        if (chkUpdate) {
            boolean selCheque = false;

            for (int i = 1; i <= getMainFooter().size(); i++) {
                // The first row with unsaved edits opens the needUpdate dialog and stops here;
                // printing resumes from dialogCallback.
                if (needUpdate(i)) {
                    WebUtil.askif("needUpdate", null, CawGlobal.getMess("ce01_ac.chequeSettingInfo"), "");

                    return;

                }

                if (getMainFooter().getBoolean(i, "selCheque")) {
                    selCheque = true;
                }
            }

            if (!selCheque) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.selectRecordInfo"), false, true);

                return;
            }
        }

        ChequeJrDto reportDto = (ChequeJrDto)getVariable("reportDto");
        Set<Long> ids = new HashSet<>();
        ids.add(0L);
        String formatCode = "@ac_cheque_sql";

        // A chosen format replaces the default report code with the code of its report layout row;
        // if no row matches, the default stays.
        if (ConvertLib.toLong(getVariable("formatId")) > 0) {
            SqlTable jrxml = ErpQueryUtil.searchDataByCond("jrxml", "id = " + ConvertLib.toLong(getVariable("formatId")));

            if (jrxml != null && jrxml.size() > 0) {
                formatCode = jrxml.getValueStr(1, "code");
            }
        }

        MacPrintUtil.printPdf(
                "com.zaldator.erp.ac.ireport.provider.cheque.ChequeProvider",
                formatCode,
                reportDto,
                getModuleDelegate(),
                ids,
                null
        );
    }

    /**
     * True when the row is selected and its date, number or payee differs from the saved copy.
     * chequeDate is compared on the value objects, and an empty date matches only an empty saved
     * copy.
     */
    public boolean needUpdate(int rowIndex) {
        return getMainFooter().getBoolean(rowIndex, "selCheque") && (!Objects.equals(getMainFooter().getValue(rowIndex, "chequeDate"), getMainFooter().getValue(rowIndex, "v_chequeDate")) ||
                !getMainFooter().getString(rowIndex, "chequeNo").equals(getMainFooter().getString(rowIndex, "v_chequeNo")) ||
                !getMainFooter().getString(rowIndex, "payee").equals(getMainFooter().getString(rowIndex, "v_payee")));
    }

    /**
     * Exposes the filter items to the page for its per-module filter components.
     */
    public List<FilterItem> getItems() {
        return items;
    }

    public void setItems(List<FilterItem> items) {
        this.items = items;
    }
}
