/*
 * Backs the lot-number configuration page for one business entity. When a record is created, read,
 * refreshed or fails to save, prepareData rebuilds the derived state: the per-module footer rows,
 * the attribute definitions and their labels, the rule settings, the attribute-usage grid and the
 * toolbar flags. User edits then reach valueChange, actionPerformed and dialogCallback, which
 * change the same SqlTables and the rules list held in fields. Before writing, beforeSaveAction
 * validates the default format, and beforeSave serialises it and writes the attribute flags back.
 * It also saves the label messages and returns the footer rows that were hidden. The static
 * getPreviewCode turns a rule list into a sample lot number, with coloured HTML when asked.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.util.SqlTableDataUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.entity.GenLotnoRule;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

/**
 * A view-scoped bean registered as trdgLotnoConf, so its fields live across the postbacks of one
 * page. The rules list and the ruleSettingTable, useAttrTable, messConfig and notInMenuData tables
 * persist between events. They are only rebuilt when prepareData runs again.
 */
@ManagedBean(name = "trdgLotnoConf")
@ViewScoped
public class LotnoConfBean extends MacModuleBean {
    private static final long serialVersionUID = -5502077472466249554L;
    /**
     * Holds the modules of the business entity that take part in lot numbers, built by prepareData
     * through a MenuFilter. It decides which footer rows exist, which rows are hidden, and which
     * modules updateLotnoTableStatus checks.
     */
    private List<MessComboOption> menuList = new ArrayList<>();
    /**
     * Holds the last command handled by actionPerformed. dialogCallback reads it to tell that the
     * lookup dialog it receives was opened by sourceSetting, so it has to be set before that
     * dialog returns.
     */
    private String actionCommand;
    /**
     * Filled once in the constructor. Each language key becomes a column of lotnoattrdef and is
     * also the column read from the messConfig rows.
     */
    private List<MyMessLang> langList = new ArrayList<>();
    /**
     * Holds the message rows for the attribute label codes. initMessConfig loads them, changeMess
     * edits them, and beforeSave writes them into mymess.
     */
    private SqlTable messConfig = new SqlTable();

    /**
     * The view-variable key under which the edited lotnoattrdef row index is kept, so that
     * dialogCallback can find the row after the lookup dialog closes.
     */
    private static final String currentRowIndex = "currentRowIndex";
    /**
     * The default lot-number format, one segment per entry in display order. It is parsed from the
     * main record's defaultFormat and written back to it as JSON in beforeSave.
     */
    private List<GenLotnoRule> rules = new ArrayList<>();
    /**
     * A tree of the pro module's fields, used as choices for entityField segments and passed to
     * the format detail dialog. getMyItems rebuilds it on load and on language change.
     */
    private TreeComboData items = null;
    /**
     * The genlotnorule sub table. Each row carries a condition rule and a JSON list of format
     * segments, plus the display columns added in initRuleSettingTable.
     */
    private SqlTable ruleSettingTable;
    /**
     * 系統設置的批號格式上限
     */
    private int codeLen = 30;
    /**
     * A grid with four rows, text, number, date and lookup in that order, and one boolean column
     * attrN for each attribute number. It mirrors the main record's useXxxAttrN fields. Row 4 is
     * the lookup row that removeSource unticks.
     */
    private SqlTable useAttrTable;
    /**
     * Holds footer rows that prepareData moved out of view because their module is not offered.
     * beforeSave appends them back to the footer so they are written with the rest.
     */
    private SqlTable notInMenuData = new SqlTable();
    /**
     * Holds the numbers of the lookup attributes that have a source, for example "2" for
     * lotnoLookupAttr2. footerCellEditable uses it to decide which lookup columns of useattr can
     * be ticked.
     */
    private List<String> attrLookupList = new ArrayList<>();

    public SqlTable getNotInMenuData() {
        return notInMenuData;
    }

    // 要變更內容的屬性組別
    String[] attrGp = {"lotnoTextAttr", "lotnoDateAttr", "lotnoNumAttr", "lotnoLookupAttr"};

    /**
     * Takes the language list once per bean. Every later column name and label lookup relies on
     * this fixed list.
     */
    public LotnoConfBean() {
        MessInfo info = MessLib.getMessInfo();
        for (MyMessLang lang : info.getI18nLangList()) {
            langList.add(lang);
        }
    }

    /**
     * Prepares the sort-field choices used by the lotnoassconf rows, then puts focus on the main
     * tab.
     */
    @Override
    protected void initialized() {
        super.initialized();
        initSortList();

        WebUtil.focusComponent("mainTab");
    }

    /**
     * Keeps a single configuration per business entity. If a row already exists, the create action
     * turns into reading that record by its first row's id, and mainView is redrawn. Only when
     * nothing exists does the new record get defaults from the inherited create and prepareData.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        SqlTable mainLotnoConf = TradeUtil.getMainLotnoConfTable(getBeId());
        if (mainLotnoConf != null && mainLotnoConf.size() > 0) {
            Long id = mainLotnoConf.getLong(1, "id");
            getModuleController().readRecord(id);
            WebUtil.update("mainView");
        } else {
            super.afterCreated(action);
            prepareData(action);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false, so prepareData and the tab toggling run only when the
        // read reports success.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            // The format tab is disabled on the server whenever autoGenLotno is off. The script
            // also adds or removes the disabled class on the tab's list item and its link, which
            // the page finds by the data-mess attribute. Without the script, the tab header would
            // still look clickable.
            boolean enabled = getMainData().getBoolean(1, "autoGenLotno");
            WebUtil.setDisabled(!enabled, "lotnoFormatTab");
            if (enabled) {
                FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").removeClass(\"disabled\");" +
                        "$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").children(\"a.nav-link\").removeClass(\"disabled\");");
            } else {
                FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").addClass(\"disabled\");" +
                        "$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").children(\"a.nav-link\").addClass(\"disabled\");");
            }
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Rebuilds all view state derived from the entity. The order matters: the display columns and
     * messConfig must exist before the attribute loop writes to them. updateLotnoLotStatus must
     * come after the read-only setting for lotFormat so that it can override it. The module
     * filtering needs menuList, which is built first.
     */
    private void prepareData(ModuleAction action) {

        SqlTable lotnoconf = getEntity().getData("lotnoconf");
        // useTableStatus lives only in memory. updateLotnoTableStatus fills it and
        // footerCellEditable reads it.
        lotnoconf.addField(new SqlTableField("useTableStatus", Boolean.class));
        // 本單位包含的模組
        menuList = MacBeanUtil.createModuleList(getBeId(), new MenuFilter() {

            private static final long serialVersionUID = 1L;

            // Keeps a menu when its module is an inventory module for this business entity.
            // Failing that, it keeps the menu when the module's useLotno parameter converts to
            // true. A code with no menu config is always dropped.
            @Override
            public boolean isMenuIncluded(String code) {
                MenuItemConfig menu = CawGlobal.getNavMenu(code);
                if (menu == null) {
                    return false;
                }
                boolean useLotno = TradeUtil.checkInventoryModule(getBeId(), menu.getModule());
                if (!useLotno) {
                    Module curModule = CawGlobal.getModule(menu.getModule());
                    if (curModule != null && curModule.getParam().containsKey("useLotno")) {
                        useLotno = ConvertLib.toBoolean(curModule.getParam().get("useLotno"));
                    }
                }
                return useLotno;
            }
        });
        // Set when a module receives a new footer row. The page is then flagged as modified even
        // though the user typed nothing, so the generated rows get saved.
        boolean triggerEditorStatus = false;
        // A running sequence for itemNo. Matched and new rows both take the next value, so the
        // whole footer is renumbered in menuList order. Values are left-padded with spaces to
        // width 6, so order 3 becomes five spaces followed by 3.
        int order = 1;
        for (ComboOption option : menuList) {
            boolean match = false;
            String module = ConvertLib.toString(option.getValue());
            // Footer rows are 1-based. The first row whose module matches wins.
            for (int rec = 1; rec <= getMainFooter().size(); rec++) {
                if (getMainFooter().getValueStr(rec, "module").equals(module)) {
                    // 已存在，則直接排序
                    getMainFooter().setValue(rec, "itemNo", StringLib.padl(order + "", 6, ' '));
                    order++;
                    match = true;
                    break;
                }
            }
            // A module with no footer row gets one. useLotnoTable is false when the module
            // declares defaultNotUseLotnoTable, and otherwise comes from checkUseLotnoTable.
            // newLotno is 0 for default stock-out modules and 1 for the rest, and showLotnowpos
            // starts ticked.
            if (!match) {
                triggerEditorStatus = true;
                Module m = CawGlobal.getModule(module);
                // 若沒有記錄，則新增記錄
                boolean useLotnoTable = false;
                if (m != null && m.getParam().containsKey("defaultNotUseLotnoTable")) {
                    useLotnoTable = false;
                } else {
                    useLotnoTable = checkUseLotnoTable(module);
                }
                getMainFooter().addRow();
                getMainFooter().setValue(getMainFooter().size(), "module", module);
                getMainFooter().setValue(getMainFooter().size(), "useLotnoTable", useLotnoTable);
                getMainFooter().setValue(getMainFooter().size(), "newLotno", TradeUtil.isDefaultStockOutModule(module) ? 0 : 1);
                getMainFooter().setValue(getMainFooter().size(), "showLotnowpos", true);
                getMainFooter().setValue(getMainFooter().size(), "itemNo", StringLib.padl(order + "", 6, ' '));
                order++;
            }
        }
        // matchLoc and apvLotnoOnly are always read-only on this page. lotFormat is editable only
        // while useLot is set, though updateLotnoLotStatus may lock it again later in this method.
        WebUtil.setReadonly(true, new String[]{getMTName() + "_matchLoc", getMTName() + "_apvLotnoOnly"});
        WebUtil.setReadonly(!getMainData().getBoolean(1, "useLot"), getMTName() + "_lotFormat");

        if (triggerEditorStatus) {
            // Runs only when the page's frame object exists. It marks the frame as modified and
            // refreshes its title.
            FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
        }

        SqlTable lotnoassconf = getEntity().getData("lotnoassconf");
        // An empty lotnoassconf gets one default row sorting by tranDate ascending, one of the
        // values offered by initSortList. A real sort field is used here so beforeSave does not
        // delete the row.
        if (lotnoassconf.size() == 0) {
            int rowIndex = lotnoassconf.addRow();
            lotnoassconf.setValue(rowIndex, "sortField", "tranDate");
            lotnoassconf.setValue(rowIndex, "sorting", "ASC");
        }

        // Adds the display columns and one column per language. The attribute loop below writes
        // into these columns, so they must exist first.
        initFooterTable();

        // Loads the label messages that the attribute loop reads through getMessConfig.
        initMessConfig();

        SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
        // ---- 初始化屬性列表
        if (lotnoattrdef != null && lotnoattrdef.size() < attrGp.length * TradeStaticVar.numLotnoAttr) {
            // 要補齊
            List<String> attrCode = new ArrayList<>();
            for (int i = 1; i <= lotnoattrdef.size(); i++) {
                attrCode.add(lotnoattrdef.getValueStr(i, "attrCode"));
            }
            for (String attr : attrGp) {
                for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                    if (!attrCode.contains(attr + i)) {
                        int row = lotnoattrdef.addRow();
                        lotnoattrdef.setValue(row, "attrCode", attr + i);
                        lotnoattrdef.setValue(row, "itemNo", StringLib.padl(row + "", 6, ' '));
                    }
                }
            }
        }

