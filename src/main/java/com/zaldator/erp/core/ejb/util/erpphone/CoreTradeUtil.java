package com.zaldator.erp.core.ejb.util.erpphone;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

/**
 * Utility for ERP trading.
 *
 */
public class CoreTradeUtil {

    /**
     * Gets structure trading module setting table.
     *
     * @param beId business entity ID.
     * @param srcModule source module.
     * @return module setting table, null if no view setting is cached.
     */
    public static SqlTable getTradeModuleSetting(final Long beId, String srcModule) {
        // The cache is keyed by business entity; a missing entry or an empty table both give null,
        // not an empty table.
        final SqlTable viewSetting = (SqlTable) CawCache.getObject("erp_viewSetting", beId);
        if (viewSetting != null && viewSetting.size() > 0) {
            // The result keeps the columns of the cached table, so callers can read any
            // view-setting field of the matched rows.
            final SqlTable setting = viewSetting.genEmptyTable();
            for (int rec = 1; rec <= viewSetting.size(); rec++) {
                // Every row whose module matches is copied, so duplicates are kept in cache order;
                // a null module value in any row would throw here.
                if (viewSetting.getValueStr(rec, "module").equals(srcModule)) {
                    SqlTableLib.copyRow(rec, viewSetting, setting);
                }
            }
            // May return an empty table when no row matches, which differs from the null returned
            // when nothing is cached.
            return setting;
        }
        return null;
    }

    /**
     * Checks the source module should use inventory.
     *
     * @param beId business entity ID.
     * @param moduleName source trading module.
     * @return {@code true} the module should use inventory control, {@code false} not.
     */
    public static boolean checkInventoryModule(final Long beId, String moduleName) {
        boolean status = false;
        final SqlTable setting = getTradeModuleSetting(beId, moduleName);
        if (setting != null && setting.size() > 0) {
            // Only the first matching row is read; later duplicate rows for the same module are
            // ignored.
            status = setting.getBoolean(1, "isInventory");
        }
        return status;
    }

    /**
     * Gets current trading setting map.
     *
     * @param beId business entity ID.
     * @return trading setting map.
     */
    public static Map<String, SqlTable> getTradingSetting(final Long beId) {
        final Object setting = CawCache.getObject("trdg_tradingSetting", beId);
        if (setting != null) {
            // The cached object is cast without a type check, so a value of another type under
            // this key fails here with a ClassCastException.
            return (Map<String, SqlTable>) setting;
        }
        return null;
    }

    /**
     * Gets trading setting data.
     *
     * @param beId business entity ID.
     * @return trading setting data, null refer to the setting is uninitialized.
     */
    public static SqlTable getTradingSettingData(final Long beId){
        final Map<String,SqlTable> setting = getTradingSetting(beId);
        if (setting != null){
            // Null when the map exists but has no "tradingfile" entry, which callers treat the
            // same as an uninitialized setting.
            return setting.get("tradingfile");
        }
        return null;
    }

    /**
     * Gets quantity decimal places.
     *
     * @param beId business entity ID.
     * @param module the detail module uses decimal type.
     * @return places of quantity.
     */
    public static int getQtyDecimal(final Long beId, String module) {
        final Map<String, SqlTable> setting = getTradingSetting(beId);
        // With a trading setting cached, stock status comes from its "stock" table; otherwise it
        // falls back to the module's "tradeType" parameter.
        if (setting != null) { // if there has trading setting, the source module must be belong to in the config.
            if (isStockEditor(module, beId)) { //check the module need to use stock qty places or not.
                return getQtyStkDecimal(beId); //case true, use stock qty places config.
            }
            return getQtyDecimal(beId); // case false, use general qty places config.
        }
        if (isStockEditor(module)) {
            return getQtyStkDecimal(beId);
        }
        return getQtyDecimal(beId);
    }

    /**
     * Gets stock quantity decimal places with default value.
     *
     * @param beId business entity ID.
     * @return places of stock quantity.
     */
    public static int getQtyStkDecimal(final Long beId) {
        final SqlTable data = getTradingSettingData(beId);
        if (data != null){
            // Reads row 1 only; the defaults below apply just when no setting data is cached.
            return data.getInteger(1,"qtyStkDeci");
        }
        // Default of 8 stock quantity places when the trading setting is not loaded.
        return 8;
    }

