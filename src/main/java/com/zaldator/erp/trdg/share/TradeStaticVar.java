/*
 * Holds the string constants the trade module shares: an application name and a base path, setting
 * keys, service lookup names, REST paths, interface class names and table names, grouped into
 * nested static classes. None of it has behaviour. Other code reads these fields by name, so
 * changing a value changes every lookup that uses it.
 */
package com.zaldator.erp.trdg.share;

/**
 * Every String field here is a compile-time constant, so a class that reads one keeps its own copy
 * of the value and only sees a change after that class is rebuilt.
 */
public class TradeStaticVar {

    /**
     * The names in TradeEJB and TradeSLAVE repeat this value as a literal prefix instead of
     * reading appName, so changing it here leaves those names unchanged.
     */
    public static final String appName = "ce01_trdg";
    /**
     * Every path in TradeRESTFUL is built on this base by adding a slash and a segment; for
     * example, price becomes erp/trdg/price.
     */
    public static final String Trade = "erp/trdg";

    /**
     * These keys carry either an erp_ or a trdg_ prefix as part of the value, so a key must be
     * used exactly as written, prefix included.
     */
    public static final String moduleSetting = "erp_viewSetting";
    public static final String stkConf = "trdg_stkConf";

    public static final String lotnoConf = "trdg_lotnoConf";
    public static final String mainLotnoConf = "trdg_mainLotnoConf";
    public static final String lotnoFormat = "trdg_lotnoFormat";
    public static final String priceOrigin = "trdg_priceOrigin";
    public static final String descOrigin = "trdg_descOrigin";
    public static final String pricedescOrigin = "trdg_pricedescOrigin";

    public static final String tradingSetting = "trdg_tradingSetting";
    public static final String refCode = "trdg_refCode";
    public static final String stkChk = "erp_stkChk";

    public static final String availView = "erp_availView";
    public static final String availConf = "erp_availConf";
    public static final String availSource = "erp_availSource";
    public static final String availType = "erp_availType";
    public static final String qtyType = "erp_qtyType";

    public static final String lotnoLookupAttr = "trdg_lotnoLookupAttr";
    public static final String ucOption = "trdg_ucOption";
    public static final String barcodeSetting = "trdg_barcodeSetting";

    public static final String venScore = "trdg_venScore";
    /**
     * This is a boxed Integer rather than a String, so it is not a compile-time constant. Compare
     * it with equals or unbox it, because == between two Integer objects compares identity.
     */
    public final static Integer numLotnoAttr = 20;

    public static final String sourceTranInfo = "trdg_sourceTranInfo";


    /**
     * Each name here is the literal prefix ce01_trdg, a slash, and a name equal to the field name.
     */
    public static class TradeEJB {
        public static final String ProPriceEJB = "ce01_trdg/ProPriceEJB";
        public static final String PurchaseEJB = "ce01_trdg/PurchaseEJB";
        public static final String SalesEJB = "ce01_trdg/SalesEJB";
        public static final String StockEJB = "ce01_trdg/StockEJB";

        public static final String CostEJB = "ce01_trdg/CostEJB";
        public static final String CommonEJB = "ce01_trdg/CommonEJB";
        public static final String TradeConfigurationEJB = "ce01_trdg/TradeConfigurationEJB";
        public static final String RefCodeEJB = "ce01_trdg/RefCodeEJB";
        public static final String OemEJB = "ce01_trdg/OemEJB";
        public static final String PapdEJB = "ce01_trdg/PapdEJB";

        public static final String MerpPhoneEJB = "ce01_trdg/MerpPhoneEJB";
        public static final String QcEJB = "ce01_trdg/QcEJB";
        public static final String GenRefCodeSqlEJB = "ce01_trdg/GenRefCodeSqlEJB";
        public static final String BarcodeSettingEJB = "ce01_trdg/BarcodeSettingEJB";

        public static final String VenScoreEJB = "ce01_trdg/VenScoreEJB";

