/*
 * Backs the inventory configuration screen of one business entity (beId): it loads the "stockconf"
 * rule rows and the "costsetting" priority rows, adds display-only columns, and creates default
 * rules for each inventory menu module that has none. Rows whose module is not offered in menuList
 * are moved into notInMenuData while the view is open, and beforeSave copies them back so they are
 * still saved. One row at a time, tracked by rowIndex and footerKey, is edited in a side panel
 * held in view variables. resetVarData copies the row into those variables, the lookup callbacks
 * change them, updateVarData writes them back on apply, and clearVarData empties them. Each
 * module's last stock date (stkDate), read from a web service into invefft, decides which rows and
 * dates may still change.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.TreeOutputColumn;
import com.zaldator.erp.core.share.entity.TreeOutputInfo;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.meta.ucoption.UcOption;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import lombok.Getter;
import lombok.Setter;

/**
 * Registered under "trdgInvConf" with view scope, so rowIndex, footerKey, notInMenuData and
 * invefft keep their values across the ajax requests of one view; lambdas handed to dialogs are
 * cast to Serializable for the same reason.
 */
@ManagedBean(name = "trdgInvConf")
@ViewScoped
public class InvConfBean extends MacModuleBean {

	private static final long serialVersionUID = -4156526340133594550L;

	/**
	 * True while the side panel is open; it is changed only through setShowConfig(int), which also
	 * sets the showCond, showQty and showUc variables that tell which section is shown.
	 */
	@Getter
	private boolean showConfig;

	/**
	 * As-at date that matchFlag compares with each row's effDate and expDate when displayOption is
	 * not "all"; prepareData resets it to the current date.
	 */
	@Getter @Setter
	private Date dateOption;

	/**
	 * "all" makes matchFlag return true for every row, while any other value (the asAtDate handler
	 * checks "eff") keeps only rows whose period covers dateOption.
	 */
	@Getter @Setter
	private String displayOption;

        /**
         * One row per menuList option, holding the module code and that module's last stock date
         * (stkDate, or the empty time when the service returns nothing); initInvEfft rebuilds it
         * on every prepareData.
         */
        SqlTable invefft;
        /**
         * Index over invefft keyed by module code; seek returns the matching row number, and
         * callers treat values of zero or below as "no stock information for this module".
         */
        ITableStaticIndex effStaticIndex;


	/**
	 * Unit-cost option choices for the table's combo: one per cached UcOption, then a fixed
	 * "ucFormula" entry appended last by initialized.
	 */
	@Getter
	@Setter
	private List<ComboOption> ucOptionList = new ArrayList<>();

	/**
	 * Inventory menu modules offered for the current entity, rebuilt by prepareData; their
	 * position also gives each rule row its itemNo through getOrder.
	 */
	@Getter
	@Setter
	private List<MessComboOption> menuList = new ArrayList<>();

	/**
	 * Module preset on rows added by footerDefault; prepareData picks the first menu module
	 * without a stock date, so new rules default to a module they can still take effect in.
	 */
	private String defaultMenu = "";

	/**
	 * Save right of the view, read in prepareData; footerCellEditable makes the editBtn, qtyBtn
	 * and ucBtn cells usable only when it is true.
	 */
	private boolean saveRight = false;

	/**
	 * One-based stockconf row shown in the side panel, 0 when none; getRowIndex re-finds it
	 * through footerKey after rows have moved.
	 */
	private int rowIndex;

	/**
	 * footerKey of the panel row, kept so the row can be found again after sorting, deleting or
	 * inserting shifts its position.
	 */
	private String footerKey;

	/**
	 * Last command passed to browseData; lookupParameter uses it to narrow the lookup list and
	 * dialogCallback uses it to decide which panel field receives the chosen table or column.
	 */
	private String actionCommand;

	/**
	 * Condition filter edited in the panel; resetVarData parses it from the row's condFormula JSON
	 * and updateVarData serializes it back.
	 */
	@Getter
	@Setter
	FilterGroupDto filterData = new FilterGroupDto();

	/**
	 * Columns the condition editor may filter on, built by getFilterField from the module's main
	 * table and the selected footer table.
	 */
	@Getter
	@Setter
	FilterFieldData filterFields = new FilterFieldData();

        /**
         * Columns that footerCellEditable leaves editable even when the row's effective date is
         * not after the stock date; initialized adds only "desc".
         */
        @Getter
        private List<String> editableFields=ListLib.newList();

        /**
         * Same columns as stockconf (genEmptyTable) but holding the rows whose module is not
         * offered; they are kept out of the view table and put back by beforeSave.
         */
        @Getter
        private SqlTable notInMenuData = new SqlTable();

    /**
     * Runs once per bean instance, so ucOptionList and editableFields are filled a single time
     * even though prepareData runs on every read, refresh and failed save.
     */
    @Override
    protected void initialized(){
        super.initialized();
        List<UcOption> ucOptionList= (List<UcOption>) CawCache.getObject("trdg_ucOption", "ucOption");
        for(UcOption ucOption:ucOptionList){
            ComboOption option = new ComboOption();
            option.setLabel(ucOption.getMess());
            option.setValue(ucOption.getName());
            option.setType("option");
            this.ucOptionList.add(option);
        }
        // The fixed formula choice comes after the cached options; validateValue accepts it only
        // on rows that are both increase (isInc) and cost-out (isOut).
        ComboOption option = new ComboOption();
        option.setLabel("ce01_trdg.ucFormula");
        option.setValue("ucFormula");
        option.setType("option");
        this.ucOptionList.add(option);

        // Lets a maintainer still relabel a rule whose settings are locked because its effective
        // date is not after the last stock date.
        editableFields.add("desc");
    }

	/**
	 * An entity keeps a single main inventory configuration: when one exists the view opens it
	 * instead of starting a new record, otherwise a new record is prepared with decimal defaults.
	 */
	@Override
	public void afterCreated(ModuleAction action) {
            // Only the first row's id is used, so at most one existing configuration is opened.
            SqlTable mainStkConf = TradeUtil.getMainInventoryConfTable(getBeId());
            if (mainStkConf != null && mainStkConf.size()>0) {
                Long id = mainStkConf.getLong(1, "id");
                getModuleController().readRecord(id);
                WebUtil.update(new String[]{"mainView"});
            } else {
                super.afterCreated(action);
                prepareData(action);
                // Defaults come from the trading setting (qtyStkDeci, or 8 when no setting exists)
                // and from the unit-cost decimal; validateValue later refuses values lower than
                // these.
                getMainData().setValue(1, "qtyDeci", getQtyStkDecimal(getBeId()));
                getMainData().setValue(1, "ucDeci", TradeUtil.getUcDecimal(getBeId()));
            }
            WebUtil.focusComponent("displayOption");
	}

