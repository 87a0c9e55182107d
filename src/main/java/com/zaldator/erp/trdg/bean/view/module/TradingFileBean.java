/*
 * Backs the trading-file screen, which holds one trading setting record per business entity:
 * decimal places, negative-stock and packing options, price and description origins per module,
 * and how modules are classified by transaction type. The lifecycle hooks afterCreated, afterRead,
 * afterRefresh and afterSaved lead into prepareData, which rebuilds the moduleorigin, priceorigin,
 * descorigin, moduletran and trdgfooter footers against the list of qualifying modules computed in
 * initialized. Rows of modules outside that list are moved into two buffer tables and copied back
 * in beforeSave, so saving keeps them. The moduletran footer is edited through moduleTranTable, a
 * copy filtered by the moduleType view variable; loadModuleTran fills it, and updateModuleTran
 * writes it back and must get the filter the copy was loaded under. Batch dialogs for non-approved
 * and default origins return through dialogCallback and rewrite the origin rows of the modules
 * they name.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.meta.origin.LatestTran;
import com.zaldator.erp.trdg.share.meta.origin.PriceDescOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.ModuleOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import net.sf.ehcache.Ehcache;

/**
 * View-scoped, so the buffer tables, the filtered moduleTranTable and the view variables stashed
 * between a dialog and its callback live across the requests of one page view; JSF finds the bean
 * under trdgTradingFile.
 */