    /**
     * Gets quantity decimal places with default value.
     *
     * @param beId business entity ID.
     * @return places of quantity.
     */
    public static int getQtyDecimal(final Long beId){
        final SqlTable data = getTradingSettingData(beId);
        if (data != null){
            return data.getInteger(1,"qtyDeci");
        }
        // Default of 2 quantity places when the trading setting is not loaded.
        return 2;
    }

    /**
     * Check current module tradeType is stock or not.
     *
     * @param module the detail module uses decimal type.
     * @param beId business entity ID.
     * @return {@code true} refer to trading type is stock type, else {@code false} not.
     */
    public static boolean isStockEditor(String module,long beId){
        final SqlTable tran = getStockTranSetting(beId);
        if (tran != null){ // check stock setting
            for (int i=1 ; i<=tran.size() ; i++){ // check current module name.
                // Comparison is exact and case-sensitive; a null module throws only if the stock
                // table has rows.
                if (module.equals(tran.getString(i,"module"))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fallback check used when no trading setting is cached: true only when the module exists and
     * its "tradeType" parameter is exactly "stock".
     */
    public static boolean isStockEditor(String moduleName){
        boolean flag = false;
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam().containsKey("tradeType")){
            if (ConvertLib.toString(module.getParam().get("tradeType")).equals("stock")){
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Returns the "stock" table of the cached trading setting, or null when either the setting or
     * that entry is missing.
     */
    public static SqlTable getStockTranSetting(final Long beId){
        final Map<String, SqlTable> setting = getTradingSetting(beId);
        if (setting != null) { // get module type maps.
            return setting.get("stock"); //get stock name maps.
        }
        return null;
    }

    /**
     * Gets unit price decimal places with default value.
     *
     * @param beId business entity ID.
     * @return places of unit price.
     */
    public static int getUpDecimal(final Long beId){
        final SqlTable data = getTradingSettingData(beId);
        if (data != null){
            return data.getInteger(1,"upDeci");
        }
        // Default of 4 unit price places when the trading setting is not loaded.
        return 4;
    }

    /**
     * Gets unit cost decimal places with default value.
     *
     * @param beId business entity ID.
     * @return places of unit cost.
     */
    public static int getUcDecimal(final Long beId){
        final SqlTable data = getTradingSettingData(beId);
        if (data != null){
            return data.getInteger(1,"ucDeci");
        }
        // Default of 8 unit cost places when the trading setting is not loaded.
        return 8;
    }


    /** check use lot or serial number or not.
     * @param beId business entity ID.
     * @return true means use lot or serial number,else false.
     */
    public static boolean getUseLotno(final Long beId){
        return MacUtil.isBePluginSettingEnabled(beId, "useLotno");
    }

    /**
     * Gets main lot setting table.
     *
     * @param beId business entity ID.
     * @return nullable table contains main setting of lot number.
     */
    public static SqlTable getMainLotnoConfTable(final Long beId){
        final List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf",beId);
        if (lotnoConf != null){
            // The main lot setting is taken to be the first list element; an empty cached list
            // throws IndexOutOfBoundsException.
            return lotnoConf.get(0);
        }
        return null;
    }

    /**
     * Gets special inventory module setting table.
     *
     * @param beId business entity ID.
     * @param moduleName special module uses inventory control.
     * @return nullable table contains inventory control setting of special module.
     */
    public static SqlTable getInventoryConfTable(final Long beId , String moduleName){
        final List<SqlTable> stkConf = (List<SqlTable>) CawCache.getObject("trdg_stkConf",beId);
        if (stkConf != null){
            // The module-level inventory settings sit at index 1, so the cached list needs at
            // least two elements.
            final SqlTable conf = stkConf.get(1);
            final SqlTable retTable = conf.genEmptyTable();
            for (int rec=1; rec<=conf.size(); rec++){
                if (conf.getValueStr(rec,"module").equals(moduleName)){
                    SqlTableLib.copyRow(rec,conf,retTable);
                }
            }
            // Unlike getTradeModuleSetting, no match gives null rather than an empty table.
            if (retTable.size() > 0){
                return retTable;
            }
        }

        return null;
    }


    /**
     * Returns 0 when no view setting is cached or no row matches the module; otherwise the first
     * matching row's flow type.
     */
    public static long getDefFlowType(Long beId,String moduleName){
        long flowTypeId = 0L;
        final SqlTable setting = getTradeModuleSetting(beId, moduleName);
        if (setting != null && setting.size() > 0){
            flowTypeId = setting.getLong(1,"flowTypeId");
        }

        return flowTypeId;
    }

}
