/*
 * Fills in the source code, date, flow type and document type for rows whose sourceCode is empty.
 * Each source is looked up in the named cache by the key sourceType^v^sourceId. On a miss, pass
 * records which rows need each key and gathers the ids per source type. It then runs one query per
 * type against that module's main table, writes the values into every waiting row, and caches a
 * one-row copy for later batches. init must run first so that the cache exists.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceTranQueryHandler extends QueryRowHandler {

    /**
     * Handed to setBatchHandleSize in init.
     */
    int batchSize = 1;

    @Override
    protected void init() {
        setBatchHandleSize(batchSize);

        // The cache is created only when it is absent, so every instance that runs init after the
        // first reuses the entry-limited cache already registered under this name.
        if (!CawCache.isCacheExist("trdg_sourceTranInfo")) {
            CawCache.addSelfPopulatingCache("trdg_sourceTranInfo", 10000L, 0L, false, new CawCacheEntryFactory());
        }
    }

    @Override
    protected boolean pass(SqlTable rowData) {

        // Rows that lack any of the three source columns are returned unchanged.
        if (!rowData.isFieldExist("sourceType") || !rowData.isFieldExist("sourceId") || !rowData.isFieldExist("sourceCode")) {
            return true;
        }

        Map<String, List<Integer>> sourceMap = new HashMap<>();
        Map<String, String> idMap = new HashMap<>();
        for (int rec : rowData) {
            if (StringLib.isEmpty(rowData.getString(rec, "sourceCode"))) {
                long sourceId = ConvertLib.toLong(rowData.getValue(rec, "sourceId"));
                String sourceType = rowData.getString(rec, "sourceType");
                // A sourceId of 0 or below, and the type "pro", are skipped, so those rows keep an
                // empty sourceCode.
                if (sourceId > 0 && !"pro".equals(sourceType)) {
                    // For example, type "so" with id 42 gives the key "so^v^42". The same form is
                    // rebuilt from query results at the later lookup, so the two must stay
                    // identical.
                    String sourceKey = sourceType + "^v^" + sourceId;
                    SqlTable sourceCache = (SqlTable) CawCache.getObject("trdg_sourceTranInfo", sourceKey);
                    if (sourceCache != null && sourceCache.size() > 0) {
                        rowData.setValue(rec, "sourceCode", sourceCache.getValueStr(1, "code"));
                        rowData.setValue(rec, "sourceDate", sourceCache.getValue(1, "tDate"));
                        rowData.setValue(rec, "sourceFlowTypeId", sourceCache.getLong(1, "flowTypeId"));
                        rowData.setValue(rec, "sourceDocTypeId", sourceCache.getLong(1, "doctypeId"));
                    } else {
                        List<Integer> recList = ListLib.newList();
                        // Several rows that share one source key all join a single list, so a
                        // single fetched record fills each of them.
                        if (sourceMap.containsKey(sourceKey)) {
                            recList = sourceMap.get(sourceKey);
                        }
                        recList.add(rec);
                        sourceMap.put(sourceKey, recList);

                        // The ids are joined per type with commas. For example, ids 5 then 9 for
                        // one type give "5,9", which becomes the SQL in-list.
                        String ids = "";
                        if (idMap.containsKey(sourceType)) {
                            ids = idMap.get(sourceType);
                            ids += ",";
                        }
                        ids += sourceId;
                        idMap.put(sourceType, ids);
                    }
                }
            }
        }

        if (idMap.size() > 0) {
            for (String sourceType : idMap.keySet()) {
                String ids = idMap.get(sourceType);
                // A type without a module is skipped, and its rows stay without a sourceCode.
                Module module = CawGlobal.getModule(sourceType);
                if (module != null) {
                    String sql = "select * from " + module.getMainTable() + " where id in (" + ids + ")";
                    MacQuery query = new MacQuery(sql);
                    query.setPrintSql(false);
                    SqlTable sourceTable = CawDs.getResult(query);
                    if (sourceTable != null && sourceTable.size() > 0) {
                        for (int index : sourceTable) {
                            long sourceId = sourceTable.getLong(index, "id");
                            String sourceKey = sourceType + "^v^" + sourceId;
                            // Only ids that were requested in this batch have waiting rows. Any
                            // other returned id is ignored.
                            if (sourceMap.containsKey(sourceKey)) {
                                List<Integer> recList = sourceMap.get(sourceKey);
                                for (int rec : recList) {
                                    rowData.setValue(rec, "sourceCode", sourceTable.getValueStr(index, "code"));
                                    rowData.setValue(rec, "sourceDate", sourceTable.getValue(index, "tDate"));
                                    rowData.setValue(rec, "sourceFlowTypeId", sourceTable.getLong(index, "flowTypeId"));
                                    rowData.setValue(rec, "sourceDocTypeId", sourceTable.getLong(index, "doctypeId"));
                                    // The copied row is stored under the key. This runs once per
                                    // waiting row, with the same value each time.
                                    CawCache.putObject("trdg_sourceTranInfo", sourceKey, SqlTableLib.copyRow(index, sourceTable));
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

}