@ViewScoped
@ManagedBean(name = "trdgTradingFile")
public class TradingFileBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Modules that qualify for the trading file, built once in initialized by the menu filter;
     * every footer pass in prepareData and the not-in-menu buffering compare against this list, so
     * rows of a module missing from it are moved out of the footers.
     */
    private List<MessComboOption> footerModuleList = new ArrayList<>();
    /**
     * Separate list holding the same option objects as footerModuleList; it feeds the module combo
     * of the moduletran footer and supplies the message codes in updateModuleTranMess.
     */
    private List<ComboOption> tradingModuleList = new ArrayList<>();
    /**
     * Modules that already have a moduletran row, refilled in prepareData; getFooterComboOption
     * disables these in the module combo so a module is not picked twice, while the current row's
     * own module stays selectable.
     */
    private Set<String> moduleSet = new HashSet<>();
    /**
     * Origins from the trdg_pricedescOrigin cache that have a price or description class and
     * method, keyed by origin name; prepareData consults it before falling back to loading an
     * origin on demand through TradeUtil.getOrigin.
     */
    private Map<String, PriceDescOrigin> originDatas = null;
    /**
     * In-memory grid of every catalogue origin with a choose flag plus price and description
     * non-approved, default and priority columns; it is not part of the entity and only feeds the
     * two batch dialogs.
     */
    private SqlTable originSetting = null;
    /**
     * Working copy of the moduletran footer shown in the moduleTran edit table; it holds only rows
     * of the moduleType currently selected, or every row when the selection is all.
     */
    private SqlTable moduleTranTable = null;
    /**
     * Module code mapped to the comma-joined origin names found in its priceorigin and descorigin
     * rows, rebuilt by genModuleOrigin and handed to the batch default dialog.
     */
    private Map<String, String> moduleOriginSet = new HashMap<>();
    /**
     * moduletran rows whose module is not in footerModuleList or skips transaction classification;
     * kept off the screen and appended back to moduletran in beforeSave.
     */
    private SqlTable moduleTranNotInMenuData = new SqlTable();
    /**
     * The matching buffer for trdgfooter rows whose module is not in footerModuleList.
     */
    private SqlTable trdgfooterNotInMenuData = new SqlTable();
    /**
     * Availability-type combo: an all entry with value 0 followed by one entry per row of the
     * cached erp_availType table.
     */
    private List<ComboOption> availTypeList;
    /**
     * Filled lazily by getTradingFileInfo41 from the default pattern of the moduletran moduleType
     * column and reused on later calls.
     */
    OptionsPattern moduleTypePattern;

    /**
     * Runs once per view before any record is shown: builds the availability combo, the qualifying
     * module list, the origin catalogue and the two in-memory tables; prepareData relies on
     * footerModuleList and originDatas being set here.
     */
    @Override
    protected void initialized() {
        super.initialized();

        // The first entry, value 0, stands for all types; the others take their value from the
        // cached id column and their label from the message ce01_trdg.availType_ followed by the
        // row's code.
        availTypeList = new ArrayList<>();
        ComboOption optionAvail = new ComboOption();
        optionAvail.setValueExpression("label", new MessAttributeDecorator("ce01_core.all"));
        optionAvail.setValue(0);
        optionAvail.setType("option");
        availTypeList.add(optionAvail);

        // SqlTable rows are numbered from 1, so this and the other row loops run from 1 to size
        // inclusive.
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
            optionAvail = new ComboOption();
            optionAvail.setValueExpression("label", new MessAttributeDecorator("ce01_trdg.availType_" + cacheAvailType.getString(rec, "code")));
            optionAvail.setValue(cacheAvailType.getLong(rec, "id"));
            optionAvail.setType("option");
            availTypeList.add(optionAvail);
        }

        // initialize footerModuleList modules.
        this.footerModuleList = MacBeanUtil.createModuleList(new MenuFilter() {
            private static final long serialVersionUID = 1L;

            // A menu code qualifies only when its nav menu and module both exist, the module uses
            // approval and business entity, has no skipTradingFile param, has a non-empty
            // mainFooter param and matches the ce01_trdg app module; any failed check returns
            // false.
            @Override
            public boolean isMenuIncluded(String code) {
                if (CawGlobal.getNavMenu(code) == null) {
                    return false;
                }
                // module must use approval and business entity, and not skip trading file.
                String moduleName = CawGlobal.getNavMenu(code).getModule();
                Module module = CawGlobal.getModule(moduleName);
                if (module == null || !module.isUseApv() || !module.isUseBe() || module.getParam().containsKey("skipTradingFile")) {
                    return false;
                }

                // make sure it is module with mainFooter.
                if (module == null || !module.getParam().containsKey("mainFooter")) {
                    return false;
                }

                // mainFooter must not be empty.
                return MacUtil.matchAppModule(moduleName, "ce01_trdg") && !StringLib.isEmpty(ConvertLib.toString(module.getParam().get("mainFooter")));
            }
        });

        // The module combo of the moduletran footer offers exactly the qualifying modules, since
        // both lists come from the same options.
        tradingModuleList.clear();
        tradingModuleList.addAll(footerModuleList);

        // create origin datas.
        originDatas = createOriginOption();

        // One unchosen row per catalogue origin is added below; the user then ticks choose and
        // sets the flags and priorities that travel to the batch dialogs as JSON.
        originSetting = new SqlTable();
        originSetting.addField(new SqlTableField("choose", Boolean.class));
        originSetting.addField(new SqlTableField("origin", String.class));
        originSetting.addField(new SqlTableField("originMess", String.class));
        originSetting.addField(new SqlTableField("originMessCode", String.class));
        originSetting.addField(new SqlTableField("priceNonApproved", Boolean.class));
        originSetting.addField(new SqlTableField("priceDefault", Boolean.class));
        originSetting.addField(new SqlTableField("pricePriority", Integer.class));
        originSetting.addField(new SqlTableField("descNonApproved", Boolean.class));
        originSetting.addField(new SqlTableField("descDefault", Boolean.class));
        originSetting.addField(new SqlTableField("descPriority", Integer.class));

        // initialize original settings.
        for (PriceDescOrigin option : originDatas.values()) {
            // originMess holds the text in the current language and originMessCode the message
            // key, so the langChanged action can refresh the text without rebuilding the table.
            int addRow = originSetting.addRow();
            originSetting.setString(addRow, "origin", option.getName());
            originSetting.setString(addRow, "originMess", CawGlobal.getMess(option.getMess()));
            originSetting.setString(addRow, "originMessCode", option.getMess());
        }

        // Both batch buttons start disabled because no origin row is chosen yet; ticking choose or
        // select-all enables them again.
        WebUtil.setDisabled(true, "btn_price", "btn_desc");

        setVariable("tradingFileInfo41", getTradingFileInfo41());

        // cache module tran type access.
        moduleTranTable = new SqlTable();
        // moduleTranTable gets its columns only here; afterwards it is just cleared and refilled
        // by loadModuleTran.
        moduleTranTable.addField(new SqlTableField("module", String.class));
        moduleTranTable.addField(new SqlTableField("moduleMess", String.class));
        moduleTranTable.addField(new SqlTableField("moduleType", String.class));
        moduleTranTable.addField(new SqlTableField("lastTran", Boolean.class));
        moduleTranTable.addField(new SqlTableField("priority", Integer.class));
    }

    /**
     * A business entity keeps a single trading file: when TradeUtil finds one for the current
     * entity, the record with the id of its first row is read instead of starting a new one, and
     * the new-record path with prepareData runs only when none exists.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        // jump to trading setting.
        SqlTable tradeFile = TradeUtil.getTradingSettingData(getBeId());
        if (tradeFile != null) {
            Long id = tradeFile.getLong(1, "id");
            getModuleController().readRecord(id);
            WebUtil.update("mainView");
        } else {
            super.afterCreated(action);
            prepareData(action);
        }
    }

    /**
     * Rebuilds the footers only when the action carries a true status; a missing status counts as
     * false and skips prepareData.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    /**
     * A refresh always rebuilds the footers, because it reloads entity tables that prepareData
     * extends and filters.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * The filtered moduleTranTable is first written back into moduletran under the filter it was
     * loaded with, so screen edits reach the saved data; the buffered rows of out-of-list modules
     * are then appended to moduletran and trdgfooter so they are saved unchanged.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        updateModuleTran(ConvertLib.toString(getVariable("moduleType")));

        // re-add module tran and footer data of modules not in menu.
        SqlTable moduletran = getEntity().getData("moduletran");
        // Each buffer is cleared after its rows are copied, so a second save without a prepareData
        // in between does not append the same rows again.
        if (moduleTranNotInMenuData != null && moduleTranNotInMenuData.size() > 0) {
            for (int rec = 1; rec <= moduleTranNotInMenuData.size(); rec++) {
                SqlTableLib.copyRow(rec, moduleTranNotInMenuData, moduletran);
            }
            moduleTranNotInMenuData.clear();
        }
        SqlTable trdgfooter = getEntity().getData("trdgfooter");
        if (trdgfooterNotInMenuData != null && trdgfooterNotInMenuData.size() > 0) {
            for (int rec = 1; rec <= trdgfooterNotInMenuData.size(); rec++) {
                SqlTableLib.copyRow(rec, trdgfooterNotInMenuData, trdgfooter);
            }
            trdgfooterNotInMenuData.clear();
        }
    }

    /**
     * prepareData runs only when the action's status is false; with a true or missing status this
     * hook leaves the footers as they are.
     */
    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        if (!ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, true))) {
            prepareData(action);
        }
    }

    /**
     * Rebuilds every footer view for the loaded record in a fixed order: field locks, moduleorigin
     * with its price and description rows, removal of modules no menu opens, moduletran,
     * trdgfooter, message columns, moduleOriginSet, then the view variables. It adds display-only
     * columns such as moduleMess and enableConsiderUnit to the entity tables and replaces both
     * not-in-menu buffers with fresh empty tables.
     */
    private void prepareData(ModuleAction action) {
        // reset decimal settings to editable.
        WebUtil.setReadonly(false, getMTName() + "_ucDeci", getMTName() + "_qtyStkDeci", getMTName() + "_allowNs", getMTName() + "_upDeci", getMTName() + "_qtyDeci");
        if (TradeUtil.isDualUnitEnabled(getBeId())) {
            WebUtil.setReadonly(false, getMTName() + "_dualQtyDeci", getMTName() + "_allowDualNs");
        }

        // qty decimal place can still be editable if no related buttons click in other modules.
        // control by web service
        if (getModuleController().getId() != 0) {
            SqlTable qtyDeci = ErpQueryUtil.getWsData("erp/trdg/common/qtydecistatus/" + getBeId());
            if (qtyDeci != null && qtyDeci.size() > 0) {
                // allowNs is locked only while physical stock status is set and allowNs is already
                // on, so it can be switched on but not off; unit-price and quantity decimals lock
                // once sales or purchase status is set, unit-cost and stock-quantity decimals once
                // stock status is set.
                WebUtil.setReadonly(qtyDeci.getBoolean(1, "phyStockStatus") && getMainData().getBoolean(1, "allowNs"), getMTName() + "_allowNs");
                WebUtil.setReadonly(qtyDeci.getBoolean(1, "salesStatus") || qtyDeci.getBoolean(1, "purchaseStatus"), new String[]{getMTName() + "_upDeci", getMTName() + "_qtyDeci"});
                WebUtil.setReadonly(qtyDeci.getBoolean(1, "stockStatus"), new String[]{getMTName() + "_ucDeci", getMTName() + "_qtyStkDeci"});
                if (TradeUtil.isDualUnitEnabled(getBeId())) {
                    // allowDualNs follows the same on-but-not-off rule with the dual-unit status,
                    // and dual quantity decimals lock on any of the dual-unit, sales, purchase or
                    // stock statuses.
                    WebUtil.setReadonly(qtyDeci.getBoolean(1, "dualUnitStatus") && getMainData().getBoolean(1, "allowDualNs"), new String[]{getMTName() + "_allowDualNs"});
                    WebUtil.setReadonly(qtyDeci.getBoolean(1, "dualUnitStatus") || qtyDeci.getBoolean(1, "salesStatus") || qtyDeci.getBoolean(1, "purchaseStatus") || qtyDeci.getBoolean(1, "stockStatus"), new String[]{getMTName() + "_dualQtyDeci"});
                }
            }
        } else {
            getMainData().setBoolean(1, "chkNSAllStk", true);
            if (TradeUtil.isDualUnitEnabled(getBeId())) {
                getMainData().setBoolean(1, "chkDualNSAllStk", true);
            }
        }

        // The index maps a module code to its moduleorigin row so each listed module is found with
        // one seek; seek returns a value below 1 when the module has no row.
        SqlTable moduleOrigin = getEntity().getData("moduleorigin");
        moduleOrigin.addField(new SqlTableField("moduleMess", String.class));
        TableStaticIndexAdapter originIndex = new TableStaticIndexAdapter(moduleOrigin) {
            @Override
            public String getIndexKey() {
                return src.getString(srcRow, "module");
            }
        };
        originIndex.action();

        // update footer modules.
        int lastItem = 0;
        for (int rec = 0; rec < getTrdgFooterModuleList().size(); rec++) {
            ComboOption moduleOption = getTrdgFooterModuleList().get(rec);
            String module = moduleOption.getValue().toString();
            int rowIndex = originIndex.seek(module);
            if (rowIndex < 1) {
                // create module origin setting for modules without one.
                ModuleOrigin[] origins = new ModuleOrigin[]{(ModuleOrigin) CawCache.getObject("trdg_priceOrigin", module), (ModuleOrigin) CawCache.getObject("trdg_descOrigin", module)};
                if (origins[0] == null && origins[1] == null) {
                    continue;
                }
                rowIndex = moduleOrigin.addRow();
                moduleOrigin.setValue(rowIndex, "module", module);
                moduleOrigin.setValue(rowIndex, "itemNo", StringLib.padl(lastItem + "", 6, ' '));
                // The footer key is generated before it is read so the price and description rows
                // created below can point to this row; it is generated once more after the origins
                // are filled.
                MacUtil.genSubFooterkey(rowIndex, moduleOrigin);
                String footerKey = moduleOrigin.getString(rowIndex, "footerKey");
                String defaultValue = "";
                // Index 0 is the price definition and index 1 the description definition;
                // defaultValue starts empty again for each, and a null definition adds nothing.
                for (int i = 0; i < origins.length; i++) {
                    ModuleOrigin origin = origins[i];
                    if (origin != null) {
                        boolean isPrice = i == 0;
                        defaultValue = "";
                        SqlTable data = isPrice ? getEntity().getData("priceorigin") : getEntity().getData("descorigin");
                        for (OriginOption option : origin.getOptions().values()) {
                            // An option counts when it names its own EJB class and method.
                            // Otherwise its origin must be in originDatas, or, when loaded on
                            // demand, must have the price (or description) class and method both
                            // on the origin and on every one of its latest-transaction entries; an
                            // on-demand origin without entries passes on the origin check alone.
                            boolean hasData = StringLib.isNotEmpty(option.getEjbClass()) && StringLib.isNotEmpty(option.getEjbMethod());
                            if (!hasData) {
                                PriceDescOrigin originData = originDatas.get(option.getOrigin());
                                if (originData == null) {
                                    // handle on demand data class.
                                    originData = TradeUtil.getOrigin(option.getOrigin());
                                    if (originData != null) {
                                        hasData = isPrice ? StringLib.isNotEmpty(originData.getPriceClass()) && StringLib.isNotEmpty(originData.getPriceMethod()) : StringLib.isNotEmpty(originData.getDescClass()) && StringLib.isNotEmpty(originData.getDescMethod());
                                        if (hasData) {
                                            // get byModule class to check again for incorrect loading.
                                            Map<String, LatestTran> lastTrans = originData.getLastTrans();
                                            for (LatestTran last : lastTrans.values()) {
                                                hasData = isPrice ? StringLib.isNotEmpty(last.getPriceClass()) && StringLib.isNotEmpty(last.getPriceMethod()) : StringLib.isNotEmpty(last.getDescClass()) && StringLib.isNotEmpty(last.getDescMethod());
                                                if (!hasData) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    hasData = true;
                                }
                            }

                            // The cached default wins when its option qualifies, otherwise the
                            // first qualifying option becomes the default. Example: options A then
                            // B with default B, both qualifying: A is taken first and B then
                            // replaces it; if B does not qualify, A stays.
                            if (hasData) {
                                if (option.getOrigin().equals(origin.getDefValue())) {
                                    defaultValue = origin.getDefValue();
                                }
                                // sometimes there is no valid default, set it by default setting.
                                if (StringLib.isEmpty(defaultValue)) {
                                    defaultValue = option.getOrigin();
                                }

                                // Each qualifying option becomes a row carrying this module's
                                // footerKey, the option's nonApproved flag and priority; only
                                // price rows get considerUnit, taken from the option's default.
                                int originRow = data.addRow();
                                data.setString(originRow, "footerKey", footerKey);
                                data.setString(originRow, "origin", option.getOrigin());
                                data.setBoolean(originRow, "nonApproved", option.isNonApproved());
                                data.setInteger(originRow, "priority", option.getPriority());
                                if (isPrice) {
                                    data.setValue(originRow, "considerUnit", option.isDefConsiderUnitValue());
                                }
                            }
                        }
                        // The default and the display flag are written even when no option
                        // qualified, in which case the default is empty.
                        moduleOrigin.setValue(rowIndex, isPrice ? "defaultPrice" : "defaultDesc", defaultValue);
                        moduleOrigin.setValue(rowIndex, isPrice ? "displayPrice" : "displayDesc", origin.isDisplay());
                    }
                }
                MacUtil.genSubFooterkey(rowIndex, moduleOrigin);
            } else {
                // An existing row is kept as loaded; only lastItem moves on, so later new rows
                // number after it.
                lastItem = rec;
            }

            // moduleMess falls back to the raw module code when no module is registered under it.
            if (CawGlobal.getModule(module) != null) {
                moduleOrigin.setValue(rowIndex, "moduleMess", CawGlobal.getModule(module).getMess());
            } else {
                moduleOrigin.setValue(rowIndex, "moduleMess", module);
            }
        }
        // Each priceorigin row finds its module through the footerKey index of moduleorigin;
        // enableConsiderUnit defaults to true and takes the module's price option flag when
        // TradeUtil has one. A row whose footerKey matches no moduleorigin row is looked up with
        // an empty module name.
        TableStaticIndexAdapter originFooterKeyIndex = MacUtil.getStaticIndex(moduleOrigin, "footerKey");
        SqlTable priceOrigin = getEntity().getData("priceorigin");
        priceOrigin.addField(new SqlTableField("enableConsiderUnit", Boolean.class));
        for (int i : priceOrigin) {
            priceOrigin.setValue(i, "enableConsiderUnit", true); // default true.
            String moduleName = "";
            String footerKey = priceOrigin.getValueStr(i, "footerKey");
            int moduleOriginIndex = originFooterKeyIndex.seek(footerKey);
            if (moduleOriginIndex > 0) {
                moduleName = moduleOrigin.getValueStr(moduleOriginIndex, "module");
            }
            String origin = priceOrigin.getValueStr(i, "origin");
            OriginOption option = TradeUtil.getModulePriceOption(moduleName, origin);
            if (option != null) {
                priceOrigin.setValue(i, "enableConsiderUnit", option.isEnableConsiderUnit());
            }
        }

        // remove data which mapping by module not udf menu.
        List<String> menuKeys = CawGlobal.getUdfMenu().getMenuKeys();
        // Rows are walked from the end so deleting row i does not shift rows still to be visited;
        // the price and description rows are removed by the footer key read before the module row
        // itself goes.
        for (int i = moduleOrigin.size(); i >= 1; i--) {
            // A module that a menu of another code opens (oldso by trdgSalesOrder) stays.
            if (!menuKeys.contains(moduleOrigin.getString(i, "module")) && CawGlobal.getUdfMenu().getMenus(moduleOrigin.getString(i, "module")).isEmpty()) {
                String sFooterKey = moduleOrigin.getString(i, "footerKey");
                SqlTable dataPrice = getEntity().getData("priceorigin");
                TableDeleteAdapter deletePrice = new TableDeleteAdapter(dataPrice) {
                    @Override
                    public boolean condition() {
                        return src.getString(srcRow, "footerKey").equals(sFooterKey);
                    }
                };
                deletePrice.action();
                SqlTable dataDesc = getEntity().getData("descorigin");
                TableDeleteAdapter deleteDesc = new TableDeleteAdapter(dataDesc) {
                    @Override
                    public boolean condition() {
                        return src.getString(srcRow, "footerKey").equals(sFooterKey);
                    }
                };
                deleteDesc.action();
                moduleOrigin.deleteRow(i);
            }
        }

        // moduleSet is rebuilt from scratch and collects the modules kept or seeded in this step.
        moduleSet.clear();
        SqlTable moduletran = getEntity().getData("moduletran");
        moduletran.addField(new SqlTableField("moduleMess", String.class));
        // The buffer gets moduletran's structure, moduleMess included, so copied rows keep every
        // column.
        moduleTranNotInMenuData = moduletran.genEmptyTable();
        // An empty moduletran is seeded with one row per listed module, plus a second row when the
        // module's tradeType2 param is non-empty; modules whose skipTranClassification param is
        // true get none.
        if (MacSqlTableLib.isEmptyTable(moduletran)) {
            for (ComboOption moduleOption : getTrdgFooterModuleList()) {
                String moduleName = moduleOption.getValue().toString();
                Module module = CawGlobal.getModule(moduleName);
                if (module != null && module.getParam().containsKey("skipTranClassification") && ConvertLib.toBoolean(module.getParam().get("skipTranClassification"))) {
                    continue;
                }
                prepareModuleTran(moduleName, moduletran);

                if (module != null && module.getParam().containsKey("tradeType2") && !module.getParam().get("tradeType2").isEmpty()) {
                    prepareModuleTran(moduleName, moduletran, "tradeType2");
                }
                moduleSet.add(moduleName);
            }
        } else {
            // Each stored row is matched against the list: moduleRec ends as the 1-based list
            // position of its module, or list size plus 1 when absent, and becomes the itemNo. A
            // row that is absent, or whose module skips classification, moves to the buffer, and
            // rec is stepped back so the row that slid into its place is still checked.
            for (int rec = 1; rec <= moduletran.size(); rec++) {
                boolean exists = false;
                int moduleRec = 1;
                String moduleName = moduletran.getValueStr(rec, "module");
                Module module = CawGlobal.getModule(moduleName);
                for (ComboOption option : getTrdgFooterModuleList()) {
                    if (moduletran.getValueStr(rec, "module").equals(ConvertLib.toString(option.getValue()))) {
                        exists = true;
                        break;
                    }
                    moduleRec++;
                }
                if (module != null && module.getParam().containsKey("skipTranClassification") && ConvertLib.toBoolean(module.getParam().get("skipTranClassification"))) {
                    exists = false;
                }
                moduletran.setValue(rec, "itemNo", StringLib.padl(moduleRec + "", 6, ' '));

                // move data of modules not in use to the buffer table, otherwise keep it in module tran type use.
                if (!exists) {
                    SqlTableLib.copyRow(rec, moduletran, moduleTranNotInMenuData);
                    moduletran.deleteRow(rec);
                    rec--;
                } else {
                    moduleSet.add(ConvertLib.toString(moduletran.getValue(rec, "module")));
                }
            }
        }
        // Sorts moduletran by module type before the trdgfooter pass, which may still add rows for
        // modules missing from it.
        changeModuleTranOrder();

        // moduleMess is added for display and the index maps module code to trdgfooter row, found
        // with one seek per listed module.
        SqlTable trdgFooter = getEntity().getData("trdgfooter");
        trdgFooter.addField(new SqlTableField("moduleMess", String.class));
        TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(trdgFooter) {
            @Override
            public String getIndexKey() {
                return src.getString(srcRow, "module");
            }
        };
        footerIndex.action();

        // moduleRec starts at 1 and is incremented before use, so the first listed module gets
        // itemNo five spaces followed by 2, the second 3, and so on; missing footer rows are
        // created with emptyFooter 0 and a fresh footer key.
        int moduleRec = 1;
        for (ComboOption moduleOption : getTrdgFooterModuleList()) {
            String module = moduleOption.getValue().toString();
            int rowIndex = footerIndex.seek(module);
            if (rowIndex < 1) {
                rowIndex = trdgFooter.addRow();
                trdgFooter.setValue(rowIndex, "module", module);
                trdgFooter.setValue(rowIndex, "emptyFooter", 0);
                MacUtil.genSubFooterkey(rowIndex, trdgFooter);
            }
            trdgFooter.setValue(rowIndex, "itemNo", StringLib.padl(++moduleRec + "", 6, ' '));
            if (CawGlobal.getModule(module) != null) {
                trdgFooter.setValue(rowIndex, "moduleMess", CawGlobal.getModule(module).getMess());
            } else {
                trdgFooter.setValue(rowIndex, "moduleMess", module);
            }

            // For modules that do not skip classification this adds missing moduletran rows: a
            // tradeType row when moduleSet lacks the module, and a tradeType2 row when no row
            // joins that module and type. The index is rebuilt per module so rows added in earlier
            // iterations are seen; its seek key joins module and type with ^v^.
            boolean skipAddModuleTran = false;
            Module myModule = CawGlobal.getModule(module);
            if (myModule != null && myModule.getParam().containsKey("skipTranClassification") && ConvertLib.toBoolean(myModule.getParam().get("skipTranClassification"))) {
                skipAddModuleTran = true;
            }

            if (!skipAddModuleTran) {
                if (!moduleSet.contains(module)) {
                    prepareModuleTran(module, moduletran);
                }
                // check tradeType2 when data moduletran has just added.
                if (myModule != null && myModule.getParam().containsKey("tradeType2")) {
                    String tradeType2 = myModule.getParam().get("tradeType2");
                    TableStaticIndexAdapter moduletranIndex = MacUtil.getStaticIndex(moduletran, "module", "moduleType");
                    if (!tradeType2.isEmpty() && moduletranIndex.seek(module + "^v^" + tradeType2) <= 0) {
                        prepareModuleTran(module, moduletran, "tradeType2");
                    }
                }
            }
        }
        // move footer data of modules not in menu to the buffer table.
        trdgfooterNotInMenuData = trdgFooter.genEmptyTable();
        // Footer rows whose module is not listed move to the buffer; rec-- makes the loop re-read
        // the row that shifted into the deleted position.
        for (int rec = 1; rec <= trdgFooter.size(); rec++) {
            boolean exists = false;
            for (ComboOption option : getTrdgFooterModuleList()) {
                if (trdgFooter.getValueStr(rec, "module").equals(ConvertLib.toString(option.getValue()))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                SqlTableLib.copyRow(rec, trdgFooter, trdgfooterNotInMenuData);
                trdgFooter.deleteRow(rec);
                rec--;
            }
        }
        // update module mess.
        updateModuleTranMess();
        // collect origins of each module.
        genModuleOrigin();

        // The reference-code hint is a message key shown only when the code is lastInput,
        // otherwise the variable is empty; valueChange keeps both variables current.
        setVariable("cusRefInfo", getMainData().getValueStr(1, "cusRefCode").equals("lastInput") ? "ce01_trdg.tradingFileInfo12" : "");
        setVariable("venRefInfo", getMainData().getValueStr(1, "venRefCode").equals("lastInput") ? "ce01_trdg.tradingFileInfo13" : "");

        // Weight and dimension flags are editable only when packing is required, and their units
        // only when the matching flag is on; isRecalcUp needs isEditAmt. The business-rule button
        // shows only for a stored record with allowNs on.
        WebUtil.setReadonly(!getMainData().getBoolean(1, "requiredPacking"), getMTName() + "_requiredWeight", getMTName() + "_requiredDimension");
        WebUtil.setReadonly(!getMainData().getBoolean(1, "requiredWeight"), getMTName() + "_weightUnit");
        WebUtil.setReadonly(!getMainData().getBoolean(1, "requiredDimension"), getMTName() + "_measUnit");

        WebUtil.setReadonly(!getMainData().getBoolean(1, "isEditAmt"), getMTName() + "_isRecalcUp");
        WebUtil.setRendered(getMainData().getLong(1, "id") != 0L && getMainData().getBoolean(1, "allowNs"), "btnBsRuleConf");

        ArrayList<ComboOption> moduleTypeList = new ArrayList<>();

        // This local pattern comes from the trdg_moduleType cache entry, apart from the
        // moduleTypePattern field; its -- item becomes the all option, the value loadModuleTran
        // treats as no filter.
        OptionsPattern moduleTypePattern = (OptionsPattern) CawCache.getObject("patternCache", "trdg_moduleType");
        if (moduleTypePattern != null) {
            for (OptionItem item : moduleTypePattern.getItems()) {
                ComboOption option = new ComboOption();
                option.setValue(item.getLabel().equals("--") ? "all" : item.getValue());
                option.setValueExpression("label", new MessAttributeDecorator(item.getLabel().equals("--") ? "all" : item.getLabel()));
                option.setType("option");
                moduleTypeList.add(option);
            }
        }

        // The filter is reset to all on every rebuild, so loadModuleTran copies every moduletran
        // row, and beforeSave later writes all rows back.
        setVariable("moduleTypeList", moduleTypeList);
        setVariable("moduleType", "all");
        loadModuleTran();

        // originOrder is split into a type and one variable per type: a value starting with
        // expDate selects expDate and keeps tranNoD for the other choice, any other value selects
        // tranNo and keeps expDateD. Example: expDateD gives type expDate, originOrder_expDate
        // expDateD and originOrder_tranNo tranNoD.
        String originOrder = getMainData().getString(1, "originOrder");
        if (originOrder.startsWith("expDate")) {
            setVariable("originOrderType", "expDate");
            setVariable("originOrder_expDate", originOrder);
            setVariable("originOrder_tranNo", "tranNoD");
        } else {
            setVariable("originOrderType", "tranNo");
            setVariable("originOrder_expDate", "expDateD");
            setVariable("originOrder_tranNo", originOrder);
        }

        MacBeanUtil.customizedBeSelect(getModule(), getBeId());

        // set image
        setImageCode();
    }

    /**
     * Range checks for decimals: unit price below 9; unit cost at most TradeUtil's calculated
     * limit and below 9; stock quantity from the current qtyDeci up to the calculated quantity
     * limit and below 9; quantity below 5. Example: with qtyDeci 2 and a calculated limit of 6, a
     * qtyStkDeci of 1 fails, 4 passes and 7 fails.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (isIn(component.getId(), getMTName() + "_upDeci")) {
            return ConvertLib.toInteger(ve.getNewValue()) < 9;
        } else if (component.getId().equals(getMTName() + "_ucDeci")) {
            if (ConvertLib.toInteger(ve.getNewValue()) > TradeUtil.getCalcUcDecimal(getBeId())) {
                return false;
            }

            return ConvertLib.toInteger(ve.getNewValue()) < 9;
        } else if (component.getId().equals(getMTName() + "_qtyStkDeci")) {
            if (ConvertLib.toInteger(ve.getNewValue()) >= getMainData().getInteger(1, "qtyDeci")
                    && ConvertLib.toInteger(ve.getNewValue()) <= TradeUtil.getCalcQtyDecimal(getBeId())) {

                return ConvertLib.toInteger(ve.getNewValue()) < 9;
            } else {
                return false;
            }
        } else if (isIn(component.getId(), getMTName() + "_qtyDeci")) {
            return ConvertLib.toInteger(ve.getNewValue()) < 5;
        } else if (component instanceof EditTable) {
            EditTable editTable = (EditTable) ve.getComponent();
            String tableName = editTable.getTableName();
            String columnName = editTable.getCellColumnName();

            // Origin-setting flags can be ticked only on a row whose choose box is ticked; all
            // other cells and components fall through to the superclass.
            int rowIndex = MacWebUtil.getEditTableRowIndex(editTable);

            // can not tick nonapproved and default if not choose origin.
            if (tableName.equals("originSetting") && isIn(columnName, "priceDefault", "priceNonApproved", "descDefault", "descNonApproved")) {
                return originSetting.getBoolean(rowIndex, "choose");
            }
        }

        return super.validateValue(ve);
    }

    /**
     * Reacts by component id: it keeps related fields consistent in the main record and re-renders
     * the fields it changes with WebUtil.update.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // saveWhenZeroQty and removeZeroQty exclude each other: switching either on switches the
        // other off; switching one off leaves the other unchanged.
        if ((getMTName() + "_saveWhenZeroQty").equals(component.getId())) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setBoolean(1, "removeZeroQty", false);
                WebUtil.update(getMTName() + "_removeZeroQty");
            }
        } else if ((getMTName() + "_removeZeroQty").equals(component.getId())) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setBoolean(1, "saveWhenZeroQty", false);
                WebUtil.update(getMTName() + "_saveWhenZeroQty");
            }
        } else if ((getMTName() + "_requiredPacking").equals(component.getId())) {
            // Switching packing off also clears the weight and dimension flags, so the unit fields
            // are re-locked from the cleared values in the next two lines.
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_requiredWeight", getMTName() + "_requiredDimension");
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setBoolean(1, "requiredWeight", false);
                getMainData().setBoolean(1, "requiredDimension", false);
            }
            WebUtil.setReadonly(!getMainData().getBoolean(1, "requiredWeight"), getMTName() + "_weightUnit");
            WebUtil.setReadonly(!getMainData().getBoolean(1, "requiredDimension"), getMTName() + "_measUnit");
            WebUtil.update(getMTName() + "_requiredWeight", getMTName() + "_requiredDimension", getMTName() + "_weightUnit", getMTName() + "_measUnit");
        } else if ((getMTName() + "_requiredWeight").equals(component.getId())) {
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_weightUnit");
            WebUtil.update(getMTName() + "_weightUnit");
        } else if ((getMTName() + "_requiredDimension").equals(component.getId())) {
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_measUnit");
            WebUtil.update(getMTName() + "_measUnit");
        } else if ((getMTName() + "_cusRefCode").equals(component.getId())) {
            setVariable("cusRefInfo", getMainData().getValueStr(1, "cusRefCode").equals("lastInput") ? "ce01_trdg.tradingFileInfo12" : "");
            WebUtil.update(getMTName() + "_cusRefCode");
        } else if ((getMTName() + "_venRefCode").equals(component.getId())) {
            setVariable("venRefInfo", getMainData().getValueStr(1, "venRefCode").equals("lastInput") ? "ce01_trdg.tradingFileInfo13" : "");
            WebUtil.update(getMTName() + "_venRefCode");
        } else if ((getMTName() + "_isEditAmt").equals(component.getId())) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setBoolean(1, "isRecalcUp", false);
            }
            WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), getMTName() + "_isRecalcUp");
            WebUtil.update(getMTName() + "_isRecalcUp");
        } else if (MacUtil.isIn(component.getId(), getMTName() + "_allowNs", getMTName() + "_chkNSAllStk", getMTName() + "_chkNSApvStkOnly")) {
            WebUtil.update("nsSetting");
            if ((getMTName() + "_allowNs").equals(component.getId())) {
                if (!ConvertLib.toBoolean(vce.getNewValue()) && !getMainData().getBoolean(1, "chkNSAllStk") && !getMainData().getBoolean(1, "chkNSApvStkOnly")) {
                    getMainData().setBoolean(1, "chkNSAllStk", true);
                    WebUtil.update(getMTName() + "_chkNSAllStk");
                }
            } else if ((getMTName() + "_chkNSAllStk").equals(component.getId())) {
                if (!ConvertLib.toBoolean(vce.getNewValue()) && !getMainData().getBoolean(1, "allowNs") && !getMainData().getBoolean(1, "chkNSApvStkOnly")) {
                    getMainData().setBoolean(1, "chkNSApvStkOnly", true);
                    WebUtil.update(getMTName() + "_chkNSApvStkOnly");
                }
            } else if ((getMTName() + "_chkNSApvStkOnly").equals(component.getId())) {
                if (!ConvertLib.toBoolean(vce.getNewValue()) && !getMainData().getBoolean(1, "allowNs") && !getMainData().getBoolean(1, "chkNSAllStk")) {
                    getMainData().setBoolean(1, "chkNSAllStk", true);
                    WebUtil.update(getMTName() + "_chkNSAllStk");
                }
            }
        } else if (MacUtil.isIn(component.getId(), getMTName() + "_allowDualNs", getMTName() + "_chkDualNSAllStk", getMTName() + "_chkDualNSApvStkOnly")) {
            WebUtil.update("dualNSSetting");
            if ((getMTName() + "_allowDualNs").equals(component.getId())) {
                if (!ConvertLib.toBoolean(vce.getNewValue()) && !getMainData().getBoolean(1, "chkDualNSAllStk") && !getMainData().getBoolean(1, "chkDualNSApvStkOnly")) {
                    getMainData().setBoolean(1, "chkDualNSAllStk", true);
                    WebUtil.update(getMTName() + "_chkDualNSAllStk");
                }
            } else if ((getMTName() + "_chkDualNSAllStk").equals(component.getId())) {
                if (!ConvertLib.toBoolean(vce.getNewValue()) && !getMainData().getBoolean(1, "allowDualNs") && !getMainData().getBoolean(1, "chkDualNSApvStkOnly")) {
                    getMainData().setBoolean(1, "chkDualNSApvStkOnly", true);
                    WebUtil.update(getMTName() + "_chkDualNSApvStkOnly");
                }
            } else if ((getMTName() + "_chkDualNSApvStkOnly").equals(component.getId())) {
                if (!ConvertLib.toBoolean(vce.getNewValue()) && !getMainData().getBoolean(1, "allowDualNs") && !getMainData().getBoolean(1, "chkDualNSAllStk")) {
                    getMainData().setBoolean(1, "chkDualNSAllStk", true);
                    WebUtil.update(getMTName() + "_chkDualNSAllStk");
                }
            }
        } else if (MacUtil.isIn(component.getId(), getMTName() + "_chkAvailTran", getMTName() + "_chkApvAvailTranOnly")) {
            WebUtil.update("availSetting");
        } else if ("originOrderType".equals(component.getId())) {
            WebUtil.update("originSettingAdvPanel");
        } else if ("moduleType".equals(component.getId())) {
            updateModuleTran(ConvertLib.toString(vce.getOldValue()));
            loadModuleTran();
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if ("originSetting".equals(tableName)) {
                // Unticking choose also clears the row's four flags; the buttons stay enabled
                // while any other row is still chosen, otherwise they are disabled and
                // re-rendered. Ticking choose enables both.
                if (columnName.equals("choose")) {
                    if (!ConvertLib.toBoolean(vce.getNewValue())) {
                        for (String column : new String[]{"priceNonApproved", "priceDefault", "descNonApproved", "descDefault"}) {
                            originSetting.setBoolean(rowIndex, column, false);
                        }
                        // if unselect, check any one select exists.
                        for (int i = 1; i <= originSetting.size(); i++) {
                            // if any one select, cannot set disabled buttons.
                            if (originSetting.getBoolean(i, columnName)) {
                                WebUtil.setDisabled(false, "btn_price", "btn_desc");
                                return;
                            }
                        }
                        // if not any select, set disabled buttons by default.
                        WebUtil.setDisabled(true, "btn_price", "btn_desc");
                        WebUtil.update("btn_price", "btn_desc");
                        return;
                    } else {
                        WebUtil.setDisabled(false, "btn_price", "btn_desc");
                        WebUtil.update("btn_price", "btn_desc");
                    }
                } else if (isIn(columnName, "priceDefault", "descDefault")) {
                    // if true, change all values in default columns to false.
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        for (int i = 1; i <= originSetting.size(); i++) {
                            if (i != rowIndex) {
                                originSetting.setBoolean(i, columnName, false);
                                eTable.fireTableRowUpdate(tableModel.getRowId(i));
                            }
                        }
                    }
                }
            } else if ("moduletran".equals(tableName) && "priority".equals(columnName)) {
                setVariable("rowIndex", rowIndex);
                setVariable("oldPriority", ConvertLib.toInteger(vce.getOldValue()));
                MacBeanUtil.showPriorityInsertDialog(moduleTranTable, rowIndex, new String[]{"moduleType", "priority"}, "moduleMess");
            }
        }
    }

    /**
     * The batch buttons pass originSetting as JSON to their dialogs, whose results come back
     * through dialogCallback; edit-table actions open the per-module origin browser.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("btn_batch_napv")) {
            batch_price_desc_napv(getBeId(), originSetting);
        } else if (command.equals("btn_batch_default")) {
            batch_price_desc_default(getBeId(), originSetting, moduleOriginSet);
        } else if (command.equals("btnBsRuleConf")) {
            Map<String, Object> paras = new HashMap<>();
            paras.put("beId", getBeId());
            WebUtil.openFrame("bsRule", paras);
        } else if ("langChanged".equals(command)) {
            if (originSetting != null && originSetting.size() > 0) {
                for (int i = 1; i <= originSetting.size(); i++) {
                    String messCode = originSetting.getString(i, "originMessCode");
                    originSetting.setString(i, "originMess", CawGlobal.getMess(messCode));
                }
            }
            setVariable("tradingFileInfo41", getTradingFileInfo41());
            setImageCode();
        } else if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // price and desc open a browser for one moduleorigin row: its price or description
            // rows are copied by footerKey into a sub-table with originMess, and itemNo takes the
            // priority value so the dialog shows it; the entity stays untouched until the dialog
            // returns.
            if (command.equals("price") || command.equals("desc")) {
                SqlTable moduleOrigin = getEntity().getData("moduleorigin");
                String footerKey = moduleOrigin.getString(rowIndex, "footerKey");
                String module = moduleOrigin.getString(rowIndex, "module");
                String moduleMess = moduleOrigin.getValueStr(rowIndex, "moduleMess");
                boolean isPrice = command.equals("price");
                String tableName = isPrice ? "priceorigin" : "descorigin";

                SqlTable origindata = getEntity().getData(tableName);
                SqlTable subData = origindata.genEmptyTable();
                subData.addField(new SqlTableField("originMess", String.class));

                for (int i = 1; i <= origindata.size(); i++) {
                    if (footerKey.equals(origindata.getString(i, "footerKey"))) {
                        int addRow = SqlTableLib.copyRow(i, origindata, subData);
                        subData.setString(addRow, "originMess", TradeUtil.getOriginMess(isPrice, module, origindata.getString(i, "origin")));
                        // set itemNo for show value instead of priority in dialog.
                        subData.setValue(addRow, "itemNo", subData.getValue(addRow, "priority"));
                    }
                }

                if (isPrice) {
                    // Both dialogs are named BrowseDialog, which routes their result to the
                    // BrowseDialog branch of dialogCallback; only the page differs.
                    CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/priceOriginList.faces", "BrowseDialog");
                    dialog.addParam("beId", getBeId());
                    dialog.addParam("originSetting", subData);
                    dialog.addParam("moduleMess", moduleMess);
                    WebUtil.showDialog(dialog);
                } else {
                    CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/descOriginList.faces", "BrowseDialog");
                    dialog.addParam("beId", getBeId());
                    dialog.addParam("originSetting", subData);
                    dialog.addParam("moduleMess", moduleMess);
                    WebUtil.showDialog(dialog);
                }
            }
        }
    }

    /**
     * Routes closed dialogs by name: the two batch callbacks, the origin browser, and the priority
     * insert dialog opened from a moduletran priority edit.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("batchPriceDescNApv".equals(dialogName)) {
            batch_price_desc_napv_callback(dialog);
        } else if ("batchPriceDescDefOri".equals(dialogName)) {
            batch_price_desc_default_callback(dialog);
        } else if ("BrowseDialog".equals(dialogName)) {
            // On OK the returned rows replace that module's rows: rows with the first returned
            // row's footerKey are deleted, the rest are ordered by priority, the returned rows are
            // appended, and the frame is marked modified through a script call. An empty or
            // missing result changes nothing.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                HashMap<String, String> var = (HashMap<String, String>) retMap.get("var");
                SqlTable data = (SqlTable) retMap.get("data");
                if (data == null || data.size() <= 0) {
                    return;
                }
                if (var.get("source").equals("price") || var.get("source").equals("desc")) {
                    String tableName = var.get("source").equals("price") ? "priceorigin" : "descorigin";
                    SqlTable originData = getEntity().getData(tableName);
                    // Only the first returned row's footer key is used for deleting, so all
                    // returned rows must belong to the same module row.
                    String footerKey = data.getString(1, "footerKey");
                    ITableDelete delete = new TableDeleteAdapter(originData) {
                        @Override
                        public boolean condition() {
                            return originData.getValue(srcRow, "footerKey").equals(footerKey);
                        }
                    };
                    delete.action();
                    MacSqlTableLib.changeOrder(originData, "priority");
                    SqlTableLib.append(originData, data);
                    FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                }
            }
        } else if ("priorityInsert".equals(dialogName)) {
            // OK passes the row, the moduleType and priority columns and the chosen action to
            // MacBeanUtil.orderPriorityInsert; any other close restores the priority stored before
            // the dialog opened. The edit table is reloaded either way.
            int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                String action = ConvertLib.toString(retMap.get("action"));

                MacBeanUtil.orderPriorityInsert(moduleTranTable, rowIndex, new String[]{"moduleType", "priority"}, action);
            } else {
                moduleTranTable.setValue(rowIndex, "priority", ConvertLib.toInteger(getVariable("oldPriority")));
            }

            MacWebUtil.reloadEditTable("moduleTran");
        }
    }

    /**
     * An origin qualifies when it has a price or a description class and method. If the origin
     * lacks one, its latest-transaction entries are checked, but the loop stops after the first
     * entry unless that entry completes both, so only the first entry in the map's order can add a
     * missing flag. Example: an origin with neither pair whose first entry has only a price pair
     * qualifies.
     */
    private Map<String, PriceDescOrigin> createOriginOption() {
        Map<String, PriceDescOrigin> optionMap = new HashMap<>();
        Ehcache originCache = CawCache.getCache("trdg_pricedescOrigin");
        List<String> origins = originCache.getKeys();

        for (String origin : origins) {
            PriceDescOrigin behavior = (PriceDescOrigin) originCache.get(origin).getObjectValue();
            if (!optionMap.containsKey(origin)) {
                // check class exists.
                boolean hasPrice = StringLib.isNotEmpty(behavior.getPriceClass()) && StringLib.isNotEmpty(behavior.getPriceMethod());
                boolean hasDesc = StringLib.isNotEmpty(behavior.getDescClass()) && StringLib.isNotEmpty(behavior.getDescMethod());
                if (!hasPrice || !hasDesc) {
                    // get byModule class to check again for incorrect loading.
                    Map<String, LatestTran> lastTrans = behavior.getLastTrans();
                    for (LatestTran last : lastTrans.values()) {
                        if (!hasPrice) {
                            hasPrice = StringLib.isNotEmpty(last.getPriceClass()) && StringLib.isNotEmpty(last.getPriceMethod());
                        }
                        if (!hasDesc) {
                            hasDesc = StringLib.isNotEmpty(last.getDescClass()) && StringLib.isNotEmpty(last.getDescMethod());
                        }
                        if (!hasPrice || !hasDesc) {
                            break;
                        }
                    }
                }
                if (hasPrice || hasDesc) {
                    optionMap.put(origin, behavior);
                }
            }
        }

        return optionMap;
    }

    /**
     * Cell locks: originSetting flag and priority columns need choose; in moduletran, priority
     * needs lastTran and moduleType is locked for a module with a tradeType param that is not a
     * user-defined editor. Row indexes here refer to moduleTranTable.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("originSetting")) {
            if (isIn(columnName, "priceNonApproved", "priceDefault", "pricePriority", "descNonApproved", "descDefault", "descPriority")) {
                return originSetting.getBoolean(rowIndex, "choose");
            }
        } else if (tableName.equals("moduletran")) {
            // lastTran is editable when a latest origin has an entry for the row's module with a
            // price or description class and method, on the origin or on the entry; flags are
            // computed only while both are false, so the first origin that yields any pair ends
            // the search.
            if (isIn(columnName, "lastTran")) {
                String module = moduleTranTable.getString(rowIndex, "module");
                boolean hasPrice = false;
                boolean hasDesc = false;

                List<String> originNames = TradeUtil.getAllLastOriginName();
                for (String origin : originNames) {
                    PriceDescOrigin lastOrigin = TradeUtil.getOrigin(origin);
                    LatestTran lastTran = lastOrigin.getLastTrans().get(module);
                    if (lastTran != null) {
                        if (!hasPrice && !hasDesc) {
                            hasPrice = StringLib.isNotEmpty(lastOrigin.getPriceClass()) && StringLib.isNotEmpty(lastOrigin.getPriceMethod());
                            if (!hasPrice) {
                                hasPrice = StringLib.isNotEmpty(lastTran.getPriceClass()) && StringLib.isNotEmpty(lastTran.getPriceMethod());
                            }
                            hasDesc = StringLib.isNotEmpty(lastOrigin.getDescClass()) && StringLib.isNotEmpty(lastOrigin.getDescMethod());
                            if (!hasDesc) {
                                hasDesc = StringLib.isNotEmpty(lastTran.getDescClass()) && StringLib.isNotEmpty(lastTran.getDescMethod());
                            }
                        }
                    }
                }
                return hasPrice || hasDesc;
            } else if (isIn(columnName, "priority")) {
                return moduleTranTable.getBoolean(rowIndex, "lastTran");
            } else if (isIn(columnName, "moduleType")) {
                Module module = CawGlobal.getModule(moduleTranTable.getValueStr(rowIndex, "module"));
                if (module != null && !module.isUdfEditor() && module.getParam() != null && module.getParam().containsKey("tradeType")) {
                    return false;
                }
            }
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * After select-all in originSetting the table is redrawn and both batch buttons are enabled
     * only if at least one row ends up chosen.
     */
    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        if (tableName.equals("originSetting") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            UIComponent comp = WebUtil.findComponent("originSetting");
            if (comp != null && comp instanceof EditTable) {
                ((EditTable) comp).fireTableDataChanged();

                boolean editBtn = false;
                for (int i = 1; i <= originSetting.size(); i++) {
                    if (originSetting.getBoolean(i, "choose")) {
                        editBtn = true;
                        break;
                    }
                }

                WebUtil.setDisabled(!editBtn, "btn_price", "btn_desc");
                WebUtil.update("btn_price", "btn_desc");
                return;
            }
        }
    }

    /**
     * Supplies per-row combo options: origin defaults for moduleorigin and a module list for
     * moduletran; other cells go to the superclass.
     */
    @Override
    public List<com.zaldator.ui.component.OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("moduleorigin")) {
            if (columnName.equals("defaultPrice") || columnName.equals("defaultDesc")) {
                return genOriginOption(columnName.equals("defaultPrice"), rowIndex);
            }
        } else if (tableName.equals("moduletran")) {
            if (columnName.equals("module")) {
                // The returned list is new but holds the same option objects as tradingModuleList,
                // so the disabled flags set here stay on those objects; every option's flag is
                // rewritten on each call, which keeps them right for the row asked about.
                List<com.zaldator.ui.component.OptionItem> optionItems = new ArrayList<>();
                optionItems.addAll(tradingModuleList);
                // disable modules already used, except the module of the current row.
                for (com.zaldator.ui.component.OptionItem option : optionItems) {
                    if (option.getValue().equals(moduleTranTable.getString(rowIndex, "module"))) {
                        ((SelectItem) option).setDisabled(false);
                    } else {
                        if (moduleSet.contains(option.getValue())) {
                            ((SelectItem) option).setDisabled(true);
                        } else {
                            ((SelectItem) option).setDisabled(false);
                        }
                    }
                }
                return optionItems;
            }
        }

        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    /**
     * Lists a blank -- entry and then, for each price or description row of the module's footer
     * key, the origin whose option TradeUtil still defines for the module; rows without a current
     * option are left out, so a stored default may be missing from the list.
     */
    private ArrayList<com.zaldator.ui.component.OptionItem> genOriginOption(boolean isPrice, int rowIndex) {
        ArrayList<com.zaldator.ui.component.OptionItem> optionItems = new ArrayList<>();
        SelectItem first = new SelectItem();
        first.setLabel("--");
        first.setValue("");
        optionItems.add(first);
        SqlTable moduleOrigin = getEntity().getData("moduleorigin");
        String module = moduleOrigin.getString(rowIndex, "module");
        String footerKey = moduleOrigin.getString(rowIndex, "footerKey");
        SqlTable data = isPrice ? getEntity().getData("priceorigin") : getEntity().getData("descorigin");
        for (int i = 1; i <= data.size(); i++) {
            if (data.getString(i, "footerKey").equals(footerKey)) {
                String origin = data.getString(i, "origin");
                // get latest option data for the combo box.
                OriginOption originOption = isPrice ? TradeUtil.getModulePriceOption(module, origin) : TradeUtil.getModuleDescOption(module, origin);

                if (originOption != null) {
                    SelectItem item = new SelectItem();
                    item.setValue(origin);
                    item.setLabel(CawGlobal.getMess(originOption.getLabel()));
                    optionItems.add(item);
                }
            }
        }
        return optionItems;
    }

    /**
     * Gathers per footerKey the distinct origins, price rows first, then description rows, and
     * stores them comma-joined under the module code. Example: price A, B and description B, C
     * give A,B,C. Modules without origin rows get no entry, and entries already in the map are
     * only overwritten.
     */
    private void genModuleOrigin() {
        SqlTable moduleOrigin = getEntity().getData("moduleorigin");
        SqlTable priceOrigin = getEntity().getData("priceorigin");
        SqlTable descOrigin = getEntity().getData("descorigin");

        Map<String, List<String>> originMap = new HashMap<>();
        for (int rowIndex : priceOrigin) {
            String origin = priceOrigin.getString(rowIndex, "origin");
            String footerKey = priceOrigin.getString(rowIndex, "footerKey");
            List<String> originList = new ArrayList<>();
            if (originMap.containsKey(footerKey)) {
                originList = originMap.get(footerKey);
            }
            if (!originList.contains(origin)) {
                originList.add(origin);
            }
            originMap.put(footerKey, originList);
        }
        for (int rowIndex : descOrigin) {
            String origin = descOrigin.getString(rowIndex, "origin");
            String footerKey = descOrigin.getString(rowIndex, "footerKey");
            List<String> originList = new ArrayList<>();
            if (originMap.containsKey(footerKey)) {
                originList = originMap.get(footerKey);
            }
            if (!originList.contains(origin)) {
                originList.add(origin);
            }
            originMap.put(footerKey, originList);
        }

        for (int rowIndex : moduleOrigin) {
            String module = moduleOrigin.getString(rowIndex, "module");
            String footerKey = moduleOrigin.getString(rowIndex, "footerKey");
            if (originMap.containsKey(footerKey)) {
                String originSet = "";
                List<String> originList = originMap.get(footerKey);
                for (String origin : originList) {
                    originSet += (originSet.isEmpty() ? "" : ",") + origin;
                }
                moduleOriginSet.put(module, originSet);
            }
        }
    }

    public List<MessComboOption> getTrdgFooterModuleList() {
        return footerModuleList;
    }

    public SqlTable getOriginSetting() {
        return originSetting;
    }

    public void setOriginSetting(SqlTable originSetting) {
        this.originSetting = originSetting;
    }

    public SqlTable getModuleTranTable() {
        return moduleTranTable;
    }

    public void setModuleTranTable(SqlTable moduleTranTable) {
        this.moduleTranTable = moduleTranTable;
    }

    public Map<String, PriceDescOrigin> getOriginDatas() {
        return originDatas;
    }

    public void setOriginDatas(Map<String, PriceDescOrigin> originDatas) {
        this.originDatas = originDatas;
    }

    public Map<String, String> getModuleOriginSet() {
        return moduleOriginSet;
    }

    public void setModuleOriginSet(Map<String, String> moduleOriginSet) {
        this.moduleOriginSet = moduleOriginSet;
    }

    public int getUpDecimal() {
        return getMainData().getInteger(1, "upDeci");
    }

    /**
     * originSetting is passed as a JSON string, so the dialog works on its own copy and changes
     * come back only through the callback.
     */
    private void batch_price_desc_napv(Long beId, SqlTable originSetting) {
        CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/batchPriceDescNApv.faces", "batchPriceDescNApv");
        dialog.addParam("beId", beId);
        dialog.addParam("originSetting", MacJSONUtil.objectToJson(originSetting));
        WebUtil.showDialog(dialog);
    }

    /**
     * Only chosen origins go into settingData; for each returned module with a moduleorigin row,
     * the flags updatePriceOrigin and updateDescOrigin decide which side batch_update_napv
     * rewrites, and the affected rows are then refreshed in the moduleOrigin edit table.
     */
    private void batch_price_desc_napv_callback(CawDialog dialog) {
        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable moduleList = (SqlTable) retMap.get("moduleList");
            SqlTable originSetting = (SqlTable) retMap.get("originSetting");
            if (moduleList == null || moduleList.size() <= 0) {
                return;
            }

            // get setting data.
            SqlTable settingData = originSetting.genEmptyTable();
            settingData.addField(new SqlTableField("itemNo", Integer.class));
            for (int i = 1; i <= originSetting.size(); i++) {
                if (originSetting.getBoolean(i, "choose")) {
                    int addRow = settingData.addRow();
                    // The row just added is the last one, so its index equals size() and itemNo
                    // counts the chosen rows. Example: choosing rows 2 and 5 of originSetting
                    // gives itemNo 1 and 2.
                    SqlTableLib.copyRow(i, originSetting, addRow, settingData);
                    // set itemNo for show value instead of priority.
                    settingData.setValue(settingData.size(), "itemNo", settingData.size());
                }
            }

            SqlTable moduleOrigin = getEntity().getData("moduleorigin");
            TableStaticIndexAdapter moduleIndex = new TableStaticIndexAdapter(moduleOrigin) {
                @Override
                public String getIndexKey() {
                    return src.getString(srcRow, "module");
                }
            };
            moduleIndex.action();

            // loop the list bindObject modules to delete and append data.
            List<Integer> updateRow = new ArrayList<>();
            for (int rowIndex = 1; rowIndex <= moduleList.size(); rowIndex++) {
                String module = moduleList.getValueStr(rowIndex, "module");
                int moduleRow = moduleIndex.seek(module);
                if (moduleRow >= 1) {
                    updateRow.add(moduleRow);
                    if (moduleList.getBoolean(rowIndex, "updatePriceOrigin")) {
                        batch_update_napv(moduleOrigin, moduleRow, module, settingData, true);
                    }
                    if (moduleList.getBoolean(rowIndex, "updateDescOrigin")) {
                        batch_update_napv(moduleOrigin, moduleRow, module, settingData, false);
                    }
                }
            }

            if (updateRow.size() > 0) {
                UIComponent comp = WebUtil.findComponent("moduleOrigin");
                if (comp != null && comp instanceof EditTable) {
                    EditTable eTable = (EditTable) comp;
                    for (Integer rowIndex : updateRow) {
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                    }
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
        }
    }

    /**
     * Replaces one module's price or description rows with the chosen origins that the module
     * defines, keeping the priorities and unit or group settings of origins it had before; nothing
     * happens when the cache has no definition for the module.
     */
    private void batch_update_napv(SqlTable moduleOrigin, int moduleRow, String module, SqlTable settingData, boolean isPrice) {
        SqlTable originData = getEntity().getData(isPrice ? "priceorigin" : "descorigin");
        String cacheName = isPrice ? "trdg_priceOrigin" : "trdg_descOrigin";
        ModuleOrigin origin = (ModuleOrigin) CawCache.getObject(cacheName, module);

        if (origin == null) {
            return;
        }

        // sort setting data
        MacSqlTableLib.changeOrder(settingData, new String[]{"itemNo"});

        String footerKey = moduleOrigin.getString(moduleRow, "footerKey");
        Map<String, Integer> newOriginMap = new LinkedHashMap<>();
        Map<String, Integer> originMap = new HashMap<>();
        Map<String, SqlTable> originTableMap = new HashMap<>();
        // The delete pass also records each removed origin's old priority and a copy of its row,
        // which the restore steps below read.
        ITableDelete delete = new TableDeleteAdapter(originData) {
            @Override
            public boolean condition() {
                // if data exists, add origin to delete data.
                boolean status = originData.getValue(srcRow, "footerKey").equals(footerKey);
                if (status) {
                    originMap.put(originData.getValueStr(srcRow, "origin"), originData.getInteger(srcRow, "priority"));
                    originTableMap.put(originData.getValueStr(srcRow, "origin"), SqlTableLib.copyRow(srcRow, originData));
                }
                return status;
            }
        };
        delete.action();

        // append all setting data.
        String defaultValue = "";
        boolean existsDefault = false;
        String defaultValueField = isPrice ? "defaultPrice" : "defaultDesc";
        // Chosen origins the module does not define are ignored. The first appended origin becomes
        // the fallback default, and existsDefault records whether the current default is still
        // among the rows.
        for (int i = 1; i <= settingData.size(); i++) {
            String addOrigin = settingData.getString(i, "origin");
            if (origin.getOptions().containsKey(addOrigin)) {
                int addRow = originData.addRow();
                originData.setValue(addRow, "footerKey", footerKey);
                originData.setValue(addRow, "origin", addOrigin);
                originData.setValue(addRow, "nonApproved", settingData.getValue(i, isPrice ? "priceNonApproved" : "descNonApproved"));

                // get selected value as default value.
                if (StringLib.isEmpty(defaultValue)) {
                    defaultValue = addOrigin;
                }

                if (addOrigin.equals(moduleOrigin.getValueStr(moduleRow, defaultValueField))) {
                    existsDefault = true;
                }

                // Price rows take considerUnit and its enable flag from the module's option, and
                // group-company consideration starts off at the dirParentCo level; both may be
                // replaced below for origins the module had before.
                if (isPrice) {
                    // set considerUnit and considerGroupCo by option.
                    OriginOption option = TradeUtil.getModulePriceOption(module, addOrigin);
                    if (option != null) {
                        originData.setValue(addRow, "enableConsiderUnit", option.isEnableConsiderUnit());
                        originData.setValue(addRow, "considerUnit", option.isDefConsiderUnitValue());
                    }
                    originData.setValue(addRow, "considerGroupCo", false);
                    originData.setValue(addRow, "considerGroupCoLevel", "dirParentCo");
                }

                newOriginMap.put(addOrigin, addRow);
            }
        }

        // get original table priority sorting to set priority by same value.
        int newRec = 0;
        // Origins kept from before are renumbered from 1 in their old priority order, and price
        // rows get their old unit and group settings back; new origins follow in setting order,
        // recognised by a priority of 0. Example: old B=1, A=2 and settings C, A, B give B=1, A=2,
        // C=3.
        List<Map.Entry<String, Integer>> originList = sortMap(originMap);
        for (int index = 0; index < originList.size(); index++) {
            String curOrigin = originList.get(index).getKey();
            if (newOriginMap.containsKey(curOrigin)) {
                int rec = newOriginMap.get(curOrigin);
                newRec += 1;
                originData.setValue(rec, "priority", newRec);

                if (isPrice) {
                    SqlTable oriTableValue = originTableMap.get(curOrigin);
                    if (oriTableValue != null && oriTableValue.size() > 0) {
                        originData.setValue(rec, "enableConsiderUnit", oriTableValue.getValue(1, "enableConsiderUnit"));
                        originData.setValue(rec, "considerUnit", oriTableValue.getValue(1, "considerUnit"));
                        originData.setValue(rec, "considerGroupCo", oriTableValue.getValue(1, "considerGroupCo"));
                        originData.setValue(rec, "considerGroupCoLevel", oriTableValue.getValue(1, "considerGroupCoLevel"));
                    }
                }
            }
        }
        // set priority for those new origins.
        for (int rec : newOriginMap.values()) {
            int priority = originData.getInteger(rec, "priority");
            if (priority == 0) {
                newRec += 1;
                originData.setValue(rec, "priority", newRec);
            }
        }

        // set moduleOrigin default value.
        if (moduleOrigin.getValueStr(moduleRow, defaultValueField).isEmpty() || !existsDefault) {
            // The default is replaced by the first appended origin only when it was empty or is no
            // longer among the rows; with nothing appended it becomes empty.
            moduleOrigin.setValue(moduleRow, defaultValueField, defaultValue);
        }
    }

    /**
     * Returns the entries by ascending value; Collections.sort is stable, so ties keep the
     * HashMap's iteration order, which is unspecified.
     */
    private List<Map.Entry<String, Integer>> sortMap(Map<String, Integer> inMap) {
        Set<Map.Entry<String, Integer>> mapEntries = inMap.entrySet();
        List<Map.Entry<String, Integer>> result = new LinkedList<>(mapEntries);
        Collections.sort(result, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        return result;
    }

    /**
     * Sends originSetting and the module-to-origins map, both as JSON strings, to the batch
     * default dialog.
     */
    private void batch_price_desc_default(Long beId, SqlTable originSetting, Map<String, String> moduleOriginSet) {
        CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/batchPriceDescDefOri.faces", "batchPriceDescDefOri");
        dialog.addParam("beId", beId);
        dialog.addParam("originSetting", MacJSONUtil.objectToJson(originSetting));
        dialog.addParam("moduleOriginSet", MacJSONUtil.objectToJson(moduleOriginSet));
        WebUtil.showDialog(dialog);
    }

    /**
     * Unlike the non-approved batch, every originSetting row is taken, and both the price and the
     * description side of each matched module are updated.
     */
    private void batch_price_desc_default_callback(CawDialog dialog) {
        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable moduleList = (SqlTable) retMap.get("moduleList");
            SqlTable originSetting = (SqlTable) retMap.get("originSetting");
            if (moduleList == null || moduleList.size() <= 0) {
                return;
            }

            // get setting data.
            SqlTable settingData = originSetting.genEmptyTable();
            settingData.addField(new SqlTableField("itemNo", Integer.class));
            for (int i = 1; i <= originSetting.size(); i++) {
                int addRow = settingData.addRow();
                SqlTableLib.copyRow(i, originSetting, addRow, settingData);
                // set itemNo for show value instead of priority.
                settingData.setValue(settingData.size(), "itemNo", settingData.size());
            }

            SqlTable moduleOrigin = getEntity().getData("moduleorigin");
            TableStaticIndexAdapter moduleIndex = new TableStaticIndexAdapter(moduleOrigin) {
                @Override
                public String getIndexKey() {
                    return src.getString(srcRow, "module");
                }
            };
            moduleIndex.action();

            // loop the list bindObject modules to delete and append data.
            List<Integer> updateRow = new ArrayList<>();
            for (int rowIndex = 1; rowIndex <= moduleList.size(); rowIndex++) {
                String module = moduleList.getValueStr(rowIndex, "module");
                int moduleRow = moduleIndex.seek(module);
                if (moduleRow >= 1) {
                    updateRow.add(moduleRow);

                    // batch default origin. not consider update in price or desc.
                    batch_update_def_ori(moduleOrigin, moduleRow, module, settingData, true);
                    batch_update_def_ori(moduleOrigin, moduleRow, module, settingData, false);
                }
            }

            if (updateRow.size() > 0) {
                UIComponent comp = WebUtil.findComponent("moduleOrigin");
                if (comp != null && comp instanceof EditTable) {
                    EditTable eTable = (EditTable) comp;
                    for (Integer rowIndex : updateRow) {
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                    }
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
        }
    }

    /**
     * Changes only origins the module already has: their priority comes from the setting's price
     * or description priority. The default becomes the last ticked default among matched origins,
     * else the first matched origin, else empty, and is written every time. Example: settings A, B
     * ticked, C where the module has A and C only give default A.
     */
    private void batch_update_def_ori(SqlTable moduleOrigin, int moduleRow, String module, SqlTable settingData, boolean isPrice) {
        SqlTable originData = getEntity().getData(isPrice ? "priceorigin" : "descorigin");
        String cacheName = isPrice ? "trdg_priceOrigin" : "trdg_descOrigin";
        ModuleOrigin origin = (ModuleOrigin) CawCache.getObject(cacheName, module);

        if (origin == null) {
            return;
        }

        // check if origin table data exists.
        String footerKey = moduleOrigin.getString(moduleRow, "footerKey");
        // The key joins footerKey and origin with ^v^, so one seek tells whether this module
        // already has a given origin.
        TableStaticIndexAdapter originDataIndex = new TableStaticIndexAdapter(originData) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey") + "^v^" + src.getValueStr(srcRow, "origin");
            }
        };
        originDataIndex.action();

        String defaultValue = "";
        String defaultValueField = isPrice ? "defaultPrice" : "defaultDesc";
        for (int i = 1; i <= settingData.size(); i++) {
            String originModule = settingData.getString(i, "origin");
            int originRow = originDataIndex.seek(footerKey + "^v^" + originModule);
            if (originRow > 0) {
                // get selected value as default value.
                if (StringLib.isEmpty(defaultValue)) {
                    defaultValue = originModule;
                }
                if (settingData.getBoolean(i, isPrice ? "priceDefault" : "descDefault")) {
                    defaultValue = originModule;
                }
                originData.setValue(originRow, "priority", settingData.getValue(i, isPrice ? "pricePriority" : "descPriority"));
            }
        }

        // set default.
        moduleOrigin.setValue(moduleRow, defaultValueField, defaultValue);
    }

    /**
     * Uses the module's tradeType param; the three-argument form is called with tradeType2 for a
     * module's second row.
     */
    private void prepareModuleTran(String moduleName, SqlTable moduleTran) {
        prepareModuleTran(moduleName, moduleTran, "tradeType");
    }

    /**
     * Appends one moduletran row whose moduleType comes from the param named by tradeTypePara. A
     * param named tradeTypePara plus LastType limits the search to that one latest origin;
     * otherwise every latest origin is visited and a later entry for the module overwrites
     * lastTran from an earlier one, while priority is set only from a selected entry.
     */
    private void prepareModuleTran(String moduleName, SqlTable moduleTran, String tradeTypePara) {
        int rec = moduleTran.addRow();
        moduleTran.setValue(rec, "module", moduleName);
        String tradeTypeLastType = "";
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam().containsKey(tradeTypePara + "LastType")) {
            tradeTypeLastType = module.getParam().get(tradeTypePara + "LastType");
        }
        List<String> tranClass = TradeUtil.getAllLastOriginName();
        for (String tran : tranClass) {
            if (!tradeTypeLastType.isEmpty()) {
                if (!tran.equals(tradeTypeLastType)) continue;
            }
            Map<String, LatestTran> options = null;
            PriceDescOrigin origin = TradeUtil.getOrigin(tran);
            if (origin != null) {
                options = origin.getLastTrans();
            }

            if (options != null) {
                LatestTran option = options.get(moduleName);
                if (option != null) {
                    moduleTran.setValue(rec, "lastTran", option.isSelected());
                    if (option.isSelected()) { // only set priority data in true.
                        moduleTran.setValue(rec, "priority", option.getPriority());
                    }
                }
            }
        }

        if (module != null && module.getParam().containsKey(tradeTypePara)) {
            moduleTran.setValue(rec, "moduleType", module.getParam().get(tradeTypePara));
        }
    }

    // order module tran by the option order of the module type pattern.
    public void changeModuleTranOrder() {
        // moduleOrder is the 1-based position of the row's moduleType among the items of the
        // pattern named by the moduletran moduleType column; a type not in the pattern leaves
        // moduleOrder unset. Rows are then sorted by moduleOrder, lastTran and priority, lastTran
        // taking the opposite direction flag to the other two.
        DdTable moduletranTable = CawGlobal.getDDTable("moduletran");
        DdColumn moduleTypeColumn = ClassLib.copyObject(moduletranTable.getColumn().get("moduleType"));
        String patternName = moduleTypeColumn.getDefPattern();
        OptionsPattern moduleTypePattern = (OptionsPattern) CawCache.getObject("patternCache", patternName);

        List<OptionItem> options = moduleTypePattern.getItems();

        SqlTable moduletran = getEntity().getData("moduletran");
        moduletran.addField(new SqlTableField("moduleOrder", Integer.class));
        for (int moduletranRec = 1; moduletranRec <= moduletran.size(); moduletranRec++) {
            int i = 1;
            for (OptionItem option : options) {
                if (option.getValue().equals(moduletran.getValueStr(moduletranRec, "moduleType"))) {
                    moduletran.setValue(moduletranRec, "moduleOrder", i);
                    break;
                }
                i++;
            }
        }
        MacSqlTableLib.changeOrder(moduletran, new String[]{"moduleOrder", "lastTran", "priority"}, new Boolean[]{true, false, true});
    }

    /**
     * moduleMess gets the message code, not translated text, of the matching trading-module
     * option; rows whose module has no option keep their value.
     */
    private void updateModuleTranMess() {
        SqlTable moduletran = getEntity().getData("moduletran");
        for (int i = 1; i <= moduletran.size(); i++) {
            if (tradingModuleList != null) {
                String module = moduletran.getValueStr(i, "module");
                for (com.zaldator.ui.component.OptionItem option : tradingModuleList) {
                    if (option.getValue().equals(module)) {
                        moduletran.setValue(i, "moduleMess", ((MessComboOption) option).getMessCode());
                    }
                }
            }
        }
    }

    /**
     * Refills moduleTranTable from moduletran: all copies every row, any other value only rows of
     * that type. The filter used here must be passed later to updateModuleTran.
     */
    public void loadModuleTran() {
        moduleTranTable.clear();
        String moduleType = ConvertLib.toString(getVariable("moduleType"));

        SqlTable moduletran = getEntity().getData("moduletran");
        for (int i = 1; i <= moduletran.size(); i++) {
            if (isIn(moduleType, "all", moduletran.getString(i, "moduleType"))) {
                SqlTableLib.copyRow(i, moduletran, moduleTranTable);
            }
        }
        MacSqlTableLib.changeOrder(moduleTranTable, new String[]{"moduleOrder", "moduleType", "lastTran", "priority"}, new Boolean[]{true, true, false, true});
        MacWebUtil.reloadEditTable("moduleTran");
    }

    /**
     * Deletes the moduletran rows that match the filter and appends moduleTranTable in their
     * place. Example: after loading type X, updateModuleTran with X swaps the X rows; calling it
     * with all would delete every row and keep only the X rows.
     */
    public void updateModuleTran(String moduleType) {
        SqlTable moduletran = getEntity().getData("moduletran");

        TableDeleteAdapter deleteAdapter = new TableDeleteAdapter(moduletran) {
            @Override
            public boolean condition() {
                return TradingFileBean.this.isIn(moduleType, "all", src.getString(srcRow, "moduleType"));
            }
        };
        deleteAdapter.action();
        SqlTableLib.append(moduletran, moduleTranTable);
    }

    /**
     * Counts the pattern items with a non-empty value and joins their messages, each keyed by the
     * label plus 41, with slashes, then fills %num% and %types% in the ce01_trdg.tradingFileInfo41
     * message. Example: two items with values give %num% 2 and their two texts joined by a slash.
     */
    public String getTradingFileInfo41() {
        if (moduleTypePattern == null) {
            DdTable moduletranTable = CawGlobal.getDDTable("moduletran");
            DdColumn moduleTypeColumn = ClassLib.copyObject(moduletranTable.getColumn().get("moduleType"));
            String patternName = moduleTypeColumn.getDefPattern();
            moduleTypePattern = (OptionsPattern) CawCache.getObject("patternCache", patternName);
        }

        int num = 0;
        String types = "";

        if (moduleTypePattern != null) {
            for (OptionItem op : moduleTypePattern.getItems()) {
                if (!isIn(op.getValue(), "")) {
                    types += (types.isEmpty() ? "" : " / ") + CawGlobal.getMess(op.getLabel() + "41");
                    num++;
                }
            }
        }

        return CawGlobal.getMess("ce01_trdg.tradingFileInfo41").replaceFirst("%num%", num + "").replaceFirst("%types%", types);
    }

    /**
     * Uses the current user's language, or the system English code when no user is present, and
     * sets imageCode1 to imageCode6 to names such as S1sc.jpg, S1tc.jpg or S1eng.jpg: sc for
     * sys_cn, tc for sys_tw, eng for anything else.
     */
    public void setImageCode(){
        String lang = MessLib.sys_en;
        UserDto user = CawContext.getUser();
        if (user != null) {
            lang = user.getLang();
        }

        String suffix = (lang.equals(MessLib.sys_cn) ? "sc" : (lang.equals(MessLib.sys_tw) ? "tc" : "eng" )) + ".jpg";
        for (int i = 1; i <= 6; i++) {
            setVariable("imageCode" + i, "S" + i + suffix);
        }
    }

    public boolean isDualUnitEnabled() {
        return TradeUtil.isDualUnitEnabled(getBeId());
    }

    public List<ComboOption> getAvailTypeList() {
        return availTypeList;
    }

    public void setAvailTypeList(List<ComboOption> availTypeList) {
        this.availTypeList = availTypeList;
    }
}
