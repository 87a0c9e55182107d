/*
 * Post-processes journal voucher query rows. Credit and debit type codes become localized
 * messages, the module column gives a localized source name, and sTranNo is resolved from sTranId.
 * It works in two passes. The first loop rewrites the types and groups transaction ids and row
 * numbers by module name. A single cache fill then loads all of those lookups before the second
 * loop writes the codes.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JournalVoucherQueryHandler extends QueryRowHandler {
  /**
   * Handed to setBatchHandleSize in init. pass loops over every row of the table it receives, so
   * its logic does not depend on this size.
   */
  int batchSize = 1;

  @Override
  protected void init() {
    setBatchHandleSize(batchSize);

  }

  @Override
  protected boolean pass(SqlTable rowData) {

    boolean updateCAIType = rowData.isFieldExist("cAIType");
    boolean updateDAIType = rowData.isFieldExist("dAIType");
    boolean updateTranCode = rowData.isFieldExist("ce01Module");

    if (updateCAIType || updateDAIType || updateTranCode) {
      // update code
      Map<String, List<Integer>> tranMap = new HashMap<>();
      // Maps a module name to the distinct ids to preload. The set drops duplicates, so two rows
      // with the same id are looked up once.
      Map<String, Set<Long>> lookupMap = new HashMap<>();

      for (int rec : rowData) {
        // get and set caiType
        if (updateCAIType) {
          String cAIType = rowData.getString(rec, "cAIType");
          if (!StringLib.isEmpty(cAIType)) {
            // The stored code is used as a message key suffix; for example, a code X becomes the
            // text for ce01_core.X. An empty code is left untouched.
            rowData.setString(rec, "cAIType", CawGlobal.getMess("ce01_core." + cAIType));
          }
        }
        // get and set daiType
        if (updateDAIType) {
          String dAIType = rowData.getString(rec, "dAIType");
          if (!StringLib.isEmpty(dAIType)) {
            rowData.setString(rec, "dAIType", CawGlobal.getMess("ce01_core." + dAIType));
          }
        }

        if (updateTranCode) {
          // prepare maincode and trancode
          String moduleName = rowData.getString(rec, "ce01Module");

          if (rowData.isFieldExist("vSourceMess")) {
            Module module = CawGlobal.getModule(moduleName);
            // An unknown module name leaves vSourceMess unchanged.
            if (module != null) {
              rowData.setString(rec, "vSourceMess", CawGlobal.getMess(module.getMess()));
            }
          }

          if (rowData.isFieldExist("sTranId") && rowData.isFieldExist("sTranNo")) {
            long sTranId = rowData.getLong(rec, "sTranId");

            Set<Long> idSet = new HashSet<>();
            if (lookupMap.containsKey(moduleName)) {
              idSet = lookupMap.get(moduleName);
            }
            if (!idSet.contains(sTranId)) {
              idSet.add(sTranId);
            }
            lookupMap.put(moduleName, idSet);

            List<Integer> recList = ListLib.newList();
            if (tranMap.containsKey(moduleName)) {
              recList = tranMap.get(moduleName);
            }
            recList.add(rec);
            tranMap.put(moduleName, recList);
          }
        }
      }

      // execute when there exists TranCode
      if (lookupMap.size() > 0) {
        // Preloads every collected id, grouped by module, before the per-row getDto calls below.
        StLookupLib.fillCacheDto(lookupMap);
        for (String lookupType : tranMap.keySet()) {

          List<Integer> recList = tranMap.get(lookupType);
          for (int rec : recList) {
            // get and set tranNo
            long sTranId = rowData.getLong(rec, "sTranId");
            // Ids of zero or less are skipped. An id with no lookup record keeps its sTranNo as
            // returned.
            if (sTranId > 0) {
                StLookupDto dto = StLookupLib.getDto(lookupType, sTranId);
                if (dto != null) {
                  rowData.setString(rec, "sTranNo", dto.getCode());
                }
            }
          }
        }
      }
    }
    return true;
  }
}
