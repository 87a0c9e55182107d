/*
 * Resolves a stored prqSourceId into a readable code for entities of the trading module. The
 * search type is read from the same row's prqSourceType cell, and the record is then looked up by
 * id through the shared search service. Any unmet condition makes the method return null.
 */
package com.zaldator.erp.prq.entityHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class PrqHandler extends EntityHandlerAdapter {
    @Override
    public String getCodeById(String searchType, String moduleType, String menuCode, long id, long beId, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {


        // When an entity is given, its own module type replaces the moduleType argument.
        if (entity != null) {
            moduleType = entity.getModuleType();
        }

        if (!(MacUtil.matchAppModule(moduleType, "ce01_trdg"))) {
            return null;
        }

        if (StringLib.isEmpty(fieldName)) {
            return null;
        }

        // Only the prqSourceId field with an entity can be resolved, because the search type comes
        // from that entity's data.
        if ("prqSourceId".equals(fieldName) && entity != null) {

            // get prqSourceType
            if (entity.getData(tableName).isFieldExist("prqSourceType")) {

                String sTranType = ConvertLib.toString(entity.getData(tableName).getValue(sqlTableRow, "prqSourceType"));
                // An empty type, or one with no registered search, ends the lookup.
                if (StringLib.isEmpty(sTranType) || CawGlobal.getSearchInfo(sTranType) == null) {
                    return null;
                }

                // search prqSourceId
                if (id != 0) {

                    List<FormatCond> appendConds = new ArrayList<>();
                    appendConds.add(MacUtil.simpleCond("id", "=", String.valueOf(id)));

                    // The search is run for the given beId with a single id = condition, which at
                    // most narrows the result to the one referenced record.
                    SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, sTranType, null, appendConds);

                    if (myTable != null
                            && myTable.size() > 0) {
                        // Row numbering starts at 1, so this takes the code of the first matching
                        // row.
                        return myTable.getValueStr(1, "code");
                    }
                }
            }
        }

        return null;
    }
}
