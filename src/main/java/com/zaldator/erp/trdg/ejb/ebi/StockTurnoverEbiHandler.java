/*
 * Marks every MAIN column whose key ends in _dualUnit as an id field, but only when SFUtil reports
 * flag "F" disabled and columns exist. The returned set names the columns changed and is empty
 * otherwise.
 */
package com.zaldator.erp.trdg.ejb.ebi;

import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;
import com.zaldator.erp.core.share.sf.SFUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StockTurnoverEbiHandler implements EbiHandler {
    @Override
    public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols, Map<String, Object> reportOption) {
        final Set<String> updateCols = new HashSet<>();

        if (!SFUtil.isFlagEnable("F") && ebiOutputCols != null && ebiOutputCols.size() > 0) {
            ebiOutputCols.forEach((key, outputCol) -> {
                if (key.startsWith("MAIN") && key.endsWith("_dualUnit")) {
                    outputCol.setIdField(true);
                    updateCols.add(key);
                }
            });
        }
        return updateCols;
    }
}
