/*
 * Holds eight string keys, each starting with trdg, as shared constants; the class has no state or
 * methods, so only these values matter to code that compares against them.
 */
package com.zaldator.erp.trdg.share.server.cluster;

public class TradingClusterEvent {

    public static final String FLOWSOURCE = "trdgFlowSource";
    public static final String TRADINGSETTING = "trdgSetting";
    public static final String STOCKCONF = "trdgStockConf";
    public static final String AVAILCONF = "trdgAvailConf";
    public static final String LOTNOCONF = "trdgLotnoConf";
    public static final String LOTNOCONFDELETED = "trdgLotnoConfDeleted";
    public static final String LOTNOLOOKUPCONF = "trdgLotnoLookupConf";
    public static final String UDFMENU = "trdgUdfMenu";
}
