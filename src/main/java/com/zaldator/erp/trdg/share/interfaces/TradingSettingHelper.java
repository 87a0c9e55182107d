/*
 * getLastTranTableName returns an empty string by default, and addTradingSettingData may add
 * entries to the given cache map.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

import java.util.Map;

public interface TradingSettingHelper {

    default String getLastTranTableName(String module) {
        return "";
    }

    default void addTradingSettingData(Map<String, SqlTable> cacheTable) {
    }
}
