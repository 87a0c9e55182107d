/*
 * Filters query results for vendor portal users after the query has run. pass reads the user's
 * portal status and the accessible vendor and product id sets, then runs two guards. Each guard
 * scans the output columns and collects the codes of columns that count as vendor or product ids.
 * It then deletes from srcTable every row holding an id outside the matching accessible set. pass
 * always returns true, so rows are restricted by deleting them, not by rejecting the table.
 */
package com.zaldator.erp.venrnp.share.handler;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.query.QueryOutputInfo;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VenrnpEbiComQueryRowHandler extends QueryRowHandler {

  private boolean isVU = false;
  /**
   * Both sets are reloaded on every pass call, and the delete conditions read them while action
   * runs.
   */
  private Set<Long> accessibleVenIds = new HashSet<>();
  private Set<Long> accessibleProIds = new HashSet<>();

  @Override
  protected void init() {
  }

  @Override
  protected boolean pass(SqlTable srcTable) {
    isVU = VenrnPortalUtil.isVendorPortalUser();
    accessibleVenIds = VenrnPortalUtil.getAccessibleVendors();
    accessibleProIds = VenrnPortalUtil.getAccessibleProducts();
    // The vendor guard runs first, so the product guard only sees the rows left after vendor
    // filtering.
    if (isVU) {
      applyVendorDataGuard(srcTable);
      applyAccessibleProDataGuard(srcTable);
    }

    return true;
  }

  /**
   * Column codes are collected instead of names because the delete condition reads rowData by
   * output column code.
   */
  private void applyVendorDataGuard(SqlTable srcTable) {
    boolean hasVenData = false;

    List<String> venIdColCodeList = ListLib.newList();

    Collection<QueryOutputInfo> outputCols = this.getOutputColumns();
    for (QueryOutputInfo out: outputCols) {
      String tableName = out.getTableName();
      String colName = out.getColName();
      String colCode = out.getCode();

      // An output column whose table is not found in the data dictionary is never guarded.
      DdTable ddt = CawGlobal.getDDTable(tableName);
      if (ddt != null) {
        DdColumn ddc = ddt.getColumn().get(colName);

        // ven.id is matched before the skip-access check, so it is guarded even when its column is
        // marked to skip access.
        if (tableName.equals("ven") && colName.equals("id")) {
          venIdColCodeList.add(colCode);
          hasVenData = true; //the data of table will be restricted by ven.id
          continue;
        }

        // columns that skip access control are not guarded
        if (ddc.isSkipAccess()) {
          continue;
        }

        // A column also counts as a vendor id when its default pattern is a LookupPattern whose
        // cached StSearchInfo names "ven" as its access module.
        CawPattern pt = CawGlobal.getPattern(ddc.getDefPattern());
        if (pt != null) {
          if (pt instanceof LookupPattern) {
            String subLookupType = ((LookupPattern) pt).getCode();
            StSearchInfo s = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);
            // A lookup with no cached search info, or with an empty access module, adds no
            // restriction.
            if (s == null || StringLib.isEmpty(s.getAccessModule())) {
              continue;
            }
            String subLinkMod = s.getAccessModule();
            if (subLinkMod.equals("ven")) {
              venIdColCodeList.add(colCode); // apply data guard
              hasVenData = true;
            }
          }
        }
      }
    }

    // When no guarded column is in the output, no deletion is run.
    if (hasVenData) {
      @SuppressWarnings("serial")
      ITableDelete tableDelete = new TableDeleteAdapter(srcTable) {
        @Override
        public boolean condition() {
          if (venIdColCodeList.size() > 0) {
            for (String vcCode: venIdColCodeList) {
              long venId = rowData.getLong(srcRow, vcCode);
              // A row is deleted as soon as any guarded column holds a positive id that is not
              // accessible, and zero or negative values keep the row. Example: with accessible ids
              // {5, 7}, a row with values 7 and 9 is deleted, while a row with 7 and 0 is kept.
              if (venId > 0 && !accessibleVenIds.contains(venId)) { // CONDITION not accessible will be filtered
                return true;
              }
            }
          }
          return false;
        }
      };
      // Runs the deletion over srcTable, using the condition above to pick the rows to delete.
      tableDelete.action();
    }
  }

  /**
   * Mirrors the vendor guard with table pro, access module "pro" and accessibleProIds. A row is
   * kept only when every guarded product column is zero or below, or holds an accessible id.
   */
  private void applyAccessibleProDataGuard(SqlTable srcTable) {
    boolean hasProData = false;

    List<String> proIdColCodeList = ListLib.newList();

    Collection<QueryOutputInfo> outputCols = this.getOutputColumns();
    for (QueryOutputInfo out: outputCols) {
      String tableName = out.getTableName();
      String colName = out.getColName();
      String colCode = out.getCode();

      DdTable ddt = CawGlobal.getDDTable(tableName);
      if (ddt != null) {
        DdColumn ddc = ddt.getColumn().get(colName);

        // pro.id is guarded before the skip-access check, in the same way as ven.id.
        if (tableName.equals("pro") && colName.equals("id")) {
          proIdColCodeList.add(colCode);
          hasProData = true; //the data of table will be restricted by pro.id
          continue;
        }

        // columns that skip access control are not guarded
        if (ddc.isSkipAccess()) {
          continue;
        }

        CawPattern pt = CawGlobal.getPattern(ddc.getDefPattern());
        if (pt != null) {
          if (pt instanceof LookupPattern) {
            String subLookupType = ((LookupPattern) pt).getCode();
            StSearchInfo s = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);
            if (s == null || StringLib.isEmpty(s.getAccessModule())) {
              continue;
            }
            String subLinkMod = s.getAccessModule();
            if (subLinkMod.equals("pro")) {
              proIdColCodeList.add(colCode); // apply data guard
              hasProData = true;
            }
          }
        }
      }
    }

    if (hasProData) {
      @SuppressWarnings("serial")
      ITableDelete tableDelete = new TableDeleteAdapter(srcTable) {
        @Override
        public boolean condition() {
          if (proIdColCodeList.size() > 0) {
            for (String pcCode: proIdColCodeList) {
              long proId = rowData.getLong(srcRow, pcCode);
              // Example: with accessible ids {3}, a row whose guarded values are 3 and 4 is
              // deleted.
              if (proId > 0 && !accessibleProIds.contains(proId)) { // CONDITION not accessible will be filtered
                return true;
              }
            }
          }
          return false;
        }
      };
      tableDelete.action();
    }
  }

}