        // Rebuilt on every preparation so that sources removed or added since the last load are
        // reflected.
        attrLookupList.clear();
        if (lotnoattrdef != null && lotnoattrdef.size() > 0) {
            for (int i = 1; i <= lotnoattrdef.size(); i++) {
                String attrCode = lotnoattrdef.getString(i, "attrCode");
                // Splits the code just after "Attr". For lotnoDateAttr2 the index is 9 + 4 = 13,
                // giving lotnoDateAttr and 2. The label becomes the message of
                // ce01_trdg.lotnoDateAttr followed by a space and 2.
                int index = attrCode.indexOf("Attr") + 4;
                lotnoattrdef.setValue(i, "attrCodeDisplay",
                        CawGlobal.getMess("ce01_trdg." + attrCode.substring(0, index)) + " " + attrCode.substring(index));
                if (!lotnoattrdef.getString(i, "source").isEmpty()) {
                    lotnoattrdef.setValue(i, "sourceDisplay", getMenuMess(lotnoattrdef.getString(i, "source")));

                    if (attrCode.startsWith("lotnoLookupAttr")) {
                        // Removes the 15-character prefix lotnoLookupAttr, leaving only the
                        // attribute number, so lotnoLookupAttr2 adds "2".
                        attrLookupList.add(attrCode.substring(15));
                    }
                }

                // Each language column takes its label from the first matching message row. When
                // there is no message row, the language columns are left as they were.
                SqlTable tempMess = getMessConfig(messConfig, attrCode);
                if (tempMess != null && tempMess.size() > 0) {
                    for (int messCount = 0; messCount < langList.size(); messCount++) {
                        String tempMessKey = langList.get(messCount).getKey();
                        lotnoattrdef.setValue(i, tempMessKey, tempMess.getString(1, tempMessKey));
                    }
                }
            }
        }

        // Also resets rules from the saved defaultFormat, so unsaved changes to the segment list
        // are dropped on reload.
        initRuleSettingTable();

        initUseAttrTable();

        // Runs after the earlier read-only setting and may lock soleLotno, useLot and lotFormat.
        updateLotnoLotStatus();

        // Needs menuList and the useTableStatus column, both prepared above.
        updateLotnoTableStatus();

        // Starts empty on each preparation but has the footer's columns, so copyRow can move rows
        // into it.
        notInMenuData = getMainFooter().genEmptyTable();

        // A row moves to notInMenuData when its module is not in menuList. It also moves for exstk
        // or exstkin while QC inspection is off, and for dsb or asb while papd is off. After
        // deleteRow the next row slides into position rec, so rec is decremented to test that
        // position again.
        for (int rec = 1; rec <= getMainFooter().size(); rec++) {
            String moduleName = getMainFooter().getValueStr(rec, "module");
            boolean exists = false;
            for (ComboOption option : menuList) {
                if (moduleName.equals(ConvertLib.toString(option.getValue()))) {
                    exists = true;
                    break;
                }
            }
            //判斷外購檢驗有否開啟
            if (!TradeUtil.isQCEnabled(getBeId()) && MacUtil.isIn(moduleName, new String[]{"exstk", "exstkin"})) {
                exists = false;
            }
            //判斷分件送貨有否開啟
            if (!PapdUtil.enablePapd(getBeId()) && MacUtil.isIn(moduleName, new String[]{"dsb", "asb"})) {
                exists = false;
            }
            if (!exists) {
                SqlTableLib.copyRow(rec, getMainFooter(), notInMenuData);
                getMainFooter().deleteRow(rec);
                rec--;
            }
        }

        setVariable("sfInvConf", SFUtil.isFlagEnable("c"));

        // 只有在組織沒有庫存資料時才允許刪除
        ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
        ts.getDelete().setDisable(true);
        if (getMainData().getLong(1, "id") > 0) {
            SqlTable stkInfo = TrdgEJBLib.getStockEJB().getStkInfo(getBeId());
            if (stkInfo == null || stkInfo.size() == 0) {
                ts.getDelete().setDisable(false);
            }
        }

        // Applies the module's customised business-entity selection.
        MacBeanUtil.customizedBeSelect(getModule(), getBeId());

        // Refreshes the help texts that show the lotnoForNS and lotnoForPro values.
        resetDummyLotNoInfo();