	/**
	 * Prepares the rule tables only when the action carries a true status; a missing status counts
	 * as false, so nothing is prepared then.
	 */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		if (action.getDataOrDefault(ModuleAction.ActionParam.status,false)) {
			prepareData(action);
		}
	}

	/**
	 * A refresh reloads entity data, so the display columns, default rows and split of hidden rows
	 * must be rebuilt each time.
	 */
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Builds the editable view of the loaded record: it adds helper columns, fetches stock dates,
	 * adds default rules, derives checkbox flags from stored codes, hides rows of modules not
	 * offered, completes costsetting with one row per inventory module and applies the saved sort.
	 * Order matters: menuList must exist before initTableData, because initInvEfft builds invefft
	 * and its index from it, and the row loop below needs effStaticIndex.
	 */
	private void prepareData(ModuleAction action) {

		// Read on every prepare so a change of rights is picked up when the record is re-read.
		saveRight = getViewData().getRight().isSave();
		SqlTable stockConf = getEntity().getData("stockconf");

		// Display-only columns; newRow marks rows added in this view (footerDefault,
		// afterFooterDupRow), which lifts the stock-date locks in footerCellEditable and
		// beforeFooterDelete.
		stockConf.addField(new SqlTableField("newRow", Boolean.class));

		stockConf.addField(new SqlTableField("stkDate", Date.class));
		stockConf.addField(new SqlTableField("match", String.class));

		stockConf.addField(new SqlTableField("moduleMess", String.class));

		// Filled by sortFooter from costsetting's fifoOrder when sorting by priority.
		stockConf.addField(new SqlTableField("moduleOrder", Integer.class));

		// Checkbox mirrors of the stored codes: isPos/isNeg for qtyType, isInc/isDec for stkType,
		// isIn/isOut for costType; valueChange and afterFooterAction keep each pair exclusive and
		// the code in step.
		stockConf.addField(new SqlTableField("isPos", Boolean.class));

		stockConf.addField(new SqlTableField("isNeg", Boolean.class));

		stockConf.addField(new SqlTableField("isInc", Boolean.class));

		stockConf.addField(new SqlTableField("isDec", Boolean.class));

		stockConf.addField(new SqlTableField("isIn", Boolean.class));

		stockConf.addField(new SqlTableField("isOut", Boolean.class));

		// Text of the condition button, "filter" or "included all", set by updateEditBtn.
		stockConf.addField(new SqlTableField("editBtn", String.class));

                // Unlocks or locks the decimal and location-level fields before the tables are
                // built.
                setDeciamlStatus();

		// Every prepare starts with all rows shown and the as-at date hidden, which matches the
		// match flag of true set for each row below.
		Date curDate = DateLib.getCurDate();
		setDateOption(curDate);
		setDisplayOption("all");
		WebUtil.setRendered(false, new String[] { "asAtDate" });

                // Keeps only navigation entries that resolve to a menu item whose module TradeUtil
                // accepts as an inventory module for this entity; unknown codes are dropped.
                menuList = MacBeanUtil.createModuleList(getBeId(),new MenuFilter(){
                    private static final long serialVersionUID = 1L;

                    @Override
                    public boolean isMenuIncluded(String code) {
                        MenuItemConfig menu = CawGlobal.getNavMenu(code);
                        if (menu == null) {
                            return false;
                        }
                        return TradeUtil.checkInventoryModule(getBeId(),menu.getModule());
                     }
                });
                // Must follow the menuList rebuild: initInvEfft reads menuList and sets invefft
                // and effStaticIndex, which the loops below use.
                initTableData(stockConf);

                // Maps each module code to 0; costsetting rows later overwrite their module with a
                // row number of at least 1, so modules still mapped to 0 need a new costsetting
                // row.
                Map<String, Integer> moduleList = new HashMap();

                defaultMenu = "";
                // With no inventory modules a "--" option with an empty value is added, so
                // menuList.get(0) below always has an element; its empty value is never put into
                // moduleList.
                if (menuList.size() == 0) {
                    MessComboOption option = new MessComboOption();
                    option.setLabel("--");
                    option.setValue("");
                    option.setType("option");

                    menuList.add(option);
                }

                // Fills moduleList from every option, but chooses defaultMenu only until one is
                // found: the first option with no invefft row or an empty stock date. Example:
                // options A, B, C where A has a stock date and B has none gives B.
                for (ComboOption option : menuList) {
                    String moduleName = ConvertLib.toString(option.getValue());
                    if (!StringLib.isEmpty(moduleName)) {
                        moduleList.put(moduleName,0);
                    }
                    // Once a default is chosen, the rest of the loop only adds module codes to
                    // moduleList.
                    if (!StringLib.isEmpty(defaultMenu)) {
                        continue;
                    }
                    int index = effStaticIndex.seek(moduleName);
                    if (index > 0 && !DateLib.isEmptyDate((java.util.Date)invefft.getValue(index, "stkDate")) ) {
                        continue;
                    }
                    defaultMenu = ConvertLib.toString(option.getValue());
                }
                // If every module already has a stock date, the first option is used.
                if (StringLib.isEmpty(defaultMenu)) {
                    defaultMenu = ConvertLib.toString(menuList.get(0).getValue());
                }

                // Starts empty each prepare, with the same columns as stockconf so copyRow can
                // move rows either way.
                notInMenuData = stockConf.genEmptyTable();

		boolean chkLotnoSetting = false;

		boolean useLotno = TradeUtil.getUseLotno(getBeId());

		// The lot-number configuration button is usable only when the entity uses lot numbers.
		WebUtil.setDisabled(!useLotno, new String[] { "btn_openLotnoConf" });

                // Decorates each row and moves rows of modules not offered into notInMenuData; rec
                // is stepped back after a removal so the row that moves up is not skipped.
                for(int rec=1;rec<=stockConf.size();rec++){
                        String module = stockConf.getValueStr(rec, "module");
                    int index = effStaticIndex.seek(module);
                    if (index > 0) {
                        java.util.Date stkDate = (java.util.Date)invefft.getValue(index, "stkDate");
                        stockConf.setValue(rec,"stkDate",stkDate);
                        // Only unsaved rows (id 0, such as defaults just added by initTableData)
                        // with no dates at all get effDate = stkDate + 1 day, so a stock date D
                        // gives D+1 and the new rule starts after the last stock run.
                        if (stockConf.getLong(rec,"id") == 0) {
                            java.util.Date effDate =(java.util.Date)stockConf.getValue(rec, "effDate");
                            java.util.Date expDate =(java.util.Date)stockConf.getValue(rec, "expDate");
                            if (DateLib.isEmptyDate(effDate) && DateLib.isEmptyDate(expDate) && !DateLib.isEmptyDate(stkDate))
                                stockConf.setValue(rec, "effDate", DateLib.dateAdd(stkDate, 1, "day"));
                        }
                    }
                    else {
                        // The empty time marks "no stock date", which validateValue,
                        // footerCellEditable and beforeFooterDelete treat as unlocked.
                        stockConf.setValue(rec,"stkDate",DateLib.getEmptyTime());
                    }

                    // itemNo is the module's one-based position in menuList, e.g. 3 for the third
                    // option, and 0 when the module is not offered.
                    stockConf.setValue(rec,"itemNo",getOrder(module));

                    if (CawGlobal.getModule(module) != null)
                        stockConf.setValue(rec,"moduleMess",CawGlobal.getModule(module).getMess());
                    else
                        stockConf.setValue(rec,"moduleMess","");

                    // Saved rows derive the checkbox mirrors from stored codes; default rows
                    // already have them from loadDefaultStkSetting. isPos and isInc are true for
                    // any code other than "negative" and "dec", while isIn/isOut need an exact
                    // "stockIn"/"stockOut", so any other costType leaves both false.
                    if (stockConf.getLong(rec,"id") != 0) {
                            stockConf.setValue(rec, "isPos",
                                            !stockConf.getValueStr(rec, "qtyType").equals("negative"));
                            stockConf.setValue(rec, "isNeg",
                                            stockConf.getValueStr(rec, "qtyType").equals("negative"));

                            stockConf.setValue(rec, "isInc",
                                            !stockConf.getValueStr(rec, "stkType").equals("dec"));
                            stockConf.setValue(rec, "isDec", stockConf.getValueStr(rec, "stkType").equals("dec"));

                            stockConf.setValue(rec, "isIn", stockConf.getValueStr(rec, "costType").equals("stockIn"));
                            stockConf.setValue(rec, "isOut", stockConf.getValueStr(rec, "costType").equals("stockOut"));
					}

                    updateEditBtn(stockConf, rec);

                    stockConf.setValue(rec, "match", true);

					MacBeanUtil.setModifyField(stockConf, rec, false);

                    // Lot numbers are in use but this menu module has no lot number configuration yet: alert the user later
					if (!chkLotnoSetting) {
						// The first module that uses lot numbers, is in the menu cache and has no
						// lot-number configuration sets the flag; later rows skip the lookup, and
						// a single warning is posted at the end through updateViewStatus.
						if (useLotno && TradeUtil.getLotnoConfTable(getBeId(), module) == null
								&& CawCache.getCache("menuCache").isKeyInCache(module)) {
							chkLotnoSetting = true;
						}
					}

                    // Linear search of menuList for the row's module.
                    boolean exists = false;
                    for (ComboOption option : menuList) {
                        if (module.equals(ConvertLib.toString(option.getValue()))) {
                            exists = true;
                            break;
                        }
                    }

                    // QC modules count as not offered when QC is disabled for the entity, and
                    // "dsb"/"asb" likewise when PapdUtil.enablePapd is false, so their rows are
                    // hidden.
                    if (!TradeUtil.isQCEnabled(getBeId()) && MacUtil.isIn(module,new String[]{"exstk","exstkin"})){
                        exists = false;
                    }
                    if (!PapdUtil.enablePapd(getBeId()) && MacUtil.isIn(module,new String[]{"dsb","asb"})){
                        exists = false;
                    }
                    // Example: with rows 1 to 5 and row 3 moved out, the old row 4 becomes row 3;
                    // rec goes back to 2 and the loop's increment revisits 3.
                    if (!exists) {
                        SqlTableLib.copyRow(rec, stockConf, notInMenuData);
                        stockConf.deleteRow(rec);
                        rec-=1;
                    }

                }
                // costsetting gets a display column; the module's message key is stored here, and
                // the bare module code when the module is unknown.
                SqlTable costsetting = getEntity().getData("costsetting");
                costsetting.addField(new SqlTableField("moduleMess", String.class));
                for(int rec = 1; rec<=costsetting.size();rec++){
                    // Overwrites the 0 from the menu loop with the row number, marking the module
                    // as already present in costsetting.
                    moduleList.put(costsetting.getValueStr(rec, "module"),rec);
                    if(CawGlobal.getModule(costsetting.getValueStr(rec, "module")) !=null){
                        costsetting.setValue(rec, "moduleMess", CawGlobal.getModule(costsetting.getValueStr(rec, "module")).getMess());
                    } else {
                        costsetting.setValue(rec, "moduleMess", costsetting.getValueStr(rec, "module"));
                    }
                }
                // Removes costsetting rows whose module is no longer an inventory module for this
                // entity; the adapter evaluates condition() for each source row srcRow.
                ITableDelete delete = new TableDeleteAdapter(costsetting) {
                    public boolean condition() {
                       return !TradeUtil.checkInventoryModule(getBeId(),costsetting.getValueStr(srcRow,"module"));
                    }
                };
                delete.action();
                // New rows put the modules without a stock-out row first, so the default order
                // keeps the cost run's receipts before deliveries (stock_in's fifoOrder).
                List<String> outModules = new ArrayList<>();
                // Collects modules that have at least one decrease ("dec") rule in the visible
                // stockconf rows.
                for(int rec = 1; rec <= stockConf.size(); rec++){
                    if("dec".equals(stockConf.getValueStr(rec, "stkType"))) outModules.add(stockConf.getValueStr(rec, "module"));
                }
                List<String> newModules = new ArrayList<>(moduleList.keySet());
                // Boolean ordering puts false before true, and List.sort is stable, so modules
                // without a "dec" rule come first and otherwise keep HashMap key order. Example:
                // keys A (has a dec rule) and B (none) end up as B, A.
                newModules.sort(java.util.Comparator.comparing(outModules::contains));
                // Only modules still mapped to 0 get a new row; each new row's fifoOrder equals
                // its row number at the time it is appended.
                for(String moduleName:newModules){
                    if(moduleList.get(moduleName) == 0){
                        costsetting.addRow();
                        costsetting.setValue(costsetting.size(),"module",moduleName);
                        // itemNo is the row number left-padded with spaces to width 6, so row 7
                        // gives "     7".
                        costsetting.setValue(costsetting.size(),"itemNo",StringLib.padl(costsetting.size()+"", 6, ' '));
                        costsetting.setValue(costsetting.size(),"fifoOrder",costsetting.size());
                        if(CawGlobal.getModule(moduleName) != null){
                            costsetting.setValue(costsetting.size(), "moduleMess", CawGlobal.getModule(moduleName).getMess());
                        }else{
                            costsetting.setValue(costsetting.size(), "moduleMess", moduleName);
                        }
                    }
                }
		// Closes the side panel; setShowConfig(0) also resets the edit-button styling.
		setShowConfig(0);
		rowIndex = 0;
		footerKey = "";
                MacBeanUtil.customizedBeSelect(getModule(), getBeId());
                // The "sf" view variable is true for super users or when flag "c" is enabled.
                setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("c"));


                // Reapplies the sort chosen in the sortOption variable; options other than
                // "dataModule" and "priorityOrder" leave the row order unchanged.
                sortFooter(ConvertLib.toString(getVariable("sortOption")));

		// Posted after the loop so the missing lot-number configuration warning appears only once.
		if (chkLotnoSetting) {
			updateViewStatus();
		}
                }

	/**
	 * An open side panel is closed without updateVarData, so panel changes not yet applied are
	 * dropped from the save. The hidden rows are then appended back to stockconf so they are saved
	 * with the rest.
	 */
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
		// Same reset as the cancel button.
		if (isShowConfig()) {
			rowIndex = 0;
			footerKey = "";
			clearVarData();
			this.setShowConfig(0);
		}
        // notInMenuData is cleared after copying so a second save does not append the same rows
        // again.
        SqlTable source = getEntity().getData("stockconf");
        if(notInMenuData != null && notInMenuData.size()>0){
            for(int rec=1; rec <= notInMenuData.size();rec++){
                SqlTableLib.copyRow(rec,notInMenuData,source);
            }
            notInMenuData.clear();
        }
	}

	/**
	 * When the action reports a false status, the tables are prepared again; among other things
	 * this moves the rows appended in beforeSave back into notInMenuData. A missing status counts
	 * as true, so nothing runs then.
	 */
	@Override
	public void afterSaved(ModuleAction action) {
		super.afterSaved(action);
		if (!ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, true))) {
			prepareData(action);
		}
	}

	/**
	 * Rebuilds invefft with one row per menuList option, indexes it by module, asks the web
	 * service for each module's last stock date and copies it into stkDate. Modules without an
	 * answer get the empty time.
	 */
	private void initInvEfft(){
            effStaticIndex = null;
            // The table is created once with two columns and cleared on later calls, so its
            // structure stays the same while effStaticIndex is rebuilt over the new rows.
            if (invefft == null) {
                invefft = new SqlTable();
                invefft.addField(new SqlTableField("module", String.class));
                invefft.addField(new SqlTableField("stkDate", java.util.Date.class));
            }
            else{
                invefft.clear();
            }

            List<String> chkList = new ArrayList();
            for(ComboOption option:menuList){
                invefft.addRow();
                invefft.setValue(invefft.size(), "module", ConvertLib.toString(option.getValue()));
                chkList.add(ConvertLib.toString(option.getValue()));
            }
            // A static index reflects the rows present when action() runs, so it must be built
            // after all rows are added.
            effStaticIndex = new TableStaticIndexAdapter(invefft) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module");
                }
            };
            effStaticIndex.action();

            // The module codes go to the service as a JSON array in the "menuList" query
            // parameter.
            Map<String, String> queryParam = new HashMap();
            queryParam.put("menuList", MacJSONUtil.objectToJson(chkList));

            // The entity id for the service path is taken from the main record's beId column.
            SqlTable stkInfo = ErpQueryUtil.getWsDataWithQueryParam("erp/trdg/stock/"+getMainData().getLong(1, "beId"), queryParam);

            ITableStaticIndex stkStaticIndex = new TableStaticIndexAdapter(stkInfo) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module");
                }
            };
            stkStaticIndex.action();

            // Rows the service did not return keep the empty time, which the rest of the bean
            // treats as "no stock date".
            for(int rec=1;rec<=invefft.size();rec++){
                int index = stkStaticIndex.seek(invefft.getValueStr(rec, "module"));
                if(index>0){
                    invefft.setValue(rec, "stkDate", stkInfo.getValue(index, "lastDate"));
                }else{
                    invefft.setValue(rec, "stkDate", DateLib.getEmptyTime());
                }
            }

    }

    /**
     * Adds system-default rules (sysDefault true, both dates empty) for every menu module that has
     * no rule. It also adds a negative-quantity rule for modules that allow negative stock but
     * lack one. If anything was added, the browser frame is marked modified so the user sees
     * unsaved changes.
     */
    private void initTableData(SqlTable stockConf) {
        initInvEfft();
		if(invefft!=null && invefft.size()>0){
			// The index is built once before rows are added; each module is looked up a single
			// time, so rows added inside the loop need no indexing.
			ITableStaticIndex stockStaticIndex = new TableStaticIndexAdapter(stockConf) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module");
                }
			};
            stockStaticIndex.action();
                        boolean triggerEditorStatus = false;
			// Only runs when invefft has rows; with an empty menu nothing is added.
			for (int rec = 1; rec <= invefft.size(); rec++) {
				String moduleName = invefft.getValueStr(rec, "module");
				if (stockStaticIndex.seek(moduleName) <= 0) {
					// Modules with QC source stock get their main rule split in two: one row
					// limited to sourceType UNEQUAL "qc" and one limited to EQUAL "qc" that reads
					// passQty.
					boolean hasQcSourceStock = TradeUtil.isHasQcSourceStock(moduleName);

					stockConf.addRow();
					stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
					stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
					loadDefaultStkSetting(stockConf, moduleName, "mainFooter");
					stockConf.setValue(stockConf.size(), "sysDefault", true);
					if (hasQcSourceStock) {
						addSourceTypeCond(stockConf, stockConf.size(), moduleName, false);

						// The QC row reads passQty; when the module has no separate lot-number
						// table, the lot quantity also comes from passQty on the footer.
						stockConf.addRow();
						stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
						stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
						loadDefaultStkSetting(stockConf, moduleName, "mainFooter");
						stockConf.setValue(stockConf.size(), "sysDefault", true);
						stockConf.setValue(stockConf.size(), "qtyFieldName", "passQty");
						if (!TradeUtil.checkUseLotnoTable(getBeId(), moduleName)) {
							stockConf.setValue(stockConf.size(), "lotnoQtyName", "passQty");
						}
						addSourceTypeCond(stockConf, stockConf.size(), moduleName, true);
					}
					// Production modules get a product row from mainFooter and a material row from
					// matFooter; loadDefaultStkSetting reverses the direction for matFooter, so
					// the two rows move stock in opposite directions. Each row's label uses the
					// increase or decrease template with "%code%" replaced by the product or
					// material message.
					if(TradeUtil.isProductionModule(moduleName)) {
						boolean inInc = stockConf.getBoolean(stockConf.size(),"isInc");
						String messPro = CawGlobal.getMess(inInc?"ce01_trdg.stkIncrease":"ce01_trdg.stkDecrease").replace("%code%", CawGlobal.getMess("ce01_trdg.product"));
						stockConf.setValue(stockConf.size(), "desc", messPro);

						stockConf.addRow();
						stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
						stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
						loadDefaultStkSetting(stockConf, moduleName, "matFooter");
						stockConf.setValue(stockConf.size(), "sysDefault", true);
						inInc = stockConf.getBoolean(stockConf.size(),"isInc");
						String messMat = CawGlobal.getMess(inInc?"ce01_trdg.stkIncrease":"ce01_trdg.stkDecrease").replace("%code%", CawGlobal.getMess("ce01_core.material"));
						stockConf.setValue(stockConf.size(), "desc",messMat);
					} else if (moduleName.equals("defstkreg")) {
						stockConf.setValue(stockConf.size(), "desc", CawGlobal.getMess("ce01_trdg.dLoc"));

						stockConf.addRow();
						stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
						stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
						loadDefaultStkSetting(stockConf, stockConf.size(),moduleName,"mainFooter","positive","alocId");
						stockConf.setValue(stockConf.size(), "sysDefault", true);
						stockConf.setValue(stockConf.size(), "desc", CawGlobal.getMess("ce01_trdg.defStkLoc"));
					}  else if (moduleName.equals("ru")) {
						// Same two-row layout as "defstkreg", labelled with the "dLoc" and "aLoc"
						// messages.
						stockConf.setValue(stockConf.size(), "desc", CawGlobal.getMess("ce01_trdg.dLoc"));

						stockConf.addRow();
						stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
						stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
						loadDefaultStkSetting(stockConf, stockConf.size(),moduleName,"mainFooter","positive","alocId");
						stockConf.setValue(stockConf.size(), "sysDefault", true);
						stockConf.setValue(stockConf.size(), "desc", CawGlobal.getMess("ce01_trdg.aLoc"));
					} else if(TradeUtil.isMovingModule(moduleName)) {
						// Moving modules get a "from" row and a "to" row on alocId. Example: for a
						// default stock-out module the first row is "dec" and the second is "inc".
						stockConf.setValue(stockConf.size(), "desc", CawGlobal.getMess("ce01_trdg.locFrom"));

						stockConf.addRow();
						stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
						stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
						loadDefaultStkSetting(stockConf, stockConf.size(),moduleName,"mainFooter","positive","alocId");
						stockConf.setValue(stockConf.size(), "sysDefault", true);
						stockConf.setValue(stockConf.size(), "desc", CawGlobal.getMess("ce01_trdg.locTo"));
					} else if (TradeUtil.checkAllowNegativeQty(getBeId(), moduleName)) {
						// Modules allowed to go negative also get a negative-quantity default,
						// split for QC source stock in the same way as the positive row.
						stockConf.addRow();
						stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
						stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
						loadDefaultStkSetting(stockConf, stockConf.size(),moduleName,"mainFooter","negative");
						stockConf.setValue(stockConf.size(), "sysDefault", true);
						if (hasQcSourceStock) {
							addSourceTypeCond(stockConf, stockConf.size(), moduleName, false);

							stockConf.addRow();
							stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
							stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
							loadDefaultStkSetting(stockConf, stockConf.size(),moduleName,"mainFooter","negative");
							stockConf.setValue(stockConf.size(), "sysDefault", true);
							stockConf.setValue(stockConf.size(), "qtyFieldName", "passQty");
							if (!TradeUtil.checkUseLotnoTable(getBeId(), moduleName)) {
								stockConf.setValue(stockConf.size(), "lotnoQtyName", "passQty");
							}
							addSourceTypeCond(stockConf, stockConf.size(), moduleName, true);
						}
					}
					updateEditBtn(stockConf,stockConf.size());
                                        triggerEditorStatus = true;
				} else if (TradeUtil.checkAllowNegativeQty(getBeId(), moduleName) && !isNegativeQtyExists(stockConf, moduleName)) {
					// An existing module that now allows negative quantity but has no "negative"
					// row gets one added, even though it already has other rules.
					stockConf.addRow();
					stockConf.setValue(stockConf.size(), "effDate", DateLib.getEmptyTime());
					stockConf.setValue(stockConf.size(), "expDate", DateLib.getEmptyTime());
					loadDefaultStkSetting(stockConf, stockConf.size(), moduleName, "mainFooter", "negative");
					stockConf.setValue(stockConf.size(), "sysDefault", true);
					updateEditBtn(stockConf,stockConf.size());
                                        triggerEditorStatus = true;
				}
			}
            // The script runs only when a window.myFrame object exists, so the page works outside
            // that frame.
            if (triggerEditorStatus) {
                FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
            }
		}
    }

	/**
	 * True as soon as one row of the module has qtyType "negative"; an empty table gives false.
	 */
	private boolean isNegativeQtyExists(SqlTable stockConf, String moduleName) {
		boolean status = false;
		for (int rec = 1; rec <= stockConf.size(); rec++) {
			if (stockConf.getValueStr(rec, "module").equals(moduleName)
					&& stockConf.getValueStr(rec, "qtyType").equals("negative")) {
				status = true;
				break;
			}
		}
		return status;
	}

	/**
	 * Fills the last row with a positive rule and no location override.
	 */
	private boolean loadDefaultStkSetting(SqlTable stockConf,String moduleName, String moduleParam) {
		return loadDefaultStkSetting(stockConf,stockConf.size(),moduleName,moduleParam);
	}

	/**
	 * Fills the given row with a positive rule and no location override.
	 */
	private boolean loadDefaultStkSetting(SqlTable stockConf,int rowIndex,String moduleName, String moduleParam) {
		return loadDefaultStkSetting(stockConf,rowIndex,moduleName,moduleParam,"positive");
	}

	/**
	 * Fills the given row with the given quantity type and no location override.
	 */
	private boolean loadDefaultStkSetting(SqlTable stockConf,int rowIndex,String moduleName, String moduleParam,String qtyType) {
		return loadDefaultStkSetting(stockConf,rowIndex,moduleName,moduleParam,qtyType,"");
	}

	/**
	 * Resets the given row to the defaults for moduleName. The direction comes from whether the
	 * module defaults to stock out (reversed for matFooter), from the quantity type and from
	 * whether a location override is given. The table and column mappings are then filled from the
	 * data dictionary tables named in the module's parameters. Returns true only when the module
	 * defines moduleParam; otherwise the mappings stay blank and the caller supplies its own
	 * fallback.
	 */
	private boolean loadDefaultStkSetting(SqlTable stockConf,int rowIndex,String moduleName, String moduleParam,String qtyType,String loc) {
        boolean moduleOut = TradeUtil.isDefaultStockOutModule(moduleName);
        // A material footer moves stock the opposite way to the module's main footer.
        if(moduleParam.equals("matFooter")) moduleOut=!moduleOut;
        // Cost-out also applies to modules whose unit cost the system calculates, even when they
        // receive stock.
        boolean stockOut = moduleOut || TradeUtil.isDefaultSystemCalcUcModule(moduleName);
        stockConf.setValue(rowIndex,"module",moduleName);

        stockConf.setValue(rowIndex,"qtyType",qtyType);
		// Positive rule without location override: a receiving module gets "inc" and cost-in, or
		// cost-out for system-calculated unit cost. A stock-out module gets "dec" and cost-out.
		if(qtyType.equals("positive")) {
			stockConf.setValue(rowIndex,"isPos",true);
			stockConf.setValue(rowIndex,"isNeg",false);
			if(StringLib.isEmpty(loc)) {
				// The ternary keeps stkType in step with the isInc/isDec mirrors set just below.
				stockConf.setValue(rowIndex,"stkType",(!moduleOut)?"inc":"dec");

				stockConf.setValue(rowIndex,"isInc",!moduleOut);
				stockConf.setValue(rowIndex,"isDec",moduleOut);

				if(!moduleOut) {
					stockConf.setValue(rowIndex, "costType", (!stockOut) ? "stockIn" : "stockOut");
					stockConf.setValue(rowIndex, "isIn", !stockOut);
					stockConf.setValue(rowIndex, "isOut", stockOut);
				}
				else {
					stockConf.setValue(rowIndex, "costType", "stockOut");
					stockConf.setValue(rowIndex, "isIn", false);
					stockConf.setValue(rowIndex, "isOut", true);
				}
			}
			else {
				// Positive rule with a location override: the direction is the reverse of the
				// plain case and the cost type is always stock-out.
				stockConf.setValue(rowIndex,"stkType",moduleOut?"inc":"dec");

				stockConf.setValue(rowIndex,"isInc",moduleOut);
				stockConf.setValue(rowIndex,"isDec",!moduleOut);

				stockConf.setValue(rowIndex, "costType", "stockOut");
				stockConf.setValue(rowIndex, "isIn", false);
				stockConf.setValue(rowIndex, "isOut", true);
			}
		}
		else {
			stockConf.setValue(rowIndex,"isPos",false);
			stockConf.setValue(rowIndex,"isNeg",true);

			// Negative rule without location override: the direction is the reverse of the
			// positive case, so a receiving module gets "dec".
			if(StringLib.isEmpty(loc)) {
				stockConf.setValue(rowIndex,"stkType",(!moduleOut)?"dec":"inc");

				stockConf.setValue(rowIndex,"isInc",moduleOut);
				stockConf.setValue(rowIndex,"isDec",!moduleOut);
				if(moduleOut) {
					stockConf.setValue(rowIndex, "costType", (!stockOut) ? "stockIn" : "stockOut");
					stockConf.setValue(rowIndex, "isIn", !stockOut);
					stockConf.setValue(rowIndex, "isOut", stockOut);
				}
				else {
					stockConf.setValue(rowIndex, "costType", "stockOut");
					stockConf.setValue(rowIndex, "isIn", false);
					stockConf.setValue(rowIndex, "isOut", true);
				}
			}
			else {
				stockConf.setValue(rowIndex,"stkType",moduleOut?"dec":"inc");

				stockConf.setValue(rowIndex,"isInc",moduleOut);
				stockConf.setValue(rowIndex,"isDec",!moduleOut);

				stockConf.setValue(rowIndex, "costType", "stockOut");
				stockConf.setValue(rowIndex, "isIn", false);
				stockConf.setValue(rowIndex, "isOut", true);
			}
		}
		// Moving modules always count as cost-out, whatever branch set costType above.
		if (TradeUtil.isMovingModule(moduleName)){
			stockConf.setValue(rowIndex, "costType", "stockOut");
			stockConf.setValue(rowIndex, "isIn", false);
			stockConf.setValue(rowIndex, "isOut", true);
		}
		// Every mapping is blanked first so no column names from a previously chosen module
		// survive when valueChange calls this on an existing row.
		stockConf.setValue(rowIndex, "checkSource", false);
		stockConf.setValue(rowIndex, "checkCurrentMonthSource", false);

		// Gives the row a new footerKey; callers that track the panel row re-read footerKey
		// afterwards.
		MacUtil.genSubFooterkey(rowIndex, stockConf);
		stockConf.setValue(rowIndex,"dateTableName","");
		stockConf.setValue(rowIndex,"dateFieldName","");
		stockConf.setValue(rowIndex,"curTableName","");
		stockConf.setValue(rowIndex,"curFieldName","");
		stockConf.setValue(rowIndex,"rateTableName","");
		stockConf.setValue(rowIndex,"rateFieldName","");
		stockConf.setValue(rowIndex,"footerTableName","");
		stockConf.setValue(rowIndex,"proFieldName","");
		stockConf.setValue(rowIndex,"qtyFieldName","");
		stockConf.setValue(rowIndex,"unitFieldName","");
		stockConf.setValue(rowIndex,"locFieldName","");
		stockConf.setValue(rowIndex,"lotFieldName","");
		stockConf.setValue(rowIndex,"bDescFieldName","");
		stockConf.setValue(rowIndex,"dDescFieldName","");
		stockConf.setValue(rowIndex,"lotnoTableName","");
		stockConf.setValue(rowIndex,"lotnoName","");
		stockConf.setValue(rowIndex,"lotnoQtyName","");
		stockConf.setValue(rowIndex,"lotnoUnitName","");
		stockConf.setValue(rowIndex,"lotnoLocName","");

		stockConf.setValue(rowIndex, "dualUnitFieldName", "");
		stockConf.setValue(rowIndex, "dualQtyFieldName", "");
		stockConf.setValue(rowIndex, "lotnoDualUnitFieldName", "");
		stockConf.setValue(rowIndex, "lotnoDualQtyFieldName", "");

		stockConf.setValue(rowIndex, "sourceTypeFieldName","");
		stockConf.setValue(rowIndex, "sourceTranFieldName","");
		stockConf.setValue(rowIndex, "sourceLotFieldName","");

		stockConf.setValue(rowIndex,"exceptionUcOption","");
		stockConf.setValue(rowIndex,"costAmtFieldName","");
		stockConf.setValue(rowIndex,"ucFormula","");

		stockConf.setValue(rowIndex,"desc","");

                stockConf.setValue(rowIndex,"match","true");


        // The mappings are filled only when the module has a parameter for moduleParam, such as
        // "mainFooter", naming its footer table.
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam() != null && !StringLib.isEmpty(moduleParam) && module.getParam().containsKey(moduleParam)) {
			String footerName = module.getParam().get(moduleParam);
			// The lot-number table defaults to the footer itself, or to the "mainLotno"/"matLotno"
			// parameter that matches the footer kind.
			String lotnoName = footerName;
			if (moduleParam.equals("matFooter"))
				lotnoName = module.getParam().get("matLotno");
			else if (moduleParam.equals("mainFooter"))
				lotnoName = module.getParam().get("mainLotno");

			// An optional parameter such as "mainFooterUcFormula" names the footer column used
			// first for the unit-cost formula.
			String ucFormula = "";
			if (module.getParam().containsKey(moduleParam + "UcFormula"))
				ucFormula = module.getParam().get(moduleParam + "UcFormula");

			DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
			DdTable footerTable = CawGlobal.getDDTable(footerName);
			DdTable lotnoTable = CawGlobal.getDDTable(lotnoName);

			// Date, currency and rate columns are taken from the module's main table, each only
			// when that column exists there.
			if (mainTable != null && mainTable.getColumn().containsKey("tDate")) {
				stockConf.setValue(rowIndex, "dateTableName", module.getMainTable());
				stockConf.setValue(rowIndex, "dateFieldName", "tDate");
			}

			if (mainTable != null && mainTable.getColumn().containsKey("curId")) {
				stockConf.setValue(rowIndex, "curTableName", module.getMainTable());
				stockConf.setValue(rowIndex, "curFieldName", "curId");
			}

			if (mainTable != null && mainTable.getColumn().containsKey("rate")) {
				stockConf.setValue(rowIndex, "rateTableName", module.getMainTable());
				stockConf.setValue(rowIndex, "rateFieldName", "rate");
			}


			// Each footer mapping is set only when the column exists in the dictionary, so missing
			// columns stay blank.
			if (footerTable != null) {
				stockConf.setValue(rowIndex, "footerTableName", footerName);
				if (footerTable.getColumn().containsKey("proId"))
					stockConf.setValue(rowIndex, "proFieldName", "proId");

				if (footerTable.getColumn().containsKey("unitId"))
					stockConf.setValue(rowIndex, "unitFieldName", "unitId");

				if (footerTable.getColumn().containsKey("dualUnitId"))
					stockConf.setValue(rowIndex, "dualUnitFieldName", "dualUnitId");

				if (footerTable.getColumn().containsKey("dualQty"))
					stockConf.setValue(rowIndex, "dualQtyFieldName", "dualQty");

				// A location override such as "alocId" is used when the footer has that column;
				// otherwise the footer's locId is used.
				if (!StringLib.isEmpty(loc) && footerTable.getColumn().containsKey(loc))
					stockConf.setValue(rowIndex, "locFieldName", loc);
				else if (footerTable.getColumn().containsKey("locId"))
					stockConf.setValue(rowIndex, "locFieldName", "locId");

				// Quantity prefers qty; material footers fall back to qtyActualNeed, then qtyNeed.
				if (footerTable.getColumn().containsKey("qty"))
					stockConf.setValue(rowIndex, "qtyFieldName", "qty");
				else if (moduleParam.equals("matFooter") && footerTable.getColumn().containsKey("qtyActualNeed"))
					stockConf.setValue(rowIndex, "qtyFieldName", "qtyActualNeed");
				else if (moduleParam.equals("matFooter") && footerTable.getColumn().containsKey("qtyNeed"))
					stockConf.setValue(rowIndex, "qtyFieldName", "qtyNeed");

				if (footerTable.getColumn().containsKey("lot"))
					stockConf.setValue(rowIndex, "lotFieldName", "lot");

				if (footerTable.getColumn().containsKey("bDesc"))
					stockConf.setValue(rowIndex, "bDescFieldName", "bDesc");

				if (footerTable.getColumn().containsKey("dDesc"))
					stockConf.setValue(rowIndex, "dDescFieldName", "dDesc");

				// Only cost-in rows get a default formula, written as "@D_<footer>_<column>". The
				// configured column comes first, then invup, then uc, so footer T with only uc
				// gives "@D_T_uc".
				if (stockConf.getBoolean(rowIndex, "isIn")) {
					if (footerTable.getColumn().containsKey(ucFormula)) {
						stockConf.setValue(rowIndex, "ucFormula", "@D_" + footerName + "_" + ucFormula);
					} else if (footerTable.getColumn().containsKey("invup"))
						stockConf.setValue(rowIndex, "ucFormula", "@D_" + footerName + "_invup");
					else if (footerTable.getColumn().containsKey("uc"))
						stockConf.setValue(rowIndex, "ucFormula", "@D_" + footerName + "_uc");
				}
				// Cost amount prefers costAmt; material footers fall back to matUc.
				if (footerTable.getColumn().containsKey("costAmt"))
					stockConf.setValue(rowIndex, "costAmtFieldName", "costAmt");
				else if(moduleParam.equals("matFooter") && footerTable.getColumn().containsKey("matUc"))
					stockConf.setValue(rowIndex, "costAmtFieldName", "matUc");
			}

			// A separate lot-number table is mapped only when it exists in the dictionary and the
			// module uses one for this entity.
			if (lotnoTable != null && TradeUtil.checkUseLotnoTable(getBeId(), moduleName)) {
				stockConf.setValue(rowIndex, "lotnoTableName", lotnoName);
				if (lotnoTable.getColumn().containsKey("lotNoId"))
					stockConf.setValue(rowIndex, "lotnoName", "lotNoId");

				if (lotnoTable.getColumn().containsKey("qty"))
					stockConf.setValue(rowIndex, "lotnoQtyName", "qty");

				if (lotnoTable.getColumn().containsKey("unitId"))
					stockConf.setValue(rowIndex, "lotnoUnitName", "unitId");

				if (lotnoTable.getColumn().containsKey("dualUnitId"))
					stockConf.setValue(rowIndex, "lotnoDualUnitFieldName", "dualUnitId");

				if (lotnoTable.getColumn().containsKey("dualQty"))
					stockConf.setValue(rowIndex, "lotnoDualQtyFieldName", "dualQty");

				if (!StringLib.isEmpty(loc) && lotnoTable.getColumn().containsKey(loc))
					stockConf.setValue(rowIndex, "lotnoLocName", loc);
				else if (lotnoTable.getColumn().containsKey("locId"))
					stockConf.setValue(rowIndex, "lotnoLocName", "locId");
			} else {
				// Otherwise the footer itself serves as the lot-number table, with the same column
				// choices.
				stockConf.setValue(rowIndex, "lotnoTableName", footerName);
				if (footerTable.getColumn().containsKey("lotNoId"))
					stockConf.setValue(rowIndex, "lotnoName", "lotNoId");

				if (footerTable.getColumn().containsKey("qty"))
					stockConf.setValue(rowIndex, "lotnoQtyName", "qty");

				if (footerTable.getColumn().containsKey("unitId"))
					stockConf.setValue(rowIndex, "lotnoUnitName", "unitId");

				if (footerTable.getColumn().containsKey("dualUnitId"))
					stockConf.setValue(rowIndex, "lotnoDualUnitFieldName", "dualUnitId");

				if (footerTable.getColumn().containsKey("dualQty"))
					stockConf.setValue(rowIndex, "lotnoDualQtyFieldName", "dualQty");

				if (!StringLib.isEmpty(loc) && footerTable.getColumn().containsKey(loc))
					stockConf.setValue(rowIndex, "lotnoLocName", loc);
				else if (footerTable.getColumn().containsKey("locId"))
					stockConf.setValue(rowIndex, "lotnoLocName", "locId");
			}

			// Unit-cost option defaults to "pro"; increase rows may take a module parameter such
			// as "mainFooterUcOption".
			String ucOption = "pro";
			if (stockConf.getBoolean(rowIndex, "isInc")
					&& module.getParam().containsKey(moduleParam + "UcOption"))
				ucOption = ConvertLib.toString(module.getParam().get(moduleParam + "UcOption"));

			stockConf.setValue(rowIndex, "exceptionUcOption", ucOption);

			// Starts with an empty AND filter, which updateEditBtn shows as "included all".
			stockConf.setValue(rowIndex, "condFormula","{\"mode\":\"and\",\"criterias\":[]}");
			stockConf.setValue(rowIndex, "modifyDate",DateLib.getEmptyTime());
			stockConf.setValue(rowIndex, "modifyUid",0L);

			return true;
		}

		return false;
    }

	/**
	 * For the column and table lookups opened by browseData, it narrows the list to the configured
	 * database schema and to columns suited to the field being chosen (datetime, bigInt, decimal,
	 * varchar or text). It also limits the list to the right table: the module's main table, the
	 * panel's footer table, or the panel's lot-number table. The table used is chosen by the
	 * remembered actionCommand and the panel row rowIndex.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		if (event.getLookupAction().getFrom().equals("lookupAddon")) {
			int index = rowIndex;
			// Every lookup is limited to the schema named by the "caw.database.dbname" setting.
			param.getAppendConds().add(ErpQueryUtil.simpleCond("tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
			if (actionCommand.equals("btn_set_date")) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "datetime"));
				// Audit date columns are excluded; "expDate" is excluded too unless the entity
				// uses lot numbers.
				param.getAppendConds()
				.add(ErpQueryUtil.simpleCond("columnName", " not in ", "'statusModifyDate','modifyDate','lastModifyDate','expiredDate'"
                                        +(TradeUtil.getUseLotno(getBeId()) ? "" : ",'expDate'")));
                                // Date, currency and rate fields come from the main table of the
                                // panel row's module; nothing is added when the module is unknown.
                                String moduleName = getEntity().getData("stockconf").getString(index, "module");
                                Module module = CawGlobal.getModule(moduleName);
                                if(module != null)
                                    param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", module.getMainTable()));
			} else if (actionCommand.equals("btn_set_cur")) {
				// Id-like columns id, hId and beId are excluded from currency choices.
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "bigInt"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'id','hId','beId'"));
                                String moduleName = getEntity().getData("stockconf").getString(index, "module");
                                Module module = CawGlobal.getModule(moduleName);
                                if(module != null)
                                    param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", module.getMainTable()));
			} else if (actionCommand.equals("btn_set_rate")) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "decimal"));
                                String moduleName = getEntity().getData("stockconf").getString(index, "module");
                                Module module = CawGlobal.getModule(moduleName);
                                if(module != null)
                                    param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", module.getMainTable()));
			} else if (isIn(actionCommand, new String[] { "btn_set_pro", "btn_set_unit", "btn_set_loc", "btn_set_sourceTran" })) {
				// Product, unit, location and source transaction columns are bigInt columns of the
				// footer table chosen in the panel (footer_value).
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "bigInt"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'id','hId','beId'"));
				param.getAppendConds()
				.add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
			} else if (isIn(actionCommand, new String[] { "btn_set_qty" })) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "decimal"));
				param.getAppendConds()
				.add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
			} else if (isIn(actionCommand,
					new String[] { "btn_set_lot", "btn_set_bDesc", "btn_set_sourceLot", "btn_set_sourceType" })) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "varchar"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'itemNo','footerKey'"));
				param.getAppendConds()
				.add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
			} else if (isIn(actionCommand, new String[] { "btn_set_dDesc" })) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "text"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'sysJson'"));
				param.getAppendConds()
				.add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
			} else if (isIn(actionCommand, new String[] { "btn_set_uc" })) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "decimal"));
				param.getAppendConds()
				.add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
			} else if (isIn(actionCommand, new String[]{"btn_set_footer"})) {
				// Offers the module's tables except those ending in _attach, _black or _white and
				// its lot-number tables.
				String moduleName = getEntity().getData("stockconf").getString(index, "module");
				Module module = CawGlobal.getModule(moduleName);
				if (module != null) {
					String tableName = "";
					for (String key : module.getTable().keySet()) {
						if (key.endsWith("_attach") || key.endsWith("_black") || key.endsWith("_white") 
                                                        || key.equals(ConvertLib.toString(module.getParam().get("mainLotno")))
                                                        || key.equals(ConvertLib.toString(module.getParam().get("matLotno")))) {
							continue;
						}
						// Builds a quoted, comma-separated list; tables a and b give "'a','b',",
						// and the trailing comma is removed below.
						tableName += "'" + key + "',";
					}
					if (tableName.length() > 0) {
						tableName = tableName.substring(0, tableName.length() - 1);
					}
					param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "in", tableName));
				}
                        } else if(isIn(actionCommand, new String[] { "btn_set_lotnoQty", "btn_set_lotnoDualQty","btn_set_dualQty" })){
                            // Lot quantity and dual quantity columns come from the panel's
                            // lot-number table (lotnoTable_value).
                            param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "decimal"));
                            param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("lotnoTable_value"))));
                        } else if (isIn(actionCommand, new String[] { "btn_set_lotnoUnit", "btn_set_lotnoDualUnit","btn_set_dualUnit", "btn_set_lotno","btn_set_lotnoLoc" })) {
                            // Lot unit, dual unit, lot number and lot location are bigInt columns
                            // of the lot-number table.
                            param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "bigInt"));
                            param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'id','hId','beId'"));
                            param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("lotnoTable_value"))));
                        }
		}
	}

	/**
	 * Handles the panel buttons, the row buttons of the rule table, apply and cancel, the lookup,
	 * priority and formula dialogs, and language changes.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		// Clears only the panel's source fields; the row keeps its values until apply writes the
		// panel back.
		if (vae.getComponent().getId().equals("btn_clear_source")) {
			setVariable("sourceType", "");
			setVariable("sourceTypeField_value", "");
			setVariable("sourceTran", "");
			setVariable("sourceTranField_value", "");
			setVariable("sourceLot", "");
			setVariable("sourceLotField_value", "");
			WebUtil.update(new String[] { "sourceType_text", "sourceTran_text", "sourceLot_text" });
		} else if (vae.getComponent().getId().equals("stockConf")) {
			// Row buttons of the rule table: editBtn opens the condition section (1), qtyBtn the
			// quantity section (2) and ucBtn the unit-cost section (3). Clicking the same button
			// on the panel row closes the panel; any other click opens that section on the clicked
			// row.
			EditTable eTable = (EditTable) vae.getComponent();
			int index = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable stockConf = getEntity().getData("stockconf");
			if (isIn(eTable.getActionCommand(), new String[] { "editBtn" })) {
				// The row left behind is redrawn so its button styling no longer shows it as
				// selected.
				if (rowIndex != index && isShowConfig()) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				}
				// Moving to another row reloads the panel with resetVarData and no updateVarData,
				// so unapplied changes on the previous row are dropped.
				if (rowIndex == index && ConvertLib.toBoolean(getVariable("showCond"))) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					rowIndex = 0;
					footerKey = "";
					clearVarData();
					this.setShowConfig(0);
					WebUtil.update(new String[] { "footerPanel" });
				} else {
					// footerKey is kept so getRowIndex can find this row again if rows move.
					rowIndex = index;
					footerKey = stockConf.getValueStr(rowIndex, "footerKey");

					setShowConfig(1);
					this.resetVarData(stockConf);
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					WebUtil.setDisabled(!getUseLotnoTable(), new String[] { "btn_set_lotnoTable" });
					WebUtil.update(new String[] { "footerPanel" });
				}
				updateEditBtn(stockConf,index);
			} else if (isIn(eTable.getActionCommand(), new String[] { "qtyBtn" })) {
				// Same toggle as the condition button, for the quantity section (2).
				if (rowIndex != index && isShowConfig()) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				}
				if (rowIndex == index && ConvertLib.toBoolean(getVariable("showQty"))) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					rowIndex = 0;
					footerKey = "";
					clearVarData();
					this.setShowConfig(0);
					WebUtil.update(new String[] { "footerPanel" });
				} else {
					rowIndex = index;
					footerKey = stockConf.getValueStr(index, "footerKey");
					setShowConfig(2);
					this.resetVarData(stockConf);
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					WebUtil.setDisabled(!getUseLotnoTable(), new String[] { "btn_set_lotnoTable" });
					WebUtil.update(new String[] { "footerPanel" });
				}
			} else if (isIn(eTable.getActionCommand(), new String[] { "ucBtn" })) {
				// Same toggle for the unit-cost section (3).
				if (isShowConfig() && rowIndex != index) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				}
				if (rowIndex == index && ConvertLib.toBoolean(getVariable("showUc"))) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					rowIndex = 0;
					footerKey = "";
					clearVarData();
					this.setShowConfig(0);
					WebUtil.update(new String[] { "footerPanel" });
				} else {
					rowIndex = index;
					footerKey = stockConf.getValueStr(rowIndex, "footerKey");
					setShowConfig(3);
					this.resetVarData(stockConf);
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					WebUtil.setDisabled(!getUseLotnoTable(), new String[] { "btn_set_lotnoTable" });
					WebUtil.update(new String[] { "footerPanel" });
				}
			} else if (isIn(eTable.getActionCommand(), new String[] { "rowSelectEvent" })) {
				// Selecting another row while the panel is open keeps the open section and moves
				// it to that row.
				if (rowIndex != index && isShowConfig()) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					// Section number: 1 if the condition section is shown, 2 for quantity,
					// otherwise 3.
					int config = ConvertLib.toBoolean(getVariable("showCond")) ? 1
							: (ConvertLib.toBoolean(getVariable("showQty")) ? 2 : 3);
					rowIndex = index;
					footerKey = stockConf.getValueStr(index, "footerKey");
					MacWebUtil.resetEditTableBtnClass("stockConf", rowIndex);
					setShowConfig(config);
					this.resetVarData(stockConf);
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));

					WebUtil.setDisabled(!getUseLotnoTable(), new String[] { "btn_set_lotnoTable" });

					WebUtil.update(new String[] { "footerPanel" });
				}
			}

		} else if (isIn(vae.getActionCommand(),new String[]{"btn_apply"})) {
			// Apply writes the panel into the row, refreshes its button label, closes the panel
			// and reloads the table.
			if (isShowConfig()) {
				updateVarData();
				SqlTable stockConf = getEntity().getData("stockconf");
                                updateEditBtn(stockConf,rowIndex);
				rowIndex = 0;
				footerKey = "";
				clearVarData();
				this.setShowConfig(0);
				WebUtil.update(new String[] { "footerPanel" });
				MacWebUtil.reloadEditTable("stockConf");
			}
		} else if (isIn(vae.getActionCommand(),new String[]{"btn_cancel"})) {
			// Cancel closes the panel without writing anything back.
			if (isShowConfig()) {
				rowIndex = 0;
				footerKey = "";
				clearVarData();
				this.setShowConfig(0);
				WebUtil.update(new String[] { "footerPanel" });
				MacWebUtil.reloadEditTable("stockConf");
			}
		} else if(isIn(vae.getActionCommand(),new String[]{"btn_set_footer","btn_set_lotnoTable"})){
            // Table and column lookups go through browseData so the command is remembered for
            // lookupParameter and dialogCallback.
            browseData("tableList", vae.getActionCommand());
        } else if(isIn(vae.getActionCommand(),new String[]{"btn_set_date","btn_set_pro","btn_set_unit","btn_set_loc","btn_set_cur","btn_set_rate","btn_set_qty","btn_set_uc","btn_set_lotno","btn_set_lotnoQty","btn_set_lotnoUnit","btn_set_lotnoDualQty","btn_set_lotnoDualUnit","btn_set_lotnoLoc","btn_set_lot","btn_set_bDesc","btn_set_dDesc","btn_set_sourceType","btn_set_sourceTran","btn_set_sourceLot","btn_set_dualQty","btn_set_dualUnit"
        })){
            browseData("columnList", vae.getActionCommand());
        } else if(vae.getActionCommand().equals("btn_setPriorityOrder")){
            // Opens the priority dialog with a copy of costsetting, so cancelling leaves the rows
            // unchanged; on OK the rows are replaced by the dialog's "data" table.
            CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/invConfOrder.faces");
            dialog.addParam("data", ClassLib.copyObject(getEntity().getData("costsetting")));
            // The intersection cast makes the lambda serializable, so the callback can be kept
            // with the view state.
            dialog.setCallback((DialogCallback&Serializable)(d)->{
                if(d.getCloseStatus() == DialogObject.DialogStatus.OK){
                    Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    getEntity().getData("costsetting").clear();
                    SqlTableLib.append(getEntity().getData("costsetting"), (SqlTable)retMap.get("data"));
                }
            });
            WebUtil.showDialog(dialog);
        } else if (vae.getActionCommand().equals("btn_set_ucFormula")){
            // Opens the formula editor on the panel's formula, offering variables from the
            // module's main table and the panel footer; it expects a number result. On OK only the
            // view variable changes, and the row takes it on apply.
            String formula = ConvertLib.toString(getVariable("ucFormula"));
            TreeComboData data = getTreeComboData(getEntity().getData("stockconf").getString(rowIndex, "module"),
                ConvertLib.toString(getVariable("footer_value")));
            List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(data.getNode());
            FormulaUtil.openEditor(formula, userDatas, true, null, FormulaReturnType.NUMBER.getValue(), false , (DialogCallback & Serializable)(d) -> {
                if(d.getCloseStatus() == DialogObject.DialogStatus.OK){
                    JSONObject ob = (JSONObject)d.getReturn().getResult();
                    setVariable("ucFormula", ob.getString("formula"));
                    WebUtil.update(new String[] { "ucFormula_text" });
                    FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                }
            });
        } else if(vae.getActionCommand().equals("btn_openLotnoConf")){
            // Opens the lot-number configuration frame for the current entity.
            Map<String,Object> paras = new HashMap<>();
            paras.put("beId",getBeId());
            WebUtil.openFrame("lotnoConf",paras);
        } else if (vae.getActionCommand().equals("langChanged")) {
            // After a language change the panel labels and every row's condition button text are
            // rebuilt.
            refreshLabel();
            updateEditBtn(getEntity().getData("stockconf"));
        }
	}

        /**
         * Builds the formula variable tree: a node for the module's main table, one for the footer
         * when it is a different table, then a node per column from addTreeData. An unknown module
         * gives an empty tree.
         */
        private TreeComboData getTreeComboData(String moduleName, String footerName){
            TreeComboData data = new TreeComboData();
            Module module = CawGlobal.getModule(moduleName);
            if (module != null) {
                DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
                DdTable tdTable = null;
                data.addNode(new TreeComboNode(module.getMainTable(), "", CawGlobal.getMess(ddTable.getMess()), module.getMainTable()));
                // Choosing the main table as footer adds no second group.
                if (!footerName.equals(module.getMainTable())) {
                    tdTable = CawGlobal.getDDTable(footerName);
                    if (tdTable != null) {
                        data.addNode(new TreeComboNode(footerName, "", CawGlobal.getMess(tdTable.getMess()), footerName));
                    }
                }
                addTreeData(data, ddTable, module.getMainTable());
                if (tdTable != null) {
                    addTreeData(data, tdTable, footerName);
                }
            }
            return data;
        }

        private void addTreeData(TreeComboData data, DdTable ddTable, String tableName) {
            for (DdColumn col : ddTable.getColumn().values()) {
                if (col.isSkipAccess() || col.isBuildin()) {
                    continue;
                }
                String colName = col.getName().replace("_","");
                String keyValue = null;
                if (StringLib.isEmpty(tableName)) {
                    keyValue = colName;
                } else {
                    keyValue = tableName + "_" + colName;
                }
                data.addNode(new TreeComboNode(keyValue, "", CawGlobal.getMess(col.getMess()), "@D_" + keyValue));
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                // Lookup columns, except pattern "erp_import_id", also get "_c" code and "_d"
                // description variables.
                if (pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
                    data.addNode(new TreeComboNode(keyValue + "_c", "", CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code"), "@D_" + keyValue + "_c"));
                    data.addNode(new TreeComboNode(keyValue + "_d", "", CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc"), "@D_" + keyValue + "_d"));
                }
            }
        }

	/**
	 * Handles only lookup dialogs closed with OK; actionCommand tells which panel field the chosen
	 * table or column fills. Every such change marks the frame and the panel row as modified.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		if ("lookup".equals(dialog.getDialogName())
				&& dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
			JSONObject lookupResult = (JSONObject) dialog.getReturn().getResult();

			// A new footer table resets the filter fields and every footer-based mapping. With lot
			// numbers in use, the lot-number table defaults to the same table and its mappings are
			// reset too. Choosing the module's own main or material footer then fills the usual
			// columns automatically.
			if (actionCommand.equals("btn_set_footer")) {
				// Picking the footer already shown changes nothing.
				if (!ConvertLib.toString(getVariable("footer")).equals(lookupResult.getString("code"))) {
					setVariable("footer", lookupResult.getString("code"));
					setVariable("footer_value", lookupResult.getString("tableName"));

					String tableName = lookupResult.getString("tableName");
					String moduleName = getEntity().getData("stockconf").getValueStr(rowIndex, "module");
					// Filter fields follow the new footer, so conditions built for the old footer
					// may no longer match.
					this.setFilterFields(this.getFilterField(moduleName, tableName));

					setVariable("pro", "");
					setVariable("proField_value", "");
					setVariable("unit", "");
					setVariable("unitField_value", "");
					setVariable("loc", "");
					setVariable("locField_value", "");
					setVariable("qty", "");
					setVariable("qtyField_value", "");
					setVariable("dualUnit", "");
					setVariable("dualUnitField_value", "");
					setVariable("dualQty", "");
					setVariable("dualQtyField_value", "");
					setVariable("lot", "");
					setVariable("lotField_value", "");
					setVariable("costAmt", "");
					setVariable("costAmtField_value", "");
					setVariable("sourceType", "");
					setVariable("sourceTypeField_value", "");
					setVariable("sourceTran", "");
					setVariable("sourceTranField_value", "");
					setVariable("sourceLot", "");
					setVariable("sourceLotField_value", "");
					// Without lot numbers only the clearing above runs and no columns are filled
					// automatically.
					if (getUseLotno()) {
						setVariable("lotnoTable", lookupResult.getString("code"));
						setVariable("lotnoTable_value", lookupResult.getString("tableName"));

						setVariable("viewLotnoModel", true);
						setVariable("lotno", "");
						setVariable("lotnoField_value", "");
						setVariable("lotnoQty", "");
						setVariable("lotnoQtyField_value", "");
						setVariable("lotnoUnit", "");
						setVariable("lotnoUnitField_value", "");
						setVariable("lotnoLoc", "");
						setVariable("lotnoLocField_value", "");
						setVariable("lotnoDualUnit", "");
						setVariable("lotnoDualUnitField_value", "");
						setVariable("lotnoDualQty", "");
						setVariable("lotnoDualQtyField_value", "");

						Module module = CawGlobal.getModule(moduleName);
						if (module == null)
							;
						else if (module.getParam().containsKey("mainFooter")
								&& module.getParam().get("mainFooter").equals(tableName)
								|| module.getParam().containsKey("matFooter")
										&& module.getParam().get("matFooter").equals(tableName)) {
							// When the module uses a separate lot-number table, its "mainLotno" or
							// "matLotno" parameter replaces the footer as lot-number table.
							String lotnoTableName = tableName;
							if (TradeUtil.checkUseLotnoTable(getBeId(), moduleName)) {
								if (module.getParam().containsKey("mainFooter")
										&& module.getParam().get("mainFooter").equals(tableName)
										&& module.getParam().containsKey("mainLotno")) {
									setVariable("lotnoTable_value", (Serializable) module.getParam().get("mainLotno"));
									setVariable("lotnoTable", getTableMess(module.getParam().get("mainLotno")));
									lotnoTableName = module.getParam().get("mainLotno");
								} else if (module.getParam().containsKey("matFooter")
										&& module.getParam().get("matFooter").equals(tableName)
										&& module.getParam().containsKey("matLotno")) {
									setVariable("lotnoTable_value", (Serializable) module.getParam().get("matLotno"));
									setVariable("lotnoTable", getTableMess(module.getParam().get("matLotno")));
									lotnoTableName = module.getParam().get("matLotno");
								}

								setVariable("viewLotnoModel", ConvertLib.toBoolean(getVariable("viewStkModel")));
							}

							// Automatic filling needs both dictionary tables; columns missing from
							// them stay blank.
							DdTable footer = CawGlobal.getDDTable(tableName);
							DdTable lotno = CawGlobal.getDDTable(lotnoTableName);
							if (footer == null || lotno == null)
								;
							else {
								if (footer.getColumn().containsKey("proId")) {
									setVariable("proField_value", "proId");
									setVariable("pro", this.getColumnMess(tableName, "proId"));
								}
								if (footer.getColumn().containsKey("unitId")) {
									setVariable("unitField_value", "unitId");
									setVariable("unit", this.getColumnMess(tableName, "unitId"));
								}

								if (footer.getColumn().containsKey("locId")) {
									setVariable("locField_value", "locId");
									setVariable("loc", this.getColumnMess(tableName, "locId"));
								}

								// Quantity prefers qty, then qtyActualNeed, then qtyNeed, as in
								// loadDefaultStkSetting.
								if (footer.getColumn().containsKey("qty")) {
									setVariable("qtyField_value", "qty");
									setVariable("qty", this.getColumnMess(tableName, "qty"));
								} else if (footer.getColumn().containsKey("qtyActualNeed")) {
									setVariable("qtyField_value", "qtyActualNeed");
									setVariable("qty", this.getColumnMess(tableName, "qtyActualNeed"));
								} else if (footer.getColumn().containsKey("qtyNeed")) {
									setVariable("qtyField_value", "qtyNeed");
									setVariable("qty", this.getColumnMess(tableName, "qtyNeed"));
								}

								if (footer.getColumn().containsKey("dualUnitId")) {
									setVariable("dualUnitField_value", "dualUnitId");
									setVariable("dualUnit", this.getColumnMess(tableName, "dualUnitId"));
								}

								if (footer.getColumn().containsKey("dualQty")) {
									setVariable("dualQtyField_value", "dualQty");
									setVariable("dualQty", this.getColumnMess(tableName, "dualQty"));
								}

								if (footer.getColumn().containsKey("lot")) {
									setVariable("lotField_value", "lot");
									setVariable("lot", this.getColumnMess(tableName, "lot"));
								}

								if (footer.getColumn().containsKey("costAmt")) {
									setVariable("costAmtField_value", "costAmt");
									setVariable("costAmt", this.getColumnMess(tableName, "costAmt"));
								} else if (footer.getColumn().containsKey("matUc")) {
									setVariable("costAmtField_value", "matUc");
									setVariable("costAmt", this.getColumnMess(tableName, "matUc"));
								}

								// Lot mappings come from the lot-number table, which may be the
								// footer itself.
								if (lotno.getColumn().containsKey("lotNoId")) {
									setVariable("lotnoField_value", "lotNoId");
									setVariable("lotno", this.getColumnMess(lotnoTableName, "lotNoId"));
								}

								if (lotno.getColumn().containsKey("qty")) {
									setVariable("lotnoQtyField_value", "qty");
									setVariable("lotnoQty", this.getColumnMess(lotnoTableName, "qty"));
								}

								if (lotno.getColumn().containsKey("unitId")) {
									setVariable("lotnoUnitField_value", "unitId");
									setVariable("lotnoUnit", this.getColumnMess(lotnoTableName, "unitId"));
								}

								if (lotno.getColumn().containsKey("dualUnitId")) {
									setVariable("lotnoDualUnitField_value", "dualUnitId");
									setVariable("lotnoDualUnit", this.getColumnMess(lotnoTableName, "dualUnitId"));
								}

								if (lotno.getColumn().containsKey("dualQty")) {
									setVariable("lotnoDualQtyField_value", "dualQty");
									setVariable("lotnoDualQty", this.getColumnMess(lotnoTableName, "dualQty"));
								}

								if (lotno.getColumn().containsKey("locId")) {
									setVariable("lotnoLocField_value", "locId");
									setVariable("lotnoLoc", this.getColumnMess(lotnoTableName, "locId"));
								}
							}
						}
					}
					WebUtil.update(new String[] { "fieldPanel", "lotnoTable_text", "footer_text" });
				}
			} else if (actionCommand.equals("btn_set_lotnoTable")) {
				// A new lot-number table clears the lot number, quantity, unit and location
				// mappings.
				if (!ConvertLib.toString(getVariable("lotnoTable")).equals(lookupResult.getString("code"))) {
					setVariable("lotnoTable", lookupResult.getString("code"));
					setVariable("lotnoTable_value", lookupResult.getString("tableName"));

					setVariable("lotno", "");
					setVariable("lotnoField_value", "");
					setVariable("lotnoQty", "");
					setVariable("lotnoQtyField_value", "");
					setVariable("lotnoUnit", "");
					setVariable("lotnoUnitField_value", "");
					setVariable("lotnoLoc", "");
					setVariable("lotnoLocField_value", "");

					WebUtil.update(new String[] { "lotnoTable_text", "lotnoUnit_text", "lotnoQty_text", "lotno_text",
							"lotnoLoc_text" });
				}
			} else if (actionCommand.equals("btn_set_date")) {
				setVariable("dateField", lookupResult.getString("code"));
				setVariable("dateTable_value", lookupResult.getString("tableName"));
				setVariable("dateField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "date_text" });
			} else if (actionCommand.equals("btn_set_cur")) {
				setVariable("curField", lookupResult.getString("code"));
				setVariable("curTable_value", lookupResult.getString("tableName"));
				setVariable("curField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "cur_text" });
			} else if (actionCommand.equals("btn_set_rate")) {
				setVariable("rateField", lookupResult.getString("code"));
				setVariable("rateTable_value", lookupResult.getString("tableName"));
				setVariable("rateField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "rate_text" });
			} else if (actionCommand.equals("btn_set_pro")) {
				setVariable("pro", lookupResult.getString("code"));
				setVariable("proField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "pro_text" });
			} else if (actionCommand.equals("btn_set_unit")) {
				setVariable("unit", lookupResult.getString("code"));
				setVariable("unitField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "unit_text" });
				// When footer and lot-number table are the same table, the chosen unit is copied
				// to the lot unit as well; location, quantity, dual unit and dual quantity below
				// do the same.
				if (ConvertLib.toString(getVariable("footer_value"))
						.equals(ConvertLib.toString(getVariable("lotnoTable_value")))) {
					setVariable("lotnoUnit", lookupResult.getString("code"));
					setVariable("lotnoUnitField_value", lookupResult.getString("columnName"));
					WebUtil.update(new String[] { "lotnoUnit_text" });
				}
			} else if (actionCommand.equals("btn_set_loc")) {
				setVariable("loc", lookupResult.getString("code"));
				setVariable("locField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "loc_text" });
				if (ConvertLib.toString(getVariable("footer_value"))
						.equals(ConvertLib.toString(getVariable("lotnoTable_value")))) {
					setVariable("lotnoLoc", lookupResult.getString("code"));
					setVariable("lotnoLocField_value", lookupResult.getString("columnName"));
					WebUtil.update(new String[] { "lotnoLoc_text" });
				}
			} else if (actionCommand.equals("btn_set_qty")) {
				setVariable("qty", lookupResult.getString("code"));
				setVariable("qtyField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "qty_text" });
				if (ConvertLib.toString(getVariable("footer_value"))
						.equals(ConvertLib.toString(getVariable("lotnoTable_value")))) {
					setVariable("lotnoQty", lookupResult.getString("code"));
					setVariable("lotnoQtyField_value", lookupResult.getString("columnName"));
					WebUtil.update(new String[] { "lotnoQty_text" });
				}
			} else if (actionCommand.equals("btn_set_dualUnit")) {
				setVariable("dualUnit", lookupResult.getString("code"));
				setVariable("dualUnitField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "dualUnit_text" });
				if (ConvertLib.toString(getVariable("footer_value"))
						.equals(ConvertLib.toString(getVariable("lotnoTable_value")))) {
					setVariable("lotnoDualUnit", lookupResult.getString("code"));
					setVariable("lotnoDualUnitField_value", lookupResult.getString("columnName"));
					WebUtil.update(new String[] { "lotnoDualUnit_text" });
				}
			} else if (actionCommand.equals("btn_set_dualQty")) {
				setVariable("dualQty", lookupResult.getString("code"));
				setVariable("dualQtyField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "dualQty_text" });
				if (ConvertLib.toString(getVariable("footer_value"))
						.equals(ConvertLib.toString(getVariable("lotnoTable_value")))) {
					setVariable("lotnoDualQty", lookupResult.getString("code"));
					setVariable("lotnoDualQtyField_value", lookupResult.getString("columnName"));
					WebUtil.update(new String[] { "lotnoDualQty_text" });
				}
			} else if (actionCommand.equals("btn_set_lot")) {
				setVariable("lot", lookupResult.getString("code"));
				setVariable("lotField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lot_text" });
			} else if (actionCommand.equals("btn_set_bDesc")) {
				setVariable("bDesc", lookupResult.getString("code"));
				setVariable("bDescField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "bDesc_text" });
			} else if (actionCommand.equals("btn_set_dDesc")) {
				setVariable("dDesc", lookupResult.getString("code"));
				setVariable("dDescField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "dDesc_text" });
			} else if (actionCommand.equals("btn_set_uc")) {
				// The unit-cost button fills the costAmt mapping.
				setVariable("costAmt", lookupResult.getString("code"));
				setVariable("costAmtField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "uc_text" });
			} else if (actionCommand.equals("btn_set_sourceType")) {
				setVariable("sourceType", lookupResult.getString("code"));
				setVariable("sourceTypeField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "sourceType_text" });
			} else if (actionCommand.equals("btn_set_sourceTran")) {
				setVariable("sourceTran", lookupResult.getString("code"));
				setVariable("sourceTranField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "sourceTran_text" });
			} else if (actionCommand.equals("btn_set_sourceLot")) {
				setVariable("sourceLot", lookupResult.getString("code"));
				setVariable("sourceLotField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "sourceLot_text" });
			} else if (actionCommand.equals("btn_set_lotno")) {
				setVariable("lotno", lookupResult.getString("code"));
				setVariable("lotnoField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lotno_text" });
			} else if (actionCommand.equals("btn_set_lotnoQty")) {
				setVariable("lotnoQty", lookupResult.getString("code"));
				setVariable("lotnoQtyField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lotnoQty_text" });
			} else if (actionCommand.equals("btn_set_lotnoUnit")) {
				setVariable("lotnoUnit", lookupResult.getString("code"));
				setVariable("lotnoUnitField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lotnoUnit_text" });
			} else if (actionCommand.equals("btn_set_lotnoDualQty")) {
				setVariable("lotnoDualQty", lookupResult.getString("code"));
				setVariable("lotnoDualQtyField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lotnoDualQty_text" });
			} else if (actionCommand.equals("btn_set_lotnoDualUnit")) {
				setVariable("lotnoDualUnit", lookupResult.getString("code"));
				setVariable("lotnoDualUnitField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lotnoDualUnit_text" });
			} else if (actionCommand.equals("btn_set_lotnoLoc")) {
				setVariable("lotnoLoc", lookupResult.getString("code"));
				setVariable("lotnoLocField_value", lookupResult.getString("columnName"));
				WebUtil.update(new String[] { "lotnoLoc_text" });
			}
			// Runs for every OK lookup, so the frame shows unsaved changes and the panel row is
			// flagged as changed even before apply.
			FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
            MacBeanUtil.setModifyField(getEntity().getData("stockconf"),rowIndex);
		}
	}

	/**
	 * Date rules: effDate must be strictly after stkDate unless the module has no stock date, so
	 * stock date D rejects D and accepts D+1. expDate may be empty or on/after both stkDate and
	 * effDate. A row can turn negative only for modules allowing negative quantity, and
	 * "ucFormula" needs an increase, cost-out row. The decimals may not drop below the
	 * trading-setting values, e.g. qtyStkDeci 4 rejects 3.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		if (component.getId().equals("stockConf")) {
			EditTable eTable = (EditTable) ve.getComponent();

			String tableName = eTable.getTableName();

			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = this.getTableModel(tableName);
			// A local rowIndex for the edited cell's row, found through the table model; it hides
			// the panel field of the same name.
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			SqlTable stockConf = getEntity().getData("stockconf");
			if (columnName.equals("effDate")) {
				return (DateLib.isEmptyDate((Date) stockConf.getValue(rowIndex, "stkDate"))
						|| ((Date) ve.getNewValue()).after((Date) stockConf.getValue(rowIndex, "stkDate")));
			} else if (columnName.equals("expDate")) {
				return DateLib.isEmptyDate((Date) ve.getNewValue())
						|| (!((Date) ve.getNewValue()).before((Date) stockConf.getValue(rowIndex, "stkDate"))
								&& !((Date) ve.getNewValue())
										.before((Date) stockConf.getValue(rowIndex, "effDate")));
			} else if (columnName.equals("isPos")) {
				if (!ConvertLib.toBoolean(ve.getNewValue())) {
					return TradeUtil.checkAllowNegativeQty(getBeId(), stockConf.getValueStr(rowIndex, "module"));
				}
			} else if (columnName.equals("isNeg")) {
				if (ConvertLib.toBoolean(ve.getNewValue())) {
					return TradeUtil.checkAllowNegativeQty(getBeId(), stockConf.getValueStr(rowIndex, "module"));
				}
			} else if (columnName.equals("exceptionUcOption") && ConvertLib.toString(ve.getNewValue()).equals("ucFormula")) {
				// Mirrors the rule that valueChange enforces by resetting "ucFormula" to "pro"
				// whenever a row stops being increase or cost-out.
				boolean canUsed = stockConf.getBoolean(rowIndex, "isInc") && stockConf.getBoolean(rowIndex, "isOut");
				if (!canUsed) {
					MessageUtil.postMessage(component, WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.exceptionUcAlert"));
				}
				return canUsed;
			}
		} else {
			if (component.getId().equals("mainstkconf_qtyDeci")) {
				return ConvertLib.toInteger(ve.getNewValue()) >= getQtyStkDecimal(getBeId());
			} else if (component.getId().equals("mainstkconf_ucDeci")) {
				return ConvertLib.toInteger(ve.getNewValue()) >= TradeUtil.getUcDecimal(getBeId());
			}
		}
		return super.validateValue(ve);
	}

	/**
	 * Reacts to entity, display and sort changes and keeps each rule row consistent when one of
	 * its cells changes.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
                // A different entity invalidates the panel row, so the panel closes.
                if ("beSelect".equals(component.getId())) {
                        this.rowIndex = 0;
                        footerKey = "";
                        clearVarData();
                        this.setShowConfig(0);
                        WebUtil.update(new String[] { "footerPanel" });
		} else if (component.getId().equals("asAtDate")) {
			// The as-at date matters only in "eff" mode; the panel closes and every match flag is
			// recomputed before the table reloads, which filters on match.
			if (getDisplayOption().equals("eff")) {
				SqlTable stockConf = getEntity().getData("stockconf");
				if (isShowConfig()) {
					resetVarData(stockConf);
					this.rowIndex = 0;
					footerKey = "";
					clearVarData();
					this.setShowConfig(0);
					WebUtil.update(new String[] { "footerPanel" });
				}
				resetMathFlag((Date) vce.getNewValue(), getDisplayOption(), stockConf);
				MacWebUtil.reloadEditTable("stockConf");
			}
		} else if (component.getId().equals("displayOption")) {
			// The as-at date is shown only when the option is not "all"; match flags are
			// recomputed with the new option and the current as-at date.
			WebUtil.setRendered(!ConvertLib.toString(vce.getNewValue()).equals("all"), new String[] { "asAtDate" });
			WebUtil.update(new String[] { "displayPanel" });
			SqlTable stockConf = getEntity().getData("stockconf");
			if (isShowConfig()) {
				resetVarData(stockConf);
				this.rowIndex = 0;
				footerKey = "";
				clearVarData();
				this.setShowConfig(0);
				WebUtil.update(new String[] { "footerPanel" });
			}
			resetMathFlag(getDateOption(), ConvertLib.toString(vce.getNewValue()), stockConf);
			MacWebUtil.reloadEditTable("stockConf");
		} else if (component.getId().equals("sortOption")) {
			sortFooter(ConvertLib.toString(vce.getNewValue()));
                }else if (component.getId().equals("stockConf")) {
                        EditTable eTable = (EditTable) vce.getComponent();
                        String columnName = eTable.getCellColumnName();
                        // Local row number of the changed cell, separate from the panel's rowIndex
                        // field.
                        int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
                        SqlTable stockConf = getEntity().getData("stockconf");
                    String moduleName = stockConf.getValueStr(rowIndex, "module");
                    // A new module takes its stock date from invefft; effDate becomes the day
                    // after it, or today when the module has none, so stock date D gives D+1. The
                    // row is then reset to that module's defaults.
                    if (columnName.equals("module")) {
                        if (CawGlobal.getModule(moduleName) != null)
                            stockConf.setValue(rowIndex,"moduleMess",CawGlobal.getModule(moduleName).getMess());
                        else
                            stockConf.setValue(rowIndex,"moduleMess","");
                        // The stock-date step is skipped until invefft and its index exist.
                        if(invefft != null && effStaticIndex != null){

                            int index = effStaticIndex.seek(ConvertLib.toString(vce.getNewValue()));
                            if (index>0) {
                                stockConf.setValue(rowIndex,"stkDate",invefft.getValue(index,"stkDate"));

                                java.util.Date effDate = (java.util.Date)invefft.getValue(index,"stkDate");
                                if (DateLib.isEmptyDate(effDate))
                                    effDate = DateLib.getCurDate();
                                else
                                    effDate = DateLib.dateAdd(effDate, 1, "d");
                                stockConf.setValue(rowIndex,"effDate",effDate);
                            }
                            else {
                                stockConf.setValue(rowIndex,"stkDate",DateLib.getEmptyTime());
                                stockConf.setValue(rowIndex,"effDate",DateLib.getCurDate());
                            }
                        }

                    	stockConf.setValue(rowIndex,"match",matchFlag(getDateOption(),getDisplayOption(), stockConf,rowIndex));

                        // loadDefaultStkSetting also gives the row a new footerKey, which is read
                        // again below when the panel moves to this row.
                        boolean flag = loadDefaultStkSetting(stockConf,rowIndex,ConvertLib.toString(vce.getNewValue()),"mainFooter");

						// With the panel open it moves to this row: the old row is redrawn, then
						// the panel is refilled from the defaults, or cleared when the module
						// defines no main footer.
						if (isShowConfig()) {
                        	eTable.fireTableRowUpdate(eTable.getModel().getRowId(this.rowIndex));

                        	this.rowIndex = rowIndex;
                        	footerKey = stockConf.getValueStr(rowIndex, "footerKey");

							if(flag){
								this.resetVarData(stockConf);
								WebUtil.setDisabled(!getUseLotnoTable(), new String[] { "btn_set_lotnoTable" });
							}
							else{
								this.clearVarData();
							}
							WebUtil.update(new String[]{"footerPanel"});
                    	}
                    } else if(columnName.equals("isPos")) {
						// isPos and isNeg stay exclusive, and qtyType follows them.
						if (ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "isNeg", false);
							stockConf.setValue(rowIndex,"qtyType","positive");
						} else {
							stockConf.setValue(rowIndex, "isNeg", true);
							stockConf.setValue(rowIndex,"qtyType","negative");
						}
                    } else if(columnName.equals("isNeg")) {
						if (ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "isPos", false);
							stockConf.setValue(rowIndex,"qtyType","negative");
						} else {
							stockConf.setValue(rowIndex, "isPos", true);
							stockConf.setValue(rowIndex,"qtyType","positive");
						}
                    } else if(columnName.equals("isInc")) {
						// Turning on increase makes the row cost-in unless the module's unit cost
						// is system-calculated. A hard-exception module that stays cost-out gets
						// unit-cost option "pi".
						if (ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "isDec", false);
							stockConf.setValue(rowIndex,"stkType","inc");
                            if (!TradeUtil.isDefaultSystemCalcUcModule(moduleName)) {
                                stockConf.setValue(rowIndex, "isIn", true);
                                stockConf.setValue(rowIndex, "isOut", false);
                                stockConf.setValue(rowIndex, "costType", "stockIn");
                            }
                            if (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getBoolean(rowIndex, "isOut"))
                                stockConf.setValue(rowIndex, "exceptionUcOption", "pi");
							}
						else {
							// Decrease rows are always cost-out; "ucFormula" needs an increase
							// row, and "pi" belongs to the increase case, so either falls back to
							// "pro".
							stockConf.setValue(rowIndex, "isDec", true);
							stockConf.setValue(rowIndex,"stkType","dec");


                            stockConf.setValue(rowIndex, "isIn", false);
                            stockConf.setValue(rowIndex, "isOut", true);
                            stockConf.setValue(rowIndex, "costType", "stockOut");
                            if (stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("ucFormula") ||
                                    (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("pi"))){
                                stockConf.setValue(rowIndex, "exceptionUcOption", "pro");
                            }
						}
                    } else if(columnName.equals("isDec")) {
						if (ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "isInc", false);
							stockConf.setValue(rowIndex,"stkType","dec");

							stockConf.setValue(rowIndex, "isIn", false);
							stockConf.setValue(rowIndex, "isOut", true);
							stockConf.setValue(rowIndex, "costType", "stockOut");
                            if (stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("ucFormula") ||
                                        (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("pi"))){
                                    stockConf.setValue(rowIndex, "exceptionUcOption", "pro");
                                }
                        	}
						else {
							stockConf.setValue(rowIndex, "isInc", true);
							stockConf.setValue(rowIndex,"stkType","inc");
                            if (!TradeUtil.isDefaultSystemCalcUcModule(moduleName)) {
                                stockConf.setValue(rowIndex, "isIn", true);
                                stockConf.setValue(rowIndex, "isOut", false);
                                stockConf.setValue(rowIndex, "costType", "stockIn");
                            }
                            if (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getBoolean(rowIndex, "isOut"))
                                stockConf.setValue(rowIndex, "exceptionUcOption", "pi");
						}
                    } else if(columnName.equals("isIn")) {
						// Cost-in rows cannot keep "ucFormula" (it needs cost-out), nor "pi" on
						// hard-exception modules, so they fall back to "pro".
						if (ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "isOut", false);
							stockConf.setValue(rowIndex, "costType", "stockIn");
                            if (stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("ucFormula") ||
                                        (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("pi"))){
                                    stockConf.setValue(rowIndex, "exceptionUcOption", "pro");
                                }
                        	}
						else {
							stockConf.setValue(rowIndex, "isOut", true);
							stockConf.setValue(rowIndex, "costType", "stockOut");
                            // A cost-out increase row on a hard-exception module gets "pi".
                            if (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getBoolean(rowIndex, "isInc"))
                                stockConf.setValue(rowIndex, "exceptionUcOption", "pi");
						}
                    } else if(columnName.equals("isOut")) {
						if (ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "isIn", false);
							stockConf.setValue(rowIndex, "costType", "stockOut");
                            if (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getBoolean(rowIndex, "isInc"))
                                stockConf.setValue(rowIndex, "exceptionUcOption", "pi");
                        	}
						else {
							stockConf.setValue(rowIndex, "isIn", true);
							stockConf.setValue(rowIndex, "costType", "stockIn");
                            if (stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("ucFormula") ||
                                        (isOutIncHardExceptionModule(stockConf,rowIndex) && stockConf.getValueStr(rowIndex, "exceptionUcOption").equals("pi"))){
                                    stockConf.setValue(rowIndex, "exceptionUcOption", "pro");
                                }
                        	}
                    } else if(isIn(columnName,new String[]{"checkSource","checkCurrentMonthSource"})) {
						// Turning source checking off clears the three source mappings on the row,
						// and in the panel when it shows this row.
						if (!ConvertLib.toBoolean(vce.getNewValue())) {
							stockConf.setValue(rowIndex, "sourceTypeFieldName", "");
							stockConf.setValue(rowIndex, "sourceTranFieldName", "");
							stockConf.setValue(rowIndex, "sourceLotFieldName", "");
							if (isShowConfig() && this.rowIndex == rowIndex) {
								setVariable("sourceType", "");
								setVariable("sourceTypeField_value", "");
								setVariable("sourceTran", "");
								setVariable("sourceTranField_value", "");
								setVariable("sourceLot", "");
								setVariable("sourceLotField_value", "");
								WebUtil.update(new String[]{"sourceType_text", "sourceTran_text", "sourceLot_text"});
							}
						} else {
							// Only one of the two source checks can be on at a time.
							if (columnName.equals("checkSource")) {
								stockConf.setValue(rowIndex, "checkCurrentMonthSource", false);
							} else {
								stockConf.setValue(rowIndex, "checkSource", false);
							}
							String footerName = stockConf.getValueStr(rowIndex, "footerTableName");
							// When the panel shows this row its footer choice is used, because the
							// row's footerTableName changes only on apply.
							if (isShowConfig() && this.rowIndex == rowIndex)
								footerName = ConvertLib.toString(getVariable("footer_value"));
							if (!StringLib.isEmpty(footerName)) {
								DdTable dTable = CawGlobal.getDDTable(footerName);
								if (dTable != null) {
									if (dTable.getColumn().containsKey("sourceType")) {
										stockConf.setValue(rowIndex, "sourceTypeFieldName", "sourceType");
										if (isShowConfig() && this.rowIndex == rowIndex) {
											setVariable("sourceType", getColumnMess(footerName, "sourceType"));
											setVariable("sourceTypeField_value", "sourceType");
										}
									}
									if (dTable.getColumn().containsKey("sourceId")) {
										stockConf.setValue(rowIndex, "sourceTranFieldName", "sourceId");
										if (isShowConfig() && this.rowIndex == rowIndex) {
											setVariable("sourceTran", getColumnMess(footerName, "sourceId"));
											setVariable("sourceTranField_value", "sourceId");
										}
									}
									if (dTable.getColumn().containsKey("sourceLot")) {
										stockConf.setValue(rowIndex, "sourceLotFieldName", "sourceLot");
										if (isShowConfig() && this.rowIndex == rowIndex) {
											setVariable("sourceLot", getColumnMess(footerName, "sourceLot"));
											setVariable("sourceLotField_value", "sourceLot");
										}
									}
									if (isShowConfig() && this.rowIndex == rowIndex) {
										WebUtil.update(new String[]{"sourceType_text", "sourceTran_text", "sourceLot_text"});
									}
								}
							}
						}
					} else if(isIn(columnName,new String[]{"effDate","expDate"})) {
						// Date edits can move a row in or out of the current as-at view.
						stockConf.setValue(rowIndex,"match",matchFlag(getDateOption(), getDisplayOption(),stockConf,rowIndex));
					}
					// Any cell change on a rule row flags that row as modified.
					MacBeanUtil.setModifyField(stockConf,rowIndex);
				}
	}

	/**
	 * Fills a row just added to the rule table. The panel closes and the new row becomes rowIndex.
	 * It takes defaultMenu's defaults, or fixed positive increase cost-in flags when that module
	 * has no main footer. Dates come from the module's stock date, and any open-ended rule of the
	 * same module is closed so periods do not overlap.
	 */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		if ("stockconf".equals(tableName)) {
			if (isShowConfig()) {
				EditTable eTable = (EditTable) WebUtil.findComponent("stockConf");
				if (eTable != null) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(this.rowIndex));
				}
				this.setShowConfig(0);
				WebUtil.update(new String[] { "footerPanel" });
			}
			SqlTable stockConf = getEntity().getData("stockconf");
			this.rowIndex = rowIndex;
			// newRow lifts the stock-date locks on this row and styles it as new.
			stockConf.setValue(rowIndex, "newRow", true);
                        boolean flag = loadDefaultStkSetting(stockConf,rowIndex,defaultMenu,"mainFooter");
                        // Fallback when defaultMenu has no main footer (for example the empty "--"
                        // option): only the module code, direction flags and a footerKey are set.
                        if (!flag) {
                            stockConf.setValue(rowIndex, "module", defaultMenu);

                            stockConf.setValue(rowIndex, "qtyType", "positive");
                            stockConf.setValue(rowIndex, "stkType", "inc");
                            stockConf.setValue(rowIndex, "costType", "stockIn");
                            stockConf.setValue(rowIndex, "isPos", true);
							stockConf.setValue(rowIndex, "isNeg", false);
							stockConf.setValue(rowIndex, "isInc", true);
							stockConf.setValue(rowIndex, "isDec", false);
							stockConf.setValue(rowIndex, "isIn", true);
							stockConf.setValue(rowIndex, "isOut", false);
							MacUtil.genSubFooterkey(rowIndex,stockConf);
						}
                        updateEditBtn(stockConf,rowIndex);
                        footerKey = stockConf.getValueStr(rowIndex, "footerKey");
                        // effDate is the day after the module's stock date, or today when it has
                        // none.
                        if(invefft != null && effStaticIndex != null){

                            int index = effStaticIndex.seek(stockConf.getValueStr(rowIndex, "module"));
                            if (index>0) {
                                stockConf.setValue(rowIndex,"stkDate",invefft.getValue(index,"stkDate"));

                                java.util.Date effDate = (java.util.Date)invefft.getValue(index,"stkDate");
                                if (DateLib.isEmptyDate(effDate))
                                    effDate = DateLib.getCurDate();
                                else
                                    effDate = DateLib.dateAdd(effDate, 1, "d");
                                stockConf.setValue(rowIndex,"effDate",effDate);
                            }
                            else {
                                stockConf.setValue(rowIndex,"stkDate",DateLib.getEmptyTime());
                                stockConf.setValue(rowIndex, "effDate", DateLib.getCurDate());
                            }
                        }
                        String moduleName = stockConf.getValueStr(rowIndex, "module");
                        if(!StringLib.isEmpty(moduleName)){
                            EditTable eTable = (EditTable) WebUtil.findComponent("stockConf");
                            if (eTable != null) {
                                java.util.Date tarEffDate = (java.util.Date)stockConf.getValue(rowIndex, "effDate");
                                for(int rec=1; rec<=stockConf.size();rec++){
                                    // Closes other open-ended rules of the same module. Example: a
                                    // rule from D with no end and a new rule from D+10 gives the
                                    // old rule expDate D+9. If the old rule starts at D+20
                                    // instead, it ends at D+20 and the new rule moves to D+21.
                                    if(rec != rowIndex && moduleName.equals(stockConf.getValueStr(rec,"module"))&& DateLib.isEmptyDate((java.util.Date)stockConf.getValue(rec,"expDate"))){
                                        if(tarEffDate.after((java.util.Date)stockConf.getValue(rec,"effDate")))
                                            stockConf.setValue(rec,"expDate",DateLib.dateAdd(tarEffDate, -1, "d"));
                                        else{
                                            // tarEffDate moves forward too, so later rules are
                                            // compared with the new start date.
                                            stockConf.setValue(rec,"expDate",stockConf.getValue(rec,"effDate"));
                                            tarEffDate = DateLib.dateAdd((java.util.Date)stockConf.getValue(rec,"effDate"), 1, "d");
                                            stockConf.setValue(rowIndex, "effDate", tarEffDate);
                                        }
                                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rec));
                                    }
                                }
                            }
                        }

                        if (CawGlobal.getModule(moduleName) != null)
                            stockConf.setValue(rowIndex,"moduleMess",CawGlobal.getModule(moduleName).getMess());
                        else
                            stockConf.setValue(rowIndex,"moduleMess","");

                        MacBeanUtil.setModifyField(stockConf, rowIndex);
                        stockConf.setValue(rowIndex, "match", matchFlag(getDateOption(), getDisplayOption(), stockConf, rowIndex));

                        FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                }
        }

	/**
	 * System-default rows cannot be deleted.
	 */
	@Override
	public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		if ("stockconf".equals(tableName)) {
			SqlTable ruleTable = getEntity().getData(tableName);
			if (action.equals("delRow")) {
				if (ruleTable.getBoolean(rowIndex, "sysDefault"))
					return false;
			}
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}

	/**
	 * On loadData the rule table is filtered to rows whose match is "true", which is why match is
	 * kept current after date and display changes. A selectAllChange on any table returns false
	 * here.
	 */
	@Override
	public boolean beforeFooterAction(String tableName, TableAction.ActionType actionType) {
		if ("stockconf".equals(tableName) && actionType.equals(TableAction.ActionType.loadData)) {
			MacWebUtil.filterEditTableData("stockConf", "match", "true");
		} else if (actionType.equals(TableAction.ActionType.selectAllChange)) {
			return false;
		}
		return true;
	}

	/**
	 * Before a select-all on the rule table, flags each row whose value will change and whose cell
	 * is editable as modified; afterFooterAction then brings the paired flags and codes into line.
	 */
	@Override
	public boolean beforeFooterAction(TableAction action) {
		if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
			EditTable eTable = action.getEditTable();
			if (eTable == null)
				return super.beforeFooterAction(action);

			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();

			SqlTable data = this.getEntity().getData(tableName);

			if (tableName.equals("stockconf")) {
				boolean select = ConvertLib.toBoolean(action.getRequestMap().get("selectAllChange"));
				for (int i = 1; i <= data.size(); i++) {
					if (data.getBoolean(i, columnName) != select && this.footerCellEditable("stockconf", i, columnName)) {
						MacBeanUtil.setModifyField(data,i);
					}
				}

				MacWebUtil.reloadEditTable("stockconf");
			}
		}
		return super.beforeFooterAction(action);
	}

	/**
	 * New rows use the "new" style unless they are the panel row, which uses "edit"; getRowIndex
	 * keeps the panel row correct after rows move.
	 */
	@Override
	public String getFooterRowStyleClass(String tableName, int rowIndex) {
		if (tableName.equals("stockconf")) {
			if (this.getEntity().getData("stockconf").getBoolean(rowIndex, "newRow")) {
				if (this.getRowIndex() != rowIndex) return MacWebUtil.getTableStyleClass("new");
				return MacWebUtil.getTableStyleClass("edit");
			} else if (this.getRowIndex() == rowIndex) {
                                return MacWebUtil.getTableStyleClass("edit");
                        }
		}
		return super.getFooterRowStyleClass(tableName, rowIndex);
	}


	/**
	 * Editing rules for the rule table. The row buttons need the save right. Most other columns
	 * lock once effDate is not after stkDate, unless the row is new or the module has no stock
	 * date; "desc" is exempt. expDate, the unit-cost option and the direction checkboxes have
	 * their own checks below.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
                if (tableName.equals("stockconf")) {
                    SqlTable stockConf = getEntity().getData("stockconf");
                    if (isIn(columnName, new String[] { "editBtn", "qtyBtn", "ucBtn" }))
                        return saveRight;
                    // expDate stays editable while empty, not before the stock date, or on a new
                    // row, so a running rule can still be closed.
                    if (columnName.equals("expDate")) {
                        return (DateLib.isEmptyDate((Date) stockConf.getValue(rowIndex, "expDate"))
                                || !((Date) stockConf.getValue(rowIndex, "expDate"))
                                .before((Date) stockConf.getValue(rowIndex, "stkDate"))
                                || getEntity().getData("stockconf").getBoolean(rowIndex, "newRow"));
                    }else if(columnName.equals("exceptionUcOption")){
                        // Hard-exception increase rows that are not cost-in keep their unit-cost
                        // option, and modules whose parameter disables it cannot change it.
                        if (isOutIncHardExceptionModule(stockConf, rowIndex) && stockConf.getBoolean(rowIndex, "isInc") && !stockConf.getBoolean(rowIndex,"isIn")) {
                            return false;
                        } else if(!editUCOption(stockConf,rowIndex)){
                            return false;
                        }
                        return true;
                    }else if (!editableFields.contains(columnName)) {
                        // Example: stock date D with effDate D locks the row, while effDate D+1
                        // leaves it editable.
                        boolean status = DateLib.isEmptyDate((Date) stockConf.getValue(rowIndex, "stkDate"))
                                || ((Date) stockConf.getValue(rowIndex, "effDate"))
                                .after((Date) stockConf.getValue(rowIndex, "stkDate"))
                                || getEntity().getData("stockconf").getBoolean(rowIndex, "newRow");
                        if (!status) {
                            return false;
                        } else if (isIn(columnName, new String[] { "isPos", "isNeg", "isInc", "isDec" })) {
                            // Quantity and stock direction also need the module to allow negative
                            // quantity and not to disable the logic through its parameter.
                            String moduleName = stockConf.getValueStr(rowIndex, "module");
                            if(!editQtyLogic(stockConf,rowIndex)){
                                return false;
                            }
                            return TradeUtil.checkAllowNegativeQty(getBeId(), moduleName);
                        } else if (isIn(columnName, new String[] { "isIn", "isOut" })) {
                            // Cost in/out can be chosen only on increase rows of non-moving
                            // modules that allow it.
                            String moduleName = stockConf.getValueStr(rowIndex, "module");
                            if (TradeUtil.isMovingModule(moduleName)){
                                return false;
                            }
                            if(!editUCLogic(stockConf,rowIndex)){
                                return false;
                            }
                            return stockConf.getBoolean(rowIndex, "isInc");
					}
				}
			}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	/**
	 * Blocks deleting system defaults and rules already in effect at the last stock date. It also
	 * records whether the panel row is the one being deleted, so afterFooterDelete can close the
	 * panel.
	 */
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if (tableName.equals("stockconf")) {
                        SqlTable stockConf = getEntity().getData("stockconf");
                        if (stockConf.getBoolean(rowIndex, "sysDefault")) {
                            return false;
                        }
                        needUpdatePanel = false;
                        if (rowIndex == this.rowIndex) {
                            needUpdatePanel = true;
                        }
			return DateLib.isEmptyDate((Date) stockConf.getValue(rowIndex, "stkDate"))
					|| ((Date) stockConf.getValue(rowIndex, "effDate"))
							.after((Date) stockConf.getValue(rowIndex, "stkDate"))
					|| getEntity().getData("stockconf").getBoolean(rowIndex, "newRow");
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	/**
	 * Closes the panel after its row was deleted, because rowIndex would no longer point at it.
	 */
	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
                if (tableName.equals("stockconf") && needUpdatePanel) {
                        this.rowIndex = 0;
                        footerKey = "";
                        clearVarData();
                        this.setShowConfig(0);
                        WebUtil.update(new String[] { "footerPanel" });
                }
	}
        /**
         * Set in beforeFooterDelete and read in afterFooterDelete, carrying over whether the
         * deleted row was the panel row.
         */
        boolean needUpdatePanel = false;
	/**
	 * A duplicated rule becomes a new, non-default row with its own footerKey and no expiry. It
	 * starts the day after the module's stock date (or today), and the original's period is then
	 * shortened or the copy's start moved so the two do not overlap.
	 */
	@Override
	public void afterFooterDupRow(String tableName,int orgIndex,int tarIndex) {
		if (tableName.equals("stockconf")) {
                        SqlTable stockConf = getEntity().getData("stockconf");
			stockConf.setValue(tarIndex, "newRow", true);
                        stockConf.setValue(tarIndex, "expDate", DateLib.getEmptyTime());
						stockConf.setValue(tarIndex, "sysDefault",false);
						MacUtil.genSubFooterkey(tarIndex,stockConf);
                        if(invefft != null && effStaticIndex != null){

                            int index = effStaticIndex.seek(stockConf.getValueStr(tarIndex, "module"));
                            if (index>0) {
                                stockConf.setValue(tarIndex,"stkDate",invefft.getValue(index,"stkDate"));

                                java.util.Date effDate = (java.util.Date)invefft.getValue(index,"stkDate");
                                if (DateLib.isEmptyDate(effDate))
                                    effDate = DateLib.getCurDate();
                                else
                                    effDate = DateLib.dateAdd(effDate, 1, "d");
                                stockConf.setValue(tarIndex,"effDate",effDate);
                            }
                            else {
                                stockConf.setValue(tarIndex,"stkDate",DateLib.getEmptyTime());
                                stockConf.setValue(tarIndex, "effDate", DateLib.getCurDate());
                            }
                        }

                        // Example: original from D with no end and copy from D+10 gives the
                        // original expDate D+9. An original ending at D+5 with a copy from D+3
                        // moves the copy to D+6.
                        java.util.Date orgEffDate = (java.util.Date)stockConf.getValue(orgIndex, "effDate");
                        java.util.Date orgExpDate = (java.util.Date)stockConf.getValue(orgIndex, "expDate");
                        java.util.Date tarEffDate = (java.util.Date)stockConf.getValue(tarIndex, "effDate");
                        if(DateLib.isEmptyDate(orgEffDate)){
                            if(DateLib.isEmptyDate(orgExpDate)){
                                stockConf.setValue(orgIndex, "expDate", DateLib.dateAdd(tarEffDate, -1, "d"));
                            }
                        }else{
                            if(DateLib.isEmptyDate(orgExpDate)){
                                if(tarEffDate.after(orgEffDate))
                                    stockConf.setValue(orgIndex, "expDate", DateLib.dateAdd(tarEffDate, -1, "d"));
                                else{
                                    stockConf.setValue(orgIndex, "expDate", orgEffDate);
                                    stockConf.setValue(tarIndex, "effDate", DateLib.dateAdd(orgEffDate, 1, "d"));
                                }
                            }else{
                                if(!tarEffDate.after(orgExpDate))
                                    stockConf.setValue(tarIndex, "effDate", DateLib.dateAdd(orgExpDate, 1, "d"));
                            }
                        }

                        MacBeanUtil.setModifyField(stockConf, tarIndex);
                        stockConf.setValue(tarIndex,"match",matchFlag(getDateOption(), getDisplayOption(),stockConf,tarIndex));

                    }
	}

	/**
	 * After a select-all on the rule table, brings the paired checkbox and its code into line on
	 * every row from the value now in the selected column, then redraws the table.
	 */
	@Override
	public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
		super.afterFooterAction(tableName, actionType);
		UIComponent comp = WebUtil.findComponent("stockConf");
		if(comp != null && comp instanceof EditTable){
			EditTable eTable = (EditTable) comp;
			String columnName = eTable.getCellColumnName();
			SqlTable data = this.getEntity().getData(tableName);
			if (actionType.equals(TableAction.ActionType.selectAllChange)) {
                            if (tableName.equals("stockconf")) {
                                if (columnName.equals("isPos")) {
                                    for (int i = 1; i <= data.size(); i++) {
                                        if(data.getBoolean(i, columnName)){
                                            data.setBoolean(i, "isNeg", false);
                                            data.setValue(i,"qtyType","positive");
										}
										else {
											data.setBoolean(i, "isNeg", true);
											data.setValue(i,"qtyType","negative");
										}
                                    }
                                } else if (columnName.equals("isNeg")) {
									for (int i = 1; i <= data.size(); i++) {
										if(data.getBoolean(i, columnName)){
											data.setBoolean(i, "isPos", false);
											data.setValue(i,"qtyType","negative");
										}
										else {
											data.setBoolean(i, "isPos", true);
											data.setValue(i,"qtyType","positive");
										}
									}
                                } else if (columnName.equals("isInc")) {
                                    for (int i = 1; i <= data.size(); i++) {
                                        if(data.getBoolean(i, columnName)){
                                            data.setValue(i, "isDec", false);
                                            data.setValue(i,"stkType","inc");
                                            data.setValue(i, "isIn", true);
                                            data.setValue(i, "isOut", false);
                                            data.setValue(i, "costType", "stockIn");
											}
											else {
												data.setValue(i, "isDec", true);
												data.setValue(i,"stkType","dec");
												data.setValue(i, "isIn", false);
												data.setValue(i, "isOut", true);
												data.setValue(i, "costType", "stockOut");
                                        }
                                    }
                                } else if (columnName.equals("isDec")) {
									for (int i = 1; i <= data.size(); i++) {
										if(data.getBoolean(i, columnName)){
											data.setValue(i, "isInc", false);
											data.setValue(i,"stkType","dec");
											data.setValue(i, "isIn", false);
											data.setValue(i, "isOut", true);
											data.setValue(i, "costType", "stockOut");
										}
										else {
											data.setValue(i, "isInc", true);
											data.setValue(i,"stkType","inc");
											data.setValue(i, "isIn", true);
											data.setValue(i, "isOut", false);
											data.setValue(i, "costType", "stockIn");
										}
									}
                                } else if (columnName.equals("isIn")) {
									for (int i = 1; i <= data.size(); i++) {
										if(data.getBoolean(i, columnName)){
											data.setValue(i, "isOut", false);
											data.setValue(i, "costType", "stockIn");
										}
										else {
											data.setValue(i, "isOut", true);
											data.setValue(i, "costType", "stockOut");
										}
									}
                                } else if (columnName.equals("isOut")) {
									for (int i = 1; i <= data.size(); i++) {
										if(data.getBoolean(i, columnName)){
											data.setValue(i, "isIn", false);
											data.setValue(i, "costType", "stockOut");
										}
										else {
											data.setValue(i, "isIn", true);
											data.setValue(i, "costType", "stockIn");
										}
									}
                                }
                            }
                            // Redraws the whole table after any select-all, whatever the table
                            // name.
                            eTable.fireTableDataChanged();
                        }
                }
        }

        /**
         * Returns the panel row. If the row at rowIndex no longer has footerKey (after sorting,
         * deleting or inserting), it searches by key and stores the new position, e.g. a row
         * sorted from 3 to 5 gives 5. If no row has the key, the old index is kept.
         */
        public int getRowIndex() {
            SqlTable stockconf = getEntity().getData("stockconf");
            if (rowIndex !=0 && footerKey !=null && !stockconf.getValueStr(rowIndex, "footerKey").equals(footerKey)){
                for(int rec=1; rec<=stockconf.size();rec++){
                    if (stockconf.getValueStr(rec, "footerKey").equals(footerKey)) {
                        rowIndex = rec;
                        break;
                        }
                    }
            }
            return rowIndex;
        }
	/**
	 * Copies the panel row (rowIndex) into the panel variables: each field's label, shown as
	 * "table-column" text, and raw column name, the formula, the condition filter and its
	 * description. It also sets the viewStkModel, viewLotnoModel and viewUcModel flags the panel
	 * reads.
	 */
	public void resetVarData(SqlTable stockConf) {
		SqlTable ruleTable = MacUtil.getBeGlobalSetting(getBeId());
		Date stkClosed = (Date) ruleTable.getValue(1, "stkClosed");
		Date effDate = (Date) stockConf.getValue(rowIndex, "effDate");
		Date stkDate = (Date) stockConf.getValue(rowIndex, "stkDate");
		// True only for saved rows whose effDate is before the module's stock date; a row from D
		// with stock date D+5 gives true.
		boolean allowUpdate = !stockConf.getBoolean(rowIndex, "newRow") && !DateLib.isEmptyDate(stkDate)
				&& effDate.before(stkDate);
		// viewUcModel also needs effDate before the entity's stock-closed date, and it is forced
		// true when the module parameter invConfEditUcField is false.
		boolean viewUcModel = allowUpdate;
		if (viewUcModel)
			viewUcModel = !DateLib.isEmptyDate(stkClosed) && effDate.before(stkClosed);

        Module curModule = CawGlobal.getModule(stockConf.getValueStr(rowIndex, "module"));
        if(curModule != null && curModule.getParam().containsKey("invConfEditUcField") && !ConvertLib.toBoolean(curModule.getParam().get("invConfEditUcField"))){
            viewUcModel = true;
        }

		setVariable("sourceModule", stockConf.getValueStr(rowIndex, "module"));
		setVariable("viewStkModel", allowUpdate);
		setVariable("viewLotnoModel", allowUpdate);
		setVariable("viewUcModel", viewUcModel);
		// Labels use the dictionary messages, so blank table or column names give blank labels.
		setVariable("footer", getTableMess(stockConf.getValueStr(rowIndex, "footerTableName")));
		setVariable("footer_value", stockConf.getValueStr(rowIndex, "footerTableName"));
		setVariable("lotnoTable", getTableMess(stockConf.getValueStr(rowIndex, "lotnoTableName")));
		setVariable("lotnoTable_value", stockConf.getValueStr(rowIndex, "lotnoTableName"));

		setVariable("dateField", getColumnMess(stockConf.getValueStr(rowIndex, "dateTableName"),
				stockConf.getValueStr(rowIndex, "dateFieldName")));
		setVariable("dateTable_value", stockConf.getValueStr(rowIndex, "dateTableName"));
		setVariable("dateField_value", stockConf.getValueStr(rowIndex, "dateFieldName"));
		setVariable("curField", getColumnMess(stockConf.getValueStr(rowIndex, "curTableName"),
				stockConf.getValueStr(rowIndex, "curFieldName")));
		setVariable("curTable_value", stockConf.getValueStr(rowIndex, "curTableName"));
		setVariable("curField_value", stockConf.getValueStr(rowIndex, "curFieldName"));

		setVariable("rateField", getColumnMess(stockConf.getValueStr(rowIndex, "rateTableName"),
				stockConf.getValueStr(rowIndex, "rateFieldName")));
		setVariable("rateTable_value", stockConf.getValueStr(rowIndex, "rateTableName"));
		setVariable("rateField_value", stockConf.getValueStr(rowIndex, "rateFieldName"));
		setVariable("pro", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "proFieldName")));
		setVariable("proField_value", stockConf.getValueStr(rowIndex, "proFieldName"));
		setVariable("unit", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "unitFieldName")));
		setVariable("unitField_value", stockConf.getValueStr(rowIndex, "unitFieldName"));
		setVariable("loc", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "locFieldName")));
		setVariable("locField_value", stockConf.getValueStr(rowIndex, "locFieldName"));
		setVariable("qty", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "qtyFieldName")));
		setVariable("qtyField_value", stockConf.getValueStr(rowIndex, "qtyFieldName"));
		setVariable("dualUnit", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "dualUnitFieldName")));
		setVariable("dualUnitField_value", stockConf.getValueStr(rowIndex, "dualUnitFieldName"));
		setVariable("dualQty", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "dualQtyFieldName")));
		setVariable("dualQtyField_value", stockConf.getValueStr(rowIndex, "dualQtyFieldName"));
		setVariable("lot", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "lotFieldName")));
		setVariable("lotField_value", stockConf.getValueStr(rowIndex, "lotFieldName"));
		setVariable("bDesc", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "bDescFieldName")));
		setVariable("bDescField_value", stockConf.getValueStr(rowIndex, "bDescFieldName"));
		setVariable("dDesc", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
				stockConf.getValueStr(rowIndex, "dDescFieldName")));
		setVariable("dDescField_value", stockConf.getValueStr(rowIndex, "dDescFieldName"));

		setVariable("costAmt", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
                stockConf.getValueStr(rowIndex, "costAmtFieldName")));
		setVariable("costAmtField_value", stockConf.getValueStr(rowIndex, "costAmtFieldName"));

		setVariable("lotno", getColumnMess(stockConf.getValueStr(rowIndex, "lotnoTableName"),
				stockConf.getValueStr(rowIndex, "lotnoName")));

		setVariable("lotnoField_value", stockConf.getValueStr(rowIndex, "lotnoName"));
		setVariable("lotnoQty", getColumnMess(stockConf.getValueStr(rowIndex, "lotnoTableName"),
				stockConf.getValueStr(rowIndex, "lotnoQtyName")));
		setVariable("lotnoQtyField_value", stockConf.getValueStr(rowIndex, "lotnoQtyName"));
		setVariable("lotnoUnit", getColumnMess(stockConf.getValueStr(rowIndex, "lotnoTableName"),
				stockConf.getValueStr(rowIndex, "lotnoUnitName")));
		setVariable("lotnoUnitField_value", stockConf.getValueStr(rowIndex, "lotnoUnitName"));
        setVariable("lotnoLoc", getColumnMess(stockConf.getValueStr(rowIndex, "lotnoTableName"),
				stockConf.getValueStr(rowIndex, "lotnoLocName")));
        setVariable("lotnoLocField_value", stockConf.getValueStr(rowIndex, "lotnoLocName"));
		setVariable("lotnoDualUnit", getColumnMess(stockConf.getValueStr(rowIndex, "lotnoTableName"),
				stockConf.getValueStr(rowIndex, "lotnoDualUnitFieldName")));
		setVariable("lotnoDualUnitField_value", stockConf.getValueStr(rowIndex, "lotnoDualUnitFieldName"));
		setVariable("lotnoDualQty", getColumnMess(stockConf.getValueStr(rowIndex, "lotnoTableName"),
				stockConf.getValueStr(rowIndex, "lotnoDualQtyFieldName")));
		setVariable("lotnoDualQtyField_value", stockConf.getValueStr(rowIndex, "lotnoDualQtyFieldName"));
        setVariable("ucFormula", stockConf.getString(rowIndex, "ucFormula"));
        setVariable("sourceType",getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
                stockConf.getValueStr(rowIndex, "sourceTypeFieldName")));
        setVariable("sourceTypeField_value", stockConf.getValueStr(rowIndex, "sourceTypeFieldName"));
        setVariable("sourceTran", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
                stockConf.getValueStr(rowIndex, "sourceTranFieldName")));
        setVariable("sourceTranField_value", stockConf.getValueStr(rowIndex, "sourceTranFieldName"));
        setVariable("sourceLot", getColumnMess(stockConf.getValueStr(rowIndex, "footerTableName"),
                stockConf.getValueStr(rowIndex, "sourceLotFieldName")));
        setVariable("sourceLotField_value", stockConf.getValueStr(rowIndex, "sourceLotFieldName"));


		// An empty condFormula gives a fresh filter group, not a parse.
		if (!StringLib.isEmpty(stockConf.getString(rowIndex, "condFormula"))){
            setFilterData(MacJSONUtil.jsonToObject(stockConf.getString(rowIndex, "condFormula"), FilterGroupDto.class));
		}else{
            setFilterData(new FilterGroupDto());
		}

		// Filter fields follow the row's module and footer, matching those the condition was built
		// with.
		setFilterFields(getFilterField(stockConf.getValueStr(rowIndex, "module"),
				stockConf.getValueStr(rowIndex, "footerTableName")));

        setVariable("condDesc", stockConf.getValueStr(rowIndex, "desc"));
	}

	/**
	 * Blanks every panel variable and the filter; showConfig, rowIndex and footerKey are left for
	 * callers to reset.
	 */
	public void clearVarData() {
		setVariable("footer", "");
		setVariable("footer_value", "");
		setVariable("lotnoTable", "");
		setVariable("lotnoTable_value", "");

		setVariable("dateField", "");
		setVariable("dateTable_value", "");
		setVariable("dateField_value", "");
		setVariable("curField", "");
		setVariable("curTable_value", "");
		setVariable("curField_value", "");

		setVariable("rateField", "");
		setVariable("rateTable_value", "");
		setVariable("rateField_value", "");
		setVariable("pro", "");
		setVariable("proField_value", "");
		setVariable("unit", "");
		setVariable("unitField_value", "");
		setVariable("loc", "");
		setVariable("locField_value", "");
		setVariable("qty", "");
		setVariable("qtyField_value", "");
		setVariable("dualUnit", "");
		setVariable("dualUnitField_value", "");
		setVariable("dualQty", "");
		setVariable("dualQtyField_value", "");
		setVariable("lot", "");
		setVariable("lotField_value", "");
		setVariable("bDesc", "");
		setVariable("bDescField_value", "");
		setVariable("dDesc", "");
		setVariable("dDescField_value", "");
		setVariable("costAmt", "");
		setVariable("costAmtField_value", "");
        setVariable("sourceType","");
        setVariable("sourceTypeField_value", "");
        setVariable("sourceTran","");
        setVariable("sourceTranField_value", "");
        setVariable("sourceLot", "");
        setVariable("sourceLotField_value", "");
		setVariable("lotno", "");
		setVariable("lotnoField_value", "");
		setVariable("lotnoQty", "");
		setVariable("lotnoQtyField_value", "");
		setVariable("lotnoUnit", "");
		setVariable("lotnoUnitField_value", "");
        setVariable("lotnoLoc", "");
        setVariable("lotnoLocField_value", "");
		setVariable("lotnoDualUnit", "");
		setVariable("lotnoDualUnitField_value", "");
		setVariable("lotnoDualQty", "");
		setVariable("lotnoDualQtyField_value", "");
        setVariable("ucFormula", "");
        setFilterFields(new FilterFieldData());
        setFilterData(new FilterGroupDto());
        setVariable("condDesc", "");
	}

	/**
	 * Writes the panel variables back into the panel row on apply, including the formula, the
	 * condition JSON and its description, then flags the row as modified.
	 */
	public void updateVarData() {
        SqlTable stockConf = getEntity().getData("stockconf");
        stockConf.setValue(rowIndex, "ucFormula",ConvertLib.toString(getVariable("ucFormula")));
        stockConf.setValue(rowIndex, "condFormula",MacJSONUtil.objectToJson(getFilterData()));
        stockConf.setValue(rowIndex, "desc",ConvertLib.toString(getVariable("condDesc")));
        stockConf.setValue(rowIndex, "footerTableName",ConvertLib.toString(getVariable("footer_value")));
        stockConf.setValue(rowIndex, "lotnoTableName",ConvertLib.toString(getVariable("lotnoTable_value")));
        stockConf.setValue(rowIndex, "dateTableName",ConvertLib.toString(getVariable("dateTable_value")));
        stockConf.setValue(rowIndex, "dateFieldName",ConvertLib.toString(getVariable("dateField_value")));
        stockConf.setValue(rowIndex, "curTableName",ConvertLib.toString(getVariable("curTable_value")));
        stockConf.setValue(rowIndex, "curFieldName",ConvertLib.toString(getVariable("curField_value")));
        stockConf.setValue(rowIndex, "rateTableName",ConvertLib.toString(getVariable("rateTable_value")));
        stockConf.setValue(rowIndex, "rateFieldName",ConvertLib.toString(getVariable("rateField_value")));
        stockConf.setValue(rowIndex, "proFieldName",ConvertLib.toString(getVariable("proField_value")));
        stockConf.setValue(rowIndex, "unitFieldName",ConvertLib.toString(getVariable("unitField_value")));
        stockConf.setValue(rowIndex, "locFieldName",ConvertLib.toString(getVariable("locField_value")));
        stockConf.setValue(rowIndex, "qtyFieldName",ConvertLib.toString(getVariable("qtyField_value")));
        stockConf.setValue(rowIndex, "dualUnitFieldName",ConvertLib.toString(getVariable("dualUnitField_value")));
        stockConf.setValue(rowIndex, "dualQtyFieldName",ConvertLib.toString(getVariable("dualQtyField_value")));
        stockConf.setValue(rowIndex, "lotFieldName",ConvertLib.toString(getVariable("lotField_value")));
        stockConf.setValue(rowIndex, "bDescFieldName",ConvertLib.toString(getVariable("bDescField_value")));
        stockConf.setValue(rowIndex, "dDescFieldName",ConvertLib.toString(getVariable("dDescField_value")));
        stockConf.setValue(rowIndex, "costAmtFieldName",ConvertLib.toString(getVariable("costAmtField_value")));
        stockConf.setValue(rowIndex, "sourceTypeFieldName",ConvertLib.toString(getVariable("sourceTypeField_value")));
        stockConf.setValue(rowIndex, "sourceTranFieldName",ConvertLib.toString(getVariable("sourceTranField_value")));
        stockConf.setValue(rowIndex, "sourceLotFieldName", ConvertLib.toString(getVariable("sourceLotField_value")));
        stockConf.setValue(rowIndex, "lotnoName",ConvertLib.toString(getVariable("lotnoField_value")));
        stockConf.setValue(rowIndex, "lotnoQtyName",ConvertLib.toString(getVariable("lotnoQtyField_value")));
        stockConf.setValue(rowIndex, "lotnoUnitName",ConvertLib.toString(getVariable("lotnoUnitField_value")));
        stockConf.setValue(rowIndex, "lotnoDualUnitFieldName",ConvertLib.toString(getVariable("lotnoDualUnitField_value")));
        stockConf.setValue(rowIndex, "lotnoDualQtyFieldName",ConvertLib.toString(getVariable("lotnoDualQtyField_value")));
        stockConf.setValue(rowIndex, "lotnoLocName", ConvertLib.toString(getVariable("lotnoLocField_value")));
        MacBeanUtil.setModifyField(stockConf,rowIndex);
    }

	/**
	 * Builds the condition-editor fields from the module's main table, then from the footer table.
	 * Only user-defined columns or those with the "inInvConfFilter" parameter are included, each
	 * table under one group added before its first included column. Lookup columns also bring in
	 * the referenced module's main table, keyed "<table>_<field>#<refTable>".
	 */
	private FilterFieldData getFilterField(String moduleName, String tableName) {
		FilterFieldData fields = new FilterFieldData();
		if (!StringLib.isEmpty(moduleName)) {
			Module module = CawGlobal.getModule(moduleName);
			if (module != null) {
				DdTable table = CawGlobal.getDDTable(module.getMainTable());
				if (table != null) {
                                    boolean createGroup = false;
					for (String fieldName : table.getColumn().keySet()) {
						DdColumn field = table.getColumn().get(fieldName);
                                                if (!field.isUdf() && !ConvertLib.toBoolean(field.getParam("inInvConfFilter"))) {
							continue;
                                                }
                                                // The group is added lazily, so a table with no
                                                // included columns adds nothing.
                                                if(!createGroup){
                                                    fields.addField(FilterField.createGroup(module.getMainTable(), module.getMainTable(), table.getMess()));
                                                    createGroup = true;
                                                }
                                                fields.addField(FilterField.createField(module.getMainTable() + "." + fieldName,
                                                                module.getMainTable(), field.getMess(), field.getDefPattern()));
						CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
						if (pattern instanceof LookupPattern) {
							StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
							if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
								Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
								if (chkModule != null) {
									DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
									if (reftable != null) {
										MacBeanUtil.addFilterFKTable(fields, module.getMainTable(),
												module.getMainTable() + "_" + fieldName + "#"
														+ chkModule.getMainTable(),
												field.getMess(), reftable);
									}
									// Main-table lookups on the "pro" module also add the "proco"
									// table, keyed under the footer table.
									if ("pro".equals(chkModule.getName())) {
										DdTable procotable = CawGlobal.getDDTable("proco");
										if (procotable != null) {
											MacBeanUtil.addFilterFKTable(fields, tableName,
                                                    tableName + "_" + fieldName + "#" + "proco",
													procotable.getMess(), procotable);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (!StringLib.isEmpty(tableName)) {
			DdTable table = CawGlobal.getDDTable(tableName);
			if (table != null) {
                                boolean createGroup = false;
				for (String fieldName : table.getColumn().keySet()) {
					DdColumn field = table.getColumn().get(fieldName);
                                        if (!field.isUdf() && !ConvertLib.toBoolean(field.getParam("inInvConfFilter"))) {
						continue;
                                        }
                                        if(!createGroup){
                                            fields.addField(FilterField.createGroup(tableName, tableName,table.getMess()));
                                            createGroup = true;
                                        }
                                        fields.addField(FilterField.createField(tableName + "." + fieldName,
                                                        tableName, field.getMess(), field.getDefPattern()));
					CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
					if (pattern instanceof LookupPattern) {
						StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
						if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
							Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
							if (chkModule != null) {
								DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
								if (reftable != null) {
									MacBeanUtil.addFilterFKTable(fields, tableName,
											tableName + "_" + fieldName + "#"
													+ chkModule.getMainTable(),
											field.getMess(), reftable);
								}
							}
						}
					}
				}
			}
		}

		return fields;

	}

	/**
	 * Lists decimal columns of the module's main table, then of the given table, with ids numbered
	 * across both lists; two main-table decimals give ids 1 and 2, so the first footer decimal
	 * gets 3.
	 */
	public List<TreeOutputInfo> getFieldVarDefs(String moduleName, String tableName) {
		List<TreeOutputInfo> dataVarDefs = new ArrayList<>();

		Module module = CawGlobal.getModule(moduleName);
		int count = 1;
		if (module != null) {
			String mainTableName = module.getMainTable();
			DdTable table = CawGlobal.getDDTable(mainTableName);
			if (table != null) {
				for (String fieldName : table.getColumn().keySet()) {
					if (table.getColumn().get(fieldName).getType().equals("decimal")) {
						TreeOutputColumn varDef = new TreeOutputColumn();
						varDef.setId(count);
						varDef.setCode(mainTableName + "." + fieldName);
						varDef.setDesc(getColumnMess(mainTableName, fieldName));
						varDef.setMessCode(table.getColumn().get(fieldName).getMess());
						varDef.setPattern(table.getColumn().get(fieldName).getDefPattern());
						((List) dataVarDefs).add(varDef);
						count++;
					}
				}
			}
		}

		DdTable table = CawGlobal.getDDTable(tableName);
		if (table != null) {
			for (String fieldName : table.getColumn().keySet()) {
				if (table.getColumn().get(fieldName).getType().equals("decimal")) {
					TreeOutputColumn varDef = new TreeOutputColumn();
					varDef.setId(count);
					varDef.setCode(tableName + "." + fieldName);
					varDef.setDesc(getColumnMess(tableName, fieldName));
					varDef.setMessCode(table.getColumn().get(fieldName).getMess());
					varDef.setPattern(table.getColumn().get(fieldName).getDefPattern());
					((List) dataVarDefs).add(varDef);
					count++;
				}
			}
		}

		return dataVarDefs;
	}

	/**
	 * Recomputes match for every row, e.g. after the as-at date or display option changes.
	 */
	private void resetMathFlag(Date asAtDate, String displayType, SqlTable stockConf) {
		for (int rec = 1; rec <= stockConf.size(); rec++) {
			stockConf.setValue(rec,"match",matchFlag(asAtDate, displayType, stockConf, rec));
		}
	}

	/**
	 * A row matches when effDate is on or before the as-at date and expDate is empty or on or
	 * after it. Example: a rule from D to D+5 matches as at D+3 but not as at D+6. Display "all"
	 * matches every row.
	 */
	private boolean matchFlag(Date asAtDate, String displayType, SqlTable stockConf,int rowIndex) {
		boolean flag = !((Date) stockConf.getValue(rowIndex, "effDate")).after(asAtDate)
				&& (DateLib.isEmptyDate((Date) stockConf.getValue(rowIndex, "expDate"))
						|| !((Date) stockConf.getValue(rowIndex, "expDate")).before(asAtDate));
		if(displayType.equals("all")) return true;
		return flag;
	}
        /**
         * Remembers the command before opening the lookup, because lookupParameter and
         * dialogCallback read it later.
         */
        public void browseData(String lookupType, String actionCommand) {
            this.actionCommand = actionCommand;
            MacWebUtil.browseData(lookupType);
        }
	/**
	 * Message of a dictionary table, or "" when the name is unknown or blank.
	 */
	public String getTableMess(String tableName) {
		DdTable table = CawGlobal.getDDTable(tableName);
		if (table == null)
			return "";
		return CawGlobal.getMess(table.getMess());
	}

	/**
	 * Returns "<table message>-<column message>", or "" when the table or column is unknown, which
	 * gives blank panel labels for unmapped fields.
	 */
	public String getColumnMess(String tableName, String columnName) {
		DdTable table = CawGlobal.getDDTable(tableName);
		if (table == null)
			return "";
		DdColumn column = table.getColumn().get(columnName);
		if (column == null)
			return "";
		return CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess());
	}

	/**
	 * 0 closes the panel; 1, 2 and 3 open the condition, quantity and unit-cost sections, and any
	 * other non-zero value opens it with none shown. Closing resets the edit-button styling of the
	 * rule table.
	 */
	public void setShowConfig(int showConfig) {
		this.showConfig = showConfig != 0;
		setVariable("showCond", showConfig == 1);
		setVariable("showQty", showConfig == 2);
		setVariable("showUc", showConfig == 3);
		if (!this.showConfig) {
			MacWebUtil.resetEditTableBtnClass("stockConf", 0, 0);
		}
	}

	/**
	 * Whether the panel row's module keeps lot numbers in a separate table; it controls the
	 * lot-number table button.
	 */
	public boolean getUseLotnoTable() {
		return TradeUtil.checkUseLotnoTable(getBeId(), getEntity().getData("stockconf").getValueStr(rowIndex, "module"));
	}

        /**
         * One-based position of the module in menuList, or 0 when absent.
         */
        private int getOrder(String module) {
                int rec = 0;
                for (int index = 0; index < menuList.size(); index++) {
                        if (module.equals(ConvertLib.toString(menuList.get(index).getValue()))) {
                                rec = index + 1;
                                break;
                        }
                }
                return rec;
	}


	/**
	 * Falls back to 8 decimals when the entity has no trading setting.
	 */
	private int getQtyStkDecimal(Long beId){
		SqlTable data = TradeUtil.getTradingSettingData(beId);
		if (data != null)
			return data.getInteger(1,"qtyStkDeci");
		return 8;
	}

	/**
	 * Posts a warning that the lot-number configuration is not set, with a link that opens its
	 * frame for this entity. Double quotes in the parameter JSON become single quotes so it fits
	 * inside the onclick attribute: {"beId":5} becomes {'beId':5}.
	 */
	public void updateViewStatus() {
		Map<String, Object> params = new HashMap<>();
		params.put("beId", getBeId());

		String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                        "<a onclick=\"top.myApp.openFrame('lotnoConf',"+JSONObject.toJSONString(params).replace("\"", "\'")+")\">["+CawGlobal.getMess("ce01_trdg.lotnoConf")+"]</a>");
                MessageUtil.postHtmlMessage(message, false, true);
		setVariable("viewStatus", true);
	}

	/**
	 * Adds to the inherited check: a non-zero entity must have trading settings, otherwise a link
	 * to the trading setting frame is posted and the view is refused.
	 */
	@Override
	public boolean isViewStatus(Long beId) {
		boolean status = super.isViewStatus(beId);
		if (status && beId != 0) {

			SqlTable data = TradeUtil.getTradingSettingData(beId);
			if (data == null) {
				Map<String, Object> params = new HashMap<>();
				params.put("beId", beId);

				String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                                                "<a onclick=\"top.myApp.openFrame('tradingFile',"+JSONObject.toJSONString(params).replace("\"", "\'")+")\">["+CawGlobal.getMess("ce01_trdg.tradingSetting")+"]</a>");
				MessageUtil.postHtmlMessage(message, false, true);

				return false;
			}

		}
		return status;
	}

	public boolean getUseLotno() {
		return TradeUtil.getUseLotno(getBeId());
	}

	/**
	 * Unlocks the decimal and location-level fields, then, for an existing record, locks qtyDeci
	 * when the service reports phyStockStatus and locks ucDeci and isLocLevel when it reports
	 * frozenStatus.
	 */
	private void setDeciamlStatus() {
		WebUtil.setReadonly(false, new String[] { getMTName() + "_qtyDeci", getMTName() + "_ucDeci", getMTName() + "_isLocLevel" });
		if (getModuleController().getId() != 0) {
			SqlTable qtyDeci = ErpQueryUtil.getWsData("erp/trdg/common/qtydecistatus/" + this.getBeId());
			if (qtyDeci != null && qtyDeci.size()> 0) {
				WebUtil.setReadonly(qtyDeci.getBoolean(1, "phyStockStatus"), new String[] { getMTName() + "_qtyDeci" });
				WebUtil.setReadonly(qtyDeci.getBoolean(1, "frozenStatus"), new String[] { getMTName() + "_ucDeci", getMTName() + "_isLocLevel" });
			}
		}
	}

	/**
	 * After a language change, rebuilds the open panel's labels from the stored raw table and
	 * column names; a closed panel is left alone.
	 */
	private void refreshLabel() {
		if (isShowConfig()) {
			setVariable("footer", getTableMess(ConvertLib.toString(getVariable("footer_value"))));
			setVariable("lotnoTable", getTableMess(ConvertLib.toString(getVariable("lotnoTable_value"))));

			setVariable("dateField", getColumnMess(ConvertLib.toString(getVariable("dateTable_value")),
					ConvertLib.toString(getVariable("dateField_value"))));
			setVariable("curField", getColumnMess(ConvertLib.toString(getVariable("curTable_value")),
					ConvertLib.toString(getVariable("curField_value"))));

			setVariable("rateField", getColumnMess(ConvertLib.toString(getVariable("rateTable_value")),
					ConvertLib.toString(getVariable("rateField_value"))));
			setVariable("pro", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("proField_value"))));
			setVariable("unit", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("unitField_value"))));
			setVariable("loc", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("locField_value"))));
			setVariable("qty", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("qtyField_value"))));
			setVariable("dualUnit", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("dualUnitField_value"))));
			setVariable("dualQty", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("dualQtyField_value"))));
			setVariable("lot", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("lotField_value"))));
			setVariable("bDesc", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("bDescField_value"))));
			setVariable("dDesc", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("dDescField_value"))));
            setVariable("costAmt", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
                    ConvertLib.toString(getVariable("costAmtField_value"))));
			setVariable("lotno", getColumnMess(ConvertLib.toString(getVariable("lotnoTable_value")),
					ConvertLib.toString(getVariable("lotnoField_value"))));
			setVariable("lotnoQty", getColumnMess(ConvertLib.toString(getVariable("lotnoTable_value")),
					ConvertLib.toString(getVariable("lotnoQtyField_value"))));
			setVariable("lotnoUnit", getColumnMess(ConvertLib.toString(getVariable("lotnoTable_value")),
					ConvertLib.toString(getVariable("lotnoUnitField_value"))));
			setVariable("lotnoLoc", getColumnMess(ConvertLib.toString(getVariable("lotnoTable_value")),
					ConvertLib.toString(getVariable("lotnoLocField_value"))));
			setVariable("lotnoDualUnit", getColumnMess(ConvertLib.toString(getVariable("lotnoTable_value")),
					ConvertLib.toString(getVariable("lotnoDualUnitField_value"))));
			setVariable("lotnoDualQty", getColumnMess(ConvertLib.toString(getVariable("lotnoTable_value")),
					ConvertLib.toString(getVariable("lotnoDualQtyField_value"))));
			setVariable("sourceType", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("sourceTypeField_value"))));
			setVariable("sourceTran", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("sourceTranField_value"))));
			setVariable("sourceLot", getColumnMess(ConvertLib.toString(getVariable("footer_value")),
					ConvertLib.toString(getVariable("sourceLotField_value"))));

		}
	}

	/**
	 * Refreshes the condition button text on every row.
	 */
	private void updateEditBtn(SqlTable showTable) {
		for (int rec = 1; rec <= showTable.size(); rec++) {
			updateEditBtn(showTable, rec);
		}
	}

	/**
	 * Shows "filter" when the row's condition has criteria and "included all" when it is empty.
	 */
	private void updateEditBtn(SqlTable showTable,int rec) {
                boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec, "condFormula"));
                showTable.setValue(rec, "editBtn",
                                CawGlobal.getMess(hasCondFormula?"ce01_core.filter":"ce01_core.includedAll"));
        }

	/**
	 * "dataModule" sorts by the translated module text, then stkType, then effDate.
	 * "priorityOrder" sorts by each module's costsetting fifoOrder, then the same keys. Either way
	 * itemNo is renumbered, padded to width 6, and the table reloads.
	 */
	private void sortFooter(String option) {
		SqlTable conf = getEntity().getData("stockconf");
		// The module message is translated first, so the order follows the text the user sees.
		if (option.equals("dataModule")) {
			for(int rec=1;rec<=conf.size();rec++){
				Module module = CawGlobal.getModule(conf.getValueStr(rec,"module"));

				if(module != null)
					conf.setValue(rec,"moduleMess",CawGlobal.getMess(module.getMess()));
			}
			MacSqlTableLib.changeOrder(conf,new String[]{"moduleMess","stkType","effDate"},new Boolean[]{true,false,true});
			for(int i=1;i<=conf.size();i++){
				conf.setValue(i,"itemNo", StringLib.padl(i+"", 6, ' '));
			}
			MacWebUtil.reloadEditTable("stockConf");
		} else if(option.equals("priorityOrder")){
                    SqlTable costsetting = getEntity().getData("costsetting");
                    Map<String, Integer> moduleOrder = new HashMap();
                    for(int rec=1; rec<=costsetting.size(); rec++){
                        moduleOrder.put(costsetting.getValueStr(rec, "module"), ConvertLib.toInteger(costsetting.getValue(rec, "fifoOrder")));
                    }
                    for(int rec=1; rec<=conf.size();rec++){
                        if(moduleOrder.containsKey(conf.getValueStr(rec, "module"))){
                            conf.setValue(rec, "moduleOrder", moduleOrder.get(conf.getValueStr(rec, "module")));
                        }else{
                            // Modules with no costsetting row get 999 as their order value.
                            conf.setValue(rec, "moduleOrder", 999);
                        }
                    }
                    MacSqlTableLib.changeOrder(conf,new String[]{"moduleOrder","stkType","effDate"},new Boolean[]{true,false,true});
                    for(int i=1;i<=conf.size();i++){
                        conf.setValue(i,"itemNo", StringLib.padl(i+"", 6, ' '));
                    }
                    MacWebUtil.reloadEditTable("stockConf");
                }
	}

	/**
	 * Empty when flag "c" is enabled, otherwise the "nbacInfo" message.
	 */
	public String getNbacInfo() {
		boolean enabled = SFUtil.isFlagEnable("c");
		if (enabled) {
			return "";
		}
		return CawGlobal.getMess("ce01_core.nbacInfo");
	}

        /**
         * Uses the module parameter invConfEditUcOption when present; otherwise the unit-cost
         * option is editable.
         */
        public boolean editUCOption(int rowIndex){
            SqlTable conf = getEntity().getData("stockconf");
            return editUCOption(conf, rowIndex);
        }

        public boolean editUCOption(SqlTable confTable, int rowIndex) {
            Module module = CawGlobal.getModule(confTable.getValueStr(rowIndex, "module"));
            if (module != null && module.getParam().containsKey("invConfEditUcOption")) {
                return ConvertLib.toBoolean(module.getParam().get("invConfEditUcOption"));
            }
            return true;
        }

		/**
		 * Delegates to TradeUtil for the row's module.
		 */
		@Deprecated
        public boolean isOutIncHardExceptionModule(SqlTable confTable, int rowIndex){
        	return TradeUtil.isOutIncHardExceptionModule(confTable.getValueStr(rowIndex, "module"));
        }

	/**
	 * Uses the module parameter invConfEditUcLogic when present; otherwise cost in/out is
	 * editable.
	 */
	public boolean editUCLogic(int rowIndex){
		SqlTable conf = getEntity().getData("stockconf");
		return editUCLogic(conf, rowIndex);
	}

	public boolean editUCLogic(SqlTable confTable, int rowIndex) {
		Module module = CawGlobal.getModule(confTable.getValueStr(rowIndex, "module"));
		if (module != null && module.getParam().containsKey("invConfEditUcLogic")) {
			return ConvertLib.toBoolean(module.getParam().get("invConfEditUcLogic"));
		}
		return true;
	}

	/**
	 * Uses the module parameter invConfEditQtyLogic when present; otherwise quantity and stock
	 * direction are editable.
	 */
	public boolean editQtyLogic(int rowIndex){
		SqlTable conf = getEntity().getData("stockconf");
		return editQtyLogic(conf, rowIndex);
	}

	public boolean editQtyLogic(SqlTable confTable, int rowIndex) {
		Module module = CawGlobal.getModule(confTable.getValueStr(rowIndex, "module"));
		if (module != null && module.getParam().containsKey("invConfEditQtyLogic")) {
			return ConvertLib.toBoolean(module.getParam().get("invConfEditQtyLogic"));
		}
		return true;
	}

	/**
	 * Adds a criterion on the module main footer's sourceType column: EQUAL or UNEQUAL to "qc". An
	 * empty AND filter becomes
	 * {"mode":"and","criterias":[{"field":"F.sourceType","operator":"UNEQUAL","value":"qc"}]} for
	 * footer F.
	 */
	public void addSourceTypeCond(SqlTable stockConf, int rowIndex , String moduleName, boolean EQUAL){
    	String condFormula = stockConf.getValueStr(rowIndex, "condFormula");

		JSONObject condObj = JSONObject.parseObject(condFormula);
		if(condObj == null) condObj = new JSONObject();

		// A condition without a criteria list gets a new one and mode "and".
		JSONArray criteriasList = condObj.getJSONArray("criterias");
		if(criteriasList == null) {
			criteriasList = new JSONArray();
			condObj.put("mode","and");
		}

		String tableName = "";
		Module module = CawGlobal.getModule(moduleName);
		if(module != null) tableName = ConvertLib.toString(module.getParam().get("mainFooter"));

		// With no main footer no criterion is added, but the condition is still written back.
		if(!tableName.isEmpty()) {
			JSONObject item = new JSONObject();
			item.put("field", tableName + ".sourceType");
			item.put("operator", EQUAL?"EQUAL":"UNEQUAL");
			item.put("value", "qc");
			criteriasList.add(item);

			condObj.put("criterias", criteriasList);
		}

		stockConf.setValue(rowIndex,"condFormula",condObj.toJSONString());
	}

		/**
		 * Whether the entity uses dual units.
		 */
		public boolean isDualUnitEnabled() {
			return TradeUtil.isDualUnitEnabled(getBeId());
		}
}
