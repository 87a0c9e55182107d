package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.ModuleSettingHelper;
import com.zaldator.erp.trdg.share.interfaces.local.PapdLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BsFlowSourceChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkFlowSourceData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable mainTable = param.getSqlEntity().getMainData();
        SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");

        // A module may appear only once in bsflowsource. Later lookups index rows by module and
        // assume the key is unique.
        msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), bsflowsource, "bsflowsource", "module" );

        if(msg != null) {
            return msg;
        }

        Long id = mainTable.getLong(1, "id");
        Long beId = mainTable.getLong(1, "beId");

        // Only an existing record has saved rows to compare with, so a new record (id 0) skips
        // these checks.
        if(id != 0){
            SqlTable chkList = bsflowsource.genEmptyTable();
            Map<String, String> sourceMap = new HashMap<>();
            SqlTable v_bsflowsource = MacCheckerUtil.excuteQuery("bsflowsource", "hId = " + id);

            final TableStaticIndexAdapter sourceStaticIndex = new TableStaticIndexAdapter(bsflowsource) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module");
                }
            };
            sourceStaticIndex.action();

            for (int rec = 1; rec <= v_bsflowsource.size(); rec++) {
                int index = sourceStaticIndex.seek(v_bsflowsource.getValueStr(rec, "module"));
                // A saved module that is missing from the submitted rows has been removed from the
                // flow. It is collected in chkList so we can later test whether any footer data
                // still refers to it.
                if(index <= 0) {
                    SqlTableLib.copyRow(rec, v_bsflowsource, chkList);
                }
                else {
                    // A changed list is only compared when the new list is non-empty. Clearing the
                    // list widens it back to every type, so nothing is removed and nothing needs
                    // checking.
                    if(!v_bsflowsource.getValueStr(rec, "sourceList").equals(bsflowsource.getValueStr(index, "sourceList"))
                        && !StringLib.isEmpty(bsflowsource.getValueStr(index, "sourceList"))) {
                        String chkSourceList = v_bsflowsource.getValueStr(rec, "sourceList");
                        if(StringLib.isEmpty(chkSourceList)) {
                            // An empty saved source list is read as "every source type the flow
                            // allows". Those types are loaded from the module's flow definition,
                            // so narrowing from "all" to a subset still counts as a removal.
                            chkSourceList = getSourceListStr(v_bsflowsource.getValueStr(rec, "module"));
                        }
                        String []v_s = chkSourceList.split(",");
                        String []s = bsflowsource.getValueStr(index, "sourceList").split(",");
                        String chkSource = "";
                        for(String v_source : v_s) {
                            boolean match = false;
                            for( String source : s) {
                                if(v_source.equals(source)) {
                                    match = true;
                                    break;
                                }
                            }
                            if(!match) {
                                // Each removed source type is quoted before it is joined, because
                                // this list goes straight into an SQL "in (...)" clause. For
                                // example, removing GRN and DN from GRN,DN,SO gives 'GRN','DN'.
                                chkSource += (chkSource.isEmpty()? "" : ",") + quoteSqlValue(v_source);
                            }
                        }
                        if(!chkSource.isEmpty()) {
                            sourceMap.put(v_bsflowsource.getValueStr(rec, "module"), chkSource);
                        }
                    }
                }
            }

            if(chkList.size() > 0) {
                String sql = "";
                for(int rec = 1; rec <= chkList.size(); rec++) {
                    String moduleName = chkList.getValueStr(rec, "module");
                    Module module = CawGlobal.getModule(moduleName);
                    if(module != null && module.getParam().containsKey("mainFooter")) {
                        if(!StringLib.isEmpty(sql)) {
                            sql += " union all ";
                        }
                        // Each part of the union asks for at most one row. One footer row for this
                        // business entity is enough to show that the module is still in use.
                        sql += " (select " + quoteSqlValue(moduleName) + " as moduleName from " +
                                module.getParam().get("mainFooter") + " where beId = " + beId + " and ce01Module =" + quoteSqlValue(moduleName) + " limit 1)";
                    }
                }
                if(!StringLib.isEmpty(sql)) {
                    SqlTable myTable = CawDs.getSqlResult(sql);
                    if(myTable != null && myTable.size() > 0) {
                        // Only the first module found is named in the message, even when several
                        // removed modules are still in use.
                        String message =  CawGlobal.getMess(CawGlobal.getNavMenu(myTable.getValueStr(1, "moduleName")).getMessCode());
                        message += " " + CawGlobal.getMess("core.notAllowDelete");
                        msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, message);
                        msg.setInfo_desc(message);
                    }
                }
            }
            //check source type use
            if(sourceMap.keySet().size() > 0) {
                String sql = "";
                for(String moduleName : sourceMap.keySet()) {
                    String chkSource = sourceMap.get(moduleName);
                    Module module = CawGlobal.getModule(moduleName);
                    if(module != null && module.getParam().containsKey("mainFooter")) {
                        if(!StringLib.isEmpty(sql)) {
                            sql += " union all ";
                        }
                        // The union returns at most one row per module. Each row holds a source
                        // type that is being removed but is still used by saved footer data.
                        sql += " (select " + quoteSqlValue(moduleName) + " as moduleName , sourceType from " +
                                module.getParam().get("mainFooter") + " where beId = " + beId + " and sourceType in (" + chkSource +") limit 1)";
                    }
                }
                SqlTable myTable = StringLib.isEmpty(sql) ? null : CawDs.getSqlResult(sql);

                if(myTable != null && myTable.size() > 0) {
                    for(int rec = 1; rec <= myTable.size(); rec++) {
                        String moduleName = myTable.getValueStr(1, "moduleName");
                        String sourceType = myTable.getValueStr(1, "sourceType");
                        if(sourceMap.containsKey(moduleName)) {
                            String chkSource = sourceMap.get(moduleName);
                            String []sources = chkSource.split(",");
                            for (String chkType : sources) {
                                // Stored values are quoted in the same way as the source types in
                                // the map, so the comparison is between quoted strings. For
                                // example, the stored type GRN matches the map entry 'GRN'.
                                if (chkType.equals(quoteSqlValue(sourceType))) {
                                    String message = CawGlobal.getMess("ce01_core.sourceTypeUsed").replace("%sourceType%", CawGlobal.getMess(CawGlobal.getNavMenu(sourceType).getMessCode()))
                                            .replace("%moduleName%", CawGlobal.getMess(CawGlobal.getNavMenu(moduleName).getMessCode()));
                                    msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, message);
                                    msg.setInfo_desc(message);
                                    break;
                                }
                            }
                        }
                        // The first matching module stops the check, so only one source-type error
                        // is reported.
                        if(msg != null) {
                            return msg;
                        }
                    }
                }
            }
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkExInventoryData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable mainTable = param.getSqlEntity().getMainData();
        Long beId = mainTable.getLong(1, "beId");

        SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");
        int count = 0;
        boolean status = true;
        boolean isInventory = true;

        Map<String, Integer> recMap = new HashMap<>();
        String []chkModules = {"exstk", "exstkin", "defstkreg", "dstn", "ru"};
        for(int rec = 1; rec <= bsflowsource.size(); rec++) {
            String curName = bsflowsource.getValueStr(rec, "module");
            if(MacUtil.isIn(curName, chkModules)) {
                // When QC is off, exstk and exstkin are left out of the consistency check. Only
                // the remaining inventory-type modules must agree.
                if(!(!TradeUtil.isQCEnabled(beId) && MacUtil.isIn(curName, new String[]{"exstk", "exstkin"}))) {
                    // The map is keyed by module and holds a row number, so each flagged module
                    // gets one locator. If a module appears more than once, the last row wins.
                    recMap.put(curName, rec);
                    if (count == 0) {
                        // The first qualifying row sets the reference isInventory value. Every
                        // later qualifying row must match it, or the whole group is flagged.
                        isInventory = bsflowsource.getBoolean(rec, "isInventory");
                        count++;
                    } else if (isInventory != bsflowsource.getBoolean(rec, "isInventory")) {
                        status = false;
                    }
                }
            }
        }
        if(!status) {
            msg = CheckMsgLib.createMsg(TrdgError.BSFLOW_EXSTOCK_ERROR, "");

            for (Integer rec : recMap.values()) {
                MsgLocator ltor = new MsgLocator("bsflowsource", "isInventory");
                ltor.setRow(rec);
                msg.addLocators(ltor);
            }
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkInventoryData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable mainTable = param.getSqlEntity().getMainData();
        Long beId = mainTable.getLong(1, "beId");

        SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");
        Long id = mainTable.getLong(1, "id");

        if(id != 0){
            List<String> menuSet = new ArrayList<>();
            List<String> oldSet = new ArrayList<>();
            List<String> fixInventoryModuleSet = new ArrayList<>();

            final TableStaticIndexAdapter sourceStaticIndex = new TableStaticIndexAdapter(bsflowsource) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module");
                }
            };
            sourceStaticIndex.action();

            SqlTable v_bsflowsource = MacCheckerUtil.excuteQuery("bsflowsource", "hId = " + id);
            for (int rec = 1 ; rec <= v_bsflowsource.size(); rec++) {
                String moduleName = v_bsflowsource.getValueStr(rec, "module");
                oldSet.add(moduleName);

                int index = sourceStaticIndex.seek(moduleName);
                if(index <= 0) {
                    if(v_bsflowsource.getBoolean(rec, "isInventory")) {
                        menuSet.add(v_bsflowsource.getValueStr(rec, "module"));
                    }
                }
                else {
                    // A true-to-false change also goes into fixInventoryModuleSet. After the save,
                    // checkCache reads that set to drop the module's cached lot and stock
                    // configuration.
                    if(v_bsflowsource.getBoolean(rec, "isInventory") && !bsflowsource.getBoolean(index, "isInventory")) {
                        fixInventoryModuleSet.add(v_bsflowsource.getValueStr(rec, "module"));
                        menuSet.add(v_bsflowsource.getValueStr(rec, "module"));
                    }
                    else if (!v_bsflowsource.getValueStr(rec, "isInventory").equals(bsflowsource.getValueStr(index, "isInventory"))) {
                        menuSet.add(v_bsflowsource.getValueStr(rec, "module"));
                    }
                }
            }
            for (int rec = 1 ; rec <= bsflowsource.size(); rec++) {
                String moduleName = bsflowsource.getValueStr(rec, "module");
                // A newly added module that is marked as inventory also needs the stock check.
                if(!oldSet.contains(moduleName) && bsflowsource.getBoolean(rec, "isInventory")) {
                    menuSet.add(moduleName);
                }
                if(bsflowsource.getBoolean(rec, "allowNegaQty")) {
                    Module module = CawGlobal.getModule(bsflowsource.getValueStr(rec, "module"));
                    // allowNegaQty is cleared on the row when the module's definition does not
                    // support negative quantities. The row is changed in place before it is saved.
                    if(module != null && !module.getParam().containsKey("allowNegaQty")) {
                        bsflowsource.setValue(rec, "allowNegaQty", false);
                    }
                }
            }

            if(menuSet.size() > 0) {
                SqlTable stkInfo = TradeCheckUtil.getStockEJB().getStkInfo(beId, menuSet);
                final TableStaticIndexAdapter stkStaticIndex = new TableStaticIndexAdapter(stkInfo) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "module");
                    }
                };
                stkStaticIndex.action();

                for(String module : menuSet) {
                    int index = stkStaticIndex.seek(module);
                    // Trading modules and trading UDF editors with no stock rows may change
                    // freely. Any other listed module blocks the save, whether or not it has stock
                    // rows.
                    if (index <= 0 && (MacUtil.matchAppModule(module, "ce01_trdg") || TradeUtil.isTradingUdfEditor(module))) {
                        continue;
                    }

                    String info = CawGlobal.getMess("ce01_trdg.bsflowSourceCheckerError").replace("%module%", CawGlobal.getMess(CawGlobal.getModule(module).getMess()))
                            .replace("%type%", CawGlobal.getMess("ce01_trdg.modify"));
                    msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG_CHG, "");
                    msg.setInfo_desc(info);
                    // The first blocking module ends the check, so fix_inventory is not queued.
                    return msg;
                }
            }

            // fix_inventory runs after the save for every update that passes this check, even when
            // no inventory flag changed.
            param.getSqlAfter().add("call fix_inventory(" + beId + ");");
            if(fixInventoryModuleSet.size() > 0) {
                param.getJsonParam().put("fixInventoryModuleSet", MacJSONUtil.objectToJson(fixInventoryModuleSet));
            }

        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkAutoAsbData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable mainTable = param.getSqlEntity().getMainData();
        Long beId = mainTable.getLong(1, "beId");

        SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");
        Long id = mainTable.getLong(1, "id");

        if(id != 0){
            Map<String, Integer> recMap = new HashMap<>();
            for(int rec = 1; rec <= bsflowsource.size(); rec++) {
                String moduleName = bsflowsource.getValueStr(rec, "module");
                Module module = CawGlobal.getModule(moduleName);
                if(module != null && module.getParam().containsKey("autoAsb")) {
                    if(ConvertLib.toBoolean(module.getParam().get("autoAsb"))) {
                        recMap.put(moduleName, rec);
                    }
                }
            }
            if(recMap.keySet().size() > 0) {
                PapdLocal papdEJB = TrdgEJBLib.getPapdEJB();
                if(papdEJB != null) {
                    SqlTable chkTable = papdEJB.chkAsbData(beId, MacJSONUtil.objectToJson(recMap.keySet()));
                    final ITableStaticIndex autoAsbInfoIndex = new TableStaticIndexAdapter(chkTable) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "module");
                        }
                    };
                    autoAsbInfoIndex.action();

                    for(String moduleName : recMap.keySet()) {
                        int rec = recMap.get(moduleName);
                        int index = autoAsbInfoIndex.seek(moduleName);
                        if(index > 0) {
                            // A module with existing assembly data needs both PAPD enabled and
                            // autoAsb ticked on its row. Otherwise the row is flagged. The error
                            // code reflects the first failure only, and every failing row still
                            // gets a locator.
                            if(PapdUtil.enablePapd(beId) && (bsflowsource.getBoolean(rec, "autoAsb"))) {
                                // papd enabled and auto assembly set: nothing to report
                            }
                            else {
                                if(!PapdUtil.enablePapd(beId)) {
                                    if(msg == null) {
                                        msg = CheckMsgLib.createMsg(TrdgError.PAPD_NOT_ENABLED, "");
                                    }
                                }
                                else if(!bsflowsource.getBoolean(rec, "autoAsb")) {
                                    if(msg == null) {
                                        msg = CheckMsgLib.createMsg(TrdgError.PAPD_AUTO_ERROR, "");
                                    }
                                }
                                MsgLocator ltor = new MsgLocator("bsflowsource", "autoAsb");
                                ltor.setRow(rec);
                                msg.addLocators(ltor);
                            }
                        }
                        else {
                            if(!PapdUtil.enablePapd(beId)) {
                                // When there is no assembly data and PAPD is off, autoAsb is
                                // quietly switched off instead of being reported.
                                bsflowsource.setValue(rec, "autoAsb", false);
                            }
                        }
                    }
                }
            }
        }

        return msg;
    }

    @EntityCheck(range =  CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkCatchWeight(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");

        // The message is built in advance and is returned only if at least one row gets a locator.
        // Otherwise the method returns null.
        msg = CheckMsgLib.createMsg(CoreError.UNIT_INVALID, "ce01_trdg.catchWeightModuleNotInventory");
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.catchWeightModuleNotInventory"));
        msg.setInfo(CawGlobal.getMess("ce01_trdg.catchWeightModuleNotInventory"));

        for(int rec = 1; rec <= bsflowsource.size(); rec++) {
            // Catch weight is allowed only on rows that are marked as inventory.
            if(bsflowsource.getBoolean(rec, "catchWeight") && !bsflowsource.getBoolean(rec, "isInventory")) {
                MsgLocator ltor = new MsgLocator("bsflowsource", "catchWeight");
                ltor.setRow(rec);
                msg.addLocators(ltor);
            }
        }

        if(msg != null && msg.getLocators().size() > 0) {
            return msg;
        }

        return null;
    }

    /**
     * checkOrder 200 places this after the default-order checks. The location-type table is
     * rebuilt from the final locTypeList values.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200 )
    public CheckMsg resetLocTypeList(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable bsflowsourceloctype = param.getSqlEntity().getData("bsflowsourceloctype");
        SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");

        Set<Long> locTypeSet = new HashSet<>();
        // The child table is rebuilt from scratch on every save, so locTypeList is the only source
        // of truth.
        bsflowsourceloctype.clear();
        for(int rec = 1; rec <= bsflowsource.size(); rec++) {
            String locTypeList = bsflowsource.getValueStr(rec , "locTypeList");
            if(!StringLib.isEmpty(locTypeList)) {
                String[] locTypeArray = locTypeList.split(",");
                for(String locType : locTypeArray) {
                    long locTypeId = ConvertLib.toLong(locType);
                    // Zero is skipped, which also covers entries that do not convert to a number.
                    // Duplicates across rows are stored once. For example, "3,5" and "5,0" give
                    // rows for 3 and 5.
                    if(locTypeId != 0 && !locTypeSet.contains(locTypeId)) {
                        int i = bsflowsourceloctype.addRow();
                        bsflowsourceloctype.setValue(i, "locTypeId", locTypeId);
                        locTypeSet.add(locTypeId);
                    }
                }
            }
        }

        return msg;
    }

    /**
     * Deleting this configuration is always refused, whatever it contains.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkDataDelete(SeDeleteParam param) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, CawGlobal.getMess(param.getModuleInfo().getMess())
                + CawGlobal.getMess("core.notAllowDelete"));
        msg.setInfo_desc(CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
        return msg;
    }

    /**
     * Runs after the save, so the caches are refreshed from data that has been committed.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(SeSaveParam param) {
        final SqlTable mainData = param.getSqlEntity().getMainData();
        final Long beId = mainData.getLong(1, "beId");
        final SqlTable bsflowsource = param.getSqlEntity().getData("bsflowsource");
        // The view-setting cache is replaced with the submitted rows. The cluster event lets other
        // nodes refresh their copy for the same business entity.
        CawCache.putObject("erp_viewSetting", beId, bsflowsource);

        //Cluster Call
        CawClusterLib.callClusterEvent("trdgFlowSource", mainData.getValueStr(1, "beId"));

        // The option list covers inventory modules across every business entity, plus stock
        // modules from helpers. Modules that are not registered are skipped.
        String sql = "select distinct module from bsflowsource where isInventory = 1";
        SqlTable ret = CawDs.getSqlResult(sql);
        final List<ModuleSettingHelper> moduleSettingHelpers = TradeUtil.getModuleSettingHelper();
        if(moduleSettingHelpers != null && moduleSettingHelpers.size() > 0){
            for(ModuleSettingHelper moduleSettingHelper: moduleSettingHelpers){
                SqlTable module = moduleSettingHelper.getStkModule();
                if(module != null && module.size() > 0){
                    SqlTableLib.append(ret, module);
                }
            }
        }
        if(ret != null && ret.size() > 0) {
            OptionsPattern pattern = new OptionsPattern();
            pattern.setCode("trdg_stockTranType");
            pattern.setType("options");
            pattern.setValueClass("String");
            List<OptionItem> items = new ArrayList<>();
            for(int i = 1; i <= ret.size(); i++) {
                String module = ret.getValueStr(i, "module");
                Module m = CawGlobal.getModule(module);
                if(m != null) {
                    OptionItem item = new OptionItem();
                    item.setValue(module);
                    item.setLabel(m.getMess());
                    items.add(item);
                }
            }
            pattern.setItems(items);
            CawCache.putObject("patternCache", pattern.getCode(), pattern);
        }
        // This key is set only by checkInventoryData, when a module's inventory flag went from
        // true to false.
        if(param.getJsonParam().containsKey("fixInventoryModuleSet")) {
            final List<String> moduleList = MacJSONUtil.jsonToList(param.getJsonParam().getString("fixInventoryModuleSet"), String.class);
            List<SqlTable> lotnoConf = (List<SqlTable>)CawCache.getObject("trdg_lotnoConf", beId);
            if(lotnoConf != null) {
                // The cached lot configuration is expected to hold exactly four tables in this
                // order. The list is rebuilt in the same order after rows are removed.
                final SqlTable mainlotnoconf = lotnoConf.get(0);
                final SqlTable lotnoconf = lotnoConf.get(1);
                final SqlTable lotnoassconf = lotnoConf.get(2);
                final SqlTable genlotnorule = lotnoConf.get(3);


                ITableDelete delete = new TableDeleteAdapter(lotnoconf) {
                    @Override
                    public boolean condition() {
                        return moduleList.contains(lotnoconf.getValueStr(srcRow, "module"));
                    }
                };
                delete.action();

                lotnoConf.clear();
                lotnoConf.add(mainlotnoconf);
                lotnoConf.add(lotnoconf);
                lotnoConf.add(lotnoassconf);
                lotnoConf.add(genlotnorule);
                CawCache.putObject("trdg_lotnoConf", mainlotnoconf.getLong(1, "beId"), lotnoConf);
                CawClusterLib.callClusterEvent("trdgLotnoConf", mainlotnoconf.getValueStr(1, "id"));
            }
            List<SqlTable> stkConf = (ArrayList<SqlTable>)CawCache.getObject("trdg_stkConf", beId);
            if(stkConf != null) {
                final SqlTable mainstkconf = stkConf.get(0);
                final SqlTable stockconf = stkConf.get(1);

                ITableDelete delete = new TableDeleteAdapter(stockconf) {
                    @Override
                    public boolean condition() {
                        String moduleName = stockconf.getValueStr(srcRow, "module");
                        String qtyType = stockconf.getValueStr(srcRow, "qtyType");
                        // Rows are dropped for modules that are no longer inventory.
                        // Negative-quantity rows are also dropped when the module may no longer go
                        // negative.
                        return moduleList.contains(moduleName) || ( qtyType.equals("negative") && !TradeUtil.checkAllowNegativeQty(beId, moduleName));
                    }
                };
                delete.action();
                stkConf.clear();
                stkConf.add(mainstkconf);
                stkConf.add(stockconf);
                CawCache.putObject("trdg_stkConf", beId, stkConf);
                CawClusterLib.callClusterEvent("trdgStockConf", mainstkconf.getValueStr(1, "id"));
            }

        }
        else {
            List<SqlTable> stkConf = (ArrayList<SqlTable>)CawCache.getObject("trdg_stkConf", beId);
            if(stkConf != null) {
                final SqlTable mainstkconf = stkConf.get(0);
                final SqlTable stockconf = stkConf.get(1);

                int curSize = stockconf.size();

                ITableDelete delete = new TableDeleteAdapter(stockconf) {
                    @Override
                    public boolean condition() {
                        String moduleName = stockconf.getValueStr(srcRow, "module");
                        String qtyType = stockconf.getValueStr(srcRow, "qtyType");
                        return  ( qtyType.equals("negative") && !TradeUtil.checkAllowNegativeQty(beId, moduleName));
                    }
                };
                delete.action();
                // The cache is rewritten and the cluster notified only when a row was actually
                // removed.
                if(curSize != stockconf.size()) {
                    stkConf.clear();
                    stkConf.add(mainstkconf);
                    stkConf.add(stockconf);
                    CawCache.putObject("trdg_stkConf", beId, stkConf);
                    CawClusterLib.callClusterEvent("trdgStockConf", mainstkconf.getValueStr(1, "id"));
                }
            }
        }
        return null;
    }

    /**
     * Wraps a value as an SQL string literal. Backslashes and single quotes are doubled, so
     * O'Brien becomes 'O''Brien'.
     */
    private static String quoteSqlValue(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Builds a comma-joined list of every source type declared by the module's flow. It returns an
     * empty string when the module has no flow.
     */
    private String getSourceListStr(String module) {
        String sourceList = "";
        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if( flow != null) {
            for(String sourceType : flow.getSourceTypeList().keySet()) {
                sourceList += (sourceList.isEmpty()? "" : ",") + sourceType;
            }
        }
        return sourceList;
    }

    /**
     * checkOrder 1000 runs the uniqueness check after the other save checks.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
    public CheckMsg chkBeConfigUnique(SeSaveParam param) {
        return MacCheckerUtil.chkBeConfigUnique(param);
    }
}