        public static final String UpdateProEJB = "ce01_trdg/UpdateProEJB";
        public static final String SourceOrderEJB = "ce01_trdg/SourceOrderEJB";
    }

    /**
     * These names take the same form as in TradeEJB: the ce01_trdg prefix, a slash, and the field
     * name.
     */
    public static class TradeSLAVE{
        public static final String ProSearchSlave    = "ce01_trdg/ProSearchSlave";
        public static final String PurchaseSearchSlave   = "ce01_trdg/PurchaseSearchSlave";
        public static final String PurchaseRefCodeSlave   = "ce01_trdg/PurchaseRefCodeSlave";
        public static final String SalesSearchSlave = "ce01_trdg/SalesSearchSlave";
        public static final String SalesRefCodeSlave = "ce01_trdg/SalesRefCodeSlave";
        public static final String ProOriginSearchSlave    = "ce01_trdg/ProOriginSearchSlave";
        public static final String ColumnSearchSlave    = "ce01_trdg/ColumnSearchSlave";
        public static final String QcSearchSlave    = "ce01_trdg/QcSearchSlave";
        public static final String PapdSearchSlave    = "ce01_trdg/PapdSearchSlave";
    }

    /**
     * These paths are concatenated from Trade, so they follow any change to it. Inside this class
     * an unqualified refCode means the path below, not the outer setting key of the same name.
     */
    public static class TradeRESTFUL {
        public static final String price = Trade+"/price";
        public static final String purchase = Trade+"/purchase";
        public static final String sales= Trade+"/sales";
        public static final String stock = Trade+"/stock";
        public static final String cost= Trade+"/cost";
        public static final String common= Trade+"/common";
        public static final String refCode = Trade + "/refCode";
        public static final String oem = Trade + "/oem";
        public static final String papd = Trade + "/papd";
        public static final String merpPhone = Trade + "/merpPhone";
        public static final String qc = Trade + "/qc";
    }

    /**
     * These are fully qualified class names held as plain strings. Nothing ties a string to its
     * class, so renaming or moving a class named here needs a matching edit to its string.
     */
    public static class Interfaces {
        public final static String UpdateProCost = "com.zaldator.erp.trdg.share.interfaces.UpdateProCost";
        public final static String GeneratedEJBLot = "com.zaldator.erp.trdg.share.interfaces.GeneratedLot";
        /**
         * Unlike the other names in this class, this one lies outside the share.interfaces
         * package.
         */
        public final static String GeneratedJSFLot = "com.zaldator.erp.trdg.interfaces.GeneratedLOT";
        public final static String LoadTradeFooter = "com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter";
        public final static String AssignLotnoHelper = "com.zaldator.erp.trdg.share.interfaces.AssignLotnoHelper";
        public final static String IMacCalcHandler = "com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler";
        public final static String LoadBomDataSourceHelper = "com.zaldator.erp.trdg.share.interfaces.LoadBomDataSourceHelper";
        public final static String ModuleSettingHelper = "com.zaldator.erp.trdg.share.interfaces.ModuleSettingHelper";
        public final static String TradingSettingHelper = "com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper";
        public final static String ImpPriceDescOriginHelper = "com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper";
        public final static String UpStkHelper = "com.zaldator.erp.trdg.share.interfaces.UpStkHelper";
        public final static String AvailConfHelper = "com.zaldator.erp.trdg.share.interfaces.AvailConfHelper";
    }

    /**
     * The values differ from the field names (tradingFooter holds trdgfooter, salesTran holds
     * sales), so refer to the field rather than rebuilding a name from it.
     */
    public static class TableName {
        public final static String tradingFile = "tradingfile";
        public final static String moduleOrigin = "moduleorigin";
        public final static String priceOrigin = "priceorigin";
        public final static String descOrigin = "descorigin";
        public final static String moduleTran = "moduletran";
        public final static String tradingFooter = "trdgfooter";

        public final static String salesTran = "sales";
        public final static String purchaseTran = "purchase";
        public final static String stockTran = "stock";
    }
}