        // Chooses the help image that matches the user's language.
        setImageCode();
    }

    /**
     * Adds to the inherited check. A non-zero business entity with lot numbers turned off is
     * refused, and a message is posted. Its %module% placeholder becomes a link that opens beFile
     * for that entity. Double quotes in the JSON params are swapped for single quotes so they fit
     * inside the double-quoted onclick attribute.
     */
    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        if (status) {
            if (!beId.equals(0L) && !TradeUtil.getUseLotno(beId)) {
                Map<String, Object> params = new HashMap<>();
                params.put("beId", beId);
                MessageUtil.postHtmlMessage(CawGlobal.getMess("ce01_trdg.notUseLotno")
                        .replace("%module%", "<a onclick=\"top.myApp.openFrame('beFile'," + JSONObject.toJSONString(params).replace("\"", "\'") + ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>"), false, true);
                return false;
            }
        }

        return status;
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // 檢查批號定義的內容是否太長、多於1個序號
        if (rules != null && rules.size() > 0) {
            int ruleLen = 0;
            int snCount = 0;
            // Segments with an empty ruleStr count toward neither the serial total nor the length.
            // For example, lengths 20 and 8 give 28, which passes against codeLen 30. Adding a
            // segment of length 5 makes 33 and stops the save.
            for (GenLotnoRule gcr : rules) {
                if (StringLib.isEmpty(gcr.getRuleStr())) {
                    continue;
                }
                if ("serialNo".equals(gcr.getType())) {
                    snCount++;
                }
                ruleLen += gcr.getLength();
            }
            if (snCount > 1) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("multiSerialNo"), false, true);
                return false;
            }
            if (ruleLen > 0) {
                if (ruleLen > codeLen) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("overMaxCodeLen") + " : " + codeLen, false, true);
                    return false;
                }
            }
        }

        // The inherited validation runs only once these format checks pass.
        return super.beforeSaveAction(action);
    }

    @Override
    public void beforeSave(ModuleAction action) {
        // Runs just before the entity is written. It prunes rows, persists side data and moves
        // in-memory state into the entity so the save carries it.
        super.beforeSave(action);

        SqlTable lotnoassconf = getEntity().getData("lotnoassconf");
        // srcRow is the row the adapter is testing. Rows with an empty sortField or the
        // placeholder -- set by footerDefault are deleted, so unchosen sort rows are never saved.
        ITableDelete delete = new TableDeleteAdapter(lotnoassconf) {
            @Override
            public boolean condition() {
                return StringLib.isEmpty(lotnoassconf.getValueStr(srcRow, "sortField")) ||
                        lotnoassconf.getValueStr(srcRow, "sortField").equals("--");
            }
        };
        delete.action();

        // The label messages are saved on their own, before the entity, and the message service is
        // asked to reload. A reload failure is only logged, so the entity save still goes ahead.
        if (messConfig != null && messConfig.size() > 0) {
            SqlTableDataUtil.save("mymess", messConfig);
            // reload the messages
            try {
                MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
                messEJB.updateMess();
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }

        // The current list, in its present order, replaces defaultFormat as a JSON array. This is
        // the form that initRuleSettingTable parses when the record is loaded again.
        if (rules != null) {
            getEntity().getMainData().setString(1, "defaultFormat", JSON.toJSONString(rules));
        }

        //--- 刪除無規則過濾條件內容的行
        // 條件過濾
        ITableDelete deleteRule = new TableDeleteAdapter(ruleSettingTable) {
            @Override
            public boolean condition() {
                return ruleSettingTable.getInteger(srcRow, "settingLength") == 0;
            }
        };
        deleteRule.action();

        // ---- 把屬性是否啟用回寫到 main table
        SqlTable main = getEntity().getMainData();
        // The row order has to match initUseAttrTable: row i maps to attrField[i-1]. For example,
        // row 2, column attr3 is written to useNumAttr3.
        String[] attrField = {"Text", "Num", "Date", "Lookup"};
        for (int i = 1; i <= useAttrTable.size(); i++) {
            for (int j = 1; j <= TradeStaticVar.numLotnoAttr; j++) {
                main.setValue(1, "use" + attrField[i - 1] + "Attr" + j, useAttrTable.getValue(i, "attr" + j));
            }
        }

        // Hidden footer rows are appended back so they are saved along with the visible ones. The
        // table is then cleared so a repeated save does not copy them twice.
        if (notInMenuData != null && notInMenuData.size() > 0) {
            for (int rec = 1; rec <= notInMenuData.size(); rec++) {
                SqlTableLib.copyRow(rec, notInMenuData, getMainFooter());
            }
            notInMenuData.clear();
        }
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        // The status defaults to true. Only a failed save re-runs prepareData, which splits out
        // the hidden footer rows again and rebuilds the display columns.
        if (!ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, true))) {
            prepareData(action);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (component.getId().equals("beSelect")) {
            WebUtil.focusComponent("mainTab");
        }

        // soleLotno and useLot are kept opposite: setting one clears the other. lotFormat is
        // editable only while useLot is on, and both linked fields are redrawn.
        if (component.getId().equals(getMTName() + "_soleLotno")) {
            // 如果完全使用批號，則無須顯示批號屬性設置
            getMainData().setValue(1, "useLot", !ConvertLib.toBoolean(vce.getNewValue()));

            WebUtil.setReadonly(ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_lotFormat");
            WebUtil.update(getMTName() + "_useLot", getMTName() + "_lotFormat");
        } else if (component.getId().equals(getMTName() + "_useLot")) {
            // 如果使用批號，則無須顯示完全使用批號
            getMainData().setValue(1, "soleLotno", !ConvertLib.toBoolean(vce.getNewValue()));

            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_lotFormat");
            WebUtil.update(getMTName() + "_soleLotno", getMTName() + "_lotFormat");
        } else if (component.getId().equals(getMTName() + "_autoGenLotno")) {
            // Same tab toggling as in afterRead, driven here by the new checkbox value instead of
            // the stored one.
            boolean enabled = ConvertLib.toBoolean(vce.getNewValue());
            WebUtil.setDisabled(!enabled, "lotnoFormatTab");
            if (enabled) {
                FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").removeClass(\"disabled\");" +
                        "$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").children(\"a.nav-link\").removeClass(\"disabled\");");
            } else {
                FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").addClass(\"disabled\");" +
                        "$(\"li[data-mess='ce01_trdg.lotnoFormatting']\").children(\"a.nav-link\").addClass(\"disabled\");");
            }

        } else if (component.getId().equals(getMTName() + "_autoGenK")) {
            // Turning autoGenK off also clears autoRemoveK and resets autoQty to 0. Turning it on
            // leaves both unchanged. The two fields are redrawn either way.
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "autoRemoveK", ConvertLib.toBoolean(vce.getNewValue()));
                getMainData().setValue(1, "autoQty", 0);
            }
            WebUtil.update(getMTName() + "_autoRemoveK", getMTName() + "_autoQty");
        } else if (component.getId().equals(getMTName() + "_lotnoForNS") || component.getId().equals(getMTName() + "_lotnoForPro")) {
            // Either value changes the text of the help notes, so they are rebuilt and the panel
            // redrawn.
            resetDummyLotNoInfo();
            WebUtil.update("fgLotoDummyDef");
        } else if (component.getId().equals(getMTName() + "_useTextAttr1")) {
            // Clearing a use flag blanks the attribute's label and makes it read-only. Setting the
            // flag makes the label editable again. The six branches differ only in the attribute
            // name.
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "textAttr1Label", "");
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_textAttr1Label");
            WebUtil.update(getMTName() + "_textAttr1Label");
        } else if (component.getId().equals(getMTName() + "_useTextAttr2")) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "textAttr2Label", "");
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_textAttr2Label");
            WebUtil.update(getMTName() + "_textAttr2Label");
        } else if (component.getId().equals(getMTName() + "_useTextAttr3")) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "textAttr3Label", "");
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_textAttr3Label");
            WebUtil.update(getMTName() + "_textAttr3Label");
        } else if (component.getId().equals(getMTName() + "_useDateAttr1")) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "dateAttr1Label", "");
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_dateAttr1Label");
            WebUtil.update(getMTName() + "_dateAttr1Label");
        } else if (component.getId().equals(getMTName() + "_useDateAttr2")) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "dateAttr2Label", "");
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_dateAttr2Label");
            WebUtil.update(getMTName() + "_dateAttr2Label");
        } else if (component.getId().equals(getMTName() + "_useDateAttr3")) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setValue(1, "dateAttr3Label", "");
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_dateAttr3Label");
            WebUtil.update(getMTName() + "_dateAttr3Label");
        } else if (component.getId().equals("lotnoattrdef")) {
            // Edits in lotnoattrdef are treated as label edits. The edited column name is passed
            // as the language column, and the row's attrCode picks the message code.
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();

            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
            changeMess(lotnoattrdef.getValueStr(rowIndex, "attrCode"), columnName, vce.getNewValue().toString());
        } else if (component.getId().equals("lotnoConf")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();

            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            SqlTable lotnoconf = getEntity().getData("lotnoconf");
            // showLotnowpos and showLotnownz exclude each other within a row: ticking one clears
            // the other. Unticking changes nothing.
            if (columnName.equals("showLotnowpos")) {
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    lotnoconf.setValue(rowIndex, "showLotnownz", false);
                }
            } else if (columnName.equals("showLotnownz")) {
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    lotnoconf.setValue(rowIndex, "showLotnowpos", false);
                }
            }
        } else if (vce.getComponent() instanceof InputCombo && "type".equals(vce.getComponent().getId())) {
            // When a segment's type changes, its ruleStr gets a sample default. Date parts are cut
            // from the current date as DateFormatLib formats it. The year is the text before the
            // first dash, the month lies between the first and last dash, and the day follows the
            // last dash. expDate and the dateAttr types take the whole date with the dashes
            // removed.
            GenLotnoRule rule = (GenLotnoRule) FacesUtil.getInteratorVar(vce.getComponent());
            // 默認值
            if (rule != null) {
                String dateStr = DateFormatLib.getDateFormat(DateLib.getCurDate());
                switch (rule.getType()) {
                    case "tranNo":
                        rule.setRuleStr("TRANNO");
                        break;
                    case "year":
                        rule.setRuleStr(dateStr.substring(0, dateStr.indexOf("-")));
                        break;
                    case "month":
                        rule.setRuleStr(dateStr.substring(dateStr.indexOf("-") + 1, dateStr.lastIndexOf("-")));
                        break;
                    case "day":
                        rule.setRuleStr(dateStr.substring(dateStr.lastIndexOf("-") + 1, dateStr.length()));
                        break;
                    case "serialNo":
                        // A serial number starts at 1 with 0 as its fill character.
                        rule.setRuleStr("1");
                        rule.setReplenish("0");
                        break;
                    case "entityField":
                        // Uses the value of the first node of items as the default field, or null
                        // when the tree has no nodes.
                        TreeComboData data = getItems();
                        if (data.getNode().size() > 0) {
                            String value = (String) ((TreeComboNode) data.getNode().get(0)).getValue();
                            rule.setRuleStr(value);
                        } else {
                            rule.setRuleStr(null);
                        }
                        break;
                    case "docType":
                        rule.setRuleStr("AN");
                        break;
                    case "be":
                        rule.setRuleStr("AA");
                        break;
                    case "dept":
                        rule.setRuleStr("DEPT");
                        break;
                    case "expDate":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "textAttr1":
                        rule.setRuleStr("TEXT1");
                        break;
                    case "textAttr2":
                        rule.setRuleStr("TEXT2");
                        break;
                    case "textAttr3":
                        rule.setRuleStr("TEXT3");
                        break;
                    case "textAttr4":
                        rule.setRuleStr("TEXT4");
                        break;
                    case "dateAttr1":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "dateAttr2":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "dateAttr3":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "dateAttr4":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    default:
                        rule.setRuleStr("");
                }
            }
        }
    }

    /**
     * The footer table's name. Its rows are generated per module by prepareData, so adding and
     * deleting rows on it are refused below.
     */
    @Override
    public String getFTName() {
        return "lotnoconf";
    }

    /**
     * New lotnoassconf rows start with the placeholder -- and ASC, which beforeSave deletes unless
     * a field is chosen. New genlotnorule rows get the single tranNo segment of length 20, so
     * settingLength is 20 and the row survives beforeSave's zero-length cleanup.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (tableName.equals("lotnoassconf")) {
            getEntity().getData("lotnoassconf").setValue(rowIndex, "sortField", "--");
            getEntity().getData("lotnoassconf").setValue(rowIndex, "sorting", "ASC");
        } else if (tableName.equals("genlotnorule")) {
            List<GenLotnoRule> dtos = genOneRowRule();
            int ruleLen = 0;
            for (GenLotnoRule dto : dtos) {
                ruleLen += dto.getLength();
            }
            ruleSettingTable.setString(rowIndex, "settings", JSON.toJSONString(dtos));
            ruleSettingTable.setInteger(rowIndex, "settingLength", ruleLen);
            ruleSettingTable.setString(rowIndex, "settingsButton", CawGlobal.getMess("format"));
            initPreview(rowIndex);
            updateEditBtn(ruleSettingTable, rowIndex);
        }
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if (tableName.equals(getFTName())) {
            return false;
        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals(getFTName())) {
            return false;
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    /**
     * In the footer, useLotnoTable is editable only when three things hold: the module has a
     * non-empty mainLotno, checkUseLotnoTable agrees, and updateLotnoTableStatus set
     * useTableStatus. newLotno is locked for the listed modules. Every other case falls through to
     * the inherited rule.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals(getFTName()) && MacUtil.isIn(columnName, new String[]{"useLotnoTable", "newLotno"})) {
            Module module = CawGlobal.getModule(getMainFooter().getValueStr(rowIndex, "module"));
            if (columnName.equals("useLotnoTable")) {
                if (module != null && !StringLib.isEmpty(module.getParam().get("mainLotno"))) {
                    if (checkUseLotnoTable(module.getName())) {
                        return getEntity().getData(tableName).getBoolean(rowIndex, "useTableStatus");
                    }
                }
                return false;
            } else if (columnName.equals("newLotno")) {
                if (MacUtil.isIn(module.getName(), new String[]{"exstk", "exstkin", "defstkreg", "dstn", "ru"})) {
                    return false;
                }
            }
        } else if ("useattr".equals(tableName)) {
            // In useattr, the lookup row's column attrN is editable only when lookup attribute N
            // has a source. For column attr2, substring(4) gives "2", which is looked up in
            // attrLookupList.
            String attrType = useAttrTable.getString(rowIndex, "attrType");
            if (!columnName.equals("attrType") && attrType.equals("ce01_core.lookup")) {
                return attrLookupList.contains(columnName.substring(4));
            }
        } else if ("lotnoattrdef".equals(tableName)) {
            SqlTable lotnoattrdef = getEntity().getData(tableName);
            // The source buttons are editable only on rows whose code contains Lookup after its
            // first character, which means the lotnoLookupAttrN rows.
            if ("sourceSetting".equals(columnName) || "removeSource".equals(columnName)) {
                return lotnoattrdef.getString(rowIndex, "attrCode").indexOf("Lookup") > 0;
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void afterFooterAction(TableAction action) {
        super.afterFooterAction(action);

        // After select-all on either show column, every row ticked in that column has the other
        // one cleared, keeping the same exclusion as valueChange. The table is redrawn for any
        // select-all event.
        if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) { // select_All
            EditTable eTable = action.getEditTable();
            if (eTable != null) {
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();

                SqlTable data = getEntity().getData(tableName);
                if ("lotnoconf".equals(tableName)) {
                    if ("showLotnowpos".equals(columnName)) {
                        if (data != null && data.size() > 0) {
                            for (int i = 1; i <= data.size(); i++) {
                                if (data.getBoolean(i, "showLotnowpos")) {
                                    data.setValue(i, "showLotnownz", false);
                                }
                            }
                        }
                    } else if ("showLotnownz".equals(columnName)) {
                        if (data != null && data.size() > 0) {
                            for (int i = 1; i <= data.size(); i++) {
                                if (data.getBoolean(i, "showLotnownz")) {
                                    data.setValue(i, "showLotnowpos", false);
                                }
                            }
                        }
                    }


                }
                eTable.fireTableDataChanged();
            }
        }
    }

    /**
     * The sort choices for lotnoassconf: the placeholder --, expDate and tranDate. The labels are
     * message keys.
     */
    private void initSortList() {
        ArrayList<ComboOption> sortFieldList = new ArrayList<>();
        ComboOption option = new ComboOption();
        option.setLabel("--");
        option.setValue("--");
        option.setType("option");
        sortFieldList.add(option);
        option = new ComboOption();
        option.setLabel("ce01_trdg.expDate");
        option.setValue("expDate");
        option.setType("option");
        sortFieldList.add(option);
        option = new ComboOption();
        option.setLabel("ce01_core.stockInDate");
        option.setValue("tranDate");
        option.setType("option");
        sortFieldList.add(option);
        setVariable("sortFieldList", sortFieldList);
    }

    public List<MessComboOption> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<MessComboOption> menuList) {
        this.menuList = menuList;
    }

    /**
     * The inverse of the stored autoGenK flag.
     */
    public boolean getAutoQtyControl() {
        return !getMainData().getBoolean(1, "autoGenK");
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Stored before any branch runs so that dialogCallback can later tell which action opened
        // a dialog.
        actionCommand = command;
        if ("btnOpenFormat".equals(command)) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", getBeId());
            WebUtil.openFrame("trdgLtnFormat", params);
        } else if ("deleteRule".equals(actionCommand) || "addRule".equals(actionCommand)) {
            // addRule appends a copy of the clicked segment at the end of the list. deleteRule
            // removes the clicked segment unless it is the only one left, in which case nothing
            // changes and nothing is redrawn.
            GenLotnoRule rule = (GenLotnoRule) FacesUtil.getInteratorVar(vae.getComponent());
            if (rule != null) {
                boolean update = true;
                if ("deleteRule".equals(actionCommand)) {
                    if (rules.size() > 1) {
                        rules.remove(rule);
                    } else {
                        update = false;
                    }
                } else {
                    rules.add(ClassLib.copyObject(rule));
                }
                if (update) {
                    WebUtil.update("lotnoFormatTab");
                }
            }
        } else if ("orderLotnoRule".equals(vae.getActionCommand())) { //拖拽
            // orgIndex arrives 0-based but newIndex arrives 1-based, so it is shifted down by one.
            // Moving the first segment to third place sends orgIndex 0 and newIndex 3: index 0 is
            // removed and the segment is inserted at 2. Either index out of range means no change.
            String reqOrgIndex = FacesUtil.getRequestParamMap().get("orgIndex");
            String reqNewIndex = FacesUtil.getRequestParamMap().get("newIndex");
            if (!StringLib.isEmpty(reqOrgIndex) && !StringLib.isEmpty(reqNewIndex)) {
                int orgIndex = ConvertLib.toInteger(reqOrgIndex);
                int newIndex = ConvertLib.toInteger(reqNewIndex) - 1;
                if (orgIndex >= 0 && orgIndex < rules.size()
                        && newIndex >= 0 && newIndex < rules.size()) {
                    GenLotnoRule data = rules.remove(orgIndex);
                    if (data != null) {
                        rules.add(newIndex, data);
                    }
                    WebUtil.update("baserule_panel");
                }
            }
        } else if ("rulePreview".equals(actionCommand)) {
            // Writes the HTML preview of the current rules into the preValue element. It returns
            // at once, skipping the EditTable handling below.
            FacesAssistant.getCurrentInstance().execute("$('#preValue').html(\"" + getPreviewCode(rules, true) + "\")");
            return;
        } else if ("langChanged".equals(command)) {
            // ---- 屬性顯示重新 mapping 語言
            SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
            if (lotnoattrdef != null && lotnoattrdef.size() > 0) {
                for (int i = 1; i <= lotnoattrdef.size(); i++) {
                    String attrCode = lotnoattrdef.getString(i, "attrCode");
                    int index = attrCode.indexOf("Attr") + 4;
                    lotnoattrdef.setValue(i, "attrCodeDisplay",
                            CawGlobal.getMess("ce01_trdg." + attrCode.substring(0, index)) + " " + attrCode.substring(index));
                    if (!lotnoattrdef.getString(i, "source").isEmpty()) {
                        lotnoattrdef.setValue(i, "sourceDisplay", getMenuMess(lotnoattrdef.getString(i, "source")));
                    }
                }
            }
            // ---- 規則重新 mapping
            setItems(getMyItems());
            updateEditBtn(ruleSettingTable);
            resetDummyLotNoInfo();
            setImageCode();
        } else if ("btn_openInvConf".equals(command)) {
            // 打開庫存帳戶設置
            Map<String, Object> paras = new HashMap<>();
            paras.put("beId", getBeId());
            WebUtil.openFrame("stkConf", paras);
        }

        // Edit-table buttons find their row from the clicked cell's row id through the table
        // model.
        if (vae.getSource() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getSource();
            String tableName = eTable.getTableName();
            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            // The row is remembered first for dialogCallback. A lookup source can be changed only
            // when no lot cost record of this business entity already uses that lookup attribute
            // number.
            if ("sourceSetting".equals(command)) {
                SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
                setVariable(currentRowIndex, rowIndex);

                if (!checkLookupAttrUsed(ConvertLib.toInteger(lotnoattrdef.getValueStr(rowIndex, "attrCode").substring(15)))) {
                    MacWebUtil.browseData("searchType");
                } else {
                    MessageUtil.clearMessage();
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.lookupAttrUsedCannotModify"), true, true);
                }
            } else if ("removeSource".equals(command)) {
                SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
                setVariable(currentRowIndex, rowIndex);

                if (!checkLookupAttrUsed(ConvertLib.toInteger(lotnoattrdef.getValueStr(rowIndex, "attrCode").substring(15)))) {
                    lotnoattrdef.setString(rowIndex, "sourceDisplay", "");
                    lotnoattrdef.setString(rowIndex, "source", "");
                    // Removing a source also drops the number from attrLookupList. It unticks that
                    // attribute in the lookup row of useattr, because footerCellEditable would no
                    // longer let the user change it.
                    attrLookupList.remove(lotnoattrdef.getValueStr(rowIndex, "attrCode").substring(15));

                    useAttrTable.setValue(4, "attr" + lotnoattrdef.getValueStr(rowIndex, "attrCode").substring(15), false);
                    eTable.fireTableRowUpdate(getTableModel("lotnoattrdef").getRowId(rowIndex));

                    FacesAssistant.getCurrentInstance()
                            .execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                    WebUtil.update("useattr");
                } else {
                    MessageUtil.clearMessage();
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.lookupAttrUsedCannotRemove"), true, true);
                }
            } else if ("condRuleButton".equals(actionCommand)) {
                // The condition dialog receives the row index and gets it back in its result, so
                // dialogCallback knows which row to update.
                String condRule = this.ruleSettingTable.getString(rowIndex, "condRule");
                String desc = this.ruleSettingTable.getString(rowIndex, "desc");
                CawDialog dialog = CawDialog.createDialog("/view/erp/trdg/dialog/conditionSetting.faces");
                dialog.addParam("condRule", condRule);
                dialog.addParam("desc", desc);
                dialog.addParam("rowIndex", rowIndex);
                dialog.addParam("module", "pro");
                WebUtil.showDialog(dialog);
            } else if ("settingsButton".equals(actionCommand)) {
                // The format dialog gets the row's segments, its empty flag, the length limit and
                // the field tree. It returns the new settings and their total length.
                String settings = ruleSettingTable.getString(rowIndex, "settings");
                boolean emptyStr = ruleSettingTable.getBoolean(rowIndex, "emptyStr");

                JSONObject settingData = new JSONObject();
                settingData.put("settings", settings);
                settingData.put("emptyStr", emptyStr);
                settingData.put("rowIndex", rowIndex);
                settingData.put("codeUpper", true);
                settingData.put("codeLen", codeLen);

                CawDialog dialog = CawDialog.createDialog("/view/erp/trdg/dialog/lotnoFormatDetail.faces");
                dialog.addParam("settingData", settingData);
                dialog.addParam("items", getItems());
                WebUtil.showDialog(dialog);
            }
        }
    }

    /**
     * Returns the message of the search definition's label, or an empty string when the code has
     * no search info.
     */
    private String getMenuMess(String menuCode) {
        StSearchInfo info = CawGlobal.getSearchInfo(menuCode);
        if (info != null) {
            return CawGlobal.getMess(info.getMess());
        }
        return "";
    }

    public List<MyMessLang> getLangList() {
        return langList;
    }

    public void setLangList(List<MyMessLang> langList) {
        this.langList = langList;
    }

    /**
     * Adds the in-memory display columns plus one column per language. These must be added before
     * any row is written to them.
     */
    private void initFooterTable() {
        SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
        lotnoattrdef.addField(new SqlTableField("attrCodeDisplay", String.class));
        lotnoattrdef.addField(new SqlTableField("sourceDisplay", String.class));
        for (int i = 0; i < langList.size(); i++) {
            lotnoattrdef.addField(new SqlTableField(langList.get(i).getKey(), String.class));
        }
    }

    /**
     * 按屬性在temp表抓取語言
     */
    private SqlTable getMessConfig(SqlTable messConfig, String attrCode) {
        SqlTable resultTable = new SqlTable();
        if (messConfig != null) {
            resultTable = messConfig.genEmptyTable();
            for (int i = 1; i <= messConfig.size(); i++) {
                if (messConfig.getString(i, "code").equals("ce01_trdg." + attrCode + "Label")) {
                    SqlTableLib.copyRow(i, messConfig, resultTable.addRow(), resultTable);
                    return resultTable;
                }
            }
            return resultTable;
        }
        return resultTable;
    }

    /**
     * 修改語言--分國際語言修改
     */
    private void changeMess(String attrCode, String langCode, String value) {
        boolean newRecord = true;
        if (messConfig != null && messConfig.size() > 0) {
            for (int i = 1; i <= messConfig.size(); i++) {
                if (messConfig.getString(i, "code").equals("ce01_trdg." + attrCode + "Label")) {
                    messConfig.setValue(i, langCode, value);
                    messConfig.setObject(i, "lastModifyDate", DateLib.getCurTime());
                    newRecord = false;
                }
            }
        }
        if (newRecord) {
            int newRowIndex = messConfig.addRow();
            messConfig.setValue(newRowIndex, "createUid", CawContext.getUser().getUid());
            messConfig.setObject(newRowIndex, "createDate", DateLib.getCurTime());
            messConfig.setObject(newRowIndex, "lastModifyDate", DateLib.getCurTime());
            messConfig.setValue(newRowIndex, "code", "ce01_trdg." + attrCode + "Label");

            messConfig.setValue(newRowIndex, langCode, value);
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

        // Dispatches on the dialog's name. Each OK result updates the affected row and flags the
        // page frame as modified.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();

        if ("lookup".equals(dialog.getDialogName())) {
            // The lookup result is accepted only when the last command was sourceSetting. The row
            // comes from the view variable stored then, not from the dialog.
            if (actionCommand.equals("sourceSetting")) {
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    JSONObject lookupResult = (JSONObject) dialog.getReturn().getResult();
                    int rowIndex = (Integer) getVariable(currentRowIndex);
                    if (lookupResult != null && lookupResult.size() > 0) {
                        SqlTable lotnoattrdef = getEntity().getData("lotnoattrdef");
                        lotnoattrdef.setString(rowIndex, "sourceDisplay", lookupResult.getString("desc"));
                        lotnoattrdef.setString(rowIndex, "source", lookupResult.getString("code"));

                        String index = lotnoattrdef.getValueStr(rowIndex, "attrCode").substring(15);
                        if (!attrLookupList.contains(index)) {
                            attrLookupList.add(index);
                        }
                        UIComponent eTable = WebUtil.findComponent("lotnoattrdef");
                        ((EditTable) eTable).fireTableRowUpdate(getTableModel("lotnoattrdef").getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable((EditTable) eTable);
                        WebUtil.update("useattr");
                    }
                    FacesAssistant.getCurrentInstance()
                            .execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                }
            }
        } else if ("conditionSetting".equals(dialog.getDialogName())) {
            if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                Object result = dialog.getReturn().getResult();
                if (result != null) {
                    JSONObject conditionData = (JSONObject) result;
                    // The condition dialog echoes the row index it was given, so the update lands
                    // on the row whose button was clicked.
                    int rowIndex = conditionData.getInteger("rowIndex");

                    String condRule = conditionData.getString("condRule");

                    this.ruleSettingTable.setString(rowIndex, "desc", conditionData.getString("desc"));
                    this.ruleSettingTable.setString(rowIndex, "condRule", condRule);
                    updateEditBtn(this.ruleSettingTable, rowIndex);

                    UIComponent eTable = WebUtil.findComponent("genlotnorule");
                    ((EditTable) eTable).fireTableRowUpdate(getTableModel("genlotnorule").getRowId(rowIndex));
                    MacWebUtil.partialUpdateEditTable((EditTable) eTable);
                }
                FacesAssistant.getCurrentInstance()
                        .execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
            }
        } else if ("lotnoFormatDetail".equals(dialog.getDialogName())
                && DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
            Object result = dialog.getReturn().getResult();
            if (result != null) {
                JSONObject settingData = (JSONObject) result;
                // The dialog supplies the total length itself. That value is what beforeSave tests
                // when deleting zero-length rows.
                int rowIndex = settingData.getInteger("rowIndex");
                boolean emptyStr = settingData.getBoolean("emptyStr");
                String settings = settingData.getString("settings");
                int length = settingData.getInteger("length");

                ruleSettingTable.setBoolean(rowIndex, "emptyStr", emptyStr);
                ruleSettingTable.setString(rowIndex, "settings", settings);
                ruleSettingTable.setInteger(rowIndex, "settingLength", length);
                initPreview(rowIndex);

                UIComponent eTable = WebUtil.findComponent("genlotnorule");
                ((EditTable) eTable).fireTableRowUpdate(getTableModel("genlotnorule").getRowId(rowIndex));
                MacWebUtil.partialUpdateEditTable((EditTable) eTable);
            }
            FacesAssistant.getCurrentInstance()
                    .execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
        }
    }

    /**
     * Asks lotcost for at most one row of this business entity with a non-zero id and a non-zero
     * lookupAttrN. Any hit means the attribute is in use.
     */
    private boolean checkLookupAttrUsed(int num) {
        SqlTable temp = ErpQueryUtil.searchDataByCond("lotcost", "beId = " + getBeId() + " AND id != 0 AND " + "lookupAttr" + num + " <> 0", 1);
        if (temp != null && temp.size() > 0) {
            // 參考已使用
            return true;
        }

        return false;
    }

    public List<GenLotnoRule> getRules() {
        return rules;
    }

    public void setRules(List<GenLotnoRule> rules) {
        this.rules = rules;
    }

    public TreeComboData getItems() {
        return items;
    }

    public void setItems(TreeComboData items) {
        this.items = items;
    }

    public SqlTable getRuleSettingTable() {
        return ruleSettingTable;
    }

    public void setRuleSettingTable(SqlTable ruleSettingTable) {
        this.ruleSettingTable = ruleSettingTable;
    }

    /**
     * Adds the display columns and resets rules, parsing defaultFormat or, when it is empty,
     * falling back to the single tranNo segment. Lengths, previews and condition captions are
     * filled only when rule rows exist.
     */
    private void initRuleSettingTable() {
        ruleSettingTable = getEntity().getSubDatas().get("genlotnorule");
        ruleSettingTable.addField(new SqlTableField("settingLength", Integer.class));
        ruleSettingTable.addField(new SqlTableField("settingsButton", String.class));
        ruleSettingTable.addField(new SqlTableField("preview", String.class));
        ruleSettingTable.addField(new SqlTableField("condRuleButton", String.class));
        String defaultFormat = getEntity().getMainData().getString(1, "defaultFormat");
        rules.clear();
        if (!StringLib.isEmpty(defaultFormat)) {
            rules = JSON.parseArray(defaultFormat, GenLotnoRule.class);
        } else {
            rules = genOneRowRule();
        }

        setItems(getMyItems());

        if (ruleSettingTable.size() > 0) {
            initSettingLength();
            initPreviews();
            updateEditBtn(ruleSettingTable);
        }
    }

    /**
     * Builds the fallback format: a single TRANNO segment of length 20, direction left, fill
     * character 0, upper case, with addInsert 1.
     */
    private List<GenLotnoRule> genOneRowRule() {
        List<GenLotnoRule> ruleDtos = new ArrayList<GenLotnoRule>();
        GenLotnoRule dto = new GenLotnoRule();
        dto.setType("tranNo");
        dto.setRuleStr("TRANNO");
        dto.setItcDir("left");
        dto.setLength(20);
        dto.setReplenish("0");
        dto.setUperLower(1);
        dto.setAddInsert(1);
        ruleDtos.add(dto);
        return ruleDtos;
    }

    /**
     * Walks the pro module's tables that have no component type. A table other than the main one
     * becomes a parent node, and its columns are keyed table.column. Main-table columns sit at the
     * top level under their bare name. A column with a lookup pattern also gets .c and .d children
     * for its code and description.
     */
    private TreeComboData getMyItems() {
        TreeComboData data = new TreeComboData();
        Module module = CawGlobal.getModule("pro");
        if (module != null) {
            for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
                MdTable mdTable = entry.getValue();
                if (!mdTable.getCpnType().isEmpty()) {
                    continue;
                }
                String pKey = "";
                String tableName = entry.getKey();
                DdTable ddTable = CawGlobal.getDDTable(tableName);
                // 添加資料庫主表，若同於模組的主表，則不添加
                if (!tableName.equals(module.getMainTable())) {
                    pKey = tableName;
                    data.addNode(new TreeComboNode(pKey, "", CawGlobal.getMess(ddTable.getMess()), null));
                }

                for (DdColumn col : ddTable.getColumn().values()) {
                    if (col.isSkipLookup()) {
                        continue;
                    }

                    String keyValue = null;
                    if (tableName.equals(module.getMainTable())) {
                        keyValue = col.getName();
                    } else {
                        keyValue = tableName + "." + col.getName();
                    }
                    data.addNode(new TreeComboNode(keyValue, pKey, CawGlobal.getMess(col.getMess()), keyValue));
                    CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                    if (pattern instanceof LookupPattern) {
                        data.addNode(new TreeComboNode(keyValue + ".c", pKey, CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code"), keyValue + ".c"));
                        data.addNode(new TreeComboNode(keyValue + ".d", pKey, CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc"), keyValue + ".d"));
                    }
                }
            }
        }
        return data;
    }

    /**
     * The advanced rule panel starts collapsed when there are no rule rows.
     */
    public String showAdvRuleSetting() {
        return ruleSettingTable.size() > 0 ? "normal" : "collapsed";
    }

    /**
     * Rows marked emptyStr get length 0 and so are removed on save. Other rows sum the lengths of
     * their JSON segments, so segments of 4 and 6 give 10.
     */
    private void initSettingLength() {
        for (int i = 1; i <= ruleSettingTable.size(); i++) {
            if (ruleSettingTable.getBoolean(i, "emptyStr")) {
                ruleSettingTable.setInteger(i, "settingLength", 0);
            } else {
                int length = 0;
                String settingJsonString = ruleSettingTable.getString(i, "settings");
                if (!StringLib.isEmpty(settingJsonString)) {
                    List<GenLotnoRule> settings = JSON.parseArray(settingJsonString, GenLotnoRule.class);
                    for (int j = 0; j < settings.size(); j++) {
                        length += settings.get(j).getLength();
                    }
                }
                ruleSettingTable.setInteger(i, "settingLength", length);
                ruleSettingTable.setString(i, "settingsButton", CawGlobal.getMess("format"));
            }
        }
    }

    /**
     * Rows with length 0 keep no preview. A local list is parsed for each row, leaving the rules
     * field untouched.
     */
    private void initPreviews() {
        for (int i = 1; i <= ruleSettingTable.size(); i++) {
            if (ruleSettingTable.getInteger(i, "settingLength") != 0) {
                String settingJsonString = ruleSettingTable.getString(i, "settings");
                if (!StringLib.isEmpty(settingJsonString)) {
                    List<GenLotnoRule> rules = JSON.parseArray(settingJsonString, GenLotnoRule.class);
                    String previewCode = getPreviewCode(rules, true);
                    ruleSettingTable.setString(i, "preview", previewCode);
                }
            }
        }
    }

    /**
     * Refreshes the preview of a single row. A row with no settings is left as it is.
     */
    private void initPreview(int row) {
        String settingJsonString = ruleSettingTable.getString(row, "settings");
        if (StringLib.isEmpty(settingJsonString)) {
            return;
        }
        List<GenLotnoRule> rules = JSON.parseArray(settingJsonString, GenLotnoRule.class);
        String previewCode = getPreviewCode(rules, true);
        ruleSettingTable.setString(row, "preview", previewCode);
    }

    /**
     * Static so it can be called without a bean. Each segment gives a sample value: date parts
     * come from today in yyyyMMdd, a serial number shows 1 with no direction, and entityField
     * shows ***. An unknown type gives an empty value with ? as its fill. The value is
     * case-converted, padded through fillupGenStr to the segment's length, optionally wrapped in
     * HTML, and appended.
     */
    public static String getPreviewCode(List<GenLotnoRule> rules, boolean html) {
        if (rules == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Date now = DateLib.getCurDate();
        String dateStr = DateLib.formatDate(now, "yyyyMMdd");
        String value = "";
        String fillupStr = "";
        String itcDir = "";
        boolean h2;
        boolean hl;
        boolean h3;
        boolean h4;
        for (GenLotnoRule rule : rules) {
            value = "";
            hl = false;
            h2 = false;
            h3 = false;
            h4 = false;
            fillupStr = rule.getReplenish();//補齊
            itcDir = rule.getItcDir();//方位
            switch (rule.getType()) {
                case "tranNo":
                    value = "TRANNO";
                    break;
                case "year":
                    value = dateStr.substring(0, 4);
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "month":
                    value = dateStr.substring(4, 6);
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "day":
                    value = dateStr.substring(6);
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "serialNo":
                    value = "1";
                    if (html) {
                        hl = true;
                    }
                    itcDir = "";
                    break;
                case "string":
                    value = rule.getRuleStr();
                    if (html) {
                        h3 = true;
                    }
                    break;
                case "entityField":
                    value = "***";
                    break;
                case "docType":
                    value = "AN";
                    break;
                case "be":
                    value = "AA";
                    break;
                case "dept":
                    value = "DEPT";
                    break;
                case "expDate":
                    value = dateStr;
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "textAttr1":
                    value = "TEXT1";
                    break;
                case "textAttr2":
                    value = "TEXT2";
                    break;
                case "textAttr3":
                    value = "TEXT3";
                    break;
                case "textAttr4":
                    value = "TEXT4";
                    break;
                case "dateAttr1":
                    value = dateStr;
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "dateAttr2":
                    value = dateStr;
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "dateAttr3":
                    value = dateStr;
                    if (html) {
                        h2 = true;
                    }
                    break;
                case "dateAttr4":
                    value = dateStr;
                    if (html) {
                        h2 = true;
                    }
                    break;
                default:
                    value = "";
                    fillupStr = "?";
                    break;
            }
            // Only the first character of the fill string is used, so 00 becomes 0.
            if (!StringLib.isEmpty(fillupStr) && fillupStr.length() > 1) {
                fillupStr = fillupStr.substring(0, 1);
            }
            // 1 means upper case and -1 lower case; any other value leaves the text as it is. Case
            // is applied before the HTML wrapping, so the tags are never altered.
            if (rule.getUperLower() == 1) {
                fillupStr = fillupStr.toUpperCase();
                value = value.toUpperCase();
            } else if (rule.getUperLower() == -1) {
                fillupStr = fillupStr.toLowerCase();
                value = value.toLowerCase();
            }
            value = TradeUtil.fillupGenStr(value, rule.getLength(), fillupStr, itcDir);

            // When html is true, serial numbers are shown in brown bold and date parts in blue
            // bold, and literal strings are HTML-escaped.
            if (hl) {
                value = "<b style='color: brown;'>" + value + "</b>";
            }
            if (h2) {
                value = "<b style='color: blue;'>" + value + "</b>";
            }
            if (h3) {
                value = StringLib.applyHTML(value);
            }
            if (h4) {
                value = "<b style='color: purple;'>" + value + "</b>";
            }

            sb.append(value);
        }
        return sb.toString();
    }

    public SqlTable getUseAttrTable() {
        return useAttrTable;
    }

    public void setUseAttrTable(SqlTable useAttrTable) {
        this.useAttrTable = useAttrTable;
    }

    /**
     * Builds the grid from the main record's flags. For example, row 3, column attr2 is read from
     * useDateAttr2. beforeSave writes it back in the same order.
     */
    private void initUseAttrTable() {
        SqlTable main = getEntity().getMainData();
        useAttrTable = new SqlTable();
        useAttrTable.addField(new SqlTableField("attrType", String.class));
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            useAttrTable.addField(new SqlTableField("attr" + i, Boolean.class));
        }
        String[] attrType = {"ce01_core.text", "ce01_core.number", "ce01_core.date", "ce01_core.lookup"};
        String[] attrField = {"Text", "Num", "Date", "Lookup"};
        for (int i = 1; i <= 4; i++) {
            useAttrTable.addRow();
            useAttrTable.setValue(i, "attrType", attrType[i - 1]);
            for (int j = 1; j <= TradeStaticVar.numLotnoAttr; j++) {
                useAttrTable.setValue(i, "attr" + j, main.getValue(1, "use" + attrField[i - 1] + "Attr" + j));
            }
        }
    }

    /**
     * If the web service returns any row for this business entity, soleLotno, useLot and lotFormat
     * are all locked. Otherwise the first two are editable and lotFormat follows useLot.
     */
    private void updateLotnoLotStatus() {
        SqlTable lotnoSole = ErpQueryUtil.getWsData("erp/trdg/common/lotnolotstatus/" + getBeId());
        if (lotnoSole != null && lotnoSole.size() > 0) {
            WebUtil.setReadonly(true, getMTName() + "_soleLotno", getMTName() + "_useLot", getMTName() + "_lotFormat");
        } else {
            WebUtil.setReadonly(false, getMTName() + "_soleLotno", getMTName() + "_useLot");
            WebUtil.setReadonly(!getMainData().getBoolean(1, "useLot"), getMTName() + "_lotFormat");
        }
    }

    /**
     * 初始化用戶的國際語言
     */
    private void initMessConfig() {
        // Asks the message service for every label code ce01_trdg.<group><n>Label joined by
        // semicolons, for example ce01_trdg.lotnoTextAttr1Label;ce01_trdg.lotnoTextAttr2Label. A
        // non-OK response leaves messConfig as it was.
        RestfulWs ws = WsFactory.createWS("mess/getMessInfo", WsType.get);

        String messCodeList = "";
        for (String attr : attrGp) {
            for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                messCodeList += StringLib.isEmpty(messCodeList) ? "ce01_trdg." + attr + i + "Label" :
                        ";ce01_trdg." + attr + i + "Label";
            }
        }
        ws.addQueryParam("messCode", messCodeList);

        HttpResponse response = ws.sendRequest();
        if (WsFactory.isResponseOK(response)) {
            messConfig = WsFactory.resolveResponseAsSqlTable(response);
        }
    }

    /**
     * Starts from the modules that have no inventory configuration and drops any that the stock
     * service reports. Footer rows for the remaining modules get useTableStatus true. Other footer
     * rows not yet saved (id 0) have useLotnoTable forced off.
     */
    private void updateLotnoTableStatus() {
        List<String> chkList = new ArrayList<>();
        for (ComboOption option : menuList) {
            String moduleName = ConvertLib.toString(option.getValue());
            SqlTable invConf = TradeUtil.getInventoryConfTable(getBeId(), moduleName);
            if (invConf == null || invConf.size() == 0) {
                chkList.add(moduleName);
            }
        }

        Map<String, String> queryParam = new HashMap<>();
        queryParam.put("menuList", MacJSONUtil.objectToJson(chkList));
        SqlTable stkInfo = ErpQueryUtil.getWsDataWithQueryParam("erp/trdg/stock/" + getBeId(), queryParam);
        if (stkInfo != null && stkInfo.size() > 0) {
            for (int rec = 1; rec <= stkInfo.size(); rec++) {
                String moduleName = stkInfo.getValueStr(rec, "module");
                if (chkList.contains(moduleName)) {
                    chkList.remove(moduleName);
                }
            }
        }
        SqlTable lotnoconf = getEntity().getData("lotnoconf");
        for (int rec = 1; rec <= lotnoconf.size(); rec++) {
            String moduleName = lotnoconf.getValueStr(rec, "module");
            if (chkList.contains(moduleName)) {
                lotnoconf.setValue(rec, "useTableStatus", true);
            } else {
                if (lotnoconf.getLong(rec, "id") == 0) {
                    lotnoconf.setValue(rec, "useLotnoTable", false);
                }
            }
        }
    }

    /**
     * Sets the condition button caption on every row of the table.
     */
    private void updateEditBtn(SqlTable showTable) {
        for (int rec = 1; rec <= showTable.size(); rec++) {
            updateEditBtn(showTable, rec);
        }
    }

    /**
     * The caption reads filter when the row has a condition rule, and included-all when it is
     * empty.
     */
    private void updateEditBtn(SqlTable showTable, int rec) {
        boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec, "condRule"));
        showTable.setValue(rec, "condRuleButton", CawGlobal.getMess(hasCondFormula ? "ce01_core.filter" : "ce01_core.includedAll"));
    }

    /**
     * 檢查指定模組是否使用通用批號維護表
     */
    private boolean checkUseLotnoTable(String moduleName) {
        if (MacUtil.isIn(moduleName, new String[]{"exstk", "exstkin"})) {
            return false;
        }
        // 對其他模組檢查
        boolean status = true;
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam().containsKey("useLotnoTable")) {
            status = ConvertLib.toBoolean(module.getParam().get("useLotnoTable"));
        }
        // 再檢察有否定義主批號
        if (status) {
            if (module.getParam().containsKey("mainLotno")) {
                status = !StringLib.isEmpty(module.getParam().get("mainLotno"));
            } else {
                status = false;
            }
        }
        return status;
    }

    /**
     * Resets both help texts to their plain message, then puts the main record's lotnoForNS or
     * lotnoForPro value in place of XXX when that value is non-empty.
     */
    public void resetDummyLotNoInfo() {
        setVariable("infoLotnoForNS", CawGlobal.getMess("ce01_trdg.infoLotnoForNS"));
        setVariable("infoLotnoForPro", CawGlobal.getMess("ce01_trdg.infoLotnoForPro"));
        SqlTable main = getEntity().getMainData();
        if (main != null && main.size() > 0) {
            if (!main.getString(1, "lotnoForNS").isEmpty()) {
                setVariable("infoLotnoForNS",
                        CawGlobal.getMess("ce01_trdg.infoLotnoForNS").replaceAll("XXX", main.getString(1, "lotnoForNS")));
            }
            if (!main.getString(1, "lotnoForPro").isEmpty()) {
                setVariable("infoLotnoForPro",
                        CawGlobal.getMess("ce01_trdg.infoLotnoForPro").replaceAll("XXX", main.getString(1, "lotnoForPro")));
            }
        }
    }

    /**
     * Falls back to sys_en when there is no user. Chinese languages map to sc or tc and all others
     * to eng, giving names such as info1sc.jpg.
     */
    public void setImageCode() {
        String lang = MessLib.sys_en;
        UserDto user = CawContext.getUser();
        if (user != null) {
            lang = user.getLang();
        }

        String suffix = (lang.equals(MessLib.sys_cn) ? "sc" : (lang.equals(MessLib.sys_tw) ? "tc" : "eng")) + ".jpg";
        setVariable("imageCode1", "info1" + suffix);
    }
}
