/*
 * Supplies outstanding-data queries and lookups. The format condition and the lookup table must be
 * implemented, while the SQL strings and slave names default to empty strings.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

public interface LoadDataHelper {

    default String getOutStandingSql(String type, String module, String alias, Long beId, Long userId) {
        return "";
    }

    FormatCond getOutStandingFormatCond(String type, String module, String alias, Long beId, Long userId);

    SqlTable getLookupData(String lookupCode, SqlTable parameterTable, ITradingHelper iTradingHelper);

    default String getSlaveName(String module, String mdpType) {
        return "";
    }

    /**
     * The three-argument form ignores loadType and forwards to the two-argument form, so
     * overriding the two-argument version covers both forms.
     */
    default String getSlaveName(String loadType, String module, String mdpType) {
        return getSlaveName(module, mdpType);
    }

    default String getSlaveOutStandingSql(boolean header, String module, String mdpType, SqlTable mainTable,
                                          String tranId) {
        return "";
    }

}
